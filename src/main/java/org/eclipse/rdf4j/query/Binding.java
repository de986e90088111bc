package org.eclipse.rdf4j.query;

/**
 * A named value in a solution; only the name is read.
 */
public interface Binding {

	/**
	 * This is the single abstract method, so a lambda can stand for a Binding.
	 */
	String getName();
}
