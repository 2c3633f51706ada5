/*
 * Base for camera events: an event id fixed at construction plus an error code that stays 0 until
 * setErrorCode is called; subclasses add payloads.
 */
package insta360.melsatra.com.sdk.support.camera;

public class BaseEvent {
    /**
     * The -1 initializer is always replaced by the constructor.
     */
    private int mEventId = -1;
    private int mErrorCode = 0;

    public BaseEvent(int eventId) {
        mEventId = eventId;
    }

    public int getEventId() {
        return mEventId;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
