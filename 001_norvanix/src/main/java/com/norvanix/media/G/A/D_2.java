package com.norvanix.media.G.A;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.TrackBox;

/**
 * An MP4 movie and its tracks.
 */
public class D_2 {
    private final IsoFile file;
    private final List<F> tracks = new ArrayList<>();

    D_2(IsoFile file) {
        this.file = file;
        long movieTimescale = file.getMovieBox().getMovieHeaderBox().getTimescale();
        for (TrackBox track : file.getMovieBox().getBoxes(TrackBox.class)) {
            tracks.add(new F(track, movieTimescale));
        }
    }

    public List<F> A() {
        return tracks;
    }

    public void B() throws IOException {
        file.close();
    }
}
