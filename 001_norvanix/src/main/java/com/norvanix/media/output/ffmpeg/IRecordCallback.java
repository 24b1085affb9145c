/*
 * Receives a RecordReport through onRecordComplete when a recording completes.
 */
package com.norvanix.media.output.ffmpeg;

public interface IRecordCallback {
    void onRecordComplete(RecordReport report);
}
