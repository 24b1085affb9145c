/*
 * STAND-IN for the gov.nist.jrtp RTP library, which no registry serves: the members that the
 * project calls, written for this project.
 */
package gov.nist.jrtp;

import java.util.Arrays;

/**
 * An RTP packet (RFC 3550) read from a datagram: the fixed header, CSRCs, an extension and padding
 * are skipped to the payload.
 */
public class RtpPacket {
    private final int pt;
    private final int marker;
    private final int sequenceNumber;
    private final byte[] payload;

    public RtpPacket(byte[] data, int length) {
        if (length < 12 || (data[0] & 0xC0) != 0x80) {
            throw new IllegalArgumentException("Not an RTP version 2 packet");
        }
        marker = (data[1] & 0x80) >> 7;
        pt = data[1] & 0x7F;
        sequenceNumber = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int offset = 12 + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0) {
            if (length < offset + 4) {
                throw new IllegalArgumentException("Truncated RTP header extension");
            }
            offset += 4 + 4 * (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
        }
        int end = (data[0] & 0x20) != 0 ? length - (data[length - 1] & 0xFF) : length;
        if (offset > end) {
            throw new IllegalArgumentException("Truncated RTP packet");
        }
        payload = Arrays.copyOfRange(data, offset, end);
    }

    public byte[] getPayload() { return payload; }
    public int getPT() { return pt; }
    public int getM() { return marker; }
    public int getSN() { return sequenceNumber; }
}
