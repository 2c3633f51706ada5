/*
 * Describes one image job: its source, its probed properties and its output settings, with
 * subclasses supplying initialization, a filter factory and an extra compatibility check.
 * initTask() fills the source fields from ImageUtils and then calls onInit().
 * isCompatibleWithTask() decides whether two tasks share source and output parameters.
 */
package com.melsatra.arcompose;

import android.text.TextUtils;

import com.melsatra.nativeutils.Log;

public abstract class BatchTask {
    public int id;
    public String path;
    public double pos;
    public boolean isLocalFile;
    public int format;
    public int pixFmt;
    public int srcWidth;
    public int srcHeight;
    public int targetWidth;
    public int targetHeight;
    public String targetFormat = "jpeg";
    public int quality = 100;

    public static String TAG = "BatchTask";

    public abstract void onTaskComplete(int error, byte[] jpegData);

    public BatchTask(String path) {
        this.path = path;
    }

    public void setPos(double pos) {
        this.pos = pos;
    }

    public void setTargetFormat(String format) {
        targetFormat = format;
    }

    public void setTargetSize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public final int initTask() {
        ImageUtils.Info imageInfo = new ImageUtils.Info();
        // Any read error is returned unchanged.
        int error = ImageUtils.readImageInfo(path, imageInfo);
        if (error != 0) {
            Log.e(TAG, "init task, failed read image info: " + error);
            return error;
        }

        isLocalFile = imageInfo.isLocalFile;
        format = imageInfo.format;
        pixFmt = imageInfo.pixFmt;
        srcWidth = imageInfo.width;
        srcHeight = imageInfo.height;
        // Target size is reset to the source size here, so a size set earlier is overwritten;
        // onInit runs afterwards and can change it.
        targetWidth = imageInfo.width;
        targetHeight = imageInfo.height;

        error = onInit();
        if (error != 0) {
            Log.e(TAG, "init task, onInit return error: " + error);
            // Any onInit failure is reported as -230 in place of the subclass's own code.
            return -230;
        }

        Log.i(TAG, "task info: src size: " + srcWidth + "x" + srcHeight + ", target size: " +
                targetWidth + "x" + targetHeight + ", path: " + path);

        return 0;
    }

    public final boolean isCompatibleWithTask(BatchTask task2) {
        // Tasks are compatible only if both are local files and every probed and output field
        // matches; TextUtils.equals treats two null formats as equal, and the subclass check runs
        // last.
        return isLocalFile && task2.isLocalFile && format == task2.format &&
                pixFmt == task2.pixFmt && srcWidth == task2.srcWidth &&
                srcHeight == task2.srcHeight && targetWidth == task2.targetWidth &&
                targetHeight == task2.targetHeight &&
                TextUtils.equals(targetFormat, task2.targetFormat) && quality == task2.quality &&
                onIsCompatibleWithTask(task2);
    }

    public abstract int onInit();

    public abstract BatchImageFilter onCreateNewImageFilter();

    public abstract boolean onIsCompatibleWithTask(BatchTask task2);
}
