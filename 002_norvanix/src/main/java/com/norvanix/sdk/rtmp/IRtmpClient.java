/*
 * Declares what the SIP layer needs from its client: the account settings, the softphone it owns,
 * and callbacks for audio, call state and requests outside a call. Each call-state callback gets
 * the call together with its triggering SIP message, wrapped as a SipMessageObject.
 */
package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.ISoftphoneCall;

import javax.sip.RequestEvent;

/**
 * The client of a softphone: its SIP account, and the callbacks that bring it the calls' audio and
 * events. The library's caller hands it in.
 */
public interface IRtmpClient {
    /**
     * Gives the login, password, domain, proxy and ports that the client's SIP agent works with.
     */
    RtmpClientConfig getRtmpClientConfig();

    ISoftphone getSoftphone();

    /**
     * One audio frame of a call: the flash audio header byte, then the frame, stamped in ms.
     */
    void playAudio(String callId, byte[] payload, long time);

    /** the call's audio starts */
    void streamStart(String callId);

    /** the softphone failed, e.g. SIP_PORTS_BUSY */
    void fail(String reason, Object info);

    /**
     * Passes the call object on to the client, which uses its id in later calls such as playAudio
     * and streamStart.
     */
    void incommingCall(ISoftphoneCall call);

    /**
     * Meant for an incoming call, which matches the RING state; ringing and sessionProgress below
     * match RINGING and SESSION_PROGRESS for an outgoing call.
     */
    void ring(ISoftphoneCall call, SipMessageObject message);

    void ringing(ISoftphoneCall call, SipMessageObject message);

    void sessionProgress(ISoftphoneCall call, SipMessageObject message);

    /**
     * Called when the call moves to TALK, which SipCall sets after a 200 whose audio goes both
     * ways.
     */
    void talk(ISoftphoneCall call, SipMessageObject message);

    void notifyHold(ISoftphoneCall call, SipMessageObject message);

    void busy(ISoftphoneCall call, SipMessageObject message);

    void finish(ISoftphoneCall call, SipMessageObject message);

    /**
     * After each answer to an INVITE or re-INVITE, our own hold included: true when the answer's
     * audio is recvonly or inactive (the far end does not send), false when it is sendrecv or sendonly.
     */
    void callbackHold(ISoftphoneCall call, boolean hold);

    void notifyBalance(String balance, SipMessageObject message);

    /** a request from the far end: INFO in a call, MESSAGE, NOTIFY, OPTIONS */
    void notifyRequest(RequestEvent event);
}
