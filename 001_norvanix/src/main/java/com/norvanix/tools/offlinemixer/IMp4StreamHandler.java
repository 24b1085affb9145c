/*
 * Callback pair that a stream drives: onSample once for each placed sample, then close once.
 */
package com.norvanix.tools.offlinemixer;

import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;

/**
 * Takes the samples of one stream, each placed on the mixer's timeline.
 */
public interface IMp4StreamHandler {
    /**
     * timeMs is in milliseconds, already shifted by the stream's start time and its edits.
     */
    void onSample(Track track, Sample sample, long timeMs);

    /**
     * The stream has handed all its samples.
     */
    void close();
}
