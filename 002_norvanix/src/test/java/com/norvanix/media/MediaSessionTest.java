/*
 * Exercises a media session bound to loopback: the SDP offers it writes, the remote offers it
 * accepts or rejects, and the RTP audio it receives and forwards. The call is a fixed stub whose
 * client is a reflection proxy that keeps the arguments of every playAudio call, so tests can
 * assert on call id, payload and timestamp. Each test creates its own session, and the after-each
 * hook stops it. RTP comes from a plain datagram socket, one packet every 20 ms.
 */
package com.norvanix.media;

import com.norvanix.media.exception.MediaSessionException;
import com.norvanix.media.sdp.SdpCreator;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.SoftphoneCallState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MediaSessionTest {
    /**
     * Each entry holds one playAudio call's arguments in order: call id, payload bytes, time. The
     * list is copy-on-write because the session's receive thread adds while the test thread reads.
     */
    private final List<Object[]> frames = new CopyOnWriteArrayList<>();
    /**
     * Only playAudio is recorded; every other client method does nothing and returns null.
     */
    private final IRtmpClient client = (IRtmpClient) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IRtmpClient.class}, (proxy, method, args) -> {
                if (method.getName().equals("playAudio")) {
                    frames.add(args);
                }
                return null;
            });
    /**
     * Fixed id call-1, always in TALK with sendrecv audio, so frame checks can match the id
     * exactly.
     */
    private final ISoftphoneCall call = new ISoftphoneCall() {
        public String getId() { return "call-1"; }
        public SoftphoneCallState getState() { return SoftphoneCallState.TALK; }
        public SdpState getSdpStateAudio() { return SdpState.sendrecv; }
        public IRtmpClient getRtmpClient() { return client; }
    };
    private MediaSession session;

    @AfterEach
    void stop() {
        if (session != null) {
            session.stop();
        }
    }

    private static String offer(String formats, String... attributes) {
        return "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP " + formats + "\r\n"
                + String.join("", Arrays.stream(attributes).map(a -> "a=" + a + "\r\n").toArray(String[]::new));
    }

    @Test
    void offerListsTheRegistryAndAnswerHoldsTheMatchedCodec() throws Exception {
        session = new MediaSession(call, "127.0.0.1");
        // With no codec list given, the offer is written from the session's own registry.
        String offer = new SdpCreator(session).createSdp(null, SdpState.sendrecv, SdpState.sendrecv, null).toString();
        // The registry offers 0, 8 and the event type 101 in that order; speex is not among them.
        assertTrue(offer.contains("m=audio " + session.getAudioPort() + " RTP/AVP 0 8 101\r\n"), offer);
        assertFalse(offer.contains("speex"), offer);
        assertTrue(offer.contains("a=fmtp:101 0-15"), offer);
        assertTrue(offer.contains("a=ptime:20") && offer.contains("a=sendrecv"), offer);
        assertFalse(offer.contains("m=video"), offer);

        // The peer offers GSM, SPEEX at 16000, PCMA and events, with ptime 30 and sendonly.
        session.setRemoteSdp(offer("3 98 8 101", "rtpmap:3 GSM/8000", "rtpmap:98 SPEEX/16000", "rtpmap:8 PCMA/8000",
                "rtpmap:101 telephone-event/8000", "ptime:30", "sendonly"), false);
        // The peer's sendonly is kept as the remote audio state, and with no m=video line the
        // video state stays null.
        assertEquals(SdpState.sendonly, session.remoteAudioState);
        assertNull(session.remoteVideoState);
        // Answering from the peer's list keeps only the first codec both sides support.
        String answer = new SdpCreator(session).createSdp(session.getRemoteSdp().getAudioCodecs(), SdpState.recvonly, null, null).toString();
        // Only payload type 8 is listed: GSM and SPEEX/16000 are dropped, and 101 is not carried
        // into the answer's m line.
        assertTrue(answer.contains("m=audio " + session.getAudioPort() + " RTP/AVP 8\r\n"), answer);
        assertTrue(answer.contains("a=rtpmap:8 PCMA/8000"), answer);
        // ptime stays 20 even though the peer asked for 30, and the direction is the recvonly
        // passed in.
        assertTrue(answer.contains("a=ptime:20") && answer.contains("a=recvonly"), answer);
        // The transcoder does not pass PCMA through unchanged here.
        assertTrue(session.getRtpAudioPlayerTranscoder().isSameCodec() == false);

        // An offer with no usable audio codec, only GSM and events, is rejected, as is text that
        // does not parse as SDP.
        assertThrows(MediaSessionException.class, () -> session.setRemoteSdp(offer("3 101", "rtpmap:3 GSM/8000"), true));
        assertThrows(MediaSessionException.class, () -> session.setRemoteSdp("not sdp", true));
    }

    /**
     * Sends count packets with sequence numbers from 0, then one junk datagram.
     */
    private void sendRtp(int port, int pt, int count, byte[] payload) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int seq = 0; seq < count; seq++) {
                // A 12-byte RTP header followed by the payload; timestamp and SSRC stay zero.
                byte[] packet = new byte[12 + payload.length];
                // Version 2 with no padding, extension or CSRC.
                packet[0] = (byte) 0x80;
                // Payload type with the marker bit clear, since every type used here is below 128.
                packet[1] = (byte) pt;
                // Sequence number, big-endian, in bytes 2 and 3.
                packet[2] = (byte) (seq >> 8);
                packet[3] = (byte) seq;
                System.arraycopy(payload, 0, packet, 12, payload.length);
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
                // Paces packets like real 20 ms audio.
                Thread.sleep(20);
            }
            // Three bytes cannot hold an RTP header; the exact frame counts the tests assert leave
            // no room for it to produce a frame.
            socket.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, InetAddress.getLoopbackAddress(), port));
        }
    }

    /**
     * Polls for up to 100 × 20 ms = 2 s and never fails by itself; the caller asserts the count.
     */
    private void awaitFrames(int count) throws InterruptedException {
        for (int i = 0; i < 100 && frames.size() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    void rtpAudioReachesTheClientIn20msFramesOfItsCodec() throws Exception {
        session = new MediaSession(call, "127.0.0.1");
        // The peer lists speex first but also PCMA, so the session can take the PCMA packets sent
        // below.
        session.setRemoteSdp(offer("97 8 101", "rtpmap:97 speex/16000", "rtpmap:8 PCMA/8000", "rtpmap:101 telephone-event/8000"), false);
        // 160 samples of big-endian 16-bit PCM: 20 ms at 8000 Hz, with a 440 Hz sine at amplitude
        // 8000.
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) (sample >> 8);
            pcm[2 * i + 1] = (byte) sample;
        }
        // 320 PCM bytes become a 160-byte A-law payload.
        byte[] pcma = new com.norvanix.media.codec.G711Codec(true).encode(pcm);
        sendRtp(session.getAudioPort(), 8, 6, pcma);
        // Six packets are sent, and exactly five frames are expected.
        awaitFrames(5);
        assertEquals(5, frames.size());
        // The expected payload is the A-law audio decoded and re-encoded with G711Codec(false),
        // the codec the client receives here.
        byte[] expected = new com.norvanix.media.codec.G711Codec(false).encode(new com.norvanix.media.codec.G711Codec(true).decode(pcma));
        for (int i = 0; i < 5; i++) {
            byte[] payload = (byte[]) frames.get(i)[1];
            assertEquals("call-1", frames.get(i)[0]);
            // Times step by 20 ms per frame: 20, 40, 60, 80, 100.
            assertEquals(20L * (i + 1), frames.get(i)[2]);
            // Each payload starts with one byte, 0x82, before the audio.
            assertEquals((byte) 0x82, payload[0]);
            assertArrayEquals(expected, Arrays.copyOfRange(payload, 1, payload.length));
        }

        int port = session.getAudioPort();
        session.stop();
        // Binding the old port succeeds only if stop released it; otherwise this throws.
        new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    void theClientsOwnCodecPassesUnchanged() throws Exception {
        session = new MediaSession(call, "127.0.0.1");
        // The peer offers only PCMU, payload type 0, so no transcoding is needed.
        session.setRemoteSdp(offer("0", "rtpmap:0 PCMU/8000"), false);
        byte[] pcmu = new byte[160];
        Arrays.fill(pcmu, (byte) 0x55);
        sendRtp(session.getAudioPort(), 0, 3, pcmu);
        // A packet with payload type 8, which was not negotiated, follows the three PCMU ones.
        sendRtp(session.getAudioPort(), 8, 1, pcmu);
        awaitFrames(2);
        // The extra wait gives any late frame time to arrive before the count is checked.
        Thread.sleep(100);
        // Three PCMU packets give two frames, and the type 8 packet adds none.
        assertEquals(2, frames.size());
        assertEquals((byte) 0x82, ((byte[]) frames.get(0)[1])[0]);
        // After the leading byte, the 160 PCMU bytes arrive unchanged.
        assertArrayEquals(pcmu, Arrays.copyOfRange((byte[]) frames.get(1)[1], 1, 161));
    }
}
