/*
 * Binds a name to one adopted value expression; the name is a plain string, not a child node.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * BIND(expr AS ?name).
 */
public class ExtensionElem extends AbstractQueryModelNode {

	private final String name;

	public ExtensionElem(ValueExpr expr, String name) {
		adopt(expr);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
