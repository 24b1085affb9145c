/*
 * Checks the built-in defaults of several settings, a port value read from the configuration file,
 * and that the two Config classes return the same object.
 */
package com.norvanix.sdk.setting;

import com.norvanix.sdk.config.Config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SettingsTest {

    @Test
    void defaultsAndTheConfigurationFile() {
        assertEquals(8, Settings.HLS_LIST_SIZE.getValue());
        assertFalse(Settings.HLS_HOLD_SEGMENTS_BEFORE_DELETE.getValue());
        assertEquals(10, Settings.REST_REQUEST_TIMEOUT.getValue());
        // assertSame requires the rtmp Config to return the very same instance as the sdk Config,
        // not an equal copy.
        assertSame(Config.getInstance(), com.norvanix.sdk.rtmp.Config.getInstance());
        assertEquals("30000", com.norvanix.sdk.rtmp.Config.getInstance().getProperty("port_from"));
        assertFalse(com.norvanix.sdk.rtmp.Config.VIDEO_ENABLED);
    }
}
