/*
 * Loads conf/norvanix.properties under the home folder once, in the constructor, into a Properties
 * table and serves trimmed string and boolean lookups. getInstance lazily creates one instance
 * under the class lock, always of the subclass com.norvanix.sdk.rtmp.Config. A missing file is
 * only logged, after which every lookup returns null; an unreadable file fails construction with
 * IllegalStateException.
 */
package com.norvanix.sdk.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's configuration: one properties file, conf/norvanix.properties, under the server's
 * home folder (the system property norvanix.home, else the working folder). The 002 part reads the
 * same instance as com.norvanix.sdk.rtmp.Config.
 */
public class Config {
    private static final Logger log = LoggerFactory.getLogger(Config.class);
    public static final String PROPERTIES_FILE = Dirs.conf.name() + "/norvanix.properties";
    private static final String VERSION = "1.0";
    private static Config instance;

    private final Properties properties = new Properties();

    protected Config() {
        File file = new File(getFullPath(PROPERTIES_FILE));
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                properties.load(is);
            } catch (IOException e) {
                throw new IllegalStateException("Can't read " + file, e);
            }
        } else {
            log.info("No " + file + ", using defaults");
        }
    }

    public static synchronized Config getInstance() {
        if (instance == null) {
            // The file is read only once per process, so edits made to it later are not seen.
            instance = new com.norvanix.sdk.rtmp.Config();
        }
        return instance;
    }

    public static String getHome() {
        // The default "." resolves against the working folder.
        return System.getProperty("norvanix.home", ".");
    }

    public static String getFullPath(String relativePath) {
        return new File(getHome(), relativePath).getPath();
    }

    public String getVersion() {
        return VERSION;
    }

    public String getProperty(String key) {
        String value = properties.getProperty(key);
        // Trimming keeps trailing spaces in the file from breaking integer parsing in Settings.
        return value == null ? null : value.trim();
    }

    public boolean getBooleanProperty(String key) {
        // Boolean.parseBoolean gives false for a missing key and for any text other than "true",
        // ignoring case.
        return Boolean.parseBoolean(getProperty(key));
    }
}
