package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.view.MotionEvent;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import org.rajawali3d.math.vector.Vector3;

/**
 * A sticker the user can select, drag, turn and resize by touch.
 */
public interface ITouchArea {

    /**
     * @param rotatedPoint the scene direction under (x, y)
     */
    boolean contains(int[] viewport, float x, float y, Vector3 rotatedPoint);

    /**
     * @return 2 while the touch did not select the area, 1 otherwise
     */
    int onAreaTouched(MotionEvent event, RenderModel renderModel, int[] viewport);

    void setUnselected();

    boolean onAreaMultiTouched(MotionEvent event);
}
