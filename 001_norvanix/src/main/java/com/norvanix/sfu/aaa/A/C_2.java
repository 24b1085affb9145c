package com.norvanix.sfu.aaa.A;

/**
 * Thrown when authentication failed.
 */
public class C_2 extends Exception {
    public C_2(String message) {
        super(message);
    }
}
