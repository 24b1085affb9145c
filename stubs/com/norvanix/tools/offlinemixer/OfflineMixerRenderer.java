package com.norvanix.tools.offlinemixer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mp4parser.Container;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Edit;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.boxes.sampleentry.SampleEntry;

/**
 * STAND-IN for the offline mixer's media renderer, which composes the video streams into one
 * picture and sums their decoded audio; that renderer is not rebuilt here. This stand-in writes
 * the samples the streams hand it, unchanged, into one output MP4: one track per input track, each
 * sample at its time on the mixer's timeline (a stream that starts late begins with an empty edit).
 */
public class OfflineMixerRenderer {
    private final String path;
    private final Map<Track, Output> outputs = new LinkedHashMap<>();

    public OfflineMixerRenderer(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void add(Track track, Sample sample, long timeMs) {
        outputs.computeIfAbsent(track, Output::new).add(sample, timeMs);
    }

    public long getDurationMs() {
        long duration = 0;
        for (Output output : outputs.values()) {
            duration = Math.max(duration, output.endMs());
        }
        return duration;
    }

    public void write() throws IOException {
        if (outputs.isEmpty()) {
            return;
        }
        Movie movie = new Movie(new ArrayList<>(outputs.values())) {
            // the builder writes this movie timescale's edit durations into an mvhd of the
            // tracks' least common timescale: both must be that one
            public long getTimescale() {
                long lcm = 1;
                for (Output output : outputs.values()) {
                    lcm = lcm / BigInteger.valueOf(lcm).gcd(BigInteger.valueOf(output.timescale)).longValue() * output.timescale;
                }
                return lcm;
            }
        };
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(path)) {
            container.writeContainer(out.getChannel());
        }
    }

    private static class Output extends AbstractTrack {
        private final Track source;
        private final long timescale;
        private final List<Sample> samples = new ArrayList<>();
        private final List<Long> times = new ArrayList<>();

        Output(Track source) {
            super(source.getName());
            this.source = source;
            this.timescale = source.getTrackMetaData().getTimescale();
        }

        void add(Sample sample, long timeMs) {
            samples.add(sample);
            times.add(timeMs);
        }

        private long ticks(long ms) {
            return Math.round(ms * timescale / 1000.0);
        }

        long endMs() {
            long[] durations = getSampleDurations();
            return times.get(times.size() - 1) + durations[durations.length - 1] * 1000 / timescale;
        }

        public long[] getSampleDurations() {
            long[] durations = new long[samples.size()];
            long[] sourceDurations = source.getSampleDurations();
            for (int i = 0; i < durations.length; i++) {
                durations[i] = i + 1 < durations.length ? ticks(times.get(i + 1)) - ticks(times.get(i))
                        : sourceDurations[sourceDurations.length - 1];
            }
            return durations;
        }

        public List<Edit> getEdits() {
            List<Edit> edits = new ArrayList<>();
            if (times.get(0) > 0) {
                edits.add(new Edit(-1, timescale, 1.0, times.get(0) / 1000.0));
                edits.add(new Edit(0, timescale, 1.0, (endMs() - times.get(0)) / 1000.0));
            }
            return edits;
        }

        public List<SampleEntry> getSampleEntries() {
            return source.getSampleEntries();
        }

        public TrackMetaData getTrackMetaData() {
            return source.getTrackMetaData();
        }

        public String getHandler() {
            return source.getHandler();
        }

        public List<Sample> getSamples() {
            return samples;
        }

        public void close() {
        }
    }
}
