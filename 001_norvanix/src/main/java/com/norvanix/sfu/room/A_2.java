package com.norvanix.sfu.room;

import com.norvanix.sfu.D.B_2;
import com.norvanix.sfu.D.D_2;
import com.norvanix.sfu.D.E_2;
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
public class A_2 {
    private final String name;
    private final String pin;
    private final List<D_2> participants = new CopyOnWriteArrayList<>();
    private final List<C_2> listeners = new CopyOnWriteArrayList<>();

    public A_2(String name, String pin) {
        this.name = name;
        this.pin = pin;
    }

    public String E() {
        return name;
    }

    public String getPin() {
        return pin;
    }

    /** the number of participants */
    public int D() {
        return participants.size();
    }

    /** true when no one is in the room */
    public boolean H() {
        return participants.isEmpty();
    }

    /** the participant of this nickname, or null */
    public D_2 A(String nickname) {
        for (D_2 participant : participants) {
            if (participant.L().equals(nickname)) {
                return participant;
            }
        }
        return null;
    }

    public void B(C_2 listener) {
        listeners.add(listener);
    }

    private void tell(D_2 except, RoomEventType type, String nickname, Object info) {
        for (D_2 participant : participants) {
            if (participant != except) {
                participant.send(new ParticipantEvent(type, name, nickname, info));
            }
        }
    }

    /**
     * Takes a participant in: the others are told, and each side is offered the other's tracks.
     */
    public void join(D_2 participant) {
        // the listener comes first, so that tracks read from an offer meanwhile are not missed
        participant.B(new E_2() {
            public void onAddRemoteTracks(D_2 peer, List<com.norvanix.sfu.D.B.B_2> tracks) {
                for (D_2 other : participants) {
                    if (other != peer) {
                        other.addRemoteTracks(tracks);
                    }
                }
                tell(peer, RoomEventType.ADD_TRACKS, peer.L(), tracks);
                listeners.forEach(listener -> listener.addTracks(peer, tracks));
            }

            public void onRemoveRemoteTracks(D_2 peer, List<com.norvanix.sfu.D.B.B_2> tracks) {
                for (D_2 other : participants) {
                    other.removeRemoteTracks(tracks);
                }
                tell(peer, RoomEventType.REMOVE_TRACKS, peer.L(), tracks);
                listeners.forEach(listener -> listener.removeTracks(peer, tracks));
            }

            public void onNegotiationNeeded(D_2 peer, B_2 event) {
            }

            public void onStable(D_2 peer) {
            }

            public void onClose(D_2 peer) {
                remove(peer);
            }
        });
        participants.add(participant);
        for (D_2 other : participants) {
            if (other != participant) {
                other.addRemoteTracks(participant.M());
                participant.addRemoteTracks(other.M());
            }
        }
        tell(participant, RoomEventType.JOINED, participant.L(), null);
        listeners.forEach(listener -> listener.joined(participant));
    }

    private void remove(D_2 participant) {
        if (!participants.remove(participant)) {
            return;
        }
        for (D_2 other : participants) {
            other.removeRemoteTracks(participant.M());
        }
        tell(participant, RoomEventType.LEFT, participant.L(), null);
        listeners.forEach(listener -> listener.left(participant));
    }

    /**
     * Mutes or unmutes a participant's track, by track id, for everyone.
     */
    public void A(D_2 session, String trackId, Boolean mute) {
        for (D_2 participant : participants) {
            for (com.norvanix.sfu.D.B.B_2 track : participant.M()) {
                if (track.getId().equals(trackId)) {
                    track.setMute(Boolean.TRUE.equals(mute));
                    tell(null, RoomEventType.MUTE_TRACKS, participant.L(), List.of(track));
                }
            }
        }
    }

    /**
     * Sets the quality (and temporal layer) in which the session receives a track.
     *
     * @return false when the session receives no such track
     */
    public boolean A(D_2 session, String trackId, String quality, String tid) {
        return session.setQuality(trackId, quality, tid);
    }

    /**
     * The participant leaves: it is acknowledged and its media session closes.
     */
    public void A(D_2 session, String internalMessageId) {
        remove(session);
        session.send(new ACKEvent(name, internalMessageId));
        session.G();
    }

    /**
     * Sends a control message to the other participants.
     */
    public void A(D_2 session, ControlMessage message) {
        tell(session, RoomEventType.CONTROL_MESSAGE, session.L(), message);
    }

    /**
     * Every participant is told and its media session closes.
     */
    public void destroy() {
        for (D_2 participant : participants) {
            participant.send(new ParticipantEvent(RoomEventType.ROOM_DESTROYED, name, null, null));
            participant.G();
        }
    }
}
