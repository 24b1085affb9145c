/*
 * STAND-IN for the gov.nist.jrtp RTP library, which no registry serves: the members that the
 * project calls, written for this project.
 */
package gov.nist.jrtp;

import java.util.EventObject;

public class RtpPacketEvent extends EventObject {
    private final RtpPacket packet;

    public RtpPacketEvent(Object source, RtpPacket packet) {
        super(source);
        this.packet = packet;
    }

    public RtpPacket getRtpPacket() {
        return packet;
    }
}
