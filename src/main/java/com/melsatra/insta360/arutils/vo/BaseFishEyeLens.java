/*
 * Holds the calibration of one fisheye lens: the lens circle's center and radius in the source
 * frame, yaw/pitch/roll angles, source frame size, lens and offset versions, field of view and
 * blend width. Versions, field of view and blend width are fixed by the constructor, while center,
 * angles and frame size start at defaults and are set afterwards through the setters, for example
 * by FishEyeMode.parseOffset. map evaluates a quartic polynomial whose five coefficients
 * subclasses place in mapParams.
 */
package com.melsatra.insta360.arutils.vo;

public abstract class BaseFishEyeLens implements IFishEyeLens {

    /**
     * Placeholder circle and angles, kept only until the setters overwrite them with parsed
     * calibration.
     */
    private float centerX = 575;
    private float centerY = 575;
    private float centerR = 575;
    private float yawAngle = 0;
    private float pitchAngle = 0;
    private float rollAngle = 0;

    /**
     * Default source frame size, reported until setOriginWidth/setOriginHeight replace it.
     */
    private int originWidth = 1440;
    private int originHeight = 2880;

    private int horizontalAngleUsed;  //HFOVUSED

    /**
     * Five polynomial coefficients, highest power first; this class never assigns it, so a
     * subclass must fill it before map or getMapParams is used.
     */
    protected double[] mapParams;

    /**
     * These initial values are always replaced by the constructor, which assigns both fields.
     */
    private int lenVersion = LENSTYPE.B_HUAKE.getType();
    private int offsetVersion = 1;

    private int fieldOfView;
    private float blendWidth;

    public BaseFishEyeLens(int lenVersion, int offsetVersion, int fieldOfView, float blendWidth) {
        this.lenVersion = lenVersion;
        this.offsetVersion = offsetVersion;
        this.fieldOfView = fieldOfView;
        this.blendWidth = blendWidth;
    }

    @Override
    public double map(double x) {
        // Computes p0*x^4 + p1*x^3 + p2*x^2 + p3*x + p4 from mapParams, so it needs at least five
        // entries; e.g. {0,0,0,2,1} with x=3 gives 2*3+1 = 7.
        return mapParams[0] * Math.pow(x, 4) + mapParams[1] * Math.pow(x, 3) +
                mapParams[2] * Math.pow(x, 2) + mapParams[3] * x + mapParams[4];
    }

    @Override
    public float getCenterX() {
        return centerX;
    }

    @Override
    public float getCenterY() {
        return centerY;
    }

    @Override
    public float getCenterR() {
        return centerR;
    }

    @Override
    public float getYawAngle() {
        return yawAngle;
    }

    @Override
    public float getPitchAngle() {
        return pitchAngle;
    }

    @Override
    public float getRollAngle() {
        return rollAngle;
    }

    @Override
    public int getOriginWidth() {
        return originWidth;
    }

    @Override
    public int getOriginHeight() {
        return originHeight;
    }

    @Override
    public int getLenVersion() {
        return lenVersion;
    }

    @Override
    public int getOffsetVersion() {
        return offsetVersion;
    }

    @Override
    public int getFieldOfView() {
        return fieldOfView;
    }

    @Override
    public float getBlendWidth() {
        return blendWidth;
    }

    @Override
    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    @Override
    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    @Override
    public void setCenterR(float centerR) {
        this.centerR = centerR;
    }

    @Override
    public void setYawAngle(float yawAngle) {
        this.yawAngle = yawAngle;
    }

    @Override
    public void setPitchAngle(float pitchAngle) {
        this.pitchAngle = pitchAngle;
    }

    @Override
    public void setRollAngle(float rollAngle) {
        this.rollAngle = rollAngle;
    }

    @Override
    public void setOriginWidth(int originWidth) {
        this.originWidth = originWidth;
    }

    @Override
    public void setOriginHeight(int originHeight) {
        this.originHeight = originHeight;
    }

    @Override
    public double[] getMapParams() {
        // Returns the array itself, not a copy, so a caller that changes its entries changes what
        // map computes.
        return mapParams;
    }

    @Override
    public String toString() {
        return "FishEyeLens{" +
                "centerX=" + centerX +
                ", centerY=" + centerY +
                ", centerR=" + centerR +
                ", yawAngle=" + yawAngle +
                ", pitchAngle=" + pitchAngle +
                ", rollAngle=" + rollAngle +
                ", originWidth=" + originWidth +
                ", originHeight=" + originHeight +
                ", fieldOfView=" + fieldOfView +
                ", horizontalAngleUsed=" + horizontalAngleUsed +
                ", blendWidth=" + blendWidth +
                ", lenVersion=" + lenVersion +
                ", offsetVersion=" + offsetVersion +
                '}';
    }
}
