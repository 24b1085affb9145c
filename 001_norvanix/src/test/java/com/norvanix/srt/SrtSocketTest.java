package com.norvanix.srt;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SrtSocketTest {

    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void exchangesPayloadsBothWaysOnLoopback() throws Exception {
        InetSocketAddress listen = new InetSocketAddress("127.0.0.1", freePort());
        InetSocketAddress local = new InetSocketAddress("127.0.0.1", freePort());
        TargetSrtSocket target = new TargetSrtSocket(listen);
        assertFalse(target.isOpened());
        CompletableFuture<Boolean> accepted = CompletableFuture.supplyAsync(target::accept);
        SourceSrtSocket source = new SourceSrtSocket(local);
        source.connect(listen);
        assertTrue(accepted.get(10, TimeUnit.SECONDS));
        assertTrue(source.isOpened());
        assertTrue(target.isOpened());
        assertEquals(local, target.getRemoteAddress());
        assertEquals(listen, source.getRemoteAddress());

        byte[] buffer = new byte[SrtSocket.SRT_LIVE_MAX_PLSIZE];
        for (int i = 0; i < 3; i++) {
            byte[] payload = ("to target " + i).getBytes();
            assertEquals(payload.length, source.write(payload, payload.length));
            int n = target.read(buffer, buffer.length);
            assertArrayEquals(payload, Arrays.copyOf(buffer, n));
        }
        byte[] full = new byte[SrtSocket.SRT_LIVE_MAX_PLSIZE];
        Arrays.fill(full, (byte) 7);
        assertEquals(full.length, target.write(full, full.length));
        assertEquals(full.length, source.read(buffer, buffer.length));
        assertArrayEquals(full, buffer);

        assertEquals(-1, source.write(new byte[SrtSocket.SRT_LIVE_MAX_PLSIZE + 1], SrtSocket.SRT_LIVE_MAX_PLSIZE + 1));

        source.close();
        assertTrue(source.isClosed());
        assertFalse(source.isOpened());
        assertEquals(-1, target.read(buffer, buffer.length));
        target.close();
        assertTrue(target.isClosed());
        assertEquals(-1, target.write(new byte[1], 1));
    }

    @Test
    void connectingToNoListenerFails() throws Exception {
        SourceSrtSocket source = new SourceSrtSocket(new InetSocketAddress("127.0.0.1", freePort()));
        assertThrows(IllegalStateException.class, () -> source.connect(new InetSocketAddress("127.0.0.1", freePort())));
        source.close();
        assertTrue(source.isClosed());
    }
}
