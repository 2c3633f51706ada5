package com.melsatra.insta360.sdk.render.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.melsatra.extradata.Euler;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * Turns its holders with one-finger drags (yaw for horizontal moves, pitch for vertical ones)
 * and zooms the camera's field of view with pinches. It reacts to touch messages (type 1). Make
 * it on a thread with a Looper, as its gesture detectors need one.
 */
public class GestureController extends PanoramaController {

    /** Degrees of rotation per pixel dragged. */
    private static final double DEGREES_PER_PIXEL = 0.15;
    private static final double MIN_FOV = 30;
    private static final double MAX_FOV = 150;
    private static final double MAX_PITCH = Math.PI / 2;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private GestureDetector.OnGestureListener mOnGestureListener;
    private OnGestureChangeListener mOnGestureChangeListener;
    private Camera mCamera;
    private boolean mVerticalEnabled = true;
    private boolean mHorizontalEnabled = true;

    /**
     * Told after each change a gesture made.
     */
    public interface OnGestureChangeListener {
        void onGestureChanged(Matrix4 traceMatrix, double fov);
    }

    public GestureController(Context context, OnGestureChangeListener listener) {
        flags = 1;
        mOnGestureChangeListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (mOnGestureListener != null) {
                    mOnGestureListener.onDown(e);
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (mOnGestureListener != null) {
                    mOnGestureListener.onShowPress(e);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mOnGestureListener != null && mOnGestureListener.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e2.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    rotate(distanceX, distanceY);
                }
                if (mOnGestureListener != null) {
                    mOnGestureListener.onScroll(e1, e2, distanceX, distanceY);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mOnGestureListener != null) {
                    mOnGestureListener.onLongPress(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return mOnGestureListener != null && mOnGestureListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor());
                return true;
            }
        });
    }

    @Override
    public void onUpdate(int type, Object... params) {
        if (!isEnabled() || !matchesFlags(type) || params.length == 0 || !(params[0] instanceof MotionEvent)) {
            return;
        }
        MotionEvent event = (MotionEvent) params[0];
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
    }

    /**
     * Keeps the holders' yaw, so that a new view strategy starts from where the user looks.
     */
    @Override
    public void reset() {
        resetHoldersPitchAndRoll();
    }

    /**
     * A drag of distanceX pixels to the left turns the yaw by distanceX * DEGREES_PER_PIXEL; the
     * pitch stops at straight up and straight down.
     */
    private void rotate(float distanceX, float distanceY) {
        if (holders == null) {
            return;
        }
        double yaw = mHorizontalEnabled ? Math.toRadians(distanceX * DEGREES_PER_PIXEL) : 0;
        double pitch = mVerticalEnabled ? Math.toRadians(distanceY * DEGREES_PER_PIXEL) : 0;
        for (ATransformable3D holder : holders) {
            double[] euler = QuaternionUtils.quaternion2euler(holder.getOrientation());
            double bank = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, euler[2] + pitch));
            holder.setOrientation(QuaternionUtils.angleQuaternion(bank, euler[0] + yaw, euler[1]));
        }
        notifyChanged();
    }

    private void zoom(float scaleFactor) {
        if (mCamera == null || scaleFactor <= 0) {
            return;
        }
        double fov = mCamera.getFieldOfView() / scaleFactor;
        mCamera.setFieldOfView(Math.max(MIN_FOV, Math.min(MAX_FOV, fov)));
        notifyChanged();
    }

    private void notifyChanged() {
        if (mOnGestureChangeListener != null) {
            mOnGestureChangeListener.onGestureChanged(getTraceMatrix(), mCamera != null ? mCamera.getFieldOfView() : 0);
        }
    }

    /**
     * @return the rotation the gestures gave the first holder, identity without one
     */
    public Matrix4 getTraceMatrix() {
        ATransformable3D holder = getHolder(0);
        return holder != null ? holder.getOrientation().toRotationMatrix() : new Matrix4();
    }

    /**
     * The rotation of a work's saved view angles (degrees); none when the work has no saved angles.
     */
    public static Matrix4 getMatrixFromEuler(Euler euler) {
        if (euler == null) {
            return new Matrix4();
        }
        return new Quaternion().fromEuler(euler.getYaw(), euler.getPitch(), euler.getRoll()).toRotationMatrix();
    }

    /**
     * @param camera the camera pinches zoom, or null for no zoom
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    public void setVerticalEnabled(boolean enabled) {
        mVerticalEnabled = enabled;
    }

    public void setHorizontalEnabled(boolean enabled) {
        mHorizontalEnabled = enabled;
    }

    public void setOnGestureChangeListener(OnGestureChangeListener listener) {
        mOnGestureChangeListener = listener;
    }

    /**
     * Also told of every gesture; drags keep turning the holders.
     */
    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        mOnGestureListener = listener;
    }
}
