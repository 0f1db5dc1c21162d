package com.zenvatra.rdfmapping.mapper;

/**
 * A value of a row that can't be evaluated, such as a GREL expression that fails to parse or
 * gives an error.
 */
public class EvaluationException extends Exception {

    /**
     * Checked, so each caller chooses: the RDF mapper drops the value, and preview records the
     * message.
     */
    public EvaluationException(String message) {
        super(message);
    }

    public EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
