/*
 * A process-wide singleton that runs exports keyed by a caller-chosen eventId on one of three
 * engines, picked by ExportType. PANO_PHOTO goes to the queued ExportManager, VIDEO_THUMB to
 * ThumbExportManager, and BULLET_TIME, FIX_FRAME and CAPTURE_PANO_VIDEO to export2. startExport
 * builds the engine request, starts the task and records the returned task id in mExportInfoMap.
 * Each engine's callbacks are adapted to one ExportListener and forwarded only while the id they
 * carry equals the stored one. Complete, cancel and error remove the entry, and cancel and error
 * also delete the target file. stopExport asks the engine to cancel, and the entry goes only when
 * the cancel callback comes back.
 */
package insta360.melsatra.com.sdk.support.export;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melsatra.arvmedia.MediaItem;
import com.melsatra.arvmedia.MediaSpeedSection;
import com.melsatra.insta360.export.services.ExportManager;
import com.melsatra.insta360.export.services.OnExportListener;
import com.melsatra.insta360.export.services.Request;
import com.melsatra.insta360.export2.ExportParam;
import com.melsatra.insta360.export2.RenderExportError;
import com.melsatra.insta360.export2.thumb.ThumbExportManager;
import com.melsatra.insta360.export2.thumb.ThumbExportParam;

import insta360.melsatra.com.sdk.support.utils.DemoConstants;
import insta360.melsatra.com.sdk.support.utils.FileUtils;
import insta360.melsatra.com.sdk.support.utils.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能：抽离One2导出算法
 **/
public class One2ExportManager {

    /**
     * Metadata keys that buildPanoRequest sets on the panorama photo request, paired with mMake,
     * mModel, mGps and mCreationTime.
     */
    private static final String KEY_METADATA_MAKE = "Make";
    private static final String KEY_METADATA_MODEL = "Model";
    private static final String KEY_METADATA_GPS = "GPS";
    private static final String KEY_METADATA_CREATE_TIME = "CreateTime";

    private static final Logger sLogger = Logger.getLogger(One2ExportManager.class);

    /**
     * The application context, which export2 and the thumbnail exporter take for each task.
     */
    private Context mContext;
    /**
     * The queued engine, used only for PANO_PHOTO. It is registered once in the constructor and
     * kept for the singleton's lifetime.
     */
    private ExportManager mExportManager;
    /**
     * Maps eventId to the running task's id: a String from ExportManager or an Integer from
     * export2 or the thumbnail exporter. The value's type (and for an Integer, mThumbEventIds)
     * picks the engine in stopExport and decides which adapter may forward progress. The presence
     * of an entry alone makes isExporting true.
     */
    private ConcurrentHashMap<Integer, Object> mExportInfoMap;
    /**
     * The eventIds whose Integer id came from the thumbnail exporter rather than export2.
     */
    private Set<Integer> mThumbEventIds;

    private static One2ExportManager sIntance = null;

    /**
     * Only the first call's context is used. Later calls return the same instance whatever context
     * they pass.
     */
    public static One2ExportManager getInstance(Context context) {
        if (sIntance == null) {
            sIntance = new One2ExportManager(context);
        }
        return sIntance;
    }

    private One2ExportManager(Context context) {
        // Keeps the application context, so the singleton holds no Activity. export2 later casts
        // it to Application.
        mContext = context.getApplicationContext();
        // The queued engine is given a Handler bound to the main looper.
        mExportManager = new ExportManager(mContext, new Handler(Looper.getMainLooper()));
        mExportManager.register();
        mExportInfoMap = new ConcurrentHashMap<>();
        // A concurrent set, like the map, since it is read and written from the same start, stop
        // and callback paths.
        mThumbEventIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    }

    /**
     * Reports every outcome only through exportListener, which may be null. mTargetPath must be
     * set and mExportType must be non-null, because useExport2 switches on it.
     */
    public void startExport(int eventId, ExportParams exportParams, ExportListener exportListener) {
        Object exportId = mExportInfoMap.get(eventId);
        // A task that is still recorded under this eventId is left running, and the new request
        // gets EXPORT_ALREADY_EXPORTING instead.
        if (exportId != null) {
            // 重复任务
            if (exportListener != null) {
                exportListener.onError(eventId, DemoConstants.ErrorCode.EXPORT_ALREADY_EXPORTING);
            }
            return;
        }

        sLogger.d("startExport source: " + Arrays.toString(exportParams.mSourcePath) + ", target: "
                + exportParams.mTargetPath);

        File targetFile = new File(exportParams.mTargetPath);
        // An existing target is reported as success at once, inside this call and before any
        // engine is touched. No entry is recorded.
        if (targetFile.exists()) {
            sLogger.d("try to export but file already existed, treat as export success");
            sLogger.d("export completely");
            mExportInfoMap.remove(eventId);
            if (exportListener != null) {
                exportListener.onComplete(eventId, exportParams.mTargetPath);
            }
            return;
        }

        File parentFile = new File(exportParams.mTargetPath).getParentFile();
        if (!parentFile.exists()) {
            sLogger.d("export folder not exist, make dirs");
            // Creates the whole missing folder chain so the engine can write the output file.
            parentFile.mkdirs();
        }

        sLogger.d("exportParams: " + exportParams.toString());
        if (!useExport2(exportParams.mExportType)) {
            String id = null;
            switch (exportParams.mExportType) {
                case PANO_PHOTO:
                    // The listener is built before the id is known, so its methods look the id up
                    // in the map when each callback arrives.
                    id = mExportManager.enqueue(buildPanoRequest(exportParams), getExportListener(eventId, exportListener, exportParams));
                    break;
                case UNPANO:
                case TEMPLATE_ANIMATION:
                    break;
                default:
                    sLogger.d("unknown export type!");
                    break;
            }

            // A null or empty id leaves no entry, so isExporting stays false and no callback can
            // match.
            if (!TextUtils.isEmpty(id)) {
                exportId = id;
                mExportInfoMap.put(eventId, exportId);
            }
        } else {
            // -1 stands for no task started; both export2 and the thumbnail exporter return an int
            // id.
            int id = -1;
            switch (exportParams.mExportType) {
                case BULLET_TIME:
                case FIX_FRAME:
                case CAPTURE_PANO_VIDEO:
                    id = com.melsatra.insta360.export2.ExportManager.getInstance().export((Application) mContext,
                            buildExport2Param(exportParams), getExport2Callback(eventId, exportListener, exportParams));
                    break;
                case VIDEO_THUMB:
                    id = ThumbExportManager.getInstance().export(mContext, buildThumbParam(exportParams),
                            getThumbnailRenderExportCallback(eventId, exportListener, exportParams));
                    break;
                default:
                    sLogger.d("unknown export type!");
                    break;
            }

            if (id != -1) {
                exportId = id;
                mExportInfoMap.put(eventId, exportId);
                // Both Integer-id engines share the map, so this set records which one owns the
                // id. Clearing the flag covers an eventId that was earlier used for a thumbnail.
                if (exportParams.mExportType == ExportParams.ExportType.VIDEO_THUMB) {
                    mThumbEventIds.add(eventId);
                } else {
                    mThumbEventIds.remove(eventId);
                }
            }
        }
    }

    /**
     * Adapts the queued engine's String-id callbacks. Progress and file size pass only while the
     * stored value is a String, and onExportProgress and onExportFileSizeChanged further require
     * it to equal the callback's id. Calls from another task under the same eventId are therefore
     * dropped.
     */
    private OnExportListener getExportListener(int eventId, ExportListener exportListener, ExportParams exportParams) {
        OnExportListener onExportListener = new OnExportListener() {

            @Override
            public void onComplete(String exportId) {
                sLogger.d("export completely");
                onExportComplete(exportId, exportParams, eventId, exportListener);
            }

            @Override
            public void onCancel(String exportId) {
                sLogger.d("export cancel");
                onExportCancel(exportId, eventId, exportListener, exportParams);
            }

            @Override
            public void onError(String exportId, int errorCode) {
                sLogger.e("export error: " + errorCode);
                onExportError(exportId, errorCode, eventId, exportListener, exportParams);
            }

            @Override
            public void onProgress(String exportId, int progress) {
                if (mExportInfoMap.get(eventId) instanceof String) {
                    String id = (String) mExportInfoMap.get(eventId);
                    onExportProgress(exportId, progress, id, exportListener, eventId);
                }
            }

            @Override
            public void onFileSizeChanged(String exportId, String filePath, long fileSize) {
                if (mExportInfoMap.get(eventId) instanceof String) {
                    String id = (String) mExportInfoMap.get(eventId);
                    onExportFileSizeChanged(exportId, filePath, fileSize, id, exportListener, eventId);
                }
            }
        };

        return onExportListener;
    }

    /**
     * Adapts export2 callbacks by turning the int id into a String, so the shared onExport*
     * handlers compare it with the stored Integer formatted the same way.
     */
    private com.melsatra.insta360.export2.ExportManager.RenderExportCallback getExport2Callback(int eventId,
                                                                                                    ExportListener exportListener, ExportParams exportParams) {
        return new com.melsatra.insta360.export2.ExportManager.RenderExportCallback() {
            @Override
            public void onComplete(int id, String urls) {
                sLogger.d("export2 completely");
                onExportComplete("" + id, exportParams, eventId, exportListener);
            }

            @Override
            public void onCanceled(int id) {
                sLogger.d("export2 onCanceled");
                onExportCancel("" + id, eventId, exportListener, exportParams);
            }

            @Override
            public void onError(int id, RenderExportError error) {
                sLogger.e("export2 onError errorCode: " + error.getErrorCode() + ", errorDesc: "
                        + error.getErrorDesc() + ", errorDomain: " + error.getErrorDomain());
                onExportError("" + id, error.getErrorCode(), eventId, exportListener, exportParams);
            }

            @Override
            public void onProgressChange(int id, double progress) {
                sLogger.d("id: " + id + ", progress: " + progress);
                if (mExportInfoMap.get(eventId) instanceof Integer) {
                    int exportId = (Integer) mExportInfoMap.get(eventId);
                    // Scales the 0..1 progress to a percent and truncates it: 0.375 gives 37, and
                    // 0.999 gives 99.
                    onExportProgress("" + id, (int) (progress * 100.0), "" + exportId, exportListener, eventId);
                }
            }

            @Override
            public void onFileSizeChanged(int id, long fileSize) {
                if (mExportInfoMap.get(eventId) instanceof Integer) {
                    Integer exportId = (Integer) mExportInfoMap.get(eventId);
                    // export2 reports only a size, so the listener receives a null filePath.
                    onExportFileSizeChanged("" + id, null, fileSize, "" + exportId, exportListener, eventId);
                }
            }
        };
    }

    /**
     * The thumbnail engine has no progress or size callbacks here, so the listener hears only
     * complete, cancel or error.
     */
    private ThumbExportManager.RenderExportCallback getThumbnailRenderExportCallback(int eventId,
                                                                                     ExportListener exportListener, ExportParams exportParams) {
        return new ThumbExportManager.RenderExportCallback() {

            @Override
            public void onComplete(int taskId, String outPutUrl) {
                sLogger.d("thumbnail export complete");
                onExportComplete("" + taskId, exportParams, eventId, exportListener);
            }

            @Override
            public void onCanceled(int taskId) {
                sLogger.d("thumbnail export cancel");
                onExportCancel("" + taskId, eventId, exportListener, exportParams);
            }

            @Override
            public void onError(int taskId, RenderExportError error) {
                sLogger.d("thumbnail export error");
                onExportError("" + taskId, error.getErrorCode(), eventId, exportListener, exportParams);
            }
        };
    }

    /**
     * Forwards only when the stored id matches the callback's id; a null stored id forwards
     * nothing.
     */
    private void onExportFileSizeChanged(String exportId, String filePath, long fileSize, String id,
                                         ExportListener exportListener, int eventId) {
        if (id != null && id.equals(exportId)) {
            if (exportListener != null) {
                exportListener.onFileSizeChanged(eventId, filePath, fileSize);
            }
        }
    }

    private void onExportProgress(String exportId, int progress, String id, ExportListener exportListener,
                                  int eventId) {
        if (id != null && id.equals(exportId)) {
            if (exportListener != null) {
                exportListener.onProgress(eventId, progress);
            }
        }
    }

    /**
     * The stored id, String or Integer, is turned into a String for the comparison. With no entry
     * it stays "", and the entry is removed and the listener told only on a match.
     */
    private void onExportError(String exportId, int errorCode, int eventId, ExportListener exportListener,
                               ExportParams exportParams) {
        String id = "";
        if (mExportInfoMap.get(eventId) instanceof String) {
            id = (String) mExportInfoMap.get(eventId);
        } else if (mExportInfoMap.get(eventId) instanceof Integer) {
            id = (Integer) mExportInfoMap.get(eventId) + "";
        }
        if (id != null && id.equals(exportId)) {
            mExportInfoMap.remove(eventId);
            if (exportListener != null) {
                exportListener.onError(eventId, errorCode);
            }
        }
        // 移除异常文件
        FileUtils.fullDelete(new File(exportParams.mTargetPath));
    }

    /**
     * Same matching rule as onExportError. Removing the entry here is what finally makes
     * isExporting false after stopExport.
     */
    private void onExportCancel(String exportId, int eventId, ExportListener exportListener, ExportParams exportParams) {
        String id = "";
        if (mExportInfoMap.get(eventId) instanceof String) {
            id = (String) mExportInfoMap.get(eventId);
        } else if (mExportInfoMap.get(eventId) instanceof Integer) {
            id = (Integer) mExportInfoMap.get(eventId) + "";
        }
        if (id != null && id.equals(exportId)) {
            mExportInfoMap.remove(eventId);
            if (exportListener != null) {
                exportListener.onCancel(eventId);
            }
        }
        // 移除取消文件
        FileUtils.fullDelete(new File(exportParams.mTargetPath));
    }

    private void onExportComplete(String exportId, ExportParams exportParams, int eventId,
                                  ExportListener exportListener) {
        String id = "";
        if (mExportInfoMap.get(eventId) instanceof String) {
            id = (String) mExportInfoMap.get(eventId);
        } else if (mExportInfoMap.get(eventId) instanceof Integer) {
            id = (Integer) mExportInfoMap.get(eventId) + "";
        }
        // Compares from exportId so a null callback id simply fails to match. A completed file is
        // never deleted.
        if (exportId != null && exportId.equals(id)) {
            mExportInfoMap.remove(eventId);
            if (exportListener != null) {
                exportListener.onComplete(eventId, exportParams.mTargetPath);
            }
        }
    }

    /**
     * Picks the engine from the stored id's type, an Integer id of a thumbnail event going to the
     * thumbnail exporter, and does nothing if no entry exists. The entry stays until the engine's
     * cancel callback arrives, so isExporting stays true until then.
     */
    public void stopExport(int eventId) {
        if (mExportInfoMap.get(eventId) instanceof String) {
            String id = (String) mExportInfoMap.get(eventId);
            mExportManager.cancel(id);
        }
        if (mExportInfoMap.get(eventId) instanceof Integer) {
            Integer exportId = (Integer) mExportInfoMap.get(eventId);
            // Both export2 and the thumbnail exporter give Integer ids, so only this set tells
            // which engine must cancel it.
            if (mThumbEventIds.contains(eventId)) {
                ThumbExportManager.getInstance().cancel(exportId);
            } else {
                com.melsatra.insta360.export2.ExportManager.getInstance().cancel(exportId);
            }
        }
    }

    /**
     * True from a start that returned an id until a matching complete, cancel or error callback
     * removes the entry.
     */
    public boolean isExporting(int eventId) {
        return mExportInfoMap.get(eventId) != null;
    }

    private Request buildPanoRequest(ExportParams exportParams) {
        // The request is built for mImageModeType and reads only the first source path.
        Request request = new Request(exportParams.mImageModeType);
        request.setInput(exportParams.mSourcePath[0]);
        request.setOutput(exportParams.mTargetPath);
        request.setHeight(exportParams.mHeight);
        request.setWidth(exportParams.mWidth);
        request.setForegroundTask(false);
        request.setFragmentFormat(exportParams.mNeedFragmentFormat);
        request.setColor(-1);
        request.setFov(exportParams.mFov);
        request.setDistance(exportParams.mDistance);
        request.setQuality(exportParams.mQuality);
        request.setBitrate(exportParams.mBitrate);
        request.setBatchProcesses(true);
        request.setNeedPanoInfo(exportParams.mNeedPanoInfo);
        request.setMetadata(KEY_METADATA_MAKE, exportParams.mMake);
        request.setMetadata(KEY_METADATA_MODEL, exportParams.mModel);
        request.setMetadata(KEY_METADATA_GPS, exportParams.mGps);
        request.setMetadata(KEY_METADATA_CREATE_TIME, exportParams.mCreationTime);
        // With an extra matrix, the pre matrix becomes mPreMatrix times mExtraMatrix. Without one,
        // mPreMatrix is passed as given, even when null.
        if (exportParams.mExtraMatrix == null) {
            request.setPreMatrix(exportParams.mPreMatrix);
        } else {
            request.setPreMatrix(exportParams.mPreMatrix.multiply(exportParams.mExtraMatrix));
        }
        request.setPostMatrix(exportParams.mPostMatrix);
        request.setSticker(exportParams.mStickerInfo);
        return request;
    }

    /**
     * The frame at mSeekPosition of the clip (mOriginDuration ms), as a panorama of the target
     * size; every input url is handed on, so a dual-stream video keeps its two streams.
     */
    private ThumbExportParam buildThumbParam(ExportParams exportParams) {
        return new ThumbExportParam.Builder()
                .setInputUrl(exportParams.mSourcePath)
                .setOutputUrl(exportParams.mTargetPath)
                .setTargetW(exportParams.mWidth)
                .setTargetH(exportParams.mHeight)
                .setSourceWidth(exportParams.mSourceWidth)
                .setSourceHeight(exportParams.mSourceHeight)
                .setTimeStamp((long) (exportParams.mSeekPosition * exportParams.mOriginDuration))
                .setPreMatrix(exportParams.mPreMatrix)
                .setFov(exportParams.mFov)
                .setDistance(exportParams.mDistance)
                .setNeedStitch(exportParams.mIsNeedStitch)
                .setNeedGyro(exportParams.mIsNeedGyro)
                .setIsPanaSource(true)
                .setIsPanoOutPut(true)
                .build();
    }

    /**
     * The clip from its start for mDuration ms (the whole of mOriginDuration when not set), played
     * at mDefaultSpeed when one is given. Only a CAPTURE_PANO_VIDEO export stays a panorama.
     */
    private ExportParam buildExport2Param(ExportParams exportParams) {
        MediaItem item = new MediaItem();
        item.fileUrl = exportParams.mSourcePath;
        // For example, mDuration 0 with mOriginDuration 12000 gives an endTime of 12000, while
        // mDuration 5000 gives 5000.
        item.endTime = exportParams.mDuration > 0 ? exportParams.mDuration : exportParams.mOriginDuration;
        // A speed of 2.0 adds one section ending at endTime, so the whole clip plays at 2x. Values
        // of 1, 0 or below add none.
        if (exportParams.mDefaultSpeed > 0 && exportParams.mDefaultSpeed != 1) {
            MediaSpeedSection section = new MediaSpeedSection();
            section.endTime = item.endTime;
            section.speed = exportParams.mDefaultSpeed;
            item.speedSections = new MediaSpeedSection[]{section};
        }
        ExportParam.Builder builder = new ExportParam.Builder(mContext)
                .setSourceItem(item)
                .setOutputUrl(exportParams.mTargetPath)
                .setWidth(exportParams.mWidth)
                .setHeight(exportParams.mHeight)
                .setBitrate(exportParams.mBitrate)
                .setFps(exportParams.mFps)
                .setFov(exportParams.mFov)
                .setDistance(exportParams.mDistance)
                .setSourceType(exportParams.mExportType == ExportParams.ExportType.BULLET_TIME
                        ? ExportParam.SOURCE_TYPE_BULLET_TIME : ExportParam.SOURCE_TYPE_VIDEO_SPHEICAL)
                .setIsPanoOutPut(exportParams.mExportType == ExportParams.ExportType.CAPTURE_PANO_VIDEO)
                .setIsRSCEnable(exportParams.mRollingShutterAntiShake)
                .setIsApplyGyroStabilizer(exportParams.mIsNeedGyro)
                .setIsDirectionalEnable(exportParams.mIsDirectionalAntiShake)
                .setStickerInfo(exportParams.mStickerInfo)
                .setCropRect(exportParams.mCropRect)
                .setIsFragmentFormat(exportParams.mNeedFragmentFormat)
                .setVideoMediaDuration(item.endTime)
                .setBiasTimsMs(exportParams.mBiasTimeMs)
                .setSweepTimeMs(exportParams.mSweepTimeMs);
        // Matrices are set only when present, so a null leaves the builder's own default in place.
        if (exportParams.mPreMatrix != null) {
            builder.setPreMatrix(exportParams.mPreMatrix);
        }
        if (exportParams.mPostMatrix != null) {
            builder.setPostMatrix(exportParams.mPostMatrix);
        }
        return builder.build();
    }


    /**
     * True for BULLET_TIME, FIX_FRAME, CAPTURE_PANO_VIDEO and VIDEO_THUMB. Every other type,
     * including one not listed, gives false and takes the queued-engine branch of startExport.
     */
    private boolean useExport2(ExportParams.ExportType exportType) {
        boolean useExport2 = false;
        switch (exportType) {
            case BULLET_TIME:
                useExport2 = true;
                break;
            case PANO_PHOTO:
                useExport2 = false;
                break;
            case FIX_FRAME:
                useExport2 = true;
                break;
            case CAPTURE_PANO_VIDEO:
                useExport2 = true;
                break;
            case VIDEO_THUMB:
                useExport2 = true;
                break;
            case UNPANO:
                useExport2 = false;
                break;
            case TEMPLATE_ANIMATION:
                useExport2 = false;
                break;
            default:
                sLogger.e("unknown export type!");
                break;
        }
        return useExport2;
    }

    /**
     * The one callback target for an export, keyed by the caller's eventId rather than by an
     * engine id. onProgress gets a percent: export2's fraction is scaled by 100, and the queued
     * engine's value passes through unchanged.
     */
    public interface ExportListener {
        void onComplete(int eventId, String targetPath);
        void onCancel(int eventId);
        void onError(int eventId, int errorCode);
        void onProgress(int eventId, int progress);
        void onFileSizeChanged(int eventId, String filePath, long fileSize);
    }
}
