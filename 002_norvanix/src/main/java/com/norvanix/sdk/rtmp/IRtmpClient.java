package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.softphone.ISoftphone;

/**
 * The client of a softphone: it receives the calls' audio and events. The library's caller hands
 * it in.
 */
public interface IRtmpClient {
    /**
     * One audio frame of a call: the flash audio header byte, then the frame, stamped in ms.
     */
    void playAudio(String callId, byte[] payload, long time);

    ISoftphone getSoftphone();
}
