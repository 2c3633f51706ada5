/*
 * Holds process-wide constants and two small shared resources for the SDK support code: a counter
 * that hands out unique positive event ids and a single logo object. The nested holders group
 * fixed values: reserved negative event ids, numeric error codes, a camera type string and
 * metadata model strings. The generated ids count up from 1 and every reserved event id in
 * Constants is negative, so an id from getEventId cannot equal a reserved one until the counter
 * wraps. All members are static, so callers use them without creating instances.
 */
package insta360.melsatra.com.sdk.support.utils;

import insta360.melsatra.com.sdk.R;
import insta360.melsatra.com.sdk.support.Logo;

import java.util.concurrent.atomic.AtomicInteger;

public class DemoConstants {

    /**
     * Shared by every caller across threads; AtomicInteger makes each increment-and-read a single
     * atomic step, so two threads never receive the same id.
     */
    private static AtomicInteger sEventId = new AtomicInteger(0);

    /**
     * Returns the counter after incrementing it, so the first call yields 1, the second 2, and so
     * on; past Integer.MAX_VALUE the value wraps to Integer.MIN_VALUE, and from then on ids are
     * negative and can overlap the reserved codes in Constants.
     */
    public static int getEventId() {
        return sEventId.incrementAndGet();
    }

    /**
     * Created once when the class loads, from the drawable resource id; every getLogo call returns
     * this same instance, so any state it holds is shared by all callers.
     */
    private static Logo sLogo = new Logo(R.drawable.logo_camera);

    public static Logo getLogo() {
        return sLogo;
    }

    /**
     * Reserved event ids, all negative so they stay apart from the positive ids produced by
     * getEventId.
     */
    public static class Constants {

        /**
         * Like every static final String and int in these holders, this is a compile-time constant
         * whose value is copied into each class that reads it, so a change only takes effect once
         * those classes are recompiled.
         */
        public static final String CAMERA_TYPE_FOR_EXTRADATA = "Insta360 One2";

        /**
         * DEFAULT (-1) and INVALID (-2) sit apart from the block of notification ids that starts
         * at -100.
         */
        public static final int EVENT_ID_DEFAULT = -1;
        public static final int EVENT_ID_INVALID = -2;

        /**
         * Notification ids run from -100 to -121 with gaps, for example -102 to -107, so a new id
         * must be checked against this whole list to stay unique.
         */
        public static final int EVENT_ID_CAMERA_STATUS_CHANGE = -100;
        public static final int EVENT_ID_CAMERA_CHECK_STATUS_CHANGE = -101;
        public static final int EVENT_ID_WORK_DOWNLOAD_PROGRESS = -108;
        public static final int EVENT_ID_WORK_DOWNLOAD_RESULT = -109;
        public static final int EVENT_ID_WORK_UPDATE = -110;
        public static final int EVENT_ID_WORK_VALID_CHANGE = -111;
        public static final int EVENT_ID_CAMERA_STORAGE_STATE_CHANGED = -113;
        public static final int EVENT_ID_CAMERA_OPERATION_FAIL = -115;
        public static final int EVENT_ID_CAMERA_STORAGE_SPACE_CHANGED = -119;
        public static final int EVENT_ID_CAMERA_STOP_CAPTURE_WITHOUT_LISTENER = -121;
    }

    /**
     * Result codes grouped by numeric range, so the failing area can be read from the value alone:
     * -14000s camera, -18000s work parsing, -30000s player, -31000 export, and -100000 to -100003
     * for HDR, cancellation and thumbnail results.
     */
    public static class ErrorCode {

        /**
         * Zero is the single success code and every other value in this class is below zero, so a
         * check for result < 0 separates failures from OK.
         */
        public static final int OK = 0;

        public static final int CAMERA_OPEN_FAIL = -14000;
        public static final int CAMERA_ACTIVE_FAIL = -14001;
        public static final int CAMERA_GET_LATEST_FIRMWARE_VERSION_FAIL = -14002;
        public static final int CAMERA_UPLOAD_FIRMWARE_OTHER_HTTP_ERROR = -14004;
        public static final int CAMERA_UPLOAD_FIRMWARE_IOEXCEPTION = -14005;
        public static final int CAMERA_UPGRADE_MD5_NOT_MATCH = -14006;
        public static final int CAMERA_WORK_DOWNLOAD_FAIL_FOR_NULL = -14010;
        public static final int CAMERA_WORK_EXTRA_META_DATA_DECODE_FAIL = -14011;
        public static final int SAMPLE_DOWNLOAD_FAIL_FOR_NULL = -14012;
        public static final int CAMERA_BLE_CONNECT_TIMEOUT = -14013;
        public static final int CAMERA_BLE_DISCONNECT_DURING_OPERATION = -14014;
        public static final int CAMERA_BLE_SCAN_FAIL = -14015;
        public static final int CAMERA_BLE_CONNECT_FAIL = -14016;
        public static final int CAMERA_BLE_SERVICE_DISCOVER_FAIL = -14017;
        public static final int CAMERA_BLE_GET_OPTION_FAIL = -14018;
        public static final int CAMERA_USB_FAIL = -14019;
        public static final int CAMERA_WIFI_P2P_CONNECT_TIME_OUT = -14020;
        public static final int CAMERA_WIFI_P2P_CONNECT_ERROR = -14021;
        public static final int CAMERA_CONNECT_WIFI_AUTHORIZATION_FAIL = -14022;
        public static final int CAMERA_CONNECT_AUTO_CAMERA_NOT_FIND = -14023;
        public static final int CAMERA_CONNECT_AUTO_ALREADY_CONNECT_OTHER_CAMERA = -14024;
        public static final int CAMERA_CONNECT_AUTO_NO_AUTHORIZATION = -14025;
        public static final int CAMERA_CONNECT_AUTO_TOTAL_TIME_OUT = -14026;
        public static final int CAMERA_CONNECT_AUTO_NOT_CONNECT_CAMERA_BEFORE = -14027;
        public static final int CAMERA_CONNECT_AUTO_GET_WIFI_INFO_FAIL = -14028;
        public static final int CAMERA_CONNECT_AUTO_WIFI_INFO_ERROR = -14029;
        public static final int CAMERA_CONNECT_AUTO_AP_CONNECT_FAIL = -14030;
        public static final int CAMERA_WIFI_AP_CONNECT_FAIL = -14031;
        public static final int CAMERA_CONNECT_WIFI_DISABLE = -14032;
        public static final int CAMERA_WAIT_FOR_CHECK = -14033;
        public static final int CAMERA_BLE_CONNECT_FAIL_FOR_AUTHORIZATION_BUSY = -14034;
        public static final int CAMERA_BLE_CONNECT_FAIL_FOR_AUTHORIZATION_UNAUTHORIZED = -14035;
        public static final int CAMERA_CONNECT_AUTO_STEP_TIMEOUT_FIND_BLE = -14036;
        public static final int CAMERA_CONNECT_AUTO_STEP_TIMEOUT_CONNECT_BLE = -14037;
        public static final int CAMERA_CONNECT_AUTO_STEP_TIMEOUT_SWITCH_WIFI_MODE = -14038;
        public static final int CAMERA_CONNECT_AUTO_STEP_TIMEOUT_GET_WIFI_INFO = -14039;
        public static final int CAMERA_CONNECT_AUTO_STEP_TIMEOUT_CONNECT_WIFI = -14040;
        public static final int CAMERA_CONNECT_CREATE_SOCKET_FAIL = -14041;
        public static final int CAMERA_CONNECT_SYNC_CAMERA_INFO_FAIL = -14042;
        public static final int CAMERA_CONNECT_CAMERA_OPEN_ERROR = -14043;
        public static final int CAMERA_USB_STATE_ERROR = -14044;
        public static final int CAMERA_CONNECT_FIAL_FOR_CAMERA_MODE_IS_IOS = -14045;

        /**
         * Declared apart from its neighbours but numbered inside the -14000 block, which is not
         * filled in order; a new camera code must be checked against all values already taken
         * here.
         */
        public static final int CAMERA_ABSENT_DURING_OPERATION = -14009;

        /**
         * Codes for reading a work file's embedded data occupy -18000 to -18004.
         */
        public static final int WORK_PARSE_EXTRA_DATA_ERROR = -18000;
        public static final int WORK_PARSE_THUMBNAIL_ERROR = -18001;
        public static final int WORK_PARSE_GYRO_ERROR = -18002;
        public static final int WORK_PARSE_EXPOSURE_TIME_ERROR = -18003;
        public static final int WORK_PARSE_FAIL_FOR_LOST_FILE = -18004;

        /**
         * Player codes run from -30000 to -30013 with every value in between used.
         */
        public static final int PLAYER_OPEN_SEAMLESS_PHOTO_FAIL_FOR_CREATE_SEAMLESS_FAIL = -30000;
        public static final int PLAYER_OPEN_SEAMLESS_PHOTO_FAIL_FOR_RENAME_FILE_FAIL = -30001;
        public static final int PLAYER_GET_OPTIMIZED_OFFSET_FOR_VIDEO_FAIL_FOR_IFRAME_NOT_FOUND = -30002;
        public static final int PLAYER_GET_OPTIMIZED_OFFSET_FOR_VIDEO_FAIL_FOR_CALCULATE_OFFSET_FAIL = -30003;
        public static final int PLAYER_GET_OPTIMIZED_OFFSET_FOR_PHOTO_FAIL_FOR_CALCULATE_OFFSET_FAIL = -30004;
        public static final int PLAYER_GET_OPTIMIZED_OFFSET_START_SETTING = -30005;
        public static final int PLAYER_OPEN_HDR_PHOTO_FAIL_FOR_CREATE_HDR_FAIL = -30006;
        public static final int PLAYER_OPEN_HDR_PHOTO_FAIL_FOR_RENAME_FILE_FAIL = -30007;
        public static final int PLAYER_CLOSE_HDR_PHOTO_FAIL_FOR_RENAME_FILE_FAIL = -30008;
        public static final int PLAYER_OPEN_HDR_FILE_DAMAGED = -30009;
        public static final int PLAYER_OPTIMIZED_UNKNOWED_ERROR = -30010;
        public static final int PLAYER_VIDEO_GET_IFRAME_FAIL = -30011;
        public static final int PLAYER_CLOSE_SEAMLESS_PHOTO_FAIL_FOR_RENAME_FILE_FAIL = -30012;
        public static final int PLAYER_OPEN_HDR_STITCH_INSP_TO_JPG_FAIL = -30013;

        /**
         * The only code in its -31000 range.
         */
        public static final int EXPORT_ALREADY_EXPORTING = -31000;

        /**
         * HDR_FAIL is -100001 while EXPORT_CANCEL below it is -100000, so declaration order does
         * not follow value here; search by value before adding another code near -100000.
         */
        public static final int HDR_FAIL = -100001;
        public static final int EXPORT_CANCEL = -100000;
        public static final int GENERATE_THUMBNAIL_CANCEL = -100002;
        public static final int LOAD_WORK_THUMB_ERROR = -100003;
    }

    /**
     * Model strings are MODEL_PREFIX, a dot, a kind and, for most, a media suffix:
     * METADATA_MODEL_NORMAL_VIDEO is "OneAndroid.Normal.Video" while METADATA_MODEL_COVER is just
     * "OneAndroid.Cover".
     */
    public static class MetaData {

        /**
         * Concatenations of this constant with literals are still compile-time constants, so
         * changing the prefix changes every model string below, but other classes only see it
         * after recompiling.
         */
        public static final String MODEL_PREFIX = "OneAndroid";

        public static final String METADATA_MAKE = "Insta360";
        public static final String METADATA_MODEL_FIX_FRAME = MODEL_PREFIX + ".FixFrame.Video";
        public static final String METADATA_MODEL_ANIMATION_VIDEO = MODEL_PREFIX + ".Animation.Video";
        public static final String METADATA_MODEL_BULLET_TIME = MODEL_PREFIX + ".BulletTime";
        public static final String METADATA_MODEL_NORMAL_VIDEO = MODEL_PREFIX + ".Normal.Video";
        public static final String METADATA_MODEL_NORMAL_PHOTO = MODEL_PREFIX + ".Normal.Photo";
        public static final String METADATA_MODEL_MULTIVIEW = MODEL_PREFIX + ".MultiView";
        public static final String METADATA_MODEL_COVER = MODEL_PREFIX + ".Cover";
        public static final String METADATA_MODEL_FRAME_VIDEO = MODEL_PREFIX + ".Frame.Video";
        public static final String METADATA_MODEL_ANIMATION_PHOTO = MODEL_PREFIX + ".Animation.Photo";

        public static final String METADATA_MODEL_PANORAMA_VIDEO = MODEL_PREFIX + ".Panorama.Video";
        public static final String METADATA_MODEL_FREE_CAPTURE = MODEL_PREFIX + ".FreeCapture";
        public static final String METADATA_MODEL_LITTLE_STAR_PHOTO = MODEL_PREFIX + ".LittleStar.Photo";
        /**
         * Thumbnail variants use their own kinds, so "OneAndroid.ThumbLittleStar.Photo" stays
         * distinct from "OneAndroid.LittleStar.Photo".
         */
        public static final String METADATA_MODEL_THUMB_LITTLE_STAR_PHOTO = MODEL_PREFIX + ".ThumbLittleStar.Photo";
        public static final String METADATA_MODEL_THUMB_MAGIC_BALL_PHOTO = MODEL_PREFIX + ".ThumbMagicBall.Photo";
        public static final String METADATA_MODEL_THUMB_2D_PHOTO = MODEL_PREFIX + ".Thumb2d.Photo";
        public static final String METADATA_MODEL_PANORAMA_PHOTO = MODEL_PREFIX + ".Panorama.Photo";

    }
}
