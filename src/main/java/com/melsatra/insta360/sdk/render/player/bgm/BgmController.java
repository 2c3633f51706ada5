/*
 * Wraps a native background-music controller behind the IBGMController interface. initController
 * must run first to create and init the INSBGMControler, after which the playback methods forward
 * to it, and releaseController frees it. Before init or after release, every forwarding method
 * does nothing, because each one checks the held controller for null.
 */
package com.melsatra.insta360.sdk.render.player.bgm;

import com.melsatra.arvpreviewer.INSBGMControler;

public class BgmController implements IBGMController {
    private INSBGMControler mController;

    public INSBGMControler getController() {
        return mController;
    }

    public void initController() {
        mController = new INSBGMControler();
        mController.init();
    }

    public void releaseController() {
        if (mController != null) {
            mController.release();
            // Clearing the reference makes a second release a no-op and turns later playback calls
            // into no-ops.
            mController = null;
        }
    }

    @Override
    public void setDataSource(String filePath, double volume, long offsetMs) {
        if (mController != null) {
            mController.setItem(filePath, volume, offsetMs);
        }
    }

    @Override
    public void setWeight(double weight) {
        if (mController != null) {
            mController.setWeight(weight);
        }
    }

    @Override
    public void start(long mediaTimeMs) {
        if (mController != null) {
            mController.startPlay(mediaTimeMs);
        }
    }

    @Override
    public void seekTo(long mediaTimeMs) {
        if (mController != null) {
            mController.seekTo(mediaTimeMs);
        }
    }

    @Override
    public void pause() {
        if (mController != null) {
            mController.pausePlay();
        }
    }
}
