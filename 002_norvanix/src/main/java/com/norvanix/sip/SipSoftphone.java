/*
 * Ties one client's CallRegistry to the SipUserAgent that fills it, and gives the client ways to
 * end calls and release everything. release hangs up every call, unregisters if registered and
 * then shuts the agent down, in that order.
 */
package com.norvanix.sip;

import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.sip.call.CallRegistry;

/**
 * A client's softphone over one SipUserAgent.
 */
public class SipSoftphone implements ISoftphone {
    /**
     * Created before the agent, so the constructor can hand the same registry to it.
     */
    private final CallRegistry calls = new CallRegistry();
    private final SipUserAgent sipUserAgent;

    public SipSoftphone(IRtmpClient rtmpClient) throws Exception {
        // Any failure while the agent is set up comes out of this constructor, and no softphone is
        // made.
        sipUserAgent = new SipUserAgent(rtmpClient, calls);
    }

    public SipUserAgent getSipUserAgent() {
        return sipUserAgent;
    }

    @Override
    public CallRegistry getCalls() {
        return calls;
    }

    @Override
    public void release(String reason) throws SoftphoneException {
        // Calls are ended first, so their BYE, CANCEL or 486 go out while the agent is still
        // running; hangup errors are logged inside hangupAll and do not stop the release.
        calls.hangupAll(reason);
        // A softphone that never registered skips the unregister and only shuts down.
        if (sipUserAgent.isRegistered()) {
            sipUserAgent.unregister();
        }
        sipUserAgent.shutdown();
    }

    @Override
    public void hangupAll() throws SoftphoneException {
        // clearCalls tries every call, empties the registry even if a hangup fails, and then
        // throws the first failure.
        calls.clearCalls();
    }
}
