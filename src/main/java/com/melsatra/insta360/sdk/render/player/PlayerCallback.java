package com.melsatra.insta360.sdk.render.player;

import android.content.Context;

import org.rajawali3d.materials.textures.ISurfacePlayer;

/**
 * What a player made by IPlayerFactory reports to the renderer it plays for.
 */
public interface PlayerCallback {

    Context getContext();

    void onPlayerInit(ISurfacePlayer player);

    void onPlayerDestroy(ISurfacePlayer player);

    void onPlayerError(int what, int extra);

    void onPlayerPrepareOK();
}
