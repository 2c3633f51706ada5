package com.melsatra.insta360.sdk.render.renderer.model;

import org.rajawali3d.cameras.OrthographicCamera;

/**
 * A plane showing a flat source as it is, 4 x 2 units unless given.
 */
public class PlanarModel extends PlanarRenderModel {

    private boolean mAdaptiveSizeToSurface;
    private boolean mCameraAutoAdaptive;

    public PlanarModel(String rendererId) {
        this(rendererId, 4f, 2f);
    }

    public PlanarModel(String rendererId, float width, float height) {
        super(rendererId, width, height, 1, 1);
    }

    /**
     * With true, the plane keeps its width and takes the surface's aspect ratio.
     */
    public void setAdaptiveSizeToSurface(boolean adaptive) {
        mAdaptiveSizeToSurface = adaptive;
    }

    /**
     * With true, the camera shows the plane's current size after each surface change.
     */
    public void setCameraAutoAdaptive(boolean adaptive) {
        mCameraAutoAdaptive = adaptive;
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        super.onSurfaceSizeChanged(width, height);
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mAdaptiveSizeToSurface) {
            mHeight = mWidth * height / width;
            if (mMesh != null) {
                buildMesh(mMesh, null);
            }
        }
        if (mCameraAutoAdaptive) {
            ((OrthographicCamera) mCamera).setDstWidthAndHeight(mWidth, mHeight);
        }
    }
}
