package com.zenvatra.rdfmapping.sparql.mapper.generators;

/**
 * A query that can't be generated for a project.
 */
public class QueryGenerationException extends Exception {

    /**
     * For failures that have no underlying exception.
     */
    public QueryGenerationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public QueryGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
