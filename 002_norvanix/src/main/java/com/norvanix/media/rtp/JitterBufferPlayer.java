/*
 * Reorders RTP packets on its own daemon thread. push adds each packet to a priority queue under
 * the object's lock and wakes the thread, which plays out one packet per ptime.
 */
package com.norvanix.media.rtp;

import gov.nist.jrtp.RtpPacket;

import java.util.PriorityQueue;

/**
 * Holds arriving packets in sequence-number order (across the 16-bit wrap) and hands the oldest
 * back every ptime. A packet that arrives when the queue has
 * reached DropSupport's limit is dropped.
 */
public class JitterBufferPlayer extends JitterBuffer {
    private final JitterBufferListener listener;
    private final DropSupport dropSupport = new DropSupport();
    /**
     * Casting the difference to short orders packets across the wrap: 65535 - 0 becomes -1, so
     * 65535 comes before 0.
     */
    private final PriorityQueue<RtpPacket> queue = new PriorityQueue<>((a, b) -> (short) (a.getSN() - b.getSN()));
    private volatile boolean running = true;

    public JitterBufferPlayer(JitterBufferListener listener) {
        this.listener = listener;
        setDaemon(true);
    }

    @Override
    public synchronized void push(RtpPacket packet) {
        if (!dropSupport.shouldDrop(queue.size())) {
            queue.add(packet);
            notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
                RtpPacket packet;
                synchronized (this) {
                    while (queue.isEmpty()) {
                        wait();
                    }
                    packet = queue.poll();
                }
                // The listener runs outside the lock, so push is not blocked while a packet is
                // handled.
                listener.onJitterBufferPool(packet);
                Thread.sleep(RtpAudioPlayer.PTIME);
            }
        } catch (InterruptedException e) {
            // shut down
        }
    }

    @Override
    public void shutdown() {
        running = false;
        // The interrupt wakes the thread from wait or sleep and ends run through
        // InterruptedException.
        interrupt();
    }
}
