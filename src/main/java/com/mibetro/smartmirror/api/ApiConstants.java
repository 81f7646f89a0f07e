/*
 * Holds the shared constants of the plugin: server paths that the service classes append to a
 * configured host, a database name, app identifiers, action and extra key strings, media mode and
 * event labels, and paired type and code integers. getLocalServerUrl is the only member that runs
 * code. The class extends AppConfig, so callers reach these values beside whatever it inherits.
 */
package com.mibetro.smartmirror.api;

import com.mibetro.midrive.base.config.AppConfig;

public class ApiConstants extends AppConfig {

    //车联网
    public static final String UPDATE_GENERAL_POSITION_PATH = "/accountApi/updateUserGeneralposition";    //修改用户设定位置
    public static final String GENERAL_AND_COLLECTION_POSITION_PATH = "/accountApi/getUserGeneralAndCollectionPosition"; //获取用户设定位置和收藏位置
    public static final String ADD_COLLECTION_POSITION_PATH = "/accountApi/addAccountCollectionPosition";   //添加收藏位置
    public static final String DELETE_COLLECTION_POSITION_PATH = "/accountApi/deleteUserCollectionPostion";   //删除用户收藏位置
    public static final String VERSION_PATH = "/update/version";


    /**
     * The video, photo and payment paths follow the same rule and hold no host, so a base URL must
     * be joined in front before any request.
     */
    public static final String UPDATE_VIDEO_LIST_NUMBER_PATH = "/update/videoListNumber";
    public static final String VIDEO_LIST_PATH = "/v1/cardvr/videolist";
    public static final String KEY_POINT_VIDEO_LIST_PATH = "/v1/cardvr/keypoitvideolist";
    public static final String PROTECT_VIDEO_LIST_PATH = "/v1/cardvr/protectvideolist";
    public static final String BACK_VIDEO_LIST_PATH = "/v1/cardvr/backvideolist";
    public static final String MONITOR_VIDEO_LIST_PATH = "/v1/cardvr/monitorvideolist";
    public static final String PHOTO_LIST_PATH = "/v1/cardvr/photolist";
    public static final String VIDEOS_PATH = "/v1/cardvr/videos";
    public static final String CHECK_NEW_ROM_PATH = "/versionApi/V2/checkNewRomFromApp";
    public static final String ALIPAY_ORDER_PATH = "/aplipayApi/v2/orderAlipay";
    public static final String WXPAY_ORDER_PATH = "/wxpayApi/v2/orderWxpay";

    /**
     * Name of the local database; changing it makes code that opens the database by this constant
     * use a different one.
     */
    public static final String DB_NAME = "midrive_db";  //数据库名称
    public static final String PREFIX_70MAI = "70mai-";
    /**
     * The seven MAIOS_PREFIX constants all hold the same string, so comparing a value against any
     * one of them gives the same result.
     */
    public static final String MAIOS_PREFIX_1 = "MAIOS-";
    public static final String MAIOS_PREFIX_2 = "MAIOS-";
    public static final String MAIOS_PREFIX_3 = "MAIOS-";
    public static final String MAIOS_PREFIX_4 = "MAIOS-";
    public static final String MAIOS_PREFIX_5 = "MAIOS-";
    public static final String MAIOS_PREFIX_6 = "MAIOS-";
    public static final String MAIOS_PREFIX_7 = "MAIOS-";

    public static final String SERVICE_HOTLINE = "4000000000";

    public static final String MODE_NORMAL = "Normal";            //正常
    public static final String MODE_BACK_NORMAL = "BackNormal";   //后视正常
    public static final String EVENT_TYPE_EVENT = "Event";        //事件
    public static final String EVENT_TYPE_CRASH = "Crash";        //碰撞

    /**
     * Fixed fallback address; code that wants the value a system property can change should call
     * getLocalServerUrl rather than read this field.
     */
    public static final String LOCAL_SERVER_URL = "http://192.168.43.1:8081";

    /**
     * The mirror's address: the system property "smartmirror.server" when set, else
     * LOCAL_SERVER_URL.
     */
    public static String getLocalServerUrl() {
        // The property is read on every call and not cached, so a System.setProperty made later
        // takes effect at the next call.
        return System.getProperty("smartmirror.server", LOCAL_SERVER_URL);
    }

    public static final String APP_ID_70MAI_5 = "70mai5SmartMirror";

    public static final String APP_ID_70MAI_6 = "70mai6SmartMirror";

    /**
     * The action and its extra key are plain strings, so the code that sends the trip id and the
     * code that reads it must both use these same constants to match.
     */
    public static final String ACTION_DELETE_TRIP = "action.delete.devcie.trip";    //删除行程轨迹
    public static final String EXTRA_TRIP_ID = "tripid";
    public static final String ACTION_EXIT_WIFI_GUIDE = "com.mibetro.smartmirror.exit.wifi.guide";

    public static final String ACTION_BACK_TO_GALLERY_MAIN = "com.mibetro.smartmirror.backto.gallery.main";
    public static final String ACTION_EXIT_GALLERY = "com.mibetro.smartmirror.exit.gallery";
    public static final String ACTION_FORD_VEHICLE_HEALTH = "com.mibetro.smartmirror.ford.vehicle.health";

    public static final String PARK_MONITOR_TYPE = "ParkMonitor";
    public static final String PICTURE_TYPE = "Picture";
    /**
     * Both media type constants hold 0, so a zero type value alone does not tell video from photo.
     */
    public static final int VIDEO_TYPE_ZERO = 0;
    public static final int PHOTO_TYPE_ZERO = 0;

    /**
     * Each code follows the type that forms its leading digits, e.g. 14 precedes 14001.
     * TYPE_SEVEN_ALT, TYPE_FOURTEEN_ALT and TYPE_FOURTEEN_THIRD repeat 7 and 14, so a type value
     * alone does not pick one code: 14 sits beside 14001, 14002 and 14004.
     */
    public static final int TYPE_ONE = 1;
    public static final int CODE_1001 = 1001;

    public static final int TYPE_SEVEN = 7;
    public static final int CODE_7001 = 7001;

    public static final int TYPE_SEVEN_ALT = 7;
    public static final int CODE_7002 = 7002;

    public static final int TYPE_FOURTEEN = 14;
    public static final int CODE_14001 = 14001;

    public static final int TYPE_FIFTEEN = 15;
    public static final int CODE_15001 = 15001;

    public static final int TYPE_FOURTEEN_ALT = 14;
    public static final int CODE_14002 = 14002;

    public static final int TYPE_TWENTY_ONE = 21;
    public static final int CODE_21001 = 21001;

    public static final int TYPE_FOURTEEN_THIRD = 14;
    public static final int CODE_14004 = 14004;

    /**
     * The APP_ID values are distinct plain strings, so a comparison against one of them matches
     * only that exact identifier.
     */
    public static final String APP_ID_MJ = "MJSmartMirror";

    public static final String APP_ID_70MAI = "70maiSmartMirror";

    public static final String APP_ID_FORD = "FordSmartMirror";

    public static final String APP_ID_70MAI_2 = "70mai2SmartMirror";

    public static final String APP_ID_70MAI_3 = "70mai3SmartMirror";

    public static final String APP_ID_70MAI_4 = "70mai4SmartMirror";


    /*车联网new api*/
    public static final String BIND_CAR_DEVICE_PATH = "/accountApi/bindCarDevice";    //车联设备绑定
    /**
     * Several of these paths carry a V2 segment. They are kept as full relative strings, so moving
     * an endpoint means editing its whole path here.
     */
    public static final String DEBIND_CAR_DEVICE_PATH = "/accountApi/V2/debindCarDevice";    //车联设备解绑
    public static final String BIND_DEVICE_DETAIL_PATH = "/accountApi/V2/getBindDeviceDetail";    //获取绑定设备详情
    public static final String LAST_TRIP_PATH = "/accountApi/V2/getLastTripForHomepage";    //获取最近行程
    public static final String DEVICE_TRIP_BRIEF_LIST_PATH = "/accountApi/V2/getDeviceTripBirefList";    //获取行程列表
    public static final String LOGICALLY_DELETED_PATH = "/accountApi/logicallyDeleted";    //轨迹删除
    /**
     * The SIM paths share the /mobiledataApi prefix. SimHomestreamSearchService and
     * UnicomSimSearchService append two of them to the configured host.
     */
    public static final String SIM_SCAN_REQUEST_URL_PATH = "/mobiledataApi/getSimScanRequestUrlV2";
    public static final String SIM_SCAN_TRAFFIC_PATH = "/mobiledataApi/simScanTraffic";
    public static final String SIM_CLICK_TRAFFIC_PATH = "/mobiledataApi/simClickTrafficV2";
    public static final String SIM_HOMESTREAM_SEARCH_PATH = "/mobiledataApi/simHomestreamSearch"; //流量使用情况
    public static final String UNICOM_SIM_SEARCH_PATH = "/mobiledataApi/V2/unicomSimSearch"; //联通流量查询
    public static final String DEBIND_CAR_ACCOUNT_PATH = "/carserviceApi/V2/debindDeviceAccountCar";
    public static final String BIND_ACCOUNT_CAR_PATH = "/carserviceApi/V2/deviceBindAccountCar";
    public static final String SET_USER_NAVIGATION_PATH = "/navigationApi/setUsernavigation";
    public static final String GENERATE_SESSION_ID_PATH = "/navigationApi/generateSessionID"; //生成sessionId
    public static final String NAVIGATION_WECHAT_TAKEMEN_LIST_PATH = "/navigationApi/getNavigationserviceWechattakemenList";
    public static final String DELETE_WECHAT_TAKEMEN_PATH = "/navigationApi/deleteWechattakemenByIdList";
    public static final String SET_WECHAT_TAKEMEN_READ_SIGN_PATH = "/navigationApi/setWechattakemenReadSign";
    public static final String CAR_POSITION_DES_PATH = "/carpositionApi/V2/getCarpostionDes"; //获取车辆位置描述
    public static final String CAR_POSITION_PIC_PATH = "/carpositionApi/V2/getCarpostionPic"; //获取车辆位置图片

    /**
     * Sits under the same /update prefix as VERSION_PATH and UPDATE_VIDEO_LIST_NUMBER_PATH.
     */
    public static final String UPDATE_FILE_PATH = "/update/file";
}
