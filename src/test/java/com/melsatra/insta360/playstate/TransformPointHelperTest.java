/*
 * Checks TransformPointHelper. Given key states in any order, it interpolates fov, distance, pitch
 * and yaw between them, returns the nearest key state itself outside their time range, and returns
 * null when it has no states.
 */
package com.melsatra.insta360.playstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;

/**
 * The view between, before and after the key states of a play-state animation.
 */
public class TransformPointHelperTest {

    @Test
    public void interpolatesBetweenAndClampsOutside() {
        PlayState late = new PlayState(3000, 60, 2, 3.0, 0.4, 0);
        // Listed after the later state, so the results below show the helper does not rely on the
        // order given.
        PlayState early = new PlayState(1000, 100, 1, -3.0, 0, 0);
        TransformPointHelper helper = new TransformPointHelper();
        assertNull(helper.getTransformPointForced(0));
        helper.setStateList(Arrays.asList(late, early));

        // 1500 lies a quarter of the way from 1000 to 3000: fov 100 + (60 - 100) / 4 = 90,
        // distance 1 + 1/4 = 1.25, and pitch 0 + 0.4/4 = 0.1.
        StatePoint middle = helper.getTransformPointForced(1500);
        assertEquals(90, middle.getFov(), 1e-9);
        assertEquals(1.25, middle.getDistance(), 1e-9);
        assertEquals(0.1, middle.getPitch(), 1e-9);
        // from -3.0 to 3.0 the short way is through pi, 0.283 rad
        assertEquals(-3.0 - (2 * Math.PI - 6.0) / 4, middle.getYaw(), 1e-9);

        assertSame(early, helper.getTransformPointForced(0));
        assertSame(late, helper.getTransformPointForced(5000));
        helper.clear();
        assertNull(helper.getTransformPointForced(1500));
    }
}
