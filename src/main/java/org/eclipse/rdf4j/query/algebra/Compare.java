package org.eclipse.rdf4j.query.algebra;

/**
 * Compares two values, as in FILTER(?x = ?y).
 */
public class Compare extends AbstractQueryModelNode implements ValueExpr {

	/**
	 * Both operands become children, so a tree walk reaches the variables of either side.
	 */
	public Compare(ValueExpr leftArg, ValueExpr rightArg) {
		adopt(leftArg);
		adopt(rightArg);
	}
}
