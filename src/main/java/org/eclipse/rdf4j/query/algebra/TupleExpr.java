package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * An expression whose evaluation gives solutions.
 */
public interface TupleExpr extends QueryModelNode {

	/**
	 * Names bound in some solution.
	 */
	Set<String> getBindingNames();

	/**
	 * Names bound in every solution.
	 */
	Set<String> getAssuredBindingNames();
}
