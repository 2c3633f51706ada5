// Stand-in for the 3D engine's (modified Rajawali fork) GL-target texture: a GlTarget handed to a
// player, whose rendered frames (ShadowTextures) this texture shows.
package org.rajawali3d.materials.textures;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.ShadowTexture;

/**
 * A texture fed through a GlTarget. When added it makes the GlTarget, gives it the frame
 * callback and hands it to its listener; reset or remove takes it back and releases it.
 */
public class e extends ATexture {

    /** Told when the texture's GlTarget is made and released. */
    public interface a {
        void a(GlTarget target);

        void b(GlTarget target);
    }

    private final a mListener;
    private final GlTarget.OnFrameRenderCallback mCallback;
    private GlTarget mTarget;
    private ShadowTexture mFrame;

    public e(String managerId, String textureName, a listener, GlTarget.OnFrameRenderCallback callback) {
        super(managerId, textureName);
        mListener = listener;
        mCallback = callback;
    }

    @Override
    public void add() {
        if (mAdded) {
            return;
        }
        super.add();
        mTarget = new GlTarget();
        mTarget.setOnFrameRenderCallback(mCallback);
        if (mListener != null) {
            mListener.a(mTarget);
        }
    }

    /** Shows the first of frames when it is a new ShadowTexture, releasing the one shown before. */
    public void a(Object... frames) {
        if (frames == null || frames.length == 0 || !(frames[0] instanceof ShadowTexture) || frames[0] == mFrame) {
            return;
        }
        releaseFrame();
        mFrame = (ShadowTexture) frames[0];
        setTextureId(mFrame.acquire());
    }

    private void releaseFrame() {
        if (mFrame != null) {
            mFrame.insertGlSyncAndRelease();
            mFrame = null;
        }
    }

    @Override
    public void reset() {
        releaseFrame();
        if (mTarget != null) {
            if (mListener != null) {
                mListener.b(mTarget);
            }
            mTarget.release();
            mTarget = null;
        }
        mAdded = false;
    }
}
