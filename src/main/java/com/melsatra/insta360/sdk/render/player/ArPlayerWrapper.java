/*
 * Adapts an ARPlayer to the ISurfacePlayer interface used by the renderer. It keeps its own
 * PLAYER_STATE, which decides which calls are forwarded to the player. initPlayer builds the
 * player and wires its callbacks to the wrapper's listener fields and to the PlayerCallback, so
 * listeners set on the wrapper stay in place when the player is rebuilt. Setting a data source
 * starts asynchronous preparation, and the prepared callback moves the state to PREPARED, after
 * which start, pause, seekTo and stop are accepted. A Handler on the main looper polls the
 * position every 50 ms and delivers onPlaying, onPaused and onStopped, so those notices arrive
 * after the call that caused them returns; after destroy, methods that need the player do nothing
 * or return defaults until initPlayer runs again.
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

import com.melsatra.arplayer.ARPlayer;
import com.melsatra.arplayer.GlTarget;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.player.bgm.IBGMController;

import java.io.FileDescriptor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.rajawali3d.materials.textures.ISurfacePlayer;

/**
 * Runnable is implemented for the position poll in run(); the handler posts this object itself.
 */
class ArPlayerWrapper implements Runnable, ISurfacePlayer {

    /**
     * Replaced by initPlayer and set to null by destroy; methods that use it check for null first,
     * so player calls made after destroy are ignored.
     */
    private ARPlayer arPlayer;
    /**
     * Bound to the main looper; it carries the 50 ms poll and the posted listener notices, and its
     * looper is handed to each new ARPlayer.
     */
    private Handler handler;
    private ISurfacePlayer.OnStateChangedListener stateChangedListener;
    private ISurfacePlayer.OnErrorListener errorListener;
    private ISurfacePlayer.OnPreparedListener preparedListener;
    private ISurfacePlayer.OnSeekCompleteListener seekCompleteListener;
    private ISurfacePlayer.OnCompletionListener completionListener;
    private ISurfacePlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private ISurfacePlayer.OnRenderingFpsUpdateListener renderingFpsUpdateListener;
    private ISurfacePlayer.OnRendererFpsReportListener rendererFpsReportListener;
    private ISurfacePlayer.OnInfoListener infoListener;
    /**
     * Read when playback completes: true rewinds and plays again, false rewinds and pauses.
     */
    private boolean looping = false;
    /**
     * Last requested volume; only whether it is above zero reaches the player, as a mute flag, and
     * it is applied again once preparation finishes.
     */
    private float volume = 1.0f;
    /**
     * Tracked by the wrapper, not read from the player. setState keeps ERROR once entered, so only
     * the direct assignments in initPlayer, setDataSource and destroy leave it.
     */
    private PLAYER_STATE state = PLAYER_STATE.IDLE;
    private PlayerCallback callback;
    /**
     * One Bundle kept for the wrapper's life; readExtras has the player fill it and getExtra hands
     * out this same instance.
     */
    private Bundle extras = new Bundle();

    /**
     * Builds the first player straight away, so the callback's onPlayerInit runs before the
     * constructor returns; the callback may be null, and each use checks for that.
     */
    public ArPlayerWrapper(PlayerCallback callback) {
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());
        initPlayer();
    }

    @Override
    public boolean readExtras() {
        boolean ret = false;
        if (arPlayer != null) {
            // Media info is read only once preparation has finished; in other states such as
            // INITIALIZED, PREPARING or ERROR it returns false and the bundle is left as it was.
            if (this.state == PLAYER_STATE.PREPARED || this.state == PLAYER_STATE.PAUSED || this.state == PLAYER_STATE.PLAYBACKCOMPLETED ||
                    this.state == PLAYER_STATE.STARTED || this.state == PLAYER_STATE.STOPPED) {
                Log.i("InstaARPlayer", "getExtras");
                ret = arPlayer.getMediaInfo(extras);
            }
        }
        return ret;
    }

    @Override
    public Bundle getExtra() {
        return this.extras;
    }

    public PlayerCallback getCallback() {
        return this.callback;
    }

    @Override
    public void initPlayer() {
        // A poll left from an earlier call is removed first, so only one runs; run() reposts
        // itself every 50 ms until destroy() removes it.
        handler.removeCallbacks(ArPlayerWrapper.this);
        handler.postDelayed(ArPlayerWrapper.this, 50);
        // An earlier player is stopped and released first; a failure there is only logged, and the
        // new player replaces the reference either way.
        if (arPlayer != null) {
            try {
                arPlayer.stop();
                setState(PLAYER_STATE.STOPPED);
                arPlayer.release();
                arPlayer = null;
                if (getCallback() != null) {
                    getCallback().onPlayerDestroy(this);
                }
            } catch (Exception e) {
                Insta360Log.e("error", "InstaARPlayer release has error !!!");
            }
        }
        arPlayer = new ARPlayer(null, handler.getLooper());
        // Set for every player initPlayer builds, unlike options from setOption, which reach only
        // the player that exists at the time.
        arPlayer.setOption("output_renderer_fps",true);
        // Assigned directly rather than through setState, so a rebuild clears an ERROR state.
        state = PLAYER_STATE.INITIALIZED;
        if (getCallback() != null) {
            getCallback().onPlayerInit(this);
        }
        // Each native callback forwards to the wrapper's listener field as read when it fires, so
        // a listener set or changed after initPlayer still receives events.
        arPlayer.setOnErrorListener(new ARPlayer.OnErrorListener() {
            @Override
            public void onError(ARPlayer mp, int what, int extra) {
                Insta360Log.i("InstaARPlayer", "(what, extra)=(" + what + "," + extra + ")");
                // After ERROR, start, pause and seekTo refuse until setDataSource or initPlayer
                // assigns a new state directly.
                setState(PLAYER_STATE.ERROR);
                if (getCallback() != null) {
                    getCallback().onPlayerError(what, extra);
                }
                if (errorListener != null) {
                    errorListener.onError(ArPlayerWrapper.this, what, extra);
                }
            }
        });

        arPlayer.setOnCompletionListener(new ARPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ARPlayer mp) {
                Insta360Log.i("InstaARPlayer", "onCompletion:" + mp.isPlaying());
                // If the state is already ERROR this has no effect, and the seekTo and start below
                // both refuse.
                setState(PLAYER_STATE.PLAYBACKCOMPLETED);
                if (looping) {
                    // seekTo accepts PLAYBACKCOMPLETED, so the rewind runs before the player is
                    // restarted and the state is marked STARTED.
                    seekTo(0);
                    start();
                    setState(PLAYER_STATE.STARTED);
                } else {
                    // Not looping: the player is rewound and paused rather than left completed, so
                    // a later start() plays from the beginning. STARTED is forced only so that
                    // pause() passes its STARTED check, and pause also posts onPaused.
                    if (arPlayer != null) {
                        seekTo(0);
                        setState(PLAYER_STATE.STARTED);
                        pause();
                        setState(PLAYER_STATE.PAUSED);
                    }
                    if (stateChangedListener != null) {
                        // Reports the duration as both position and duration, e.g. (12000, 12000)
                        // for a 12000 ms clip, even though the player has already been rewound to
                        // 0.
                        stateChangedListener.onPositionChanged(getDuration(), getDuration());
                    }
                    if (completionListener != null) {
                        completionListener.onCompletion(ArPlayerWrapper.this);
                    }
                }
            }
        });

        arPlayer.setOnSeekCompleteListener(new ARPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(ARPlayer mp) {
                Insta360Log.i("InstaARPlayer", "onSeekComplete:" + mp.isPlaying());
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(ArPlayerWrapper.this);
                }
            }
        });

        arPlayer.setOnPreparedListener(new ARPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ARPlayer mp) {
                Insta360Log.i("InstaARPlayer", "setOnPreparedListener:" + mp.isPlaying());
                // The callback hears of preparation before the listener does.
                setState(PLAYER_STATE.PREPARED);
                if (getCallback() != null) {
                    getCallback().onPlayerPrepareOK();
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(ArPlayerWrapper.this);
                }
                // Applies the stored volume to the prepared player as a mute flag, so a volume set
                // before preparation also holds now.
                setVolume(volume);
            }
        });

        arPlayer.setOnInfoListener(new ARPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(ARPlayer mp, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(ArPlayerWrapper.this, what, extra);
                }
                return false;
            }
        });

        arPlayer.setOnBufferingUpdateListener(new ARPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(ARPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(ArPlayerWrapper.this, percent);
                }
            }
        });

        arPlayer.setOnRenderingFpsUpdateListener(new ARPlayer.OnRenderingFpsUpdateListener() {
            @Override
            public void onRenderingFpsUpdate(ARPlayer mp, int fps) {
                if (renderingFpsUpdateListener != null) {
                    renderingFpsUpdateListener.onRenderingFpsUpdate(ArPlayerWrapper.this, fps);
                }
            }
        });
        arPlayer.setOnRendererFpsReportListener(new ARPlayer.OnRendererFpsReportListener() {
            @Override
            public void onRendererFpsReport(ARPlayer mp, double fps) {
                if (rendererFpsReportListener != null) {
                    rendererFpsReportListener.onRendererFpsReport(ArPlayerWrapper.this, fps);
                }
            }
        });
    }

    /**
     * Once the state is ERROR, each later call only logs, so no caller can leave ERROR through
     * this method.
     */
    private void setState(PLAYER_STATE targetState) {
        if (PLAYER_STATE.ERROR != state) {
            state = targetState;
        } else {
            logStateError(" can't set player state to " + targetState);
        }
    }

    // Reports the playback position every 50 ms while playing.
    @Override
    public void run() {
        if (stateChangedListener != null) {
            if (isPlaying()) {
                stateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
            }
        }
        // Reposts whether or not a listener is set, so the poll runs until destroy() or
        // initPlayer() removes it; initPlayer then posts it again.
        handler.postDelayed(ArPlayerWrapper.this, 50);
    }

    @Override
    public boolean useGLTarget() {
        // Rendering goes through a GlTarget, which onCreateGLTarget hands to the player.
        return true;
    }

    @Override
    public void onCreateGLTarget(GlTarget target) {
        Log.i("InstaARPlayer", "onCreateGLTarget :" + target);
        if (arPlayer != null) {
            // A target that arrives while no player exists is dropped, and initPlayer does not
            // apply it to the new player; the same holds for the surface below.
            arPlayer.setGlTarget(target);
        }
    }

    @Override
    public void onReleaseGLTarget(GlTarget target) {
        Log.i("InstaARPlayer", "onReleaseGLTarget :" + target);
        if (arPlayer != null) {
            // The player is detached from whatever target it holds; the argument is only logged.
            arPlayer.setGlTarget(null);
        }
    }

    @Override
    public void onCreateSurface(Surface surface) {
        Log.i("InstaARPlayer", "onCreateSurface :" + surface);
        if (arPlayer != null) {
            // onReleaseSurface leaves the player's surface unchanged.
            arPlayer.setSurface(surface);
        }
    }

    @Override
    public void onReleaseSurface(Surface surface) {
    }

    @Override
    public boolean useDualStream() {
        // A single stream is used, so the secondary surface calls below do nothing.
        return false;
    }

    @Override
    public void onCreateSecSurface(Surface surface) {
    }

    @Override
    public void onReleaseSecSurface(Surface surface) {
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        if (arPlayer != null) {
            // The native player is asked only in these states; elsewhere, including PREPARED and
            // ERROR, the answer is false, so the poll sends no position then.
            if (this.state == PLAYER_STATE.STARTED || this.state == PLAYER_STATE.PAUSED || this.state == PLAYER_STATE.PLAYBACKCOMPLETED) {
                playing = arPlayer.isPlaying();
            }
        }
        return playing;
    }

    @Override
    public boolean isCompleteState() {
        // The completion handler replaces PLAYBACKCOMPLETED with STARTED or PAUSED before it calls
        // the wrapper's position or completion listeners, so those listeners see false here.
        return this.state == PLAYER_STATE.PLAYBACKCOMPLETED;
    }

    @Override
    public String getGyro() {
        if (arPlayer != null) {
            // The gyro bytes are returned as UTF-8 text; the result is null when there is no
            // player or the bytes fail to decode.
            return decodeUtf8(arPlayer.getGyro());
        } else {
            return null;
        }
    }

    @Override
    public IBGMController getBGMController() {
        return null;
    }

    @Override
    public void setPlaybackSpeed(double speed) {
    }

    /**
     * Returns null when decoding throws, which covers a null buffer and bytes that are not valid
     * UTF-8.
     */
    private static String decodeUtf8(ByteBuffer buffer) {
        String result = null;
        try {
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder chartsetDecoder = charset.newDecoder();
            // A fresh decoder reports malformed input instead of replacing it, and reads from the
            // buffer's position to its limit; the flip after it sets the position back to 0 with
            // the limit left where decoding stopped.
            CharBuffer outCharBuffer = chartsetDecoder.decode(buffer);
            ((Buffer) buffer).flip();
            result = outCharBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void destroy() {
        Insta360Log.i("InstaARPlayer", "destroy");
        // Nothing happens when no player exists, so a second destroy neither releases again nor
        // posts onStopped again.
        if (arPlayer != null) {
            if (handler != null) {
                // Stops the 50 ms poll; only initPlayer posts it again.
                handler.removeCallbacks(this);
            }
            try {
                arPlayer.stop();
                // Most callbacks are detached before the player is released.
                arPlayer.setOnPreparedListener(null);
                arPlayer.setOnErrorListener(null);
                arPlayer.setOnCompletionListener(null);
                arPlayer.setOnSeekCompleteListener(null);
                arPlayer.setOnInfoListener(null);
                arPlayer.setOnRenderingFpsUpdateListener(null);
                arPlayer.setOnBufferingUpdateListener(null);
                arPlayer.release();
                // IDLE is assigned directly, clearing ERROR; with the player set to null, later
                // calls do nothing until initPlayer.
                state = PLAYER_STATE.IDLE;
                arPlayer = null;
                if (getCallback() != null) {
                    getCallback().onPlayerDestroy(this);
                }
            } catch (Exception e) {
                Insta360Log.e("error", "InstaARPlayer release has error !!!");
            }

            final Runnable onStopListener = new Runnable() {
                @Override
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onStopped();
                    }
                }
            };
            // onStopped is posted even if the release above threw, since it sits outside the try.
            postToMain(onStopListener);
        }
    }

    @Override
    public void setDataSource(final String path) throws Throwable {
        Insta360Log.i("InstaARPlayer", "setDataSource :" + path);
        if (arPlayer != null) {
            if (getCallback() != null) {
                // The stream volume is read only for logging, and this requires the callback to
                // supply a Context.
                AudioManager audioManager = (AudioManager) getCallback().getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Insta360Log.i("AudioManager", "current:" + current + " max:" + max);
            }
            // Any Throwable from the player propagates before the state changes.
            arPlayer.setDataSource(path);

            // Preparation starts only from INITIALIZED or ERROR; from any other state the source
            // is handed to the player but prepareAsync is not called. PREPARING is assigned
            // directly, bypassing setState, which is how an errored player recovers, and
            // onPrepared later moves it to PREPARED.
            if (state == PLAYER_STATE.INITIALIZED || state == PLAYER_STATE.ERROR) {
                arPlayer.prepareAsync();
                state = PLAYER_STATE.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws Throwable {
        Insta360Log.i("InstaARPlayer", "setDataSource :" + uri.toString());
        if (arPlayer != null) {
            if (getCallback() != null) {
                AudioManager audioManager = (AudioManager) getCallback().getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Insta360Log.i("AudioManager", "current:" + current + " max:" + max);
            }
            arPlayer.setDataSource(context, uri);

            if (state == PLAYER_STATE.INITIALIZED || state == PLAYER_STATE.ERROR) {
                arPlayer.prepareAsync();
                state = PLAYER_STATE.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws Throwable {
        Insta360Log.i("InstaARPlayer", "setDataSource :" + fd.toString());
        if (arPlayer != null) {
            if (getCallback() != null) {
                AudioManager audioManager = (AudioManager) getCallback().getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Insta360Log.i("AudioManager", "current:" + current + " max:" + max);
            }
            arPlayer.setDataSource(fd);

            if (state == PLAYER_STATE.INITIALIZED || state == PLAYER_STATE.ERROR) {
                arPlayer.prepareAsync();
                state = PLAYER_STATE.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws Throwable {
        Insta360Log.i("InstaARPlayer", "setDataSource :" + fd.toString());
        if (arPlayer != null) {
            if (getCallback() != null) {
                AudioManager audioManager = (AudioManager) getCallback().getContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Insta360Log.i("AudioManager", "current:" + current + " max:" + max);
            }
            arPlayer.setDataSource(fd, offset, length);

            if (state == PLAYER_STATE.INITIALIZED || state == PLAYER_STATE.ERROR) {
                arPlayer.prepareAsync();
                state = PLAYER_STATE.PREPARING;
            } else {
                logStateError(" can't to prepareAsync!!");
            }
        }
    }


    @Override
    public void start() {
        Insta360Log.i("InstaARPlayer", "start");
        if (arPlayer != null) {
            // Accepted after preparation, from a pause or after completion; from STARTED itself it
            // only logs, so a second start is not forwarded.
            if (state == PLAYER_STATE.PREPARED ||
                    state == PLAYER_STATE.PAUSED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED) {
                arPlayer.start();
                setState(PLAYER_STATE.STARTED);
                // onPlaying runs on the main looper after start() returns.
                postToMain(new Runnable() {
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

    @Override
    public void stop() {
        Log.i("InstaARPlayer", "stop");
        if (arPlayer != null) {
            // Stop does not call arPlayer.stop(); it rewinds and pauses, so the player stays
            // prepared and start() can resume it. STARTED is forced so that pause() passes its
            // state check, but only once the player is prepared; before that, or after an error,
            // it only logs.
            seekTo(0);
            if (state == PLAYER_STATE.PREPARED ||
                    state == PLAYER_STATE.STARTED ||
                    state == PLAYER_STATE.PAUSED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED) {
                setState(PLAYER_STATE.STARTED);
                pause();
                setState(PLAYER_STATE.PAUSED);
            } else {
                logStateError(" can't to stop!!");
            }

            final Runnable onStopListener = new Runnable() {
                @Override
                public void run() {
                    if (stateChangedListener != null) {
                        stateChangedListener.onStopped();
                    }
                }
            };
            // onStopped is posted even when the state check above failed and only logged.
            postToMain(onStopListener);
        }
    }


    @Override
    public void setLooping(boolean looping) {
        Insta360Log.i("InstaARPlayer", "setLooping:" + looping);
        // Takes effect at the next completion; nothing is sent to the player.
        this.looping = looping;
    }


    @Override
    public void seekTo(final int msec) {
        Insta360Log.i("InstaARPlayer", "pre seekTo :" + msec);
        // A seek is forwarded only in a prepared state and only if the player reports it can seek
        // backward, even for a forward seek such as seekTo(5000) from 1000.
        if (arPlayer != null) {
            if ((state == PLAYER_STATE.PREPARED ||
                    state == PLAYER_STATE.STARTED ||
                    state == PLAYER_STATE.PAUSED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED
            )
                    && arPlayer.canSeekBackward()) {
                Insta360Log.i("InstaARPlayer", "seekTo :" + msec);
                Insta360Log.i("InstaARPlayer", "onPositionChanged seekTo" + msec);
                // Seek completion comes through the player's onSeekComplete callback, which
                // forwards to seekCompleteListener.
                arPlayer.seekTo(msec);
                Insta360Log.i("InstaARPlayer", "onPositionChanged getCurrentPosition" + arPlayer.getCurrentPosition());
            } else {
                // INITIALIZED gets a single log line; other refused states get the three-line
                // banner from logStateError.
                if (state == PLAYER_STATE.INITIALIZED) {
                    Insta360Log.e("error", "mState:" + state + " can't seekto position!!" + msec);
                } else {
                    logStateError(" can't seekto position!!" + msec);
                }
            }
        }
    }

    /**
     * Logs the current state followed by msg, between two separator lines.
     */
    private void logStateError(String msg) {
        Insta360Log.e("error", "========================================");
        Insta360Log.e("error", "====mState:" + state + msg);
        Insta360Log.e("error", "========================================");
    }

    @Override
    public long getDuration() {
        if (arPlayer != null) {
            // Returns 0 when no player exists; otherwise the value comes straight from the player,
            // whatever the wrapper's state.
            return (int) arPlayer.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        if (arPlayer != null) {
            return (int) arPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }


    @Override
    public void pause() {
        if (arPlayer != null) {

            // Only STARTED is accepted, and the player must also report that it can pause; a
            // paused or completed player only logs.
            if ((state == PLAYER_STATE.STARTED) && arPlayer.canPause()) {
                Insta360Log.i("InstaARPlayer", "pause");
                arPlayer.pause();
                setState(PLAYER_STATE.PAUSED);
                final Runnable onPauseListener = new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPaused();
                        }
                    }
                };
                postToMain(onPauseListener);
            } else {
                logStateError(" can't to pause!!");
            }
        }
    }

    @Override
    public void resume() {
        Insta360Log.i("InstaARPlayer", "resume");
        if (arPlayer != null) {
            if ((state == PLAYER_STATE.PREPARED ||
                    state == PLAYER_STATE.PAUSED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED)) {
                arPlayer.start();
                setState(PLAYER_STATE.STARTED);
                // Unlike start(), a disallowed state is not logged; onPlaying is posted only when
                // the player was started.
                final Runnable onResumeListener = new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPlaying();
                        }
                    }
                };
                postToMain(onResumeListener);
            }
        }

    }

    @Override
    public void setVolume(final float volume) {
        Insta360Log.i("InstaARPlayer", "setVolume");
        Insta360Log.i("AudioManager", "setVolume:" + volume);
        // Stored even without a player, so onPrepared can apply it later.
        this.volume = volume;
        if (arPlayer != null) {
            // Any value at or below zero mutes and any positive value unmutes, e.g. 0.2 and 1.0
            // both play unmuted at the same level, since no level is passed to the player.
            if (volume <= 0) {
                arPlayer.setMute(true);
            } else {
                arPlayer.setMute(false);
            }
        }
    }

    @Override
    public float getVolume() {
        return volume;
    }

    private void postToMain(Runnable task) {
        // Queues the task on the main thread even when called there, so it always runs after the
        // current call returns.
        handler.post(task);
    }

    @Override
    public void setOnStateChangedListener(ISurfacePlayer.OnStateChangedListener onStateChangedListener) {
        // The listener setters only store the reference; player callbacks read these fields when
        // they fire, and null silences that event.
        this.stateChangedListener = onStateChangedListener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener bufferingUpdateListener) {
        this.bufferingUpdateListener = bufferingUpdateListener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener renderingFpsUpdateListener) {
        this.renderingFpsUpdateListener = renderingFpsUpdateListener;
    }

    @Override
    public void setOnRendererFpsReportListener(OnRendererFpsReportListener rendererFpsReportListener) {
        this.rendererFpsReportListener = rendererFpsReportListener;
    }

    @Override
    public void setOption(String name, boolean value) {
        // Options go only to the current player and are not kept, so they are lost when initPlayer
        // builds a new one.
        if (arPlayer != null) {
            arPlayer.setOption(name, value);
        }
    }

    @Override
    public void setOption(String name, int value) {
        if (arPlayer != null) {
            arPlayer.setOption(name, value);
        }
    }

    @Override
    public void setOption(String name, long value) {
        if (arPlayer != null) {
            arPlayer.setOption(name, value);
        }
    }

    @Override
    public void setOption(String name, double value) {
        if (arPlayer != null) {
            arPlayer.setOption(name, value);
        }
    }
}
