/*
 * Prefixes a SIP message's text with a sent or received marker.
 */
package com.norvanix.util;

import javax.sip.message.Message;

/**
 * A SIP message for the log, marked as sent or received.
 */
public class SipMessageFormatter {
    public static String format(Message message, boolean outgoing) {
        return (outgoing ? "--> sent:\n" : "<-- received:\n") + message;
    }
}
