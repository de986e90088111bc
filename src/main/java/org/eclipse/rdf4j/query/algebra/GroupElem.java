package org.eclipse.rdf4j.query.algebra;

/**
 * An aggregate bound to a name in a GROUP BY.
 */
public class GroupElem extends AbstractQueryModelNode {

	private final String name;

	/**
	 * The operator is the only child; a null operator adds none.
	 */
	public GroupElem(String name, ValueExpr operator) {
		this.name = name;
		adopt(operator);
	}

	public String getName() {
		return name;
	}
}
