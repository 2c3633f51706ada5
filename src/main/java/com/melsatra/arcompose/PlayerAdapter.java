/*
 * Wraps one of three playback back ends behind a single feed-and-display interface. init builds
 * one of them and starts it: an ARPlayer that reads from a local LiveHttpSource, a
 * DualStreamPlayer, or an InstaPlayer. Callers then push frames through putInput, and through
 * putSecInput for the dual player's second stream; reset tears down whichever back end exists.
 * Player errors are forwarded as errorType codes to the ErrorListener through its Handler. Each
 * event is dropped unless the adapter is inited and the event comes from the current player
 * instance.
 */
package com.melsatra.arcompose;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melsatra.arplayer.ARPlayer;
import com.melsatra.arplayer.LiveHttpSource;
import com.melsatra.nativeutils.Log;

class PlayerAdapter {

    /**
     * True only from the end of a completed init until the next reset; every player callback
     * checks it, so events arriving outside that window are ignored.
     */
    private boolean mInited;

    private ARPlayer mARPlayer;
    /**
     * Exists only on the ARPlayer path; putInput writes raw frame bytes into it, and the player
     * reads them back from its address.
     */
    private LiveHttpSource mLiveHttpSource;

    /**
     * Only ARPlayer and DualPlayer get their own branch in init; any other value, InstaPlayer or
     * ImageReaderPlayer, builds an InstaPlayer.
     */
    public enum PlayerImpl {
        ARPlayer,
        InstaPlayer,
        DualPlayer,
        ImageReaderPlayer
    }

    public interface ErrorListener {
        void onError(int errorCode);
    }

    private static final String TAG = "PlayerAdapter";

    public boolean isInited() {
        return mInited;
    }

    public void setErrorListener(ErrorListener errorListener, Handler errorHandler) {
        mErrorListener = errorListener;
        mErrorHandler = errorHandler;
    }

    /**
     * On the ARPlayer path a null format or an fps of 0 leaves the live source's own settings in
     * place. backupSurface is used only by the dual player. mInited is set last, so a callback
     * delivered while init is still running is dropped.
     */
    public void init(Context context, Looper handlerLooper, PlayerImpl impl, String format, double fps, int videoWidth, int videoHeight, SurfaceLike surface, SurfaceLike backupSurface) {
        if (impl == PlayerImpl.ARPlayer) {
            mARPlayer = new ARPlayer(context, handlerLooper);
            mARPlayer.setOption("enable_convert_to_yv12", false);
            mARPlayer.setOption("pause_playback_when_no_surface", true);

            mARPlayer.setOption("software_video_decoding_thread_count", 4);

            mARPlayer.setOption("suggest_no_delay", true);
            mARPlayer.setOption("output_renderer_fps", true);

            mLiveHttpSource = new LiveHttpSource();
            if (format != null) {
                mLiveHttpSource.setFormat(format);
            }
            if (fps != 0) {
                mLiveHttpSource.setFps(fps);
            }
            // The player's data source is this address, so the frames pushed into the source
            // through putInput are what the player decodes.
            String liveSrcAddr = mLiveHttpSource.getAddress();

            mARPlayer.setDataSource(liveSrcAddr);
            // A surface that is neither a Surface nor a GL target leaves the player's output
            // unset.
            if (surface == null) {
                mARPlayer.setSurface(null);
            } else if (surface.isSurface()) {
                mARPlayer.setSurface(surface.asSurface());
            } else if (surface.isGlTarget()) {
                mARPlayer.setGlTarget(surface.asGlTarget());
            }
            Log.i(TAG, "live src addr: " + liveSrcAddr);
            mARPlayer.setOnPreparedListener(new ARPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(ARPlayer mp) {
                    // Playback starts as soon as preparation completes, but only if the adapter is
                    // still inited and mp is the current player. After reset, mARPlayer is null,
                    // so a late prepare event cannot restart anything.
                    if (!mInited || mARPlayer != mp) {
                        return;
                    }
                    mARPlayer.start();
                }
            });
            mARPlayer.setOnErrorListener(new ARPlayer.OnErrorListener() {
                @Override
                public void onError(ARPlayer mp, int errorType, int errorNo) {
                    if (!mInited || mARPlayer != mp) {
                        return;
                    }
                    // Only errorType is forwarded; errorNo goes no further.
                    invokeErrorCallback(errorType);
                }
            });
            mARPlayer.setOnCompletionListener(new ARPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(ARPlayer mp) {
                    Log.i(TAG, "player output eos");
                }
            });
            mARPlayer.prepareAsync();
        } else if (impl == PlayerImpl.DualPlayer) {
            mDualPlayer = new DualStreamPlayer(handlerLooper);
            mDualPlayer.setPreviewSurface(surface, backupSurface, videoWidth, videoHeight);
            mDualPlayer.setFormat(format);
            // The fps is truncated to an int, so 29.97 becomes 29.
            mDualPlayer.setSourceStreamFPS((int) fps);
            mDualPlayer.setOnErrorListener(new DualStreamPlayer.OnErrorListener() {
                @Override
                public void onError(DualStreamPlayer player, int errorType) {
                    if (!mInited || mDualPlayer != player) {
                        return;
                    }
                    invokeErrorCallback(errorType);
                }
            });
            mDualPlayer.start();
        } else {
            mInstaPlayer = new InstaPlayer(handlerLooper);
            mInstaPlayer.setPreviewSurface(surface);
            mInstaPlayer.setVideoSize(videoWidth, videoHeight);
            mInstaPlayer.setFormat(format);
            mInstaPlayer.setSourceStreamFPS((int) fps);
            mInstaPlayer.setOnErrorListener(new InstaPlayer.OnErrorListener() {
                @Override
                public void onError(InstaPlayer player, int errorType) {
                    if (!mInited || mInstaPlayer != player) {
                        return;
                    }
                    invokeErrorCallback(errorType);
                }
            });
            mInstaPlayer.start();
        }

        mInited = true;
    }

    /**
     * Each back end is null-checked, so calling reset with nothing built just clears mInited. The
     * live source is sent EOS and stopped before the ARPlayer that reads it is released.
     */
    public void reset() {
        if (mARPlayer != null) {
            mLiveHttpSource.putEOS();
            mLiveHttpSource.stop();
            mLiveHttpSource = null;

            mARPlayer.release();
            mARPlayer = null;
        }
        if (mInstaPlayer != null) {
            mInstaPlayer.release();
            mInstaPlayer = null;
        }
        if (mDualPlayer != null) {
            mDualPlayer.release();
            mDualPlayer = null;
        }
        mInited = false;
    }

    /**
     * Routes a frame to the first back end that exists, dual before insta. Otherwise it takes the
     * ARPlayer path and copies data_size bytes starting at data_offset into the live source, so
     * init must have run first.
     */
    public void putInput(ImageData imageData) {
        if (mDualPlayer != null) {
            mDualPlayer.putLeftData(imageData);
        } else if (mInstaPlayer != null) {
            mInstaPlayer.put(imageData);
        } else {
            mLiveHttpSource.put(imageData.data, imageData.data_offset, imageData.data_size);
        }
    }

    /**
     * Only the dual player takes a second stream; with any other back end the frame is ignored.
     */
    public void putSecInput(ImageData imageData) {
        if (mDualPlayer != null) {
            mDualPlayer.putRightData(imageData);
        }
    }

    /**
     * The dual and insta players serve as their own SurfaceClient. On the ARPlayer path, or with
     * no back end, each call returns a new client. That client's ImageInfo carries only a
     * timestampNs read from System.nanoTime when it is queried.
     */
    public SurfaceClient getSurfaceClient() {
        if (mDualPlayer != null) {
            return mDualPlayer;
        }
        if (mInstaPlayer != null) {
            return mInstaPlayer;
        }
        Log.e(TAG, "todo: stab");
        return new SurfaceClient() {
            @Override
            public ImageInfo getImageInfo() {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.timestampNs = System.nanoTime();
                return imageInfo;
            }
        };
    }

    private Handler mErrorHandler;
    private ErrorListener mErrorListener;
    /**
     * The listener runs on the error handler's thread, not on the player's callback thread. Both
     * fields must be set through setErrorListener before any error is forwarded.
     */
    private void invokeErrorCallback(final int err) {
        mErrorHandler.post(new Runnable() {
            @Override
            public void run() {
                mErrorListener.onError(err);
            }
        });
    }

    private InstaPlayer mInstaPlayer;
    private DualStreamPlayer mDualPlayer;
}
