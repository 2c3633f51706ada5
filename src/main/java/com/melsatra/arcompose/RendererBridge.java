/*
 * Chooses and builds a GL renderer for a given render way and exposes it through a small
 * delegating wrapper. getOutputSize fills in a zero width or height hint from the source size.
 * createRenderer builds a plain texture renderer for PlanarKeep or a fisheye stitching renderer
 * for DualFishEyeStitchingPlanar. Callers then use init, setTargetFb, render and deInit, each
 * passed straight to the chosen Renderer.
 */
package com.melsatra.arcompose;

import android.text.TextUtils;

import com.melsatra.arcompose.Insta360Renderer.PlanarStitchingRenderer;
import com.melsatra.nativeutils.Log;

public class RendererBridge {

    private Renderer mImpl;

    /**
     * Only zero hints are filled in; a pair with both hints non-zero, or a render way other than
     * the two handled, comes back unchanged. PlanarKeep keeps the source aspect using integer
     * division: a 3840x1920 source with width hint 1920 gives 1920x960. DualFishEyeStitchingPlanar
     * produces a 2:1 output: with both hints zero, a 1440-high source gives 2880x1440, and a width
     * hint of 2001 gives height 1000.
     */
    public static Resolution getOutputSize(RenderWay renderWay, int srcWidth, int srcHeight, int hintOutputWidth, int hintOutputHeight) {
        if (renderWay == RenderWay.PlanarKeep) {
            if (hintOutputWidth == 0 || hintOutputHeight == 0) {
                if (hintOutputWidth == 0 && hintOutputHeight == 0) {
                    hintOutputWidth = srcWidth;
                    hintOutputHeight = srcHeight;
                } else if (hintOutputWidth != 0) {
                    hintOutputHeight = hintOutputWidth * srcHeight / srcWidth;
                } else {
                    hintOutputWidth = hintOutputHeight * srcWidth / srcHeight;
                }
            }
        } else if (renderWay == RenderWay.DualFishEyeStitchingPlanar) {
            if (hintOutputWidth == 0 || hintOutputHeight == 0) {
                if (hintOutputWidth == 0 && hintOutputHeight == 0) {
                    hintOutputHeight = srcHeight; // fisheye's square's length is height
                    hintOutputWidth = hintOutputHeight * 2; // equirectangular map's width is 2 times of its height
                } else if (hintOutputWidth != 0) {
                    hintOutputHeight = hintOutputWidth / 2; // equirectangular map's width is 2 times of its height
                } else {
                    hintOutputWidth = hintOutputHeight * 2; // equirectangular map's width is 2 times of its height
                }
            }
        }
        return new Resolution(hintOutputWidth, hintOutputHeight);
    }

    /**
     * A null or empty offset forces PlanarKeep, with a warning, whatever render way was asked for.
     * Render ways other than the two supported throw a RuntimeException. isOesTexture selects OES
     * or 2D texture input for the planar renderer and is passed through to the stitching renderer.
     */
    public static RendererBridge createRenderer(RenderWay renderWay, String offset, boolean isOesTexture, int outputWidth, int outputHeight, boolean rotateOutputUpDown, GyroType gyroType) {
        if (TextUtils.isEmpty(offset)) {
            if (renderWay != RenderWay.PlanarKeep) {
                Log.w("Insta360", "RendererBridge: offset empty, fallback renderer to PlanarKeep");
                renderWay = RenderWay.PlanarKeep;
            }
        }
        Renderer impl;
        if (renderWay == RenderWay.PlanarKeep) {
            impl = new DefaultTexRenderer(isOesTexture ? TextureType.GL2_OES : TextureType.GL2_2D, outputWidth, outputHeight, rotateOutputUpDown);
        } else if (renderWay == RenderWay.DualFishEyeStitchingPlanar) {
            impl = new PlanarStitchingRenderer(AppContextStab.getContext(), offset, outputWidth, outputHeight, isOesTexture, rotateOutputUpDown, gyroType);
        } else {
            throw new RuntimeException("Renderer type " + renderWay + " not support");
        }
        return new RendererBridge(impl);
    }

    /**
     * Maps integer codes to enums by comparing each against value(). An unknown render code
     * throws, while an unknown gyro code becomes GyroType.Unknown instead of failing; the result
     * then goes to the enum overload.
     */
    private static RendererBridge createRenderer(int rType, String offset, boolean isOesTexture, int outputWidth, int outputHeight, boolean rotateOutputUpDown, int gyroType) {
        RenderWay renderWay;
        if (rType == RenderWay.PlanarKeep.value()) {
            renderWay = RenderWay.PlanarKeep;
        } else if (rType == RenderWay.DualFishEyeStitchingPlanar.value()) {
            renderWay = RenderWay.DualFishEyeStitchingPlanar;
        } else {
            throw new RuntimeException("renderer type: " + rType + " not support");
        }
        GyroType gType = GyroType.Unknown;
        if (gyroType == GyroType.Air.value()) {
            gType = GyroType.Air;
        } else if (gyroType == GyroType.One.value()) {
            gType = GyroType.One;
        } else if (gyroType == GyroType.One2.value()) {
            gType = GyroType.One2;
        }
        return createRenderer(renderWay, offset, isOesTexture, outputWidth, outputHeight, rotateOutputUpDown, gType);
    }

    /**
     * Private, so instances come only from createRenderer.
     */
    private RendererBridge(Renderer impl) {
        mImpl = impl;
    }

    /**
     * Results of init and render come straight from the wrapped renderer; this class adds no
     * checks of its own.
     */
    public int init() {
        return mImpl.init();
    }

    public void deInit() {
        mImpl.deInit();
    }

    public void setTargetFb(int targetFb) {
        mImpl.setTargetFb(targetFb);
    }

    public int render(int texId, float[] stMatrix, float[] o2wMatrix) {
        return mImpl.render(texId, stMatrix, o2wMatrix);
    }


}
