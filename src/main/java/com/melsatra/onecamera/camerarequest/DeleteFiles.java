package com.melsatra.onecamera.camerarequest;

import java.util.List;

/**
 * Request to delete files, given by their in-camera paths.
 */
public class DeleteFiles {

    public List<String> mDeleteUris;
}
