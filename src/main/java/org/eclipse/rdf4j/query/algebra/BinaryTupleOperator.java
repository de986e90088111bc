/*
 * Keeps two arguments, adopted left then right, so visitors see the left side first. By default
 * the names and the assured names are both the union of the two sides, in order of first
 * appearance. Join keeps both defaults, while Union, LeftJoin, Difference and Intersection each
 * replace the assured rule, and Difference and Intersection replace the names rule too.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.List;
import java.util.Set;

/**
 * An operator on two tuple expressions; by default it gives the names of both.
 */
public abstract class BinaryTupleOperator extends AbstractQueryModelNode implements TupleExpr {

	private final TupleExpr leftArg;
	private final TupleExpr rightArg;

	/**
	 * A null argument is stored but not adopted, so it is not visited.
	 */
	protected BinaryTupleOperator(TupleExpr leftArg, TupleExpr rightArg) {
		this.leftArg = adopt(leftArg);
		this.rightArg = adopt(rightArg);
	}

	public TupleExpr getLeftArg() {
		return leftArg;
	}

	public TupleExpr getRightArg() {
		return rightArg;
	}

	@Override
	public Set<String> getBindingNames() {
		// Example: left {a, b} and right {b, c} give {a, b, c}.
		return union(List.of(leftArg.getBindingNames(), rightArg.getBindingNames()));
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		// A join solution binds what both sides assure, so the union is right for Join; operators
		// that can drop a side's names override this.
		return union(List.of(leftArg.getAssuredBindingNames(), rightArg.getAssuredBindingNames()));
	}
}
