/*
 * Renders objects as indented JSON through one shared mapper. If serialization fails with an
 * IOException, it returns the object's toString, or "null" for a null object.
 */
package com.norvanix.server.ws.util;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes objects as indented JSON, for the log.
 */
public class JsonPrinter {
    private static final JsonPrinter instance = new JsonPrinter();
    private final ObjectMapper mapper = new ObjectMapper();

    public static JsonPrinter getInstance() {
        return instance;
    }

    public String toPrettyJson(Object object) {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (IOException e) {
            return String.valueOf(object);
        }
    }
}
