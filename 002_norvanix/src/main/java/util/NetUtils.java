/*
 * Reads network settings from the shared Config instance.
 */
package util;

import com.norvanix.sdk.rtmp.Config;

/**
 * Network settings of the softphone.
 */
public class NetUtils {
    /**
     * The MSRP port from the configuration (msrp_port), 2855 by default.
     */
    public static int getMsrpPort() {
        String port = Config.getInstance().getProperty("msrp_port");
        // A missing property gives 2855; a value that is not an integer makes parseInt throw
        // NumberFormatException.
        return port == null ? 2855 : Integer.parseInt(port);
    }
}
