package org.eclipse.rdf4j.query;

/**
 * A solution: the bindings it holds.
 */
public interface BindingSet extends Iterable<Binding> {
}
