/*
 * Wraps a parsed mp4parser IsoFile and builds one Mp4Track for each trak box under moov, passing
 * each the movie header's timescale. close releases the underlying file.
 */
package com.norvanix.media.mp4;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.TrackBox;

/**
 * An MP4 movie and its tracks.
 */
public class Mp4Movie {
    private final IsoFile file;
    private final List<Mp4Track> tracks = new ArrayList<>();

    Mp4Movie(IsoFile file) {
        this.file = file;
        // Edit-list durations are counted in movie timescale units, not media units, so every
        // track needs this value to turn them into seconds.
        long movieTimescale = file.getMovieBox().getMovieHeaderBox().getTimescale();
        for (TrackBox track : file.getMovieBox().getBoxes(TrackBox.class)) {
            tracks.add(new Mp4Track(track, movieTimescale));
        }
    }

    public List<Mp4Track> getTracks() {
        return tracks;
    }

    public void close() throws IOException {
        file.close();
    }
}
