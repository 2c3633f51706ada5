package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import org.rajawali3d.materials.textures.ATexture;

/**
 * The logo drawn on a sphere, as a spherical sticker in logo mode.
 */
public class SphericalLogoModel extends SphericalStickerModel {

    public SphericalLogoModel(String rendererKey, float radius, int segments, int textureWidth, int textureHeight,
                              float textureRadius, double angle, float rotation, float alpha, ATexture texture) {
        super(rendererKey, radius, segments, textureWidth, textureHeight, textureRadius, angle, rotation, alpha, texture);
    }

    @Override
    public boolean isLogoMode() {
        return true;
    }
}
