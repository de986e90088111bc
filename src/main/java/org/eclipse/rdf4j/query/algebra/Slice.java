package org.eclipse.rdf4j.query.algebra;

/**
 * OFFSET and LIMIT over its argument's solutions.
 */
public class Slice extends UnaryTupleOperator {

	/**
	 * Keeps no offset or limit values; names pass through unchanged.
	 */
	public Slice(TupleExpr arg) {
		super(arg);
	}
}
