package com.norvanix.sfu.room.A;

import com.norvanix.sfu.D.D_2;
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
public class C_2 {
    private final com.norvanix.sfu.room.A_2 room;
    private final String invite = UUID.randomUUID().toString();
    private final Map<D_2, Role> roles = new ConcurrentHashMap<>();
    private final Map<String, com.norvanix.sfu.D.C_2> waiting = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<Boolean, com.norvanix.sfu.room.A_2>> decisions = new ConcurrentHashMap<>();

    C_2(com.norvanix.sfu.room.A_2 room) {
        this.room = room;
    }

    /** the invite id of the room */
    public String A() {
        return invite;
    }

    public void A(D_2 participant, Role role) {
        roles.put(participant, role);
    }

    /** the participant's role, null for none */
    public Role A(D_2 participant) {
        return participant == null ? null : roles.get(participant);
    }

    private boolean moderator(D_2 participant) {
        Role role = roles.get(participant);
        return Role.OWNER.equals(role) || Role.ADMIN.equals(role);
    }

    /**
     * The session waits; the room's owners and admins are told its user id.
     */
    public void A(com.norvanix.sfu.D.C_2 session, BiConsumer<Boolean, com.norvanix.sfu.room.A_2> decision) {
        waiting.put(session.getUserId(), session);
        decisions.put(session.getUserId(), decision);
        for (D_2 participant : roles.keySet()) {
            if (moderator(participant)) {
                participant.send(new ParticipantEvent(RoomEventType.WAITING, room.E(), session.L(), session.getUserId()));
            }
        }
    }

    private void decide(String userId, boolean admitted) {
        com.norvanix.sfu.D.C_2 session = waiting.remove(userId);
        BiConsumer<Boolean, com.norvanix.sfu.room.A_2> decision = decisions.remove(userId);
        if (session == null || decision == null) {
            return;
        }
        for (D_2 participant : roles.keySet()) {
            participant.removeRemoteTracks(session.M());
        }
        if (admitted) {
            roles.put(session, Role.PARTICIPANT);
        }
        decision.accept(admitted, room);
    }

    /** admits the waiting user */
    public void A(String userId) {
        decide(userId, true);
    }

    /** rejects the waiting user */
    public void B(String userId) {
        decide(userId, false);
    }

    private com.norvanix.sfu.D.C_2 waitingByNickname(String nickname) {
        for (com.norvanix.sfu.D.C_2 session : waiting.values()) {
            if (session.L().equals(nickname)) {
                return session;
            }
        }
        return null;
    }

    /** the subscriber receives the tracks of the waiting participant of this nickname */
    public void A(D_2 subscriber, String nickname) {
        com.norvanix.sfu.D.C_2 session = waitingByNickname(nickname);
        if (session != null) {
            subscriber.addRemoteTracks(session.M());
        }
    }

    /** the subscriber stops receiving them */
    public void B(D_2 subscriber, String nickname) {
        com.norvanix.sfu.D.C_2 session = waitingByNickname(nickname);
        if (session != null) {
            subscriber.removeRemoteTracks(session.M());
        }
    }

    /** the participant's media session has closed */
    public void B(D_2 participant) {
        roles.remove(participant);
        waiting.values().remove(participant);
    }
}
