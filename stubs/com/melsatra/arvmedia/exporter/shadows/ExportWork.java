// Part of the exporter stand-ins (OneRenderExport, OneThumbExport, OneTrimExport): the thread an
// export runs on, and the state notification that their native part sends when it ends.
package com.melsatra.arvmedia.exporter.shadows;

import com.melsatra.arplayer.shadows.NativeBridge;
import com.melsatra.arvmedia.exporter.OneExport;

/**
 * The worker thread of one exporter stand-in, its cancel flag, and the end notification.
 */
final class ExportWork {
    private final String mName;
    private Thread mThread;
    private volatile boolean mCancel;

    ExportWork(String name) {
        mName = name;
    }

    void start(Runnable work) {
        mThread = new Thread(work, mName + "StandIn");
        mThread.setDaemon(true);
        mThread.start();
    }

    void cancel() {
        mCancel = true;
    }

    boolean isCanceled() {
        return mCancel;
    }

    void release() {
        mCancel = true;
        if (mThread == null || mThread == Thread.currentThread()) {
            return;
        }
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @param state 0 error (with code, domain, description), 1 canceled, 2 complete
     */
    static void notify(OneExport export, int state, int code, String domain, String desc) {
        NativeBridge.call(export, OneExport.class, "onNativeStateNotify",
                new Class<?>[]{int.class, int.class, String.class, String.class}, state, code, domain, desc);
    }
}
