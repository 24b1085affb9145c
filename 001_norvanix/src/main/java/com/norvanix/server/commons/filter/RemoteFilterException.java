/*
 * Checked exception that ManagerApiConnection throws when a filtered post gets HTTP 403.
 */
package com.norvanix.server.commons.filter;

/**
 * Thrown when the REST backend refuses an operation (403).
 */
public class RemoteFilterException extends Exception {
    public RemoteFilterException(String message) {
        super(message);
    }
}
