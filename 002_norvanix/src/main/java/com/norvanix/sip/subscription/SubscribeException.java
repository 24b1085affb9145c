/*
 * Checked exception for a SUBSCRIBE that failed, keeping its cause.
 */
package com.norvanix.sip.subscription;

/**
 * Thrown when a SUBSCRIBE can not be sent.
 */
public class SubscribeException extends Exception {
    public SubscribeException(String message, Throwable cause) {
        super(message, cause);
    }
}
