/*
 * Checked exception that carries only a message, so callers must declare it or catch it.
 */
package com.norvanix.tools.offlinemixer;

/**
 * Thrown for a file whose tracks the mixer can not take.
 */
public class FileNotSupportedForMixer extends Exception {
    public FileNotSupportedForMixer(String message) {
        super(message);
    }
}
