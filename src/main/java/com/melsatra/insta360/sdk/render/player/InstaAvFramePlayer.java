/*
 * Adapts the native INSPreviewer to the ISurfacePlayer interface so a renderer can play a file
 * through it. Commands such as start, pause, seekTo and setDataSource are posted to a main-thread
 * Handler and do not run on the caller's thread, while getters read the previewer directly.
 * Previewer callbacks update two state fields, playerState for the public API and a volatile
 * controlState for waitForState, and relay events to listeners on the main thread. initPlayer,
 * which the constructor also calls, starts a 50 ms position-polling loop on the Handler and a
 * worker thread that drains tasks added by enqueueTask; destroy stops both before releasing the
 * previewer.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.arvpreviewer.INSPreviewer;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.player.bgm.BgmController;
import com.melsatra.insta360.sdk.render.player.bgm.IBGMController;
import com.melsatra.nativeutils.Log;

import java.io.FileDescriptor;
import java.util.LinkedList;
import java.util.Queue;

import org.rajawali3d.materials.textures.ISurfacePlayer;

public class InstaAvFramePlayer
        implements Runnable, ISurfacePlayer {

    /**
     * Coarse state read by waitForState and set only from previewer callbacks and destroy,
     * separate from playerState; CANCELED ends any wait early.
     */
    enum ControlState {
        UNKNOWN,
        PREPARED,
        STARTED,
        PAUSED,
        CANCELED
    }

    /**
     * Base for work run on the worker thread; run catches every Throwable and logs only its
     * message, so a failing task never escapes drainTaskQueue and cannot end the worker loop.
     */
    public abstract class QueuedTask implements Runnable {
        @Override
        public void run() {
            try {
                execute();
            } catch (Throwable t) {
                Log.e("InstaAVFramePlayer", t.getMessage());
            }
        }

        protected abstract void execute();
    }

    public PlayerCallback getCallback() {
        return callback;
    }

    private PlayerCallback callback;

    private Handler handler;
    private BgmController bgmController;
    Surface surface;
    /**
     * Replaced by initPlayer and set to null by destroy; posted runnables read this field when
     * they run, not when they are posted.
     */
    INSPreviewer previewer;
    /**
     * Passed whole to the previewer by setDataSource, so the items' time ranges set in the
     * constructor go along with the path.
     */
    INSPreviewer.MediaItem[] mediaItems;
    GlTarget glTarget;
    PLAYER_STATE playerState = PLAYER_STATE.IDLE;
    private boolean looping = false;
    private float volume = 1.0f;
    private Bundle extras = new Bundle();
    private OnStateChangedListener stateChangedListener;
    private OnErrorListener errorListener;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnSeekCompleteListener seekCompleteListener;
    /**
     * Shared between enqueueTask callers and the worker thread; every access is made while
     * synchronized on the queue itself.
     */
    private final Queue<QueuedTask> taskQueue;
    private Thread thread;
    /**
     * Volatile so the worker thread sees the false written by initPlayer or destroy and can leave
     * its loop.
     */
    private volatile boolean running;
    private volatile ControlState controlState = ControlState.UNKNOWN;

    public InstaAvFramePlayer(PlayerCallback callback) {
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());
        taskQueue = new LinkedList<>();

        // A single item with start and end set to -1; setDataSource later fills only its fileUrl.
        mediaItems = new INSPreviewer.MediaItem[1];
        {
            INSPreviewer.MediaItem item = new INSPreviewer.MediaItem();
            item.startTime = -1;
            item.endTime = -1;
            item.align = INSPreviewer.MediaItem.Align.Video;
            mediaItems[0] = item;
        }
        // Calling initPlayer here means the polling loop and worker thread are already running
        // when the constructor returns.
        initPlayer();
    }


    /**
     * Once ERROR is set it is never replaced: later calls, including INITIALIZED from initPlayer
     * and STOPPED and IDLE from destroy, only log. Example: after onError, a later onPlaying
     * leaves the state at ERROR, so isPlaying stays false.
     */
    private void setPlayerState(PLAYER_STATE state) {
        if (playerState != PLAYER_STATE.ERROR) {
            playerState = state;
            Log.i("InstaAVFramePlayer", "mState: " + playerState);
        } else {
            logStateError(" can't set player state to " + state);
        }
    }

    private void logStateError(String error) {
        Log.e("InstaAVFramePlayer", "========================================");
        Log.e("InstaAVFramePlayer", "====mState: " + playerState + error);
        Log.e("InstaAVFramePlayer", "========================================");
    }

    /**
     * Runnables posted here run one at a time in posting order on the main looper, which is what
     * keeps stop's seek ahead of its pause.
     */
    private void postToMainThread(Runnable r) {
        handler.post(r);
    }

    // Reports the playback position every 50 ms while playing.
    @Override
    public void run() {
        // isPlaying is true only in STARTED, so nothing is reported while paused, completed or not
        // yet prepared.
        if (stateChangedListener != null && isPlaying()) {
            stateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
        }
        // Reschedules unconditionally, so the loop continues until removeCallbacks in initPlayer
        // or destroy.
        handler.postDelayed(this, 50);
    }

    @Override
    public boolean useGLTarget() {
        return true;
    }

    @Override
    public void onCreateGLTarget(GlTarget glTarget) {
        // The field is set at once, but the previewer only receives the target later, when the
        // posted runnable runs on the main thread.
        this.glTarget = glTarget;
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                previewer.setGLTarget(glTarget);
            }
        });
    }

    @Override
    public void onReleaseGLTarget(GlTarget glTarget) {
        this.glTarget = null;
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (previewer != null) previewer.setGLTarget(null);
            }
        });
    }

    @Override
    public void onCreateSurface(final Surface surface) {
        this.surface = surface;
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                previewer.setSurface(surface);
            }
        });
    }

    @Override
    public void onReleaseSurface(Surface surface) {
        // The field is cleared at once while the previewer is detached later; the null check
        // covers destroy having cleared previewer before the runnable runs.
        this.surface = null;
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (previewer != null) previewer.setSurface(null);
            }
        });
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
    public void initPlayer() {
        Log.i("InstaAVFramePlayer", "initPlayer");
        // Removing before posting leaves a single polling chain even when initPlayer runs a second
        // time.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 50);
        // On re-init the old worker is stopped first; join returns only after it has run every
        // task still queued, and only then is the old previewer stopped and released.
        if (previewer != null) {
            running = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.e("InstaAVFramePlayer", String.valueOf(e.getMessage()));
            }
            previewer.stop();
            previewer.release();
            previewer = null;
        }
        Log.i("InstaAVFramePlayer", "init step 1");
        previewer = new INSPreviewer();
        previewer.init();
        Log.i("InstaAVFramePlayer", "init step 2");
        // Each new previewer gets a fresh BGM controller, whose inner controller is handed to the
        // previewer.
        bgmController = new BgmController();
        bgmController.initController();
        previewer.setBGM(bgmController.getController());
        previewer.addCallback(new INSPreviewer.Callback() {
            @Override
            public void onNewItem(int i) {
                Log.i("InstaAVFramePlayer", "onNewItem:" + i);
            }

            @Override
            public void onSeekComplete(long position) {
                Log.i("InstaAVFramePlayer", "onSeekComplete:" + position);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (seekCompleteListener != null)
                            seekCompleteListener.onSeekComplete(InstaAvFramePlayer.this);
                    }
                });
            }

            @Override
            public void onSeekIgnored(long position) {

            }

            @Override
            public void onPaused() {
                Log.i("InstaAVFramePlayer", "onPaused");
                // Both states change on the callback's thread before listeners hear of it; the
                // position is reported before onPaused so listeners see where playback stopped.
                setPlayerState(PLAYER_STATE.PAUSED);
                setControlState(ControlState.PAUSED);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            long duration = getDuration();
                            stateChangedListener.onPositionChanged(getCurrentPosition(), duration);
                            stateChangedListener.onPaused();
                        }
                    }
                });
            }

            @Override
            public void onPlaying() {
                Log.i("InstaAVFramePlayer", "onPlaying");
                setPlayerState(PLAYER_STATE.STARTED);
                setControlState(ControlState.STARTED);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null)
                            stateChangedListener.onPlaying();
                    }
                });
            }

            @Override
            public void onPrepared() {
                Log.i("InstaAVFramePlayer", "onPrepared");
                setPlayerState(PLAYER_STATE.PREPARED);
                setControlState(ControlState.PREPARED);
                // The PlayerCallback is invoked directly on the callback's thread, whereas the
                // OnPreparedListener runs later on the main thread.
                if (getCallback() != null)
                    getCallback().onPlayerPrepareOK();
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (preparedListener != null)
                            preparedListener.onPrepared(InstaAvFramePlayer.this);
                    }
                });

            }

            @Override
            public void onCompletion() {
                Log.i("InstaAVFramePlayer", "onCompletion");
                setPlayerState(PLAYER_STATE.PLAYBACKCOMPLETED);
                // With looping, start only posts previewer.start; that runnable is queued before
                // the notification below, so on the main looper the restart runs first and the
                // listeners after it.
                if (looping) {
                    start();
                }
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null)
                            stateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
                        if (completionListener != null)
                            completionListener.onCompletion(InstaAvFramePlayer.this);
                    }
                });

            }

            @Override
            public void onError(final int code) {
                // The single error code is passed as both what and extra, to the PlayerCallback
                // and the listener alike.
                Log.i("InstaAVFramePlayer", "onError(what, extra)=(" + code + "," + code + ")");
                setPlayerState(PLAYER_STATE.ERROR);
                // CANCELED makes any pending waitForState return false unless it was waiting for
                // CANCELED.
                setControlState(ControlState.CANCELED);
                if (getCallback() != null)
                    getCallback().onPlayerError(code, code);
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorListener != null)
                            errorListener.onError(InstaAvFramePlayer.this, code, code);
                    }
                });
            }
        });
        Log.i("InstaAVFramePlayer", "init step 3");
        running = true;
        // Worker thread that runs queued tasks until stopped and the queue is empty.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checking the queue as well as running lets tasks enqueued before shutdown still
                // run, and join in initPlayer and destroy waits for them; with an empty queue the
                // loop calls drainTaskQueue again without pausing.
                while (running || !taskQueue.isEmpty()) {
                    drainTaskQueue();
                }
            }
        });
        thread.start();
        // Refused and only logged if playerState is already ERROR.
        setPlayerState(PLAYER_STATE.INITIALIZED);
    }

    @Override
    public boolean isPlaying() {
        // The combined condition holds only when playerState is STARTED.
        if (previewer != null)
            return (playerState == PLAYER_STATE.STARTED || playerState == PLAYER_STATE.PAUSED || playerState == PLAYER_STATE.PLAYBACKCOMPLETED)
                    && playerState == PLAYER_STATE.STARTED;
        return false;
    }

    @Override
    public boolean isCompleteState() {
        return playerState == PLAYER_STATE.PLAYBACKCOMPLETED;
    }

    @Override
    public void destroy() {
        Log.i("InstaAVFramePlayer", "destroy");
        // A null previewer means destroy already ran or init never finished, so a second call does
        // nothing.
        if (previewer == null) return;
        if (handler != null) handler.removeCallbacks(this);
        try {
            // Stopping and joining the worker first means queued tasks finish while the previewer
            // still exists.
            running = false;
            thread.join();
            previewer.stop();
            setPlayerState(PLAYER_STATE.STOPPED);
            Log.i("InstaAVFramePlayer", "release step 1");
            previewer.addCallback(null);
            previewer.release();
            previewer = null;
            Log.i("InstaAVFramePlayer", "release step 2");
            bgmController.releaseController();
            bgmController = null;
            setPlayerState(PLAYER_STATE.IDLE);
            setControlState(ControlState.UNKNOWN);
        } catch (Exception e) {
            Log.e("InstaAVFramePlayer", "release has error !!!");
        }
    }

    @Override
    public void setDataSource(String path) throws Throwable {
        // The path is written into every item at once, but the previewer only receives the array
        // when the posted runnable runs on the main thread.
        for (INSPreviewer.MediaItem item : mediaItems) {
            item.fileUrl = path;
            Log.i("InstaAVFramePlayer","setDataSource url:"+path+" range:"+item.startTime+","+item.endTime);
        }
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                previewer.setDataSource(mediaItems);
            }
        });
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws Throwable {
        Log.i("InstaAVFramePlayer", "setDataSource :" + uri.toString());
        // Only a plain path is accepted; this and both FileDescriptor overloads always throw
        // IllegalAccessException.
        throw new IllegalAccessException("INSPreviewer can't support uri!!!");
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws Throwable {
        Log.i("InstaAVFramePlayer", "setDataSource :" + fd.toString());
        throw new IllegalAccessException("INSPreviewer can't support FileDescriptor!!!");
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws Throwable {
        Log.i("InstaAVFramePlayer", "setDataSource :" + fd.toString());
        throw new IllegalAccessException("INSPreviewer can't support FileDescriptor!!!");
    }

    @Override
    public void start() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                previewer.start();
            }
        });
    }

    @Override
    public void stop() {
        Log.i("InstaAVFramePlayer", "stop");

        // Posts a seek to 0, then a pause, then onStopped, which run in that order; playerState
        // itself changes only when the previewer reports onPaused.
        seekTo(0);
        pause();
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (stateChangedListener != null)
                    stateChangedListener.onStopped();
            }
        });
    }

    @Override
    public void setLooping(boolean looping) {
        Insta360Log.i("InstaAVFramePlayer", "setLooping:" + looping);
        // Read in onCompletion, where true makes the player call start again.
        this.looping = looping;

    }

    @Override
    public void seekTo(int pos) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (previewer != null) previewer.seekTo(pos);
            }
        });

    }

    @Override
    public long getDuration() {
        if (previewer != null) {
            // Outside these four states, and with no previewer, it returns 0, logging in the
            // former case. Example: after setDataSource but before onPrepared the state is
            // INITIALIZED, so 0 is returned.
            if (playerState == PLAYER_STATE.PREPARED
                    || playerState == PLAYER_STATE.STARTED
                    || playerState == PLAYER_STATE.PAUSED
                    || playerState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                return (int) previewer.getDuration();
            } else {
                logStateError(" can't get duration");
            }
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (previewer != null) {
            // Same state rule as getDuration: 0 is returned, with a log, before prepare or after
            // an error.
            if (playerState == PLAYER_STATE.PREPARED
                    || playerState == PLAYER_STATE.STARTED
                    || playerState == PLAYER_STATE.PAUSED
                    || playerState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                return (int) previewer.getCurrentPosition();
            } else {
                logStateError(" can't get current position");
            }
        }
        return 0;
    }

    @Override
    public void pause() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (previewer != null) previewer.pause();
            }
        });
    }

    @Override
    public void resume() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                previewer.resume();
            }
        });
    }

    @Override
    public void setVolume(float v) {
        // Only stored for getVolume; nothing in this class passes the value to the previewer.
        volume = v;
    }

    @Override
    public float getVolume() {
        return volume;
    }


    @Override
    public String getGyro() {
        return null;
    }

    @Override
    public IBGMController getBGMController() {
        // Returns null after destroy, which releases and clears the controller.
        return bgmController;
    }

    @Override
    public void setPlaybackSpeed(double rate) {
        // Unlike start and pause, the speed is applied directly on the caller's thread, and only
        // in the four playable states; otherwise the call is logged and dropped.
        if (previewer != null) {
            if (playerState == PLAYER_STATE.PREPARED
                    || playerState == PLAYER_STATE.STARTED
                    || playerState == PLAYER_STATE.PAUSED
                    || playerState == PLAYER_STATE.PLAYBACKCOMPLETED) {
                previewer.setPlaybackSpeed(rate);
            } else {
                logStateError(" can't set playback speed:" + rate);
            }
        }
    }

    @Override
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    @Override
    public void setOption(String s, boolean b) {

    }

    @Override
    public void setOption(String s, int i) {

    }

    @Override
    public void setOption(String s, long l) {

    }

    @Override
    public void setOption(String s, double v) {

    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {

    }

    @Override
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener onRenderingFpsUpdateListener) {

    }

    @Override
    public void setOnRendererFpsReportListener(OnRendererFpsReportListener onRendererFpsReportListener) {

    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        completionListener = onCompletionListener;
    }

    @Override
    public boolean readExtras() {
        // Fills the Bundle only in a playable state; otherwise it returns false and the Bundle
        // keeps whatever an earlier call stored.
        if (previewer != null && (playerState == PLAYER_STATE.PREPARED
                || playerState == PLAYER_STATE.PAUSED
                || playerState == PLAYER_STATE.PLAYBACKCOMPLETED
                || playerState == PLAYER_STATE.STARTED)) {

            INSPreviewer.FrameInfo info = new INSPreviewer.FrameInfo();
            previewer.getFrameInfo(info);

            // rawPts is multiplied by 1000 as a long, e.g. a rawPts of 40 is stored as 40000 under
            // originalPts.
            extras.putLong("originalPts", info.rawPts * 1000L);

            return true;
        }
        return false;
    }

    @Override
    public Bundle getExtra() {
        // Returns the same Bundle every time, so callers see values overwritten by each successful
        // readExtras.
        return extras;
    }

    @Override
    public void setOnInfoListener(OnInfoListener onInfoListener) {

    }

    private void setControlState(ControlState controlState) {
        this.controlState = controlState;
    }

    // Blocks until the given state is reached or playback is canceled.
    final boolean waitForState(ControlState state) {
        try {
            // Checks every 10 ms. It returns true only if the target is reached; reaching CANCELED
            // first returns false unless CANCELED was the target, and an interrupt ends the wait,
            // returning whatever the state is then.
            while (controlState != state && controlState != ControlState.CANCELED) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Log.e("InstaAVFramePlayer", e.getMessage());
        }
        return controlState == state;
    }

    protected boolean enqueueTask(QueuedTask task) {
        // The LinkedList is not thread-safe, so offers here and polls in drainTaskQueue lock the
        // same queue; an offer to a LinkedList always returns true.
        synchronized (taskQueue) {
            return taskQueue.offer(task);
        }
    }

    protected void drainTaskQueue() {
        while (true) {
            QueuedTask task;
            synchronized (taskQueue) {
                // Only the poll is locked; the task runs outside the lock so enqueueTask callers
                // are not blocked while a long task runs.
                task = taskQueue.poll();
            }
            // Returns once the queue is empty; the worker loop then calls this method again while
            // it keeps running.
            if (task == null) break;
            task.run();
        }
    }
}
