/*
 * Gives the shared configuration a name in this package and reads the video switch once.
 */
package com.norvanix.sdk.rtmp;

/**
 * The name the 002 part reads the server configuration under: the same single instance and file
 * as com.norvanix.sdk.config.Config.
 */
public class Config extends com.norvanix.sdk.config.Config {
    /**
     * Read once when the class loads, so a later change to video_enabled is not seen through this
     * constant.
     */
    public static final boolean VIDEO_ENABLED = getInstance().getBooleanProperty("video_enabled");

    public static Config getInstance() {
        return (Config) com.norvanix.sdk.config.Config.getInstance();
    }
}
