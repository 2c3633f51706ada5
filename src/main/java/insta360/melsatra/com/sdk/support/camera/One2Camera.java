/*
 * Manages one camera connection through a shared instance: it chooses a connection method
 * (adapter, Wi‑Fi access point or Wi‑Fi P2P), opens the link, syncs the camera's options, and then
 * serves preview streaming, file requests and option reads and writes to callers. Control runs
 * init → openCamera → onUsbState(0) → syncCamera → options reply → checkIsGetAllOptions → READY.
 * Every status change goes through changeCameraStatus, which posts an EventBus event. Each async
 * OneCamera request returns a long id, and the callback is stored under that id; the inner info
 * listener later matches the response's requestID, removes the entry and invokes it. Getters read
 * per-key overrides in mUpdatedCache first and the last full Options snapshot second, while a
 * background HandlerThread sends heartbeats every 500 ms for Wi‑Fi links.
 */
package insta360.melsatra.com.sdk.support.camera;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.melsatra.arcompose.GyroType;
import com.melsatra.onecamera.AudioSource;
import com.melsatra.onecamera.InfoUpdateListener;
import com.melsatra.onecamera.OneCallbacks;
import com.melsatra.onecamera.OneCamera;
import com.melsatra.onecamera.OneLatestIDR;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.RecordType;
import com.melsatra.onecamera.StartStreamingParam;
import com.melsatra.onecamera.camerarequest.AudioParam;
import com.melsatra.onecamera.camerarequest.DeleteFiles;
import com.melsatra.onecamera.camerarequest.GetFileExtra;
import com.melsatra.onecamera.camerarequest.GetFileList;
import com.melsatra.onecamera.camerarequest.GyroOptionIndexRange;
import com.melsatra.onecamera.camerarequest.GyroOptionTimeRange;
import com.melsatra.onecamera.camerarequest.SetFileExtra;
import com.melsatra.onecamera.camerarequest.VideoParam;
import com.melsatra.onecamera.cameraresponse.CameraCaptureStatus;
import com.melsatra.onecamera.cameraresponse.DeleteFilesResp;
import com.melsatra.onecamera.cameraresponse.FileInfo;
import com.melsatra.onecamera.cameraresponse.GetFileExtraResp;
import com.melsatra.onecamera.cameraresponse.GetFileInfoListResp;
import com.melsatra.onecamera.cameraresponse.GetFileListResp;
import com.melsatra.onecamera.cameraresponse.GetOptionsResp;
import com.melsatra.onecamera.cameraresponse.SetFileExtraResp;
import com.melsatra.onecamera.cameraresponse.SetOptionsResp;
import com.melsatra.onecamera.cameraresponse.StartStreamResp;
import com.melsatra.onecamera.cameraresponse.TakePictureResponse;
import com.melsatra.onecamera.cameraresponse.VideoResult;
import com.melsatra.onecamera.render.RenderMode;

import insta360.melsatra.com.sdk.support.utils.DemoConstants;
import insta360.melsatra.com.sdk.support.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings({"SameParameterValue", "ConstantConditions", "WeakerAccess", "unused", "FieldCanBeLocal"})
public class One2Camera implements OneCallbacks {
    private static final Logger sLogger = Logger.getLogger(One2Camera.class);

    // Host prefix for adapter connections; it ends in a colon so the port from getPort() can be
    // appended directly.
    private static final String CAMERA_HOST_ADAPTER = "http://127.0.0.1:";
    // Setting (system property) for the camera's HTTP port on its access point; defaults to 80.
    private static final String SETTING_WIFI_HTTP_PORT = "one2.camera.wifi.httpPort";
    // Socket port passed to openWifi for both Wi‑Fi methods.
    private static final short CAMERA_SOCKET_PORT = 6666;

    // Open watchdog delays in milliseconds, as taken by Handler.postDelayed in openCamera().
    private static final long OPEN_TIME_OUT_TIME_ADAPTER = 5000L;
    private static final long OPEN_TIME_OUT_TIME_WIFI = 10000L;
    // Milliseconds between heartbeats; each handled heartbeat message reposts the next one this
    // far ahead.
    private static final long HEART_BEAT_INTERVAL = 500L;

    // syncCameraCaptureStatus only assigns IDLE or WORKING, while isCameraWorking() also counts
    // STARTING as working.
    public enum CameraWorkingStatus {
        IDLE,
        STARTING,
        WORKING,
        STOPPING
    }

    // syncCameraCaptureStatus maps notify states 1, 3, 4, 5 and 7 to NORMAL_RECORD,
    // INTERVAL_SHOOTING, CAPTURE, HDR_CAPTURE and BULLET_TIME, and maps state 0 back to IDLE.
    public enum CameraWorkingType {
        IDLE,
        CAPTURE,
        HDR_CAPTURE,
        INTERVAL_SHOOTING,
        NORMAL_RECORD,
        TIMELAPSE_RECORD,
        BULLET_TIME,
        LIVE
    }

    // The usual path is ABSENT → PLUGIN (init) → OPENING (openCamera) → SYNCING (syncCamera) →
    // READY. ERROR marks failures, and closeCamera() passes through CLOSING back to PLUGIN. The
    // isXxx() helpers test explicit sets of these values rather than ordinals.
    public enum CameraStatus {
        ABSENT,
        PLUGIN,
        OPENING,
        AUTHORIZATION,
        SYNCING,
        CHECKING,
        READY,
        ERROR,
        CLOSING
    }

    // Declared in ascending priority: init() only switches to a method with a larger ordinal, and
    // destroyCamera() scans smaller ordinals for a fallback, so reordering the constants changes
    // both behaviours.
    public enum ConnectMethod {
        NONE,
        WIFI_AP,
        WIFI_P2P,
        ADAPTER
    }

    // OPENING is set when startStreaming is requested; OPENED is set only when the start-stream
    // response with the matching id arrives.
    public enum PreviewStatus {
        CLOSED,
        OPENING,
        OPENED
    }

    // Completion of one async set-options request, stored by request id in
    // mOne2CameraSetOptionsCompleteCallbackMap.
    private interface IOne2CameraSetOptionsCompleteCallback {
        void onOne2CameraSetOptionsComplete(int errorCode);
    }

    // Completion of one async get-options request; options is null when resetIfCloseNeeded() fails
    // the request on close.
    private interface IOne2CameraGetOptionsCompleteCallback {
        void onOne2CameraGetOptionsComplete(int errorCode, Options options);
    }

    // When pending requests are flushed on close, one instance receives all five methods with an
    // error, so implementations must accept calls for operations they never started.
    public interface IOne2CameraFileOperationResultCallback {
        void onOne2CameraGetFiles(int errorCode, List<String> files);

        void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfoList);

        void onOne2CameraDeleteFiles(int errorCode);

        void onOne2CameraGetFileExtra(int errorCode, byte[] data);

        void onOne2CameraSetFileExtra(int errorCode);
    }

    // Notified without arguments; the listener reads state back through getters such as
    // getChangedCameraWorkingType() and onPreviewStatusChanged(), which clear their value when
    // read.
    public interface IOne2CameraStatusChangeCallback {
        void onOne2CameraStatusChange();
    }

    // Receives the error carried by the erase notification, after a free-space refresh has been
    // attempted.
    public interface IOne2CameraEraseSDCardCallback {
        void onEraseSDCard(int errorCode);
    }

    // Open watchdog posted on the main-looper handler by openCamera(). It acts only while the
    // status is still OPENING, so a run after the open has moved on does nothing.
    private Runnable mOpenTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (One2Camera.this.mCameraStatus != CameraStatus.OPENING) {
                return;
            }
            sLogger.d("open camera time out");
            // With the adapter, the status is left at ERROR without closing, and openCamera()
            // accepts ERROR for a retry. A Wi‑Fi attempt is closed, which brings the status back
            // to PLUGIN.
            if (One2Camera.this.mConnectMethod == ConnectMethod.ADAPTER) {
                changeCameraStatus(CameraStatus.ERROR, DemoConstants.ErrorCode.CAMERA_CONNECT_FIAL_FOR_CAMERA_MODE_IS_IOS);
            } else {
                changeCameraStatus(CameraStatus.ERROR, DemoConstants.ErrorCode.CAMERA_CONNECT_CREATE_SOCKET_FAIL);
                closeCamera();
            }
        }
    };

    private Context mContext;
    private OneCamera mOneCamera = null;
    private static One2Camera sInstance;

    // volatile because the heartbeat thread reads it through isUsbAttached(). Every write goes
    // through changeCameraStatus(), so each change also posts a status event.
    private volatile CameraStatus mCameraStatus = CameraStatus.ABSENT;
    // NONE until init() runs, and set back to NONE by destroyCamera().
    private ConnectMethod mConnectMethod = ConnectMethod.NONE;

    // video or livestream
    private PreviewStatus mPreviewStatus = PreviewStatus.CLOSED;
    // Set on each preview status change and cleared when onPreviewStatusChanged() reads it.
    private boolean onPreviewStatusChanged = false;

    // working status
    private CameraWorkingType mCameraWorkingType = CameraWorkingType.IDLE;
    private CameraWorkingStatus mCameraWorkingStatus = CameraWorkingStatus.IDLE;
    // Working type handed to the listener via getChangedCameraWorkingType(); on a return to idle
    // it holds the type that just ended.
    private CameraWorkingType mChangedCameraWorkingType = CameraWorkingType.IDLE;

    // Handed out and reset to 0 by getCameraWorkingErrorCode().
    private int mCameraWorkingErrorCode = 0;

    // Request id of the latest startStreaming call; a start-stream response with any other id
    // leaves the preview status unchanged.
    private long mStartStreamingId;
    // Full options snapshot from the last successful getAllOptionsAsync issued by
    // syncCameraOptions(); it is null before the first reply of a session.
    private Options mOptionsCache = null;
    private boolean mIsTimeSynced = false;
    private CameraStreamResolution mCameraStreamResolution = null;
    private RenderMode mRenderMode = null;
    // -1 means no stream has started since the last reset in resetIfCloseNeeded(); the same holds
    // for mPreviewNum.
    private int mAudioCodec = -1;
    private int mPreviewNum = -1;
    // Per-key overrides that the getters check before mOptionsCache. Values are boxed, so each
    // getter's cast must match the stored type: Integer for PORT and the card state, Long for the
    // space values.
    private HashMap<String, Object> mUpdatedCache = new HashMap<>();

    private IOne2CameraStatusChangeCallback mOne2CameraCallback = null;
    // Pending file requests by request id. An entry is removed when its response arrives, or all
    // entries are failed and cleared on close.
    private ConcurrentHashMap<Long, IOne2CameraFileOperationResultCallback> mOne2CameraFileOperationResultCallbackMap =
        new ConcurrentHashMap<>();
    // Pending get-options requests, including the internal storage, battery and erase refreshes.
    private HashMap<Long, IOne2CameraGetOptionsCompleteCallback> mOne2CameraGetOptionsCompleteCallbackMap =
        new HashMap<>();
    private HashMap<Long, IOne2CameraSetOptionsCompleteCallback> mOne2CameraSetOptionsCompleteCallbackMap =
        new HashMap<>();
    private IOne2CameraEraseSDCardCallback mOne2CameraEraseSDCardCallback = null;

    // Main-looper handler used only to post and cancel the open watchdog.
    private android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
    // Created and started in the constructor, and lives as long as the shared instance.
    private HeartBeatHandlerThread mHeartBeatHandlerThread;

    private One2Camera() {
        mHeartBeatHandlerThread = new HeartBeatHandlerThread("CameraHeartBeat");
        mHeartBeatHandlerThread.start();
    }

    // Creates the shared instance on the first call and returns the same object afterwards.
    public static One2Camera getInstance() {
        if (sInstance == null) {
            sInstance = new One2Camera();
        }
        return sInstance;
    }

    // Binds to a connection method and creates a fresh OneCamera, leaving the status at PLUGIN for
    // openCamera(). Ordinals are NONE=0, WIFI_AP=1, WIFI_P2P=2, ADAPTER=3. For example, while on
    // WIFI_AP, init(ADAPTER) destroys the Wi‑Fi camera and switches; while on ADAPTER,
    // init(WIFI_AP) is ignored.
    public synchronized void init(Context context, ConnectMethod newConnectMethod) {
        // Keeps the application context, which outlives any Activity passed in.
        mContext = context.getApplicationContext();

        if (newConnectMethod.ordinal() <= mConnectMethod.ordinal()) {
            sLogger.d("is already connected with camera, don't switch to [" + newConnectMethod + "], curConnectMethod: [" + mConnectMethod + "]");
            return;
        }

        sLogger.d("connect method switch to [" + newConnectMethod + "] from [" + mConnectMethod + "]");
        // Only an existing connection needs tearing down; NONE has no camera to release.
        if (mConnectMethod != ConnectMethod.NONE) {
            destroyCamera(mConnectMethod);
        }
        mConnectMethod = newConnectMethod;

        sLogger.d("init, connectMethod: " + mConnectMethod);
        // The handler given to OneCamera and the info listener uses the caller's Looper when the
        // thread has one, and otherwise the main Looper.
        android.os.Handler handler = new android.os.Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        mOneCamera = new OneCamera(mContext, this, handler);
        mOneCamera.setPreviewDeltaNs(150000000L);
        mOneCamera.setInfoUpdateListener(handler, new One2CameraUpdateInfoListener());
        // PLUGIN is one of the two statuses openCamera() accepts.
        changeCameraStatus(CameraStatus.PLUGIN);
    }

    // Starts an asynchronous open. Success arrives later as onUsbState(0); failure arrives as
    // onError, onUsbState(1) or the watchdog. Only PLUGIN or ERROR are accepted, so calls made
    // while already opening are ignored.
    public synchronized void openCamera() {
        if (mCameraStatus != CameraStatus.PLUGIN && mCameraStatus != CameraStatus.ERROR) {
            sLogger.d("current status is " + mCameraStatus + ", not open");
            return;
        }
        sLogger.d("open, CurConnectMethod: " + mConnectMethod);
        // Closes any earlier session first, so a retry from ERROR starts from a closed OneCamera.
        mOneCamera.close(null);
        switch (mConnectMethod) {
            case WIFI_AP:
                // Uses the access-point address reported by the detector, with the fixed socket
                // port.
                mOneCamera.openWifi(null, 5000, One2CameraDetector.getWifiAPIp(), CAMERA_SOCKET_PORT);
                break;
            case WIFI_P2P: {
                String p2pIp = One2CameraDetector.getWifiP2pIp();
                // A missing or empty P2P address falls back to a fixed address, the same one
                // getCameraHost() uses.
                if (p2pIp == null || p2pIp.isEmpty()) {
                    sLogger.d("p2pIp is null");
                    p2pIp = "192.168.43.1";
                }
                mOneCamera.openWifi(null, 5000, p2pIp, CAMERA_SOCKET_PORT);
            }
            break;
            case ADAPTER: {
                mOneCamera.open(null);
            }
            break;
            default:
                break;
        }
        // Watchdog timeout: 5 s for the adapter and 10 s for Wi-Fi. It is cancelled when
        // onUsbState reports state 0 or when closeCamera() runs during OPENING. Any watchdog left
        // from an earlier attempt is removed before a new one is posted.
        mHandler.removeCallbacks(mOpenTimeOutRunnable);
        if (mConnectMethod == ConnectMethod.ADAPTER) {
            mHandler.postDelayed(mOpenTimeOutRunnable, OPEN_TIME_OUT_TIME_ADAPTER);
        } else {
            mHandler.postDelayed(mOpenTimeOutRunnable, OPEN_TIME_OUT_TIME_WIFI);
        }
        // OPENING is what onUsbState(0), onError and the watchdog check before acting.
        changeCameraStatus(CameraStatus.OPENING);
    }

    // Tears down an open session and returns to PLUGIN. It does nothing in ABSENT, PLUGIN or
    // CLOSING, so a call nested inside an error path does not run twice.
    public synchronized void closeCamera() {
        if (mCameraStatus != CameraStatus.ABSENT
                && mCameraStatus != CameraStatus.PLUGIN
                && mCameraStatus != CameraStatus.CLOSING) {
            // The watchdog is removed here only during OPENING; one left pending from an earlier
            // attempt is removed by the next openCamera().
            if (mCameraStatus == CameraStatus.OPENING) {
                mHandler.removeCallbacks(mOpenTimeOutRunnable);
            }
            // Stops the heartbeat loop; once the status leaves the attached set, isUsbAttached()
            // would also suppress further sends.
            mHeartBeatHandlerThread.stopHeartBeat();
            // CLOSING must be set before resetIfCloseNeeded(), which resets state only while the
            // status is CLOSING.
            changeCameraStatus(CameraStatus.CLOSING);
            // Stops the preview before the OneCamera is closed; closePreviewStream() also tells
            // the listener the preview is CLOSED.
            closePreviewStream();
            if (mOneCamera != null) {
                mOneCamera.close(null);
            }
            // Pending callbacks are failed only when no capture work is recorded; otherwise they
            // stay in their maps.
            resetIfCloseNeeded();
            changeCameraStatus(CameraStatus.PLUGIN);
        }
    }

    // Releases the camera for the given method and falls back to a lower-priority Wi‑Fi link if
    // one is connected. A request for a method other than the current one is ignored.
    public synchronized void destroyCamera(ConnectMethod connectMethod) {
        sLogger.d("destroyCamera, connectMethod: " + connectMethod);
        if (connectMethod != mConnectMethod) {
            sLogger.d("current connect method not match, don't destroy");
            return;
        }
        closeCamera();
        if (mOneCamera != null) {
            // release() is followed by nulling the field, so later null checks such as
            // releaseSurface() skip the camera.
            mOneCamera.release();
            mOneCamera = null;
        }

        changeCameraStatus(CameraStatus.ABSENT);
        // Cleared before the fallback scan, so init() below sees NONE and accepts any method.
        mConnectMethod = ConnectMethod.NONE;

        //scan lower priority connect method.
        for (int i = connectMethod.ordinal() - 1; i > 0; i--) {
            switch (ConnectMethod.values()[i]) {
                case WIFI_P2P: {
                    boolean isConnectCameraWithWifiP2P = One2CameraDetector.isConnectCameraWithWifiP2p(mContext);
                    if (isConnectCameraWithWifiP2P) {
                        init(mContext, ConnectMethod.WIFI_P2P);
                        openCamera();
                        return;
                    }
                }
                break;
                case WIFI_AP: {
                    boolean isConnectCameraWithWifiAP = One2CameraDetector.isConnectCameraWithWifiAP(mContext);
                    if (isConnectCameraWithWifiAP) {
                        init(mContext, ConnectMethod.WIFI_AP);
                        openCamera();
                        return;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    // Runs on the heartbeat thread but locks the camera instance, so it waits for any init, open
    // or close in progress. A heartbeat is sent only in AUTHORIZATION, SYNCING, CHECKING or READY.
    private synchronized void sendHeartBeatIfNeed() {
        if (isUsbAttached()) {
            mOneCamera.sendHeartBeat();
        }
    }

    // Entered from onUsbState(0) once the link is up. It records the tunnel port as the PORT
    // override, drops the old snapshot and requests all options; READY follows only after that
    // reply.
    private void syncCamera() {
        if (mCameraStatus != CameraStatus.OPENING
                && mCameraStatus != CameraStatus.AUTHORIZATION) {
            return;
        }
        sLogger.d("syncCamera");
        changeCameraStatus(CameraStatus.SYNCING);
        // Starts the session with no overrides left over from an earlier connection.
        mUpdatedCache.clear();
        mUpdatedCache.put("PORT", mOneCamera.getTunelPort());
        // A null snapshot makes the getters return their defaults until the reply arrives.
        mOptionsCache = null;
        syncCameraOptions();
    }

    // Also runs on capture state 8 while READY. In that case a successful reply just replaces the
    // snapshot, because checkIsGetAllOptions() acts only in SYNCING.
    private void syncCameraOptions() {
        // Requests are sent only in an attached status; in any other status the snapshot is left
        // as it is.
        if (!isUsbAttached()) {
            return;
        }
        // This clears every override in mUpdatedCache except the PORT entry, which is kept. Once
        // the reply arrives, the getters read from the fresh mOptionsCache.
        Object port = mUpdatedCache.get("PORT");
        mUpdatedCache.clear();
        if (port != null) {
            mUpdatedCache.put("PORT", port);
        }
        mOne2CameraGetOptionsCompleteCallbackMap.put(
                mOneCamera.getAllOptionsAsync(),
                new IOne2CameraGetOptionsCompleteCallback() {
                    @Override
                    public void onOne2CameraGetOptionsComplete(int errorCode, Options options) {
                        sLogger.d("syncCamera, get all options async result error code: " + errorCode);
                        // On success the snapshot is replaced before the completion check, which
                        // tests it for null.
                        if (errorCode == 0) {
                            mOptionsCache = options;
                            checkIsGetAllOptions();
                        } else {
                            // A failure outside SYNCING, such as during a resync while READY, is
                            // only logged.
                            if (mCameraStatus != CameraStatus.SYNCING) {
                                return;
                            }
                            changeCameraStatus(CameraStatus.ERROR, DemoConstants.ErrorCode.CAMERA_CONNECT_SYNC_CAMERA_INFO_FAIL);
                            closeCamera();
                        }
                    }
                }
        );
    }

    // Translates a capture-status notification into the working type and status and informs the
    // listener. States not listed here, such as 8, leave the working state unchanged.
    private void syncCameraCaptureStatus(CameraCaptureStatus cameraCaptureStatus) {
        switch (cameraCaptureStatus.state) {
            case 0: {
                // Only a real change is reported: a state 0 while already idle does nothing.
                if (mCameraWorkingStatus != CameraWorkingStatus.IDLE) {
                    CameraWorkingType tmp = mCameraWorkingType;
                    mCameraWorkingType = CameraWorkingType.IDLE;
                    mCameraWorkingStatus = CameraWorkingStatus.IDLE;

                    if (mOne2CameraCallback != null) {
                        // The type that just ended is kept for the listener; with no listener set,
                        // an EventBus stop event is posted instead.
                        mChangedCameraWorkingType = tmp;
                        mOne2CameraCallback.onOne2CameraStatusChange();
                    } else {
                        sendCameraStopCaptureWithoutListenerEvent();
                    }
                }
            }
            break;
            case 1: {
                // Each non-zero state sets WORKING even if work is already running, and notifies
                // the listener every time. Nothing is posted on EventBus when no listener is set.
                mCameraWorkingType = CameraWorkingType.NORMAL_RECORD;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;

                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.NORMAL_RECORD;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
            }
            break;
            case 3: {
                mCameraWorkingType = CameraWorkingType.INTERVAL_SHOOTING;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;

                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.INTERVAL_SHOOTING;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
            }
            break;
            case 4: {
                mCameraWorkingType = CameraWorkingType.CAPTURE;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;

                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.CAPTURE;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
            }
            break;
            case 5: {
                mCameraWorkingType = CameraWorkingType.HDR_CAPTURE;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;

                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.HDR_CAPTURE;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
            }
            break;
            case 7: {
                mCameraWorkingType = CameraWorkingType.BULLET_TIME;
                mCameraWorkingStatus = CameraWorkingStatus.WORKING;

                if (mOne2CameraCallback != null) {
                    mChangedCameraWorkingType = CameraWorkingType.BULLET_TIME;
                    mOne2CameraCallback.onOne2CameraStatusChange();
                }
            }
            break;
            default:
                break;
        }
    }

    // Completes the open. Only in SYNCING with a snapshot present does it push the phone's time
    // and the adoption setting to the camera and switch to READY. READY does not wait for the
    // replies to those two requests.
    private void checkIsGetAllOptions() {
        if (mCameraStatus != CameraStatus.SYNCING) {
            return;
        }
        if (mOptionsCache != null) {
            sLogger.d("onOpenComplete, checkIsGetAllOptions passed");
            // Integer division drops the milliseconds; for example, 12,345 ms becomes 12 s.
            setLocalTime(System.currentTimeMillis() / 1000, TimeZone.getDefault());
            setAdoptionSystem(1);
            // READY is set before the listener is notified, so the listener sees READY.
            changeCameraStatus(CameraStatus.READY);
            if (mOne2CameraCallback != null) {
                mOne2CameraCallback.onOne2CameraStatusChange();
            }
        }
    }

    // Resets per-session stream fields and fails every pending request with the camera-absent
    // error. It runs only during CLOSING with the working type and status both IDLE.
    private void resetIfCloseNeeded() {
        if (mCameraStatus == CameraStatus.CLOSING
                && mCameraWorkingType == CameraWorkingType.IDLE
                && mCameraWorkingStatus == CameraWorkingStatus.IDLE) {
            mIsTimeSynced = false;
            mCameraStreamResolution = null;
            mRenderMode = null;
            mAudioCodec = -1;
            mPreviewNum = -1;
            sLogger.d("do callback for camera absent");
            // Each pending file callback gets all five methods, because the map does not record
            // which operation an id belonged to.
            for (Map.Entry<Long, IOne2CameraFileOperationResultCallback> entry : mOne2CameraFileOperationResultCallbackMap.entrySet()) {
                IOne2CameraFileOperationResultCallback callback = entry.getValue();
                callback.onOne2CameraGetFiles(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
                callback.onOne2CameraGetFileInfos(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
                callback.onOne2CameraDeleteFiles(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION);
                callback.onOne2CameraGetFileExtra(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
                callback.onOne2CameraSetFileExtra(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION);
            }
            // Cleared afterwards, so a response arriving late finds no callback and is dropped.
            mOne2CameraFileOperationResultCallbackMap.clear();
            for (Map.Entry<Long, IOne2CameraGetOptionsCompleteCallback> entry : mOne2CameraGetOptionsCompleteCallbackMap.entrySet()) {
                IOne2CameraGetOptionsCompleteCallback callback = entry.getValue();
                callback.onOne2CameraGetOptionsComplete(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
            }
            mOne2CameraGetOptionsCompleteCallbackMap.clear();
            for (Map.Entry<Long, IOne2CameraSetOptionsCompleteCallback> entry : mOne2CameraSetOptionsCompleteCallbackMap.entrySet()) {
                IOne2CameraSetOptionsCompleteCallback callback = entry.getValue();
                callback.onOne2CameraSetOptionsComplete(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION);
            }
            mOne2CameraSetOptionsCompleteCallbackMap.clear();
        }
    }

    // Only logs; the sync starts from onUsbState(0).
    @Override
    public void onOpenComplete() {
        sLogger.d("openComplete");
    }

    // Open errors act only while OPENING; in any other status they are just logged.
    @Override
    public void onError(int errorCode, int otherError, String description) {
        sLogger.d("onError " + errorCode + ": " + description);
        if (mCameraStatus != CameraStatus.OPENING) {
            return;
        }
        changeCameraStatus(CameraStatus.ERROR, DemoConstants.ErrorCode.CAMERA_CONNECT_CAMERA_OPEN_ERROR);
        closeCamera();
    }

    // destroyCamera() ignores this when the current method is not ADAPTER, so a detach while on
    // Wi‑Fi leaves that link alone.
    @Override
    public void onDetached() {
        sLogger.d("onDetached");
        if (isPlugin()) {
            destroyCamera(ConnectMethod.ADAPTER);
        }
    }

    // This callback and the capture and record callbacks below have empty bodies; the working
    // state is tracked from capture-status notifications in the info listener.
    @Override
    public void onStillImageCaptured(int errorCode, String path) {
    }

    @Override
    public void onPhotoCaptured(int errorCode, String path) {
    }

    @Override
    public void onStillImageWithStorageNotify(TakePictureResponse takePictureResponse) {
    }

    @Override
    public void onRecordError(int errorCode, RecordType recordType, String path) {
    }

    @Override
    public void onRecordComplete(RecordType recordType, String path) {
    }

    @Override
    public void onRecordVideoStateNotify(int state, VideoResult result) {
    }

    @Override
    public void onTimelapseNotify(int state, VideoResult result) {
    }

    // State 0 completes an open that is in progress; state 1 marks an opened link as failed. Other
    // states are only logged.
    @Override
    public void onUsbState(int state, int error) {
        sLogger.d("onUsbState, state: " + state + ", error: " + error);
        if (state == 0) {
            if (mCameraStatus != CameraStatus.OPENING) {
                return;
            }
            // Cancels the watchdog; syncCamera() then moves the status out of OPENING.
            mHandler.removeCallbacks(mOpenTimeOutRunnable);
            syncCamera();
            // Heartbeats are started only for the two Wi‑Fi methods.
            if (mConnectMethod == ConnectMethod.WIFI_P2P || mConnectMethod == ConnectMethod.WIFI_AP) {
                mHeartBeatHandlerThread.startHeartBeat();
            }
        } else if (state == 1) {
            // State 1 is ignored unless the status counts as opened, which includes ERROR.
            if (!isOpened()) {
                return;
            }
            changeCameraStatus(CameraStatus.ERROR, DemoConstants.ErrorCode.CAMERA_USB_STATE_ERROR);
            // An adapter link stays in ERROR without closing; a Wi‑Fi link is closed back to
            // PLUGIN.
            if (mConnectMethod != ConnectMethod.ADAPTER) {
                closeCamera();
            }
        }
    }

    @Override
    public void onUsbSpeedTest(String bitPerS) {
    }

    // region public api

    // region stream

    public void openPreviewStream(
            CameraStreamResolution firstCameraStreamResolution,
            CameraStreamResolution secondCameraStreamResolution,
            int audioCodec,
            RenderMode renderMode,
            boolean isLive,
            int previewNum,
            boolean isDualStream) {
        if (firstCameraStreamResolution == null) {
            sLogger.d("openPreviewStream cameraStreamResolution is null");
        } else {
            sLogger.d("openPreviewStream width=" + firstCameraStreamResolution.mWidth + ", height=" + firstCameraStreamResolution.mHeight);
        }
        // Requires READY and a first resolution. The second resolution is optional.
        if (!isReady() || firstCameraStreamResolution == null) {
            return;
        }
        // Only one stream at a time: a call while OPENING or OPENED is ignored.
        if (mPreviewStatus != PreviewStatus.CLOSED) {
            return;
        }
        sLogger.d("preview status is set to OPENING");
        // The listener learns of OPENING before the stream request is sent.
        mPreviewStatus = PreviewStatus.OPENING;
        onPreviewStatusChanged = true;
        if (mOne2CameraCallback != null) {
            mOne2CameraCallback.onOne2CameraStatusChange();
        }
        mCameraStreamResolution = firstCameraStreamResolution;
        mRenderMode = renderMode;

        mOneCamera.switchRenderMode(mRenderMode);
        // Applies the current media offset, taken from the override if present and otherwise from
        // the snapshot.
        mOneCamera.updatePanoOffset(getMediaOffset());

        // Camera audio is used only for live streaming; a plain preview carries no audio.
        if (isLive) {
            mOneCamera.setAudioSource(AudioSource.AUDIO_CAMERA);
        } else {
            mOneCamera.setAudioSource(AudioSource.AUDIO_NONE);
        }
        mOneCamera.suggestApplyGyroStabilizer(true, false);
        StartStreamingParam startStreamingParam = new StartStreamingParam();
        startStreamingParam.setDualStream(isDualStream);
        startStreamingParam.setGyroType(GyroType.One2);
        VideoParam videoParam = getVideoParam(firstCameraStreamResolution);
        startStreamingParam.setFirstVideoParam(videoParam);
        // getVideoParam() dereferences its argument, so the second video param is set only when
        // secondCameraStreamResolution is non-null.
        if (secondCameraStreamResolution != null) {
            VideoParam secVideoParam = getVideoParam(secondCameraStreamResolution);
            startStreamingParam.setSecVideoParam(secVideoParam);
        }
        // The log labels codec 0 as RAW and any other value as ADTS; the value itself is passed
        // through unchanged.
        sLogger.d("audio codec is set to " + (audioCodec == 0 ? "RAW" : "ADTS"));
        mAudioCodec = audioCodec;

        AudioParam audioParam = new AudioParam();
        audioParam.codec = mAudioCodec;
        // Live audio is enabled at a 48,000 Hz sample rate and 128,000 bit/s.
        if (isLive) {
            audioParam.enable = true; // enable audio
            audioParam.sampleRate = 48000; // sampling rate
            audioParam.bitrate = 128000;
        } else {
            audioParam.enable = false;
        }
        startStreamingParam.setAudioParam(audioParam);
        mPreviewNum = previewNum;
        startStreamingParam.setPreviewNum(mPreviewNum);
        // The id is kept so the start-stream response (type 50) can be matched.
        mStartStreamingId = mOneCamera.startStreaming(startStreamingParam);
    }

    // Builds a VideoParam from the resolution's fps, width and height, with bitrate 0 and gyro
    // enabled. It dereferences its argument.
    private VideoParam getVideoParam(CameraStreamResolution cameraStreamResolution) {
        VideoParam videoParam = new VideoParam();
        videoParam.bitrate = 0;
        videoParam.fps = cameraStreamResolution.mFps;
        videoParam.enableGyro = true;
        videoParam.width = cameraStreamResolution.mWidth;
        videoParam.height = cameraStreamResolution.mHeight;
        return videoParam;
    }

    // CLOSED is set and announced before stopStreaming is sent. No stop response is awaited; type
    // 51 is only logged.
    public void closePreviewStream() {
        sLogger.d("closePreviewStream");
        if (mPreviewStatus == PreviewStatus.CLOSED) {
            return;
        }
        sLogger.d("preview status is set to CLOSED");
        mPreviewStatus = PreviewStatus.CLOSED;
        onPreviewStatusChanged = true;
        if (mOne2CameraCallback != null) {
            mOne2CameraCallback.onOne2CameraStatusChange();
        }
        mOneCamera.stopStreaming(null);
    }

    public PreviewStatus getPreviewStatus() {
        return mPreviewStatus;
    }

    // Read and clear: after one change, two calls return true and then false.
    public boolean onPreviewStatusChanged() {
        boolean tmp = onPreviewStatusChanged;
        onPreviewStatusChanged = false;
        return tmp;
    }

    // endregion

    // region camera status

    public CameraWorkingType getCameraWorkingType() {
        return mCameraWorkingType;
    }

    public CameraWorkingStatus getCameraWorkingStatus() {
        return mCameraWorkingStatus;
    }

    // Read and clear: returns the last changed type once, then IDLE until the next change.
    public CameraWorkingType getChangedCameraWorkingType() {
        CameraWorkingType tmp = mChangedCameraWorkingType;
        mChangedCameraWorkingType = CameraWorkingType.IDLE;
        return tmp;
    }

    // Read and clear: returns the stored code and resets it to 0.
    public int getCameraWorkingErrorCode() {
        int tmp = mCameraWorkingErrorCode;
        mCameraWorkingErrorCode = 0;
        return tmp;
    }

    // endregion

    // region storage

    public int getStorageCardState() {
        // Reads the override written by storage refreshes, then the snapshot, and returns -1 when
        // neither exists.
        Object object = mUpdatedCache.get("STORAGE_CARD_STATE");
        if (object != null) {
            return (int) object;
        }
        if (mOptionsCache != null) {
            return mOptionsCache.getStorageCardState();
        }
        return -1;
    }

    // The storage refresh stores 0L here when the card state is 1, 3 or 5.
    public long getStorageTotalSpace() {
        Object object = mUpdatedCache.get("STORAGE_TOTAL_SPACE");
        if (object != null) {
            return (long) object;
        }
        if (mOptionsCache != null) {
            return mOptionsCache.getStorageTotalSpace();
        }
        return -1;
    }

    // Also updated from the erase flow, which stores the refreshed free space after a successful
    // options read.
    public long getStorageFreeSpace() {
        Object object = mUpdatedCache.get("STORAGE_FREE_SPACE");
        if (object != null) {
            return (long) object;
        }
        if (mOptionsCache != null) {
            return mOptionsCache.getStorageFreeSpace();
        }
        return -1;
    }

    // Sends the erase request only when READY. The outcome arrives as info type 64, which
    // refreshes free space and calls the erase callback.
    public void formatStorage() {
        if (!isReady()) {
            return;
        }
        mOneCamera.eraseSDCard();
    }

    public void setOne2CameraEraseSDCardCallback(IOne2CameraEraseSDCardCallback callback) {
        mOne2CameraEraseSDCardCallback = callback;
    }

    // endregion

    // region file

    public void setOne2CameraCallback(IOne2CameraStatusChangeCallback one2CameraCallback) {
        mOne2CameraCallback = one2CameraCallback;
    }

    // If the camera is not READY, the callback is called at once with the absent error, so it must
    // be non-null. Otherwise the whole list is requested, starting at 0 with limit
    // Integer.MAX_VALUE, and the result arrives as info type 59.
    public void getFileList(int type, IOne2CameraFileOperationResultCallback callback) {
        if (!isReady()) {
            callback.onOne2CameraGetFiles(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
            return;
        }
        GetFileList getFileList = new GetFileList();
        getFileList.media_type = type;
        getFileList.limit = Integer.MAX_VALUE;
        getFileList.start = 0;
        long id = mOneCamera.getFileList(getFileList);
        mOne2CameraFileOperationResultCallbackMap.put(id, callback);
    }

    // The result arrives as info type 76 and is passed to onOne2CameraGetFileInfos.
    public void getFileInfoList(IOne2CameraFileOperationResultCallback callback) {
        if (!isReady()) {
            callback.onOne2CameraGetFileInfos(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
            return;
        }
        long id = mOneCamera.getFileInfoList();
        mOne2CameraFileOperationResultCallbackMap.put(id, callback);
    }

    // The result arrives as info type 58, which also triggers a storage refresh.
    public void deleteFileList(IOne2CameraFileOperationResultCallback callback, List<String> cameraWorkPaths) {
        if (!isReady()) {
            callback.onOne2CameraDeleteFiles(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION);
            return;
        }
        DeleteFiles deleteFiles = new DeleteFiles();
        deleteFiles.mDeleteUris = cameraWorkPaths;
        long id = mOneCamera.deleteFileList(deleteFiles);
        mOne2CameraFileOperationResultCallbackMap.put(id, callback);
    }

    // The GetFileExtra requests differ only in extra_type, and for gyro data in the time range.
    // Every one answers through info type 57 with the raw bytes.
    public void getFileExtraThumb(String filePath, IOne2CameraFileOperationResultCallback callback) {
        if (!isReady()) {
            callback.onOne2CameraGetFileExtra(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
            return;
        }
        GetFileExtra getFileExtra = new GetFileExtra();
        getFileExtra.uri = filePath;
        getFileExtra.extra_type = 2;
        getFileExtra.mGyroOptionIndexRange = new GyroOptionIndexRange();
        getFileExtra.mGyroOptionTimeRange = new GyroOptionTimeRange();
        long id = mOneCamera.getFileExtra(getFileExtra);
        mOne2CameraFileOperationResultCallbackMap.put(id, callback);
    }

    public void getFileExtraExtThumb(String filePath, IOne2CameraFileOperationResultCallback callback) {
        if (!isReady()) {
            callback.onOne2CameraGetFileExtra(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
            return;
        }
        GetFileExtra getFileExtra = new GetFileExtra();
        getFileExtra.uri = filePath;
        getFileExtra.extra_type = 5;
        getFileExtra.mGyroOptionIndexRange = new GyroOptionIndexRange();
        getFileExtra.mGyroOptionTimeRange = new GyroOptionTimeRange();
        long id = mOneCamera.getFileExtra(getFileExtra);
        mOne2CameraFileOperationResultCallbackMap.put(id, callback);
    }

    public void getFileExposureTimeData(String filePath, IOne2CameraFileOperationResultCallback callback) {
        if (!isReady()) {
            callback.onOne2CameraGetFileExtra(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
            return;
        }
        GetFileExtra getFileExtra = new GetFileExtra();
        getFileExtra.uri = filePath;
        getFileExtra.extra_type = 4;
        getFileExtra.mGyroOptionIndexRange = new GyroOptionIndexRange();
        getFileExtra.mGyroOptionTimeRange = new GyroOptionTimeRange();
        long id = mOneCamera.getFileExtra(getFileExtra);
        mOne2CameraFileOperationResultCallbackMap.put(id, callback);
    }

    // Only the time range is filled, from start and duration; the index range is not assigned
    // here.
    public void getFileGyroData(long start, long duration, String filePath, IOne2CameraFileOperationResultCallback callback) {
        if (!isReady()) {
            callback.onOne2CameraGetFileExtra(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
            return;
        }
        GetFileExtra getFileExtra = new GetFileExtra();
        getFileExtra.uri = filePath;
        getFileExtra.extra_type = 3;
        GyroOptionTimeRange range = new GyroOptionTimeRange();
        range.start = start;
        range.duration = duration;
        getFileExtra.mGyroOptionTimeRange = range;
        long id = mOneCamera.getFileExtra(getFileExtra);
        mOne2CameraFileOperationResultCallbackMap.put(id, callback);
    }

    public void getFileExtraMetaData(String filePath, IOne2CameraFileOperationResultCallback callback) {
        if (!isReady()) {
            callback.onOne2CameraGetFileExtra(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION, null);
            return;
        }
        GetFileExtra getFileExtra = new GetFileExtra();
        getFileExtra.uri = filePath;
        getFileExtra.extra_type = 1;
        getFileExtra.mGyroOptionIndexRange = new GyroOptionIndexRange();
        getFileExtra.mGyroOptionTimeRange = new GyroOptionTimeRange();
        long id = mOneCamera.getFileExtra(getFileExtra);
        mOne2CameraFileOperationResultCallbackMap.put(id, callback);
    }

    public void setFileExtraMetaData(String filePath, byte[] fileExtra, IOne2CameraFileOperationResultCallback callback) {
        // Like the getters, this reports -14009 to the callback when the camera is not ready.
        if (!isReady()) {
            callback.onOne2CameraSetFileExtra(DemoConstants.ErrorCode.CAMERA_ABSENT_DURING_OPERATION);
            return;
        }
        // The reply arrives as info type 60 and is passed to onOne2CameraSetFileExtra.
        SetFileExtra setFileExtra = new SetFileExtra();
        setFileExtra.data = fileExtra;
        setFileExtra.extra_type = 1; // 1.meta data, 2.thumbnail
        setFileExtra.uri = filePath;
        long id = mOneCamera.setFileExtra(setFileExtra);
        mOne2CameraFileOperationResultCallbackMap.put(id, callback);
    }

    // endregion

    // region camera

    public boolean isReady() {
        return mCameraStatus == CameraStatus.READY;
    }

    // ERROR counts as opened, as does every status from OPENING to READY.
    public boolean isOpened() {
        return mCameraStatus != CameraStatus.ABSENT
                && mCameraStatus != CameraStatus.PLUGIN
                && mCameraStatus != CameraStatus.CLOSING;
    }

    // OPENING and ERROR do not count. This gates heartbeats, option syncs and the offset setters.
    public boolean isUsbAttached() {
        return mCameraStatus == CameraStatus.AUTHORIZATION
                || mCameraStatus == CameraStatus.SYNCING
                || mCameraStatus == CameraStatus.CHECKING
                || mCameraStatus == CameraStatus.READY;
    }

    // True in every status except ABSENT, including ERROR and CLOSING.
    public boolean isPlugin() {
        return mCameraStatus != CameraStatus.ABSENT;
    }

    public boolean isCameraWorking() {
        return mCameraWorkingStatus == CameraWorkingStatus.STARTING
                || mCameraWorkingStatus == CameraWorkingStatus.WORKING;
    }

    public CameraStatus getCameraStatus() {
        return mCameraStatus;
    }

    public ConnectMethod getConnectMethod() {
        return mConnectMethod;
    }

    // endregion

    // region one2

    public static String getUSBStreamName() {
        return "usb://.insv";
    }

    public static String getCameraTypeForExtraData() {
        return "Insta360 One2";
    }

    public CameraStreamResolution getCameraStreamResolution() {
        return mCameraStreamResolution;
    }

    public int getAudioCodec() {
        return mAudioCodec;
    }

    public int getPreviewNum() {
        return mPreviewNum;
    }

    // endregion

    // region render

    public RenderMode getRenderMode() {
        return mRenderMode;
    }

    // Applies and stores the mode only when READY; otherwise the call is ignored and the stored
    // mode is kept.
    public void setRenderMode(RenderMode renderMode) {
        if (!isReady()) {
            return;
        }
        mRenderMode = renderMode;
        mOneCamera.switchRenderMode(renderMode);
    }

    // Surfaces are bound only when READY; otherwise the call is ignored.
    public void setCameraSurface(Object surface) {
        if (!isReady()) {
            return;
        }
        mOneCamera.setSurface(surface);
    }

    public void setCameraSurface(Object surface, Object secSurface) {
        if (!isReady()) {
            return;
        }
        mOneCamera.setSurface(surface, secSurface);
    }

    // Clears both the single and the dual surface bindings. It works in any status while a
    // OneCamera exists.
    public void releaseSurface() {
        if (mOneCamera != null) {
            mOneCamera.setSurface(null);
            mOneCamera.setSurface(null, null);
        }
    }

    // Returns null unless the camera is READY and the preview has reached OPENED.
    public OneLatestIDR getLatestIDRFrame() {
        if (!isReady() || mPreviewStatus != PreviewStatus.OPENED) {
            return null;
        }
        return mOneCamera.getLatestIDRFrame();
    }

    // endregion

    // region set/get options

    public String getMediaOffset() {
        Object object = mUpdatedCache.get("MEDIA_OFFSET");
        if (object != null) {
            return (String) object;
        }
        if (mOptionsCache != null) {
            return mOptionsCache.getMediaOffset();
        }
        return null;
    }

    // Updates the override at once and reverts it if the camera rejects the value. With applyNow,
    // a successful write also pushes the offset to the live renderer. If no override existed
    // before, offsetOld is null; putting null back makes the getter fall through to the snapshot
    // again.
    public void setMediaOffset(final String offset, final boolean applyNow) {
        if (!isUsbAttached()) {
            return;
        }
        // Remembers the previous override so a failed write can restore it.
        final String offsetOld = (String) mUpdatedCache.get("MEDIA_OFFSET");
        mUpdatedCache.put("MEDIA_OFFSET", offset);

        Options options = new Options();
        options.setMediaOffset(offset);
        mOne2CameraSetOptionsCompleteCallbackMap.put(
                mOneCamera.setOptionsAsync(options),
                new IOne2CameraSetOptionsCompleteCallback() {
                    @Override
                    public void onOne2CameraSetOptionsComplete(int errorCode) {
                        if (errorCode == 0) {
                            if (applyNow) {
                                mOneCamera.updatePanoOffset(offset);
                            }
                        } else {
                            sLogger.e("setMediaOffset fail");
                            mUpdatedCache.put("MEDIA_OFFSET", offsetOld);
                            sendCameraOperationFailEvent(errorCode, "setMediaOffset fail");
                        }
                    }
                }
        );
    }

    public String getOriginOffset() {
        Object object = mUpdatedCache.get("ORIGIN_OFFSET");
        if (object != null) {
            return (String) object;
        }
        if (mOptionsCache != null) {
            return mOptionsCache.getOriginOffset();
        }
        return null;
    }

    // Same optimistic update and rollback as setMediaOffset, without a step that applies the value
    // to the renderer.
    public void setOriginOffset(final String offset) {
        if (!isUsbAttached()) {
            return;
        }
        final String offsetOld = (String) mUpdatedCache.get("ORIGIN_OFFSET");
        mUpdatedCache.put("ORIGIN_OFFSET", offset);

        Options options = new Options();
        options.setOriginOffset(offset);
        mOne2CameraSetOptionsCompleteCallbackMap.put(
                mOneCamera.setOptionsAsync(options),
                new IOne2CameraSetOptionsCompleteCallback() {
                    @Override
                    public void onOne2CameraSetOptionsComplete(int errorCode) {
                        if (errorCode != 0) {
                            sLogger.e("setOriginOffset fail");
                            mUpdatedCache.put("ORIGIN_OFFSET", offsetOld);
                            sendCameraOperationFailEvent(errorCode, "setOriginOffset fail");
                        }
                    }
                }
        );
    }

    // Returns the override, then the snapshot value, then null.
    public String getFWVersion() {
        Object object = mUpdatedCache.get("FW_VERSION");
        if (object != null) {
            return (String) object;
        }
        if (mOptionsCache != null) {
            return mOptionsCache.getFWVersion();
        }
        return null;
    }

    // endregion

    // region camera command

    public String getCameraHost() {
        switch (mConnectMethod) {
            case WIFI_AP:
                return "http://" + One2CameraDetector.getWifiAPIp() + ":";
            case WIFI_P2P: {
                String p2pIp = One2CameraDetector.getWifiP2pIp();
                if (p2pIp == null || p2pIp.isEmpty()) {
                    // Same fallback address that openCamera() uses.
                    p2pIp = "192.168.43.1";
                }
                return "http://" + p2pIp + ":";
            }
            case ADAPTER:
                return CAMERA_HOST_ADAPTER;
            default:
                break;
        }
        return null;
    }

    // ADAPTER returns the PORT override stored by syncCamera, else the live tunnel port when
    // READY, else 8080. Other methods read the system property, giving 80 when it is unset or not
    // a valid integer, since Integer.getInteger returns the default in both cases.
    public int getPort() {
        switch (mConnectMethod) {
            case ADAPTER: {
                Object object = mUpdatedCache.get("PORT");
                if (object != null) {
                    return (int) object;
                }
                if (isReady()) {
                    return mOneCamera.getTunelPort();
                }
                return 8080;
            }
            default:
                break;
        }
        return Integer.getInteger(SETTING_WIFI_HTTP_PORT, 80);
    }

    // Sends epoch seconds and the time zone's raw offset from UTC in seconds. getRawOffset()
    // ignores daylight saving; for example, UTC+5:30 gives 19,800,000 ms, sent as 19,800.
    private void setLocalTime(final long time, TimeZone timeZone) {
        if (!isOpened()) {
            return;
        }
        final Long timeOld = (Long) mUpdatedCache.get("LOCAL_TIME");

        Options options = new Options();
        options.setLocalTime(time);
        options.setTimezoneSecodeFromGMT(timeZone.getRawOffset() / 1000);
        mOne2CameraSetOptionsCompleteCallbackMap.put(
                mOneCamera.setOptionsAsync(options),
                new IOne2CameraSetOptionsCompleteCallback() {
                    @Override
                    public void onOne2CameraSetOptionsComplete(int errorCode) {
                        sLogger.i("setLocalTime errorCode " + errorCode);
                        if (errorCode != 0) {
                            sLogger.e("setLocalTime fail");
                            mUpdatedCache.put("LOCAL_TIME", timeOld);
                            sendCameraOperationFailEvent(errorCode, "setLocalTime fail");
                        }
                    }
                }
        );
    }

    // Sends the adoption setting; the reply is only logged.
    private void setAdoptionSystem(int adoptionSystem) {
        if (!isOpened()) {
            return;
        }
        Options options = new Options();
        options.setAdoptionSystem(adoptionSystem);
        mOne2CameraSetOptionsCompleteCallbackMap.put(
                mOneCamera.setOptionsAsync(options),
                new IOne2CameraSetOptionsCompleteCallback() {
                    @Override
                    public void onOne2CameraSetOptionsComplete(int errorCode) {
                        sLogger.d("setAdoptionSystem, errorCode: " + errorCode);
                    }
                }
        );
    }

    // Any exception, including one from a null mOneCamera, results in null.
    @Deprecated
    public float[] getCurrentGyroMatrix() {
        try {
            return mOneCamera.getCurrentGyroMatrix();
        } catch (Exception ignored) {
        }
        return null;
    }

    // endregion

    // endregion

    // region event

    private void sendCameraOperationFailEvent(int errorCode, String errorText) {
        CameraOperationFailEvent event = new CameraOperationFailEvent(DemoConstants.Constants.EVENT_ID_CAMERA_OPERATION_FAIL);
        event.setErrorText(errorText);
        event.setErrorCode(errorCode);
        EventBus.getDefault().post(event);
    }

    // Posted when capture returns to idle and no listener is set; the error code is always 0.
    private void sendCameraStopCaptureWithoutListenerEvent() {
        CameraStopCaptureWithoutListenerEvent event = new CameraStopCaptureWithoutListenerEvent(DemoConstants.Constants.EVENT_ID_CAMERA_STOP_CAPTURE_WITHOUT_LISTENER);
        event.setErrorCode(0);
        EventBus.getDefault().post(event);
    }

    private synchronized void changeCameraStatus(CameraStatus newCameraStatus) {
        this.changeCameraStatus(newCameraStatus, 0);
    }

    // Posts an event on every call, even if the status does not change. The event carries only the
    // old status and the error code; the new status is available through getCameraStatus().
    private synchronized void changeCameraStatus(CameraStatus newCameraStatus, int errorCode) {
        sLogger.d("camera status is set to " + newCameraStatus + " from " + mCameraStatus);
        CameraStatus oldCameraStatus = mCameraStatus;
        mCameraStatus = newCameraStatus;
        CameraStatusChangeEvent event = new CameraStatusChangeEvent(DemoConstants.Constants.EVENT_ID_CAMERA_STATUS_CHANGE);
        event.setErrorCode(errorCode);
        event.setOldCameraStatus(oldCameraStatus);
        EventBus.getDefault().post(event);
    }

    // Routes OneCamera info notifications by type code: capture state, storage, battery, erase,
    // file responses, streaming and option replies. Responses are matched to pending callbacks by
    // their requestID.
    private class One2CameraUpdateInfoListener implements InfoUpdateListener {

        @Override
        public void onRecordFpsUpdate(int fps) {
            sLogger.d("onRecordFpsUpdate fps: " + fps);
        }

        @Override
        public void onLivePushStarted(String url) {
            sLogger.d("onLivePushStarted url: " + url);
        }

        @Override
        public void onCameraInfoNotify(int type, int error, Object obj) {
            sLogger.d("onCameraInfoNotify, type: " + type + ", error: " + error + ", objClass: " + (obj == null ? "null" : obj.getClass().getName()));
            switch (type) {
                // Ignored when error is non-zero. State 8 first triggers a full options resync,
                // and then every valid state is passed to syncCameraCaptureStatus.
                case 77: {
                    sLogger.d("Response: CAMERA_STATUS_NOTIFY, type: " + type + ", error: " + error);
                    if (error == 0) {
                        CameraCaptureStatus cameraCaptureStatus = (CameraCaptureStatus) obj;
                        sLogger.d("state: " + cameraCaptureStatus.state + ", capture_time: " + cameraCaptureStatus.capture_time);
                        if (cameraCaptureStatus.state == 8) {
                            syncCameraOptions();
                        }
                        syncCameraCaptureStatus(cameraCaptureStatus);
                    }
                }
                break;
                // Both codes refresh all options and update the storage overrides through
                // UpdateCameraStorageStatusCallback.
                case 5:
                case 6: {
                    sLogger.d("Response: STORAGE_UPDATE, type: " + type + ", error: " + error);
                    mOne2CameraGetOptionsCompleteCallbackMap.put(
                            mOneCamera.getAllOptionsAsync(),
                            new UpdateCameraStorageStatusCallback(One2Camera.this)
                    );
                }
                break;
                // Refreshes options after an erase, then reports the erase outcome.
                case 64: {
                    sLogger.d("Response: ERASE_SD_CARD, type: " + type + ", error: " + error);
                    mOne2CameraGetOptionsCompleteCallbackMap.put(
                            mOneCamera.getAllOptionsAsync(),
                            new IOne2CameraGetOptionsCompleteCallback() {
                                @Override
                                public void onOne2CameraGetOptionsComplete(int errorCode, Options options) {
                                    if (errorCode == 0) {
                                        mUpdatedCache.put("STORAGE_FREE_SPACE", options.getStorageFreeSpace());
                                    }
                                    // Called with the erase notification's error even when the
                                    // options refresh failed.
                                    if (mOne2CameraEraseSDCardCallback != null) {
                                        mOne2CameraEraseSDCardCallback.onEraseSDCard(error);
                                    }
                                }
                            }
                    );
                }
                break;
                // Caches the battery level and notifies the listener; a failed refresh is ignored.
                case 2: {
                    sLogger.d("Response: BATTERY_UPDATE");
                    mOne2CameraGetOptionsCompleteCallbackMap.put(
                            mOneCamera.getAllOptionsAsync(),
                            new IOne2CameraGetOptionsCompleteCallback() {
                                @Override
                                public void onOne2CameraGetOptionsComplete(int errorCode, Options options) {
                                    if (errorCode == 0) {
                                        mUpdatedCache.put("BATTERY_LEVEL", options.getBatteryStatusBatteryLevel());
                                        if (mOne2CameraCallback != null) {
                                            mOne2CameraCallback.onOne2CameraStatusChange();
                                        }
                                    }
                                }
                            }
                    );
                }
                break;
                case 59: {
                    GetFileListResp fileListResp = (GetFileListResp) obj;
                    sLogger.d("Response: GET_FILE_LIST, type: " + type + ", error: " + error + ", file list size: " + fileListResp.mUriList.size());
                    // The pending callback is removed before it runs, so a duplicate response
                    // finds nothing and is dropped. The file response cases below work the same
                    // way.
                    IOne2CameraFileOperationResultCallback callback = mOne2CameraFileOperationResultCallbackMap.get(fileListResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(fileListResp.requestID);
                    if (callback != null) {
                        callback.onOne2CameraGetFiles(error, fileListResp.mUriList);
                    }
                }
                break;
                case 76: {
                    GetFileInfoListResp fileInfoListResp = (GetFileInfoListResp) obj;
                    sLogger.d("Response: GET_FILEINFO_LIST, type: " + type + ", error: " + error + ", file info list size: " + fileInfoListResp.mFileInfoList.size());
                    IOne2CameraFileOperationResultCallback callback = mOne2CameraFileOperationResultCallbackMap.get(fileInfoListResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(fileInfoListResp.requestID);
                    if (callback != null) {
                        callback.onOne2CameraGetFileInfos(error, fileInfoListResp.mFileInfoList);
                    }
                }
                break;
                case 58: {
                    DeleteFilesResp deleteFilesResp = (DeleteFilesResp) obj;
                    sLogger.d("Response: DELETE_FILE_LIST, type: " + type + ", error: " + error);
                    IOne2CameraFileOperationResultCallback callback = mOne2CameraFileOperationResultCallbackMap.get(deleteFilesResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(deleteFilesResp.requestID);
                    if (callback != null) {
                        callback.onOne2CameraDeleteFiles(error);
                    }
                    // After a delete result, a storage refresh updates the space overrides.
                    mOne2CameraGetOptionsCompleteCallbackMap.put(
                            mOneCamera.getAllOptionsAsync(),
                            new UpdateCameraStorageStatusCallback(One2Camera.this)
                    );
                }
                break;
                case 57: {
                    GetFileExtraResp getFileExtraResp = (GetFileExtraResp) obj;
                    sLogger.d("Response: GET_FILE_EXTRA, type: " + type + ", error: " + error);
                    IOne2CameraFileOperationResultCallback callback = mOne2CameraFileOperationResultCallbackMap.get(getFileExtraResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(getFileExtraResp.requestID);
                    if (callback != null) {
                        callback.onOne2CameraGetFileExtra(error, getFileExtraResp.extraData);
                    }
                }
                break;
                case 60: {
                    SetFileExtraResp setFileExtraResp = (SetFileExtraResp) obj;
                    sLogger.d("Response: SET_FILE_EXTRA, type: " + type + ", error: " + error);
                    IOne2CameraFileOperationResultCallback callback = mOne2CameraFileOperationResultCallbackMap.get(setFileExtraResp.requestID);
                    mOne2CameraFileOperationResultCallbackMap.remove(setFileExtraResp.requestID);
                    if (callback != null) {
                        callback.onOne2CameraSetFileExtra(error);
                    }
                }
                break;
                case 50: {
                    sLogger.d("Response: START_LIVE_STREAM");
                    StartStreamResp startStreamResp = (StartStreamResp) obj;
                    // Only the response to the latest startStreaming request can move the preview
                    // to OPENED.
                    if (mStartStreamingId == startStreamResp.requestID) {
                        sLogger.d("start stream id is matched");

                        // sync time
                        if (!mIsTimeSynced) {
                            mIsTimeSynced = true;
                        }
                        // Changes only from OPENING; if the preview was closed in the meantime, a
                        // late response does not reopen it.
                        if (mPreviewStatus == PreviewStatus.OPENING) {
                            sLogger.d("preview status is set to OPENED");
                            mPreviewStatus = PreviewStatus.OPENED;
                            onPreviewStatusChanged = true;
                            if (mOne2CameraCallback != null) {
                                mOne2CameraCallback.onOne2CameraStatusChange();
                            }
                        }
                    } else {
                        sLogger.d("start stream id is not matched");
                    }
                }
                break;
                case 51: {
                    sLogger.d("Response: STOP_LIVE_STREAM");
                }
                break;
                case 53: {
                    sLogger.d("Response: SET_OPTIONS, type: " + type + ", error: " + error);
                    SetOptionsResp setOptionsResp = (SetOptionsResp) obj;
                    // The callback receives the response's result field; the notification's error
                    // is only logged.
                    IOne2CameraSetOptionsCompleteCallback callback = mOne2CameraSetOptionsCompleteCallbackMap.get(setOptionsResp.requestID);
                    mOne2CameraSetOptionsCompleteCallbackMap.remove(setOptionsResp.requestID);
                    if (callback != null) {
                        callback.onOne2CameraSetOptionsComplete(setOptionsResp.result);
                    }
                }
                break;
                case 54: {
                    sLogger.d("Response: GET_OPTIONS, type: " + type + ", error: " + error);
                    GetOptionsResp getOptionsResp = (GetOptionsResp) obj;
                    IOne2CameraGetOptionsCompleteCallback callback = mOne2CameraGetOptionsCompleteCallbackMap.get(getOptionsResp.requestID);
                    mOne2CameraGetOptionsCompleteCallbackMap.remove(getOptionsResp.requestID);
                    if (callback != null) {
                        // The notify's error argument is forwarded to the callback together with
                        // the result.
                        callback.onOne2CameraGetOptionsComplete(error, getOptionsResp.result);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    // Background thread for the Wi‑Fi heartbeat loop. Its methods synchronize on the thread
    // object, separately from the camera instance lock taken in sendHeartBeatIfNeed().
    private class HeartBeatHandlerThread extends HandlerThread {
        private static final int MSG_SEND_HEART_BEAT = 0x6F;

        /**
         * Remembers a start requested before the looper is ready, so onLooperPrepared() can begin
         * the loop.
         */
        private boolean mIsStartHeartBeat = false;
        private HeartBeatHandler mHeartBeatHandler;

        private HeartBeatHandlerThread(String name) {
            super(name);
        }

        /**
         * Runs on the new thread before its loop starts. If startHeartBeat() came earlier, the
         * first heartbeat is sent here.
         */
        @Override
        protected synchronized void onLooperPrepared() {
            mHeartBeatHandler = new HeartBeatHandler(getLooper());
            if (mIsStartHeartBeat) {
                sendHeartBeatIfNeed();
                postNextHeartBeat();
            }
            super.onLooperPrepared();
        }

        /**
         * Called from onUsbState(0). It sends one heartbeat at once and schedules the next if the
         * handler exists.
         */
        private synchronized void startHeartBeat() {
            mIsStartHeartBeat = true;
            if (mHeartBeatHandler == null) {
                return;
            }
            sendHeartBeatIfNeed();
            postNextHeartBeat();
        }

        /**
         * Removes the pending heartbeat message; the cleared flag stops any message being handled
         * from reposting.
         */
        private synchronized void stopHeartBeat() {
            mIsStartHeartBeat = false;
            if (mHeartBeatHandler == null) {
                return;
            }
            mHeartBeatHandler.removeMessages(MSG_SEND_HEART_BEAT);
        }

        /**
         * Checked under the same lock as stopHeartBeat(), so a message handled while stopping does
         * not schedule another.
         */
        private synchronized void postNextHeartBeat() {
            if (mIsStartHeartBeat) {
                mHeartBeatHandler.sendEmptyMessageDelayed(MSG_SEND_HEART_BEAT, HEART_BEAT_INTERVAL);
            }
        }

        /**
         * Each message sends one heartbeat and schedules the next, so heartbeats chain every 500
         * ms while started.
         */
        private class HeartBeatHandler extends Handler {
            private HeartBeatHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_SEND_HEART_BEAT) {
                    sendHeartBeatIfNeed();
                    postNextHeartBeat();
                }
            }
        }
    }

    // Copies storage values from a full options reply into the camera's overrides and posts state
    // and space events. It holds the camera through a WeakReference and stops if the camera is
    // gone; failed replies are ignored.
    private static class UpdateCameraStorageStatusCallback implements IOne2CameraGetOptionsCompleteCallback {
        private WeakReference<One2Camera> mWeakOne2Camera;

        private UpdateCameraStorageStatusCallback(One2Camera one2Camera) {
            mWeakOne2Camera = new WeakReference<>(one2Camera);
        }

        @Override
        public void onOne2CameraGetOptionsComplete(int errorCode, Options options) {
            if (errorCode != 0) {
                return;
            }

            One2Camera one2Camera = mWeakOne2Camera.get();
            if (one2Camera == null) {
                return;
            }

            HashMap<String, Object> updatedCache = one2Camera.mUpdatedCache;
            if (updatedCache == null) {
                return;
            }

            // The old state is read through the getter before being overwritten. For example, with
            // nothing cached it reads -1, so a new state of 0 differs and the state-change event
            // is posted.
            int oldStorageCardState = one2Camera.getStorageCardState();
            int newStorageCardState = options.getStorageCardState();
            updatedCache.put("STORAGE_CARD_STATE", newStorageCardState);
            if (oldStorageCardState != newStorageCardState) {
                EventBus.getDefault().post(new CameraStorageStateChangeEvent(DemoConstants.Constants.EVENT_ID_CAMERA_STORAGE_STATE_CHANGED));
            }

            // Card states 1, 3 and 5 zero out every space and remaining-capacity override.
            if (options.getStorageCardState() == 1
                    || options.getStorageCardState() == 3
                    || options.getStorageCardState() == 5) {
                updatedCache.put("STORAGE_TOTAL_SPACE", 0L);
                updatedCache.put("STORAGE_FREE_SPACE", 0L);
                updatedCache.put("STORAGE_REMAIN_PICTURES", 0L);
                updatedCache.put("STORAGE_REMAIN_CAPTURE_TIME", 0L);
            } else {
                updatedCache.put("STORAGE_TOTAL_SPACE", options.getStorageTotalSpace());
                updatedCache.put("STORAGE_FREE_SPACE", options.getStorageFreeSpace());
                updatedCache.put("STORAGE_REMAIN_PICTURES", options.getRemainPictures());
                updatedCache.put("STORAGE_REMAIN_CAPTURE_TIME", options.getRemainCaptureTime());
            }

            // The space event is posted after every successful refresh, even when the values have
            // not changed.
            EventBus.getDefault().post(new CameraStorageSpaceChangeEvent(DemoConstants.Constants.EVENT_ID_CAMERA_STORAGE_SPACE_CHANGED));
        }
    }

    // endregion
}
