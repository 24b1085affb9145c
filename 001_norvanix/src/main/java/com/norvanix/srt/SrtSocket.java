/*
 * Wraps a native SRT socket behind a Java object. The constructor asks the native side for a
 * handle, stored in pointer, and every other operation passes that handle to its private native
 * counterpart. The library is loaded when the class initializes, and subclasses add their own
 * native calls on the same handle. Only write checks its input in Java, against the live payload
 * limit.
 */
package com.norvanix.srt;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SrtSocket {
    private static final Logger log = LoggerFactory.getLogger("SrtSocket");
    protected static final String NATIVE_LIBRARY_NAME = "srt_wrapper";
    /**
     * Maximum number of bytes accepted by {@link #write(byte[], int)}
     */
    public static final int SRT_LIVE_MAX_PLSIZE = 1456;

    /**
     * Opaque native handle returned by create; it is final, so close does not clear it.
     */
    protected final long pointer;
    private final InetSocketAddress localSocketAddress;

    static {
        try {
            // A load failure is only logged, so construction still goes ahead and the first native
            // call then fails to link.
            System.loadLibrary(NATIVE_LIBRARY_NAME);
        } catch (Throwable e) {
            log.error("Can not load lib: " + NATIVE_LIBRARY_NAME, e);
        }
    }

    /**
     * Package-private, so only classes in com.norvanix.srt can subclass it; the native socket
     * is created here, once per instance.
     */
    SrtSocket(InetSocketAddress localSocketAddress) {
        this.localSocketAddress = localSocketAddress;
        this.pointer = create(localSocketAddress);
    }

    public InetSocketAddress getLocalSocketAddress() {
        return localSocketAddress;
    }

    public boolean isOpened() {
        return isOpened(pointer);
    }

    public InetSocketAddress getRemoteAddress() {
        return getRemoteAddress(pointer);
    }

    public int read(byte[] buffer, int num) {
        // Returns whatever count or status the native read reports, unchanged.
        return read(pointer, buffer, num);
    }

    public int write(byte[] buffer, int num) {
        // More than SRT_LIVE_MAX_PLSIZE bytes to send returns -1 without any native call.
        if (num > SRT_LIVE_MAX_PLSIZE) {
            log.error("Can not send over SRT {} bytes. Maximum: {}", num, SRT_LIVE_MAX_PLSIZE);
            return -1;
        }
        return write(pointer, buffer, num);
    }

    public void close() {
        close(pointer);
    }

    public boolean isClosed() {
        return isClosed(pointer);
    }

    // ================= methods for JNI ==================
    private native long create(InetSocketAddress localSocketAddress);
    private native boolean isOpened(long pointer);
    private native InetSocketAddress getRemoteAddress(long pointer);
    private native int read(long pointer, byte[] buffer, int num);
    private native int write(long pointer, byte[] buffer, int num);
    private native void close(long pointer);
    private native boolean isClosed(long pointer);
}
