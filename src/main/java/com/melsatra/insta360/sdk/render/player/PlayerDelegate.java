/*
 * Wraps one replaceable ISurfacePlayer and forwards playback commands, state queries and listener
 * registration to it. Every method checks for a missing player first: commands then do nothing,
 * queries return fixed defaults, and destroy logs an error. Listeners go straight to the current
 * player and are not stored here, so setPlayer must come before the listener setters, and
 * replacing the player leaves the old listeners behind. start, pause and resume check isPlaying
 * first, so each acts only when it would change the playing state.
 */
package com.melsatra.insta360.sdk.render.player;

import android.util.Log;

import com.melsatra.insta360.arutils.utils.Insta360Log;

import org.rajawali3d.materials.textures.ISurfacePlayer;

public class PlayerDelegate {

    private static final String TAG = "PlayerDelegate";

    /**
     * Null until setPlayer is called; every method below tests it before use.
     */
    private ISurfacePlayer player;

    public ISurfacePlayer getPlayer() {
        return player;
    }

    /**
     * Replaces the reference only; the previous player is neither stopped nor destroyed here.
     */
    public void setPlayer(ISurfacePlayer player) {
        this.player = player;
    }

    public void setLooping(boolean looping) {
        Insta360Log.i(TAG, "setLooping");
        if (player != null) {
            player.setLooping(looping);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isCompleteState() {
        return player != null && player.isCompleteState();
    }

    public void start() {
        Insta360Log.i(TAG, "start");
        // isPlaying already returns false for a null player, so the explicit null check is still
        // needed before calling start.
        if (!isPlaying() && player != null) {
            this.player.start();
        }
    }

    public String getGyro() {
        return player != null ? player.getGyro() : null;
    }

    public void stop() {
        Insta360Log.i(TAG, "stop");
        // A playing player is stopped, but an idle or paused one is only seeked to 0, so calling
        // stop twice first stops and then rewinds.
        if (isPlaying()) {
            if (this.player != null) {
                this.player.stop();
            }
        } else {
            if (this.player != null) {
                this.player.seekTo(0);
            }
        }
    }

    public void pause() {
        Insta360Log.i(TAG, "pause");
        // Pausing an idle player is skipped, so repeated pause calls reach the player once.
        if (isPlaying()) {
            if (this.player != null) {
                this.player.pause();
            }
        }
    }

    public void resume() {
        Insta360Log.i(TAG, "resume");
        // Resume is sent whenever the player is not playing, which includes a completed or stopped
        // player, not only a paused one.
        if (!isPlaying()) {
            if (this.player != null) {
                this.player.resume();
            }
        }
    }

    public void destroy() {
        Insta360Log.i(TAG, "destroy");
        if (this.player != null) {
            this.player.destroy();
        } else {
            // Logged at error level through android.util.Log, while the other methods log through
            // Insta360Log.
            Log.e(TAG, "destroy error: mPlayer is null");
        }
    }

    public long getDuration() {
        // -1 means no player, here and in getCurrentPosition; progress math such as position
        // divided by duration must handle this case.
        return this.player != null ? this.player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return this.player != null ? this.player.getCurrentPosition() : -1;
    }

    public void seekTo(int positionMs) {
        Insta360Log.i(TAG, "seekTo");
        Insta360Log.i(TAG, "onPositionChanged seekTo" + positionMs);
        if (this.player != null) {
            this.player.seekTo(positionMs);
        }
    }

    public void setVolume(float volume) {
        Insta360Log.i(TAG, "setVolume");
        if (this.player != null) {
            this.player.setVolume(volume);
        }
    }

    public float getVolume() {
        // With no player the volume reads as 1 even if setVolume was called earlier, because
        // setVolume stores nothing here.
        return this.player != null ? this.player.getVolume() : 1f;
    }

    /**
     * The listener is dropped, not queued, when no player is set yet.
     */
    public void setOnStateChangedListener(ISurfacePlayer.OnStateChangedListener onStateChangedListener) {
        if (this.player != null) {
            this.player.setOnStateChangedListener(onStateChangedListener);
        }
    }

    public void setOnErrorListener(ISurfacePlayer.OnErrorListener onErrorListener) {
        if (this.player != null) {
            this.player.setOnErrorListener(onErrorListener);
        }
    }

    public void setOnPreparedListener(ISurfacePlayer.OnPreparedListener onPreparedListener) {
        if (this.player != null) {
            this.player.setOnPreparedListener(onPreparedListener);
        }
    }

    public void setOnSeekCompleteListener(ISurfacePlayer.OnSeekCompleteListener onSeekCompleteListener) {
        if (this.player != null) {
            this.player.setOnSeekCompleteListener(onSeekCompleteListener);
        }
    }

    public void setOnCompletionListener(ISurfacePlayer.OnCompletionListener onCompletionListener) {
        if (this.player != null) {
            this.player.setOnCompletionListener(onCompletionListener);
        }
    }

    public void setOnBufferingUpdateListener(ISurfacePlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        if (this.player != null) {
            this.player.setOnBufferingUpdateListener(onBufferingUpdateListener);
        }
    }

    public void setOnRenderingFpsUpdateListener(ISurfacePlayer.OnRenderingFpsUpdateListener l) {
        if (this.player != null) {
            this.player.setOnRenderingFpsUpdateListener(l);
        }
    }

    public void setOnRendererFpsReportListener(ISurfacePlayer.OnRendererFpsReportListener l) {
        if (this.player != null) {
            this.player.setOnRendererFpsReportListener(l);
        }
    }

    public void setOnInfoListener(ISurfacePlayer.OnInfoListener l) {
        if (this.player != null) {
            this.player.setOnInfoListener(l);
        }
    }

}
