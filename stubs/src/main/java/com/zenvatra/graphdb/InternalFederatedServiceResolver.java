/*
 * Stand-in for the host database's federation API, which is not served: the host asks each such
 * resolver for the SERVICE IRIs of its scheme.
 */
package com.zenvatra.graphdb;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedService;

/**
 * A resolver of the SERVICE IRIs whose scheme is {@link #getScheme()}.
 */
public interface InternalFederatedServiceResolver {

    String getScheme();

    FederatedService getService(String serviceUrl,
            ThreadLocal<AtomicReference<FederatedQueryAborter>> fqaReferencePerThread) throws QueryEvaluationException;
}
