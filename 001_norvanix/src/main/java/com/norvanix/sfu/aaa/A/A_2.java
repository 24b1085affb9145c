package com.norvanix.sfu.aaa.A;

/**
 * Thrown when the user does not exist.
 */
public class A_2 extends Exception {
    public A_2(String message) {
        super(message);
    }
}
