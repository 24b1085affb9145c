/*
 * Holds one SIP call's dialog, state, media directions and MediaSession, and drives the INVITE
 * exchange from both sides. An incoming call is built by ProviderRegistry and answered through
 * answer; for an outgoing call, processResponse handles the INVITE's answers, saving the
 * transaction for a later CANCEL and acknowledging a 200 with the remote SDP applied. hangup, hold
 * and transfer act on the stored dialog and transactions, and SipCallProcessor does the sending of
 * BYE and error answers and the final terminate. Several fields are package-private because
 * SipCallProcessor and the request processor in this package read and write them directly.
 */
package com.norvanix.sip.call;

import com.norvanix.media.MediaSession;
import com.norvanix.media.exception.MediaSessionException;
import com.norvanix.media.sdp.SdpCreator;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.SipUserAgent;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SIP call of an agent: its dialog, state, directions and MediaSession. A call made with the
 * agent registers itself in the agent's CallRegistry.
 */
public class SipCall implements ISoftphoneCall, CallInterface {
    private static final Logger log = LoggerFactory.getLogger("_" + SipCall.class.getName());

    private final String id;
    SipUserAgent sipUserAgent;
    IRtmpClient rtmpClient;
    MediaSession mediaSession;
    Dialog dialog;
    RequestEvent originalRequest;
    ServerTransaction inviteServerTransaction;
    private ClientTransaction inviteClientTransaction;
    /**
     * Volatile because stack threads change the state while client threads read it through
     * getState.
     */
    volatile SoftphoneCallState state = SoftphoneCallState.PENDING;
    SdpState sdpStateAudio;
    SdpState sdpStateVideo;
    SdpState sdpStateMessage;
    String caller;
    String callee;
    private String callerVisibleName;
    private String calleeVisibleName;
    String referTarget;
    String cost;
    int stateNotify;
    /**
     * False until termination; the terminating code in this package is expected to set it.
     */
    boolean terminated = false;
    /**
     * True by default, as for calls that ProviderRegistry creates from an incoming INVITE; an
     * outgoing call needs setIncomming(false) so that hangup sends CANCEL rather than 486.
     */
    private boolean incomming = true;

    /**
     * A call in no dialog, with no media, in no registry.
     */
    SipCall(String id) {
        // Sets only the id; the agent, client, media, dialog and directions stay null, and the
        // state is PENDING.
        this.id = id;
    }

    public SipCall(String id, SipUserAgent sipUserAgent, SdpState soundState, SdpState videoState, SdpState content)
            throws LicenseRestictionException, MediaSessionException {
        this(id);
        this.sipUserAgent = sipUserAgent;
        this.rtmpClient = sipUserAgent.getRtmpClient();
        this.sdpStateAudio = soundState;
        this.sdpStateVideo = videoState;
        this.sdpStateMessage = content;
        // The media session is bound to the local_ip address, or loopback when that is not set; a
        // MediaSessionException here ends the constructor before the call is registered.
        this.mediaSession = new MediaSession(this, SoftphoneFactory.getLocalIp().getHostAddress());
        // Registered last, so a call whose media session failed never shows up in the registry.
        sipUserAgent.getCallRegistry().addCall(this);
    }

    @Override
    public String getId() { return id; }

    @Override
    public SoftphoneCallState getState() { return state; }
    public void setState(SoftphoneCallState state) { this.state = state; }

    @Override
    public SdpState getSdpStateAudio() { return sdpStateAudio; }

    @Override
    public IRtmpClient getRtmpClient() { return rtmpClient; }

    public SipUserAgent getSipUserAgent() { return sipUserAgent; }

    public Dialog getDialog() { return dialog; }
    public void setDialog(Dialog dialog) { this.dialog = dialog; }

    /**
     * True for a call in no dialog.
     */
    public boolean isNew() { return dialog == null; }

    public void setIncomming(boolean incomming) { this.incomming = incomming; }

    public String getCaller() { return caller; }
    public void setCaller(String caller) { this.caller = caller; }

    public String getCallee() { return callee; }
    public void setCallee(String callee) { this.callee = callee; }

    public String getCallerVisibleName() { return callerVisibleName; }
    public void setCallerVisibleName(String callerVisibleName) { this.callerVisibleName = callerVisibleName; }

    public String getCalleeVisibleName() { return calleeVisibleName; }
    public void setCalleeVisibleName(String calleeVisibleName) { this.calleeVisibleName = calleeVisibleName; }

    /**
     * Puts the call's SDP into a message: an offer of every codec, or the answer to the remote SDP.
     */
    public void setContent(Message message, boolean isOffer) throws ParseException, SipException {
        // Uses the call's current directions, so a change made by hold shows up in the next SDP.
        setContent(message, isOffer, sdpStateAudio, sdpStateVideo, sdpStateMessage);
    }

    public void setContent(Message message, boolean isOffer, SdpState audio, SdpState video, SdpState content)
            throws ParseException, SipException {
        try {
            // An offer passes null, so every codec is listed; an answer passes the remote SDP's
            // audio codecs, so the remote SDP must already be set.
            String sdp = new SdpCreator(mediaSession).createSdp(isOffer ? null : mediaSession.getRemoteSdp().getAudioCodecs(),
                    audio, video, content).toString();
            sipUserAgent.getSipFactoryHelper().setContent(message, "application/sdp", sdp);
        } catch (ParseException e) {
            // ParseException is rethrown as it is; any other failure becomes a SipException.
            throw e;
        } catch (Exception e) {
            throw new SipException("Can not write SDP", e);
        }
    }

    /**
     * Answers a ringing incoming call: 200 with the SDP answer, or an offer when the INVITE had
     * none. The ACK then makes it TALK.
     */
    public void answer() throws SoftphoneCallException {
        try {
            // Builds on the stored INVITE event, so this works only for a call created from an
            // incoming INVITE.
            Response response = sipUserAgent.createOkResponse(originalRequest);
            response.addHeader(sipUserAgent.createServerHeader());
            // With no remote SDP, the INVITE had no offer, so the 200 carries our offer and the
            // far end answers in the ACK.
            setContent(response, mediaSession.getRemoteSdp() == null);
            // Sent on the stored server transaction; the state is not changed here.
            inviteServerTransaction.sendResponse(response);
        } catch (Exception e) {
            throw new SoftphoneCallException("Can not answer call " + id, e);
        }
    }

    /**
     * Ends the call: BYE in a confirmed dialog, 486 to an incoming INVITE not yet answered, CANCEL
     * of an outgoing INVITE that rings; then the call terminates. A finished call stays as it is.
     */
    @Override
    public void hangup(String reason) throws SoftphoneCallException {
        log.info("hangup " + id + " reason " + reason);
        // Ending a call twice does nothing the second time.
        if (state == SoftphoneCallState.FINISH) {
            return;
        }
        SipCallProcessor processor = new SipCallProcessor(this);
        try {
            // Checked in order: a confirmed dialog gets BYE even for an incoming call, and the
            // transaction branches apply only before that.
            if (dialog != null && DialogState.CONFIRMED.equals(dialog.getState())) {
                processor.sendBye();
            } else if (incomming && inviteServerTransaction != null) {
                // 486 Busy Here to an incoming INVITE that has not been answered.
                processor.sendResponseOnInvite(Response.BUSY_HERE);
            } else if (!incomming && inviteClientTransaction != null) {
                // Uses the transaction saved at 180 or 183; before any such answer the field is
                // null and nothing is sent, but the call still terminates.
                sipUserAgent.getSipProvider().getNewClientTransaction(inviteClientTransaction.createCancel()).sendRequest();
            }
        } catch (Exception e) {
            throw new SoftphoneCallException("Can not hang up call " + id, e);
        } finally {
            // Terminate runs even when sending failed, so the call always ends locally.
            processor.terminate();
        }
    }

    private void sendInDialog(Request request) throws ParseException, SipException {
        // Contact and User-Agent are set on every request sent in the dialog.
        request.setHeader(sipUserAgent.getContactHeader());
        request.setHeader(sipUserAgent.getUserAgentHeader());
        dialog.sendRequest(sipUserAgent.getSipProvider().getNewClientTransaction(request));
    }

    /**
     * Holds the call (a re-INVITE that offers sendonly) or takes it back (sendrecv).
     */
    public void hold(boolean hold) throws SoftphoneCallException {
        try {
            // The direction is changed before sending and stays changed even if the re-INVITE
            // cannot be sent.
            sdpStateAudio = hold ? SdpState.sendonly : SdpState.sendrecv;
            // Needs an established dialog; with none, the failure comes out wrapped as a
            // SoftphoneCallException.
            Request reInvite = dialog.createRequest(Request.INVITE);
            setContent(reInvite, true);
            sendInDialog(reInvite);
        } catch (Exception e) {
            throw new SoftphoneCallException("Can not " + (hold ? "hold" : "unhold") + " call " + id, e);
        }
    }

    /**
     * Asks the far end to call the target (REFER); its NOTIFY of the outcome ends this call on
     * success.
     */
    public void transfer(String target) throws SoftphoneCallException {
        try {
            Request refer = dialog.createRequest(Request.REFER);
            // The Refer-To header is built by the agent from the target.
            refer.setHeader(sipUserAgent.createReferToHeader(target));
            sendInDialog(refer);
        } catch (Exception e) {
            throw new SoftphoneCallException("Can not transfer call " + id + " to " + target, e);
        }
    }

    /**
     * A response to this call's INVITE: 180 and 183 ring, 200 is acknowledged with the remote SDP
     * taken (TALK, or HOLD when the audio does not go both ways), 486 is BUSY, other failures end
     * the call. A failed re-INVITE leaves the call as it was.
     */
    public void processResponse(ResponseEvent event) throws Exception {
        Response response = event.getResponse();
        int status = response.getStatusCode();
        SipCallProcessor processor = new SipCallProcessor(this);
        SipMessageObject message = new SipMessageObject(response);
        // Taken before any change, so a failure on an already talking or held call is treated as a
        // failed re-INVITE rather than as the end of the call.
        boolean established = state == SoftphoneCallState.TALK || state == SoftphoneCallState.HOLD;
        if (status == Response.RINGING || status == Response.SESSION_PROGRESS) {
            // Saved so that hangup can CANCEL while the call is ringing.
            inviteClientTransaction = event.getClientTransaction();
            // 180 gives RINGING and 183 gives SESSION_PROGRESS; other provisional answers such as
            // 100 fall through every branch and change nothing.
            state = status == Response.RINGING ? SoftphoneCallState.RINGING : SoftphoneCallState.SESSION_PROGRESS;
            processor.notifyCallState(message);
        } else if (status == Response.OK) {
            dialog = event.getDialog();
            // The ACK takes the CSeq number of the 200 it acknowledges, so a 200 to a re-INVITE
            // gets its own ACK.
            Request ack = dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber());
            if (response.getRawContent() != null) {
                // If our INVITE carried SDP, the 200 holds the answer; if not, the 200 holds the
                // far end's offer and our answer goes in the ACK.
                boolean ourOffer = event.getClientTransaction().getRequest().getRawContent() != null;
                try {
                    mediaSession.setRemoteSdp(new String(response.getRawContent()), ourOffer);
                } catch (MediaSessionException e) {
                    log.warn("No common codecs with the far end of " + id);
                    // The 2xx is acknowledged before the BYE, so the far end sees a completed
                    // INVITE that is then ended.
                    dialog.sendAck(ack);
                    processor.sendBye();
                    processor.terminate();
                    return;
                }
                if (!ourOffer) {
                    setContent(ack, false);
                }
                // Runs only when the 200 carries SDP; a 200 without a body keeps the current
                // directions.
                processor.updateHoldState();
            }
            dialog.sendAck(ack);
            // Example: after hold(true) the audio is sendonly, so the 200 to that re-INVITE leaves
            // the call in HOLD; after hold(false) it is sendrecv and the call returns to TALK.
            state = SdpState.sendrecv.equals(sdpStateAudio) ? SoftphoneCallState.TALK : SoftphoneCallState.HOLD;
            processor.notifyCallState(message);
        } else if (status >= 300 && established) {
            // Logged only; the dialog, state and media stay as they were.
            log.warn("re-INVITE of " + id + " failed: " + status);
        } else if (status == Response.BUSY_HERE) {
            state = SoftphoneCallState.BUSY;
            processor.notifyCallState(message);
            processor.terminate();
        } else if (status >= 300) {
            processor.terminate();
        }
    }

    @Override
    public String toString() {
        return "SipCall{id='" + id + "', state=" + state + ", caller='" + caller + "', callee='" + callee + "'}";
    }
}
