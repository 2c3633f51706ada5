package insta360.melsatra.com.sdk.support.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils {

    private static final Logger sLogger = Logger.getLogger(FileUtils.class);

    /**
     * Writes data to file, replacing it and creating its folder when needed.
     */
    public static boolean saveToFile(File file, byte[] data) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            return true;
        } catch (IOException e) {
            sLogger.e("saveToFile " + file + " failed: " + e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Deletes a file, or a folder with all it holds; a missing file is no error.
     */
    public static boolean fullDelete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                fullDelete(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Drops the last extension of the name's last segment: "a/IMG_1.insp" gives "a/IMG_1".
     */
    public static String removeFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= name.lastIndexOf(File.separatorChar)) {
            return name;
        }
        return name.substring(0, dot);
    }

    /**
     * Creates the folder when missing and returns its path unchanged.
     */
    public static String createDirectoryIfNeeded(String dir) {
        new File(dir).mkdirs();
        return dir;
    }
}
