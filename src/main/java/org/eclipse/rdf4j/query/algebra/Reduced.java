package org.eclipse.rdf4j.query.algebra;

/**
 * REDUCED: its argument's solutions, duplicates allowed to be dropped.
 */
public class Reduced extends UnaryTupleOperator {

	/**
	 * Dropping duplicates changes no binding name, so names pass through.
	 */
	public Reduced(TupleExpr arg) {
		super(arg);
	}
}
