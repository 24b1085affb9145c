/*
 * Holds one edit-list entry as an immutable pair; Mp4Track.getEdits builds each one after
 * converting the segment duration from movie timescale units into seconds.
 */
package com.norvanix.media.mp4;

/**
 * One entry of a track's edit list: its duration in seconds and the media time it starts at,
 * -1 for a pause.
 */
public class Edit {
    private final double duration;
    private final long mediaTime;

    public Edit(double duration, long mediaTime) {
        this.duration = duration;
        this.mediaTime = mediaTime;
    }

    public double getDuration() {
        return duration;
    }

    public long getMediaTime() {
        return mediaTime;
    }
}
