/*
 * Parses an MP4 from a stream by wrapping it in a channel for IsoFile and building an Mp4Movie
 * from it; on any parse or build failure the stream is closed and the same exception rethrown.
 */
package com.norvanix.media.mp4;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;

import org.mp4parser.IsoFile;

/**
 * Reads an MP4 movie.
 */
public class Mp4Reader {
    /** a stream that holds no readable movie is closed before the failure is thrown */
    public static Mp4Movie read(InputStream stream) throws IOException {
        try {
            return new Mp4Movie(new IsoFile(Channels.newChannel(stream)));
        } catch (IOException | RuntimeException e) {
            stream.close();
            throw e;
        }
    }
}
