/*
 * Decides whether a file holds a panorama, for use as a java.io.FileFilter when listing
 * directories. accept drops null, empty and dot-prefixed files, then defers to isPanorama, which
 * accepts .insp and .insv by extension and opens .jpg, .jpeg and .mp4 files through SourceFactory
 * to require an exact 2:1 width-to-height ratio.
 */
package insta360.melsatra.com.sdk.support.utils;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

public class PanoramaFileFilter implements FileFilter, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean accept(File file) {
        if (file == null || file.length() == 0) {
            return false;
        }
        if ('.' == file.getName().charAt(0)) {
            return false;
        }
        return isPanorama(file);
    }

    public static boolean isPanorama(File file) {
        String path = file.getName().toLowerCase();
        if (path.endsWith(".insp") || path.endsWith(".insv")) {
            return true;
        } else if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".mp4")) {
            ISource source = SourceFactory.createSourceFromFile(file);
            int width = source.getWidth();
            int height = source.getHeight();
            // Exact float comparison: 5760x2880 gives 2.0 and passes, 1920x1080 gives about 1.78
            // and fails, and a height of 0 yields Infinity or NaN, both rejected.
            float ratio = width * 1.0f / (float) height;
            return ratio == 2f;
        }
        return false;
    }

}
