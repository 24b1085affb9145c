/*
 * The base holder of the headers that every request built by the softphone carries, extended by
 * the INVITE, MESSAGE and SUBSCRIBE parameter classes. All fields are zero or null until set.
 */
package com.norvanix.sdk.sip.request_params;

import java.util.List;

import javax.sip.header.CallIdHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;

/**
 * What every request that the softphone builds carries: CSeq, Call-ID, Via and User-Agent.
 */
public class RequestParams {
    /**
     * Zero until set; the number for the CSeq header.
     */
    private long cseq;
    private CallIdHeader callIdHeader;
    /**
     * The list is stored as given, not copied.
     */
    private List<ViaHeader> via;
    private UserAgentHeader userAgentHeader;

    public long getCseq() { return cseq; }
    public void setCseq(long cseq) { this.cseq = cseq; }

    public CallIdHeader getCallIdHeader() { return callIdHeader; }
    public void setCallIdHeader(CallIdHeader callIdHeader) { this.callIdHeader = callIdHeader; }

    public List<ViaHeader> getVia() { return via; }
    public void setVia(List<ViaHeader> via) { this.via = via; }

    public UserAgentHeader getUserAgentHeader() { return userAgentHeader; }
    public void setUserAgentHeader(UserAgentHeader userAgentHeader) { this.userAgentHeader = userAgentHeader; }
}
