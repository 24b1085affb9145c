/*
 * Checks the G.711 codec for round-trip accuracy over the whole 16-bit range in both laws, and
 * fixes the encoding of zero. It also checks how the codec registry chooses from a peer's list: it
 * takes the first supported entry, needs a matching clock rate, and keeps the peer's payload type.
 */
package com.norvanix.media.codec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class G711CodecTest {

    @Test
    void bothLawsRoundTripWithinTheirQuantisation() {
        for (boolean aLaw : new boolean[]{true, false}) {
            G711Codec codec = new G711Codec(aLaw);
            // Every 7th sample from -32768 to 32767, so both ends of the range are close to
            // covered.
            for (int sample = -32768; sample <= 32767; sample += 7) {
                // PCM is big-endian, high byte first.
                byte[] pcm = {(byte) (sample >> 8), (byte) sample};
                byte[] back = codec.decode(codec.encode(pcm));
                // The cast to short restores the sign after the two bytes are rejoined.
                int decoded = (short) ((back[0] << 8) | (back[1] & 0xff));
                // Error allowed grows with magnitude: sample 100 allows 16, sample 32000 allows
                // 2000.
                int tolerance = Math.max(16, Math.abs(sample) / 16);
                assertTrue(Math.abs(decoded - sample) <= tolerance, codec.getName() + " " + sample + " -> " + decoded);
            }
        }
        // Pins the encoded byte for zero in each law and the μ-law decode back to zero.
        assertEquals((byte) 0xFF, G711Codec.linearToULaw(0));
        assertEquals((byte) 0xD5, G711Codec.linearToALaw(0));
        assertEquals(0, G711Codec.uLawToLinear((byte) 0xFF));
    }

    @Test
    void registryFindsTheFirstCommonCodec() {
        CodecRegistry registry = CodecRegistry.getInstance();
        AudioCodec gsm = new AudioCodec(3, "GSM", 8000, null, -1);
        AudioCodec events = new AudioCodec(100, "telephone-event", 8000, null, -1);
        AudioCodec pcma = new AudioCodec(8, "PCMA", 8000, null, -1);
        AudioCodec pcmu = new AudioCodec(0, "pcmu", 8000, null, -1);
        AudioCodec speex = new AudioCodec(99, "speex", 16000, null, -1);
        // speex at 16000, GSM and the event type are skipped, so PCMA wins because it comes before
        // PCMU.
        assertEquals("PCMA", registry.findCodec(java.util.List.of(speex, gsm, events, pcma, pcmu), false).getName());
        // With no supported codec, the registry returns a NullCodec instead of null.
        assertTrue(registry.findCodec(java.util.List.of(gsm, events), false) instanceof NullCodec);
        // A dynamic type 98 named PCMU is accepted, and the peer's 98 is kept.
        assertEquals(98, registry.findCodec(java.util.List.of(new AudioCodec(98, "PCMU", 8000, null, -1)), false).getPt());
        // The same name at 16000 is rejected, so the clock rate must match too.
        assertTrue(registry.findCodec(java.util.List.of(new AudioCodec(98, "PCMU", 16000, null, -1)), false) instanceof NullCodec);
    }
}
