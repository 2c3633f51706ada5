/*
 * Wraps android.util.Log with a global minimum level and a per-instance on/off switch: a message
 * is written only when the shared LEVEL is at or below the method's level and the instance is
 * enabled. The factory methods build the tag as "Logger: " plus the given name or the class's
 * simple name, and enable the instance unless told otherwise.
 */
package insta360.melsatra.com.sdk.support.utils;

import android.util.Log;

public class Logger {

    private static final int LOG_VERBOSE = 1;
    private static final int LOG_DEBUG = 2;
    private static final int LOG_INFORMATION = 3;
    private static final int LOG_WARNING = 4;
    private static final int LOG_ERROR = 5;

    /**
     * Shared by all instances and assigned nowhere else in this class, so with LOG_DEBUG every v()
     * call is dropped while d(), i(), w() and e() write for enabled loggers.
     */
    private static int LEVEL = LOG_DEBUG;

    private String mName;
    private boolean mEnabled;

    public Logger(String name, boolean enabled) {
        this.mName = name;
        this.mEnabled = enabled;
    }

    public static Logger getLogger(String name) {
        return new Logger("Logger: " + name, true);
    }

    public static Logger getLogger(String name, boolean enabled) {
        return new Logger("Logger: " + name, enabled);
    }

    public static Logger getLogger(Class clss) {
        return new Logger("Logger: " + clss.getSimpleName(), true);
    }

    public static Logger getLogger(Class clss, boolean enabled) {
        return new Logger("Logger: " + clss.getSimpleName(), enabled);
    }

    public void v(String content) {
        if (LEVEL <= LOG_VERBOSE && mEnabled) {
            Log.v(mName, content);
        }
    }

    public void d(String content) {
        if (LEVEL <= LOG_DEBUG && mEnabled) {
            Log.d(mName, content);
        }
    }

    public void i(String content) {
        if (LEVEL <= LOG_INFORMATION && mEnabled) {
            Log.i(mName, content);
        }
    }

    public void w(String content) {
        if (LEVEL <= LOG_WARNING && mEnabled) {
            Log.w(mName, content);
        }
    }

    public void e(String content) {
        if (LEVEL <= LOG_ERROR && mEnabled) {
            Log.e(mName, content);
        }
    }
}
