package com.norvanix.server.client;

import java.util.HashMap;

/**
 * A call's argument as the client sent it, when the method takes no type of its own.
 */
public class CallArguments extends HashMap<String, Object> {
}
