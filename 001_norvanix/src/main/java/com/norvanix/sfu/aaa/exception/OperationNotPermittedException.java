/*
 * Checked exception carrying only a message; AAA.authorize throws it naming the denied operation.
 */
package com.norvanix.sfu.aaa.exception;

/**
 * Thrown when the user lacks the permission for an operation.
 */
public class OperationNotPermittedException extends Exception {
    public OperationNotPermittedException(String message) {
        super(message);
    }
}
