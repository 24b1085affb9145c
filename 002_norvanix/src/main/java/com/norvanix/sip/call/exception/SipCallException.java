/*
 * Checked exception for a call request that failed, carrying its cause.
 */
package com.norvanix.sip.call.exception;

/**
 * Thrown when a call's request can not be processed.
 */
public class SipCallException extends Exception {
    public SipCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
