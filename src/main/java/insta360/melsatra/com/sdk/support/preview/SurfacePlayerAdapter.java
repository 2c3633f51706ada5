/*
 * Implements every ISurfacePlayer member as a no-op or a fixed answer, so a subclass overrides
 * only what its frame source needs. The only state is the extra bundle and the volume: setVolume
 * stores the value and getVolume returns it, starting at 1, but nothing here applies it to audio.
 * Surface and GL-target callbacks ignore their argument, and listeners are not stored, so this
 * class never calls them.
 */
package insta360.melsatra.com.sdk.support.preview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;

import com.melsatra.arplayer.GlTarget;
import com.melsatra.insta360.sdk.render.player.bgm.IBGMController;

import java.io.FileDescriptor;

import org.rajawali3d.materials.textures.ISurfacePlayer;

/**
 * A player that plays nothing itself, for players whose frames come from elsewhere (the camera's
 * live preview): subclasses take over the members they need. Its extra bundle is kept for the
 * player's life, so per-frame data put in it is seen by the renderer.
 */
public class SurfacePlayerAdapter implements ISurfacePlayer {

    /**
     * Created once with the adapter and final, so getExtra hands every caller the same Bundle, and
     * data one side puts in stays visible to the other.
     */
    private final Bundle mExtra = new Bundle();
    private float mVolume = 1;

    @Override
    public void setOption(String key, long value) {
    }

    @Override
    public void setOption(String key, int value) {
    }

    @Override
    public void setOption(String key, boolean value) {
    }

    @Override
    public void setOption(String key, double value) {
    }

    @Override
    public void initPlayer() {
    }

    @Override
    public void setPlaybackSpeed(double speed) {
    }

    /**
     * Answers false because the adapter reads nothing into the bundle itself.
     */
    @Override
    public boolean readExtras() {
        return false;
    }

    @Override
    public Bundle getExtra() {
        return mExtra;
    }

    @Override
    public String getGyro() {
        return null;
    }

    /**
     * No controller is offered, so a caller must cope with null here.
     */
    @Override
    public IBGMController getBGMController() {
        return null;
    }

    @Override
    public void onCreateSurface(Surface surface) {
    }

    @Override
    public void onReleaseSurface(Surface surface) {
    }

    @Override
    public void onCreateSecSurface(Surface surface) {
    }

    @Override
    public void onReleaseSecSurface(Surface surface) {
    }

    /**
     * Both report false; a subclass that returns true must also override the matching create and
     * release callbacks, which do nothing here.
     */
    @Override
    public boolean useDualStream() {
        return false;
    }

    @Override
    public boolean useGLTarget() {
        return false;
    }

    @Override
    public void onCreateGLTarget(GlTarget target) {
    }

    @Override
    public void onReleaseGLTarget(GlTarget target) {
    }

    /**
     * isPlaying and isCompleteState stay false, since no playback runs here.
     */
    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isCompleteState() {
        return false;
    }

    @Override
    public void destroy() {
    }

    /**
     * Every data source is ignored, and nothing is thrown despite the throws clause.
     */
    @Override
    public void setDataSource(String path) throws Throwable {
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws Throwable {
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws Throwable {
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws Throwable {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void setLooping(boolean looping) {
    }

    @Override
    public void seekTo(int position) {
    }

    /**
     * Duration and position stay 0, because the adapter has no timeline of its own to report.
     */
    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    /**
     * Only stored for getVolume; nothing in this class plays sound with it.
     */
    @Override
    public void setVolume(float volume) {
        mVolume = volume;
    }

    @Override
    public float getVolume() {
        return mVolume;
    }

    @Override
    public void setOnStateChangedListener(OnStateChangedListener listener) {
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
    }

    @Override
    public void setOnRenderingFpsUpdateListener(OnRenderingFpsUpdateListener listener) {
    }

    @Override
    public void setOnRendererFpsReportListener(OnRendererFpsReportListener listener) {
    }
}
