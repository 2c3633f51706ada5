/*
 * Classifies a file path by its extension alone, case-insensitively, through
 * StringUtils.endsWithIgnoreCase; the file is never opened, so a misnamed file is judged by its
 * name. Each method accepts a different union of extensions, e.g. "/x/IMG.JPEG" passes isJpegOrPng
 * and isJpegOrInspOrPng but not isInspOrInsv.
 */
package insta360.melsatra.com.sdk.support.utils;

public class FrameworksSystemUtils {

    public static boolean isMp4OrInsv(String filePath) {
        return StringUtils.endsWithIgnoreCase(filePath, ".mp4") || StringUtils.endsWithIgnoreCase(filePath, ".insv");
    }

    public static boolean isJpegOrPng(String filePath) {
        return StringUtils.endsWithIgnoreCase(filePath, ".jpg") || StringUtils.endsWithIgnoreCase(filePath, ".jpeg")
                || StringUtils.endsWithIgnoreCase(filePath, ".png");
    }

    public static boolean isJpegOrInspOrPng(String filePath) {
        return StringUtils.endsWithIgnoreCase(filePath, ".jpg") || StringUtils.endsWithIgnoreCase(filePath, ".jpeg")
                || StringUtils.endsWithIgnoreCase(filePath, ".insp") || StringUtils.endsWithIgnoreCase(filePath, ".png");
    }

    public static boolean isInspOrInsv(String filePath) {
        return StringUtils.endsWithIgnoreCase(filePath, ".insp") || StringUtils.endsWithIgnoreCase(filePath, ".insv");
    }

}
