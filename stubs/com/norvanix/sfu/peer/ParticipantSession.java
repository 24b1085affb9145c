/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.peer;

import com.norvanix.sfu.LogFacility;

import org.slf4j.Logger;

/**
 * A participant's media session: its peer, the user it belongs to, and its log.
 */
public class ParticipantSession extends MediaPeer {
    private final Logger log;
    private String userId;

    public ParticipantSession(ClientChannel sender, String nickname, LogFacility logFacility) {
        super(sender, nickname);
        this.log = logFacility.getLogger(ParticipantSession.class);
        sender.setListener(message -> log.info("Message from the client of " + nickname + ": " + message));
    }

    /** the user this session belongs to */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** the participant's name as others see it */
    public String getDisplayName() {
        return nickname;
    }
}
