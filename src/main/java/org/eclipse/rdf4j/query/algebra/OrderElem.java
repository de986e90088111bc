package org.eclipse.rdf4j.query.algebra;

/**
 * One ORDER BY key.
 */
public class OrderElem extends AbstractQueryModelNode {

	public OrderElem(ValueExpr expr) {
		// The key expression is the only child.
		adopt(expr);
	}
}
