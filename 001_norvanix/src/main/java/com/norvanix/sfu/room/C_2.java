package com.norvanix.sfu.room;

import com.norvanix.sfu.D.D_2;

import java.util.List;

/**
 * Hears a room's participants come and go and their tracks change.
 */
public interface C_2 {
    void joined(D_2 participant);

    void left(D_2 participant);

    void addTracks(D_2 participant, List<com.norvanix.sfu.D.B.B_2> tracks);

    void removeTracks(D_2 participant, List<com.norvanix.sfu.D.B.B_2> tracks);
}
