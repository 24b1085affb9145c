/*
 * A SUBSCRIBE request's parameters: the event package and its expiry, on top of the common request
 * headers.
 */
package com.norvanix.sdk.sip.request_params;

/**
 * A SUBSCRIBE to the client's own address: the event package and the expiry in seconds.
 */
public class SubscribeParams extends RequestParams {
    private String event;
    /**
     * 3600 seconds, one hour, unless set.
     */
    private int expires = 3600;

    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }

    public int getExpires() { return expires; }
    public void setExpires(int expires) { this.expires = expires; }
}
