/*
 * A SoftphoneException subtype for failed call operations, such as answer, hangup, hold and
 * transfer in SipCall.
 */
package com.norvanix.sdk.softphone.exception;

/**
 * Thrown when a call operation fails.
 */
public class SoftphoneCallException extends SoftphoneException {
    public SoftphoneCallException(String message) {
        super(message);
    }

    public SoftphoneCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
