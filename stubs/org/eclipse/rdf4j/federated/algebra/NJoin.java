// Stand-in for the federation engine's NJoin class, which this project can't have: only what the analyzer calls.
package org.eclipse.rdf4j.federated.algebra;

import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.AbstractQueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * The join of any number of arguments.
 */
public class NJoin extends AbstractQueryModelNode implements TupleExpr {

	private final List<TupleExpr> args;

	public NJoin(TupleExpr... args) {
		this.args = adoptAll(args);
	}

	public List<TupleExpr> getArgs() {
		return args;
	}

	@Override
	public Set<String> getBindingNames() {
		return union(args.stream().map(TupleExpr::getBindingNames).toList());
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		return union(args.stream().map(TupleExpr::getAssuredBindingNames).toList());
	}
}
