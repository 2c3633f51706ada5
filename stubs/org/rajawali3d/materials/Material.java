// Stand-in for the 3D engine's (modified Rajawali fork) material: shaders, colour and textures.
package org.rajawali3d.materials;

import org.rajawali3d.materials.c.c;
import org.rajawali3d.materials.c.e;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.TextureManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * How an object is drawn: its shaders (the default ones when none are given), a colour and how
 * much it counts against the textures, and up to {@link #MAX_TEXTURES} textures.
 */
public class Material {

    /** The texture units every GLES 2.0 device has. */
    public static final int MAX_TEXTURES = 8;

    private final String mRendererId;
    private final e mVertexShader;
    private final c mFragmentShader;
    private final List<ATexture> mTextures = new CopyOnWriteArrayList<>();
    private int mColor = 0xff000000;
    private float mColorInfluence = 1;

    public Material(String rendererId) {
        this(rendererId, null, null);
    }

    public Material(String rendererId, e vertexShader, c fragmentShader) {
        mRendererId = rendererId;
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        MaterialManager.getInstance(rendererId).addMaterial(this);
    }

    /** Attaches the texture and has the renderer's texture manager add it. */
    public void addTexture(ATexture texture) throws ATexture.b {
        if (mTextures.contains(texture)) {
            return;
        }
        if (mTextures.size() >= MAX_TEXTURES) {
            throw new ATexture.b("A material takes at most " + MAX_TEXTURES + " textures");
        }
        mTextures.add(texture);
        TextureManager.getInstance(mRendererId).addTexture(texture);
    }

    public void clearTexture() {
        mTextures.clear();
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setColorInfluence(float influence) {
        mColorInfluence = influence;
    }

    /** Sets the shaders' uniforms for drawing an object. */
    public void applyParams() {
        if (mFragmentShader != null) {
            mFragmentShader.applyParams();
        }
    }

    void setNeedsBuild() {
        if (mVertexShader != null) {
            mVertexShader.setNeedsBuild(true);
        }
        if (mFragmentShader != null) {
            mFragmentShader.setNeedsBuild(true);
        }
    }
}
