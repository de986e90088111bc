package org.eclipse.rdf4j.query.algebra;

/**
 * The root of a query model tree.
 */
public class QueryRoot extends UnaryTupleOperator {

	/**
	 * Names pass through from its argument unchanged.
	 */
	public QueryRoot(TupleExpr arg) {
		super(arg);
	}
}
