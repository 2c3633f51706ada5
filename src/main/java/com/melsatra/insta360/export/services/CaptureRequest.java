/*
 * Holds the settings for one capture export as a plain bean: the spans of input to use
 * (CaptureItem list), the Bgm url, offset and weight, animation and play states, frame rate, fov,
 * distance and several flags, on top of the inherited input, output, size, crop rect and type.
 * Setters store what they are given, lists included, by reference. CaptureTask reads the capture
 * items, Bgm fields and frame rate when it builds the editor's media items and option strings.
 */
package com.melsatra.insta360.export.services;

import com.melsatra.insta360.playstate.PlayState;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.AnimationState;

import java.io.Serializable;
import java.util.List;

public class CaptureRequest extends BaseRequest {

    private boolean mApplyGyroStabilizer;

    /**
     * These Bgm defaults are what CaptureTask copies into StrategyExport.BGM when no setter is
     * called.
     */
    private String mBgmUrl = "";
    private long mBgmOffset = 0;
    private float mBgmWeight = 0;
    /**
     * Null until setCaptureItems is called, and CaptureTask.initStrategy calls size() on it, so it
     * must be set before the task runs; an empty list yields zero media items.
     */
    private List<CaptureItem> mCaptureItems;
    private List<AnimationState> mAnimationStates;
    private List<PlayState> mPlayStates;
    private boolean mRSCEnabled;
    private boolean mDirectionalEnale;
    /**
     * Forwarded as the ARVEditor:Fps option; since it is a double, the default shows in the option
     * as "30.0".
     */
    private double mFrameRate = 30.0;
    private double mFov;
    private double mDistance;

    /**
     * One span of the input, copied field by field into a StrategyExport.MediaItem; endTime
     * defaults to Long.MAX_VALUE, and an item with no end set carries that value unchanged.
     */
    public static class CaptureItem implements Serializable {
        private static final long serialVersionUID = -4210829136154186634L;
        public long startTime = 0;
        public long endTime = Long.MAX_VALUE;
        public double playbackSpeed = 1.0;
        public boolean enableOST = true;

        @Override
        public String toString() {
            return "CaptureItem{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", playbackSpeed=" + playbackSpeed +
                    ", enableOST=" + enableOST +
                    '}';
        }
    }

    /**
     * mType is inherited from BaseRequest and is set only after BaseRequest's constructor has run.
     */
    public CaptureRequest(int type) {
        super();
        this.mType = type;
    }

    public void setApplyGyroStabilizer(boolean applyGyroStabilizer) {
        mApplyGyroStabilizer = applyGyroStabilizer;
    }

    public boolean isApplyGyroStabilizer() {
        return mApplyGyroStabilizer;
    }

    public String getBgmUrl() {
        return mBgmUrl;
    }

    public void setBgmUrl(String bgmUrl) {
        mBgmUrl = bgmUrl;
    }

    public long getBgmOffset() {
        return mBgmOffset;
    }

    public void setBgmOffset(long bgmOffset) {
        mBgmOffset = bgmOffset;
    }

    public float getBgmWeight() {
        return mBgmWeight;
    }

    public void setBgmWeight(float bgmWeight) {
        mBgmWeight = bgmWeight;
    }

    public List<CaptureItem> getCaptureItems() {
        return mCaptureItems;
    }

    public List<AnimationState> getAnimationStates() {
        return mAnimationStates;
    }

    public void setAnimationStates(List<AnimationState> animationStates) {
        mAnimationStates = animationStates;

    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public List<PlayState> getPlayStates() {
        return mPlayStates;
    }

    public void setPlayStates(List<PlayState> playStates) {
        mPlayStates = playStates;
    }

    /**
     * Unlike the other boolean flags, this getter uses the get prefix rather than is.
     */
    public boolean getRSCEnabled() {
        return this.mRSCEnabled;
    }

    public void setRSCEnabled(boolean enabled) {
        this.mRSCEnabled = enabled;
    }

    public boolean isDirectionalEnale() {
        return mDirectionalEnale;
    }

    public void setDirectionalEnale(boolean directional) {
        mDirectionalEnale = directional;
    }


    public void setCaptureItems(List<CaptureItem> captureItems) {
        this.mCaptureItems = captureItems;
    }

    public void setFrameRate(double frameRate) {
        mFrameRate = frameRate;
    }

    public double getFrameRate() {
        return mFrameRate;
    }

    public void setFov(double fov) {
        this.mFov = fov;
    }

    public void setDistance(double distance) {
        this.mDistance = distance;
    }

    public double getFov() {
        return mFov;
    }

    public double getDistance() {
        return mDistance;
    }

    /**
     * Includes inherited fields (input, output, size, crop rect) and breaks lines before the
     * larger parts; CaptureTask logs this string when it is constructed.
     */
    @Override
    public String toString() {
        return "CaptureRequest{" +
                "mApplyGyroStabilizer=" + mApplyGyroStabilizer +
                "mInput=" + mInput +
                ", mOutput=" + mOutput +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                "\n, mCropRect=" + mCropRect +
                ", mBgmUrl=" + mBgmUrl +
                ", mBgmOffset=" + mBgmOffset +
                ", mBgmWeight=" + mBgmWeight +
                "\n, mCaptureItems=" + mCaptureItems +
                "\n, mAnimationStates=" + mAnimationStates +
                "\n}";
    }
}
