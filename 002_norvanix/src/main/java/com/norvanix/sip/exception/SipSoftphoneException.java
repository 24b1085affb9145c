/*
 * SIP-side softphone failure, a SoftphoneException subtype, built with a message and optionally
 * the cause that led to it.
 */
package com.norvanix.sip.exception;

import com.norvanix.sdk.softphone.exception.SoftphoneException;

/**
 * Thrown when the SIP side of a softphone fails.
 */
public class SipSoftphoneException extends SoftphoneException {
    public SipSoftphoneException(String message) {
        super(message);
    }

    public SipSoftphoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
