/*
 * Compiles a pass-through shader program for the given texture kind in init. Each render binds the
 * target framebuffer, sets the viewport to the output size and draws a four-vertex strip that
 * samples the texture through the given texture matrix. Calls need a current GL context on the
 * calling thread: init before render, setTargetFb before render to draw anywhere other than
 * framebuffer 0, and deInit to free the program. The vertical flip is fixed at construction by
 * choosing which positions the texture coordinates map to.
 */
package com.melsatra.arcompose;

import android.opengl.GLES20;

import com.melsatra.nativeutils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an OES or 2D texture, through its texture matrix, as a full-screen quad of the output
 * size into the target framebuffer, optionally upside down.
 */
public class DefaultTexRenderer implements Renderer {
    private static final String TAG = "DefaultTexRenderer";

    /**
     * Target of the GL_OES_EGL_image_external extension, which GLES20 has no constant for.
     */
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    /**
     * Positions pass through unchanged and only texture coordinates go through uTexMatrix, so a
     * transform matrix changes what is sampled, not where it is drawn.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * The extension directive must come first in the source, and an OES texture can only be
     * sampled through samplerExternalOES.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Corners in strip order: bottom-left, bottom-right, top-left, top-right, so texture (0,0)
     * lands at the bottom-left.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Top and bottom rows swapped: texture row 0 lands at the top, mirroring the image vertically
     * rather than rotating it.
     */
    private static final float[] POSITIONS_UP_DOWN = {-1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final TextureType mTextureType;
    private final int mOutputWidth;
    private final int mOutputHeight;
    private final FloatBuffer mPositions;
    private final FloatBuffer mTexCoords;

    private int mProgram;
    private int mPositionLoc;
    private int mTexCoordLoc;
    private int mTexMatrixLoc;
    /**
     * Stays 0, the context's default framebuffer, until setTargetFb is called.
     */
    private int mTargetFb;

    public DefaultTexRenderer(TextureType textureType, int outputWidth, int outputHeight, boolean rotateOutputUpDown) {
        mTextureType = textureType;
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
        mPositions = toBuffer(rotateOutputUpDown ? POSITIONS_UP_DOWN : POSITIONS);
        mTexCoords = toBuffer(TEX_COORDS);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // position(0) rewinds after put; otherwise GL would start reading at the buffer's end. The
        // buffer is direct and in native order for glVertexAttribPointer.
        buffer.put(values).position(0);
        return buffer;
    }

    @Override
    public int init() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
                mTextureType == TextureType.GL2_OES ? FRAGMENT_SHADER_OES : FRAGMENT_SHADER_2D);
        // Returns -1 without creating a program when either shader fails to compile.
        if (vertexShader == 0 || fragmentShader == 0) {
            return -1;
        }
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        // Attached shaders may be flagged for deletion now; GL frees them together with the
        // program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        // A program id of 0 means creation failed. Either failure leaves mProgram at 0, so render
        // then returns -1.
        if (mProgram == 0 || status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(mProgram));
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
            return -1;
        }
        mPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        return 0;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A zero compile status means failure: the info log is logged, the shader deleted, and 0
        // returned for init to check.
        if (shader == 0 || compiled[0] == 0) {
            Log.e(TAG, "compile shader " + type + " failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    @Override
    public void deInit() {
        // Deletes nothing when init never succeeded or deInit already ran.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    @Override
    public void setTargetFb(int fb) {
        mTargetFb = fb;
    }

    @Override
    public int render(int texId, float[] stMatrix, float[] gyroMatrix) {
        if (mProgram == 0) {
            return -1;
        }
        int target = mTextureType == TextureType.GL2_OES ? GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFb);
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texId);
        // A null stMatrix falls back to the identity, sampling the texture as it is.
        GLES20.glUniformMatrix4fv(mTexMatrixLoc, 1, false, stMatrix != null ? stMatrix : ARTexture.IDENTITY_MATRIX, 0);
        GLES20.glEnableVertexAttribArray(mPositionLoc);
        // Two floats per vertex, so the stride is 8 bytes.
        GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 8, mPositions);
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);
        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoords);
        // Four vertices as a triangle strip make two triangles that cover the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLoc);
        GLES20.glDisableVertexAttribArray(mTexCoordLoc);
        // Texture and program are unbound so this draw's bindings do not carry into other GL code
        // on the context.
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
        return 0;
    }
}
