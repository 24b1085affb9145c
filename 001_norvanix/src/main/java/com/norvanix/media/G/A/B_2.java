package com.norvanix.media.G.A;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;

import org.mp4parser.IsoFile;

/**
 * Reads an MP4 movie.
 */
public class B_2 {
    /** a stream that holds no readable movie is closed before the failure is thrown */
    public static D_2 A(InputStream stream) throws IOException {
        try {
            return new D_2(new IsoFile(Channels.newChannel(stream)));
        } catch (IOException | RuntimeException e) {
            stream.close();
            throw e;
        }
    }
}
