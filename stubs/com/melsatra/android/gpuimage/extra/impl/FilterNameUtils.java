// Stand-in for the GL filter library's name registry
// (com.melsatra.android.gpuimage.extra.impl.FilterNameUtils), for the filters of this stand-in.
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageFilterGroup;
import com.melsatra.android.gpuimage.GPUImageMotionBlurBlendFilter;
import com.melsatra.android.gpuimage.GPUImageSourceOverBlendFilter;

/**
 * Names a filter by its kind, and makes a new filter of the kind a name gives.
 */
public class FilterNameUtils {
    private static final String TAG = "FilterNameUtils";

    public static String getFilterName(GPUImageFilter filter) {
        return filter.getClass().getSimpleName();
    }

    /**
     * Returns null for a name that no filter here has.
     */
    public static GPUImageFilter getFilterByName(Context context, String name) {
        if ("GPUImageFilter".equals(name)) {
            return new GPUImageFilter();
        } else if ("GPUImageFilterGroup".equals(name)) {
            return new GPUImageFilterGroup();
        } else if ("GPUImageSourceOverBlendFilter".equals(name)) {
            return new GPUImageSourceOverBlendFilter();
        } else if ("GPUImageMotionBlurBlendFilter".equals(name)) {
            return new GPUImageMotionBlurBlendFilter(context);
        }
        Log.w(TAG, "unknown filter " + name);
        return null;
    }
}
