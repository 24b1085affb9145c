/*
 * Mutable bean pairing a client's app key and session id with a status string, shaped for JSON
 * serialization through its getters and setters.
 */
package com.norvanix.server.commons.rmi.data.impl;

/**
 * A client's connection status, as the REST backend is told it.
 */
public class Status {
    private String appKey;
    private String sessionId;
    private String status;

    public String getAppKey() { return appKey; }
    public void setAppKey(String appKey) { this.appKey = appKey; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
