// Stand-in for the 3D engine's (modified Rajawali fork) external (OES) texture whose GL name is
// given by its owner.
package org.rajawali3d.materials.textures;

/**
 * An external texture: it creates no GL texture, its id is set with setTextureId.
 */
public class j extends ATexture {

    public j(String managerId, String textureName) {
        super(managerId, textureName);
    }

    @Override
    public void add() {
        mAdded = true;
    }

    @Override
    public void reset() {
        mAdded = false;
    }
}
