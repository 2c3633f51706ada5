package com.melsatra.arvmedia.exporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.melsatra.arcompose.TestMedia;
import com.melsatra.arplayer.shadows.Mp4Probe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OneExportTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final List<Integer> mStates = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<ExportError> mErrors = Collections.synchronizedList(new ArrayList<ExportError>());

    private void run(OneExport export) throws Exception {
        export.setStateCallback(new OneExportCallback() {
            @Override
            public void onExportStateNotify(int state, ExportError error) {
                mErrors.add(error);
                mStates.add(state);
            }
        }, new Handler(Looper.getMainLooper()));
        final int before = mStates.size();
        export.start();
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mStates.size() > before;
            }
        });
        export.release();
    }

    /**
     * Counts the frames it is given and the times they are at.
     */
    private static class CountingFilter implements TextureFilter {
        final List<Long> mPts = Collections.synchronizedList(new ArrayList<Long>());
        String mInit;

        @Override
        public int init(int srcW, int srcH, int w, int h, boolean isOes, int defaultFb, boolean yRotated) {
            mInit = srcW + "x" + srcH + " -> " + w + "x" + h;
            return 0;
        }

        @Override
        public int filter(Frame frame) {
            mPts.add(frame.rawPtsMs);
            return 0;
        }

        @Override
        public void deinit() {
        }
    }

    @Test
    public void renderExportRendersTheClipAtItsSpeedIntoTheOutput() throws Exception {
        File input = TestMedia.mp4(mFolder.newFile("in.mp4"), 640, 320, 2000);
        File output = new File(mFolder.getRoot(), "out.mp4");
        FileClip clip = new FileClip();
        clip.setmUrl(new String[]{input.getPath()});
        clip.setmStartMs(500);
        clip.setmEndMs(1500);
        FileClip.TimeScale slow = new FileClip.TimeScale();
        slow.setStartTimeMs(500);
        slow.setEndTimeMs(1000);
        slow.setFactor(2);
        clip.setmTimeScales(new FileClip.TimeScale[]{slow});
        ExportInfo info = new ExportInfo();
        info.setUrl(output.getPath());
        info.setFps(30);
        info.setWidth(320);
        info.setHeight(160);
        info.setSrcWidth(640);
        info.setSrcHeight(320);
        CountingFilter filter = new CountingFilter();
        OneRenderExport export = new OneRenderExport(new FileClip[]{clip}, null, 0, info, filter);
        run(export);

        assertEquals(Collections.singletonList(2), mStates);
        assertEquals(1.0, export.getProgress(), 0);
        assertEquals("640x320 -> 320x160", filter.mInit);
        // 500 ms at half speed and 500 ms as is: 45 frames for 1.5 s of output
        assertEquals(45, filter.mPts.size());
        assertEquals(Long.valueOf(500), filter.mPts.get(0));
        Mp4Probe probe = Mp4Probe.probe(output.getPath());
        assertEquals(1500, probe.durationMs);
        assertEquals(320, probe.width);

        clip.setmUrl(new String[]{new File(mFolder.getRoot(), "none.mp4").getPath()});
        run(new OneRenderExport(new FileClip[]{clip}, null, 0, info, filter));
        assertEquals(Integer.valueOf(0), mStates.get(1));
        assertEquals(-2, mErrors.get(1).getErrorCode());
    }

    @Test
    public void thumbExportWritesTheTargetSizedImage() throws Exception {
        File input = TestMedia.jpeg(mFolder.newFile("in.jpg"), 200, 100);
        File output = new File(mFolder.getRoot(), "thumb.jpg");
        OneThumbExport.ThumbExportInfo info = new OneThumbExport.ThumbExportInfo();
        info.setInputUrl(new String[]{input.getPath()});
        info.setSrcW(200);
        info.setSrcH(100);
        info.setTargetW(80);
        info.setTargetH(40);
        CountingFilter filter = new CountingFilter();
        info.setTextureFilter(filter);
        OneThumbExport export = new OneThumbExport(info);
        export.setOutputInfo(1234, output.getPath());
        run(export);

        assertEquals(Collections.singletonList(2), mStates);
        assertNull(mErrors.get(0));
        assertEquals(Collections.singletonList(1234L), filter.mPts);
        assertEquals(80, ImageIO.read(output).getWidth());
        assertEquals(40, ImageIO.read(output).getHeight());
    }

    @Test
    public void trimExportWritesTheRangeOfEachInput() throws Exception {
        File first = TestMedia.mp4(mFolder.newFile("a.mp4"), 64, 32, 3000);
        File second = TestMedia.mp4(mFolder.newFile("b.mp4"), 64, 32, 1500);
        File[] outputs = {new File(mFolder.getRoot(), "a-trim.mp4"), new File(mFolder.getRoot(), "b-trim.mp4")};
        OneTrimExport export = new OneTrimExport(new String[]{first.getPath(), second.getPath()},
                new String[]{outputs[0].getPath(), outputs[1].getPath()}, 1000, 2000);
        run(export);

        assertEquals(Collections.singletonList(2), mStates);
        assertArrayEquals(new long[]{1000, 1000}, export.getFirstTimestampsMs());
        assertEquals(1000, Mp4Probe.probe(outputs[0].getPath()).durationMs);
        assertEquals(500, Mp4Probe.probe(outputs[1].getPath()).durationMs);
    }
}
