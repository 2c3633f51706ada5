// Stand-in for the 3D engine's (modified Rajawali fork) image texture: from a bitmap or a raw
// resource id (never decoded here).
package org.rajawali3d.materials.textures;

import android.graphics.Bitmap;

/**
 * A 2D texture holding an image.
 */
public class Texture extends ATexture {

    private Bitmap mBitmap;
    private final int mResourceId;

    public Texture(String managerId, String textureName, Bitmap bitmap) {
        super(managerId, textureName);
        mBitmap = bitmap;
        mResourceId = 0;
    }

    public Texture(String managerId, String textureName, int resourceId) {
        super(managerId, textureName);
        mResourceId = resourceId;
    }

    @Override
    public void remove() {
        super.remove();
        if (mShouldRecycle && mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
