package com.melsatra.insta360.sdk.render.source;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;

/**
 * Told when the renderer finished or failed loading a source. A video is finished once its
 * player is prepared and its first frame arrived.
 */
public interface OnLoadSourceListener {

    void loadSourceFinish(ISource source);

    void loadSourceError(SourceException exception);
}
