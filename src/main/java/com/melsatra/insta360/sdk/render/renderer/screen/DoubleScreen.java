package com.melsatra.insta360.sdk.render.renderer.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * Either one layer over the whole surface or, for VR, a left and a right half.
 */
public class DoubleScreen extends BaseScreen {

    private boolean mSingle;

    public DoubleScreen(boolean single) {
        mSingle = single;
    }

    /**
     * Rebuilds the layers and tells the listener the new screen type when it changes.
     */
    public void setSingle(boolean single) {
        if (mSingle == single) {
            return;
        }
        mSingle = single;
        onSizeChanged(mWidth, mHeight);
        if (mScreenChangeListener != null) {
            mScreenChangeListener.onChanged(getScreenType());
        }
    }

    @Override
    public int getScreenType() {
        return mSingle ? 0 : 1;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        List<RenderLayer> layers = new ArrayList<>();
        if (mSingle) {
            layers.add(new RenderLayer(0, 0, width, height));
        } else {
            layers.add(new RenderLayer(0, 0, width / 2, height));
            layers.add(new RenderLayer(width / 2, 0, width - width / 2, height));
        }
        mRenderLayers = layers;
    }
}
