package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.rajawali3d.Object3D;

/**
 * The stickers of one render model, by name. A sticker added here is named, built for the model
 * and put under the model's last node; it is drawn while the model draws its elements.
 */
public class StickerManager {

    /** The size of the last sized viewport, set by the renderer. */
    public static int sViewPortWidth;
    public static int sViewPortHeight;

    private static final AtomicInteger sCount = new AtomicInteger();

    private final RenderModel mRenderModel;
    private final Map<String, ISticker> mStickers = new ConcurrentHashMap<>();

    public StickerManager(RenderModel renderModel) {
        mRenderModel = renderModel;
    }

    /**
     * A sticker with the name of one already added replaces it.
     *
     * @param name the sticker's name; null gives it a name of its own
     */
    public void addSticker(String name, ISticker sticker) {
        if (name == null) {
            name = "sticker_" + sCount.incrementAndGet();
        }
        removeSticker(name);
        sticker.setName(name);
        sticker.initModel(mRenderModel);
        sticker.initMaterial();
        Object3D object = (Object3D) sticker;
        object.setVisible(mRenderModel.needDrawElement());
        mRenderModel.getLastNode().addChild(object);
        mStickers.put(name, sticker);
    }

    public void removeSticker(String name) {
        ISticker sticker = mStickers.remove(name);
        if (sticker != null) {
            mRenderModel.getLastNode().removeChild((Object3D) sticker);
        }
    }

    public void removeAllStickers() {
        for (String name : mStickers.keySet()) {
            removeSticker(name);
        }
    }
}
