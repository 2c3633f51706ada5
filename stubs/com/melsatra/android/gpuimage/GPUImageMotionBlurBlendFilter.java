// Stand-in for the GL filter library's motion-blur blend filter
// (com.melsatra.android.gpuimage.GPUImageMotionBlurBlendFilter): it keeps its mix and blur texture.
package com.melsatra.android.gpuimage;

import android.content.Context;

import java.util.Map;

/**
 * Mixes the frame with an accumulated blur texture by a mix percent.
 */
public class GPUImageMotionBlurBlendFilter extends GPUImageFilter {
    private static final String KEY_MIX_PERCENT = "mix_percent";

    private final Context mContext;
    private float mMixPercent;
    private int mBlurTexture;

    public GPUImageMotionBlurBlendFilter(Context context) {
        mContext = context;
    }

    public void setMixPercent(float mixPercent) {
        mMixPercent = mixPercent;
    }

    public void setBlurTexture(int blurTexture) {
        mBlurTexture = blurTexture;
    }

    @Override
    public void putExtras(Map<String, Object> extras) {
        extras.put(KEY_MIX_PERCENT, mMixPercent);
    }

    @Override
    public void getExtras(Map<String, Object> extras) {
        Object mixPercent = extras.get(KEY_MIX_PERCENT);
        if (mixPercent instanceof Float) {
            mMixPercent = (Float) mixPercent;
        }
    }
}
