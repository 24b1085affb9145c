/*
 * Handles one incoming SIP request for a call, with one processor created per RequestEvent. An
 * INVITE stores the request and server transaction on the call, records the parties and loads any
 * SDP offer into the media session. A re-INVITE on a confirmed dialog is then answered with 200
 * OK. A new call is instead announced to the RTMP client and answered with 180 Ringing. BYE and
 * CANCEL are answered and then tear the call down. REFER is accepted only while talking or on
 * hold. A refer NOTIFY drives the transfer outcome, other NOTIFY events go back to the user
 * agent's listener, and INFO is passed to the RTMP client.
 */
package com.norvanix.sip.call;

import com.norvanix.util.SipMessageFormatter;
import com.norvanix.media.exception.MediaSessionException;
import com.norvanix.sip.call.exception.SipCallException;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import gov.nist.javax.sip.header.To;

import java.text.ParseException;

import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.SipException;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ReferToHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipCallRequestProcessor extends SipCallProcessor
{
	private static Logger			log=LoggerFactory.getLogger("_"+SipCallRequestProcessor.class.getName());
	protected RequestEvent requestEvent;
	
	public SipCallRequestProcessor(SipCall call, RequestEvent requestEvent) {
		super(call);
		this.requestEvent=requestEvent;
	}

	/**
	 * The event's dialog is set on the call before any handler runs. For a new INVITE, sendRinging
	 * later replaces it with the server transaction's dialog.
	 */
	public void process() throws SipCallException
	{
		log.info("process "+requestEvent.getRequest().getMethod());
		
		this.call.setDialog(this.requestEvent.getDialog());
		if ("INVITE".equals(requestEvent.getRequest().getMethod()))
			processInviteRequest();		
		else
			processNonInviteRequest();
	}

	private void processNonInviteRequest() throws SipCallException
	{
		log.info("processNonInviteRequest");
		// Methods other than these six get no response from this processor.
		if ("ACK".equals(requestEvent.getRequest().getMethod()))
		{
			processAckRequest();
		}
		else if ("BYE".equals(requestEvent.getRequest().getMethod()))
		{
			try
			{
				sendOkResponseOnBye();
			} catch (Exception e)
			{
				throw new SipCallException("Can not send OK RESPONSE on BYE", e);
			}
			finally{
				// Teardown runs even when the 200 fails. The wrapped exception still propagates
				// afterwards.
				terminate();
			}
		}
		else if ("CANCEL".equals(requestEvent.getRequest().getMethod()))
		{
			try
			{
				sendOkResponseOnCancel();
			} catch (Exception e)
			{
				throw new SipCallException("Can not send OK RESPONSE on CANCEL", e);
			}
			finally{
				terminate();
			}
		}
		else if ("REFER".equals(requestEvent.getRequest().getMethod()))
		{
			
			try
			{
				ReferToHeader referToHeader = (ReferToHeader) requestEvent.getRequest().getHeader(ReferToHeader.NAME);
				// The refer target is stored before the state check, so it is set even when the
				// REFER is rejected with 406.
				call.referTarget = referToHeader.getAddress().getURI().toString();
				
				if (call.state == SoftphoneCallState.TALK || call.state == SoftphoneCallState.HOLD)
				{
					sendResponse2(Response.ACCEPTED, requestEvent);
					// 202 Accepted followed by an immediate NOTIFY carrying "SIP/2.0 100 Trying"
					// with subscription state Active.
					sendNotify(100, "Active");
				} else
				{
					sendResponse2(Response.NOT_ACCEPTABLE, requestEvent);
				}
			} catch (Exception e)
			{
				throw new SipCallException("Can not send process REFER request", e);
			}

		}
		else if ("NOTIFY".equals(requestEvent.getRequest().getMethod()))
		{
			try
			{
				// The NOTIFY is acknowledged with 200 before its body is examined, so errors in
				// the processing below do not change the reply.
				sendResponse2(Response.OK, requestEvent);
				
			} 
			catch (Exception e)
			{
				throw new SipCallException("Can not send OK RESPONSE on NOTIFY", e);
			}
			
			try
			{
				EventHeader eventHearder = (EventHeader) this.requestEvent.getRequest().getHeader(EventHeader.NAME);
				log.debug("NOTIFY event: "+eventHearder);
				
				// A NOTIFY without an Event header fails here and is reported as "Can not process
				// event".
				if (eventHearder.getEventType().equals("refer"))
				{
					processNotify(requestEvent);
				}
				else
				{
					// Non-refer events are handed to the user agent's SipListener as if freshly
					// received.
					forwardRequest(requestEvent);
				}
				
			} catch (Exception e)
			{
				throw new SipCallException("Can not process event", e);
			}
		}
		else if ("INFO".equals(requestEvent.getRequest().getMethod()))
		{
			// Unlike the other branches, INFO failures are only logged. The RTMP client is
			// notified before the 200 is sent.
			try
			{
				notifyRequest(requestEvent);
				sendResponse2(Response.OK, requestEvent);
				
			} 
			catch (Exception e)
			{
				log.error("Can not send OK response on INFO request", e);
			}
		}
	}

	/**
	 * Acts only on an ACK within a CONFIRMED dialog. A body is applied as the SDP answer to an
	 * offer this side sent, and the hold state is recomputed. The call then becomes TALK when
	 * local audio is sendrecv and HOLD otherwise. If the SDP cannot be applied, the method returns
	 * without changing state. Requires non-null dialog and sdpStateAudio.
	 */
	private void processAckRequest()
	{
		Dialog dialog = call.getDialog();
		DialogState state = dialog.getState();
		
		
		log.info("processAskRequest check if dialog confirmed");
		if (DialogState.CONFIRMED.equals(state))
		{
			log.info("processAskRequest for CONFIRMED dialog");
			if (this.requestEvent.getRequest().getRawContent() != null)
			{
				log.info("processAskRequest SDP is null. Negotiation OK - ACK");
				
				String sdp = new String(requestEvent.getRequest().getRawContent());
				try
				{
					call.mediaSession.setRemoteSdp(sdp, true);
				} catch (Exception e)
				{
					log.error("processAskRequest Can not create listRemoteCodecs", e);
					return;
				}
				updateHoldState();
			}
			if (call.sdpStateAudio.equals(SdpState.sendrecv))
				call.state = SoftphoneCallState.TALK;
			else
				call.state = SoftphoneCallState.HOLD;
			notifyCallState(new SipMessageObject(requestEvent.getRequest()));
		}
		
	}
	
	private void forwardRequest(RequestEvent requestEvent2) throws SipCallException
	{
		this.call.getSipUserAgent().getSipListener().processRequest(requestEvent2);
	}

	/**
	 * Interprets the transfer outcome from a refer NOTIFY. When the subscription is Deactivated or
	 * Terminated, a sipfrag containing "200" sends BYE to leave the transferred call. Any other
	 * final result resumes the call if it is on hold. An Active subscription changes nothing.
	 */
	private void processNotify(RequestEvent requestEvent2) throws SipCallException
	{
		SubscriptionStateHeader subscriptionState = (SubscriptionStateHeader) requestEvent2.getRequest().getHeader(SubscriptionStateHeader.NAME);
		String notifyBody = new String(requestEvent2.getRequest().getRawContent());
		
		String state = subscriptionState.getState();
		log.info("processNotifyRequest - subcriptionState - "+state);
		if (state.equalsIgnoreCase("Deactivated") || state.equalsIgnoreCase("Terminated"))
		{
			if (notifyBody.contains("200"))
				sendBye();
			else
			{
				try
				{
					if (call.state.equals(SoftphoneCallState.HOLD))
					{
						call.hold(false);
					}
				} catch (SoftphoneCallException e1)
				{
					log.error("Can not hold call on notify request", e1);
				}
				
			}
		}
		else if (state.equals("Active"))
		{
		}
	}

	private void processInviteRequest() throws SipCallException
	{
		log.info("processInviteRequest");
		// Stored first because sendResponseOnInvite and sendOkResponseOnCancel later answer this
		// INVITE.
		call.originalRequest = requestEvent;
		if (requestEvent.getServerTransaction() == null)
		{
			try
			{
				call.inviteServerTransaction = call.getSipUserAgent().getSipProvider().getNewServerTransaction(requestEvent.getRequest());
			} catch (Exception e)
			{
				throw new SipCallException("Can not create new server transaction", e);
			}
		}
		else{
			call.inviteServerTransaction=requestEvent.getServerTransaction();
		}
		updateParties((FromHeader) requestEvent.getRequest().getHeader(FromHeader.NAME),
				(ToHeader) requestEvent.getRequest().getHeader(ToHeader.NAME));
		
		
		byte[] content = call.originalRequest.getRequest().getRawContent();
		// A MediaSessionException on the offer is answered with 488 and ends the call without
		// ringing. Other failures are wrapped and rethrown without a reply.
		if (content != null)
		{
			String sdp = new String(content);
			try
			{
				call.mediaSession.setRemoteSdp(sdp, false);
			} catch (MediaSessionException coe)
			{
				try
				{
					sendNotAcceptable();
				} catch (Exception e1)
				{
					throw new SipCallException("Can not send NOT_ACCEPTABLE_HERE RESPONSE", e1);
				}finally{
					terminate();
				}
				return;
			} catch (Exception e)
			{
				throw new SipCallException("Can not initialize media session by remote SDP", e);
			}
		}

		if(call.getDialog() != null){
			log.info("STATE ------------- "+call.getDialog().getState());
		}
		
		// A confirmed dialog means this INVITE is a re-INVITE within an established call, so it is
		// answered at once instead of ringing.
		boolean dialogConfirmed = call.getDialog() != null && DialogState.CONFIRMED.equals(call.getDialog().getState()); 
		
			log.info("process dialogConfirmed="+dialogConfirmed);
			if (dialogConfirmed)
			{			
				try
				{
	
					// With an offer the 200 carries the answer. Without one it carries this side's
					// offer, and the peer's answer arrives in the ACK.
					if (content!= null)
						sendOkResponseOnInvite();
					else
						sendOkResponseOnReInviteWithoutSdp();
				} catch (Exception e)
				{
					throw new SipCallException("Can not send OK RESPONSE on INVITE", e);
				}
			} else
			{
				try
				{
					// Order matters: balance and cost are read and pushed first, then the client
					// learns of the call and its stream starts. Only then does 180 Ringing move
					// the state to RING.
					updateBalanceAndCost();
					call.rtmpClient.incommingCall(call);
					call.rtmpClient.streamStart(call.getId());
					sendRinging();
				} catch (Exception e)
				{
					throw new SipCallException("Can not send 180 RINGING RESPONSE on INVITE", e);
				}
			}
	}


	/**
	 * Sends two responses: 200 to the CANCEL on its own transaction, then, after a 100 ms pause,
	 * 487 Request Terminated on the original INVITE transaction. Both carry the dialog's local To
	 * tag, matching the tag already sent in 180 Ringing. Requires call.dialog to be set.
	 */
	private void sendOkResponseOnCancel() throws ParseException, InvalidArgumentException, InterruptedException,
			SipException
	{
		log.info("sendOkResponseOnCancel");
		Response response = call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(Response.OK, requestEvent.getRequest());
		To toHeader = (To) response.getHeader(ToHeader.NAME);
		toHeader.setTag(call.dialog.getLocalTag());
		response.setHeader(toHeader);
		requestEvent.getServerTransaction().sendResponse(response);
		Thread.sleep(100);
		response = call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(Response.REQUEST_TERMINATED, call.originalRequest.getRequest());
		toHeader = (To) response.getHeader(ToHeader.NAME);
		toHeader.setTag(call.dialog.getLocalTag());
		response.setHeader(toHeader);
		log.info(SipMessageFormatter.format(response, true));
		call.inviteServerTransaction.sendResponse(response);
	}

	/**
	 * Answers on the BYE's own server transaction, which must exist.
	 */
	private void sendOkResponseOnBye() throws ParseException, InvalidArgumentException, SipException
	{
		log.info("sendOkResponseOnBye");
		Response response = call.sipUserAgent.createOkResponse(requestEvent);
		response.addHeader(call.sipUserAgent.createServerHeader());
		log.info(SipMessageFormatter.format(response, true));
		requestEvent.getServerTransaction().sendResponse(response);
	}

	private void sendOkResponseOnReInviteWithoutSdp() throws ParseException, InvalidArgumentException, SipException
	{
		log.info("sendOkResponseOnReInviteWithoutSdp");
		Response response = call.sipUserAgent.createOkResponse(requestEvent);
		response.addHeader(call.sipUserAgent.createServerHeader());
		call.setContent(response, true);
		log.info(SipMessageFormatter.format(response, true));
		call.inviteServerTransaction.sendResponse(response);

	}

	/**
	 * Builds the SDP answer for an INVITE offer and records the chosen directions on the call
	 * after sending. When the remote direction gives no mirror, audio is sendonly if local audio
	 * was inactive and sendrecv otherwise.
	 */
	private void sendOkResponseOnInvite() throws ParseException, InvalidArgumentException, SipException
	{		
		log.info("sendOkResponseOnInvite");
		Response response = call.sipUserAgent.createOkResponse(requestEvent);
		
				
		response.addHeader(call.sipUserAgent.createServerHeader());
		SdpState newSdpStateAudio=call.sdpStateVideo;
		
		// The answer mirrors the direction offered by the remote side
		if (SdpState.sendonly.equals(call.mediaSession.remoteAudioState))
			newSdpStateAudio = SdpState.recvonly;
		else if (SdpState.recvonly.equals(call.mediaSession.remoteAudioState))
			newSdpStateAudio = SdpState.sendonly;
		else if (SdpState.inactive.equals(call.mediaSession.remoteAudioState))
			newSdpStateAudio = SdpState.inactive;
		else if (SdpState.inactive.equals(call.sdpStateAudio))
			newSdpStateAudio = SdpState.sendonly;
		else
			newSdpStateAudio = SdpState.sendrecv;

		// Keeps the current local video state when the offer carries no video.
		SdpState newSdpStateVideo=call.sdpStateVideo;
		if (call.mediaSession.remoteVideoState != null)
		{
			if (SdpState.sendonly.equals(this.call.mediaSession.remoteVideoState))
				newSdpStateVideo = SdpState.recvonly;
			else if (SdpState.recvonly.equals(this.call.mediaSession.remoteVideoState))
				newSdpStateVideo = SdpState.sendonly;
			else if (SdpState.inactive.equals(this.call.mediaSession.remoteVideoState))
				newSdpStateVideo = SdpState.inactive;
			else if(SdpState.inactive.equals(this.call.sdpStateVideo) || SdpState.recvonly.equals(this.call.sdpStateVideo))
			{
				// Example: local video recvonly and local audio sendrecv give sendrecv video,
				// while local audio sendonly gives sendonly video.
				if (SdpState.sendrecv.equals(this.call.sdpStateAudio) || SdpState.recvonly.equals(this.call.sdpStateAudio))
					newSdpStateVideo = SdpState.sendrecv;
				else 
					newSdpStateVideo = SdpState.sendonly;
			}
			else 
				newSdpStateVideo = SdpState.sendrecv;

		}		
		
		call.setContent(response, false, newSdpStateAudio, newSdpStateVideo,this.call.sdpStateMessage);
		log.info(SipMessageFormatter.format(response, true));
		call.inviteServerTransaction.sendResponse(response);
		// Updated only after the send succeeded. A thrown SipException leaves the previous
		// directions.
		call.sdpStateAudio=newSdpStateAudio;
		
		// Inactive video is recorded as recvonly rather than inactive.
		if (SdpState.inactive.equals(newSdpStateVideo))
			call.sdpStateVideo = SdpState.recvonly;
		else
			call.sdpStateVideo = newSdpStateVideo;
	}

	
	/**
	 * Sends 180 with a newly generated To tag, which becomes the dialog's local tag used later by
	 * sendOkResponseOnCancel. The tag is set on the request's own To header object, which is then
	 * copied into the response. After sending, the transaction's dialog is stored and the state
	 * becomes RING, which triggers the client's ring callback.
	 */
	private void sendRinging() throws ParseException, InvalidArgumentException, SipException
	{
		log.info("sendRingingResponse");
		if (requestEvent == null)
			return;
		Response response = call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(Response.RINGING, requestEvent.getRequest());
		response.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(0));
		response.addHeader(call.sipUserAgent.createServerHeader());
		ToHeader toHeader = (ToHeader) requestEvent.getRequest().getHeader(ToHeader.NAME);
		toHeader.setTag(Utils.getInstance().generateTag());
		response.setHeader(toHeader);

		log.info("sendRingingResponse toHeader tag: "+toHeader.getTag());
		log.info(SipMessageFormatter.format(response, true));
		call.inviteServerTransaction.sendResponse(response);
		Dialog dialog = call.inviteServerTransaction.getDialog();
		call.setDialog(dialog);
		call.setState(SoftphoneCallState.RING);
		notifyCallState(new SipMessageObject());
	}
	
	/**
	 * Reads the balance and cost extension headers, whose names come from the balance_header and
	 * cost_header config properties. Balance defaults to "0" when absent, while cost is left
	 * unchanged. The client then receives the balance and a notification for the call's current
	 * state, which precedes RING.
	 */
	private void updateBalanceAndCost()
	{
		log.info("updateBalanceAndCost");
		Header header = this.requestEvent.getRequest().getHeader(config.getProperty("balance_header"));
		Header costHeader = this.requestEvent.getRequest().getHeader(config.getProperty("cost_header"));
		String balance = "0";
		if (header == null)
			header = this.requestEvent.getRequest().getHeader(config.getProperty("balance_header"));
		if (header != null)
		{
			ExtensionHeaderImpl balanceHeader = (ExtensionHeaderImpl) header;
			balance = balanceHeader.getHeaderValue();
		}
		if (costHeader != null)
		{
			ExtensionHeaderImpl costHeaderObj = (ExtensionHeaderImpl) costHeader;
			call.cost = costHeaderObj.getHeaderValue();
		}
		call.rtmpClient.notifyBalance(balance,new SipMessageObject(this.requestEvent.getRequest()));
		notifyCallState(new SipMessageObject(this.requestEvent.getRequest()));
	}
	
	/**
	 * 488 Not Acceptable Here on the original INVITE; sendResponseOnInvite adds the codec Warning
	 * header.
	 */
	private void sendNotAcceptable() throws InvalidArgumentException, ParseException, SipException
	{
		log.info("sendNotAcceptableHere");		
		sendResponseOnInvite(Response.NOT_ACCEPTABLE_HERE);
	}

	/**
	 * 486 Busy Here on the original INVITE transaction.
	 */
	private void sendBusy() throws InvalidArgumentException, ParseException, SipException
	{
		log.info("busy");
		sendResponseOnInvite(Response.BUSY_HERE);
	}
}
