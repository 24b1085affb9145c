package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mp4.Mp4Movie;
import com.norvanix.media.mp4.Mp4Reader;
import com.norvanix.media.mp4.Mp4Track;
import com.norvanix.media.mp4.TrackType;
import com.norvanix.media.output.ffmpeg.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.UnknownBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.UserDataBox;

import static org.junit.jupiter.api.Assertions.*;

class Mp4MultipleStreamProcessorTest {
    @TempDir
    Path dir;

    /**
     * Two streams of 1 s each, video and audio; the second starts 0.5 s late. Track i gets the
     * mediaSessionId sessions[i] in its udta/tnam atom.
     */
    private String recording(String... sessions) throws Exception {
        Path raw = dir.resolve("raw.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000:duration=1",
                "-itsoffset", "0.5", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1",
                "-itsoffset", "0.5", "-f", "lavfi", "-i", "sine=frequency=880:sample_rate=8000:duration=1",
                "-map", "0", "-map", "1", "-map", "2", "-map", "3", "-c:v", "mpeg4", "-fps_mode", "passthrough", "-c:a", "aac",
                "-metadata:s:0", "handler_name=streamA", "-metadata:s:1", "handler_name=streamA",
                "-metadata:s:2", "handler_name=streamB", "-metadata:s:3", "handler_name=streamB",
                raw.toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        Path tagged = dir.resolve("recording.mp4");
        try (IsoFile iso = new IsoFile(raw.toString()); FileOutputStream out = new FileOutputStream(tagged.toFile())) {
            List<TrackBox> tracks = iso.getMovieBox().getBoxes(TrackBox.class);
            for (int i = 0; i < tracks.size(); i++) {
                UserDataBox udta = new UserDataBox();
                UnknownBox tnam = new UnknownBox(Mp4Track.TNAM);
                tnam.setData(ByteBuffer.wrap(sessions[i].getBytes(StandardCharsets.UTF_8)));
                udta.addBox(tnam);
                tracks.get(i).getBoxes().add(0, udta);
            }
            iso.getBox(out.getChannel());
        }
        return tagged.toString();
    }

    private RecordReport report(String url) {
        return new RecordReport(1L, 1500L, url, url);
    }

    /** whether this JVM holds the file open */
    private static boolean isOpen(String file) throws IOException {
        String path = Path.of(file).toRealPath().toString();
        for (String fd : new File("/proc/self/fd").list()) {
            try {
                if (Files.readSymbolicLink(Path.of("/proc/self/fd", fd)).toString().equals(path)) {
                    return true;
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    @Test
    @SuppressWarnings("unchecked")
    void tracksInfoListsTracksWithTheirEdits() throws Exception {
        String url = recording("s1", "s1", "s2", "s2");
        List<Map<String, Object>> tracks = new ObjectMapper().readValue(
                Mp4MultipleStreamProcessor.getTracksInfoInString(url), List.class);
        assertFalse(isOpen(url));
        String text = Files.writeString(dir.resolve("notes.mp4"), "x").toString();
        assertThrows(RuntimeException.class, () -> Mp4MultipleStreamProcessor.getTracksInfoInString(text));
        assertFalse(isOpen(text));
        assertEquals(4, tracks.size());
        Map<String, Object> video = tracks.get(0);
        assertEquals("1", video.get("trackId"));
        assertEquals("s1", video.get("mediaSessionId"));
        assertEquals("streamA", video.get("streamName"));
        assertEquals("VIDEO", video.get("trackType"));
        assertEquals("mp4v", video.get("trackCodec"));
        assertEquals("160", video.get("width"));
        assertEquals("120", video.get("height"));
        assertEquals("1000", video.get("durationInMS"));
        Map<String, Object> audio = tracks.get(3);
        assertEquals("AUDIO", audio.get("trackType"));
        assertEquals("mp4a", audio.get("trackCodec"));
        assertEquals("8000", audio.get("sampleRate"));
        assertNotNull(audio.get("channels"));
        assertNull(audio.get("width"));
        List<Map<String, String>> edits = (List<Map<String, String>>) tracks.get(2).get("trackEdits");
        assertEquals(Map.of("type", "pause", "startInMs", "0", "endInMs", "500"), edits.get(0));
        assertEquals("media", edits.get(1).get("type"));
        assertEquals("500", edits.get(1).get("startInMs"));
    }

    @Test
    void twoTracksOfOneTypeInASessionAreRefused() throws Exception {
        String url = recording("s1", "s1", "s2", "s1");
        Exception e = assertThrows(FileNotSupportedForMixer.class, () ->
                new Mp4MultipleStreamProcessor(new MixerAgentFilter(), url, new OfflineMixerCallback("http://127.0.0.1:1/"), report(url), false));
        assertTrue(e.getMessage().contains("two audio tracks"));
        String videoUrl = recording("s1", "s1", "s1", "s2");
        e = assertThrows(FileNotSupportedForMixer.class, () ->
                new Mp4MultipleStreamProcessor(new MixerAgentFilter(), videoUrl, new OfflineMixerCallback("http://127.0.0.1:1/"), report(videoUrl), false));
        assertTrue(e.getMessage().contains("two video tracks"));
    }

    @Test
    void processWritesTheStreamsOnTheMixerTimeline() throws Exception {
        String url = recording("s1", "s1", "s2", "s2");
        new Mp4MultipleStreamProcessor(new MixerAgentFilter(), url, new OfflineMixerCallback("http://127.0.0.1:1/"), report(url), false).process();
        String output = url.replace(".mp4", "-mixed.mp4");
        Mp4Movie mixed = Mp4Reader.read(new FileInputStream(output));
        assertEquals(4, mixed.getTracks().size());
        long late = mixed.getTracks().stream().filter(t -> !t.getEdits().isEmpty() && t.getEdits().get(0).getMediaTime() == -1).count();
        assertEquals(2, late);
        Mp4Track lateVideo = mixed.getTracks().stream().filter(t -> t.getTrackType() == TrackType.VIDEO && !t.getEdits().isEmpty()).findFirst().get();
        assertEquals(0.5, lateVideo.getEdits().get(0).getDuration(), 0.01);
        assertEquals(1000, lateVideo.getDurationInMs());
        mixed.close();
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", output).inheritIO().start();
        assertEquals(0, probe.waitFor());

        MixerAgentFilter filter = new MixerAgentFilter();
        filter.getStreamNames().add("streamB");
        new Mp4MultipleStreamProcessor(filter, url, new OfflineMixerCallback("http://127.0.0.1:1/"), report(url), false).process();
        mixed = Mp4Reader.read(new FileInputStream(output));
        assertEquals(2, mixed.getTracks().size());
        mixed.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void serviceModePostsTheReportToTheCallback() throws Exception {
        String url = recording("s1", "s1", "s2", "s2");
        CompletableFuture<String> posted = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/done", exchange -> {
            posted.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            OfflineMixerMain.main(new String[]{url, "http://127.0.0.1:" + server.getAddress().getPort() + "/done"});
            Map<String, Object> json = new ObjectMapper().readValue(posted.get(10, TimeUnit.SECONDS), Map.class);
            assertEquals(url, json.get("recorderUri"));
            assertEquals(1500, ((Number) json.get("multiRecorderDurationInMS")).longValue(), 50);
            Map<String, Object> params = ((List<Map<String, Object>>) json.get("mixerParams")).get(0);
            String output = (String) params.get("path");
            assertTrue(Files.size(Path.of(output)) > 0);
            assertEquals(1500, ((Number) params.get("durationInMs")).longValue(), 150);
            Mp4Movie mixed = Mp4Reader.read(new FileInputStream(output));
            assertEquals(4, mixed.getTracks().size());
            mixed.close();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void theCallbackPostsEveryReportInUtf8() throws Exception {
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/done", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            OfflineMixerCallback callback = new OfflineMixerCallback("http://127.0.0.1:" + server.getAddress().getPort() + "/done");
            String room = "\u043a\u043e\u043c\u043d\u0430\u0442\u0430";
            for (int i = 0; i <= Settings.REST_MAX_CONNECTIONS.getValue(); i++) {
                callback.onRecordComplete(new RecordReport(i, 1500L, "recording.mp4", room));
            }
            assertEquals(Settings.REST_MAX_CONNECTIONS.getValue() + 1, posted.size());
            assertTrue(posted.peek().contains("\"recorderUri\":\"" + room + "\""), posted.peek());
        } finally {
            server.stop(0);
        }
    }
}
