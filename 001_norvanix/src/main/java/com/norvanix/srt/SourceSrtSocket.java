/*
 * Extends the native SRT socket wrapper with an outgoing connect: the public method forwards the
 * inherited native handle and the target address to a JNI call.
 */
package com.norvanix.srt;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceSrtSocket extends SrtSocket {

    private static final Logger log = LoggerFactory.getLogger("SourceSrtSocket");

    static {
        try {
            System.loadLibrary(NATIVE_LIBRARY_NAME);
        } catch (Throwable e) {
            log.error("Can not load lib: " + NATIVE_LIBRARY_NAME, e);
        }
    }

    public SourceSrtSocket(InetSocketAddress localSocketAddress) {
        super(localSocketAddress);
    }

    public void connect(InetSocketAddress address) {
        // Uses the handle that the superclass constructor obtained from the native side.
        connect(pointer, address);
    }

    public native void connect(long pointer, InetSocketAddress address);

}
