/*
 * STAND-IN for the gov.nist.jrtp RTP library, which no registry serves: the members that the
 * project calls, written for this project.
 */
package gov.nist.jrtp;

/**
 * Takes the events of an RtpSession.
 */
public interface RtpListener {
    void handleRtpPacketEvent(RtpPacketEvent event);

    void handleRtpErrorEvent(RtpErrorEvent event);

    void handleRtpStatusEvent(RtpStatusEvent event);

    void handleRtpTimeoutEvent(RtpTimeoutEvent event);
}
