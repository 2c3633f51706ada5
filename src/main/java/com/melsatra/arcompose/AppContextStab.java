package com.melsatra.arcompose;

import android.content.Context;

/**
 * Keeps the application context for the renderers that the pipeline creates without one.
 */
public class AppContextStab {
    private static Context sContext;

    public static synchronized void setContext(Context context) {
        sContext = context != null && context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static synchronized Context getContext() {
        return sContext;
    }
}
