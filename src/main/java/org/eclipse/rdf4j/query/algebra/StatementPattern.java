/*
 * Adopts subject, predicate and object in that order and collects the names of the non-constant
 * ones. A variable that repeats is listed once. Both getters return that same set.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A triple pattern; it binds its non-constant variables.
 */
public class StatementPattern extends AbstractQueryModelNode implements TupleExpr {

	private final Set<String> bindingNames = new LinkedHashSet<>();

	public StatementPattern(Var subject, Var predicate, Var object) {
		for (Var var : new Var[] { adopt(subject), adopt(predicate), adopt(object) }) {
			if (!var.isConstant()) {
				bindingNames.add(var.getName());
			}
		}
	}

	@Override
	public Set<String> getBindingNames() {
		// This is the field itself, so any caller that adds names must copy it first, as Extension
		// and Group do through union.
		return bindingNames;
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		return bindingNames;
	}
}
