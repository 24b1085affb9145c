/*
 * Declares each tunable as a constant holding its property key, default and parser. getValue asks
 * the current Config instance on every call and parses the raw text, so nothing is cached here,
 * and a missing key yields the default.
 */
package com.norvanix.sdk.setting;

import com.norvanix.sdk.config.Config;

import java.util.function.Function;

/**
 * A typed setting: its value comes from the configuration file under its key, else the default.
 */
public final class Settings<T> {
    public static final Settings<Integer> WS_PORT = new Settings<>("ws_port", 8080, Integer::valueOf);
    public static final Settings<Integer> WS_PING_INTERVAL = new Settings<>("ws_ping_interval", 5, Integer::valueOf);
    public static final Settings<Boolean> HANDLER_ASYNC_DISCONNECT = new Settings<>("handler_async_disconnect", false, Boolean::valueOf);
    public static final Settings<String> ALLOW_DOMAINS = new Settings<>("allow_domains", "", Function.identity());
    /**
     * The value is in seconds; ManagerApiConnection multiplies it by 1000 to get milliseconds.
     */
    public static final Settings<Integer> REST_REQUEST_TIMEOUT = new Settings<>("rest_request_timeout", 5, Integer::valueOf);
    public static final Settings<Integer> REST_MAX_CONNECTIONS = new Settings<>("rest_max_connections", 20, Integer::valueOf);
    public static final Settings<Integer> HLS_LIST_SIZE = new Settings<>("hls_list_size", 8, Integer::valueOf);
    public static final Settings<Integer> HLS_MIN_LIST_SIZE = new Settings<>("hls_min_list_size", 2, Integer::valueOf);
    public static final Settings<Integer> HLS_VERSION = new Settings<>("hls_version", 3, Integer::valueOf);
    public static final Settings<Integer> HLS_HOLD_SEGMENTS_SIZE = new Settings<>("hls_hold_segments_size", 5, Integer::valueOf);
    public static final Settings<Boolean> HLS_HOLD_SEGMENTS_BEFORE_DELETE = new Settings<>("hls_hold_segments_before_delete", false, Boolean::valueOf);

    private final String key;
    private final T defaultValue;
    private final Function<String, T> parser;

    private Settings(String key, T defaultValue, Function<String, T> parser) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public T getValue() {
        String value = Config.getInstance().getProperty(key);
        // Parse failures are not caught: Integer.valueOf throws NumberFormatException for text
        // such as "8080x", while Boolean.valueOf returns false for anything but "true".
        return value == null ? defaultValue : parser.apply(value);
    }
}
