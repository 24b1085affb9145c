/*
 * Checked exception carrying only a message, signalling a user that is missing.
 */
package com.norvanix.sfu.aaa.exception;

/**
 * Thrown when the user does not exist.
 */
public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }
}
