package com.melsatra.insta360.playstate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gives the view at any time of a play-state animation, moving linearly from each key state to
 * the next; angles turn the short way round.
 */
public class TransformPointHelper {
    private final List<PlayState> mStates = new ArrayList<>();

    public synchronized void setStateList(List<PlayState> states) {
        mStates.clear();
        mStates.addAll(states);
        Collections.sort(mStates, new Comparator<PlayState>() {
            @Override
            public int compare(PlayState a, PlayState b) {
                return Long.compare(a.getTimeMs(), b.getTimeMs());
            }
        });
    }

    /**
     * The view at timeMs; before the first key state it is the first, after the last the last.
     * Null only without key states.
     */
    public synchronized StatePoint getTransformPointForced(long timeMs) {
        if (mStates.isEmpty()) {
            return null;
        }
        PlayState first = mStates.get(0);
        if (timeMs <= first.getTimeMs()) {
            return first;
        }
        for (int i = 1; i < mStates.size(); i++) {
            PlayState to = mStates.get(i);
            if (timeMs <= to.getTimeMs()) {
                PlayState from = mStates.get(i - 1);
                double t = (double) (timeMs - from.getTimeMs()) / (to.getTimeMs() - from.getTimeMs());
                return new StatePoint(lerp(from.getFov(), to.getFov(), t), lerp(from.getDistance(), to.getDistance(), t),
                        lerpAngle(from.getYaw(), to.getYaw(), t), lerpAngle(from.getPitch(), to.getPitch(), t),
                        lerpAngle(from.getRoll(), to.getRoll(), t));
            }
        }
        return mStates.get(mStates.size() - 1);
    }

    private static double lerp(double from, double to, double t) {
        return from + (to - from) * t;
    }

    private static double lerpAngle(double from, double to, double t) {
        double delta = Math.IEEEremainder(to - from, 2 * Math.PI);
        return from + delta * t;
    }

    public synchronized void clear() {
        mStates.clear();
    }
}
