/*
 * The base for a jitter-buffer thread, which push feeds and shutdown ends.
 */
package com.norvanix.media.rtp;

import gov.nist.jrtp.RtpPacket;

/**
 * A thread that takes RTP packets as they arrive and hands them back in order.
 */
public abstract class JitterBuffer extends Thread {
    public abstract void push(RtpPacket packet);

    public abstract void shutdown();
}
