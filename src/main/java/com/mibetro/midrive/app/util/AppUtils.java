/*
 * Static helpers that wipe app caches while keeping chosen preferences, encode bitmaps and shrink
 * thumbnails, build relative date labels, and look up the platform plugins. Plugin lookups share
 * one plugin list, parsed lazily from the plugins.xml asset into a static field by loadPluginList.
 * getAvailablePlugins and applyDeviceChannels match each entry's device type against each plugin's
 * supportList. The clear methods first read the values to keep, then wipe preferences, database
 * tables and every plugin's cache, then write the kept values back, so the reads must stay ahead
 * of PreferenceUtils.clear. Offline reporting walks the plugins one at a time through chained
 * callbacks.
 */
package com.mibetro.midrive.app.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Xml;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.config.DbService;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.PluginList;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.PreferenceUtils;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.IPlatformPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppUtils {
    /**
     * Filled once by loadPluginList and never reset in this class, so the parsed plugins.xml
     * content stays for the life of the process.
     */
    private static PluginList pluginList;

    /**
     * Resolves name under the app's disk cache directory and creates any missing folders on the
     * way. The File is returned whether or not creation worked, so a caller that writes into it
     * must cope with a directory that does not exist.
     */
    public static File getOrCreateCacheDir(Context context, String name) {
        File f = new File(CommonUtils.getDiskCacheDir(context, AppConfig.appDirectory), name);
        if (!f.exists()) {
            try {
                f.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    /***
     * * 将图片转换为DataUri
     */
    public static String toDataUri(ByteArrayOutputStream mBAOS, String type) {
        // For example, type "image/png" gives the prefix "data:image/png;base64,", and the Base64
        // text of the stream's bytes follows it.
        String prefix = "data:" + type + ";base64,";
        byte[] bytes = mBAOS.toByteArray();
        // NO_WRAP keeps the encoded payload on a single line, so the returned URI has no newlines.
        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        return prefix + base64;
    }

    /**
     * Resets local app state. The token and the kept preference values must be read before
     * PreferenceUtils.clear erases them. The external app folder is wiped on a new thread, and
     * afterClearCallable runs on that same thread only after the wipe. It never runs on the
     * caller's thread, so it must hand any UI work back to the main thread itself.
     */
    public static void clearAllCache(Context context, boolean isLogout, Callable afterClearCallable) {
        UserToken oldUserToken = UserTokenStore.getInstance(context).getUserToken();

        // These defaults are what gets written back when a key was never set, so after the clear
        // the key exists and holds its default.
        int isUserDebug = (int) PreferenceUtils.get(context, "saved.isUserDebug", -1);
        String lastAppVersion = (String) PreferenceUtils.get(context, "saved.last.app.version", "");
        boolean showed = (boolean) PreferenceUtils.get(context, "saved.welcome.finsh", false);
        boolean showedMyzoneGuide = (boolean) PreferenceUtils.get(context, "saved.myzone.guide", false);
        boolean showedMainZoneGuide = (boolean) PreferenceUtils.get(context, "saved.main.zone.guide", false);

        PreferenceUtils.clear(context);
        DbService.getInstance(context).clearAccountcars();
        DbService.getInstance(context).clearStreamTips();

        // Each non-null plugin clears its own cache. Null map entries are skipped.
        Map<String, IPlatformPlugin> plugins = BaseApplication.fromContext(context).getPlatformPlugins();
        for (IPlatformPlugin plugin : plugins.values()) {
            if (plugin != null) {
                plugin.clearCache(context);
            }
        }

        // Clearing only the cache keeps the user signed in by restoring the token read before the
        // wipe. Logout drops the token and clears the account cache.
        if (!isLogout) {// 仅清除缓存时候保留
            UserTokenStore.getInstance(context).saveUserToken(oldUserToken);
        } else {
            UserTokenStore.getInstance(context).clearUserToken();
            AccountCache.getInstance(context).clearAll();
        }

        // Written back after the clear so the debug flag and the last seen app version outlive the
        // wipe.
        PreferenceUtils.put(context, "saved.isUserDebug", isUserDebug);
        PreferenceUtils.put(context, "saved.last.app.version", lastAppVersion);

        // Keeping the welcome and guide flags stops those screens from showing again after a cache
        // clear.
        PreferenceUtils.put(context, "saved.welcome.finsh", showed);
        PreferenceUtils.put(context, "saved.myzone.guide", showedMyzoneGuide);
        PreferenceUtils.put(context, "saved.main.zone.guide", showedMainZoneGuide);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Errors while deleting the external folder are swallowed, so the callback
                    // below still runs.
                    CommonUtils.clearDirectory(new File(Environment.getExternalStorageDirectory() +
                            File.separator + ApiPaths.appDirectory));
                } catch (Exception e) {
                }

                try {
                    if (afterClearCallable != null) {
                        afterClearCallable.call();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs synchronously, with no background thread and no external folder wipe. Only the debug
     * flag and the last app version are restored. The welcome and guide flags are lost, and the
     * account cache is always cleared.
     */
    public static void clearUserCache(Context context) {
        UserTokenStore.getInstance(context).getUserToken();

        int isUserDebug = (int) PreferenceUtils.get(context, "saved.isUserDebug", -1);
        String lastAppVersion = (String) PreferenceUtils.get(context, "saved.last.app.version", "");

        //清除保存的数据
        PreferenceUtils.clear(context);
        DbService.getInstance(context).clearAccountcars();
        DbService.getInstance(context).clearStreamTips();

        Map<String, IPlatformPlugin> plugins = BaseApplication.fromContext(context).getPlatformPlugins();
        for (IPlatformPlugin plugin : plugins.values()) {
            if (plugin != null) {
                plugin.clearCache(context);
            }
        }
        AccountCache.getInstance(context).clearAll();

        PreferenceUtils.put(context, "saved.isUserDebug", isUserDebug);
        PreferenceUtils.put(context, "saved.last.app.version", lastAppVersion);
    }

    /**
     * Returns null for a null bitmap. PNG is lossless, so the quality value of 90 does not change
     * the output.
     */
    public static byte[] compressToPng(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 90, baos);
        return baos.toByteArray();
    }

    /**
     * Compresses on an AsyncTask worker thread. onPostExecute then hands the bytes to callback on
     * the main thread, and any exception the callback throws is only printed.
     */
    public static void generateThumbnail(Bitmap bmp, final ThrowingConsumer<byte[]> callback) {
        new AsyncTask<Bitmap, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Bitmap... params) {
                byte[] getBytes = compressToPng(bmp);
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
                newOpts.inJustDecodeBounds = true;
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                // inJustDecodeBounds is turned off right after, so the second decode returns a
                // real bitmap.
                BitmapFactory.decodeByteArray(getBytes, 0, getBytes.length, newOpts);
                newOpts.inJustDecodeBounds = false;
                int w = newOpts.outWidth;
                int h = newOpts.outHeight;
                Logger.debug("ThumbDataTasker getImage w= " + w + "   h= " + h);
                float ww = 360;//这里设置宽度为360f
                float hh = 360;//这里设置高度为360f
                //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
                int be = 1;//be=1表示不缩放
                // The sample factor comes from the longer side divided by 360, truncated. For
                // 1080x720, w >= h and 1080 > 360, so be = 3. A 300x200 image keeps be = 1. The
                // decoder may round inSampleSize down to a power of two.
                if (w >= h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
                    be = (int) (newOpts.outWidth / ww);
                } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
                    be = (int) (newOpts.outHeight / hh);
                }
                // Keeps the sample factor at 1 or more.
                if (be <= 0)
                    be = 1;
                newOpts.inSampleSize = be;//设置缩放比例
                Logger.debug("ThumbDataTasker  be = " + be);
                //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
                Bitmap mBitmap = BitmapFactory.decodeByteArray(getBytes, 0, getBytes.length, newOpts);
                int options = 100;
                //压缩图片
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Starts at JPEG quality 100, whatever value options holds.
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // Integer division means the loop continues while the output is at least 31 * 1024
                // = 31744 bytes. Quality drops by 5 each pass, so after 20 passes options reaches
                // 0 and the loop stops even if the output is still larger.
                while (baos.toByteArray().length / 1024 > 30 && options > 0) {    //循环判断如果压缩后图片是否大于30kb,大于继续压缩
                    baos.reset();//重置baos即清空baos
                    options -= 5;//每次都减少5
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
                    Logger.debug("ThumbDataTasker options = " + options);
                    Logger.debug("ThumbDataTasker fileSize = " + baos.toByteArray().length / 1024);
                }
                try {
                    baos.flush();//刷新此输出流并强制写出所有缓冲的输出字节
                    baos.close();//关闭此输出流并释放与此流有关的所有系统资源
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A ByteArrayOutputStream still returns its bytes after close, so the final buffer
                // is what the callback gets.
                return baos.toByteArray();
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                try {
                    callback.accept(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(bmp);
    }

    /**
     * getByteCount is the bitmap's uncompressed pixel memory, not an encoded size. A 200x200
     * ARGB_8888 bitmap gives 160000 bytes, or 156.25 KB, which takes the JPEG branch. Anything
     * under 32 KB is encoded as lossless PNG.
     */
    public static byte[] compressBitmapToLimit(Bitmap bmp) {
        float kb = bmp.getByteCount() / 1024f;
        byte[] result = null;
        if (kb >= 32) { // 超过32KB则压缩
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Quality scales with the ratio 32 KB / pixel size. For 156.25 KB, round(32 / 156.25 *
            // 100) = round(20.48) = 20. For 1000x1000 ARGB_8888 (3906.25 KB) it gives round(0.82)
            // = 1.
            float i = Math.round(32f / kb * 100);
            bmp.compress(Bitmap.CompressFormat.JPEG, (int) i, baos);
            result = baos.toByteArray();
        } else {
            result = compressToPng(bmp);
        }
        return result;
    }

    /**
     * relativeTime is epoch milliseconds. Calendar fields are compared in the default time zone
     * against the current clock. The result is today or yesterday with a time, a weekday with a
     * time, month-day, or year-month-day.
     */
    public static String formatRelativeTime(Context context, long relativeTime) {
        String[] weekStr = new String[]{
                context.getResources().getString(R.string.sunday),
                context.getResources().getString(R.string.monday),
                context.getResources().getString(R.string.tuesday),
                context.getResources().getString(R.string.wednesday),
                context.getResources().getString(R.string.thursday),
                context.getResources().getString(R.string.friday),
                context.getResources().getString(R.string.saturday),
        };
        Calendar curDate = Calendar.getInstance();
        curDate.setTimeInMillis(System.currentTimeMillis());
        Calendar thenDate = Calendar.getInstance();
        thenDate.setTimeInMillis(relativeTime);

        int curYear = curDate.get(Calendar.YEAR);
        int thenYear = thenDate.get(Calendar.YEAR);
        int curMonth = curDate.get(Calendar.MONTH) + 1;
        int thenMonth = thenDate.get(Calendar.MONTH) + 1;
        int curDay = curDate.get(Calendar.DAY_OF_MONTH);
        int thenDay = thenDate.get(Calendar.DAY_OF_MONTH);
        // Hour and minute are zero-padded to two digits, so 9:05 shows as "09:05".
        String thenHour = thenDate.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + thenDate.get(Calendar.HOUR_OF_DAY) : thenDate.get(Calendar.HOUR_OF_DAY) + "";
        String thenMin = thenDate.get(Calendar.MINUTE) < 10 ? "0" + thenDate.get(Calendar.MINUTE) : thenDate.get(Calendar.MINUTE) + "";

        if (thenYear == curYear) {// 同一年份
            if (thenMonth == curMonth) {// 同一月份
                if (thenDay == curDay) {// 同一天
                    return context.getString(R.string.today) + " " + thenHour + ":" + thenMin;
                }

                // dayDiff is only computed inside the same month. When the current day is 10, day
                // 9 gives "yesterday", day 3 (diff 7) gives a weekday, and day 2 (diff 8) gives
                // month-day. A later day in the same month gives a negative diff and falls to
                // month-day. The last day of the previous month also falls to month-day.
                int dayDiff = curDay - thenDay;
                if (dayDiff == 1) {
                    return context.getString(R.string.yesterday) + " " + thenHour + ":" + thenMin;
                } else if (dayDiff > 1 && dayDiff <= 7) {// 显示星期，2-7天之间
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes
                    // weekStr, which starts at Sunday.
                    int week = thenDate.get(Calendar.DAY_OF_WEEK) - 1;
                    if (week < 0) {
                        week = 0;
                    }
                    return weekStr[week] + " " + thenHour + ":" + thenMin;
                }
                // Month and day are joined with a hyphen without zero padding, and the month is
                // already shifted to 1-12.
                return thenMonth + "-" + thenDay;

            } else {
                return thenMonth + "-" + thenDay;
            }
        }
        // A different year gives year, month and day joined by hyphens without padding.
        return thenYear + "-" + thenMonth + "-" + thenDay;

    }

    /**
     * 格式化我的空间动态时间
     */

    public static String formatZoneDate(Date date, Date curDate, Context context) {
        // A null curDate means "now".
        if (curDate == null) {
            curDate = new Date();
        }
        // Formatting curDate and parsing it back cuts it to the fields that the
        // my_zone_compare_format pattern keeps, and that value becomes endTime. The label depends
        // on how far date lies before endTime: 24 hours or less, 48 hours or less, or more.
        SimpleDateFormat formatCompare = new SimpleDateFormat(context.getString(R.string.my_zone_compare_format));
        SimpleDateFormat formatTime = new SimpleDateFormat(context.getString(R.string.my_zone_time_format));
        String temp = formatCompare.format(curDate);
        try {
            Date endTime = formatCompare.parse(temp);
            // When endTime lands on the start of the current day, any date at or after it is
            // "today". A date 10 hours before it is "yesterday", a date 30 hours before it is the
            // day before yesterday, and older dates use my_zone_time_format.
            if (endTime.getTime() - date.getTime() <= 0) {//今天
                return context.getString(R.string.today);
            } else if (endTime.getTime() - date.getTime() > 0 && endTime.getTime() - date.getTime() <= 1000 * 60 * 60 * 24) {//昨天
                return context.getString(R.string.yesterday);
            } else if (endTime.getTime() - date.getTime() >= 1000 * 60 * 60 * 24 && endTime.getTime() - date.getTime() <= 1000 * 60 * 60 * 24 * 2) {
                return context.getString(R.string.my_zone_day_befor_yesterday);
            } else {
                return formatTime.format(date);
            }
        } catch (ParseException e) {
            // If parsing fails, the exception is printed and the method falls through to return an
            // empty string.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Within the same calendar year, a past date up to 24 hours old shows as hours, minutes or
     * "now", and anything else uses the month pattern. A different year uses the year pattern.
     * Future dates in the same year also take the month pattern.
     */
    public static String formatCommentTime(Date date, Date curDate, Context context) {
        if (curDate == null) {
            curDate = new Date();
        }
        SimpleDateFormat formatYear = new SimpleDateFormat(context.getString(R.string.my_zone_comment_year_format));
        SimpleDateFormat formatMonth = new SimpleDateFormat(context.getString(R.string.my_zone_comment_month_format));
        Calendar cal = Calendar.getInstance();
        cal.setTime(curDate);
        Calendar calCom = Calendar.getInstance();
        calCom.setTime(date);
        //同一年
        if (cal.get(Calendar.YEAR) == calCom.get(Calendar.YEAR)) {
            if (cal.getTimeInMillis() - calCom.getTimeInMillis() > 0 && cal.getTimeInMillis() - calCom.getTimeInMillis() <= 1000 * 60 * 60 * 24) {
                long time = cal.getTimeInMillis() - calCom.getTimeInMillis();
                // Integer division truncates. 90 minutes (5,400,000 ms) shows as 1 hour and 30
                // minutes shows as 30. Exactly 60,000 ms is not greater than one minute, so it
                // shows as "now".
                if (time >= 1000 * 60 * 60) {
                    return context.getString(R.string.my_zone_comment_time_hour, time / (1000 * 60 * 60));
                } else if (time > 1000 * 60) {
                    return context.getString(R.string.my_zone_comment_time_min, time / (1000 * 60));
                } else {
                    return context.getString(R.string.my_zone_comment_time_now);
                }
            } else {
                return formatMonth.format(date);
            }
        } else {
            return formatYear.format(date);
        }
    }

    /**
     * The map values are copied into a list so they can be walked by index. callback gets (true,
     * null) once all plugins succeed, or (false, message) at the first failure, which stops the
     * walk.
     */
    public static void reportOfflinePlugins(Context context, ThrowingBiConsumer<Boolean, String> callback) {
        Map<String, IPlatformPlugin> plugins = BaseApplication.fromContext(context).getPlatformPlugins();
        List<IPlatformPlugin> ps = new ArrayList<>();
        for (IPlatformPlugin p : plugins.values()) {
            ps.add(p);
        }
        reportOfflineRecursive(0, ps, callback);
    }

    /**
     * If reportOfflineLocalDevice returns true, this call returns and the walk resumes only inside
     * the passed callback. A plugin that returns true must therefore call it, or the chain stalls.
     * If it returns false, the next plugin is tried at once.
     */
    private static void reportOfflineRecursive(final int index, final List<IPlatformPlugin> plugins, final ThrowingBiConsumer<Boolean, String> callback) {
        // A null list, an empty list or an index past the end all count as success.
        if (plugins == null || index >= plugins.size()) {
            try {
                callback.accept(true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (plugins.get(index).reportOfflineLocalDevice(new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean result, String message) throws Exception {
                if (result) {
                    reportOfflineRecursive(index + 1, plugins, callback);
                } else {
                    try {
                        callback.accept(false, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        })) {
            return;
        }

        reportOfflineRecursive(index + 1, plugins, callback);
    }

    /**
     * Entries are walked in plugins.xml order, and for each entry the first plugin whose
     * supportList holds its device type is added. A plugin appears once for every entry it
     * matches. An empty or null plugin map gives an empty list without loading the XML.
     */
    public static List<IPlatformPlugin> getAvailablePlugins(Context context) {
        List<IPlatformPlugin> result = new ArrayList<>();
        Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(context).getPlatformPlugins();
        if (plugins == null || plugins.size() <= 0) {
            return result;
        }
        List<PluginList.Plugin> pluginInfos = loadPluginList(context).getPluginList();
        for (PluginList.Plugin info : pluginInfos) {

            for (IPlatformPlugin o : plugins.values()) {
                if (o.supportList().contains(info.getDeviceType())) {
                    result.add(o);
                    break;
                }
            }

        }
        return result;
    }

    /**
     * Returns the first plugin in map iteration order that supports deviceType, or null if none
     * does.
     */
    public static IPlatformPlugin findPluginForDevice(Context context, DeviceType deviceType) {
        Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(context).getPlatformPlugins();
        for (IPlatformPlugin o : plugins.values()) {
            if (o.supportList().contains(deviceType)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Entries without a channel are skipped. Unlike getAvailablePlugins, every plugin that
     * supports the entry's device type gets the channel, not just the first.
     */
    public static void applyDeviceChannels(Context context) {
        Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(context).getPlatformPlugins();
        if (plugins == null || plugins.size() <= 0) {
            return;
        }
        List<PluginList.Plugin> pluginInfos = loadPluginList(context).getPluginList();
        for (PluginList.Plugin info : pluginInfos) {

            if (info.getChannel() == null) {
                continue;
            }

            for (IPlatformPlugin o : plugins.values()) {
                if (o.supportList().contains(info.getDeviceType())) {
                    o.setDeviceChannel(info.getDeviceType(), info.getChannel());
                }
            }

        }
    }

    public static synchronized PluginList loadPluginList(Context ctx) {
        // Only the first call parses. Later calls return the cached list, even one left partial by
        // an earlier failure. The start-up task and a screen may ask at once, and the list is
        // published before it is filled: one caller at a time.
        if (pluginList == null) {
            InputStream in = null;
            try {
                in = ctx.getAssets().open("plugins.xml");
                //获得pull解析器对象
                XmlPullParser parser = Xml.newPullParser();
                //指定解析的文件和编码格式
                parser.setInput(in, "UTF-8");
                // Pull parsing state: a category tag opens a new list, each plugin tag opens a new
                // entry, and child tags fill in the current entry. A closing plugin tag appends
                // the entry to the open category's list. A closing category tag stores that list
                // under the category name.
                int eventType = parser.getEventType();
                String category = null;
                List<PluginList.Plugin> plugins = null;
                PluginList.Plugin plugin = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            pluginList = new PluginList();
                            break;

                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("category")) {
                                // The first attribute of the category tag is taken as its name,
                                // whatever that attribute is called.
                                category = parser.getAttributeValue(0);
                                plugins = new ArrayList<>();
                            } else if (parser.getName().equals("plugin")) {
                                plugin = new PluginList.Plugin();
                            } else if (parser.getName().equals("description") && plugin != null) {
                                // next() moves to the element's text event, and getText reads it.
                                // The loop's own next() then steps past that text.
                                parser.next();
                                plugin.setDescription(parser.getText());
                            } else if (parser.getName().equals("type") && plugin != null) {
                                parser.next();
                                // Text that is not a number throws NumberFormatException here. It
                                // is not caught by the handlers below and leaves the method.
                                plugin.setType(Integer.parseInt(parser.getText()));
                            } else if (parser.getName().equals("model") && plugin != null) {
                                parser.next();
                                plugin.setModule(Integer.parseInt(parser.getText()));
                            } else if (parser.getName().equals("channel") && plugin != null) {
                                parser.next();
                                plugin.setChannel(Long.parseLong(parser.getText()));
                            }
                            break;

                        //判断当前事件是否是标签元素结束事件
                        case XmlPullParser.END_TAG:
                            if (parser.getName().equals("category")) {
                                if (pluginList != null) {
                                    pluginList.addPlugin(category, plugins);
                                }
                            } else if (parser.getName().equals("plugin") && plugins != null) {
                                // A plugin outside any category is dropped, because plugins is
                                // still null.
                                plugins.add(plugin);
                            }
                            break;
                    }
                    //进入下一个元素并触发相应事件
                    eventType = parser.next();
                }
            } catch (IOException e) {
                // Errors only print. pluginList keeps whatever was built so far, and it stays null
                // if the asset could not be opened.
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        // The asset stream is closed on every path that opened it.
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return pluginList;
    }

    public static void sendWaterfallRefresh(Context context) {
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("com.mibetro.midrive.refresh.waterfall");
        // sendBroadcastSync delivers to the receivers registered for this action in the process
        // before it returns, on the calling thread.
        lbm.sendBroadcastSync(intent);
    }


    /**
     * Returns 1 for an email, 2 for a phone number and -1 for neither, and email is checked first.
     * matches needs the whole string, so a phone number must be exactly 11 digits: 10 or 12 digits
     * give -1. The input is lowercased first so upper-case email letters still match. A null
     * account throws.
     */
    public static int checkAccountType(String account) {
        String inputStr = account.toLowerCase(); //E-mail忽略大小写
        String emailPattern = "^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$";
        String phonePattern = "\\d{11}";
        boolean isEmail = inputStr.matches(emailPattern);
        boolean isPhone = inputStr.matches(phonePattern);
        if (!isEmail && !isPhone) {
            return -1;//格式不符
        } else if (isEmail) {
            return 1;//邮箱
        } else if (isPhone) {
            return 2;//手机号
        }
        return -1;
    }

    /**
     * Uses the same lowercase email rule as checkAccountType and returns 1 on a match, otherwise
     * -1.
     */
    public static int checkEmailFormat(String account) {
        String inputStr = account.toLowerCase(); //E-mail忽略大小写
        String emailPattern = "^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$";
        boolean isEmail = inputStr.matches(emailPattern);
        if(isEmail){
            return 1;//邮箱
        }
        return -1;
    }


    //是否支持
    public static boolean isFeatureSupported(Context ctx, String feature) {
        // A feature counts as supported unless it appears in the unsupport_features array. The
        // match is exact and case-sensitive, and a null feature throws.
        String[] ufs = ctx.getResources().getStringArray(R.array.unsupport_features);
        if (ufs != null && ufs.length > 0) {
            for (String uf : ufs) {
                if (feature.equals(uf)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps the text before the first "%%" and trims it, so "Title %% extra" gives "Title". A
     * title that starts with "%%" gives an empty string.
     */
    public static String stripSuffixAfterSeparator(String title) {
        if (title.contains("%%")) {
            return title.split("%%")[0].trim();
        } else {
            return title;
        }
    }

    /**
     * Removes only the first "%%" and then trims the ends, so "A %% B" becomes "A  B" with two
     * inner spaces. A second "%%" stays in place.
     */
    public static String removeSeparator(String title) {
        if (title.contains("%%")) {
            return title.replaceFirst("%%", "").trim();
        } else {
            return title;
        }
    }

    /**
     * Returns true when any running process reported by ActivityManager has the app's package name
     * as its process name.
     */
    public static boolean isAppProcessRunning(Context context) {
        boolean isAppProcessRunning = false;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo info:list){
            if(info.processName.equals(MiDrive.getInstance(context).getPackageName()))
            {
                isAppProcessRunning = true;
            }
        }
        return  isAppProcessRunning;
    }

    /**
     * Returns false when clazz does not resolve to an activity. Otherwise it checks the root
     * (baseActivity) of at most 10 running tasks, so true means the activity started some task,
     * not that it is currently in front.
     */
    public static boolean isActivityOnTop(Context context, Class<?> clazz) {

        Intent intent = new Intent(context, clazz);
        ComponentName cmpName = intent.resolveActivity(context.getPackageManager());
        boolean flag = false;
        if (cmpName != null) { // 说明系统中存在这个activity
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                if (taskInfo.baseActivity.equals(cmpName)) {
                    //说明它已经启动了
                    flag = true;
                    break;  //跳出循环，优化效率
                }
            }
        }
        return flag;
    }

    /**
     * True when the user_center_list resource array contains the item "zone".
     */
    public static boolean isZoneInUserCenter(Context context) {
        String[] ufs = context.getResources().getStringArray(R.array.user_center_list);
        for (String item : ufs
                ) {

            if ("zone".equals(item)){
                return true;
            }
        }
        return false;
    }

}
