package com.norvanix.sfu.aaa.A;

/**
 * Thrown when the user already exists.
 */
public class D_2 extends Exception {
    public D_2(String message) {
        super(message);
    }
}
