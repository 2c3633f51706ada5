// Part of the previewer stand-ins (INSPreviewer, MediaPreviewer): the clips of a preview laid end
// to end as one timeline, each stretch of a file played at its speed.
package com.melsatra.arplayer.shadows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps timeline time to the clip and file time under it, and back (all ms).
 */
public final class Timeline {

    private static final class Stretch {
        int clip;
        long srcStart;
        long srcEnd;
        double speed;
        long mediaStart;

        long mediaLength() {
            return (long) ((srcEnd - srcStart) / speed);
        }
    }

    private final List<Stretch> mStretches = new ArrayList<>();
    private long mDurationMs;

    /**
     * startMs to endMs of the file at location, within the file (below 0: its start, its end),
     * and the file's picture width and height. Throws when the file cannot be read.
     */
    public static long[] range(String location, long startMs, long endMs) throws IOException {
        Mp4Probe probe = Mp4Probe.probe(location);
        long duration = probe.durationMs;
        return new long[]{Math.max(0, startMs), endMs < 0 ? duration : Math.min(endMs, duration), probe.width, probe.height};
    }

    /** Appends srcStart to srcEnd of clip's file, played at speed. */
    public void add(int clip, long srcStart, long srcEnd, double speed) {
        if (srcEnd <= srcStart || speed <= 0) {
            return;
        }
        Stretch stretch = new Stretch();
        stretch.clip = clip;
        stretch.srcStart = srcStart;
        stretch.srcEnd = srcEnd;
        stretch.speed = speed;
        stretch.mediaStart = mDurationMs;
        mStretches.add(stretch);
        mDurationMs += stretch.mediaLength();
    }

    public long getDuration() {
        return mDurationMs;
    }

    /** The clip playing at mediaMs; -1 for an empty timeline. */
    public int clipAt(long mediaMs) {
        Stretch stretch = at(mediaMs);
        return stretch == null ? -1 : stretch.clip;
    }

    public long toSrc(long mediaMs) {
        Stretch stretch = at(mediaMs);
        if (stretch == null) {
            return 0;
        }
        return Math.min(stretch.srcEnd, stretch.srcStart + (long) ((mediaMs - stretch.mediaStart) * stretch.speed));
    }

    /** The first timeline time that plays srcMs of a file; -1 when none does. */
    public long toMedia(long srcMs) {
        for (Stretch stretch : mStretches) {
            if (srcMs >= stretch.srcStart && srcMs <= stretch.srcEnd) {
                return stretch.mediaStart + (long) ((srcMs - stretch.srcStart) / stretch.speed);
            }
        }
        return -1;
    }

    private Stretch at(long mediaMs) {
        Stretch found = null;
        for (Stretch stretch : mStretches) {
            if (stretch.mediaStart > mediaMs) {
                break;
            }
            found = stretch;
        }
        return found;
    }
}
