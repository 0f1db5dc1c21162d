package com.zenvatra.forest.rdfmapping;

import org.springframework.http.HttpStatus;

/**
 * A tabular data provider id that can't be resolved; the status is the HTTP status to answer with.
 */
public class TabularDataResolverException extends Exception {
    private final HttpStatus status;

    /**
     * Defaults to 400 Bad Request.
     */
    public TabularDataResolverException(String message) {
        this(message, HttpStatus.BAD_REQUEST);
    }

    public TabularDataResolverException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }

    /**
     * The numeric status, as sendError expects it.
     */
    public int getStatus() {
        return status.value();
    }
}
