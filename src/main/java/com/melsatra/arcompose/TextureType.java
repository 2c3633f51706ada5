package com.melsatra.arcompose;

/**
 * Kind of GL texture a frame arrives in.
 */
public enum TextureType {
    GL2_OES,
    GL2_2D,
}
