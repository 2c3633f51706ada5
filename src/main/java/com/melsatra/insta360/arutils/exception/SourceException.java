package com.melsatra.insta360.arutils.exception;

import com.melsatra.insta360.arutils.source.ISource;

/**
 * A source that could not be loaded, with the renderer's or player's error code.
 */
public class SourceException extends Exception {
    private final int mErrorCode;
    private final ISource mSource;

    public SourceException(int errorCode, ISource source) {
        super("source error " + errorCode + ": " + (source == null ? null : source.getData()));
        mErrorCode = errorCode;
        mSource = source;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public ISource getSource() {
        return mSource;
    }
}
