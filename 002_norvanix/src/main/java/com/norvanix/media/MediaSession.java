/*
 * Gives each call a pair of RTP ports from a static pool shared by all sessions, receives RTP on
 * the audio port for an RtpAudioPlayer, and turns the remote SDP into the payload types the player
 * accepts and the transcoder that decodes them. setPayloadType has no effect until setRemoteSdp
 * has succeeded, because the transcoder and remoteSdp stay null until then. stop may be called
 * repeatedly, and only the first call releases anything.
 */
package com.norvanix.media;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.codec.NullCodec;
import com.norvanix.media.exception.MediaSessionException;
import com.norvanix.media.rtp.RtpAudioPlayer;
import com.norvanix.media.sdp.RemoteSdp;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.ISoftphoneCall;

import gov.nist.jrtp.RtpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The media of one call: the local host, the audio and video ports (a pair of even ports from the
 * range media_port_from..media_port_to, given back on stop), the remote SDP, the RTP receiver on
 * the audio port that feeds the RtpAudioPlayer, and the transcoder from the negotiated codec to the
 * client's (client_audio_codec, by default the negotiated one).
 */
public class MediaSession {
    private static final Logger logger = LoggerFactory.getLogger(MediaSession.class);
    /**
     * Free audio ports, even and four apart, so that each port and port + 2 form a pair. Ports are
     * taken from the front and returned at the back, always under this list's own lock.
     */
    private static final List<Integer> freePorts = new ArrayList<>();

    static {
        int from = Integer.parseInt(property("media_port_from", "31000"));
        int to = Integer.parseInt(property("media_port_to", "31999"));
        // With the default range the loop yields 31000, 31004, ... 31996, which is 250 ports;
        // 31996 stays because 31996 + 2 = 31998 is still in range. An odd start such as 31001 is
        // rounded up to 31002.
        for (int port = from + from % 2; port + 2 <= to; port += 4) {
            freePorts.add(port);
        }
    }

    /** a message session that a caller sets; nothing here creates one */
    public interface MsrpSession {
        Object getPath();
    }

    /** a recorder of the call's audio that a caller sets; nothing here creates one */
    public interface CallRecorder {
        void write(byte[] data) throws IOException;
    }

    /**
     * Volatile so they can be read without the session lock; they are null before setRemoteSdp, or
     * when the SDP lacks that section.
     */
    public volatile SdpState remoteAudioState;
    public volatile SdpState remoteVideoState;

    private final ISoftphoneCall softphoneCall;
    private final String localHost;
    private final int audioPort;
    private final RtpAudioPlayer player;
    private final RtpSession receiver;
    private RemoteSdp remoteSdp;
    /**
     * Volatile because getRtpAudioPlayerTranscoder reads it without the lock.
     */
    private volatile AudioTranscoder transcoder;
    private MsrpSession msrpSession;
    private CallRecorder callRecorder;
    private boolean stopped = false;

    public MediaSession(ISoftphoneCall softphoneCall, String localHost) throws MediaSessionException {
        this.softphoneCall = softphoneCall;
        this.localHost = localHost;
        synchronized (freePorts) {
            // An empty pool fails the call before any socket is opened.
            if (freePorts.isEmpty()) {
                throw new MediaSessionException("All media ports are busy");
            }
            audioPort = freePorts.remove(0);
        }
        try {
            player = new RtpAudioPlayer(this);
            receiver = new RtpSession(InetAddress.getByName(localHost), audioPort);
        } catch (IOException e) {
            // No session object will exist to be stopped, so the port is returned here.
            releasePorts();
            throw new MediaSessionException("Can not receive RTP on " + localHost + ":" + audioPort, e);
        }
        receiver.addRtpListener(player);
        receiver.receiveRTPPackets();
    }

    private static String property(String key, String defaultValue) {
        String value = Config.getInstance().getProperty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Takes the remote's offer or answer: its directions, and the codec that both sides have, which
     * the RTP player then accepts and decodes.
     */
    public synchronized void setRemoteSdp(String sdp, boolean isAnswer) throws MediaSessionException {
        RemoteSdp remote;
        try {
            remote = new RemoteSdp(sdp);
        } catch (Exception e) {
            throw new MediaSessionException("Can not parse remote SDP", e);
        }
        // The first remote codec that the registry knows is chosen, so the remote's order sets the
        // preference.
        AudioCodec codec = CodecRegistry.getInstance().findCodec(remote.getAudioCodecs(), false);
        // Nothing is stored before this check, so a rejected SDP leaves the previous state and
        // transcoder in place.
        if (codec instanceof NullCodec) {
            throw new MediaSessionException("No common codecs in " + remote.getAudioCodecs());
        }
        remoteSdp = remote;
        remoteAudioState = remote.getAudioState();
        remoteVideoState = remote.getVideoState();
        // For m=audio 0 8 101 with PCMU, PCMA and telephone-event, the codec is PCMU and the
        // accepted set is {0, 101}: every entry equal to the codec by name and rate, plus
        // telephone-event.
        Set<Integer> payloads = new HashSet<>();
        for (AudioCodec remoteCodec : remote.getAudioCodecs()) {
            if (remoteCodec.equals(codec) || CodecRegistry.TELEPHONE_EVENT.equalsIgnoreCase(remoteCodec.getName())) {
                payloads.add(remoteCodec.getPt());
            }
        }
        player.setSupportedPayloads(payloads);
        setTranscoder(codec);
        logger.info("Remote SDP set, transcoder " + transcoder + ", payloads " + payloads);
    }

    private void setTranscoder(AudioCodec source) {
        // The name is looked up only among the registry's audio codecs, and an unknown name falls
        // back to the source codec.
        AudioCodec client = CodecRegistry.getInstance().getCodec(property("client_audio_codec", source.getName()));
        if (transcoder != null) {
            transcoder.close();
        }
        transcoder = new AudioTranscoder(source, client != null ? client : source);
    }

    /**
     * The payload type of an arriving packet: another codec of the remote's list takes over the
     * decoding.
     */
    public synchronized void setPayloadType(int payloadType) {
        if (transcoder == null || transcoder.getSourceCodec().getPt() == payloadType || remoteSdp == null) {
            return;
        }
        for (AudioCodec remoteCodec : remoteSdp.getAudioCodecs()) {
            // Because each entry is matched alone, telephone-event and unknown codecs give a
            // NullCodec and never replace the voice transcoder.
            AudioCodec codec = CodecRegistry.getInstance().findCodec(List.of(remoteCodec), false);
            if (remoteCodec.getPt() == payloadType && !(codec instanceof NullCodec)) {
                setTranscoder(codec);
            }
        }
    }

    /**
     * Stops the receiver, the player and the transcoder, and gives the ports back.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // Reception stops first, so no packet reaches the player or the transcoder while they
        // close. The port is returned last, so no new session is given it while its socket is
        // still open.
        receiver.shutDown();
        player.stop();
        if (transcoder != null) {
            transcoder.close();
        }
        releasePorts();
    }

    private void releasePorts() {
        synchronized (freePorts) {
            freePorts.add(audioPort);
        }
    }

    public ISoftphoneCall getSoftphoneCall() { return softphoneCall; }
    public String getLocalHost() { return localHost; }
    public int getAudioPort() { return audioPort; }
    /**
     * Always audioPort + 2, which the pool's spacing and range check keep free and inside the
     * range.
     */
    public int getVideoPort() { return audioPort + 2; }
    public RemoteSdp getRemoteSdp() { return remoteSdp; }
    public AudioTranscoder getRtpAudioPlayerTranscoder() { return transcoder; }

    public MsrpSession getMsrpSession() { return msrpSession; }

    public CallRecorder getCallRecorder() { return callRecorder; }
}
