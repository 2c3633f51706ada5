/*
 * Drives a chain of asynchronous steps, each started from the previous step's callback. A READY
 * status event on the event bus starts the listing. The listing's callback reads the camera work,
 * downloads it on a worker thread, then reads the local copy, makes the thumbnail, exports and
 * plays it. A failed thumbnail or export still moves on to the next step. No photo, a failed
 * download, an ERROR status or a player load error goes straight to closing the camera. The
 * activity finishes on the ABSENT status that follows its own close request, or at once when no
 * adapter is attached.
 */
package insta360.melsatra.com.sdk.example;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatra.onecamera.cameraresponse.FileInfo;

import insta360.melsatra.com.sdk.support.IPlayerView;
import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.SDKApi;
import insta360.melsatra.com.sdk.support.camera.CameraStatusChangeEvent;
import insta360.melsatra.com.sdk.support.camera.One2Camera;
import insta360.melsatra.com.sdk.support.camera.One2CameraDetector;
import insta360.melsatra.com.sdk.support.hdr.PlayerPlayerView;
import insta360.melsatra.com.sdk.support.utils.Logger;
import insta360.melsatra.com.sdk.support.work.CameraWork;
import insta360.melsatra.com.sdk.support.work.LocalWork;
import insta360.melsatra.com.sdk.support.work.OneWork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The example app's one screen. Through the SDK's public API it opens the camera over the USB
 * adapter, lists the camera's files, reads a camera work and a local copy of it, makes a thumbnail,
 * exports the photo, plays the work in a player view and closes the camera, then finishes. Each
 * step's result is a line of the screen's text.
 */
public class ExampleActivity extends Activity {
    /**
     * The folder the outputs go to (a path); the app's files folder when absent.
     */
    public static final String EXTRA_OUTPUT_DIR = "output_dir";

    private static final Logger sLogger = Logger.getLogger(ExampleActivity.class);

    private TextView mStepsView;
    private LinearLayout mLayout;
    private PlayerPlayerView mPlayerView;
    private File mOutputDir;
    /**
     * Set on the first READY status, so a later READY event does not start a second listing.
     */
    private boolean mListed;
    /**
     * Set once the close request is sent. Only after that does an ABSENT status finish the
     * activity, and closeCamera sends the request at most once.
     */
    private boolean mClosing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String outputDir = getIntent().getStringExtra(EXTRA_OUTPUT_DIR);
        mOutputDir = outputDir != null ? new File(outputDir) : getFilesDir();
        mOutputDir.mkdirs();
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mStepsView = new TextView(this);
        // The id lets a host find the steps view with findViewById(android.R.id.text1).
        mStepsView.setId(android.R.id.text1);
        mLayout.addView(mStepsView);
        setContentView(mLayout);

        // Registered before the camera is opened, since the whole chain is started by the status
        // events the opening raises; onDestroy unregisters.
        EventBus.getDefault().register(this);
        boolean attached = One2CameraDetector.isConnectCameraWithAdapter(this);
        step("adapter", attached ? "camera attached" : "no camera attached");
        if (attached) {
            SDKApi.getInstance().openCamera(this, SDKApi.ConnectBy.USB);
        } else {
            // With no adapter the chain never starts and the activity ends at once.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mPlayerView != null) {
            // mPlayerView is null unless the chain reached play().
            mPlayerView.onDestroy();
        }
        super.onDestroy();
    }

    @Subscribe
    public void onCameraStatusChanged(CameraStatusChangeEvent event) {
        // The status is read from the camera singleton, while the event only supplies the error
        // code, shown when nonzero, e.g. "camera status: ERROR (error 5)".
        One2Camera.CameraStatus status = One2Camera.getInstance().getCameraStatus();
        step("camera status", status + (event.getErrorCode() == 0 ? "" : " (error " + event.getErrorCode() + ")"));
        // An ABSENT seen before this activity asked to close is ignored, as are statuses other
        // than READY, ERROR and ABSENT.
        if (status == One2Camera.CameraStatus.READY && !mListed) {
            mListed = true;
            listFiles();
        } else if (status == One2Camera.CameraStatus.ERROR) {
            closeCamera();
        } else if (status == One2Camera.CameraStatus.ABSENT && mClosing) {
            step("done", "camera closed");
            finish();
        }
    }

    private void listFiles() {
        // Only onOne2CameraGetFiles carries the chain on; the other callbacks of the interface are
        // left empty.
        One2Camera.getInstance().getFileList(0, new One2Camera.IOne2CameraFileOperationResultCallback() {
            @Override
            public void onOne2CameraGetFiles(int errorCode, List<String> files) {
                // On an error code the loop below still runs, and a null list leaves photo null,
                // which leads to closing.
                step("camera files", errorCode == 0 ? files.size() + " " + files : "error " + errorCode);
                String photo = null;
                // Stops at the first name ending in .insp or .jpg, compared in lower case so
                // "IMG.JPG" matches too; the name kept is the one as listed, not the lowered one.
                for (int i = 0; files != null && i < files.size() && photo == null; i++) {
                    String name = files.get(i).toLowerCase();
                    photo = name.endsWith(".insp") || name.endsWith(".jpg") ? files.get(i) : null;
                }
                if (photo == null) {
                    step("camera work", "no photo on the camera");
                    closeCamera();
                } else {
                    // The work starts with only its camera side; its local side is set after the
                    // download.
                    OneWork work = new OneWork();
                    work.setCameraWork(new CameraWork(photo));
                    readCameraWork(work);
                }
            }

            @Override
            public void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfoList) {
            }

            @Override
            public void onOne2CameraDeleteFiles(int errorCode) {
            }

            @Override
            public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
            }

            @Override
            public void onOne2CameraSetFileExtra(int errorCode) {
            }
        });
    }

    private void readCameraWork(final OneWork work) {
        work.loadExtraData(new IWork.ILoadExtraDataListener() {
            @Override
            public void onExtraDataLoadFinish(int code, byte[] data) {
                // A nonzero load code is shown, but the download still goes ahead.
                step("camera work", describe(work, code));
                // The work's file is downloaded from the camera's HTTP server, off the main thread,
                // and becomes the work's local copy.
                final File local = new File(mOutputDir, work.getName());
                // The network read runs on this worker thread. Only setting the local work and the
                // next load go back to the UI thread through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the first play URL is fetched, into a file named after the work
                            // in the output folder.
                            download(work.getUrlsForPlay()[0], local);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    work.setLocalWork(new LocalWork(local.getPath()));
                                    readLocalWork(work);
                                }
                            });
                        } catch (IOException e) {
                            // step and closeCamera both post to the UI thread, so they may be
                            // called from this worker thread.
                            step("download", "error " + e);
                            closeCamera();
                        }
                    }
                }).start();
            }
        });
    }

    private void readLocalWork(final OneWork work) {
        work.loadExtraData(new IWork.ILoadExtraDataListener() {
            @Override
            public void onExtraDataLoadFinish(int code, byte[] data) {
                step("local work", describe(work, code));
                // The thumbnail step follows even when the local load code is nonzero.
                generateThumbnail(work);
            }
        });
    }

    private void generateThumbnail(final IWork work) {
        final File target = new File(mOutputDir, "thumbnail.jpg");
        SDKApi.getInstance().generateThumbnail(this, work, target.getPath(), SDKApi.ThumbnailMode.PANORAMA,
                320, 160, -1, -1, new SDKApi.IOperationResult() {
                    @Override
                    public void onSuccess() {
                        // describe(File) reads the written file's own size and dimensions, so the
                        // line shows what was produced rather than what was asked for.
                        step("thumbnail", describe(target));
                        export(work);
                    }

                    @Override
                    public void onFail(int errorCode) {
                        // A failed thumbnail does not stop the chain: export runs either way.
                        step("thumbnail", "error " + errorCode);
                        export(work);
                    }
                });
    }

    private void export(final IWork work) {
        final File target = new File(mOutputDir, "export.jpg");
        SDKApi.getInstance().export(this, work, target.getPath(), 1024, 512, new SDKApi.IOperationResult() {
            @Override
            public void onSuccess() {
                step("export", describe(target));
                play(work);
            }

            @Override
            public void onFail(int errorCode) {
                // As with the thumbnail, play runs whether or not the export succeeded.
                step("export", "error " + errorCode);
                play(work);
            }
        });
    }

    private void play(final IWork work) {
        // Made only when the chain gets this far, which is why onDestroy checks it for null.
        mPlayerView = new PlayerPlayerView(this);
        mLayout.addView(mPlayerView, new LinearLayout.LayoutParams(640, 320));
        mPlayerView.setPlayerViewListener(new IPlayerView.IPlayerViewListener() {
            // Volatile, so a flag written in one listener callback is seen by another even if they
            // run on different threads.
            private volatile boolean mLoaded;
            private volatile boolean mRendered;

            @Override
            public void onSourceLoadStatusChanged() {
                // Called on each change of loading state; only the change to not loading counts as
                // loaded.
                if (!mPlayerView.isLoadingSource()) {
                    step("player", "loaded " + work.getName() + ", fov " + mPlayerView.getFov() + ", distance "
                            + mPlayerView.getDistance() + ", offset " + mPlayerView.getOffset());
                    mLoaded = true;
                }
            }

            @Override
            public void onSourceLoadError() {
                step("player", "load error");
                closeCamera();
            }

            @Override
            public void onLoadExtraDataStatusChanged() {
            }

            @Override
            public void onVideoPlaying() {
            }

            @Override
            public void onVideoPaused() {
            }

            @Override
            public void onVideoStopped() {
            }

            @Override
            public void onVideoProgressChanged(long time, long duration) {
            }

            @Override
            public void onRenderSurfaceSizeChanged(int width, int height) {
            }

            @Override
            public void onRenderAfter() {
                // A frame rendered before the source loaded does not count. mRendered makes this
                // act once, since onRenderAfter can be called again for later frames.
                if (mLoaded && !mRendered) {
                    mRendered = true;
                    step("player", "first frame rendered");
                    closeCamera();
                }
            }
        });
        // Started after the listener is set, so the load callbacks reach it.
        mPlayerView.playWork(work);
    }

    private void closeCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Several paths can ask to close: an ERROR status, the first rendered frame, or an
                // error. Checking mClosing on the UI thread sends closeCamera to the SDK only once
                // and marks the state that lets ABSENT finish the activity.
                if (!mClosing) {
                    mClosing = true;
                    SDKApi.getInstance().closeCamera(SDKApi.ConnectBy.USB);
                }
            }
        });
    }

    private static String describe(IWork work, int code) {
        // A nonzero code gives only the work's parse URL and the code; code 0 adds its dimensions,
        // size, offset and firmware version.
        if (code != 0) {
            return work.getUrlForParse() + ": error " + code;
        }
        return work.getUrlForParse() + ": " + work.getWidth() + "x" + work.getHeight()
                + ", " + work.getSize() + " bytes, offset " + work.getOffset() + ", fw " + work.getFwVersion();
    }

    private static String describe(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight without making a
        // bitmap; they are -1 when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return image.getPath() + ", " + options.outWidth + "x" + options.outHeight + ", " + image.length() + " bytes";
    }

    private static void download(String url, File target) throws IOException {
        InputStream in = new URL(url).openStream();
        OutputStream out;
        try {
            // If the output file cannot be opened, the already open input stream is closed before
            // the exception is rethrown.
            out = new FileOutputStream(target);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; each pass writes exactly the n bytes just read.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed after the copy ends or a read or write throws.
            in.close();
            out.close();
        }
    }

    /**
     * Shows a step's result as a line of the screen's text.
     */
    private void step(final String name, final String result) {
        // Logged at once on the calling thread, while the view update is posted, because step is
        // called from worker and SDK callback threads as well as the UI thread.
        sLogger.i(name + ": " + result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStepsView.append(name + ": " + result + "\n");
            }
        });
    }
}
