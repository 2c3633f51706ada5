/*
 * Runs one export request. It builds an ARTextureComposer from the request's settings, runs it to
 * its end on the calling thread, removes the request from the shared task map and reports the
 * outcome by the request's id. cancel may arrive from another thread at any time. The task's own
 * lock guards the composer through creation, reset and release, and a cancelled export has its
 * output file deleted.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageFilterGroup;
import com.melsatra.arcompose.ARCompose;
import com.melsatra.insta360.export.offscreen.ARTextureComposer;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.nativeutils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs one request through ARTextureComposer on the calling thread. It leaves the task map and
 * reports exactly one of finish, cancel or error when the compose ends.
 */
class ExportTask extends Task {
    private static final String TAG = "ExportTask";
    /**
     * Map of running tasks keyed by request id, shared with others; this task removes its own
     * entry when it ends, whatever the outcome.
     */
    private Map<String, ITask> mTaskMap;
    private Request mRequest;
    private ARTextureComposer mComposer;
    /**
     * Set by cancel under the lock, and read once the compose ends to choose which report is sent.
     */
    private boolean mCancel;

    ExportTask(Context context, Map<String, ITask> taskMap, Request request) {
        mContext = context;
        mTaskMap = taskMap;
        mRequest = request;
    }

    @Override
    public void run() {
        super.run();
        int result = 0;
        // This check uses the same lock as cancel, so a cancel that arrives first stops the
        // composer from being made. mComposer then stays null and the task goes straight to the
        // cancel report.
        synchronized (this) {
            if (!mCancel) {
                mComposer = createComposer();
            }
        }
        if (mComposer != null) {
            // Blocks until the compose ends. 0 means success, and any other value is passed on as
            // the error code.
            result = mComposer.start();
            // Releasing under the lock means cancel cannot reset a composer that is being released
            // or is already gone.
            synchronized (this) {
                mComposer.release();
                mComposer = null;
            }
        }
        mTaskMap.remove(mRequest.getId());
        Log.i(TAG, "export end id:" + mRequest.getId() + " result:" + result + " cancel:" + mCancel);
        // A cancel outranks the result, whatever code the reset composer returned, and the partial
        // output is removed.
        if (mCancel) {
            new File(mRequest.getOutput()).delete();
            sendCancel(mRequest.getId());
        } else if (result == 0) {
            sendFinish(mRequest.getId());
        } else {
            sendError(mRequest.getId(), result);
        }
    }

    /**
     * ARCompose has no cancel of its own: a reset stops the running compose.
     */
    @Override
    public void cancel() {
        synchronized (this) {
            mCancel = true;
            // Before the composer exists or after it is released, only the flag is set, and run
            // acts on it.
            if (mComposer != null && mComposer.getARCompose() != null) {
                mComposer.getARCompose().reset();
            }
        }
    }

    /**
     * Every request setting is copied onto a new composer. Metadata entries go through as generic
     * options, and progress and file updates are forwarded tagged with the request's id.
     */
    private ARTextureComposer createComposer() {
        ARTextureComposer composer = new ARTextureComposer(mContext, mRequest.getType());
        composer.setInput(mRequest.getInput());
        composer.setOutput(mRequest.getOutput());
        composer.setOffset(mRequest.getOffset());
        composer.setWidth(mRequest.getWidth());
        composer.setHeight(mRequest.getHeight());
        composer.setCropRect(mRequest.getCropRect());
        composer.setBitrate(mRequest.getBitrate());
        composer.setQuality(mRequest.getQuality());
        composer.setFov(mRequest.getFov());
        composer.setDistance(mRequest.getDistance());
        composer.setRmPurple(mRequest.getRmPurple());
        composer.setExtraGPUImageFilter(createFilter());
        composer.setPreMatrix(mRequest.getPreMatrix());
        composer.setPostMatrix(mRequest.getPostMatrix());
        composer.setColor(mRequest.getColor());
        composer.setStickerInfo(mRequest.getSticker());
        composer.setUseSeamless(mRequest.useSeamless());
        composer.setFragmentFormat(mRequest.isFragmentFormat());
        composer.setNeedPanoInfo(mRequest.needPanoInfo());
        composer.setSeekPos(mRequest.getSeekPosition());
        for (String key : mRequest.getMetadata().keySet()) {
            composer.setOption(key, mRequest.getMetadata().get(key));
        }
        composer.setOnProgressListener(new ARCompose.OnProgressListener() {
            @Override
            public void onProgress(int progress) {
                sendProgress(mRequest.getId(), progress);
            }
        });
        composer.setOnOutputFileUpdateListener(new ARCompose.OnOutputFileUpdateListener() {
            @Override
            public void onOutputFileUpdate() {
                // The size is reported only when the output file exists.
                File file = new File(mRequest.getOutput());
                if (file.exists()) {
                    sendFileSizeChanged(mRequest.getId(), mRequest.getOutput(), file.length());
                }
            }
        });
        return composer;
    }

    /**
     * The composer takes one extra filter, so several requested filters run as one group.
     */
    private GPUImageFilter createFilter() {
        // Filters the request cannot build (createFilter returns null) are dropped, and with none
        // left the composer is given null.
        List<GPUImageFilter> filters = new ArrayList<>();
        for (FilterParam filterParam : mRequest.getFilterParams()) {
            GPUImageFilter filter = filterParam.createFilter(mContext);
            if (filter != null) {
                filters.add(filter);
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        // For example, a single built filter goes in as it is, while three become one
        // GPUImageFilterGroup in request order.
        return filters.size() == 1 ? filters.get(0) : new GPUImageFilterGroup(filters);
    }
}
