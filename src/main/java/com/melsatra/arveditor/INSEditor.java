package com.melsatra.arveditor;

import com.melsatra.arveditor.strategy.Strategy;
import com.melsatra.arveditor.strategy.StrategyExport;
import com.melsatra.nativeutils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Java face of the native media editor. start() runs the strategy and returns when it has ended;
 * the callbacks come from the editor's own threads meanwhile.
 */
public class INSEditor {
    private static final String TAG = "INSEditor";

    public interface Callback {
        void onEditorError(int error);

        void onEditorEnd();

        void onEditorCanceled();

        /**
         * @param what 0: the output file's size changed
         */
        void onEditorUpdate(int what);

        /**
         * @param progress 0 to 1
         */
        void onEditorProgress(double progress);
    }

    static {
        NativeLibsLoader.load();
    }

    private final List<Callback> mCallbacks = new ArrayList<>();
    private Strategy mStrategy;

    public INSEditor() {
        nativeCreate();
    }

    public Strategy createStrategy(Strategy.Type type) {
        if (type != Strategy.Type.Export) {
            throw new IllegalArgumentException("strategy not supported: " + type);
        }
        mStrategy = new StrategyExport();
        return mStrategy;
    }

    public void addCallback(Callback callback) {
        synchronized (mCallbacks) {
            mCallbacks.add(callback);
        }
    }

    /**
     * Runs the strategy made by createStrategy; blocks until it ends, fails or is stopped.
     */
    public void start() {
        if (mStrategy == null) {
            throw new IllegalStateException("INSEditor: no strategy");
        }
        Log.i(TAG, "start: " + mStrategy.getInput() + " -> " + mStrategy.getOutput());
        nativeStart(mStrategy);
    }

    /**
     * Cancels a running start(); the callbacks get onEditorCanceled.
     */
    public void stop() {
        nativeStop();
    }

    public void releaseStrategy() {
        mStrategy = null;
        nativeReleaseStrategy();
    }

    private List<Callback> callbacks() {
        synchronized (mCallbacks) {
            return new ArrayList<>(mCallbacks);
        }
    }

    // ----- called by native -----
    @SuppressWarnings("unused")
    private void onNativeError(int error) {
        Log.e(TAG, "editor error: " + error);
        for (Callback callback : callbacks()) {
            callback.onEditorError(error);
        }
    }

    @SuppressWarnings("unused")
    private void onNativeEnd() {
        for (Callback callback : callbacks()) {
            callback.onEditorEnd();
        }
    }

    @SuppressWarnings("unused")
    private void onNativeCanceled() {
        for (Callback callback : callbacks()) {
            callback.onEditorCanceled();
        }
    }

    @SuppressWarnings("unused")
    private void onNativeUpdate(int what) {
        for (Callback callback : callbacks()) {
            callback.onEditorUpdate(what);
        }
    }

    @SuppressWarnings("unused")
    private void onNativeProgress(double progress) {
        for (Callback callback : callbacks()) {
            callback.onEditorProgress(progress);
        }
    }

    private native void nativeCreate();

    private native void nativeStart(Strategy strategy);

    private native void nativeStop();

    private native void nativeReleaseStrategy();

    /**
     * Loads the editor's native libraries once; a failed load throws and is tried again on the
     * next call.
     */
    static class NativeLibsLoader {
        private static final Object sSyncObject = new Object();
        private static boolean sLoaded;

        static void load() {
            synchronized (sSyncObject) {
                if (sLoaded) {
                    return;
                }
                System.loadLibrary("c++_shared");
                System.loadLibrary("arffmpeg");
                System.loadLibrary("arveditor");
                sLoaded = true;
            }
        }
    }
}
