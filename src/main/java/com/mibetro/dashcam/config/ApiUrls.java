/*
 * Builds the HTTP request URLs for a camera that is reached over the phone's Wi-Fi. getHost finds
 * the camera's address and port, and build turns a path plus an optional action, property and
 * value into a URL. The get and set helpers fix the action. Each public method names one property
 * and, for set and some get calls, one value. Every public method returns null when no host is
 * found or the URL cannot be formed, so callers have to check the result before connecting.
 */
package com.mibetro.dashcam.config;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.mibetro.dashcam.util.DashCamUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device URLs of the text family (MJDashCam, MAIDashCam, MJMirrorDashCam, MJDashCam1s,
 * MAIDashCam1s, MaiDashCamLowCostDown). Every command is a GET on REQUEST_PATH with an action, a
 * property and an optional value; replies are "0\nOK\n" followed by "key=value" lines.
 * The camera is the gateway of the Wi-Fi the phone is on; the settings {@link #HOST_SETTING} and
 * {@link #PORT_SETTING} (system properties) point it at another address.
 */
public class ApiUrls {
    /**
     * System property holding the device address (an IP); unset means the Wi-Fi gateway
     * (family A) or {@link com.mibetro.dashcam.command.CameraRequest#getCameraAddress()} (family B).
     */
    public static final String HOST_SETTING = "dashcam.host";
    /**
     * System property holding the device's HTTP port; unset means 80.
     */
    public static final String PORT_SETTING = "dashcam.port";

    /**
     * This is the path for every URL that goes through get, set or statusFlagUrl; the upload URLs
     * use UPLOAD_PATH, and getDownloadUrl uses the file's own path.
     */
    public static final String REQUEST_PATH = "/cgi-bin/Control.cgi";
    public static final String UPLOAD_PATH = "/cgi-bin/FWupload.cgi";

    /**
     * These property names are shared with the query methods below: configValueUrl reads
     * CONFIG_VALUE_KEY, integerValueUrl INTEGER_VALUE_KEY, paramValueUrl PARAM_VALUE_KEY,
     * paramPollingUrl STATUS_VALUE_KEY, successFlagUrl SUCCESS_FLAG_KEY and getValueLookupUrl
     * VALUE_KEY.
     */
    public static final String CONFIG_VALUE_KEY = "Camera.Menu.ParkingWire";
    public static final String INTEGER_VALUE_KEY = "Camera.FW.Segment";
    public static final String PARAM_VALUE_KEY = "Camera.SD.Status";
    public static final String STATUS_VALUE_KEY = "Camera.Pair.Key";
    public static final String SUCCESS_FLAG_KEY = "Camera.FW.Check";
    public static final String VALUE_KEY = "Camera.SD.Format";

    /**
     * "ip" or "ip:port" of the camera, null when the phone has no gateway.
     */
    public static String getHost(Context context) {
        // A non-empty host setting wins; the Wi-Fi lookup only runs when the property is unset or
        // empty.
        String ip = System.getProperty(HOST_SETTING);
        if (TextUtils.isEmpty(ip)) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
            // A missing Wi-Fi service, missing DHCP info or a zero gateway each mean there is no
            // camera address, and the method returns before the port setting is read.
            if (dhcpInfo == null || dhcpInfo.gateway == 0) {
                return null;
            }
            ip = DashCamUtils.ipToString(dhcpInfo.gateway);
        }
        // The port setting applies both to a configured host and to the gateway. Unset, empty or
        // "80" leaves the host bare, while "8080" gives "host:8080".
        String port = System.getProperty(PORT_SETTING);
        return TextUtils.isEmpty(port) || "80".equals(port) ? ip : ip + ":" + port;
    }

    private static URL build(Context context, String path, String action, String property, String value) {
        String host = getHost(context);
        if (host == null) {
            return null;
        }
        // Uri.Builder escapes each query value as needed, so properties and file paths can be
        // passed raw.
        Uri.Builder builder = Uri.parse("http://" + host + path).buildUpon();
        if (action != null) {
            builder.appendQueryParameter("action", action);
        }
        if (property != null) {
            builder.appendQueryParameter("property", property);
        }
        if (value != null) {
            builder.appendQueryParameter("value", value);
        }
        try {
            // A MalformedURLException becomes a null result, the same as a missing host.
            return new URL(builder.build().toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * With no value, only action=get and the property go into the query.
     */
    private static URL get(Context context, String property) {
        return build(context, REQUEST_PATH, "get", property, null);
    }

    /**
     * This is a get that carries an argument, such as the md5 in integerValueUrl and
     * successFlagUrl or the key in paramPollingUrl.
     */
    private static URL get(Context context, String property, String value) {
        return build(context, REQUEST_PATH, "get", property, value);
    }

    /**
     * A null value drops the value parameter rather than sending an empty one.
     */
    private static URL set(Context context, String property, String value) {
        return build(context, REQUEST_PATH, "set", property, value);
    }

    // connection

    public static URL simpleOkUrl(Context context) {
        return get(context, "Camera.Probe");
    }

    public static URL getDeviceStatusUrl(Context context) {
        return get(context, "Camera.Status");
    }

    public static URL sessionUrl(Context context) {
        // sessionUrl and exitSessionUrl differ only in the value they send, "open" or "close".
        return set(context, "Camera.Session", "open");
    }

    public static URL exitSessionUrl(Context context) {
        return set(context, "Camera.Session", "close");
    }

    public static URL heartbeatUrl(Context context) {
        return get(context, "Camera.Heartbeat");
    }

    public static URL getSettingsCheckUrl(Context context) {
        return get(context, "Camera.Menu");
    }

    /**
     * The caller chooses the property, and the URL is a plain get of it.
     */
    public static URL nonEmptyOkUrl(Context context, String property) {
        return get(context, property);
    }

    // pairing

    public static URL statusValueUrl(Context context, String userId) {
        return set(context, "Camera.Pair", userId);
    }

    public static URL retryPollingUrl(Context context, String timeout) {
        return get(context, "Camera.Pair.Confirm", timeout);
    }

    public static URL paramPollingUrl(Context context, String key) {
        return get(context, STATUS_VALUE_KEY, key);
    }

    // state

    public static URL getTimeSyncUrl(Context context) {
        // The phone's local time is read when this is called and sent with "$" between year,
        // month, day, hour, minute and second; Locale.US keeps the digits ASCII. A URL that is
        // built once and reused later carries the old time.
        return set(context, "TimeSettings", new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss", Locale.US).format(new Date()));
    }

    public static URL timestampUrl(Context context) {
        return get(context, "Camera.Timestamp");
    }

    public static URL menuSettingsUrl(Context context) {
        // The ".*" suffix is part of the property text sent to the camera, as it is in
        // recordStatusUrl and fileNumDetailUrl.
        return get(context, "Camera.Menu.*");
    }

    public static URL recordStatusUrl(Context context) {
        return get(context, "Camera.Preview.MJPEG.status.*");
    }

    public static URL rtspQueryUrl(Context context) {
        return get(context, "Camera.Preview.RTSP.av");
    }

    public static URL exactOkUrl(Context context) {
        return set(context, "Camera.Mode", "Video");
    }

    public static URL okBooleanUrl(Context context, String value) {
        return set(context, "ApkGetFirstRunFlag", value);
    }

    public static URL configValueUrl(Context context) {
        return get(context, CONFIG_VALUE_KEY);
    }

    // capture

    public static URL notBusyCheckUrl(Context context) {
        return set(context, "Photo", "Capture");
    }

    public static URL notBusyUrl(Context context) {
        return set(context, "Video", "Share");
    }

    // settings: each sets one key of the menu settings

    public static URL getConfigQueryUrl(Context context, String value) {
        // From here to getVideoUrl, each method sets the one property written in its body to the
        // caller's value, whatever the method's name says; getWifiUrl, for example, sets
        // ApkRecQuality.
        return set(context, "LCDPower", value);
    }

    public static URL getParamSetUrl(Context context, String value) {
        return set(context, "ApkPwrOnWifi", value);
    }

    public static URL getConfigSetUrl(Context context, String value) {
        return set(context, "GSensor", value);
    }

    public static URL getWifiUrl(Context context, String value) {
        return set(context, "ApkRecQuality", value);
    }

    public static URL getFormatUrl(Context context, String value) {
        return set(context, "ApkGetMic", value);
    }

    public static URL getDeleteUrl(Context context, String value) {
        return set(context, "ApkGetVol", value);
    }

    public static URL getPhotoUrl(Context context, String value) {
        return set(context, "ApkGetSpeechSens", value);
    }

    public static URL getParamQueryUrl(Context context, String value) {
        return set(context, "BootMusic", value);
    }

    public static URL getRecordingQueryUrl(Context context, String value) {
        return set(context, "ParkMonitoring", value);
    }

    public static URL getRecordingSetUrl(Context context, String value) {
        return set(context, "P1N", value);
    }

    public static URL getResetUrl(Context context, String value) {
        return set(context, "PowerOffDelay", value);
    }

    public static URL okResponseUrl(Context context, String value) {
        return set(context, "WDR", value);
    }

    public static URL getUpgradeUrl(Context context, String value) {
        return set(context, "LoopingVideo", value);
    }

    public static URL getPlaybackUrl(Context context, String value) {
        return set(context, "ApkLanguage", value);
    }

    public static URL getFileListUrl(Context context, String value) {
        return set(context, "ApkTimeStampEn", value);
    }

    public static URL getVideoUrl(Context context, String value) {
        return set(context, "Timelapse", value);
    }

    public static URL resetUrl(Context context) {
        return set(context, "Camera.Menu", "FactoryReset");
    }

    public static URL wifiPasswordUrl(Context context) {
        return get(context, "Net.WIFI_AP.CryptoKey");
    }

    // SD card

    public static URL getStorageStatusUrl(Context context) {
        // This is a set, not a get: it sends property SD0 with value format, while the two methods
        // after it only read.
        return set(context, "SD0", "format");
    }

    public static URL getValueLookupUrl(Context context) {
        return get(context, VALUE_KEY);
    }

    public static URL paramValueUrl(Context context) {
        return get(context, PARAM_VALUE_KEY);
    }

    // files

    public static URL fileNumUrl(Context context) {
        return get(context, "Camera.DBFileNum");
    }

    public static URL fileNumDetailUrl(Context context) {
        return get(context, "Camera.DBFileNum.*");
    }

    /**
     * Deletes the file at the given camera path (e.g. "/SD/Normal/A.MP4").
     */
    public static URL statusFlagUrl(Context context, String path) {
        // The path goes in as the property, with action del and no value; after escaping,
        // "/SD/Normal/A.MP4" becomes property=%2FSD%2FNormal%2FA.MP4.
        return build(context, REQUEST_PATH, "del", path, null);
    }

    public static URL buildFileUrl(Context context, String path) {
        // This builds the same URL as statusFlagUrl.
        return statusFlagUrl(context, path);
    }

    public static URL getDownloadUrl(Context context, String path) {
        String host = getHost(context);
        try {
            return host == null ? null : new URL("http://" + host + path);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    // firmware

    public static URL getUploadUrl(Context context) {
        // All query parts are null, so the result is the bare upload path on the camera's host.
        return build(context, UPLOAD_PATH, null, null, null);
    }

    public static URL uploadUrl(Context context) {
        return getUploadUrl(context);
    }

    /**
     * The checksum travels as the value of a get, here on INTEGER_VALUE_KEY and in successFlagUrl
     * on SUCCESS_FLAG_KEY.
     */
    public static URL integerValueUrl(Context context, String md5) {
        return get(context, INTEGER_VALUE_KEY, md5);
    }

    public static URL successFlagUrl(Context context, String md5) {
        return get(context, SUCCESS_FLAG_KEY, md5);
    }

    public static URL okCheckUrl(Context context) {
        // The upgrade is started by a fixed set with no argument; shutdownUrl below sends Reboot
        // to Camera.System in the same way.
        return set(context, "FWUpgrade", "Start");
    }

    public static URL shutdownUrl(Context context) {
        return set(context, "Camera.System", "Reboot");
    }
}
