package org.eclipse.rdf4j.query.algebra;

import java.util.Optional;

/**
 * One projected variable, optionally renamed and computed by an extension element.
 */
public class ProjectionElem extends AbstractQueryModelNode {

	private final String name;
	private final String projectionAlias;
	private final ExtensionElem sourceExpression;

	/**
	 * No alias and no source expression.
	 */
	public ProjectionElem(String name) {
		this(name, null, null);
	}

	/**
	 * The source expression is not a child of this element: it stands elsewhere in the tree.
	 */
	public ProjectionElem(String name, String projectionAlias, ExtensionElem sourceExpression) {
		// Nothing is adopted here, so this element has no children for a visitor to descend into.
		this.name = name;
		this.projectionAlias = projectionAlias;
		this.sourceExpression = sourceExpression;
	}

	public String getName() {
		return name;
	}

	public Optional<String> getProjectionAlias() {
		// Empty when there is no alias; ProjectionElemList then uses the name.
		return Optional.ofNullable(projectionAlias);
	}

	/**
	 * Null when there is none.
	 */
	public ExtensionElem getSourceExpression() {
		return sourceExpression;
	}
}
