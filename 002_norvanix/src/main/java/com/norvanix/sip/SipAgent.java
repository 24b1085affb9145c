/*
 * The operations one SIP user agent gives a client. Calls made through invite, and incoming ones,
 * are kept in the CallRegistry that getCallRegistry returns; getCall looks a call up by its
 * Call-ID. isRegistered follows the outcome of register and unregister. Messages, subscriptions,
 * INFO and raw requests are sent without creating a call.
 */
package com.norvanix.sip;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.sip.request_params.InfoParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sip.call.CallInterface;
import com.norvanix.sip.call.CallRegistry;
import com.norvanix.sip.exception.SipSoftphoneException;

import java.util.Map;

/**
 * A SIP user agent of one client: registration, calls, messages, subscriptions and raw requests.
 */
public interface SipAgent {
    int getActiveCallCount();

    void shutdown();

    /**
     * Deprecated in favour of the overload that takes separate audio, video and message
     * directions.
     */
    @Deprecated
    ISoftphoneCall invite(String caller, String callee, String visibleName, Boolean bidirectional, Map<String, String> headers)
            throws SipSoftphoneException, LicenseRestictionException;

    /**
     * Directions given as SdpState; headers holds extra header names and values for the INVITE.
     */
    ISoftphoneCall invite(String caller, String callee, String visibleName, SdpState soundState, SdpState videoState,
                          SdpState content, Map<String, String> headers) throws SipSoftphoneException, LicenseRestictionException;

    void register() throws SipSoftphoneException;

    void unregister() throws SipSoftphoneException;

    boolean isRegistered();

    CallInterface getCall(String id);

    CallRegistry getCallRegistry();

    IRtmpClient getRtmpClient();

    void sendMessage(InstantMessage instantMessage) throws SipSoftphoneException;

    void subscribe(SubscribeParams subscribeParams) throws SipSoftphoneException;

    /**
     * Takes a whole SIP request as text.
     */
    void sendRawRequest(String rawRequest) throws SipSoftphoneException;

    void sendInfo(InfoParams infoParams) throws SipSoftphoneException;
}
