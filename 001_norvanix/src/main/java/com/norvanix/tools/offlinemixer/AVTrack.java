/*
 * Groups one stream's audio and video Mp4Track under a stream name and a media session id. The two
 * names are fixed at construction, while each track is set later and stays null until its setter
 * is called.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mp4.Mp4Track;

/**
 * The audio and video track of one mediaSessionId.
 */
public class AVTrack {
    private final String streamName;
    private final String mediaSessionId;
    private Mp4Track audio;
    private Mp4Track video;

    public AVTrack(String streamName, String mediaSessionId) {
        this.streamName = streamName;
        this.mediaSessionId = mediaSessionId;
    }

    public String getStreamName() { return streamName; }
    public String getMediaSessionId() { return mediaSessionId; }

    public Mp4Track getAudio() { return audio; }
    public void setAudio(Mp4Track audio) { this.audio = audio; }

    public Mp4Track getVideo() { return video; }
    public void setVideo(Mp4Track video) { this.video = video; }
}
