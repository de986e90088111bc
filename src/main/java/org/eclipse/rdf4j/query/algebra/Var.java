package org.eclipse.rdf4j.query.algebra;

/**
 * A variable, or a constant in a variable's place.
 */
public class Var extends AbstractQueryModelNode implements ValueExpr {

	private final String name;
	private final boolean constant;

	public Var(String name) {
		// Non-constant by default. A constant is never a StatementPattern binding name.
		this(name, false);
	}

	public Var(String name, boolean constant) {
		this.name = name;
		this.constant = constant;
	}

	public String getName() {
		return name;
	}

	public boolean isConstant() {
		return constant;
	}
}
