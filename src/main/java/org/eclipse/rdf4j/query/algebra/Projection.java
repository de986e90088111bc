/*
 * Projects its argument's solutions through one element list. It adopts the list and then the
 * optional context Var after the argument, and a null context is not adopted. The names are each
 * element's alias or else its name, whatever the argument binds. The assured names keep only the
 * elements whose source name the argument assures.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * SELECT: the projected names of its argument's solutions; a subquery opens its own scope.
 */
public class Projection extends UnaryTupleOperator {

	private final ProjectionElemList projectionElemList;
	private final Var projectionContext;
	private final boolean subquery;

	public Projection(TupleExpr arg, ProjectionElemList projectionElemList) {
		this(arg, projectionElemList, null, false);
	}

	public Projection(TupleExpr arg, ProjectionElemList projectionElemList, Var projectionContext, boolean subquery) {
		super(arg);
		this.projectionElemList = adopt(projectionElemList);
		this.projectionContext = adopt(projectionContext);
		// The flag is only stored here and returned by isSubquery.
		this.subquery = subquery;
	}

	public ProjectionElemList getProjectionElemList() {
		return projectionElemList;
	}

	/**
	 * Null when there is none.
	 */
	public Var getProjectionContext() {
		return projectionContext;
	}

	public boolean isSubquery() {
		return subquery;
	}

	@Override
	public Set<String> getBindingNames() {
		return projectionElemList.getProjectedNames(name -> true);
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		// Example: projecting a and c over an argument assuring {a, b} gives {a}.
		return projectionElemList.getProjectedNames(getArg().getAssuredBindingNames()::contains);
	}
}
