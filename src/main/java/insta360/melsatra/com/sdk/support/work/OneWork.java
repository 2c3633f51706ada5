/*
 * Presents up to two underlying Work records, a LocalWork and a CameraWork, as a single IWork.
 * Getters read from one chosen record, and getWorkByPriority picks the local one whenever it is
 * set. Setters write to every record that is set, using the list built by getAllWorks. With
 * neither record set, getters return fixed defaults such as false, null, 0 or -1, and each load
 * call reports WORK_PARSE_FAIL_FOR_LOST_FILE to its listener at once. Changes to validity, to the
 * seamless or HDR URL and to a successful save are posted as events on the default EventBus.
 */
package insta360.melsatra.com.sdk.support.work;

import android.location.Location;

import com.melsatra.extradata.Euler;
import com.melsatra.extradata.Gps;
import com.melsatra.extradata.protobuf.ExtraMetadata;

import insta360.melsatra.com.sdk.support.IWork;
import insta360.melsatra.com.sdk.support.camera.WorkUpdateEvent;
import insta360.melsatra.com.sdk.support.camera.WorkValidChangeEvent;
import insta360.melsatra.com.sdk.support.utils.DemoConstants;
import insta360.melsatra.com.sdk.support.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.rajawali3d.math.Matrix4;

public class OneWork implements IWork {

    private static final Logger sLogger = Logger.getLogger(OneWork.class);

    /**
     * Assigned once per instance from DemoConstants.getEventId() and returned by getId; equals
     * does not compare it, so two equal instances can have different ids.
     */
    private final int mWorkId = DemoConstants.getEventId();

    private LocalWork mLocalWork;
    private CameraWork mCameraWork;
    /**
     * Starts true and changes only through setValid; checkValid can set it to false but nothing
     * here sets it back to true when a record is attached later.
     */
    private boolean mIsValid = true;

    private int mDownloadProgress = 0;
    private int mCurDownloadId = -1;
    private int mCurDownloadIndex = -1;

    /**
     * When set on a photo, this URL overrides what getUrlsForPlay returns, unless an HDR URL takes
     * precedence; it is also part of getIdenticalKey through isSeamlessOn.
     */
    private String mSeamlessUrl;
    /**
     * Takes effect only for photos the record marks as HDR; when active it wins over the seamless
     * URL in getUrlsForPlay.
     */
    private String mHDRUrl;

    private File[] mDownloadCacheFiles;

    /**
     * Orders newest first by getCreationTime: for this=2000 and o=1000 it returns -1, so this
     * sorts ahead. An instance with no record reports time 0 and sorts after any positive
     * timestamp.
     */
    @Override
    public int compareTo(IWork o) {
        if (getCreationTime() > o.getCreationTime()) {
            return -1;
        } else if (getCreationTime() == o.getCreationTime()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        return "mLocalWork: " + mLocalWork + ", mCameraWork: " + mCameraWork + ", mHDRUrl: " + mHDRUrl + ", mSeamLessWork: " + mSeamlessUrl;
    }

    /**
     * Equality depends only on the two wrapped records, compared with their own equals and with
     * null matching only null; the id, validity and the seamless and HDR URLs are ignored. For
     * example, two instances that both wrap only an equal CameraWork are equal even if one has an
     * HDR URL.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OneWork)) {
            return false;
        }
        OneWork other = (OneWork) obj;
        if (mLocalWork == null) {
            if (mCameraWork == null) {
                return other.getLocalWork() == null && other.getCameraWork() == null;
            } else {
                return other.getLocalWork() == null && mCameraWork.equals(other.getCameraWork());
            }
        } else {
            if (mCameraWork == null) {
                return mLocalWork.equals(other.getLocalWork()) && other.getCameraWork() == null;
            } else {
                return mLocalWork.equals(other.getLocalWork()) && mCameraWork.equals(other.getCameraWork());
            }
        }
    }

    @Override
    public int getId() {
        return mWorkId;
    }

    /**
     * Posts a WorkUpdateEvent that carries this instance, so subscribers can refresh views of this
     * work; it is sent after a URL change and after a save that reports success.
     */
    private void sendUpdateEvent() {
        WorkUpdateEvent updateEvent = new WorkUpdateEvent(DemoConstants.Constants.EVENT_ID_WORK_UPDATE);
        updateEvent.setWork(this);
        EventBus.getDefault().post(updateEvent);
    }

    @Override
    public boolean containLocalWork() {
        return mLocalWork != null;
    }

    @Override
    public boolean containCameraWork() {
        return mCameraWork != null;
    }

    /**
     * All the loading and extra-data queries below follow one pattern: with no record they report
     * false or null, otherwise they forward to the local record first, then to the camera record.
     */
    @Override
    public boolean isLoadingExtraData() {
        if (getWorkByPriority() == null) {
            return false;
        }

        return getWorkByPriority().isLoadingExtraData();
    }

    @Override
    public boolean hasExtraData() {
        if (getWorkByPriority() == null) {
            return false;
        }

        return getWorkByPriority().hasExtraData();
    }

    @Override
    public byte[] getExtraData() {
        if (getWorkByPriority() == null) {
            return null;
        }

        return getWorkByPriority().getExtraData();
    }

    /**
     * Setting null here can leave the object with no records, which checkValid turns into an
     * invalid state and an event.
     */
    public void setLocalWork(LocalWork localWork) {
        this.mLocalWork = localWork;
        checkValid();
    }

    public LocalWork getLocalWork() {
        return mLocalWork;
    }

    public void setCameraWork(CameraWork cameraWork) {
        this.mCameraWork = cameraWork;
        checkValid();
    }

    public CameraWork getCameraWork() {
        return mCameraWork;
    }

    /**
     * Marks the work invalid only when both records are null. It never sets validity back to true,
     * and each call that finds both null posts another valid-change event through setValid.
     */
    private void checkValid() {
        if (mLocalWork == null && mCameraWork == null) {
            setValid(false);
        }
    }

    /**
     * With no record, a non-null listener is called back synchronously with the lost-file error
     * and null data, and a null listener is skipped; otherwise the chosen record handles the
     * request and the callback.
     */
    @Override
    public void loadExtraData(ILoadExtraDataListener loadExtraDataListener) {
        if (getWorkByPriority() == null) {
            if (loadExtraDataListener != null) {
                loadExtraDataListener.onExtraDataLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_FAIL_FOR_LOST_FILE, null);
            }
            return;
        }
        getWorkByPriority().loadExtraData(loadExtraDataListener);
    }


    @Override
    public boolean isLoadingThumbnail() {
        if (getWorkByPriority() == null) {
            return false;
        }

        return getWorkByPriority().isLoadingThumbnail();
    }

    /**
     * Same lost-file fallback as loadExtraData; the listener is never left without a callback when
     * no record exists.
     */
    @Override
    public void loadThumbnail(ILoadThumbnailListener loadThumbnailListener) {
        if (getWorkByPriority() == null) {
            if (loadThumbnailListener != null) {
                loadThumbnailListener.onThumbnailLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_FAIL_FOR_LOST_FILE, null);
            }
            return;
        }
        getWorkByPriority().loadThumbnail(loadThumbnailListener);
    }

    @Override
    public boolean isLoadingExtThumbnail() {
        if (getWorkByPriority() == null) {
            return false;
        }

        return getWorkByPriority().isLoadingExtThumbnail();
    }

    @Override
    public void loadExtThumbnail(ILoadExtThumbnailListener loadExtThumbnailListener) {
        if (getWorkByPriority() == null) {
            if (loadExtThumbnailListener != null) {
                loadExtThumbnailListener.onExtThumbnailLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_FAIL_FOR_LOST_FILE, null);
            }
            return;
        }
        getWorkByPriority().loadExtThumbnail(loadExtThumbnailListener);
    }

    /**
     * Returns false without consulting either record, unlike the other isLoading queries.
     */
    @Override
    public boolean isLoadingExposureTime() {
        return false;
    }

    /**
     * Forwards to the chosen record even though isLoadingExposureTime above never reports a load
     * in progress.
     */
    @Override
    public void loadExposureTime(ILoadExposureTimeListener loadExposureTimeListener) {
        if (getWorkByPriority() == null) {
            if (loadExposureTimeListener != null) {
                loadExposureTimeListener.onLoadExposureTimeFinish(DemoConstants.ErrorCode.WORK_PARSE_FAIL_FOR_LOST_FILE, null);
            }
            return;
        }
        getWorkByPriority().loadExposureTime(loadExposureTimeListener);
    }

    @Override
    public boolean isLoadingGyro() {
        if (getWorkByPriority() == null) {
            return false;
        }

        return getWorkByPriority().isLoadingGyro();
    }

    @Override
    public void loadGyro(ILoadGyroListener loadGyroListener) {
        if (getWorkByPriority() == null) {
            if (loadGyroListener != null) {
                loadGyroListener.onGyroLoadFinish(DemoConstants.ErrorCode.WORK_PARSE_FAIL_FOR_LOST_FILE, null);
            }
            return;
        }
        getWorkByPriority().loadGyro(loadGyroListener);
    }

    /**
     * Builds a key from the seamless flag, the HDR flag and the record's own key, in that order.
     * For a seamless photo without HDR and a record key "k", the result is "truefalsek", so
     * switching seamless or HDR gives a different key. Returns null when no record exists.
     */
    @Override
    public String getIdenticalKey() {
        if (getWorkByPriority() == null) {
            return null;
        }

        String identicalKey = "";
        identicalKey += isSeamlessOn();
        identicalKey += isHDROn();
        identicalKey += getWorkByPriority().getIdenticalKey();
        return identicalKey;
    }

    /**
     * Posts a WorkValidChangeEvent on every call, even when the value does not change.
     */
    @Override
    public void setValid(boolean isValid) {
        this.mIsValid = isValid;
        WorkValidChangeEvent workValidChangeEvent = new WorkValidChangeEvent(DemoConstants.Constants.EVENT_ID_WORK_VALID_CHANGE);
        workValidChangeEvent.setWork(this);
        EventBus.getDefault().post(workValidChangeEvent);
    }

    @Override
    public boolean isValid() {
        return mIsValid;
    }

    /**
     * A seamless URL alone is not enough: the chosen record must also report a photo, so a video
     * with a seamless URL reports false here.
     */
    @Override
    public boolean isSeamlessOn() {
        return isPhoto() && mSeamlessUrl != null;
    }

    /**
     * Stores the URL without checking media type and always posts an update event; passing null
     * turns seamless output off.
     */
    @Override
    public void setSeamlessUrl(String seamlessUrl) {
        mSeamlessUrl = seamlessUrl;
        sendUpdateEvent();
    }

    @Override
    public String getSeamlessUrl() {
        return mSeamlessUrl;
    }

    /**
     * Needs three conditions: a photo, a record flagged as HDR, and a stored HDR URL.
     */
    @Override
    public boolean isHDROn() {
        return isPhoto() && isHDR() && mHDRUrl != null;
    }

    @Override
    public void setHDRUrl(String hdrUrl) {
        mHDRUrl = hdrUrl;
        sendUpdateEvent();
    }

    @Override
    public String getHDRUrl() {
        return mHDRUrl;
    }

    /**
     * Starts a save on each present record and shares one listener among them. The update event is
     * posted once the number of callbacks reaches the number of records and at least one returned
     * errorCode 0. For example, with two records where the first fails and the second succeeds,
     * the second callback sees count 2 and success, and posts the event. If both fail, or if there
     * are no records, no event is posted.
     */
    @Override
    public void save() {
        // The list is taken once here, so records attached or removed after this call do not
        // change how many callbacks the listener waits for.
        final List<Work> works = getAllWorks();
        Work.IWorkSaveListener workSaveListener = new Work.IWorkSaveListener() {
            private int finishCount = 0;
            private boolean isSuccess = false;

            @Override
            public void onSaveResult(Work work, int errorCode) {
                sLogger.d("work save result, work: " + work.toString() + ", errorCode: " + errorCode);
                finishCount++;
                if (errorCode == 0) {
                    isSuccess = true;
                }
                // The check uses >=, so any callback after the count is reached also posts an
                // event if some earlier save had succeeded.
                if (finishCount >= works.size() && isSuccess) {
                    sendUpdateEvent();
                }
            }
        };
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.save(workSaveListener);
        }
    }

    /**
     * This is the single source for every getter: the local record if present, else the camera
     * record, else null. All getters therefore stay consistent with one another.
     */
    private Work getWorkByPriority() {
        if (mLocalWork != null) {
            return mLocalWork;
        } else if (mCameraWork != null) {
            return mCameraWork;
        } else {
            return null;
        }
    }

    /**
     * Returns a new list in the order local, then camera, with nulls left out; setters loop over
     * it so both copies get the same value.
     */
    private List<Work> getAllWorks() {
        List<Work> works = new ArrayList<Work>();
        if (mLocalWork != null) {
            works.add(mLocalWork);
        }
        if (mCameraWork != null) {
            works.add(mCameraWork);
        }
        return works;
    }

    @Override
    public String getName() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getName();
    }

    @Override
    public String getUrlForParse() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getUrlForParse();
    }

    @Override
    public String[] getUrls() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getUrls();
    }

    /**
     * Chooses playback sources in a fixed order: the HDR URL when isHDROn holds, then the seamless
     * URL, then the chosen record's own URLs. For a photo that has both an HDR and a seamless URL,
     * only the HDR URL is returned, as a one-element array. Returns null only when no override
     * applies and no record exists.
     */
    @Override
    public String[] getUrlsForPlay() {
        if (isHDROn()) {
            return new String[] { mHDRUrl };
        }
        if (isSeamlessOn()) {
            return new String[] { mSeamlessUrl };
        }
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getUrlsForPlay();
    }

    /**
     * Returns -1 as the no-record value; getFileGroupIndex below uses the same value.
     */
    public int getSubMediaType() {
        if (getWorkByPriority() == null) {
            return -1;
        }
        return getWorkByPriority().getSubMediaType();
    }

    public int getFileGroupIndex() {
        if (getWorkByPriority() == null) {
            return -1;
        }
        return getWorkByPriority().getFileGroupIndex();
    }

    public String getFileGroupIdentify() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getFileGroupIdentify();
    }

    /**
     * The media-type and frame-rate flags below all report false with no record, so an empty
     * instance matches no media type.
     */
    @Override
    public boolean isVideo() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isVideo();
    }

    @Override
    public boolean isPhoto() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isPhoto();
    }

    @Override
    public boolean isUnPanorama() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isUnPanorama();
    }

    @Override
    public boolean isRaw() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isRaw();
    }

    @Override
    public boolean isLog() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isLog();
    }

    @Override
    public boolean is50Fps() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().is50Fps();
    }

    @Override
    public boolean is60Fps() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().is60Fps();
    }

    @Override
    public boolean is100Fps() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().is100Fps();
    }

    @Override
    public boolean is120Fps() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().is120Fps();
    }

    @Override
    public boolean isBulletTime() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isBulletTime();
    }

    @Override
    public boolean isDualStream() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isDualStream();
    }

    @Override
    public boolean isHDR() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isHDR();
    }

    @Override
    public boolean isIntervalShooting() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isIntervalShooting();
    }

    @Override
    public boolean isTimeLapse() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isTimeLapse();
    }

    /**
     * Returns -1L, not 0, when no record exists, so a caller can tell a missing record from an
     * empty file.
     */
    @Override
    public long getSize() {
        if (getWorkByPriority() == null) {
            return -1L;
        }
        return getWorkByPriority().getSize();
    }

    @Override
    public boolean isGyroAutoEnabled() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isGyroAutoEnabled();
    }

    /**
     * Like the other setters that loop over getAllWorks, this writes to every present record,
     * returns this for chaining, does nothing when no record is set, and posts no update event.
     */
    @Override
    public OneWork setGyroAutoEnabled(boolean enable) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setGyroAutoEnabled(enable);
        }
        return this;
    }

    @Override
    public Matrix4 getGyroAutoMatrix() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getGyroAutoMatrix();
    }

    /**
     * The same Euler instance is handed to every record.
     */
    @Override
    public OneWork setEuler(Euler euler) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setEuler(euler);
        }
        return this;
    }

    @Override
    public Matrix4 getEulerMatrix() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getEulerMatrix();
    }

    @Override
    public boolean isEulerEnabled() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isEulerEnabled();
    }

    @Override
    public boolean isLogoEnabled() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isLogoEnabled();
    }

    @Override
    public OneWork setLogoEnabled(boolean isLogoEnabled) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setLogoEnabled(isLogoEnabled);
        }
        return this;
    }

    @Override
    public boolean isAntiShakeEnabled() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().isAntiShakeEnabled();
    }

    @Override
    public AntiShakeMode getAntiShakeMode() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getAntiShakeMode();
    }

    @Override
    public OneWork setAntiShakeMode(AntiShakeMode antiShakeMode) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setAntiShakeMode(antiShakeMode);
        }
        return this;
    }

    @Override
    public boolean hasAntiShakeData() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().hasAntiShakeData();
    }

    @Override
    public int getBitrate() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getBitrate();
    }

    @Override
    public int getWidth() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getWidth();
    }

    @Override
    public int getHeight() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getHeight();
    }

    @Override
    public String getSerial() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getSerial();
    }

    @Override
    public OneWork setSerial(String serial) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setSerial(serial);
        }
        return this;
    }

    @Override
    public Gps getGps() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getGps();
    }

    @Override
    public OneWork setGps(Location gps) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setGps(gps);
        }
        return this;
    }

    @Override
    public boolean hasOffset() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().hasOffset();
    }

    @Override
    public String getOffset() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getOffset();
    }

    /**
     * Ignores its argument and changes neither record; it only returns this. Offsets change
     * through setMediaOffset and setOriginalOffset.
     */
    @Override
    @Deprecated
    public OneWork setOffset(String offset) {
        return this;
    }


    @Override
    public String getConvertedOriginalOffset() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getConvertedOriginalOffset();
    }

    @Override
    public String getMediaOffset() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getMediaOffset();
    }

    /**
     * Declared to return IWork, unlike the sibling setters that return OneWork, so chained calls
     * after it see only the interface type.
     */
    @Override
    public IWork setMediaOffset(String mediaOffset) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setMediaOffset(mediaOffset);
        }
        return this;
    }

    @Override
    public String getOriginalOffset() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getOriginalOffset();
    }

    @Override
    public OneWork setOriginalOffset(String originalOffset) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setOriginalOffset(originalOffset);
        }
        return this;
    }

    /**
     * Returns a new empty list, not null, when no record exists, so callers can iterate the result
     * without a null check.
     */
    @Override
    public ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> getOffsetConvertStates() {
        if (getWorkByPriority() == null) {
            return new ArrayList<>();
        }
        return getWorkByPriority().getOffsetConvertStates();
    }

    /**
     * Hands the same list to each record.
     */
    @Override
    public OneWork setOffsetConvertStates(List<ExtraMetadata.ExtraUserOptions.OffsetConvertState> offsetConvertStates) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setOffsetConvertStates(offsetConvertStates);
        }
        return this;
    }

    @Override
    public String getCameraType() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getCameraType();
    }

    @Override
    public OneWork setCameraType(String cameraType) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setCameraType(cameraType);
        }
        return this;
    }

    /**
     * This class has no matching getter; the address is only forwarded to the records.
     */
    @Override
    public OneWork setIP(String ip) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setIP(ip);
        }
        return this;
    }

    /**
     * Returns 0L with no record, which also decides where such an instance lands in compareTo
     * ordering.
     */
    @Override
    public long getCreationTime() {
        if (getWorkByPriority() == null) {
            return 0L;
        }
        return getWorkByPriority().getCreationTime();
    }

    /**
     * Writing the same time to both records keeps compareTo stable whichever record
     * getWorkByPriority later picks.
     */
    @Override
    public OneWork setCreationTime(long creationTime) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setCreationTime(creationTime);
        }
        return this;
    }

    @Override
    public ExtraMetadata.WindowCropInfo getWindowCropInfo() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getWindowCropInfo();
    }

    @Override
    public boolean useCustomizedRollingShutterParams() {
        if (getWorkByPriority() == null) {
            return false;
        }
        return getWorkByPriority().useCustomizedRollingShutterParams();
    }

    /**
     * Returns 0.0 when no record exists; getGyroTimestamp below uses the same default.
     */
    @Override
    public double getRollingShutterTime() {
        if (getWorkByPriority() == null) {
            return 0.0;
        }
        return getWorkByPriority().getRollingShutterTime();
    }

    @Override
    public double getGyroTimestamp() {
        if (getWorkByPriority() == null) {
            return 0.0;
        }
        return getWorkByPriority().getGyroTimestamp();
    }

    @Override
    public int getFps() {
        if (getWorkByPriority() == null) {
            return 0;
        }
        return getWorkByPriority().getFps();
    }

    /**
     * Both duration getters return 0L with no record; the seconds and milliseconds values come
     * from the record separately and are not converted into each other here.
     */
    @Override
    public long getDurationInS() {
        if (getWorkByPriority() == null) {
            return 0L;
        }
        return getWorkByPriority().getDurationInS();
    }

    @Override
    public long getDurationInMs() {
        if (getWorkByPriority() == null) {
            return 0L;
        }
        return getWorkByPriority().getDurationInMs();
    }

    /**
     * Written to every present record, so later reads through getFwVersion return it whichever
     * record is chosen.
     */
    @Override
    public OneWork setFwVersion(String fwVersion) {
        List<Work> works = getAllWorks();
        for (int i = 0; i < works.size(); i++) {
            Work work = works.get(i);
            work.setFwVersion(fwVersion);
        }
        return this;
    }

    @Override
    public String getFwVersion() {
        if (getWorkByPriority() == null) {
            return null;
        }
        return getWorkByPriority().getFwVersion();
    }

    @Override
    public boolean isThumbnailExist() {
        if (getWorkByPriority() == null) {
            return false;
        }

        return getWorkByPriority().isThumbnailExist();
    }

    /**
     * Returns the path from the chosen record only; when both records exist, the camera record's
     * thumbnail is never consulted here.
     */
    @Override
    public String getThumbnailPath() {
        if (getWorkByPriority() == null) {
            return null;
        }

        return getWorkByPriority().getThumbnailPath();
    }
}
