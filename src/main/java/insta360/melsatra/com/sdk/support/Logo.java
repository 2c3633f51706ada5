/*
 * Holds logo display settings: a resource id with angle, rotation and alpha. There are no setters,
 * so values are fixed at construction and read through getters.
 */
package insta360.melsatra.com.sdk.support;

public class Logo {

    private int mLogoResId;
    private int mAngle;
    private int mRotation;
    private float mAlpha;

    /**
     * Single-argument form applies defaults: angle 50, rotation 0, alpha 1f.
     */
    public Logo(int logoResId) {
        this.mLogoResId = logoResId;
        this.mAngle = 50;
        this.mRotation = 0;
        this.mAlpha = 1f;
    }

    public Logo(int logoResId, int angle, int rotation, float alpha) {
        this.mLogoResId = logoResId;
        this.mAngle = angle;
        this.mRotation = rotation;
        this.mAlpha = alpha;
    }

    public int getAngle() {
        return mAngle;
    }

    public int getRotation() {
        return mRotation;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public int getLogoResId() {
        return mLogoResId;
    }
}
