/*
 * Event carrying a work whose validity changed; it holds no flag itself, so the state must come
 * from the work, for example IWork.isValid().
 */
package insta360.melsatra.com.sdk.support.camera;

import insta360.melsatra.com.sdk.support.IWork;

public class WorkValidChangeEvent extends BaseEvent {
    private IWork mWork;
    public WorkValidChangeEvent(int eventId) {
        super(eventId);
    }

    public void setWork(IWork work) {
        this.mWork = work;
    }

    public IWork getWork() {
        return mWork;
    }
}
