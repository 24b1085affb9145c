/*
 * Converts between 16-bit big-endian PCM and G.711 bytes, one byte per sample, using the
 * segment-and-mantissa companding of mu-law or A-law as chosen at construction.
 */
package com.norvanix.media.codec;

/**
 * G.711 at 8000 Hz: PCMU (mu-law, payload type 0) and PCMA (A-law, payload type 8), one byte a
 * sample against 16-bit big-endian PCM.
 */
public class G711Codec extends AudioCodec {
    private final boolean aLaw;

    public G711Codec(boolean aLaw) {
        super(aLaw ? 8 : 0, aLaw ? "PCMA" : "PCMU", 8000, null, aLaw ? 7 : 8);
        this.aLaw = aLaw;
    }

    @Override
    public byte[] encode(byte[] pcm) {
        // An odd trailing PCM byte is dropped, since only whole 16-bit samples are encoded.
        byte[] out = new byte[pcm.length / 2];
        for (int i = 0; i < out.length; i++) {
            // The high byte is shifted up and the low byte is masked to stay unsigned; the cast to
            // short restores the sign, so 0xFF 0xFE gives -2.
            int sample = (short) ((pcm[2 * i] << 8) | (pcm[2 * i + 1] & 0xff));
            out[i] = aLaw ? linearToALaw(sample) : linearToULaw(sample);
        }
        return out;
    }

    @Override
    public byte[] decode(byte[] data) {
        byte[] pcm = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int sample = aLaw ? aLawToLinear(data[i]) : uLawToLinear(data[i]);
            pcm[2 * i] = (byte) (sample >> 8);
            pcm[2 * i + 1] = (byte) sample;
        }
        return pcm;
    }

    private static final int[] A_LAW_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    private static final int[] U_LAW_END = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};

    /** the segment of a magnitude: the first end it does not pass, 8 past the last */
    private static int segment(int value, int[] ends) {
        int segment = 0;
        // For example, 100 passes 0x3F but not 0x7F in U_LAW_END, which gives segment 1.
        while (segment < ends.length && value > ends[segment]) {
            segment++;
        }
        return segment;
    }

    static byte linearToULaw(int sample) {
        int value = sample >> 2;
        int mask = 0xFF;
        if (value < 0) {
            value = -value;
            mask = 0x7F;
        }
        // The magnitude is clipped and biased by 0x21. A zero sample becomes 33, segment 0,
        // mantissa 0, and XOR with 0xFF gives 0xFF, which uLawToLinear turns back into 0.
        value = Math.min(value, 8159) + 0x21;
        int segment = segment(value, U_LAW_END);
        int u = segment >= 8 ? 0x7F : (segment << 4) | ((value >> (segment + 1)) & 0x0F);
        return (byte) (u ^ mask);
    }

    static int uLawToLinear(byte value) {
        int u = ~value & 0xFF;
        int magnitude = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84;
    }

    static byte linearToALaw(int sample) {
        // Negative values use -value - 1 and a mask without the top bit. Zero encodes as 0xD5,
        // which aLawToLinear decodes as 8.
        int value = sample >> 3;
        int mask = 0xD5;
        if (value < 0) {
            value = -value - 1;
            mask = 0x55;
        }
        int segment = segment(value, A_LAW_END);
        int a = segment >= 8 ? 0x7F : (segment << 4) | ((value >> (segment < 2 ? 1 : segment)) & 0x0F);
        return (byte) (a ^ mask);
    }

    static int aLawToLinear(byte value) {
        int a = (value ^ 0x55) & 0xFF;
        int segment = (a & 0x70) >> 4;
        int magnitude = (a & 0x0F) << 4;
        magnitude = segment == 0 ? magnitude + 8 : (magnitude + 0x108) << (segment - 1);
        return (a & 0x80) != 0 ? magnitude : -magnitude;
    }
}
