/*
 * The read-only view of a call that is handed to the client callbacks.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.IRtmpClient;

/**
 * A call of the softphone, as its client sees it.
 */
public interface ISoftphoneCall {
    String getId();

    SoftphoneCallState getState();

    /**
     * In SipCall this changes to sendonly on hold and back to sendrecv on unhold.
     */
    SdpState getSdpStateAudio();

    IRtmpClient getRtmpClient();
}
