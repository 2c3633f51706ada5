/*
 * Download progress event carrying the work and a progress value, both set after construction;
 * progress stays 0 and the work null until set.
 */
package insta360.melsatra.com.sdk.support.camera;

import insta360.melsatra.com.sdk.support.IWork;

public class WorkDownloadProgressEvent extends BaseEvent {
    private IWork mWork;
    /**
     * Plain int with no range check; its scale is whatever the sender uses.
     */
    private int mProgress;
    public WorkDownloadProgressEvent(int eventId) {
        super(eventId);
    }

    public IWork getWork() {
        return mWork;
    }

    public void setWork(IWork work) {
        this.mWork = work;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }
}
