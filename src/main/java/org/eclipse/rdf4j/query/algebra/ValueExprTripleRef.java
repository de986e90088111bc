package org.eclipse.rdf4j.query.algebra;

/**
 * A triple used as a value, bound to an extension variable.
 */
public class ValueExprTripleRef extends AbstractQueryModelNode implements ValueExpr {

	private final String extVarName;

	public ValueExprTripleRef(String extVarName, Var subject, Var predicate, Var object) {
		// Subject, predicate and object become children in that order. The extension name is not a
		// child.
		this.extVarName = extVarName;
		adopt(subject);
		adopt(predicate);
		adopt(object);
	}

	public String getExtVarName() {
		return extVarName;
	}
}
