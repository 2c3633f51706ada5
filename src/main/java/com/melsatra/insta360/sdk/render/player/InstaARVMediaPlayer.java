/*
 * Wraps a MediaPreviewer as an ISurfacePlayer and keeps its own PLAYER_STATE, which decides which
 * calls reach the previewer. Setting the data source and seeking are queued as ActionTasks that
 * one worker thread runs in order. A task that expects PREPARED blocks that worker until the
 * previewer's onPrepared or onError clears pendingTask. Previewer callbacks update the state and
 * notify the PlayerCallback directly, while listener calls are posted to a main-looper handler
 * that also polls the position every 50 ms. Call setMediaItems before the prepare task runs if its
 * checked items, secondary items and mix weight are to be used.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.arvmedia.MediaItem;
import com.melsatra.arvmedia.MediaSpeedSection;
import com.melsatra.arvmedia.previewer.MediaPreviewer;
import com.melsatra.arvmedia.previewer.PlayPosition;
import com.melsatra.arvmedia.previewer.VideoTexture;
import com.melsatra.insta360.sdk.render.player.bgm.IBGMController;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.rajawali3d.materials.textures.ISurfacePlayer;

/**
 * 初始化方式
 * <p>
 * INITIALIZED -> PREPARED -> STARTED
 */
public class InstaARVMediaPlayer implements ISurfacePlayer {
    private static final String TAG = "InstaARVMediaPlayer";

    /**
     * initPlayer uses handler and actionQueue, so both are assigned before it is called; on return
     * the worker is running and state is INITIALIZED.
     */
    public InstaARVMediaPlayer(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
        handler = new Handler(Looper.getMainLooper());
        actionQueue = new LinkedList<>();
        initPlayer();
    }

    /**
     * Passed to the previewer by the next prepare task; setMediaItems overwrites it.
     */
    boolean speedSectionsEnabled = true;
    private OnErrorListener errorListener;
    private OnPreparedListener preparedListener;
    private OnStateChangedListener stateChangedListener;
    private OnCompletionListener completionListener;
    private OnSeekCompleteListener seekCompleteListener;
    MediaPreviewer previewer;
    /**
     * Worker that drains actionQueue; its monitor is what waiting tasks wait on and what
     * notifyResult signals.
     */
    private Thread playerThread;
    /**
     * Cleared by destroy; the worker exits only once this is false and the queue is empty.
     */
    private boolean running;
    /**
     * Task that is blocking the worker until its ForResult arrives; null when nothing is waiting.
     */
    private ActionTask pendingTask;
    /**
     * When true, onCompletion calls start right after setting PLAYBACKCOMPLETED.
     */
    private boolean looping = false;
    /**
     * Once ERROR, setState refuses every later change, so state stays ERROR for the life of this
     * object.
     */
    PLAYER_STATE state = PLAYER_STATE.IDLE;

    private final Queue<ActionTask> actionQueue;
    private Handler handler;
    private PlayerCallback playerCallback;

    @Override
    public void setDataSource(String path) throws Throwable {
        // The GL context is set up on the calling thread, before the prepare task is queued.
        previewer.initGLContext();
        // This task waits on the worker until onPrepared or onError reports PREPARED, so tasks
        // queued after it, such as seeks, run only once preparation has ended.
        enqueueTask(new ActionTask(ForResult.PREPARED) {
            @Override
            protected void execute() {
                // Without setMediaItems, the whole file at path is the only item.
                MediaItem[] items = mediaItems;
                // mediaItems is read when the worker runs this task, so a setMediaItems call made
                // after setDataSource but before the task runs is still used; null means no valid
                // items were set.
                if (items == null) {
                    MediaItem item = new MediaItem();
                    item.fileUrl = new String[]{path};
                    item.endTime = Long.MAX_VALUE;
                    items = new MediaItem[]{item};
                }
                // Secondary items, mix weight and the speed-section flag come from the last
                // setMediaItems call, or else keep their defaults of null, 0 and true.
                previewer.setDataSource(items, secondaryMediaItems, mixWeight, speedSectionsEnabled);
                previewer.prepare();
            }
        });
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws Throwable {
        Log.i(TAG, "setDataSource :" + uri.toString());
        // Only path sources are accepted; this overload always throws after logging.
        throw new IllegalAccessException("InstaARVMediaPlayer can't support uri!!!");
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws Throwable {
        // File descriptor sources are rejected the same way, with an IllegalAccessException.
        Log.i(TAG, "setDataSource :" + fd.toString());
        throw new IllegalAccessException("InstaARVMediaPlayer can't support FileDescriptor!!!");
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws Throwable {
        Log.i(TAG, "setDataSource :" + fd.toString());
        throw new IllegalAccessException("InstaARVMediaPlayer can't support FileDescriptor!!!");
    }


    @Override
    public void start() {
        if (previewer != null) {
            // Start is allowed from PREPARED, paused or completed states; in any other state,
            // including INITIALIZED before preparation finishes, the call only logs.
            if (state == PLAYER_STATE.PREPARED || state == PLAYER_STATE.PAUSED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED_PAUSED) {
                previewer.start();
                setState(PLAYER_STATE.STARTED);
                // onPlaying runs on the main looper, by which time state is already STARTED.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPlaying();
                        }
                    }
                });
            } else {
                logStateError("start, but mState is: " + state);
            }
        }
    }

    @Override
    public void stop() {
        Log.i(TAG, "stop");
        // The seek to 0 is queued on the worker while pause takes effect at once, so state ends as
        // PAUSED or PLAYBACKCOMPLETED_PAUSED, not STOPPED; onStopped is posted whether or not
        // pause changed anything.
        seekTo(0);
        pause();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stateChangedListener != null) {
                    stateChangedListener.onStopped();
                }
            }
        });
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy" + this);
        if (previewer != null) {
            if (handler != null) {
                // Stops the 50 ms position polling.
                handler.removeCallbacks(positionReporter);
            }
            try {
                // Clearing running lets the worker exit once the queue is drained, and join waits
                // for that, so a task still waiting for PREPARED holds destroy here until a
                // callback releases it.
                running = false;
                playerThread.join();
                // The previewer is stopped, released and then dropped; the STOPPED and IDLE
                // transitions are refused if state is already ERROR.
                previewer.stop();
                setState(PLAYER_STATE.STOPPED);
                previewer.release();
                previewer = null;
                setState(PLAYER_STATE.IDLE);
            } catch (Exception exception) {
                Log.e(TAG, "release has error !!!" + this);
            }
        } else {
            Log.e(TAG, "destroy Error : mMediaPreviewer is null" + this);
        }
    }

    @Override
    public void pause() {
        if (previewer != null) {
            // Only a playing or just-completed player can pause; completed playback becomes
            // PLAYBACKCOMPLETED_PAUSED, so isCompleteState stays true.
            if (state == PLAYER_STATE.STARTED || state == PLAYER_STATE.PLAYBACKCOMPLETED) {
                Log.i(TAG, "pause");
                previewer.pause();
                if (state == PLAYER_STATE.STARTED) {
                    setState(PLAYER_STATE.PAUSED);
                } else {
                    setState(PLAYER_STATE.PLAYBACKCOMPLETED_PAUSED);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onPaused();
                        }
                    }
                });
            } else {
                logStateError("pause, but mState is: " + state);
            }
        }
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void seekTo(int msec) {
        // Queued with no ForResult, so it never blocks the worker; state is checked when the task
        // runs, after any earlier prepare task has finished.
        enqueueTask(new ActionTask(null) {
            @Override
            protected void execute() {
                // Relies on the declaration order of PLAYER_STATE: a state declared before
                // PREPARED makes the seek a logged no-op.
                if (state.ordinal() >= PLAYER_STATE.PREPARED.ordinal()) {
                    previewer.seekTo(msec);
                } else {
                    logStateError("seekTo，but mState is：" + state);
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        // Reports the tracked state rather than asking the previewer.
        if (previewer != null) {
            return state == PLAYER_STATE.STARTED;
        }
        return false;
    }

    @Override
    public boolean isCompleteState() {
        return state == PLAYER_STATE.PLAYBACKCOMPLETED || state == PLAYER_STATE.PLAYBACKCOMPLETED_PAUSED;
    }

    /**
     * Frames go through a VideoTexture set in onCreateVideoTexture, so the GlTarget and Surface
     * hooks below do nothing.
     */
    @Override
    public boolean useGLTarget() {
        return false;
    }

    @Override
    public void onCreateGLTarget(GlTarget glTarget) {
    }

    @Override
    public void onReleaseGLTarget(GlTarget glTarget) {
    }

    @Override
    public void onCreateSurface(Surface surface) {
    }

    @Override
    public void onReleaseSurface(Surface surface) {
    }

    @Override
    public void onCreateSecSurface(Surface surface) {

    }

    @Override
    public void onReleaseSecSurface(Surface surface) {

    }

    /**
     * Dual stream means the first valid item holds two file URLs; with no items set, the result is
     * false.
     */
    @Override
    public boolean useDualStream() {
        return mediaItems != null && mediaItems[0].fileUrl.length == 2;
    }

    @Override
    public void initPlayer() {
        Log.i(TAG, "initPlayer" + this);
        // Starts the 50 ms position loop, which reposts itself until destroy removes it.
        handler.postDelayed(positionReporter, 50);
        // An existing previewer is destroyed first; that joins the old worker and also removes
        // positionReporter from the handler.
        if (previewer != null) {
            destroy();
        }
        previewer = new MediaPreviewer();
        // State and the PlayerCallback are updated on the thread the previewer calls back on,
        // while listener calls are posted to the main looper.
        previewer.addCallback(new MediaPreviewer.Callback() {
            @Override
            public void onPrepared() {
                Log.i(TAG, "onPrepared");
                setState(PLAYER_STATE.PREPARED);
                // Setting PREPARED before releasing the blocked worker means tasks queued after
                // the prepare task, such as seekTo, find PREPARED when they run.
                notifyResult(ForResult.PREPARED);
                if (getPlayerCallback() != null) {
                    getPlayerCallback().onPlayerPrepareOK();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (preparedListener != null) {
                            preparedListener.onPrepared(InstaARVMediaPlayer.this);
                        }
                    }
                });
            }

            @Override
            public void onSeekComplete(long mediaTime) {
                Log.i(TAG, "onSeekComplete:" + mediaTime);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A seek after completion returns the player to the playing or paused
                        // state, so isCompleteState turns false; this runs on the main looper,
                        // after the seek itself.
                        if (state == PLAYER_STATE.PLAYBACKCOMPLETED) {
                            setState(PLAYER_STATE.STARTED);
                        } else if (state == PLAYER_STATE.PLAYBACKCOMPLETED_PAUSED) {
                            setState(PLAYER_STATE.PAUSED);
                        }
                        if (seekCompleteListener != null) {
                            seekCompleteListener.onSeekComplete(InstaARVMediaPlayer.this);
                        }
                    }
                });
            }

            @Override
            public void onCompletion() {
                Log.i(TAG, "onCompletion");
                setState(PLAYER_STATE.PLAYBACKCOMPLETED);
                // PLAYBACKCOMPLETED is a state that start accepts, so with looping the previewer
                // is started again and state is STARTED before the listeners run.
                if (looping) {
                    start();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            // A final position update is sent here because positionReporter
                            // reports only while isPlaying is true.
                            stateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
                        }
                        if (completionListener != null) {
                            completionListener.onCompletion(InstaARVMediaPlayer.this);
                        }
                    }
                });
            }

            @Override
            public void onError(final int code) {
                Log.i(TAG, "onError(what, extra)=(" + code + "," + code + ")");
                // ERROR is set before notifyResult releases a worker waiting for PREPARED, so a
                // failed prepare does not hold up the queue, and the tasks after it find ERROR and
                // do nothing.
                setState(PLAYER_STATE.ERROR);
                notifyResult(ForResult.PREPARED);
                if (getPlayerCallback() != null) {
                    // The single error code is passed as both arguments.
                    getPlayerCallback().onPlayerError(code, code);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorListener != null) {
                            errorListener.onError(InstaARVMediaPlayer.this, code, code);
                        }
                    }
                });
            }

            // Wakes the worker thread that waits for this result
            private void notifyResult(ForResult forResult) {
                // Only a matching result clears pendingTask; notifyAll on playerThread pairs with
                // the wait in ActionTask.run, which locks the same thread object.
                if (pendingTask != null && pendingTask.forResult == forResult) {
                    pendingTask = null;
                    if (playerThread != null) {
                        synchronized (playerThread) {
                            playerThread.notifyAll();
                        }
                    }
                }
            }
        });

        // running is set before the thread starts so that its loop does not end at once.
        running = true;
        playerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // While running the loop keeps polling; after destroy clears running it still
                // drains any queued tasks before exiting.
                while (running || !actionQueue.isEmpty()) {
                    ActionTask task;
                    while (true) {
                        // LinkedList is not thread-safe, so poll and offer share its monitor, and
                        // the task runs outside that lock so enqueueTask is never held up by a
                        // running task.
                        synchronized (actionQueue) {
                            task = actionQueue.poll();
                        }
                        if (task == null) {
                            break;
                        }
                        task.run();
                    }
                }
            }
        });
        playerThread.start();
        // State becomes INITIALIZED only after the worker has started.
        setState(PLAYER_STATE.INITIALIZED);
    }

    @Override
    public void setLooping(boolean looping) {
        Log.i(TAG, "setLooping:" + looping);
        this.looping = looping;
    }

    @Override
    public long getDuration() {
        if (previewer != null) {
            // Outside the prepared or playing states, including before onPrepared, it logs and
            // returns 0.
            if (state == PLAYER_STATE.PREPARED || state == PLAYER_STATE.STARTED ||
                    state == PLAYER_STATE.PAUSED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED_PAUSED) {
                return (int)previewer.getDuration();
            } else {
                logStateError("getDuration, but mState is: " + state);
            }
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (previewer != null) {
            if (state == PLAYER_STATE.PREPARED || state == PLAYER_STATE.STARTED ||
                    state == PLAYER_STATE.PAUSED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED_PAUSED) {
                // The previewer's PlayPosition supplies the media time; a null position gives 0
                // without logging.
                PlayPosition position = previewer.getCurrentPosition();
                if (position != null) {
                    return (int) position.getMediaTime();
                }
            } else {
                logStateError("getCurrentPosition, but mState is: " + state);
            }
        }
        return 0;
    }

    /**
     * Value holder returned by getExactCurrentPosition, filled once in the constructor.
     */
    public class PlayPositionInfo {

        public PlayPositionInfo(long srcTime, long repeatMediaTimeOffset) {
            this.srcTime = srcTime;
            this.repeatMediaTimeOffset = repeatMediaTimeOffset;
        }

        long srcTime;
        long repeatMediaTimeOffset;

        public long getSrcTimeMs() {
            return srcTime;
        }

        public long getRepeatMediaTimeOffsetMs() {
            return repeatMediaTimeOffset;
        }
    }

    public PlayPositionInfo getExactCurrentPosition() {
        if (previewer != null) {
            if (state == PLAYER_STATE.PREPARED || state == PLAYER_STATE.STARTED ||
                    state == PLAYER_STATE.PAUSED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED_PAUSED) {
                // Both values come from the shared extra Bundle under these two keys, and
                // Bundle.getLong gives 0 for a missing key.
                Bundle extra = getExtra();
                return new PlayPositionInfo(extra.getLong("frameSrcTime"), extra.getLong("repeatMediaTimeOffset"));
            } else {
                logStateError("getCurrentPosition, but mState is: " + state);
            }
        }
        // null when there is no previewer or the state rules it out, so callers must check for it.
        return null;
    }

    @Override
    public void setVolume(float volume) {
        // Requires a live previewer: after destroy previewer is null, and volume calls throw
        // NullPointerException.
        previewer.setVolume(volume);
    }

    @Override
    public float getVolume() {
        return (float) previewer.getVolume();
    }

    /**
     * No gyro data or BGM controller is offered; both return null.
     */
    @Override
    public String getGyro() {
        return null;
    }

    @Override
    public IBGMController getBGMController() {
        return null;
    }

    @Override
    public void setPlaybackSpeed(double speed) {
        if (previewer != null) {
            // Accepted in the same states as getDuration; otherwise it only logs.
            if (state == PLAYER_STATE.PREPARED ||
                    state == PLAYER_STATE.STARTED ||
                    state == PLAYER_STATE.PAUSED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED ||
                    state == PLAYER_STATE.PLAYBACKCOMPLETED_PAUSED) {
                previewer.setPlaySpeed(speed);
            } else {
                logStateError("setPlaybackSpeed, but mState is: " + state);
            }
        }
    }

    /**
     * Listener fields are read when the posted callbacks run on the main looper, so replacing a
     * listener also affects callbacks that are already posted but have not yet run.
     */
    @Override
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.stateChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Buffering, frame-rate, option and info hooks are accepted and ignored.
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    @Override
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener listener) {
    }

    @Override
    public void setOnRendererFpsReportListener(OnRendererFpsReportListener listener) {
    }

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
    public boolean readExtras() {
        return previewer != null && (state == PLAYER_STATE.PREPARED ||
                state == PLAYER_STATE.PAUSED ||
                state == PLAYER_STATE.PLAYBACKCOMPLETED ||
                state == PLAYER_STATE.PLAYBACKCOMPLETED_PAUSED || state == PLAYER_STATE.STARTED);
    }

    /**
     * One Bundle is shared by every getExtra call; callers all receive the same instance.
     */
    private Bundle extra = new Bundle();

    @Override
    public Bundle getExtra() {
        return extra;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    }

    public PlayerCallback getPlayerCallback() {
        return playerCallback;
    }

    MediaItem[] mediaItems;
    MediaItem[] secondaryMediaItems;
    float mixWeight;

    public void setMediaItems(List<MediaItem> mediaItems) {
        setMediaItems(mediaItems, null);
    }

    /**
     * A non-empty secondary list gets mix weight 1; a null or empty one gets 0.
     */
    public void setMediaItems(List<MediaItem> mediaItems, List<MediaItem> secondaryMediaItems) {
        setMediaItems(mediaItems, secondaryMediaItems, secondaryMediaItems != null && !secondaryMediaItems.isEmpty() ? 1.f : 0.f);
    }

    /**
     * Speed sections stay enabled unless the four-argument form says otherwise.
     */
    public void setMediaItems(List<MediaItem> mediaItems, List<MediaItem> secondaryMediaItems, float mixWeight) {
        setMediaItems(mediaItems, secondaryMediaItems, mixWeight, true);
    }

    /**
     * Items with a null fileUrl or with startTime >= endTime are dropped, and the speed sections
     * of each kept item are filtered in place on the caller's objects; for example, sections
     * [0,500], [-1,10] and [300,300] leave only [0,500].
     */
    public void setMediaItems(List<MediaItem> mediaItems, List<MediaItem> secondaryMediaItems, float mixWeight, boolean speedSectionsEnabled) {
        List<MediaItem> validItems = new ArrayList<>();
        this.speedSectionsEnabled = speedSectionsEnabled;

        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem.fileUrl == null) {
                Log.e(TAG, "!!!!!!!! setMediaItems ERROR!!! illegal mediaItem remove! fileUrl is null");
            } else if (mediaItem.startTime >= mediaItem.endTime) {
                Log.e(TAG, "!!!!!!!! setMediaItems ERROR!!! illegal mediaItem remove! startTime  = " + mediaItem.startTime + ", endTime = " + mediaItem.endTime);
            } else {
                if (mediaItem.speedSections != null) {
                    List<MediaSpeedSection> validSections = new ArrayList<>();
                    for (MediaSpeedSection speedSection : mediaItem.speedSections) {
                        if (speedSection.startTime < 0 || speedSection.endTime <= speedSection.startTime) {
                            Log.e(TAG, "!!!!!!!! setMediaItems ERROR!!! remove illegal SpeedSection startTime = " + speedSection.startTime + ", endTime = " + speedSection.endTime);
                        } else {
                            validSections.add(speedSection);
                        }
                    }
                    if (!validSections.isEmpty()) {
                        mediaItem.speedSections = validSections.toArray(new MediaSpeedSection[validSections.size()]);
                    } else {
                        // An item whose sections are all invalid gets null, not an empty array.
                        mediaItem.speedSections = null;
                    }
                }
                validItems.add(mediaItem);
            }
        }

        if (!validItems.isEmpty()) {
            this.mediaItems = validItems.toArray(new MediaItem[validItems.size()]);
        } else {
            // With nothing valid, mediaItems is null, so the prepare task falls back to the path
            // and useDualStream returns false.
            this.mediaItems = null;
        }

        // Secondary items are stored without checks, and mixWeight is forced to 0 when there are
        // none, whatever value was passed.
        if (secondaryMediaItems != null && !secondaryMediaItems.isEmpty()) {
            this.mixWeight = mixWeight;
            this.secondaryMediaItems = secondaryMediaItems.toArray(new MediaItem[secondaryMediaItems.size()]);
        } else {
            this.mixWeight = 0.f;
            this.secondaryMediaItems = null;
        }
    }

    /**
     * ERROR cannot be left: once it is set, every later change, including IDLE from destroy, is
     * refused and logged.
     */
    private void setState(PLAYER_STATE state) {
        if (this.state != PLAYER_STATE.ERROR) {
            this.state = state;
            Log.i(TAG, "mState: " + this.state);
        } else {
            logStateError("setState, but mState is: " + this.state);
        }
    }

    // Reports the playback position every 50 ms while playing
    private Runnable positionReporter = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper and reposts even when not playing, so it keeps ticking until
            // the handler callbacks are removed.
            if (isPlaying() && stateChangedListener != null) {
                stateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
            }
            handler.postDelayed(positionReporter, 50);
        }
    };

    /**
     * Frames reach the renderer through this texture, and it is ignored if there is no previewer;
     * the release and secondary texture hooks do nothing.
     */
    public void onCreateVideoTexture(VideoTexture videoTexture) {
        if (previewer != null) {
            previewer.setVideoTexture(videoTexture);
        }

    }

    public void onReleaseVideoTexture(VideoTexture videoTexture) {
    }

    public void onCreateSecVideoTexture(VideoTexture videoTexture) {
    }

    public void onReleaseSecVideoTexture(VideoTexture videoTexture) {
    }

    /**
     * Returns -1 when there is no previewer, for example after destroy; otherwise the previewer
     * does the conversion.
     */
    public long convertMediaTimeToSrcTime(long mediaTs) {
        if (previewer != null) {
            return previewer.convertMediaTimeToSrcTime(mediaTs);
        }
        return -1;

    }

    /**
     * Same -1 fallback as the conversion above.
     */
    public long convertSrcTimeToMediaTime(long srcTs) {
        if (previewer != null) {
            return previewer.convertSrcTimeToMediaTime(srcTs);
        }
        return -1;
    }

    /**
     * Work item run on the worker; a non-null forResult makes the worker wait after execute until
     * notifyResult clears pendingTask.
     */
    abstract class ActionTask implements Runnable {
        private ForResult forResult;

        ActionTask(ForResult forResult) {
            this.forResult = forResult;
        }

        @Override
        public void run() {
            try {
                if (forResult != null) {
                    // pendingTask is set before execute, so a callback fired while execute is
                    // still running already finds it.
                    pendingTask = this;
                }
                execute();
                if (forResult != null) {
                    // Waits on the worker thread's own monitor, the same object notifyResult
                    // locks; the loop resumes waiting on any wake-up that leaves pendingTask
                    // unchanged.
                    synchronized (Thread.currentThread()) {
                        while (pendingTask == this) {
                            Thread.currentThread().wait();
                        }
                    }
                    Log.i(TAG, "mForResult is Got!");
                }
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage());
            }
        }

        protected abstract void execute();
    }

    /**
     * Results a task can wait for; PREPARED is the only one, and both onPrepared and onError
     * report it.
     */
    enum ForResult {
        PREPARED
    }

    /**
     * Callable from any thread; the queue's monitor guards the offer, and the result is that of
     * LinkedList.offer, which is always true.
     */
    protected boolean enqueueTask(ActionTask task) {
        synchronized (actionQueue) {
            return actionQueue.offer(task);
        }
    }

    /**
     * Only logs; callers carry on without throwing or changing state.
     */
    private void logStateError(String msg) {
        Log.e(TAG, "========================================");
        Log.e(TAG, "====mState: " + state + msg);
        Log.e(TAG, "========================================");
    }

}
