/*
 * Applies the same helpers to flat NJoin plans and the federation node types. The expected labels
 * list each boundary in the argument list where the arguments before it share no variable with the
 * next one. The tests also cover bound filters of an exclusive group, conjunctive filters, a union
 * branch and a wrapped service.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import static org.eclipse.rdf4j.query.algebra.helpers.CartesianJoinExplainAnalyzerTest.joinType;
import static org.eclipse.rdf4j.query.algebra.helpers.CartesianJoinExplainAnalyzerTest.pattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.eclipse.rdf4j.federated.algebra.ConjunctiveFilterExpr;
import org.eclipse.rdf4j.federated.algebra.ExclusiveGroup;
import org.eclipse.rdf4j.federated.algebra.FedXService;
import org.eclipse.rdf4j.federated.algebra.FilterExpr;
import org.eclipse.rdf4j.federated.algebra.NJoin;
import org.eclipse.rdf4j.federated.algebra.NUnion;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.Var;
import org.junit.jupiter.api.Test;

class CartesianJoinExplainFederationTest {

	@Test
	void labelsDisconnectedNJoinBoundaries() {
		NJoin fourArgs = new NJoin(pattern("?a", "?b"), pattern("?b", "?c"), pattern("?d", "o"), pattern("?e", "o"));
		// The args bind {a, b}, {b, c}, {d} and {e}. Args 1-2 share b, but args 1-2 share nothing
		// with arg 3, and args 1-3 share nothing with arg 4.
		assertEquals("disconnected join boundaries: 1-2|3, 1-3|4", joinType(new QueryRoot(fourArgs), fourArgs));

		NJoin unrelated = new NJoin(pattern("?x", "o"), pattern("?y", "o"));
		// With two unrelated arguments, the only boundary is written 1|2.
		assertEquals("disconnected join boundaries: 1|2", joinType(new QueryRoot(unrelated), unrelated));

		NJoin connected = new NJoin(pattern("?x", "?y"), pattern("?y", "?z"));
		// Both args bind y, so no boundary is listed.
		assertNull(joinType(new QueryRoot(connected), connected));
	}

	@Test
	void exclusiveGroupBoundFiltersConnect() {
		// The group binds only x, but y is among its bound filter names, and the other argument
		// binds y.
		NJoin nJoin = new NJoin(new ExclusiveGroup(Set.of("y"), pattern("?x", "o")), pattern("?y", "o"));

		assertNull(joinType(new QueryRoot(nJoin), nJoin));
	}

	@Test
	void conjunctiveFilterLinksTheArgs() {
		NJoin nJoin = new NJoin(pattern("?x", "o"), pattern("?y", "o"));
		// Neither these filter nodes nor their parts are in a child list, yet the test expects
		// their variables x and y to link the two arguments.
		ConjunctiveFilterExpr condition = new ConjunctiveFilterExpr(
				new FilterExpr(new Compare(new Var("x"), new Var("c", true))),
				new FilterExpr(new Compare(new Var("y"), new Var("c", true))));

		assertNull(joinType(new QueryRoot(new Filter(nJoin, condition)), nJoin));
	}

	@Test
	void otherUnionBranchDoesNotLinkTheArgs() {
		NJoin nJoin = new NJoin(pattern("?x", "o"), pattern("?y", "o"));

		// A sibling union branch that binds x and y is expected not to link the join's arguments.
		assertEquals("disconnected join boundaries: 1|2",
				joinType(new QueryRoot(new NUnion(nJoin, pattern("?x", "?y"))), nJoin));
	}

	@Test
	void joinInsideWrappedServiceIsLabelled() {
		Join join = new Join(pattern("?x", "o"), pattern("?y", "o"));
		// The Join sits inside a Service wrapped by FedXService, with a constant endpoint.
		FedXService service = new FedXService(new Service(new Var("endpoint", true), join));

		assertEquals("Cartesian product", joinType(new QueryRoot(service), join));
	}
}
