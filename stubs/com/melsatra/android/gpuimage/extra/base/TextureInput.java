// Stand-in for the GL filter library's texture input (com.melsatra.android.gpuimage.extra.base.TextureInput).
package com.melsatra.android.gpuimage.extra.base;

/**
 * One image input of a multi-input filter: a file path, or "res_" and a resource id.
 */
public class TextureInput {
    private final String mSource;

    public TextureInput(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }
}
