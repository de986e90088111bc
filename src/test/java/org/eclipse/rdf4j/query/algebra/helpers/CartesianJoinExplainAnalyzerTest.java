/*
 * Builds small binary Join trees by hand and checks what CartesianJoinExplainAnalyzer.getJoinType
 * returns for one chosen join: "Cartesian product" or null. The helpers make patterns with the
 * constant predicate p, where a "?" prefix marks a variable. Each test varies what surrounds a
 * join whose two sides share no variable, and shows which context links the sides and which leaves
 * them apart.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.junit.jupiter.api.Test;

class CartesianJoinExplainAnalyzerTest {

	/**
	 * The label the tests expect for a join whose sides stay unlinked.
	 */
	private static final String CARTESIAN = "Cartesian product";

	@Test
	void labelsJoinWhoseSidesShareNoVariable() {
		// The sides bind {a, b} and {c, d}, with nothing in common.
		Join cartesian = new Join(pattern("?a", "?b"), pattern("?c", "?d"));
		// Here both sides bind b.
		Join shared = new Join(pattern("?a", "?b"), pattern("?b", "?d"));

		assertEquals(CARTESIAN, joinType(new QueryRoot(project(cartesian, "a")), cartesian));
		assertNull(joinType(new QueryRoot(project(shared, "a")), shared));
	}

	@Test
	void sharedConstantDoesNotCorrelate() {
		// The shared object "c" is a constant, so it is in neither side's names, and the sides
		// bind only {x} and {y}.
		Join join = new Join(pattern("?x", "c"), pattern("?y", "c"));

		assertEquals(CARTESIAN, joinType(new QueryRoot(join), join));
	}

	@Test
	void sidesLinkedThroughTheRegionAreNotLabelled() {
		Join inner = new Join(pattern("?x", "o"), pattern("?y", "o"));
		// The root here is the outer Join itself; its right pattern binds both x and y, and the
		// test expects no label for inner.
		assertNull(joinType(new Join(inner, pattern("?x", "?y")), inner));

		Join projected = new Join(pattern("?a", "?b"), pattern("?c", "?d"));
		// Projecting a and c, one name from each side, is expected to leave the join unlabelled.
		assertNull(joinType(new QueryRoot(project(projected, "a", "c")), projected));
	}

	@Test
	void filterAndOptionalContextLinkTheSides() {
		Join filtered = new Join(pattern("?x", "o"), pattern("?y", "o"));
		// A filter that compares x with y is expected to link the sides.
		assertNull(joinType(new QueryRoot(new Filter(filtered, new Compare(new Var("x"), new Var("y")))), filtered));

		Join optional = new Join(pattern("?x", "o"), pattern("?y", "o"));
		// An optional pattern that binds x and y is expected to link them too.
		assertNull(joinType(new QueryRoot(new LeftJoin(optional, pattern("?x", "?y"))), optional));
	}

	@Test
	void nestedScopesAreNotLinkedFromOutside() {
		Join subquery = new Join(pattern("?x", "o"), pattern("?y", "o"));
		Projection subselect = new Projection(subquery, elements("x", "y"), null, true);
		// With the subquery flag set, the outer pattern binding x and y is expected not to link
		// the inner sides.
		assertEquals(CARTESIAN, joinType(new QueryRoot(new Join(subselect, pattern("?x", "?y"))), subquery));

		Join serviceBody = new Join(pattern("?x", "o"), pattern("?y", "o"));
		Service service = new Service(new Var("endpoint", true), serviceBody);
		// Inside a SERVICE body, the join is expected to keep its label despite the outer pattern.
		assertEquals(CARTESIAN, joinType(new QueryRoot(new Join(service, pattern("?x", "?y"))), serviceBody));

		Join group = new Join(pattern("?x", "o"), pattern("?y", "o"));
		Filter scope = new Filter(group, new Compare(new Var("x"), new Var("c", true)));
		// A filter marked as a scope change, whose condition names only x, is expected to keep the
		// outer link out as well.
		scope.setVariableScopeChange(true);
		assertEquals(CARTESIAN, joinType(new QueryRoot(new Join(scope, pattern("?x", "?y"))), group));
	}

	@Test
	void unlistedNodeClassDisablesAllLabels() {
		Join join = new Join(pattern("?x", "o"), pattern("?y", "o"));
		// An anonymous subclass, so its class is not StatementPattern itself.
		StatementPattern unlisted = new StatementPattern(new Var("z"), new Var("p", true), new Var("o", true)) {
		};

		// The test expects no label here, even for a join whose sides share nothing.
		assertNull(joinType(new QueryRoot(new Join(join, unlisted)), join));
	}

	@Test
	void nullRootAndBindingsGiveNoLabel() {
		// Null root, bindings and join are expected to give null rather than throw.
		assertNull(new CartesianJoinExplainAnalyzer(null, null).getJoinType(null));
	}

	static String joinType(QueryModelNode root, QueryModelNode join) {
		// Passes null as the second constructor argument.
		return new CartesianJoinExplainAnalyzer(root, null).getJoinType(join);
	}

	/**
	 * A pattern with a constant predicate; a name starting with "?" is a variable, any other a
	 * constant.
	 */
	static StatementPattern pattern(String subject, String object) {
		return new StatementPattern(var(subject), new Var("p", true), var(object));
	}

	static Var var(String name) {
		// Example: "?x" gives the variable x, and "o" gives a constant named o.
		return name.startsWith("?") ? new Var(name.substring(1)) : new Var(name, true);
	}

	static Projection project(TupleExpr arg, String... names) {
		return new Projection(arg, elements(names));
	}

	static ProjectionElemList elements(String... names) {
		// Fills an array for the varargs ProjectionElemList constructor.
		ProjectionElem[] elements = new ProjectionElem[names.length];
		for (int index = 0; index < names.length; index++) {
			elements[index] = new ProjectionElem(names[index]);
		}
		return new ProjectionElemList(elements);
	}
}
