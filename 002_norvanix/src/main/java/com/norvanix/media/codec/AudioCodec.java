/*
 * Describes a codec by payload type, name, clock rate, fmtp formats and a flash audio type, and
 * leaves encode and decode to subclasses that override them. Equality ignores payload type and
 * formats, which lets a remote's codec match a registry codec under any payload type. withPt then
 * copies the registry codec under the remote's number.
 */
package com.norvanix.media.codec;

import com.norvanix.media.format.CodecFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A codec of an SDP media section: payload type, name, clock rate and fmtp formats. Codecs are
 * equal by name and rate. Decoding gives 16-bit big-endian PCM; a codec that the server does not
 * transcode refuses both directions.
 */
public class AudioCodec implements Cloneable {
    /**
     * Not final only so that withPt can set it on a copy.
     */
    private int pt;
    private final String name;
    private final int sampleRate;
    private final List<CodecFormat> formats;
    private final int swfBitsAudioType;

    public AudioCodec(int pt, String name, int sampleRate, List<CodecFormat> formats, int swfBitsAudioType) {
        this.pt = pt;
        this.name = name;
        this.sampleRate = sampleRate;
        // A null formats list becomes an empty one, so getFormats never returns null.
        this.formats = formats == null ? new ArrayList<>() : formats;
        this.swfBitsAudioType = swfBitsAudioType;
    }

    public int getPt() { return pt; }
    public String getName() { return name; }
    public int getSampleRate() { return sampleRate; }
    public List<CodecFormat> getFormats() { return formats; }

    /**
     * The flash audio type of this codec, -1 when flash has none.
     */
    public int getSwfBitsAudioType() { return swfBitsAudioType; }

    public byte[] encode(byte[] pcm) {
        throw new UnsupportedOperationException("No encoder for " + name);
    }

    public byte[] decode(byte[] data) {
        throw new UnsupportedOperationException("No decoder for " + name);
    }

    /**
     * A copy under another payload type, as a remote SDP numbers a dynamic codec.
     */
    public AudioCodec withPt(int pt) {
        // The copy keeps its runtime class, so a G711Codec can still encode and decode. The clone
        // is shallow, so the copy and the original share one formats list.
        AudioCodec copy = clone();
        copy.pt = pt;
        return copy;
    }

    @Override
    public AudioCodec clone() {
        try {
            return (AudioCodec) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioCodec && name.equalsIgnoreCase(((AudioCodec) o).name)
                && sampleRate == ((AudioCodec) o).sampleRate;
    }

    @Override
    public int hashCode() {
        // The name is lowercased to agree with the case-blind equals.
        return Objects.hash(name.toLowerCase(), sampleRate);
    }

    @Override
    public String toString() {
        // Gives, for example, 0 PCMU/8000.
        return pt + " " + name + "/" + sampleRate;
    }
}
