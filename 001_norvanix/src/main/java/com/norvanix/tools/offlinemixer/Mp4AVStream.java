/*
 * In the constructor, builds a time-sorted list of every sample in the tracks of one
 * mediaSessionId, then replays that list to a handler. Each sample's time in milliseconds comes
 * from its track's edit list, offset by startTime. produceOneStep hands out one sample per call;
 * after the last sample it closes the handler and then the parsed tracks. run repeats the step
 * until the stream is done. The whole schedule is held in memory from construction on.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mp4.Edit;
import com.norvanix.media.mp4.Mp4Movie;
import com.norvanix.media.mp4.Mp4Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the audio and video samples of one mediaSessionId in time order and hands them, placed on
 * the mixer's timeline by the tracks' edit lists, to its handler: one sample a step.
 */
public class Mp4AVStream implements Runnable {
    private static final Logger log = LoggerFactory.getLogger("Mp4AVStream");

    private final IMp4StreamHandler handler;
    private final Movie samples;
    private final List<Timed> timeline = new ArrayList<>();
    private int next = 0;

    private static class Timed {
        final Track track;
        final Sample sample;
        final long timeMs;

        Timed(Track track, Sample sample, long timeMs) {
            this.track = track;
            this.sample = sample;
            this.timeMs = timeMs;
        }
    }

    public Mp4AVStream(String mediaSessionId, String url, Mp4Movie movie, IMp4StreamHandler handler, long startTime) throws IOException {
        this.handler = handler;
        // Parses the file at url with mp4parser; the track ids in movie must match the ids in this
        // parsed Movie, or the lookup below finds nothing.
        this.samples = MovieCreator.build(url);
        for (Mp4Track streamTrack : movie.getTracks()) {
            // Only this session's tracks are placed. A session with no matching track gives an
            // empty timeline, so the first step closes at once.
            if (mediaSessionId.equals(streamTrack.getMediaSessionId())) {
                place(samples.getTrackByTrackId(streamTrack.getTrackId()), streamTrack.getEdits(), startTime);
            }
        }
        // Interleaves audio and video by time; List.sort is stable, so samples at the same
        // millisecond keep the order in which they were placed.
        timeline.sort(Comparator.comparingLong(t -> t.timeMs));
    }

    /**
     * Without edits the track starts at startTime. A pause edit (-1) moves the timeline on; a media
     * edit plays the samples from its media time for its duration.
     */
    private void place(Track track, List<Edit> edits, long startTime) {
        List<Sample> trackSamples = track.getSamples();
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        if (edits.isEmpty()) {
            // Without edits, one media edit at media time 0 that spans the whole track is used, so
            // every sample plays from startTime.
            edits = List.of(new Edit((double) track.getDuration() / timescale, 0));
        }
        // The timeline point, in milliseconds, where the current edit begins; it grows by every
        // edit's duration, pauses included.
        double position = startTime;
        for (Edit edit : edits) {
            if (edit.getMediaTime() != -1) {
                // Edit durations are in seconds and media times in track units, so the duration is
                // scaled by the timescale. Example: timescale 48000, media time 0 and duration 2.0
                // s give end 96000.
                long end = edit.getMediaTime() + Math.round(edit.getDuration() * timescale);
                // The media time of sample i, built as the running sum of the earlier sample
                // durations.
                long start = 0;
                for (int i = 0; i < trackSamples.size(); i++) {
                    // The whole track is scanned for every edit, so a sample that two edits cover
                    // is placed twice. Example: timescale 1000, position 5000, media time 1000 and
                    // a sample at 1500 give 5000 + 500 = 5500 ms.
                    if (start >= edit.getMediaTime() && start < end) {
                        timeline.add(new Timed(track, trackSamples.get(i), Math.round(position + (start - edit.getMediaTime()) * 1000.0 / timescale)));
                    }
                    start += durations[i];
                }
            }
            // A pause edit (-1) places nothing but still moves position on.
            position += edit.getDuration() * 1000;
        }
    }

    /**
     * @return true when the stream is done
     */
    public boolean produceOneStep() {
        // Handing at most one sample per call lets a caller advance several streams in step.
        if (next < timeline.size()) {
            Timed timed = timeline.get(next++);
            handler.onSample(timed.track, timed.sample, timed.timeMs);
            return false;
        }
        // The handler hears that the stream has ended before the parsed tracks close; if one track
        // fails to close, the failure is logged and the remaining tracks are still closed.
        handler.close();
        for (Track track : samples.getTracks()) {
            try {
                track.close();
            } catch (IOException e) {
                log.warn("Failed to close track " + track.getName());
            }
        }
        return true;
    }

    @Override
    public void run() {
        // Empty body: each check of the condition performs one step.
        while (!produceOneStep()) {
        }
    }
}
