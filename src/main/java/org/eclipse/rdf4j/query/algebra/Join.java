package org.eclipse.rdf4j.query.algebra;

/**
 * The join of two tuple expressions.
 */
public class Join extends BinaryTupleOperator implements VariableScopeChange {

	/**
	 * The scope-change flag starts false until setVariableScopeChange is called.
	 */
	public Join(TupleExpr leftArg, TupleExpr rightArg) {
		super(leftArg, rightArg);
	}
}
