/*
 * The callback through which a jitter buffer delivers each packet it plays out.
 */
package com.norvanix.media.rtp;

import gov.nist.jrtp.RtpPacket;

/**
 * Takes the packets that a jitter buffer hands back in sequence order.
 */
public interface JitterBufferListener {
    void onJitterBufferPool(RtpPacket packet);
}
