package com.melsatra.onecamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Gyro samples recorded along with a video.
 */
public class OneGyroDataCollection {

    public List<OneGyroField> gyroFields = new ArrayList<>();
}
