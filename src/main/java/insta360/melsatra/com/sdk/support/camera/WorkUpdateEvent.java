/*
 * Event carrying the updated work, supplied through setWork after construction and null until
 * then.
 */
package insta360.melsatra.com.sdk.support.camera;

import insta360.melsatra.com.sdk.support.IWork;

public class WorkUpdateEvent extends BaseEvent {
    private IWork mWork;
    public WorkUpdateEvent(int eventId) {
        super(eventId);
    }

    public void setWork(IWork mWork) {
        this.mWork = mWork;
    }

    public IWork getWork() {
        return mWork;
    }
}
