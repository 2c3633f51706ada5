/*
 * Adapts a DirectTextureFilter to the init, filter and deInit calls made from native code,
 * converting native texture-type codes to TextureType.
 */
package com.melsatra.arcompose;

import java.util.Locale;

public class TextureFilterWrapper {
    private BaseTextureFilter mFilterObject;

    private static final int GL2_OES_TEXTURE = 0;
    private static final int GL2_2D_TEXTURE = 1;

    public TextureFilterWrapper(DirectTextureFilter filter) {
        mFilterObject = filter;
    }

    /**
     * Code 0 maps to GL2_OES and code 1 to GL2_2D; any other code throws IllegalArgumentException
     * naming the value.
     */
    private static TextureType jniTextureTypeToEnum(int type) {
        switch (type) {
            case GL2_OES_TEXTURE:
                return TextureType.GL2_OES;
            case GL2_2D_TEXTURE:
                return TextureType.GL2_2D;
        }
        throw new IllegalArgumentException(String.format(Locale.getDefault(), "native texture type: %d", type));
    }

    // ----- call by jni -----
    private int filter(int texture, long time) {
        // The cast holds because the only constructor accepts a DirectTextureFilter.
        return ((DirectTextureFilter) mFilterObject).filterToCurrentFb(texture, time);
    }

    private int init(int width, int height, int jniTextureType, int exportFb, boolean isEncoderInputFlipped) {
        return mFilterObject.init(width, height, jniTextureTypeToEnum(jniTextureType), exportFb, isEncoderInputFlipped);
    }

    private void deInit() {
        mFilterObject.deInit();
    }
}
