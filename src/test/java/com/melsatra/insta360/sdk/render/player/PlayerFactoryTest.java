/*
 * Drives each player kind that IPlayerFactory.DefaultPlayerFactory makes through a
 * prepare-and-play cycle under Robolectric, plus a live-stream run, recovery after a failed source
 * and late calls after destroy. Every test writes to three shared lists: listen() turns player
 * callbacks into event names and progress pairs, and attachOutput() records each frame the output
 * reports. waitFor() and the progress loop poll those lists, calling idle() between checks so that
 * both the main looper's tasks and the players' own threads get to run. A test must call listen
 * and attach the output first, then setDataSource, wait for "prepared", start, and wait for
 * "playing".
 */
package com.melsatra.insta360.sdk.render.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.LiveHttpSource;
import com.melsatra.arplayer.ShadowTexture;
import com.melsatra.arvmedia.previewer.VideoTexture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each player kind of IPlayerFactory, given its output as the renderer gives it, prepared from a
 * local MP4 and played: prepared, the file's duration, playing, progress, frames at its output.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFactoryTest {

    /**
     * Length of every generated clip in ms; play() requires getDuration() and each reported length
     * to equal it, so writeMp4 and the Robolectric media info must be given this same value.
     */
    private static final int DURATION_MS = 2000;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Event names in arrival order, checked by waitFor(); the copy-on-write list lets callbacks
     * add from any thread while the test thread scans it.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {position, length} as passed to onPositionChanged.
     */
    private final List<long[]> mProgress = new CopyOnWriteArrayList<>();
    /**
     * One entry per frame that the GL target or the video texture reports.
     */
    private final List<Object> mFrames = new CopyOnWriteArrayList<>();

    @Test
    public void arPlayerPlaysIntoGlTarget() throws Throwable {
        play(IPlayerFactory.DefaultPlayerFactory.TYPE_ARPLAYER);
    }

    @Test
    public void avFramePlayerPlaysIntoGlTarget() throws Throwable {
        play(IPlayerFactory.DefaultPlayerFactory.TYPE_AVFRAMEPLAYER);
    }

    @Test
    public void arvMediaPlayerPlaysIntoVideoTexture() throws Throwable {
        play(IPlayerFactory.DefaultPlayerFactory.TYPE_ARVMEDIAPLAYER);
    }

    @Test
    public void ijkPlayerPlaysIntoSurface() throws Throwable {
        play(IPlayerFactory.DefaultPlayerFactory.TYPE_IJKPLAYER);
    }

    @Test
    public void mediaPlayerPlaysIntoSurface() throws Throwable {
        play(IPlayerFactory.DefaultPlayerFactory.TYPE_MEDIAPLAYER);
    }

    @Test
    public void arPlayerPlaysLiveStreamToItsEnd() throws Throwable {
        LiveHttpSource source = new LiveHttpSource();
        source.setFormat("h264");
        // No type is passed here, so the factory makes its default kind, and the callback is null.
        ISurfacePlayer player = new IPlayerFactory.DefaultPlayerFactory().makePlayer(null);
        listen(player);
        // The player reads from the address the local HTTP source serves, not from a file, and no
        // output is attached.
        player.setDataSource(source.getAddress());
        waitFor("prepared");
        player.start();
        waitFor("playing");
        // One 188-byte block of zeros is all the data sent before the end-of-stream mark;
        // "completed" must follow that mark.
        source.put(new byte[188], 0, 188);
        source.putEOS();
        waitFor("completed");
        player.destroy();
        source.stop();
    }

    @Test
    public void arvMediaPlayerPreparesTheNextFileAfterOneThatFails() throws Throwable {
        File video = writeMp4(mFolder.newFile("clip.mp4"), DURATION_MS, 64, 32);
        ISurfacePlayer player = new IPlayerFactory.DefaultPlayerFactory(
                IPlayerFactory.DefaultPlayerFactory.TYPE_ARVMEDIAPLAYER).makePlayer(null);
        listen(player);
        // This listener adds to the same list the other listeners use, so waitFor("error") can see
        // the failure.
        player.setOnErrorListener(new ISurfacePlayer.OnErrorListener() {
            @Override
            public void onError(ISurfacePlayer player, int what, int extra) {
                mEvents.add("error");
            }
        });
        attachOutput(player);
        // This path in the temp folder is never created, so preparing it must fail.
        player.setDataSource(new File(mFolder.getRoot(), "missing.mp4").getPath());
        waitFor("error");
        // The same player instance takes a second source after the failure and must still reach
        // "prepared".
        player.setDataSource(video.getPath());
        waitFor("prepared");
        player.destroy();
    }

    @Test
    public void playersTakeLateCallsAfterDestroy() throws Throwable {
        // Only these three kinds are run through the late calls.
        int[] types = {IPlayerFactory.DefaultPlayerFactory.TYPE_AVFRAMEPLAYER,
                IPlayerFactory.DefaultPlayerFactory.TYPE_MEDIAPLAYER,
                IPlayerFactory.DefaultPlayerFactory.TYPE_IJKPLAYER};
        for (int type : types) {
            ISurfacePlayer player = new IPlayerFactory.DefaultPlayerFactory(type).makePlayer(null);
            Surface surface = new Surface(new SurfaceTexture(0));
            // Each player gets a Surface output and one idle step to set up before it is torn
            // down.
            player.onCreateSurface(surface);
            idle();
            // as the renderer does when the view goes: pause, then the player and its output go
            player.pause();
            // No source was ever set, so pause and seek reach a player that was never prepared.
            player.seekTo(0);
            player.destroy();
            // The output is released after destroy, and a null GL target is released as well; the
            // test passes only if none of these calls throws.
            player.onReleaseSurface(surface);
            player.onReleaseGLTarget(null);
            idle();
        }
    }

    private void play(int type) throws Throwable {
        // A 2000 ms, 64x32 MP4 made of header boxes only, in the temp folder.
        final File video = writeMp4(mFolder.newFile("clip.mp4"), DURATION_MS, 64, 32);
        // Robolectric's shadow MediaPlayer knows nothing about a file until it is registered; the
        // 10 passed with the duration is the shadow's preparation delay in ms.
        if (type == IPlayerFactory.DefaultPlayerFactory.TYPE_MEDIAPLAYER) {
            // The host's part: Robolectric's MediaPlayer learns the file's duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                    new ShadowMediaPlayer.MediaInfo(DURATION_MS, 10));
        }
        // The callback gives the player the test application as its Context and records prepare
        // success and errors as events.
        ISurfacePlayer player = new IPlayerFactory.DefaultPlayerFactory(type).makePlayer(new PlayerCallback() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public void onPlayerInit(ISurfacePlayer player) {
            }

            @Override
            public void onPlayerDestroy(ISurfacePlayer player) {
            }

            @Override
            public void onPlayerError(int what, int extra) {
                mEvents.add("error " + what);
            }

            @Override
            public void onPlayerPrepareOK() {
                mEvents.add("prepareOK");
            }
        });
        listen(player);
        attachOutput(player);
        player.setDataSource(video.getPath());
        waitFor("prepared");
        // By now both the listener's "prepared" and the callback's onPlayerPrepareOK must have
        // fired.
        assertTrue(mEvents.contains("prepareOK"));

        player.start();
        waitFor("playing");
        assertEquals(DURATION_MS, player.getDuration());
        // Idles until the latest progress report reaches 300 ms; this loop has no deadline of its
        // own, so a player that never reports progress hangs the test.
        while (mProgress.isEmpty() || mProgress.get(mProgress.size() - 1)[0] < 300) {
            idle();
        }
        long[] last = mProgress.get(mProgress.size() - 1);
        // The position may not run past the clip, and the reported length must be the clip's full
        // duration.
        assertTrue(last[0] <= DURATION_MS);
        assertEquals(DURATION_MS, last[1]);
        assertTrue(player.isPlaying());
        // Frames are checked only for GL-target players and the ARV player; players that write to
        // a plain Surface report no frames to this test.
        if (player.useGLTarget() || type == IPlayerFactory.DefaultPlayerFactory.TYPE_ARVMEDIAPLAYER) {
            assertTrue(mFrames.size() > 1);
        }
        player.destroy();
    }

    /** As the renderer's textures do: a GlTarget, a VideoTexture or a Surface. */
    private void attachOutput(ISurfacePlayer player) {
        // The player decides the output it takes: a GlTarget if useGLTarget() is true, otherwise a
        // VideoTexture for the ARV player, otherwise a Surface over a new SurfaceTexture.
        if (player.useGLTarget()) {
            GlTarget target = new GlTarget();
            // Each rendered frame's shadow texture is recorded, so play() can require more than
            // one.
            target.setOnFrameRenderCallback(new GlTarget.OnFrameRenderCallback() {
                @Override
                public void onFrameRender(GlTarget target, ShadowTexture shadowTexture) {
                    mFrames.add(shadowTexture);
                }
            });
            player.onCreateGLTarget(target);
        } else if (player instanceof InstaARVMediaPlayer) {
            VideoTexture texture = new VideoTexture(false, 0);
            texture.setCallback(new VideoTexture.OnVideoTextureRenderCallback() {
                @Override
                public void onTextureRender(VideoTexture texture) {
                    mFrames.add(texture);
                }
            });
            ((InstaARVMediaPlayer) player).onCreateVideoTexture(texture);
        } else {
            player.onCreateSurface(new Surface(new SurfaceTexture(0)));
        }
    }

    /**
     * Must be called before setDataSource, so that an early "prepared" is not missed.
     */
    private void listen(ISurfacePlayer player) {
        player.setOnPreparedListener(new ISurfacePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ISurfacePlayer player) {
                mEvents.add("prepared");
            }
        });
        player.setOnCompletionListener(new ISurfacePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ISurfacePlayer player) {
                mEvents.add("completed");
            }
        });
        player.setOnStateChangedListener(new ISurfacePlayer.OnStateChangedListener() {
            @Override
            public void onPlaying() {
                mEvents.add("playing");
            }

            @Override
            public void onPaused() {
                mEvents.add("paused");
            }

            @Override
            public void onStopped() {
                mEvents.add("stopped");
            }

            @Override
            public void onPositionChanged(long position, long length) {
                mProgress.add(new long[]{position, length});
            }
        });
    }

    private void waitFor(String event) throws InterruptedException {
        // Five seconds of wall-clock time; on timeout the assertion message lists every event seen
        // so far.
        long deadline = System.currentTimeMillis() + 5000;
        while (!mEvents.contains(event)) {
            assertTrue("no " + event + " in " + mEvents, System.currentTimeMillis() < deadline);
            idle();
        }
    }

    /** Lets 10 ms pass, on the host's clock and in real time. */
    private static void idle() throws InterruptedException {
        // idleFor advances the main looper's clock by 10 ms and runs the tasks due by then; the
        // sleep gives the players' own threads real time, since they do not follow the looper's
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    /** An MP4 with its header boxes: ftyp, moov (mvhd, one video trak's tkhd), an empty mdat. */
    static File writeMp4(File file, int durationMs, int width, int height) throws IOException {
        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        tkhd.write(ints(3, 0, 0, 1, 0, durationMs, 0, 0, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000));
        // Width and height are shifted left 16 bits, so 64 becomes 4194304 and 32 becomes 2097152.
        tkhd.write(ints(width << 16, height << 16));
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        // The movie header sets a timescale of 1000, so durationMs counts in 1 ms units and 2000
        // means two seconds.
        moov.write(box("mvhd", ints(0, 0, 0, 1000, durationMs, 0x10000, 0x01000000, 0, 0, 0x10000, 0, 0, 0,
                0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, 2)));
        moov.write(box("trak", box("tkhd", tkhd.toByteArray())));
        FileOutputStream out = new FileOutputStream(file);
        // Boxes are written in file order: ftyp, then moov holding mvhd and a trak with its tkhd,
        // then mdat.
        out.write(box("ftyp", "isom\0\0\2\0isommp41".getBytes("ISO-8859-1")));
        out.write(box("moov", moov.toByteArray()));
        // An empty mdat is an 8-byte box holding only its size 8 and its type, so the clip has no
        // samples.
        out.write(box("mdat", new byte[0]));
        out.close();
        return file;
    }

    /**
     * Wraps a body as a box: a 4-byte big-endian size that counts the 8 header bytes, then the
     * 4-character type, then the body; a 100-byte body gives a size of 108.
     */
    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ints(8 + body.length));
        out.write(type.getBytes("ISO-8859-1"));
        out.write(body);
        return out.toByteArray();
    }

    /**
     * Writes each int as four big-endian bytes; for example, ints(2000) gives 0, 0, 7, 208, since
     * 2000 is 0x7D0.
     */
    private static byte[] ints(int... values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) {
                // b = 0 takes the top byte (shift 24) and b = 3 the lowest (shift 0); the cast
                // keeps only the low 8 bits of each shifted value.
                bytes[i * 4 + b] = (byte) (values[i] >> (24 - 8 * b));
            }
        }
        return bytes;
    }
}
