/*
 * A checked exception carrying only a message, for a decode request on a closed codec.
 */
package com.norvanix.media.codec;

/**
 * Thrown when a closed codec is asked to decode.
 */
public class CodecClosedException extends Exception {
    public CodecClosedException(String message) {
        super(message);
    }
}
