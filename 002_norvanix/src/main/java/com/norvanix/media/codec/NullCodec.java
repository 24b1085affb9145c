/*
 * Marks that no codec is common: payload type -1, rate 0, and no encoder or decoder.
 */
package com.norvanix.media.codec;

/**
 * No codec: what findCodec gives when nothing is common.
 */
public class NullCodec extends AudioCodec {
    public NullCodec() {
        super(-1, "null", 0, null, -1);
    }
}
