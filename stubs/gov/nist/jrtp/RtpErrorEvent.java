/*
 * STAND-IN for the gov.nist.jrtp RTP library, which no registry serves: the members that the
 * project calls, written for this project.
 */
package gov.nist.jrtp;

import java.util.EventObject;

/**
 * A datagram that could not be read as RTP.
 */
public class RtpErrorEvent extends EventObject {
    private final Exception cause;

    public RtpErrorEvent(Object source, Exception cause) {
        super(source);
        this.cause = cause;
    }

    public Exception getCause() {
        return cause;
    }
}
