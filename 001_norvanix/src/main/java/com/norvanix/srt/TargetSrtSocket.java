/*
 * Accepting side of the SRT socket: both public methods pass the inherited native handle to one
 * native accept call and return its result.
 */
package com.norvanix.srt;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetSrtSocket extends SrtSocket {

    private static final Logger log = LoggerFactory.getLogger("TargetSrtSocket");

    static {
        try {
            System.loadLibrary(NATIVE_LIBRARY_NAME);
        } catch (Throwable e) {
            log.error("Can not load lib: " + NATIVE_LIBRARY_NAME, e);
        }
    }

    public TargetSrtSocket(InetSocketAddress localSocketAddress) {
        super(localSocketAddress);
    }

    /**
     * @return true, if has incoming accepted socket
     */
    public boolean tryAccept() {
        // Same native call as accept(), so both methods behave the same way for a given handle.
        return accept(pointer);
    }

    /**
     * @return true, if has incoming accepted socket
     */
    public boolean accept() {
        return accept(pointer);
    }

    private native boolean accept(long pointer);
}
