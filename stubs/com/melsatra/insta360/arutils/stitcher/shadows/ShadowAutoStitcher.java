package com.melsatra.insta360.arutils.stitcher.shadows;

import com.melsatra.insta360.arutils.stitcher.AutoStitcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native overlap matcher behind com.melsatra.insta360.arutils.stitcher
 * .AutoStitcher (a Robolectric shadow). It matches nothing: it hands back the offset it was
 * given, scored as a full match.
 */
@Implements(AutoStitcher.class)
public class ShadowAutoStitcher {

    @Implementation
    protected static String nativeMatch(String offset, int version, int lensType, String[] images, float[] score) {
        score[0] = 1f;
        return offset;
    }
}
