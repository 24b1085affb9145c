/*
 * Builds the local SDP for a media session, either as an offer or as an answer to the remote SDP
 * the session holds. createSdp sets the session-level fields and one connection line shared by all
 * media. It then adds an audio section, an optional video section and an MSRP message section,
 * skipping each one whose direction state is null. In an offer, the audio and video sections list
 * every registered codec. In an answer, they carry the single codec that CodecRegistry.findCodec
 * picks from the remote list, together with the remote fmtp parameters.
 */
package com.norvanix.media.sdp;

import util.NetUtils;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.codec.NullCodec;
import com.norvanix.media.codec.audio.speex.SpeexCodec;
import com.norvanix.media.format.CodecFormat;
import com.norvanix.media.MediaSession;
import com.norvanix.media.rtp.RtpAudioPlayer;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;

import gov.nist.core.NameValue;
import gov.nist.javax.sdp.fields.AttributeField;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.SessionName;
import javax.sdp.Time;
import javax.sdp.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdpCreator {
	private static Logger logger = LoggerFactory.getLogger("_com.norvanix.media.sdp.SdpCreator");
	
	private MediaSession session;

	public SdpCreator(MediaSession session) {
		this.session = session;
	}

	public SessionDescription createSdp(List<AudioCodec> localAudioCodecs, SdpState localSdpStateAudio, SdpState localSdpStateVideo, SdpState localSdpStateMessage) throws SdpException {
		// Only whether the list is null matters: null builds an offer, and anything else builds an
		// answer.
		boolean isOffer = (localAudioCodecs == null);
		SessionDescription sdp = SdpFactory.getInstance().createSessionDescription();
		Version version = SdpFactory.getInstance().createVersion(0);
		sdp.setVersion(version);
		// The session id is 0 and the session version is the current time in milliseconds.
		Origin origin = SdpFactory.getInstance().createOrigin("Examplesoft", 0, new Date().getTime(), "IN", "IP4", session.getLocalHost());
		sdp.setOrigin(origin);
		SessionName s = SdpFactory.getInstance().createSessionName(Config.getInstance().getProperty("user_agent"));
		sdp.setSessionName(s);
		Connection c = SdpFactory.getInstance().createConnection(session.getLocalHost());
		sdp.setConnection(c);
		Time t = SdpFactory.getInstance().createTime();
		Vector<Time> times = new Vector<Time>();
		times.add(t);
		sdp.setTimeDescriptions(times);
		Vector<MediaDescription> md = new Vector<MediaDescription>();
		MediaDescription _mdA = createAudioMedia(localSdpStateAudio, isOffer);
		if (_mdA != null) {
			_mdA.setConnection(c);
			md.add(_mdA);
		}
		logger.info("Config.VIDEO_ENABLED: " + Config.VIDEO_ENABLED);
		// Video is included only when the global flag is set, and even then only if
		// createVideoMedia finds a payload type.
		if (Config.VIDEO_ENABLED) {
			MediaDescription _mdV = createVideoMedia(localSdpStateVideo, isOffer);
			if (_mdV != null) {
				_mdV.setConnection(c);
				md.add(_mdV);
			}
		}
		MediaDescription _mdM = createMessageMedia(localSdpStateMessage, isOffer);
		if (_mdM != null) {
			_mdM.setConnection(c);
			md.add(_mdM);
		}
		sdp.setMediaDescriptions(md);
		return sdp;
	}

	private MediaDescription createAudioMedia(SdpState state, Boolean isOffer) throws SdpException {
		if (state == null) {
			return null;
		}
		Vector<AttributeField> af = new Vector<AttributeField>();
		List<AudioCodec> audioCodecs = CodecRegistry.getInstance().getAudioCodecs();
		Vector<String> ftypes = new Vector<String>();
		// Speex is left out of offers only when the property is exactly "true"; a missing property
		// counts as false.
		boolean speexTranscoding = "true".equals(Config.getInstance().getProperty("speex_g711_speex_transcoding")) ? true : false;
		logger.info("create: audioCodecs: " + audioCodecs);
		AudioCodec audioCodec = null;
		if (isOffer) {
			for (AudioCodec codec : audioCodecs) {
				if (codec.equals(new SpeexCodec()) && speexTranscoding) {
					continue;
				}
				ftypes.add(codec.getPt() + "");
			}
		} else {
			List<AudioCodec> remoteAudioCodec = session.getRemoteSdp().getAudioCodecs();
			// In an answer, findCodec chooses from the remote codecs. A NullCodec result leaves
			// the format list empty, but the audio section is still written.
			audioCodec = CodecRegistry.getInstance().findCodec(remoteAudioCodec, isOffer).clone();
			if (!(audioCodec instanceof NullCodec)) {
				ftypes.add(audioCodec.getPt() + "");
			}
		}
		MediaDescription m = SdpFactory.getInstance().createMediaDescription("audio", session.getAudioPort(), 1, "RTP/AVP", ftypes.toArray(new String[0]));
		AttributeField a = new AttributeField();
		a.setName("ptime");
		// ptime is always PTIME, 20 ms, which matches the frame length the player sends.
		a.setValue(RtpAudioPlayer.PTIME + "");
		af.add(a);
		// The answer path writes one rtpmap line with the remote's fmtp for that payload type. The
		// offer path writes an rtpmap line and the local fmtp for each listed type.
		if (audioCodec != null && !(audioCodec instanceof NullCodec)) {
			writeRtpMapWithRemote(audioCodec, session.getRemoteSdp().getAudioFormats().get(audioCodec.getPt()), af);
		} else {
			for (String pt : ftypes) {
				writeRtpMap(CodecRegistry.getInstance().getCodec(Integer.parseInt(pt)), af);
			}
		}
		AttributeField sdpSf = new AttributeField();
		// The direction is written as an attribute with no value, named after the state, such as
		// sendrecv.
		sdpSf.setAttribute(new NameValue(state + "", "", true));
		af.add(sdpSf);
		m.setAttributes(af);
		return m;
	}

	private MediaDescription createVideoMedia(SdpState state, Boolean isOffer) throws SdpException {
		if (state == null) {
			return null;
		}
		Vector<AttributeField> af = new Vector<AttributeField>();
		List<AudioCodec> videoCodecs = CodecRegistry.getInstance().getVideoCodecs();
		AudioCodec videoCodec = null;
		Vector<String> concurrentStaticRtpAvpVideoTypes = new Vector<String>();
		if (isOffer) {
			for (AudioCodec codec : videoCodecs) {
				concurrentStaticRtpAvpVideoTypes.add(codec.getPt() + "");
			}
		} else {
			List<AudioCodec> remoteVideoCodecs = session.getRemoteSdp().getVideoCodecs();
			logger.info("remoteVideoCodecs: " + remoteVideoCodecs);
			videoCodec = CodecRegistry.getInstance().findCodec(remoteVideoCodecs, isOffer).clone();
			if (!(videoCodec instanceof NullCodec)) {
				concurrentStaticRtpAvpVideoTypes.add(videoCodec.getPt() + "");
			}
		}
		logger.info("concurrentStaticRtpAvpVideoTypes: " + concurrentStaticRtpAvpVideoTypes);
		// Unlike audio, the video section is left out when no payload type remains.
		if (concurrentStaticRtpAvpVideoTypes.size() == 0) {
			return null;
		}
		MediaDescription m = SdpFactory.getInstance().createMediaDescription("video", session.getVideoPort(), 1, "RTP/AVP", concurrentStaticRtpAvpVideoTypes.toArray(new String[0]));
		if (videoCodec != null && !(videoCodec instanceof NullCodec)) {
			writeRtpMapWithRemote(videoCodec, session.getRemoteSdp().getVideoFormats().get(videoCodec.getPt()), af);
		} else {
			for (String pt : concurrentStaticRtpAvpVideoTypes) {
				writeRtpMap(CodecRegistry.getInstance().getCodec(Integer.parseInt(pt)), af);
			}
		}
		AttributeField sdpSf = new AttributeField();
		sdpSf.setAttribute(new NameValue(state + "", "", true));
		af.add(sdpSf);
		m.setAttributes(af);
		return m;
	}
	
	private MediaDescription createMessageMedia(SdpState state, Boolean isOffer) throws SdpException {
		if ( state == null ) {
			return null;
		}
		// Without an MSRP session there is no path to advertise, so no message section is created.
		if ( session.getMsrpSession() == null ) {
			return null;
		}
		Vector<String> ft = new Vector<String>();
		ft.add("*");
		MediaDescription m = SdpFactory.getInstance().createMediaDescription("message", NetUtils.getMsrpPort(), 1, "TCP/MSRP", ft.toArray(new String[0]));
		Vector<AttributeField> af = new Vector<AttributeField>();
		AttributeField at = new AttributeField();
		at.setName("accept-types");
		at.setValue(" *");
		af.add(at);
		at = new AttributeField();
		at.setName("accept-wrapped-types");
		at.setValue(" *");
		af.add(at);
		at = new AttributeField();
		at.setName("path");
		at.setValue( session.getMsrpSession().getPath().toString() );
		af.add(at);
		at = new AttributeField();
		at.setName("setup");
		at.setValue("active");
		af.add(at);
		at = new AttributeField();
		at.setName("connection");
		at.setValue("new");
		af.add(at);
		at = new AttributeField();
		at.setName("max-size");
		// 104857600 bytes is 100 * 1024 * 1024, or 100 MiB.
		at.setValue("104857600");
		af.add(at);
		AttributeField sdpSf = new AttributeField();
		sdpSf.setAttribute(new NameValue(state + "", "", true));
		af.add(sdpSf);
		m.setAttributes(af);
		return m;
	}
	
	// ---------------------------- PRIVATE
	private void writeRtpMap(AudioCodec codec, Vector<AttributeField> af) throws SdpException {
		// Writes "pt name/rate"; for example, payload type 97 with name X and rate 16000 gives "97
		// X/16000". An fmtp line from the codec's own formats is added when it has any.
		logger.info("writeRtpMapAndFormats: codec=" + codec);
		AttributeField a = new AttributeField();
		a.setName("rtpmap");
		a.setValue(codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate());
		af.add(a);
		if (codec.getFormats() != null && codec.getFormats().size() != 0) {
			AttributeField f = new AttributeField();
			f.setName("fmtp");
			f.setValue(codec.getPt() + " " + encodeFormats(codec.getFormats()));
			af.add(f);
		}
	}
	
	private void writeRtpMapWithRemote(AudioCodec codec, List<CodecFormat> remoteFormats, Vector<AttributeField> af) throws SdpException {
		// Writes the same rtpmap line as writeRtpMap, but the fmtp value comes from the remote
		// formats. The fmtp line is still written only when the local codec has formats, and if
		// the remote formats are null it carries just the payload type.
		logger.info("writeRtpMapAndFormats: codec=" + codec + " remoteFormats=" + remoteFormats);
		AttributeField a = new AttributeField();
		a.setName("rtpmap");
		a.setValue(codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate());
		af.add(a);
		if (codec.getFormats() != null && codec.getFormats().size() != 0) {
			AttributeField f = new AttributeField();
			f.setName("fmtp");
			f.setValue(codec.getPt() + " " + encodeFormats(remoteFormats));
			af.add(f);
		}
	}
	
	private String encodeFormats(List<CodecFormat> format) {
		// Joins items as name=value, or as a bare name when the value is null, separated by "; ".
		// For example, items a=1 and b give "a=1; b". A null list gives an empty string.
		logger.info("encodeFormats: " + format);
		if (format == null) {
			return "";
		}
		StringBuffer r = new StringBuffer();
		for (CodecFormat formatItem : format) {
			if (formatItem.getValue() != null) {
				r.append(formatItem.getName() + "=" + formatItem.getValue());
			} else {
				r.append(formatItem.getName());
			}
			if (format.indexOf(formatItem) < format.size() - 1) {
				r.append("; ");
			}
		}
		return r.toString();
	}
}
