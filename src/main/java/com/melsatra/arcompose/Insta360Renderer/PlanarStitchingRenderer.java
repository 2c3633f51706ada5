/*
 * Drives an Insta360 panorama renderer that stitches a fisheye texture into a planar image inside
 * the caller's current GL context. init builds the renderer from a fisheye strategy, planar-stitch
 * model and single screen, sizes it to the target, attaches a texture source carrying the offset,
 * and draws once. render then supplies each frame's texture id, texture matrix and optional gyro
 * rotation before drawing. setTargetFb and render dereference mRenderer, so they need init to have
 * run first.
 */
package com.melsatra.arcompose.Insta360Renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.arcompose.GyroType;
import com.melsatra.arcompose.Renderer;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.math.Matrix4;

public class PlanarStitchingRenderer implements Renderer {

    private static final String TAG = "PlanarStitchingRenderer";

    private Context mContext;  //must when init
    private String mOffset;  //must when init
    private int mWidth;  //must when init
    private int mHeight; //must when init
    private boolean mIsOESTexture; //must when init

    private boolean mRotated;
    private GyroType mGyroType;

    /**
     * Array is read column by column, so this maps (x, y) to (x, 1 - y); for example v = 0.25
     * becomes 0.75.
     */
    private static final Matrix4 REVERSE_UV = new Matrix4(new float[]{
            1f,  0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f,  0f, 1f, 0f,
            0f,  1f, 0f, 1f
    });

    /**
     * Only stores the settings; no GL work happens until init.
     */
    public PlanarStitchingRenderer(Context context, String offset, int targetWidth, int targetHeight, boolean isOESTexture, boolean rotated, GyroType gyroType) {
        this.mWidth = targetWidth;
        this.mHeight = targetHeight;
        this.mContext = context;
        this.mIsOESTexture = isOESTexture;
        this.mOffset = offset;
        this.mRotated = rotated;
        this.mGyroType = gyroType;
        Log.i(TAG, "mOffset:" + mOffset + " mWidth:" + mWidth + " mHeight:" + mHeight + " mRotated:" + mRotated + " mGyroType:" + mGyroType);
    }

    /**
     * Set true only at the end of init, and deInit tears the renderer down only while it is set.
     */
    private boolean mInited;

    private Insta360PanoRenderer mRenderer;
    @Override
    public int init() {
        // init must run where an EGL context is current, because that context's GL handle is
        // passed to every renderer callback.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglCtx = egl.eglGetCurrentContext();

        mRenderer = new Insta360PanoRenderer(mContext);
        mRenderer.init(
                new FishEyeStrategy(),
                null,
                new ShaderPlanarStitchModel(mRenderer.getId()),
                new SingleScreen());

        mRenderer.onResume();
        // The -1 sizes are placeholders; the real target size arrives on the next line.
        mRenderer.onRenderSurfaceCreated(null, (GL10) eglCtx.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((GL10) eglCtx.getGL(), mWidth, mHeight);

        // The source is built at the target size, and it gets its offset and OES flag before being
        // handed to the renderer.
        TextureSource source = (TextureSource) SourceFactory.createSourceFromTexture(mWidth, mHeight);
        source.updateOffset(mOffset);
        source.setIsOESTexture(mIsOESTexture);
        mRenderer.setTextureDirty(source);

        // Draws one frame during init, before any caller texture id has been set.
        mRenderer.onRenderFrame((GL10) eglCtx.getGL());

        // Resets these states after the draw, so the caller's following GL work runs without
        // culling, depth test or blending.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        mInited = true;
        return 0;
    }

    @Override
    public void deInit() {
        // mContext is cleared even when init never ran; a second call only clears fields again
        // because mRenderer is already null.
        if (mInited) {
            if(mRenderer != null) {
                mRenderer.onPause();
                mRenderer.onDestroy();
                mRenderer.onRenderSurfaceDestroyed(null);
                mRenderer = null;
            }
        }

        mContext = null;
        mInited = false;
    }

    @Override
    public void setTargetFb(int targetFb) {
        mRenderer.getPostProcessingManager().setTargetFb(targetFb);
        Log.i(TAG, "setTargetFb:" + targetFb);
    }

    @Override
    public int render(int texId, float[] matrix, float[] gyroMatrix) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglCtx = egl.eglGetCurrentContext();

        // Air uses getAirMatrix, while One, One2 and any other value use getOneMatrix; a null
        // gyroMatrix leaves the previous post matrix in place.
        if (mGyroType == GyroType.Air) {
            if (gyroMatrix != null) {
                Matrix4 modelMatrix = getAirMatrix(gyroMatrix);
                mRenderer.getRenderModel().setPostMatrix(modelMatrix);
            }
        } else if(mGyroType == GyroType.One) {
            if (gyroMatrix != null) {
                Matrix4 modelMatrix = getOneMatrix(gyroMatrix);
                mRenderer.getRenderModel().setPostMatrix(modelMatrix);
            }
        } else if(mGyroType == GyroType.One2) {
            if (gyroMatrix != null) {
                Matrix4 modelMatrix = getOneMatrix(gyroMatrix);
                mRenderer.getRenderModel().setPostMatrix(modelMatrix);
            }
        } else {
            Log.e(TAG, "unknown gyro type: " + mGyroType);
            Log.e(TAG, "use one gyro as default");
            if (gyroMatrix != null) {
                Matrix4 modelMatrix = getOneMatrix(gyroMatrix);
                mRenderer.getRenderModel().setPostMatrix(modelMatrix);
            }
        }

        // The texture id is replaced on every frame, so the caller may pass a different texture
        // each time.
        mRenderer.getTextureHolder().getTexture().setTextureId(texId);

        // The caller's matrix, expected to hold 16 floats, is pre-multiplied by REVERSE_UV, so the
        // flip is applied after the caller's own transform.
        Matrix4 textureMatrix = new Matrix4(matrix);//srcColor@[x,y,z,1.0]
        textureMatrix.leftMultiply(REVERSE_UV);//[x,1-y,z,1.0]-[srcColor起点x轴：左下，y轴：左下]-->[srcColor起点x轴：左下，y轴：左上]
        mRenderer.getTextureHolder().getTexture().setTextureMatrix(textureMatrix);

        mRenderer.onRenderFrame((GL10) eglCtx.getGL());

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        return 0;
    }

    /**
     * Transposing swaps rows and columns, which gives the inverse rotation when gyroMatrix is a
     * pure rotation.
     */
    private Matrix4 getOneMatrix(float[] gyroMatrix) {

        Matrix4 m = new Matrix4(gyroMatrix);
        m.transpose();
        return m;
    }

    /**
     * With the mask read column by column like REVERSE_UV, the entries set to -1 are in row z of
     * columns x and y, and in rows x and y of column z.
     */
    private Matrix4 getAirMatrix(float[] gyroMatrix) {
        Matrix4 original = new Matrix4(gyroMatrix);
        original.transpose();
        // flip the signs of selected elements for the Air gyro axes
        original.dotMultiply(new Matrix4(new float[]{
                1, 1, -1, 1,
                1, 1, -1, 1,
                -1, -1, 1, 1,
                1, 1, 1, 1}));
        return original;

    }

}
