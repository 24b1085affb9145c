/*
 * Defines the lifecycle hooks a client handler must provide. WSServerHandler excludes every method
 * with one of these names from name-based dispatch, so a client cannot call them directly by name.
 */
package com.norvanix.server.client;

import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.concurrent.CompletableFuture;

/**
 * A client's handler: the server calls its connect, connection and disconnect, and any other of
 * its public methods of the form (IClient, argument) by the name that the client sends.
 */
public interface Invoker {
    Invoker getParent();

    CompletableFuture<Boolean> connect(IClient client, CallArguments transferData);

    boolean connection(IClient client, Connection params);

    CompletableFuture<Boolean> disconnect(IClient client, String reason);
}
