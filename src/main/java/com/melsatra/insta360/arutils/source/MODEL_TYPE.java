package com.melsatra.insta360.arutils.source;

/**
 * Layout of an already stitched picture: NORMAL for a flat picture or an unstitched dual-lens
 * one, SPHERICAL_MONO for one 2:1 panorama, SPHERICAL_TOP_BOTTOM and SPHERICAL_LEFT_RIGHT for two
 * panoramas stacked (1:1) or side by side (4:1).
 */
public enum MODEL_TYPE {
    NORMAL, SPHERICAL_MONO, SPHERICAL_TOP_BOTTOM, SPHERICAL_LEFT_RIGHT
}
