/*
 * Holds the settings of one export job: input and output paths, bitrate, frame size, crop
 * rectangle, pre and post matrices, filters, sticker, notification texts and metadata. It is a
 * serializable object read through IRequest and plain getters. Two package-level steps fill in
 * derived values: generateId hashes the field dump plus a timestamp into mId, and
 * calculateWidthAndHeight fills a zero frame size from the input source and an empty crop from
 * that size. Setters store what they get without checks, and both steps only see the fields set
 * before they run.
 */
package com.melsatra.insta360.export.services;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.MODEL_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.CropRect;
import com.melsatra.insta360.arutils.utils.Md5FileNameGenerator;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.rajawali3d.math.Matrix4;

abstract class BaseRequest implements IRequest, Serializable {

    private static final long serialVersionUID = -5368536007121250301L;
    protected String mId;

    /**
     * 输入素材的路径
     */
    protected String mInput;
    /**
     * 输出文件的路径
     */
    protected String mOutput;
    /**
     * 比特率
     */
    protected int mBitrate;

    /**
     * 视频宽度，单位像素
     */
    protected int mWidth;
    /**
     * 视频高度，单位像素
     */
    protected int mHeight;
    /**
     * Counts as unset when null or when its width or height is 0; calculateWidthAndHeight then
     * replaces it.
     */
    protected CropRect mCropRect;
    /**
     * 后置矩阵
     */
    protected Matrix4 mPostMatrix = new Matrix4();
    /**
     * 前置矩阵
     */
    protected Matrix4 mPreMatrix = new Matrix4();
    /**
     * 视频是否无缝
     */
    protected boolean mUseSeamless;

    /**
     * Gets one entry per setExtraGPUImageFilter call; getFilterParams returns this same list, not
     * a copy.
     */
    protected List<FilterParam> mFilterParams = new ArrayList<>();

    protected StickerInfo mStickerInfo;
    /**
     * 是否为fragment模式的mp4文件
     */
    protected boolean mIsFragmentFormat;

    /**
     * 是否为前台任务
     */
    protected boolean mIsForegroundTask;

    /**
     * Passed to ARComposerConfig.isPlanarType when calculateWidthAndHeight decides whether a
     * spherical input gets a special crop.
     */
    protected int mType;
    /**
     * Besides the setter, calculateWidthAndHeight sets this to true whenever it picks a spherical
     * crop.
     */
    protected boolean mNeedPanoInfo;
    protected boolean mRmPurple;
    protected int mColor;
    protected String mNotificationTitle;
    protected String mNotificationContent;

    /**
     * Metadata 键值对
     */
    protected HashMap<String, Object> mMetadata = new HashMap<>();

    /**
     * mId is still null on the first call, so the hash input is the field dump plus the
     * millisecond clock; two requests with equal fields made in the same millisecond get the same
     * id.
     */
    void generateId() {
        String text = this.toString() + "_" + System.currentTimeMillis();
        Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
        mId = md5FileNameGenerator.generate(text);
    }

    /**
     * Sizes come from the input only when width or height is 0, so sizes set explicitly win; each
     * lookup creates a new source from mInput.
     */
    void calculateWidthAndHeight() {

        if (mWidth == 0 || mHeight == 0) {
            ISource iSource = SourceFactory.create(mInput);
            mWidth = iSource.getWidth();
            mHeight = iSource.getHeight();
        }

        if (mCropRect == null) {
            mCropRect = new CropRect();
        }

        // An unset crop defaults to the full frame; for example, 3840x1920 gives left 0, top 0,
        // right 3840, bottom 1920.
        if (mCropRect.getWidth() == 0 || mCropRect.getHeight() == 0) {
            mCropRect.left = 0;
            mCropRect.top = 0;
            mCropRect.right = mWidth;
            mCropRect.bottom = mHeight;

            if (ARComposerConfig.isPlanarType(mType)) {
                ISource iSource = SourceFactory.create(mInput);
                // Top-bottom input keeps the full width and takes half of it as height: a
                // 3840x3840 frame gives a 3840x1920 crop at the origin.
                if (iSource.getModelType() == MODEL_TYPE.SPHERICAL_TOP_BOTTOM) {
                    mCropRect.left = 0;
                    mCropRect.top = 0;
                    mCropRect.right = mWidth;
                    mCropRect.bottom = mCropRect.right / 2;
                    mNeedPanoInfo = true;
                } else if (iSource.getModelType() == MODEL_TYPE.SPHERICAL_LEFT_RIGHT) {
                    mCropRect.left = 0;
                    mCropRect.top = 0;
                    mCropRect.right = mHeight * 2;
                    mCropRect.bottom = mHeight;
                    mNeedPanoInfo = true;
                }
            }
        }
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public boolean isForegroundTask() {
        return mIsForegroundTask;
    }

    @Override
    public String notificationTitle() {
        return mNotificationTitle;
    }

    @Override
    public String notificationContent() {
        return mNotificationContent;
    }

    public void setForegroundTask(boolean foregroundTask) {
        mIsForegroundTask = foregroundTask;
    }

    public void setNotificationTitle(String notificationTitle) {
        mNotificationTitle = notificationTitle;
    }

    public void setInput(String input) {
        mInput = input;
    }

    public void setOutput(String output) {
        mOutput = output;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public String getInput() {
        return mInput;
    }

    public String getOutput() {
        return mOutput;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public void setNotificationContent(String content) {
        mNotificationContent = content;
    }

    public void setNeedPanoInfo(boolean needPanoInfo) {
        mNeedPanoInfo = needPanoInfo;
    }

    public boolean needPanoInfo() {
        return mNeedPanoInfo;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * Appends rather than replaces, so each call adds one more filter entry.
     */
    public void setExtraGPUImageFilter(GPUImageFilter gpuImageFilter) {
        mFilterParams.add(FilterParam.create(gpuImageFilter));
    }

    public List<FilterParam> getFilterParams() {
        return mFilterParams;
    }

    public void setSticker(StickerInfo stickerInfo) {
        mStickerInfo = stickerInfo;
    }

    public StickerInfo getSticker() {
        return mStickerInfo;
    }

    /**
     * Stores the caller's Matrix4 object itself, so later changes the caller makes to it show up
     * here.
     */
    public void setPreMatrix(Matrix4 matrix) {
        mPreMatrix = matrix;
    }

    public void setPostMatrix(Matrix4 matrix) {
        mPostMatrix = matrix;
    }

    public Matrix4 getPostMatrix() {
        return mPostMatrix;
    }

    public Matrix4 getPreMatrix() {
        return mPreMatrix;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setFragmentFormat(boolean isFragmentFormat) {
        mIsFragmentFormat = isFragmentFormat;
    }

    public boolean isFragmentFormat() {
        return mIsFragmentFormat;
    }

    public void setUseSeamless(boolean useSeamless) {
        mUseSeamless = useSeamless;
    }

    public boolean useSeamless() {
        return mUseSeamless;
    }

    public void setCropRect(CropRect cropRect) {
        this.mCropRect = cropRect;
    }

    public CropRect getCropRect() {
        return mCropRect;
    }

    /**
     * A repeated key replaces its earlier value.
     */
    public void setMetadata(String key, Object value) {
        mMetadata.put(key, value);
    }

    public HashMap<String, Object> getMetadata() {
        return mMetadata;
    }

    public void setRmPurple(boolean rmPurple) {
        this.mRmPurple = rmPurple;
    }

    public boolean getRmPurple() {
        return mRmPurple;
    }

    /**
     * Leaves out mType, mColor, mNeedPanoInfo, mRmPurple and mMetadata, so those fields do not
     * change the text that generateId hashes.
     */
    @Override
    public String toString() {
        return "mId='" + mId + '\'' +
                ", mInput='" + mInput + '\'' +
                ", mOutput='" + mOutput + '\'' +
                ", mBitrate=" + mBitrate +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mCropRect=" + mCropRect +
                ", mPostMatrix=" + mPostMatrix +
                ", mPreMatrix=" + mPreMatrix +
                ", mUseSeamless=" + mUseSeamless +
                ", mFilterParams='" + mFilterParams + '\'' +
                ", mStickerInfo=" + mStickerInfo +
                ", mIsFragmentFormat=" + mIsFragmentFormat +
                ", mIsForegroundTask=" + mIsForegroundTask +
                ", mNotificationTitle='" + mNotificationTitle + '\'' +
                ", mNotificationContent='" + mNotificationContent + '\'';
    }
}
