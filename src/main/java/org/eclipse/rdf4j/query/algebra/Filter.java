package org.eclipse.rdf4j.query.algebra;

/**
 * FILTER: the argument's solutions for which the condition holds.
 */
public class Filter extends UnaryTupleOperator implements VariableScopeChange {

	private final ValueExpr condition;

	public Filter(TupleExpr arg, ValueExpr condition) {
		super(arg);
		// Adopted after the argument, so visitors meet the argument before the condition.
		this.condition = adopt(condition);
	}

	public ValueExpr getCondition() {
		return condition;
	}
}
