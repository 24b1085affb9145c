/*
 * A mutable holder of an instant message: recipient, content type and body.
 */
package com.norvanix.sdk.softphone;

/**
 * A SIP MESSAGE: to whom (a login or a SIP URI), its content type and body.
 */
public class InstantMessage {
    private String to;
    /**
     * The no-argument constructor keeps text/plain; the three-argument one replaces it, even with
     * null.
     */
    private String contentType = "text/plain";
    private String body;

    public InstantMessage() {
    }

    public InstantMessage(String to, String contentType, String body) {
        this.to = to;
        this.contentType = contentType;
        this.body = body;
    }

    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
}
