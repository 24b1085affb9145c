/*
 * The two states a client's connection can report.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum ConnectionStatus {
    ESTABLISHED,
    DISCONNECTED
}
