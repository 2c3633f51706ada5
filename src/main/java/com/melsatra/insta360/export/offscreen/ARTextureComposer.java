/*
 * Configures and runs an offscreen render-and-encode job. A caller sets the input, output,
 * viewport size, crop rectangle and encoding parameters through setters, then calls startAsync or
 * start. startAsync checks these values and builds a source from the input. For image outputs it
 * writes any embedded thumbnail bytes to a temporary file, then passes image or video encoder
 * options and spherical metadata to ARCompose before opening it. ARComposeTextureProcessor calls
 * back into this object for viewport and FBO sizes and for getRenderer, which chooses a render
 * model and effect strategy and attaches stickers and post-processing passes. release frees the
 * composer and processor under the same lock as startAsync and deletes the temporary file.
 */
package com.melsatra.insta360.export.offscreen;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arcompose.ARCompose;
import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.MODEL_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.CropRect;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.export.services.ExportParamsException;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.DoublePlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarParallaxModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.MagicBallStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.SlomoStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import okio.ByteString;

import org.rajawali3d.cameras.OrthographicCamera;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.postprocessing.passes.RmPurplePass;

/**
 * 离屏渲染合成器：通过ARCompose将输入的视频或图片渲染后输出
 */
public class ARTextureComposer implements ARComposeTextureProcessor.Callback {

    /**
     * Cleared by release; startAsync throws if it is null, so the composer cannot be restarted
     * after release.
     */
    private Context mContext;

    /**
     * Created once in the constructor and set to null in release, which is why every listener
     * setter checks it for null first.
     */
    private ARCompose mARCompose;

    /**
     * Replaced on each startAsync call and de-initialised and cleared in release.
     */
    private ARComposeTextureProcessor mTextureProcessor;

    /**
     * 输入(视频或图片)文件路径
     */
    private String mInput;

    /**input文件内的偏移信息*/
    private String mOffset;

    /**渲染结果文件路径*/
    private String mOutput;

    /**
     * Path of the temporary file written from embedded thumbnail data for image exports; release
     * deletes it, and it stays null when no thumbnail data was found.
     */
    private String mTempFile;

    /**详见 {@link ARComposerConfig}*/
    private int mType;

    /**输出view宽度*/
    private int mWidth;

    /**输出view高度*/
    private int mHeight;

    /***
     * 输出(view)纹理区域(含拖拽黑边)
     */
    private CropRect mCropRect;

    /**视频输出码率*/
    private int mBitrate;

    /**图片输出质量*/
    private int mQuality = 100;

    /**fov*/
    private double mFov;

    /**distance*/
    private double mDistance;

    /**是否需要去紫边*/
    private boolean mRmPurple = false;

    /**扩展的filter*/
    private GPUImageFilter mExtraGPUImageFilter;

    /**预乘矩阵*/
    private Matrix4 mPreMatrix = new Matrix4();

    /**后乘矩阵*/
    private Matrix4 mPostMatrix = new Matrix4();

    /**背景色*/
    private int mColor;

    /**贴纸*/
    private ISticker mSticker;

    /**贴纸信息*/
    private StickerInfo mStickerInfo;

    /**同步锁*/
    private int[] mLock = new int[1];

    /**是否使用硬编*/
    private boolean mUseHardwareEncoder = true;

    /**是否使用硬解码*/
    private boolean mUseHardwareDecoder = true;

    /**是否使用分片封装格式*/
    private boolean mIsFragmentFormat = false;

    /**
     * Read only by applyPanoInfo when the crop rectangle differs from the full viewport; when
     * true, the cropped output is still tagged as a mono spherical file.
     */
    private boolean mNeedPanoInfo;

    /**
     * Passed to the renderer's seamless worker each time getRenderer builds a renderer.
     */
    private boolean mUseSeamless = false;

    /**
     * Written as the ARCompose:SeekPos option with %f, so the default 0.5f becomes "0.500000".
     */
    private float mSeekPos = 0.5f;

    /**
     * Only the keys Make, Model and CreateTime are read, and only for video outputs; startAsync
     * skips all other keys.
     */
    private HashMap<String, Object> mOptions = new HashMap<>();

    /**
     * 构造器
     */
    public ARTextureComposer(Context context, int type) {
        mContext = context;
        mType = type;
        // The composer is bound to the main thread's Looper, whichever thread constructs this
        // object.
        mARCompose = new ARCompose(Looper.getMainLooper());
    }

    public void setOnErrorListener(ARCompose.OnErrorListener l) {
        // After release, mARCompose is null, so the listener is silently not registered.
        if (mARCompose != null) {
            mARCompose.setOnErrorListener(l);
        }
    }

    public void setOnOutputFileUpdateListener(ARCompose.OnOutputFileUpdateListener l) {
        if (mARCompose != null) {
            mARCompose.setOutputFileUpdateListener(l);
        }
    }

    public void setOnCompleteListener(ARCompose.OnCompleteListener l) {
        if (mARCompose != null) {
            mARCompose.setOnCompleteListener(l);
        }
    }

    public void setOnProgressListener(ARCompose.OnProgressListener l) {
        if (mARCompose != null) {
            mARCompose.setOnProgressListener(l);
        }
    }

    public void setRmPurple(boolean rmPurple) {
        mRmPurple = rmPurple;
    }

    public void setExtraGPUImageFilter(GPUImageFilter filter){
        mExtraGPUImageFilter = filter;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void setSeekPos(float pos){
        mSeekPos = pos;
    }

    /**set render view height*/
    public void setHeight(int height) {
        this.mHeight = height;
    }

    /** set render view width*/
    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * set render view part shown
     */
    public void setCropRect(CropRect cropRect) {
        this.mCropRect = cropRect;
    }

    @Override
    public int getViewportWidth() {
        return mWidth;
    }

    @Override
    public int getViewportHeight() {
        return mHeight;
    }

    @Override
    public int getFboWidth() {
        // FBO size is the crop rectangle, not the viewport, so setCropRect must be called before
        // startAsync or these getters will dereference null.
        return mCropRect.getWidth();
    }

    @Override
    public int getFboHeight() {
        return mCropRect.getHeight();
    }

    @Override
    public int getViewportOffsetX() {
        // The offset is negative so that the crop's top-left corner lands at the FBO origin; for
        // example, left = 100 gives -100, moving view column 100 to FBO x = 0.
        return -mCropRect.left;
    }

    @Override
    public int getViewportOffsetY() {
        return -mCropRect.top;
    }

    public void setInput(String input) {
        mInput = input;
    }

    public void setOffset(String offset) {
        this.mOffset = offset;
    }

    public void setOutput(String output) {
        mOutput = output;
    }

    public void setFov(double fov) {
        mFov = fov;
    }

    public void setSticker(ISticker sticker) {
        mSticker = sticker;
    }

    public void setStickerInfo(StickerInfo stickerInfo) {
        mStickerInfo = stickerInfo;
    }

    public void setUseSeamless(boolean bool) {
        mUseSeamless = bool;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double mDistance) {
        this.mDistance = mDistance;
    }

    public void setUseHardwareEncoder(boolean useHardwareEncoder) {
        mUseHardwareEncoder = useHardwareEncoder;
    }

    public void setUseHardwareDecoder(boolean useHardwareDecoder) {
        mUseHardwareDecoder = useHardwareDecoder;
    }

    public void setFragmentFormat(boolean isFragmentFormat) {
        this.mIsFragmentFormat = isFragmentFormat;
    }

    public void setNeedPanoInfo(boolean v) {
        this.mNeedPanoInfo = v;
    }

    public ARCompose getARCompose(){
        return mARCompose;
    }

    public void setPreMatrix(Matrix4 preMatrix) {
        mPreMatrix = preMatrix;
    }

    public void setPostMatrix(Matrix4 postMatrix) {
        mPostMatrix = postMatrix;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public void setQuality(int qulity) {
        this.mQuality = qulity;
    }

    public void setOption(String key, Object value){
        mOptions.put(key, value);
    }

    /**
     * 设置渲染器
     * @param source - 输入数据（渲染参数调节）
     * @param useGyroVideo - 是否使用陀螺仪视频
     * @return 初始化后的Insta360PanoRenderer
     */
    @Override
    public Insta360PanoRenderer getRenderer(ISource source, boolean useGyroVideo) {
        // 初始化渲染器
        Insta360PanoRenderer mRenderer = new Insta360PanoRenderer(mContext);
        // A new renderer is built on every call, so seamless, sticker and filter settings are
        // applied again each time.
        mRenderer.getSeamlessWorker().setEnabled(mUseSeamless);

        // The source here comes from the texture processor rather than the one startAsync creates,
        // so the offset string has to be applied to it separately.
        if(!TextUtils.isEmpty(mOffset)){
            source.updateOffset(mOffset);
        }

        RenderModel renderModel;
        IRenderEffectStrategy strategy;

        // A 120fps input in thumbnail-stitch mode is checked before the planar branch and always
        // gets the slow-motion strategy on a spherical stitch model.
        if (MetaUtil.is120fpsVideo(mInput) && mType == ARComposerConfig.TYPE_THUMBNAIL_STITCH) {
            strategy = new SlomoStrategy();
            renderModel = new SphericalStitchModel(mRenderer.getId());
        }
        else if(ARComposerConfig.isPlanarType(mType)) {

            float u = 0;

            int width = source.getWidth();
            int height = source.getHeight();

            // Falls back to dimensions parsed from the file when the source reports zero, which
            // keeps the aspect-ratio division below from dividing by zero.
            if (width == 0 || height == 0){
                ARObject object = ARObject.create(mInput);
                int[] dims = object.getDimension();
                width = dims[0];
                height = dims[1];
                Log.i("ARTextureComposer", "use dimension");
            }
            // ir is the source aspect ratio and vr is the viewport aspect ratio; for example,
            // 3840x1920 gives ir = 2.0 and a 1920x1080 viewport gives vr ≈ 1.778.
            float ir = width * 1.0f / height;
            float vr = getViewportWidth() * 1.0f / getViewportHeight();

            Log.i("ARTextureComposer", "w=" + width + " h=" + height + " vw=" + getViewportWidth() + " vh=" + getViewportHeight());

            // With offset data the model is chosen in this order: a square viewport gives a
            // parallax model, a "stereo" comment gives the double planar model, a gyro video gives
            // the shader model, and anything else gives the plain planar stitch model.
            if(source.hasOffset()){

                if (getViewportWidth() == getViewportHeight()){
                    renderModel = new PlanarParallaxModel(mRenderer.getId());
                }
                else {
                    if (source.getComment() != null && source.getComment().equals("stereo"))
                        renderModel = new DoublePlanarStitchModel(mRenderer.getId());
                    else
                        if (useGyroVideo) {
                            renderModel = new ShaderPlanarStitchModel(mRenderer.getId());
                        } else {
                            renderModel = new PlanarStitchModel(mRenderer.getId());
                        }

                }
            }else{
                // The model width is fixed at 4.0 units and the height is scaled by the source
                // aspect, so 3840x1920 gives a 4.0 x 2.0 plane.
                renderModel = new PlanarModel(mRenderer.getId(),
                        4.0f, height * 4.0f / width);
            }

            // Uses exact float comparison, so any difference in ratio, however small, triggers the
            // adjustment.
            if (vr != ir) {

                Log.i("ARTextureComposer", "vr=" + vr + " sr=" + ir + " m=" + source.getModelType());
                if (source.getModelType() == MODEL_TYPE.SPHERICAL_TOP_BOTTOM) {
                    // For top-bottom sources the visible height is 4/vr; with vr = 1.6, sh = 2.5
                    // and u = -(4 - 2.5) / 2 = -0.75 is applied as the model's Y.
                    float sh = 4.0f / vr;
                    u = -(4.0f - sh) / 2;
                    renderModel.setY(u);
                } else if (source.getModelType() == MODEL_TYPE.SPHERICAL_LEFT_RIGHT) {
                    // For left-right sources the visible width equals vr; with ir = 2.0 and vr =
                    // 1.5, u = -(2.0 - 1.5) = -0.5 is applied as the model's X.
                    float sw = 1.0f * vr;
                    u = -(ir - sw);
                    renderModel.setX(u);
                } else if (source.getModelType() == MODEL_TYPE.NORMAL) {
                    // The casts require the chosen model to be a PlanarRenderModel whose camera is
                    // an OrthographicCamera.
                    OrthographicCamera c = ((OrthographicCamera)renderModel.getCamera());
                    double sw = ((PlanarRenderModel)renderModel).getWidth();
                    double sh = ((PlanarRenderModel)renderModel).getHeight();

                    // Keeps one model dimension and shrinks the other to match the viewport ratio;
                    // for a 4x2 model with vr = 3, sh becomes 4/3, and with vr = 1, sw becomes 2.
                    if (vr > ir) {
                        sh = sw / vr;
                    }
                    else {
                        sw = sh * vr;
                    }
                    c.setDstWidthAndHeight(sw, sh);
                    // The int casts truncate, so a height of 1.333 becomes 1 for the projection,
                    // while the destination size above keeps the fraction.
                    c.setProjectionMatrix((int)sw, (int)sh);
                }
            }

            // Planar types always use the default fish-eye strategy; mFov and mDistance are not
            // used on this path.
            strategy = new FishEyeStrategy();
        }
        else {
            switch(mType){
                // 小行星
                case ARComposerConfig.TYPE_THUMBNAIL_LITTLESTAR:
                case ARComposerConfig.TYPE_VIDEO_LITTLESTAR:

                    // Custom fov and distance are used only when both are positive; a zero or
                    // negative value in either one falls back to the strategy defaults.
                    if (mFov > 0 && mDistance > 0) {
                        strategy = new LittleStarStrategy(mFov, mDistance, -1.0, -1.0, 0.0);
                    } else {
                        strategy = new LittleStarStrategy();
                    }

                    break;

                // 水晶球
                case ARComposerConfig.TYPE_THUMBNAIL_MAGICBALL:
                case ARComposerConfig.TYPE_VIDEO_MAGICBALL:

                    if(mFov > 0 && mDistance > 0){
                        strategy = new MagicBallStrategy(mFov, mDistance);
                    }
                    else{
                        strategy = new MagicBallStrategy();
                    }
                    break;

                default:
                    // Every non-planar type other than little-star and magic-ball uses the
                    // fish-eye strategy.
                    if (mFov > 0 && mDistance > 0) {
                        strategy = new FishEyeStrategy(mFov, mDistance);
                    } else {
                        strategy = new FishEyeStrategy();
                    }
                    break;
            }

            // Spherical outputs use the stitch model only when the source carries offset data.
            if(source.hasOffset()){
                renderModel = new SphericalStitchModel(mRenderer.getId());
            }
            else{
                renderModel = new SphericalModel(mRenderer.getId());
            }

        }

        // The same pre and post matrices are applied whichever model was chosen; both default to
        // new Matrix4 instances.
        renderModel.setPreMatrix(mPreMatrix);
        renderModel.setPostMatrix(mPostMatrix);

        Log.i("xxx", "sstrategy:" + strategy.getClass().getName());

        // The sticker is built only once; because mSticker is non-null afterwards, later
        // getRenderer calls reuse it and do not rebuild it from mStickerInfo.
        if(mSticker == null && mStickerInfo != null){

            if(ARComposerConfig.isPlanarType(mType)){
                // A file sticker is used only when the resource id is -1 and a file is present;
                // otherwise the resource id is used, even when it is -1 and the file is null.
                if(mStickerInfo.getResid() == -1 && mStickerInfo.getFile() != null ){
                    mSticker = StickerFactory.createPlanarSticker(mContext, mRenderer.getId(), mStickerInfo.getFile(), mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(), mStickerInfo.isLogoMode());
                }
                else{
                    mSticker = StickerFactory.createPlanarSticker(mContext, mRenderer.getId(), mStickerInfo.getResid(), mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(), mStickerInfo.isLogoMode());
                }
            }
            else{
                if(mStickerInfo.getResid() == -1 && mStickerInfo.getFile() != null ){
                    mSticker = StickerFactory.createSphericalSticker(mContext,  mRenderer.getId(), mStickerInfo.getFile(), mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(), mStickerInfo.isLogoMode());
                }
                else{
                    mSticker = StickerFactory.createSphericalSticker(mContext, mRenderer.getId(), mStickerInfo.getResid(), mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(), mStickerInfo.isLogoMode());
                }
            }
        }

        if(mSticker != null){
            // Stickers are registered under their own name, so a sticker with the same name takes
            // the same key.
            renderModel.getStickerManager().addSticker(mSticker.getName(), mSticker);
        }

        BaseScreen mScreen = new SingleScreen();
        mRenderer.init(strategy, null, renderModel, mScreen);

        //设置紫边过滤
        if (mRmPurple){
            // Passes are added in order, so purple-fringe removal is added before the extra
            // GPUImage filter when both are set.
            mRenderer.getPostProcessingManager().addPass(new RmPurplePass(mRenderer.getId()));
        }
        // 扩展的渲染后处理
        if (mExtraGPUImageFilter != null){
            RajawaliFilterAdapter filter = new RajawaliFilterAdapter(mRenderer, mExtraGPUImageFilter);
            mRenderer.getPostProcessingManager().addPass(filter);
        }

        // mColor defaults to 0 when setColor is never called.
        mRenderer.getRenderModelScene().setBackgroundColor(mColor);

        return mRenderer;
    }

    /**
     * 检查输入配置，配置ARCompose的输入、输出及编码参数，并异步开始合成
     */
    public void startAsync() throws ExportParamsException {

        // Shares the lock with release so that setup and teardown cannot interleave.
        synchronized (mLock){
            // A type of 0 is treated as unset.
            if (mInput == null || mOutput == null || mType == 0) {
                throw new ExportParamsException("compose input or output has null value!!");
            }

            if (mARCompose == null || mContext == null) {
                Log.e("ARTextureComposer", "mARCompose or mContext is null!!");
                throw new ExportParamsException("arCompose is null or context is null !!");
            }

            // This source is used only for the offset and for applyPanoInfo; the renderer gets its
            // source from the texture processor instead.
            ISource source = SourceFactory.create(mInput);

            if(!TextUtils.isEmpty(mOffset)){
                source.updateOffset(mOffset);
            }

            // For image exports this may be replaced by the temporary thumbnail file; the texture
            // processor below still receives the original mInput.
            String input = mInput;

            if (!ARComposerConfig.isVideoType(mType)) {

                Log.i("export", "output is image!!");

                ARObject object = ARObject.create(mInput);
                // Thumbnail data is parsed synchronously so that hasThumbnailData reflects the
                // file before it is checked.
                object.syncParseThumbnailData();

                // 有缩略图数据时，先写成临时文件作为输入
                if (object.hasThumbnailData()){
                    Log.i("export", "has thumbnail data");
                    ByteString thums = object.getThumbnailData();

                    // The thumbnail bytes are released only after they have been written to disk;
                    // an IOException here surfaces as a RuntimeException, not an
                    // ExportParamsException.
                    input = transformToFile(thums);
                    object.releaseThumbnailData();
                    mTempFile = input;
                }
            }

            mARCompose.setDataSource(input, null);

            mTextureProcessor = new ARComposeTextureProcessor(mInput, this);
            mARCompose.setTextureFilter(mTextureProcessor, true);

            // 图片压缩
            if (!ARComposerConfig.isVideoType(mType)) {

                // Output width comes from the crop rectangle width; the crop height goes to the
                // shared thumbnail-options helper.
                mARCompose.setOption(String.format(Locale.ROOT, "ARCompose:TargetWidth=%d", getFboWidth()));
                ARComposerConfig.setupGenerateCommonThumbnailOptions(mARCompose, getFboHeight());
                // Quality defaults to 100 unless setQuality is called.
                mARCompose.setOption("FFEncoder:JpegTurboEncodingQuality=" + mQuality);
                Log.i("xym", "export image quality:" + mQuality);

            }
            // 视频压缩
            else{

                // A bitrate is required only for video; image exports ignore it.
                if(mBitrate == 0){
                    throw new ExportParamsException("compose bitrate is zero !!");
                }

                mARCompose.setOption(String.format(Locale.ROOT, "ARCompose:TargetWidth=%d",
                        getFboWidth()));
                Iterator<String> iterator = mOptions.keySet().iterator();

                // 将Make、Model、CreateTime写入FFMuxer的metadata
                while(iterator.hasNext()){

                    String key = iterator.next();
                    Object obj = mOptions.get(key);
                    String option = null;

                    if(key.equals("Make")){
                        option = "FFMuxer:metadata:make=" + obj;
                    }
                    else if(key.equals("Model")){
                        option = "FFMuxer:metadata:model=" + obj;
                    }
                    else if(key.equals("CreateTime")){
                        // CreateTime is stored in the muxer's comment metadata field because no
                        // separate time field is used.
                        option = "FFMuxer:metadata:comment=" + obj;
                    }
                    else{
                        continue;
                    }

                    mARCompose.setOption(option);
                }

                // 视频编码参数：码率、软硬编解码、封装格式
                ARComposerConfig.setupProcessCommonVideoOptions(mARCompose, getFboHeight(), mBitrate, mUseHardwareEncoder, mUseHardwareDecoder, mIsFragmentFormat);
            }

            // Locale.ROOT keeps the decimal separator a dot whatever the device locale is.
            mARCompose.setOption(String.format(Locale.ROOT,
                    "ARCompose:SeekPos=%f", mSeekPos));

            applyPanoInfo(source);

            // The output path must be set before open, which begins composing asynchronously.
            mARCompose.setOutput(mOutput);
            mARCompose.open();

        }
    }

    private String transformToFile(ByteString thums) {

        // The temporary file sits next to the output, with ".te" added to its path.
        String outputPath = mOutput + ".te";
        Log.i("export", "outputPath:" + outputPath);
        saveOutputToFile(thums.toByteArray(), outputPath);
        return outputPath;
    }

    private void saveOutputToFile(byte[] outImgBuf, String output) {

        // A null buffer writes nothing and returns normally, yet the caller still returns the
        // path.
        if (outImgBuf == null) {
            return;
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(output);
            fos.write(outImgBuf);
        } catch (IOException e) {
            // On a failed open or write, the stream is closed if it was opened and the error is
            // rethrown unchecked.
            Log.e("Insta360", "failed to save file, path: " + output + ": " + e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            throw new RuntimeException(e);
        }

        try {
            fos.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    private void applyPanoInfo(ISource source){

        boolean hasParallaxData = source.hasOffset();

        // This branch applies only when the crop covers the whole viewport, meaning the output
        // frame is not cropped.
        if(getViewportWidth() == getFboWidth() &&
            getViewportHeight() == getFboHeight()) {
            //输出不被裁切的完整画面

            if(hasParallaxData && ARComposerConfig.isPlanarType(mType)){
                // With parallax data, a square viewport is tagged top-bottom and a 2:1 viewport
                // such as 3840x1920 is tagged mono; any other ratio gets no spherical tag.
                if(getViewportWidth() == getViewportHeight()){
                    mARCompose.setOption("FFMuxer:SphericalType=top-bottom");
                }
                else if(getViewportWidth() == getViewportHeight() * 2){
                    mARCompose.setOption("FFMuxer:SphericalType=mono");
                }
            }
            else if(!hasParallaxData && source.getModelType() != MODEL_TYPE.NORMAL && ARComposerConfig.isPlanarType(mType) && getViewportWidth() == getViewportHeight() * 2){
                // Without parallax data, only a non-NORMAL source rendered in a planar type into a
                // 2:1 viewport is tagged mono.
                mARCompose.setOption("FFMuxer:SphericalType=mono");
            }
        }
        //输出只是view的一部分
        else if(mNeedPanoInfo){
            // A cropped output is tagged only when the caller has requested it through
            // setNeedPanoInfo.
            mARCompose.setOption("FFMuxer:SphericalType=mono");
        }
    }
    /**
     * 启动合成并等待结束，返回结果码；参数错误时返回-1
     */
    public int start() {
        // Blocks until the composer finishes and returns its end code; only ExportParamsException
        // is mapped to -1, and unchecked exceptions propagate to the caller.
        try {
            startAsync();
            return mARCompose.waitEnd();
        }
        catch (ExportParamsException e) {
            com.melsatra.nativeutils.Log.e("ARTextureComposer", "error:" + e.getMessage());
            return -1;
        }
    }

    public void release(){
        // Uses the same lock as startAsync; after this call, mContext and mARCompose are null, so
        // the instance cannot be started again.
        synchronized (mLock){

            if(mARCompose != null){
                com.melsatra.nativeutils.Log.i("ARTextureComposer", "realese arcompose");
                mARCompose.release();
                mARCompose = null;
            }

            if(mTextureProcessor != null){
                mTextureProcessor.deInit();
                mTextureProcessor = null;
            }

            mContext = null;

            if(mTempFile != null){
                File f = new File(mTempFile);
                // The result of delete is not checked, and the path is cleared either way.
                f.delete();
                mTempFile = null;
            }
        }
    }
}
