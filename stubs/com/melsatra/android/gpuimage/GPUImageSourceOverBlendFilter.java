// Stand-in for the GL filter library's source-over blend filter
// (com.melsatra.android.gpuimage.GPUImageSourceOverBlendFilter): the watermark image (input 0)
// over the frame, inside a border rectangle.
package com.melsatra.android.gpuimage;

import com.melsatra.android.gpuimage.extra.base.GPUImageMultiInputFilter;
import com.melsatra.insta360.arutils.utils.CropRect;

import java.util.Map;

/**
 * Blends its image input over the frame within the border; no border means the whole frame.
 */
public class GPUImageSourceOverBlendFilter extends GPUImageMultiInputFilter {
    private static final String KEY_BORDER = "border";

    private CropRect mBorder;

    public GPUImageSourceOverBlendFilter() {
        super(1);
    }

    public CropRect getBoader() {
        return mBorder;
    }

    public void setBoarder(CropRect border) {
        mBorder = border;
    }

    @Override
    public void putExtras(Map<String, Object> extras) {
        if (mBorder != null) {
            extras.put(KEY_BORDER, new int[]{mBorder.left, mBorder.top, mBorder.right, mBorder.bottom});
        }
    }

    @Override
    public void getExtras(Map<String, Object> extras) {
        int[] border = (int[]) extras.get(KEY_BORDER);
        if (border != null) {
            mBorder = new CropRect();
            mBorder.left = border[0];
            mBorder.top = border[1];
            mBorder.right = border[2];
            mBorder.bottom = border[3];
        }
    }
}
