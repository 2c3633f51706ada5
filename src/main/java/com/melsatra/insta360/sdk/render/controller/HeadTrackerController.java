/*
 * Reads the device's rotation from the rotation-vector sensor and turns the holders by its inverse
 * on each frame. The sensor callback writes the rotation into a shared array under a lock. Frame
 * messages copy it, move it from the sensor's axes to the scene's, add a quarter turn in
 * landscape, invert it and set it on every holder. The sensor is registered and unregistered as
 * setEnabled and destroy are called. When the device has no such sensor, listening never starts
 * and the holders are left alone.
 */
package com.melsatra.insta360.sdk.render.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * Turns its holders against the device's rotation (rotation-vector sensor), so that the view
 * follows the head. The sensor is listened to while the controller is enabled; holders are set on
 * each frame message (type 2). Disabled when made.
 */
public class HeadTrackerController extends PanoramaController {

    private static final String TAG = "HeadTrackerController";

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    /**
     * Written on the sensor callback and read on the render thread, with every access locked on
     * the array itself. It is in w, x, y, z order, as SensorManager fills it, and read back in
     * that order.
     */
    private final float[] mDeviceQuaternion = new float[4];
    /**
     * False until the first reading after registering, so frames before then leave the holders as
     * they are.
     */
    private volatile boolean mHasRotation;
    private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Tracks registration, so that repeated enables do not register twice and an unregister
     * happens only after a register.
     */
    private boolean mListening;

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            synchronized (mDeviceQuaternion) {
                SensorManager.getQuaternionFromVector(mDeviceQuaternion, event.values);
            }
            mHasRotation = true;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public HeadTrackerController(Activity activity) {
        flags = 2;
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no sensor service or the device has no rotation-vector sensor; listen
        // then returns at once.
        mSensor = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
    }

    /**
     * @param orientation an ActivityInfo.SCREEN_ORIENTATION_* value; landscape ones turn the view
     *                    a quarter turn
     */
    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The sensor follows the enabled state, so disabling also stops updates.
        listen(enabled);
    }

    private void listen(boolean listen) {
        if (mSensor == null || listen == mListening) {
            return;
        }
        if (listen) {
            mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            mSensorManager.unregisterListener(mSensorListener);
            // Cleared so that a later enable waits for a fresh reading instead of using the old
            // one.
            mHasRotation = false;
        }
        mListening = listen;
        Log.i(TAG, "sensor listening " + listen);
    }

    @Override
    public void onUpdate(int type, Object... params) {
        if (!isEnabled() || !matchesFlags(type) || !mHasRotation || holders == null) {
            return;
        }
        Quaternion device;
        // Copied under the lock so that a reading arriving mid-copy cannot mix components of two
        // rotations.
        synchronized (mDeviceQuaternion) {
            device = new Quaternion(mDeviceQuaternion[0], mDeviceQuaternion[1], mDeviceQuaternion[2], mDeviceQuaternion[3]);
        }
        // the sensor's world has Z up; the scene's has Y up and looks along -Z
        Quaternion view = new Quaternion().fromAngleAxis(Vector3.X, -90).multiply(device);
        // In landscape the screen is a quarter turn from the device's portrait axes, so a -90
        // degree turn about Z is added.
        if (isLandscape()) {
            view.multiply(new Quaternion().fromAngleAxis(Vector3.Z, -90));
        }
        // Inverted because the holders turn the scene, which must turn opposite to the device for
        // the view to follow the head.
        view = view.inverse();
        for (ATransformable3D holder : holders) {
            holder.setOrientation(view);
        }
    }

    private boolean isLandscape() {
        return mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    @Override
    public void destroy() {
        // Unregisters before the base teardown so that no callback arrives after destroy.
        listen(false);
        super.destroy();
    }
}
