package com.melsatra.onecamera;

/**
 * The camera's options. A field left null was not given: an Options sent to the camera changes
 * only the fields that were set, and the getters of an unset field return -1 (null for strings).
 */
public class Options {

    String mMediaOffset;
    String mOriginOffset;
    String mFWVersion;
    Long mLocalTime;
    Integer mTimezoneSecondFromGMT;
    Integer mAdoptionSystem;
    Integer mStorageCardState;
    Long mStorageTotalSpace;
    Long mStorageFreeSpace;
    Long mRemainPictures;
    Long mRemainCaptureTime;
    Integer mBatteryLevel;

    public void setMediaOffset(String mediaOffset) {
        mMediaOffset = mediaOffset;
    }

    public void setOriginOffset(String originOffset) {
        mOriginOffset = originOffset;
    }

    /**
     * @param localTime seconds since the epoch
     */
    public void setLocalTime(long localTime) {
        mLocalTime = localTime;
    }

    public void setTimezoneSecodeFromGMT(int seconds) {
        mTimezoneSecondFromGMT = seconds;
    }

    public void setAdoptionSystem(int adoptionSystem) {
        mAdoptionSystem = adoptionSystem;
    }

    /**
     * 0 when a usable card is in; 1, 3 and 5 when there is none usable.
     */
    public int getStorageCardState() {
        return mStorageCardState == null ? -1 : mStorageCardState;
    }

    public long getStorageTotalSpace() {
        return mStorageTotalSpace == null ? -1 : mStorageTotalSpace;
    }

    public long getStorageFreeSpace() {
        return mStorageFreeSpace == null ? -1 : mStorageFreeSpace;
    }

    public long getRemainPictures() {
        return mRemainPictures == null ? -1 : mRemainPictures;
    }

    public long getRemainCaptureTime() {
        return mRemainCaptureTime == null ? -1 : mRemainCaptureTime;
    }

    public String getMediaOffset() {
        return mMediaOffset;
    }

    public String getOriginOffset() {
        return mOriginOffset;
    }

    public String getFWVersion() {
        return mFWVersion;
    }

    public int getBatteryStatusBatteryLevel() {
        return mBatteryLevel == null ? -1 : mBatteryLevel;
    }
}
