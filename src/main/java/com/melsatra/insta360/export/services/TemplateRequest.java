package com.melsatra.insta360.export.services;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.IFrameAnimation;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A template export: the input rendered frame by frame while its frame animations run, encoded
 * into a video of the given duration and frame rate.
 */
public class TemplateRequest extends BaseRequest {

    private static final long serialVersionUID = -2290542612427049381L;

    private int mFps;
    /**
     * Length of the output in milliseconds.
     */
    private long mDuration;
    private List<IFrameAnimation> mFrameAnimations = new ArrayList<>();

    public TemplateRequest(int type) {
        mType = type;
    }

    public int getFps() {
        return mFps;
    }

    public void setFps(int fps) {
        mFps = fps;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public List<IFrameAnimation> getFrameAnimations() {
        return mFrameAnimations;
    }

    public void addFrameAnimation(IFrameAnimation frameAnimation) {
        mFrameAnimations.add(frameAnimation);
    }

    /**
     * A new model for the given renderer, as render models do not travel with the request: planar
     * for planar types, spherical for the others, stitched when the input has an offset.
     */
    public RenderModel getRenderModel(String rendererId) {
        ISource source = SourceFactory.create(mInput);
        boolean planar = ARComposerConfig.isPlanarType(mType);
        if (source.hasOffset()) {
            return planar ? new PlanarStitchModel(rendererId) : new SphericalStitchModel(rendererId);
        }
        return planar ? new PlanarModel(rendererId) : new SphericalModel(rendererId);
    }
}
