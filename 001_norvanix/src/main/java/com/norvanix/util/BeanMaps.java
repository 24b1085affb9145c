/*
 * Converts any bean into a map of its properties through one shared Jackson ObjectMapper, leaving
 * out properties whose value is null.
 */
package com.norvanix.util;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A bean as the map of its non-null properties, as a client is sent it.
 */
public class BeanMaps {
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Set once in the static block, before any conversion can use the mapper.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(Object bean) {
        return mapper.convertValue(bean, Map.class);
    }
}
