package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

/**
 * An image placed on a render model (a logo or a sticker). Implementations are scene objects:
 * StickerManager adds them under the model's last node.
 */
public interface ISticker {

    ATexture getTexture();

    boolean isLogoMode();

    ATexture updateTexture(Context context, int resourceId);

    ATexture updateTexture(String path);

    ATexture updateTexture(ATexture texture, int width, int height);

    /** Builds the geometry for the model, taking its matrices. */
    void initModel(RenderModel renderModel);

    void initMaterial();

    void setPreMatrix(Matrix4 matrix);

    void setPostMatrix(Matrix4 matrix);

    /** The direction (spherical) or plane point (planar) the sticker is centred on. */
    void setRotationCenter(Vector3 rotationCenter);

    String getName();

    void setName(String name);

    void setTag(Object tag);

    Object getTag();

    void setTransparent(boolean transparent);

    void setBlendingEnabled(boolean enabled);

    void setBlendFunc(int sFactor, int dFactor);

    void setUVsDirty(boolean dirty);
}
