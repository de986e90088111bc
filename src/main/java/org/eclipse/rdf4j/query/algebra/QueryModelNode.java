package org.eclipse.rdf4j.query.algebra;

/**
 * A node of the query model tree.
 */
public interface QueryModelNode {

	/**
	 * Null for a node that has not been adopted, such as a root.
	 */
	QueryModelNode getParentNode();

	void setParentNode(QueryModelNode parent);

	/**
	 * Hands every non-null child node, in order, to the visitor.
	 */
	<X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X;
}
