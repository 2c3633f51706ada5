/*
 * Provides a player view that renders through a DoubleScreen, asks for sensor-driven portrait
 * orientation and starts from a fisheye-to-little-star effect with a fixed field of view and
 * camera distance. It replaces the base gesture listener so that only single taps are reported,
 * and each tap goes to an optional IPlayerPlayerViewListener. The gesture controller's trace
 * matrix can be read through getGestureMatrix.
 */
package insta360.melsatra.com.sdk.support.hdr;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.renderer.screen.DoubleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;

import insta360.melsatra.com.sdk.support.IPlayerView;
import insta360.melsatra.com.sdk.support.preview.BasePlayerView;

import org.rajawali3d.math.Matrix4;

/**
 * 播放器的PlayerView
 */
public class PlayerPlayerView extends BasePlayerView {

    /**
     * Optional receiver of tap events. It stays null until setPlayerPlayerViewListener is called,
     * and until then taps are dropped.
     */
    private IPlayerPlayerViewListener mPlayerPlayerViewListener;

    @Override
    protected GestureController createGestureController() {
        // Starts from the base controller so its other setup is kept, and then swaps in only the
        // raw gesture listener.
        GestureController gestureController = super.createGestureController();
        gestureController.setOnGestureListener(new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false here, in onScroll and in onFling means this listener does not
                // consume those gestures.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The null check lets taps arrive before any listener is attached. True is
                // returned whether or not a listener exists.
                if (mPlayerPlayerViewListener != null) {
                    mPlayerPlayerViewListener.onTapUp();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        return gestureController;
    }

    public PlayerPlayerView(Context context) {
        super(context);
    }

    public PlayerPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlayerPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getSupportScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    @Override
    protected BaseScreen getRenderScreen(String url) {
        // The url is not consulted, so every source gets a DoubleScreen constructed with true.
        return new DoubleScreen(true);
    }

    public Matrix4 getGestureMatrix() {
        // mGestureController is inherited and may not exist yet. In that case callers get null and
        // must check for it.
        if (mGestureController != null) {
            return mGestureController.getTraceMatrix();
        }
        return null;
    }

    public void setPlayerPlayerViewListener(IPlayerPlayerViewListener playerPlayerViewListener) {
        mPlayerPlayerViewListener = playerPlayerViewListener;
    }

    @Override
    protected IRenderEffectStrategy getRenderInitEffectStrategy() {
        // For every type, the minimum and current values are the same constant. The view therefore
        // starts with a fov of 68.62000274658203 and a camera distance of 790, whatever type is
        // passed.
        return new IPlayerView.FishEye2LittleStartStrategy() {
            @Override
            public double getMinFov(int type) {
                return 68.62000274658203;
            }

            @Override
            public double getFov(int type) {
                return 68.62000274658203;
            }

            @Override
            public double getMinCameraDistance(int type) {
                return 790;
            }

            @Override
            public double getCameraDistance(int type) {
                return 790;
            }
        };
    }

    /**
     * Implemented by the host to react to a single tap on the view, as delivered from
     * onSingleTapUp.
     */
    public interface IPlayerPlayerViewListener {
        void onTapUp();
    }
}
