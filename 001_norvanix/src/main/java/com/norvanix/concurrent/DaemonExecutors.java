/*
 * Builds cached thread pools whose threads are daemons, so they never keep the JVM running, each
 * named after the given prefix plus a counter.
 */
package com.norvanix.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors with named daemon threads.
 */
public class DaemonExecutors {
    public static ExecutorService newCachedThreadPool(String name) {
        // Each call gets its own counter starting at 1, so two pools named "X" both produce a
        // thread X-1.
        AtomicInteger count = new AtomicInteger();
        return Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
