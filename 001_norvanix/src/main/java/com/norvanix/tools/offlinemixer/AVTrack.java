package com.norvanix.tools.offlinemixer;

import com.norvanix.media.G.A.F;

/**
 * The audio and video track of one mediaSessionId.
 */
public class AVTrack {
    private final String streamName;
    private final String mediaSessionId;
    private F audio;
    private F video;

    public AVTrack(String streamName, String mediaSessionId) {
        this.streamName = streamName;
        this.mediaSessionId = mediaSessionId;
    }

    public String getStreamName() { return streamName; }
    public String getMediaSessionId() { return mediaSessionId; }

    public F getAudio() { return audio; }
    public void setAudio(F audio) { this.audio = audio; }

    public F getVideo() { return video; }
    public void setVideo(F video) { this.video = video; }
}
