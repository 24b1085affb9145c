package com.norvanix.tools.offlinemixer;

import com.norvanix.media.G.A.A_2;
import com.norvanix.media.G.A.B_2;
import com.norvanix.media.G.A.D_2;
import com.norvanix.media.G.A.F;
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
        D_2 movie = B_2.A(new FileInputStream(args[0]));
        for (F track : movie.A()) {
            long trackMs = track.I().isEmpty() ? track.D().G().ç() : 0;
            for (A_2 edit : track.I()) {
                trackMs += edit.A() * 1000.0;
            }
            durationMs = Math.max(durationMs, trackMs);
        }
        movie.B();
        RecordReport report = new RecordReport(new File(args[0]).lastModified(), durationMs, args[0], args[0]);
        new Mp4MultipleStreamProcessor(new MixerAgentFilter(), args[0], new OfflineMixerCallback(args[1]), report, true)
                .processWithThreads();
    }
}
