/*
 * Immutable summary of one combined recording (creation/modification time, duration in
 * milliseconds, file path, recorder URI), plus a growing list of per-source entries. setParams
 * turns three parallel lists into one map per index, and getMixerParams hands those maps out.
 */
package com.norvanix.media.output.ffmpeg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordReport {

    private final long multiRecorderCreationModificationTime;
    private final long multiRecorderDurationInMS;
    private final String multiRecorderFilePath;
    private final String recorderUri;
    /**
     * One map per source with keys path, durationInMs and creationModificationTime; the list
     * reference is final, but setParams changes its contents.
     */
    private final List<Map<String, Object>> mixerParams = new ArrayList<>();

    public RecordReport(long multiRecorderCreationModificationTime, long multiRecorderDurationInMS, String multiRecorderFilePath, String recorderUri) {
        this.multiRecorderCreationModificationTime = multiRecorderCreationModificationTime;
        this.multiRecorderDurationInMS = multiRecorderDurationInMS;
        this.multiRecorderFilePath = multiRecorderFilePath;
        this.recorderUri = recorderUri;
    }

    /**
     * Walks filePath by index, so the other two lists need at least as many entries or get throws
     * IndexOutOfBoundsException; each call appends, so two calls with two paths each leave four
     * maps.
     */
    public void setParams(List<String> filePath, List<Long> durationInMs, List<Long> creationModificationTime) {
        for (int i = 0; i < filePath.size(); i++) {
            Map<String, Object> params = new HashMap<>();
            params.put("path", filePath.get(i));
            params.put("durationInMs", durationInMs.get(i));
            params.put("creationModificationTime", creationModificationTime.get(i));
            this.mixerParams.add(params);
        }
    }

    public long getMultiRecorderCreationModificationTime() {
        return multiRecorderCreationModificationTime;
    }

    public long getMultiRecorderDurationInMS() {
        return multiRecorderDurationInMS;
    }

    public String getMultiRecorderFilePath() {
        return multiRecorderFilePath;
    }

    public String getRecorderUri() {
        return recorderUri;
    }

    /**
     * Returns the internal list itself, so callers see and can change the stored maps.
     */
    public List<Map<String, Object>> getMixerParams() {
        return mixerParams;
    }
}
