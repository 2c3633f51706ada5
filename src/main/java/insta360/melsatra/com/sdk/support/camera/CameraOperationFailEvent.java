/*
 * Failure event that adds an error text, null until setErrorText is called, to the inherited event
 * id and error code.
 */
package insta360.melsatra.com.sdk.support.camera;

public class CameraOperationFailEvent extends BaseEvent {
    private String mErrorText;

    public CameraOperationFailEvent(int eventId) {
        super(eventId);
    }

    public void setErrorText(String errorText) {
        mErrorText = errorText;
    }

    public String getErrorText() {
        return mErrorText;
    }
}
