/*
 * Classifies a track by its handler as sound, video or anything else.
 */
package com.norvanix.media.mp4;

/**
 * A track's type, from its handler.
 */
public enum TrackType {
    AUDIO,
    VIDEO,
    OTHER
}
