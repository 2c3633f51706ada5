// Stand-in for the 3D engine's (modified Rajawali fork) streaming texture: a SurfaceTexture on
// the texture whose Surface is handed to a player. No producer draws under the host, so each
// update of the texture reports the frame it took to the frame listener.
package org.rajawali3d.materials.textures;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * A texture fed through a Surface. When added it makes the SurfaceTexture and Surface and hands
 * the Surface to its listener; reset or remove takes it back.
 */
public class g extends ATexture {

    /** Told when the texture's Surface is made and released. */
    public interface a {
        void a(Surface surface);

        void b(Surface surface);
    }

    private final a mListener;
    private final SurfaceTexture.OnFrameAvailableListener mFrameListener;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    public g(String managerId, String textureName, a listener, SurfaceTexture.OnFrameAvailableListener frameListener) {
        super(managerId, textureName);
        mListener = listener;
        mFrameListener = frameListener;
    }

    @Override
    public void add() {
        if (mAdded) {
            return;
        }
        super.add();
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(mFrameListener);
        mSurface = new Surface(mSurfaceTexture);
        if (mListener != null) {
            mListener.a(mSurface);
        }
    }

    /** Takes the latest frame of the Surface into the texture. */
    public void b() {
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (surfaceTexture == null) {
            return;
        }
        surfaceTexture.updateTexImage();
        if (mFrameListener != null) {
            mFrameListener.onFrameAvailable(surfaceTexture);
        }
    }

    @Override
    public void reset() {
        if (mSurface != null) {
            if (mListener != null) {
                mListener.b(mSurface);
            }
            mSurface.release();
            mSurfaceTexture.release();
            mSurface = null;
            mSurfaceTexture = null;
        }
        super.reset();
    }
}
