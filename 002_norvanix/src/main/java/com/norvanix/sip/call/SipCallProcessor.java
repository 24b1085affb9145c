/*
 * Builds and sends the SIP messages for a single call, reads the caller and callee from its
 * headers, relays its state to the RTMP client and tears it down. Every method works on the
 * SipCall held in call: it uses that call's user agent factories and provider, and it writes call
 * fields such as caller, callee, stateNotify, sdpStateAudio and terminated. terminate and
 * terminateOnCancel share the private lock, so a cancel path can wait briefly for a concurrent
 * terminate to signal before finishing the teardown itself. Subclasses supply the request being
 * handled and call these helpers.
 */
package com.norvanix.sip.call;

import com.norvanix.util.SipMessageFormatter;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.softphone.SoftphoneCallState;

import gov.nist.javax.sip.message.SIPResponse;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.SipException;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipCallProcessor
{
	private static Logger			log=LoggerFactory.getLogger("_"+SipCallProcessor.class.getName());
	protected Config config;
	
	protected SipCall call;
	
	/**
	 * Monitor used only for the wait/notify handshake between terminateOnCancel and terminate. It
	 * is separate from the monitor on call that guards the terminated flag.
	 */
	private Object lock=new Object();
	
	/**
	 * Leaves call and config null, so every helper here would throw NullPointerException until
	 * call is assigned.
	 */
	public SipCallProcessor(){
		
	}

	public SipCallProcessor(SipCall call) {
		this.call=call;
		config=Config.getInstance();
	}
	
	/**
	 * Answers an arbitrary request with a body-less response (Content-Length 0 plus Server
	 * header). It sends on the event's own server transaction, or on a new one from the provider
	 * when the stack delivered the request without a transaction. If the message factory yields
	 * null, nothing is sent and null is returned.
	 */
	Response sendResponse2(int responseCode, RequestEvent requestEvent) throws ParseException, 
	InvalidArgumentException, SipException
	{
		log.info("sendResponse responseType=" + responseCode);
		if (log.isDebugEnabled())
		{
			log.debug("sipCall: "+call);
			log.debug("sipCall.sipUserAgent: "+call.sipUserAgent);
			log.debug("sipCall.sipUserAgent.getSipFactoryHelper(): "+call.sipUserAgent.getSipFactoryHelper());
			log.debug("sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory(): "+call.sipUserAgent.getSipFactoryHelper().getMessageFactory());
		}
		Response response = this.call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(responseCode, requestEvent.getRequest());
		if (response == null)
		{
			log.info("rejectResponse=NULL");
			return null;		
		}
		
		response.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(0));
		response.addHeader(call.sipUserAgent.createServerHeader());
		
		// For 488 a Warning header with code 305, the standard incompatible-media warning, is
		// added.
		if (responseCode == Response.NOT_ACCEPTABLE_HERE){
			response.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().
					createWarningHeader("Norvanix", 305, "No mommon codecs"));
		}
		
		log.info(SipMessageFormatter.format(response, true));
		log.debug("requestEvent.getServerTransaction(): "+requestEvent.getServerTransaction());
		if(requestEvent.getServerTransaction() == null){
			call.sipUserAgent.getSipProvider().getNewServerTransaction(requestEvent.getRequest()).sendResponse(response);
		}
		else{
			requestEvent.getServerTransaction().sendResponse(response);
		}
		return response;
	}
	
	/**
	 * Same shape as sendResponse2, but it answers the stored original INVITE on
	 * call.inviteServerTransaction. processInviteRequest must therefore have set both fields
	 * first.
	 */
	Response sendResponseOnInvite(int responseCode) throws ParseException, 
			InvalidArgumentException, SipException
	{
		log.info("sendResponseOnInvite responseType=" + responseCode);
		Response response = this.call.sipUserAgent.getSipFactoryHelper().getMessageFactory().createResponse(responseCode, this.call.originalRequest.getRequest());
		if (response == null)
		{
			log.info("rejectResponse=NULL");
			return null;		
		}
		
		response.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(0));
		response.addHeader(call.sipUserAgent.createServerHeader());
		
		if (responseCode == Response.NOT_ACCEPTABLE_HERE){
			response.addHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().
					createWarningHeader("Norvanix", 305, "No mommon codecs"));
		}
		
		log.info(SipMessageFormatter.format(response, true));
		call.inviteServerTransaction.sendResponse(response);
		return response;
	}


	/**
	 * Sends an in-dialog NOTIFY for the refer event whose message/sipfrag body is one status line.
	 * For example, stateNotify 100 gives "SIP/2.0 100 Trying". Needs a non-null call.dialog. Every
	 * failure is logged rather than thrown, so callers cannot tell whether it went out.
	 */
	void sendNotify(int stateNotify, String stateMessage)
	{

		try{
			Request request = call.dialog.createRequest(Request.NOTIFY);
			HeaderFactory headerFactory=call.sipUserAgent.getSipFactoryHelper().getHeaderFactory();
			request.addHeader(call.sipUserAgent.getUserAgentHeader());
			request.addHeader(headerFactory.createSubscriptionStateHeader(stateMessage));
			request.addHeader(headerFactory.createEventHeader("refer"));
			String body = "SIP/2.0 " + stateNotify + " " + SIPResponse.getReasonPhrase(stateNotify);
			ContentTypeHeader contentTypeHeader = call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().
							createContentTypeHeader("message", "sipfrag");
			request.setHeader(call.sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(body.length()));
			request.setContent(body, contentTypeHeader);
			ClientTransaction dialogTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(request);
			
			
			try{
				call.dialog.sendRequest(dialogTransaction);
				// Recorded only after the dialog accepted the request, so a failed send keeps the
				// previous value.
				call.stateNotify = stateNotify;
			}
			catch (SipException e)
			{
				log.error("Error sending NOTIFY",e);
			}
			log.info(SipMessageFormatter.format(request, true));
		}
		catch (Throwable e){
			log.error("sendNotifyRequest error",e);
		}

	}
	/**
	 * In-dialog BYE on a new client transaction. Errors are logged and swallowed.
	 */
	void sendBye()
	{
		try{
			log.info("bye");
			Request request = call.getDialog().createRequest(Request.BYE);
			request.addHeader(call.sipUserAgent.getUserAgentHeader());
			ClientTransaction clientTransaction = call.sipUserAgent.getSipProvider().getNewClientTransaction(request);
			call.getDialog().sendRequest(clientTransaction);
			log.info(SipMessageFormatter.format(request, true));
		}
		catch (Throwable e){
			log.error("sendByeRequest error",e);
		}
	}


	/**
	 * Stores the user part of sip: URIs as caller and callee. Example: "sip:alice@host" has "@" at
	 * index 9, so substring(4,9) gives "alice". URIs with another scheme, or with no "@", are
	 * stored whole.
	 */
	void updateParties(FromHeader fromHeader, ToHeader toHeader)
	{
		String from = fromHeader.getAddress().getURI().toString();
		call.setCallerVisibleName(fromHeader.getAddress().getDisplayName());
		int dogIndex = from.indexOf("@");
		if (from.indexOf("sip:") == 0 && -1 != dogIndex)
			call.caller = from.substring(4,dogIndex);
		else
			call.caller = from;
		
		String to = toHeader.getAddress().getURI().toString();
		String calleeVisibleName = toHeader.getAddress().getDisplayName();
		// The callee display name falls back to the whole To address string, while the caller
		// display name is stored even when null.
		if (calleeVisibleName == null)
			calleeVisibleName = toHeader.getAddress().toString();
		call.setCalleeVisibleName(calleeVisibleName);
		dogIndex = to.indexOf("@");
		if (to.indexOf("sip:") == 0 && -1 != dogIndex)
			call.callee = to.substring(4,dogIndex);
		else
			call.callee = to;
	}
	
    /**
     * Maps the call's current state to the matching rtmpClient callback. States outside these
     * seven produce no callback. A null msgObj is replaced by an empty one so each callback gets a
     * non-null message.
     */
    void notifyCallState(SipMessageObject msgObj){
    	log.info("notifyCall: "+call.getState());
    	
    	if(msgObj == null){
    		msgObj = new SipMessageObject();
    	}
		if(call.getState().equals(SoftphoneCallState.RING)){
			call.rtmpClient.ring(call, msgObj);
		}
		if(call.getState().equals(SoftphoneCallState.RINGING)){
			call.rtmpClient.ringing(call, msgObj);
		}
		if(call.getState().equals(SoftphoneCallState.SESSION_PROGRESS))
		{
			call.rtmpClient.sessionProgress(call,msgObj);
		}
		if(call.getState().equals(SoftphoneCallState.TALK)){
			call.rtmpClient.talk(call,msgObj);
		}
		if(call.getState().equals(SoftphoneCallState.HOLD)){
			call.rtmpClient.notifyHold(call,msgObj);
		}
		if(call.getState().equals(SoftphoneCallState.BUSY)){
			call.rtmpClient.busy(call, msgObj);
		}
		if(call.getState().equals(SoftphoneCallState.FINISH)){
			call.rtmpClient.finish(call, msgObj);
		}
	}

	void notifyRequest(RequestEvent requestEvent2)
	{
		call.rtmpClient.notifyRequest(requestEvent2);
	}


	/**
	 * Only the first call does the teardown, under the call's monitor. A later call only logs.
	 */
	public void terminate() 
	{
		log.info("terminate: sipCall.id="+call.getId());
		
		synchronized (call) {
			if(!call.terminated)
			{
				// Outbound calls skip stopping media and the FINISH notification here, but they
				// are still marked terminated and deregistered.
				if(!(call instanceof OutboundSipCall))
				{
					call.mediaSession.stop();
					call.setState(SoftphoneCallState.FINISH);
					notifyCallState((SipMessageObject)null);
				}
				call.terminated = true;
				call.sipUserAgent.getCallRegistry().removeCall(call.getId());
				call.sipUserAgent.onCallTerminated();
			}
			else
			{
				log.info("terminate: call already terminated sipCall.id="+call.getId());
			}
		}
		
		// Runs on every call, including repeat ones and outside the call monitor, so a thread
		// waiting in terminateOnCancel is woken after any terminate. With no waiter the notify has
		// no effect.
		synchronized (lock){
			log.info("Teriminate notify");
			lock.notify();
		}
	}
	
	/**
	 * Waits up to 500 ms for another thread's terminate to signal, then terminates anyway. Because
	 * terminate is idempotent, this second call only logs when the other one already finished.
	 */
	public void terminateOnCancel(){
		log.info("Terminate CANCEL");
		try{
			synchronized (lock){
				lock.wait(500);
			}
		}
		catch(InterruptedException e){
			log.info("interrupted");
		}
		this.terminate();
	}


	/**
	 * Sets local directions as the mirror of the remote SDP and reports hold to the client. The
	 * hold flag is true for remote recvonly or inactive, and false for sendonly or sendrecv. An
	 * unrecognised or null remote audio state keeps sdpStateAudio and sends no callback.
	 */
	protected void updateHoldState()
	{
		SdpState newSdpStateAudio=call.sdpStateAudio;
		SdpState newSdpStateVideo=null;
		
		if (SdpState.sendonly.equals(this.call.mediaSession.remoteAudioState))
		{
			newSdpStateAudio = SdpState.recvonly;
			this.call.rtmpClient.callbackHold(call,false);
		}
		else if (SdpState.recvonly.equals(this.call.mediaSession.remoteAudioState))
		{
			newSdpStateAudio = SdpState.sendonly;
			this.call.rtmpClient.callbackHold(call,true);
		}
		else if (SdpState.sendrecv.equals(this.call.mediaSession.remoteAudioState))
		{
			newSdpStateAudio = SdpState.sendrecv;
			call.rtmpClient.callbackHold(call,false);
		}
		else if (SdpState.inactive.equals(this.call.mediaSession.remoteAudioState))
		{
			newSdpStateAudio = SdpState.inactive;
			call.rtmpClient.callbackHold(call,true);
		}
		

		if (SdpState.sendonly.equals(this.call.mediaSession.remoteVideoState))
			newSdpStateVideo = SdpState.recvonly;
		else if (SdpState.recvonly.equals(this.call.mediaSession.remoteVideoState))
			newSdpStateVideo = SdpState.sendonly;
		else if (SdpState.inactive.equals(this.call.mediaSession.remoteVideoState))
			newSdpStateVideo = SdpState.inactive;
		else if (SdpState.sendrecv.equals(this.call.mediaSession.remoteVideoState))
			newSdpStateVideo = SdpState.sendrecv;	
		this.call.sdpStateAudio=newSdpStateAudio;
		// Video direction is overwritten only when the remote video state is one of the four known
		// values.
		if(newSdpStateVideo != null)
			this.call.sdpStateVideo=newSdpStateVideo;
	}	
}
