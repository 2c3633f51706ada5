// Stand-in for the 3D engine's (modified Rajawali fork) player interface: what a renderer's
// video textures need from a player, and the player's states and listeners.
package org.rajawali3d.materials.textures;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.insta360.sdk.render.player.bgm.IBGMController;

import java.io.FileDescriptor;

/**
 * A player that draws into a renderer's texture: it is handed the texture's Surface or
 * GlTarget, and reports its state through the listeners.
 */
public interface ISurfacePlayer {

    /** Player states, in the order of a normal run (callers compare ordinals). */
    enum PLAYER_STATE {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACKCOMPLETED,
        PLAYBACKCOMPLETED_PAUSED, ERROR
    }

    /** Playing, paused, stopped and position changes. */
    interface OnStateChangedListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onPositionChanged(long position, long length);
    }

    /** An error with its code and extra. */
    interface OnErrorListener {
        void onError(ISurfacePlayer player, int what, int extra);
    }

    /** The player is prepared. */
    interface OnPreparedListener {
        void onPrepared(ISurfacePlayer player);
    }

    /** A seek finished. */
    interface OnSeekCompleteListener {
        void onSeekComplete(ISurfacePlayer player);
    }

    /** Playback reached the end. */
    interface OnCompletionListener {
        void onCompletion(ISurfacePlayer player);
    }

    /** Buffered percentage. */
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(ISurfacePlayer player, int percent);
    }

    /** An informational event with its code and extra. */
    interface OnInfoListener {
        boolean onInfo(ISurfacePlayer player, int what, int extra);
    }

    /** The decoder's rendering frame rate. */
    interface OnRenderingFpsUpdateListener {
        void onRenderingFpsUpdate(ISurfacePlayer player, int fps);
    }

    /** The renderer's frame rate as the player measured it. */
    interface OnRendererFpsReportListener {
        void onRendererFpsReport(ISurfacePlayer player, double fps);
    }

    void setOption(String key, long value);

    void setOption(String key, int value);

    void setOption(String key, boolean value);

    void setOption(String key, double value);

    void initPlayer();

    void setPlaybackSpeed(double speed);

    boolean readExtras();

    Bundle getExtra();

    String getGyro();

    IBGMController getBGMController();

    void onCreateSurface(Surface surface);

    void onReleaseSurface(Surface surface);

    void onCreateSecSurface(Surface surface);

    void onReleaseSecSurface(Surface surface);

    boolean useDualStream();

    boolean useGLTarget();

    void onCreateGLTarget(GlTarget target);

    void onReleaseGLTarget(GlTarget target);

    boolean isPlaying();

    boolean isCompleteState();

    void destroy();

    void setDataSource(String path) throws Throwable;

    void setDataSource(Context context, Uri uri) throws Throwable;

    void setDataSource(FileDescriptor fd) throws Throwable;

    void setDataSource(FileDescriptor fd, long offset, long length) throws Throwable;

    void start();

    void stop();

    void setLooping(boolean looping);

    void seekTo(int position);

    long getDuration();

    int getCurrentPosition();

    void pause();

    void resume();

    void setVolume(float volume);

    float getVolume();

    void setOnStateChangedListener(OnStateChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener listener);

    void setOnRendererFpsReportListener(OnRendererFpsReportListener listener);
}
