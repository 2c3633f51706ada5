/*
 * Builds and drives one render-based video export. The constructor turns an ExportParam into an
 * ExportInfo and a texture filter, then passes both, with the source and background music items,
 * to a OneRenderExport whose state callback is registered on the supplied handler. The texture
 * filter later asks for a renderer through mTextureFilterCallback, which builds the model,
 * sticker, view strategy and post-processing passes from the same parameters. startExport and
 * cancel move mState forward, and notifyProgress reports progress and output size while running.
 * The exporter's state notifications release it and forward the outcome to the
 * RenderExportCallback, tagged with mId.
 */
package com.melsatra.insta360.export2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageMotionBlurBlendFilter;
import com.melsatra.arvmedia.exporter.ExportError;
import com.melsatra.arvmedia.exporter.ExportInfo;
import com.melsatra.arvmedia.exporter.OneExportCallback;
import com.melsatra.arvmedia.exporter.OneRenderExport;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.export2.render.RenderExportTextureFilter;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.BaseRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;

import java.io.File;

import org.rajawali3d.postprocessing.passes.RmPurplePass;

/**
 * Each instance runs at most one export: startExport acts only from STATE_IDEL, and no code path
 * ever sets mState back to it.
 */
public class RenderExportTask {

    private static final String TAG = "RenderExportTask";

    private Context mContext;
    private int mId;
    private ExportParam mExportParam;
    private ExportManager.RenderExportCallback mCallback;
    private OneRenderExport mOneRenderExport;
    // 导出状态
    @State
    private int mState;
    /**
     * mState starts as the int default 0, so a new task is in this state until startExport
     * succeeds.
     */
    private static final int STATE_IDEL = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_CANCELING = 2;
    /**
     * STATE_CANCELED, STATE_FINISH and STATE_ERROR are set only from the exporter's state
     * callback, after the exporter is released.
     */
    private static final int STATE_CANCELED = 3;
    private static final int STATE_FINISH = 4;
    private static final int STATE_ERROR = 5;

    /**
     * Used here only to mark mState as holding one of the STATE_ constants above.
     */
    public @interface State {
    }

    /**
     * All of the work happens here, not when the export starts: the exporter is built, the output
     * folder is created and the source is parsed. mContext must be assigned before buildFilter
     * runs, because the filter is created with it.
     */
    public RenderExportTask(Context context, ExportParam exportParam, ExportManager.RenderExportCallback callback, Handler handler, int id) {
        mContext = context;
        mId = id;

        mExportParam = exportParam;
        mCallback = callback;

        // mTextureFilterCallback and mOneExportCallback are field initializers, which Java runs
        // before the constructor body, so both are already set when used here and on the next
        // line.
        mOneRenderExport = new OneRenderExport(exportParam.getSourceItem(),
                exportParam.getBgmItems(),
                exportParam.getBgmWeight(),
                buildExportInfo(exportParam),
                buildFilter(exportParam));
        mOneRenderExport.setStateCallback(mOneExportCallback, handler);
    }

    /**
     * 开始导出
     */
    public void startExport() {
        // Only an idle task starts, so a second call, or a call after cancel or completion, just
        // logs and leaves the state unchanged.
        if (mOneRenderExport != null && mState == STATE_IDEL) {
            mOneRenderExport.start();
            mState = STATE_RUNNING;
        } else {
            Log.e(TAG, "startExport failed : mOneRenderExport = " + mOneRenderExport + ", state = " + mState);
        }
    }

    /**
     * 取消导出
     */
    public void cancel() {
        // Cancelling only asks the exporter to stop. The task stays in STATE_CANCELING until the
        // exporter reports state 1, and onCancel then releases it.
        if (mOneRenderExport != null && mState == STATE_RUNNING) {
            mOneRenderExport.cancel();
            mState = STATE_CANCELING;
        } else {
            Log.e(TAG, "startExport failed : mOneRenderExport = " + mOneRenderExport + ", state = " + mState);
        }
    }

    /**
     * export task存活
     */
    public boolean isAlive() {
        // A cancelling task still counts as alive, because its exporter is not released until a
        // terminal notification arrives.
        return mState == STATE_RUNNING || mState == STATE_CANCELING;
    }

    /**
     * export task运行中
     */
    public boolean isRunning() {
        return mState == STATE_RUNNING;
    }

    /**
     * 获取id
     */
    public int getId() {
        return mId;
    }

    /**
     * 更新进度
     */
    public void notifyProgress() {
        // Reports nothing unless the task is running, so callers can poll this method at any time
        // after start or after an end state.
        if (mState == STATE_RUNNING) {
            if (mCallback != null && mOneRenderExport != null) {// 接收回调
                mCallback.onProgressChange(mId, mOneRenderExport.getProgress());// 更新进度

                File file = new File(mExportParam.getOutputUrl());
                // The size is read from the output file on disk and reported only once the file
                // exists and is non-empty. The reported value can therefore lag behind the
                // progress value.
                if (file.exists() && file.length() > 0) {
                    mCallback.onFileSizeChanged(mId, file.length());// 更新文件大小
                }
            }
        }
    }

    /**
     * 创建导出信息
     */
    private ExportInfo buildExportInfo(ExportParam exportParam) {
        ExportInfo exportInfo = new ExportInfo();
        //output url
        exportInfo.setUrl(exportParam.getOutputUrl());

        //创建output文件夹
        File outputFile = new File(exportParam.getOutputUrl());
        // The parent folder is created here so the exporter can write the output URL. This assumes
        // the URL has a parent path.
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }

        //export bitrate
        exportInfo.setBitrate(exportParam.getBitrate());
        //export fps
        exportInfo.setFps(exportParam.getFps());
        //export width and height
        exportInfo.setWidth(exportParam.getWidth());
        exportInfo.setHeight(exportParam.getHeight());

        //source width and height
        ISource source = SourceFactory.create(exportParam.getSourceUrlForParse());
        // Dual-stream sources report the width of one stream, so the width is doubled. For
        // example, a source width of 2880 is stored as 5760.
        if (exportParam.isDualStream()) {
            exportInfo.setSrcWidth(source.getWidth() * 2);
        } else {
            exportInfo.setSrcWidth(source.getWidth());
        }
        exportInfo.setSrcHeight(source.getHeight());
        exportInfo.setEncFormat(0);
        if (exportParam.isFragmentFormat()) {
            exportInfo.setType(1);
        } else {
            exportInfo.setType(0);
        }

        exportInfo.setEnableX264Decoder(false);
        exportInfo.setEnableX264Encoder(false);

        ExportInfo.EdgeInsets edge = new ExportInfo.EdgeInsets();
        // Only non-panoramic output gets padding. For 1920x1080, leftPadding is 64 and topPadding
        // is 64*1080/1920 = 36. For 1080x1920 the values are swapped. A square output takes the
        // else branch and gets 64 on every side.
        if (!exportParam.isPanoOutput()) {
            // 较长边留 64 像素边距，较短边按宽高比缩放
            int divider = 64;
            int leftPadding, topPadding;
            if (exportParam.getHeight() > exportParam.getWidth()) {
                topPadding = divider;
                // Integer division truncates, so 64*1080/1920 yields 36 exactly, while a ratio
                // such as 1000/1500 yields 42 instead of 42.67.
                leftPadding = divider * exportParam.getWidth() / exportParam.getHeight();
            } else {
                leftPadding = divider;
                topPadding = divider * exportParam.getHeight() / exportParam.getWidth();
            }
            edge.setLeft(leftPadding);
            edge.setRight(leftPadding);
            edge.setTop(topPadding);
            edge.setBottom(topPadding);

        }
        edge.setConvertType(1);

        exportInfo.setSpherical(exportParam.isPanoOutput());

        exportInfo.setEdge(edge);

        //增加运动模糊参数
        exportInfo.setMotionBlur(exportParam.isOpenMotionBlur());

        //add watermark
        if (exportParam.getWaterMarkData() != null) {
            // A watermark is attached only when watermark data is present. The rectangle and size
            // are copied from the same parameters without checks.
            ExportInfo.Watermark waterMask = new ExportInfo.Watermark();
            waterMask.setmWaterMask(exportParam.getWaterMarkData());
            waterMask.setmRect(exportParam.getWaterMarkRect());
            waterMask.setmWaterWidth(exportParam.getWaterMarkWidth());
            waterMask.setmWaterHeight(exportParam.getWaterMarkHeight());
            exportInfo.setWatermark(waterMask);
        }


        return exportInfo;
    }

    /**
     * 创建filter
     */
    private RenderExportTextureFilter buildFilter(ExportParam exportParam) {
        RenderExportTextureFilter filter = new RenderExportTextureFilter(mContext, mTextureFilterCallback, exportParam);
        return filter;
    }

    /**
     * 创建render
     */
    private Insta360PanoRenderer buildRender(ExportParam exportParam) {
        // Called through mTextureFilterCallback, and each call builds a new renderer. The source
        // is parsed again to decide whether stitching models are needed.
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mContext);
        RenderModel renderModel;

        ISource source = SourceFactory.create(exportParam.getSourceUrlForParse());
        // There are four model choices: sources with an offset use the stitch variants, and
        // panoramic output uses the planar models, otherwise the spherical ones.
        if (source.hasOffset()) {
            if (exportParam.isPanoOutput()) {
                renderModel = new PlanarStitchModel(renderer.getId());
            } else {
                renderModel = new SphericalStitchModel(renderer.getId());
            }
        } else {
            if (exportParam.isPanoOutput()) {
                renderModel = new PlanarModel(renderer.getId());
            } else {
                renderModel = new SphericalModel(renderer.getId());
            }
        }

        renderModel.setPreMatrix(exportParam.getPreMatrix());
        renderModel.setPostMatrix(exportParam.getPostMatrix());

        // logo 水印
        ISticker logoSticker = null;
        StickerInfo stickerInfo = exportParam.getStickerInfo();
        if (stickerInfo != null) {
            // A local file is used only when the resource id is -1 and a file is set. In every
            // other case, including -1 with no file, the resource id is passed to the factory.
            if (stickerInfo.getResid() == -1 && stickerInfo.getFile() != null) {//判断logo资源是本地图片或者raw资源
                if (exportParam.isPanoOutput()) {
                    logoSticker = StickerFactory.createPlanarSticker(mContext, renderer.getId(),
                            stickerInfo.getFile(), stickerInfo.getAngle(), stickerInfo.getCenter(),
                            stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                } else {
                    logoSticker = StickerFactory.createSphericalSticker(mContext, renderer.getId(),
                            stickerInfo.getFile(), stickerInfo.getAngle(), stickerInfo.getCenter(),
                            stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                }
            } else {
                if (exportParam.isPanoOutput()) {
                    logoSticker = StickerFactory.createPlanarSticker(mContext, renderer.getId(),
                            stickerInfo.getResid(), stickerInfo.getAngle(), stickerInfo.getCenter(),
                            stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                } else {
                    logoSticker = StickerFactory.createSphericalSticker(mContext, renderer.getId(),
                            stickerInfo.getResid(), stickerInfo.getAngle(), stickerInfo.getCenter(),
                            stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                }
            }
        }
        if (logoSticker != null) {
            renderModel.getStickerManager().addSticker(logoSticker.getName(), logoSticker);
        }

        IRenderEffectStrategy strategy;
        // Panoramic output uses FishEyeStrategy. Otherwise a base strategy is set up with normal
        // FOV 100 and distance 650, and its VR values are left at -1.
        if (exportParam.isPanoOutput()) {
            strategy = new FishEyeStrategy();
        } else {
            strategy = new BaseRenderEffectStrategy() {
                @Override
                protected void initParams() {
                    mNormalFov = 100;
                    mNormalDistance = 650;

                    mVRFov = -1;
                    mVRDistance = -1;

                    mDegreeX = 0f;
                }
            };
        }
        BaseScreen screen = new SingleScreen();
        renderer.init(strategy, null, renderModel, screen);

        // Passes run in the order they are added: the optional purple-removal pass, then the user
        // filters in list order, then motion blur last.
        if (exportParam.isRemovePurple()) {
            renderer.getPostProcessingManager().addPass(new RmPurplePass(renderer.getId()));
        }

        // This reads the field mExportParam rather than the argument, which is the same object in
        // the only caller. Filter params whose createFilter returns null are skipped.
        for (FilterParam filterParam : mExportParam.getFilterParams()) {
            GPUImageFilter gpuImageFilter = filterParam.createFilter(mContext);
            if (gpuImageFilter != null) {
                RajawaliFilterAdapter filter = new RajawaliFilterAdapter(renderer, gpuImageFilter);
                renderer.getPostProcessingManager().addPass(filter);
            }
        }

        // 加入运动模糊的 filter
        GPUImageMotionBlurBlendFilter motionBlur = new GPUImageMotionBlurBlendFilter(mContext);
        // The motion-blur pass is added every time, whatever isOpenMotionBlur returns. That flag
        // only reaches the exporter through ExportInfo.setMotionBlur.
        RajawaliFilterAdapter motionBlurPass = new RajawaliFilterAdapter(renderer, motionBlur);
        renderer.getPostProcessingManager().addPass(motionBlurPass);

        renderer.getRenderModelScene().setBackgroundColor(Color.parseColor("#000000"));

        return renderer;
    }

    /**
     * 导出错误
     */
    private void onError(RenderExportError renderExportError) {
        // The log message handles a null error, but the exporter callback always wraps the error
        // in a new RenderExportError, so the argument here is never null.
        Log.e(TAG, "RenderExport Error : " + (renderExportError == null ? "ExportError is null" : "code = " + renderExportError.getErrorCode() + ", domain = " + renderExportError.getErrorDomain() + ", desc = " + renderExportError.getErrorDesc()));
        //释放导出器
        mOneRenderExport.release();

        // The state is set before the callback, so the listener's onError sees isAlive return
        // false.
        mState = STATE_ERROR;
        if (mCallback != null) {
            mCallback.onError(mId, renderExportError);
        }
    }

    /**
     * 取消导出
     */
    private void onCancel() {
        Log.d(TAG, "canceled");
        //释放导出器
        mOneRenderExport.release();

        mState = STATE_CANCELED;
        if (mCallback != null) {
            mCallback.onCanceled(mId);
        }
    }

    /**
     * 导出完成
     */
    private void onFinish() {
        Log.d(TAG, "export finish: release exporter");
        //释放导出器
        mOneRenderExport.release();

        // Unlike onError and onCancel, the state changes only after onComplete returns, so
        // isRunning and isAlive still return true inside that callback.
        if (mCallback != null) {
            mCallback.onComplete(mId, mExportParam.getOutputUrl());
        }
        mState = STATE_FINISH;
    }

    private RenderExportTextureFilter.Callback mTextureFilterCallback = new RenderExportTextureFilter.Callback() {

        @Override
        public Insta360PanoRenderer getRenderer(ISource source, boolean useGyroVideo) {
            // Ignores source and useGyroVideo and builds everything from mExportParam, so every
            // request gets a fresh renderer with identical settings.
            Insta360PanoRenderer renderer = buildRender(mExportParam);
            return renderer;
        }

    };

    private OneExportCallback mOneExportCallback = new OneExportCallback() {

        @Override
        public void onExportStateNotify(int state, ExportError exportError) {
            // 0: 错误, 1: 已取消, 2: 完成
            if (state == 0) {
                // Any other state value is ignored and leaves mState unchanged.
                onError(new RenderExportError(exportError));
            } else if (state == 1) {
                onCancel();
            } else if (state == 2) {
                onFinish();
            }
        }

    };

}
