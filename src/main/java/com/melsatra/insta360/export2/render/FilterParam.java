/*
 * Serializable snapshot of a GPUImage filter for export. create() records a live filter's
 * registered name, the texture source of each input of a multi-input filter, and an extras map
 * that the filter fills itself. createFilter() rebuilds an equivalent filter on a given Context by
 * looking up that name, reloads each saved source into the same input index, and hands the extras
 * back.
 */
package com.melsatra.insta360.export2.render;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.extra.base.GPUImageMultiInputFilter;
import com.melsatra.android.gpuimage.extra.base.TextureInput;
import com.melsatra.android.gpuimage.extra.impl.FilterNameUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Export Filter Param
 */
public class FilterParam implements Serializable {

    private static final long serialVersionUID = 7675314865395014503L;

    private String mFilterName;

    /**
     * Holds one entry per texture input, in input order. An entry is null, "res_" followed by an
     * Android resource id, or a bitmap path. It stays null for filters that are not multi-input.
     */
    private List<String> mBitmapPath;
    /**
     * Written by the filter's putExtras in create and passed back through getExtras in
     * createFilter; the filter alone decides its keys and values.
     */
    private Map<String, Object> mExtras = new HashMap<>();

    public void setFilterName(String filterName) {
        this.mFilterName = filterName;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public List<String> getBitmapPath() {
        return mBitmapPath;
    }

    public void setBitmapPath(List<String> bitmapPath) {
        this.mBitmapPath = bitmapPath;
    }

    /**
     * Captures a filter as its name, its texture source paths by input index (null where an input
     * has no source), and its extras.
     */
    public static FilterParam create(GPUImageFilter gpuImageFilter) {

        FilterParam filterParam = new FilterParam();
        filterParam.setFilterName(FilterNameUtils.getFilterName(gpuImageFilter));
        if (gpuImageFilter instanceof GPUImageMultiInputFilter) {
            GPUImageMultiInputFilter gpuImageMultiInputFilter = (GPUImageMultiInputFilter) gpuImageFilter;
            List<String> imagePath = new ArrayList<String>();
            for (TextureInput textureInput : gpuImageMultiInputFilter.getTextureInputList()) {
                String path = textureInput.getSource();
                // Null sources are kept, so list positions match the filter's original input
                // indices.
                imagePath.add(path);
            }
            filterParam.setBitmapPath(imagePath);
        }
        gpuImageFilter.putExtras(filterParam.mExtras);
        return filterParam;
    }

    /**
     * Returns null when no filter is registered under mFilterName. Null entries are skipped, so
     * those inputs keep whatever the new filter already holds.
     */
    public GPUImageFilter createFilter(Context context) {

        GPUImageFilter gpuImageFilter = FilterNameUtils.getFilterByName(context, mFilterName);
        if (gpuImageFilter != null) {
            if (gpuImageFilter instanceof GPUImageMultiInputFilter) {

                GPUImageMultiInputFilter gpuImageMultiInputFilter = (GPUImageMultiInputFilter) gpuImageFilter;
                for (int i = 0; i < mBitmapPath.size(); i++) {
                    String path = mBitmapPath.get(i);
                    if (path == null) {
                        continue;
                    }
                    // A source such as "res_42" loads resource id 42 from the context's resources;
                    // a non-numeric remainder makes parseInt throw NumberFormatException. Any
                    // other string is passed through as a path.
                    if (path.startsWith("res_")) {
                        int resid = Integer.parseInt(path.replace("res_", ""));
                        gpuImageMultiInputFilter.setBitmapByIndex(context.getResources(), resid, i);
                    } else {
                        gpuImageMultiInputFilter.setBitmapByIndex(path, i);
                    }
                }
            }
            gpuImageFilter.getExtras(mExtras);
        }
        return gpuImageFilter;
    }

    @Override
    public String toString() {
        return "FilterParam{" +
                "mFilterName='" + mFilterName + '\'' +
                ", mBitmapPath=" + mBitmapPath +
                '}';
    }

}
