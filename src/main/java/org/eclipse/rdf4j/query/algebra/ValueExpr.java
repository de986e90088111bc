package org.eclipse.rdf4j.query.algebra;

/**
 * Marks expressions that give a value.
 */
public interface ValueExpr extends QueryModelNode {
}
