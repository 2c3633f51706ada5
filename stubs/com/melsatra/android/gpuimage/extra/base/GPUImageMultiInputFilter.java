// Stand-in for the GL filter library's multi-input filter
// (com.melsatra.android.gpuimage.extra.base.GPUImageMultiInputFilter): it records where each image
// input comes from; images are not decoded, since nothing is drawn.
package com.melsatra.android.gpuimage.extra.base;

import android.content.res.Resources;

import com.melsatra.android.gpuimage.GPUImageFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter with image inputs beside the frame, each set by index.
 */
public class GPUImageMultiInputFilter extends GPUImageFilter {
    private final List<TextureInput> mTextureInputList = new ArrayList<TextureInput>();

    public GPUImageMultiInputFilter(int inputCount) {
        for (int i = 0; i < inputCount; i++) {
            mTextureInputList.add(new TextureInput(null));
        }
    }

    public List<TextureInput> getTextureInputList() {
        return mTextureInputList;
    }

    public void setBitmapByIndex(Resources resources, int resId, int index) {
        setSource("res_" + resId, index);
    }

    public void setBitmapByIndex(String path, int index) {
        setSource(path, index);
    }

    private void setSource(String source, int index) {
        while (mTextureInputList.size() <= index) {
            mTextureInputList.add(new TextureInput(null));
        }
        mTextureInputList.set(index, new TextureInput(source));
    }
}
