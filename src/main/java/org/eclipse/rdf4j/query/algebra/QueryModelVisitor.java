package org.eclipse.rdf4j.query.algebra;

/**
 * Receives the nodes that {@link QueryModelNode#visitChildren} hands on.
 */
public interface QueryModelVisitor<X extends Exception> {

	/**
	 * Called once per child; descending further is up to the visitor.
	 */
	void meet(QueryModelNode node) throws X;
}
