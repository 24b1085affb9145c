/*
 * A checked exception for failures in setting up or negotiating a call's media, with an optional
 * cause.
 */
package com.norvanix.media.exception;

public class MediaSessionException extends Exception {
    public MediaSessionException(String message) {
        super(message);
    }

    public MediaSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
