/*
 * Immutable pair of an SDP string and its type, both set at construction.
 */
package com.norvanix.sfu.handler.data;

/**
 * An SDP and its type, offer or answer.
 */
public class SdpInfo {
    private final String sdp;
    private final String type;

    public SdpInfo(String sdp, String type) {
        this.sdp = sdp;
        this.type = type;
    }

    public String getSdp() { return sdp; }
    public String getType() { return type; }
}
