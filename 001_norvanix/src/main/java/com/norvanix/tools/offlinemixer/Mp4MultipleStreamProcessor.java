/*
 * Reads one MP4 file and feeds its tracks to an OfflineMixer, grouping tracks by media session so
 * each group holds at most one audio and one video track. The constructor parses the file and
 * builds these groups. After that, process drives every stream and the mixer step by step on the
 * calling thread, while processWithThreads runs the mixer and each stream on their own threads.
 * Both paths end in stop, which closes the movie and either shuts the mixer down with the callback
 * and report or just closes it. A static helper separately describes a file's tracks as JSON.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mp4.Edit;
import com.norvanix.media.mp4.Mp4Movie;
import com.norvanix.media.mp4.Mp4Reader;
import com.norvanix.media.mp4.Mp4Track;
import com.norvanix.media.mp4.TrackType;
import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to process files with different tracks and its streams. All video tracks are unite to one output video track,
 * and audio tracls to one output audio track.
 */
public class Mp4MultipleStreamProcessor {
    private static final Logger log = LoggerFactory.getLogger("Mp4MultipleStreamProcessor");

    private final String url;
    private final boolean shutdownServerOnFinish;
    private final Mp4Movie movie;
    /**
     * Groups keyed by media session id; a HashMap, so streams are created in hash order, not track
     * order.
     */
    private final HashMap<String, AVTrack> avTracks = new HashMap<>();
    private final OfflineMixer mixer;
    private final List<Thread> streamThreads;
    private OfflineMixerCallback callback;
    private RecordReport report;

    /**
     * @param filter              stream filter passed to the offline mixer
     * @param url                 input file
     * @param shutdownServerOnFinish           in case of <code>false</code> you use a code driven process otherwise
     *                            it is a service mode
     */
    public Mp4MultipleStreamProcessor(MixerAgentFilter filter, String url, OfflineMixerCallback callback, RecordReport report,
                                      boolean shutdownServerOnFinish) throws Exception {
        this.url = url;
        this.shutdownServerOnFinish = shutdownServerOnFinish;
        this.callback = callback;
        this.report = report;
        // Created before the file is opened, so the failure path below always has a mixer to stop.
        mixer = new OfflineMixer(filter, callback, report, url);
        try {
            movie = openMovie();
            for (Mp4Track streamTrack : movie.getTracks()) {
                String mediaSessionId = streamTrack.getMediaSessionId();
                String streamName = streamTrack.getStreamName();
                // The first track seen for a session fixes the group's stream name.
                if (!avTracks.containsKey(mediaSessionId)) {
                    avTracks.put(mediaSessionId, new AVTrack(streamName, mediaSessionId));
                }
                // A second audio or a second video track in the same session rejects the file;
                // tracks of other types are skipped, though their session still gets a group.
                if (streamTrack.getTrackType().equals(TrackType.AUDIO)) {
                    if (avTracks.get(mediaSessionId).getAudio() != null) {
                        throw new FileNotSupportedForMixer("File have two audio tracks with same mediaSessionId (ATOM TNAM)");
                    }
                    avTracks.get(mediaSessionId).setAudio(streamTrack);
                } else if (streamTrack.getTrackType().equals(TrackType.VIDEO)) {
                    if (avTracks.get(mediaSessionId).getVideo() != null) {
                        throw new FileNotSupportedForMixer("File have two video tracks with same mediaSessionId (ATOM TNAM)");
                    }
                    avTracks.get(mediaSessionId).setVideo(streamTrack);
                }
            }
            streamThreads = new ArrayList<>(avTracks.size());
        } catch (Throwable e) {
            // Any failure, including the duplicate checks, closes the movie if one was opened and
            // stops the mixer before rethrowing.
            log.error(e.getMessage());
            stop(shutdownServerOnFinish);
            throw e;
        }
    }

    private Mp4Movie openMovie() throws Exception {
        // Releases any movie already held; during construction the field is still null, so nothing
        // is closed.
        closeMovie();
        return openMovie(url);
    }

    private static Mp4Movie openMovie(String url) throws IOException {
        return Mp4Reader.read(new BufferedInputStream(new FileInputStream(url)));
    }

    /**
     * Method to process input MP4 file and save it to output file.
     * In the server mode this method is appropriate.
     */
    public void processWithThreads() throws Exception {
        // The mixer runs on its own thread, and that thread's reference is passed to every stream
        // handler.
        Thread mainThread = new Thread(mixer);
        for (AVTrack avTrack : avTracks.values()) {
            IMp4StreamHandler handler = Mp4StreamHandlerFactory.newMp4StreamHandler(mixer, avTrack.getStreamName(), mainThread);
            Mp4AVStream stream = new Mp4AVStream(avTrack.getMediaSessionId(), url, movie, handler, mixer.getTime());
            streamThreads.add(new Thread(stream));
        }
        mainThread.start();
        for (Thread thread : streamThreads) {
            thread.start();
        }
        try {
            // Only the mixer thread is awaited; stream threads are not joined, and an interrupt
            // ends the wait and falls through to stop.
            mainThread.join();
        } catch (InterruptedException ignore) {
        }
        stop(shutdownServerOnFinish);
    }

    /**
     * Method to process input MP4 file and save it to output file.
     * In the service mode use {@link #processWithThreads} method. This method runs all streams
     * synchronously in the calling thread.
     */
    public void process() throws Exception {
        List<Mp4AVStream> streamList = new ArrayList<>(avTracks.size());
        for (AVTrack avTrack : avTracks.values()) {
            // No mixer thread exists on this path, so handlers get null instead of a thread
            // reference.
            IMp4StreamHandler handler = Mp4StreamHandlerFactory.newMp4StreamHandler(mixer, avTrack.getStreamName(), null);
            streamList.add(new Mp4AVStream(avTrack.getMediaSessionId(), url, movie, handler, mixer.getTime()));
        }
        // Each pass advances every remaining stream one step, drops those whose step returns true,
        // then advances the mixer once. The loop ends on the factory's stream count, not on
        // streamList being empty. Example: with two streams where one finishes in pass 3, pass 4
        // steps only the other stream before the mixer step.
        while (Mp4StreamHandlerFactory.getNumberOfStreams() > 0) {
            streamList.removeIf(Mp4AVStream::produceOneStep);
            mixer.produceOneStep();
        }

        stop(shutdownServerOnFinish);
    }

    /**
     * Closes the movie and stop offline mixer.
     *
     * @param serviceMode in case of service mode offline mixer is shutting down.
     */
    private void stop(boolean serviceMode) {
        closeMovie();
        // The flag comes from shutdownServerOnFinish: service mode hands the callback and report
        // to shutdown, and otherwise the mixer is only closed.
        if (serviceMode) {
            mixer.shutdown(callback, report);
        } else {
            mixer.close();
        }
    }

    private void closeMovie() {
        if (movie != null) {
            try {
                // A close failure is logged as a warning and not rethrown, so stop still reaches
                // the mixer.
                movie.close();
            } catch (IOException e) {
                log.warn("Failed to close movie " + url);
            }
        }
    }

    /**
     * Returns a tracks metadata as JSON string.
     *
     * @param url file to parse
     * @return json as String
     */
    public static String getTracksInfoInString(String url) throws IOException {
        // Opens its own movie, independent of any instance, and the finally block closes it even
        // if building the JSON fails.
        Mp4Movie movie = openMovie(url);
        try {
            List<Map<String, Object>> tracksList = new ArrayList<>();
            for (Mp4Track streamTrack : movie.getTracks()) {
                String mediaSessionId = streamTrack.getMediaSessionId();
                String streamName = streamTrack.getStreamName();
                String trackId = String.valueOf(streamTrack.getTrackId());
                String trackType = streamTrack.getTrackType().toString();
                String duration = String.valueOf(streamTrack.getDurationInMs());
                String timeScale = String.valueOf(streamTrack.getMediaHeaderBox().getTimescale());
                // Every non-video track is read through its audio sample entry; codec is always
                // set, and the other fields stay null unless their branch sets them.
                String codec;
                String sampleRate = null;
                String width = null;
                String height = null;
                String channels = null;
                if (TrackType.VIDEO.equals(streamTrack.getTrackType())) {
                    codec = streamTrack.getVisualSampleEntry().getType();
                    width = String.valueOf(streamTrack.getVisualSampleEntry().getWidth());
                    height = String.valueOf(streamTrack.getVisualSampleEntry().getHeight());
                } else {
                    codec = streamTrack.getAudioSampleEntry().getType();
                    sampleRate = String.valueOf(streamTrack.getAudioSampleEntry().getSampleRate());
                    channels = String.valueOf(streamTrack.getAudioSampleEntry().getChannelCount());
                }
                Map<String, Object> trackMap = new HashMap<>();
                trackMap.put("trackId", trackId);
                trackMap.put("mediaSessionId", mediaSessionId);
                trackMap.put("streamName", streamName);
                trackMap.put("trackType", trackType);
                trackMap.put("durationInMS", duration);
                trackMap.put("timescale", timeScale);
                trackMap.put("trackCodec", codec);
                // Only non-null values are put, so video entries carry width and height and the
                // others carry sampleRate and channels.
                if (sampleRate != null) {
                    trackMap.put("sampleRate", sampleRate);
                }
                if (channels != null) {
                    trackMap.put("channels", channels);
                }
                if (width != null) {
                    trackMap.put("width", width);
                }
                if (height != null) {
                    trackMap.put("height", height);
                }
                List<Map<String, String>> tracksListMediaTimes = new ArrayList<>();
                List<Edit> timeEdits = streamTrack.getEdits();
                // Running end of the previous edit, so edits are laid end to end starting at 0.
                int durationMs = 0;
                for (Edit timeEdit : timeEdits) {
                    Map<String, String> trackEdit = new HashMap<>();
                    // An edit whose media time is -1 is reported as "pause"; any other edit is reported as
                    // "media".
                    String type = (timeEdit.getMediaTime() == -1) ? "pause" : "media";
                    String startMs = String.valueOf(durationMs);
                    // Scales the duration by 1000 and adds it; the compound assignment casts the
                    // double sum back to int, truncating fractions. Example: edits of 1.5 and 2.25
                    // give 0 to 1500, then 1500 to 3750.
                    durationMs += (timeEdit.getDuration() * 1000.0);
                    String endMs = String.valueOf(durationMs);
                    trackEdit.put("type", type);
                    trackEdit.put("startInMs", startMs);
                    trackEdit.put("endInMs", endMs);
                    tracksListMediaTimes.add(trackEdit);
                }
                trackMap.put("trackEdits", tracksListMediaTimes);
                tracksList.add(trackMap);
            }
            return new ObjectMapper().writeValueAsString(tracksList);
        } finally {
            movie.close();
        }
    }
}
