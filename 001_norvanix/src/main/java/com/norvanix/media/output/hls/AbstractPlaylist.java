/*
 * Shared base for HLS playlists: it holds sequence counters, the target duration and the segment
 * lists, and leaves rendering to write and getDeltaPlaylist in subclasses. List sizes, version and
 * segment retention are read from Settings once, at construction. Subclasses retire segments
 * through holdSegment, which either deletes the segment file at once or keeps a bounded queue and
 * deletes the oldest file when the queue is full.
 */
package com.norvanix.media.output.hls;

import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPlaylist {

    protected final int maxSegments;
    protected final int minSegments;
    protected final int version;
    protected long targetDuration = 0;
    protected long mediaSequence = 0;
    protected long discontinuitySequence = 0;
    protected String playlist;
    protected List<ISegment> segments = new ArrayList<>();
    protected List<ISegment> holdSegmentsList = new ArrayList<>();
    protected final int holdSegmentsSize;
    protected final boolean holdSegments;

    public AbstractPlaylist(long targetDuration) {
        this.maxSegments = Settings.HLS_LIST_SIZE.getValue().intValue();
        this.minSegments = Settings.HLS_MIN_LIST_SIZE.getValue().intValue();
        this.version = Settings.HLS_VERSION.getValue().intValue();
        this.targetDuration = targetDuration;
        this.holdSegmentsSize = Settings.HLS_HOLD_SEGMENTS_SIZE.getValue().intValue();
        this.holdSegments = Settings.HLS_HOLD_SEGMENTS_BEFORE_DELETE.getValue();
    }

    public String getPlaylist() {
        return playlist;
    }

    public abstract String write();

    /**
     * Puts the end-list tag after the subclass output, marking the playlist as finished.
     */
    public String writeWithTrailingEnd() {
        StringBuilder builder = new StringBuilder();
        builder.append(write());
        builder.append("#EXT-X-ENDLIST").append("\n");
        return builder.toString();
    }

    public abstract String getDeltaPlaylist();

    /**
     * With holding on and a size of 3, the fourth held segment evicts the first, whose file is
     * deleted; with holding off the file goes at once.
     */
    protected void holdSegment(ISegment segment) {
        if (holdSegments) {
            if (holdSegmentsList.size() >= holdSegmentsSize) {
                ISegment segmentToDelete = holdSegmentsList.remove(0);
                removeSegment(segmentToDelete);
            }
            holdSegmentsList.add(segment);
        } else {
            removeSegment(segment);
        }
    }

    /**
     * Target duration only grows: from 6, a 4 second segment keeps 6 and a 7 second segment raises
     * it to 7.
     */
    protected void updateTargetDuration(long duration) {
        this.targetDuration = Math.max(this.targetDuration, duration);
    }

    protected void removeSegment(ISegment segment) {
        new File(segment.getFilename()).delete();
    }
}
