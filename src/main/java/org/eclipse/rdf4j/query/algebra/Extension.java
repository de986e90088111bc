/*
 * Adds BIND elements to its argument. The elements are adopted after the argument, so they are
 * visited after it. The names are the argument's names plus each element's name, and the assured
 * names stay the argument's.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.List;
import java.util.Set;

/**
 * Its argument's solutions, extended by the elements' bound names.
 */
public class Extension extends UnaryTupleOperator implements VariableScopeChange {

	private final List<ExtensionElem> elements;

	public Extension(TupleExpr arg, ExtensionElem... elements) {
		super(arg);
		this.elements = adoptAll(elements);
	}

	public List<ExtensionElem> getElements() {
		return elements;
	}

	@Override
	public Set<String> getBindingNames() {
		// union copies the argument's set, so the add below never changes the set the argument
		// returns.
		Set<String> names = union(List.of(getArg().getBindingNames()));
		elements.forEach(element -> names.add(element.getName()));
		return names;
	}
}
