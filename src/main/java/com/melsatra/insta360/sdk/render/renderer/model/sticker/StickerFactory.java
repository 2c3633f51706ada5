/*
 * Builds renderable stickers from an Android drawable resource, an image file or an existing
 * texture. Each full builder first reads only the image bounds and derives the half-diagonal from
 * them. The resource and file builders then decode the bitmap into a Rajawali Texture; isLogo
 * picks the logo model or the sticker model. Every built sticker gets the same rotation center,
 * transparency and blending setup. The shorter overloads fill in defaults (anchor Vector3.NEG_Y,
 * offset 0, scale 1, and width 4 by height 2 for planar models) and forward to the full versions,
 * while the createStickerInfo overloads only wrap their arguments into a StickerInfo.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.vector.Vector3;

public class StickerFactory {

    /**
     * Reads a drawable's pixel size without allocating its bitmap: with inJustDecodeBounds set,
     * decodeResource fills only outWidth and outHeight and returns no bitmap. The result is
     * {width, height}, and both are -1 when the resource cannot be decoded.
     */
    public static int[] getImageOptions(Context context, int resId) {
        // resolution of pic
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return new int[] { options.outWidth, options.outHeight };
    }

    /**
     * File counterpart of the resource bounds read, returning {width, height} the same way, with
     * -1 values when the path cannot be decoded.
     */
    public static int[] getImageOptions(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new int[] { options.outWidth, options.outHeight };
    }

    /**
     * Resource-id StickerInfo variants; when anchor is omitted it becomes Vector3.NEG_Y, and when
     * scale is omitted it becomes 1f.
     */
    public static StickerInfo createStickerInfo(int screenId, int x, Vector3 anchor, int zIndex, boolean isLogo) {
        return new StickerInfo(screenId, x, anchor, zIndex, 1f, isLogo);

    }

    public static StickerInfo createStickerInfo(int screenId, int x, int zIndex, boolean isLogo) {
        return new StickerInfo(screenId, x, Vector3.NEG_Y, zIndex, 1f, isLogo);
    }

    public static StickerInfo createStickerInfo(int screenId, int x, Vector3 anchor, int zIndex, float scale, boolean isLogo) {
        return new StickerInfo(screenId, x, anchor, zIndex, scale, isLogo);
    }

    public static StickerInfo createStickerInfo(int screenId, int x, int zIndex, float scale, boolean isLogo) {
        return new StickerInfo(screenId, x, Vector3.NEG_Y, zIndex, scale, isLogo);
    }


    /**
     * File-path StickerInfo variants with the same defaults as the resource-id ones: anchor
     * Vector3.NEG_Y and scale 1f.
     */
    public static StickerInfo createStickerInfo(String filePath, int x, Vector3 anchor, int zIndex, boolean isLogo) {
        return new StickerInfo(filePath, x, anchor, zIndex, 1f, isLogo);

    }

    public static StickerInfo createStickerInfo(String filePath, int x, int zIndex, boolean isLogo) {
        return new StickerInfo(filePath, x, Vector3.NEG_Y, zIndex, 1f, isLogo);
    }

    public static StickerInfo createStickerInfo(String filePath, int x, Vector3 anchor, int zIndex, float scale, boolean isLogo) {
        return new StickerInfo(filePath, x, anchor, zIndex, scale, isLogo);
    }

    public static StickerInfo createStickerInfo(String filePath, int x, int zIndex, float scale, boolean isLogo) {
        return new StickerInfo(filePath, x, Vector3.NEG_Y, zIndex, scale, isLogo);
    }

    /**
     * Full resource-based spherical builder that every shorter resource spherical overload ends
     * in. The resource is read twice: once for its bounds and once in full for the texture.
     */
    public static ISticker createSphericalSticker(Context context, String traceId, int resId,
                                                  double radius, Vector3 anchor, float offset, float scale, boolean isLogo) {
        Log.i("StickerFactory", "resId:" + resId);
        // Only -1 is rejected here, before any decoding is attempted.
        if (resId == -1) {
            throw new RuntimeException("the resId is null!!!");
        }

        // resolution of pic
        int[]  imageOptions = getImageOptions(context, resId);
        // For a 400x300 image the half-diagonal computed below is sqrt(200*200 + 150*150) = 250.
        int imageWidth = imageOptions[0];
        int imageHeight = imageOptions[1];

        // half diagonal of image
        float diagonal = (float) Math.sqrt((imageWidth / 2.0 * imageWidth / 2.0) + (imageHeight / 2.0 * imageHeight / 2.0));

        // The texture name is the prefix plus the current millisecond, so two stickers built in
        // the same millisecond get the same name.
        Texture texture = new Texture(traceId, "sticker_s_" + System.currentTimeMillis(),
                BitmapFactory.decodeResource(context.getResources(), resId));
        // Tells Rajawali it may recycle the decoded bitmap once the texture has been uploaded, so
        // the bitmap must not be reused after this call.
        texture.shouldRecycle(true);
        ISticker sticker;
        if (isLogo) {
            // Both model types take identical arguments; only isLogo decides which one is built.
            sticker = new SphericalLogoModel(traceId, 800.0f, 100,
                    imageWidth, imageHeight, diagonal, radius, offset, scale, texture);
        } else {
            sticker = new SphericalStickerModel(traceId, 800.0f, 100,
                    imageWidth, imageHeight, diagonal, radius, offset, scale, texture);
        }
        // The anchor becomes the point the sticker rotates about; the shorter overloads pass
        // Vector3.NEG_Y.
        sticker.setRotationCenter(anchor);
        sticker.setTransparent(true);
        sticker.setBlendingEnabled(true);
        // Blending is ONE, ONE_MINUS_SRC_ALPHA, which is premultiplied-alpha compositing: the
        // source color is added as is and the destination is scaled by one minus the source alpha.
        // This matches Android bitmaps, which decode as premultiplied by default.
        sticker.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return sticker;
    }


    public static ISticker createSphericalSticker(Context context, String traceId, int resId,
                                                  double radius, float offset, boolean isLogo) {
        return createSphericalSticker(context, traceId, resId, radius, Vector3.NEG_Y, offset, 1f, isLogo);
    }

    public static ISticker createSphericalSticker(Context context, String traceId, int resId,
                                                  double radius, boolean isLogo) {
        return createSphericalSticker(context, traceId, resId, radius, Vector3.NEG_Y, 0f, 1f, isLogo);
    }

    public static ISticker createSphericalSticker(Context context, String traceId, int resId,
                                                  double radius, float offset, float scale, boolean isLogo) {
        return createSphericalSticker(context, traceId, resId, radius, Vector3.NEG_Y, offset, scale, isLogo);
    }

    /**
     * Full file-based spherical builder. It follows the same steps as the resource version but
     * reads the bitmap with decodeFile.
     */
    public static ISticker createSphericalSticker(Context context, String traceId, String filePath,
                                                  double radius, Vector3 anchor, float offset, float scale, boolean isLogo) {
        Log.i("StickerFactory", "filePath:" + filePath);
        // An empty path or a missing file is rejected before any bounds read or decode takes
        // place.
        if(TextUtils.isEmpty(filePath) || !new File(filePath).exists()){
            throw new RuntimeException("filePath is null!!");
        }

        // resolution of pic
        int[]  imageOptions = getImageOptions(filePath);
        int imageWidth = imageOptions[0];
        int imageHeight = imageOptions[1];
        Log.i("tttt","imageWidth:"+imageWidth+" imageHeight:"+imageHeight);

        // half diagonal of image
        float diagonal = (float) Math.sqrt((imageWidth / 2.0 * imageWidth / 2.0) + (imageHeight / 2.0 * imageHeight / 2.0));

        Texture texture = new Texture(traceId, "sticker_s_" + System.currentTimeMillis(),
                BitmapFactory.decodeFile(filePath));
        texture.shouldRecycle(true);
        ISticker sticker;
        if (isLogo) {
            sticker = new SphericalLogoModel(traceId, 800.0f, 100,
                    imageWidth, imageHeight, diagonal, radius, offset, scale, texture);
        } else {
            sticker = new SphericalStickerModel(traceId, 800.0f, 100,
                    imageWidth, imageHeight, diagonal, radius, offset, scale, texture);
        }
        sticker.setRotationCenter(anchor);
        sticker.setTransparent(true);
        sticker.setBlendingEnabled(true);
        sticker.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return sticker;
    }


    public static ISticker createSphericalSticker(Context context, String traceId, String filePath,
                                                  double radius, float offset, boolean isLogo) {
        return createSphericalSticker(context, traceId, filePath, radius, Vector3.NEG_Y, offset, 1f, isLogo);
    }

    public static ISticker createSphericalSticker(Context context, String traceId, String filePath,
                                                  double radius, boolean isLogo) {
        return createSphericalSticker(context, traceId, filePath, radius, Vector3.NEG_Y, 0f, 1f, isLogo);
    }

    public static ISticker createSphericalSticker(Context context, String traceId, String filePath,
                                                  double radius, float offset, float scale, boolean isLogo) {
        return createSphericalSticker(context, traceId, filePath, radius, Vector3.NEG_Y, offset, scale, isLogo);
    }

    /**
     * Full resource-based planar builder. The width and height arguments go straight to the planar
     * models alongside the image's own pixel size.
     */
    public static ISticker createPlanarSticker(Context context, String traceId, int width, int height, int resId,
                                               double radius, Vector3 anchor, float offset, float scale, boolean isLogo) {
        // resolution of pic
        int[]  imageOptions = getImageOptions(context, resId);
        int imageWidth = imageOptions[0];
        int imageHeight = imageOptions[1];

        if (resId == -1) {
            throw new RuntimeException("the resId is null!!!");
        }

        // half diagonal of image
        float diagonal = (float) Math.sqrt((imageWidth / 2.0 * imageWidth / 2.0) + (imageHeight / 2.0 * imageHeight / 2.0));

        // The "sticker_p_" prefix keeps planar texture names apart from the "sticker_s_" names
        // given to spherical textures.
        Texture texture = new Texture(traceId, "sticker_p_" + System.currentTimeMillis(),
                BitmapFactory.decodeResource(context.getResources(), resId));
        texture.shouldRecycle(true);
        ISticker sticker;
        if (isLogo) {
            sticker = new PlanarLogoModel(traceId, width, height, imageWidth, imageHeight,
                    diagonal, radius, offset, scale, texture);
        } else {
            sticker = new PlanarStickerModel(traceId, width, height, imageWidth, imageHeight,
                    diagonal, radius, offset, scale, texture);
        }
        sticker.setRotationCenter(anchor);
        sticker.setTransparent(true);
        sticker.setBlendingEnabled(true);
        sticker.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return sticker;
    }

    /**
     * Full file-based planar builder, mirroring the resource version but reading from the path.
     */
    public static ISticker createPlanarSticker(Context context, String traceId, int width, int height, String filePath,
                                               double radius, Vector3 anchor, float offset, float scale, boolean isLogo) {
        // resolution of pic
        int[]  imageOptions = getImageOptions(filePath);
        int imageWidth = imageOptions[0];
        int imageHeight = imageOptions[1];

        if(TextUtils.isEmpty(filePath) || !new File(filePath).exists()){
            throw new RuntimeException("filePath is null!");
        }

        // half diagonal of image
        float diagonal = (float) Math.sqrt((imageWidth / 2.0 * imageWidth / 2.0) + (imageHeight / 2.0 * imageHeight / 2.0));

        Texture texture = new Texture(traceId, "sticker_p_" + System.currentTimeMillis(),
                BitmapFactory.decodeFile(filePath));
        texture.shouldRecycle(true);
        ISticker sticker;
        if (isLogo) {
            sticker = new PlanarLogoModel(traceId, width, height, imageWidth, imageHeight,
                    diagonal, radius, offset, scale, texture);
        } else {
            sticker = new PlanarStickerModel(traceId, width, height, imageWidth, imageHeight,
                    diagonal, radius, offset, scale, texture);
        }
        sticker.setRotationCenter(anchor);
        sticker.setTransparent(true);
        sticker.setBlendingEnabled(true);
        sticker.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return sticker;
    }

    /**
     * Builds a planar sticker from a texture that the caller already holds. No bitmap is read
     * here, so imageWidth and imageHeight come only from the caller and feed the half-diagonal
     * directly. The only check is that the texture is non-null.
     */
    public static ISticker createPlanarSticker(Context context, String traceId, int width, int height, ATexture texture,
                                               int imageWidth, int imageHeight, double radius, Vector3 anchor,
                                               float offset, float scale, boolean isLogo) {
        if(texture == null){
            throw new RuntimeException("filePath is null!");
        }

        Log.i("tttt","imageWidth:"+imageWidth+" imageHeight:"+imageHeight);

        // half diagonal of image
        float diagonal = (float) Math.sqrt((imageWidth / 2.0 * imageWidth / 2.0) + (imageHeight / 2.0 * imageHeight / 2.0));
        // Recycling is switched on for the caller's texture as well, so the caller should not rely
        // on its bitmap after upload.
        texture.shouldRecycle(true);
        ISticker sticker;
        if (isLogo) {
            sticker = new PlanarLogoModel(traceId, width, height, imageWidth, imageHeight,
                    diagonal, radius, offset, scale, texture);
        } else {
            sticker = new PlanarStickerModel(traceId, width, height, imageWidth, imageHeight,
                    diagonal, radius, offset, scale, texture);
        }
        sticker.setRotationCenter(anchor);
        sticker.setTransparent(true);
        sticker.setBlendingEnabled(true);
        sticker.setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return sticker;
    }

    /**
     * Defaults the planar width and height to 4 and 2, the anchor to NEG_Y and the scale to 1f.
     */
    public static ISticker createPlanarSticker(Context context, String traceId, int resId,
                                               double radius, float offset, boolean isLogo) {

        return createPlanarSticker(context, traceId, 4, 2, resId, radius, Vector3.NEG_Y, offset, 1f, isLogo);
    }

    public static ISticker createPlanarSticker(Context context, String traceId, int resId,
                                               double radius, boolean isLogo) {
        // Chains through the (offset, scale) overload below with offset 0 and scale 1, then on to
        // the full builder.
        return createPlanarSticker(context, traceId, resId, radius, 0f, 1f, isLogo);
    }

    public static ISticker createPlanarSticker(Context context, String traceId, int resId,
                                               double radius, float offset, float scale, boolean isLogo) {
        return createPlanarSticker(context, traceId, 4, 2, resId, radius, Vector3.NEG_Y, offset, scale, isLogo);
    }

    public static ISticker createPlanarSticker(Context context,String traceId, int resId,
                                               double radius, Vector3 anchor, float offset, float scale, boolean isLogo) {

        return createPlanarSticker(context, traceId, 4, 2, resId, radius, anchor, offset, scale, isLogo);
    }

    public static ISticker createPlanarSticker(Context context,String traceId, String filePath,
                                               double radius, float offset, boolean isLogo) {

        return createPlanarSticker(context, traceId, 4, 2, filePath, radius, Vector3.NEG_Y, offset, 1f, isLogo);
    }

    public static ISticker createPlanarSticker(Context context, String traceId, String filePath,
                                               double radius, boolean isLogo) {
        // Same chaining as the resource variant: through the file (offset, scale) overload with
        // offset 0 and scale 1.
        return createPlanarSticker(context, traceId, filePath, radius, 0f, 1f, isLogo);
    }

    public static ISticker createPlanarSticker(Context context, String traceId, String filePath,
                                               double radius, float offset, float scale, boolean isLogo) {
        return createPlanarSticker(context, traceId, 4, 2, filePath, radius, Vector3.NEG_Y, offset, scale, isLogo);
    }

    public static ISticker createPlanarSticker(Context context,String traceId, String filePath,
                                               double radius, Vector3 anchor, float offset, float scale, boolean isLogo) {

        return createPlanarSticker(context, traceId, 4, 2, filePath, radius, anchor, offset, scale, isLogo);
    }

    /**
     * Texture-based variant using the default planar width 4 and height 2.
     */
    public static ISticker createPlanarSticker(Context context, String traceId, ATexture texture,
                                               int imageWidth, int imageHeight, double radius, Vector3 anchor,
                                               float offset, float scale, boolean isLogo) {

        return createPlanarSticker(context, traceId, 4, 2, texture, imageWidth, imageHeight,
                radius, anchor, offset, scale, isLogo);
    }
}
