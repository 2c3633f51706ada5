/*
 * Starts thumbnail exports and tracks them by integer id through one lazily created, process-wide
 * instance. export validates the parameter and derives the source size. It then wraps a
 * ThumbExportFilter in a OneThumbExport, registers it in mTasks under a new id and starts it.
 * State notifications arrive on the main-thread handler, go to the caller's callback, and then
 * release and unregister the task. cancel finds a running task by that id.
 */
package com.melsatra.insta360.export2.thumb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melsatra.arvmedia.exporter.ExportError;
import com.melsatra.arvmedia.exporter.OneExportCallback;
import com.melsatra.arvmedia.exporter.OneThumbExport;
import com.melsatra.arvmedia.exporter.TextureFilter;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.export2.RenderExportError;

import java.util.HashMap;
import java.util.Map;

public class ThumbExportManager {
    private static final String TAG = "ExportManager";

    private static ThumbExportManager sInstance;
    private Map<Integer, OneThumbExport> mTasks = new HashMap<>();
    /**
     * Ids start at 0 and grow by one for each export that passes the param check; an id is
     * consumed even if building the export info then fails.
     */
    private int mCurrentIndex;
    /**
     * Bound to the main looper, so state callbacks and task removal run on the main thread.
     */
    private Handler mHandler;

    private ThumbExportManager() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized ThumbExportManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThumbExportManager();
        }
        return sInstance;
    }

    /**
     * Returns the task id, or -1 when the parameter fails check or the source size cannot be
     * determined.
     */
    public int export(Context context, ThumbExportParam param, final RenderExportCallback callback) {
        if (param == null || !param.check()) {
            Log.e(TAG, "export failed, param error");
            return -1;
        }

        final int id = mCurrentIndex++;
        OneThumbExport.ThumbExportInfo exportInfo = buildExportInfo(param, context);
        if (exportInfo == null) {
            Log.e(TAG, "export failed, build exportInfo failed.");
            return -1;
        }

        final OneThumbExport export = new OneThumbExport(exportInfo);
        export.setStateCallback(new OneExportCallback() {
            @Override
            public void onExportStateNotify(int state, ExportError error) {
                // Even with no callback the task is released and unregistered, so it does not stay
                // in mTasks.
                if (callback == null) {
                    export.release();
                    mTasks.remove(id);
                    return;
                }
                // state: 0 failed, 1 canceled, 2 completed
                if (state == 0) {
                    callback.onError(id, new RenderExportError(error));
                    if (error != null)
                        Log.e(TAG, error.getErrorCode() + ", " + error.getDomain() + error.getDesc());
                } else if (state == 1) {
                    callback.onCanceled(id);
                } else if (state == 2) {
                    callback.onComplete(id, param.getOutputUrl());
                }
                export.release();
                mTasks.remove(id);
            }
        }, mHandler);

        export.setOutputInfo((int) param.getTimeStamp(), param.getOutputUrl());

        // The task is registered before start, so a cancel issued right after export returns can
        // find it.
        mTasks.put(id, export);
        export.start();
        return id;
    }

    /**
     * Ids that are unknown or already finished are ignored.
     */
    public void cancel(int taskId) {
        OneThumbExport export = mTasks.get(taskId);
        if (export != null) {
            export.cancel();
        }
    }

    /**
     * Explicit sizes from the parameter are used unless either is zero. Otherwise the size is read
     * from the first file, and two URLs double the width, e.g. 2880x2880 per stream becomes
     * 5760x2880. Returns null when neither gives a usable size.
     */
    private OneThumbExport.ThumbExportInfo buildExportInfo(ThumbExportParam param, Context context) {
        OneThumbExport.ThumbExportInfo exportInfo = new OneThumbExport.ThumbExportInfo();
        exportInfo.setEnableX264Decoder(false);
        ISource source = SourceFactory.create(param.getInputUrl()[0]);
        exportInfo.setInputUrl(param.getInputUrl());
        int srcW, srcH;
        srcW = param.getSourceWidth();
        srcH = param.getSourceHeight();
        if (srcW == 0 || srcH == 0) {
            if (source != null && source.getWidth() > 0 && source.getHeight() > 0) {
                if (param.getInputUrl().length == 2)
                    srcW = source.getWidth() * 2;
                else
                    srcW = source.getWidth();
                srcH = source.getHeight();
            } else {
                Log.e(TAG, "param error! source is Unavailable . url = " + param.getInputUrl()[0]);
                return null;
            }
        }
        exportInfo.setSrcW(srcW);
        exportInfo.setSrcH(srcH);
        exportInfo.setTargetW(param.getTargetW());
        exportInfo.setTargetH(param.getTargetH());
        TextureFilter textureFilter = buildTextureFilter(context, param);
        exportInfo.setTextureFilter(textureFilter);
        return exportInfo;
    }

    private TextureFilter buildTextureFilter(Context context, ThumbExportParam param) {
        ThumbExportFilter filter = new ThumbExportFilter(context, param);
        filter.setInput(param.getInputUrl());
        filter.setTargetSize(param.getTargetW(), param.getTargetH());
        return filter;
    }

    /**
     * The index passed to each method is the id that export returned.
     */
    public interface RenderExportCallback {
        void onComplete(int index, String outputPath);

        void onCanceled(int index);

        void onError(int index, RenderExportError error);
    }
}
