/*
 * Groups its argument's solutions and adopts the aggregate elements after the argument. Its names
 * are the grouping names followed by each aggregate's name, and the argument's other names are
 * dropped. Its assured names are the grouping names that the argument also assures.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.List;
import java.util.Set;

/**
 * GROUP BY: one solution per group, with the grouping names and the aggregates' names.
 */
public class Group extends UnaryTupleOperator {

	private final Set<String> groupBindingNames;
	private final List<GroupElem> groupElements;

	public Group(TupleExpr arg, Set<String> groupBindingNames, GroupElem... groupElements) {
		super(arg);
		this.groupBindingNames = groupBindingNames;
		this.groupElements = adoptAll(groupElements);
	}

	public Set<String> getGroupBindingNames() {
		return groupBindingNames;
	}

	public List<GroupElem> getGroupElements() {
		return groupElements;
	}

	@Override
	public Set<String> getBindingNames() {
		// Copies the caller's grouping set before the aggregate names are added to it.
		Set<String> names = union(List.of(groupBindingNames));
		groupElements.forEach(element -> names.add(element.getName()));
		return names;
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		// Example: grouping {a, b} with an argument assuring {a, c} gives {a}.
		return intersection(List.of(groupBindingNames, getArg().getAssuredBindingNames()));
	}
}
