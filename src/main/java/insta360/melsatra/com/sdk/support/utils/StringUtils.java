package insta360.melsatra.com.sdk.support.utils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * False when either argument is null.
     */
    public static boolean endsWithIgnoreCase(String str, String suffix) {
        if (str == null || suffix == null || str.length() < suffix.length()) {
            return false;
        }
        return str.regionMatches(true, str.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
