/*
 * Holds a SIP message as text for the client callbacks, or an empty string when there is no
 * message.
 */
package com.norvanix.sdk.sip;

import javax.sip.message.Message;

/**
 * The SIP message behind a call event, as text; empty when the event has none.
 */
public class SipMessageObject {
    private final String message;

    public SipMessageObject() {
        // An empty string rather than null, so callbacks can print it without a null check.
        this.message = "";
    }

    public SipMessageObject(Message message) {
        // Takes the text at construction, so later changes to the message are not reflected.
        this.message = message.toString();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
