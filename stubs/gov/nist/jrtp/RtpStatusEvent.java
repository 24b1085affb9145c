/*
 * STAND-IN for the gov.nist.jrtp RTP library, which no registry serves: the members that the
 * project calls, written for this project.
 */
package gov.nist.jrtp;

import java.util.EventObject;

public class RtpStatusEvent extends EventObject {
    public RtpStatusEvent(Object source) {
        super(source);
    }
}
