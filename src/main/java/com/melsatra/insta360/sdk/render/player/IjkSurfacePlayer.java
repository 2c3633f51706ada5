/*
 * Wraps an IjkMediaPlayer behind the ISurfacePlayer interface so a renderer can feed it a Surface
 * and drive playback. The class keeps its own PLAYER_STATE field alongside the native player and
 * checks it before each control call; calls made in the wrong state are logged and dropped. Native
 * player events update that state and are forwarded to the PlayerCallback and to whichever
 * ISurfacePlayer listeners are set. A main-looper Handler runs a 50 ms loop that reports position
 * while playing, and also delivers the onPlaying, onPaused and onStopped notifications. The
 * expected order is construct, set a data source, wait for onPrepared, then start, pause, seek or
 * stop, and finally destroy.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.player.bgm.IBGMController;

import java.io.FileDescriptor;

import org.rajawali3d.materials.textures.ISurfacePlayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * As a Runnable it is the repeating position poll; as an ISurfacePlayer it supports one video
 * Surface and leaves the dual-stream, GL-target, speed and option hooks as no-ops or fixed
 * answers.
 */
class IjkSurfacePlayer implements Runnable, ISurfacePlayer {

    private IjkMediaPlayer mediaPlayer;
    private PlayerCallback callback;
    /**
     * Read only in the completion callback, so a change takes effect at the next end of media.
     */
    private boolean looping = false;
    private ISurfacePlayer.OnPreparedListener preparedListener;
    private ISurfacePlayer.OnErrorListener errorListener;
    private ISurfacePlayer.OnSeekCompleteListener seekCompleteListener;
    private ISurfacePlayer.OnCompletionListener completionListener;
    private ISurfacePlayer.OnInfoListener infoListener;
    private ISurfacePlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private ISurfacePlayer.OnStateChangedListener stateChangedListener;
    /**
     * Kept here so it can be reapplied once a newly prepared player exists, since a volume set
     * earlier may not survive preparation.
     */
    private float volume = 1.0f;
    /**
     * Bound to the main looper, so both the poll and the posted state notifications run on the
     * main thread, whatever thread called in.
     */
    private Handler handler;
    /**
     * Returned by getExtra as the same instance each time; nothing in this class puts values into
     * it.
     */
    private Bundle extra = new Bundle();
    /**
     * Shadow state used to guard every control call; it starts as IDLE and is moved to INITIALIZED
     * at the end of the constructor.
     */
    private PLAYER_STATE state = PLAYER_STATE.IDLE;

    /**
     * Builds a working player at once, so a data source can be set straight after construction;
     * the callback must be non-null for setDataSource, which reads its context.
     */
    public IjkSurfacePlayer(PlayerCallback callback) {
        super();
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());

        initPlayer();
    }

    /**
     * Re-running this replaces any current native player: the old one is stopped, released and
     * reported through onPlayerDestroy, then a fresh one is reported through onPlayerInit.
     * Listeners held by this wrapper survive the swap because the new native listeners read the
     * fields.
     */
    public void initPlayer() {
        // 启动任务
        handler.removeCallbacks(this);
        // Clearing before posting keeps only one poll loop alive even when this method runs more
        // than once.
        handler.postDelayed(this, 50);
        // Stop and release are in separate try blocks, so a failed stop still lets the release be
        // attempted.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                state = PLAYER_STATE.STOPPED;
            } catch (Exception e) {
                Insta360Log.e("error", "IJKPlayer stop has error !!!");
            }
            try {
                mediaPlayer.release();
                mediaPlayer = null;

                if (callback != null) callback.onPlayerDestroy(this);
            } catch (Exception e) {
                Insta360Log.e("error", "IJKPlayer release has error !!!");
            }
        }
        // State is set to INITIALIZED so that a following setDataSource passes its guard and calls
        // prepareAsync.
        mediaPlayer = new IjkMediaPlayer();
        state = PLAYER_STATE.INITIALIZED;
        if (callback != null) callback.onPlayerInit(this);

        // Asks the player to use hardware decoding.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);//设置准备好后不自动播放，进行手动播放
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Insta360Log.i("InstaIJKPlayer", "(what, extra)=(" + what + "," + extra + ")");
                state = PLAYER_STATE.ERROR;
                if (callback != null) callback.onPlayerError(what, extra);
                if (errorListener != null) {
                    errorListener.onError(IjkSurfacePlayer.this, what, extra);
                }
                // Returning true marks the error as handled, so the player does not call the
                // completion listener next and the state stays ERROR.
                return true;
            }
        });
        // When looping, playback restarts through start(), which is accepted because state was
        // just set to PLAYBACKCOMPLETED; listeners then hear onPlaying and never hear completion.
        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                Insta360Log.i("InstaIJKPlayer", "onCompletion:" + isPlaying());
                state = PLAYER_STATE.PLAYBACKCOMPLETED;
                if (looping) {
                    start();
                    state = PLAYER_STATE.STARTED;
                } else {
                    // getDuration is non-zero here only because state is already
                    // PLAYBACKCOMPLETED; the position is reported as equal to the duration so a
                    // progress bar ends full.
                    if (stateChangedListener != null)
                        stateChangedListener.onPositionChanged(getDuration(), getDuration());
                    if (completionListener != null) {
                        completionListener.onCompletion(IjkSurfacePlayer.this);
                    }
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                Insta360Log.i("InstaIJKPlayer", "onSeekComplete:" + isPlaying());
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(IjkSurfacePlayer.this);
                }
            }
        });
        // This is the only place state becomes PREPARED, so start, seekTo and stop wait on it
        // after prepareAsync.
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Insta360Log.i("InstaIJKPlayer", "setOnPreparedListener:" + isPlaying());
                state = PLAYER_STATE.PREPARED;
                if (callback != null) callback.onPlayerPrepareOK();
                if (preparedListener != null) {
                    preparedListener.onPrepared(IjkSurfacePlayer.this);
                }
                // Reapplies the stored volume after the listeners have run, so a setVolume made
                // before or during preparation is the one in force.
                mediaPlayer.setVolume(volume, volume);
            }
        });
        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(IjkSurfacePlayer.this, what, extra);
                }
                // Returning false leaves the info event unconsumed; it is only forwarded.
                return false;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(IjkSurfacePlayer.this, percent);
                }
            }
        });
    }

    /**
     * Reports position only while the native player is playing, so a paused or finished player
     * gets no updates; the loop reposts itself every time until destroy or initPlayer removes it.
     */
    @Override
    public void run() {
        if (stateChangedListener != null) {
            if (isPlaying()) {
                stateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
            }
        }
        handler.postDelayed(this, 50);
    }

    @Override
    public boolean readExtras() {
        return false;
    }

    @Override
    public Bundle getExtra() {
        return extra;
    }

    @Override
    public IBGMController getBGMController() {
        // Always null; this player has no background-music controller.
        return null;
    }

    @Override
    public void setPlaybackSpeed(double playbackSpeed) {

    }


    /**
     * Binds the render surface to the current native player; after destroy the call is ignored
     * because the player is null.
     */
    @Override
    public void onCreateSurface(Surface surface) {
        Log.i("InstaIJKPlayer", "onCreateSurface :" + surface);
        if (mediaPlayer != null)
            mediaPlayer.setSurface(surface);
    }

    @Override
    public void onReleaseSurface(Surface surface) {
        Log.i("InstaIJKPlayer", "onReleaseSurface :" + surface);
        // Detaches by setting a null surface rather than comparing with the surface passed in.
        if (mediaPlayer != null)
            mediaPlayer.setSurface(null);
    }

    @Override
    public void onCreateSecSurface(Surface surface) {

    }

    @Override
    public void onReleaseSecSurface(Surface surface) {

    }

    @Override
    public boolean useDualStream() {
        return false;
    }

    @Override
    public String getGyro() {
        return null;
    }

    @Override
    public boolean useGLTarget() {
        return false;
    }

    @Override
    public void onCreateGLTarget(GlTarget glTarget) {
        // not used
    }

    @Override
    public void onReleaseGLTarget(GlTarget glTarget) {
        // not used
    }

    /**
     * Asks the native player directly instead of trusting the state field, and returns false once
     * destroyed.
     */
    public boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    /**
     * True only between a completion and the next start, seek-free stop or re-init; with looping
     * on it lasts only for the brief restart.
     */
    public boolean isCompleteState() {
        return state == PLAYER_STATE.PLAYBACKCOMPLETED;
    }


    /**
     * A second call is a no-op because everything, including stopping the poll loop and posting
     * onStopped, is inside the null check.
     */
    public void destroy() {
        Insta360Log.i("InstaIJKPlayer", "destroy");
        if (mediaPlayer != null) {
            if (handler != null) handler.removeCallbacks(this);
            try {
                mediaPlayer.stop();
                state = PLAYER_STATE.STOPPED;
            } catch (Exception e) {
                Log.e("error", "IJKPlayer stop has error !!!");
            }
            try {
                // Listeners are detached before release so no native event reaches this wrapper
                // once it is torn down.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.release();
                // IDLE rather than INITIALIZED, so setDataSource cannot prepare again until
                // initPlayer builds a new player.
                state = PLAYER_STATE.IDLE;
                mediaPlayer = null;

                if (callback != null) callback.onPlayerDestroy(this);
            } catch (Exception e) {
                Log.e("error", "IJKPlayer release has error !!!");
            }

            // onStopped reaches the listener on the main thread after destroy returns.
            postRunnable(new Runnable() {
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onStopped();
                    }
                }
            });
        }
    }


    /**
     * Sets the source and then starts asynchronous preparation; the result arrives later through
     * onPrepared (state PREPARED) or onError (state ERROR).
     */
    public void setDataSource(String path) throws Throwable {
        Insta360Log.i("InstaIJKPlayer", "setDataSource :" + path);
        if (mediaPlayer == null)
            return;
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The stream volume values are read only to be logged; playback volume comes from the
        // volume field.
        AudioManager audioManager = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //获取系统最大音量
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //获取当前值
        Insta360Log.i("AudioManager", "current:" + currentVol + " max:" + maxVol);

        mediaPlayer.setDataSource(path);
        // ERROR is accepted so a failed load can be retried with a new source; from any other
        // state the source is set but never prepared, and only a log line shows it.
        if (state == PLAYER_STATE.INITIALIZED || state == PLAYER_STATE.ERROR) {
            mediaPlayer.prepareAsync();
            state = PLAYER_STATE.PREPARING;
        } else {
            logStateError(" can't to prepareAsync!!");
        }
    }

    /**
     * Same flow as the path variant, with the source given as a context and Uri.
     */
    public void setDataSource(Context context, Uri uri) throws Throwable {
        Insta360Log.i("InstaIJKPlayer", "setDataSource :" + uri.toString());
        if (mediaPlayer == null)
            return;
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        AudioManager audioManager = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //获取系统最大音量
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //获取当前值
        Insta360Log.i("AudioManager", "current:" + currentVol + " max:" + maxVol);

        mediaPlayer.setDataSource(context, uri);
        if (state == PLAYER_STATE.INITIALIZED || state == PLAYER_STATE.ERROR) {
            mediaPlayer.prepareAsync();
            state = PLAYER_STATE.PREPARING;
        } else {
            logStateError(" can't to prepareAsync!!");
        }
    }

    /**
     * Same flow as the path variant, with the source given as an open file descriptor.
     */
    public void setDataSource(FileDescriptor fd) throws Throwable {
        Insta360Log.i("InstaIJKPlayer", "setDataSource :" + fd.toString());
        if (mediaPlayer == null)
            return;
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        AudioManager audioManager = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Insta360Log.i("AudioManager", "current:" + currentVol + " max:" + maxVol);

        mediaPlayer.setDataSource(fd);
        if (state == PLAYER_STATE.INITIALIZED || state == PLAYER_STATE.ERROR) {
            mediaPlayer.prepareAsync();
            state = PLAYER_STATE.PREPARING;
        } else {
            logStateError(" can't to prepareAsync!!");
        }
    }

    /**
     * Same set-then-prepare flow as the other variants.
     */
    public void setDataSource(FileDescriptor fd, long offset, long length) throws Throwable {
        Insta360Log.i("InstaIJKPlayer", "setDataSource :" + fd.toString());
        if (mediaPlayer == null)
            return;
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        AudioManager audioManager = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Insta360Log.i("AudioManager", "current:" + currentVol + " max:" + maxVol);

        mediaPlayer.setDataSource(fd);
        if (state == PLAYER_STATE.INITIALIZED || state == PLAYER_STATE.ERROR) {
            mediaPlayer.prepareAsync();
            state = PLAYER_STATE.PREPARING;
        } else {
            logStateError(" can't to prepareAsync!!");
        }
    }

    /**
     * Logs the rejected operation together with the current state, framed by separator lines.
     */
    private void logStateError(String str) {
        Insta360Log.e("error", "========================================");
        Insta360Log.e("error", "====mState:" + state + str);
        Insta360Log.e("error", "========================================");
    }



    /**
     * Accepted only from PREPARED, PAUSED or PLAYBACKCOMPLETED; calling it while already STARTED
     * is logged as an error and nothing else happens.
     */
    public void start() {
        Insta360Log.i("InstaIJKPlayer", "start");
        if (mediaPlayer == null)
            return;
        if (state == PLAYER_STATE.PREPARED ||
                state == PLAYER_STATE.PAUSED ||
                state == PLAYER_STATE.PLAYBACKCOMPLETED) {

        } else {
            logStateError(" can't to start!!");
            return;
        }

        mediaPlayer.start();
        state = PLAYER_STATE.STARTED;

        postRunnable(new Runnable() {
            public void run() {
                if (stateChangedListener != null) {
                    stateChangedListener.onPlaying();
                }
            }
        });
    }

    /**
     * Stops by rewinding to zero and pausing, so the native player stays prepared and can be
     * started again. For example, from PLAYBACKCOMPLETED it seeks to 0, forces STARTED, and pause
     * then runs and posts onPaused, followed by onStopped.
     */
    @Override
    public void stop() {
        Insta360Log.i("InstaIJKPlayer", "stop");
        if (mediaPlayer == null)
            return;

        // The seek runs first, while the state still passes seekTo's guard.
        seekTo(0);
        if (state == PLAYER_STATE.PREPARED ||
                state == PLAYER_STATE.STARTED ||
                state == PLAYER_STATE.PAUSED ||
                state == PLAYER_STATE.PLAYBACKCOMPLETED) {
            // Forced to STARTED because pause only acts from that state; without this a stop from
            // PREPARED, PAUSED or PLAYBACKCOMPLETED would be logged and skipped by pause.
            state = PLAYER_STATE.STARTED;

            pause();
            state = PLAYER_STATE.PAUSED;
        } else {
            logStateError(" can't to stop!!");
        }

        postRunnable(new Runnable() {
            public void run() {
                if (stateChangedListener != null) {
                    stateChangedListener.onStopped();
                }
            }
        });
    }


    /**
     * Only a flag; it does not touch the native player.
     */
    public void setLooping(boolean b) {
        Insta360Log.i("InstaIJKPlayer", "setLooping:" + b);
        this.looping = b;
    }

    /**
     * The seek itself finishes asynchronously and is reported through the seek-complete listener;
     * PREPARING and ERROR are rejected.
     */
    public void seekTo(int time) {
        Insta360Log.i("InstaIJKPlayer", "seekTo :" + time);
        if (mediaPlayer == null)
            return;
        if (state == PLAYER_STATE.PREPARED ||
                state == PLAYER_STATE.STARTED ||
                state == PLAYER_STATE.PAUSED ||
                state == PLAYER_STATE.PLAYBACKCOMPLETED) {

            Insta360Log.i("InstaIJKPlayer", "onPositionChanged seekTo" + time);
            mediaPlayer.seekTo(time);
            Insta360Log.i("InstaIJKPlayer", "onPositionChanged getCurrentPosition" + mediaPlayer.getCurrentPosition());
        } else if (state == PLAYER_STATE.INITIALIZED) {
            Insta360Log.i("error", "mState:" + state + " can't seekto position!!");
        } else {
            logStateError(" can't seekto position!!");
        }
    }

    /**
     * Returns 0 in PREPARED, so a player that is prepared but not yet started reports no duration;
     * the native long value is narrowed to int first.
     */
    public long getDuration() {
        if (mediaPlayer == null)
            return 0;

        int duration = 0;
        if (state == PLAYER_STATE.STARTED ||
                state == PLAYER_STATE.PAUSED ||
                state == PLAYER_STATE.PLAYBACKCOMPLETED) {
            duration = (int) mediaPlayer.getDuration();
        }
        return duration;
    }

    /**
     * Same state rule as getDuration, so position reads as 0 until playback has started once.
     */
    @Override
    public int getCurrentPosition() {
        if (mediaPlayer == null)
            return 0;

        int currentPosition = 0;
        if (state == PLAYER_STATE.STARTED ||
                state == PLAYER_STATE.PAUSED ||
                state == PLAYER_STATE.PLAYBACKCOMPLETED) {
            currentPosition = (int) mediaPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    /**
     * Only STARTED can pause; other states are logged and left unchanged, with no onPaused posted.
     */
    @Override
    public void pause() {
        Insta360Log.i("InstaIJKPlayer", "pause");
        if (mediaPlayer == null)
            return;

        if (state == PLAYER_STATE.STARTED) {

        } else {
            logStateError(" can't to pause!!");
            return;
        }
        mediaPlayer.pause();
        state = PLAYER_STATE.PAUSED;
        // 增加暂停时状态的回调
        postRunnable(new Runnable() {
            public void run() {
                if (stateChangedListener != null) {
                    stateChangedListener.onPaused();
                }
            }
        });
    }

    /**
     * Unlike start(), a call in any other state is not logged; it posts no onPlaying.
     */
    @Override
    public void resume() {
        Insta360Log.i("InstaIJKPlayer", "resume");
        if (mediaPlayer == null)
            return;

        if (state == PLAYER_STATE.PREPARED ||
                state == PLAYER_STATE.PAUSED ||
                state == PLAYER_STATE.PLAYBACKCOMPLETED) {
            mediaPlayer.start();
            state = PLAYER_STATE.STARTED;
            postRunnable(new Runnable() {
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onPlaying();
                    }
                }
            });
        }
    }

    /**
     * The value is forwarded to both channels at once and also stored for reuse after the next
     * prepare.
     */
    @Override
    public void setVolume(float volume) {
        Insta360Log.i("InstaIJKPlayer", "setVolume");
        Insta360Log.i("AudioManager", "setVolume:" + volume);
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Returns the stored value, not one read back from the native player.
     */
    @Override
    public float getVolume() {
        Insta360Log.i("InstaIJKPlayer", "getVolume");
        Insta360Log.i("AudioManager", "getVolume:" + volume);
        return volume;
    }

    /**
     * Listener fields are read each time an event fires, so they can be set or replaced at any
     * time, including after initPlayer.
     */
    @Override
    public void setOnStateChangedListener(ISurfacePlayer.OnStateChangedListener l) {
        this.stateChangedListener = l;
    }

    @Override
    public void setOnErrorListener(ISurfacePlayer.OnErrorListener l) {
        this.errorListener = l;
    }

    @Override
    public void setOnPreparedListener(ISurfacePlayer.OnPreparedListener l) {
        this.preparedListener = l;
    }

    @Override
    public void setOnSeekCompleteListener(ISurfacePlayer.OnSeekCompleteListener l) {
        this.seekCompleteListener = l;
    }

    /**
     * All setOption overloads ignore their arguments; options are fixed inside initPlayer.
     */
    @Override
    public void setOption(String key, boolean value) {
    }

    @Override
    public void setOption(String key, int value) {
    }

    @Override
    public void setOption(String key, long value) {
    }

    @Override
    public void setOption(String key, double value) {
    }

    @Override
    public void setOnCompletionListener(ISurfacePlayer.OnCompletionListener l) {
        this.completionListener = l;
    }

    @Override
    public void setOnBufferingUpdateListener(ISurfacePlayer.OnBufferingUpdateListener l) {
        this.bufferingUpdateListener = l;
    }

    @Override
    public void setOnInfoListener(ISurfacePlayer.OnInfoListener l) {
        this.infoListener = l;
    }

    /**
     * Not supported here; the listener is not stored and only an error line is logged.
     */
    @Override
    public void setOnRenderingFpsUpdateListener(ISurfacePlayer.OnRenderingFpsUpdateListener l) {
        Insta360Log.e("InstaIJKPlayer", "this player does not implement this interface!!");
    }

    /**
     * Likewise not supported; the listener is dropped.
     */
    @Override
    public void setOnRendererFpsReportListener(ISurfacePlayer.OnRendererFpsReportListener l) {
        Insta360Log.e("InstaIJKPlayer", "this player does not implement this interface!!");
    }

    /**
     * Every state notification goes through here, so listeners always receive them later, on the
     * main thread, in posting order.
     */
    private void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }

}
