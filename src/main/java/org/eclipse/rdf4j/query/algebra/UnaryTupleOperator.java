package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * An operator on one tuple expression; by default it gives the argument's names.
 */
public abstract class UnaryTupleOperator extends AbstractQueryModelNode implements TupleExpr {

	private final TupleExpr arg;

	protected UnaryTupleOperator(TupleExpr arg) {
		// Adopted first, so children a subclass adopts come after the argument.
		this.arg = adopt(arg);
	}

	public TupleExpr getArg() {
		return arg;
	}

	@Override
	public Set<String> getBindingNames() {
		// Returns the argument's own set. This is why subclasses copy it before adding names.
		return arg.getBindingNames();
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		return arg.getAssuredBindingNames();
	}
}
