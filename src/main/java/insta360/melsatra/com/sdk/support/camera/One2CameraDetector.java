/*
 * Detects how a camera is attached, using only static methods and no state besides the logger. USB
 * detection parses supported vendor ids from the device_filter XML resource and checks them
 * against each attached USB device. Access-point detection needs an active, connected Wi-Fi
 * network with an assigned address whose DHCP server equals the configured camera address.
 * Addresses from DhcpInfo are packed ints, formatted into dotted strings by intToIp before
 * comparison.
 */
package insta360.melsatra.com.sdk.support.camera;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import insta360.melsatra.com.sdk.R;
import insta360.melsatra.com.sdk.support.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class One2CameraDetector {

    public static final String CAMERA_SERVICE_WIFI_AP_IP = "192.168.42.1";
    public static final String CAMERA_SERVICE_WIFI_P2P_IP = "192.168.43.1";
    // Setting (system property) for the camera's address on its access point; defaults to
    // CAMERA_SERVICE_WIFI_AP_IP.
    private static final String SETTING_WIFI_AP_IP = "one2.camera.wifi.host";
    /**
     * Resource scanned for usb-device elements whose vendor-id attribute lists a supported device.
     */
    private static final int DEVICE_XML_RES_ID = R.xml.device_filter;
    private static final String XML_NODE_USB_DEVICE = "usb-device";
    private static final String XML_ATTR_VENDOR_ID = "vendor-id";
    private static Logger sLogger = Logger.getLogger(One2CameraDetector.class);

    /**
     * Check whether the camera is connected with the USB adapter.
     */
    public static boolean isConnectCameraWithAdapter(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> map = usbManager.getDeviceList();
        Iterator<Map.Entry<String, UsbDevice>> iterator = map.entrySet().iterator();

        // The list is parsed again from XML on every call rather than cached.
        List<Integer> supportedUsbDeviceIdsList = getSupportedUsbDeviceIdsFromXml(context);
        sLogger.d("supportedUsbDeviceIdsList " + supportedUsbDeviceIdsList);

        while (iterator.hasNext()) {
            Map.Entry<String, UsbDevice> entry = iterator.next();
            UsbDevice device = entry.getValue();
            int vendorId = device.getVendorId();
            // The int is autoboxed, so contains compares Integer values rather than treating it as
            // an index; the first match returns true.
            if (supportedUsbDeviceIdsList.contains(vendorId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check whether the camera is connected with Wifi P2P.
     */
    public static boolean isConnectCameraWithWifiP2p(Context context) {
        return false;
    }

    /**
     * Check whether the camera is connected over the camera's Wi-Fi access point.
     */
    public static boolean isConnectCameraWithWifiAP(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a connected Wi-Fi network qualifies; mobile data or no active network returns false
        // without consulting WifiManager.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
            //then check the ipAddress
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            sLogger.d("current ipAddress: " + intToIp(dhcpInfo.ipAddress) + ", serverAddress: " + intToIp(dhcpInfo.serverAddress));
            // A zero ipAddress means no address has been assigned yet. The DHCP server must equal
            // the camera's address.
            return dhcpInfo.ipAddress != 0 && intToIp(dhcpInfo.serverAddress).equals(getWifiAPIp());
        }
        return false;
    }

    public static String getWifiAPIp() {
        // Read on each call, so a System.setProperty change applies to the next
        // isConnectCameraWithWifiAP check.
        return System.getProperty(SETTING_WIFI_AP_IP, CAMERA_SERVICE_WIFI_AP_IP);
    }

    public static String getWifiP2pIp() {
        return "";
    }

    /**
     * Get the supported usb device ids from device_filter.xml.
     */
    private static List<Integer> getSupportedUsbDeviceIdsFromXml(Context context) {
        // Declared outside the try block so finally can close it even when getXml or parsing
        // throws.
        XmlResourceParser xrp = null;
        try {
            xrp = context.getResources().getXml(DEVICE_XML_RES_ID);
            List<Integer> supportedUsbDeviceIds = new ArrayList();

            // Starts at the parser's current event and calls next() after every event, including
            // non-matching ones, so the loop always advances to END_DOCUMENT.
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    String name = xrp.getName();
                    if (XML_NODE_USB_DEVICE.equals(name)) {
                        // -1 is returned when the attribute is absent or unparsable, and such
                        // entries are skipped.
                        int defaultValue = -1;
                        int usbDeviceId = xrp.getAttributeIntValue(null, XML_ATTR_VENDOR_ID, defaultValue);
                        if (usbDeviceId != defaultValue) {
                            supportedUsbDeviceIds.add(usbDeviceId);
                        }
                    }
                }
                xrp.next();
            }
            return supportedUsbDeviceIds;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            if (xrp != null) {
                xrp.close();
            }
        }
    }

    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }
}
