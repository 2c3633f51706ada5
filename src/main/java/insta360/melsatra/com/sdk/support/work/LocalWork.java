/*
 * Represents a media work stored as one or more local files, using the first path for all naming,
 * type detection and parsing. Type, panorama flag, name and size are computed on first call and
 * cached in fields, while creation time and fps fall back through several sources. Extra data,
 * thumbnails, exposure time and gyro data come from the shared ARObject. Each loader answers at
 * once from data already parsed; otherwise it sets a loading flag, asks the ARObject to parse
 * asynchronously and reports through its listener. Saving commits the ARObject and, when a
 * thumbnail exists, writes the encoded metadata to the thumbnail path.
 */
package insta360.melsatra.com.sdk.support.work;

import android.os.SystemClock;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.AsyncCallback;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.VideoSource;

import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.IWork.*;
import insta360.melsatra.com.sdk.support.utils.DemoConstants;
import insta360.melsatra.com.sdk.support.utils.FrameworksSystemUtils;
import insta360.melsatra.com.sdk.support.utils.Logger;
import insta360.melsatra.com.sdk.support.utils.PanoramaFileFilter;

import java.io.File;
import java.util.Arrays;

import okio.ByteString;

public class LocalWork extends Work {
    private static final Logger sLogger = Logger.getLogger(LocalWork.class);

    /**
     * Tri-state caches where null means not yet computed; filled on the first call of isVideo or
     * isPhoto, and of isUnPanorama.
     */
    private Boolean mIsVideo;
    private Boolean mIsUnPanorama;
    private String mFileName;
    /**
     * Total byte length of all urls, summed lazily by getSize. Zero also means not yet computed,
     * so a set of empty or missing files is summed again on every call.
     */
    private long mSize;

    /**
     * Version stamped into the ARObject on every save, before it is committed.
     */
    private static final int EXTRA_DATA_VERSION = 1;

    public LocalWork(String url) {
        super(url);
        mIsVideo = null;
        mIsUnPanorama = null;
    }

    public LocalWork(String[] urls) {
        super(urls);
        mIsVideo = null;
        mIsUnPanorama = null;
    }

    @Override
    public boolean equals(Object object) {
        // Works are equal only when their url arrays hold the same paths in the same order, so {a,
        // b} differs from {b, a}.
        if (object != null && object instanceof LocalWork) {
            return Arrays.equals(getUrls(), ((LocalWork) object).getUrls());
        } else {
            return false;
        }
    }

    @Override
    public void save(IWorkSaveListener workSaveListener) {
        // The version is set before commit, so it is part of the committed state.
        mARObject.setVersion(EXTRA_DATA_VERSION);
        mARObject.commit(ARObject.FORMAT_ONE);

        // For files other than insp and insv, isThumbnailExist is always true and getThumbnailPath
        // returns the source file, so this branch writes the encoded metadata into the original
        // file. For insp and insv it writes only when the superclass reports a cached thumbnail.
        if (isThumbnailExist()) {
            ExtraMetadata inputData = ARObject.bundleToExtraMetadata(mARObject);
            byte[] inputBuffer = ExtraMetadata.ADAPTER.encode(inputData);
            // update thumbnail data
            ARObject.write(getThumbnailPath(), inputBuffer, null, null, ARObject.FORMAT_ONE);
        }

        // The result code is always 0; nothing from commit or write is reported here.
        if (workSaveListener != null) {
            workSaveListener.onSaveResult(this, 0);
        }
    }

    @Override
    public String getName() {
        // Cached after the first call and taken from the last path segment of the first url, e.g.
        // /sdcard/DCIM/a.insp gives a.insp.
        if (mFileName == null) {
            mFileName = new File(getUrlForParse()).getName();
        }
        return mFileName;
    }

    /**
     * 作用同 {@link #getName()} ,但解析的文件对象为 mUrls[i]
     */
    @Override
    protected String getName(int i) {
        return new File(mUrls[i]).getName();
    }

    @Override
    public String getUrlForParse() {
        // The first url is the primary file for naming, type detection and parsing; an empty url
        // array throws here.
        return mUrls[0];
    }

    @Override
    public String[] getUrlsForPlay() {
        // HDR and interval-shooting works play only their first file, e.g. three urls yield a
        // one-element array; any other work plays every url.
        if (isHDR()) {
            return new String[]{mUrls[0]};
        }
        if (isIntervalShooting()) {
            return new String[]{mUrls[0]};
        }
        return mUrls;
    }

    @Override
    public boolean isVideo() {
        // Decided by isMp4OrInsv on the primary file and cached, so the check runs once.
        if (mIsVideo == null) {
            mIsVideo = FrameworksSystemUtils.isMp4OrInsv(getUrlForParse());
        }
        return mIsVideo;
    }

    @Override
    public boolean isPhoto() {

        // This shares the mIsVideo cache and its test with isVideo(), so a work is always exactly
        // one of photo or video, whichever method runs first.
        if (mIsVideo == null) {
            mIsVideo = FrameworksSystemUtils.isMp4OrInsv(getUrlForParse());
        }
        return !mIsVideo;
    }

    @Override
    public boolean isUnPanorama() {
        if (mIsUnPanorama == null) {
            // Stored inverted: a file the panorama filter rejects is treated as unpanorama.
            mIsUnPanorama = !PanoramaFileFilter.isPanorama(new File(getUrlForParse()));
        }
        return mIsUnPanorama;
    }

    @Override
    public boolean isRaw() {
        // Local works never report raw.
        return false;
    }

    @Override
    public long getSize() {
        if (mSize == 0) {
            String[] urls = getUrls();
            // Sums every url, not only those used for play, so an HDR set of three files counts
            // all three.
            for (String url : urls) {
                File file = new File(url);
                mSize += file.length();
            }
        }
        return mSize;
    }

    @Override
    public long getCreationTime() {
        // A cached value above 0 is reused. Unpanorama files use only the modification time.
        // Panorama files try the file name, then the ARObject's creation time, then the
        // modification time, moving on whenever a result is 0 or less.
        if (mCreationTime <= 0) {
            if(isUnPanorama()){
                mCreationTime = new File(getUrlForParse()).lastModified();
            }else{
                mCreationTime = parseFileNameForCreationTime(getName());// from file name
                if (mCreationTime <= 0) {
                    mCreationTime = mARObject.getCreationTime();// from extra data
                    if (mCreationTime <= 0) {
                        mCreationTime = new File(getUrlForParse()).lastModified();// from file modify time
                    }
                }
            }
        }
        return mCreationTime;
    }

    @Override
    public int getFps() {
        // A positive rate from the superclass wins; otherwise the primary file is opened as a
        // source.
        int fps = super.getFps();
        if (fps > 0) {
            return fps;
        }

        // 解析fps
        ISource iSource = SourceFactory.create(getUrlForParse());
        if (iSource instanceof VideoSource) {
            VideoSource videoSource = ((VideoSource) iSource);
            // Rounded to the nearest integer, e.g. 29.97 becomes 30.
            return (int) Math.round(videoSource.getFps());
        }
        // Sources that are not a VideoSource report 0.
        return 0;
    }

    @Override
    public void loadExtraData(final ILoadExtraDataListener loadExtraDataListener) {
        // Already loaded: re-encode the ARObject's metadata and answer synchronously with code 0,
        // without setting the loading flag.
        if (hasExtraData()) {
            if (loadExtraDataListener != null) {
                loadExtraDataListener.onExtraDataLoadFinish(0, ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject)));
            }
            return;
        }

        // The loading flag and uptime start stamp are set before either path continues; this
        // method does not clear the flag.
        mIsLoadingExtraData = true;
        mLoadExtraMetaDataStartTime = SystemClock.uptimeMillis();
        if (mARObject.hasExtraMetaData()) { // 已经有Extra数据
            loadMetadataRetriever(loadExtraDataListener);
        } else { // 没有Extra数据，请求解析
            // Parse first, then run the same retriever step from the callback, so both branches
            // end in loadMetadataRetriever.
            mARObject.asyncParse(new AsyncCallback() {
                @Override
                public void finish() {
                    loadMetadataRetriever(loadExtraDataListener);
                }
            });
        }
    }

    @Override
    public void loadThumbnail(final ILoadThumbnailListener loadThumbnailListener) {
        // Both the presence flag and a non-null value are needed to answer synchronously with code
        // 0.
        if (mARObject.hasThumbnailData() && mARObject.getThumbnailData() != null) {
            if (loadThumbnailListener != null) {
                loadThumbnailListener.onThumbnailLoadFinish(0, mARObject.getThumbnailData().toByteArray());
            }
            return;
        }

        mIsLoadingThumbnail = true;
        mARObject.asyncParseThumbnailData(new AsyncCallback() {
            @Override
            public void finish() {
                // Cleared whether or not parsing produced data; a null result becomes
                // WORK_PARSE_THUMBNAIL_ERROR with no bytes.
                mIsLoadingThumbnail = false;
                ByteString byteString = mARObject.getThumbnailData();
                if (loadThumbnailListener != null) {
                    if(byteString == null){
                        loadThumbnailListener.onThumbnailLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_THUMBNAIL_ERROR, null);
                    }else{
                        loadThumbnailListener.onThumbnailLoadFinish(0, byteString.toByteArray());
                    }
                }
            }
        });
    }

    @Override
    public void loadExtThumbnail(final ILoadExtThumbnailListener loadExtThumbnailListener) {
        // Same cache-or-parse pattern as loadThumbnail, for the extended thumbnail; a null result
        // reuses the thumbnail error code.
        if (mARObject.hasExtThumbnailData() && mARObject.getExtThumbnailData() != null) {
            if (loadExtThumbnailListener != null) {
                loadExtThumbnailListener.onExtThumbnailLoadFinish(0, mARObject.getExtThumbnailData().toByteArray());
            }
            return;
        }

        mIsLoadingExtThumbnail = true;
        mARObject.asyncParseExtThumbnailData(new AsyncCallback() {
            @Override
            public void finish() {
                mIsLoadingExtThumbnail = false;
                ByteString byteString = mARObject.getExtThumbnailData();
                if (loadExtThumbnailListener != null) {
                    if(byteString == null){
                        loadExtThumbnailListener.onExtThumbnailLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_THUMBNAIL_ERROR, null);
                    }else{
                        loadExtThumbnailListener.onExtThumbnailLoadFinish(0, byteString.toByteArray());
                    }
                }
            }
        });
    }

    @Override
    public void loadExposureTime(final ILoadExposureTimeListener loadExposureTimeListener) {
        // Same pattern for exposure-time data, with its own error code on a null result.
        if (mARObject.hasExposureTimeData() && mARObject.getExposureTimeData() != null) {
            if (loadExposureTimeListener != null) {
                loadExposureTimeListener.onLoadExposureTimeFinish(0, mARObject.getExposureTimeData().toByteArray());
            }
            return;
        }

        mIsLoadingExposureTime = true;
        mARObject.asyncParseExposureTimeData(new AsyncCallback() {
            @Override
            public void finish() {
                mIsLoadingExposureTime = false;
                ByteString byteString = mARObject.getExposureTimeData();
                if (loadExposureTimeListener != null) {
                    if(byteString == null){
                        loadExposureTimeListener.onLoadExposureTimeFinish(DemoConstants.ErrorCode.WORK_PARSE_EXPOSURE_TIME_ERROR, null);
                    }else{
                        loadExposureTimeListener.onLoadExposureTimeFinish(0, byteString.toByteArray());
                    }
                }
            }
        });
    }

    @Override
    public void loadGyro(final ILoadGyroListener loadGyroListener) {
        // Same pattern for video gyro data; the listener gets WORK_PARSE_GYRO_ERROR and null when
        // parsing yields nothing.
        if (mARObject.hasVideoGyroData() && mARObject.getVideoGyroData() != null) {
            if (loadGyroListener != null) {
                loadGyroListener.onGyroLoadFinish(0, mARObject.getVideoGyroData().toByteArray());
            }
            return;
        }

        mIsLoadingGyro = true;
        mARObject.asyncParseVideoGyroData(new AsyncCallback() {
            @Override
            public void finish() {
                mIsLoadingGyro = false;
                ByteString byteString = mARObject.getVideoGyroData();
                if (loadGyroListener != null) {
                    if(byteString == null){
                        loadGyroListener.onGyroLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_GYRO_ERROR, null);
                    }else{
                        loadGyroListener.onGyroLoadFinish(0, byteString.toByteArray());
                    }
                }
            }
        });
    }

    @Override
    String getThumbnailSubFolderName() {
        // Folder name local/, trailing slash included.
        return "local" + "/";
    }

    @Override
    public boolean isThumbnailExist() {
        // Only insp and insv files consult the superclass; for any other type, e.g. a .jpg, the
        // answer is true.
        if(FrameworksSystemUtils.isInspOrInsv(getUrlForParse())){
            return super.isThumbnailExist();
        }else{
            // 图片文件直接缓存原文件
            return true;
        }
    }

    @Override
    public String getThumbnailPath() {
        // Pairs with isThumbnailExist: other file types return their primary file path, which is
        // where save then writes metadata.
        if(FrameworksSystemUtils.isInspOrInsv(getUrlForParse())){
            return super.getThumbnailPath();
        }else{
            // 图片文件直接缓存原文件
            return getUrlForParse();
        }
    }
}
