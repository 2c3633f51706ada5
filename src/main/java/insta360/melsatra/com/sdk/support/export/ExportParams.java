/*
 * A mutable holder for the settings of one export job, filled in by the caller and then read by
 * One2ExportManager. That class turns these fields into a request for whichever engine matches
 * mExportType. All fields are public and unchecked, and several have meaning only for some export
 * types. toString prints most fields in one line for logging.
 */
package insta360.melsatra.com.sdk.support.export;

import com.melsatra.extradata.Gps;
import com.melsatra.insta360.arutils.utils.CropRect;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;

import java.util.Arrays;

import org.rajawali3d.math.Matrix4;

public class ExportParams {
    public ExportType mExportType;                  // 导出类型
    /**
     * An array so that a dual-stream source can pass all of its files. The panorama photo request
     * reads only element 0, while the video and thumbnail exports take the whole array.
     */
    public String[] mSourcePath;                    // 源文件路径
    public String mTargetPath;                      // 目标文件路径
    public int mHeight;                             // 目标高
    public int mWidth;                              // 目标宽
    public int mBitrate;                            // 目标码率
    /**
     * When greater than 0, this sets the end of the exported clip in export2. At 0 or below,
     * mOriginDuration is used instead.
     */
    public long mDuration;                          // 目标时长
    public boolean mHasOffset;                      // 是否传入offset
    public double mFov;                             // 前拼矫正时的参数
    public double mDistance;                        // 前拼矫正时的参数
    public Matrix4 mPreMatrix;                      // 前拼矩阵
    public Matrix4 mPostMatrix;                     // 后拼矩阵
    /**
     * When not null, the panorama photo request uses mPreMatrix.multiply(mExtraMatrix) as its pre
     * matrix, so mPreMatrix must then be set as well.
     */
    public Matrix4 mExtraMatrix;                    // 额外添加的矩阵
    public StickerInfo mStickerInfo;                // 贴纸信息
    public int mFps;                                // 帧率
    public int mQuality;                            // 质量
    public boolean mNeedWatermark;                  // 是否需要水印
    public boolean mNeedFragmentFormat;             // 是否需要分段格式
    public boolean mNeedPanoInfo;                   // 是否需要pano信息
    public String mMake;                            // exif info
    public String mModel;                           // exif info
    public Gps mGps;                                // exif info
    public String mCreationTime;                    // exif info
    public int mImageModeType;
    public CropRect mCropRect;
    public boolean mRollingShutterAntiShake;        // 导出时是否Gyro防抖
    public boolean mIsDirectionalAntiShake;         // 定向防抖
    public long mOriginDuration;                    // 素材时长
    /**
     * Both default to true, so gyro and stitching stay on unless the caller clears them.
     */
    public boolean mIsNeedGyro = true;              // 是否需要Gyro，默认为true
    public boolean mIsNeedStitch = true;            // 是否需要拼接，默认为true
    /**
     * Only a value above 0 other than 1 adds a speed section. The default of 0 therefore exports
     * at normal speed.
     */
    public float mDefaultSpeed;                     // 加速倍率
    /**
     * A fraction of mOriginDuration, not a time: 0.25 with mOriginDuration 8000 gives a thumbnail
     * timestamp of 2000.
     */
    public float mSeekPosition;                     // 抽帧起始时间
    public int mBiasTimeMs;
    public float mSweepTimeMs;
    public int mSourceHeight;                       // 源文件高
    public int mSourceWidth;                        // 源文件宽

    @Override
    public String toString() {
        // Uses Arrays.toString for mSourcePath so the paths print instead of the array's identity.
        // mSeekPosition, mBiasTimeMs and mSweepTimeMs are not printed.
        return "ExportParams{" +
                "mExportType=" + mExportType +
                ", mSourcePath='" + Arrays.toString(mSourcePath) + '\'' +
                ", mSourceHeight='" + mSourceHeight + '\'' +
                ", mSourceWidth='" + mSourceWidth + '\'' +
                ", mTargetPath='" + mTargetPath + '\'' +
                ", mHeight='" + mHeight + '\'' +
                ", mWidth='" + mWidth + '\'' +
                ", mBitrate='" + mBitrate + '\'' +
                ", mDuration=" + mDuration +
                ", mHasOffset=" + mHasOffset +
                ", mFov=" + mFov +
                ", mDistance=" + mDistance +
                ", mPreMatrix=" + mPreMatrix +
                ", mPostMatrix=" + mPostMatrix +
                ", mExtraMatrix=" + mExtraMatrix +
                ", mStickerInfo=" + mStickerInfo +
                ", mFps=" + mFps +
                ", mQuality=" + mQuality +
                ", mNeedWatermark=" + mNeedWatermark +
                ", mNeedFragmentFormat=" + mNeedFragmentFormat +
                ", mNeedPanoInfo=" + mNeedPanoInfo +
                ", mMake='" + mMake + '\'' +
                ", mModel='" + mModel + '\'' +
                ", mGps=" + mGps +
                ", mCreationTime='" + mCreationTime + '\'' +
                ", mImageModeType=" + mImageModeType +
                ", mCropRect=" + mCropRect +
                ", mRollingShutterAntiShake=" + mRollingShutterAntiShake +
                ", mIsDirectionalAntiShake=" + mIsDirectionalAntiShake +
                ", mOriginDuration=" + mOriginDuration +
                ", mIsNeedGyro=" + mIsNeedGyro +
                ", mIsNeedStitch=" + mIsNeedStitch +
                ", mDefaultSpeed=" + mDefaultSpeed +
                '}';
    }

    /**
     * One2ExportManager routes PANO_PHOTO to the queued ExportManager, BULLET_TIME, FIX_FRAME and
     * CAPTURE_PANO_VIDEO to export2, and VIDEO_THUMB to the thumbnail exporter.
     */
    public enum ExportType {
        /**
         * 全景照片
         */
        PANO_PHOTO,
        /**
         * 视频特效模版
         */
        TEMPLATE_ANIMATION,
        /**
         * 平面裁剪
         */
        UNPANO,
        /**
         * 子弹时间
         */
        BULLET_TIME,
        /**
         * 全景视频截帧
         */
        CAPTURE_PANO_VIDEO,
        /**
         * 平面裁剪/防抖
         */
        FIX_FRAME,
        /**
         * 缩略图导出
         */
        VIDEO_THUMB
    }
}
