/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.D;

import org.slf4j.Logger;

/**
 * A participant's media session: its peer, the user it belongs to, and its log.
 */
public class C_2 extends D_2 {
    private final Logger log;
    private String userId;

    public C_2(F sender, String nickname, com.norvanix.sfu.C.B_2 logFacility) {
        super(sender, nickname);
        this.log = logFacility.A(C_2.class);
        sender.setListener(message -> log.info("Message from the client of " + nickname + ": " + message));
    }

    /** the user this session belongs to */
    public void A(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** the participant's name as others see it */
    public String F() {
        return nickname;
    }
}
