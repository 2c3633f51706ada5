package com.melsatra.insta360.sdk.render.controller;

import org.rajawali3d.ATransformable3D;

/**
 * Turns its holders in answer to the messages ControllerManager dispatches: type 1 carries a
 * MotionEvent, type 2 (every frame) the player's gyro string and the GL gyro matrix. A controller
 * reacts only while enabled and to the types in its flags.
 */
public interface IPanoController {

    void onUpdate(int type, Object... params);

    void reset();

    void destroy();

    void setHolders(ATransformable3D... holders);

    ATransformable3D[] getHolders();

    ATransformable3D getHolder(int index);

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setFlags(int flags);

    int getFlags();
}
