package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * OPTIONAL: the right side joins the left where it matches the condition, if any.
 */
public class LeftJoin extends BinaryTupleOperator {

	private final ValueExpr condition;

	public LeftJoin(TupleExpr leftArg, TupleExpr rightArg) {
		this(leftArg, rightArg, null);
	}

	public LeftJoin(TupleExpr leftArg, TupleExpr rightArg, ValueExpr condition) {
		super(leftArg, rightArg);
		// Adopted after both arguments. Null adds no child.
		this.condition = adopt(condition);
	}

	/**
	 * Null when there is no condition.
	 */
	public ValueExpr getCondition() {
		return condition;
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		// The right side may not match, so only the left side's names are assured. getBindingNames
		// still covers both sides.
		return getLeftArg().getAssuredBindingNames();
	}
}
