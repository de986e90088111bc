package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the parent link and the child nodes that the constructor adopted, which are visited in
 * the order they were adopted.
 */
public abstract class AbstractQueryModelNode implements QueryModelNode {

	/**
	 * Kept in adoption order, which is the order visitChildren hands the children on.
	 */
	private final List<QueryModelNode> children = new ArrayList<>();
	/**
	 * Stays null until some node adopts this one, so a root keeps null.
	 */
	private QueryModelNode parent;
	// Read and written only through the nodes that implement VariableScopeChange.
	private boolean variableScopeChange;

	@Override
	public QueryModelNode getParentNode() {
		return parent;
	}

	@Override
	public void setParentNode(QueryModelNode parent) {
		this.parent = parent;
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (QueryModelNode child : children) {
			visitor.meet(child);
		}
	}

	public boolean isVariableScopeChange() {
		return variableScopeChange;
	}

	public void setVariableScopeChange(boolean variableScopeChange) {
		this.variableScopeChange = variableScopeChange;
	}

	/**
	 * Makes this node the parent of a non-null child and visits it after the children adopted
	 * before it.
	 */
	protected <T extends QueryModelNode> T adopt(T child) {
		// Null is skipped, so a missing optional part, such as a LeftJoin condition, leaves no
		// child and no gap in the order.
		if (child != null) {
			child.setParentNode(this);
			children.add(child);
		}
		return child;
	}

	protected <T extends QueryModelNode> List<T> adoptAll(T[] nodes) {
		// List.of throws NullPointerException on a null array or a null element, so adoptAll
		// rejects nulls that adopt would skip. The list it returns is unmodifiable.
		List<T> list = List.of(nodes);
		list.forEach(this::adopt);
		return list;
	}

	/**
	 * The names in any of the sets, in the order they first appear.
	 */
	protected static Set<String> union(List<Set<String>> nameSets) {
		// This is a fresh LinkedHashSet, so callers may add to it without touching the input sets,
		// and it keeps first-seen order.
		Set<String> union = new LinkedHashSet<>();
		nameSets.forEach(union::addAll);
		return union;
	}

	/**
	 * The names in every one of the sets.
	 */
	protected static Set<String> intersection(List<Set<String>> nameSets) {
		// Starts from the union and keeps only names present in each set. For example, {a,b} and
		// {b,c} give {a,b,c}, then {b}. An empty list gives an empty set.
		Set<String> intersection = union(nameSets);
		nameSets.forEach(intersection::retainAll);
		return intersection;
	}
}
