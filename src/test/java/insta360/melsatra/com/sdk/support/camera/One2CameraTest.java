/*
 * Drives the One2Camera instance from getInstance through open, sync, file, format, preview and
 * close flows, with its card pointed at a temporary folder by system properties. Each test checks
 * the status sequence seen through EventBus and the answers given to callbacks. setUp writes two
 * media files with ARObject trailers plus one plain file, sets the card folder and HTTP port
 * properties, and registers for events. Most tests reach READY through openUsb, then make calls
 * and run idle so posted work finishes before asserting. tearDown destroys whichever connection is
 * active, then drains the looper before unregistering.
 */
package insta360.melsatra.com.sdk.support.camera;

import static com.melsatra.insta360.arutils.WorkFiles.OFFSET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.onecamera.cameraresponse.FileInfo;
import com.melsatra.onecamera.render.RenderMode;

import insta360.melsatra.com.sdk.support.camera.One2Camera.CameraStatus;
import insta360.melsatra.com.sdk.support.camera.One2Camera.ConnectMethod;
import insta360.melsatra.com.sdk.support.camera.One2Camera.PreviewStatus;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * One2Camera driven against the stand-in camera, whose card is a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class One2CameraTest {
    /**
     * PHOTO gets thumbnail, ext-thumbnail and exposure blocks in its trailer, while VIDEO gets
     * only metadata and gyro (see setUp). The paths are relative to the card and start with "/",
     * so they can also be appended to host and port as HTTP paths.
     */
    private static final String PHOTO = "/DCIM/Camera01/IMG_20190101_120000_00_001.insp";
    private static final String VIDEO = "/DCIM/Camera01/VID_20190101_120100_00_002.insv";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * This object comes from getInstance rather than a constructor, so tearDown's destroyCamera is
     * what returns it to a closed state between tests.
     */
    private final One2Camera mCamera = One2Camera.getInstance();
    /**
     * Holds status names, with a nonzero error code appended, and "space" entries, in the order
     * the subscribers receive them.
     */
    private final List<Object> mEvents = new ArrayList<>();
    /**
     * Holds callback answers flattened by Callback: the error code, then the data if the callback
     * has any.
     */
    private final List<Object> mResults = new ArrayList<>();
    private File mCard;

    @Before
    public void setUp() throws Exception {
        mCard = mFolder.newFolder("card");
        work(PHOTO, new byte[]{1, 2}, "THUMB", "EXT", "EXPO");
        work(VIDEO, new byte[]{3, 4, 5}, null, null, null);
        // notes.txt sits under DCIM but is not a media file. The listing test expects only PHOTO
        // and VIDEO, and formatsStorage expects it to be removed as well.
        Files.write(new File(mCard, "DCIM/notes.txt").toPath(), new byte[]{1});
        System.setProperty("one2.camera.dir", mCard.getPath());
        // Port 0 lets the HTTP server take an ephemeral port, which the sync test reads back
        // through getPort.
        System.setProperty("one2.camera.httpPort", "0");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Destroying through getConnectMethod tears down both adapter and Wi-Fi tests. idle lets
        // the posted closing steps run while this object is still registered.
        mCamera.destroyCamera(mCamera.getConnectMethod());
        idle();
        EventBus.getDefault().unregister(this);
        // Only the Wi-Fi properties need clearing here, because setUp sets the directory and port
        // properties again before every test.
        System.clearProperty("one2.camera.wifi.host");
        System.clearProperty("one2.camera.wifi.httpPort");
    }

    @Subscribe
    public void onEvent(CameraStatusChangeEvent event) {
        // The status is read from the camera when the event is delivered, not taken from the
        // event. Nonzero codes give entries such as "ERROR -14041".
        mEvents.add(mCamera.getCameraStatus() + (event.getErrorCode() == 0 ? "" : " " + event.getErrorCode()));
    }

    @Subscribe
    public void onEvent(CameraStorageSpaceChangeEvent event) {
        mEvents.add("space");
    }

    @Test
    public void opensOverUsbToReadyWithOptionsAndServesFiles() throws Exception {
        openUsb();
        assertEquals(Arrays.asList("PLUGIN", "OPENING", "SYNCING", "READY"), mEvents);
        assertEquals(0, mCamera.getStorageCardState());
        assertTrue(mCamera.getStorageFreeSpace() > 0 && mCamera.getStorageTotalSpace() >= mCamera.getStorageFreeSpace());
        // The media offset equals the OFFSET constant that work() wrote into both trailers.
        assertEquals(OFFSET, mCamera.getMediaOffset());
        assertEquals("v1.2.3", mCamera.getFWVersion());
        // The host string ends at the colon, and callers append getPort to it themselves.
        assertEquals("http://127.0.0.1:", mCamera.getCameraHost());

        HttpURLConnection connection = (HttpURLConnection) new URL(mCamera.getCameraHost() + mCamera.getPort() + PHOTO).openConnection();
        // Asking for bytes 0-1 must give a 206 partial response. Content-Range reports the whole
        // file length, trailer included, and the two body bytes are the {1, 2} written in setUp.
        connection.setRequestProperty("Range", "bytes=0-1");
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 0-1/" + new File(mCard, PHOTO).length(), connection.getHeaderField("Content-Range"));
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(new byte[]{1, 2}, in.readAllBytes());
        }
    }

    @Test
    public void opensOverWifiAtTheSettingsWithHeartbeats() throws Exception {
        int port;
        // Opens and closes a ServerSocket on port 0 to obtain a free port number, which
        // wifi.httpPort then hands to the camera.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("one2.camera.wifi.host", "127.0.0.1");
        System.setProperty("one2.camera.wifi.httpPort", String.valueOf(port));
        mCamera.init(mContext, ConnectMethod.WIFI_AP);
        mCamera.openCamera();
        idle();
        assertEquals(Arrays.asList("PLUGIN", "OPENING", "SYNCING", "READY"), mEvents);
        assertEquals("http://127.0.0.1:" + port, mCamera.getCameraHost() + mCamera.getPort());
        assertEquals(200, ((HttpURLConnection) new URL(mCamera.getCameraHost() + mCamera.getPort() + VIDEO).openConnection()).getResponseCode());

        // the heartbeat thread beats every 500 ms of the host's clock
        int heartbeats = 0;
        // Each pass advances the looper clock by 500 ms and sleeps 20 ms of real time so the
        // heartbeat thread can log. The "heartbeat" entries under tag OneCamera are recounted from
        // scratch because ShadowLog keeps every entry logged so far. The loop stops after 100
        // passes or once 3 beats are seen.
        for (int i = 0; i < 100 && heartbeats < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
            heartbeats = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneCamera")) {
                heartbeats += item.msg.startsWith("heartbeat") ? 1 : 0;
            }
        }
        assertTrue(heartbeats >= 3);
    }

    @Test
    public void wifiOpenTimesOutWhenNoCameraAnswers() {
        // This address lies in a range reserved for documentation, so no camera answers and the
        // open cannot complete.
        System.setProperty("one2.camera.wifi.host", "192.0.2.1");
        mCamera.init(mContext, ConnectMethod.WIFI_AP);
        mCamera.openCamera();
        idle();
        // idle does not move the looper clock, so the open timeout has not fired yet and the
        // status stays OPENING.
        assertEquals(CameraStatus.OPENING, mCamera.getCameraStatus());
        // Advancing 10 s fires the timeout, which gives an ERROR event with code -14041 followed
        // by closing back to PLUGIN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("PLUGIN", "OPENING", "ERROR -14041", "CLOSING", "PLUGIN"), mEvents);
    }

    @Test
    public void listsReadsWritesAndDeletesFiles() throws Exception {
        openUsb();
        Callback callback = new Callback();
        // As the expected results show, argument 0 lists both media files and argument 2 lists
        // only the video.
        mCamera.getFileList(0, callback);
        mCamera.getFileList(2, callback);
        mCamera.getFileInfoList(callback);
        mCamera.getFileExtraThumb(PHOTO, callback);
        mCamera.getFileExtraExtThumb(PHOTO, callback);
        mCamera.getFileExposureTimeData(PHOTO, callback);
        mCamera.getFileGyroData(0, 0, PHOTO, callback);
        mCamera.getFileExtraThumb(VIDEO, callback);
        idle();
        // Entries 0-3 are the code and list for each getFileList call. Entry 4 is the info-list
        // code and entry 5 is the info list.
        assertEquals(Arrays.asList(0, Arrays.asList(PHOTO, VIDEO), 0, Arrays.asList(VIDEO)), mResults.subList(0, 4));
        List<?> infos = (List<?>) mResults.get(5);
        assertEquals(VIDEO, ((FileInfo) infos.get(1)).mUrl);
        // Each FileInfo's extraData holds the encoded ExtraMetadata from that file's trailer.
        assertEquals(OFFSET, ExtraMetadata.ADAPTER.decode(((FileInfo) infos.get(0)).extraData).offset);
        // Entries 6-15 are code/data pairs. VIDEO has no thumbnail block, so its answer is -1 with
        // null data.
        assertEquals(Arrays.asList(0, "THUMB", 0, "EXT", 0, "EXPO", 0, "GYRO", -1, null), mResults.subList(6, 16));

        // the metadata written lands in the file's trailer; its other blocks stay
        ExtraMetadata changed = new ExtraMetadata.Builder().camera_type("Insta360 One2").offset("1_2_3").fw_version("v1.2.3").build();
        mResults.clear();
        mCamera.setFileExtraMetaData(PHOTO, ExtraMetadata.ADAPTER.encode(changed), callback);
        idle();
        mCamera.getFileExtraMetaData(PHOTO, callback);
        mCamera.getFileExtraThumb(PHOTO, callback);
        idle();
        assertEquals(0, mResults.get(0));
        // Entry 0 is the set code, entries 1-2 the get code and metadata, entries 3-4 the
        // thumbnail. Converting the metadata back to bytes with ISO-8859-1 is lossless because
        // that charset maps each byte to one char.
        assertEquals("1_2_3", ExtraMetadata.ADAPTER.decode(((String) mResults.get(2)).getBytes(StandardCharsets.ISO_8859_1)).offset);
        assertEquals("THUMB", mResults.get(4));

        mResults.clear();
        mEvents.clear();
        mCamera.deleteFileList(callback, Arrays.asList(VIDEO));
        idle();
        // The delete answers with one code of 0, removes the file, and posts a single storage
        // event with no status change.
        assertEquals(Arrays.asList(0), mResults);
        assertFalse(new File(mCard, VIDEO).exists());
        assertEquals(Arrays.asList("space"), mEvents);
    }

    @Test
    public void formatsStorage() {
        openUsb();
        final List<Integer> erased = new ArrayList<>();
        mCamera.setOne2CameraEraseSDCardCallback(new One2Camera.IOne2CameraEraseSDCardCallback() {
            @Override
            public void onEraseSDCard(int errorCode) {
                erased.add(errorCode);
            }
        });
        // The erase callback runs only once the looper is drained, not inside formatStorage. After
        // that the card folder is empty, notes.txt included.
        mCamera.formatStorage();
        assertTrue(erased.isEmpty());
        idle();
        assertEquals(Arrays.asList(0), erased);
        assertEquals(0, mCard.list().length);
    }

    @Test
    public void previewStreamOpensAndCloses() {
        openUsb();
        mCamera.openPreviewStream(CameraStreamResolution.CAMERA_STREAM_1920P, CameraStreamResolution.CAMERA_STREAM_240P,
                0, RenderMode.directDecoding(), false, 0, false);
        // The preview status is OPENING right after the call and becomes OPENED only after idle
        // runs the posted work.
        assertEquals(PreviewStatus.OPENING, mCamera.getPreviewStatus());
        idle();
        assertEquals(PreviewStatus.OPENED, mCamera.getPreviewStatus());
        mCamera.closePreviewStream();
        idle();
        assertEquals(PreviewStatus.CLOSED, mCamera.getPreviewStatus());
    }

    @Test
    public void previewStreamOpensWithoutASecondResolution() {
        openUsb();
        // A null second resolution is accepted, and the stream still reaches OPENED.
        mCamera.openPreviewStream(CameraStreamResolution.CAMERA_STREAM_1920P, null,
                0, RenderMode.directDecoding(), false, 0, false);
        idle();
        assertEquals(PreviewStatus.OPENED, mCamera.getPreviewStatus());
    }

    @Test
    public void syncEndsReadyForTheListenerWithTheTunnelPortThroughout() {
        final List<Object> seen = new ArrayList<>();
        // The listener records the status current at each call.
        mCamera.setOne2CameraCallback(new One2Camera.IOne2CameraStatusChangeCallback() {
            @Override
            public void onOne2CameraStatusChange() {
                seen.add(mCamera.getCameraStatus());
            }
        });
        int syncingPort;
        try {
            mCamera.init(mContext, ConnectMethod.ADAPTER);
            mCamera.openCamera();
            // Runs main-looper tasks one at a time, at most 10, so the test can stop exactly in
            // SYNCING and read the port mid-sync.
            for (int i = 0; i < 10 && mCamera.getCameraStatus() != CameraStatus.SYNCING; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertEquals(CameraStatus.SYNCING, mCamera.getCameraStatus());
            syncingPort = mCamera.getPort();
            idle();
        } finally {
            // Reset in finally so the shared camera does not keep this test's listener.
            mCamera.setOne2CameraCallback(null);
        }
        // During this open the listener is called only for READY and not for the earlier states.
        assertEquals(Arrays.<Object>asList(CameraStatus.READY), seen);
        // the stand-in camera's tunnel is on an ephemeral port, not the 8080 fallback
        assertEquals(mCamera.getPort(), syncingPort);
    }

    @Test
    public void fileExtraWriteIsAnsweredWhenTheCameraIsNotReady() {
        // With no open in this test, the call is answered at once with -14009, with no idle
        // needed.
        mCamera.setFileExtraMetaData(PHOTO, new byte[]{1}, new Callback());
        assertEquals(Arrays.<Object>asList(-14009), mResults);
    }

    @Test
    public void optionsSetAreReadBackAfterReconnecting() {
        openUsb();
        // idle lets both option writes complete before the connection is destroyed. Reopening then
        // reads the values back from the camera.
        mCamera.setMediaOffset("1_1_1", true);
        mCamera.setOriginOffset("2_2_2");
        idle();
        mCamera.destroyCamera(ConnectMethod.ADAPTER);
        openUsb();
        assertEquals("1_1_1", mCamera.getMediaOffset());
        assertEquals("2_2_2", mCamera.getOriginOffset());
    }

    @Test
    public void closingAnswersPendingCallbacksAndEndsAbsent() {
        openUsb();
        mEvents.clear();
        Callback callback = new Callback();
        mCamera.getFileList(0, callback);
        // getFileList is still pending when closeCamera and destroyCamera are called, and nothing
        // runs until idle.
        mCamera.closeCamera();
        mCamera.destroyCamera(ConnectMethod.ADAPTER);
        idle();
        // Every one of the eight entries is -14009 or a null list, so the pending and closing
        // requests are answered with failure rather than dropped. The status ends at ABSENT.
        assertEquals(Arrays.asList(-14009, null, -14009, null, -14009, -14009, null, -14009), mResults);
        assertEquals(Arrays.asList("CLOSING", "PLUGIN", "ABSENT"), mEvents);
        mCamera.getFileList(0, callback);
        // Once the camera is ABSENT, a new request is answered at once and lands at index 8.
        assertEquals(-14009, mResults.get(8));
    }

    @Test
    public void fallsBackToTheWifiAccessPointWhenTheAdapterGoes() throws Exception {
        openUsb();
        System.setProperty("one2.camera.wifi.host", "127.0.0.1");
        System.setProperty("one2.camera.wifi.httpPort", "0");
        // Reports an active, connected Wi-Fi network and sets DHCP info so that the detector
        // reports a camera on the Wi-Fi access point.
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0201007f;
        dhcp.serverAddress = 0x0100007f;
        shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertTrue(One2CameraDetector.isConnectCameraWithWifiAP(mContext));

        // Removing the adapter connection makes the camera switch to WIFI_AP and reach READY
        // again, without a new openCamera call.
        mCamera.destroyCamera(ConnectMethod.ADAPTER);
        idle();
        assertEquals(ConnectMethod.WIFI_AP, mCamera.getConnectMethod());
        assertEquals(CameraStatus.READY, mCamera.getCameraStatus());
    }

    @Test
    public void detectsAdapterByVendorId() throws Exception {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        assertFalse(One2CameraDetector.isConnectCameraWithAdapter(mContext));
        // A device with vendor id 1234 is not detected. One with vendor id 4660 is.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice(1234), true);
        assertFalse(One2CameraDetector.isConnectCameraWithAdapter(mContext));
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice(4660), true);
        assertTrue(One2CameraDetector.isConnectCameraWithAdapter(mContext));
    }

    /**
     * Picks a 16-parameter constructor, the last one found if there are several, and opens its
     * access. Parameter 10's interface type is implemented by a proxy that returns null from every
     * method. The device name ends in the vendor id, and the vendor id is passed as the second
     * argument.
     */
    private static UsbDevice usbDevice(int vendorId) throws Exception {
        Constructor<?> constructor = null;
        for (Constructor<?> c : UsbDevice.class.getDeclaredConstructors()) {
            constructor = c.getParameterCount() == 16 ? c : constructor;
        }
        constructor.setAccessible(true);
        Class<?> serialReader = constructor.getParameterTypes()[10];
        Object serial = Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[]{serialReader}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        });
        return (UsbDevice) constructor.newInstance("/dev/bus/usb/001/" + vendorId, vendorId, 1, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], serial, false, false, false, false, false);
    }

    /**
     * Opening over the adapter must reach READY once the looper is drained, or the calling test
     * fails here.
     */
    private void openUsb() {
        mCamera.init(mContext, ConnectMethod.ADAPTER);
        mCamera.openCamera();
        idle();
        assertEquals(CameraStatus.READY, mCamera.getCameraStatus());
    }

    /**
     * Runs every main-looper task that is due now, without advancing the looper clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the body, then appends the trailer through ARObject.write: metadata carrying OFFSET
     * and v1.2.3, a "GYRO" block, and the optional blocks. The call passes them in the order
     * thumb, exposure, ext, which differs from this method's parameter order. A null leaves that
     * block out.
     */
    private void work(String path, byte[] body, String thumb, String ext, String exposure) throws Exception {
        File file = new File(mCard, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        byte[] metadata = ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder().camera_type("Insta360 One2")
                .offset(OFFSET).original_offset(OFFSET).fw_version("v1.2.3").build());
        ARObject.write(file.getPath(), metadata, "GYRO".getBytes(), thumb == null ? null : thumb.getBytes(),
                exposure == null ? null : exposure.getBytes(), ext == null ? null : ext.getBytes(), 3);
    }

    /**
     * Records each answer as its error code, then its data (bytes as ISO-8859-1 text).
     */
    private class Callback implements One2Camera.IOne2CameraFileOperationResultCallback {
        @Override
        public void onOne2CameraGetFiles(int errorCode, List<String> files) {
            mResults.addAll(Arrays.asList(errorCode, files));
        }

        @Override
        public void onOne2CameraGetFileInfos(int errorCode, List<FileInfo> fileInfoList) {
            mResults.addAll(Arrays.asList(errorCode, fileInfoList));
        }

        @Override
        public void onOne2CameraDeleteFiles(int errorCode) {
            mResults.add(errorCode);
        }

        @Override
        public void onOne2CameraGetFileExtra(int errorCode, byte[] data) {
            // Null data stays null, so missing blocks show up in mResults as null.
            mResults.addAll(Arrays.asList(errorCode, data == null ? null : new String(data, StandardCharsets.ISO_8859_1)));
        }

        @Override
        public void onOne2CameraSetFileExtra(int errorCode) {
            mResults.add(errorCode);
        }
    }
}
