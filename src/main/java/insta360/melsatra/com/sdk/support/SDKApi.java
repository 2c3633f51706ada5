/*
 * Exposes a singleton facade that a host app uses to open and close a camera and its preview
 * stream, export a work to a file, render thumbnails, and rebuild a photo's derived files.
 * Thumbnail and export calls fill an ExportParams from the work's state, hand it to the thumbnail
 * or export manager, and report through IOperationResult. generate computes a bit-flag set on a
 * new thread and calls doOptimized. doOptimized chains RxJava steps: load the work's extra data,
 * re-derive the stitching offset, blend seamless images, merge an HDR bracket, then rename cached
 * files on the main thread. Per-run state sits in instance fields and an OptimizedBundle;
 * onHDRResult clears it and reports through IGenerateResult, and a second run started before the
 * first reports overwrites those fields.
 */
package insta360.melsatra.com.sdk.support;

import android.content.Context;
import android.text.TextUtils;

import com.melsatra.algorithm.Offset;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.extradata.protobuf.ExtraMetadata.ExtraUserOptions;
import com.melsatra.insta360.arutils.stitcher.AutoStitcher;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.arutils.vo.LENSTYPE;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.sdk.hdr.Hdr;
import com.melsatra.insta360.sdk.hdr.HdrResult;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;
import com.melsatra.onecamera.render.RenderMode;

import insta360.melsatra.com.sdk.support.camera.CameraStreamResolution;
import insta360.melsatra.com.sdk.support.camera.One2Camera;
import insta360.melsatra.com.sdk.support.export.ExportParams;
import insta360.melsatra.com.sdk.support.export.One2ExportManager;
import insta360.melsatra.com.sdk.support.thumbnail.ThumbnailGenerator;
import insta360.melsatra.com.sdk.support.thumbnail.WorkThumbnailManager;
import insta360.melsatra.com.sdk.support.utils.DemoConstants;
import insta360.melsatra.com.sdk.support.utils.Logger;
import insta360.melsatra.com.sdk.support.utils.One2FileUtils;
import insta360.melsatra.com.sdk.support.utils.One2PathUtils;
import insta360.melsatra.com.sdk.support.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.rajawali3d.math.Matrix4;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Holds the state of at most one doOptimized run at a time in its fields; every other public
 * method is stateless and only forwards to the camera, export or thumbnail singletons.
 */
public class SDKApi {

    /**
     * Bits of the settingFlag mask that doOptimized and onHDRResult test with "&". Each bit is
     * independent, but HDR_RGB is only read when the HDR bit is also set. For example HDR plus
     * seamless gives 0b0110, which is 6.
     */
    private static final int FLAG_SETTING_OFFSET_OPTIMIZED = 0b00000001;
    private static final int FLAG_SETTING_PHOTO_SEAMLESS = 0b00000010;
    private static final int FLAG_SETTING_PHOTO_HDR = 0b00000100;
    private static final int FLAG_SETTING_PHOTO_HDR_RGB = 0b00001000;

    /**
     * Shared logger for every step of the pipelines; failures are logged along with their full
     * stack trace.
     */
    static Logger sLogger = Logger.getLogger(SDKApi.class);

    /**
     * Created lazily by getInstance and never replaced, so every caller shares the fields below.
     */
    private static SDKApi sInstance;
    /**
     * Context of the current run, used by the export manager and the auto stitcher; set in
     * doOptimized and nulled in onHDRResult.
     */
    private Context mContext;
    /**
     * Work being processed by the current run; the Rx steps read it through this field rather than
     * through their own argument, so it must stay set until onHDRResult clears it.
     */
    private IWork mWork;
    /**
     * Mask of the current run, kept so that onHDRResult can tell whether an HdrResult should be
     * passed to the callback.
     */
    private int mSettingFlag;
    /**
     * Bundle of the current run; the cancel checks in the seamless, HDR and auto stitch steps read
     * it, and a null bundle makes those steps skip their work.
     */
    OptimizedBundle mCurOptimizedBundle;
    /**
     * Callback of the current run; onHDRResult moves it into a local and nulls the field before
     * calling it.
     */
    private IGenerateResult mHDRRGBResult;

    /**
     * Lazy singleton with no locking, so the first call should be made from one thread.
     */
    public static SDKApi getInstance() {
        if (sInstance == null) {
            sInstance = new SDKApi();
        }
        return sInstance;
    }

    /**
     * 生成缩略图
     */
    public void generateThumbnail(final Context context, final IWork work,
                                  final String targetPath, final ThumbnailMode thumbnailMode, final int width,
                                  final int height, final double fov, final double distance, final IOperationResult operationResult) {
        // Loads the work's thumbnail data first; only on success are the source paths and params
        // built, so a load failure reports LOAD_WORK_THUMB_ERROR and never reaches the generator.
        WorkThumbnailManager.getInstance().loadWorkThumbnail(work, new WorkThumbnailManager.ILoadThumbnailCallback() {
            @Override
            public void onSuccess(IWork loadedWork) {
                // The source is picked from the work as it is after loading, so an HDR or seamless
                // file that is already in use takes priority over the raw camera files.
                String[] sourcePath = getExportSourcePaths(work);
                // The generator is fetched with the application context, so an Activity passed in
                // as context is not what the generator singleton is built from.
                ThumbnailGenerator.getInstance(context.getApplicationContext()).generateThumbnail(buildExportParams(work,
                        targetPath, thumbnailMode, width, height, fov, distance, sourcePath), new ThumbnailGenerator.IGenerateThumbnailCallback() {
                    @Override
                    public void generateThumbnailSuccess(String[] sourcePaths, String targetPath) {
                        // operationResult is optional; with null, the result is simply dropped.
                        if (operationResult != null) {
                            operationResult.onSuccess();
                        }
                    }

                    @Override
                    public void generateThumbnailError(String[] sourcePaths, String targetPath, int errorCode) {
                        if (operationResult != null) {
                            operationResult.onFail(errorCode);
                        }
                    }

                    @Override
                    public void generateThumbnailCancel(String[] sourcePaths, String targetPath) {
                        if (operationResult != null) {
                            // A cancel has no error code of its own, so it is mapped to a fixed
                            // failure code so that the caller sees only success or fail.
                            operationResult.onFail(DemoConstants.ErrorCode.GENERATE_THUMBNAIL_CANCEL);
                        }
                    }
                });
            }

            @Override
            public void onError(IWork loadedWork) {
                if (operationResult != null) {
                    operationResult.onFail(DemoConstants.ErrorCode.LOAD_WORK_THUMB_ERROR);
                }
            }

            // Priority order: HDR file, then seamless file, then cached thumbnail, then the full
            // play URL list. Only the last branch can yield more than one path, for example the
            // two files of a video.
            private String[] getExportSourcePaths(IWork work) {
                String[] sourcePath;
                if (work.isHDROn()) {
                    sourcePath = new String[]{work.getHDRUrl()};
                } else if (work.isSeamlessOn()) {
                    sourcePath = new String[]{work.getSeamlessUrl()};
                } else {
                    if (work.isThumbnailExist()) {
                        sourcePath = new String[]{work.getThumbnailPath()};
                    } else {
                        sourcePath = work.getUrlsForPlay();
                    }
                }
                return sourcePath;
            }

            private ExportParams buildExportParams(IWork work, String targetPath, ThumbnailMode thumbnailMode, int width,
                                                   int height, double fov, double distance, String[] sourcePath) {
                ExportParams thumbnailParams = new ExportParams();
                thumbnailParams.mSourcePath = sourcePath;
                // The type of the first path alone decides photo or video. For example "a.insp" or
                // a jpg becomes PANO_PHOTO, while "b.insv" or "b.mp4" becomes VIDEO_THUMB with
                // mode 4. The path array must hold at least one entry, or index 0 throws.
                if (!StringUtils.endsWithIgnoreCase(thumbnailParams.mSourcePath[0], "insv") &&
                        !StringUtils.endsWithIgnoreCase(thumbnailParams.mSourcePath[0], "mp4")) {
                    thumbnailParams.mExportType = ExportParams.ExportType.PANO_PHOTO;
                    // thumbnailMode must not be null, since a switch on a null enum throws
                    // NullPointerException; PANORAMA and any other value fall to the stitched
                    // thumbnail mode.
                    switch (thumbnailMode) {
                        case FISHEYE:
                            thumbnailParams.mImageModeType = 103;
                            break;
                        case PANORAMA:
                        default:
                            thumbnailParams.mImageModeType = ARComposerConfig.TYPE_THUMBNAIL_STITCH;
                            break;
                    }
                } else {
                    thumbnailParams.mExportType = ExportParams.ExportType.VIDEO_THUMB;
                    thumbnailParams.mImageModeType = 4;
                }
                thumbnailParams.mSourceHeight = work.getHeight();
                thumbnailParams.mSourceWidth = work.getWidth();
                thumbnailParams.mTargetPath = targetPath;
                thumbnailParams.mHeight = height;
                thumbnailParams.mWidth = width;
                // Photos take the gyro auto matrix only when that option is on, and an identity
                // Matrix4 otherwise, so the thumbnail is not rotated.
                if (work.isPhoto()) {
                    thumbnailParams.mPostMatrix = work.isGyroAutoEnabled() ? work.getGyroAutoMatrix() : new Matrix4();
                } else {
                    // For a non-photo work, a jpg source (for example a cached thumbnail chosen
                    // above) follows the anti-shake option, while a video source always gets
                    // identity.
                    if (StringUtils.endsWithIgnoreCase(thumbnailParams.mSourcePath[0], "jpg") ||
                            StringUtils.endsWithIgnoreCase(thumbnailParams.mSourcePath[0], "jpeg")) {
                        thumbnailParams.mPostMatrix = work.isAntiShakeEnabled() ? work.getGyroAutoMatrix() : new Matrix4();
                    } else {
                        thumbnailParams.mPostMatrix = new Matrix4();
                    }
                }
                // The Euler matrix is applied as the pre matrix in every case, independent of the
                // post matrix choice above.
                thumbnailParams.mPreMatrix = work.getEulerMatrix();
                thumbnailParams.mFov = fov;
                thumbnailParams.mDistance = distance;
                // Custom rolling shutter values are only copied when the work asks for them;
                // otherwise the params keep their defaults. The timestamp is narrowed to int.
                if (work.useCustomizedRollingShutterParams()) {
                    thumbnailParams.mBiasTimeMs = (int) work.getGyroTimestamp();
                    thumbnailParams.mSweepTimeMs = (float) work.getRollingShutterTime();
                }
                thumbnailParams.mQuality = 100;
                // 0.5 asks for the frame at the middle of the clip, measured against
                // mOriginDuration; for a photo the duration is just copied along.
                thumbnailParams.mSeekPosition = 0.5f;
                thumbnailParams.mOriginDuration = work.getDurationInMs();
                return thumbnailParams;
            }
        });
    }

    public void setCacheFolder(String cacheFolder) {
        One2PathUtils.setCacheFolder(cacheFolder);
    }

    /**
     * Both connection kinds run init followed by openCamera; only the connect method differs. A
     * null connectBy throws NullPointerException in the switch.
     */
    public void openCamera(Context context, ConnectBy connectBy) {
        switch (connectBy) {
            case USB:
                One2Camera.getInstance().init(context, One2Camera.ConnectMethod.ADAPTER);
                One2Camera.getInstance().openCamera();
                break;
            case AP:
                One2Camera.getInstance().init(context, One2Camera.ConnectMethod.WIFI_AP);
                One2Camera.getInstance().openCamera();
                break;
        }
    }

    /**
     * closeCamera runs before destroyCamera, and destroy gets the same connect method that
     * openCamera used for init.
     */
    public void closeCamera(ConnectBy connectBy) {
        switch (connectBy) {
            case USB:
                One2Camera.getInstance().closeCamera();
                One2Camera.getInstance().destroyCamera(One2Camera.ConnectMethod.ADAPTER);
                break;
            case AP:
                One2Camera.getInstance().closeCamera();
                One2Camera.getInstance().destroyCamera(One2Camera.ConnectMethod.WIFI_AP);
                break;
        }
    }

    /**
     * Opens the stream with the 1920P main and 240P secondary resolutions and direct decoding; the
     * other flags and numbers are passed through unchanged.
     */
    public void startPreviewStream() {
        One2Camera.getInstance().openPreviewStream(
                CameraStreamResolution.CAMERA_STREAM_1920P,
                CameraStreamResolution.CAMERA_STREAM_240P,
                0,
                RenderMode.directDecoding(),
                false,
                0,
                false
        );
    }

    public void closePreviewStream() {
        One2Camera.getInstance().closePreviewStream();
    }

    /**
     * 生成图片
     */
    public void generate(final Context context, final IWork work, final HDRType hdrType,
                         boolean isSeamlessOpen,
                         IGenerateResult HDRRGBResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1. 是否需要进行offsetOptimized操作
                String curOffset = work.getOffset();
                // The old list is the work's own state list; the new list is a separate copy, so
                // later changes to one do not touch the other.
                ArrayList<ExtraUserOptions.OffsetConvertState> curOffsetConvertStates = work.getOffsetConvertStates();
                ArrayList<ExtraUserOptions.OffsetConvertState> newOffsetConvertStates = new ArrayList<>(work.getOffsetConvertStates());

                // The mask starts from what the work already has on, and the requested options
                // below are only ORed in, never cleared.
                int settingFlag = getSettingFlag(newOffsetConvertStates);

                // 2. 是否需要HDR
                if (hdrType == HDRType.HDR || hdrType == HDRType.HDR_RGB) {
                    settingFlag |= FLAG_SETTING_PHOTO_HDR;
                    if (hdrType == HDRType.HDR_RGB) {
                        settingFlag |= FLAG_SETTING_PHOTO_HDR_RGB;
                    }
                }
                // 3. 是否开启seamless
                if (isSeamlessOpen) {
                    settingFlag |= FLAG_SETTING_PHOTO_SEAMLESS;
                }

                OperationType operationType = OperationType.OPEN_HDR;
                doOptimized(context, work, settingFlag, curOffset, curOffsetConvertStates, newOffsetConvertStates, operationType, HDRRGBResult);
            }

            // Builds the mask from the work's current state alone. Any stored offset convert state
            // turns on offset optimization; for example states [StitchOptimization] with HDR on
            // give 0b0101.
            private int getSettingFlag(ArrayList<ExtraUserOptions.OffsetConvertState> offsetConvertStates) {
                int settingFlag = 0;
                if (!offsetConvertStates.isEmpty()) {
                    settingFlag |= FLAG_SETTING_OFFSET_OPTIMIZED;
                }
                if (work.isHDROn()) {
                    settingFlag |= FLAG_SETTING_PHOTO_HDR;
                }
                if (work.isSeamlessOn()) {
                    settingFlag |= FLAG_SETTING_PHOTO_SEAMLESS;
                }
                return settingFlag;
            }
        }).start();
    }

    /**
     * Sets up the run's fields and a fresh bundle, then builds one RxJava chain. Photos get
     * offset, seamless and HDR steps ending in file renames; videos only get an I-frame extraction
     * and an offset step. Each concatMap passes the same bundle down, filling it field by field. A
     * work that is neither photo nor video starts no chain and never calls onHDRResult.
     */
    final void doOptimized(Context context, IWork iwork, int settingFlag, String curOffset, ArrayList<ExtraUserOptions.OffsetConvertState> oldOffsetConvertStates,
                           ArrayList<ExtraUserOptions.OffsetConvertState> newOffsetConvertStates,
                           OperationType operationType, IGenerateResult HDRRGBResult) {
        sLogger.d("start optimized");
        this.mContext = context;
        this.mWork = iwork;
        this.mSettingFlag = settingFlag;
        this.mCurOptimizedBundle = new OptimizedBundle();
        this.mHDRRGBResult = HDRRGBResult;
        if (mWork.isPhoto()) {
            // The URLs in use before this run are saved so that onNext can tell whether a new file
            // replaced them, and move the old ones to the unused folder.
            if (mWork.isHDROn()) {
                mCurOptimizedBundle.oldHdrUsingUrl = mWork.getHDRUrl();
            }
            if (mWork.isSeamlessOn()) {
                mCurOptimizedBundle.oldSeamlessUsingUrl = mWork.getSeamlessUrl();
            }
            //解析work
            getParseWorkObservable(mWork).observeOn(Schedulers.computation()).map(new Func1<IWork, OptimizedBundle>() {
                @Override
                public OptimizedBundle call(IWork iWork) {
                    mCurOptimizedBundle.imagePathForOptimizedOffset = iWork.getUrlForParse();
                    return mCurOptimizedBundle;
                }
            }).concatMap(new Func1<OptimizedBundle, Observable<OptimizedBundle>>() {
                @Override
                public Observable<OptimizedBundle> call(OptimizedBundle optimizedBundle) {
                    //如果需要offsetOptimized
                    if ((settingFlag & FLAG_SETTING_OFFSET_OPTIMIZED) != 0) {
                        return getOffsetOptimizedObservable(optimizedBundle.imagePathForOptimizedOffset,
                                newOffsetConvertStates, oldOffsetConvertStates, curOffset)
                                .map(new Func1<String, OptimizedBundle>() {
                                    @Override
                                    public OptimizedBundle call(String finalOffset) {
                                        optimizedBundle.finalOffset = finalOffset;
                                        return optimizedBundle;
                                    }
                                });
                    } else {
                        optimizedBundle.finalOffset = getConvertedOriginalOffset();
                        return Observable.just(optimizedBundle);
                    }
                }
            }).doOnNext(new Action1<OptimizedBundle>() {
                @Override
                public void call(OptimizedBundle optimizedBundle) {
                    // For an HDR bracket with HDR requested, every bracket image gets its own
                    // seamless pass; otherwise only the main parse image does.
                    if (mWork.isHDR() && (settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                        optimizedBundle.imagesPathForSeamless = mWork.getUrls();
                    } else {
                        optimizedBundle.imagesPathForSeamless = new String[]{mWork.getUrlForParse()};
                    }
                }
            }).concatMap(new Func1<OptimizedBundle, Observable<OptimizedBundle>>() {
                @Override
                public Observable<OptimizedBundle> call(OptimizedBundle optimizedBundle) {
                    //如果需要进行seamless
                    if ((settingFlag & FLAG_SETTING_PHOTO_SEAMLESS) != 0) {
                        // One worker is shared by every image in this run and is initialised with
                        // the offset found above, so the offset step must come first.
                        mCurOptimizedBundle.seamlessWorker = new SeamlessWorker();
                        mCurOptimizedBundle.seamlessWorker.setEnabled(true);
                        mCurOptimizedBundle.seamlessWorker.init(mWork.getWidth(), mWork.getHeight(), optimizedBundle.finalOffset);
                        return Observable.from(optimizedBundle.imagesPathForSeamless).concatMap(new Func1<String, Observable<String>>() {
                            @Override
                            public Observable<String> call(String imagePath) {
                                StringBuilder stringBuilder = new StringBuilder();
                                // Joins the values of the new states with "-" to key the cached
                                // file; for example values 1 and 3 give "1-3", and an empty list
                                // gives "".
                                for (int i = 0; i < newOffsetConvertStates.size(); i++) {
                                    if (i > 0) {
                                        stringBuilder.append("-");
                                    }
                                    stringBuilder.append(newOffsetConvertStates.get(i).getValue());
                                }
                                String seamlessFileName = One2FileUtils.getFileName(One2FileUtils.getFileNameFromPath(imagePath),
                                        stringBuilder.toString());
                                String unusedSeamlessUrl = One2PathUtils.getSeamlessUnusedPath(mWork.getName(),
                                        seamlessFileName);
                                String usingSeamlessUrl = One2PathUtils.getSeamlessUsingPath(mWork.getName(),
                                        seamlessFileName);
                                // A cached file from an earlier run with the same states is reused
                                // instead of blending again, with the unused folder checked before
                                // the using folder.
                                if (new File(unusedSeamlessUrl).exists()) {
                                    // Only the main parse image sets newSeamlessUrl, since that is
                                    // the file onNext moves into place; the other bracket images
                                    // only feed HDR.
                                    if (imagePath.equals(mWork.getUrlForParse())) {
                                        optimizedBundle.newSeamlessUrl = unusedSeamlessUrl;
                                    }
                                    return Observable.just(unusedSeamlessUrl);
                                } else if (new File(usingSeamlessUrl).exists()) {
                                    if (imagePath.equals(mWork.getUrlForParse())) {
                                        optimizedBundle.newSeamlessUrl = usingSeamlessUrl;
                                    }
                                    return Observable.just(usingSeamlessUrl);
                                } else {
                                    if (imagePath.equals(mWork.getUrlForParse())) {
                                        // The main image is blended with setImage true and the
                                        // others with false; because concatMap keeps source order,
                                        // the first path handles the worker's set-image call
                                        // before the rest.
                                        return getSeamlessObservable(imagePath, unusedSeamlessUrl, true, mCurOptimizedBundle.seamlessWorker)
                                                .doOnNext(new Action1<String>() {
                                                    @Override
                                                    public void call(String seamlessUsingPath) {
                                                        optimizedBundle.newSeamlessUrl = seamlessUsingPath;
                                                    }
                                                });
                                    } else {
                                        return getSeamlessObservable(imagePath, unusedSeamlessUrl, false, mCurOptimizedBundle.seamlessWorker);
                                    }
                                }
                            }
                        }).collect(new Func0<ArrayList<String>>() {
                            @Override
                            public ArrayList<String> call() {
                                return new ArrayList<>();
                            }
                        }, new Action2<ArrayList<String>, String>() {
                            @Override
                            public void call(ArrayList<String> list, String url) {
                                list.add(url);
                            }
                        }).doOnNext(new Action1<ArrayList<String>>() {
                            @Override
                            public void call(ArrayList<String> strings) {
                                // The worker is released only after all images finish, or in
                                // doOnError below, so no blend runs on a released worker.
                                mCurOptimizedBundle.seamlessWorker.release();
                                mCurOptimizedBundle.seamlessWorker = null;
                            }
                        }).doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (optimizedBundle.seamlessWorker != null) {
                                    optimizedBundle.seamlessWorker.release();
                                    optimizedBundle.seamlessWorker = null;
                                }
                            }
                        }).map(new Func1<ArrayList<String>, OptimizedBundle>() {
                            @Override
                            public OptimizedBundle call(ArrayList<String> imagePaths) {
                                // With HDR on, the seamless outputs become the HDR inputs in
                                // bracket order, and that makes the next stage skip its own
                                // stitching.
                                if ((settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                                    //取seamless之后的文件作为后续HDR处理的源文件
                                    optimizedBundle.imagePathsForHDR = imagePaths.toArray(new String[0]);
                                }
                                return optimizedBundle;
                            }
                        });
                    }
                    return Observable.just(optimizedBundle);
                }
            }).concatMap(new Func1<OptimizedBundle, Observable<OptimizedBundle>>() {
                @Override
                public Observable<OptimizedBundle> call(OptimizedBundle optimizedBundle) {
                    //如果需要合成HDR，而前一个环节未对文件作引用处理
                    if (optimizedBundle.imagePathsForHDR == null && (settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                        return Observable.from(mWork.getUrls())
                                .concatMap(new Func1<String, Observable<String>>() {
                                    @Override
                                    public Observable<String> call(String imagePath) {
                                        //insp to jpg进行拼接id
                                        StringBuilder stringBuilder = new StringBuilder();
                                        // The key also holds the whole mask. For example mask 5
                                        // with one state of value 1 gives "5~1", so stitches made
                                        // under different options do not share a cache file.
                                        stringBuilder.append(settingFlag);
                                        stringBuilder.append("~");
                                        for (int i = 0; i < newOffsetConvertStates.size(); i++) {
                                            if (i != 0) {
                                                stringBuilder.append("-");
                                            }
                                            stringBuilder.append(newOffsetConvertStates.get(i).getValue());
                                        }
                                        String stitchFileName = One2FileUtils.getFileName(One2FileUtils.getFileNameFromPath(imagePath),
                                                stringBuilder.toString());
                                        String targetPath = One2PathUtils.getHDRStitchPath(stitchFileName);
                                        return getInsp2JpgObservable(imagePath, targetPath, mCurOptimizedBundle.finalOffset,
                                                mWork.getWidth(), mWork.getHeight());
                                    }
                                })
                                .collect(new Func0<ArrayList<String>>() {
                                    @Override
                                    public ArrayList<String> call() {
                                        return new ArrayList<String>();
                                    }
                                }, new Action2<ArrayList<String>, String>() {
                                    @Override
                                    public void call(ArrayList<String> list, String s) {
                                        list.add(s);
                                    }
                                }).map(new Func1<ArrayList<String>, OptimizedBundle>() {
                                    @Override
                                    public OptimizedBundle call(ArrayList<String> urls) {
                                        optimizedBundle.imagePathsForHDR = urls.toArray(new String[0]);
                                        return optimizedBundle;
                                    }
                                });
                    }
                    return Observable.just(optimizedBundle);
                }
            }).concatMap(new Func1<OptimizedBundle, Observable<OptimizedBundle>>() {
                @Override
                public Observable<OptimizedBundle> call(OptimizedBundle optimizedBundle) {
                    //如果需要执行HDR操作
                    if ((settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                        // The RGB path keeps the merged result in memory as an HdrResult and
                        // writes no HDR file, so newHdrUrl stays null for that run.
                        if ((settingFlag & FLAG_SETTING_PHOTO_HDR_RGB) != 0) {
                            return getOpenHDRRGBObservable(optimizedBundle.imagePathsForHDR)
                                    .map(new Func1<HdrResult, OptimizedBundle>() {
                                        @Override
                                        public OptimizedBundle call(HdrResult hdrResult) {
                                            optimizedBundle.mNewHdrResult = hdrResult;
                                            return optimizedBundle;
                                        }
                                    });
                        } else {
                            // The file merge reads exactly indexes 0 to 2, so it needs a bracket
                            // work or three prepared paths; anything else becomes the damaged-file
                            // error below.
                            if (mWork.isHDR() || optimizedBundle.imagePathsForHDR.length == 3) {
                                StringBuilder stringBuilder = new StringBuilder();
                                // Same key layout as the stitch step, so a mask of 4 with no
                                // states gives "4~".
                                stringBuilder.append(settingFlag);
                                stringBuilder.append("~");
                                for (int i = 0; i < newOffsetConvertStates.size(); i++) {
                                    if (i != 0) {
                                        stringBuilder.append("-");
                                    }
                                    stringBuilder.append(newOffsetConvertStates.get(i).getValue());
                                }
                                String hdrFileName = One2FileUtils.getFileName(One2FileUtils.getFileNameFromPath(mWork.getUrlForParse()),
                                        stringBuilder.toString());
                                String unusedHdrFilePath = One2PathUtils.getHDRUnusedPath(mWork.getName(), hdrFileName);
                                String usingHdrFilePath = One2PathUtils.getHDRUsingPath(mWork.getName(), hdrFileName);
                                // An existing merged file for this key is reused from the unused
                                // folder, then the using folder, before a new one is made.
                                if (new File(unusedHdrFilePath).exists()) {
                                    optimizedBundle.newHdrUrl = unusedHdrFilePath;
                                    return Observable.just(optimizedBundle);
                                } else if (new File(usingHdrFilePath).exists()) {
                                    optimizedBundle.newHdrUrl = usingHdrFilePath;
                                    return Observable.just(optimizedBundle);
                                } else {
                                    // A new file is written into the unused folder with isPano
                                    // true; onNext later moves it into the using folder.
                                    return getOpenHDRObservable(optimizedBundle.imagePathsForHDR, unusedHdrFilePath,
                                            optimizedBundle.finalOffset, newOffsetConvertStates, true)
                                            .map(new Func1<String, OptimizedBundle>() {
                                                @Override
                                                public OptimizedBundle call(String hdrUsingPath) {
                                                    optimizedBundle.newHdrUrl = hdrUsingPath;
                                                    return optimizedBundle;
                                                }
                                            });
                                }
                            } else {
                                return Observable.create(new Observable.OnSubscribe<OptimizedBundle>() {
                                    @Override
                                    public void call(Subscriber<? super OptimizedBundle> subscriber) {
                                        subscriber.onError(new ErrorCodeException(DemoConstants.ErrorCode.PLAYER_OPEN_HDR_FILE_DAMAGED,
                                                "file is not hdr file or count of image isn't 3"));
                                    }
                                });
                            }
                        }
                    }
                    return Observable.just(optimizedBundle);
                }

            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<OptimizedBundle>() {
                        @Override
                        public void onCompleted() {
                            mCurOptimizedBundle = null;
                        }

                        @Override
                        public void onError(Throwable e) {
                            sLogger.e(e.toString());
                            mCurOptimizedBundle = null;
                            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                                sLogger.e(stackTraceElement.toString());
                            }
                            // Errors carrying their own code pass that code through; any other
                            // throwable is reported as the unknown optimized error.
                            if (e instanceof ErrorCodeException) {
                                onHDRResult(((ErrorCodeException) e).mErrorCode);
                            } else {
                                onHDRResult(DemoConstants.ErrorCode.PLAYER_OPTIMIZED_UNKNOWED_ERROR);
                            }
                        }

                        @Override
                        public void onNext(OptimizedBundle optimizedBundle) {
                            sLogger.d("finish optimized");
                            //如果涉及SEAMLESS
                            if ((settingFlag & FLAG_SETTING_PHOTO_SEAMLESS) != 0) {
                                //如果产生seamless文件和原始seamless文件不一致
                                if (!TextUtils.equals(mCurOptimizedBundle.newSeamlessUrl, mCurOptimizedBundle.oldSeamlessUsingUrl)) {
                                    if (!TextUtils.isEmpty(mCurOptimizedBundle.oldSeamlessUsingUrl)) {
                                        String oldSeamlessFileName = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.oldSeamlessUsingUrl);
                                        String oldSeamlessUnusedUrl = One2PathUtils.getSeamlessUnusedPath(mWork.getName(), oldSeamlessFileName);
                                        new File(mCurOptimizedBundle.oldSeamlessUsingUrl).renameTo(new File(oldSeamlessUnusedUrl));
                                    }
                                    String newSeamlessFileName = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.newSeamlessUrl);
                                    String newSeamlessUsingUrl = One2PathUtils.getSeamlessUsingPath(mWork.getName(), newSeamlessFileName);
                                    new File(mCurOptimizedBundle.newSeamlessUrl).renameTo(new File(newSeamlessUsingUrl));
                                    mWork.setSeamlessUrl(newSeamlessUsingUrl);
                                }
                                //如果没有开启seamless
                            } else {
                                // With seamless off, any file in use is parked in the unused
                                // folder, where a later run with the same states can find it
                                // again.
                                if (!TextUtils.isEmpty(mCurOptimizedBundle.oldSeamlessUsingUrl)) {
                                    String oldSeamlessFileName = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.oldSeamlessUsingUrl);
                                    String oldSeamlessUnusedUrl = One2PathUtils.getSeamlessUnusedPath(mWork.getName(), oldSeamlessFileName);
                                    new File(mCurOptimizedBundle.oldSeamlessUsingUrl).renameTo(new File(oldSeamlessUnusedUrl));
                                }
                                mWork.setSeamlessUrl(null);
                            }
                            //如果涉及HDR
                            if ((settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
                                //产生hdr文件和原始hdr文件不一致
                                if (mCurOptimizedBundle.newHdrUrl != null && !TextUtils.equals(mCurOptimizedBundle.newHdrUrl, mCurOptimizedBundle.oldHdrUsingUrl)) {
                                    if (!TextUtils.isEmpty(mCurOptimizedBundle.oldHdrUsingUrl)) {
                                        String oldHdrFileName = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.oldHdrUsingUrl);
                                        String oldHdrUnusedUrl = One2PathUtils.getHDRUnusedPath(mWork.getName(), oldHdrFileName);
                                        new File(mCurOptimizedBundle.oldHdrUsingUrl).renameTo(new File(oldHdrUnusedUrl));
                                    }
                                    String newHdrFileName = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.newHdrUrl);
                                    String newHdrUsingUrl = One2PathUtils.getHDRUsingPath(mWork.getName(), newHdrFileName);
                                    new File(mCurOptimizedBundle.newHdrUrl).renameTo(new File(newHdrUsingUrl));
                                    mWork.setHDRUrl(newHdrUsingUrl);
                                }
                            } else {
                                // With HDR off, the old merged file is parked in the unused folder
                                // and the work's HDR URL is cleared.
                                if (!TextUtils.isEmpty(mCurOptimizedBundle.oldHdrUsingUrl)) {
                                    String oldHdrFileName = One2FileUtils.getFileNameFromPath(mCurOptimizedBundle.oldHdrUsingUrl);
                                    String oldHdrUnusedUrl = One2PathUtils.getHDRUnusedPath(mWork.getName(), oldHdrFileName);
                                    new File(mCurOptimizedBundle.oldHdrUsingUrl).renameTo(new File(oldHdrUnusedUrl));
                                }
                                mWork.setHDRUrl(null);
                            }
                            // Success is reported from onNext, not onCompleted, so onHDRResult has
                            // already cleared the fields by the time onCompleted nulls the bundle
                            // again.
                            onHDRResult(0);
                        }
                    });
        } else if (mWork.isVideo()) {
            // Videos only re-derive the offset from one grabbed frame; the new offset is not
            // stored on the work here, and the frame file is deleted afterwards.
            getParseWorkObservable(mWork)
                    .concatMap(new Func1<IWork, Observable<String>>() {
                        @Override
                        public Observable<String> call(IWork iWork) {
                            return getVideoIFrameObservable();
                        }
                    })
                    .doOnNext(new Action1<String>() {
                        @Override
                        public void call(String iFramePath) {
                            // The frame path is stored first so that onError can delete the file
                            // even when a later step fails.
                            mCurOptimizedBundle.videoIFrame = iFramePath;
                        }
                    })
                    .map(new Func1<String, OptimizedBundle>() {
                        @Override
                        public OptimizedBundle call(String iFramePath) {
                            mCurOptimizedBundle.imagePathForOptimizedOffset = iFramePath;
                            return mCurOptimizedBundle;
                        }
                    })
                    .subscribeOn(Schedulers.computation())
                    .concatMap(new Func1<OptimizedBundle, Observable<OptimizedBundle>>() {
                        @Override
                        public Observable<OptimizedBundle> call(OptimizedBundle optimizedBundle) {
                            //如果需要offsetOptimized
                            if ((settingFlag & FLAG_SETTING_OFFSET_OPTIMIZED) != 0) {
                                return getOffsetOptimizedObservable(optimizedBundle.imagePathForOptimizedOffset,
                                        newOffsetConvertStates, oldOffsetConvertStates, curOffset)
                                        .map(new Func1<String, OptimizedBundle>() {
                                            @Override
                                            public OptimizedBundle call(String finalOffset) {
                                                optimizedBundle.finalOffset = finalOffset;
                                                return optimizedBundle;
                                            }
                                        });
                            } else {
                                optimizedBundle.finalOffset = getConvertedOriginalOffset();
                                return Observable.just(optimizedBundle);
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<OptimizedBundle>() {
                        @Override
                        public void onCompleted() {
                            mCurOptimizedBundle = null;
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The bundle is read into a local before the field is cleared, so the
                            // temporary frame can still be found and deleted.
                            OptimizedBundle optimizedBundle = mCurOptimizedBundle;
                            mCurOptimizedBundle = null;
                            sLogger.e(e.toString());
                            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                                sLogger.e(stackTraceElement.toString());
                            }
                            if (optimizedBundle != null && optimizedBundle.videoIFrame != null) {
                                File file = new File(optimizedBundle.videoIFrame);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            if (e instanceof ErrorCodeException) {
                                onHDRResult(((ErrorCodeException) e).mErrorCode);
                            } else {
                                onHDRResult(DemoConstants.ErrorCode.PLAYER_OPTIMIZED_UNKNOWED_ERROR);
                            }
                        }

                        @Override
                        public void onNext(OptimizedBundle optimizedBundle) {
                            sLogger.d("finish optimized");
                            File file = new File(mCurOptimizedBundle.videoIFrame);
                            if (file.exists()) {
                                file.delete();
                            }
                            onHDRResult(0);
                        }
                    });
        }
    }

    final void onCancelFinish() {

    }

    /**
     * Reuses the current offset when the new state list strictly extends the old one with the same
     * leading entries. For example old [A] and new [A, B] start from curOffset and apply only B.
     * Old [A, B] and new [A, B], or old [A] and new [C], start from the original offset and apply
     * every new state.
     */
    private Observable<String> getOffsetOptimizedObservable(final String imagePath,
                                                            ArrayList<ExtraUserOptions.OffsetConvertState> newOffsetConvertStates,
                                                            ArrayList<ExtraUserOptions.OffsetConvertState> oldOffsetConvertStates,
                                                            String curOffset) {
        // A copy is trimmed below, so the caller's list keeps all its entries for the file name
        // keys.
        ArrayList<ExtraUserOptions.OffsetConvertState> newOffsetConvertStatesCopy = new ArrayList<>(newOffsetConvertStates);

        boolean canUseOldOffset = false;
        if (oldOffsetConvertStates.size() < newOffsetConvertStatesCopy.size()) {
            canUseOldOffset = true;
            for (int i = 0; i < oldOffsetConvertStates.size(); i++) {
                if (oldOffsetConvertStates.get(i) != newOffsetConvertStatesCopy.get(i)) {
                    canUseOldOffset = false;
                }
            }
        }
        Observable<String> observable;
        if (canUseOldOffset) {
            // Drops the already applied prefix; removing index 0 old-size times leaves only the
            // added entries.
            for (int i = 0; i < oldOffsetConvertStates.size(); i++) {
                newOffsetConvertStatesCopy.remove(0);
            }
            observable = Observable.just(curOffset);
        } else {
            observable = Observable.just(getConvertedOriginalOffset());
        }

        // Each flatMap feeds the offset emitted by the previous step into the next state, so the
        // states apply strictly in list order.
        for (ExtraUserOptions.OffsetConvertState offsetConvertState : newOffsetConvertStatesCopy) {
            observable = observable.flatMap(new Func1<String, Observable<String>>() {
                @Override
                public Observable<String> call(String lastOffset) {
                    return getOnceOptimizedOffsetObservableForOffsetConvertState(offsetConvertState,
                            imagePath, lastOffset);
                }
            });
        }
        return observable;
    }

    /**
     * Applies one state to the given offset and emits the new offset string. The lens version
     * comes from lens 0 of the parsed offset.
     */
    private Observable<String> getOnceOptimizedOffsetObservableForOffsetConvertState(ExtraUserOptions.OffsetConvertState offsetConvertState,
                                                                                     final String imagePath,
                                                                                     final String curOffset) {
        // 1. 获取当前workLensType
        FishEyeMode curMode = FishEyeMode.parseOffset(curOffset);
        IFishEyeLens curLens = curMode.getLens(0);

        FishEyeMode originalFishEyeMode = FishEyeMode.parseOffset(getConvertedOriginalOffset());
        IFishEyeLens originalLens = originalFishEyeMode.getLens(0);

        //选择OffSetConvertState
        switch (offsetConvertState) {
            //  StitchOptimization: 则计算一次当前流offset
            case StitchOptimization:
                // An auto stitch is computed on the image itself, using the lens type and offset
                // version of the current offset.
                return getImageOptimizedOffsetObservable(imagePath, curOffset,
                        getLensTypeForVersion(curLens.getLenVersion()), curLens.getOffsetVersion());
            //  转换为潜水(空气)镜片offset
            case DivingAir:
                return getOffsetConvertObservable(curOffset,
                        getLensTypeForVersion(curLens.getLenVersion()), LENSTYPE.ONEXDIVING_AIR);
            //  转换为防水镜片offset
            case WaterProof:
                return getOffsetConvertObservable(curOffset,
                        getLensTypeForVersion(curLens.getLenVersion()), LENSTYPE.ONEXWATERPROOF);
            case DivingWater:
                // The conversions only change the offset when the current lens type is ONEX; see
                // getOffsetConvertObservable.
                return getOffsetConvertObservable(curOffset,
                        getLensTypeForVersion(curLens.getLenVersion()), LENSTYPE.ONEXDIVING_WATER);
        }
        // States with no case here emit the offset unchanged, so the chain keeps going.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                subscriber.onNext(curOffset);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Blends one image into outputPath with the shared worker, then rewrites the output's
     * metadata. The cancel flag is checked both before and after the blend, and a cancelled run
     * deletes its partial output and emits nothing.
     */
    private Observable<String> getSeamlessObservable(final String imagePath, final String outputPath,
                                                     final boolean setImage, final SeamlessWorker seamlessWorker) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                File outputFile = new File(outputPath);
                // Metadata is read from the work's parse URL, not from imagePath, so every bracket
                // output gets the main image's metadata.
                ARObject arObject = ARObject.create(mWork.getUrlForParse());
                sLogger.d("start build seamless, imagePath: " + imagePath + ", outputPath: " + outputPath);
                if (mCurOptimizedBundle != null && !mCurOptimizedBundle.isCancel) {
                    int ret;
                    if (setImage) {
                        ret = seamlessWorker.blendImage(imagePath, outputPath, mWork.getWidth(), mWork.getHeight());
                    } else {
                        ret = seamlessWorker.blendImageWithNotSetImage(imagePath, outputPath, mWork.getWidth(), mWork.getHeight());
                    }
                    if (mCurOptimizedBundle != null && !mCurOptimizedBundle.isCancel) {
                        // A negative return means the blend failed; the partial file is removed so
                        // that a later cache check does not mistake it for a finished result.
                        if (ret < 0) {
                            if (outputFile.exists()) {
                                outputFile.delete();
                            }
                            subscriber.onError(new ErrorCodeException(DemoConstants.ErrorCode.PLAYER_OPEN_SEAMLESS_PHOTO_FAIL_FOR_CREATE_SEAMLESS_FAIL,
                                    "open seamless for photo, but create seamless fail"));
                            return;
                        }
                        // Copies the metadata through a fresh object with both offsets cleared and
                        // the state list emptied, so the blended file carries no offset data. It
                        // is written as FORMAT_ONE to outputPath.
                        ExtraMetadata extraMetadata = ARObject.bundleToExtraMetadata(arObject);
                        ARObject arObjectTmp = ARObject.create(null);
                        ARObject.readFromExtraMetadata(extraMetadata, arObjectTmp);
                        arObjectTmp.setMediaOffset(null);
                        arObjectTmp.setOriginalOffset(null);
                        arObjectTmp.setOffsetConvertStates(new ArrayList<ExtraUserOptions.OffsetConvertState>());
                        ExtraMetadata extraMetadataTmp = ARObject.bundleToExtraMetadata(arObjectTmp);
                        byte[] data = ExtraMetadata.ADAPTER.encode(extraMetadataTmp);
                        ARObject.write(outputPath, data, null, null, ARObject.FORMAT_ONE);

                        sLogger.d("seamless success, imagePath: " + imagePath + ", outputPath: " + outputPath);
                        subscriber.onNext(outputPath);
                        subscriber.onCompleted();
                        return;
                    } else {
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        onCancelFinish();
                    }
                } else {
                    onCancelFinish();
                }
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * Maps a lens pair to a convert type for Offset.convertOffset. Only ONEX as the source lens
     * has entries; for example ONEXWATERPROOF to ONEXDIVING_AIR stays at -1, and the old offset is
     * emitted unchanged.
     */
    private Observable<String> getOffsetConvertObservable(final String oldOffset, LENSTYPE oldLensType, LENSTYPE newLensType) {
        int convertType = -1;
        if (oldLensType == LENSTYPE.ONEX) {
            if (newLensType == LENSTYPE.ONEXWATERPROOF) {
                convertType = 5;
            } else if (newLensType == LENSTYPE.ONEXDIVING_AIR) {
                convertType = 7;
            } else if (newLensType == LENSTYPE.ONEXDIVING_WATER) {
                convertType = 6;
            }
        }
        if (convertType > -1) {
            final int finalConvertType = convertType;
            return Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    sLogger.d("start convert, convertType: " + finalConvertType + ", oldOffset: " + oldOffset);
                    String newOffset = Offset.convertOffset(finalConvertType, oldOffset);
                    sLogger.d("convert success, newOffset: " + newOffset);
                    subscriber.onNext(newOffset);
                    subscriber.onCompleted();
                }
            });
        } else {
            return Observable.just(oldOffset);
        }
    }

    /**
     * Exports one unstitched frame of the video, with no gyro, to the work's offset-optimized
     * path. It emits that path on completion, and a cancel emits nothing.
     */
    private Observable<String> getVideoIFrameObservable() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                sLogger.d("start get video iFrame");
                Random random = new Random();
                final String imagePath = One2PathUtils.getOffsetOptimizedPath(mWork.getName());
                ExportParams exportParams = new ExportParams();
                exportParams.mWidth = mWork.getWidth();
                exportParams.mHeight = mWork.getHeight();
                exportParams.mTargetPath = imagePath;
                exportParams.mIsNeedGyro = false;
                exportParams.mIsNeedStitch = false;
                exportParams.mOriginDuration = mWork.getDurationInMs();
                // nextFloat lies in [0, 1), so the seek lands in [0.3, 0.7) of the clip; for
                // example 0.5 gives 0.5 times 0.4 plus 0.3, which is 0.5.
                exportParams.mSeekPosition = random.nextFloat() * 0.4f + 0.3f;
                exportParams.mSourcePath = mWork.getUrls();
                exportParams.mImageModeType = 0;
                exportParams.mExportType = ExportParams.ExportType.VIDEO_THUMB;
                One2ExportManager.getInstance(mContext).startExport(DemoConstants.getEventId(), exportParams,
                        new One2ExportManager.ExportListener() {
                            @Override
                            public void onComplete(int exportEventId, String targetPath) {
                                sLogger.d("get video iFrame success");
                                subscriber.onNext(imagePath);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onCancel(int exportEventId) {

                            }

                            @Override
                            public void onError(int exportEventId, int errorCode) {
                                subscriber.onError(new ErrorCodeException(DemoConstants.ErrorCode.PLAYER_VIDEO_GET_IFRAME_FAIL, "get iFrame error"));
                            }

                            @Override
                            public void onProgress(int exportEventId, int progress) {

                            }

                            @Override
                            public void onFileSizeChanged(int exportEventId, String path, long fileSize) {

                            }
                        }
                );
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation());
    }

    /**
     * Runs the auto stitcher on one image from the given offset and emits the computed offset. If
     * the bundle is cancelled or gone, either before starting or when the callback arrives,
     * nothing is emitted.
     */
    private Observable<String> getImageOptimizedOffsetObservable(final String imagePath,
                                                                 final String curOffset, final LENSTYPE lensType, final int offsetVersion) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                if (mCurOptimizedBundle != null && !mCurOptimizedBundle.isCancel) {
                    // The stitcher is kept on the bundle while it is set up and started.
                    mCurOptimizedBundle.autoStitcher = new AutoStitcher.Builder()
                            .setOffset(curOffset)
                            .setVersion(offsetVersion)
                            .setLensType(lensType)
                            .addImage(imagePath)
                            .build();
                    sLogger.d("start offset optimized, imagePath: " + imagePath +
                            ", curOffset: " + curOffset +
                            ", lensType: " + lensType +
                            ", offsetVersion: " + offsetVersion);
                    mCurOptimizedBundle.autoStitcher.start(mContext, new AutoStitcher.Callback() {
                        @Override
                        public void onError(String errMsg) {
                            sLogger.e("get optimized offset for image, but calculate offset fail: " + errMsg);
                            if (mCurOptimizedBundle != null && !mCurOptimizedBundle.isCancel) {
                                subscriber.onError(new ErrorCodeException(DemoConstants.ErrorCode.PLAYER_GET_OPTIMIZED_OFFSET_FOR_PHOTO_FAIL_FOR_CALCULATE_OFFSET_FAIL, errMsg));
                            } else {
                                onCancelFinish();
                            }
                        }

                        @Override
                        public void onResult(String newOffset, double matcherTime, float score) {
                            sLogger.d("get optimized offset for image, new offset: " + newOffset + ", matcherTime: " + matcherTime + ", score:" + score);
                            if (mCurOptimizedBundle != null && !mCurOptimizedBundle.isCancel) {
                                subscriber.onNext(newOffset);
                                subscriber.onCompleted();
                            } else {
                                onCancelFinish();
                            }
                        }
                    });
                    // The bundle's reference is dropped as soon as start returns; the callbacks
                    // use the captured subscriber and fields, not this reference.
                    mCurOptimizedBundle.autoStitcher = null;
                } else {
                    onCancelFinish();
                }
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * Merges three images into outputFilePath and emits that path. Any existing file there is
     * deleted first, and imagePaths must hold at least three entries. Metadata is only written
     * when isPano is false, and doOptimized always passes true.
     */
    private Observable<String> getOpenHDRObservable(final String[] imagePaths, final String outputFilePath, final String offset,
                                                    final ArrayList<ExtraUserOptions.OffsetConvertState> offsetConvertStates,
                                                    final boolean isPano) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                sLogger.d("start hdr, imagePaths: " + Arrays.toString(imagePaths) + ", isPano: " + isPano);
                int errorCode = 0;
                File outputFile = new File(outputFilePath);
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                if (mCurOptimizedBundle != null && !mCurOptimizedBundle.isCancel) {
                    mCurOptimizedBundle.hdr = new Hdr();
                    boolean success = mCurOptimizedBundle.hdr.doHdr(imagePaths[0], imagePaths[1], imagePaths[2], outputFilePath, isPano);
                    if (mCurOptimizedBundle != null && !mCurOptimizedBundle.isCancel) {
                        if (success) {
                            if (!isPano) {
                                // For a non-panorama result, the metadata gets the computed
                                // offset, the work's original offset and the applied states, and
                                // is written as FORMAT_ONE.
                                ARObject arObjectTmp = ARObject.create(null);
                                arObjectTmp.setMediaOffset(offset);
                                arObjectTmp.setOriginalOffset(ARObject.create(mWork.getUrlForParse()).getOriginalOffset());
                                arObjectTmp.setOffsetConvertStates(offsetConvertStates);
                                ExtraMetadata extraMetadataTmp = ARObject.bundleToExtraMetadata(arObjectTmp);
                                byte[] data = ExtraMetadata.ADAPTER.encode(extraMetadataTmp);
                                ARObject.write(outputFilePath, data, null, null, ARObject.FORMAT_ONE);
                            }
                        } else {
                            errorCode = DemoConstants.ErrorCode.PLAYER_OPEN_HDR_PHOTO_FAIL_FOR_CREATE_HDR_FAIL;
                            subscriber.onError(new ErrorCodeException(errorCode, "open hdr fail for create hdr file fail"));
                        }
                        // errorCode stays 0 only on success, so onNext follows only when onError
                        // was not sent.
                        if (errorCode == 0) {
                            sLogger.d("hdr success, outputFilePath: " + outputFilePath);
                            subscriber.onNext(outputFilePath);
                            subscriber.onCompleted();
                        }
                    } else {
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        onCancelFinish();
                        return;
                    }
                } else {
                    onCancelFinish();
                }
            }
        }).doOnNext(new Action1<String>() {
            @Override
            public void call(String string) {
                // The Hdr object is dropped from the bundle once a path is emitted; on error it
                // stays on the bundle until the bundle itself is cleared.
                mCurOptimizedBundle.hdr = null;
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * Merges the first three paths in memory with no cancel check or output file, and emits
     * whatever HdrResult the merge returns.
     */
    private Observable<HdrResult> getOpenHDRRGBObservable(final String[] imagePaths) {
        return Observable.create(new Observable.OnSubscribe<HdrResult>() {
            @Override
            public void call(Subscriber<? super HdrResult> subscriber) {
                sLogger.d("start hdr, imagePaths: " + Arrays.toString(imagePaths));
                mCurOptimizedBundle.hdr = new Hdr();
                HdrResult hdrResult = mCurOptimizedBundle.hdr.doHdr(imagePaths[0], imagePaths[1], imagePaths[2]);
                subscriber.onNext(hdrResult);
                subscriber.onCompleted();
            }
        }).doOnNext(new Action1<HdrResult>() {
            @Override
            public void call(HdrResult hdrResult) {
                mCurOptimizedBundle.hdr = null;
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * Exports one raw photo as a stitched panorama jpg at the given size. Fov and distance are -1
     * and there is no watermark, and the target path from the completion callback is emitted.
     */
    private Observable<String> getInsp2JpgObservable(final String insvPath, final String outputPath, final String offset,
                                                     final int width, final int height) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {

                ExportParams exportParams = new ExportParams();
                exportParams.mSourcePath = new String[]{insvPath};
                exportParams.mTargetPath = outputPath;
                exportParams.mWidth = width;
                exportParams.mHeight = height;
                exportParams.mFov = -1;
                exportParams.mDistance = -1;
                exportParams.mQuality = 100;
                exportParams.mExportType = ExportParams.ExportType.PANO_PHOTO;
                exportParams.mModel = "OneAndroid.Panorama.Photo";
                exportParams.mImageModeType = ARComposerConfig.TYPE_THUMBNAIL_STITCH;
                exportParams.mNeedPanoInfo = true;
                exportParams.mNeedWatermark = false;

                // The id is made once per request so that the listener below can ignore callbacks
                // meant for other exports.
                final int eventId = DemoConstants.getEventId();
                sLogger.d("start insp to jpg: inspPath = [" + insvPath + "], outputPath = [" + outputPath + "]");
                One2ExportManager.getInstance(mContext).startExport(eventId, exportParams, new One2ExportManager.ExportListener() {
                    @Override
                    public void onComplete(int exportEventId, String targetPath) {
                        // Only callbacks with this request's id are acted on; cancel and error
                        // both become the same stitch failure code.
                        if (eventId == exportEventId) {
                            subscriber.onNext(targetPath);
                            subscriber.onCompleted();
                            sLogger.d("insp to jpg complete");
                        }
                    }

                    @Override
                    public void onCancel(int exportEventId) {
                        if (eventId == exportEventId) {
                            subscriber.onError(new ErrorCodeException(DemoConstants.ErrorCode.PLAYER_OPEN_HDR_STITCH_INSP_TO_JPG_FAIL, "hdr insp to jpg export cancel"));
                        }
                    }

                    @Override
                    public void onError(int exportEventId, int errorCode) {
                        if (eventId == exportEventId) {
                            subscriber.onError(new ErrorCodeException(DemoConstants.ErrorCode.PLAYER_OPEN_HDR_STITCH_INSP_TO_JPG_FAIL, "hdr insp to jpg export error"));
                        }
                    }

                    @Override
                    public void onProgress(int exportEventId, int progress) {

                    }

                    @Override
                    public void onFileSizeChanged(int exportEventId, String path, long fileSize) {

                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation());
    }


    /**
     * Emits the same work once its extra data has loaded; a nonzero loader code becomes an
     * ErrorCodeException carrying that same code.
     */
    private Observable<IWork> getParseWorkObservable(final IWork work) {
        return Observable.create(new Observable.OnSubscribe<IWork>() {
            @Override
            public void call(final Subscriber<? super IWork> subscriber) {
                sLogger.d("start parse work info");
                // Loading starts on the main thread because of subscribeOn below, and its result
                // is observed on the computation scheduler.
                work.loadExtraData((errorCode, data) -> {
                    if (errorCode == 0) {
                        sLogger.d("parse work info success");
                        subscriber.onNext(work);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new ErrorCodeException(errorCode, "work load extra data fail"));
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation());
    }

    /**
     * Picks the offset to start conversions from. A work that has not been optimized returns its
     * plain offset. An optimized one returns its converted original offset, falling back to the
     * plain offset when that is null or empty.
     */
    private String getConvertedOriginalOffset() {
        if (!isOffsetOptimized(mWork)) {
            return mWork.getOffset();
        } else {
            String originalOffset = mWork.getConvertedOriginalOffset();
            if (originalOffset == null || originalOffset.isEmpty()) {
                return mWork.getOffset();
            } else {
                return originalOffset;
            }
        }
    }

    /**
     * An offset counts as optimized only when both values exist, the media offset is not empty,
     * and it differs from the original. For example equal strings, or a null original, give false.
     */
    private boolean isOffsetOptimized(IWork work) {
        String offset = work.getMediaOffset();
        String originalOffset = work.getOriginalOffset();
        if (originalOffset == null || offset == null || offset.isEmpty() || offset.equals(originalOffset)) {
            return false;
        }
        return true;
    }

    /**
     * Finds the lens type whose type number equals the version; an unknown version, for example
     * one no entry matches, falls back to ONEX.
     */
    private LENSTYPE getLensTypeForVersion(int version) {
        for (LENSTYPE lenstype : LENSTYPE.values()) {
            if (lenstype.getType() == version) {
                return lenstype;
            }
        }
        return LENSTYPE.ONEX;
    }

    enum OperationType {
        OPEN_SEAMLESS, CLOSE_SEAMLESS, OPEN_VIDEO_OFFSET_OPTIMIZE, CLOSE_VIDEO_OFFSET_OPTIMIZE,
        OPEN_HDR, CLOSE_HDR, OPEN_SHELL_STITCH, CLOSE_SHELL_STITCH
    }

    /**
     * Carries an error code to the subscribers, which send it to onHDRResult in place of the
     * unknown optimized error.
     */
    class ErrorCodeException extends Exception {
        private int mErrorCode;

        ErrorCodeException(int errorCode, String errorMessage) {
            super(errorMessage);
            mErrorCode = errorCode;
        }
    }

    /**
     * Reads the run's fields into locals and clears them all before calling back, so a callback
     * that starts a new run does not have its fields wiped here.
     */
    private void onHDRResult(int errorCode) {
        int settingFlag = mSettingFlag;
        OptimizedBundle optimizedBundle = mCurOptimizedBundle;
        IGenerateResult HDRRGBResult = mHDRRGBResult;
        mContext = null;
        mWork = null;
        mSettingFlag = 0;
        mCurOptimizedBundle = null;
        mHDRRGBResult = null;
        HdrResult hdrResult = null;
        // An HdrResult is only passed on for an RGB run; file-based runs and failed runs report
        // null or a code.
        if ((settingFlag & FLAG_SETTING_PHOTO_HDR) != 0) {
            if ((settingFlag & FLAG_SETTING_PHOTO_HDR_RGB) != 0 && optimizedBundle != null) {
                hdrResult = optimizedBundle.mNewHdrResult;
            }
        }
        if (HDRRGBResult != null) {
            if (errorCode == 0) {
                HDRRGBResult.onSuccess(hdrResult);
            } else {
                HDRRGBResult.onFail(errorCode);
            }
        }
    }

    /**
     * Builds params the same way as the thumbnail builder, but always from the play URLs, with the
     * stitched mode for photos and mode 4 for video, and leaves fov and distance unset. The work
     * must have at least one play URL.
     */
    public void export(Context context, IWork work, String targetPath, int width, int height,
                       IOperationResult operationResult) {
        String[] sourcePath = work.getUrlsForPlay();
        ExportParams exportParams = new ExportParams();
        exportParams.mSourcePath = sourcePath;
        if (!StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "insv") &&
                !StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "mp4")) {
            exportParams.mExportType = ExportParams.ExportType.PANO_PHOTO;
            exportParams.mImageModeType = ARComposerConfig.TYPE_THUMBNAIL_STITCH;

        } else {
            exportParams.mExportType = ExportParams.ExportType.VIDEO_THUMB;
            exportParams.mImageModeType = 4;
        }
        exportParams.mSourceHeight = work.getHeight();
        exportParams.mSourceWidth = work.getWidth();
        exportParams.mTargetPath = targetPath;
        exportParams.mHeight = height;
        exportParams.mWidth = width;
        if (work.isPhoto()) {
            exportParams.mPostMatrix = work.isGyroAutoEnabled() ? work.getGyroAutoMatrix() : new Matrix4();
        } else {
            if (StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "jpg") ||
                    StringUtils.endsWithIgnoreCase(exportParams.mSourcePath[0], "jpeg")) {
                exportParams.mPostMatrix = work.isAntiShakeEnabled() ? work.getGyroAutoMatrix() : new Matrix4();
            } else {
                exportParams.mPostMatrix = new Matrix4();
            }
        }
        exportParams.mPreMatrix = work.getEulerMatrix();
        if (work.useCustomizedRollingShutterParams()) {
            exportParams.mBiasTimeMs = (int) work.getGyroTimestamp();
            exportParams.mSweepTimeMs = (float) work.getRollingShutterTime();
        }
        exportParams.mQuality = 100;
        exportParams.mSeekPosition = 0.5f;
        exportParams.mOriginDuration = work.getDurationInMs();

        // Progress and file size callbacks are ignored; only completion, cancel and error reach
        // operationResult, which may be null.
        One2ExportManager.getInstance(context).startExport(DemoConstants.getEventId(), exportParams,
                new One2ExportManager.ExportListener() {
                    @Override
                    public void onComplete(int exportEventId, String targetPath) {
                        if (operationResult != null) {
                            operationResult.onSuccess();
                        }
                    }

                    @Override
                    public void onCancel(int exportEventId) {
                        if (operationResult != null) {
                            operationResult.onFail(DemoConstants.ErrorCode.EXPORT_CANCEL);
                        }
                    }

                    @Override
                    public void onError(int exportEventId, int errorCode) {
                        if (operationResult != null) {
                            operationResult.onFail(errorCode);
                        }
                    }

                    @Override
                    public void onProgress(int exportEventId, int progress) {

                    }

                    @Override
                    public void onFileSizeChanged(int exportEventId, String path, long fileSize) {

                    }
                }
        );
    }

    /**
     * Passes straight through to the offset library, with the widths and heights arrays handed
     * over as given.
     */
    public Offset.OffsetLenParam[] getOffsetLenParam(String offsetStr, int[] arrayWidths, int[] arrayHeights) {
        return Offset.getOffsetLenParam(offsetStr, arrayWidths, arrayHeights);
    }

    /**
     * NONE adds nothing to the mask, HDR requests a merged file, and HDR_RGB requests an in-memory
     * HdrResult.
     */
    public enum HDRType {
        NONE, HDR, HDR_RGB
    }

    /**
     * Chooses the connect method for the camera: USB uses the adapter and AP uses the Wi-Fi access
     * point.
     */
    public enum ConnectBy {
        USB, AP
    }

    /**
     * Only affects photo thumbnails; video sources ignore it.
     */
    public enum ThumbnailMode {
        PANORAMA, FISHEYE
    }


    /**
     * Per-run scratch data passed down the Rx chain. Each step fills the fields the next one
     * reads, for example finalOffset before seamless and imagePathsForHDR before the merge.
     */
    class OptimizedBundle {
        private String imagePathForOptimizedOffset;
        private String finalOffset;
        private String newSeamlessUrl;
        /**
         * URLs in use before the run, compared in onNext with the new ones to decide which files
         * to move.
         */
        private String oldSeamlessUsingUrl;

        /**
         * Path of the temporary video frame, deleted at the end of a video run whether it succeeds
         * or fails.
         */
        private String videoIFrame;

        private Hdr hdr;
        private String newHdrUrl;
        private String oldHdrUsingUrl;
        private HdrResult mNewHdrResult;

        private AutoStitcher autoStitcher;
        private SeamlessWorker seamlessWorker;

        /**
         * Inputs for the seamless step and the HDR step; the HDR list stays null until a seamless
         * or stitch step fills it.
         */
        private String[] imagesPathForSeamless;
        private String[] imagePathsForHDR;

        /**
         * Read before and after the long steps; when true, those steps delete partial output and
         * emit nothing.
         */
        boolean isCancel;

        private OptimizedBundle() {
        }
    }

    /**
     * Result of a thumbnail or export call; onFail gets either the manager's code or one of the
     * fixed cancel codes.
     */
    public interface IOperationResult {
        void onSuccess();

        void onFail(int errorCode);
    }

    /**
     * Result of generate, always called on the main thread; onSuccess gets an HdrResult only for
     * HDR_RGB runs and null otherwise.
     */
    public interface IGenerateResult {
        void onSuccess(HdrResult hdrResult);

        void onFail(int errorCode);
    }
}
