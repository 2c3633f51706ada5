/*
 * Status-change event recording the camera's previous status. The field is package-private, so
 * code in this package can also assign it directly, and it stays null until set.
 */
package insta360.melsatra.com.sdk.support.camera;

public class CameraStatusChangeEvent extends BaseEvent{
    One2Camera.CameraStatus mOldCameraStatus;
    public CameraStatusChangeEvent(int eventId) {
        super(eventId);
    }

    public One2Camera.CameraStatus getOldCameraStatus() {
        return mOldCameraStatus;
    }

    public void setOldCameraStatus(One2Camera.CameraStatus oldCameraStatus) {
        this.mOldCameraStatus = oldCameraStatus;
    }
}
