/*
 * Payload-free event type, told apart from others only by its class and id.
 */
package insta360.melsatra.com.sdk.support.camera;

public class CameraStorageStateChangeEvent extends BaseEvent{
    public CameraStorageStateChangeEvent(int eventId) {
        super(eventId);
    }
}
