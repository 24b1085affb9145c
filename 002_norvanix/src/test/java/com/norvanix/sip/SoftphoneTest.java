/*
 * Drives a real softphone over loopback UDP against a sipp process, which plays either the
 * registrar and called peer or the caller. Each test waits on the recording client's event lines
 * for every step of the call, in order. It then requires sipp to exit with status 0. The tone file
 * sipp plays is generated into a fresh temporary folder per test, and the after-each hook releases
 * the softphone and kills sipp, so a failing test leaves neither behind.
 */
package com.norvanix.sip;

import com.norvanix.media.codec.G711Codec;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.sip.request_params.InfoParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.exception.SipSoftphoneException;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The softphone against sipp on loopback: sipp as the registrar and called peer (peer.xml), or as
 * the caller (the scenarios under src/test/resources/sipp).
 */
class SoftphoneTest {
    /**
     * New for each test; sipp runs in it and writes its log there.
     */
    @TempDir
    Path dir;
    private Process sipp;
    private RecordingClient client;

    @AfterEach
    void stop() throws Exception {
        // The softphone is null when start failed or a test never created one.
        if (client != null && client.softphone != null) {
            client.softphone.release("test over");
        }
        if (sipp != null) {
            // Waits for the process to end, so the next test does not meet a still-running sipp.
            sipp.destroyForcibly().waitFor();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose; the socket is closed on return, freeing the port for sipp
        // or the client.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** starts sipp in the temp folder with a 3 s A-law tone there; the arguments follow the scenario */
    private void sipp(String scenario, String... args) throws Exception {
        // 3 s × 8000 samples × 2 bytes = 48000 bytes of big-endian PCM, which A-law encodes to
        // 24000 bytes.
        byte[] pcm = new byte[2 * 8000 * 3];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) (sample >> 8);
            pcm[2 * i + 1] = (byte) sample;
        }
        // sipp's working directory is this folder, so the tone sits where a relative file name
        // resolves.
        Files.write(dir.resolve("tone.alaw"), new G711Codec(true).encode(pcm));
        // -i pins sipp to loopback, -timeout bounds its run to 30 s, and -nostdin keeps it off
        // terminal input; the scenario's own arguments are appended after these.
        List<String> command = new ArrayList<>(List.of("sipp", "-sf", scenario, "-i", "127.0.0.1", "-timeout", "30s", "-nostdin"));
        command.addAll(List.of(args));
        // stderr is merged into the log that assertSippPassed prints on failure.
        sipp = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(new File(dir.toFile(), "sipp.log")).start();
        // A fixed pause for sipp to bind its port before the softphone sends anything.
        Thread.sleep(300);
    }

    private void assertSippPassed() throws Exception {
        // A false from waitFor means sipp was still running after 30 s; a non-zero exit shows the
        // log.
        assertTrue(sipp.waitFor(30, TimeUnit.SECONDS), "sipp did not finish");
        assertEquals(0, sipp.exitValue(), Files.readString(dir.resolve("sipp.log")));
    }

    private String resource(String name) {
        // Resolved against the directory the tests run from.
        return new File("002_norvanix/src/test/resources/sipp/" + name).getAbsolutePath();
    }

    private void awaitRegistered(boolean registered) throws InterruptedException {
        // Polls up to 100 × 50 ms = 5 s, then asserts, so a timeout fails with the actual state.
        for (int i = 0; i < 100 && client.agent().isRegistered() != registered; i++) {
            Thread.sleep(50);
        }
        assertEquals(registered, client.agent().isRegistered());
    }

    /** a client of the sipp peer at 127.0.0.1:port */
    private RecordingClient peerClient(int port) throws Exception {
        // The domain carries sipp's port, so registration and requests are addressed to it.
        client = new RecordingClient("alice", "127.0.0.1:" + port);
        client.config.setOutboundProxy("127.0.0.1");
        client.config.setPort(port);
        client.start();
        return client;
    }

    @Test
    void registersCallsHearsAudioAndTheNoMediaTimerHangsUp() throws Exception {
        int port = freePort();
        // -p binds sipp to the chosen port, and -m sets how many calls it serves before exiting.
        sipp(new File("002_norvanix/sipp/peer.xml").getAbsolutePath(), "-p", String.valueOf(port), "-m", "2");
        peerClient(port).agent().register();
        awaitRegistered(true);

        ISoftphoneCall call = client.agent().invite(null, "peer", "Alice", SdpState.sendrecv, null, null, null);
        // await discards everything but its prefix, so these steps must arrive in this order; an
        // early event would be skipped and its await would time out.
        client.await("streamStart " + call.getId());
        client.await("ringing " + call.getId());
        client.await("talk " + call.getId());
        // 161 bytes is 1 leading byte plus 160 bytes of 20 ms audio, 130 is that leading byte, and
        // 20 is the first frame's time.
        assertEquals("audio " + call.getId() + " 161 130 20", client.await("audio"));
        client.await("finish " + call.getId());
        // More than 100 frames means over 2 s of 20 ms frames from the 3 s tone.
        assertTrue(client.frames > 100, "frames " + client.frames);

        client.agent().unregister();
        awaitRegistered(false);
        // A finished call is no longer in the registry.
        assertFalse(client.agent().getCallRegistry().contains(call.getId()));
        assertSippPassed();
    }

    @Test
    void messagesSubscriptionAndRawRequestOutOfDialog() throws Exception {
        int port = freePort();
        sipp(new File("002_norvanix/sipp/peer.xml").getAbsolutePath(), "-p", String.valueOf(port), "-m", "3");
        // With registration off, the requests below go out with no REGISTER first.
        peerClient(port).config.setRegRequired(false);
        client.agent().sendMessage(new InstantMessage("peer", "text/plain", "hello"));
        SubscribeParams subscribe = new SubscribeParams();
        subscribe.setEvent("reg");
        client.agent().subscribe(subscribe);
        // trim drops whitespace around the body before the comparison.
        assertEquals("request NOTIFY <reginfo state=\"full\"/>", client.await("request NOTIFY").trim());
        // Its Call-ID matches no call, the out-of-dialog case in the test's name; Content-Length 3
        // fits the body "raw".
        client.agent().sendRawRequest("MESSAGE sip:peer@127.0.0.1:" + port + " SIP/2.0\r\nCall-ID: not-a-call\r\n"
                + "CSeq: 1 MESSAGE\r\nTo: <sip:peer@127.0.0.1:" + port + ">\r\nFrom: <sip:someone@elsewhere>;tag=1\r\n"
                + "Via: SIP/2.0/UDP 10.0.0.1:5060;branch=z9hG4bKraw\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\nraw");
        assertSippPassed();
        // Checked after sipp has exited: text that is not a request is refused with a
        // SipSoftphoneException.
        assertThrows(SipSoftphoneException.class, () -> client.agent().sendRawRequest("not a request"));
        // An INFO for an id with no call is refused in the same way.
        assertThrows(SipSoftphoneException.class, () -> client.agent().sendInfo(new InfoParams("no-call", "text/plain", "x")));
    }

    @Test
    void aReleasedSoftphoneGivesItsPortBackOnce() throws Exception {
        SipSoftphone released = new RecordingClient("carol", "127.0.0.1").start();
        // The second release must not throw; the loop below shows it also does not hand the port
        // back again.
        released.release("first");
        released.release("again");
        List<SipSoftphone> softphones = new ArrayList<>();
        Set<Integer> ports = new HashSet<>();
        try {
            // Starts softphones until ports run out; a port given back twice would show up twice
            // and fail the set check.
            while (true) {
                RecordingClient next = new RecordingClient("dave", "127.0.0.1");
                softphones.add(next.start());
                assertTrue(ports.add(next.config.getLocalPort()), "port " + next.config.getLocalPort() + " given twice");
            }
        } catch (PortsBusyException drained) {
        } finally {
            // Releases everything started, so later tests can get ports again.
            for (SipSoftphone softphone : softphones) {
                softphone.release("test over");
            }
        }
    }

    private RecordingClient calledClient(boolean answer) throws Exception {
        client = new RecordingClient("bob", "127.0.0.1");
        client.start();
        if (answer) {
            // Runs on the thread RecordingClient.ring starts, so answer is not called inside the
            // softphone's callback.
            client.onRing = call -> {
                try {
                    ((SipCall) call).answer();
                } catch (Exception e) {
                    // A failed answer becomes an event, so a waiting await lists it among its
                    // leftovers.
                    client.events.add("answer failed " + e);
                }
            };
        }
        return client;
    }

    @Test
    void incomingCallHoldInfoMessageReferRawRequestAndBye() throws Exception {
        calledClient(true);
        // sipp calls the softphone's local port, and -s sets the user part it calls.
        sipp(resource("incoming.xml"), "127.0.0.1:" + client.config.getLocalPort(), "-p", String.valueOf(freePort()), "-m", "1", "-s", "bob");
        assertEquals("balance 42", client.await("balance"));
        // The call id is the second word of the event line.
        String id = client.await("incommingCall").split(" ")[1];
        client.await("ring " + id);
        client.await("talk " + id);
        client.agent().sendInfo(new InfoParams(id, "application/dtmf-relay", "Signal=1"));
        // The scenario's INFO and MESSAGE reach the client through notifyRequest, body included.
        assertEquals("request INFO Signal=5", client.await("request INFO").trim());
        assertEquals("request MESSAGE hello bob", client.await("request MESSAGE").trim());
        client.await("hold " + id);
        Thread.sleep(500);
        // This raw INFO uses the call's own id as its Call-ID and carries the body "raw".
        client.agent().sendRawRequest("INFO sip:peer@127.0.0.1 SIP/2.0\r\nCall-ID: " + id + "\r\nCSeq: 20 INFO\r\n"
                + "Content-Type: text/plain\r\nContent-Length: 3\r\n\r\nraw");
        client.await("finish " + id);
        assertSippPassed();
    }

    @Test
    void holdThenTransferEndsTheCallWhenTheFarEndReportsSuccess() throws Exception {
        calledClient(true);
        sipp(resource("transfer.xml"), "127.0.0.1:" + client.config.getLocalPort(), "-p", String.valueOf(freePort()), "-m", "1", "-s", "bob");
        // Taken from the talk line, since no await came earlier in this test.
        String id = client.await("talk").split(" ")[1];
        ((SipCall) client.agent().getCall(id)).hold(true);
        client.await("callbackHold true " + id);
        client.await("hold " + id);
        ((SipCall) client.agent().getCall(id)).transfer("carol");
        long start = System.currentTimeMillis();
        client.await("finish " + id);
        // finish must arrive within 2 s of the transfer, which the message ties to the 200 for the
        // softphone's BYE.
        assertTrue(System.currentTimeMillis() - start < 2000, "the 200 to our BYE did not end the call");
        assertSippPassed();
    }

    @Test
    void cancelWhileRingingAnswers487AndEndsTheCall() throws Exception {
        calledClient(false);
        sipp(resource("cancel.xml"), "127.0.0.1:" + client.config.getLocalPort(), "-p", String.valueOf(freePort()), "-m", "1", "-s", "bob");
        // With no answer hook, the call keeps ringing until sipp cancels it.
        String id = client.await("ring").split(" ")[1];
        client.await("finish " + id);
        assertSippPassed();
        // Checked only after sipp exits, when the cancelled call must be gone from the registry.
        assertFalse(client.agent().getCallRegistry().contains(id));
    }
}
