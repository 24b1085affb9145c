/*
 * Collects samples from the stream threads in a concurrent queue and drains them into
 * OfflineMixerRenderer, keeping the latest sample time seen. run loops while any stream is open or
 * any sample is queued. close then writes the output once, and shutdown also fills the report and
 * calls the callback. The order needed is: drain the steps, then call close or shutdown, because
 * writing uses whatever the renderer holds at that moment.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the samples that the streams hand it and renders them, on its timeline, into the output
 * file beside the input: name-mixed.mp4. Runs as a thread until every stream is closed, or step
 * by step.
 */
public class OfflineMixer implements Runnable {
    private static final Logger log = LoggerFactory.getLogger("OfflineMixer");

    private final MixerAgentFilter filter;
    private final OfflineMixerRenderer renderer;
    /**
     * Each entry is {Track, Sample, Long timeMs}; this queue is the hand-off between the stream
     * threads that call add and the thread that calls produceOneStep.
     */
    private final Queue<Object[]> pending = new ConcurrentLinkedQueue<>();
    /**
     * volatile so that getTime, read from another thread, sees the latest value; the value only
     * grows, since it is updated through max.
     */
    private volatile long time = 0;
    private boolean closed = false;

    public OfflineMixer(MixerAgentFilter filter, OfflineMixerCallback callback, RecordReport report, String url) {
        this.filter = filter;
        // The regex replaces a trailing .mp4 with -mixed.mp4, or appends -mixed.mp4 if there is
        // none: rec.mp4 becomes rec-mixed.mp4, and rec becomes rec-mixed.mp4.
        this.renderer = new OfflineMixerRenderer(url.replaceFirst("(\\.mp4)?$", "-mixed.mp4"));
    }

    public long getTime() {
        return time;
    }

    void add(String streamName, Track track, Sample sample, long timeMs) {
        // A null filter accepts every stream; rejected samples are dropped here and never reach
        // the renderer.
        if (filter == null || filter.accept(streamName)) {
            pending.add(new Object[]{track, sample, timeMs});
        }
    }

    /**
     * Renders the samples handed since the last step.
     */
    public void produceOneStep() {
        Object[] item;
        while ((item = pending.poll()) != null) {
            long timeMs = (Long) item[2];
            renderer.add((Track) item[0], (Sample) item[1], timeMs);
            // Keeps the largest timestamp rendered, so a sample that arrives out of order never
            // moves time back.
            time = Math.max(time, timeMs);
        }
    }

    @Override
    public void run() {
        // Continues while any stream is open or any sample is queued; the 10 ms park ends early
        // when a stream's close unparks this thread.
        while (Mp4StreamHandlerFactory.getNumberOfStreams() > 0 || !pending.isEmpty()) {
            produceOneStep();
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        }
        // One more drain after the loop, for anything queued after the last check.
        produceOneStep();
    }

    /**
     * Writes the output file.
     */
    public synchronized void close() {
        // synchronized together with the flag makes the write happen once, even if close and
        // shutdown race; a failed write is logged, not thrown.
        if (closed) {
            return;
        }
        closed = true;
        try {
            renderer.write();
        } catch (IOException e) {
            log.error("Failed to write " + renderer.getPath(), e);
        }
    }

    /**
     * Writes the output file, puts its path, duration and creation time into the report and hands
     * the report to the callback.
     */
    public void shutdown(OfflineMixerCallback callback, RecordReport report) {
        close();
        // The values are read from the renderer after the write; if no file exists,
        // File.lastModified gives 0.
        report.setParams(List.of(renderer.getPath()), List.of(renderer.getDurationMs()),
                List.of(new File(renderer.getPath()).lastModified()));
        callback.onRecordComplete(report);
    }
}
