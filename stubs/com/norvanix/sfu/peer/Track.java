/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.peer;

import java.util.List;

/**
 * A track that a participant publishes: its id, kind, owner and mute state, and the media section
 * of the owner's offer that describes it. A subscriber's view of it also has a quality.
 */
public class Track {
    private final String id;
    private final String kind;
    private final String owner;
    private final List<String> section;
    private volatile boolean mute;

    public Track(String id, String kind, String owner, List<String> section) {
        this.id = id;
        this.kind = kind;
        this.owner = owner;
        this.section = section;
    }

    public String getId() { return id; }
    public String getKind() { return kind; }
    public String getOwner() { return owner; }

    public boolean isMute() { return mute; }
    public void setMute(boolean mute) { this.mute = mute; }

    /** the media section's lines, m= line first (no getter, so events carry no SDP) */
    public static List<String> sectionOf(Track track) {
        return track.section;
    }

    @Override
    public String toString() {
        return kind + ":" + id;
    }
}
