/*
 * Adds and strips an identifier prefix on file names: getFileName turns a path into
 * "identify#name", and getOriginalFileName cuts everything up to the last '#', so
 * "/sd/cam1#VID.insv" gives "VID.insv". A name with no '#' comes back whole because lastIndexOf
 * returns -1.
 */
package insta360.melsatra.com.sdk.support.utils;

import java.io.File;

public class One2FileUtils {

    public static String getOriginalFileName(String filePath) {
        String fileName = getFileNameFromPath(filePath);
        return fileName.substring(fileName.lastIndexOf("#") + 1, fileName.length());
    }

    public static String getFileName(String filePath, String identify) {
        String fileName = getFileNameFromPath(filePath);
        return identify + "#" + fileName;
    }

    public static String getFileNameFromPath(String filePath) {
        int index = filePath.lastIndexOf(File.separator);
        return filePath.substring(index + 1, filePath.length());
    }

}
