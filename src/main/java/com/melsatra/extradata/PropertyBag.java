/*
 * Keeps every extra data field of a media source in one HashMap under snake_case string keys, with
 * a typed getter and setter for each. All map access goes through synchronized methods, so one bag
 * can be shared between threads, though a getter followed by a setter is not one atomic step.
 * Storing null removes the key, so a null value and a missing key read alike. Getters check the
 * stored type and fall back to null, 0 or false when the key is missing or holds another type.
 * Byte payloads are okio ByteStrings, and pairs are int arrays.
 */
package com.melsatra.extradata;

import com.melsatra.extradata.protobuf.ExtraMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okio.ByteString;

/**
 * A key/value store with typed accessors for every field of a media source's extra data. Missing
 * keys read as null, 0 or false.
 */
public class PropertyBag {
    /**
     * Versions 2 and 3 as the 4-byte arrays that Utils.IntToByteArray makes; protected, so
     * subclasses can use them.
     */
    protected static final byte[] VER = Utils.IntToByteArray(2);
    protected static final byte[] VER3 = Utils.IntToByteArray(3);

    /**
     * Values are boxed numbers, Booleans, Strings, ByteStrings, int arrays, lists or the value
     * objects. Every access is made under the bag's lock.
     */
    private final HashMap<String, Object> mValues = new HashMap<>();

    public PropertyBag() {
    }

    private synchronized void put(String key, Object value) {
        // Null removes the key instead of storing it, so containsKey is false afterwards and
        // getters treat the key as missing.
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    /**
     * Locked like put, so a read never sees the map in the middle of an update.
     */
    private synchronized Object get(String key) {
        return mValues.get(key);
    }

    public synchronized void remove(String key) {
        mValues.remove(key);
    }

    public synchronized boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        // Any stored value is turned into text with toString, so a key holding the number 30 reads
        // as "30".
        return value == null ? null : value.toString();
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    /**
     * A missing key and a stored 0 read the same.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        // Any Number is accepted and narrowed, so a stored Long reads as its int value; a String
        // such as "30" is not parsed and gives defaultValue.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public long getLong(String key) {
        Object value = get(key);
        // Like getInt, a missing key or a non-numeric value reads as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /**
     * Private; only the rolling_shutter_time and gyro_timestamp setters store doubles.
     */
    private void putDouble(String key, double value) {
        put(key, value);
    }

    private double getDouble(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        // Only a stored Boolean true gives true; a missing key or a value of any other type gives
        // false.
        return value instanceof Boolean && (Boolean) value;
    }

    private <T> T getObject(String key, Class<T> type) {
        Object value = get(key);
        // isInstance is false for null, so a missing key and a wrong type both give null; a Gps
        // stored under "orientation" reads as null.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * Reads extra_data_version, which is a different key from the "version" used by getVersion and
     * setVersion; this class has no setter for it, so only a direct putInt stores it.
     */
    public int getExtraDataVersion() {
        return getInt("extra_data_version");
    }

    public int getVersion() {
        return getInt("version");
    }

    public void setVersion(int version) {
        putInt("version", version);
    }

    public String getFileType() {
        return getString("file_type");
    }

    public void setFileType(String fileType) {
        putString("file_type", fileType);
    }

    public Orientation getOrientation() {
        return getObject("orientation", Orientation.class);
    }

    public void setOrientation(Orientation orientation) {
        put("orientation", orientation);
    }

    public String getSerialNumber() {
        return getString("serial_number");
    }

    public void setSerialNumber(String serialNumber) {
        putString("serial_number", serialNumber);
    }

    public long getCreationTime() {
        return getLong("creation_time");
    }

    public void setCreationTime(long creationTime) {
        putLong("creation_time", creationTime);
    }

    public long getExportTime() {
        return getLong("export_time");
    }

    public void setExportTime(long exportTime) {
        putLong("export_time", exportTime);
    }

    public String getIp() {
        return getString("ip");
    }

    public void setIp(String ip) {
        putString("ip", ip);
    }

    public String getCameraType() {
        return getString("camera_type");
    }

    public void setCameraType(String cameraType) {
        putString("camera_type", cameraType);
    }

    public String getFWVersion() {
        return getString("fw_version");
    }

    public void setFWVersion(String fwVersion) {
        putString("fw_version", fwVersion);
    }

    public String getMediaOffset() {
        return getString("offset");
    }

    public void setMediaOffset(String offset) {
        putString("offset", offset);
    }

    public String getOriginalOffset() {
        return getString("original_offset");
    }

    public void setOriginalOffset(String originalOffset) {
        putString("original_offset", originalOffset);
    }

    public Gps getGps() {
        return getObject("gps", Gps.class);
    }

    public void setGps(Gps gps) {
        put("gps", gps);
    }

    /**
     * Returns the stored Gyro itself, so changing the array from its getGyro changes the value
     * held here.
     */
    public Gyro getGyro() {
        return getObject("gyro", Gyro.class);
    }

    public void setGyro(Gyro gyro) {
        put("gyro", gyro);
    }

    public Euler getEuler() {
        return getObject("euler", Euler.class);
    }

    public void setEuler(Euler euler) {
        put("euler", euler);
    }

    public String getFilter() {
        return getString("filter");
    }

    public void setFilter(String filter) {
        putString("filter", filter);
    }

    public String getBeFilter() {
        return getString("be_filter");
    }

    public void setBeFilter(String beFilter) {
        putString("be_filter", beFilter);
    }

    public boolean isRmPurple() {
        return getBoolean("rm_purple");
    }

    public void setRmPurple(boolean rmPurple) {
        putBoolean("rm_purple", rmPurple);
    }

    public boolean isGyroEnabled() {
        return getBoolean("gyro_enabled");
    }

    public void setGyroEnabled(boolean gyroEnabled) {
        putBoolean("gyro_enabled", gyroEnabled);
    }

    public boolean isVideoGyroApply() {
        return getBoolean("video_gyro_apply");
    }

    public void setVideoGyroApply(boolean videoGyroApply) {
        putBoolean("video_gyro_apply", videoGyroApply);
    }

    public boolean isEulerEnabled() {
        return getBoolean("euler_enabled");
    }

    public void setEulerEnabled(boolean eulerEnabled) {
        putBoolean("euler_enabled", eulerEnabled);
    }

    public int getGyroCalibrateMode() {
        return getInt("gyro_calibrate_mode");
    }

    public void setGyroCalibrateMode(int mode) {
        putInt("gyro_calibrate_mode", mode);
    }

    /**
     * Milliseconds, on the clock of the gyro samples.
     */
    public long getFirstFrameTimestamp() {
        return getLong("first_frame_timestamp");
    }

    public void setFirstFrameTimestamp(long millisecond) {
        putLong("first_frame_timestamp", millisecond);
    }

    public long getVideoGyroTimeOffset() {
        return getLong("video_gyro_time_offset");
    }

    public void setVideoGyroTimeOffset(long timeOffset) {
        putLong("video_gyro_time_offset", timeOffset);
    }

    public int getVideoGyroCount() {
        return getInt("video_gyro_count");
    }

    public void setVideoGyroCount(int count) {
        putInt("video_gyro_count", count);
    }

    /**
     * A PBGyroDataType value.
     */
    public int getVideoGyroDataType() {
        return getInt("video_gyro_data_type");
    }

    public void setVideoGyroDataType(int type) {
        putInt("video_gyro_data_type", type);
    }

    /**
     * Gyro records of 56 bytes each (see PBUtils), loaded by syncParseVideoGyroData.
     */
    public ByteString getVideoGyroData() {
        // ByteStrings are immutable, so the stored data can be handed out without copying.
        return getObject("video_gyro_data", ByteString.class);
    }

    public void setVideoGyroData(ByteString data) {
        put("video_gyro_data", data);
    }

    /**
     * A JPEG, or one H.264 frame for dual-stream videos, loaded by syncParseThumbnailData.
     */
    public ByteString getThumbnailData() {
        return getObject("video_thumbnail_data", ByteString.class);
    }

    public void setThumbnailData(ByteString data) {
        put("video_thumbnail_data", data);
    }

    public ByteString getExposureTimeData() {
        return getObject("exposure_time_data", ByteString.class);
    }

    public void setExposureTimeData(ByteString data) {
        put("exposure_time_data", data);
    }

    public ByteString getExtThumbnailData() {
        return getObject("ext_thumbnail_data", ByteString.class);
    }

    public void setExtThumbnailData(ByteString data) {
        put("ext_thumbnail_data", data);
    }

    /**
     * {width, height}, or null when not known.
     */
    public int[] getDimension() {
        // Returns the stored array itself, so writing into it changes the bag's dimension;
        // setDimension always stores a new array.
        return getObject("dimension", int[].class);
    }

    public void setDimension(int width, int height) {
        put("dimension", new int[]{width, height});
    }

    public int[] getImageTranslate() {
        return getObject("image_translate", int[].class);
    }

    public void setImageTranslate(int x, int y) {
        put("image_translate", new int[]{x, y});
    }

    public long getFileSize() {
        return getLong("file_size");
    }

    public void setFileSize(long fileSize) {
        putLong("file_size", fileSize);
    }

    public int getFrameRate() {
        return getInt("frame_rate");
    }

    public void setFrameRate(int frameRate) {
        putInt("frame_rate", frameRate);
    }

    public String getGammaMode() {
        return getString("gamma_mode");
    }

    public void setGammaMode(String gammaMode) {
        putString("gamma_mode", gammaMode);
    }

    public String getHDRIdentifier() {
        return getString("hdr_identifier");
    }

    public void setHDRIdentifier(String identifier) {
        putString("hdr_identifier", identifier);
    }

    public int getHDRState() {
        return getInt("hdr_state");
    }

    public void setHDRState(int state) {
        putInt("hdr_state", state);
    }

    /**
     * An ExtraUserOptions.LogoType value.
     */
    public int getLogoType() {
        return getInt("logo_type");
    }

    public void setLogoType(int logoType) {
        putInt("logo_type", logoType);
    }

    public String getAdjustFilters() {
        return getString("adjust_filters");
    }

    public void setAdjustFilters(String adjustFilters) {
        putString("adjust_filters", adjustFilters);
    }

    public String getLutFilter() {
        return getString("lut_filter");
    }

    public void setLutFilter(String lutFilter) {
        putString("lut_filter", lutFilter);
    }

    /**
     * Never null.
     */
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> getOffsetConvertStates() {
        // Stores an empty list on the first call, under the bag's lock, so two threads get the
        // same list. Callers receive the stored list itself, so adding to it changes the bag. Any
        // ArrayList under the key passes the check, whatever its element type.
        ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> states = getObject("offset_convert_states", ArrayList.class);
        if (states == null) {
            states = new ArrayList<>();
            put("offset_convert_states", states);
        }
        return states;
    }

    public void setOffsetConvertStates(List<ExtraMetadata.ExtraUserOptions.OffsetConvertState> states) {
        // Copies the given list, so later changes to the caller's list do not reach the bag; null
        // stores an empty list, which keeps the getter's never-null rule.
        put("offset_convert_states", states == null ? new ArrayList<>() : new ArrayList<>(states));
    }

    /**
     * Seconds.
     */
    public long getTotalTime() {
        return getLong("total_time");
    }

    public void setTotalTime(long totalTime) {
        putLong("total_time", totalTime);
    }

    /**
     * An ExtraMetadata.TriggerSource value.
     */
    public int getTriggerSource() {
        return getInt("trigger_source");
    }

    public void setTriggerSource(int triggerSource) {
        putInt("trigger_source", triggerSource);
    }

    public void setThumbGyroIndex(long index) {
        putLong("thumb_gyro_index", index);
    }

    public void setThumbGyroTimestamp(long timestamp) {
        putLong("thumb_gyro_timestamp", timestamp);
    }

    public double getRollingShutterTime() {
        return getDouble("rolling_shutter_time");
    }

    /**
     * Pairs with getRollingShutterTime despite the different name: both use the
     * rolling_shutter_time key.
     */
    public void setRollShutterTime(double time) {
        putDouble("rolling_shutter_time", time);
    }

    /**
     * An ExtraMetadata.SubMediaType value.
     */
    public int getSubMediaType() {
        return getInt("sub_media_type");
    }

    public void setSubMediaType(int type) {
        putInt("sub_media_type", type);
    }

    public int getFileGroupIndex() {
        return getInt("file_group_index");
    }

    public void setFileGroupIndex(int index) {
        putInt("file_group_index", index);
    }

    public String getFileGroupIdentify() {
        return getString("file_group_identify");
    }

    public void setFileGroupIdentify(String identify) {
        putString("file_group_identify", identify);
    }

    public ExtraMetadata.WindowCropInfo getWindowCropInfo() {
        return getObject("window_crop_info", ExtraMetadata.WindowCropInfo.class);
    }

    public void setWindowCropInfo(ExtraMetadata.WindowCropInfo info) {
        put("window_crop_info", info);
    }

    public double getGyroTimestamp() {
        // A stored 0 and a missing value read alike, which is why is_has_gyro_timestamp is kept as
        // a separate flag.
        return getDouble("gyro_timestamp");
    }

    public void setGyroTimestamp(double timestamp) {
        putDouble("gyro_timestamp", timestamp);
    }

    public boolean getIsHasGyroTimestamp() {
        return getBoolean("is_has_gyro_timestamp");
    }

    public void setIsHasGyroTimestamp(boolean has) {
        putBoolean("is_has_gyro_timestamp", has);
    }

    /**
     * The file's mtime when it was read, or -1 for sources without one.
     */
    public long getFileLastModifiedTime() {
        // Missing reads as 0, which is distinct from the -1 stored for sources without an mtime.
        return getLong("file_last_modified_time");
    }

    public void setFileLastModifiedTime(long time) {
        putLong("file_last_modified_time", time);
    }
}
