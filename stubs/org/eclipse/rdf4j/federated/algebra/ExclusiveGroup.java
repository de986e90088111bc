// Stand-in for the federation engine's ExclusiveGroup class, which this project can't have: only what the analyzer calls.
package org.eclipse.rdf4j.federated.algebra;

import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.AbstractQueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Statements that one source answers together, with the filter bindings handed to it.
 */
public class ExclusiveGroup extends AbstractQueryModelNode implements TupleExpr {

	private final Set<String> boundFilterNames;
	private final List<StatementPattern> statements;

	public ExclusiveGroup(Set<String> boundFilterNames, StatementPattern... statements) {
		this.boundFilterNames = boundFilterNames;
		this.statements = adoptAll(statements);
	}

	/**
	 * The statements' non-constant variable names.
	 */
	public Set<String> getFreeVars() {
		return union(statements.stream().map(StatementPattern::getBindingNames).toList());
	}

	/**
	 * One binding per bound filter name.
	 */
	public BindingSet getBoundFilters() {
		return () -> boundFilterNames.stream().map(name -> (Binding) () -> name).iterator();
	}

	@Override
	public Set<String> getBindingNames() {
		return getFreeVars();
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		return getBindingNames();
	}
}
