/*
 * Picks a decoder for a media format: MCodec is tried first for AVC video, and FFCodec is used for
 * every other mime type or when that attempt gives no codec.
 */
package com.melsatra.arplayer.Codec;

import android.media.MediaFormat;

import java.io.IOException;

public class CodecFactory {

    public static ICodec create(MediaFormat format) throws IOException {
        ICodec codec = null;
        String mime = format.getString(MediaFormat.KEY_MIME);
        if(MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            try {
                codec = MCodec.createDecoderByType(mime);
            } catch (IOException e) {
                // A failed AVC creation is only logged, which leaves codec null so the fallback
                // below still runs.
                e.printStackTrace();
            }
        }
        if(codec == null) {
            // Reached for any non-AVC mime, or when MCodec threw or returned null; FFCodec ignores
            // the mime it is given.
            codec = FFCodec.createDecoderByType(mime);
        }
        return codec;
    }
}
