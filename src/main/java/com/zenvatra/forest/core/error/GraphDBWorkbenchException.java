package com.zenvatra.forest.core.error;

/**
 * An unexpected failure of the workbench that no caller is meant to handle.
 */
public class GraphDBWorkbenchException extends RuntimeException {

    public GraphDBWorkbenchException(String message, Throwable cause) {
        super(message, cause);
    }
}
