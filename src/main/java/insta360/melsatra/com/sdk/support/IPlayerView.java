/*
 * Declares the contract for a view that plays an IWork: loading a work (optionally with restored
 * state), playback and seeking, host lifecycle calls, volume, gesture and render-effect access,
 * and display sizing. Playback and loading changes are reported back through the listener passed
 * to setPlayerViewListener.
 */
package insta360.melsatra.com.sdk.support;

import android.view.View;

import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;

import org.rajawali3d.math.Matrix4;

public interface IPlayerView {

    void playWork(IWork work);

    /**
     * Overload that also takes a RestoreStateParams holding a seek position, extra matrix,
     * distance and fov to apply when the work starts.
     */
    void playWork(IWork work, RestoreStateParams restoreStateParams);

    boolean isPlaying();

    void pause(boolean flag);

    void resume();

    void seekTo(int position);

    void onPause();

    void onResume();

    View asView();

    boolean isSourceNull();

    boolean isLoadingExtraData();

    void onDestroy();

    GestureController getGestureController();

    void destroyResources();

    boolean isLoadingSource();

    long getVideoCurrentPosition();

    long getVideoTotalDuration();

    float getVolume();

    void setVolume(float volume);

    IRenderEffectStrategy getRenderEffectStrategy();

    void setRenderEffectStrategy(IRenderEffectStrategy strategy, boolean backToOrigin);

    void setPlayerViewListener(IPlayerViewListener listener);

    void setDisplaySize(int[] displayResolution, int[] renderSurfaceSize);

    double getFov();

    double getDistance();

    void setInterceptTouchEvent(boolean intercept);

    /**
     * Plain holder with public mutable fields and no constructor logic, so the numbers default to
     * zero and mExtraMatrix to null until assigned.
     */
    class RestoreStateParams {
        public Matrix4 mExtraMatrix;
        public int mSeekPosition;
        public double mDistance;
        public double mFov;
    }

    interface IPlayerViewListener {
        void onSourceLoadStatusChanged();

        void onSourceLoadError();

        void onLoadExtraDataStatusChanged();

        void onVideoPlaying();

        void onVideoPaused();

        void onVideoStopped();

        void onVideoProgressChanged(long time, long duration);

        void onRenderSurfaceSizeChanged(int width, int height);

        void onRenderAfter();
    }

    /**
     * LittleStarStrategy preset whose no-argument constructor fixes all five super-constructor
     * arguments, so every instance is configured identically.
     */
    class FishEye2LittleStartStrategy extends LittleStarStrategy {

        public FishEye2LittleStartStrategy() {
            super(100.0d, 650.0d, -1.0d, -1.0d, 0.0d);
        }
    }

}
