/*
 * Runs a SIP user agent on one JAIN SIP stack that the whole process shares. A static initializer
 * reads the port range and thread pool size from Config, fills a shared pool of local ports,
 * builds the single SipStackImpl and creates the ProviderRegistry. Each instance takes a port from
 * the pool and opens UDP and TCP listening points on the local IP at that port. It then creates a
 * provider, records itself in the registry and attaches the registry as the provider's listener.
 * REGISTER, INVITE, INFO, raw and de-registration requests go out through client transactions on
 * that provider, drawing on one per-instance CSeq counter and lazily cached headers. shutdown
 * returns the port to the pool and takes down the provider binding and listening points.
 */
package com.norvanix.sip;

import com.norvanix.util.SipMessageFormatter;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.rtmp.RtmpClientConfig;
import com.norvanix.sdk.sip.NorvanixRouter;
import com.norvanix.sdk.sip.request_params.InfoParams;
import com.norvanix.sdk.sip.request_params.InviteParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.subscription.SubscribeException;
import com.norvanix.sip.subscription.SubscriptionManager;
import com.norvanix.sip.exception.SipSoftphoneException;
import com.norvanix.sip.call.CallInterface;
import com.norvanix.sip.call.CallRegistry;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.simple.InstantMessageSupport;
import com.norvanix.sip.simple.SimpleRequestHandler;

import gov.nist.javax.sip.SipProviderImpl;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.header.ims.PAssociatedURI;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.URI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ServerHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipUserAgent implements SipAgent {

	private static Logger logger = LoggerFactory.getLogger("_" + SipUserAgent.class.getName());
	private Config config;
	/**
	 * Created once in the static block and shared by every instance; it stays null if the stack
	 * constructor throws PeerUnavailableException.
	 */
	private static SipStackImpl sipStack;

	SipProvider provider;
	private SipFactoryHelper sipHelper;
	IRtmpClient rtmpClient;

	/**
	 * Raised once per successful initialize and lowered by shutdown; it is only read back for
	 * logging.
	 */
	public static int instanceCount=0;
	/**
	 * Static and shared: every agent's provider is put here, and the same object is added as the
	 * SIP listener on each provider.
	 */
	public static ProviderRegistry providerRegistry;

	/**
	 * Holds the last REGISTER or de-registration actually sent; unregister clones it, so register
	 * must have succeeded before unregister is called.
	 */
	private Request lastRequest;
	/**
	 * nextCSeq increments before returning, so the first request of an agent carries CSeq 2, the
	 * next one 3, and so on.
	 */
	private long cseq = 1L;
	private UserAgentHeader userAgentHeader;
	AccountManager accountManager;
	private AuthenticationHelper authHelper;
	/**
	 * Written through setRegistered and cleared by unregister; volatile so a read from another
	 * thread sees the latest write.
	 */
	private volatile boolean registered = false;
	/**
	 * Cleared by initialize and set by shutdown or by a sent de-registration; unregister returns
	 * at once while it is true.
	 */
	private boolean closed = false;
	private ListeningPoint udpListeningPoint;
	private ListeningPoint tcpListeningPoint;
	private CallRegistry callRegistry;
	private ContactHeader contactHeader;
	private InstantMessageSupport instantMessageSupport;
	/**
	 * Filled from port_from to port_to inclusive: for example 5070 to 5072 gives [5070, 5071,
	 * 5072]. allocatePort takes from the head and freePort appends at the tail, so a returned port
	 * is handed out again only after the others.
	 */
	private static List<Integer> availablePorts = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Stays 1 when sip_thread_pool_size is missing or not a number, because the parse below
	 * catches any exception.
	 */
	private static int threadPoolSize = 1;
	private SimpleRequestHandler requestHandler;
	private SubscriptionManager subscriptionManager;
	

	/**
	 * Created lazily once, so every REGISTER from this agent carries the same Call-ID.
	 */
	private CallIdHeader callIdHeader;

	static {

		// Integer.parseInt throws NumberFormatException on a missing or malformed value, and
		// inside a static initializer that leaves the class unable to load.
		int portFrom = Integer.parseInt(Config.getInstance().getProperty("port_from"));
		int portTo = Integer.parseInt(Config.getInstance().getProperty("port_to"));
		// The range is inclusive; when port_from is greater than port_to the pool stays empty and
		// every allocatePort call fails with PortsBusyException.
		for (int i = portFrom; i <= portTo; i++) {
			availablePorts.add(i);
		}
		try {
			threadPoolSize = Integer.parseInt(Config.getInstance().getProperty("sip_thread_pool_size"));
		} catch (Exception e) {
			threadPoolSize = 1;
		}

		// Runs last because initSipStack reads threadPoolSize, which has to be set first.
		initSipStack();
	}

	/**
	 * Builds the stack properties: the stack name from user_agent, an optional outbound proxy,
	 * NorvanixRouter as the router and the thread pool size. If construction fails it only logs
	 * the error, and providerRegistry is still created.
	 */
	private static void initSipStack() {
		logger.info("SIP stack initializing...");

		String outbound_proxy = Config.getInstance().getProperty("outbound_proxy");

		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", Config.getInstance().getProperty("user_agent"));
		if(outbound_proxy != null && outbound_proxy.length() != 0) {
			String obPort = Config.getInstance().getProperty("outbound_port");
			// An empty or absent outbound_port falls back to 5060, so a proxy value P becomes
			// "P:5060".
			if(obPort == null || "".equals(obPort)) { obPort = Integer.toString(5060); }
			properties.setProperty("javax.sip.OUTBOUND_PROXY", outbound_proxy + ":" + obPort);
		}
		properties.setProperty("javax.sip.ROUTER_PATH",NorvanixRouter.class.getName());
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", threadPoolSize+"");
		

		try {
			sipStack = new SipStackImpl(properties);
			logger.info("SIP stack has been initialized with such properties: " + Config.getInstance().getProperty("user_agent") + " outbound proxy: " + outbound_proxy + " THREAD_POOL_SIZE: " + threadPoolSize);
		} catch (PeerUnavailableException e) {
			logger.error("Can not create SipStack",e);
		}

		providerRegistry = new ProviderRegistry();

	}
	
	/**
	 * Leaves every field null and never runs initialize, so no port, provider or listening point
	 * exists for such an instance.
	 */
	public SipUserAgent(){
		
	}

	/**
	 * The helpers, account manager, request handler and subscription manager are created before
	 * initialize because initialize uses accountManager and sipHelper. If initialize throws,
	 * shutdown releases whatever was already acquired, and the original exception is then
	 * rethrown.
	 */
	public SipUserAgent(IRtmpClient rtmpClient,CallRegistry callRegistry) throws Exception {
		this.config = Config.getInstance();
		this.sipHelper = new SipFactoryHelper(rtmpClient.getRtmpClientConfig());
		this.rtmpClient = rtmpClient;
		this.callRegistry = callRegistry;
		this.accountManager = new SipAccountManager(rtmpClient.getRtmpClientConfig());
		this.requestHandler = new SimpleRequestHandler(this);
		subscriptionManager = new SubscriptionManager(this);

		try {
			initialize(rtmpClient.getRtmpClientConfig());
		} catch (Exception e) {
			shutdown();

			throw e;
		}

	}
	
	public SubscriptionManager getSubscriptionManager() {
		return subscriptionManager;
	}
	
	public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
		this.subscriptionManager = subscriptionManager;
	}
	
	public Request getLastRequest(){
		return lastRequest;
	}
	

	/**
	 * Built once and then reused for OK responses and INVITEs alike.
	 */
	public ContactHeader getContactHeader() throws ParseException {
		if (contactHeader == null) {
			contactHeader = sipHelper.createContactHeader();
		}
		return contactHeader;
	}

	/**
	 * Removes the head of the pool while holding the list's own lock, the same lock the
	 * synchronized wrapper uses. An empty pool makes remove(0) throw IndexOutOfBoundsException,
	 * which becomes PortsBusyException.
	 */
	private int allocatePort() throws PortsBusyException{
		int result;
		try {
			synchronized (availablePorts) {
				result = availablePorts.remove(0);
			}
		} catch (IndexOutOfBoundsException e) {
			throw new PortsBusyException("All local sip ports are busy");
		}
		logger.debug("getSipPort: " + result);
		return result;
	}

	private void freePort(int port) {
		logger.info("free port: " + port);
		// A port of zero or below is ignored, so releasing the zeroed port of an agent that was
		// already shut down adds nothing to the pool.
		if (port > 0) {
			synchronized (availablePorts) {
				availablePorts.add(port);
			}
		}
	}


	/**
	 * Takes a port first; if none is free, the RTMP client is told "SIP_PORTS_BUSY" before the
	 * exception is rethrown. The UDP and TCP listening points share the allocated port on the
	 * local IP. The provider is recorded in the registry before the registry is added as its
	 * listener.
	 */
	private void initialize(RtmpClientConfig clientConfig) throws Exception {
		closed = false;
		try {
			clientConfig.setLocalPort(allocatePort());
		} catch (PortsBusyException ex) {
			rtmpClient.fail("SIP_PORTS_BUSY", null);
			throw ex;
		}

		this.authHelper = sipStack.getAuthenticationHelper(accountManager, sipHelper.getHeaderFactory());
			udpListeningPoint = sipStack.createListeningPoint(SoftphoneFactory.getLocalIp().getHostAddress(), clientConfig.getLocalPort(), "UDP");
			tcpListeningPoint = sipStack.createListeningPoint(SoftphoneFactory.getLocalIp().getHostAddress(), clientConfig.getLocalPort(), "TCP");

		// The provider is created on the UDP point, and then both points are added to it, so it
		// can send and receive over either transport.
		provider = sipStack.createSipProvider(udpListeningPoint);
		provider.addListeningPoint(udpListeningPoint);
		provider.addListeningPoint(tcpListeningPoint);
		providerRegistry.put(provider, this);
		
		provider.addSipListener(providerRegistry);
		instanceCount++;
		
		this.instantMessageSupport = new InstantMessageSupport(this);
		logger.info("init instance count: " + instanceCount);

	}

	@Override
	public int getActiveCallCount() {
		// Counts through the static registry that every agent shares, not through this agent's
		// callRegistry.
		return providerRegistry.getAllCalls().size();
	}

	public void auditStack() {
		String auditStack = sipStack.auditStack(providerRegistry.getAllCalls(), 10000, 50000);
		logger.info("Audit results:\n"+ auditStack);
	}

	/**
	 * Built once from the single product token in user_agent and then cached.
	 */
	public UserAgentHeader getUserAgentHeader() throws ParseException {
		if (userAgentHeader == null) {
			Vector<String> productTokens = new Vector<String>();
			productTokens.add(config.getProperty("user_agent"));

			userAgentHeader = sipHelper.createUserAgentHeader(productTokens);
		}

		return userAgentHeader;
	}

	/**
	 * Unlike the User-Agent header, a new Server header is built on every call.
	 */
	public ServerHeader createServerHeader() throws ParseException {
		return sipHelper.getHeaderFactory().createServerHeader(Collections.singletonList(config.getProperty("user_agent")));
	}

	/**
	 * A call of this agent has ended and left its registry.
	 */
	public void onCallTerminated() {
		logger.info("call terminated, calls left: " + callRegistry.getIds().size());
	}

	/**
	 * Takes the requests that belong to no call.
	 */
	public SimpleRequestHandler getSipListener() {
		return requestHandler;
	}

	public ReferToHeader createReferToHeader(String destination) throws ParseException {
		return sipHelper.createReferToHeader(destination);
	}

	public void addUserAgentHeader(Request request) throws ParseException {
		request.setHeader(getUserAgentHeader());
	}

	public Response createOkResponse(RequestEvent event) throws ParseException {
		// The OK response carries the cached User-Agent header, and then the cached Contact header
		// is set on it.
		Response response = sipHelper.createOkResponse(event, getUserAgentHeader());
		response.setHeader(getContactHeader());
		return response;
	}

	/**
	 * One counter serves REGISTER, INVITE, de-registration, challenge resends and out-of-dialog
	 * raw requests, so each of them gets a number above the last one.
	 */
	public long nextCSeq() {
		cseq++;
		logger.debug("getNextCSeqValue: " + cseq);
		return cseq;
	}

	public List<ViaHeader> getViaHeaders() throws ParseException, InvalidArgumentException{
		List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();

		// A single Via made from the external address, the client config's local port (the
		// allocated one) and a freshly generated tag.
		viaHeaders.add(sipHelper.createViaHeader(SoftphoneFactory.getExternalInetAddress().getHostAddress(), rtmpClient.getRtmpClientConfig().getLocalPort(), Utils.getInstance().generateTag()));

		return viaHeaders;
	}

	public ViaHeader createViaHeader() throws Exception
	{
		return sipHelper.createViaHeader(SoftphoneFactory.getExternalInetAddress().getHostAddress(), rtmpClient.getRtmpClientConfig().getLocalPort(), Utils.getInstance().generateTag());
	}
	
	/**
	 * Serves both a normal close and the undo of a failed initialize. Call clearing failures are
	 * only logged, the port goes back to the pool, the registry entry and listener are removed,
	 * both listening points are deleted, and instant messaging support is closed last.
	 */
	@Override
	public void shutdown() {
		
		logger.info("shutdown");
		
		try {
			callRegistry.clearCalls();
		} catch (SoftphoneCallException e) {
			logger.error("Can not clear calls collection",e);
		}
		
		freePort(rtmpClient.getRtmpClientConfig().getLocalPort());
		// The port is back in the pool, so a second shutdown must not give it back again.
		rtmpClient.getRtmpClientConfig().setLocalPort(0);
		providerRegistry.remove(provider);
		if (provider != null) {
			provider.removeSipListener(providerRegistry);
		}
		if (sipStack != null) {
			try {
				if (null != udpListeningPoint) {
					sipStack.deleteListeningPoint(udpListeningPoint);
				}
				if (null != tcpListeningPoint) {
					sipStack.deleteListeningPoint(tcpListeningPoint);
				}
			} catch (ObjectInUseException e) {
				logger.error("Can not delete listening point! " + udpListeningPoint.getIPAddress() + ":" + udpListeningPoint.getPort(), e);
			}
		}
		
		closed = true;
		
		
		// The guard keeps the counter from going below zero when shutdown runs more than once.
		if(instanceCount>0) {
			instanceCount--;
			logger.info("shutdown instance count: " + instanceCount);
		}
		
		if(null != instantMessageSupport){
			try {
				instantMessageSupport.close();
			} catch (IOException e) {
				logger.error("Can not close instantMessageSupport",e);
			}
		}

	}

	/**
	 * The bidirectional flag chooses only the video state (true gives sendrecv, false gives
	 * recvonly); audio is always sendrecv and no content state is passed on.
	 */
	@Override
	@Deprecated
	public ISoftphoneCall invite(String caller, String callee, String visibleName, Boolean bidirectional, Map<String, String> headers) throws SipSoftphoneException, LicenseRestictionException {
		SdpState state;
		if (bidirectional) {
			state = SdpState.sendrecv;
		} else {
			state = SdpState.recvonly;
		}
		return invite(caller, callee, visibleName, SdpState.sendrecv, state, null, headers);
	}
	
	/**
	 * Builds an INVITE with a new Call-ID and CSeq and the cached Contact, User-Agent and Via
	 * headers, then appends any extra headers. It creates a SipCall keyed by the Call-ID, adds SDP
	 * or an empty body, and sends the request on a new client transaction. SipSoftphoneException
	 * and LicenseRestictionException pass through unchanged; any other exception is wrapped as
	 * "Unknown error".
	 */
	@Override
	public ISoftphoneCall invite(String caller, String callee, String visibleName, SdpState soundState, SdpState videoState, SdpState content, Map<String, String> headers) throws SipSoftphoneException, LicenseRestictionException {

		SipCall t_call = null;
		try {
			// The value with spaces removed is used only for the sip-URI check.
			String strippedCallee = stripSpaces(callee.trim());
			
			boolean sip_uri = sipHelper.isSipUri(strippedCallee);

			InviteParams inviteParams = new InviteParams();
			inviteParams.setCallee(callee);
			// A null caller or visible name falls back to the login or visible name in the client
			// config.
			inviteParams.setCaller((caller != null) ? caller : rtmpClient.getRtmpClientConfig().getLogin());
			inviteParams.setDisplayName((visibleName != null) ? visibleName : rtmpClient.getRtmpClientConfig().getVisibleName());
			inviteParams.setSdpStateM(content);
			inviteParams.setCseq(nextCSeq());
			inviteParams.setCallIdHeader(provider.getNewCallId());
			try {
				inviteParams.setContactHeader(getContactHeader());
			} catch (ParseException e1) {
				throw new SipSoftphoneException("Can not set contact header", e1);
			}
			inviteParams.setListeningPort(provider.getListeningPoint("UDP").getPort());
			inviteParams.setSipUri(sip_uri);
			try {
				inviteParams.setUserAgentHeader(getUserAgentHeader());
			} catch (ParseException e1) {
				throw new SipSoftphoneException("Can not set UserAgentHeader", e1);
			}
			try {
				sipHelper.createViaHeader(SoftphoneFactory.getExternalInetAddress().getHostAddress(), provider.getListeningPoint("UDP").getPort(), null);
			} catch (Exception e1) {
				throw new SipSoftphoneException("Can not create via header", e1);
			}
			inviteParams.setVia(getViaHeaders());
			Request inviteRequest;
			try {
				inviteRequest = sipHelper.createInviteRequest(inviteParams);
			} catch (Exception e) {
				throw new SipSoftphoneException("Can not create INVITE REQUEST", e);
			}

			logger.info("INVITE createInviteRequest:\n" + inviteRequest);
			if (headers != null) {
				// Each extra header is parsed by the header factory from its name and value and
				// appended with addHeader after the request is built.
				for (Map.Entry<String, String> header : headers.entrySet()) {
					inviteRequest.addHeader(sipHelper.getHeaderFactory().createHeader(header.getKey(), header.getValue()));
				}
			}

			try {
				t_call = new SipCall(((CallID)(inviteRequest.getHeader(CallID.NAME))).getCallId(), this, soundState, videoState, content);
				t_call.setIncomming(false);
				// A callee such as "sip:1001@host" has "@" at index 8, so the substring from 4 to
				// 8 gives "1001". A value that lacks a leading "sip:" or an "@" is stored as
				// given.
				int index = callee.indexOf("@");
				if ((callee.indexOf("sip:") == 0) && (-1 != (index))) {
					t_call.setCallee(callee.substring("sip:".length(), index));
				} else {
					t_call.setCallee(callee);
				}
				t_call.setCalleeVisibleName(callee);
				if (caller != null) {
					index = caller.indexOf("@");
					if ((caller.indexOf("sip:") == 0) && (-1 != (index))) {
						t_call.setCaller(caller.substring("sip:".length(), index));
					} else {
						t_call.setCaller(caller);
					}
				} else {
					t_call.setCaller(rtmpClient.getRtmpClientConfig().getLogin());
				}
				t_call.setCallerVisibleName((visibleName != null) ? visibleName : rtmpClient.getRtmpClientConfig().getVisibleName());
			} catch (LicenseRestictionException e) {
				throw e;
			} catch (Exception e){
				throw new SipSoftphoneException("Can not create sipCall", e);
			}

			try {
				// With delayed_offer on and no content state, the INVITE goes out with
				// Content-Length 0 and no SDP; in every other case SipCall writes the SDP into the
				// request.
				if ((Config.getInstance().getBooleanProperty("delayed_offer")) && (null == content)) {
					ContentLengthHeader contentLengthHeader = sipHelper.getHeaderFactory().createContentLengthHeader(0);
					inviteRequest.setHeader(contentLengthHeader);
				} else {
					t_call.setContent(inviteRequest, true);
				}
			} catch (Exception e) {
				throw new SipSoftphoneException("Can not set content SDP", e);
			}
			logger.info("INVITE request before transaction creation:\n" + inviteRequest);

			ClientTransaction ctx;
			try {
				ctx = provider.getNewClientTransaction(inviteRequest);
			}
			catch (TransactionUnavailableException e) {
				throw new SipSoftphoneException("Can not create client transaction for INVITE REQUEST", e);
			}
			// The dialog is taken from the transaction and stored on the call before sending, so
			// the call already holds it when responses arrive.
			t_call.setDialog(ctx.getDialog());

			logger.info(SipMessageFormatter.format(inviteRequest, true));

			try {
				ctx.sendRequest();
			} catch (SipException e) {
				throw new SipSoftphoneException("Can not send INVITE request", e);
			}
		} catch (SipSoftphoneException e) {
			throw e;
		} catch (LicenseRestictionException e) {
			throw e;
		} catch (Exception e) {
			throw new SipSoftphoneException("Unknown error", e);
		}
		// Reached only after the INVITE was sent, because every earlier failure throws first.
		rtmpClient.streamStart(t_call.getId());
		return t_call;
	}
	
	/**
	 * Sends a REGISTER with the agent's fixed Call-ID and the next CSeq on a new client
	 * transaction. lastRequest is stored only after a successful send, so unregister always clones
	 * a request that actually went out.
	 */
	@Override
	public void register() throws SipSoftphoneException {
		logger.info("register");

		Request request;
		try {
			request = createRegisterRequest();
		} catch (Exception e) {
			throw new SipSoftphoneException("Can not create REGISTER message", e);
		}

		ClientTransaction ctx;
		try {
			ctx = provider.getNewClientTransaction(request);
		}
		catch (TransactionUnavailableException e) {
			throw new SipSoftphoneException("Can not create client transaction for REGISTER REQUEST", e);
		}

		logger.info(SipMessageFormatter.format(request, true));
		try {
			ctx.sendRequest();
		} catch (SipException e) {
			throw new SipSoftphoneException("Can not send REGISTER request", e);
		}

		lastRequest = request;

	}

	/**
	 * Skipped when the agent is closed or the config does not require registration. Otherwise it
	 * clears the calls and resends a clone of the last REGISTER with expiry 0 and a new CSeq. It
	 * then marks the agent unregistered and closed, so a second call does nothing.
	 */
	@Override
	public void unregister() throws SipSoftphoneException {
		logger.info("unregister");

		if (closed || (!rtmpClient.getRtmpClientConfig().isRegRequired()))
		{
			return;
		}

		try {
			callRegistry.clearCalls();
		} catch (SoftphoneCallException e) {
			throw new SipSoftphoneException("Can not clear calls", e);
		}

		Request request = (Request) lastRequest.clone();
		try {
			// Both the Expires header and the Contact's expires parameter are set to 0 to ask for
			// removal of the binding.
			request.getExpires().setExpires(0);
			request.setHeader(sipHelper.createCSeqHeader(nextCSeq(), "REGISTER"));
			((ContactHeader)request.getHeader("Contact")).setExpires(0);
		} catch (Exception e1) {
			throw new SipSoftphoneException("Can not set expires or cseq header in unregister REQUEST", e1);
		}
		ViaHeader via = (ViaHeader)request.getHeader("Via");
		if(via != null) {
			// The clone still carries the previous transaction's branch; removing it lets the new
			// client transaction set a fresh one.
			via.removeParameter("branch");
		}

		// AuthenticationHelper adds credentials cached from earlier challenges, which spares
		// another round trip for the de-registration.
		authHelper.setAuthenticationHeaders(request);

		try {
			ClientTransaction ctx = provider.getNewClientTransaction(request);
			
			ctx.sendRequest();
		} catch (Exception e) {
			throw new SipSoftphoneException("Can not send unregister REQUEST", e);
		}
		logger.info(SipMessageFormatter.format(request, true));

		registered = false;
		lastRequest = request;
		closed = true;
	}

	/**
	 * AuthenticationHelper resends the challenged request with credentials on a new transaction,
	 * and 3600 is passed as its credential cache time. The resent request carries a CSeq one
	 * higher, so for REGISTER the counter is advanced to match: sent with 2, resent with 3,
	 * counter now 3, next REGISTER gets 4.
	 */
	public void handleAuthChallenge(ResponseEvent event) throws SipSoftphoneException{
		ClientTransaction ctx;
		try {
			ctx = authHelper.handleChallenge(event.getResponse(), event.getClientTransaction(), provider, 3600);
		} catch (SipException e) {
			throw new SipSoftphoneException("Can not create authentication transaction", e);
		}
		if(ctx.getRequest().getMethod().equals(Request.REGISTER)) {
			nextCSeq();
		}

		logger.info(SipMessageFormatter.format(ctx.getRequest(), true));
		try {
			ctx.sendRequest();
		} catch (SipException e) {
			throw new SipSoftphoneException("Can not send authentication transaction", e);
		}	  
	}




	public SipProvider getSipProvider() {
		return provider;
	}

	@Override
	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean val) {
		registered = val;
	}


	/**
	 * Removes only plain spaces, not tabs or other whitespace: "1 00 1" becomes "1001", and an
	 * empty string gives an empty string.
	 */
	private String stripSpaces(String phone) {
		String result = "";
		for (int i = 0; i < phone.length(); i++) {
			char c;

			if ((c = phone.charAt(i)) != ' ') {
				result = result + c;
			}
		}
		return result;
	}

	private Request createRegisterRequest() throws ParseException, InvalidArgumentException {
		// The two null arguments are passed straight through to the helper.
		return sipHelper.createRegisterRequest(getViaHeaders(), getCallIdHeader(), nextCSeq(), null, null);
	}

	/**
	 * Needs provider to be set, so it only works after initialize; refreshes and challenge resends
	 * then share one Call-ID.
	 */
	private CallIdHeader getCallIdHeader() {
		if (callIdHeader == null) {
			callIdHeader = provider.getNewCallId();
		}

		return callIdHeader;
	}

	
	public void setAuthenticationHeaders(Request request) {
		authHelper.setAuthenticationHeaders(request);
	}

	@Override
	public CallInterface getCall(String id) {
		return callRegistry.getCall(id);
	}

	@Override
	public CallRegistry getCallRegistry() {
		return this.callRegistry;
	}

	/**
	 * Same value as the allocated local port, since both listening points were opened on it.
	 */
	public int getPort2()
	{
		return udpListeningPoint.getPort();
	}

	public boolean isClosed()
	{
		return closed;
	}

	@Override
	public IRtmpClient getRtmpClient() {
		return rtmpClient;
	}

	public SipFactoryHelper getSipFactoryHelper() {
		return sipHelper;
	}

	@Override
	public void sendMessage(InstantMessage instantMessage) throws SipSoftphoneException {
		this.instantMessageSupport.sendMessage(instantMessage);
	}
	
	public InstantMessageSupport getInstantMessageSupport(){
		return instantMessageSupport;
	}
	
	public void setSipHelper(SipFactoryHelper sipHelper) {
		this.sipHelper = sipHelper;
	}

	public ListeningPoint getListeningPoint() {
		return udpListeningPoint;
	}		
	
	/**
	 * Replaces only the UDP field, and shutdown deletes whatever point this field then holds.
	 */
	public void setListeningPoint(ListeningPoint lp){
		udpListeningPoint = lp;
	}
	
	/**
	 * Set from outside through setAssociatedUris; getTelUri and getSipUri search it.
	 */
	private List<PAssociatedURI> associatedUris;
	
	public List<PAssociatedURI> getAssociatedUris() {
		return associatedUris;
	}
	
	public void setAssociatedUris(
			List<PAssociatedURI> associatedUris) {
		this.associatedUris = associatedUris;
	}
	
	public URI getTelUri() {
		return findUri("tel");
	}
	
	public URI getSipUri() {
		return findUri("sip");
	}

	/**
	 * Returns the first associated URI whose scheme matches exactly (a case-sensitive equals), or
	 * null when none matches.
	 */
	private URI findUri(String uriString) {
		for (PAssociatedURI uri : associatedUris) {
			if (uri.getAssociatedURI().getScheme().equals(uriString)) {
				return uri.getAssociatedURI();
			}
		}
		return null;
	}
	
	@Override
	public void subscribe(SubscribeParams subscribeParams)throws SipSoftphoneException {
		try {
			subscriptionManager.subscribe(subscribeParams);
		} catch (SubscribeException e) {
			throw new SipSoftphoneException("Can not subscribe", e);
		}
	}
	
	/**
	 * Parses raw request text and looks up a call by its Call-ID. For a call that is not new and
	 * has a dialog, the routing headers are taken from a request the dialog builds and it is sent
	 * through the dialog. For a new call it gets this agent's Via, a new Call-ID, the next CSeq
	 * and Max-Forwards 70. In both cases it gets the User-Agent header and is completed by the
	 * helper.
	 */
	@Override
	public void sendRawRequest(String rawRequest) throws SipSoftphoneException {
		logger.info("Send raw request: " + rawRequest);
		Request request = null;
		try{
			request = sipHelper.getMessageFactory().createRequest(rawRequest);	
		}catch(Exception e){
			throw new SipSoftphoneException("Can not parse request: "+rawRequest,e);
		}		
		logger.info("Parsed from raw: " + request);
		Dialog dialog = null;
		try{
			CallIdHeader id = (CallIdHeader)request.getHeader(CallIdHeader.NAME);
			String callId = id.getCallId();
			SipCall call = (SipCall)this.getCall(callId);
			
			if(!call.isNew()){
				dialog = call.getDialog();
			    if(dialog != null) {
			      logger.info("Dialog is not null: " + dialog);
			      // The dialog-built request supplies only the Request-URI, From, To, Via, Call-ID
			      // and Max-Forwards; the raw request keeps its body and every other header.
			      Request newRequest = dialog.createRequest(request.getMethod());
			      request.setRequestURI(newRequest.getRequestURI());
			      request.setHeader(newRequest.getHeader(FromHeader.NAME));
			      request.setHeader(newRequest.getHeader(ToHeader.NAME));
			      request.setHeader(newRequest.getHeader(ViaHeader.NAME));
			      request.setHeader(newRequest.getHeader(CallIdHeader.NAME));
			      request.setHeader(newRequest.getHeader(MaxForwardsHeader.NAME));
			    }

				
			}else{
				logger.info("Request out of dialog");

				sipHelper.prepareMessage(request);
				
				// Any Via from the raw text is replaced by this agent's single Via.
				request.removeHeader(ViaHeader.NAME);
				request.addHeader(getViaHeaders().get(0));
				request.setHeader(getSipProvider().getNewCallId());

				request.setHeader(sipHelper.createCSeqHeader(nextCSeq(),request.getMethod()));
				sipHelper.setMaxForwards(request, 70);
			    
			}
			request.setHeader(getUserAgentHeader());
			sipHelper.completeRequest(request);
			logger.info("Raw request ready: " + request);
		}catch(Exception e){
			throw new SipSoftphoneException("Server could not change raw request headers",e);
		}
		
		try{
			ClientTransaction ctx = getSipProvider().getNewClientTransaction(request);
			// When a dialog was found, the request is sent through it; otherwise the transaction
			// sends it by itself.
			if(dialog != null) {
				dialog.sendRequest(ctx);
			}
			else {
				ctx.sendRequest();
			}
		}catch(Exception e){
			throw new SipSoftphoneException("Could not send raw request",e);
		}
	}
	
	/**
	 * Works only for a call that is not new: it builds INFO from the call's dialog, sets the given
	 * content type and body, and sends it on a new transaction from the provider of the call's
	 * agent through that dialog.
	 */
	@Override
	public void sendInfo(InfoParams infoParams) throws SipSoftphoneException {
		logger.info("sendInfo: " + infoParams);
		String callId = infoParams.getCallId();
		SipCall call = (SipCall)this.getCall(callId);
		
		if(call.isNew()){
			throw new SipSoftphoneException("No suh calls: "+callId);
		}else{			
			Request request = null;
			try{
				request = call.getDialog().createRequest("INFO");
				sipHelper.setContent(request, infoParams.getContentType(), infoParams.getBody());
				// Content-Length counts UTF-8 bytes, not characters: a body "héllo" has 5
				// characters but a length of 6.
				sipHelper.setContentLength(request, infoParams.getBody().getBytes("UTF-8").length);
			}catch(Exception e){
				throw new SipSoftphoneException("Can not crete INFO request withing the dialog: "+call.getDialog(),e);
			}
			
			logger.info("Request ready: " + request);
			try{
				ClientTransaction ctx = call.getSipUserAgent().getSipProvider().getNewClientTransaction(request);
				call.getDialog().sendRequest(ctx);
			}catch(Exception e){
				throw new SipSoftphoneException("Can not send INFO requst withing the dialog: "+call.getDialog(),e);
			}
			logger.info("Request sent");
			
		}

	}

}
