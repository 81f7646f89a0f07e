/*
 * Collects the dashcam app's fixed values in one class: device display names, file-name prefixes,
 * model and product identifiers, recording-type labels, numeric and string codes, server request
 * paths, action and extra keys, a database name and a tag. It has no methods and no instance
 * state, so callers read these static final fields directly. String and int fields with constant
 * initializers are inlined into the classes that read them when those classes compile, so a
 * changed value only takes effect after those readers are recompiled too.
 */
package com.mibetro.dashcam.config;

import com.mibetro.midrive.base.config.AppConfig;

public class DeviceConstants extends AppConfig {

    /**
     * Display names run from D01 to D03 and then D05 to D08, and the file prefixes below follow
     * the same numbering.
     */
    public static final String MIDRIVE_D01_NAME = "Midrive D01";
    public static final String MIDRIVE_D02_NAME = "Midrive D02";
    public static final String MIDRIVE_D03_NAME = "Midrive D03";
    public static final String MIDRIVE_D05_NAME = "Midrive D05";
    public static final String MIDRIVE_D06_NAME = "Midrive D06";
    public static final String MIDRIVE_D07_NAME = "Midrive D07";
    public static final String MIDRIVE_D08_NAME = "Midrive D08";

    /**
     * Each prefix ends in an underscore, so text appended to a prefix stays separated from it.
     */
    public static final String D01_FILE_PREFIX = "70mai_d01_";
    public static final String MIRM_CAM_FILE_PREFIX = "MiRMCam_v1_";
    public static final String DASHCAM_1S_FILE_PREFIX = "MiDashCam1s_v2_";
    public static final String D02_FILE_PREFIX = "70mai_d02_";
    public static final String D03_FILE_PREFIX = "70mai_d03_";
    public static final String D05_FILE_PREFIX = "70mai_d05_";
    public static final String D06_FILE_PREFIX = "70mai_d06_";
    public static final String D07_FILE_PREFIX = "70mai_d07_";
    public static final String D08_FILE_PREFIX = "70mai_d08_";

    /**
     * Lower-case model identifiers, kept apart from the display names above and the product names
     * below.
     */
    public static final String MIDRV1_MODEL = "midrv1";
    public static final String MIDRM1_MODEL = "midrm1";
    public static final String MIDRV2_MODEL = "midrv2";

    /**
     * Recording categories are stored as capitalized words, not as codes.
     */
    public static final String RECORD_TYPE_NORMAL = "Normal";
    public static final String RECORD_TYPE_EVENT = "Event";
    public static final String RECORD_TYPE_PICTURE = "Picture";
    public static final String RECORD_TYPE_MONITOR = "Monitor";
    public static final String RECORD_TYPE_TIMELAPSE = "TimeLaspe";

    /**
     * Type codes hold digits as text, so they compare with strings, not with ints; "6" to "9"
     * continue further down.
     */
    public static final String TYPE_CODE_0 = "0";
    public static final String TYPE_CODE_1 = "1";
    public static final String TYPE_CODE_2 = "2";
    public static final String TYPE_CODE_3 = "3";
    public static final String TYPE_CODE_4 = "4";
    public static final String TYPE_CODE_5 = "5";

    public static final int CODE_1 = 1;

    /**
     * Product identifiers are camel-case words with no spaces.
     */
    public static final String PRODUCT_MJ_DASHCAM = "MJDashCam";
    public static final String PRODUCT_MAI_DASHCAM = "MAIDashCam";
    public static final String PRODUCT_MJ_MIRROR_DASHCAM = "MJMirrorDashCam";
    public static final String PRODUCT_MJ_DASHCAM_1S = "MJDashCam1s";
    public static final String PRODUCT_MAI_HISI_DASHCAM = "MAIHisiDashCam";
    public static final String PRODUCT_MAI_HISI_MIRROR_DASHCAM = "MAIHisiMirrorDashCam";
    public static final String PRODUCT_MAI_HISI_DASHCAM_2 = "MAIHisiDashCam2";
    public static final String PRODUCT_MAI_DASHCAM_1S = "MAIDashCam1s";
    public static final String PRODUCT_MAI_STREAM_MEDIA_DASHCAM = "MAIStreamMediaDashCam";
    //低成本下行的行车记录仪产品
    public static final String PRODUCT_MAI_LOW_COST_DOWN_DASHCAM = "MaiDashCamLowCostDown";

    public static final String TYPE_CODE_6 = "6";
    public static final String TYPE_CODE_7 = "7";
    public static final String TYPE_CODE_8 = "8";
    public static final String TYPE_CODE_9 = "9";
    /**
     * Status values are ints, unlike the string type codes, and 29 is declared after 30, so
     * declaration order carries no ranking.
     */
    public static final int STATUS_CODE_18 = 18;
    public static final int STATUS_CODE_26 = 26;
    public static final int STATUS_CODE_27 = 27;

    public static final int STATUS_CODE_30 = 30;
    public static final int STATUS_CODE_29 = 29;

    /**
     * Request paths begin with a slash and name no host; the device paths share
     * /offlineDeviceApi/V2 while the ROM check uses /versionApi/V2.
     */
    public static final String PATH_CHECK_NEW_ROM = "/versionApi/V2/checkNewRomFromApp";

    public static final String PATH_ADD_UPDATE_DEVICE = "/offlineDeviceApi/V2/addUpdateDevice";

    public static final String PATH_DELETE_DEVICE = "/offlineDeviceApi/V2/deleteDevice";

    public static final String PATH_GET_DEVICE_DETAIL = "/offlineDeviceApi/V2/getDeviceDetail";

    public static final String PATH_BIND_ACCOUNT_CAR = "/offlineDeviceApi/V2/offlineDeviceBindAccountCar";

    public static final String PATH_DEBIND_ACCOUNT_CAR = "/offlineDeviceApi/V2/debindOfflineDeviceAccountCar";

    public static final String PATH_REPORT_DEVICE_STATUS = "/offlineDeviceApi/V2/reportDeviceStatus";

    /**
     * Codes are declared out of numeric order; code stays correct only when it refers to them by
     * name.
     */
    public static final int CODE_6001 = 6001;
    public static final int CODE_8001 = 8001;
    public static final int CODE_13001 = 13001;
    public static final int CODE_6002 = 6002;
    public static final int CODE_16001 = 16001;
    public static final int CODE_18001 = 18001;
    public static final int CODE_26001 = 26001;
    public static final int CODE_27001 = 27001;
    public static final int CODE_30001 = 30001;
    public static final int CODE_29001 = 29001;

    /**
     * Counts and lengths are separate constants even where the values match, such as COUNT_6 and
     * LENGTH_6.
     */
    public static final int COUNT_6 = 6;
    public static final int COUNT_8 = 8;
    public static final int COUNT_13 = 13;

    public static final int LENGTH_6 = 6;
    public static final int LENGTH_16 = 16;

    /**
     * Result codes run consecutively from -1 to -8, so none equals zero or any positive code
     * above.
     */
    public static final int RESULT_CODE_NEG_1 = -1;
    public static final int RESULT_CODE_NEG_2 = -2;
    public static final int RESULT_CODE_NEG_3 = -3;
    public static final int RESULT_CODE_NEG_4 = -4;
    public static final int RESULT_CODE_NEG_5 = -5;
    public static final int RESULT_CODE_NEG_6 = -6;
    public static final int RESULT_CODE_NEG_7 = -7;
    public static final int RESULT_CODE_NEG_8 = -8;

    // 退出Guide
    public static final String ACTION_EXIT_GUIDE = "com.ralledor.cardvr.exit.guide";

    // 返回到MainTab
    public static final String ACTION_BACK_TO_MAIN = "com.ralledor.cardvr.backto.main";

    /**
     * Action values use dotted, package-style names.
     */
    public static final String ACTION_BACK_TO_APP = "com.ralledor.cardvr.backto.app";

    /**
     * EXTRA_FILE and EXTRA_FILE_NAME below both equal "file", so a value stored under either key
     * is read back under the other.
     */
    public static final String ACTION_DELETE_DEVICE_FILE = "action.delete.devcie.file";

    public static final String EXTRA_FILE = "file";

    public static final String ACTION_DOWNLOAD_DEVICE_FILE = "action.download.devcie.file";

    public static final String EXTRA_FILE_NAME = "file";

    /**
     * Action and extra constants are plain strings, so sender and receiver match only on the exact
     * text.
     */
    public static final String ACTION_CAMERA_SNIFFER = "com.maidr.v1.camera.sniffer";

    public static final String EXTRA_DATA = "data";

    public static final String ACTION_DEVICE_LOCK_TIP = "com.mibetro.dashcam.device.lock.tip";

    public static final String ACTION_BROWSER_TIP = "com.mibetro.dashcam.browser.tip";

    /**
     * Database name used as a plain identifier with no file extension.
     */
    public static final String DATABASE_NAME = "DashCam_db";

    /**
     * Fixed tag string with lower-case words joined by hyphens.
     */
    public static final String CARDVR_TAG = "midr-cardvr-v1";
}
