/*
 * Gathers every setting of one export run and turns some of them into ready-to-use inputs. The
 * nested Builder collects raw values, and the private constructor copies them. It also builds a
 * single source FileClip with speed time scales, lays background music clips end to end over the
 * video length, and decodes the watermark resource into raw pixels. Getters then expose the
 * results. The Context is used only while the watermark is decoded, and both the param and the
 * builder drop it once build finishes.
 */
package com.melsatra.insta360.export2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arvmedia.MediaItem;
import com.melsatra.arvmedia.MediaSpeedSection;
import com.melsatra.arvmedia.exporter.ExportInfo;
import com.melsatra.arvmedia.exporter.FileClip;
import com.melsatra.insta360.arutils.utils.CropRect;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.playstate.PlayState;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.rajawali3d.math.Matrix4;

public class ExportParam {

    /**
     * Only SOURCE_TYPE_BULLET_TIME is ever tested, in isBulletTime, so any other source type value
     * reads as not bullet time.
     */
    public static final int SOURCE_TYPE_VIDEO_SPHEICAL = 0;
    public static final int SOURCE_TYPE_BULLET_TIME = 1;

    public @interface SourceType {

    }

    private static final String TAG = "ExportParam";

    private Context mContext;

    private int mSourceType;
    private boolean isPanoOutPut;

    private FileClip[] sourceItem;

    /**
     * Stays false unless buildSourceClip gets a source item whose fileUrl array holds more than
     * one url.
     */
    private boolean isDualStream = false;

    private String outputUrl;
    private int width;
    private int height;
    private int bitrate;
    private int fps;
    private double fov;
    private double distance;

    private boolean removePurple;

    private boolean isRSCEnable;
    private boolean isApplyGyroStabilizer;
    private boolean isDirectionalEnable;

    private List<FilterParam> filterParams;

    private StickerInfo stickerInfo;

    private CropRect cropRect;

    private Matrix4 postMatrix;
    private Matrix4 preMatrix;

    private List<PlayState> playStates;

    private long videoMediaDuration;

    private boolean isFragmentFormat;

    private HashMap<String, Object> metadata;

    private float bgmWeight;
    /**
     * Null when no background music url was given; otherwise it holds one or more clips in play
     * order.
     */
    private FileClip[] bgmFileClip;

    private int waterMarkResId;

    private float sweepTimeMs;
    private int biasTimeMs;

    private boolean openMotionBlur;

    public boolean check() {
        return true;
    }

    /**
     * Assignment order matters here: buildSourceClip sets isDualStream as a side effect, buildBGM
     * reads the videoMediaDuration already assigned above it, and buildWaterMark needs mContext
     * before it is cleared at the end.
     */
    private ExportParam(Builder builder) {
        this.mContext = builder.context;
        this.mSourceType = builder.sourceType;
        this.isPanoOutPut = builder.isPanoOutPut;

        this.sourceItem = buildSourceClip(builder.sourceItem);
        this.outputUrl = builder.outputUrl;
        this.width = builder.width;
        this.height = builder.height;
        this.bitrate = builder.bitrate;
        this.fps = builder.fps;
        this.fov = builder.fov;
        this.distance = builder.distance;

        this.removePurple = builder.removePurple;

        this.isRSCEnable = builder.isRSCEnable;
        this.isApplyGyroStabilizer = builder.isApplyGyroStabilizer;
        this.isDirectionalEnable = builder.isDirectionalEnable;

        this.filterParams = builder.filterParams;

        this.stickerInfo = builder.stickerInfo;

        this.cropRect = builder.cropRect;

        this.postMatrix = builder.postMatrix;
        this.preMatrix = builder.preMatrix;

        this.playStates = builder.playStates;

        this.videoMediaDuration = builder.videoMediaDuration;
        this.isFragmentFormat = builder.isFragmentFormat;
        this.metadata = builder.metadata;

        this.bgmWeight = builder.bgmWeight;
        // If this call moved above the videoMediaDuration assignment, buildBGM would compute clips
        // against a video length of zero.
        this.bgmFileClip = buildBGM(builder.bgmUrl, builder.bgmOffset, builder.bgmDuration);
        this.waterMarkResId = builder.waterMarkResId;
        this.sweepTimeMs = builder.sweepTimeMs;
        this.biasTimeMs = builder.biasTimeMs;
        this.openMotionBlur = builder.openMotionBlur;
        buildWaterMark(builder.waterMarkResId,builder.waterMarkRect);

        // The Context was only needed to decode the watermark resource, so clearing it keeps this
        // param from holding it after construction.
        mContext = null;
    }


    public FileClip[] getSourceItem() {
        return sourceItem;
    }

    public boolean isDualStream() {
        return isDualStream;
    }

    public FileClip[] getBgmItems() {
        return bgmFileClip;
    }


    /**
     * 视频输出路径
     */
    public String getOutputUrl() {
        return outputUrl;
    }

    /**
     * 视频输出宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 视频输出高度
     */
    public int getHeight() {
        return height;
    }

    /**
     * 视频输出的码率
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * 视频输出帧率
     */
    public int getFps() {
        return fps;
    }

    /**
     * 视频 output surface fov
     */
    public double getFov() {
        return fov;
    }

    /**
     * 视频 output surface 距离 ball 距离
     */
    public double getDistance() {
        return distance;
    }

    /**
     * true: 全景输出，false：output surface 输出
     */
    public boolean isPanoOutput() {
        return isPanoOutPut;
    }

    public boolean isRemovePurple() {
        return removePurple;
    }

    public boolean isBulletTime() {
        return mSourceType == SOURCE_TYPE_BULLET_TIME;
    }

    /**
     * 是否开启防抖
     */
    public boolean isRSCEnable() {
        return isRSCEnable;
    }

    /**
     * 是否应用陀螺仪防抖
     */
    public boolean isApplyGyroStabilizer() {
        return isApplyGyroStabilizer;
    }

    public boolean isDirectionalEnable() {
        return isDirectionalEnable;
    }


    /**
     * 视频滤镜 参数
     */
    public List<FilterParam> getFilterParams() {
        return filterParams;
    }

    /**
     * 贴纸参数
     */
    public StickerInfo getStickerInfo() {
        return stickerInfo;
    }

    /**
     * 裁剪区域
     */
    public CropRect getCropRect() {
        return cropRect;
    }

    public Matrix4 getPostMatrix() {
        return postMatrix;
    }

    public Matrix4 getPreMatrix() {
        return preMatrix;
    }

    /**
     * 视频输出的方向
     */
    public List<PlayState> getPlayStates() {
        return playStates;
    }


    public long getVideoMediaDuration() {
        return videoMediaDuration;
    }

    /**
     * fragment格式
     */
    public boolean isFragmentFormat () {
        return isFragmentFormat;
    }


    public float getBgmWeight() {
        return bgmWeight;
    }


    /**
     * 第一个源文件的第一个 url
     */
    public String getSourceUrlForParse() {
        // Throws NullPointerException when no source item or no file url array was set, because
        // sourceItem is then null.
        return sourceItem[0].getmUrl()[0];
    }


    /*  水印文件 data
    */
    private byte[] waterMarkData;
    /**
     * Stays null, and the width, height and data stay 0 and null, unless both a non-zero watermark
     * resource id and a watermark rect were given.
     */
    private ExportInfo.Rect waterMarkRect;
    private int waterMarkWidth;
    private int waterMarkHeight;

    /**
     * Holds the decoded bitmap's pixels in ARGB_8888 layout, as copied by copyPixelsToBuffer, and
     * stays null if decoding failed.
     */
    public byte[] getWaterMarkData() {
        return waterMarkData;
    }

    public ExportInfo.Rect getWaterMarkRect() {
        return waterMarkRect;
    }

    /**
     * Gives the size of the decoded bitmap, which is smaller than the resource whenever the decode
     * loop had to raise inSampleSize, and has no link to waterMarkRect.
     */
    public int getWaterMarkWidth() {
        return waterMarkWidth;
    }

    public int getWaterMarkHeight() {
        return waterMarkHeight;
    }

    public int getWaterMarkResId() {
        return waterMarkResId;
    }

    public int getBiasTimeMs() {
        return biasTimeMs;
    }

    public float getSweepTimeMs() {
        return sweepTimeMs;
    }

    public boolean isOpenMotionBlur() {
        return openMotionBlur;
    }

    /**
     * Splits the music into clips whose lengths add up to videoMediaDuration, restarting the track
     * from 0 each time it runs out. Example: with a 10000 ms video, a 4000 ms track and an offset
     * of 1000, the clips are [1000,4000], [0,4000] and [0,3000], which cover 3000+4000+3000 =
     * 10000 ms. A bgmDuration of 0 or less gives one clip from the offset to the offset plus the
     * video length. Returns null when the url is null or empty.
     */
    private FileClip[] buildBGM(String bgmUrl, long bgmOffset, long bgmDuration) {
        if (TextUtils.isEmpty(bgmUrl)) {
            return null;
        }

        ArrayList<FileClip> fileClips = new ArrayList<>();

        long startTime = bgmOffset;
        long duration = 0;
        boolean needMoreClip = true;
        do {
            FileClip fileClip = new FileClip();
            fileClip.setmUrl(new String[]{bgmUrl});
            fileClip.setmStartMs(startTime);

            // Adds the music already placed to what this pass would add if it played to the end of
            // the track; in the example, pass 3 gives 4000+7000 = 11000, which reaches the video
            // length.
            long totalDuration = (bgmDuration - startTime) + duration;

            if (bgmDuration <= 0 || totalDuration >= videoMediaDuration) {
                // Trims the last clip to what is left of the video: (10000-7000)+0 = 3000 in the
                // example.
                long end = (videoMediaDuration - duration) + startTime;
                fileClip.setmEndMs(end);
                needMoreClip = false;
            } else {
                fileClip.setmEndMs(bgmDuration);
                duration += (bgmDuration - startTime);
                // After the first pass the track restarts from its beginning. Each later pass adds
                // bgmDuration, which is positive here, so the loop ends.
                startTime = 0;
            }

            fileClips.add(fileClip);

        } while (needMoreClip);

        return fileClips.toArray(new FileClip[fileClips.size()]);
    }


    /**
     * Wraps the item in a one-element clip array that carries its urls, its start and end times
     * and one time scale per speed section. Returns null when the item or its fileUrl is null, and
     * isDualStream then keeps its default.
     */
    private FileClip[] buildSourceClip(MediaItem item) {
        if (item == null || item.fileUrl == null) {
            return null;
        }

        FileClip fileClip = new FileClip();
        fileClip.setmUrl(item.fileUrl);
        fileClip.setmStartMs(item.startTime);
        fileClip.setmEndMs(item.endTime);

        //速度变换
        MediaSpeedSection[] speedSections = item.speedSections;
        if (speedSections != null && speedSections.length > 0) {
            List<FileClip.TimeScale> timeScaleList = new ArrayList<>();
            for (MediaSpeedSection speedSection : speedSections) {

                FileClip.TimeScale timeScale = new FileClip.TimeScale();
                timeScale.setStartTimeMs(speedSection.startTime);
                timeScale.setEndTimeMs(speedSection.endTime);
                // Sets the factor to the inverse of the playback speed: a speed of 2 gives 0.5,
                // and a speed of 0.5 gives 2.
                timeScale.setFactor(1d / speedSection.speed);

                timeScaleList.add(timeScale);
            }
            if (!timeScaleList.isEmpty()) {
                fileClip.setmTimeScales(timeScaleList.toArray(new FileClip.TimeScale[timeScaleList.size()]));
            }
        }

        isDualStream = item.fileUrl.length > 1;
        return new FileClip[]{fileClip};
    }


    private void buildWaterMark(int waterMarkResId, CropRect rect) {
        // A zero id or a missing rect leaves every watermark field at its default.
        if (waterMarkResId == 0 || rect == null) {
            return;
        }

        waterMarkRect = new ExportInfo.Rect();
        waterMarkRect.setX(rect.left);
        waterMarkRect.setY(rect.top);
        //宽，高取偶数
        waterMarkRect.setHeight((rect.bottom - rect.top) / 2 * 2);
        waterMarkRect.setWidth((rect.right - rect.left) / 2 * 2);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        // Sample sizes run 1, 2, 4, 8 and so on, each halving the decoded width and height, until
        // a decode fits in memory. Any other failure ends the loop without data.
        do {
            try {
                // decodeResource returns null for a resource it cannot decode; the getByteCount
                // call below then throws NullPointerException, which the Exception branch catches.
                final Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), waterMarkResId, options);
                ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(buffer);
                waterMarkWidth = bitmap.getWidth();
                waterMarkHeight = bitmap.getHeight();

                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // The pixels already sit in the heap buffer, so recycling the bitmap first does
                // not affect the array returned here.
                waterMarkData = buffer.array();
                break;
            } catch (OutOfMemoryError e) {
                // 内存不足时加大采样率重试
                Log.e(TAG, e.getMessage());
                options.inSampleSize *= 2;
                Log.e(TAG, "retry decode inSampleSize = " + options.inSampleSize);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                break;
            } catch (Error e) {
                // OutOfMemoryError is taken by the narrower branch above, so only other Errors
                // reach this branch, and they stop the retries.
                Log.e(TAG, e.getMessage());
                break;
            }
        } while (true);


    }


    /**
     * Each setter stores one value and returns this for chaining; build() hands everything to the
     * ExportParam constructor, where the derived values are computed.
     */
    public static final class Builder {
        private int sourceType;
        private MediaItem sourceItem;


        private String outputUrl;
        private int width;
        private int height;
        private int bitrate;
        private int fps;
        private double fov;
        private double distance;
        private boolean isPanoOutPut;

        private boolean removePurple;

        private boolean isRSCEnable;

        private boolean isApplyGyroStabilizer;

        private boolean isDirectionalEnable;

        /**
         * Each set*Filter call appends one FilterParam, so filters keep call order and repeated
         * calls add duplicates. The built param receives this same list object, not a copy.
         */
        private List<FilterParam> filterParams = new ArrayList<>();
        private StickerInfo stickerInfo;

        private CropRect cropRect;

        /**
         * Both matrices are non-null by default, so getPostMatrix and getPreMatrix return a matrix
         * unless a setter passed null.
         */
        private Matrix4 postMatrix = new Matrix4();
        private Matrix4 preMatrix = new Matrix4();

        private List<PlayState> playStates;

        private Context context;

        /**
         * Defaults to 0. Set it whenever background music is used, because buildBGM sizes the
         * clips from it.
         */
        private long videoMediaDuration;

        private boolean isFragmentFormat;

        //bgm相关属性
        private String bgmUrl;
        private long bgmOffset;
        /**
         * A value of 0 or less treats the track as long enough, so it is never looped.
         */
        private long bgmDuration;
        private float bgmWeight = 0;
        /**
         * The built param receives this same map; addMeteData with an existing key replaces that
         * key's value.
         */
        private HashMap<String, Object> metadata = new HashMap<>();

        private int waterMarkResId;
        private CropRect waterMarkRect;
        private float sweepTimeMs;
        private int biasTimeMs;
        private boolean openMotionBlur = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSourceItem(MediaItem item) {
            sourceItem = item;
            return this;
        }

        public Builder setOutputUrl(String url) {
            this.outputUrl = url;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setFov(double fov) {
            this.fov = fov;
            return this;
        }

        public Builder setDistance(double distance) {
            this.distance = distance;
            return this;
        }

        public Builder setRemovePurple(boolean removePurple) {
            this.removePurple = removePurple;
            return this;
        }

        public Builder setSourceType(int mSourceType) {
            this.sourceType = mSourceType;
            return this;
        }

        public Builder setIsPanoOutPut(boolean isPanoOutPut) {
            this.isPanoOutPut = isPanoOutPut;
            return this;
        }

        public Builder setBgmWeight(float bgmWeight) {
            this.bgmWeight = bgmWeight;
            return this;
        }

        public Builder setIsRSCEnable(boolean enable) {
            this.isRSCEnable = enable;
            return this;
        }

        public Builder setIsApplyGyroStabilizer(boolean enable) {
            this.isApplyGyroStabilizer = enable;
            return this;
        }

        public Builder setIsDirectionalEnable(boolean enable) {
            this.isDirectionalEnable = enable;
            return this;
        }

        /**
         * The style, beauty, watermark and LUT setters all do the same append, so only call order
         * tells their entries apart in the list.
         */
        public Builder setStyleFilter(GPUImageFilter styleFilter) {
            this.filterParams.add(FilterParam.create((styleFilter)));
            return this;
        }

        public Builder setBeautyFilter(GPUImageFilter beautyFilter) {
            this.filterParams.add(FilterParam.create(beautyFilter));
            return this;
        }

        public Builder setWaterMarkFilter(GPUImageFilter mWaterMarkFilter) {
            this.filterParams.add(FilterParam.create(mWaterMarkFilter));
            return this;
        }

        public Builder setLutFilter(GPUImageFilter filter) {
            this.filterParams.add(FilterParam.create(filter));
            return this;
        }

        public Builder setWaterMarkResId(int res) {
            this.waterMarkResId = res;
            return this;
        }

        public Builder setWaterMarkRect(CropRect cropRect) {
            this.waterMarkRect = cropRect;
            return this;
        }

        public Builder setStickerInfo(StickerInfo stickerInfo) {
            this.stickerInfo = stickerInfo;
            return this;
        }


        public Builder addMeteData(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }


        public Builder setCropRect(CropRect cropRect) {
            this.cropRect = cropRect;
            return this;
        }

        public Builder setPostMatrix(Matrix4 postMatrix) {
            this.postMatrix = postMatrix;
            return this;
        }

        public Builder setPreMatrix(Matrix4 preMatrix) {
            this.preMatrix = preMatrix;
            return this;
        }

        public Builder setPlayStates(List<PlayState> playStates) {
            this.playStates = playStates;
            return this;
        }

        public Builder setVideoMediaDuration(long videoMediaDuration) {
            this.videoMediaDuration = videoMediaDuration;
            return this;
        }


        public Builder setBgmUrl(String bgmUrl) {
            this.bgmUrl = bgmUrl;
            return this;
        }

        public Builder setBgmOffset(long bgmOffset) {
            this.bgmOffset = bgmOffset;
            return this;
        }

        public Builder setBgmDuration(long bgmDuration) {
            this.bgmDuration = bgmDuration;
            return this;
        }


        /**
         * fragment格式
         *
         * @param isFragmentFormat = true,输出格式是 fmp4。
         */
        public Builder setIsFragmentFormat(boolean isFragmentFormat) {
            this.isFragmentFormat = isFragmentFormat;
            return this;
        }

        public Builder setBiasTimsMs(int biasTimeMs) {
            this.biasTimeMs = biasTimeMs;
            return this;
        }

        public Builder setSweepTimeMs(float sweepTimeMs) {
            this.sweepTimeMs = sweepTimeMs;
            return this;
        }

        public Builder setOpenMotionBlur(boolean openMotionBlur) {
            this.openMotionBlur = openMotionBlur;
            return this;
        }

        public ExportParam build() {
            ExportParam exportParam = new ExportParam(this);
            // Clears the builder's Context after building. A later build() would pass a null
            // context, and the watermark decode would then fail inside its try block and leave no
            // pixel data.
            context = null;
            return exportParam;
        }
    }
}
