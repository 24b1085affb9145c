/*
 * Builds outgoing SIP requests and responses for one softphone account, using JAIN-SIP factories
 * from the gov.nist implementation and the account settings held in the config. The register,
 * invite, message and subscribe builders each assemble Call-ID, CSeq, From, To, Via and
 * Max-Forwards, then add headers specific to their method. Bare user names become sip:user@domain
 * URIs through toSipUri, toCalleeUri or isSipUri, which tests whether the address factory can
 * parse a value. Contact headers point at the external address and the configured local port.
 * Package-level helpers overwrite From, Contact, Max-Forwards and Content-Length on messages built
 * elsewhere.
 */
package com.norvanix.sip;

import com.norvanix.sdk.rtmp.RtmpClientConfig;
import com.norvanix.sdk.sip.request_params.InviteParams;
import com.norvanix.sdk.sip.request_params.MessageParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.softphone.SoftphoneFactory;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.address.TelURLImpl;
import gov.nist.javax.sip.header.HeaderFactoryExt;
import gov.nist.javax.sip.header.Route;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipFactoryHelper {
    private static Logger log = LoggerFactory.getLogger(SipFactoryHelper.class);
    /**
     * SipFactory.getInstance returns the JVM-wide singleton, so the path name set in the
     * constructor applies to that shared instance.
     */
    private SipFactory sipFactory = SipFactory.getInstance();
    private HeaderFactory headerFactory;
    /**
     * Holds the same object as headerFactory, cast so P-Preferred-Identity headers can be built;
     * the cast relies on the factory coming from gov.nist.
     */
    private HeaderFactoryExt headerFactoryExt;
    private AddressFactory addressFactory;
    private MessageFactory messageFactory;
    /**
     * Supplies the domain, login, outbound proxy, proxy port and local port used in every URI
     * built here.
     */
    private RtmpClientConfig config;

    public HeaderFactory getHeaderFactory() {
        return headerFactory;
    }

    public MessageFactory getMessageFactory() {
        return messageFactory;
    }

    /**
     * The path name must be set before the factories are created so that they come from gov.nist,
     * which the cast to HeaderFactoryExt needs.
     */
    public SipFactoryHelper(RtmpClientConfig config) throws PeerUnavailableException {
        sipFactory.setPathName("gov.nist");
        headerFactory = sipFactory.createHeaderFactory();
        headerFactoryExt = (HeaderFactoryExt) headerFactory;
        addressFactory = sipFactory.createAddressFactory();
        messageFactory = sipFactory.createMessageFactory();
        this.config = config;
    }

    /**
     * The request URI is the bare domain with lr, and From and To are both login@domain; only From
     * gets a fresh tag. The caller supplies the Via list, Call-ID and cseq, so repeated
     * registrations can reuse one Call-ID with a rising CSeq.
     */
    public Request createRegisterRequest(List<ViaHeader> viaHeaders, CallIdHeader callIdHeader,
                                         long cseq, Float qValue, String contactParams)
            throws ParseException, InvalidArgumentException {

        // create request URI
        URI requestURI = addressFactory.createAddress("sip:" + config.getDomain() + ";lr").getURI();

        // create Addresses
        Address contactAddress = addressFactory.createAddress("sip:" + config.getLogin() + "@" + SoftphoneFactory.getExternalInetAddress().getHostAddress() + ":" + config.getLocalPort());

        // Seventy is the starting hop count used by every request builder here.
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);

        // Create CSeqHeader
        CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(cseq, Request.REGISTER);

        // create From Header
        SipURI fromAddress = addressFactory.createSipURI(config.getLogin(), config.getDomain());
        Address fromNameAddress = addressFactory.createAddress(fromAddress);

        SipURI toAddress = addressFactory.createSipURI(config.getLogin(), config.getDomain());
        Address toNameAddress = addressFactory.createAddress(toAddress);

        // create fromHeader
        FromHeader fromHeader = headerFactory.createFromHeader(fromNameAddress, Utils.getInstance().generateTag());

        // Create To Header
        ToHeader toHeader = headerFactory.createToHeader(toNameAddress, null);

        Request request = messageFactory.createRequest(requestURI, Request.REGISTER, callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwards);

        ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);

        // One hour, 60 * 60 = 3600 seconds, is written both as the Contact expires parameter and
        // as the Expires header.
        int expires = 60 * 60;
        contactHeader.setExpires(expires);

        // The whole string is added as a parameter name with no value, so it appears as a bare
        // flag on the Contact; null or empty adds nothing.
        if (contactParams != null && contactParams.length() != 0) {
            log.info("contactParams: {}", contactParams);
            contactHeader.setParameter(contactParams, null);
        }
        // A null qValue leaves the q parameter off the Contact.
        if (qValue!= null) {
            contactHeader.setQValue(qValue);
        }
        request.addHeader(contactHeader);

        // Create expires header
        ExpiresHeader expHeader = headerFactory.createExpiresHeader(expires);

        // Add expires to request
        request.addHeader(expHeader);

        return request;

    }

    public String toCalleeUri(String callee) {
        if (callee.indexOf("tel:") != -1) {
            return callee;
        }
        return "sip:" + callee + "@" + config.getDomain();
    }

    /**
     * Resolves callee and caller, builds the base INVITE, then adds the caller's Contact, a Route
     * through the outbound proxy, P-Preferred-Identity, and optionally the Accept set and
     * User-Agent.
     */
    public Request createInviteRequest(InviteParams params) throws ParseException, InvalidArgumentException {
        // create request URI
        String calleeUri = params.isSipUri() ? params.getCallee() : toCalleeUri(params.getCallee());
        URI requestURI = addressFactory.createURI(calleeUri);
        // A tel URI gets the configured domain as its phone-context, so it is tied to this
        // account's domain.
        if (requestURI instanceof TelURLImpl) {
            ((TelURLImpl) requestURI).setPhoneContext(config.getDomain());
        }
        // A null or empty caller falls back to the account login.
        String caller = (params.getCaller() == null || params.getCaller().length() == 0) ? config.getLogin() : params.getCaller();
        log.info("createInviteRequest caller=" + params.getCaller() + " callee=" + params.getCallee() +
                " displayName=" + params.getDisplayName());

        // The caller is wrapped only when it does not parse as a URI; the result must be a SIP
        // URI, because it is cast to SipURI below.
        String callerUri = !isSipUri(caller) ? "sip:" + caller + "@" + config.getDomain() : caller;
        // create From Header
        SipURI fromAddress = (SipURI) addressFactory.createURI(callerUri);
        Address fromNameAddress = addressFactory.createAddress(fromAddress);
        // With no display name, an empty one is set.
        fromNameAddress.setDisplayName(params.getDisplayName() == null ? "" : params.getDisplayName());
        // create fromHeader
        FromHeader fromHeader = headerFactory.createFromHeader(fromNameAddress, Utils.getInstance().generateTag());

        // Create To Header
        Address toAddress = addressFactory.createAddress(requestURI);
        ToHeader toHeader = headerFactory.createToHeader(toAddress, null);

        CSeqHeader cseqHeader = headerFactory.createCSeqHeader(params.getCseq(), Request.INVITE);

        MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);

        Request request = messageFactory.createRequest(requestURI, Request.INVITE, params.getCallIdHeader(), cseqHeader, fromHeader, toHeader, params.getVia(), maxForwardsHeader);

        // setHeader replaces any Contact with the one the caller prepared.
        request.setHeader(params.getContactHeader());

        // The Route carries the caller as user part, the outbound proxy host and port, UDP
        // transport and lr for loose routing.
        Address idProxyAddress = addressFactory.createAddress(addressFactory.createURI("sip:" + caller + "@" + config.getOutboundProxy() + ":" + config.getPort() + ";transport=udp;lr"));
        Route route = new Route();
        route.setAddress(idProxyAddress);
        request.addHeader(route);
        log.info("Added Route header into call request:\n" + request);
        // Repeats the From URI, without a display name, as the preferred identity.
        request.addHeader(headerFactoryExt.createPPreferredIdentityHeader(addressFactory.createAddress(fromAddress)));

        // A non-null SDP state value triggers the messaging Accept-Contact and a separate Accept
        // header for each listed media type.
        if (params.getSdpStateM() != null) {
            request.addHeader(headerFactory.createHeader("Accept-Contact", "*;+g.oma.sip-im"));
            request.addHeader(headerFactory.createAcceptHeader("image", "jpeg"));
            request.addHeader(headerFactory.createAcceptHeader("application", "resource-lists+xml"));
            request.addHeader(headerFactory.createAcceptHeader("message", "cpim"));
            request.addHeader(headerFactory.createAcceptHeader("application", "sdp"));
            request.addHeader(headerFactory.createAcceptHeader("application", "conference-info+xml"));
            request.addHeader(headerFactory.createAcceptHeader("application", "vnd.IM.group-advertisement+xml"));
            request.addHeader(headerFactory.createAcceptHeader("text", "plain"));
            request.addHeader(headerFactory.createAcceptHeader("multipart", "mixed"));
            request.addHeader(headerFactory.createAcceptHeader("text", "directory"));
        }
        // The User-Agent header is optional here, unlike in the message and subscribe builders.
        if (params.getUserAgentHeader() != null) request.addHeader(params.getUserAgentHeader());
        
        return request;
    }

    /**
     * A value counts as a URI exactly when createURI accepts it; any Throwable, not only
     * ParseException, is logged and turned into false.
     */
    public boolean isSipUri(String value) {
        try {
            return addressFactory.createURI(value) != null;
        } catch (Throwable e) {
            log.info(value + " is not sip uri format");
            return false;
        }
    }

    /**
     * The message factory copies the request's dialog headers into the 200 response. A To tag is
     * then added if missing, and any User-Agent is replaced with the given one.
     */
    public Response createOkResponse(RequestEvent requestEvent, UserAgentHeader userAgentHeader) throws ParseException {
        Response okResponse = messageFactory.createResponse(200, requestEvent.getRequest());
        addToTag(okResponse);
        okResponse.setHeader(userAgentHeader);
        return okResponse;
    }

    public UserAgentHeader createUserAgentHeader(Vector<String> products) throws ParseException {
        return headerFactory.createUserAgentHeader(products);
    }

    /**
     * A target that does not parse as a URI is wrapped as sip:target@domain before the Refer-To
     * address is built.
     */
    public ReferToHeader createReferToHeader(String refereTo) throws ParseException {
        if (!isSipUri(refereTo)) refereTo = "sip:" + refereTo + "@" + config.getDomain();
        URI referUri = addressFactory.createURI(refereTo);
        Address toAddress = addressFactory.createAddress(referUri);
        return headerFactory.createReferToHeader(toAddress);
    }

    /**
     * The URI host is the external address and the login is the user part; the port is set
     * afterwards on the same SipURI the address holds.
     */
    public ContactHeader createContactHeader() throws ParseException {
        SipURI contactSipURI = addressFactory.createSipURI(config.getLogin(), SoftphoneFactory.getExternalInetAddress().getHostAddress());
        Address contactAddress = addressFactory.createAddress(contactSipURI);
        ((SipURI)contactAddress.getURI()).setPort(config.getLocalPort());
        return headerFactory.createContactHeader(contactAddress);
    }

    /**
     * Transport is always UDP; the branch comes from the caller, so uniqueness per transaction is
     * its job.
     */
    public ViaHeader createViaHeader(String host, int port, String branch) throws InvalidArgumentException, ParseException {
        return headerFactory.createViaHeader(host, port, "UDP", branch);
    }

    /**
     * An existing non-blank To tag is kept, while a blank or whitespace-only one is replaced. A
     * parse failure is only logged, so the response is still returned.
     */
    private void addToTag(Response response) {
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to == null) return;
        try {
            if (to.getTag() == null || to.getTag().trim().length() == 0) {
                to.setTag(generateToTag());
            }
        } catch (ParseException e) {
            log.error("addToTag error", e);
        }
    }

    public CSeqHeader createCSeqHeader(long cseq, String method) throws InvalidArgumentException, ParseException {
        return headerFactory.createCSeqHeader(cseq, method);
    }

    /**
     * Hex of a random int, for example 255 gives "ff", and negative values give eight digits, -1
     * giving "ffffffff".
     */
    private String generateToTag() {
        return Integer.toHexString(new Random().nextInt());
    }

    /**
     * The target comes from the message's to field and From is the account login with a fresh tag.
     * Content-Type, body, messaging headers and the proxy Route are then attached.
     */
    public Request createMessageRequest(MessageParams params) throws ParseException, InvalidArgumentException {
        URI toURI = parseUri(toSipUri(params.getSimpleMessage().getTo()));
        FromHeader fromHeader = createFromHeader(config.getLogin(), null);
        ToHeader toHeader = createToHeader(toURI);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
        CSeqHeader cseqHeader = headerFactory.createCSeqHeader(params.getCseq(), Request.MESSAGE);
        // The content type must contain a slash: "text/plain" splits into text and plain, and a
        // value without one makes ctype[1] throw.
        String [] ctype = params.getSimpleMessage().getContentType().split("/");
        ContentTypeHeader contentType = headerFactory.createContentTypeHeader(ctype[0], ctype[1]);
        Request request = messageFactory.createRequest(toURI, Request.MESSAGE, params.getCallIdHeader(), cseqHeader, fromHeader, toHeader, params.getVia(), maxForwards, contentType, params.getSimpleMessage().getBody());
        request.addHeader(headerFactory.createSupportedHeader("replaces"));
        request.addHeader(headerFactory.createHeader("Message-Type", "submit_sm"));
        request.addHeader(headerFactory.createHeader("Accept-Contact", "*;+g.oma.sip-im"));
        // A second From header is built only to take its URI for P-Preferred-Identity; its tag is
        // discarded.
        request.addHeader(headerFactoryExt.createPPreferredIdentityHeader(addressFactory.createAddress(createFromHeader(config.getLogin(), null).getAddress().getURI())));
        request.addHeader(headerFactory.createMimeVersionHeader(1, 0));
        // Advertises the methods this endpoint accepts in one Allow header.
        request.addHeader(headerFactory.createAllowHeader("INVITE,ACK,CANCEL,BYE,OPTIONS,REFER,NOTIFY,MESSAGE"));
        request.addHeader(params.getUserAgentHeader());
        // The proxy Route is added last, after every other header.
        addMessageRouteHeader(request);

        return request;
    }

    /**
     * A name that does not parse is wrapped with the account domain. The result must be a SIP URI
     * for the cast, and each call generates a new tag.
     */
    private FromHeader createFromHeader(String from, String displayName) throws ParseException {
        if (!isSipUri(from)) from = "sip:" + from + "@" + config.getDomain();
        // create From Header
        SipURI fromAddress = (SipURI) addressFactory.createURI(from);
        Address fromNameAddress = addressFactory.createAddress(fromAddress);
        fromNameAddress.setDisplayName(displayName == null ? "" : displayName);
        // create fromHeader
        return headerFactory.createFromHeader(fromNameAddress, Utils.getInstance().generateTag());
    }

    /**
     * Same wrapping rule as isSipUri, returning the string instead of a header.
     */
    public String toSipUri(String to) {
        return isSipUri(to) ? to : "sip:" + to + "@" + config.getDomain();
    }

    public URI parseUri(String uri) throws ParseException {
        return addressFactory.createURI(uri);
    }

    /**
     * The To header has no tag, as in every initial request built here.
     */
    public ToHeader createToHeader(URI uri) throws ParseException {
        Address toAddress = addressFactory.createAddress(uri);
        return headerFactory.createToHeader(toAddress, null);
    }

    /**
     * The dialog fills in Call-ID, From and To tags, CSeq and its route set, so params contributes
     * only the shared subscribe headers.
     */
    public Request createDialogSubscribeRequest(SubscribeParams params, Dialog dialog) throws SipException, InvalidArgumentException, ParseException {
        HeaderFactory headerFactory = null;
        Request request = dialog.createRequest(Request.SUBSCRIBE);
        addSubscribeHeaders(request, params);
        return request;
    }

    /**
     * Subscribes to the account's own address: request URI, From and To are all login@domain, and
     * only From gets a tag.
     */
    public Request createSubscribeRequest(SubscribeParams params) throws ParseException, InvalidArgumentException {
        URI toURI = parseUri(toSipUri(config.getLogin()));
        FromHeader fromHeader = headerFactory.createFromHeader(addressFactory.createAddress(toURI), Utils.getInstance().generateTag());
        ToHeader toHeader = headerFactory.createToHeader(addressFactory.createAddress(toURI), null);
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
        CSeqHeader cseqHeader = headerFactory.createCSeqHeader(params.getCseq(), Request.SUBSCRIBE);
        Request request = messageFactory.createRequest(toURI, Request.SUBSCRIBE, params.getCallIdHeader(), cseqHeader, fromHeader, toHeader, params.getVia(), maxForwards);
        request.addHeader(createContactHeader());
        addSubscribeHeaders(request, params);

        return request;
    }

    /**
     * Shared by both subscribe builders. Expires and Event come from params, and Content-Length is
     * zero because no body is attached.
     */
    void addSubscribeHeaders(Request request, SubscribeParams params) throws ParseException, InvalidArgumentException {
        request.addHeader(params.getUserAgentHeader());
        URI fromURI = parseUri(toSipUri(config.getLogin()));
        request.addHeader(headerFactoryExt.createPPreferredIdentityHeader(addressFactory.createAddress(fromURI)));
        request.addHeader(headerFactory.createAcceptHeader("application", "reginfo+xml"));
        request.addHeader(headerFactory.createAcceptHeader("multipart", "mixed"));
        request.addHeader(headerFactory.createAcceptHeader("multipart", "related"));
        request.addHeader(headerFactory.createSupportedHeader("replaces,reg"));
        request.addHeader(headerFactory.createExpiresHeader(params.getExpires()));
        request.addHeader(headerFactory.createEventHeader(params.getEvent()));
        request.addHeader(headerFactory.createAllowHeader("NOTIFY"));
        request.addHeader(headerFactory.createContentLengthHeader(0));
    }

    /**
     * Unlike the INVITE route, this one has no user part, only the outbound proxy host and port
     * with lr.
     */
    void addMessageRouteHeader(Request request) throws ParseException {
        Address contactAddress = addressFactory.createAddress(addressFactory.createURI("sip:" + config.getOutboundProxy() + ":" + config.getPort() + ";lr"));
        Route route = new Route();
        route.setAddress(contactAddress);
        request.addHeader(route);
        log.debug("Added Route header into messageRequest:\n" + request);

    }

    /**
     * setHeader replaces any existing Max-Forwards rather than adding a second one.
     */
    void setMaxForwards(Message message, int maxForwards) throws InvalidArgumentException {
        message.setHeader(headerFactory.createMaxForwardsHeader(maxForwards));
    }

    /**
     * The login is wrapped if needed and given no display name; each call generates a new From
     * tag.
     */
    void setFromHeader(Message message) throws ParseException {
        message.setHeader(headerFactory.createFromHeader(addressFactory.createAddress(toSipUri(config.getLogin())), Utils.getInstance().generateTag()));
    }

    /**
     * Makes a request written out of dialog ours: our From, with a new tag, and our Contact.
     */
    void prepareMessage(Message message) throws ParseException {
        setFromHeader(message);
        // Replaces any Contact with one for the external address and local port.
        message.setHeader(createContactHeader());
    }

    /**
     * Gives a request without Content-Length the length of its body.
     */
    void completeRequest(Request request) throws InvalidArgumentException {
        // An existing Content-Length is left as it is. Otherwise a 12-byte body gives 12, and no
        // body gives 0.
        if (request.getContentLength() == null) {
            setContentLength(request, request.getRawContent() == null ? 0 : request.getRawContent().length);
        }
    }

    /**
     * The type is split at the slash and trimmed, so "application / sdp" gives application and
     * sdp; the body is encoded as UTF-8 bytes.
     */
    public void setContent(Message message, String contentType, String content) throws ParseException, UnsupportedEncodingException {
        String [] typePair = contentType.split("/");
        ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader(typePair[0].trim(), typePair[1].trim());
        message.setContent(content.getBytes("UTF-8"), contentTypeHeader);
    }

    /**
     * Replaces any Content-Length on the message with the given value.
     */
    public void setContentLength(Message message, int length) throws InvalidArgumentException {
        message.setContentLength(headerFactory.createContentLengthHeader(length));
    }

}
