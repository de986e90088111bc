// Stand-in for the federation engine's ConjunctiveFilterExpr class, which this project can't have: only what the analyzer calls.
package org.eclipse.rdf4j.federated.algebra;

import java.util.List;

import org.eclipse.rdf4j.query.algebra.AbstractQueryModelNode;
import org.eclipse.rdf4j.query.algebra.ValueExpr;

/**
 * The conjunction of filter conditions; they are not children.
 */
public class ConjunctiveFilterExpr extends AbstractQueryModelNode implements ValueExpr {

	private final List<FilterExpr> expressions;

	public ConjunctiveFilterExpr(FilterExpr... expressions) {
		this.expressions = List.of(expressions);
	}

	public List<FilterExpr> getExpressions() {
		return expressions;
	}
}
