// Stand-in for the federation engine's FedXService class, which this project can't have: only what the analyzer calls.
package org.eclipse.rdf4j.federated.algebra;

import java.util.Set;

import org.eclipse.rdf4j.query.algebra.AbstractQueryModelNode;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Wraps a SERVICE clause for federated evaluation.
 */
public class FedXService extends AbstractQueryModelNode implements TupleExpr {

	private final Service service;

	public FedXService(Service service) {
		this.service = adopt(service);
	}

	public Service getService() {
		return service;
	}

	public Set<String> getFreeVars() {
		return service.getServiceVars();
	}

	@Override
	public Set<String> getBindingNames() {
		return service.getBindingNames();
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		return service.getAssuredBindingNames();
	}
}
