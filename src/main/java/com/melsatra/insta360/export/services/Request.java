package com.melsatra.insta360.export.services;

import com.melsatra.insta360.arutils.source.SourceFactory;

import org.rajawali3d.math.Quaternion;

/**
 * An image or video export of one input file. The type is one of ARComposerConfig's types; a
 * batch request of an image type goes to the batch processor, every other one to ExportTask.
 */
public class Request extends BaseRequest {

    private static final long serialVersionUID = 3169407520914436287L;

    private boolean mBatchProcesses;
    /**
     * Position in the input, from 0 to 1, of the frame taken from a video input.
     */
    private float mSeekPosition = 0.5f;
    /**
     * Image quality from 1 to 100.
     */
    private int mQuality = 100;
    private double mFov;
    private double mDistance;
    private String mOffset;
    private Quaternion mInitOrientation;
    /**
     * Angle in degrees, radius and vertical offset of the perspective types' cylinder and plane.
     */
    private float mAngle;
    private float mRadius;
    private float mOffsetY;

    public Request(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public boolean isBatchProcesses() {
        return mBatchProcesses;
    }

    public void setBatchProcesses(boolean batchProcesses) {
        mBatchProcesses = batchProcesses;
    }

    public float getSeekPosition() {
        return mSeekPosition;
    }

    public void setSeekPosition(float seekPosition) {
        mSeekPosition = seekPosition;
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public double getFov() {
        return mFov;
    }

    public void setFov(double fov) {
        mFov = fov;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    /**
     * The offset set on the request, else the one the input carries.
     */
    public String getOffset() {
        return mOffset != null ? mOffset : SourceFactory.create(mInput).getOffset();
    }

    public void setOffset(String offset) {
        mOffset = offset;
    }

    public Quaternion getInitOrientation() {
        return mInitOrientation;
    }

    public void setInitOrientation(Quaternion initOrientation) {
        mInitOrientation = initOrientation;
    }

    public float getAngle() {
        return mAngle;
    }

    public void setAngle(float angle) {
        mAngle = angle;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public float getOffsetY() {
        return mOffsetY;
    }

    public void setOffsetY(float offsetY) {
        mOffsetY = offsetY;
    }
}
