/*
 * Checked exception carrying only a message, signalling a user that already exists.
 */
package com.norvanix.sfu.aaa.exception;

/**
 * Thrown when the user already exists.
 */
public class UserAlreadyExistsException extends Exception {
    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
