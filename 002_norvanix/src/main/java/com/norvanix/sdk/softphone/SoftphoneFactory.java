/*
 * Reads the softphones' local and external addresses from the shared configuration on every call,
 * with no caching. An external address that is not set falls back to the local one, and a local
 * address that is not set falls back to loopback.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sdk.rtmp.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The addresses of the softphones: the local one they listen on (local_ip) and the one the far
 * end reaches them at (external_ip, the local one by default).
 */
public class SoftphoneFactory {
    public static InetAddress getLocalIp() {
        // Defaults to the loopback address when local_ip is not set.
        return address("local_ip", InetAddress.getLoopbackAddress());
    }

    public static InetAddress getExternalInetAddress() {
        // Falls back to getLocalIp, so the chain is external_ip, then local_ip, then loopback.
        return address("external_ip", getLocalIp());
    }

    private static InetAddress address(String key, InetAddress defaultAddress) {
        String value = Config.getInstance().getProperty(key);
        try {
            // A null or empty value gives the default; otherwise getByName parses a literal
            // address or resolves a host name.
            return value == null || value.isEmpty() ? defaultAddress : InetAddress.getByName(value);
        } catch (UnknownHostException e) {
            // Turns a bad address into an unchecked exception that names the key and the value.
            throw new IllegalStateException("Bad address in " + key + ": " + value, e);
        }
    }
}
