package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import org.rajawali3d.materials.textures.ATexture;

/**
 * The logo drawn on a planar model, as a planar sticker in logo mode.
 */
public class PlanarLogoModel extends PlanarStickerModel {

    public PlanarLogoModel(String rendererKey, int planeWidth, int planeHeight, int imageWidth, int imageHeight,
                           float halfDiagonal, double angle, float rotation, float alpha, ATexture texture) {
        super(rendererKey, planeWidth, planeHeight, imageWidth, imageHeight, halfDiagonal, angle, rotation, alpha, texture);
    }

    @Override
    public boolean isLogoMode() {
        return true;
    }
}
