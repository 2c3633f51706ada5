// Stand-in for the 3D engine's (modified Rajawali fork) scene: a camera and the top-level
// objects. Its render sets up the frame and calls the fork's hook a(Material), which draws the
// objects unless a subclass draws otherwise.
package org.rajawali3d.scene;

import android.graphics.Color;
import android.opengl.GLES20;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The objects a renderer draws, seen through the scene's camera.
 */
public class RajawaliScene {

    protected final RajawaliRenderer mRenderer;
    protected final List<Object3D> mChildren = new CopyOnWriteArrayList<>();
    protected Camera mCamera = new Camera();
    protected int mBackgroundColor = Color.BLACK;

    public RajawaliScene(RajawaliRenderer renderer) {
        mRenderer = renderer;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    /** Makes camera the one the scene is seen through, sized to the renderer's viewport. */
    public void switchCamera(Camera camera) {
        mCamera = camera;
        if (camera.isNeedAutoResize()) {
            camera.setProjectionMatrix(mRenderer.getViewportWidth(), mRenderer.getViewportHeight());
        }
    }

    public void addChildNow(Object3D child) {
        if (!mChildren.contains(child)) {
            mChildren.add(child);
        }
    }

    public boolean removeChildNow(Object3D child) {
        return mChildren.remove(child);
    }

    /** The top-level objects as they are now. */
    public ArrayList<Object3D> getChildrenCopy() {
        return new ArrayList<>(mChildren);
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    /** Called once when the renderer's surface is first sized. */
    public void initScene() {
        // a scene with no objects of its own has nothing to set up
    }

    /** Rebuilds the GL objects after the context was re-created; the stand-in keeps none. */
    public void reload() {
        // geometry and textures are held in Java here, there is nothing to rebuild
    }

    public void resetGLState() {
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    /** Destroys every object of the scene and empties it. */
    public void destroyScene() {
        for (Object3D child : mChildren) {
            child.destroy();
        }
        mChildren.clear();
    }

    /**
     * Draws the scene into renderTarget, or into the bound framebuffer when it is null.
     *
     * @param sceneMaterial a material drawing every object, or null for their own
     */
    public void render(long elapsedTime, double deltaTime, RenderTarget renderTarget, Material sceneMaterial) {
        if (renderTarget != null) {
            renderTarget.bind();
        }
        if (mCamera.isNeedAutoResize()) {
            mCamera.setProjectionMatrix(mRenderer.getViewportWidth(), mRenderer.getViewportHeight());
        }
        GLES20.glClearColor(Color.red(mBackgroundColor) / 255f, Color.green(mBackgroundColor) / 255f,
                Color.blue(mBackgroundColor) / 255f, Color.alpha(mBackgroundColor) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        a(sceneMaterial);
        if (renderTarget != null) {
            renderTarget.unbind();
        }
    }

    /** Draws the objects; the fork's hook for scenes that draw in their own way. */
    protected void a(Material sceneMaterial) {
        for (Object3D child : mChildren) {
            child.render(mCamera, mCamera.getProjectionMatrix(), mCamera.getViewMatrix(), null, sceneMaterial);
        }
    }
}
