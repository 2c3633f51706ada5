/*
 * Models one captured photo or video, backed by one or more file paths and an ARObject that holds
 * its parsed metadata and user render options. Most getters and setters read or write that
 * ARObject directly, with setters returning this for chaining, while width, height, bitrate and
 * duration are cached in fields that sourceParse fills. Extra data loading runs on an RxJava io
 * scheduler: loadMetadataRetriever parses the source, then for paths ending in "insp" chains a
 * gyro load that computes and caches the auto-gyro matrix, and finally reports the encoded
 * metadata to the listener. hasExtraData becomes true only after the source parse has finished.
 * Subclasses supply the paths, the media kind and the actual load and save steps.
 */
package insta360.melsatra.com.sdk.support.work;

import android.location.Location;
import android.text.TextUtils;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.Euler;
import com.melsatra.extradata.Gps;
import com.melsatra.extradata.Gyro;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.VideoSource;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.gyro.BiImageGyroController;
import com.melsatra.insta360.sdk.render.controller.gyro.CImageGyroController;

import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.utils.DemoConstants;
import insta360.melsatra.com.sdk.support.utils.Logger;
import insta360.melsatra.com.sdk.support.utils.One2PathUtils;
import insta360.melsatra.com.sdk.support.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okio.ByteString;

import org.rajawali3d.math.Matrix4;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public abstract class Work implements Serializable, Comparable {

    private static final Logger sLogger = Logger.getLogger(Work.class);
    private static final boolean DEBUG = false;

    /**
     * File paths of this work; their count drives isDualStream (two for a video) and isHDR
     * (three).
     */
    String[] mUrls;

    ARObject mARObject;

    long mLoadExtraMetaDataStartTime;

    long mCreationTime = 0;

    long mDurationInMs = 0;
    int mBitrate = 0;
    /**
     * Width of a single stream; getWidth doubles it for dual-stream videos.
     */
    int mWidth = 0;
    int mHeight = 0;

    /**
     * Set only at the end of sourceParse, so hasExtraData and getExtraData stay false/null until
     * width, height, bitrate and duration are written.
     */
    boolean mIsSourceParseFinish;

    /**
     * getUrlForParse is a subclass override called during construction, before any subclass
     * constructor body runs, so it has to work from mUrls alone.
     */
    Work(String[] urls) {
        mUrls = urls;
        mARObject = ARObject.create(getUrlForParse());
        mIsSourceParseFinish = false;
    }

    /**
     * Wraps the single path in a one-element array, so isDualStream and isHDR are false for such
     * works.
     */
    Work(String url) {
        this(new String[]{url});
    }

    /**
     * Orders works by creation time ascending; anything that is not a Work compares as -1, i.e.
     * sorts before this one.
     */
    @Override
    public int compareTo(Object w) {
        if (!(w instanceof Work)) {
            return -1;
        }

        return Long.compare(getCreationTime(), ((Work) w).getCreationTime());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + Arrays.toString(getUrls());
    }

    boolean mIsLoadingExtraData = false;

    public boolean isLoadingExtraData() {
        return mIsLoadingExtraData;
    }

    public abstract void loadExtraData(final IWork.ILoadExtraDataListener listener);

    public boolean hasExtraData() {
        return mARObject.hasExtraMetaData() && mIsSourceParseFinish;
    }

    /**
     * Serializes the ARObject into ExtraMetadata protobuf bytes through the Wire ADAPTER, or
     * returns null while metadata is missing or the source parse is still pending.
     */
    public byte[] getExtraData() {
        return hasExtraData() ? ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject)) : null;
    }

    /**
     * Each listener call happens on the thread that delivers the result; there is no observeOn, so
     * after the source parse that is an io scheduler thread.
     */
    void loadMetadataRetriever(final IWork.ILoadExtraDataListener listener) {
        sLogger.d("loadMetadataRetriever");

        Observable.create(new WorkSourceParseObservable())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Integer>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the listener still gets whatever metadata the ARObject holds,
                        // together with the parse error code instead of 0.
                        mIsLoadingExtraData = false;
                        printLoadExtraMetaDataLog("error parse source");
                        if (listener != null) {
                            listener.onExtraDataLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_EXTRA_DATA_ERROR, ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject)));
                        }
                    }

                    @Override
                    public void onNext(Integer integer) {
                        // .insp photos also need the gyro-based auto matrix before finishing
                        if (StringUtils.endsWithIgnoreCase(getUrlForParse(), "insp")) {
                            loadImageGyroAutoMatrix(listener);
                        } else {
                            mIsLoadingExtraData = false;
                            printLoadExtraMetaDataLog("success");
                            if (listener != null) {
                                listener.onExtraDataLoadFinish(0, ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject)));
                            }
                        }
                    }
                });
    }

    /**
     * Second stage for "insp" paths: loads the raw gyro bytes, turns them into a rotation matrix
     * and caches it before reporting success with code 0.
     */
    private void loadImageGyroAutoMatrix(final IWork.ILoadExtraDataListener listener) {
        sLogger.d("loadImageGyroAutoMatrix");

        Observable.create(new WorkParseGyroDataObservable())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<byte[]>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mIsLoadingExtraData = false;
                        printLoadExtraMetaDataLog("error parse image auto matrix");
                        if (listener != null) {
                            listener.onExtraDataLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_EXTRA_DATA_ERROR, ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject)));
                        }
                    }

                    @Override
                    public void onNext(byte[] gyroBytes) {
                        // The controller is built from the gyro bytes plus the first-frame
                        // timestamp and gyro data type from the metadata; its quaternion becomes
                        // the cached matrix, so a later getGyroAutoMatrix returns it instead of
                        // computing one.
                        setGyroAutoMatrix(new BiImageGyroController(getUrlForParse(),
                                ByteString.of(gyroBytes, 0, gyroBytes.length),
                                mARObject.getFirstFrameTimestamp(), mARObject.getVideoGyroDataType()).getGyroQuaternion().toRotationMatrix());
                        mIsLoadingExtraData = false;
                        printLoadExtraMetaDataLog("success");
                        if (listener != null) {
                            listener.onExtraDataLoadFinish(0, ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject)));
                        }
                    }

                });
    }

    /**
     * Runs the blocking source parse and then emits a single 0 as the signal that it finished.
     */
    class WorkSourceParseObservable implements Observable.OnSubscribe<Integer> {
        @Override
        public void call(Subscriber<? super Integer> subscriber) {
            sourceParse();
            subscriber.onNext(0);
        }
    }

    /**
     * Bridges the callback-style loadGyro into an Observable: error code 0 emits the bytes, any
     * other code becomes onError with the code in the message.
     */
    class WorkParseGyroDataObservable implements Observable.OnSubscribe<byte[]> {
        @Override
        public void call(final Subscriber<? super byte[]> subscriber) {
            loadGyro(new IWork.ILoadGyroListener() {
                @Override
                public void onGyroLoadFinish(int errorCode, byte[] result) {
                    if (errorCode == 0) {
                        subscriber.onNext(result);
                    } else {
                        subscriber.onError(new Exception("loadGyro error while load extraData . errorCode:" + errorCode));
                    }
                }
            });
        }
    }

    /**
     * Fills bitrate and duration only for a video whose source could be created; photos and
     * missing sources get 0 for both.
     */
    private void sourceParse() {
        ISource source = SourceFactory.create(getUrlForParse());
        if (isVideo()) {
            VideoSource videoSource = (VideoSource) source;
            if (source != null) {
                mBitrate = videoSource.getBitrate();
                mDurationInMs = videoSource.getDuration();
            } else {
                mBitrate = 0;
                mDurationInMs = 0;
            }
        } else {
            mBitrate = 0;
            mDurationInMs = 0;
        }

        // Dimensions from metadata win when they form a two-element array with a positive entry;
        // each axis falls back on its own to the source size, or 0 without a source. Example:
        // metadata {0, 2880} takes the width from the source and uses 2880 as the height.
        int[] dimensions = mARObject.getDimension();
        if (dimensions == null || dimensions.length != 2 || dimensions[0] <= 0) {
            mWidth = source != null ? source.getWidth() : 0;
        } else {
            mWidth = dimensions[0];
        }

        if (dimensions == null || dimensions.length != 2 || dimensions[1] <= 0) {
            mHeight = source != null ? source.getHeight() : 0;
        } else {
            mHeight = dimensions[1];
        }

        // Must stay the last step so readers of mIsSourceParseFinish never see half-written
        // fields.
        mIsSourceParseFinish = true;
    }

    void printLoadExtraMetaDataLog(String result) {
    }

    boolean mIsLoadingThumbnail = false;

    public boolean isLoadingThumbnail() {
        return mIsLoadingThumbnail;
    }

    boolean mIsLoadingExtThumbnail = false;

    public boolean isLoadingExtThumbnail() {
        return mIsLoadingExtThumbnail;
    }

    boolean mIsLoadingExposureTime = false;

    public boolean isLoadingExposureTime() {
        return mIsLoadingExposureTime;
    }

    boolean mIsLoadingGyro = false;

    public boolean isLoadingGyro() {
        return mIsLoadingGyro;
    }

    /**
     * Concatenates the paths and every render-affecting option into one string, so works with
     * equal paths and equal settings give equal keys; the logo object is appended only while the
     * logo is on.
     */
    public String getIdenticalKey() {
        StringBuilder builder = new StringBuilder();
        builder.append(Arrays.toString(getUrls())).append(isLogoEnabled()).append(isLogoEnabled() ? (Object) DemoConstants.getLogo() : "")
                .append(isRemovePurpleBoundary()).append(getAntiShakeMode()).append(isEulerEnabled()).append(isGyroAutoEnabled()).append(isGyroAutoEnabled())
                .append(getOffset()).append(getOriginalOffset()).append(getHeight()).append(getWidth());
        return builder.toString();
    }

    public String[] getUrls() {
        return mUrls;
    }

    public abstract long getSize();

    public abstract long getCreationTime();

    public abstract String[] getUrlsForPlay();

    public int getSubMediaType() {
        return mARObject.getSubMediaType();
    }

    public int getFileGroupIndex() {
        return mARObject.getFileGroupIndex();
    }

    public String getFileGroupIdentify() {
        return mARObject.getFileGroupIdentify();
    }

    /**
     * A video made of exactly two files counts as dual stream.
     */
    public boolean isDualStream() {
        return isVideo() && (mUrls.length == 2);
    }

    /**
     * Needs both the HDR sub media type and exactly three files.
     */
    public boolean isHDR() {
        return (getSubMediaType() == ExtraMetadata.SubMediaType.PHOTO_HDR.getValue()) && (mUrls.length == 3);
    }

    public boolean isIntervalShooting() {
        return getSubMediaType() == ExtraMetadata.SubMediaType.PHOTO_INTERVALSHOOTING.getValue();
    }

    /**
     * Null-safe: a missing gamma mode counts as not log.
     */
    public boolean isLog() {
        String gammaMode = mARObject.getGammaMode();
        return gammaMode != null && gammaMode.equals("log");
    }

    /**
     * Frame rates are matched by range, not by exact value. The ranges share their bounds, so a
     * rate of exactly 55 makes both is50Fps and is60Fps return true.
     */
    public boolean is50Fps() {
        int fps = mARObject.getFrameRate();
        return fps >= 45 && fps <= 55;
    }

    public boolean is60Fps() {
        int fps = mARObject.getFrameRate();
        return fps >= 55 && fps <= 65;
    }

    public boolean is100Fps() {
        int fps = mARObject.getFrameRate();
        return fps >= 95 && fps <= 105;
    }

    public boolean is120Fps() {
        int fps = mARObject.getFrameRate();
        return fps >= 115 && fps <= 125;
    }

    public boolean isBulletTime() {
        return (getSubMediaType() == ExtraMetadata.SubMediaType.VIDEO_BULLETTIME.getValue());
    }

    public boolean isTimeLapse() {
        return (getSubMediaType() == ExtraMetadata.SubMediaType.VIDEO_TIMELAPSE.getValue());
    }

    /**
     * Always false for non-photos, whatever the metadata flag says; the setter likewise ignores
     * non-photos.
     */
    public boolean isGyroAutoEnabled() {
        return isPhoto() && mARObject.isGyroEnabled();
    }

    public Work setGyroAutoEnabled(boolean enabled) {
        if (isPhoto()) {
            mARObject.setGyroEnabled(enabled);
        }
        return this;
    }

    Matrix4 mGyroMatrix;

    /**
     * Computed lazily once and cached. Photos derive it from the file at the parse path, other
     * media from the gyro data stored in the metadata, read as the ONEX gyro type.
     */
    public Matrix4 getGyroAutoMatrix() {
        if (mGyroMatrix == null) {
            if (isPhoto()) {
                mGyroMatrix = new BiImageGyroController(getUrlForParse()).getGyroQuaternion().toRotationMatrix();
            } else {
                mGyroMatrix = new CImageGyroController(
                        mARObject.getGyro().getGyro(), Gyro.GyroType.ONEX).getGyroQuaternion().toRotationMatrix();
            }
        }
        return mGyroMatrix;
    }

    void setGyroAutoMatrix(Matrix4 mat) {
        mGyroMatrix = mat;
    }

    public Work setEuler(Euler euler) {
        mARObject.setEuler(euler);
        return this;
    }

    public Matrix4 getEulerMatrix() {
        return GestureController.getMatrixFromEuler(mARObject.getEuler());
    }

    public boolean isEulerEnabled() {
        return mARObject.isEulerEnabled();
    }

    /**
     * An explicit logo type decides directly; a null type means off. An unknown type falls back to
     * the trigger source, where only USB turns the logo on and a null source turns it off.
     */
    public boolean isLogoEnabled() {
        ExtraMetadata.ExtraUserOptions.LogoType type = getLogoType();

        if (type == null) {
            return false;
        }

        switch (type) {
            case NO_LOGO:
                return false;
            case INSTA_LOGO:
                return true;
            case UNKNOWN_LOGO_TYPE:
                if (getTriggerSource() == null) {
                    return false;
                }
                switch (getTriggerSource()) {
                    case USB:
                        return true;
                    case CameraButton:
                    case RemoteControl:
                    case Unknown:
                        return false;
                    default:
                        return false;
                }
        }

        return false;
    }

    /**
     * Enabling stores the logo type that isLogoEnabled treats as on; disabling stores NO_LOGO, so
     * the trigger-source fallback no longer applies after either call.
     */
    public Work setLogoEnabled(boolean enabled) {
        if (enabled) {
            mARObject.setLogoType(ExtraMetadata.ExtraUserOptions.LogoType.INSTA_LOGO.getValue());
        } else {
            mARObject.setLogoType(ExtraMetadata.ExtraUserOptions.LogoType.NO_LOGO.getValue());
        }
        return this;
    }

    private ExtraMetadata.ExtraUserOptions.LogoType getLogoType() {
        return ExtraMetadata.ExtraUserOptions.LogoType.fromValue(mARObject.getLogoType());
    }

    private ExtraMetadata.TriggerSource getTriggerSource() {
        return ExtraMetadata.TriggerSource.fromValue(mARObject.getTriggerSource());
    }

    /**
     * True only for videos; bullet-time videos count as enabled because their mode is BULLET_TIME
     * rather than NONE.
     */
    public boolean isAntiShakeEnabled() {
        return isVideo() && (getAntiShakeMode() != IWork.AntiShakeMode.NONE);
    }

    /**
     * Checks run in priority order: photos and non-panoramic media have no anti-shake and bullet
     * time overrides the stored gyro mode. Any gyro mode value outside the three known ones maps
     * to DEFAULT.
     */
    public IWork.AntiShakeMode getAntiShakeMode() {
        if (isPhoto()) return IWork.AntiShakeMode.NONE;
        if (isUnPanorama()) return IWork.AntiShakeMode.NONE;
        if (isBulletTime()) return IWork.AntiShakeMode.BULLET_TIME;

        switch (mARObject.getVideoGyroMode()) {
            case ARObject.CALIBRATE_MODE_NO:
                return IWork.AntiShakeMode.NONE;
            case ARObject.CALIBRATE_MODE_DEFAULT:
                return IWork.AntiShakeMode.DEFAULT;
            case ARObject.CALIBRATE_MODE_DIRECTIONAL:
                return IWork.AntiShakeMode.DIRECTIONAL;
            default:
                return IWork.AntiShakeMode.DEFAULT;
        }
    }

    /**
     * Ignored for non-videos. Only NONE, DEFAULT and DIRECTIONAL are written; any other value,
     * such as BULLET_TIME, leaves the stored mode untouched.
     */
    public Work setAntiShakeMode(IWork.AntiShakeMode antiShakeMode) {
        if (!isVideo()) {
            return this;
        }

        switch (antiShakeMode) {
            case NONE:
                mARObject.setVideoGyroMode(ARObject.CALIBRATE_MODE_NO);
                break;
            case DEFAULT:
                mARObject.setVideoGyroMode(ARObject.CALIBRATE_MODE_DEFAULT);
                break;
            case DIRECTIONAL:
                mARObject.setVideoGyroMode(ARObject.CALIBRATE_MODE_DIRECTIONAL);
                break;
        }

        return this;
    }

    public boolean hasAntiShakeData() {
        return mARObject.hasVideoGyroData();
    }

    public boolean isRemovePurpleBoundary() {
        return mARObject.isRmPurple();
    }

    public Work setRemovePurpleBoundary(boolean enabled) {
        mARObject.setRmPurple(enabled);
        return this;
    }

    public abstract String getName();

    protected abstract String getName(int creationTime);

    public abstract boolean isPhoto();

    public abstract boolean isVideo();

    public abstract boolean isRaw();

    public abstract boolean isUnPanorama();

    public int getBitrate() {
        return mBitrate;
    }

    public int getWidth() {
        if (isDualStream()) {
            return mWidth * 2;
        } else {
            return mWidth;
        }
    }

    public int getHeight() {
        return mHeight;
    }

    public long getDurationInMs() {
        return mDurationInMs;
    }

    /**
     * Reads the creation time from the file name: the last path segment, cut at its first dot and
     * split on underscores, must give exactly five fields. Field 1 is read as yyyyMMdd, field 2 as
     * HHmmss and field 3 as milliseconds, in the device's default time zone. Any other shape, or
     * any parse failure, returns 0.
     */
    long parseFileNameForCreationTime(String url) {
        long creationTime = 0;
        try {
            String[] urlSplits = url.split("/");
            if (urlSplits.length != 0) {
                String[] idName = urlSplits[urlSplits.length - 1].split("\\.");
                if (idName.length != 0) {
                    String[] timeSplits = idName[0].split("_");
                    if (timeSplits.length == 5) {
                        Calendar calendar = Calendar.getInstance();
                        String dateStr = timeSplits[1];
                        String timeStr = timeSplits[2];
                        // The month is reduced by one because Calendar months are zero-based.
                        calendar.set(Integer.valueOf(dateStr.substring(0, 4)),
                                Integer.valueOf(dateStr.substring(4, 6)) - 1, Integer.valueOf(dateStr.substring(6, 8)),
                                Integer.valueOf(timeStr.substring(0, 2)), Integer.valueOf(timeStr.substring(2, 4)), Integer.valueOf(timeStr.substring(4, 6)));
                        calendar.set(Calendar.MILLISECOND, Integer.valueOf(timeSplits[3]));
                        creationTime += calendar.getTimeInMillis();
                    }
                }
            }
        } catch (Exception e) {
            sLogger.w("parse file name for creation time error, file name is: " + url);
        }
        return creationTime;
    }

    public String getSerial() {
        return mARObject.getSerialNumber();
    }

    public Work setSerial(String serial) {
        mARObject.setSerialNumber(serial);
        return this;
    }

    public Gps getGps() {
        return mARObject.getGps();
    }

    /**
     * A null location still replaces any stored GPS with an empty Gps object.
     */
    public Work setGps(Location location) {
        Gps gps = new Gps();
        if (location != null) {
            gps.setAltitude(location.getAltitude());
            gps.setLatitude(location.getLatitude());
            gps.setLongitude(location.getLongitude());
        }
        mARObject.setGps(gps);
        return this;
    }

    /**
     * Both a null and an empty offset count as no offset.
     */
    public boolean hasOffset() {
        return !TextUtils.isEmpty(getOffset());
    }

    public String getOffset() {
        return mARObject.getOffset();
    }

    public String getConvertedOriginalOffset() {
        return mARObject.getConvertedOriginalOffset();
    }

    public String getMediaOffset() {
        return mARObject.getMediaOffset();
    }

    public Work setMediaOffset(String mediaOffset) {
        mARObject.setMediaOffset(mediaOffset);
        return this;
    }

    public String getOriginalOffset() {
        return mARObject.getOriginalOffset();
    }

    public Work setOriginalOffset(String originalOffset) {
        mARObject.setOriginalOffset(originalOffset);
        return this;
    }

    public ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> getOffsetConvertStates() {
        return mARObject.getOffsetConvertStates();
    }

    public Work setOffsetConvertStates(List<ExtraMetadata.ExtraUserOptions.OffsetConvertState> offsetConvertStates) {
        mARObject.setOffsetConvertStates(offsetConvertStates);
        return this;
    }

    public String getCameraType() {
        return mARObject.getCameraType();
    }

    public Work setCameraType(String cameraType) {
        mARObject.setCameraType(cameraType);
        return this;
    }

    public Work setIP(String ip) {
        mARObject.setIp(ip);
        return this;
    }

    /**
     * Keeps the local field and the metadata copy in step, so the value that compareTo sorts on
     * matches what gets encoded.
     */
    public Work setCreationTime(long creationTime) {
        mCreationTime = creationTime;
        mARObject.setCreationTime(creationTime);
        return this;
    }

    public int getFps() {
        return mARObject.getFrameRate();
    }

    /**
     * Prefers the total time stored in the metadata; when that is 0 it falls back to the parsed
     * duration converted to seconds. Non-videos always report 0.
     */
    public long getDurationInS() {
        if (isVideo()) {
            long totalTime = mARObject.getTotalTime();
            return totalTime != 0 ? totalTime : Math.round(getDurationInMs() / 1000);
        } else {
            return 0;
        }
    }

    public String getFwVersion() {
        return mARObject.getFWVersion();
    }

    public Work setFwVersion(String firmwareVersionName) {
        mARObject.setFWVersion(firmwareVersionName);
        return this;
    }

    public ExtraMetadata.WindowCropInfo getWindowCropInfo() {
        return mARObject.getWindowCropInfo();
    }

    /**
     * Drops anything from the first underscore on, splits the rest on dots and strips "v" from the
     * major part, then packs the three numbers as major*100000 + minor*1000 + patch. Example:
     * "v1.14.5_x" gives 114005 and returns true, while "1.14.4" gives 114004 and returns false. A
     * null version, fewer than three parts or a non-numeric part returns false.
     */
    public boolean useCustomizedRollingShutterParams() {
        String fwVersion = getFwVersion();
        try {
            int index = fwVersion.indexOf("_");
            if (index > 0) {
                fwVersion = fwVersion.substring(0, index);
            }
            String[] versions = fwVersion.split("\\.");
            int[] intversions = {Integer.valueOf(versions[0].replace("v", "")), Integer.valueOf(versions[1]), Integer.valueOf(versions[2])};
            long fw = intversions[0] * 100000L + intversions[1] * 1000L + intversions[2] * 1L;
            return fw >= 114005;
        } catch (Exception e) {
            sLogger.e("parse fw version for use customized rolling shutter params fail, fwVersion is: " + fwVersion);
            e.printStackTrace();
            return false;
        }
    }

    public double getRollingShutterTime() {
        return mARObject.getRollingShutterTime();
    }

    public double getGyroTimestamp() {
        return mARObject.getGyroTimestamp();
    }

    public enum DetailType {
        NORMAL,
        RAW,
        LOG,
        BULLET_TIME,
        FPS_60,
    }

    ////// Thumbnails

    public boolean isThumbnailExist() {
        // Checks only whether a file exists at the computed path; it does not check whether that
        // file is complete.
        return new File(getThumbnailPath()).exists();
    }

    public String getThumbnailPath() {
        // The thumbnail location depends on both the subclass's sub-folder and the parse path, so
        // works that share a parse path under the same sub-folder share a thumbnail.
        return One2PathUtils.getWorkThumbnailPath(getThumbnailSubFolderName(), getUrlForParse());
    }

    abstract String getThumbnailSubFolderName();

    /**
     * The one path used for metadata creation, source parsing, the "insp" check, gyro loading and
     * thumbnails.
     */
    public abstract String getUrlForParse();

    public abstract void loadThumbnail(IWork.ILoadThumbnailListener listener);

    public abstract void loadExtThumbnail(IWork.ILoadExtThumbnailListener listener);

    public abstract void loadExposureTime(IWork.ILoadExposureTimeListener listener);

    /**
     * Must report error code 0 with the gyro bytes on success; the gyro chain turns any other code
     * into a failed extra-data load.
     */
    public abstract void loadGyro(IWork.ILoadGyroListener listener);

    public abstract void save(IWorkSaveListener listener);

    interface IWorkSaveListener {
        void onSaveResult(Work work, int resultCode);
    }
}
