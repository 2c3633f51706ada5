// Stand-in for the GL filter library's filter group (com.melsatra.android.gpuimage.GPUImageFilterGroup).
package com.melsatra.android.gpuimage;

import com.melsatra.android.gpuimage.extra.base.GPUImageMultiInputFilter;
import com.melsatra.android.gpuimage.extra.base.TextureInput;
import com.melsatra.android.gpuimage.extra.impl.FilterNameUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters run one after the other; nested groups are flattened into the merged list. Its extras
 * hold each filter's name, extras and texture sources, so the group is rebuilt from them.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    private static final String KEY_FILTERS = "group_filters";

    private final List<GPUImageFilter> mMergedFilters = new ArrayList<GPUImageFilter>();

    public GPUImageFilterGroup() {
    }

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        for (GPUImageFilter filter : filters) {
            if (filter instanceof GPUImageFilterGroup) {
                mMergedFilters.addAll(((GPUImageFilterGroup) filter).getMergedFilters());
            } else {
                mMergedFilters.add(filter);
            }
        }
    }

    public List<GPUImageFilter> getMergedFilters() {
        return mMergedFilters;
    }

    @Override
    public void init() {
        super.init();
        for (GPUImageFilter filter : mMergedFilters) {
            filter.init();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : mMergedFilters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        for (int i = 0; i < mMergedFilters.size(); i++) {
            if (i == mMergedFilters.size() - 1) {
                mMergedFilters.get(i).setTargetFb(mTargetFb);
            }
            mMergedFilters.get(i).onDraw(textureId, cubeBuffer, textureBuffer);
        }
    }

    @Override
    public void destroy() {
        for (GPUImageFilter filter : mMergedFilters) {
            filter.destroy();
        }
        super.destroy();
    }

    @Override
    public void putExtras(Map<String, Object> extras) {
        ArrayList<HashMap<String, Object>> filters = new ArrayList<HashMap<String, Object>>();
        for (GPUImageFilter filter : mMergedFilters) {
            HashMap<String, Object> entry = new HashMap<String, Object>();
            filter.putExtras(entry);
            entry.put("name", FilterNameUtils.getFilterName(filter));
            if (filter instanceof GPUImageMultiInputFilter) {
                ArrayList<String> sources = new ArrayList<String>();
                for (TextureInput input : ((GPUImageMultiInputFilter) filter).getTextureInputList()) {
                    sources.add(input.getSource());
                }
                entry.put("sources", sources);
            }
            filters.add(entry);
        }
        extras.put(KEY_FILTERS, filters);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getExtras(Map<String, Object> extras) {
        List<Map<String, Object>> filters = (List<Map<String, Object>>) extras.get(KEY_FILTERS);
        if (filters == null) {
            return;
        }
        mMergedFilters.clear();
        for (Map<String, Object> entry : filters) {
            GPUImageFilter filter = FilterNameUtils.getFilterByName(null, (String) entry.get("name"));
            if (filter == null) {
                continue;
            }
            List<String> sources = (List<String>) entry.get("sources");
            for (int i = 0; sources != null && i < sources.size(); i++) {
                if (sources.get(i) != null) {
                    ((GPUImageMultiInputFilter) filter).setBitmapByIndex(sources.get(i), i);
                }
            }
            filter.getExtras(entry);
            mMergedFilters.add(filter);
        }
    }
}
