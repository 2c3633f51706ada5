package insta360.melsatra.com.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.Gyro;
import com.melsatra.extradata.protobuf.ExtraMetadata;

import insta360.melsatra.com.sdk.support.utils.DemoConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the example app in the Android host (Robolectric) and plays the host's part: the camera's
 * card is a folder (sample works are made in it when it holds none), the camera's USB adapter is
 * attached, the services the SDK asks Android to start are started, the main looper runs, and the
 * lines the app shows are printed as they come. Arguments: the camera's folder, the output folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    private static final String SETTING_CAMERA = "example.camera";
    private static final String SETTING_OUT = "example.out";
    /** The adapter's vendor id, as listed in res/xml/device_filter.xml. */
    private static final int ADAPTER_VENDOR_ID = 4660;
    private static final long TIMEOUT_MS = 120000;

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;

    public static void main(String[] args) {
        System.setProperty(SETTING_CAMERA, new File(args.length > 0 ? args[0] : "target/example/camera").getAbsolutePath());
        System.setProperty(SETTING_OUT, new File(args.length > 1 ? args[1] : "target/example/out").getAbsolutePath());
        Result result = new JUnitCore().run(ExampleLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The SDK's worker threads are not daemons.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.Test
    public void run() throws Exception {
        File camera = new File(System.getProperty(SETTING_CAMERA));
        File out = new File(System.getProperty(SETTING_OUT));
        System.out.println("camera folder: " + camera + (makeSamples(camera) ? " (sample works made)" : ""));
        System.out.println("output folder: " + out);
        System.setProperty("one2.camera.dir", camera.getPath());
        if (System.getProperty("one2.camera.httpPort") == null) {
            System.setProperty("one2.camera.httpPort", "0");
        }
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(adapter(), true);

        Intent intent = new Intent(application, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_OUTPUT_DIR, out.getPath());
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity activity = controller.get();
        TextView steps = (TextView) activity.findViewById(android.R.id.text1);
        int printed = 0;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            startServices();
            printed = print(steps, printed);
            Thread.sleep(10);
        }
        boolean finished = activity.isFinishing();
        controller.pause().stop().destroy();
        print(steps, printed);
        if (!finished) {
            throw new IllegalStateException("the app did not finish in " + TIMEOUT_MS + " ms");
        }
    }

    /**
     * Destroys the services that stopped themselves, then starts, or hands the command to, each
     * service the app asked Android to start.
     */
    private void startServices() throws ClassNotFoundException {
        for (Iterator<ServiceController<? extends Service>> i = mServices.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> service = i.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                i.remove();
            }
        }
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(application).getNextStartedService(); intent != null;
                intent = shadowOf(application).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                // A service may take over the uncaught-exception handler; the launcher keeps reporting failures.
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                Thread.setDefaultUncaughtExceptionHandler(handler);
                mServices.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    private static int print(TextView steps, int printed) {
        String text = steps.getText().toString();
        System.out.print(text.substring(printed));
        System.out.flush();
        return text.length();
    }

    /**
     * Makes a sample photo work in an empty card: a dual-fisheye JPEG with an extra-data trailer
     * (metadata, gyro and thumbnail). Returns whether it did.
     */
    private static boolean makeSamples(File camera) throws IOException {
        File[] files = camera.listFiles();
        if (files != null && files.length > 0) {
            return false;
        }
        int width = 512;
        int height = 256;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | (x < width / 2 ? 0x40 : 0xc0));
            }
        }
        File photo = new File(camera, "DCIM/Camera01/IMG_20190101_120000_00_001.insp");
        photo.getParentFile().mkdirs();
        BufferedImage thumb = new BufferedImage(width / 4, height / 4, BufferedImage.TYPE_INT_RGB);
        thumb.getGraphics().drawImage(image, 0, 0, width / 4, height / 4, null);
        ByteArrayOutputStream thumbBytes = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpeg", thumbBytes);
        int r = height / 2;
        String offset = "2_" + r + "_" + r + "_" + r + "_0_0_0_" + r + "_" + (3 * r) + "_" + r + "_0_0_180_" + width + "_" + height + "_2";
        ExtraMetadata.Builder metadata = new ExtraMetadata.Builder().camera_type(DemoConstants.Constants.CAMERA_TYPE_FOR_EXTRADATA).fw_version("v1.0.0")
                .serial_number("EXAMPLE0001").offset(offset).original_offset(offset).first_frame_timestamp(1000L)
                .dimension(new ExtraMetadata.Vector2.Builder().x(width).y(height).build())
                .gyro(new Gyro(new float[]{0, 0, -1, 0, 0, 0}, Gyro.GyroType.ONEX).toByteString());
        // Gyro samples of a camera at rest: time (ms), acceleration x, y, z, rotation rate x, y, z.
        ByteBuffer gyro = ByteBuffer.allocate(3 * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 3; i++) {
            gyro.putLong(1000 + 10 * i).putDouble(0).putDouble(0).putDouble(9.8).putDouble(0).putDouble(0).putDouble(0);
        }
        // The metadata holds the file's size, trailer included: written until the size holds still.
        long size;
        do {
            size = photo.length();
            ImageIO.write(image, "jpeg", photo);
            ARObject.write(photo.getPath(), ExtraMetadata.ADAPTER.encode(metadata.file_size(size).build()), gyro.array(),
                    thumbBytes.toByteArray(), ARObject.FORMAT_ONE);
        } while (photo.length() != size);
        return true;
    }

    /**
     * The camera's USB adapter, as UsbManager lists an attached device.
     */
    private static UsbDevice adapter() throws Exception {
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
        return (UsbDevice) constructor.newInstance("/dev/bus/usb/001/002", ADAPTER_VENDOR_ID, 1, 0, 0, 0, "camera", "adapter",
                "1.0", new UsbConfiguration[0], serial, false, false, false, false, false);
    }
}
