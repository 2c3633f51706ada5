/*
 * Describes a captured photo or video work: identity and size, capture flags, media URLs,
 * thumbnails, extra metadata, gyro and offset data, and camera details. Each asynchronous loader
 * takes a listener that receives an int code and a byte array, and a matching isLoading query lets
 * callers check for a load in progress. Many setters return IWork so calls can be chained. Works
 * are Serializable and Comparable to one another.
 */
package insta360.melsatra.com.sdk.support;

import android.location.Location;

import com.melsatra.extradata.Euler;
import com.melsatra.extradata.Gps;
import com.melsatra.extradata.protobuf.ExtraMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.math.Matrix4;

/**
 * Comparable<IWork> lets works be sorted directly; IWork$_CC offers a static compareTo bridge for
 * an Object argument.
 */
public interface IWork extends Serializable, Comparable<IWork> {

    int getId();

    long getCreationTime();

    long getDurationInMs();

    long getDurationInS();

    long getSize();

    boolean isRaw();

    boolean isValid();

    void setValid(boolean valid);

    String getName();

    boolean isPhoto();

    boolean isVideo();

    boolean isTimeLapse();

    boolean isBulletTime();

    boolean isIntervalShooting();

    boolean isUnPanorama();

    boolean isDualStream();

    boolean isHDR();

    boolean isHDROn();

    void setHDRUrl(String url);

    String getHDRUrl();

    boolean isLog();

    boolean is50Fps();

    boolean is60Fps();

    boolean is100Fps();

    boolean is120Fps();

    boolean isSeamlessOn();

    int getWidth();

    int getHeight();

    int getFps();

    int getBitrate();

    String[] getUrls();

    String[] getUrlsForPlay();

    String getUrlForParse();

    void save();

    boolean useCustomizedRollingShutterParams();

    double getRollingShutterTime();

    boolean isLoadingThumbnail();

    boolean isThumbnailExist();

    String getThumbnailPath();

    /**
     * The result arrives through the listener, not as a return value; isLoadingThumbnail reports
     * whether a load is in progress.
     */
    void loadThumbnail(ILoadThumbnailListener listener);

    boolean isLoadingExtThumbnail();

    void loadExtThumbnail(ILoadExtThumbnailListener listener);

    boolean isLoadingExtraData();

    boolean hasExtraData();

    void loadExtraData(ILoadExtraDataListener listener);

    boolean hasOffset();

    String getConvertedOriginalOffset();

    String getOriginalOffset();

    /**
     * Returns IWork, which allows chained calls such as work.setOriginalOffset(a).setOffset(b).
     */
    IWork setOriginalOffset(String offset);

    String getOffset();

    IWork setOffset(String offset);

    IWork setGps(Location location);

    boolean isLoadingGyro();

    boolean hasAntiShakeData();

    void loadGyro(ILoadGyroListener listener);

    byte[] getExtraData();

    Gps getGps();

    IWork setEuler(Euler euler);

    boolean isEulerEnabled();

    String getSeamlessUrl();

    void setSeamlessUrl(String url);

    AntiShakeMode getAntiShakeMode();

    IWork setAntiShakeMode(AntiShakeMode antiShakeMode);

    boolean isAntiShakeEnabled();

    IWork setGyroAutoEnabled(boolean gyroAutoEnabled);

    Matrix4 getEulerMatrix();

    Matrix4 getGyroAutoMatrix();

    ExtraMetadata.WindowCropInfo getWindowCropInfo();

    IWork setFwVersion(String fwVersion);

    String getFwVersion();

    boolean isLogoEnabled();

    IWork setLogoEnabled(boolean enabled);

    IWork setCreationTime(long creationTime);

    IWork setSerial(String serial);

    IWork setCameraType(String cameraType);

    String getCameraType();

    String getSerial();

    IWork setIP(String ip);

    String getIdenticalKey();

    boolean isLoadingExposureTime();

    void loadExposureTime(ILoadExposureTimeListener listener);

    /**
     * Redeclared from Object to make equality part of the contract; any override must stay
     * consistent with hashCode, as Object requires.
     */
    @Override
    boolean equals(Object o);

    String getMediaOffset();

    IWork setMediaOffset(String mediaOffset);

    boolean containCameraWork();

    boolean containLocalWork();

    double getGyroTimestamp();

    IWork setOffsetConvertStates(List<ExtraMetadata.ExtraUserOptions.OffsetConvertState> offsetConvertStates);

    ArrayList<ExtraMetadata.ExtraUserOptions.OffsetConvertState> getOffsetConvertStates();

    boolean isGyroAutoEnabled();

    /**
     * Modes read and set through getAntiShakeMode and setAntiShakeMode.
     */
    enum AntiShakeMode {
        NONE,
        DEFAULT,
        DIRECTIONAL,
        BULLET_TIME
    }

    /**
     * Each load callback delivers an int code with the loaded bytes; the meaning of the code is
     * set by the implementation.
     */
    interface ILoadThumbnailListener {
        void onThumbnailLoadFinish(int code, byte[] data);
    }

    interface ILoadExposureTimeListener {
        void onLoadExposureTimeFinish(int code, byte[] data);
    }

    interface ILoadExtThumbnailListener {
        void onExtThumbnailLoadFinish(int code, byte[] data);
    }

    interface ILoadGyroListener {
        void onGyroLoadFinish(int code, byte[] data);
    }

    interface ILoadExtraDataListener {
        void onExtraDataLoadFinish(int code, byte[] data);
    }
}
