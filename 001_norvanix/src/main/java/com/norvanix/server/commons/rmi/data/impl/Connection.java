/*
 * Mutable bean carrying a client's connect parameters. Jackson builds it from the client's
 * "connection" frame and from REST backend answers, and ManagerApiConnection posts it as the
 * request body. Its fields cover identity (app key, session id, auth token), status, a free-form
 * custom map, the backend config, SIP identity, the app's class names and keep-alive. Only the
 * custom map has a non-empty default; the other fields start null or false.
 */
package com.norvanix.server.commons.rmi.data.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * A client's connect arguments: its custom map (custom.custom holds username, nickname and
 * password), auth token, status, REST config, SIP login and visible name.
 */
public class Connection {
    private String appKey;
    private String sessionId;
    private String authToken;
    private String status;
    /**
     * setCustom replaces the map wholesale, so removeCustom works on whichever map was set last.
     */
    private Map<String, Object> custom = new HashMap<>();
    private RestClientConfig restClientConfig;
    private String sipLogin;
    private String sipVisibleName;
    private String appMainClass;
    private String appCallbackClass;
    private boolean keepAlive;

    public String getAppKey() { return appKey; }
    public void setAppKey(String appKey) { this.appKey = appKey; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getAuthToken() { return authToken; }
    public void setAuthToken(String authToken) { this.authToken = authToken; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public Map<String, Object> getCustom() { return custom; }
    public void setCustom(Map<String, Object> custom) { this.custom = custom; }

    public void removeCustom(String key) {
        custom.remove(key);
    }

    public RestClientConfig getRestClientConfig() { return restClientConfig; }
    public void setRestClientConfig(RestClientConfig restClientConfig) { this.restClientConfig = restClientConfig; }

    public String getSipLogin() { return sipLogin; }
    public void setSipLogin(String sipLogin) { this.sipLogin = sipLogin; }

    public String getSipVisibleName() { return sipVisibleName; }
    public void setSipVisibleName(String sipVisibleName) { this.sipVisibleName = sipVisibleName; }

    public String getAppMainClass() { return appMainClass; }
    public void setAppMainClass(String appMainClass) { this.appMainClass = appMainClass; }

    public String getAppCallbackClass() { return appCallbackClass; }
    public void setAppCallbackClass(String appCallbackClass) { this.appCallbackClass = appCallbackClass; }

    public boolean isKeepAlive() { return keepAlive; }
    public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }

    @Override
    public String toString() {
        // toString leaves out the auth token and the custom map, so logging a connection does not
        // print them.
        return "Connection{appKey='" + appKey + "', sessionId='" + sessionId + "', status='" + status + "', keepAlive=" + keepAlive + "}";
    }
}
