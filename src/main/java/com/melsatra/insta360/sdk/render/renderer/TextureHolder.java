/*
 * Owns the primary texture, and an optional secondary one, that a renderer samples; it builds them
 * to suit the source and connects video textures to the player held by a PlayerDelegate.
 * initTexture picks a texture kind from the ISource type, and for video from the player's
 * capabilities; the callbacks of each texture then pass surfaces, GL targets or VideoTexture
 * objects to the player. setDataSource routes a path by its prefix to the matching player
 * overload. updateStreamingTexture pulls new content into whichever texture kind is active,
 * reloadTexture swaps the textures for a new source, and release resets the textures and destroys
 * the player.
 */
package com.melsatra.insta360.sdk.render.renderer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.arvmedia.previewer.VideoTexture;
import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.player.InstaARVMediaPlayer;
import com.melsatra.insta360.sdk.render.player.PlayerDelegate;

import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.materials.textures.e;
import org.rajawali3d.materials.textures.g;
import org.rajawali3d.materials.textures.j;
import org.rajawali3d.materials.textures.k;
import org.rajawali3d.materials.textures.l;

public class TextureHolder {

    private ATexture primaryTexture;
    /**
     * Set only for dual-stream sources or by setTexture; initTexture clears it first, so a
     * single-stream source never keeps an old secondary.
     */
    private ATexture secondaryTexture;
    /**
     * The renderId given to the constructor; it is the key passed to TextureManager.getInstance
     * and to every texture this class creates.
     */
    private String managerId;
    private Context context;

    private PlayerDelegate playerDelegate;
    private VideoTexture.OnVideoTextureRenderCallback videoTextureCallback;
    private SurfaceTexture.OnFrameAvailableListener frameAvailableListener;
    private GlTarget.OnFrameRenderCallback glFrameCallback;
    /**
     * When true, updateStreamingTexture calls b() on g-based textures even while the delegate
     * reports that the player is not playing; release and reloadTexture set it back to false.
     */
    private boolean forceUpdate;

    public TextureHolder(String renderId, Context context, PlayerDelegate playerDelegate, SurfaceTexture.OnFrameAvailableListener frameAvailableListener, GlTarget.OnFrameRenderCallback glFrameRenderCallback) {
        this.context = context;
        this.managerId = renderId;
        this.playerDelegate = playerDelegate;
        this.frameAvailableListener = frameAvailableListener;
        this.glFrameCallback = glFrameRenderCallback;
    }

    public void setVideoTextureFrameAvailableListener(VideoTexture.OnVideoTextureRenderCallback videoTextureCallback) {
        this.videoTextureCallback = videoTextureCallback;
    }

    /**
     * release ends this holder's use: the textures are handed to taskReset under managerId, then
     * the player is destroyed and context and playerDelegate become null, so methods that
     * dereference them must not be called afterwards.
     */
    public void release() {
        forceUpdate = false;
        if (primaryTexture != null) {
            TextureManager.getInstance(managerId).taskReset(primaryTexture);
        }
        if (secondaryTexture != null) {
            TextureManager.getInstance(managerId).taskReset(secondaryTexture);
        }
        if (playerDelegate.getPlayer() != null) {
            playerDelegate.getPlayer().destroy();
        }
        context = null;
        frameAvailableListener = null;
        videoTextureCallback = null;
        playerDelegate = null;
    }

    public void setDataSource(String path) throws Throwable {
        if (path.startsWith("Assets://")) {
            AssetFileDescriptor afd = context.getAssets().openFd(path.replace("Assets://", ""));
            if (afd == null) {
                return;
            }
            try {
                if (playerDelegate.getPlayer() != null) {
                    playerDelegate.getPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } finally {
                afd.close();
            }
        } else if (path.startsWith("Resources://")) {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(Integer.parseInt(path.replace("Resources://", "")));
            if (afd == null) {
                return;
            }
            try {
                if (playerDelegate.getPlayer() != null) {
                    playerDelegate.getPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } finally {
                afd.close();
            }
        } else {
            if (path.toLowerCase().startsWith("file://")) {
                if (playerDelegate.getPlayer() != null) {
                    playerDelegate.getPlayer().setDataSource(context, Uri.parse(path));
                }
            } else {
                if (playerDelegate.getPlayer() != null) {
                    playerDelegate.getPlayer().setDataSource(path);
                }
            }
        }
    }

    public void setForceUpdateTexture(boolean b) {
        this.forceUpdate = b;
    }

    public PlayerDelegate getPlayerDelegate() {
        return playerDelegate;
    }

    /**
     * The old textures are handed to taskReset before the player is rebuilt, and they are marked
     * for recycling and removed from TextureManager in finally, so they are removed whether the
     * new source loads or throws. A SourceException is still rethrown to the caller. A primary
     * texture from an earlier initTexture or setTexture is required, because oldPriTexture is used
     * without a null check.
     */
    public void reloadTexture(Insta360PanoRenderer renderer, ISource source) throws SourceException {
        forceUpdate = false;
        ATexture oldPriTexture = primaryTexture;
        ATexture oldSecTexture = secondaryTexture;
        TextureManager.getInstance(renderer.getId()).taskReset(oldPriTexture);
        if (oldSecTexture != null) {
            TextureManager.getInstance(renderer.getId()).taskReset(oldSecTexture);
        }
        // primaryTexture still holds the old texture at this point, so the player is rebuilt
        // according to the previous texture kind, not the new one.
        resetPlayer();
        try {
            initTexture(renderer, source);
        } catch (SourceException e) {
            throw e;
        } finally {
            oldPriTexture.shouldRecycle(true);
            TextureManager.getInstance(renderer.getId()).removeTexture(oldPriTexture);
            if (oldSecTexture != null) {
                oldSecTexture.shouldRecycle(true);
                TextureManager.getInstance(renderer.getId()).removeTexture(oldSecTexture);
            }
        }
    }

    protected void resetPlayer() {
        // Only a g or e primary texture leads to destroy and initPlayer; any other kind, or a null
        // player, leaves the player as it is.
        if (primaryTexture instanceof g) {
            if (playerDelegate.getPlayer() != null) {
                playerDelegate.getPlayer().destroy();
                playerDelegate.getPlayer().initPlayer();
            }
        } else if (primaryTexture instanceof e) {
            if (playerDelegate.getPlayer() != null) {
                playerDelegate.getPlayer().destroy();
                playerDelegate.getPlayer().initPlayer();
            }
        }
    }

    public void setTexture(ATexture texture) {
        setTexture(texture, null);
    }

    /**
     * Swaps both references without resetting or removing the previous textures in TextureManager;
     * the one-argument overload clears the secondary.
     */
    public void setTexture(ATexture priTexture, ATexture assTexture) {
        primaryTexture = priTexture;
        secondaryTexture = assTexture;
    }

    public void initTexture(Insta360PanoRenderer renderer, ISource source) throws SourceException {
        // Cleared first so a single-stream source never inherits a secondary texture; with a null
        // source the primary stays unchanged and the secondary ends up null.
        secondaryTexture = null;
        if (source != null) {
            switch (source.getType()) {
                case BITMAP:
                    // BITMAP sources carry the Bitmap in getData(), while IMAGE sources load it
                    // through getBitmapByUrl, whose SourceException propagates out of this method.
                    Bitmap bitmap = (Bitmap) source.getData();
                    primaryTexture = new Texture(managerId, "image_" + renderer.getId(), bitmap);
                    break;
                case IMAGE:
                    ImageSource imageSource = (ImageSource) source;
                    Bitmap bitmap1 = imageSource.getBitmapByUrl(context);
                    primaryTexture = new Texture(managerId, "image_" + renderer.getId(), bitmap1);
                    break;
                case VIDEO:
                case LIVE_STREAM:
                    // For video and live streams the player's capabilities decide the texture
                    // kind, in this order: a player that uses a GL target gets e textures,
                    // otherwise an InstaARVMediaPlayer gets l textures, otherwise g textures that
                    // exchange Surfaces. Dual stream adds a secondary texture of the same kind.
                    if (playerDelegate.getPlayer() != null && playerDelegate.getPlayer().useGLTarget()) {
                        primaryTexture = createGLTargetTexture(renderer.getId(), false);
                        if (playerDelegate.getPlayer().useDualStream()) {
                            secondaryTexture = createGLTargetTexture(renderer.getId(), true);
                        }
                    } else if (playerDelegate.getPlayer() != null && playerDelegate.getPlayer() instanceof InstaARVMediaPlayer) {
                        primaryTexture = createVideoTexture(renderer.getId(), false);
                        if (playerDelegate.getPlayer().useDualStream()) {
                            secondaryTexture = createVideoTexture(renderer.getId(), true);
                        }
                    } else {
                        primaryTexture = createMovieTexture(renderer.getId(), false);
                        if (playerDelegate.getPlayer().useDualStream()) {
                            secondaryTexture = createMovieTexture(renderer.getId(), true);
                        }
                    }
                    break;
                case TEXTURE:
                    TextureSource textureSource = (TextureSource) source;
                    // External OES texture sources get j instances named stream_ and stream2_;
                    // other texture sources get k instances named image_ and image2_, sized from
                    // the source's width and height.
                    if (textureSource.isOESTexture()) {
                        primaryTexture = new j(managerId, "stream_" + renderer.getId());
                        if (textureSource.isDualStream()) {
                            secondaryTexture = new j(managerId, "stream2_" + renderer.getId());
                        }
                    } else {
                        primaryTexture = new k(managerId, "image_" + renderer.getId(), textureSource.getWidth(), textureSource.getHeight());
                        if (textureSource.isDualStream()) {
                            secondaryTexture = new k(managerId, "image2_" + renderer.getId(), textureSource.getWidth(), textureSource.getHeight());
                        }
                    }
                    break;
                default:
                    // Any other source type is logged and rejected with a SourceException that
                    // carries the source.
                    Insta360Log.e("xym", "unknown type : " + source.getData().toString());
                    throw new SourceException(103, source);
            }
            // Mipmapping is turned off on whichever textures were created.
            if (primaryTexture != null) {
                primaryTexture.setMipmap(false);
            }

            if (secondaryTexture != null) {
                secondaryTexture.setMipmap(false);
            }
        }
    }

    /**
     * Builds a texture that this holder does not keep, so the caller is responsible for it. The
     * name joins the current millis and managerId: 12345 and "r1" give "image_12345r1".
     */
    public ATexture loadImageTexture(String path) {
        ImageSource source = new ImageSource(path);
        Bitmap bitmap = null;
        try {
            bitmap = source.getBitmapByUrl(context);
        } catch (SourceException e) {
            // a failed load leaves the bitmap null
        }

        ATexture textureT = new Texture(managerId, "image_" + System.currentTimeMillis() + managerId, bitmap);
        textureT.setMipmap(false);
        return textureT;
    }


    /**
     * Refreshes the active texture kind. g textures get b() only when forceUpdate is set or the
     * player is playing, e textures get a(target) whenever a delegate exists, and l textures get
     * a() only when at least one target argument is passed. The secondary texture is refreshed
     * only if it is of the same kind as the primary.
     */
    public void updateStreamingTexture(Object... target) {
        if (primaryTexture instanceof g) {
            if (playerDelegate != null) {
                if (forceUpdate || playerDelegate.isPlaying()) {
                    ((g) primaryTexture).b();
                    if (secondaryTexture != null && secondaryTexture instanceof g) {
                        ((g) secondaryTexture).b();
                    }
                }
            }
        } else if (primaryTexture instanceof e) {
            if (playerDelegate != null) {
                ((e) primaryTexture).a(target);
                if (secondaryTexture != null && secondaryTexture instanceof e) {
                    ((e) secondaryTexture).a(target);
                }
            }
        } else {
            if (target != null && target.length > 0 && primaryTexture instanceof l) {
                ((l) primaryTexture).a();
                // After an l primary is refreshed, the player's extra Bundle, when non-null,
                // stores that texture's b() as "frameSrcTime" and c() as "repeatMediaTimeOffset",
                // so readers of the bundle see values from the latest refresh.
                Bundle bundle = getPlayerDelegate().getPlayer().getExtra();
                if (bundle != null) {
                    bundle.putLong("frameSrcTime", ((l) primaryTexture).b());
                    long repeatMediaTimeOffset = ((l) primaryTexture).c();
                    bundle.putLong("repeatMediaTimeOffset", repeatMediaTimeOffset);
                }

                if (secondaryTexture != null && secondaryTexture instanceof l) {
                    ((l) secondaryTexture).a();
                }
            }
        }
    }

    public ATexture getTexture() {
        return primaryTexture;
    }

    public ATexture getSecondaryTexture() {
        return secondaryTexture;
    }

    /**
     * Each g texture's name holds the renderer id and the current millis. Its a(Surface) callback
     * passes the surface to the player's create method and b(Surface) to its release method:
     * onCreateSurface and onReleaseSurface for the primary, the Sec variants for the secondary.
     * Both textures share frameAvailableListener, and a null player makes each callback do
     * nothing.
     */
    private ATexture createMovieTexture(String id, boolean isDualStream) {
        if (isDualStream) {
            return new g(managerId, "movie2_" + id + "_" + System.currentTimeMillis(), new g.a() {
                @Override
                public void a(Surface surface) {
                    if (playerDelegate.getPlayer() != null) {
                        playerDelegate.getPlayer().onCreateSecSurface(surface);
                    }
                }

                @Override
                public void b(Surface surface) {
                    if (playerDelegate.getPlayer() != null) {
                        playerDelegate.getPlayer().onReleaseSecSurface(surface);
                    }
                }
            }, frameAvailableListener);
        } else {
            return new g(managerId, "movie_" + id + "_" + System.currentTimeMillis(), new g.a() {
                @Override
                public void a(Surface surface) {
                    if (playerDelegate.getPlayer() != null) {
                        playerDelegate.getPlayer().onCreateSurface(surface);
                    }
                }

                @Override
                public void b(Surface surface) {
                    if (playerDelegate.getPlayer() != null) {
                        playerDelegate.getPlayer().onReleaseSurface(surface);
                    }
                }
            }, frameAvailableListener);
        }
    }

    private ATexture createGLTargetTexture(String id, boolean isDualStream) {
        // The player takes a single GL target, which stays with the primary: the secondary gets
        // its own name and no player callbacks.
        if (isDualStream) {
            return new e(managerId, "movie2_" + id + "_" + System.currentTimeMillis(), null, glFrameCallback);
        }
        // The primary's a and b callbacks pass the GlTarget to the player's onCreateGLTarget and
        // onReleaseGLTarget; the primary and the secondary share glFrameCallback.
        return new e(managerId, "movie_" + id + "_" + System.currentTimeMillis(), new e.a() {
            @Override
            public void a(GlTarget glTarget) {
                if (playerDelegate.getPlayer() != null) {
                    playerDelegate.getPlayer().onCreateGLTarget(glTarget);
                }
            }

            @Override
            public void b(GlTarget glTarget) {
                if (playerDelegate.getPlayer() != null) {
                    playerDelegate.getPlayer().onReleaseGLTarget(glTarget);
                }
            }
        }, glFrameCallback);
    }

    private ATexture createVideoTexture(String id, boolean isDualStream) {
        if (isDualStream) {
            // The secondary l gets the argument true instead of a frame callback, and it forwards
            // its VideoTexture to the player's Sec create and release methods only when the player
            // is an InstaARVMediaPlayer.
            return new l(managerId, "movie2_" + id + "_" + System.currentTimeMillis(), new l.a() {
                @Override
                public void a(VideoTexture videoTexture) {
                    if (playerDelegate.getPlayer() != null && playerDelegate.getPlayer() instanceof InstaARVMediaPlayer) {
                        ((InstaARVMediaPlayer) playerDelegate.getPlayer()).onCreateSecVideoTexture(videoTexture);
                    }
                }

                @Override
                public void b(VideoTexture videoTexture) {
                    if (playerDelegate.getPlayer() != null && playerDelegate.getPlayer() instanceof InstaARVMediaPlayer) {
                        ((InstaARVMediaPlayer) playerDelegate.getPlayer()).onReleaseSecVideoTexture(videoTexture);
                    }
                }
            }, true);
        } else {
            return new l(managerId, "movie_" + id + "_" + System.currentTimeMillis(), new l.a() {
                @Override
                public void a(VideoTexture videoTexture) {
                    if (playerDelegate.getPlayer() != null && playerDelegate.getPlayer() instanceof InstaARVMediaPlayer) {
                        // When the primary's VideoTexture is created and a secondary exists, the
                        // primary's getNativeInstanceId() is given to the secondary's a method
                        // before the player receives the primary. This cast expects the secondary
                        // to be an l, which is the case when initTexture built both textures in
                        // its InstaARVMediaPlayer branch.
                        if (secondaryTexture != null) {
                            ((l) secondaryTexture).a(videoTexture.getNativeInstanceId());
                        }
                        ((InstaARVMediaPlayer) playerDelegate.getPlayer()).onCreateVideoTexture(videoTexture);
                    }
                }

                @Override
                public void b(VideoTexture videoTexture) {
                    if (playerDelegate.getPlayer() != null && playerDelegate.getPlayer() instanceof InstaARVMediaPlayer) {
                        ((InstaARVMediaPlayer) playerDelegate.getPlayer()).onReleaseVideoTexture(videoTexture);
                    }
                }
            }, videoTextureCallback);
        }
    }

}
