package com.melsatra.insta360.sdk.render.renderer.strategy;

import org.rajawali3d.math.Quaternion;

/**
 * A view of the panorama: camera field of view and distance, with their limits, for each view
 * mode (0 normal, any other VR), and the pitch (X) and yaw (Y) it starts from, in degrees.
 */
public interface IRenderEffectStrategy {

    double getFov(int viewMode);

    void setFov(int viewMode, double fov);

    double getMaxFov(int viewMode);

    double getMinFov(int viewMode);

    double getCameraDistance(int viewMode);

    void setCameraDistance(int viewMode, double cameraDistance);

    double getMaxCameraDistance(int viewMode);

    double getMinCameraDistance(int viewMode);

    double getDegreeX();

    void setDegreeX(double degreeX);

    double getMaxDegreeX();

    double getMinDegreeX();

    double getDegreeY();

    void setDegreeY(double degreeY);

    double getMaxDegreeY();

    double getMinDegreeY();

    /**
     * @return the orientation of this view, keeping from defaultOrientation what it leaves free
     */
    Quaternion changeDefaultOrientation(Quaternion defaultOrientation);
}
