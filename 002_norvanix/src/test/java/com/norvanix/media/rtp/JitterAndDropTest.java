/*
 * Checks that the jitter buffer releases packets in sequence order across the 16-bit wrap, and
 * that the drop rule's queue limit starts at the middle of its bounds. The limit falls by one when
 * the queue is short, saturates at the minimum and maximum, and counts every packet it judges.
 */
package com.norvanix.media.rtp;

import gov.nist.jrtp.RtpPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JitterAndDropTest {

    private static RtpPacket packet(int seq) {
        // A 12-byte RTP header with version 2 and one zero payload byte; only the sequence number
        // varies.
        byte[] data = new byte[13];
        data[0] = (byte) 0x80;
        data[2] = (byte) (seq >> 8);
        data[3] = (byte) seq;
        return new RtpPacket(data, data.length);
    }

    @Test
    void jitterBufferHandsPacketsBackInSequenceAcrossTheWrap() throws Exception {
        List<Integer> order = new CopyOnWriteArrayList<>();
        JitterBufferPlayer player = new JitterBufferPlayer(packet -> order.add(packet.getSN()));
        // Pushed out of order before start, straddling 65535 to 0.
        for (int seq : new int[]{65534, 1, 65535, 0, 2}) {
            player.push(packet(seq));
        }
        player.start();
        // Waits up to 50 × 20 ms = 1 s for all five packets.
        for (int i = 0; i < 50 && order.size() < 5; i++) {
            Thread.sleep(20);
        }
        player.shutdown();
        // 65534 and 65535 come before 0, so ordering accounts for the wrap and does not compare
        // raw values.
        assertEquals(List.of(65534, 65535, 0, 1, 2), order);
    }

    @Test
    void dropLimitAdaptsWithinItsBounds() {
        DropSupport drop = new DropSupport();
        int start = drop.queueLimit;
        // Starts halfway between the bounds.
        assertEquals(DropSupport.minQueueSize + (DropSupport.maxQueueSize - DropSupport.minQueueSize) / 2, start);
        assertFalse(drop.shouldDrop(0));
        // A queue of 0 is not dropped, and the limit falls by one.
        assertEquals(start - 1, drop.queueLimit);
        for (int i = 0; i < 200; i++) {
            drop.shouldDrop(0);
        }
        // 200 more short queues pull the limit down to the minimum and no lower.
        assertEquals(DropSupport.minQueueSize, drop.queueLimit);
        // A queue equal to the limit is dropped.
        assertTrue(drop.shouldDrop(DropSupport.minQueueSize));
        for (int i = 0; i < 500; i++) {
            drop.shouldDrop(1000);
        }
        // 500 long queues raise the limit to the maximum and no higher.
        assertEquals(DropSupport.maxQueueSize, drop.queueLimit);
        // Every call counts as a received packet, dropped or not: 1 + 200 + 1 + 500 = 702.
        assertTrue(drop.getStatistics().contains("--ReceivedPackets: 702"));
    }
}
