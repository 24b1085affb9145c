/*
 * A mutable holder of what an outgoing INVITE needs, on top of the CSeq, Call-ID, Via and
 * User-Agent from RequestParams. Nothing is checked here; every field is null, zero or false until
 * set.
 */
package com.norvanix.sdk.sip.request_params;

import com.norvanix.sdk.media.SdpState;

import javax.sip.header.ContactHeader;

/**
 * An INVITE: caller, callee (a login, or a SIP URI when sipUri is set), the caller's display
 * name, the message media direction and the contact.
 */
public class InviteParams extends RequestParams {
    /**
     * Read as a login unless sipUri is true, in which case it is a whole SIP URI.
     */
    private String callee;
    private String caller;
    private String displayName;
    /**
     * The direction of the message media section; null when no such section is wanted.
     */
    private SdpState sdpStateM;
    private ContactHeader contactHeader;
    /**
     * Zero until set.
     */
    private int listeningPort;
    /**
     * False by default, so callee is read as a login.
     */
    private boolean sipUri;

    public String getCallee() { return callee; }
    public void setCallee(String callee) { this.callee = callee; }

    public String getCaller() { return caller; }
    public void setCaller(String caller) { this.caller = caller; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public SdpState getSdpStateM() { return sdpStateM; }
    public void setSdpStateM(SdpState sdpStateM) { this.sdpStateM = sdpStateM; }

    public ContactHeader getContactHeader() { return contactHeader; }
    public void setContactHeader(ContactHeader contactHeader) { this.contactHeader = contactHeader; }

    public int getListeningPort() { return listeningPort; }
    public void setListeningPort(int listeningPort) { this.listeningPort = listeningPort; }

    public boolean isSipUri() { return sipUri; }
    public void setSipUri(boolean sipUri) { this.sipUri = sipUri; }
}
