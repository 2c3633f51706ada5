// Stand-in for the 3D engine's (modified Rajawali fork) video texture: a VideoTexture handed to
// the timeline previewer, whose frames this texture shows.
package org.rajawali3d.materials.textures;

import com.melsatra.arvmedia.previewer.TextureInfo;
import com.melsatra.arvmedia.previewer.VideoTexture;

/**
 * A texture fed through a VideoTexture. When added it makes the VideoTexture (a secondary one
 * shares the native instance linked with {@link #a(long)}) and hands it to its listener; reset
 * or remove takes it back and releases it.
 */
public class l extends ATexture {

    /** Told when the texture's VideoTexture is made and released. */
    public interface a {
        void a(VideoTexture videoTexture);

        void b(VideoTexture videoTexture);
    }

    private final a mListener;
    private final VideoTexture.OnVideoTextureRenderCallback mCallback;
    private final boolean mSecondary;
    private long mLinkedInstance;
    private VideoTexture mVideoTexture;
    private long mFrameSrcTime;
    private long mRepeatMediaTimeOffset;

    public l(String managerId, String textureName, a listener, VideoTexture.OnVideoTextureRenderCallback callback) {
        super(managerId, textureName);
        mListener = listener;
        mCallback = callback;
        mSecondary = false;
    }

    public l(String managerId, String textureName, a listener, boolean secondary) {
        super(managerId, textureName);
        mListener = listener;
        mCallback = null;
        mSecondary = secondary;
    }

    /** Links a secondary texture to the primary VideoTexture's native instance. */
    public void a(long nativeInstanceId) {
        mLinkedInstance = nativeInstanceId;
    }

    @Override
    public void add() {
        if (mAdded) {
            return;
        }
        mAdded = true;
        mVideoTexture = new VideoTexture(mSecondary, mLinkedInstance);
        if (mCallback != null) {
            mVideoTexture.setCallback(mCallback);
        }
        if (mListener != null) {
            mListener.a(mVideoTexture);
        }
    }

    /** Takes the previewer's current frame into the texture. */
    public void a() {
        VideoTexture videoTexture = mVideoTexture;
        if (videoTexture == null) {
            return;
        }
        TextureInfo info = videoTexture.updateTexture();
        setTextureId(mSecondary ? videoTexture.getSecTextureId() : videoTexture.getTextureId());
        if (info != null) {
            mFrameSrcTime = info.srcTime;
            mRepeatMediaTimeOffset = info.repeatMediaTimeOffset;
        }
    }

    /** The source time (ms) of the frame shown. */
    public long b() {
        return mFrameSrcTime;
    }

    /** The media time offset of the frame shown when the timeline repeats. */
    public long c() {
        return mRepeatMediaTimeOffset;
    }

    @Override
    public void reset() {
        if (mVideoTexture != null) {
            if (mListener != null) {
                mListener.b(mVideoTexture);
            }
            mVideoTexture.release();
            mVideoTexture = null;
        }
        mAdded = false;
    }
}
