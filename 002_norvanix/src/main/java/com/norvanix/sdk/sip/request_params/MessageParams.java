/*
 * A MESSAGE request's parameters: the common request headers plus the instant message to send.
 */
package com.norvanix.sdk.sip.request_params;

import com.norvanix.sdk.softphone.InstantMessage;

/**
 * A MESSAGE request for an instant message.
 */
public class MessageParams extends RequestParams {
    /**
     * Gives the recipient, content type and body of the MESSAGE.
     */
    private InstantMessage simpleMessage;

    public InstantMessage getSimpleMessage() { return simpleMessage; }
    public void setSimpleMessage(InstantMessage simpleMessage) { this.simpleMessage = simpleMessage; }
}
