package com.melsatra.arcompose;

/**
 * A player that draws into a surface and can tell which input frame is shown now.
 */
public interface SurfaceClient {

    /**
     * @return the frame rendered last, or null before the first one
     */
    ImageInfo getImageInfo();

    class ImageInfo {
        public float[] gyroMatrix;
        public long timestampNs;
        public int mIFrame;
    }
}
