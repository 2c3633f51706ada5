/*
 * Picks which ISurfacePlayer implementation to build from an integer type code, and hands the
 * caller's PlayerCallback to the new player. Only the nested default factory is shown, and it
 * chooses the class in makePlayer.
 */
package com.melsatra.insta360.sdk.render.player;

import org.rajawali3d.materials.textures.ISurfacePlayer;

public interface IPlayerFactory {

    ISurfacePlayer makePlayer(PlayerCallback playerCallback);

    class DefaultPlayerFactory implements IPlayerFactory {
        /**
         * Type codes matched by makePlayer; any value outside these five makes makePlayer return
         * null.
         */
        public static int TYPE_IJKPLAYER = 101;
        public static int TYPE_ARPLAYER = 102;
        public static int TYPE_MEDIAPLAYER = 103;
        public static int TYPE_AVFRAMEPLAYER = 104;
        public static int TYPE_ARVMEDIAPLAYER = 105;

        /**
         * The no-argument constructor keeps this default, so it yields an ArPlayerWrapper.
         */
        private int playerType = TYPE_ARPLAYER;

        public DefaultPlayerFactory() {

        }

        public DefaultPlayerFactory(int playerType) {
            this.playerType = playerType;
        }

        /**
         * Builds a new player on each call, and returns null when playerType matches none of the
         * codes.
         */
        @Override
        public ISurfacePlayer makePlayer(PlayerCallback playerCallback) {
            ISurfacePlayer player = null;
            if (playerType == TYPE_IJKPLAYER) {
                player = new IjkSurfacePlayer(playerCallback);
            } else if (playerType == TYPE_ARPLAYER) {
                player = new ArPlayerWrapper(playerCallback);
            } else if (playerType == TYPE_MEDIAPLAYER) {
                player = new SurfaceMediaPlayer(playerCallback);
            } else if (playerType == TYPE_AVFRAMEPLAYER) {
                player = new InstaAvFramePlayer(playerCallback);
            } else if (playerType == TYPE_ARVMEDIAPLAYER) {
                player = new InstaARVMediaPlayer(playerCallback);
            }
            return player;
        }
    }
}
