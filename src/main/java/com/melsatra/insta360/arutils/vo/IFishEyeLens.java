package com.melsatra.insta360.arutils.vo;

/**
 * The calibration of one fisheye lens, as an offset string gives it: the image circle's centre and
 * radius, the lens's rotation, and the size of the image it was measured on.
 */
public interface IFishEyeLens {
    /**
     * The lens's projection: image radius for an angle, both normalised.
     */
    double map(double x);

    float getCenterX();

    float getCenterY();

    float getCenterR();

    float getYawAngle();

    float getPitchAngle();

    float getRollAngle();

    int getOriginWidth();

    int getOriginHeight();

    /**
     * A LENSTYPE type.
     */
    int getLenVersion();

    int getOffsetVersion();

    int getFieldOfView();

    float getBlendWidth();

    void setCenterX(float centerX);

    void setCenterY(float centerY);

    void setCenterR(float centerR);

    void setYawAngle(float yawAngle);

    void setPitchAngle(float pitchAngle);

    void setRollAngle(float rollAngle);

    void setOriginWidth(int originWidth);

    void setOriginHeight(int originHeight);

    double[] getMapParams();
}
