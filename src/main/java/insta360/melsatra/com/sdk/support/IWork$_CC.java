/*
 * Static bridge that casts the Object argument to IWork and forwards to compareTo; a non-IWork
 * argument throws ClassCastException.
 */
package insta360.melsatra.com.sdk.support;

public final class IWork$_CC {
    public static int $default$compareTo(IWork iwork, Object obj) {
        return iwork.compareTo((IWork) obj);
    }
}
