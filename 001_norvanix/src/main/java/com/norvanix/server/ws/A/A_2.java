package com.norvanix.server.ws.A;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes objects as indented JSON, for the log.
 */
public class A_2 {
    private static final A_2 instance = new A_2();
    private final ObjectMapper mapper = new ObjectMapper();

    public static A_2 A() {
        return instance;
    }

    public String A(Object object) {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (IOException e) {
            return String.valueOf(object);
        }
    }
}
