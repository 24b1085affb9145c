/*
 * Holds three concurrent maps: roles by peer, waiting sessions by user id, and each waiting user's
 * pending decision callback. addWaiting stores a session with its callback and sends WAITING to
 * every current owner and admin. admit or reject removes both entries and strips the waiting
 * session's tracks from every role holder. An admitted session then gets the PARTICIPANT role, and
 * the callback runs with the outcome and the room.
 */
package com.norvanix.sfu.room;

import com.norvanix.sfu.peer.MediaPeer;
import com.norvanix.sfu.peer.ParticipantSession;
import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.room.event.ParticipantEvent;
import com.norvanix.sfu.room.event.RoomEventType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * A room's waiting room and roles. A user who joins waits here until an OWNER or ADMIN of the
 * room admits or rejects it; they learn who waits, and may subscribe to a waiting participant's
 * tracks before deciding.
 */
public class WaitingRoom {
    private final Room room;
    /**
     * A random id, fixed when the waiting room is created.
     */
    private final String invite = UUID.randomUUID().toString();
    /**
     * Keyed by peer object, so a role belongs to one media session rather than to a user id.
     */
    private final Map<MediaPeer, Role> roles = new ConcurrentHashMap<>();
    private final Map<String, ParticipantSession> waiting = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<Boolean, Room>> decisions = new ConcurrentHashMap<>();

    WaitingRoom(Room room) {
        this.room = room;
    }

    /** the invite id of the room */
    public String getInvite() {
        return invite;
    }

    public void setRole(MediaPeer participant, Role role) {
        roles.put(participant, role);
    }

    /** the participant's role, null for none */
    public Role getRole(MediaPeer participant) {
        // A null participant is answered without touching the map, since ConcurrentHashMap rejects
        // null keys.
        return participant == null ? null : roles.get(participant);
    }

    private boolean moderator(MediaPeer participant) {
        // A peer with no role gets null here, so it is not a moderator.
        Role role = roles.get(participant);
        return Role.OWNER.equals(role) || Role.ADMIN.equals(role);
    }

    /**
     * The session waits; the room's owners and admins are told its user id.
     */
    public void addWaiting(ParticipantSession session, BiConsumer<Boolean, Room> decision) {
        // A second addWaiting for the same user id replaces both the session and the callback, so
        // only the latest one is decided.
        waiting.put(session.getUserId(), session);
        decisions.put(session.getUserId(), decision);
        // Only peers that already hold a role are scanned, so a participant who never got a role
        // is not told.
        for (MediaPeer participant : roles.keySet()) {
            if (moderator(participant)) {
                participant.send(new ParticipantEvent(RoomEventType.WAITING, room.getName(), session.getNickname(), session.getUserId()));
            }
        }
    }

    private void decide(String userId, boolean admitted) {
        ParticipantSession session = waiting.remove(userId);
        BiConsumer<Boolean, Room> decision = decisions.remove(userId);
        // An unknown or already decided user id returns quietly, so a second admit or reject for
        // the same user does nothing.
        if (session == null || decision == null) {
            return;
        }
        for (MediaPeer participant : roles.keySet()) {
            // Tracks are removed from every role holder, whether or not it subscribed, so any
            // preview ends with the decision.
            participant.removeRemoteTracks(session.getTracks());
        }
        if (admitted) {
            // The role is set before the callback runs, so the callback sees the admitted session
            // as a participant already.
            roles.put(session, Role.PARTICIPANT);
        }
        decision.accept(admitted, room);
    }

    /** admits the waiting user */
    public void admit(String userId) {
        decide(userId, true);
    }

    /** rejects the waiting user */
    public void reject(String userId) {
        decide(userId, false);
    }

    private ParticipantSession waitingByNickname(String nickname) {
        for (ParticipantSession session : waiting.values()) {
            if (session.getNickname().equals(nickname)) {
                return session;
            }
        }
        return null;
    }

    /** the subscriber receives the tracks of the waiting participant of this nickname */
    public void subscribe(MediaPeer subscriber, String nickname) {
        ParticipantSession session = waitingByNickname(nickname);
        if (session != null) {
            // An unknown nickname does nothing, which includes a user who has already been
            // decided.
            subscriber.addRemoteTracks(session.getTracks());
        }
    }

    /** the subscriber stops receiving them */
    public void unsubscribe(MediaPeer subscriber, String nickname) {
        ParticipantSession session = waitingByNickname(nickname);
        if (session != null) {
            subscriber.removeRemoteTracks(session.getTracks());
        }
    }

    /** the participant's media session has closed */
    public void remove(MediaPeer participant) {
        roles.remove(participant);
        // Drops a waiting entry that holds this peer, if there is one, so a session that closes
        // while waiting is no longer found by nickname.
        waiting.values().remove(participant);
    }
}
