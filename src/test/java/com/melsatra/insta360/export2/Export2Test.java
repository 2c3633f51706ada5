/*
 * Exercises the export2 managers. ExportManager renders a video from an ExportParam,
 * ThumbExportManager writes a still of a target size, and ExportParam.Builder lays out background
 * music items. Both managers report through one Callback that stores each task id's outcome in
 * mResults, and awaitResults polls until enough outcomes exist. A missing input reaches the render
 * callback as error -2, while the thumb manager returns -1 at once instead of a task id.
 */
package com.melsatra.insta360.export2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melsatra.arcompose.TestMedia;
import com.melsatra.arvmedia.MediaItem;
import com.melsatra.insta360.arutils.WorkFiles;
import com.melsatra.insta360.export2.thumb.ThumbExportManager;
import com.melsatra.insta360.export2.thumb.ThumbExportParam;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The render export and the thumb export from their managers.
 */
@RunWith(RobolectricTestRunner.class)
public class Export2Test {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the task id the managers return; Callback writes to it while the test thread polls
     * it.
     */
    private final Map<Integer, String> mResults = new ConcurrentHashMap<>();

    @Test
    public void renderExportWritesVideoOrReportsMissingClip() throws Exception {
        File out = new File(mFolder.getRoot(), "out.mp4");
        // The render callback is expected to report the output path it wrote, so the stored text
        // is "complete" plus that path.
        int id = ExportManager.getInstance().export(mApp, renderParam(video(), out), new Callback());
        int missingId = ExportManager.getInstance().export(mApp,
                renderParam(new File(mFolder.getRoot(), "none.insv"), new File(mFolder.getRoot(), "none.mp4")),
                new Callback());

        awaitResults(2);

        assertEquals("complete " + out.getPath(), mResults.get(id));
        assertEquals("error -2", mResults.get(missingId));
        assertTrue(out.length() > 0);
    }

    @Test
    public void thumbExportWritesImageOfTargetSize() throws Exception {
        File out = new File(mFolder.getRoot(), "thumb.jpg");
        // Asks for a 200x100 still from the 400x200 video at timestamp 500, as a panorama output.
        ThumbExportParam param = new ThumbExportParam.Builder().setInputUrl(new String[]{video().getPath()})
                .setOutputUrl(out.getPath()).setTargetW(200).setTargetH(100).setTimeStamp(500)
                .setIsPanoOutPut(true).build();
        int id = ThumbExportManager.getInstance().export(mApp, param, new Callback());
        ThumbExportParam missing = new ThumbExportParam.Builder()
                .setInputUrl(new String[]{new File(mFolder.getRoot(), "none.insv").getPath()})
                .setOutputUrl(out.getPath()).setTargetW(200).setTargetH(100).build();

        // Because export rejects this request with -1 rather than a task id, only one result is
        // awaited.
        assertEquals(-1, ThumbExportManager.getInstance().export(mApp, missing, new Callback()));
        awaitResults(1);

        assertEquals("complete " + out.getPath(), mResults.get(id));
        BufferedImage image = ImageIO.read(out);
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
    }

    @Test
    public void bgmOfUnknownLengthGivesOneClip() {
        // With a 20000 ms video and a bgm of unknown length, one bgm item is expected, ending at
        // 22000 ms, which is the duration plus the 2000 ms offset.
        ExportParam param = new ExportParam.Builder(mApp).setVideoMediaDuration(20000).setBgmUrl("bgm.mp3")
                .setBgmOffset(2000).build();

        assertEquals(1, param.getBgmItems().length);
        assertEquals(22000, param.getBgmItems()[0].getmEndMs());
    }

    private File video() throws Exception {
        // The fixed name means newFile would throw if a test called video() twice.
        File in = TestMedia.mp4(mFolder.newFile("video.insv"), 400, 200, 1000);
        return WorkFiles.trailer(in, WorkFiles.metadata(400, 200), WorkFiles.gyro(100, 0.5), null);
    }

    private ExportParam renderParam(File in, File out) {
        // endTime 1000 matches the 1000 ms test video.
        MediaItem item = new MediaItem();
        item.fileUrl = new String[]{in.getPath()};
        item.endTime = 1000;
        return new ExportParam.Builder(mApp).setSourceItem(item).setOutputUrl(out.getPath())
                .setWidth(400).setHeight(200).setBitrate(1000000).setFps(30).build();
    }

    private void awaitResults(final int count) throws Exception {
        // Counts outcomes only and does not check which ids they belong to.
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResults.size() >= count;
            }
        });
    }

    /**
     * Implements both managers' callback types so one class serves both tests; progress and
     * file-size updates are ignored.
     */
    private class Callback implements ExportManager.RenderExportCallback, ThumbExportManager.RenderExportCallback {
        @Override
        public void onProgressChange(int taskId, double progress) {
        }

        @Override
        public void onFileSizeChanged(int taskId, long fileSize) {
        }

        @Override
        public void onError(int taskId, RenderExportError error) {
            mResults.put(taskId, "error " + error.getErrorCode());
        }

        @Override
        public void onComplete(int taskId, String outputPath) {
            mResults.put(taskId, "complete " + outputPath);
        }

        @Override
        public void onCanceled(int taskId) {
            mResults.put(taskId, "cancel");
        }
    }
}
