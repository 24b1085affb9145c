package com.norvanix.media.G.A;

/**
 * One entry of a track's edit list: its duration in seconds and the media time it starts at,
 * -1 for a pause.
 */
public class A_2 {
    private final double duration;
    private final long mediaTime;

    public A_2(double duration, long mediaTime) {
        this.duration = duration;
        this.mediaTime = mediaTime;
    }

    public double A() {
        return duration;
    }

    public long B() {
        return mediaTime;
    }
}
