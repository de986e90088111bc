package org.eclipse.rdf4j.query.algebra;

/**
 * DISTINCT: its argument's solutions without duplicates.
 */
public class Distinct extends UnaryTupleOperator {

	/**
	 * Removing duplicates changes no binding name, so names pass through.
	 */
	public Distinct(TupleExpr arg) {
		super(arg);
	}
}
