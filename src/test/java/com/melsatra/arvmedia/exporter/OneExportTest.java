/*
 * Runs OneTrimExport on two generated MP4s and checks the trimmed outputs. The run helper
 * registers a state callback on the main looper, starts the export, and drives the looper and host
 * clock through TestMedia.waitFor until at least one new state arrives. It then releases the
 * export. The trim test expects exactly one state, 2, and probes each output's duration.
 */
package com.melsatra.arvmedia.exporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class OneExportTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Written by the callback and read by the waitFor condition, so it is a synchronized list.
     */
    private final List<Integer> mStates = Collections.synchronizedList(new ArrayList<Integer>());

    private void run(OneExport export) throws Exception {
        export.setStateCallback(new OneExportCallback() {
            @Override
            public void onExportStateNotify(int state, ExportError error) {
                mStates.add(state);
            }
        }, new Handler(Looper.getMainLooper()));
        // Only states added after this call count, so run can be used even when the list already
        // holds states.
        final int before = mStates.size();
        export.start();
        TestMedia.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mStates.size() > before;
            }
        });
        // The export is released as soon as the first new state arrives, so any state it would
        // report later is not waited for.
        export.release();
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
