/*
 * Keeps a room's participants and listeners in copy-on-write lists, so a loop that runs while
 * peers join or leave sees a stable snapshot. join registers a listener on each peer that forwards
 * its added and removed tracks to the others, then wires up existing tracks in both directions.
 * tell sends a ParticipantEvent to every participant except one. RoomListeners hear joins, leaves
 * and track changes after the participants have been told. A peer leaves through its close
 * callback or through leave; destroy tells everyone and closes them.
 */
package com.norvanix.sfu.room;

import com.norvanix.sfu.peer.MediaPeer;
import com.norvanix.sfu.peer.MediaPeerListener;
import com.norvanix.sfu.peer.NegotiationEvent;
import com.norvanix.sfu.peer.Track;
import com.norvanix.sfu.room.event.ACKEvent;
import com.norvanix.sfu.room.event.ParticipantEvent;
import com.norvanix.sfu.room.event.RoomEventType;
import com.norvanix.sfu.room.event.data.ControlMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A room: its participants, each of whom receives the others' tracks, and its listeners. The
 * participants' clients are told what the others do.
 */
public class Room {
    private final String name;
    private final String pin;
    /**
     * Copy-on-write, so loops in tell and in the listener callbacks are not disturbed when a peer
     * is added or removed during iteration.
     */
    private final List<MediaPeer> participants = new CopyOnWriteArrayList<>();
    private final List<RoomListener> listeners = new CopyOnWriteArrayList<>();

    public Room(String name, String pin) {
        this.name = name;
        this.pin = pin;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }

    /** the number of participants */
    public int getParticipantCount() {
        return participants.size();
    }

    /** true when no one is in the room */
    public boolean isEmpty() {
        return participants.isEmpty();
    }

    /** the participant of this nickname, or null */
    public MediaPeer getParticipant(String nickname) {
        for (MediaPeer participant : participants) {
            // The first exact match wins. join does not check nicknames, so a later participant
            // with the same nickname is never found here.
            if (participant.getNickname().equals(nickname)) {
                return participant;
            }
        }
        return null;
    }

    public void addListener(RoomListener listener) {
        listeners.add(listener);
    }

    /**
     * except may be null to tell everyone, as muteTrack does.
     */
    private void tell(MediaPeer except, RoomEventType type, String nickname, Object info) {
        for (MediaPeer participant : participants) {
            if (participant != except) {
                participant.send(new ParticipantEvent(type, name, nickname, info));
            }
        }
    }

    /**
     * Takes a participant in: the others are told, and each side is offered the other's tracks.
     */
    public void join(MediaPeer participant) {
        // the listener comes first, so that tracks read from an offer meanwhile are not missed
        participant.addListener(new MediaPeerListener() {
            // Tracks are forwarded to the other peers before anyone is told, so each event follows
            // its media change.
            public void onAddRemoteTracks(MediaPeer peer, List<Track> tracks) {
                for (MediaPeer other : participants) {
                    if (other != peer) {
                        other.addRemoteTracks(tracks);
                    }
                }
                tell(peer, RoomEventType.ADD_TRACKS, peer.getNickname(), tracks);
                listeners.forEach(listener -> listener.addTracks(peer, tracks));
            }

            public void onRemoveRemoteTracks(MediaPeer peer, List<Track> tracks) {
                for (MediaPeer other : participants) {
                    other.removeRemoteTracks(tracks);
                }
                tell(peer, RoomEventType.REMOVE_TRACKS, peer.getNickname(), tracks);
                listeners.forEach(listener -> listener.removeTracks(peer, tracks));
            }

            public void onNegotiationNeeded(MediaPeer peer, NegotiationEvent event) {
            }

            public void onStable(MediaPeer peer) {
            }

            // remove ignores a peer that is already gone, so leave followed by this callback
            // announces LEFT only once.
            public void onClose(MediaPeer peer) {
                remove(peer);
            }
        });
        // The participant is added before the wiring loop runs, and the other != participant check
        // keeps it from receiving its own tracks.
        participants.add(participant);
        // For example, with A and B present and C joining: A and B each receive C's tracks, and C
        // receives A's and B's.
        for (MediaPeer other : participants) {
            if (other != participant) {
                other.addRemoteTracks(participant.getTracks());
                participant.addRemoteTracks(other.getTracks());
            }
        }
        // Only the others are sent JOINED, not the newcomer.
        tell(participant, RoomEventType.JOINED, participant.getNickname(), null);
        listeners.forEach(listener -> listener.joined(participant));
    }

    private void remove(MediaPeer participant) {
        // A false result means the peer was already removed, so a second call does nothing.
        if (!participants.remove(participant)) {
            return;
        }
        for (MediaPeer other : participants) {
            other.removeRemoteTracks(participant.getTracks());
        }
        tell(participant, RoomEventType.LEFT, participant.getNickname(), null);
        listeners.forEach(listener -> listener.left(participant));
    }

    /**
     * Mutes or unmutes a participant's track, by track id, for everyone.
     */
    public void muteTrack(MediaPeer session, String trackId, Boolean mute) {
        for (MediaPeer participant : participants) {
            for (Track track : participant.getTracks()) {
                if (track.getId().equals(trackId)) {
                    // A null mute counts as unmute, since only Boolean.TRUE mutes.
                    track.setMute(Boolean.TRUE.equals(mute));
                    // Everyone, including the track's owner, is told, with one event per matching
                    // track.
                    tell(null, RoomEventType.MUTE_TRACKS, participant.getNickname(), List.of(track));
                }
            }
        }
    }

    /**
     * Sets the quality (and temporal layer) in which the session receives a track.
     *
     * @return false when the session receives no such track
     */
    public boolean changeQuality(MediaPeer session, String trackId, String quality, String tid) {
        // Delegates entirely to the session; no room state is consulted.
        return session.setQuality(trackId, quality, tid);
    }

    /**
     * The participant leaves: it is acknowledged and its media session closes.
     */
    public void leave(MediaPeer session, String internalMessageId) {
        // The peer is removed before the ACK, so the others are told LEFT first. send comes before
        // close, so the ACK is sent while the session is still open.
        remove(session);
        session.send(new ACKEvent(name, internalMessageId));
        session.close();
    }

    /**
     * Sends a control message to the other participants.
     */
    public void sendControlMessage(MediaPeer session, ControlMessage message) {
        tell(session, RoomEventType.CONTROL_MESSAGE, session.getNickname(), message);
    }

    /**
     * Every participant is told and its media session closes.
     */
    public void destroy() {
        // Each participant is sent ROOM_DESTROYED without a nickname and then closed. The loop
        // runs over a snapshot, so removals during it skip no one.
        for (MediaPeer participant : participants) {
            participant.send(new ParticipantEvent(RoomEventType.ROOM_DESTROYED, name, null, null));
            participant.close();
        }
    }
}
