/*
 * Holds the string constants the app shares: the database and log folder names, a broadcast
 * action, five small integer codes, relative server paths grouped by the service segment after the
 * first slash, and preference keys. Because it extends AppConfig, AppConfig's static members can
 * also be reached through this class name. MiDrive reads the debug-mode and last-version keys when
 * it decides which caches to clear.
 */
package com.mibetro.midrive.app.api;

import com.mibetro.midrive.base.config.AppConfig;

public class ApiPaths extends AppConfig {
    
    /**
     * Name string for the app database.
     */
    public final static String DATABASE_NAME = "mibetro_db";

    /**
     * Cache subfolder holding the app's log files ("*midrive.log*"), which feedback can upload.
     */
    public final static String LOG_DIR = "log";

    /**
     * Intent action string, and senders and receivers must use this exact value for it to match.
     */
    public final static String ACTION_DELETE_DEVICE = "com.mibetro.midrive.app.delete.device";

    public final static int CODE_9 = 9;
    public final static int CODE_1 = 1;
    public final static int CODE_2 = 2;
    public final static int CODE_3 = 3;
    public final static int CODE_4 = 4;

    /**
     * Unversioned account-service path, like the update path below it, while most later account
     * paths carry a V2 or V3 segment.
     */
    public static final String PATH_GET_ALL_USER_INFO = "/accountApi/getAllUserInfo";

    public static final String PATH_UPDATE_USER_INFO = "/accountApi/updateUserInfo";

    /**
     * 获取账号提醒消息
     */
    public static final String PATH_GET_ACCOUNT_NOTIFY = "/accountApi/getAccountNotify";

    /**
     * 获取账号未读提醒消息
     */
    public static final String PATH_GET_UNREAD_ACCOUNT_NOTIFY = "/accountApi/getUnreadAccountNotify";

    /**
     * 获取协议版本号
     */
    public static final String PATH_GET_USER_AGREEMENT_VERSION = "/accountApi/V2/getUserAgreementVersion";

    /**
     * 更新协议版本号
     */
    public static final String PATH_UPDATE_USER_AGREEMENT_VERSION = "/accountApi/V2/updateUserAgreementVersion";

    /**
     * 更新消息状态
     */
    public static final String PATH_UPDATE_NOTIFY_STATUS = "/accountApi/updateNotifyStatus";

    /**
     * 获取账号下所有设备列表
     */
    public static final String PATH_GET_ALL_DEVICE_FOR_USER = "/accountApi/V2/getAllDeviceForUser";

    /**
     * 获取账号下未绑定车辆设备列表
     */
    public static final String PATH_GET_ALL_DEVICE_NOT_BIND_CAR_FOR_USER = "/accountApi/V2/getAllDeviceNotBindCarForUser";

    /**
     * 生成首页流
     */
    public static final String PATH_GENERATE_HOMEPAGE_STREAM = "/homepageApi/generateHomepageStream";

    /**
     * 加载首页流
     */
    public static final String PATH_LOAD_HOMEPAGE_STREAMS = "/homepageApi/loadHomepageStreams";

    /**
     * 获取账号提醒流消息
     */
    public static final String PATH_GET_ACCOUNT_NOTIFY_STREAM = "/accountApi/V2/getAccountNotifyStream";

    /**
     * 获取AccessToken
     */
    public static final String PATH_GET_ACCESS_TOKEN = "/accountApi/V3/getAccessToken";

    /**
     * 获取远程监控视频列表
     */
    public static final String PATH_GET_DEVICE_MONITOR_VIDEO_LIST = "/accountApi/V3/getDeviceMonitorVideoList";

    /**
     * 根据录像ID 获取视频的录像
     */
    public static final String PATH_GET_DEVICE_MONITOR_VIDEO_BY_VIDEO_ID = "/accountApi/V3/getDeviceMonitorVideoByVideoId";

    /**
     * 根据录像ID 删除视频的录像
     */
    public static final String PATH_DELETE_DEVICE_MONITOR_VIDEO_BY_VIDEO_ID = "/accountApi/V3/deleteDeviceMonitorVideoByVideoId";


    /**
     * 获取账号下设备列表
     */
    public static final String PATH_GET_ACCOUNT_DEVICE_LIST_V2 = "/carserviceApi/V2/getAccountDeviceListV2";

    /**
     * 获取账号下车辆列表
     */
    public static final String PATH_GET_ACCOUNT_CAR_LIST_V2 = "/carserviceApi/V2/getAccountCarListV2";

    /**
     * 删除账号车辆
     */
    public static final String PATH_DELETE_ACCOUNT_CAR_BY_ACCOUNT_CAR_ID = "/carserviceApi/V2/deleteAccountCarByAccountCarId";

    /**
     * 根据ID获取账号车辆
     */
    public static final String PATH_GET_ACCOUNT_CAR_BY_ID = "/carserviceApi/getAccountCarByID";

    /**
     * 获取所有汽车品牌
     */
    public static final String PATH_GET_ALL_VEHICLE_BRAND = "/carserviceApi/getAllVehicleBrand";

    /**
     * 根据品牌ID获取车辆
     */
    public static final String PATH_GET_VEHICLE_BY_BRAND_ID = "/carserviceApi/getVehicleByBrandId";

    /**
     * 根据车辆ID，获取汽车排量
     */
    public static final String PATH_GET_VEHICLE_PAILIANG_BY_VEHICLE_ID = "/carserviceApi/getVehiclePailiangByVehicleId";

    /**
     * 根据车辆排量，获取车辆年款
     */
    public static final String PATH_GET_VEHICLE_YEAR_BY_PAILIANG = "/carserviceApi/getVehicleYearByPaiLiang";

    /**
     * 添加车辆
     */
    public static final String PATH_ADD_ACCOUNT_CAR = "/carserviceApi/V3/addAccountCar";

    /**
     * 更新车辆
     */
    public static final String PATH_UPDATE_ACCOUNT_CAR = "/carserviceApi/V2/updateAccountCar";



    /**
     * Preference key for the mode of the last run. MiDrive.onCreate reads it with a default of -1
     * and writes 1 in test mode and 0 otherwise.
     */
    public static final String PREF_IS_USER_DEBUG = "saved.isUserDebug";

    /**
     * 关闭账号
     */
    public static final String PATH_CLOSE_ACCOUNT = "/userDataSecurityApi/closeAccount";

    /**
     * 撤销关闭账号
     */
    public static final String PATH_CLOSE_ACCOUNT_CANCEL = "/userDataSecurityApi/closeAccountCancel";

    /**
     * 绑定第三方账户
     */
    public static final String PATH_ADD_3RD_PARTY_AUTH = "/Account3rdPartyAuthApi/add3rdPartyAuth";

    /**
     * 获取第三方账户绑定列表
     */
    public static final String PATH_GET_3RD_PARTY_AUTH_LIST = "/Account3rdPartyAuthApi/get3rdPartyAuthList";

    /**
     * 删除第三方账户绑定
     */
    public static final String PATH_DELETE_3RD_PARTY_AUTH = "/Account3rdPartyAuthApi/delete3rdPartyAuth";

    /**
     * Two car-service V2 paths that end in the account car id lookup, the second being the slot
     * variant of the first.
     */
    public static final String PATH_GET_DEVICE_BY_ACCOUNT_CAR_ID = "/carserviceApi/V2/getDeviceByAccountCarId";

    public static final String PATH_GET_SLOT_DEVICE_BY_ACCOUNT_CAR_ID = "/carserviceApi/V2/getSlotDeviceByAccountCarId";

    /**
     * The same final segment exists under two services, the unversioned advert service and account
     * V2, and which one gets called is up to the callers.
     */
    public static final String PATH_GET_VALID_ADVERT_HOME_HERO = "/advertApi/getValidAdvertHomeHero";

    public static final String PATH_GET_VALID_ADVERT_HOME_HERO_V2 = "/accountApi/V2/getValidAdvertHomeHero";

    /**
     * Version-service V2 path, the only path under that service in this class.
     */
    public static final String PATH_CHECK_NEW_ROM_FROM_APP = "/versionApi/V2/checkNewRomFromApp";

    /**
     * Resource-service upload path. Each pair below splits an upload into a presigned-URL request
     * followed by an uploaded notice, one pair per storage backend named in the path.
     */
    public static final String PATH_UPLOAD_FILE = "/resourceApi/uploadFile";

    /**
     * Presigned-URL request and uploaded notice for the first backend, with both pairs hosted by
     * account V3.
     */
    public static final String PATH_S3_GET_UPLOAD_PRESIGNED_URL = "/accountApi/V3/s3GetUploadPresignedUrl";

    public static final String PATH_S3_OBJECT_UPLOADED = "/accountApi/V3/s3ObjectUploaded";

    /**
     * The same two steps for the second backend.
     */
    public static final String PATH_FDS_GET_UPLOAD_PRESIGNED_URL = "/accountApi/V3/fdsGetUploadPresignedUrl";

    public static final String PATH_FDS_OBJECT_UPLOADED = "/accountApi/V3/fdsObjectUploaded";

    /**
     * Three advertisement-service paths, the last of which adds a "byclient" suffix to the first.
     */
    public static final String PATH_GO_ADVERTISEMENT_PAGE = "/advertisementApi/goAdvertisementPage";

    public static final String PATH_LOAD_ADVERTISEMENT = "/advertisementApi/loadAdvertisement";

    public static final String PATH_GO_ADVERTISEMENT_PAGE_BY_CLIENT = "/advertisementApi/goAdvertisementPageByclient";

    /**
     * Upload-token path under a V2 segment of its own service.
     */
    public final static String PATH_GET_UPLOAD_TOKEN = "/qiniuApi/V2/getUploadToken";

    /**
     * Unversioned feed-service paths: create, list the user's own feeds, public video, picture and
     * profile lookups, reply listing, delete, reply and a played notice.
     */
    public final static String PATH_CREATE_FEED = "/UserFeedApi/createFeed";

    public final static String PATH_GET_FEED_FOR_USER_CREATED = "/UserFeedApi/getFeedForUserCreated";

    public final static String PATH_GET_USER_VIDEO_PUBLIC = "/UserFeedApi/getUserVideoPublic";

    public final static String PATH_GET_USER_PIC_LIST_PUBLIC = "/UserFeedApi/getUserPicListPublic";

    public final static String PATH_GET_USER_INFO_PUBLIC = "/UserFeedApi/getUserInfoPublic";

    public final static String PATH_GET_REPLY_FOR_FEED = "/UserFeedApi/getReplyForFeed";

    public final static String PATH_DELETE_FEED = "/UserFeedApi/deleteFeed";

    public final static String PATH_REPLY_FEED = "/UserFeedApi/replyFeed";

    public final static String PATH_VIDEO_PLAYED = "/UserFeedApi/videoPlayed";



    /**
     * 个人信息下载
     */
    public final static String PATH_ACCOUNT_DATA_DOWNLOAD = "/userDataSecurityApi/accountDataDownload";
    /**
     * Two more data-security paths beside the data download above, one to refresh its URL and one
     * to create the download.
     */
    public final static String PATH_REFRESH_DOWNLOAD_URL = "/userDataSecurityApi/refreshDownloadUrl";
    public final static String PATH_CREATE_ACCOUNT_DATA_DOWNLOAD = "/userDataSecurityApi/createAccountDataDownload";

    /**
     * Preference key for the last run's version name, which onCreate compares with the current
     * name and then overwrites.
     */
    public final static String PREF_LAST_APP_VERSION = "saved.last.app.version";
    /**
     * The remaining preference keys, whose stored strings must stay unchanged, or values saved
     * under the old key are no longer found.
     */
    public final static String PREF_OTA_INFO = "saved.ota.info";
    public final static String PREF_LAST_WEATHER = "saved.last.weather";
    public final static String PREF_UNFINISH_FEED = "saved.unfinish.feed";
    public final static String PREF_WELCOME_FINISHED = "saved.welcome.finsh";
    public final static String PREF_MYZONE_GUIDE = "saved.myzone.guide";
    public final static String PREF_MAIN_ZONE_GUIDE = "saved.main.zone.guide";

    /**
     * 获取配置文件下载地址
     */
    public static final String PATH_GET_CONF_FILE_URL = "/accountApi/V2/getConfFileUrl";

    /**
     * 获取短信验证码
     */
    public static final String PATH_USER_GET_VERIFY_CODE = "/accountApi/V2/userGetVerifyCode";

    /**
     * V2 login by code and V3 logout. The next two V2 paths and the unversioned id update serve a
     * partner account sign-in.
     */
    public static final String PATH_USER_LOGIN = "/accountApi/V2/userLogin";

    public static final String PATH_USER_LOG_OUT = "/accountApi/V3/userLogOut";

    public static final String PATH_XIAOMI_USER_LOGIN = "/accountApi/V2/xiaomiUserLogin";

    public static final String PATH_XIAOMI_USER_LOGIN_WITHOUT_MOBILE = "/accountApi/V2/xiaomiUserLoginWithoutMobile";

    public static final String PATH_UPDATE_XIAOMI_ID = "/accountApi/updateXiaomiId";

    /**
     * Feedback upload and device token update, both under account V2.
     */
    public static final String PATH_ADD_ACCOUNT_FEEDBACK = "/accountApi/V2/addAccountFeedBack";

    public static final String PATH_UPDATE_DEVICE_TOKEN = "/accountApi/V2/updateDeviceToken";

    /**
     * Sign-in through an external channel, under a channel segment in place of a version.
     */
    public static final String PATH_FACEBOOK_LOGIN = "/accountApi/channel/facebookLogin";


    /**
     * Account V3 password flow: send code, register, change password, and log in with a password.
     */
    public static final String PATH_SEND_USER_VERIFY_CODE = "/accountApi/V3/sendUserVerifyCode";

    public static final String PATH_USER_REGIST = "/accountApi/V3/userRegist";

    public static final String PATH_CHANGE_PWD = "/accountApi/V3/changePwd";

    public static final String PATH_USER_LOGIN_PWD = "/accountApi/V3/userLoginPwd";

    /**
     * Base-service V2 paths, namely the getTs path and two forms of the weather forecast.
     */
    public final static String PATH_GET_TS = "/baseServiceApi/V2/getTs";

    public final static String PATH_GET_WEATHER_FORECAST = "/baseServiceApi/V2/getWeatherForecast";

    public final static String PATH_GET_WEATHER_FORECAST_INT = "/baseServiceApi/V2/getWeatherForecastInt";

    /**
     * Offline-device V2 path, the last constant in the class.
     */
    public static final String PATH_REPORT_DEVICE_LIST = "/offlineDeviceApi/V2/reportDeviceList";

}
