// Stand-in for the 3D engine's (modified Rajawali fork) texture manager, one per renderer id.
package org.rajawali3d.materials.textures;

import org.rajawali3d.renderer.RajawaliRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adds, resets and removes the textures of one renderer. The work is queued as frame tasks of
 * the renderer, so it runs on its render thread in order with its other tasks; with no live
 * renderer it runs at once.
 */
public final class TextureManager {

    private static final Map<String, TextureManager> sInstances = new HashMap<>();

    private final String mRendererId;
    private final List<ATexture> mTextures = new CopyOnWriteArrayList<>();
    private volatile RajawaliRenderer mRenderer;

    private TextureManager(String rendererId) {
        mRendererId = rendererId;
    }

    public static TextureManager getInstance(String rendererId) {
        synchronized (sInstances) {
            TextureManager manager = sInstances.get(rendererId);
            if (manager == null) {
                manager = new TextureManager(rendererId);
                sInstances.put(rendererId, manager);
            }
            return manager;
        }
    }

    /** Binds the manager to its renderer, or, with null, unbinds and forgets it. */
    public void registerRenderer(RajawaliRenderer renderer) {
        mRenderer = renderer;
        if (renderer == null) {
            synchronized (sInstances) {
                sInstances.remove(mRendererId);
            }
        }
    }

    public void addTexture(final ATexture texture) {
        run(new Runnable() {
            @Override
            public void run() {
                if (!mTextures.contains(texture)) {
                    mTextures.add(texture);
                }
                texture.add();
            }
        });
    }

    public void taskReset(final ATexture texture) {
        run(new Runnable() {
            @Override
            public void run() {
                texture.reset();
            }
        });
    }

    public void taskRemove(final ATexture texture) {
        run(new Runnable() {
            @Override
            public void run() {
                mTextures.remove(texture);
                texture.remove();
            }
        });
    }

    public void removeTexture(ATexture texture) {
        taskRemove(texture);
    }

    /** Frees every texture of the renderer, now, on the calling thread. */
    public void reset() {
        for (ATexture texture : mTextures) {
            texture.reset();
        }
    }

    private void run(Runnable task) {
        RajawaliRenderer renderer = mRenderer;
        if (renderer != null) {
            renderer.internalOfferTask(task);
        } else {
            task.run();
        }
    }
}
