package com.norvanix.media.G.A;

/**
 * A track's type, from its handler.
 */
public enum H {
    AUDIO,
    VIDEO,
    OTHER
}
