/*
 * Keeps the ORDER BY keys as children visited after the argument; the names come unchanged from
 * the argument.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.List;

/**
 * ORDER BY: its argument's solutions, sorted.
 */
public class Order extends UnaryTupleOperator {

	private final List<OrderElem> elements;

	public Order(TupleExpr arg, OrderElem... elements) {
		super(arg);
		this.elements = adoptAll(elements);
	}

	public List<OrderElem> getElements() {
		return elements;
	}
}
