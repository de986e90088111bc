package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * The left side's solutions that the right side does not match.
 */
public class Difference extends BinaryTupleOperator {

	public Difference(TupleExpr leftArg, TupleExpr rightArg) {
		super(leftArg, rightArg);
	}

	/**
	 * The right side only removes left solutions, so its names never appear.
	 */
	@Override
	public Set<String> getBindingNames() {
		return getLeftArg().getBindingNames();
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		return getLeftArg().getAssuredBindingNames();
	}
}
