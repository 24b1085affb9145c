/*
 * Describes Speex at 16000 Hz under payload type 97 with fmtp mode=any; its encode and decode are
 * the base ones, which throw.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.AudioCodec;

/**
 * Speex wideband, the flash client's own codec. The server carries it unchanged between two Speex
 * peers and holds no Speex encoder or decoder.
 */
public class SpeexCodec extends AudioCodec {
    public SpeexCodec() {
        super(97, "speex", 16000, com.norvanix.media.format.CodecFormat.parse("mode=any"), 11);
    }
}
