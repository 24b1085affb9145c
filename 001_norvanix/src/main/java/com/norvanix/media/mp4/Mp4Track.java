/*
 * Reads one track's metadata from its trak box on demand, and every getter walks the box tree
 * again instead of caching. The session id comes from the raw bytes of a udta/tnam box, the stream
 * name and type from the hdlr box, edits from edts/elst scaled by the movie timescale, and
 * duration from mdhd. The two sample entry getters cast whatever entry the stsd box returns, so
 * the caller must already know the track type.
 */
package com.norvanix.media.mp4;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.mp4parser.boxes.UnknownBox;
import org.mp4parser.boxes.iso14496.part12.EditListBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.tools.Path;

/**
 * A track of a movie. Its mediaSessionId is kept in the track's udta/tnam atom, its streamName is
 * the handler's name.
 */
public class Mp4Track {
    public static final String TNAM = "tnam";

    private final TrackBox track;
    private final long movieTimescale;

    Mp4Track(TrackBox track, long movieTimescale) {
        this.track = track;
        this.movieTimescale = movieTimescale;
    }

    /** mediaSessionId */
    public String getMediaSessionId() {
        // Path.getPath gives null when the box is absent, so a track without the atom has no
        // session id.
        UnknownBox tnam = Path.getPath(track, "udta/" + TNAM);
        if (tnam == null) {
            return null;
        }
        // duplicate plus rewind reads from the start of the data without moving the box's own
        // buffer position, so repeated calls return the same text.
        ByteBuffer data = tnam.getData().duplicate();
        data.rewind();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        // String.trim drops leading and trailing characters up to U+0020, which includes NUL
        // padding as well as spaces.
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    /** streamName */
    public String getStreamName() {
        return track.getMediaBox().getHandlerBox().getName();
    }

    /** track id */
    public long getTrackId() {
        return track.getTrackHeaderBox().getTrackId();
    }

    /** track type */
    public TrackType getTrackType() {
        String type = track.getMediaBox().getHandlerBox().getHandlerType();
        // Any other handler type, including null, maps to OTHER.
        return "soun".equals(type) ? TrackType.AUDIO : "vide".equals(type) ? TrackType.VIDEO : TrackType.OTHER;
    }

    /** the edit list */
    public List<Edit> getEdits() {
        List<Edit> edits = new ArrayList<>();
        EditListBox list = Path.getPath(track, "edts/elst");
        if (list != null) {
            for (EditListBox.Entry entry : list.getEntries()) {
                // Example: a segment duration of 90000 with a movie timescale of 1000 gives a
                // 90.0-second edit, and the cast to double keeps fractions. Media time passes
                // through unchanged, so -1 still marks a pause.
                edits.add(new Edit((double) entry.getSegmentDuration() / movieTimescale, entry.getMediaTime()));
            }
        }
        return edits;
    }

    /** the media header box */
    public MediaHeaderBox getMediaHeaderBox() {
        return track.getMediaBox().getMediaHeaderBox();
    }

    /** duration in ms */
    public long getDurationInMs() {
        MediaHeaderBox mdhd = getMediaHeaderBox();
        // Multiplies before dividing to keep precision: a duration of 441000 at timescale 44100
        // gives 441000000 / 44100 = 10000 ms.
        return mdhd.getDuration() * 1000 / mdhd.getTimescale();
    }

    /** the sample entry of a video track */
    public VisualSampleEntry getVisualSampleEntry() {
        // Throws ClassCastException when the entry is not visual, for example on an audio track.
        return (VisualSampleEntry) track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
    }

    /** the sample entry of an audio track */
    public AudioSampleEntry getAudioSampleEntry() {
        return (AudioSampleEntry) track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
    }
}
