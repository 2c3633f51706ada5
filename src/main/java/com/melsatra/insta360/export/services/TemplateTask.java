/*
 * Renders a template export off-screen and encodes it to the request's output path. run() does
 * this on the task's own thread in a fixed order: it builds a panorama renderer from the request's
 * input, render model, post-processing passes and optional sticker, then sets up a RenderCapture
 * whose Animator steps the frame animations for the requested duration. Between steps it checks
 * the volatile cancel flag, and at the end it blocks on a zero-permit semaphore until onComplete
 * or onError releases it. The render surface created in initRenderer hands its GL handler to the
 * capture, so renderer setup must come before capture setup. The finally block destroys the
 * surface if one exists and removes the request id from the shared task map.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arcompose.TextureEncoder;
import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.export.offscreen.RenderCapture;
import com.melsatra.insta360.export.offscreen.RenderSurface;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.Animator;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FramePropertySwitchAnimation;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FrameRotateAnimation;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FrameStrategySwitchAnimation;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.IFrameAnimation;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.nativeutils.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.rajawali3d.postprocessing.passes.RmPurplePass;

public class TemplateTask extends Task implements TextureEncoder.Callbacks {
	private static final String TAG = "TemplateTask";
	/**
	 * Shared map keyed by request id; run removes this task's entry when it finishes, however it
	 * ends.
	 */
	private Map mTaskMap;
	private Insta360PanoRenderer mRenderer;
	private TemplateRequest mTemplateRequest;
	private RenderCapture mRenderCapture;
	/**
	 * Starts with zero permits, so waitEnd blocks until onComplete or onError releases one.
	 */
	private Semaphore mSemaphore = new Semaphore(0);
	private RenderSurface mRenderSurface;
	/**
	 * Volatile because cancel() is called from another thread while run reads the flag between its
	 * steps.
	 */
	private volatile boolean mCancel;

	public TemplateTask(Context context, Map taskMap, TemplateRequest templateRequest) {
		mTemplateRequest = templateRequest;
		mContext = context;
		mTaskMap = taskMap;
		Log.i("tmpl", "TemplateTask init:" + mTemplateRequest.toString());
	}

	public int getViewportWidth() {
		return mTemplateRequest.getWidth();
	}

	public int getViewportHeight() {
		return mTemplateRequest.getHeight();
	}


	/**
	 * Sets the flag so run stops at its next checkCancel, stops the capture if it has been
	 * created, and reports the cancel at once, whatever stage run has reached.
	 */
	@Override
	public void cancel() {
		Log.i("tmpl", "cancel : " + mTemplateRequest.getId());
		mCancel = true;
		if(mRenderCapture != null) {
			mRenderCapture.cancel();
		}
		sendCancel(mTemplateRequest.getId());
	}

	/**
	 * Nulling the field after destroy makes a second call a no-op.
	 */
	private void release() {

		if (mRenderSurface != null) {
			Log.i("tmpl", "mRenderSurface destroy");
			mRenderSurface.destroy();
			mRenderSurface = null;
		}
	}


	@Override
	public void onComplete() {
		Log.i("tmpl", "onComplete : " + mTemplateRequest.getId());
		sendFinish(mTemplateRequest.getId());
		mSemaphore.release();
	}

	/**
	 * Only info type 4 is handled: it reads the output file's current length from disk and
	 * forwards it, skipping the report while the file does not exist yet.
	 */
	@Override
	public void onInfo(int infoType, int data, Object obj) {
		if (infoType == 4) {
			File file = new File(mTemplateRequest.getOutput());
			if (file.exists()) {
				sendFileSizeChanged(mTemplateRequest.getId(), mTemplateRequest.getOutput(), file.length());
			}
		}
	}

	/**
	 * Also releases the semaphore so run does not stay blocked in waitEnd after a failure.
	 */
	@Override
	public void onError(int error) {
		Log.i("tmpl", "onError : " + mTemplateRequest.getId());
		sendError(mTemplateRequest.getId(), error);
		mSemaphore.release();
	}


	/**
	 * Parses the input's extra metadata synchronously before the renderer opens the source;
	 * skipped when create returns null or the metadata is already present.
	 */
	private void preLoadExtraData() {
		ARObject object = ARObject.create(mTemplateRequest.getInput());
		if (null != object && !object.hasExtraMetaData()) {
			object.syncParse();
		}
	}

	@Override
	public void run() {
		super.run();
		try {
			preLoadExtraData();
			checkCancel();

			initRenderer();
			checkCancel();

			initAnimationAndCapture();
			checkCancel();

			// Two 100 ms pauses with a cancel check after each add about 200 ms before capture
			// starts while still letting a cancel stop the task; an interrupt is only printed and
			// the loop goes on.
			for(int i = 0; i < 2; ++ i) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				checkCancel();
			}


			startFrameSureCapture();
			checkCancel();

			waitEnd();
		} catch (StopExportException e) {
			Log.v(TAG, "user cancel the task:" + mTemplateRequest.getId());
		} finally {
			release();
			mTaskMap.remove(mTemplateRequest.getId());
		}
	}

	private void checkCancel() throws StopExportException {
		if (mCancel) {
			throw new StopExportException("cancel task!!!");
		}
	}

	/**
	 * If interrupted, the stack trace is printed and the method returns without a permit, so run
	 * goes straight to cleanup.
	 */
	private void waitEnd() {
		try {
			Log.i("tmpl", "TemplateTask wait begin");
			mSemaphore.acquire();
			Log.i("tmpl", "TemplateTask wait end");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void startFrameSureCapture() {
		Log.i("tmpl", "TemplateTask start");
		mRenderCapture.startCapture();
	}

	private void initRenderer() {
		mRenderer = new Insta360PanoRenderer(mContext);

		// Set seamless mode
		mRenderer.getSeamlessWorker().setEnabled(mTemplateRequest.useSeamless());

		// The render model is fetched with the renderer's id before init because init takes it;
		// the matrices and sticker are applied to that same instance afterwards.
		RenderModel renderModel = mTemplateRequest.getRenderModel(mRenderer.getId());
		mRenderer.init(SourceFactory.create(mTemplateRequest.getInput()), new FishEyeStrategy(), null, renderModel, new SingleScreen());

		// Add Rm Purple pass
		if (mTemplateRequest.getRmPurple()) {
			mRenderer.getPostProcessingManager().addPass(new RmPurplePass(mRenderer.getId()));
		}

		// Add gpuimage filter
		List<FilterParam> filterParams = mTemplateRequest.getFilterParams();
		// Filters become passes in list order, after the optional purple pass; a FilterParam whose
		// createFilter returns null is skipped.
		for (FilterParam filterParam : filterParams) {
			GPUImageFilter filter = filterParam.createFilter(mContext);
			if (null != filter) {

				RajawaliFilterAdapter adapter = new RajawaliFilterAdapter(mRenderer, filter);
				mRenderer.getPostProcessingManager().addPass(adapter);
			}
		}

		renderModel.setPreMatrix(mTemplateRequest.getPreMatrix());
		renderModel.setPostMatrix(mTemplateRequest.getPostMatrix());

		// Set sticker
		ISticker sticker = getSticker(renderModel);
		if (null != sticker) {
			renderModel.getStickerManager().addSticker(sticker.getName(), sticker);
		}

		// The surface is sized to the request's viewport and rendered twice here. Its GL handler
		// is given to RenderCapture later, so it must exist before initAnimationAndCapture runs.
		mRenderSurface = new RenderSurface(null, getViewportWidth(), getViewportHeight());

		mRenderSurface.setRenderer(mRenderer);
		mRenderSurface.render();
		mRenderSurface.render();

	}

	/**
	 * Returns null when the request has no sticker. A PlanarRenderModel gets a planar sticker and
	 * any other model a spherical one. The image file is used only when resid is -1 and a file is
	 * set; otherwise the resource id is passed, including -1 when there is no file.
	 */
	private ISticker getSticker(RenderModel renderModel) {
		ISticker sticker = null;
		if (null != mTemplateRequest.getSticker()) {
			StickerInfo mStickerInfo = mTemplateRequest.getSticker();
			if (renderModel instanceof PlanarRenderModel) {
				if (mStickerInfo.getResid() == -1 && mStickerInfo.getFile() != null) {
					sticker = StickerFactory.createPlanarSticker(mContext, mRenderer.getId(), mStickerInfo.getFile(),
							mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(),
							mStickerInfo.isLogoMode());
				} else {
					sticker = StickerFactory.createPlanarSticker(mContext, mRenderer.getId(), mStickerInfo.getResid(),
							mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(),
							mStickerInfo.isLogoMode());
				}
			} else {
				if (mStickerInfo.getResid() == -1 && mStickerInfo.getFile() != null) {
					sticker = StickerFactory.createSphericalSticker(mContext, mRenderer.getId(), mStickerInfo.getFile(),
							mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(),
							mStickerInfo.isLogoMode());
				} else {
					sticker = StickerFactory.createSphericalSticker(mContext, mRenderer.getId(), mStickerInfo.getResid(),
							mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(),
							mStickerInfo.isLogoMode());
				}
			}
		}
		return sticker;
	}

	/**
	 * Rejects an fps or duration of zero or below before anything is allocated; for example, fps 0
	 * throws at once. The capture encodes at the request's fps, bitrate and viewport size, limited
	 * to the crop rect.
	 */
	private void initAnimationAndCapture() throws StopExportException {
		if (mTemplateRequest.getFps() <= 0) {
			throw new StopExportException("fps has not set or invalid");
		}
		if (mTemplateRequest.getDuration() <= 0) {
			throw new StopExportException("duration has not set or invalid");
		}

		mRenderCapture = new RenderCapture(mRenderer, mTemplateRequest.getFps(), getViewportWidth(), getViewportHeight(),
				mTemplateRequest.getBitrate(), mTemplateRequest.getOutput(), false, mTemplateRequest.isFragmentFormat());
		mRenderCapture.setOutputRect(mTemplateRequest.getCropRect().toRect());
		mRenderCapture.setTextureEncoderCallback(this);
		mRenderCapture.setGLHandler(mRenderSurface.getGLHandler());

		Animator animator = new Animator(mTemplateRequest.getDuration());

		List<IFrameAnimation> iFrameAnimations = mTemplateRequest.getFrameAnimations();
		// Each animation is bound to the renderer's render model; strategy and property switch
		// animations also get its camera. Other types are added unchanged, and all of them go to
		// the animator in list order.
		for (IFrameAnimation frameAnimation : iFrameAnimations) {
			if (frameAnimation instanceof FrameStrategySwitchAnimation) {
				((FrameStrategySwitchAnimation) frameAnimation).setTransformable3D(mRenderer.getRenderModel());
				((FrameStrategySwitchAnimation) frameAnimation).setCamera(mRenderer.getRenderModel().getCamera());
			} else if (frameAnimation instanceof FrameRotateAnimation) {
				((FrameRotateAnimation) frameAnimation).setTransformable3D(mRenderer.getRenderModel());
			} else if (frameAnimation instanceof FramePropertySwitchAnimation) {
				((FramePropertySwitchAnimation) frameAnimation).setTransformable3D(mRenderer.getRenderModel());
				((FramePropertySwitchAnimation) frameAnimation).setCamera(mRenderer.getRenderModel().getCamera());
			}
			animator.addFrameAnimation(frameAnimation);
		}

		animator.setAnimationListener(new Animator.AnimationListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				Log.i("tmpl", "onAnimationStart");
			}

			@Override
			public void onAnimationProgress(Animator animator, double progress) {
				// Scales progress from 0–1 to a percentage, e.g. 0.25 becomes 25.0; the float cast
				// applies to progress before the multiply.
				sendProgress(mTemplateRequest.getId(), (float) progress * 100);
			}

			@Override
			public void onAnimationEnd(Animator animator, boolean isUserStop) {
				Log.i("tmpl", "onAnimationEnd");
			}
		});

		mRenderCapture.setAnimator(animator);

		// Every metadata entry is forwarded as a capture option under the same key.
		for (String key : mTemplateRequest.getMetadata().keySet()) {
			Object value = mTemplateRequest.getMetadata().get(key);
			mRenderCapture.setOption(key, value);
		}
	}

}
