/*
 * Static helpers for the dashcam plugin that map a channel string to its model prefix, plugin
 * display name and firmware file name. They also resolve the IPlatformPlugin for a stored device
 * by testing each plugin's supported DeviceType list in a fixed order, and launch MainActivity
 * after registering the BackgroundMonitor. Further helpers filter settings menus against a JSON
 * list saved under the model prefix, and map SD-card status strings to SDSTATUS.
 * sendDeleteFileBroadcasts announces deleted files, plus their front or rear companion, as local
 * broadcasts. getModelPrefix and getDeviceFilePattern list the same ten prefixes, so a new model
 * needs both.
 */
package com.mibetro.dashcam.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mibetro.dashcam.MJDashCam;
import com.mibetro.dashcam.MJDashCam1s;
import com.mibetro.dashcam.MJMirrorDashCam;
import com.mibetro.dashcam.MaiDashCam;
import com.mibetro.dashcam.MaiDashCam1s;
import com.mibetro.dashcam.MaiDashCamLowCostDown;
import com.mibetro.dashcam.MaiHisiDashCam;
import com.mibetro.dashcam.MaiHisiDashCam2;
import com.mibetro.dashcam.MaiHisiMirrorDashCam;
import com.mibetro.dashcam.MaiStreamMediaDashCam;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.BackgroundMonitor;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.MediaFileItem;
import com.mibetro.dashcam.model.SDSTATUS;
import com.mibetro.dashcam.model.SettingMenu;
import com.mibetro.dashcam.ui.activity.BaseDeviceActivity;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.PreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class DashCamUtils {
    public static String ipToString(int i) {

        return (i & 0xFF) + "." +
                ((i >>>= 8) & 0xFF) + "." +
                ((i >>>= 8) & 0xFF) + "." +
                (i >>> 8 & 0xFF);
    }


    /**
     * Passes deviceId to DeviceDatabase.deleteDevicesByType and writes nothing else.
     */
    public static void setLastDeviceId(Context context, String deviceId) {
        DeviceDatabase deviceDatabase = DeviceDatabase.getInstance(context);
        deviceDatabase.deleteDevicesByType(deviceId);
    }

    /**
     * Registers the BackgroundMonitor before the activity starts. FLAG_ACTIVITY_NEW_TASK is added
     * for non-Activity contexts, because Android requires a task when an activity is launched from
     * outside one.
     */
    public static void openMainActivity(Context context, String deviceId) {
        BackgroundMonitor.getInstance(context).register();
        Intent intent = new Intent();
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("deviceId", deviceId);
        intent.setClass(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Works like openMainActivity and also passes the dialog flag as the from_device_user_guide
     * extra.
     */
    public static void openMainActivityWithGuide(Context context, String deviceId, boolean dialog) {
        BackgroundMonitor.getInstance(context).register();
        Intent intent = new Intent();
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("from_device_user_guide", dialog);
        intent.setClass(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Ten known channels each map to a prefix. Any other value, null included, throws
     * IllegalArgumentException, which also propagates out of filterSettingMenus.
     */
    public static String getModelPrefix(String channel) {
        if ("MJDashCam".equals(channel)) {
            return "midr-cardvr-v1";
        } else if ("MAIDashCam".equals(channel)) {
            return "70mai_d01_";
        } else if ("MJMirrorDashCam".equals(channel)) {
            return "MiRMCam_v1_";
        } else if ("MJDashCam1s".equals(channel)) {
            return "MiDashCam1s_v2_";
        } else if ("MAIHisiDashCam".equals(channel)) {
            return "70mai_d02_";
        } else if ("MAIHisiMirrorDashCam".equals(channel)) {
            return "70mai_d03_";
        } else if ("MAIHisiDashCam2".equals(channel)) {
            return "70mai_d05_";
        } else if ("MAIDashCam1s".equals(channel)) {
            return "70mai_d06_";
        } else if ("MAIStreamMediaDashCam".equals(channel)) {
            return "70mai_d07_";
        } else if ("MaiDashCamLowCostDown".equals(channel)) {
            return "70mai_d08_";
        } else {
            throw new IllegalArgumentException(channel + " is not an available device!");
        }
    }

    /**
     * Covers the same ten channels as getModelPrefix, mapped to localized resource strings; other
     * values throw.
     */
    public static String getPluginName(Context context, String channel) {
        if ("MJDashCam".equals(channel)) {
            return context.getString(R.string.dc_mj_plugin_name);
        } else if ("MAIDashCam".equals(channel)) {
            return context.getString(R.string.dc_70mai_plugin_name);
        } else if ("MJMirrorDashCam".equals(channel)) {
            return context.getString(R.string.dc_mj_mirror_plugin_name);
        } else if ("MJDashCam1s".equals(channel)) {
            return context.getString(R.string.dc_mj_s1_plugin_name);
        } else if ("MAIHisiDashCam".equals(channel)) {
            return context.getString(R.string.dc_70mai_hisi_plugin_name);
        } else if ("MAIHisiMirrorDashCam".equals(channel)) {
            return context.getString(R.string.dc_70mai_hisi_mirror_plugin_name);
        } else if ("MAIHisiDashCam2".equals(channel)) {
            return context.getString(R.string.dc_70mai_hisi_2_plugin_name);
        } else if ("MAIDashCam1s".equals(channel)) {
            return context.getString(R.string.dc_70mai_1s_plugin_name);
        } else if ("MAIStreamMediaDashCam".equals(channel)) {
            return context.getString(R.string.dc_70mai_stream_media_plugin_name);
        } else if ("MaiDashCamLowCostDown".equals(channel)) {
            return context.getString(R.string.dc_70mai_costdown_plugin_name);
        } else {
            throw new IllegalArgumentException(channel + " is not an available device!");
        }
    }

    /**
     * Returns null both when the serial is not in the database and when no plugin supports the
     * stored module and type.
     */
    public static IPlatformPlugin findPluginForDevice(Context context, String deviceSN) {
        DeviceDatabase database = DeviceDatabase.getInstance(context);
        DBDevice device = database.getDevice(deviceSN);
        IPlatformPlugin plugin = null;
        if (device != null) {
            DeviceType deviceType = new DeviceType();
            deviceType.setModule(device.getModule());
            deviceType.setType(device.getType());
            plugin = resolvePlugin(context, deviceType);
        }
        return plugin;
    }

    /**
     * Plugins are tried in this fixed order and the first whose supportList contains the type
     * wins, so a type listed by two plugins resolves to the earlier one. The match relies on
     * DeviceType equality through List.contains.
     */
    public static IPlatformPlugin resolvePlugin(Context context, DeviceType type) {
        if (MJDashCam.getInstance(context).supportList().contains(type)) {
            return MJDashCam.getInstance(context);
        } else if (MaiDashCam.getInstance(context).supportList().contains(type)) {
            return MaiDashCam.getInstance(context);
        } else if (MJMirrorDashCam.getInstance(context).supportList().contains(type)) {
            return MJMirrorDashCam.getInstance(context);
        } else if (MJDashCam1s.getInstance(context).supportList().contains(type)) {
            return MJDashCam1s.getInstance(context);
        } else if (MaiHisiDashCam.getInstance(context).supportList().contains(type)) {
            return MaiHisiDashCam.getInstance(context);
        } else if (MaiHisiMirrorDashCam.getInstance(context).supportList().contains(type)) {
            return MaiHisiMirrorDashCam.getInstance(context);
        } else if (MaiHisiDashCam2.getInstance(context).supportList().contains(type)) {
            return MaiHisiDashCam2.getInstance(context);
        } else if (MaiDashCam1s.getInstance(context).supportList().contains(type)) {
            return MaiDashCam1s.getInstance(context);
        } else if (MaiDashCamLowCostDown.getInstance(context).supportList().contains(type)) {
            return MaiDashCamLowCostDown.getInstance(context);
        } else if (MaiStreamMediaDashCam.getInstance(context).supportList().contains(type)) {
            return MaiStreamMediaDashCam.getInstance(context);
        }
        return null;
    }

    /**
     * Unlike getModelPrefix this never throws: MJDashCam, MAIDashCam and any unknown or null
     * channel all fall back to "SD_CarDV.bin".
     */
    public static String getFirmwareFileName(String channel) {
        if ("MaiDashCamLowCostDown".equals(channel)) {
            return "FW_DR0010.lzma";
        } else if ("MAIStreamMediaDashCam".equals(channel)) {
            return "FW_DR0009.zip";
        } else if ("MAIDashCam1s".equals(channel)) {
            return "FW_DR0008.lzma";
        } else if ("MAIHisiDashCam2".equals(channel)) {
            return "FW_DR0007.zip";
        } else if ("MAIHisiMirrorDashCam".equals(channel)) {
            return "FW_DR0006.zip";
        } else if ("MAIHisiDashCam".equals(channel)) {
            return "FW_DR0005.zip";
        } else if ("MJDashCam1s".equals(channel)) {
            return "DashCam1s_0004.lzma";
        } else if ("MJMirrorDashCam".equals(channel)) {
            return "FW_DR0003.lzma";
        }
        return "SD_CarDV.bin";
    }

    public static boolean isVersionAtLeast0033(String newVersion) {
        String version = "0.0.33";
        // True when newVersion equals or is above 0.0.33, since only a version strictly less, as
        // judged by CommonUtils.isVersionLess, returns false.
        return !CommonUtils.isVersionLess(newVersion, version);
    }

    public static boolean isVersionAtLeast100(String newVersion) {
        String version = "1.0.0";
        return !CommonUtils.isVersionLess(newVersion, version);
    }
    public static String getOtaDirectory() {
        // A relative path, "ota/dashcam" on Android.
        return "ota" + File.separator + "dashcam";
    }

    public static void sendRefreshWaterfallBroadcast(Context context) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("com.mibetro.midrive.refresh.waterfall");
        // sendBroadcastSync runs the matching receivers before this method returns.
        broadcastManager.sendBroadcastSync(intent);
    }

    public static String longToString(Long size) {
        // A null Long yields the string "null".
        return size + "";
    }

    /**
     * Uses the platform's model prefix as the preference key for a saved JSON array of menus. With
     * nothing saved, the list is returned unchanged. Otherwise entries absent from the saved list
     * are removed in place, and the same list object is returned.
     */
    public static List<SettingMenu> filterSettingMenus(BaseDeviceActivity dashCamActivity, List<SettingMenu> menus) {
        String modelPrefix = getModelPrefix(dashCamActivity.getPlatform());

        String menuStr = (String) PreferenceUtils.get(dashCamActivity, modelPrefix, "");
        if (!TextUtils.isEmpty(menuStr)) {
            List<SettingMenu> settingMenus = JSONArray.parseArray(menuStr, SettingMenu.class);
            Iterator<SettingMenu> iterator = menus.iterator();
            while (iterator.hasNext()) {
                SettingMenu settingMenu = iterator.next();
                // The system group header, the video group header and the separator line are
                // always kept, whatever the saved list holds.
                if (!SettingMenu.GROUP_SYSTEN.equals(settingMenu) && !SettingMenu.GROUP_VIDEO.equals(settingMenu) && !SettingMenu.BG_LINE.equals(settingMenu)) {
                    if (!settingMenus.contains(settingMenu)) {
                        // Removal goes through the iterator so that the list can shrink during the
                        // loop without a ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
        }
        return menus;
    }

    public static boolean isEmptyOrDefaultMac(String mac) {
        // Treats null, empty and the two all-zero placeholder addresses as no MAC; the comparison
        // ignores case.
        return TextUtils.isEmpty(mac) || "02:00:00:00:00:00".equalsIgnoreCase(mac) || "00:00:00:00:00:00".equalsIgnoreCase(mac);
    }
    /**
     * Below API 16 this returns false without opening the file. Otherwise it is true when any
     * track reports the MIME type video/hevc.
     */
    public static boolean isHevcVideo(@NonNull String path) {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
        MediaExtractor extractor = new MediaExtractor();
        try {
        try {
            extractor.setDataSource(path);
        } catch (IOException e) {
            // A failure to open the path is only logged; the track scan still runs.
            e.printStackTrace();
        }
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mimeStr = format.getString(MediaFormat.KEY_MIME);
            if ("video/hevc".equals(mimeStr)) {
                return true;
            }
        }
        } finally {
            // The finally block releases the extractor even when the loop returns true early.
            extractor.release();
        }
        }
        return false;
    }
    /**
     * Joins with "-" and no trailing dash, e.g. {"a","b","c"} gives "a-b-c"; null or empty input
     * gives "".
     */
    public static String joinWithDash(String[] values) {
        if (values == null || values.length == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            if (i == values.length - 1) {
                break;
            }
            sb.append("-");
        }
        return sb.toString();
    }
    public static String[] splitByDash(String source) {
        // split takes a regex and drops trailing empty strings, so "a-b-" gives ["a","b"]; a null
        // source throws NullPointerException.
        return source.split("-");
    }

    /**
     * Two vocabularies of status strings map onto the same SDSTATUS values. Matching is
     * case-sensitive, and both null and unrecognized strings give UNKNOW.
     */
    public static SDSTATUS parseSdStatus(String sdstatus){
        if (sdstatus==null){
            return SDSTATUS.UNKNOW;
        }else {
            switch (sdstatus) {
                case "Normal"://正常
                case "SDOK":
                    return SDSTATUS.OK;
                case "LowSpace"://内存不足
                case "SDLOWCAP":
                    return SDSTATUS.LOWCAP;
                case "Broken"://无法工作
                case "SDERROR":
                    return SDSTATUS.BREAKEN;
                case "NotFound"://不存在
                case "SDNONE":
                    return SDSTATUS.NONO;
                case "Optimizing"://检测中
                case "SDCHECKING":
                    return SDSTATUS.CHECKING;
                case "TooManyOtherFiles"://无法使用
                case "FirstUse":
                case "SDNEEDFORMAT":
                    return SDSTATUS.UNUSE;
                case "LowClass"://等级过低
                case "SDLOWCLASS":
                    return SDSTATUS.LOWCLASS;
                case "LowWrSpd"://写入太慢
                    return SDSTATUS.LOWSPD;
                case "Error"://其他未知错误
                case "SDUNRECOGNITION":
                    return SDSTATUS.ERROR;
                default:
                    return SDSTATUS.UNKNOW;
            }
        }
    }

    public static boolean isLowCostDownModel(String channel) {
        return "MaiDashCamLowCostDown".equals(channel);
    }

    /**
     * The deleted item is always broadcast first. A second broadcast is sent only when a companion
     * file name can be derived from the item's name.
     */
    public static void sendDeleteFileBroadcasts(MediaFileItem deleteItem, LocalBroadcastManager broadcastManager) {
        Intent intent = new Intent("action.delete.devcie.file");
        intent.putExtra("file", JSON.toJSONString(deleteItem));
        broadcastManager.sendBroadcastSync(intent);

        intent = new Intent("action.delete.devcie.file");
        MediaFileItem sideFile = new MediaFileItem();
        if (deleteItem.getFileName().contains("Front") && deleteItem.getFileName().contains("F.")) {//Front和Back同步页面
            // A name with both "Front" and "F." becomes its rear twin, e.g. "x_Front_1F.MP4"
            // becomes "x_Back_1R.MP4"; the check below does the reverse for Back and R.
            sideFile.setFileName(deleteItem.getFileName().replace("Front", "Back").replace("F.", "R."));
        }
        if (deleteItem.getFileName().contains("Back") && deleteItem.getFileName().contains("R.")) {
            sideFile.setFileName(deleteItem.getFileName().replace("Back", "Front").replace("R.", "F."));
        }
        // If neither the Front/F. pair nor the Back/R. pair matched, the F./B. naming below is
        // tried.
        if (!TextUtils.isEmpty(sideFile.getFileName())) {
            intent.putExtra("file", JSON.toJSONString(sideFile));
            broadcastManager.sendBroadcastSync(intent);
        } else {//镜像机等使用F和B命名后的，同步删
            // Here the name swaps only between F. and B., while Front and Back are swapped in the
            // file path. The path swap on its own never triggers a broadcast; a derived name is
            // still required.
            if (deleteItem.getFileName().contains("F.")) {
                sideFile.setFileName(deleteItem.getFileName().replace("F.", "B."));
            }
            if (deleteItem.getFileName().contains("B.")) {
                sideFile.setFileName(deleteItem.getFileName().replace("B.", "F."));
            }
            if (deleteItem.getFileName().contains("Front")) {
                sideFile.setFilePath(deleteItem.getFilePath().replace("Front", "Back"));
            }
            if (deleteItem.getFileName().contains("Back")) {
                sideFile.setFilePath(deleteItem.getFilePath().replace("Back", "Front"));
            }
            if (!TextUtils.isEmpty(sideFile.getFileName())) {
                intent.putExtra("file", JSON.toJSONString(sideFile));
                broadcastManager.sendBroadcastSync(intent);
            }
        }
    }

    public static String getDeviceFilePattern() {
        // Builds a regex group that alternates the same ten prefixes getModelPrefix returns.
        return "(" +
                "midr-cardvr-v1" + "|" +
                "70mai_d01_" + "|" +
                "MiRMCam_v1_" + "|" +
                "MiDashCam1s_v2_" + "|" +
                "70mai_d02_" + "|" +
                "70mai_d03_" + "|" +
                "70mai_d05_" + "|" +
                "70mai_d06_" + "|" +
                "70mai_d07_" + "|" +
                "70mai_d08_" +
                ")";
    }
}
