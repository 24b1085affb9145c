/*
 * Command-line entry that takes a recording path and a callback URL. It prints the recording's
 * tracks, works out its length, and starts the threaded multi-stream processor with a report built
 * from the file.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mp4.Edit;
import com.norvanix.media.mp4.Mp4Movie;
import com.norvanix.media.mp4.Mp4Reader;
import com.norvanix.media.mp4.Mp4Track;
import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

import java.io.File;
import java.io.FileInputStream;

/**
 * Prints the tracks info of a recording, then mixes it in service mode and posts the report to a
 * callback URL. The recording's length is the longest track on the timeline, its edits included.
 * Arguments: file.mp4 callbackUrl
 */
public class OfflineMixerMain {
    public static void main(String[] args) throws Exception {
        System.out.println(Mp4MultipleStreamProcessor.getTracksInfoInString(args[0]));
        long durationMs = 0;
        Mp4Movie movie = Mp4Reader.read(new FileInputStream(args[0]));
        for (Mp4Track track : movie.getTracks()) {
            // A track without edits counts its own duration. A track with edits counts only the
            // sum of their durations, pauses included; for example, edits of 1.5 s and 2.0 s give
            // 3500 ms.
            long trackMs = track.getEdits().isEmpty() ? track.getDurationInMs() : 0;
            for (Edit edit : track.getEdits()) {
                // Compound assignment to a long narrows the double on each step, so any fraction
                // of a millisecond is dropped per edit.
                trackMs += edit.getDuration() * 1000.0;
            }
            durationMs = Math.max(durationMs, trackMs);
        }
        // The probed movie is closed before processing starts; the processor receives the path,
        // not this movie.
        movie.close();
        RecordReport report = new RecordReport(new File(args[0]).lastModified(), durationMs, args[0], args[0]);
        new Mp4MultipleStreamProcessor(new MixerAgentFilter(), args[0], new OfflineMixerCallback(args[1]), report, true)
                .processWithThreads();
    }
}
