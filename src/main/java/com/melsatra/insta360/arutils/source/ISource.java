package com.melsatra.insta360.arutils.source;

/**
 * A media source for the renderer and the exports. {@link #getData()} is the url for pictures,
 * videos and live streams.
 */
public interface ISource {
    Object getData();

    SOURCE_TYPE getType();

    MODEL_TYPE getModelType();

    int getWidth();

    int getHeight();

    /**
     * The stitching offset: the one given by {@link #updateOffset(String)}, else the file's.
     */
    String getOffset();

    boolean hasOffset();

    void updateOffset(String offset);

    /**
     * The picture's EXIF comment ("stereo" for a stereo panorama), or null.
     */
    String getComment();
}
