package com.norvanix.sfu.aaa.A;

/**
 * Thrown when the user lacks the permission for an operation.
 */
public class B_2 extends Exception {
    public B_2(String message) {
        super(message);
    }
}
