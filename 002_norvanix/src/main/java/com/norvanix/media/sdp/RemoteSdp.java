/*
 * Turns remote SDP text into codec lists and directions for the audio and video sections, in
 * m-line order, and skips other media. Each section's rtpmap and fmtp attributes are gathered
 * first. Then each payload type of the m-line becomes a codec from its rtpmap or, for a static
 * type without one, the registry's own codec. The codecs built from an rtpmap are plain
 * descriptions; CodecRegistry.findCodec later maps them to objects that can decode.
 */
package com.norvanix.media.sdp;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.format.CodecFormat;
import com.norvanix.sdk.media.SdpState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

/**
 * A remote SDP, parsed with JAIN-SDP: the audio and video codecs in the remote's order, their fmtp
 * formats by payload type, and each section's direction (sendrecv when none is given).
 */
public class RemoteSdp {
    private final List<AudioCodec> audioCodecs = new ArrayList<>();
    private final List<AudioCodec> videoCodecs = new ArrayList<>();
    private final Map<Integer, List<CodecFormat>> audioFormats = new HashMap<>();
    private final Map<Integer, List<CodecFormat>> videoFormats = new HashMap<>();
    private SdpState audioState;
    private SdpState videoState;

    public RemoteSdp(String text) throws SdpException {
        SessionDescription sdp = SdpFactory.getInstance().createSessionDescription(text);
        Vector<?> media = sdp.getMediaDescriptions(false);
        // An SDP without media leaves both lists empty and both states null.
        if (media == null) {
            return;
        }
        for (Object item : media) {
            MediaDescription description = (MediaDescription) item;
            String type = description.getMedia().getMediaType();
            boolean audio = "audio".equals(type);
            if (!audio && !"video".equals(type)) {
                continue;
            }
            Map<Integer, String> rtpmaps = new HashMap<>();
            Map<Integer, List<CodecFormat>> formats = audio ? audioFormats : videoFormats;
            // A later attribute named like an SdpState constant overrides this default, and the
            // last such attribute wins.
            SdpState state = SdpState.sendrecv;
            Vector<?> attributes = description.getAttributes(false);
            for (Object a : attributes == null ? new Vector<>() : attributes) {
                Attribute attribute = (Attribute) a;
                String name = attribute.getName();
                String value = attribute.getValue();
                if ("rtpmap".equals(name) || "fmtp".equals(name)) {
                    String[] pair = value.trim().split("\\s+", 2);
                    // A non-numeric payload type throws NumberFormatException, which setRemoteSdp
                    // in MediaSession reports as a parse failure.
                    int pt = Integer.parseInt(pair[0]);
                    if ("rtpmap".equals(name)) {
                        rtpmaps.put(pt, pair.length > 1 ? pair[1] : "");
                    } else {
                        // An fmtp without parameters gives an empty list. The format map is shared
                        // by all sections of the same media type.
                        formats.put(pt, CodecFormat.parse(pair.length > 1 ? pair[1] : ""));
                    }
                } else {
                    for (SdpState direction : SdpState.values()) {
                        if (direction.name().equals(name)) {
                            state = direction;
                        }
                    }
                }
            }
            List<AudioCodec> codecs = audio ? audioCodecs : videoCodecs;
            for (Object format : description.getMedia().getMediaFormats(false)) {
                int pt = Integer.parseInt(format.toString().trim());
                String rtpmap = rtpmaps.get(pt);
                if (rtpmap != null) {
                    // PCMU/8000 gives name PCMU and rate 8000, and opus/48000/2 gives rate 48000
                    // with the channel count unused. A missing rate means 8000, and a codec
                    // without fmtp gets an empty format list from AudioCodec.
                    String[] nameRate = rtpmap.split("/");
                    codecs.add(new AudioCodec(pt, nameRate[0], nameRate.length > 1 ? Integer.parseInt(nameRate[1]) : 8000,
                            formats.get(pt), -1));
                } else if (CodecRegistry.getInstance().getCodec(pt) != null && pt < 96) {
                    codecs.add(CodecRegistry.getInstance().getCodec(pt));
                }
            }
            // A second section of the same type appends its codecs to the same list and replaces
            // the earlier direction.
            if (audio) {
                audioState = state;
            } else {
                videoState = state;
            }
        }
    }

    public List<AudioCodec> getAudioCodecs() { return audioCodecs; }
    public List<AudioCodec> getVideoCodecs() { return videoCodecs; }
    public Map<Integer, List<CodecFormat>> getAudioFormats() { return audioFormats; }
    public Map<Integer, List<CodecFormat>> getVideoFormats() { return videoFormats; }

    /** the audio section's direction, null without one */
    public SdpState getAudioState() { return audioState; }

    /** the video section's direction, null without one */
    public SdpState getVideoState() { return videoState; }
}
