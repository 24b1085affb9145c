/*
 * A SoftphoneException subtype that carries only a message.
 */
package com.norvanix.sdk.softphone.exception;

/**
 * Thrown when every port of a configured range is taken.
 */
public class PortsBusyException extends SoftphoneException {
    public PortsBusyException(String message) {
        super(message);
    }
}
