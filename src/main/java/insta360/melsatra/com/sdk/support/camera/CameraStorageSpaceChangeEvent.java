/*
 * Adds nothing to BaseEvent; only its type and event id distinguish it.
 */
package insta360.melsatra.com.sdk.support.camera;

public class CameraStorageSpaceChangeEvent extends BaseEvent{
    public CameraStorageSpaceChangeEvent(int eventId) {
        super(eventId);
    }
}
