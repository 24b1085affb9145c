/*
 * Creates one handler per stream that forwards samples to the mixer, and keeps a count, shared
 * across the process, of the handlers not yet closed; OfflineMixer.run polls that count to know
 * when to stop.
 */
package com.norvanix.tools.offlinemixer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;

/**
 * Makes the handlers that hand a stream's samples to the mixer, and counts the streams still open.
 */
public class Mp4StreamHandlerFactory {
    private static final AtomicInteger streams = new AtomicInteger();

    /**
     * @param mainThread the mixer's thread, woken when a stream closes; null when the mixer runs
     *                   step by step
     */
    public static IMp4StreamHandler newMp4StreamHandler(OfflineMixer mixer, String streamName, Thread mainThread) {
        // The count goes up when the handler is created, not when its first sample arrives.
        streams.incrementAndGet();
        return new IMp4StreamHandler() {
            private boolean closed;

            public void onSample(Track track, Sample sample, long timeMs) {
                mixer.add(streamName, track, sample, timeMs);
            }

            // synchronized together with the closed flag makes close idempotent, so repeated calls
            // decrement the count only once.
            public synchronized void close() {
                if (!closed) {
                    closed = true;
                    streams.decrementAndGet();
                    if (mainThread != null) {
                        // Wakes the mixer from parkNanos, so it sees the count drop without
                        // waiting out its pause.
                        LockSupport.unpark(mainThread);
                    }
                }
            }
        };
    }

    public static int getNumberOfStreams() {
        return streams.get();
    }
}
