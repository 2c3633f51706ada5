package com.melsatra.insta360.sdk.render.controller.gyro;

import org.rajawali3d.math.Quaternion;

/**
 * A photo's level correction worked out from its gyro data.
 */
public abstract class BaseImageGyroController {

    public abstract Quaternion getGyroQuaternion();
}
