// Stand-in for the native part of com.melsatra.arvmedia.exporter.OneThumbExport (a Robolectric
// shadow), which decodes the frame at the given time, renders it through the Java texture filter
// and writes it as an image. Nothing is decoded: start() runs a thread that makes a GL context
// current, calls the filter's init, filter (once, at the timestamp) and deinit, and writes the
// image at the output url (PNG for a .png url, else JPEG) of the target size, made from the input
// (a video's frame stands as a grey picture). The end comes through OneExport's
// onNativeStateNotify: 2 complete, 1 canceled, 0 error (-2 for an input that cannot be read, -5
// for an output that cannot be written, else the filter's own code).
package com.melsatra.arvmedia.exporter.shadows;

import com.melsatra.arcompose.shadows.MediaInput;
import com.melsatra.arcompose.shadows.OffscreenGl;
import com.melsatra.arvmedia.exporter.OneThumbExport;
import com.melsatra.arvmedia.exporter.TextureFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * One thumbnail per start().
 */
@Implements(OneThumbExport.class)
public class ShadowOneThumbExport {
    private static final String DOMAIN = "OneThumbExport";

    @RealObject
    private OneThumbExport mExport;
    private OneThumbExport.ThumbExportInfo mInfo;
    private final ExportWork mWork = new ExportWork(DOMAIN);

    @Implementation
    protected void nativeCreate(OneThumbExport.ThumbExportInfo info) {
        mInfo = info;
    }

    @Implementation
    protected synchronized void nativeStart(final int timestamp, final String outUrl) {
        mWork.start(new Runnable() {
            @Override
            public void run() {
                export(timestamp, outUrl);
            }
        });
    }

    @Implementation
    protected void nativeCancel() {
        mWork.cancel();
    }

    @Implementation
    protected void nativeRelease() {
        mWork.release();
    }

    private void export(int timestamp, String outUrl) {
        MediaInput input;
        try {
            input = MediaInput.open(mInfo.getInputUrl() != null ? mInfo.getInputUrl()[0] : null);
        } catch (IOException e) {
            ExportWork.notify(mExport, 0, MediaInput.ERROR_INPUT, DOMAIN, e.getMessage());
            return;
        }
        int width = mInfo.getTargetW();
        int height = mInfo.getTargetH();
        TextureFilter filter = mInfo.getTextureFilter();
        OffscreenGl gl = new OffscreenGl(width, height);
        try {
            if (filter != null) {
                int error = filter.init(mInfo.getSrcW(), mInfo.getSrcH(), width, height, input.image == null,
                        gl.framebuffer(), false);
                if (error != 0) {
                    ExportWork.notify(mExport, 0, error, DOMAIN, "filter init failed");
                    return;
                }
                TextureFilter.Frame frame = new TextureFilter.Frame();
                frame.textureId = gl.newTexture();
                frame.secTextureId = mInfo.getInputUrl().length > 1 ? gl.newTexture() : 0;
                frame.rawPtsMs = timestamp;
                frame.renderTarget = true;
                gl.bind();
                error = filter.filter(frame);
                filter.deinit();
                if (error != 0) {
                    ExportWork.notify(mExport, 0, error, DOMAIN, "filter failed");
                    return;
                }
            }
            if (mWork.isCanceled()) {
                ExportWork.notify(mExport, 1, 0, null, null);
                return;
            }
            String format = outUrl != null && outUrl.toLowerCase().endsWith(".png") ? "png" : "jpeg";
            MediaInput.write(outUrl, MediaInput.encode(input.picture(width, height), format, 90));
            ExportWork.notify(mExport, 2, 0, null, null);
        } catch (IOException e) {
            ExportWork.notify(mExport, 0, MediaInput.ERROR_OUTPUT, DOMAIN, e.getMessage());
        } finally {
            gl.release();
        }
    }
}
