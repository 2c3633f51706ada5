/*
 * Keeps BaseScreen's screen type 0 and swaps in a fresh layer list at each size change.
 */
package com.melsatra.insta360.sdk.render.renderer.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * One layer over the whole surface.
 */
public class SingleScreen extends BaseScreen {

    @Override
    public void onSizeChanged(int width, int height) {
        // Records the size before the layer is built.
        super.onSizeChanged(width, height);
        List<RenderLayer> layers = new ArrayList<>();
        layers.add(new RenderLayer(0, 0, width, height));
        mRenderLayers = layers;
    }
}
