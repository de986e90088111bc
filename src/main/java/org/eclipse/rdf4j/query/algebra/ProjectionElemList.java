package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The elements of one projection.
 */
public class ProjectionElemList extends AbstractQueryModelNode {

	private final List<ProjectionElem> elements;

	public ProjectionElemList(ProjectionElem... elements) {
		this.elements = adoptAll(elements);
	}

	/**
	 * The projected names, each the alias or else the name, of the elements whose name passes the
	 * test.
	 */
	Set<String> getProjectedNames(Predicate<String> sourceNameTest) {
		// Keeps element order. Elements that share an alias or name yield that name only once.
		Set<String> names = new LinkedHashSet<>();
		for (ProjectionElem element : elements) {
			if (sourceNameTest.test(element.getName())) {
				names.add(element.getProjectionAlias().orElse(element.getName()));
			}
		}
		return names;
	}
}
