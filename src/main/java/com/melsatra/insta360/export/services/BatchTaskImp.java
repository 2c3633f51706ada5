/*
 * Adapts one export Request to the BatchTask rendering pipeline. It derives viewport and FBO
 * sizes, crop offsets, pre and post matrices, the sticker, the effect strategy and the render
 * model from the request type and a source built from the input path. When rendering ends,
 * onTaskComplete removes the task from the shared map keyed by request id. On success it writes
 * the output file, then pano info, then EXIF and extra metadata. It then sends one broadcast
 * limited to the app package, and mSendFlag stops any later broadcast from the same instance.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;
import android.content.Intent;

import com.melsatra.arcompose.BatchImageFilter;
import com.melsatra.arcompose.BatchTask;
import com.melsatra.arcompose.ImageUtils;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.Gps;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.MODEL_TYPE;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.ExifTools;
import com.melsatra.insta360.arutils.utils.FulldataGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.GyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.CylinderRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.DoublePlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.PerPlanarRenderModel;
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
import com.melsatra.insta360.sdk.render.renderer.strategy.BaseRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.MagicBallStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.SlomoStrategy;
import com.melsatra.nativeutils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.rajawali3d.cameras.OrthographicCamera;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

class BatchTaskImp extends BatchTask implements ITask {
    /**
     * Set by whichever of sendFinish, sendCancel or sendError runs first; once true, all three
     * skip sending.
     */
    protected boolean mSendFlag;
    private Request mRequest;
    /**
     * Raw map shared with the creator, keyed by request id; this task removes its own entry on
     * completion and then drops the reference.
     */
    private Map mTaskMap;
    /**
     * Held weakly so the task does not keep the Context alive; getContext returns null once it has
     * been collected.
     */
    private WeakReference<Context> mContextRef;
    private boolean mIsRunning;

    /**
     * The base class gets the input path; preLoadExtraData needs only mRequest, so it can run
     * before the map and context are stored.
     */
    public BatchTaskImp(Context context, Map map, Request request) {
        super(request.getInput());
        this.mRequest = request;
        this.preLoadExtraData();
        this.mTaskMap = map;
        this.mContextRef = new WeakReference<>(context);
        Log.i("xym", "BatchTaskImp init:" + this.mRequest.toString());
    }

    /**
     * Parses the input's extra metadata at construction when it is not loaded yet, instead of
     * during rendering.
     */
    private void preLoadExtraData() {
        ARObject object = ARObject.create(this.mRequest.getInput());
        if (object != null && !object.hasExtraMetaData()) {
            object.syncParse();
        }

    }

    public Request getRequest() {
        return this.mRequest;
    }

    public boolean isRunning() {
        return this.mIsRunning;
    }

    /**
     * Tasks are compatible when their render-model inputs match; the cast means the other task
     * must also be a BatchTaskImp.
     */
    public boolean onIsCompatibleWithTask(BatchTask batchTask) {
        return this.isSameRenderModel((BatchTaskImp) batchTask);
    }


    /**
     * Result 0 means success, -231 means cancelled, and any other value is forwarded as the error
     * code; the map entry is removed first in every case.
     */
    public void onTaskComplete(int result, byte[] imgData) {
        this.mIsRunning = false;
        if (this.mTaskMap != null) {
            this.mTaskMap.remove(this.mRequest.getId());
        }

        if (result == 0) {
            android.util.Log.i("Insta360", "task complete, result: " + result + ", out size: " + imgData.length);
            // The file must exist before the pano info and extra info are written into it. The
            // finish broadcast goes last so receivers see the finished file. A failed write is
            // reported as error -1 instead.
            try {
                this.saveOutputToFile(imgData);
            } catch (RuntimeException e) {
                this.sendError(this.mRequest.getId(), -1);
                // The early return skips the final reset, so the map reference is dropped here
                // too.
                this.mTaskMap = null;
                return;
            }
            this.applyPanoInfo();
            this.applyExtraInfo();
            this.sendFinish(this.mRequest.getId());
        } else if (result == -231) {
            this.sendCancel(this.mRequest.getId());
            android.util.Log.e("Insta360", "task cancel: " + result);
        } else {
            this.sendError(this.mRequest.getId(), result);
            android.util.Log.e("Insta360", "task failed: " + result);
        }

        this.mTaskMap = null;
    }


    /**
     * A null buffer writes nothing and returns normally, so the success path still goes on.
     * IOExceptions are wrapped in RuntimeException so that onTaskComplete reports them as error
     * -1; on a write failure the stream is closed before the rethrow.
     */
    private void saveOutputToFile(byte[] outBuff) {
        if (outBuff == null) {
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(this.mRequest.getOutput());
            fos.write(outBuff);

        } catch (IOException ioe) {
            android.util.Log.e("Insta360", "failed to save file, path: " + mRequest.getOutput() + ": " + ioe);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            throw new RuntimeException(ioe);
        }

        try {
            fos.close();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Pano info is always written when the request asks for it. Otherwise it is written only when
     * the crop equals the viewport: at 1:1 or 2:1 for planar types whose source has an offset, or
     * at 2:1 for non-NORMAL sources without one. Example: a 2048x1024 viewport with a 2048x1024
     * crop and an offset qualifies, but a 1920x1024 crop does not.
     */
    private void applyPanoInfo() {
        ISource source = this.createSource();
        boolean hasOffset = source.hasOffset();
        if (this.mRequest.needPanoInfo()) {
            ImageUtils.writePanoInfo(this.mRequest.getOutput());
        } else if (this.getViewportWidth() == this.getFboWidth() && this.getViewportHeight() == this.getFboHeight()) {
            if (hasOffset && ARComposerConfig.isPlanarType(this.mRequest.getType())) {
                if (this.getViewportWidth() == this.getViewportHeight()) {
                    ImageUtils.writePanoInfo(this.mRequest.getOutput());
                } else if (this.getViewportWidth() == this.getViewportHeight() * 2) {
                    ImageUtils.writePanoInfo(this.mRequest.getOutput());
                }
            } else if (!hasOffset && source.getModelType() != MODEL_TYPE.NORMAL && ARComposerConfig.isPlanarType(this.mRequest.getType()) && this.getViewportWidth() == this.getViewportHeight() * 2) {
                ImageUtils.writePanoInfo(this.mRequest.getOutput());
            }
        }

    }

    /**
     * Runs only when both files exist and the output is detected as an image. EXIF is copied from
     * the input first, then the extra data and request metadata are written over it. Any Throwable
     * is logged and swallowed, so a metadata failure still ends in sendFinish.
     */
    private void applyExtraInfo() {
        try {
            File inputFile = new File(this.mRequest.getInput());
            File outputFile = new File(this.mRequest.getOutput());
            if (inputFile.exists() && outputFile.exists()) {
                ISource source = SourceFactory.create(this.mRequest.getInput());
                ISource sourceOut = SourceFactory.create(this.mRequest.getOutput());
                if (source != null && sourceOut != null && sourceOut.getType() == SOURCE_TYPE.IMAGE) {
                    ExifTools.copyExifFromOtherFile(this.mRequest.getInput(), this.mRequest.getOutput());
                    this.writeExtraData();
                    this.writeExifInfo();
                }
            }
        } catch (Throwable t) {
            Log.e("error", "e:" + t);
        }

    }

    /**
     * Copies identity fields from the input's metadata into the output's, marks the output as
     * "stitch", stamps the export time with the current clock, and commit stores the result.
     */
    private void writeExtraData() {
        ARObject sourceArObject = ARObject.create(this.mRequest.getInput());
        ARObject arObject = ARObject.create(this.mRequest.getOutput());
        arObject.setFileType("stitch");
        arObject.setVersion(sourceArObject.getVersion());
        arObject.setSerialNumber(sourceArObject.getSerialNumber());
        arObject.setCreationTime(sourceArObject.getCreationTime());
        arObject.setGps(sourceArObject.getGps());
        arObject.setIp(sourceArObject.getIp());
        arObject.setExportTime(System.currentTimeMillis());
        arObject.setCameraType(sourceArObject.getCameraType());
        arObject.setFWVersion(sourceArObject.getFWVersion());
        arObject.commit();
    }

    /**
     * Only the Make, Model, CreateTime and GPS keys are mapped; all others are skipped. meta
     * accumulates entries, and writeImageMeta runs after each recognised key, so each write
     * carries the earlier entries too. Example: {Make, GPS} gives two writes, and the second holds
     * both. A value of another type throws ClassCastException, which applyExtraInfo catches.
     */
    private void writeExifInfo() {
        ImageUtils.ImageMeta meta = new ImageUtils.ImageMeta();
        Iterator<String> iterator = this.mRequest.getMetadata().keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object o = this.mRequest.getMetadata().get(key);
            if (o != null) {
                if (key.equals("Make")) {
                    meta.exif.put("Exif.Image.Make", (String) o);
                } else if (key.equals("Model")) {
                    meta.exif.put("Exif.Image.Model", (String) o);
                } else if (key.equals("CreateTime")) {
                    meta.xmp.put("Xmp.GPano.SourceImageCreateTime", (String) o);
                } else if (key.equals("GPS")) {
                    Gps gps = (Gps) o;
                    ImageUtils.ExifDataTool.writeGps(meta.exif, new ImageUtils.GpsData(gps.getLatitude(), gps.getLongitude(), gps.getAltitude()));
                } else {
                    continue;
                }

                ImageUtils.writeImageMeta(this.mRequest.getOutput(), meta);
            }
        }

    }

    public BatchImageFilter onCreateNewImageFilter() {
        return new BatchImageFilterProcessor();
    }

    /**
     * Only logs; a single batch task cannot be cancelled this way.
     */
    public void cancel() {
        android.util.Log.e("error", "The batch task can't cancel for single");
    }

    /**
     * Target size is the crop size rounded down to a multiple of 4. Example: 1922x961 becomes
     * 1920x960. PNG output is chosen only when the output path ends in "png", ignoring case;
     * otherwise the base default format stays.
     */
    public int onInit() {
        this.mIsRunning = true;
        this.targetWidth = this.getFboWidth() / 4 * 4;
        this.targetHeight = this.getFboHeight() / 4 * 4;
        if (this.mRequest.getOutput().toLowerCase().endsWith("png")) {
            this.targetFormat = "png";
        }
        android.util.Log.i("BatchTaskImp", "targetWidth:" + this.targetWidth + " targetHeight:" + this.targetHeight);
        this.setPos(this.mRequest.getSeekPosition());
        this.setQuality(this.mRequest.getQuality());
        android.util.Log.i("BatchTaskImp", "getSeekPosition:" + this.mRequest.getSeekPosition());
        android.util.Log.i("BatchTaskImp", "getQuality:" + this.mRequest.getQuality());
        return 0;
    }

    public Matrix4 getPreMatrix() {
        return this.mRequest.getPreMatrix();
    }

    /**
     * Video sources build a new gyro decoder from the input on every call, using the full-data
     * decoder for 120fps files. The request's post matrix is returned when the source is not a
     * video or the decoder gives no matrix for this timestamp.
     */
    public Matrix4 getPostMatrix(long framePtsUs) {
        ISource source = this.createSource();
        if (source.getType() == SOURCE_TYPE.VIDEO) {
            IGyroStabilizerDecoder stabilizerDecoder = null;
            if (MetaUtil.is120fpsVideo(this.mRequest.getInput())) {
                stabilizerDecoder = new FulldataGyroStabilizerDecoder(this.mRequest.getInput());
            } else {
                stabilizerDecoder = new GyroStabilizerDecoder(this.mRequest.getInput());
            }

            float[] matrix = stabilizerDecoder.getMatrix(framePtsUs, true);
            if (matrix != null) {
                Matrix4 matrix4 = this.getMatrix(matrix);
                android.util.Log.i("xym", "matrix4:" + matrix4 + " framePtsUs:" + framePtsUs);
                return matrix4;
            }
        } else {
            return this.mRequest.getPostMatrix();
        }

        return this.mRequest.getPostMatrix();
    }

    private Matrix4 getMatrix(float[] gyroDecodeValues) {
        if (gyroDecodeValues == null) {
            new Matrix4();
        }

        // The decoded values are transposed, and unless the input is a one-lens video they are
        // combined with a fixed ±1 matrix through dotMultiply.
        Matrix4 result = new Matrix4(gyroDecodeValues);
        result.transpose();
        if (!MetaUtil.isVideoOfOne(this.mRequest.getInput())) {
            result.dotMultiply(new Matrix4(new float[]{1.0F, 1.0F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F}));
        }

        return result;
    }

    public int getViewportWidth() {
        return this.mRequest.getWidth();
    }

    public int getViewportHeight() {
        return this.mRequest.getHeight();
    }

    /**
     * The FBO takes the crop rectangle's size, while the viewport takes the request's full width
     * and height.
     */
    public int getFboWidth() {
        return this.mRequest.getCropRect().getWidth();
    }

    public int getFboHeight() {
        return this.mRequest.getCropRect().getHeight();
    }

    /**
     * Example: a crop with left 100 and bottom 1024 in a viewport 1024 high gives offsets X -100
     * and Y 0.
     */
    public int getViewportOffsetX() {
        return -this.mRequest.getCropRect().left;
    }

    public int getViewportOffsetY() {
        return this.mRequest.getCropRect().bottom - this.getViewportHeight();
    }

    /**
     * A new source is built on each call with the request offset applied, so applyPanoInfo,
     * isSameRenderModel and createRenderModel each work on their own instance.
     */
    public ISource createSource() {
        ISource imageSource = SourceFactory.create(this.mRequest.getInput());
        imageSource.updateOffset(this.mRequest.getOffset());
        android.util.Log.i(TAG, "update offset:" + imageSource.getOffset());
        return imageSource;
    }

    /**
     * Returns null when the request has no sticker. The file variant is used only when resid is -1
     * and a file is set; otherwise the resid variant is used. The request type picks planar or
     * spherical placement.
     */
    public ISticker createSticker(String id) {
        StickerInfo stickerInfo = this.mRequest.getSticker();
        if (stickerInfo == null) {
            return null;
        } else {
            ISticker iSticker;
            if (ARComposerConfig.isPlanarType(this.mRequest.getType())) {
                if (stickerInfo.getResid() == -1 && stickerInfo.getFile() != null) {
                    iSticker = StickerFactory.createPlanarSticker(this.getContext(), id, stickerInfo.getFile(), stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                } else {
                    iSticker = StickerFactory.createPlanarSticker(this.getContext(), id, stickerInfo.getResid(), stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                }
            } else if (stickerInfo.getResid() == -1 && stickerInfo.getFile() != null) {
                iSticker = StickerFactory.createSphericalSticker(this.getContext(), id, stickerInfo.getFile(), stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
            } else {
                iSticker = StickerFactory.createSphericalSticker(this.getContext(), id, stickerInfo.getResid(), stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
            }

            return iSticker;
        }
    }

    public Context getContext() {
        return this.mContextRef.get();
    }

    public boolean useSeamless() {
        return this.mRequest.useSeamless();
    }

    /**
     * Order of checks: a 120fps thumbnail stitch gets Slomo, planar types get a default FishEye,
     * and the three perspective types get a custom strategy. LittleStar, MagicBall and all other
     * types use their fov and distance only when both are positive. Example: fov 90 and distance 0
     * falls back to the default constructor.
     */
    public IRenderEffectStrategy createRenderEffectStrategy() {
        int type = this.mRequest.getType();
        double fov = this.mRequest.getFov();
        double distance = this.mRequest.getDistance();
        android.util.Log.i("xxx", "in batch task imp");
        IRenderEffectStrategy effectStrategy;
        if (MetaUtil.is120fpsVideo(this.mRequest.getInput()) && type == ARComposerConfig.TYPE_THUMBNAIL_STITCH) {
            effectStrategy = new SlomoStrategy();
        } else if (ARComposerConfig.isPlanarType(type)) {
            effectStrategy = new FishEyeStrategy();
        } else if (type != ARComposerConfig.TYPE_IMAGE_CYLINDE_PERSPECTIVE && type != ARComposerConfig.TYPE_IMAGE_PLANAR_PERSPECTIVE && type != ARComposerConfig.TYPE_IMAGE_SPHERICAL_PERSPECTIVE) {
            if (type != ARComposerConfig.TYPE_THUMBNAIL_LITTLESTAR && type != ARComposerConfig.TYPE_VIDEO_LITTLESTAR) {
                if (type != ARComposerConfig.TYPE_THUMBNAIL_MAGICBALL && type != ARComposerConfig.TYPE_VIDEO_MAGICBALL) {
                    if (fov > 0.0D && distance > 0.0D) {
                        effectStrategy = new FishEyeStrategy(fov, distance);
                    } else {
                        effectStrategy = new FishEyeStrategy();
                    }
                } else if (fov > 0.0D && distance > 0.0D) {
                    effectStrategy = new MagicBallStrategy(fov, distance);
                } else {
                    effectStrategy = new MagicBallStrategy();
                }
            } else if (fov > 0.0D && distance > 0.0D) {
                effectStrategy = new LittleStarStrategy(fov, distance, -1.0D, -1.0D, 0.0D);
            } else {
                effectStrategy = new LittleStarStrategy();
            }
        } else {
            // Captures the request fov and distance as normal values, and uses the request's
            // initial orientation in place of the default one when it is set.
            effectStrategy = new BaseRenderEffectStrategy() {
                protected void initParams() {
                    mNormalFov = fov;
                    mNormalDistance = distance;
                }

                public Quaternion changeDefaultOrientation(Quaternion orientation) {
                    return BatchTaskImp.this.mRequest.getInitOrientation() != null ? BatchTaskImp.this.mRequest.getInitOrientation() : super.changeDefaultOrientation(orientation);
                }
            };
        }

        android.util.Log.i("xxx", "fkstrategy:" + effectStrategy.getClass().getName());
        return effectStrategy;
    }

    /**
     * Compares type, offset presence and seamless flag, which are the inputs createRenderModel and
     * the renderer select on; each call builds two sources.
     */
    private boolean isSameRenderModel(BatchTaskImp task) {
        Request compareRequest = task.getRequest();
        ISource compareSource = task.createSource();
        return compareRequest.getType() == this.mRequest.getType() && compareSource.hasOffset() == this.createSource().hasOffset() && compareRequest.useSeamless() == this.mRequest.useSeamless();
    }

    /**
     * Order of checks: 120fps thumbnail stitch, then planar types, planar perspective, cylinder
     * perspective, and finally spherical with or without stitching depending on the offset.
     */
    public RenderModel createRenderModel(Insta360PanoRenderer renderer) {
        String id = renderer.getId();
        ISource source = this.createSource();
        int type = this.mRequest.getType();
        RenderModel renderModel;
        if (MetaUtil.is120fpsVideo(this.mRequest.getInput()) && type == ARComposerConfig.TYPE_THUMBNAIL_STITCH) {
            renderModel = new SphericalStitchModel(renderer.getId());
        } else if (ARComposerConfig.isPlanarType(type)) {
            int sw = source.getWidth();
            int sh = source.getHeight();
            // When the source reports a zero size, the dimensions come from the input's extra
            // metadata instead.
            if (sw == 0 || sh == 0) {
                ARObject ex = ARObject.create(this.mRequest.getInput());
                sw = ex.getDimension()[0];
                sh = ex.getDimension()[1];
                android.util.Log.i("BatchTaskImp", "use dimension");
            }

            // Example: a 4000x2000 source gives 2.0, and a 1920x1080 viewport gives about 1.78.
            float sourceRate = (float) sw * 1.0F / (float) sh;
            float viewportRate = (float) this.getViewportWidth() * 1.0F / (float) this.getViewportHeight();
            android.util.Log.i("BatchTaskImp", "w=" + sw + " h=" + sh + " vw=" + this.getViewportWidth() + " vh=" + this.getViewportHeight());
            // A square viewport selects parallax and a "stereo" comment selects the double stitch.
            // Otherwise the shader stitch is used only for video whose gyro decoder reports a
            // default already applied.
            if (source.hasOffset()) {
                if (this.getViewportWidth() == this.getViewportHeight()) {
                    renderModel = new PlanarParallaxModel(id);
                } else if (source.getComment() != null && source.getComment().equals("stereo")) {
                    renderModel = new DoublePlanarStitchModel(id);
                } else {
                    GyroStabilizerDecoder gyroDecoder = null;
                    if (source.getType() == SOURCE_TYPE.VIDEO) {
                        gyroDecoder = new GyroStabilizerDecoder(this.mRequest.getInput());
                    }

                    boolean defApplied = false;
                    if (gyroDecoder != null) {
                        defApplied = gyroDecoder.isDefaultApplyed();
                    }

                    if (defApplied) {
                        renderModel = new ShaderPlanarStitchModel(renderer.getId());
                    } else {
                        renderModel = new PlanarStitchModel(renderer.getId());
                    }
                }
            } else {
                // The plane is 4 units wide and keeps the source ratio. Example: a rate of 2.0
                // gives a 4x2 plane.
                renderModel = new PlanarModel(renderer.getId(), 4.0F, 4.0F / sourceRate);
            }

            // The floats are compared exactly, so any difference in ratio triggers the adjustment.
            if (viewportRate != sourceRate) {
                android.util.Log.i("BatchTaskImp", "vr=" + viewportRate + " sr=" + sourceRate + " m=" + source.getModelType());
                if (source.getModelType() == MODEL_TYPE.SPHERICAL_TOP_BOTTOM) {
                    // Example: a viewport rate of 2 gives a part height of 2 and shifts the model
                    // down by 1.
                    float partHeightOfTwo = 4.0F / viewportRate;
                    float offsetY = -(4.0F - partHeightOfTwo) / 2.0F;
                    renderModel.setY(offsetY);
                } else if (source.getModelType() == MODEL_TYPE.SPHERICAL_LEFT_RIGHT) {
                    // Example: a source rate of 2 and a viewport rate of 1 give an X position of
                    // -1.
                    float heightWidth = 1.0F * viewportRate;
                    float pos = -(sourceRate - heightWidth);
                    renderModel.setX(pos);
                } else if (source.getModelType() == MODEL_TYPE.SPHERICAL_MONO) {
                    ;
                } else if (source.getModelType() == MODEL_TYPE.NORMAL) {
                    // Fits the orthographic camera to the viewport ratio: a wider viewport keeps
                    // the width and shrinks the height, otherwise the width shrinks. Example: a
                    // 4x2 plane at a viewport rate of 2.5 gives 4x1.6, and the int cast passes 4x1
                    // to the projection.
                    OrthographicCamera camera = (OrthographicCamera) renderModel.getCamera();
                    double cameraWidth = ((PlanarRenderModel) renderModel).getWidth();
                    double cameraHeight = ((PlanarRenderModel) renderModel).getHeight();
                    if (viewportRate > sourceRate) {
                        cameraHeight = cameraWidth / viewportRate;
                    } else {
                        cameraWidth = cameraHeight * viewportRate;
                    }

                    camera.setDstWidthAndHeight(cameraWidth, cameraHeight);
                    camera.setProjectionMatrix((int) cameraWidth, (int) cameraHeight);
                }
            }
        } else if (type == ARComposerConfig.TYPE_IMAGE_PLANAR_PERSPECTIVE) {
            // The angle is passed as a fraction of a full turn. Example: 180 becomes 0.5.
            renderModel = new PerPlanarRenderModel(id, this.mRequest.getAngle() / 360.0F, this.mRequest.getRadius(), this.mRequest.getOffsetY());
        } else if (type == ARComposerConfig.TYPE_IMAGE_CYLINDE_PERSPECTIVE) {
            renderModel = new CylinderRenderModel(id, this.mRequest.getAngle() / 360.0F, this.mRequest.getRadius(), this.mRequest.getOffsetY());
        } else if (source.hasOffset()) {
            renderModel = new SphericalStitchModel(id);
        } else {
            renderModel = new SphericalModel(id);
        }

        return renderModel;
    }

    /**
     * Synchronised on the task together with the other two senders, so only the first outcome is
     * broadcast; setPackage limits delivery to this app.
     */
    protected void sendFinish(String id) {
        synchronized (this) {
            if (!this.mSendFlag) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.FINISH");
                intent.putExtra("id", id);
                intent.setPackage(this.getContext().getPackageName());
                this.getContext().sendBroadcast(intent);
                this.mSendFlag = true;
            }

        }
    }

    /**
     * Same single-send rule as sendFinish; sent when the result is -231.
     */
    protected void sendCancel(String id) {
        synchronized (this) {
            if (!this.mSendFlag) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.CANCEL");
                intent.putExtra("id", id);
                intent.setPackage(this.getContext().getPackageName());
                this.getContext().sendBroadcast(intent);
                this.mSendFlag = true;
            }

        }
    }

    /**
     * Same single-send rule; the error extra carries either the render result or -1 from a failed
     * file save.
     */
    protected void sendError(String id, int error) {
        synchronized (this) {
            if (!this.mSendFlag) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.ERROR");
                intent.putExtra("id", id);
                intent.putExtra("error", error);
                intent.setPackage(this.getContext().getPackageName());
                this.getContext().sendBroadcast(intent);
                this.mSendFlag = true;
            }

        }
    }
}
