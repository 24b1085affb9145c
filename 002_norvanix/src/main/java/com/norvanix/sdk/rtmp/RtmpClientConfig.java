/*
 * A mutable holder for one client's SIP account, read by the SIP layer through getters.
 * SipAccountManager reads login and password on every digest challenge, so a change made here
 * applies to the next challenge. Every field is null, zero or its stated default until set.
 */
package com.norvanix.sdk.rtmp;

/**
 * A client's SIP account: login and password (the digest credentials), domain, the proxy that calls
 * are routed through, and the local SIP port that the softphone takes.
 */
public class RtmpClientConfig {
    private String login;
    private String password;
    /**
     * Null until set; nothing here fills it from login.
     */
    private String visibleName;
    private String domain;
    /**
     * Null until set; an empty or null value means no outbound proxy wherever the router is given
     * it.
     */
    private String outboundProxy;
    /**
     * Starts at 5060, the usual SIP port; this value is kept apart from localPort.
     */
    private int port = 5060;
    /**
     * Zero until set.
     */
    private int localPort;
    /**
     * True unless set otherwise.
     */
    private boolean regRequired = true;
    /**
     * False unless set otherwise.
     */
    private boolean keepAlive = false;

    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getVisibleName() { return visibleName; }
    public void setVisibleName(String visibleName) { this.visibleName = visibleName; }

    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }

    public String getOutboundProxy() { return outboundProxy; }
    public void setOutboundProxy(String outboundProxy) { this.outboundProxy = outboundProxy; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public int getLocalPort() { return localPort; }
    public void setLocalPort(int localPort) { this.localPort = localPort; }

    public boolean isRegRequired() { return regRequired; }
    public void setRegRequired(boolean regRequired) { this.regRequired = regRequired; }

    public boolean isKeepAlive() { return keepAlive; }
    public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }
}
