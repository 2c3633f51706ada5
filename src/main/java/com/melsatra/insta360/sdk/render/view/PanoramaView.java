package com.melsatra.insta360.sdk.render.view;

import android.content.Context;
import android.view.MotionEvent;

import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;

import org.rajawali3d.surface.RajawaliSurfaceView;

/**
 * The view a player shows its panorama in. It drives its renderer and hands it the touches,
 * unless it is set to intercept them.
 */
public class PanoramaView extends RajawaliSurfaceView {

    private Insta360PanoRenderer mRenderer;
    private boolean mInterceptTouchEvent;

    public PanoramaView(Context context) {
        super(context);
    }

    public void setRenderer(Insta360PanoRenderer renderer) {
        mRenderer = renderer;
        setSurfaceRenderer(renderer);
    }

    /**
     * @param intercept true to keep touches from the renderer, leaving them to the parent
     */
    public void setInterceptTouchEvent(boolean intercept) {
        mInterceptTouchEvent = intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mInterceptTouchEvent || mRenderer == null) {
            return false;
        }
        mRenderer.onTouchEvent(event);
        return true;
    }
}
