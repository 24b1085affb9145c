/*
 * Holds a source and a target codec for one audio path: decode turns a source frame into 16-bit
 * PCM, encode turns that PCM into a target frame, and convert hands the encoded frame on to the
 * client as it is. isSameCodec lets a caller skip the PCM round trip when both sides match. close
 * only sets a flag, and decode is the only method that checks it, so after close decode throws
 * while encode and convert still work.
 */
package com.norvanix.media.transcoder.audio;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.CodecClosedException;

/**
 * Between the remote's codec (source) and the client's (target): decode gives 16-bit PCM of the
 * source, encode gives the target's frames. The same codec on both sides is carried unchanged.
 */
public class AudioTranscoder {
    private final AudioCodec sourceCodec;
    private final AudioCodec targetCodec;
    /**
     * Volatile so that a close on one thread is seen by a decode running on another.
     */
    private volatile boolean closed = false;

    public AudioTranscoder(AudioCodec sourceCodec, AudioCodec targetCodec) {
        this.sourceCodec = sourceCodec;
        this.targetCodec = targetCodec;
    }

    public AudioCodec getSourceCodec() { return sourceCodec; }
    public AudioCodec getTargetCodec() { return targetCodec; }

    public boolean isSameCodec() {
        // Uses AudioCodec.equals, so two codecs that do not compare equal always count as
        // different, even if they name the same format.
        return sourceCodec.equals(targetCodec);
    }

    public byte[] decode(byte[] data) throws CodecClosedException {
        if (closed) {
            throw new CodecClosedException("Transcoder " + this + " is closed");
        }
        return sourceCodec.decode(data);
    }

    public byte[] encode(byte[] pcm) {
        return targetCodec.encode(pcm);
    }

    /**
     * The encoded frame as the flash client takes it: G.711 and Speex frames go as they are.
     */
    public byte[] convert(byte[] encoded) {
        return encoded;
    }

    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return sourceCodec + " -> " + targetCodec;
    }
}
