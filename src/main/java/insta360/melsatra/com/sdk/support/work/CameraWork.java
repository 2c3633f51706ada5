/*
 * Represents one media item stored on the camera, kept as camera-side paths and turned into full
 * URLs by prefixing the host and port from the One2Camera singleton. Metadata, thumbnails,
 * extended thumbnails, exposure time and gyro data are served from the cached ARObject when it
 * already holds them; otherwise they are requested from the camera. If a request fails, the
 * ARObject parses that data asynchronously instead. Each loader sets its loading flag before the
 * request and clears it before telling the listener. save encodes the ARObject as ExtraMetadata,
 * writes it to the camera, then mirrors it into the local thumbnail file.
 */
package insta360.melsatra.com.sdk.support.work;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.AsyncCallback;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.onecamera.cameraresponse.FileInfo;

import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.camera.One2Camera;
import insta360.melsatra.com.sdk.support.utils.DemoConstants;
import insta360.melsatra.com.sdk.support.utils.Logger;
import insta360.melsatra.com.sdk.support.utils.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okio.ByteString;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class CameraWork extends Work {

    private static final Logger sLogger = Logger.getLogger(CameraWork.class);
    /**
     * Null means the file type has not been worked out yet; isVideo and isPhoto fill it on first
     * use and never reset it.
     */
    private Boolean mIsVideo;
    /**
     * Set only through setRawUrl; isRaw treats both null and an empty string as no raw file.
     */
    private String mRawUrl;

    public CameraWork(String url) {
        super(url);
    }

    public CameraWork(String[] urls) {
        super(urls);
    }

    /**
     * A decode or read failure is only printed, so the work is still built, but its ARObject lacks
     * whatever the bytes would have supplied.
     */
    public CameraWork(String[] urls, byte[] rawMetaData) {
        super(urls);
        try {
            ExtraMetadata metaData = ExtraMetadata.ADAPTER.decode(rawMetaData);
            ARObject.readFromExtraMetadata(metaData, mARObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the host-prefixed URLs from getUrls element by element and in order, so the same
     * paths in a different order are not equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof CameraWork) {
            return Arrays.equals(getUrls(), ((CameraWork) object).getUrls());
        } else {
            return false;
        }
    }

    /**
     * The listener is told the camera's error code whether or not the write succeeded.
     */
    @Override
    public void save(final Work.IWorkSaveListener listener) {
        // The bytes are encoded once and the same array goes both to the camera and to the local
        // thumbnail file, so both copies hold identical metadata.
        ExtraMetadata metaData = ARObject.bundleToExtraMetadata(mARObject);
        final byte[] rawBytes = ExtraMetadata.ADAPTER.encode(metaData);
        // The callback interface is shared by all file operations, so only the set-extra method
        // does anything here and the other methods are left empty.
        One2Camera.getInstance().setFileExtraMetaData(getUrlInCameraForParse(), rawBytes, new One2Camera.IOne2CameraFileOperationResultCallback() {
            @Override
            public void onOne2CameraGetFiles(int i, List<String> list) {

            }

            @Override
            public void onOne2CameraGetFileInfos(int i, List<FileInfo> list) {

            }

            @Override
            public void onOne2CameraGetFileExtra(int i, byte[] bytes) {

            }

            @Override
            public void onOne2CameraSetFileExtra(int errorCode) {
                sLogger.d("set file extra result: " + errorCode);
                // The local thumbnail file is rewritten only after the camera accepts the write,
                // and only when it already exists.
                if (errorCode == 0) {
                    if (isThumbnailExist()) {
                        ARObject.write(getThumbnailPath(), rawBytes, null, null, ARObject.FORMAT_ONE);
                    }
                }
                if (listener != null) {
                    listener.onSaveResult(CameraWork.this, errorCode);
                }
            }

            @Override
            public void onOne2CameraDeleteFiles(int i) {

            }
        });
    }

    @Override
    public String getName() {
        return getNameInner(getUrlForParse());
    }

    @Override
    protected String getName(int index) {
        return getNameInner(mUrls[index]);
    }

    /**
     * Takes everything after the last slash; with no slash, lastIndexOf gives -1 and the whole
     * string is returned. For example "/DCIM/Camera01/IMG_1.insp" gives "IMG_1.insp".
     */
    private String getNameInner(String url) {
        return url.substring(url.lastIndexOf("/") + 1, url.length());
    }

    /**
     * Host, port and path are joined with nothing in between, so any separators must already be
     * part of those values.
     */
    @Override
    public String getUrlForParse() {
        return One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort() + mUrls[0];
    }

    @Override
    public String[] getUrlsForPlay() {
        // HDR and interval-shooting works play from the first path alone; every other work gets
        // one URL per stored path.
        if (isHDR()) {
            return new String[]{One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort() + mUrls[0]};
        } else if (isIntervalShooting()) {
            return new String[]{One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort() + mUrls[0]};
        } else {
            String[] strings = new String[mUrls.length];
            for (int i = 0; i < mUrls.length; i++) {
                strings[i] = One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort() + mUrls[i];
            }
            return strings;
        }
    }

    /**
     * Builds a fresh array on every call, so later changes to the camera host or port show up in
     * the next result.
     */
    @Override
    public String[] getUrls() {
        String[] strings = new String[mUrls.length];
        for (int i = 0; i < mUrls.length; i++) {
            strings[i] = One2Camera.getInstance().getCameraHost() + One2Camera.getInstance().getPort() + mUrls[i];
        }
        return strings;
    }

    @Override
    public boolean isVideo() {
        if (mIsVideo == null) {
            // The suffix test ignores case, so ".INSV" also counts as video. Only the first path
            // decides.
            mIsVideo = StringUtils.endsWithIgnoreCase(getUrlForParse(), ".insv");
        }
        return mIsVideo;
    }

    @Override
    public boolean isPhoto() {
        // isVideo and isPhoto share mIsVideo and its test, so a name ending in neither ".insv" nor
        // ".insp" counts as a photo whichever runs first.
        if (mIsVideo == null) {
            mIsVideo = StringUtils.endsWithIgnoreCase(getUrlForParse(), ".insv");
        }
        return !mIsVideo;
    }

    @Override
    public boolean isUnPanorama() {
        return false;
    }

    @Override
    public boolean isRaw() {
        return !TextUtils.isEmpty(mRawUrl);
    }

    @Override
    public long getSize() {
        // Dual-stream works multiply the ARObject's size by the number of paths; with 2 paths and
        // a size of 100 this returns 200.
        if (isDualStream()) {
            return mARObject.getFileSize() * mUrls.length;
        } else {
            return mARObject.getFileSize();
        }
    }

    @Override
    public long getCreationTime() {
        // A value of zero or less means unknown. The file name is tried first, then the ARObject.
        // A result still at or below zero is not kept as known, so it is worked out again on the
        // next call.
        if (mCreationTime <= 0) {
            mCreationTime = parseFileNameForCreationTime(getName());
            if (mCreationTime <= 0) {
                mCreationTime = mARObject.getCreationTime();
            }
        }
        return mCreationTime;
    }

    /**
     * Returns the bare camera path without host or port; every camera request in this class passes
     * this path.
     */
    public String getUrlInCameraForParse() {
        return mUrls[0];
    }

    public String getRawUrl() {
        return mRawUrl;
    }

    public void setRawUrl(String rawUrl) {
        this.mRawUrl = rawUrl;
    }

    @Override
    public void loadExtraData(final IWork.ILoadExtraDataListener listener) {
        // Metadata that is already loaded is re-encoded from the ARObject and reported at once
        // with code 0, without setting the loading flag.
        if (hasExtraData()) {
            if (listener != null) {
                listener.onExtraDataLoadFinish(0,
                        ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(mARObject)));
            }
            return;
        }
        mIsLoadingExtraData = true;
        // Records when loading started, just before any request or parse begins.
        mLoadExtraMetaDataStartTime = SystemClock.uptimeMillis();
        // When the ARObject already has extra metadata, the camera fetch is skipped and loading
        // goes straight to loadMetadataRetriever.
        if (mARObject.hasExtraMetaData()) {
            loadMetadataRetriever(listener);
        } else {
            sLogger.d("getFileExtraMetaData");
            One2Camera.getInstance().getFileExtraMetaData(getUrlInCameraForParse(), new One2Camera.IOne2CameraFileOperationResultCallback() {
                @Override
                public void onOne2CameraGetFiles(int i, List<String> list) {

                }

                @Override
                public void onOne2CameraGetFileInfos(int i, List<FileInfo> list) {

                }

                @Override
                public void onOne2CameraGetFileExtra(int errorCode, final byte[] bytes) {
                    sLogger.d("getFileExtraMetaData finish, errorCode: " + errorCode);
                    // Parsing runs on the computation scheduler, so onNext, and therefore the
                    // listener, can be called off the main thread. onError and onCompleted do
                    // nothing.
                    Observable.create(new CameraWorkParseExtraDataObservable(bytes, errorCode)).subscribeOn(Schedulers.computation()).subscribe(new Subscriber<Integer>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Integer resultCode) {
                            // A zero result goes on to loadMetadataRetriever, and this method does
                            // not clear the loading flag on that path. Any other code clears it
                            // here and reports the failure with null data.
                            if (resultCode == 0) {
                                loadMetadataRetriever(listener);
                            } else {
                                mIsLoadingExtraData = false;
                                printLoadExtraMetaDataLog("error parse arobject");
                                if (listener != null) {
                                    listener.onExtraDataLoadFinish(resultCode, null);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onOne2CameraSetFileExtra(int i) {

                }

                @Override
                public void onOne2CameraDeleteFiles(int i) {

                }
            });
        }
    }

    @Override
    public void loadThumbnail(final IWork.ILoadThumbnailListener listener) {
        // Both the has-flag and a non-null value are needed before the cached bytes are used.
        if (mARObject.hasThumbnailData() && mARObject.getThumbnailData() != null) {
            if (listener != null) {
                listener.onThumbnailLoadFinish(0, mARObject.getThumbnailData().toByteArray());
            }
        } else {
            mIsLoadingThumbnail = true;
            One2Camera.getInstance().getFileExtraThumb(getUrlInCameraForParse(), new One2Camera.IOne2CameraFileOperationResultCallback() {
                @Override
                public void onOne2CameraGetFiles(int i, List<String> list) {

                }

                @Override
                public void onOne2CameraGetFileInfos(int i, List<FileInfo> list) {

                }

                @Override
                public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
                    sLogger.d("getFileExtraThumb finish, errorCode: " + errorCode);
                    // On success the camera's bytes go straight to the listener; this code does
                    // not store them in the ARObject, so a later call asks the camera again.
                    if (errorCode == 0) {
                        mIsLoadingThumbnail = false;
                        if (listener != null) {
                            listener.onThumbnailLoadFinish(0, data);
                        }
                    } else {
                        // When the camera request fails, the thumbnail is parsed from the ARObject
                        // instead. If that still yields null, the listener gets an error code and
                        // no data.
                        mARObject.asyncParseThumbnailData(new AsyncCallback() {
                            @Override
                            public void finish() {
                                mIsLoadingThumbnail = false;
                                ByteString byteString = mARObject.getThumbnailData();
                                if (listener != null) {
                                    if (byteString == null) {
                                        listener.onThumbnailLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_THUMBNAIL_ERROR, null);
                                    } else {
                                        listener.onThumbnailLoadFinish(0, byteString.toByteArray());
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onOne2CameraSetFileExtra(int i) {

                }

                @Override
                public void onOne2CameraDeleteFiles(int i) {

                }
            });
        }
    }

    @Override
    public void loadExtThumbnail(final IWork.ILoadExtThumbnailListener listener) {
        // Follows the same rules as loadThumbnail, but for the extended thumbnail fields and the
        // extended-thumbnail camera request.
        if (mARObject.hasExtThumbnailData() && mARObject.getExtThumbnailData() != null) {
            if (listener != null) {
                listener.onExtThumbnailLoadFinish(0, mARObject.getExtThumbnailData().toByteArray());
            }
        } else {
            mIsLoadingExtThumbnail = true;
            One2Camera.getInstance().getFileExtraExtThumb(getUrlInCameraForParse(), new One2Camera.IOne2CameraFileOperationResultCallback() {
                @Override
                public void onOne2CameraGetFiles(int i, List<String> list) {

                }

                @Override
                public void onOne2CameraGetFileInfos(int i, List<FileInfo> list) {

                }

                @Override
                public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
                    sLogger.d("getFileExtraThumb finish, errorCode: " + errorCode);
                    if (errorCode == 0) {
                        mIsLoadingExtThumbnail = false;
                        if (listener != null) {
                            listener.onExtThumbnailLoadFinish(0, data);
                        }
                    } else {
                        mARObject.asyncParseExtThumbnailData(new AsyncCallback() {
                            @Override
                            public void finish() {
                                mIsLoadingExtThumbnail = false;
                                ByteString byteString = mARObject.getExtThumbnailData();
                                if (listener != null) {
                                    if (byteString == null) {
                                        // A failed fallback reports the same error code that
                                        // loadThumbnail uses.
                                        listener.onExtThumbnailLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_THUMBNAIL_ERROR, null);
                                    } else {
                                        listener.onExtThumbnailLoadFinish(0, byteString.toByteArray());
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onOne2CameraSetFileExtra(int i) {

                }

                @Override
                public void onOne2CameraDeleteFiles(int i) {

                }
            });
        }
    }

    @Override
    public void loadExposureTime(final IWork.ILoadExposureTimeListener listener) {
        // Returns early with the cached bytes; otherwise the camera is asked and the flag stays
        // set until one of the two callback paths clears it.
        if (mARObject.hasExposureTimeData() && mARObject.getExposureTimeData() != null) {
            if (listener != null) {
                listener.onLoadExposureTimeFinish(0, mARObject.getExposureTimeData().toByteArray());
            }
            return;
        }
        mIsLoadingExposureTime = true;
        One2Camera.getInstance().getFileExposureTimeData(getUrlInCameraForParse(), new One2Camera.IOne2CameraFileOperationResultCallback() {
            @Override
            public void onOne2CameraGetFiles(int i, List<String> list) {

            }

            @Override
            public void onOne2CameraGetFileInfos(int i, List<FileInfo> list) {

            }

            @Override
            public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
                sLogger.d("getFileGyroData finish, errorCode: " + errorCode);
                if (errorCode == 0) {
                    mIsLoadingExposureTime = false;
                    if (listener != null) {
                        listener.onLoadExposureTimeFinish(0, data);
                    }
                } else {
                    // On a camera error the exposure data is parsed from the ARObject, and a null
                    // result maps to the exposure-time error code.
                    mARObject.asyncParseExposureTimeData(new AsyncCallback() {
                        @Override
                        public void finish() {
                            mIsLoadingExposureTime = false;
                            ByteString byteString = mARObject.getExposureTimeData();
                            if (listener != null) {
                                if (byteString == null) {
                                    listener.onLoadExposureTimeFinish(DemoConstants.ErrorCode.WORK_PARSE_EXPOSURE_TIME_ERROR, null);
                                } else {
                                    listener.onLoadExposureTimeFinish(0, byteString.toByteArray());
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onOne2CameraSetFileExtra(int i) {

            }

            @Override
            public void onOne2CameraDeleteFiles(int i) {

            }
        });
    }

    @Override
    public void loadGyro(final IWork.ILoadGyroListener listener) {
        // Only cached video gyro data short-circuits the request; the camera request is made
        // otherwise.
        if (mARObject.hasVideoGyroData() && mARObject.getVideoGyroData() != null) {
            if (listener != null) {
                listener.onGyroLoadFinish(0, mARObject.getVideoGyroData().toByteArray());
            }
        } else {
            mIsLoadingGyro = true;
            // The two leading zeros are passed to the camera call exactly as written here.
            One2Camera.getInstance().getFileGyroData(0, 0, getUrlInCameraForParse(), new One2Camera.IOne2CameraFileOperationResultCallback() {
                @Override
                public void onOne2CameraGetFiles(int i, List<String> list) {

                }

                @Override
                public void onOne2CameraGetFileInfos(int i, List<FileInfo> list) {

                }

                @Override
                public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
                    sLogger.d("getFileGyroData finish, errorCode: " + errorCode);
                    if (errorCode == 0) {
                        mIsLoadingGyro = false;
                        if (listener != null) {
                            listener.onGyroLoadFinish(0, data);
                        }
                    } else {
                        // The fallback parses video gyro data from the ARObject; a null result
                        // reports the gyro error code.
                        mARObject.asyncParseVideoGyroData(new AsyncCallback() {
                            @Override
                            public void finish() {
                                mIsLoadingGyro = false;
                                ByteString byteString = mARObject.getVideoGyroData();
                                if (listener != null) {
                                    if (byteString == null) {
                                        listener.onGyroLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_GYRO_ERROR, null);
                                    } else {
                                        listener.onGyroLoadFinish(0, byteString.toByteArray());
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onOne2CameraSetFileExtra(int i) {

                }

                @Override
                public void onOne2CameraDeleteFiles(int i) {

                }
            });
        }
    }

    /**
     * The trailing slash lets a file name be appended directly.
     */
    @Override
    String getThumbnailSubFolderName() {
        return "camera/";
    }

    // Parses metadata fetched from the camera, or falls back to parsing the local ARObject on fetch failure.
    class CameraWorkParseExtraDataObservable implements Observable.OnSubscribe<Integer> {

        /**
         * Bytes returned by the camera; only read when mErrorCode is zero.
         */
        private byte[] mData;
        /**
         * The camera's error code, which chooses between decoding mData and the ARObject fallback.
         */
        private int mErrorCode;

        CameraWorkParseExtraDataObservable(byte[] data, int errorCode) {
            mData = data;
            mErrorCode = errorCode;
        }

        /**
         * Emits exactly one result code and never calls onCompleted or onError. In the fallback
         * branch it emits 0 whatever the parse produced, so loadExtraData always goes on to
         * loadMetadataRetriever in that case.
         */
        @Override
        public void call(final Subscriber<? super Integer> subscriber) {
            if (mErrorCode != 0) {
                mARObject.asyncParse(new AsyncCallback() {
                    @Override
                    public void finish() {
                        subscriber.onNext(0);
                    }
                });
            } else {
                // Starts as success and changes only if decoding or reading fails.
                int errorCode = 0;
                try {
                    ExtraMetadata metaData = ExtraMetadata.ADAPTER.decode(mData);
                    ARObject.readFromExtraMetadata(metaData, mARObject);
                } catch (Exception e) {
                    // Any exception from decoding or reading the metadata becomes -18000.
                    errorCode = DemoConstants.ErrorCode.WORK_PARSE_EXTRA_DATA_ERROR;
                }
                // The code is emitted on the subscribing thread, which here is the computation
                // scheduler.
                subscriber.onNext(errorCode);
            }
        }
    }
}
