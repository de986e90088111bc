// Stand-in for the federation engine's FedXService class, which this project can't have: only what the analyzer calls.
package org.eclipse.rdf4j.federated.algebra;

import java.util.Set;

import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;

/**
 * Wraps a SERVICE clause for federated evaluation; it gives the service's names.
 */
public class FedXService extends UnaryTupleOperator {

	public FedXService(Service service) {
		super(service);
	}

	public Service getService() {
		return (Service) getArg();
	}

	public Set<String> getFreeVars() {
		return getService().getServiceVars();
	}
}
