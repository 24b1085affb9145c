/*
 * Names the file that a playlist segment is stored in.
 */
package com.norvanix.media.output.hls.ll.segment;

/**
 * A segment of an HLS playlist, stored in a file.
 */
public interface ISegment {
    String getFilename();
}
