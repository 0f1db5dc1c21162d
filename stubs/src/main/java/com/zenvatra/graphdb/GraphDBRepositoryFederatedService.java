/*
 * Stand-in for the host database's federated service, which is not served: a plain RDF4J
 * repository federated service; the host's SERVICE IRI and aborter reference are not used here.
 */
package com.zenvatra.graphdb;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.sparql.federation.RepositoryFederatedService;

/**
 * A federated service that evaluates the SERVICE clause on a repository.
 */
public class GraphDBRepositoryFederatedService extends RepositoryFederatedService {

    public GraphDBRepositoryFederatedService(Repository repository, String serviceUrl,
            ThreadLocal<AtomicReference<FederatedQueryAborter>> fqaReferencePerThread) {
        super(repository);
    }
}
