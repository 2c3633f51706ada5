/*
 * Builds absolute file paths under the device's external storage root for work thumbnails, HDR and
 * seamless images, offset-optimized images and HDR stitch output. setCacheFolder derives every
 * subdirectory string from one base folder; the getters join the root, a subdirectory, an optional
 * per-file folder and a .jpg name. Every getter except the work-thumbnail ones passes its folder
 * through FileUtils.createDirectoryIfNeeded and appends the file name to what that call returns.
 * The base is "/OneXDemo/" from class loading on until setCacheFolder is called again.
 */
package insta360.melsatra.com.sdk.support.utils;

import android.os.Environment;

import java.io.File;

public class One2PathUtils {

    /**
     * Read once when the class loads; later changes to the external storage location are not
     * reflected in paths built here.
     */
    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static String sFolder;
    static {
        // Runs before the DIR_* declarations below in textual order; those fields have no
        // initializers, so the values set here survive, whereas adding an initializer such as =
        // null would reset them after this block and break every getter.
        setCacheFolder("/OneXDemo/");
    }

    /**
     * The folder must start and end with a separator because it is appended straight to ROOT_PATH
     * and to the subfolder names; with "/OneXDemo/" the HDR using directory becomes
     * "/OneXDemo/app/hdr/using/". Each call recomputes every directory, but paths already handed
     * out keep the old base.
     */
    public static void setCacheFolder(String folder) {
        sFolder = folder;
        DIR_MAIN_CACHE_WORK_THUMB = sFolder + "workThumb/";
        DIR_MAIN_APP = sFolder + "app/";
        DIR_MAIN_APP_HDR = DIR_MAIN_APP + "hdr/";
        DIR_MAIN_APP_HDR_USING = DIR_MAIN_APP_HDR + "using/";
        DIR_MAIN_APP_HDR_UNUSED = DIR_MAIN_APP_HDR + "unused/";
        DIR_MAIN_APP_SEAMLESS = DIR_MAIN_APP + "seamless/";
        DIR_MAIN_APP_SEAMLESS_USING = DIR_MAIN_APP_SEAMLESS + "using/";
        DIR_MAIN_APP_SEAMLESS_USING_HDR = DIR_MAIN_APP_SEAMLESS_USING + "hdr/";
        DIR_MAIN_APP_SEAMLESS_UNUSED = DIR_MAIN_APP_SEAMLESS + "unused/";
        DIR_MAIN_APP_SEAMLESS_UNUSED_HDR = DIR_MAIN_APP_SEAMLESS_UNUSED + "hdr/";
        DIR_MAIN_APP_OFFSET_OPTIMIZED = DIR_MAIN_APP + "offsetOptimized/";
        DIR_MAIN_CACHE = sFolder + "cache/";
        DIR_MAIN_CACHE_HDR = DIR_MAIN_CACHE + "hdr/";
        DIR_MAIN_CACHE_HDR_STITCH = DIR_MAIN_CACHE_HDR + "stitch/";
    }

    private static String DIR_MAIN_CACHE_WORK_THUMB;
    private static String DIR_MAIN_APP;
    private static String DIR_MAIN_APP_HDR;
    private static String DIR_MAIN_APP_HDR_USING;
    private static String DIR_MAIN_APP_HDR_UNUSED;
    private static String DIR_MAIN_APP_SEAMLESS;
    private static String DIR_MAIN_APP_SEAMLESS_USING;
    private static String DIR_MAIN_APP_SEAMLESS_USING_HDR;
    private static String DIR_MAIN_APP_SEAMLESS_UNUSED;
    private static String DIR_MAIN_APP_SEAMLESS_UNUSED_HDR;
    private static String DIR_MAIN_APP_OFFSET_OPTIMIZED;
    private static String DIR_MAIN_CACHE;
    private static String DIR_MAIN_CACHE_HDR;
    private static String DIR_MAIN_CACHE_HDR_STITCH;

    /**
     * The file name is the getMD5String result for the URL, so the same URL maps to the same file;
     * folderName is appended with no separator, so it must end with one, and this folder is not
     * created here.
     */
    public static String getWorkThumbnailPath(String folderName, String targetUrl) {
        return getWorkThumbnailFolder(folderName) + MD5Util.getMD5String(targetUrl) + ".jpg";
    }

    private static String getWorkThumbnailFolder(String folderName) {
        return getRootPath() + DIR_MAIN_CACHE_WORK_THUMB + folderName;
    }

    /**
     * The folder comes from originalFileName and the file from fileName, each passed through
     * FileUtils.removeFileExtension, and the file always gets .jpg: root + base +
     * "app/hdr/unused/" + folder + separator + file + ".jpg". The using and seamless getters
     * follow the same pattern with their own subdirectory.
     */
    public static String getHDRUnusedPath(String originalFileName, String fileName) {
        return getHDRUnusedFolder(originalFileName) + FileUtils.removeFileExtension(fileName) + ".jpg";
    }

    public static String getHDRUnusedFolder(String folderName) {
        return FileUtils.createDirectoryIfNeeded(getRootPath() + DIR_MAIN_APP_HDR_UNUSED + FileUtils.removeFileExtension(folderName) + File.separator);
    }

    public static String getHDRUsingPath(String originalFileName, String fileName) {
        return getHDRUsingFolder(originalFileName) + FileUtils.removeFileExtension(fileName) + ".jpg";
    }

    public static String getHDRUsingFolder(String folderName) {
        return FileUtils.createDirectoryIfNeeded(getRootPath() + DIR_MAIN_APP_HDR_USING + FileUtils.removeFileExtension(folderName) + File.separator);
    }

    /**
     * Unlike the per-file HDR paths, stitch and offset-optimized images share one flat folder, so
     * two inputs whose names match after FileUtils.removeFileExtension map to the same path.
     */
    public static String getHDRStitchPath(String folderName) {
        return getHDRStitchFolder() + FileUtils.removeFileExtension(folderName) + ".jpg";
    }

    private static String getHDRStitchFolder() {
        return FileUtils.createDirectoryIfNeeded(getRootPath() + DIR_MAIN_CACHE_HDR_STITCH);
    }

    public static String getSeamlessUnusedPath(String originalFileName, String fileName) {
        return getSeamlessUnusedFolder(originalFileName) + FileUtils.removeFileExtension(fileName) + ".jpg";
    }

    public static String getSeamlessUnusedFolder(String folderName) {
        return FileUtils.createDirectoryIfNeeded(getRootPath() + DIR_MAIN_APP_SEAMLESS_UNUSED + FileUtils.removeFileExtension(folderName) + File.separator);
    }

    public static String getSeamlessUsingPath(String originalFileName, String fileName) {
        return getSeamlessUsingFolder(originalFileName) + FileUtils.removeFileExtension(fileName) + ".jpg";
    }

    public static String getSeamlessUsingFolder(String folderName) {
        return FileUtils.createDirectoryIfNeeded(getRootPath() + DIR_MAIN_APP_SEAMLESS_USING + FileUtils.removeFileExtension(folderName) + File.separator);
    }

    public static String getOffsetOptimizedPath(String folderName) {
        return getOffsetOptimizedFolder() + FileUtils.removeFileExtension(folderName) + ".jpg";
    }

    private static String getOffsetOptimizedFolder() {
        return FileUtils.createDirectoryIfNeeded(getRootPath() + DIR_MAIN_APP_OFFSET_OPTIMIZED);
    }

    private static String getRootPath() {
        return ROOT_PATH;
    }

}
