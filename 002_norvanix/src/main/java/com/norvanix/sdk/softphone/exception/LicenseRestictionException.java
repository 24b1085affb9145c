/*
 * A SoftphoneException subtype for licence limits; both constructors pass straight to the parent.
 */
package com.norvanix.sdk.softphone.exception;

/**
 * Thrown when a licence restricts an operation; nothing in this code checks one.
 */
public class LicenseRestictionException extends SoftphoneException {
    public LicenseRestictionException(String message) {
        super(message);
    }

    public LicenseRestictionException(String message, Throwable cause) {
        super(message, cause);
    }
}
