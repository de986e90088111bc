// Stand-in for the federation engine's FilterExpr class, which this project can't have: only what the analyzer calls.
package org.eclipse.rdf4j.federated.algebra;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.AbstractQueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * A filter condition prepared for federated evaluation; the condition is not a child.
 */
public class FilterExpr extends AbstractQueryModelNode implements ValueExpr {

	private final ValueExpr expr;

	public FilterExpr(ValueExpr expr) {
		this.expr = expr;
	}

	/**
	 * The names of the non-constant variables under the condition.
	 */
	public Set<String> getVars() {
		Set<String> vars = new LinkedHashSet<>();
		new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (node instanceof Var && !((Var) node).isConstant()) {
					vars.add(((Var) node).getName());
				}
				super.meetNode(node);
			}
		}.meet(expr);
		return vars;
	}
}
