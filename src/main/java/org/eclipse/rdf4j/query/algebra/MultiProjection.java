/*
 * Holds several projection lists over one argument, adopted after it. Its names are every name
 * that any list projects, under its alias if it has one. A name is assured only if every list
 * projects it from a name the argument assures.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.List;
import java.util.Set;

/**
 * Several projections of one argument, as a CONSTRUCT template gives.
 */
public class MultiProjection extends UnaryTupleOperator {

	private final List<ProjectionElemList> projections;

	public MultiProjection(TupleExpr arg, ProjectionElemList... projections) {
		super(arg);
		this.projections = adoptAll(projections);
	}

	public List<ProjectionElemList> getProjections() {
		return projections;
	}

	@Override
	public Set<String> getBindingNames() {
		return union(projections.stream().map(projection -> projection.getProjectedNames(name -> true)).toList());
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> argAssured = getArg().getAssuredBindingNames();
		// Example: lists [s, p] and [s, o] over an argument assuring {s, p, o} give {s}; with no
		// lists the result is empty.
		return intersection(projections.stream().map(projection -> projection.getProjectedNames(argAssured::contains)).toList());
	}
}
