/*
 * Wraps an Android MediaPlayer behind the ISurfacePlayer interface and keeps its own copy of the
 * player state in mState, so that each call reaches MediaPlayer only in the states this wrapper
 * allows. The constructor runs initPlayer, which creates the MediaPlayer, routes its events to the
 * PlayerCallback and the registered ISurfacePlayer listeners, and starts a 50 ms position poll
 * (run) on the main looper. The usual order is setDataSource, which starts asynchronous
 * preparation, then onPrepared, then start, pause, seekTo or stop, and finally destroy. The
 * onPlaying, onPaused and onStopped notifications are posted to the main-looper handler, while the
 * other listeners are called directly from the MediaPlayer callbacks.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

/**
 * Implements Runnable so that the instance itself can be posted as the position poll; the same
 * reference is the token that removeCallbacks uses to cancel it.
 */
class SurfaceMediaPlayer implements Runnable, ISurfacePlayer {
    /**
     * Bound to the main looper, so the poll and every posted state notification run on the main
     * thread, whatever thread calls into this class.
     */
    private Handler handler;
    private MediaPlayer mediaPlayer;
    /**
     * Read only by the completion handler: when true, playback restarts there instead of being
     * reported as finished.
     */
    private boolean looping = false;
    /**
     * Cached so that onPrepared can apply it again; a setVolume made before preparation therefore
     * still holds once the media is ready.
     */
    private float volume = 1.0f;
    private ISurfacePlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private ISurfacePlayer.OnCompletionListener completionListener;
    private ISurfacePlayer.OnErrorListener errorListener;
    private ISurfacePlayer.OnPreparedListener preparedListener;
    private ISurfacePlayer.OnSeekCompleteListener seekCompleteListener;
    private PlayerCallback callback;
    /**
     * getExtra returns this same instance, so changes one caller makes to it are seen by later
     * callers.
     */
    private Bundle extra = new Bundle();
    /**
     * MediaPlayer throws IllegalStateException when called in a state it does not allow, so every
     * method checks this field first. The field is updated after the underlying call succeeds; it
     * starts as IDLE, and initPlayer sets it to INITIALIZED.
     */
    private PLAYER_STATE mState = PLAYER_STATE.IDLE;
    private ISurfacePlayer.OnStateChangedListener stateChangedListener;
    private ISurfacePlayer.OnInfoListener infoListener;

    /**
     * callback must not be null before any setDataSource call, because those methods read the
     * AudioManager through callback.getContext() without a check; the other uses test for null.
     */
    public SurfaceMediaPlayer(PlayerCallback playerCallback) {
        callback = playerCallback;
        handler = new Handler(Looper.getMainLooper());
        initPlayer();
    }

    /**
     * This player has no options, so every setOption overload accepts its value and ignores it.
     */
    @Override
    public void setOption(String name, long value) {

    }

    @Override
    public void setOption(String name, int value) {

    }

    @Override
    public void setOption(String name, boolean value) {

    }

    @Override
    public void setOption(String name, double value) {

    }

    @Override
    public void initPlayer() {
        // Starts the position poll, after removing one left from an earlier call; run()
        // reschedules itself every 50 ms until destroy() removes it.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 50);
        // Any earlier player is stopped and released before it is replaced; a failing stop is only
        // logged and does not block the release, and onPlayerDestroy for the old player comes
        // before onPlayerInit for the new one.
        if (mediaPlayer != null) {
            try {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    Insta360Log.e("error", "MediaPlayer stop has error !!!");
                }
                mState = PLAYER_STATE.STOPPED;
                mediaPlayer.release();
                mediaPlayer = null;
                if (callback != null) {
                    callback.onPlayerDestroy(this);
                }
            } catch (Exception e) {
                Insta360Log.e("error", "MediaPlayer release has error !!!");
            }
        }
        // A new MediaPlayer is in its Idle state; INITIALIZED here is the state setDataSource
        // requires before it calls prepareAsync.
        mediaPlayer = new MediaPlayer();
        mState = PLAYER_STATE.INITIALIZED;
        if (callback != null) {
            callback.onPlayerInit(this);
        }
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Insta360Log.i("InstaMediaPlayer", "(what, extra)=(" + what + "," + extra + ")");
                mState = PLAYER_STATE.ERROR;
                if (callback != null) {
                    callback.onPlayerError(what, extra);
                }
                if (errorListener != null) {
                    errorListener.onError(SurfaceMediaPlayer.this, what, extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener next and mState stays ERROR.
                return true;
            }
        });
        // mState holds PLAYBACKCOMPLETED only while this handler runs, since both branches leave
        // it at STARTED or PAUSED. When looping, start() accepts PLAYBACKCOMPLETED and MediaPlayer
        // plays again from the beginning.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Insta360Log.i("InstaMediaPlayer", "onCompletion:" + isPlaying());
                mState = PLAYER_STATE.PLAYBACKCOMPLETED;
                if (looping) {
                    start();
                    mState = PLAYER_STATE.STARTED;
                } else {
                    mState = PLAYER_STATE.PAUSED;
                    postToHandler(new Runnable() {
                        @Override
                        public void run() {
                            if (stateChangedListener != null) {
                                stateChangedListener.onPaused();
                            }
                        }
                    });
                    if (stateChangedListener != null) {
                        // Called directly rather than posted, with position equal to duration, for
                        // example (12000, 12000) for a 12 s clip, so a progress display ends full
                        // even if the last 50 ms poll saw an earlier position.
                        stateChangedListener.onPositionChanged(getDuration(), getDuration());
                    }
                    if (completionListener != null) {
                        completionListener.onCompletion(SurfaceMediaPlayer.this);
                    }
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Insta360Log.i("InstaMediaPlayer", "onSeekComplete:" + isPlaying());
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(SurfaceMediaPlayer.this);
                }
            }
        });
        // Only after this handler runs are start and seekTo allowed, because both require PREPARED
        // or a later state.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Insta360Log.i("InstaMediaPlayer", "setOnPreparedListener:" + isPlaying());
                mState = PLAYER_STATE.PREPARED;
                mediaPlayer.setVolume(volume, volume);
                if (callback != null) {
                    callback.onPlayerPrepareOK();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(SurfaceMediaPlayer.this);
                }
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(SurfaceMediaPlayer.this, what, extra);
                }
                // Returning false leaves the info event marked as not handled; the wrapper only
                // forwards it.
                return false;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(SurfaceMediaPlayer.this, percent);
                }
            }
        });
    }

    /**
     * Playback speed is not supported, and the call is ignored.
     */
    @Override
    public void setPlaybackSpeed(double speed) {

    }

    /**
     * This player has no extras to read, so it reports false, and the extra bundle stays as the
     * callers left it.
     */
    @Override
    public boolean readExtras() {
        return false;
    }

    @Override
    public Bundle getExtra() {
        return extra;
    }

    /**
     * No gyro data or BGM controller exists for this player, so getGyro and getBGMController both
     * return null, and callers must handle that.
     */
    @Override
    public String getGyro() {
        return null;
    }

    @Override
    public IBGMController getBGMController() {
        return null;
    }

    /**
     * Video frames are drawn into this Surface. A MediaPlayer created by a later initPlayer call
     * starts without a surface until onCreateSurface runs again.
     */
    @Override
    public void onCreateSurface(Surface surface) {
        Log.i("InstaMediaPlayer", "onCreateSurface :" + surface);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * Detaches the output by passing null, so the player stops drawing into a Surface that is
     * being released; the Surface passed in is only logged.
     */
    @Override
    public void onReleaseSurface(Surface surface) {
        Log.i("InstaMediaPlayer", "onReleaseSurface :" + surface);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
    }

    /**
     * Only one stream is used, so the secondary-surface callbacks do nothing.
     */
    @Override
    public void onCreateSecSurface(Surface surface) {

    }

    @Override
    public void onReleaseSecSurface(Surface surface) {

    }

    /**
     * Returning false here and in useGLTarget makes the player render a single stream to a plain
     * Surface, which leaves the GlTarget callbacks below unused.
     */
    @Override
    public boolean useDualStream() {
        return false;
    }

    @Override
    public boolean useGLTarget() {
        return false;
    }

    @Override
    public void onCreateGLTarget(GlTarget t) {

    }

    @Override
    public void onReleaseGLTarget(GlTarget t) {

    }

    // Reports the playback position every 50 ms while playing.
    @Override
    public void run() {
        // The isPlaying check keeps a paused or unprepared player from reporting position, so
        // listeners see updates only during playback.
        if (stateChangedListener != null && isPlaying()) {
            stateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
        }
        // Reposted every time, even with no listener set, so the poll keeps running until destroy
        // or initPlayer removes it.
        handler.postDelayed(this, 50);
    }

    /**
     * MediaPlayer is asked only in STARTED, PAUSED or PLAYBACKCOMPLETED; every other state returns
     * false without a call, and any Throwable from the call also gives false.
     */
    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            boolean ret = false;
            if (mState == PLAYER_STATE.STARTED || mState == PLAYER_STATE.PAUSED || mState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                try {
                    ret = mediaPlayer.isPlaying();
                } catch (Throwable t) {
                    return false;
                }
            }
            return ret;
        }
        return false;
    }

    @Override
    public boolean isCompleteState() {
        return mState == PLAYER_STATE.PLAYBACKCOMPLETED;
    }

    /**
     * Does nothing once mediaPlayer is null, so a second call neither releases again nor posts a
     * second onStopped. The poll is removed first, so run() stops reporting.
     */
    @Override
    public void destroy() {
        Insta360Log.i("InstaMediaPlayer", "destroy");
        if (mediaPlayer != null) {
            if (handler != null) {
                handler.removeCallbacks(this);
            }
            try {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    Insta360Log.e("error", "MediaPlayer stop has error !!!");
                }
                mState = PLAYER_STATE.STOPPED;
                // Every MediaPlayer listener is detached before release, so this wrapper's
                // handlers no longer receive events from the released player.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.release();
                // After this, every public method sees a null mediaPlayer and returns early or
                // returns 0 or false; initPlayer must run again before the object can be reused.
                mState = PLAYER_STATE.IDLE;
                mediaPlayer = null;
                if (callback != null) {
                    callback.onPlayerDestroy(this);
                }
            } catch (Exception e) {
                Insta360Log.e("error", "MediaPlayer release has error !!!");
            }
            // Posted even when release threw, because the catch above only logs.
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onStopped();
                    }
                }
            });
        }
    }

    /**
     * The stream and maximum volume are read only for the log. prepareAsync returns at once, and a
     * fresh player then moves INITIALIZED, PREPARING here, PREPARED in onPrepared, and STARTED
     * after start(). In any other state the source is set but not prepared, and only a log line
     * records that.
     */
    @Override
    public void setDataSource(String path) throws Throwable {
        Insta360Log.i("InstaMediaPlayer", "setDataSource :" + path);
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager mAudioManager = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int push = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Insta360Log.i("AudioManager", "current:" + push + " max:" + max);
            mediaPlayer.setDataSource(path);
            if (mState == PLAYER_STATE.INITIALIZED || mState == PLAYER_STATE.ERROR) {
                mediaPlayer.prepareAsync();
                mState = PLAYER_STATE.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Same steps as the path variant; the context argument goes to MediaPlayer to resolve the Uri,
     * while the AudioManager still comes from the callback's context.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws Throwable {
        Insta360Log.i("InstaMediaPlayer", "setDataSource :" + uri.toString());
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager mAudioManager = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int push = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Insta360Log.i("AudioManager", "current:" + push + " max:" + max);
            mediaPlayer.setDataSource(context, uri);
            if (mState == PLAYER_STATE.INITIALIZED || mState == PLAYER_STATE.ERROR) {
                mediaPlayer.prepareAsync();
                mState = PLAYER_STATE.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Same steps as the path variant, reading the media from an already open file descriptor.
     */
    @Override
    public void setDataSource(FileDescriptor fd) throws Throwable {
        Insta360Log.i("InstaMediaPlayer", "setDataSource :" + fd.toString());
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager mAudioManager = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int push = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Insta360Log.i("AudioManager", "current:" + push + " max:" + max);
            mediaPlayer.setDataSource(fd);
            if (mState == PLAYER_STATE.INITIALIZED || mState == PLAYER_STATE.ERROR) {
                mediaPlayer.prepareAsync();
                mState = PLAYER_STATE.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * offset and length are byte counts that limit playback to one region of the descriptor, for
     * example media stored inside a larger file.
     */
    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws Throwable {
        Insta360Log.i("InstaMediaPlayer", "setDataSource :" + fd.toString());
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager mAudioManager = (AudioManager) callback.getContext().getSystemService(Context.AUDIO_SERVICE);
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int push = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Insta360Log.i("AudioManager", "current:" + push + " max:" + max);
            mediaPlayer.setDataSource(fd, offset, length);
            if (mState == PLAYER_STATE.INITIALIZED || mState == PLAYER_STATE.ERROR) {
                mediaPlayer.prepareAsync();
                mState = PLAYER_STATE.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    /**
     * Writes the current mState followed by the given suffix between two separator lines whenever
     * a call is refused in its state.
     */
    private void logStateError(String path) {
        Insta360Log.e("error", "========================================");
        Insta360Log.e("error", "====mState:" + mState + path);
        Insta360Log.e("error", "========================================");
    }

    /**
     * A second start() while already STARTED is refused and logged. onPlaying is posted only after
     * MediaPlayer.start has returned.
     */
    @Override
    public void start() {
        Insta360Log.i("InstaMediaPlayer", "start");
        if (mediaPlayer != null) {
            if (mState == PLAYER_STATE.PREPARED || mState == PLAYER_STATE.PAUSED || mState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                mediaPlayer.start();
                mState = PLAYER_STATE.STARTED;
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPlaying();
                        }
                    }
                });
            } else {
                logStateError(" can't to start!!");
            }
        }
    }

    /**
     * seekTo(0) runs first: in PREPARED it rewinds without pausing, and before preparation it is
     * refused and logged. MediaPlayer.stop is never called here, so the media stays prepared and
     * can be played again without a new setDataSource.
     */
    @Override
    public void stop() {
        Insta360Log.i("InstaMediaPlayer", "stop");
        if (mediaPlayer != null) {
            seekTo(0);
            // pause() acts only in STARTED, so mState is forced to STARTED to make it call the
            // underlying pause. This is done only once playback has started; the resulting state
            // is then PAUSED, not STOPPED, so start() and resume() still work afterwards.
            if (mState == PLAYER_STATE.STARTED || mState == PLAYER_STATE.PAUSED || mState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                // pause() posts onPaused, and the onStopped below is posted to the same handler
                // later, so listeners receive onPaused before onStopped.
                mState = PLAYER_STATE.STARTED;
                pause();
                mState = PLAYER_STATE.PAUSED;
            }
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onStopped();
                    }
                }
            });
        }
    }

    /**
     * The flag is only stored and not passed to MediaPlayer.setLooping; it takes effect at the
     * next completion, where the completion handler restarts playback itself.
     */
    @Override
    public void setLooping(boolean looping) {
        Insta360Log.i("InstaMediaPlayer", "setLooping:" + looping);
        this.looping = looping;
    }

    /**
     * The position is in milliseconds. MediaPlayer seeks asynchronously, so the position logged
     * right after may still be the old one; the end of the seek is reported through
     * onSeekComplete.
     */
    @Override
    public void seekTo(int i) {
        Insta360Log.i("InstaMediaPlayer", "seekTo :" + i);
        if (mediaPlayer != null) {
            if (mState == PLAYER_STATE.PREPARED || mState == PLAYER_STATE.STARTED || mState == PLAYER_STATE.PAUSED || mState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                Insta360Log.i("InstaMediaPlayer", "onPositionChanged seekTo" + i);
                mediaPlayer.seekTo(i);
                Insta360Log.i("InstaMediaPlayer", "onPositionChanged getCurrentPosition" + mediaPlayer.getCurrentPosition());
            } else {
                if (mState == PLAYER_STATE.INITIALIZED) {
                    Insta360Log.i("error", "mState:" + mState + " can't seekto position!!");
                } else {
                    logStateError(" can't seekto position!!");
                }
            }
        }
    }

    /**
     * Returns 0 in PREPARED even though the media is loaded, because only STARTED, PAUSED and
     * PLAYBACKCOMPLETED reach MediaPlayer; a caller reading duration between onPrepared and
     * start() gets 0.
     */
    @Override
    public long getDuration() {
        if (mediaPlayer != null) {
            int result = 0;
            if (mState == PLAYER_STATE.STARTED || mState == PLAYER_STATE.PAUSED
                    || mState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                result = mediaPlayer.getDuration();
            }
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Follows the same state rule as getDuration, so the position is 0 before the first start()
     * and after destroy.
     */
    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            int result = 0;
            if (mState == PLAYER_STATE.STARTED || mState == PLAYER_STATE.PAUSED
                    || mState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                result = mediaPlayer.getCurrentPosition();
            }
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Allowed only from STARTED, so a second pause() in a row is refused and logged, and it posts
     * no second onPaused.
     */
    @Override
    public void pause() {
        if (mediaPlayer != null) {
            if (mState == PLAYER_STATE.STARTED) {
                mediaPlayer.pause();
                mState = PLAYER_STATE.PAUSED;
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPaused();
                        }
                    }
                });
            } else {
                logStateError(" can't to pause!!");
            }
        }
    }

    @Override
    public void resume() {
        Insta360Log.i("InstaMediaPlayer", "resume");
        if (mediaPlayer != null) {
            // Unlike start(), a disallowed state is not logged, and onPlaying is posted only when
            // playback was started.
            if (mState == PLAYER_STATE.PREPARED || mState == PLAYER_STATE.PAUSED || mState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                mediaPlayer.start();
                mState = PLAYER_STATE.STARTED;
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPlaying();
                        }
                    }
                });
            }
        }
    }

    /**
     * The same value goes to both channels and is kept in the volume field, so onPrepared can
     * apply it again after a later preparation; MediaPlayer expects values from 0.0 to 1.0.
     */
    @Override
    public void setVolume(float volume) {
        Insta360Log.i("InstaMediaPlayer", "setVolume");
        Insta360Log.i("AudioManager", "setVolume:" + volume);
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public float getVolume() {
        Insta360Log.i("InstaMediaPlayer", "getVolume");
        Insta360Log.i("AudioManager", "getVolume:" + volume);
        return volume;
    }

    /**
     * The parameter shadows the callback field; the task runs later on the main looper, in the
     * order it was posted.
     */
    private void postToHandler(Runnable callback) {
        handler.post(callback);
    }

    /**
     * Each setter replaces the previous listener, and null clears it. The fields are read when an
     * event happens, so a listener set during playback takes effect at the next event.
     */
    @Override
    public void setOnStateChangedListener(ISurfacePlayer.OnStateChangedListener listener) {
        this.stateChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(ISurfacePlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setOnPreparedListener(ISurfacePlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(ISurfacePlayer.OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    @Override
    public void setOnCompletionListener(ISurfacePlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(ISurfacePlayer.OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
    }

    @Override
    public void setOnInfoListener(ISurfacePlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    /**
     * The FPS listeners are not stored, so this player never calls them; the call is only logged
     * as an error.
     */
    @Override
    public void setOnRenderingFpsUpdateListener(ISurfacePlayer.OnRenderingFpsUpdateListener listener) {
        Insta360Log.e("InstaMediaPlayer", "this player does not implement this interface!!");
    }

    @Override
    public void setOnRendererFpsReportListener(ISurfacePlayer.OnRendererFpsReportListener listener) {
        Insta360Log.e("InstaMediaPlayer", "this player does not implement this interface!!");
    }
}
