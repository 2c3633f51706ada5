/*
 * Download result event pairing the inherited error code with the work concerned; the work stays
 * null until setWork is called.
 */
package insta360.melsatra.com.sdk.support.camera;

import insta360.melsatra.com.sdk.support.IWork;

public class WorkDownloadResultEvent extends BaseEvent{
    private IWork mWork;
    public WorkDownloadResultEvent(int eventId) {
        super(eventId);
    }
    public IWork getWork() {
        return mWork;
    }

    public void setWork(IWork work) {
        this.mWork = work;
    }
}
