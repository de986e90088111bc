package org.eclipse.rdf4j.query.algebra.helpers;

import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryModelVisitor;

/**
 * Hands every node it meets to meetNode, which by default descends into the node's children.
 */
public abstract class AbstractQueryModelVisitor<X extends Exception> implements QueryModelVisitor<X> {

	@Override
	public void meet(QueryModelNode node) throws X {
		meetNode(node);
	}

	protected void meetNode(QueryModelNode node) throws X {
		// An override must call super to keep descending, as FilterExpr.getVars does.
		node.visitChildren(this);
	}
}
