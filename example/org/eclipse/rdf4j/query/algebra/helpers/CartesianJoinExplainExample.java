/*
 * Builds one three-pattern query as two plans and prints what CartesianJoinExplainAnalyzer reports
 * for each join in them. The standard plan nests two binary Joins under a Projection and a
 * QueryRoot, and the federated plan puts the same three patterns into one NJoin. For each plan,
 * print builds one analyzer over that plan's root and asks it about every join passed in, in the
 * order given.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import java.util.Set;

import org.eclipse.rdf4j.federated.algebra.NJoin;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;

/**
 * Does an explain caller's part: analyzes a standard and a federated plan and prints each join's
 * label.
 */
public class CartesianJoinExplainExample {

	public static void main(String[] args) {
		// SELECT ?name WHERE { ?person <name> ?name . ?person <age> ?age . ?city <population> ?pop }
		Join inner = new Join(pattern("person", "name", "name"), pattern("person", "age", "age"));
		// The city pattern binds only city and pop, so it shares no variable with the person
		// patterns joined in inner.
		Join outer = new Join(inner, pattern("city", "population", "pop"));
		print("standard plan", new QueryRoot(new Projection(outer, new ProjectionElemList(new ProjectionElem("name")))), inner, outer);

		// These are fresh pattern instances, because adopt sets a child's parent; reusing the
		// first plan's patterns would make this NJoin their parent.
		NJoin nJoin = new NJoin(pattern("person", "name", "name"), pattern("person", "age", "age"),
				pattern("city", "population", "pop"));
		print("federated plan", new QueryRoot(nJoin), nJoin);
	}

	private static void print(String title, QueryModelNode root, TupleExpr... joins) {
		CartesianJoinExplainAnalyzer analyzer = new CartesianJoinExplainAnalyzer(root, Set.of());
		System.out.println(title + ":");
		for (TupleExpr join : joins) {
			String joinType = analyzer.getJoinType(join);
			// For inner this prints [person, name, age], the left side's names first; a null label
			// prints as none.
			System.out.println("  " + join.getClass().getSimpleName() + " over " + join.getBindingNames() + ": "
					+ (joinType == null ? "none" : joinType));
		}
	}

	/**
	 * The predicate is a constant Var, so it never enters the binding names, even where its name
	 * matches the object variable's, as with "name".
	 */
	private static StatementPattern pattern(String subject, String predicate, String object) {
		return new StatementPattern(new Var(subject), new Var(predicate, true), new Var(object));
	}
}
