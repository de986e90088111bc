package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

/**
 * SERVICE: its body is evaluated by the endpoint that the reference names.
 */
public class Service extends UnaryTupleOperator {

	private final Var serviceRef;

	public Service(Var serviceRef, TupleExpr arg) {
		super(arg);
		// The reference is adopted after the body, so visitors meet the body first.
		this.serviceRef = adopt(serviceRef);
	}

	public Var getServiceRef() {
		return serviceRef;
	}

	/**
	 * The body's binding names.
	 */
	public Set<String> getServiceVars() {
		// The reference variable is not among these names.
		return getArg().getBindingNames();
	}
}
