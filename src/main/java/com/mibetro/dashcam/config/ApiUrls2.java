/*
 * Builds command and file URLs, as strings, for cameras that take one CGI script per command. base
 * picks the host and port, and commandAt joins the base, the CGI directory, the command name and
 * the query pairs of names and values. command fixes the address to CameraRequest's current one.
 * Most public methods are a single command call or a setParamUrl call with a fixed parameter name.
 * The file helpers turn a HisiFileNode's path, name, type and time into download URLs, thumbnail
 * URLs and display strings. Unlike in ApiUrls, there is no gateway lookup here.
 */
package com.mibetro.dashcam.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.mibetro.dashcam.command.CameraRequest;
import com.mibetro.dashcam.model.hisi.HisiFileNode;

/**
 * Device URLs of the Hisi family (MAIHisiDashCam, MAIHisiMirrorDashCam, MAIHisiDashCam2,
 * MAIStreamMediaDashCam): GETs on "/cgi-bin/hisnet/&lt;command&gt;.cgi" answered with
 * {"ResultCode", "Result"}. The camera is at {@link CameraRequest#getCameraAddress()} unless the
 * settings {@link ApiUrls#HOST_SETTING} and {@link ApiUrls#PORT_SETTING} name another address.
 */
public class ApiUrls2 {
    /**
     * This is the directory of every command script: a command named n becomes CGI + n + ".cgi".
     */
    private static final String CGI = "/cgi-bin/hisnet/";

    /**
     * The camera's IP, with no port (the live stream is on port 554 of it).
     */
    public static String getHost() {
        // This uses the current camera address unless the host setting is set; the port setting is
        // not added here.
        return getHost(CameraRequest.getCameraAddress());
    }

    private static String getHost(String address) {
        // A non-empty host setting replaces any address passed in, including the one given to
        // commandAt.
        String host = System.getProperty(ApiUrls.HOST_SETTING);
        return TextUtils.isEmpty(host) ? address : host;
    }

    private static String base(String address) {
        String port = System.getProperty(ApiUrls.PORT_SETTING);
        return "http://" + getHost(address) + (TextUtils.isEmpty(port) || "80".equals(port) ? "" : ":" + port);
    }

    private static String commandAt(String address, String name, String... params) {
        Uri.Builder builder = Uri.parse(base(address) + CGI + name + ".cgi").buildUpon();
        for (int i = 0; i + 1 < params.length; i += 2) {
            // appendQueryParameter escapes each name and value, so paths and free text can be
            // passed raw.
            builder.appendQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        return builder.build().toString();
    }

    /**
     * Only cameraAddressUrl calls commandAt with an address of its own; every other command goes
     * through here.
     */
    private static String command(String name, String... params) {
        return commandAt(CameraRequest.getCameraAddress(), name, params);
    }

    /**
     * Sets one item of the menu ({@link com.mibetro.dashcam.model.hisi.HisiMenu} names).
     */
    public static String setParamUrl(Context context, String param, String value) {
        // Every single-setting method below ends up here. wifiBootUrl(context, "1") gives
        // .../setparam.cgi?param=wifibootenable&value=1, and a null value becomes an empty value=.
        return command("setparam", "param", param, "value", value);
    }

    // session and pairing

    public static String cameraAddressUrl(Context context, boolean on, String address) {
        // The keepalive goes to the address the caller gives, not the stored one, so it can reach
        // a camera other than CameraRequest's current address.
        return commandAt(address, "keepalive", "state", on ? "on" : "off");
    }

    public static String cameraUrl(Context context, boolean on) {
        return command("preview", "state", on ? "on" : "off");
    }

    public static String queryStatusUrl(Context context, boolean full) {
        // The full flag becomes "1" or "0" in the query.
        return command("getstatus", "full", full ? "1" : "0");
    }

    public static String bindUrl(Context context, String userId) {
        return command("bind", "userid", userId);
    }

    public static String retryingUrl(Context context, String timestamp) {
        // The bind state is polled with the caller's timestamp as the only parameter.
        return command("bindstatus", "timestamp", timestamp);
    }

    // state

    public static String deviceAttrUrl(Context context) {
        return command("getdeviceattr");
    }

    public static String menuUrl(Context context) {
        return command("getmenu");
    }

    public static String sdStateUrl(Context context) {
        return command("getsdstate");
    }

    /**
     * wifiStatusUrl and wifiInfoUrl build the same getwifi URL.
     */
    public static String wifiStatusUrl(Context context) {
        return command("getwifi");
    }

    public static String wifiInfoUrl(Context context) {
        return command("getwifi");
    }

    public static String adasAttrUrl(Context context) {
        return command("getadas");
    }

    public static String edogAttrUrl(Context context) {
        return command("getedog");
    }

    public static String parkingMonitorUrl(Context context) {
        return command("getparking");
    }

    public static String parkingWireUrl(Context context) {
        return command("getparkingwire");
    }

    public static String backSensorUrl(Context context) {
        return command("getbacksensor");
    }

    public static String gpsAttachUrl(Context context) {
        return command("getgps");
    }

    public static String resolutionUrl(Context context) {
        return command("getresolution");
    }

    // actions

    public static String prepareUrl(Context context) {
        return command("prepare");
    }

    public static String recordUrl(Context context) {
        return command("record");
    }

    /**
     * Takes a photo.
     */
    public static String snapshotUrl(Context context) {
        return command("snapshot");
    }

    /**
     * Formats the SD card.
     */
    public static String formatSdUrl(Context context) {
        return command("sdformat");
    }

    /**
     * Restores the factory settings.
     */
    public static String resetUrl(Context context) {
        return command("reset");
    }

    /**
     * Wi-Fi on at start-up ("1") or not ("0").
     */
    public static String wifiBootUrl(Context context, String value) {
        return setParamUrl(context, "wifibootenable", value);
    }

    public static String enableWifiUrl(Context context, boolean on) {
        return setParamUrl(context, "enablewifi", on ? "1" : "0");
    }

    public static String enableUrl(Context context, String param) {
        // enableUrl and disableUrl set any named parameter to "1" or "0".
        return setParamUrl(context, param, "1");
    }

    public static String disableUrl(Context context, String param) {
        return setParamUrl(context, param, "0");
    }

    public static String setVideoUrl(Context context, String encode, String resolution) {
        // Both values go into one setvideo command, in the order videoencode, then resolution.
        return command("setvideo", "videoencode", encode, "resolution", resolution);
    }

    // single settings

    public static String bitrateUrl(Context context, String value) {
        // Each method in this group is setParamUrl with the parameter name written in its body;
        // the value is passed on untouched.
        return setParamUrl(context, "bitrate", value);
    }

    public static String sensitivityUrl(Context context, String value) {
        return setParamUrl(context, "collision_level", value);
    }

    public static String trackUrl(Context context, String value) {
        return setParamUrl(context, "track", value);
    }

    public static String audioInMuteUrl(Context context, String value) {
        return setParamUrl(context, "audioin_mute", value);
    }

    public static String bootSoundUrl(Context context, String value) {
        return setParamUrl(context, "bootmusic", value);
    }

    public static String autoOffUrl(Context context, String value) {
        return setParamUrl(context, "screenautosleep_time", value);
    }

    public static String sysUrl(Context context, String value) {
        return setParamUrl(context, "sys", value);
    }

    public static String brightnessUrl(Context context, String value) {
        return setParamUrl(context, "lcdbrightness", value);
    }

    public static String pskUrl(Context context, String value) {
        return setParamUrl(context, "wifikey", value);
    }

    /**
     * The guide's language step sends the voice language through it.
     */
    public static String languageUrl(Context context, String value) {
        return setParamUrl(context, "language_default", value);
    }

    public static String optionIUrl(Context context, String value) {
        return setParamUrl(context, "optionI", value);
    }

    public static String optionKUrl(Context context, String value) {
        return setParamUrl(context, "optionK", value);
    }

    /**
     * Power-off delay after the ignition ("20MIN", "0").
     */
    public static String powerOffDelayUrl(Context context, String value) {
        return setParamUrl(context, "poweroff_delay", value);
    }

    public static String optionMUrl(Context context, String value) {
        return setParamUrl(context, "optionM", value);
    }

    /**
     * Parking monitoring on ("1") or off ("0").
     */
    public static String parkingUrl(Context context, String value) {
        return setParamUrl(context, "Parking_on", value);
    }

    public static String optionOUrl(Context context, String value) {
        return setParamUrl(context, "optionO", value);
    }

    public static String optionXUrl(Context context, String value) {
        return setParamUrl(context, "optionX", value);
    }

    public static String timestampUrl(Context context, String value) {
        return setParamUrl(context, "systime", value);
    }

    public static String volumeUrl(Context context, String value) {
        return setParamUrl(context, "volume", value);
    }

    public static String dayTimeUrl(Context context, String value) {
        return setParamUrl(context, "daytime", value);
    }

    public static String resolutionUrl(Context context, String value) {
        // This overloads the no-argument resolutionUrl: this one sets resolution through setparam,
        // while the other reads it through getresolution.
        return setParamUrl(context, "resolution", value);
    }

    public static String fpsUrl(Context context, String value) {
        return setParamUrl(context, "fps", value);
    }

    public static String timeUpperUrl(Context context, String value) {
        return setParamUrl(context, "timeupper", value);
    }

    public static String dystaUrl(Context context, String value) {
        return setParamUrl(context, "dysta", value);
    }

    // files

    public static String fileCountUrl(Context context) {
        // Without a type, the count command has no query; fileQueryUrl adds the type.
        return command("getfilecount");
    }

    public static String fileQueryUrl(Context context, String type) {
        return command("getfilecount", "type", type);
    }

    /**
     * Files of one type code, 1-based, both ends included.
     */
    public static String fileBrowserUrl(Context context, String type, int start, int end) {
        // start and end are sent as decimal text; a range of 1 to 20 asks for the first twenty
        // files of that type.
        return command("getfilelist", "type", type, "start", String.valueOf(start), "end", String.valueOf(end));
    }

    /**
     * Deletes one file.
     */
    public static String pairUrl(Context context, String path, String name) {
        // This builds the same URL as fileDeleteUrl.
        return fileDeleteUrl(context, path, name);
    }

    public static String fileDeleteUrl(Context context, String path, String name) {
        return command("deletefile", "path", path, "name", name);
    }

    public static String getInfoUrl(Context context, String param) {
        // The fileaction methods differ only in the action value; param is passed through as a
        // single query value.
        return command("fileaction", "action", "info", "param", param);
    }

    public static String getDeleteUrl(Context context, String param) {
        return command("fileaction", "action", "delete", "param", param);
    }

    public static String getRenameUrl(Context context, String param) {
        return command("fileaction", "action", "rename", "param", param);
    }

    public static String getMoveUrl(Context context, String param) {
        return command("fileaction", "action", "move", "param", param);
    }

    public static String getCopyUrl(Context context, String param) {
        return command("fileaction", "action", "copy", "param", param);
    }

    public static String getFileUrl(HisiFileNode node) {
        return base(CameraRequest.getCameraAddress()) + node.getPath() + node.getName();
    }

    public static String getPlatformFileUrl(String platform, HisiFileNode node) {
        // This method and the two after it return exactly the string from getFileUrl.
        return getFileUrl(node);
    }

    public static String videoDownloadUrl(HisiFileNode node) {
        return getFileUrl(node);
    }

    public static String photoDownloadUrl(HisiFileNode node) {
        return getFileUrl(node);
    }

    public static String photoThumbUrl(HisiFileNode node) {
        // Thumbnails come through getthumb, with path and name as separate escaped parameters
        // rather than joined as in the download URL; the three methods after it return this same
        // URL.
        return command("getthumb", "path", node.getPath(), "name", node.getName());
    }

    public static String getPhotoThumbnailUrl(HisiFileNode node) {
        return photoThumbUrl(node);
    }

    public static String videoThumbUrl(String model, HisiFileNode node) {
        return photoThumbUrl(node);
    }

    public static String getVideoThumbnailUrl(String platform, HisiFileNode node) {
        return photoThumbUrl(node);
    }

    public static boolean isVideo(HisiFileNode node) {
        // Only type "3" counts as not a video; any other type, null included, counts as a video.
        return !"3".equals(node.getType());
    }

    public static Long getFileSize(HisiFileNode node) {
        return node.getFileSize();
    }

    /**
     * The node's time as "yyyyMMdd-HHmmss".
     */
    public static String getTimeString(HisiFileNode node) {
        String time = node.getTime();
        // The time needs at least 14 characters: the first eight, a dash, then the next six.
        // "12345678901234" gives "12345678-901234", any characters after the fourteenth are
        // dropped, and a null or shorter time gives an empty string.
        return time == null || time.length() < 14 ? "" : time.substring(0, 8) + "-" + time.substring(8, 14);
    }

    // firmware

    public static String otaProgressUrl(Context context, boolean start, String model, String version, String segments, String md5) {
        // step is "start" or "finish"; the other values follow in the order model, version,
        // segments, md5, and any null one is sent empty.
        return command("otaupgrade", "step", start ? "start" : "finish", "model", model, "version", version,
                "segments", segments, "md5", md5);
    }

    public static String otaFileSizeUrl(Context context, boolean start, String model, String version, String size, String md5) {
        // This has the same shape as otaProgressUrl, but uses otaupload and puts size in place of
        // segments.
        return command("otaupload", "step", start ? "start" : "finish", "model", model, "version", version,
                "size", size, "md5", md5);
    }

    public static String getSegmentUploadUrl() {
        // These upload endpoints have no query and are built from base, so the host and port
        // settings apply to them.
        return base(CameraRequest.getCameraAddress()) + CGI + "otasegment.cgi";
    }

    public static String getRangeUploadUrl() {
        return base(CameraRequest.getCameraAddress()) + CGI + "otarange.cgi";
    }
}
