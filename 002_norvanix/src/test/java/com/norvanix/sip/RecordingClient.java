/*
 * Records what the softphone reports to its client as text lines in a blocking queue, mostly the
 * event name followed by the call id. Tests read these lines in order through await. The
 * constructor fills the client configuration, start creates the softphone against this client, and
 * agent reaches its user agent. Every audio frame is counted but only the first is reported, and
 * ring runs the onRing action on its own thread.
 */
package com.norvanix.sip;

import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.rtmp.RtmpClientConfig;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.ISoftphoneCall;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sip.RequestEvent;


/**
 * A client that records what reaches it as "event callId" lines, and runs an action on ring.
 */
class RecordingClient implements IRtmpClient {
    /**
     * Tests may change fields here until start, which hands the config to the softphone through
     * getRtmpClientConfig.
     */
    final RtmpClientConfig config = new RtmpClientConfig();
    /**
     * Unbounded, and filled from the softphone's threads; await is its only reader.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Counts every playAudio call; volatile so the test thread sees the latest value.
     */
    volatile int frames = 0;
    /**
     * Null until start, so agent and getSoftphone need start first.
     */
    volatile SipSoftphone softphone;
    /**
     * The default does nothing, so ring only records the event unless a test sets an action.
     */
    volatile Consumer<ISoftphoneCall> onRing = call -> { };

    RecordingClient(String login, String domain) {
        config.setLogin(login);
        config.setPassword("secret");
        config.setDomain(domain);
    }

    SipSoftphone start() throws Exception {
        softphone = new SipSoftphone(this);
        return softphone;
    }

    SipUserAgent agent() {
        return softphone.getSipUserAgent();
    }

    /** waits for the next event that starts with prefix, skipping others */
    String await(String prefix) throws InterruptedException {
        // One 10 s deadline covers the whole wait, not each event.
        long end = System.currentTimeMillis() + 10000;
        String event;
        // Each poll waits only the time left; once the deadline has passed the timeout is not
        // positive, so poll returns at once and a null ends the loop.
        while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Events that do not match are taken off the queue and lost, so a later await cannot
            // see them.
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        // The message lists the login and every event still queued, to show what arrived instead.
        org.junit.jupiter.api.Assertions.fail(config.getLogin() + " did not see " + prefix + ", left: " + events);
        // fail always throws; this return only satisfies the method's type.
        return null;
    }

    private void add(String event, ISoftphoneCall call) {
        events.add(event + " " + call.getId());
    }

    public RtmpClientConfig getRtmpClientConfig() { return config; }
    public ISoftphone getSoftphone() { return softphone; }
    public void playAudio(String callId, byte[] payload, long time) {
        // Only the first frame is reported, for example "audio call-1 161 130 20": length, first
        // byte unsigned, and time.
        if (frames++ == 0) {
            events.add("audio " + callId + " " + payload.length + " " + (payload[0] & 0xff) + " " + time);
        }
    }
    public void streamStart(String callId) { events.add("streamStart " + callId); }
    public void fail(String reason, Object info) { events.add("fail " + reason); }
    public void incommingCall(ISoftphoneCall call) { add("incommingCall", call); }
    public void ring(ISoftphoneCall call, SipMessageObject message) {
        add("ring", call);
        // A new thread lets the softphone's ring callback return before the action, such as
        // answering, runs.
        new Thread(() -> onRing.accept(call)).start();
    }
    public void ringing(ISoftphoneCall call, SipMessageObject message) { add("ringing", call); }
    public void sessionProgress(ISoftphoneCall call, SipMessageObject message) { add("sessionProgress", call); }
    public void talk(ISoftphoneCall call, SipMessageObject message) { add("talk", call); }
    public void notifyHold(ISoftphoneCall call, SipMessageObject message) { add("hold", call); }
    public void busy(ISoftphoneCall call, SipMessageObject message) { add("busy", call); }
    public void finish(ISoftphoneCall call, SipMessageObject message) { add("finish", call); }
    public void callbackHold(ISoftphoneCall call, boolean hold) { add("callbackHold " + hold, call); }
    public void notifyBalance(String balance, SipMessageObject message) { events.add("balance " + balance); }
    public void notifyRequest(RequestEvent event) {
        // A request with no body is recorded as empty text; the body is decoded with the default
        // charset.
        events.add("request " + event.getRequest().getMethod() + " " + new String(event.getRequest().getRawContent() == null ? new byte[0] : event.getRequest().getRawContent()));
    }
}
