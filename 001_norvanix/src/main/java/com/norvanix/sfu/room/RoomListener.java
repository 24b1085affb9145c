/*
 * Callbacks a Room fires after telling its participants: joins, leaves, and tracks added or
 * removed, each given the peer concerned.
 */
package com.norvanix.sfu.room;

import com.norvanix.sfu.peer.MediaPeer;
import com.norvanix.sfu.peer.Track;

import java.util.List;

/**
 * Hears a room's participants come and go and their tracks change.
 */
public interface RoomListener {
    void joined(MediaPeer participant);

    void left(MediaPeer participant);

    void addTracks(MediaPeer participant, List<Track> tracks);

    void removeTracks(MediaPeer participant, List<Track> tracks);
}
