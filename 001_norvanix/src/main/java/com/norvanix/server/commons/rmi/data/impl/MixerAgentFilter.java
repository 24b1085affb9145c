/*
 * Selects streams for a mixer by name. accept passes every stream when the list is null or empty,
 * and otherwise only exact, case-sensitive matches: a list of ["a"] accepts "a" and rejects "A".
 */
package com.norvanix.server.commons.rmi.data.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Which streams a mixer takes, by stream name; an empty list takes every stream.
 */
public class MixerAgentFilter {
    private List<String> streamNames = new ArrayList<>();

    public List<String> getStreamNames() { return streamNames; }
    public void setStreamNames(List<String> streamNames) { this.streamNames = streamNames; }

    public boolean accept(String streamName) {
        return streamNames == null || streamNames.isEmpty() || streamNames.contains(streamName);
    }
}
