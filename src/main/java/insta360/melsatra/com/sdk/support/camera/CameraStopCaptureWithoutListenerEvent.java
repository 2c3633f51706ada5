/*
 * Carries no payload beyond the inherited event id and error code.
 */
package insta360.melsatra.com.sdk.support.camera;

public class CameraStopCaptureWithoutListenerEvent extends BaseEvent{
    public CameraStopCaptureWithoutListenerEvent(int eventId) {
        super(eventId);
    }
}
