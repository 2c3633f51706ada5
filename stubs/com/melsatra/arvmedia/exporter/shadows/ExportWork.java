// Part of the exporter stand-ins (OneRenderExport, OneThumbExport, OneTrimExport): the thread an
// export runs on, and the state notification that their native part sends when it ends.
package com.melsatra.arvmedia.exporter.shadows;

import com.melsatra.arplayer.shadows.NativeBridge;
import com.melsatra.arvmedia.exporter.OneExport;

/**
 * Helpers shared by the exporter stand-ins.
 */
final class ExportWork {

    private ExportWork() {
    }

    static Thread start(String name, Runnable work) {
        Thread thread = new Thread(work, name + "StandIn");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static void join(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join();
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
