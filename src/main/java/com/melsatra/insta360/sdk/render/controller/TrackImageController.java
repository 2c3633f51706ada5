/*
 * Tracks a chosen image region across rendered frames with a KCF tracker and turns the tracked
 * motion into holder orientations. On each matching onUpdate, trackFrame renders the model scene
 * into an offscreen RenderTarget sized to targetRect divided by scale and reads the pixels back.
 * On the first frame it initializes the tracker on a downscaled initRect; on later frames it
 * updates the tracker. A successful update becomes a rotation from the starting view direction to
 * the new one, which is applied to all holders, and the rectangle is scaled back up for the
 * callback. Tracker state is guarded by synchronizing on the tracker object.
 */
package com.melsatra.insta360.sdk.render.controller;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.algorithm.KCFTracker;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;

import java.util.Stack;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;
import org.rajawali3d.util.ScreenGrab;

public class TrackImageController extends PanoramaController {
    Insta360PanoRenderer renderer;
    OnTrackImageCallback callback;
    RajawaliScene scene;
    /**
     * Offscreen target, created lazily in trackFrame, recreated whenever the downscaled size
     * changes, and released in destroy.
     */
    RenderTarget renderTarget = null;
    KCFTracker tracker = new KCFTracker();
    /**
     * Whether tracker.init has run for the current rectangles; releaseTracker clears it so the
     * next frame initializes again.
     */
    boolean initialized;
    Rect targetRect;
    Rect initRect;
    /**
     * retryTimes is the number of immediate retries after a failed update; remainingRetries counts
     * down and is refilled only by releaseTrack and setRetryTime, not by a successful update.
     */
    int retryTimes;
    int remainingRetries;
    boolean rollEnabled;

    /**
     * View direction of the init rectangle's centre; each successful update measures its rotation
     * from this direction.
     */
    Vector3 startDirection;
    /**
     * Downscale factor for the tracking image; with 6, a 1920x1080 targetRect gives a 320x180
     * render.
     */
    float scale = 6;

    public TrackImageController(Insta360PanoRenderer renderer, OnTrackImageCallback callback) {
        retryTimes = 1;
        remainingRetries = retryTimes;
        this.renderer = renderer;
        this.callback = callback;
        this.scene = renderer.getRenderModelScene();
        // Reacts only to update types with bit value 2 set, through matchesFlags.
        flags = 2;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Stores the full-size target rectangle, which sets the render size, and the initial region.
     * It then drops any running tracker so the next trackFrame initializes on the new region;
     * remainingRetries is left as it was.
     */
    public void initTrack(Rect targetRect, Rect rect) {
        synchronized (tracker) {
            this.targetRect = targetRect;
            this.initRect = rect;
            releaseTracker();
        }
    }

    /**
     * With both rectangles cleared, trackFrame returns early until initTrack is called again.
     */
    public void releaseTrack() {
        synchronized (tracker) {
            targetRect = null;
            initRect = null;
            remainingRetries = retryTimes;
            releaseTracker();
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Also refills the countdown so the new limit applies at once.
     */
    public void setRetryTime(int retry) {
        this.retryTimes = retry;
        this.remainingRetries = retryTimes;
    }

    public void setRollEnabled(boolean enabled) {
        this.rollEnabled = enabled;
    }

    @Override
    public void onUpdate(int type, Object... params) {
        if (enabled && getHolders() != null) {
            if (matchesFlags(type)) {
                trackFrame();
            }
        }
    }

    private void trackFrame() {
        synchronized (tracker) {
            if (this.targetRect == null || this.initRect == null) {
                return;
            }

            try {
                // Recreate the target when it is missing or when targetRect or scale changed the
                // downscaled size. The old texture is released from the TextureManager first, and
                // the tracker is reset because it was built on frames of the old size.
                if (renderTarget == null || renderTarget.getWidth() != getTargetWidth() || renderTarget.getHeight() != getTargetHeight()) {
                    if (renderTarget != null) {
                        TextureManager.getInstance(renderer.getId()).taskReset(renderTarget.getTexture());
                        renderTarget.getTexture().shouldRecycle(true);
                        TextureManager.getInstance(renderer.getId()).taskRemove(renderTarget.getTexture());
                        renderTarget.deinit();
                    }
                    releaseTracker();
                    renderTarget = new RenderTarget(renderer.getId(), "fc_rt_" + System.currentTimeMillis(), getTargetWidth(), getTargetHeight());
                    renderTarget.createAndCatchException();
                }

                // Viewport and render screen switch to the small size for this offscreen pass; the
                // finally block switches them back to the renderer defaults.
                GLES20.glViewport(0, 0, getTargetWidth(), getTargetHeight());
                renderer.getRenderScreen().onSizeChanged(getTargetWidth(), getTargetHeight());
                scene.render(0, 0, renderTarget, null);
                // Binding the target's framebuffer makes the following pixel read come from the
                // offscreen render rather than the screen.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.getFrameBufferHandle());

                KCFTracker.TrackerImage image = new KCFTracker.TrackerImage();
                image.width = getTargetWidth();
                image.height = getTargetHeight();
                image.data = ScreenGrab.getRGBPixelsFromBuffer(0, 0, image.width, image.height);

                if (!initialized) {
                    // A copy is scaled so initRect itself stays in full-size coordinates for later
                    // re-initialization; e.g. scale 6 turns (600,300,900,600) into
                    // (100,50,150,100).
                    Rect rect = new Rect(initRect.left, initRect.top, initRect.right, initRect.bottom);
                    scaleRect(rect, 1 / scale);
                    Log.i("TrackImageController", "init: " + rect.toString());
                    this.tracker.init(image, rect);
                    initialized = true;
                    startDirection = screenPointToDirection(rect.centerX(), rect.centerY());
                } else {
                    Rect result = new Rect();
                    boolean success = this.tracker.update(image, result);
                    if (success) {
                        Vector3 targetDirection = screenPointToDirection(result.centerX(), result.centerY());

                        // Rotation from the start direction to the tracked centre's direction,
                        // right-multiplied onto a clone of the first holder's current orientation.
                        Quaternion trackOrientation = Quaternion.createFromRotationBetween(startDirection, targetDirection);
                        Quaternion finalOrientation = getHolderQuaternion().clone().multiply(trackOrientation);
                        // Without roll, the orientation is rebuilt from its pitch and yaw alone,
                        // with roll set to zero.
                        if (!rollEnabled) {
                            double pitch = Math.toDegrees(finalOrientation.getPitch());
                            double yaw = Math.toDegrees(finalOrientation.getYaw());
                            finalOrientation.fromEuler(yaw, pitch, 0);
                        }
                        applyHolderOrientation(finalOrientation);

                        Log.i("TrackImageController", "success:" + remainingRetries + " result: " + result.toString());
                        // The result is scaled back to full-size coordinates before it is
                        // reported.
                        scaleRect(result, scale);
                        if (callback != null) {
                            callback.onTrackResult(result);
                        }
                    } else {
                        // Post-decrement: with retryTimes 1, the first failure sees 1, logs 0 and
                        // recurses to render and update once more, while the next failure sees 0
                        // and calls onFailed. The count then stays at or below zero until
                        // refilled, so each later failure reports at once.
                        if (remainingRetries-- > 0) {
                            Log.i("TrackImageController", "retry time:" + remainingRetries);
                            trackFrame();
                        } else {
                            Log.i("TrackImageController", "failed:" + remainingRetries);
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any error from GL, the render or the tracker is logged and swallowed, so the
                // render loop continues.
                Log.e("TrackImageController", String.valueOf(e.getMessage()), e);
            } finally {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, renderer.getDefaultViewportWidth(), renderer.getDefaultViewportHeight());
                renderer.getRenderScreen().onSizeChanged(renderer.getDefaultViewportWidth(), renderer.getDefaultViewportHeight());
            }
        }
    }

    /**
     * Unprojects a point in the small viewport through the render model and uses the second of the
     * two returned vectors, normalized, as the view direction. Returns null when the model does
     * not give exactly two.
     */
    private Vector3 screenPointToDirection(int x, int y) {
        int[] viewPort = new int[]{
                0, 0, getTargetWidth(), getTargetHeight()
        };
        Stack<Vector3> vectors = renderer.getRenderModel().screenPointTo3D(x, y, viewPort);
        if (vectors == null || vectors.size() != 2) {
            return null;
        }

        Vector3 vector = vectors.get(1).clone();
        vector.normalize();
        return vector;
    }

    /**
     * Rotates the given vector in place by the inverse of the sphere child's parent matrix and
     * normalizes it; the argument object itself is changed and returned.
     */
    public Vector3 transformVector(Vector3 vector) {
        Matrix4 finalTransform = renderer.getRenderModel().getChildByName("sphere").getParentMatrix().clone();
        Matrix4 inverse = finalTransform.inverse();
        inverse.rotateVector(vector);
        vector.normalize();
        return vector;
    }

    /**
     * The same Quaternion instance is passed to every non-null holder.
     */
    private void applyHolderOrientation(Quaternion orientation) {
        ATransformable3D[] holders = getHolders();
        if (holders != null) {
            for (ATransformable3D holder : holders) {
                if (holder != null) {
                    holder.setOrientation(orientation);
                }
            }
        }
    }

    /**
     * Returns the first holder's orientation object, which is why trackFrame clones it before
     * multiplying.
     */
    public Quaternion getHolderQuaternion() {
        return getHolder(0) != null ? getHolder(0).getOrientation() : null;
    }

    /**
     * Rounds to the nearest pixel: 1000/6 + 0.5 = 167.17, truncated to 167. Requires targetRect to
     * be set.
     */
    public int getTargetWidth() {
        return (int) (this.targetRect.width() / scale + 0.5f);
    }

    public int getTargetHeight() {
        return (int) (this.targetRect.height() / scale + 0.5f);
    }

    /**
     * Multiplies each edge by the factor and rounds. The check reads the controller's scale field,
     * so nothing changes while that field is 1, whatever factor is passed.
     */
    public void scaleRect(Rect rect, float scale) {
        if (this.scale != 1) {
            rect.left = (int) (rect.left * scale + 0.5f);
            rect.top = (int) (rect.top * scale + 0.5f);
            rect.right = (int) (rect.right * scale + 0.5f);
            rect.bottom = (int) (rect.bottom * scale + 0.5f);
        }
    }

    /**
     * Deinitializes the tracker only if init ran, so repeated calls deinit at most once.
     */
    private void releaseTracker() {
        if (this.initialized) {
            this.tracker.deinit();
        }
        this.initialized = false;
    }

    /**
     * Frees the offscreen texture and target in the same way as a size change, releases the
     * tracker, and drops the renderer and callback. super.destroy clears the holders, so a later
     * onUpdate does nothing.
     */
    @Override
    public void destroy() {
        if (renderTarget != null) {
            TextureManager.getInstance(renderer.getId()).taskReset(renderTarget.getTexture());
            renderTarget.getTexture().shouldRecycle(true);
            TextureManager.getInstance(renderer.getId()).taskRemove(renderTarget.getTexture());
            renderTarget.deinit();
            renderTarget = null;
        }
        releaseTracker();
        renderer = null;
        callback = null;
        super.destroy();
    }


    /**
     * Receives the tracked rectangle in full-size coordinates after each successful update, or
     * onFailed when a failure finds no retries left.
     */
    public interface OnTrackImageCallback {
        void onTrackResult(Rect result);

        void onFailed();
    }
}
