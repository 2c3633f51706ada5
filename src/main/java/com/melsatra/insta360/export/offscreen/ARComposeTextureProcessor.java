/*
 * Lets an ARCompose pipeline draw each decoded frame texture through a panorama renderer into its
 * target framebuffer. The constructor builds the source from the path and, for video, a gyro
 * decoder. init must run first on a thread with a current EGL context: it gets the renderer from
 * Callback, points post-processing at the given framebuffer and viewport offset, sets up a
 * texture-backed source carrying the original's offset, and renders once. Each filterToCurrentFb
 * then swaps in the frame's texture id, applies the gyro matrix for its timestamp when
 * stabilization is active, and renders. deInit tears the renderer down and drops all references.
 */
package com.melsatra.insta360.export.offscreen;

import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.arcompose.DirectTextureFilter;
import com.melsatra.arcompose.TextureType;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.arutils.utils.GyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.postprocessing.IPostProcessingComponent;
import org.rajawali3d.postprocessing.passes.RenderPass;

public class ARComposeTextureProcessor implements DirectTextureFilter {
    private static final String TAG = "ARCTextureAdapter";
    private Callback mCallback;
    private Insta360PanoRenderer mRenderer;
    private ISource mSource;
    private boolean mInited;

    public ARComposeTextureProcessor(String src, Callback callback) {
        mCallback = callback;
        mSource = SourceFactory.create(src);

        // Only video sources get a gyro decoder; for images it stays null and per-frame
        // stabilization is skipped.
        if (mSource.getType() == SOURCE_TYPE.VIDEO) {
            mGyroDecoder = new GyroStabilizerDecoder(src);
            Log.i("gyro", "apply:" + mGyroDecoder.isDefaultApplyed());
        }
    }

    private GyroStabilizerDecoder mGyroDecoder;

    @Override
    public int filterToCurrentFb(int texId, long frameTimestamp) {

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext context = egl.eglGetCurrentContext();

        // Retargets the renderer's texture to the id ARCompose supplies for this frame; mRenderer
        // is null until init has run.
        mRenderer.getTextureHolder().getTexture().setTextureId(texId);

        if (mGyroDecoder != null && mGyroDecoder.isDefaultApplyed()) {
            // A null matrix leaves the post matrix from an earlier frame in place.
            float[] matrix = mGyroDecoder.getMatrix(frameTimestamp, true);
            if (matrix != null) {
                Matrix4  matrix4 = getMatrix(matrix);
                Log.i("xym","matrix4:"+matrix4 + " framePtsUs:"+frameTimestamp);
                mRenderer.getRenderModel().setPostMatrix(matrix4);
            }
        }
        mRenderer.onRenderFrame((GL10) context.getGL());

        // Done after every render so the GL state handed back to ARCompose has culling and depth
        // testing off whatever the renderer enabled.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        return 0;
    }

    private Matrix4 getMatrix(float[] matrix) {
        if (matrix == null) {
            new Matrix4();
        }
        // The 16 floats are loaded and transposed to swap row and column order; for sources
        // MetaUtil.isVideoOfOne rejects, the result is then combined with a fixed matrix of ±1
        // entries.
        Matrix4 matrix4 = new Matrix4(matrix);
        matrix4.transpose();
        if (!MetaUtil.isVideoOfOne(mSource.getData().toString())) {
            Matrix4 adjust = new Matrix4(new float[]{1, 1, -1, 1, 1, 1, -1, 1, -1, -1, 1, 1, 1, 1, 1, 1});
            matrix4.dotMultiply(adjust);
        }
        return matrix4;
    }

    @Override
    public int init(int width, int height, TextureType type, int fboId, boolean yRotated) {

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext context = egl.eglGetCurrentContext();

        // The flag tells the callback whether this renderer should expect gyro stabilization,
        // matching the check in filterToCurrentFb.
        mRenderer = mCallback.getRenderer(mSource, mGyroDecoder != null && mGyroDecoder.isDefaultApplyed());

        // Output is drawn into ARCompose's framebuffer instead of the default one.
        mRenderer.getPostProcessingManager().setTargetFb(fboId);

        mRenderer.onResume();
        mRenderer.onRenderSurfaceCreated(null, (GL10) context.getGL(), -1, -1);

        // Surface size comes from the callback's viewport, not from the width and height ARCompose
        // passed in.
        mRenderer.onRenderSurfaceSizeChanged((GL10) context.getGL(), mCallback.getViewportWidth(), mCallback.getViewportHeight());

        com.melsatra.nativeutils.Log.i(TAG, " target:" + fboId);


        int w = mSource.getWidth();
        int h = mSource.getHeight();

        // A texture-backed source of the original's size, given the same offset string so the
        // renderer uses the file's lens calibration.
        TextureSource textureSource = (TextureSource) SourceFactory.createSourceFromTexture(w, h);
        String offset = mSource.getOffset();

        textureSource.updateOffset(offset);

        // For still images the seamless worker is set up with the image's own size, overwriting
        // the width and height arguments; any failure is printed and init continues without it.
        if (mSource.getType() == SOURCE_TYPE.IMAGE) {

            try {
                width = mSource.getWidth();
                height = mSource.getHeight();
                mRenderer.getSeamlessWorker().init(width, height, offset);
                mRenderer.getSeamlessWorker().setImageSource((ImageSource) mSource);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        // OES textures need a different sampler, so the flag follows ARCompose's texture type.
        textureSource.setIsOESTexture(type == TextureType.GL2_OES);


        mRenderer.setTextureDirty(textureSource);

        com.melsatra.nativeutils.Log.i(TAG, " yRotated:" + yRotated);

        // The last post-processing component is given the y-rotation, and if it is a RenderPass
        // the model is also drawn back-sided; the list must be non-empty or get throws.
        List<IPostProcessingComponent> components = mRenderer.getPostProcessingManager().getComponents();
        IPostProcessingComponent component = components.get(components.size() - 1);
        component.setRotated(yRotated);
        if (component instanceof RenderPass) {
            mRenderer.getRenderModel().setBackSided(yRotated);
        }

        int left = mCallback.getViewportOffsetX();
        int top = mCallback.getViewportOffsetY();

        // Places the rendered viewport at the callback's offset inside the target framebuffer.
        mRenderer.getPostProcessingManager().setTargetFbOffsetX(left);
        mRenderer.getPostProcessingManager().setTargetFbOffsetY(top);

        // One render pass before any frame texture id has been set.
        mRenderer.onRenderFrame((GL10) context.getGL());

        mInited = true;

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        return 0;
    }

    @Override
    public void deInit() {

        // The renderer is only torn down if init completed; callback and source are cleared
        // regardless, so a processor cannot be initialised again after deInit.
        if (mInited && mRenderer != null) {
            mRenderer.onPause();
            mRenderer.onDestroy();
            mRenderer.onRenderSurfaceDestroyed(null);
            mRenderer = null;
        }
        mCallback = null;
        mSource = null;
        mInited = false;
    }

    /**
     * Supplies the renderer for a source and the viewport geometry that init uses to size and
     * place output.
     */
    public interface Callback {
        Insta360PanoRenderer getRenderer(ISource source, boolean isWithGyro);

        int getViewportWidth();

        int getViewportHeight();

        int getViewportOffsetX();

        int getViewportOffsetY();

        int getFboWidth();

        int getFboHeight();
    }
}
