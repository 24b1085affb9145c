/*
 * The checked base of the softphone exceptions, so catching it also catches call, port and licence
 * failures.
 */
package com.norvanix.sdk.softphone.exception;

public class SoftphoneException extends Exception {
    public SoftphoneException(String message) {
        super(message);
    }

    public SoftphoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
