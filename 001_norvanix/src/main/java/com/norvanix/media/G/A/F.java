package com.norvanix.media.G.A;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.mp4parser.boxes.UnknownBox;
import org.mp4parser.boxes.iso14496.part12.EditListBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.tools.Path;

/**
 * A track of a movie. Its mediaSessionId is kept in the track's udta/tnam atom, its streamName is
 * the handler's name.
 */
public class F {
    public static final String TNAM = "tnam";

    private final TrackBox track;
    private final long movieTimescale;

    F(TrackBox track, long movieTimescale) {
        this.track = track;
        this.movieTimescale = movieTimescale;
    }

    /** mediaSessionId */
    public String C() {
        UnknownBox tnam = Path.getPath(track, "udta/" + TNAM);
        if (tnam == null) {
            return null;
        }
        ByteBuffer data = tnam.getData().duplicate();
        data.rewind();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    /** streamName */
    public String H() {
        return track.getMediaBox().getHandlerBox().getName();
    }

    /** track id */
    public long F() {
        return track.getTrackHeaderBox().getTrackId();
    }

    /** track type */
    public H J() {
        String type = track.getMediaBox().getHandlerBox().getHandlerType();
        return "soun".equals(type) ? H.AUDIO : "vide".equals(type) ? H.VIDEO : H.OTHER;
    }

    /** the edit list */
    public List<A_2> I() {
        List<A_2> edits = new ArrayList<>();
        EditListBox list = Path.getPath(track, "edts/elst");
        if (list != null) {
            for (EditListBox.Entry entry : list.getEntries()) {
                edits.add(new A_2((double) entry.getSegmentDuration() / movieTimescale, entry.getMediaTime()));
            }
        }
        return edits;
    }

    /** the media */
    public Media D() {
        return new Media();
    }

    public class Media {
        public Header G() { return new Header(); }
        public Header J() { return new Header(); }
        public MediaInformation B() { return new MediaInformation(); }
    }

    public class Header {
        private final MediaHeaderBox mdhd = track.getMediaBox().getMediaHeaderBox();
        /** duration in ms */
        public long ç() { return mdhd.getDuration() * 1000 / mdhd.getTimescale(); }
        /** timescale */
        public long Ö() { return mdhd.getTimescale(); }
    }

    public class MediaInformation {
        public SampleTable Ċ() { return new SampleTable(); }
    }

    public class SampleTable {
        public SampleDescription l() { return new SampleDescription(); }
    }

    public class SampleDescription {
        private final SampleDescriptionBox stsd = track.getSampleTableBox().getSampleDescriptionBox();
        public SampleDescription ć() { return this; }
        public Entry ē() { return new Entry(stsd.getSampleEntry()); }
    }

    public static class Entry {
        private final SampleEntry entry;
        Entry(SampleEntry entry) { this.entry = entry; }
        public Visual Û() { return new Visual((VisualSampleEntry) entry); }
        public Audio Ú() { return new Audio((AudioSampleEntry) entry); }
    }

    public static class Visual {
        private final VisualSampleEntry entry;
        Visual(VisualSampleEntry entry) { this.entry = entry; }
        /** codec */
        public String A() { return entry.getType(); }
        /** width */
        public int t() { return entry.getWidth(); }
        /** height */
        public int Á() { return entry.getHeight(); }
    }

    public static class Audio {
        private final AudioSampleEntry entry;
        Audio(AudioSampleEntry entry) { this.entry = entry; }
        /** codec */
        public String A() { return entry.getType(); }
        /** sample rate */
        public long ú() { return entry.getSampleRate(); }
        /** channels */
        public int ñ() { return entry.getChannelCount(); }
    }
}
