/*
 * Static helpers an Android app calls for network state and Wi-Fi control, opening system settings
 * screens, unit conversion, MD5 hashing, file size and version formatting, cache directories, zip
 * extraction and MIME lookup. The class holds no state, so each method is independent and reads
 * what it needs from the passed Context or from BaseApplication's application context. The Wi-Fi
 * checks share one pattern: on API 21 and above they scan every Network for a connected Wi-Fi one,
 * and on older releases they use the per-type NetworkInfo query. bindProcessToWifi and
 * unbindProcessFromNetwork are meant to be used as a pair. Version comparison runs isVersionLess,
 * then compareVersionString, then compareLowerCase.
 */
package com.mibetro.midrive.base.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 常用工具类， 提供一些静态方法
 */
public class CommonUtils {

    /**
     * Shorthand for the four-argument overload with isNewTask false, so a new task is forced only
     * when the context is not an Activity.
     */
    public static void startActivity(Context context, Class<?> cls, Bundle bundle) {
        startActivity(context, cls, bundle, false);
    }

    /**
     * 启动Activity
     */
    public static void startActivity(Context context, Class<?> cls, Bundle bundle,
                                     boolean isNewTask) {
        Intent intent = new Intent(context, cls);
        // Starting an activity from a non-Activity context, such as a Service or the application
        // context, needs FLAG_ACTIVITY_NEW_TASK, so that flag is added whenever context is not an
        // Activity, whatever isNewTask says.
        boolean isActivity = context instanceof Activity;
        if (!isActivity || isNewTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null)
            intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * 网络是否可用
     *
     * @return true: 可用, false: 不可用
     */
    public static boolean isNetworkAvailable() {
        // Uses the application-wide context rather than a caller's one, so this check can run
        // anywhere after BaseApplication has been created.
        Context context = BaseApplication.getAppContext();
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return false;
        }

        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        // Only the active (default) network is examined, so a connected but non-default network
        // does not count here.
        return (networkInfo != null) && networkInfo.isAvailable();
    }

    /**
     * 获取可用的网络信息
     */
    public static NetworkInfo getAvailableNetworkInfo() {
        // Same check as isNetworkAvailable, but hands back the NetworkInfo so callers can inspect
        // it, for example by passing it to isMobileNetwork; null means nothing usable.
        Context context = BaseApplication.getAppContext();
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return null;
        }

        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if ((networkInfo != null) && networkInfo.isAvailable()) {
            return networkInfo;
        }

        return null;
    }

    /**
     * 是否是移动网络
     */
    public static boolean isMobileNetwork(NetworkInfo networkInfo) {
        // A null result from getAvailableNetworkInfo reads as "not mobile" rather than throwing.
        if (networkInfo == null) {
            return false;
        }

        int type = networkInfo.getType();
        return type == ConnectivityManager.TYPE_MOBILE;
    }

    /** 根据WifiManager判断WiFi是否已打开 */
    public static boolean isWifiEnabled(Context context) {
        // Goes through the application context to obtain WifiManager. The result only says the
        // radio is on, not that any network is joined.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * 获取当前网络的WIFI是否已连接
     */
    public static boolean isWifiConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if(conn == null) {
            return false;
        }

        // On API 21 and above every known Network is scanned and the first connected Wi-Fi one
        // ends the loop; older releases use the per-type query. The result is true even when Wi-Fi
        // is not the default network.
        if (Build.VERSION.SDK_INT >= 21) {
            Network[] networks = conn.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo networkInfo = conn.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                        isConnected = true;
                        break;
                    }
                }
            }
        } else {
            NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * 获取当前网络的Mobile的网络连接状况
     */
    public static boolean isMobileConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if(conn == null) {
            return false;
        }

        // Mirror of isWifiConnected with TYPE_MOBILE: true if any mobile network is connected,
        // even when Wi-Fi is the default.
        if (Build.VERSION.SDK_INT >= 21) {
            Network[] networks = conn.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo networkInfo = conn.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()) {
                        isConnected = true;
                        break;
                    }
                }
            }
        } else {
            NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isConnected()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * 断开外部wifi连接
     *
     * @param pattern              Regex表达式的Pattern对象
     */
    public static void disconnectWifi(Context context, boolean removeNetwork, Pattern pattern) {
        // Disconnects first, then walks the saved configurations. Each entry whose SSID matches
        // the pattern in full is either removed or disabled; entries that do not match are left
        // untouched.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();

        wifiManager.disconnect();

        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                // matches() must cover the whole SSID string as stored in the configuration, which
                // may include surrounding double quotes, so the pattern has to allow for them.
                if (!TextUtils.isEmpty(existingConfig.SSID) && pattern.matcher(existingConfig.SSID).matches()) {
                    // Removal is tried only when requested; if removeNetwork fails, control falls
                    // through to the disable step, so a matching network ends up at least
                    // disabled.
                    if (removeNetwork && wifiManager.removeNetwork(existingConfig.networkId)) {
                        // Persists the removal before moving to the next entry; continue skips the
                        // disable call for a network that is already gone.
                        wifiManager.saveConfiguration();
                        Logger.log("Utils disconnectWifi removeNetwork " + existingConfig.SSID);
                        continue;
                    }

                    // disable
                    boolean result = wifiManager.disableNetwork(existingConfig.networkId);
                    Logger.log("Utils disconnectWifi disableNetwork " + existingConfig.SSID + " " + result);
                }
            }
        }
    }

    /**
     * 判断WiFi是否连接到指定SSID的网络
     *
     * @param SSID    SSID
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isWifiConnectedToSsid(Context context, String SSID) {
        // Two stages: first confirm that some Wi-Fi network is connected, the same way
        // isWifiConnected does, then compare the SSID WifiManager reports for the current
        // connection.
        boolean isConnected = false;
        ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= 21) {
            Network[] networks = conn.getAllNetworks();
            if (networks == null) {
                return false;
            }

            for (Network network : networks) {
                NetworkInfo networkInfo = conn.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    isConnected = true;
                    break;
                }
            }

            if (!isConnected) {
                return false;
            }
        } else {
            NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null || !networkInfo.isConnected()) {
                return false;
            }
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // isSameSsid accepts the reported SSID with or without quotes, so callers can pass the
        // bare name.
        return isSameSsid(wifiInfo.getSSID(), SSID);
    }

    /**
     * 判断WiFi是否连接到指定BSSID的网络
     *
     * @param BSSID   BSSID
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isWifiConnectedToBssid(Context context, String BSSID) {
        // Same two-stage check as isWifiConnectedToSsid, but the final test compares the access
        // point's BSSID instead of the network name.
        boolean isConnected = false;

        ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= 21) {
            Network[] networks = conn.getAllNetworks();
            if (networks == null) {
                return false;
            }

            for (Network network : networks) {
                NetworkInfo networkInfo = conn.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    isConnected = true;
                    break;
                }
            }

            if (!isConnected) {
                return false;
            }
        } else {
            NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null || !networkInfo.isConnected()) {
                return false;
            }
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // An empty or missing BSSID never matches. The comparison ignores case, so "AA:BB:…" and
        // "aa:bb:…" are equal.
        return !TextUtils.isEmpty(wifiInfo.getBSSID()) && wifiInfo.getBSSID().equalsIgnoreCase(BSSID);
    }

    /**
     * Linear search of saved Wi-Fi configurations using isSameSsid; returns the first match, or
     * null when none matches or the list is unavailable.
     */
    public static WifiConfiguration getConfiguredWifi(Context context, String SSID) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();

        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                // Logs every saved SSID examined up to the match, which helps when a name fails to
                // match because of quoting.
                Logger.log("existingConfig " + existingConfig.SSID);
                if (isSameSsid(existingConfig.SSID, SSID)) {
                    return existingConfig;
                }
            }
        }

        return null;
    }

    /**
     * WifiManager usually reports SSIDs wrapped in double quotes. ssid1 is compared to ssid2 both
     * bare and quoted, ignoring case, so "\"Home\"" vs "Home" and "home" vs "Home" are both true.
     * A null ssid1 is always false.
     */
    public static boolean isSameSsid(String ssid1, String ssid2) {
        if (ssid1 == null) {
            return false;
        }

        return ssid1.equalsIgnoreCase(ssid2) || ssid1.equalsIgnoreCase("\"" + ssid2 + "\"");
    }

    /**
     * 将进程绑定到已连接的WiFi网络
     */
    public static void bindProcessToWifi(Context context) {
        // Binds the whole process to the first connected Wi-Fi network, so its new sockets use
        // that network even when another network is the default. Below API 21 nothing happens.
        ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            Network[] networks = conn.getAllNetworks();
            if (networks == null) {
                return;
            }

            for (Network network : networks) {
                NetworkInfo networkInfo = conn.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        // API 23 and above use the instance method; API 21–22 use the older static
                        // call, which has the same effect.
                        conn.bindProcessToNetwork(network);
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 解除进程的网络绑定
     */
    public static void unbindProcessFromNetwork(Context context) {
        // Passing null clears the binding made by bindProcessToWifi, and traffic returns to the
        // system default network. Below API 21 it does nothing.
        ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            conn.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * 打开系统wifi设置界面
     *
     * @param context 当前上下文
     */
    public static void openWifiSettings(Context context) {
        // The specific settings screen may not exist on every device. Any failure to start it
        // falls back to the top-level settings screen, and a failure there is not caught. NEW_TASK
        // lets this run from a non-Activity context.
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 打开系统bluetooth设置界面
     *
     * @param context 当前上下文
     */
    public static void openBluetoothSettings(Context context) {
        // Same fallback pattern as openWifiSettings, for the Bluetooth screen.
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 打开系统定位设置界面
     *
     * @param context 当前上下文
     */
    public static void openLocationSettings(Context context) {
        // Same fallback pattern, for the location-source screen.
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 打开无线网络设置界面
     *
     * @param context 当前上下文
     */
    public static void openWirelessSettings(Context context) {
        // Same fallback pattern, for the wireless and network screen.
        try {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 打开当前应用设置界面
     *
     * @param context 当前上下文
     */
    public static void openAppDetailsSettings(Context context) {
        // The "package" URI built from this app's own package name selects this app's details
        // page. If it cannot be shown, the general settings screen opens instead.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * dp值转换成px
     *
     * @param dp        dp值
     */
    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        // The +0.5 lets a later (int) cast round to nearest. For example, 20dp at density 2.0
        // gives 40.5, and getStatusBarHeight casts that to 40. Callers using the float directly
        // get a value half a pixel high.
        return dp * scale + 0.5f;
    }

    /**
     * sp转换成px
     *
     * @param sp        sp值
     */
    public static float sp2px(Resources resources, float sp) {
        // scaledDensity includes the user's font-size preference. Unlike dp2px, no +0.5 rounding
        // offset is added.
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * 通过文件得到文件的MD5
     *
     * @param file File对象
     * @return MD5 String
     */
    public static String getFileMd5(File file) {
        // Directories and missing files return null without being opened.
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        // Streams the file in 1024-byte chunks, so memory use does not grow with file size.
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }

        // The signum of 1 makes BigInteger treat the digest as unsigned, so no minus sign appears.
        // Leading zero bytes are lost in toString(16), so the hex is left-padded to 32 characters;
        // a digest whose first byte is 0x0f gives 31 hex digits, and one '0' is prepended.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        String result = bigInt.toString(16);
        if (result.length() < 32) {
            int padCount = 32 - result.length();
            String str = "";
            for (int i = 0; i < padCount; i++) {
                str += "0";
            }
            result = str + result;
        }

        return result;
    }

    /**
     * 得到字符串的MD5
     *
     * @param s MD5加密串
     * @return MD5 String
     */
    public static String getStringMd5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            // If MD5 is unavailable the result is an empty string, unlike getFileMd5, which
            // returns null.
            return "";
        }

        // Starts as an empty array, so if UTF-8 encoding failed the digest would be taken over
        // zero bytes instead of aborting.
        byte[] btInput = new byte[0];
        try {
            btInput = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        byte[] digestContent = digest.digest(btInput);

        // 把密文转换成十六进制的字符串形式
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digestContent.length; i++) {
            // Masking with 0xFF turns the signed byte into 0–255. Values under 0x10 get a leading
            // "0" so every byte gives two digits; 0x0a becomes "0a". The output is always 32
            // lowercase hex characters.
            int v = digestContent[i] & 0xFF;
            if (v < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }

        return sb.toString();
    }

    /**
     * 程序是否在前台运行
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();

        // The list can be null when no process information is available, which is treated as
        // background.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name (the app's main process) counts,
            // and only at IMPORTANCE_FOREGROUND, not visible or service levels.
            if (process.processName.equals(packageName) && process.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * 格式化文件大小
     *
     * @param size           文件大小， 单位是B
     * @param unitAddedToEnd 自定义末尾单位，可为空
     * @param precision      保留几位小数点
     */
    public static String formatFileSize(long size, String unitAddedToEnd, int precision) {

        // A null or empty suffix becomes "", so it is never printed as "null". Sizes under 1024
        // are returned as bytes with no suffix appended.
        if (TextUtils.isEmpty(unitAddedToEnd)) {
            unitAddedToEnd = "";
        }

        // multiplier is 10^precision, which keeps that many decimal digits in integer arithmetic;
        // a precision of 0 or less gives 1, meaning whole units.
        int multiplier = precision > 0 ? (int) Math.pow(10, precision) : 1;

        String zeroSize = "0K" + unitAddedToEnd;
        if (size <= 0) {
            return zeroSize;
        } else if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // Scales the size up before dividing, then rounds half-up on the remainder. For 1536
            // bytes at precision 1: 15360/1024 = 15, remainder 0, so t = 15; 15 % 10 = 5, so the
            // result is 15/10f, giving "1.5K".
            long t = size * multiplier;
            t = t / 1024;
            if ((size * multiplier) % 1024 >= 512) {
                t = t + 1;
            }
            // A float is printed only when a fractional part remains. For 2048 bytes at precision
            // 2, t = 200 and 200 % 100 = 0, so integer division gives "2K" instead of "2.0K".
            if (t % multiplier > 0) {
                return t / (float) multiplier + "K" + unitAddedToEnd;
            } else {
                return t / multiplier + "K" + unitAddedToEnd;
            }
        } else if (size < 1024 * 1024 * 1024) {
            // Same scaled, half-up rounding as the K branch, with 1024*1024 as the unit.
            long t = size * multiplier;
            t = t / (1024 * 1024);
            if ((size * multiplier) % (1024 * 1024) >= (1024 * 1024) / 2) {
                t = t + 1;
            }
            if (t % multiplier > 0) {
                return t / (float) multiplier + "M" + unitAddedToEnd;
            } else {
                return t / multiplier + "M" + unitAddedToEnd;
            }
        } else {
            // Same rounding with 1024^3. Every size of 1 GiB or more is expressed in G, with no
            // larger unit.
            long t = size * multiplier;
            t = t / (1024 * 1024 * 1024);
            if ((size * multiplier) % (1024 * 1024 * 1024) >= (1024 * 1024 * 1024) / 2) {
                t = t + 1;
            }
            if (t % multiplier > 0) {
                return t / (float) multiplier + "G" + unitAddedToEnd;
            } else {
                return t / multiplier + "G" + unitAddedToEnd;
            }
        }
    }

    /**
     * Any parse failure, including null, "" or out-of-range text, returns 0, so a 0 result cannot
     * be told apart from the input "0".
     */
    public static int parseIntSafe(String intStr) {
        try {
            return Integer.parseInt(intStr);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same contract as parseIntSafe for long values: any failure gives 0L.
     */
    public static long parseLongSafe(String intStr) {
        try {
            return Long.parseLong(intStr);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * int数组是否非空且全为0
     */
    public static boolean allZero(int[] bytes) {
        // An empty array returns false, so "all zero" also requires at least one element.
        if (bytes.length < 1) {
            return false;
        }

        for (int b : bytes) {
            if (b != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * 获取磁盘缓存的目录，磁盘可用则存储到SD卡上，否则存储到应用目录下
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        // External storage is used only when it is mounted and the app holds the write permission.
        if (
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        && hasWriteExternalPermission(context)
        ) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), uniqueName);
        }

        // Falls back to the internal cache directory when external storage was skipped, or when
        // the directory is missing and mkdirs fails. A directory that already exists is reused as
        // is.
        if (cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdirs())) {
            return context.getCacheDir();
        }

        return cacheDir;
    }

    private static boolean hasWriteExternalPermission(Context context) {
        String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
        // ActivityCompat runs the permission check in a way that also works below API 23, where
        // the answer reflects the install-time grant.
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Deletes the content of a directory
     */
    public static void clearDirectory(File fileOrDir) {
        // Deletes everything inside the directory but keeps the directory itself. A null, missing
        // or non-directory argument is a no-op.
        if (fileOrDir != null && fileOrDir.exists() && fileOrDir.isDirectory()) {
            for (File child : fileOrDir.listFiles()) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Deletes a file, or a directory with its content
     */
    public static void deleteRecursively(File fileOrDir) {
        // Depth-first: a directory's children are deleted before the directory itself, because
        // File.delete only removes empty directories. Failed deletions are not reported.
        if (fileOrDir != null && fileOrDir.exists()) {
            if (fileOrDir.isFile()) {
                fileOrDir.delete();
            } else if (fileOrDir.isDirectory()) {
                for (File child : fileOrDir.listFiles()) {
                    deleteRecursively(child);
                }
                fileOrDir.delete();
            }
        }

    }

    /**
     * 版本比较
     */
    public static boolean isVersionLess(String version1, String version2) {
        // An empty or null version2 is never greater, so the result is false. A missing version1
        // with a present version2 is treated as older.
        if (version2 == null || version2.length() == 0) {
            return false;
        }

        if (version1 == null || version1.length() == 0) {
            return true;
        }

        String[] version1Segments = version1.split("\\.");
        String[] version2Segments = version2.split("\\.");

        int maxSegmentLen = 3;

        for (int i = 0; i < maxSegmentLen; i++) {
            // When one version runs out of segments first, the shorter one is the lesser: "1.2" vs
            // "1.2.1" returns true at the third segment. Equal prefixes return false.
            if (i >= version1Segments.length && i >= version2Segments.length) {
                return false;
            } else if (i >= version1Segments.length) {
                return true;
            } else if (i >= version2Segments.length) {
                return false;
            }

            int segmentCompareResult = compareVersionString(version1Segments[i], version2Segments[i]);
            if (segmentCompareResult < 0) {
                return true;
            } else if (segmentCompareResult > 0) {
                return false;
            }
        }

        return false;
    }

    /**
     * 比较版本号大小
     */
    public static int compareVersionString(String version1, String version2) {
        // Each segment is split into a leading run of digits and the remainder; after the first
        // non-digit, every later character, digits included, goes into the remainder. "10b" gives
        // 10 and "b"; "rc1" gives no number (treated as 0) and "rc1".
        StringBuilder version1BuilderNumber = new StringBuilder();
        StringBuilder version1BuilderString = new StringBuilder();
        for (int i = 0; i < version1.length(); i++) {
            char c = version1.charAt(i);
            if ('0' <= c && c <= '9' && version1BuilderString.length() <= 0) {
                version1BuilderNumber.append(c);
            } else {
                version1BuilderString.append(c);
            }
        }

        StringBuilder version2BuilderNumber = new StringBuilder();
        StringBuilder version2BuilderString = new StringBuilder();
        for (int i = 0; i < version2.length(); i++) {
            char c = version2.charAt(i);
            if ('0' <= c && c <= '9' && version2BuilderString.length() <= 0) {
                version2BuilderNumber.append(c);
            } else {
                version2BuilderString.append(c);
            }
        }

        int v1Number = version1BuilderNumber.length() > 0 ? Integer.parseInt(version1BuilderNumber.toString()) : 0;
        int v2Number = version2BuilderNumber.length() > 0 ? Integer.parseInt(version2BuilderNumber.toString()) : 0;
        // The numeric parts decide first, so "9" < "10" as numbers even though "9" > "10" as text.
        if (v1Number < v2Number) {
            return -1;
        } else if (v1Number > v2Number) {
            return 1;
        }

        // Equal numbers fall back to comparing the lowercase remainders, so "2b" and "2B" are
        // equal.
        return compareLowerCase(version1BuilderString.toString().toLowerCase(), version2BuilderString.toString().toLowerCase());
    }

    /**
     * 逐字符比较两个字符串
     */
    public static int compareLowerCase(String str1, String str2) {
        // Compares chars by code value. When one string is a prefix of the other, the shorter is
        // smaller, so "" < "beta", which makes segment "2" come before "2beta".
        for (int i = 0; i < str1.length() || i < str2.length(); i++) {
            if (i >= str1.length()) {
                return -1;
            } else if (i >= str2.length()) {
                return 1;
            }

            char c1 = str1.charAt(i);
            char c2 = str2.charAt(i);
            if (c1 < c2) {
                return -1;
            } else if (c1 > c2) {
                return 1;
            }
        }

        return 0;
    }


    /**
     * 获取设备id
     */
    public static String getDeviceId(Context context) {
        try {
            // Sources are tried in order: ANDROID_ID, then the build serial, then an MD5 of
            // concatenated build fields, then a fixed string. Any exception in the outer block
            // yields null.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                return androidId;
            }

            String serial = null;
            try {
                serial = Build.SERIAL;
            } catch (Exception ignore) {
            }
            if (!TextUtils.isEmpty(serial)) {
                return serial;
            }

            // Each field is read in its own try so one failing field does not stop the others.
            // Appending a null field adds the text "null", so the buffer stays non-empty unless
            // every append throws.
            StringBuilder sbDeviceInfo = new StringBuilder();
            try {
                sbDeviceInfo.append(Build.PRODUCT);
            } catch (Exception ignore) {
            }
            try {
                sbDeviceInfo.append(Build.DEVICE); //设备名
            } catch (Exception ignore) {
            }
            try {
                sbDeviceInfo.append(Build.MODEL); //手机型号
            } catch (Exception ignore) {
            }
            try {
                sbDeviceInfo.append(Build.MANUFACTURER); //手机制造厂商
            } catch (Exception ignore) {
            }
            try {
                sbDeviceInfo.append(Build.BRAND); //系统定制商
            } catch (Exception ignore) {
            }

            if (sbDeviceInfo.length() > 0) {
                return getStringMd5(sbDeviceInfo.toString());
            }

            // Reached only when every build-field append above threw.
            return "kaAtmDPqqr9zajvC";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 解压缩
     *
     * @param zipFile 要解压的文件
     */
    public static List<File> unzipFile(File zipFile) throws ZipException, IOException {
        // Entries are extracted into the directory that holds the zip file, with their internal
        // paths kept. Only regular files that were fully copied are returned.
        List<File> unzipFileList = new ArrayList<>();

        ZipFile zFile = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> zList = zFile.entries();

            byte[] buf = new byte[1024];
            // The trailing separator makes the prefix check below reject sibling directories whose
            // names share a prefix; "/data/out2/x" does not start with "/data/out/".
            String targetDirPath = zipFile.getAbsoluteFile().getParentFile().getCanonicalPath() + File.separator;

            while (zList.hasMoreElements()) {
                ZipEntry ze = zList.nextElement();
                // Directory entries are skipped because each file's parent directories are created
                // on demand below.
                if (ze.isDirectory()) {
                    continue;
                }
                Logger.log("upZipFile", "ze.getName() = " + ze.getName());
                File f = new File(zipFile.getParentFile(), ze.getName());
                // 跳过解压后会落在目标目录之外的条目
                if (!f.getCanonicalPath().startsWith(targetDirPath)) {
                    continue;
                }
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }

                // An existing file at the target path is overwritten.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
                try {
                    InputStream is = new BufferedInputStream(zFile.getInputStream(ze));
                    try {
                        int len;

                        while ((len = is.read(buf, 0, 1024)) != -1) {
                            os.write(buf, 0, len);
                        }
                        // A file is added to the result only after its entire content has been
                        // copied. If a read or write throws, the method exits with the exception
                        // and the streams and zip are closed by the finally blocks.
                        unzipFileList.add(f);
                    } finally {
                        is.close();
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zFile.close();
        }

        Logger.log("upZipFile", "finishssssssssssssssssssss");
        return unzipFileList;
    }

    /**
     * 获取文件的MIME Type
     */
    public static String getMimeType(File file, String defaultType) {
        if (file == null) {
            return defaultType;
        }

        // Only the last component of the path is examined, so dots in directory names are ignored.
        String filePath = file.getName();

        String name = filePath;
        String end = null;
        // The extension includes its dot and is lowercased, so "Photo.JPG" gives ".jpg"; this is
        // the form the MIME_TYPES keys must use. A name with no dot returns defaultType.
        int d = !TextUtils.isEmpty(name) ? name.lastIndexOf(".") : -1;
        if (d >= 0) {
            end = name.substring(d, name.length()).toLowerCase();
        }

        if (TextUtils.isEmpty(end)) {
            return defaultType;
        }

        String type = defaultType;

        // Each row is treated as a pair of extension and type. The loop does not stop at a match,
        // so if keys repeat, the last matching row wins.
        for (int i = 0; i < AppConfig.MIME_TYPES.length; i++) {
            if (end.equals(AppConfig.MIME_TYPES[i][0])) {
                type = AppConfig.MIME_TYPES[i][1];
            }
        }

        return type;
    }

    private String execShellCommand(String shellString) {
        Process p;
        DataOutputStream dos;
        DataInputStream dis;

        p = null;
        dos = null;
        dis = null;
        StringBuilder result = new StringBuilder();
        try {
            // Starts an interactive shell, writes the command and then "exit" to its stdin, and
            // collects stdout until the shell closes.
            p = Runtime.getRuntime().exec("/system/bin/sh");
            dos = new DataOutputStream(p.getOutputStream());
            dis = new DataInputStream(p.getInputStream());

            dos.writeBytes(shellString + "\n");
            dos.flush();

            dos.writeBytes("exit\n");
            dos.flush();
            String line = null;
            // Non-empty lines are concatenated with no separator, so multi-line output comes back
            // as a single run of text. Standard error is not read.
            while ((line = dis.readLine()) != null) {
                if (!TextUtils.isEmpty(line)) {
                    result.append(line);
                }
            }
            // waitFor is called after stdout reaches end-of-stream. Any exception returns whatever
            // output was collected up to that point.
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result.toString();
    }

    //判断GPS是否开启，GPS或者AGPS开启一个就认为是开启的
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }

        // Either the GPS provider or the network provider being enabled counts as location on.
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetWorkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGpsEnabled || isNetWorkEnabled) {
            return true;
        }

        return false;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name in the "android" package. An
        // id of 0 means it was not found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        // Falls back to 20dp when the lookup fails or yields 0. At density 3.0 that is dp2px =
        // 60.5, which the cast truncates to 60.
        if (result <= 0) {
            result = (int) CommonUtils.dp2px(context.getResources(), 20);
        }

        return result;
    }
}
