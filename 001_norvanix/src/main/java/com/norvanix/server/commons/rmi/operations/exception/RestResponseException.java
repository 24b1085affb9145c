/*
 * Checked exception for backend failures; ManagerApiConnection gives it a cause for I/O and parse
 * errors and none for non-2xx statuses.
 */
package com.norvanix.server.commons.rmi.operations.exception;

/**
 * Thrown when the REST backend can not be reached or answers with an error.
 */
public class RestResponseException extends Exception {
    public RestResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
