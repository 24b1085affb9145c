/*
 * A mutable holder of the Call-ID, content type and body for an INFO sent in a call's dialog.
 */
package com.norvanix.sdk.sip.request_params;

/**
 * An INFO in the dialog of a call.
 */
public class InfoParams {
    /**
     * The Call-ID that picks which call's dialog carries the INFO.
     */
    private String callId;
    private String contentType;
    private String body;

    public InfoParams() {
    }

    public InfoParams(String callId, String contentType, String body) {
        this.callId = callId;
        this.contentType = contentType;
        this.body = body;
    }

    public String getCallId() { return callId; }
    public void setCallId(String callId) { this.callId = callId; }

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    @Override
    public String toString() {
        // Leaves out the body, so logging the object does not print the payload.
        return "InfoParams{callId='" + callId + "', contentType='" + contentType + "'}";
    }
}
