/*
 * Keeps the inherited union of names but assures only what both branches assure.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.List;
import java.util.Set;

/**
 * The solutions of either side.
 */
public class Union extends BinaryTupleOperator {

	public Union(TupleExpr leftArg, TupleExpr rightArg) {
		super(leftArg, rightArg);
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		// Example: left {x, y} and right {y, z} give {y}.
		return intersection(List.of(getLeftArg().getAssuredBindingNames(), getRightArg().getAssuredBindingNames()));
	}
}
