// Stand-in for the native part of com.melsatra.arplayer.ShadowTexture (a Robolectric shadow; the
// name differs from the class it shadows, which is itself called ShadowTexture): a frame rendered
// into a GlTarget's texture. Acquiring it gives that texture's id.
package com.melsatra.arplayer.shadows;

import com.melsatra.arplayer.ShadowTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The texture id is the native instance that ShadowGlTarget made the frame with.
 */
@Implements(ShadowTexture.class)
public class ShadowFrameTexture {

    @RealObject
    private ShadowTexture mTexture;

    @Implementation
    protected int nativeAcquire() {
        return (int) (long) (Long) NativeBridge.get(mTexture, ShadowTexture.class, "mNativeInstance");
    }
}
