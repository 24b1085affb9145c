/*
 * Holds one shared set of known audio and video codecs and matches a remote SDP's codec list
 * against it. A match comes back as the registry's own codec object, renumbered to the remote's
 * payload type, so it can still encode and decode.
 */
package com.norvanix.media.codec;

import com.norvanix.media.format.CodecFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The codecs that the server offers, in order of preference.
 */
public class CodecRegistry {
    private static final CodecRegistry instance = new CodecRegistry();
    public static final String TELEPHONE_EVENT = "telephone-event";

    /**
     * PCMU (0) comes before PCMA (8), and telephone-event takes 101 with the single fmtp format
     * 0-15. Arrays.asList gives fixed-size lists, and the getters hand them out as they are.
     */
    private final List<AudioCodec> audioCodecs = Arrays.asList(new G711Codec(false), new G711Codec(true),
            new AudioCodec(101, TELEPHONE_EVENT, 8000, CodecFormat.parse("0-15"), -1));
    private final List<AudioCodec> videoCodecs = Arrays.asList(
            new AudioCodec(96, "H264", 90000, CodecFormat.parse("profile-level-id=42e01f; packetization-mode=1"), -1),
            new AudioCodec(34, "H263", 90000, null, -1));

    public static CodecRegistry getInstance() {
        return instance;
    }

    public List<AudioCodec> getAudioCodecs() {
        return audioCodecs;
    }

    public List<AudioCodec> getVideoCodecs() {
        return videoCodecs;
    }

    public AudioCodec getCodec(int pt) {
        for (AudioCodec codec : audioCodecs) {
            if (codec.getPt() == pt) {
                return codec;
            }
        }
        for (AudioCodec codec : videoCodecs) {
            if (codec.getPt() == pt) {
                return codec;
            }
        }
        return null;
    }

    public AudioCodec getCodec(String name) {
        for (AudioCodec codec : audioCodecs) {
            if (codec.getName().equalsIgnoreCase(name)) {
                return codec;
            }
        }
        return null;
    }

    /**
     * The first codec of the remote list that the registry knows, under the remote's payload type;
     * telephone-event is never picked. A NullCodec when nothing is common.
     */
    public AudioCodec findCodec(List<AudioCodec> remoteCodecs, Boolean isOffer) {
        List<AudioCodec> known = new ArrayList<>(audioCodecs);
        known.addAll(videoCodecs);
        for (AudioCodec remote : remoteCodecs) {
            // contains uses AudioCodec.equals, which compares name ignoring case and rate. A
            // remote entry 8 pcma/8000 matches the registry's PCMA and comes back as a G711Codec
            // copy with payload type 8.
            if (known.contains(remote) && !TELEPHONE_EVENT.equalsIgnoreCase(remote.getName())) {
                return known.get(known.indexOf(remote)).withPt(remote.getPt());
            }
        }
        return new NullCodec();
    }
}
