/*
 * Runs one export job. On run it builds an INSEditor export strategy from a CaptureRequest, made
 * of media item spans, Bgm, and option strings for size, fps, bitrate, metadata and pano mapping,
 * then starts it. It relays the editor's callbacks as progress, file size, finish, error or cancel
 * messages keyed by the request id. As the CaptureTextureProcessor callback it supplies the
 * renderer, FBO size and viewport geometry. The request's entry in the shared task map is removed
 * on every terminal outcome, and run and cancel lock on the task so a cancel either prevents setup
 * or stops the editor that was created.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arveditor.INSEditor;
import com.melsatra.arveditor.strategy.Strategy;
import com.melsatra.arveditor.strategy.StrategyExport;
import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.MODEL_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.export2.render.FilterParam;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.rajawali3d.postprocessing.passes.RmPurplePass;

public class CaptureTask extends Task implements INSEditor.Callback, CaptureTextureProcessor.Callback {
    private static final String TAG = "CaptureTask";
    private INSEditor mEditor;
    private CaptureTextureProcessor mTextureProcessor;
    private CaptureRequest mCaptureRequest;
    private Strategy mStrategy;
    private boolean mCancel = false;
    private Map mTaskMap;

    /**
     * taskMap is shared with whatever created the task; the task removes its own entry, keyed by
     * request id, when it finishes, fails or is cancelled. The context goes into the inherited
     * mContext for the texture processor and renderer.
     */
    public CaptureTask(Context context, Map taskMap, CaptureRequest request) {
        super();
        mCaptureRequest = request;
        mContext = context;
        mTaskMap = taskMap;
        Log.i("CaptureDebug", "CaptureTask init:" + request.toString());
    }

    /**
     * Parses the input's extra metadata synchronously when it is not yet present, so it is
     * available before the editor starts; if ARObject.create returns null nothing is parsed.
     */
    private void preLoadExtraData() {
        ARObject arObject = ARObject.create(mCaptureRequest.getInput());
        if (arObject != null && !arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
    }

    @Override
    public void run() {
        // The cancel check and the setup share the lock with cancel(). A cancel before setup makes
        // the task report the cancel and return without creating an editor. A cancel after setup
        // finds mEditor set and stops it.
        super.run();
        synchronized (this) {
            if (mCancel) {
                Log.i(TAG, "tast start faild. task is canceled.");
                mTaskMap.remove(mCaptureRequest.getId());
                sendCancel(mCaptureRequest.getId());
                return;
            }
            preLoadExtraData();
            initStrategy();
        }
        // start and releaseStrategy run outside the lock, so a cancel() arriving during the export
        // can still take the lock and call mEditor.stop().
        mEditor.start();
        mEditor.releaseStrategy();
    }

    private void initStrategy() {
        // A new editor and texture processor are created for each run; this task is passed as the
        // processor's callback.
        mEditor = new INSEditor();

        mTextureProcessor = new CaptureTextureProcessor(mContext, mCaptureRequest, this);

        // One MediaItem per CaptureItem, in list order, each aligned to Video.
        StrategyExport.MediaItem[] mediaItems = new StrategyExport.MediaItem[mCaptureRequest.getCaptureItems().size()];
        for (int i = 0; i < mCaptureRequest.getCaptureItems().size(); i++) {
            mediaItems[i] = new StrategyExport.MediaItem();
            mediaItems[i].startTime = mCaptureRequest.getCaptureItems().get(i).startTime;
            mediaItems[i].endTime = mCaptureRequest.getCaptureItems().get(i).endTime;
            mediaItems[i].playbackSpeed = mCaptureRequest.getCaptureItems().get(i).playbackSpeed;
            mediaItems[i].align = StrategyExport.MediaItem.Align.Video;
            mediaItems[i].enableOST = mCaptureRequest.getCaptureItems().get(i).enableOST;
        }
        StrategyExport.BGM bgm = new StrategyExport.BGM();
        bgm.fileUrl = mCaptureRequest.getBgmUrl();
        bgm.offset = mCaptureRequest.getBgmOffset();
        bgm.weight = mCaptureRequest.getBgmWeight();

        int fboWidth = getFboWidth();
        int fboHeight = getFboHeight();

        // Order matters: Width, Height, Fps, DisableHWDecode and Bitrate fill indexes 0 to 4, so
        // Metadata sits at index 5. The metadata loop below appends to options.get(5), so adding
        // an option ahead of it would corrupt another entry.
        List<String> options = new ArrayList<>();
        options.add("ARVEditor:Width=" + fboWidth);
        options.add("ARVEditor:Height=" + fboHeight);
        options.add("ARVEditor:Fps=" + mCaptureRequest.getFrameRate());
        options.add("ARVEditor:DisableHWDecode=0");
        options.add("ARVEditor:Bitrate=" + mCaptureRequest.getBitrate());
        options.add("ARVEditor:Metadata=");
        // The value is 90 when the request asks for fragment format, otherwise 0.
        options.add("ARVEditor:FragmentMP4=" + (mCaptureRequest.isFragmentFormat() ? 90 : 0));

        // Pano options are appended after the Metadata entry, so they leave index 5 in place.
        ISource source = SourceFactory.create(mCaptureRequest.mInput);
        applyPanoInfo(source, options);

        // Only Make, Model and CreateTime pass, renamed to make, model and comment; all other keys
        // are skipped. For example, Make=X turns index 5 into
        // "ARVEditor:Metadata=<key>make</key><value>X</value>", and a null value is written as the
        // text "null".
        for (String key : mCaptureRequest.getMetadata().keySet()) {
            Object value = mCaptureRequest.getMetadata().get(key);
            if (key.equals("Make")) {
                key = "make";
            } else if (key.equals("Model")) {
                key = "model";
            } else if (key.equals("CreateTime")) {
                key = "comment";
            } else {
                continue;
            }
            String xml = options.get(5);
            xml += "<key>" + key + "</key><value>" + value + "</value>";
            options.set(5, xml);
        }


        Log.i(TAG, "input:" + mCaptureRequest.getInput() + " output:" + mCaptureRequest.getOutput()+ " fboWidth:" + fboWidth + " fboHeight:" + fboHeight);
        // The strategy is configured only once the options list is complete, because setOptions
        // receives an array copy of it.
        mStrategy = mEditor.createStrategy(Strategy.Type.Export);
        mStrategy.setInput(mCaptureRequest.getInput());
        mStrategy.setOutput(mCaptureRequest.getOutput());
        mStrategy.setTextureFilter(mTextureProcessor);
        mStrategy.setOptions(options.toArray(new String[options.size()]));
        ((StrategyExport) mStrategy).setMediaItems(mediaItems);
        ((StrategyExport) mStrategy).setBGM(bgm);
        mEditor.addCallback(this);
    }

    /**
     * Error path: the request is dropped from the task map before the error code is reported.
     */
    public void onEditorError(int error) {
        Log.i(TAG, "onEditorError");
        mTaskMap.remove(mCaptureRequest.getId());
        sendError(mCaptureRequest.getId(), error);
    }

    public void onEditorEnd() {
        Log.i(TAG, "onEditorEnd");
        mTaskMap.remove(mCaptureRequest.getId());
        sendFinish(mCaptureRequest.getId());
    }

    /**
     * Any partly written output file is deleted before the cancel is reported.
     */
    @Override
    public void onEditorCanceled() {
        Log.i(TAG, "onEditorCanceled");
        File file = new File(mCaptureRequest.getOutput());
        if (file.exists()) {
            Log.i(TAG, "delete file:" + mCaptureRequest.getOutput());
            file.delete();
        }
        mTaskMap.remove(mCaptureRequest.getId());
        sendCancel(mCaptureRequest.getId());
    }

    /**
     * Only update code 0 triggers a report, and only when the output file exists; the report
     * carries its current length.
     */
    public void onEditorUpdate(int i) {
        if (i == 0) {
            Log.i(TAG, "onEditorUpdate:" + i);
            File file = new File(mCaptureRequest.getOutput());
            if (file.exists()) {
                sendFileSizeChanged(mCaptureRequest.getId(), mCaptureRequest.getOutput(), file.length());
            }
        }
    }

    /**
     * The cast applies to value before the multiplication, so a fraction becomes a percentage,
     * e.g. 0.42 gives 42.0.
     */
    public void onEditorProgress(double value) {
        Log.i(TAG, "onEditorProgress:" + value);
        sendProgress(mCaptureRequest.getId(), (float) value * 100);
    }

    @Override
    public void cancel() {
        // The flag is set under the same lock as run's setup. If the editor does not exist yet,
        // run will see the flag; otherwise the editor is stopped here.
        synchronized (this) {
            mCancel = true;
            if (mEditor != null) {
                Log.i(TAG, "mEditor.stop");
                mEditor.stop();
            }
        }

    }

    @Override
    public Insta360PanoRenderer getRenderer(ISource source, boolean useGyroVideo) {
        Insta360PanoRenderer insta360PanoRenderer = new Insta360PanoRenderer(mContext);
        RenderModel model;
        if (source.hasOffset()) {
            if (ARComposerConfig.isPlanarType(mCaptureRequest.getType())) {
                model = new PlanarStitchModel(insta360PanoRenderer.getId());
            } else {
                model = new SphericalStitchModel(insta360PanoRenderer.getId());
            }
        } else {
            if (ARComposerConfig.isPlanarType(mCaptureRequest.getType())) {
                model = new PlanarModel(insta360PanoRenderer.getId());
            } else {
                model = new SphericalModel(insta360PanoRenderer.getId());
            }
        }
        model.setPreMatrix(mCaptureRequest.getPreMatrix());
        model.setPostMatrix(mCaptureRequest.getPostMatrix());
        ISticker sticker = null;
        StickerInfo stickerInfo = mCaptureRequest.getSticker();
        if (stickerInfo != null) {
            // A resid of -1 together with a file selects the file-based sticker; otherwise the
            // resource id is used. Planar request types get planar stickers and other types get
            // spherical ones.
            if (stickerInfo.getResid() == -1 && stickerInfo.getFile() != null) {
                if (ARComposerConfig.isPlanarType(mCaptureRequest.getType())) {
                    sticker = StickerFactory.createPlanarSticker(mContext, insta360PanoRenderer.getId(), stickerInfo.getFile(), stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                } else {
                    sticker = StickerFactory.createSphericalSticker(mContext, insta360PanoRenderer.getId(), stickerInfo.getFile(), stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                }
            } else {
                if (ARComposerConfig.isPlanarType(mCaptureRequest.getType())) {
                    sticker = StickerFactory.createPlanarSticker(mContext, insta360PanoRenderer.getId(), stickerInfo.getResid(), stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                } else {
                    sticker = StickerFactory.createSphericalSticker(mContext, insta360PanoRenderer.getId(), stickerInfo.getResid(), stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                }
            }
        }

        if (sticker != null) {
            model.getStickerManager().addSticker(sticker.getName(), sticker);
        }

        // Planar types use FishEyeStrategy. Other types use a BaseRenderEffectStrategy with fixed
        // values: normal fov 100, distance 650, VR fov and distance -1, and degreeX 0.
        IRenderEffectStrategy effectStrategy;
        if (ARComposerConfig.isPlanarType(mCaptureRequest.getType())) {
            effectStrategy = new FishEyeStrategy();
        } else {
            effectStrategy = new BaseRenderEffectStrategy() {
                @Override
                protected void initParams() {
                    mNormalFov = 100;
                    mNormalDistance = 650;
                    mVRFov = -1;
                    mVRDistance = -1;
                    mDegreeX = 0;
                }
            };
        }
        BaseScreen screen = new SingleScreen();

        insta360PanoRenderer.init(effectStrategy, null, model, screen);
        // Passes are added after init: the purple-removal pass first, then one adapter per filter
        // in list order; filters that createFilter returns as null are skipped.
        if (mCaptureRequest.getRmPurple()) {
            insta360PanoRenderer.getPostProcessingManager().addPass(new RmPurplePass(insta360PanoRenderer.getId()));
        }

        for (FilterParam filterParam : mCaptureRequest.getFilterParams()) {

            GPUImageFilter filter = filterParam.createFilter(mContext);

            if (filter != null) {
                RajawaliFilterAdapter pass = new RajawaliFilterAdapter(insta360PanoRenderer, filter);
                insta360PanoRenderer.getPostProcessingManager().addPass(pass);
            }
        }
        insta360PanoRenderer.getRenderModelScene().setBackgroundColor(mCaptureRequest.getColor());
        return insta360PanoRenderer;
    }

    @Override
    public int getFboWidth() {
        // Integer division then multiplication rounds down to a multiple of 4; e.g. a width of
        // 1922 gives 1920. The same FBO size is sent to the editor as its Width and Height
        // options.
        return mCaptureRequest.getCropRect().getWidth() / 4 * 4;
    }

    @Override
    public int getFboHeight() {
        return mCaptureRequest.getCropRect().getHeight() / 4 * 4;
    }

    @Override
    public int getViewportWidth() {
        return mCaptureRequest.getWidth();
    }

    @Override
    public int getViewportHeight() {
        return mCaptureRequest.getHeight();
    }

    @Override
    public int getViewportOffsetX() {
        // X is the negated crop left, e.g. left 100 gives -100, while Y is the crop top unchanged.
        return -mCaptureRequest.getCropRect().left;
    }

    @Override
    public int getViewportOffsetY() {
        return mCaptureRequest.getCropRect().top;
    }

    /**
     * Pano options apply only when the viewport equals the FBO size. A stitch source on a planar
     * type gets top-bottom stereo if the viewport is square, or mono equirectangular if it is 2:1.
     * A source with no offset and a non-NORMAL model on a planar type gets mono equirectangular at
     * 2:1. When the sizes differ, mNeedPanoInfo alone decides; e.g. a 3840x1920 viewport and crop
     * with a planar stitch source adds Stere3D=mono and SphericalMapping=equirectangular.
     */
    private void applyPanoInfo(ISource source, List<String> options) {
        boolean hasOffset = source.hasOffset();

        if (getViewportWidth() == getFboWidth() && getViewportHeight() == getFboHeight()) {
            if (hasOffset && ARComposerConfig.isPlanarType(mCaptureRequest.getType())) {
                if (getViewportWidth() == getViewportHeight()) {
                    options.add("ARVEditor:Stere3D=top-bottom");
                } else if (getViewportWidth() == getViewportHeight() * 2) {
                    options.add("ARVEditor:Stere3D=mono");
                    options.add("ARVEditor:SphericalMapping=equirectangular");
                }
            } else if (!hasOffset && source.getModelType() != MODEL_TYPE.NORMAL) {
                if (ARComposerConfig.isPlanarType(mCaptureRequest.getType())) {
                    if (getViewportWidth() == getViewportHeight() * 2) {
                        options.add("ARVEditor:Stere3D=mono");
                        options.add("ARVEditor:SphericalMapping=equirectangular");
                    }
                }
            }
        } else if (mCaptureRequest.mNeedPanoInfo) {
            options.add("ARVEditor:Stere3D=mono");
            options.add("ARVEditor:SphericalMapping=equirectangular");
        }
    }

}
