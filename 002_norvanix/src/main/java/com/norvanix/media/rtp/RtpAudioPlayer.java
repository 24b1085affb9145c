/*
 * Receives RTP audio, decodes it through the session's transcoder into fixed 320-byte PCM frames,
 * re-encodes and converts each frame, and sends it to the RTMP client. Each frame gets a one-byte
 * Flash audio header and a timestamp that advances 20 ms per frame. Packets arrive in
 * handleRtpPacketEvent and either pass through the optional jitter buffer or go straight to
 * onJitterBufferPool, which calls the three-argument play. When the source and target codecs
 * match, payloads are sent without decoding. A timer started by the first packet hangs up all
 * calls when a whole period passes without media; stop cancels that timer and shuts down the
 * jitter buffer.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.CodecClosedException;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.SoftphoneException;

import gov.nist.jrtp.RtpErrorEvent;
import gov.nist.jrtp.RtpListener;
import gov.nist.jrtp.RtpPacket;
import gov.nist.jrtp.RtpPacketEvent;
import gov.nist.jrtp.RtpStatusEvent;
import gov.nist.jrtp.RtpTimeoutEvent;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class RtpAudioPlayer implements RtpListener, JitterBufferListener {

	private static Logger logger = LoggerFactory.getLogger("_com.norvanix.media.rtp.RtpAudioPlayer");
	private static Logger contextLogger = LoggerFactory.getLogger("contextLog");

	/**
	 * Created only when jitterBufferEnabled is set, and stays null otherwise.
	 */
	private JitterBuffer jitterBuffer;

	/** Speex flash header */
	public static final byte FLASH_SPEEX_HEADER = (byte) 0xb2;

	/** PCM frame size 16-bit size */
	private static final int PCM_FRAME_SIZE = 320;

	/**
	 * Size in bytes of each piece that a payload type 18 packet is split into before decoding.
	 */
	private static final int CHUNK_SIZE = 10;

	/**
	 * Frame duration in milliseconds. It is used for the RTMP timestamps, for pacing, and as the
	 * SDP ptime attribute.
	 */
	public static final int PTIME = 20;

	/** PCM bytes per frame. */
	private static final int PCM_FRAME_BYTES = PCM_FRAME_SIZE;

	/** Frames played to flash counter */
	private int sentFrames = 0;

	/** State */
	private volatile boolean started = false;

	/**
	 * Set by every packet that is not on hold and cleared by the activity task, so it records
	 * whether any media arrived during the last period.
	 */
	private volatile boolean mediaReceived = false;
	private TimerTask activityTask;
	private Timer activityTimer;
	
	private byte[] scratch = new byte[PCM_FRAME_SIZE];
	private int queued = 0;

	/**
	 * Set when the first accepted packet arrives; sendToRtmp measures each frame's due time from
	 * this value.
	 */
	private long startNanos = 0;

	private static long activityTimeoutMillis;
	private static boolean activityDetection;

	private static boolean jitterBufferEnabled = false;

	static {
		// rtp_activity_detecting has the form "enabled[,timeoutSeconds]"
		String prop = Config.getInstance().getProperty("rtp_activity_detecting");
		if (prop == null) {
			activityTimeoutMillis = 5000;
			activityDetection = true;
		} else {
			// A missing setting leaves detection on with 5000 ms. "true,10" gives detection on and
			// 10000 ms. A timeout that is not a number falls back to 5000 ms, and a value without
			// a comma sets only the flag.
			String[] tokens = prop.split(",");
			if (tokens.length == 2) {
				activityDetection = Boolean.parseBoolean(tokens[0]);
				try {
					activityTimeoutMillis = Long.parseLong(tokens[1]) * 1000;
				} catch (NumberFormatException e) {
					activityTimeoutMillis = 5000;
				}
			} else {
				if (tokens.length > 0) {
					activityDetection = Boolean.parseBoolean(tokens[0]);
				} else {
					activityDetection = true;
				}
				activityTimeoutMillis = 5000;
			}
		}
		// Stays false when the property is missing; Boolean.parseBoolean turns any value other
		// than "true" (ignoring case) into false.
		prop = Config.getInstance().getProperty("in_jitter_buffer_enabled");
		if (prop != null) {
			try {
				jitterBufferEnabled = Boolean.parseBoolean(prop);
			} catch (Exception e) {
			}
		}
		logger.info("in_jitter_buffer_enabled=" + jitterBufferEnabled);
	}

	private MediaSession session;

	/**
	 * Null until setSupportedPayloads is called, and while it is null play rejects every packet.
	 */
	private Set<Integer> supportedPayloads;

	public void setSupportedPayloads(Set<Integer> supportedPayloads) {
		this.supportedPayloads = supportedPayloads;
	}

	public RtpAudioPlayer(MediaSession session) {
		this.session = session;
		logger.info("supported payloads: " + supportedPayloads);
		// Once scheduled, this runs every activityTimeoutMillis but acts only while audio is
		// sendrecv. It hangs up all calls if no packet arrived since the previous run, and
		// otherwise clears the flag for the next period.
		activityTask = new TimerTask() {

			@Override
			public void run() {
				if (activityDetection && session.getSoftphoneCall().getSdpStateAudio().equals(SdpState.sendrecv)) {
					if (!mediaReceived) {
						logger.info("No media packets from the far end. Hangup all now.");
						try {
							session.getSoftphoneCall().getRtmpClient().getSoftphone().hangupAll();
						} catch (SoftphoneException e) {
							logger.error("Can not hangup calls", e);
						}
					} else {
						mediaReceived = false;
					}
				}
			}
		};
		// The jitter buffer is given this player when it is created.
		if (jitterBufferEnabled) {
			jitterBuffer = new JitterBufferPlayer(this);
			jitterBuffer.setName("Examplesoft-JitterBuffer-Player-" + session.getAudioPort());
		}
	}

	/**
	 * Stop audio output and cleanup resources.
	 */
	public synchronized void stop() {
		logger.info("stop");
		// Clearing started means a later packet would restart the playback clock.
		this.started = false;
		if (activityTimer != null) {
			activityTimer.cancel();
			activityTimer = null;
		}
		if (jitterBufferEnabled && jitterBuffer != null) {
			jitterBuffer.shutdown();
		}
		logger.info("has been stoped success");		
	}

	public void play(byte[] dataEncoded, int payloadType, int marker) {
		try {
			// Packets are ignored until the session has a transcoder.
			if (session.getRtpAudioPlayerTranscoder() == null) {
				logger.debug("MediaSession.getRtpAudioPlayerTranscoder() is NULL");
				return;
			}
			logger.debug("play " + dataEncoded.length + " pt: " + payloadType + " mark " + marker);
			if (supportedPayloads == null || !supportedPayloads.contains(payloadType)) {
				logger.info("Unsupported payload type for playing: " + payloadType);
				return;
			}
			// Packets with payload type 101 are logged and never played.
			if (101 == payloadType) {
				logger.info("Received RFC 2833 RTP packet");
				return;
			}
			// The first packet only starts the playback clock and the activity timer
			if (!started) {
				started = true;
				startNanos = System.nanoTime();
				try {
					if (activityTimer == null) {
						// The catch below swallows any failure to create or schedule the timer, so
						// playback goes on without activity detection.
						activityTimer = new Timer("Examplesoft-RtpActivityTimer-" + session.getAudioPort());
						activityTimer.schedule(activityTask, activityTimeoutMillis, activityTimeoutMillis);
					}
				} catch (Throwable e) {
				}
			} else {
				// Stores the payload type on the session before the transcoder is fetched.
				session.setPayloadType(payloadType);
				AudioTranscoder transcoder = session.getRtpAudioPlayerTranscoder();

				// When the codecs match, the encoded payload goes to RTMP unchanged; only the
				// recording path decodes and re-encodes it.
				if (transcoder.isSameCodec()) {
					logger.debug("Codecs equals, play2flash: " + transcoder.getSourceCodec() + " -> " + transcoder.getTargetCodec());
					if (session.getCallRecorder() != null) {
						byte[] data1 = session.getRtpAudioPlayerTranscoder().decode(dataEncoded);
						recordAudio(session.getRtpAudioPlayerTranscoder().encode(data1));
					}
					sendToRtmp(dataEncoded);
				} else {
					// Payload type 18 is split into 10-byte frames
					if (payloadType == 18) {
						logger.debug("payload: " + dataEncoded.length + " mark=" + marker);
						// Only lengths 2, 12, 20 and 30 are handled. A 2-byte packet is played as
						// one piece, 12 bytes as 10 then 2, and 20 or 30 bytes as two or three
						// 10-byte pieces. Packets of any other length are not played.
						if (dataEncoded.length == 2) {
							// decode
							playPayload(dataEncoded);
						} else {
							if (dataEncoded.length == 12) {
								byte[] buffer = null;
								int first = CHUNK_SIZE;
								buffer = new byte[first];
								System.arraycopy(dataEncoded, 0, buffer, 0, buffer.length);
								byte[] second = new byte[2];
								System.arraycopy(dataEncoded, first, second, 0, second.length);
								playPayload(buffer);
								playPayload(second);
							} else if (dataEncoded.length == 20) {
								byte[] bigBuffer = null;
								byte[] buffer = null;
								int first = CHUNK_SIZE;
								int second = CHUNK_SIZE;
								bigBuffer = new byte[first];
								System.arraycopy(dataEncoded, 0, bigBuffer, 0, bigBuffer.length);
								buffer = new byte[second];
								System.arraycopy(dataEncoded, first, buffer, 0, buffer.length);
								playPayload(bigBuffer);
								playPayload(buffer);
							} else if (dataEncoded.length == 30) {
								byte[] bigBuffer = null;
								byte[] buffer = null;
								byte[] small = null;
								int first = CHUNK_SIZE;
								int second = CHUNK_SIZE;
								int third = CHUNK_SIZE;
								bigBuffer = new byte[first];
								System.arraycopy(dataEncoded, 0, bigBuffer, 0, bigBuffer.length);
								buffer = new byte[second];
								System.arraycopy(dataEncoded, first, buffer, 0, buffer.length);
								small = new byte[third];
								System.arraycopy(dataEncoded, first + second, small, 0, small.length);
								playPayload(bigBuffer);
								playPayload(buffer);
								playPayload(small);
							}
						}
					} else {
						playPayload(dataEncoded);
					}
				}
			} 
		} catch (Exception e) {
			// Any exception from decoding or sending is logged and only that packet is lost; later
			// packets are still handled.
			logger.error("playback error", e);
		}
	}

	/**
	 * Writes only when the session has a call recorder; write failures are logged and playback
	 * continues.
	 */
	private void recordAudio(byte[] data1) {
		if (session.getCallRecorder() != null) {
			try {
				session.getCallRecorder().write(data1);
			} catch (IOException e) {
				logger.error("Can not record call", e);
			}
		}
	}

	/** big endian buffer */
	private ByteBuffer playBuffer = ByteBuffer.allocate(PCM_FRAME_SIZE);

	// Buffer counter
	private int bufferedBytes = 0;

	/**
	 * Collects decoded PCM in playBuffer and emits it in whole 320-byte frames, keeping any
	 * leftover bytes for the next call. Example: a chunk that decodes to 160 bytes is held; the
	 * next 160 bytes complete one frame and the buffer empties.
	 */
	void playPayload(byte[] payloadEnc) {
		logger.debug("playPayload " + payloadEnc.length);
		byte[] pcmData = null;
		try {
			pcmData = session.getRtpAudioPlayerTranscoder().decode(payloadEnc);
		} catch (CodecClosedException e) {
			logger.info("Codec already closed");
			return;
		}
		
		// Add to buffer
		try {
			// If the decoded data does not fit in the remaining space, both the bytes already
			// buffered and this chunk are discarded.
			playBuffer.put(pcmData, 0, pcmData.length);
			bufferedBytes += pcmData.length;
		} catch (BufferOverflowException boe) {
			logger.info("Buffer of audio player is full");
			playBuffer.clear();
			bufferedBytes = 0;
			return;
		}

		// play buffer
		playBuffer.flip();
		while (bufferedBytes - PCM_FRAME_BYTES >= 0) {
			byte[] buffer = new byte[PCM_FRAME_BYTES];
			playBuffer.get(buffer);
			bufferedBytes -= PCM_FRAME_BYTES;
			play(buffer);
		}
		// compact moves the leftover bytes to the front and leaves the buffer ready for the next
		// put. When nothing is left, flipping again resets the position to zero for writing.
		if (bufferedBytes > 0) {
			playBuffer.compact();
		} else {
			playBuffer.flip();
		}
	}

	/**
	 * Each 320-byte PCM frame goes through encode, the result is recorded, and convert produces
	 * the bytes that are sent to RTMP.
	 */
	public void play(byte[] data) {
		byte[] pcmData1 = session.getRtpAudioPlayerTranscoder().encode(data);
		recordAudio(pcmData1);

		byte[] convertedAudio = session.getRtpAudioPlayerTranscoder().convert(pcmData1);
		sendToRtmp(convertedAudio);
	}

	private void sendToRtmp(byte[] data) {
		// Construct flash audio data packet
		byte[] payload = new byte[data.length + 1];
		// first byte bits: XXXX = swfBitsAudioType, XX = flash-rate, X = bit-per-sample, X = mono/stereo
		AudioCodec codec = session.getRtpAudioPlayerTranscoder().getTargetCodec();
		int swfBitsAudioType = codec.getSwfBitsAudioType();
		if (swfBitsAudioType == -1) {
			logger.info("Unknown swfBitsAudioType for codec: " + codec.getName());
		}
		// The upper four bits hold the codec's Flash sound format. Adding 2 sets the 16-bit sample
		// size flag, with the rate bits at zero and mono. For sound format 11 this gives 11 << 4 +
		// 2 = 178, which is the FLASH_SPEEX_HEADER value 0xB2.
		payload[0] = (byte) ((swfBitsAudioType << 4) + 2);
		System.arraycopy(data, 0, payload, 1, data.length);

		sentFrames++;
		// The timestamp in milliseconds comes from the frame count; for example, the 50th frame
		// gets 1000.
		long time = sentFrames * PTIME;
		session.getSoftphoneCall().getRtmpClient().playAudio(session.getSoftphoneCall().getId(), payload, time);

		// PAUSE
		if (!jitterBufferEnabled) {
			// Without the jitter buffer, the calling thread sleeps until this frame's due time,
			// measured from startNanos, which holds output to real-time speed. Frames that are
			// already late are sent without waiting.
			long timeNanos = startNanos + time * 1000000 - System.nanoTime();
			if (timeNanos > 0) {
				logger.debug("TIME DELAY IN: " + timeNanos);
				LockSupport.parkNanos(timeNanos);
			}
		}
	}

	public void handleRtpErrorEvent(RtpErrorEvent event) {
		logger.error("RtpAudioPlayer handleRtpErrorEvent", event.getCause());
	}

	@Override
	public void handleRtpPacketEvent(RtpPacketEvent event) {
		if (contextLogger.isDebugEnabled()) {
			// The call id is put into the MDC only when the context logger is at debug level.
			MDC.put("callId", session.getSoftphoneCall().getId());
		}
		logger.debug("RtpAudioPlayer handleRtpPacketEvent data" + event.getRtpPacket().getPayload().length + " pt=" + event.getRtpPacket().getPT());
		// If in hold state then do not play the audio
		if (session.getSoftphoneCall().getState() == SoftphoneCallState.HOLD) {
			logger.debug("State of call is hold");
			return;
		}
		// This comes after the hold check, so packets received during hold do not count as media
		// for the activity task.
		mediaReceived = true;
		RtpPacket packet = event.getRtpPacket();
		// The jitter buffer thread starts with the first packet that is not on hold, not in the
		// constructor.
		if (!jitterStarted) {
			if (jitterBufferEnabled) {
				jitterBuffer.start();
			}
			jitterStarted = true;
		}
		if (jitterBufferEnabled) {
			jitterBuffer.push(packet);		
		} else {
			onJitterBufferPool(packet);
		}
	}

	private boolean jitterStarted = false;

	@Override
	public void handleRtpStatusEvent(RtpStatusEvent event) {

	}

	@Override
	public void handleRtpTimeoutEvent(RtpTimeoutEvent event) {

	}

	/**
	 * This is the JitterBufferListener callback, and it is also the direct path used when the
	 * buffer is disabled.
	 */
	@Override
	public void onJitterBufferPool(RtpPacket packet) {
		play(packet.getPayload(), packet.getPT(), packet.getM());
	}

}
