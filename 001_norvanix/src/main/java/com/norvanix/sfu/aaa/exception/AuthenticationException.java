/*
 * Checked exception carrying only a message, thrown by AAA.authenticate when a login fails.
 */
package com.norvanix.sfu.aaa.exception;

/**
 * Thrown when authentication failed.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
