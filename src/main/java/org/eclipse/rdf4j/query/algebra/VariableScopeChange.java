package org.eclipse.rdf4j.query.algebra;

/**
 * A node that may open its own variable scope, as a nested group does.
 */
public interface VariableScopeChange {

	/**
	 * Extension, Filter and Join get both methods from AbstractQueryModelNode, which holds the
	 * flag.
	 */
	boolean isVariableScopeChange();

	void setVariableScopeChange(boolean variableScopeChange);
}
