/*
 * Static helpers for a dashcam and smart-mirror app, grouped around a device key string such as
 * "70mai2SmartMirror" that resolveDeviceKey derives from a device's type and module numbers. That
 * key then drives isSsidMatchingDevice, buildSsid, getSimSupport and getProductForm, while
 * findPluginForDevice and findPluginForType go from a cached device detail to the first platform
 * plugin that lists its type. A second group handles media. getVideoThumbnail asks MediaStore and
 * falls back to getVideoFrame, and compressThumbnailAsync turns a bitmap into a JPEG of about 30
 * KB on a background thread. The rest build local-server URLs, base64 data URIs, millisecond
 * timestamps and numeric version codes, copy POI fields between two models, and wipe local
 * databases and caches. Every method is static, and the only fields are two public projection
 * arrays.
 */
package com.mibetro.smartmirror.util;

import com.mibetro.smartmirror.api.ApiConstants;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.mibetro.midrive.app.map.model.PoiEntity;
import com.mibetro.midrive.app.map.model.AddressInfo;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.smartmirror.MJPlugin;
import com.mibetro.smartmirror.Mai2Plugin;
import com.mibetro.smartmirror.Mai3Plugin;
import com.mibetro.smartmirror.Mai4Plugin;
import com.mibetro.smartmirror.Mai5Plugin;
import com.mibetro.smartmirror.Mai6Plugin;
import com.mibetro.smartmirror.MaiPlugin;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.DatabaseManager;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.DBSearchPoi;
import com.mibetro.smartmirror.model.SupportSim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class MediaHelper {
    /**
     * Columns requested by getVideoThumbnail: the file path and the row id it needs to look up a
     * thumbnail.
     */
    public static String[] projectionWithDataAndId = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID };
    public static String[] projectionWithDataAndVideoId = { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };

    /**
     * Returns false when not on Wi-Fi, when the SSID is null, or when the key is not one of the
     * known keys. The SSID is upper-cased and each pattern is upper-cased too, so the test ignores
     * case. Because the check is contains rather than a prefix test, the quotes Android puts
     * around a readable SSID do not matter. Only "70maiSmartMirror" looks for "70MAI-"; every
     * other known key looks for "MAIOS-".
     */
    public static boolean isSsidMatchingDevice(Context context, String key) {
        if (CommonUtils.isWifiConnected(context)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            if (ssid == null) return false;
            ssid = ssid.toUpperCase();
            if (key.equals("70maiSmartMirror")) {
                return ssid.contains("70mai-".toUpperCase());
            } else if (key.equals("MJSmartMirror")) {
                return ssid.contains("MAIOS-".toUpperCase());
            } else if (key.equals("70mai2SmartMirror")) {
                return ssid.contains("MAIOS-".toUpperCase());
            } else if (key.equals("FordSmartMirror")) {
                return ssid.contains("MAIOS-".toUpperCase());
            } else if (key.equals("70mai3SmartMirror")) {
                return ssid.contains("MAIOS-".toUpperCase());
            } else if (key.equals("70mai4SmartMirror")) {
                return ssid.contains("MAIOS-".toUpperCase());
            } else if (key.equals("70mai5SmartMirror")) {
                return ssid.contains("MAIOS-".toUpperCase());
            } else if (key.equals("70mai6SmartMirror")) {
                return ssid.contains("MAIOS-".toUpperCase());
            }
        }
        return false;
    }

    /**
     * Builds the hotspot name from the last four characters of the serial number, e.g.
     * "70maiSmartMirror" with a serial ending in "A1B2" gives "70mai-A1B2", and the other known
     * keys give "MAIOS-A1B2". A null or empty serial, or an unknown key, returns null. Unlike
     * isSsidMatchingDevice, the case is left as given.
     */
    public static String buildSsid(Context context, String key, String serNum) {
        String ssid = null;
        if (!TextUtils.isEmpty(serNum)) {
            if (key.equals("70maiSmartMirror")) {
                ssid = "70mai-" + serNum.substring(serNum.length()-4);
            } else if (key.equals("MJSmartMirror")) {
                ssid = "MAIOS-" + serNum.substring(serNum.length() - 4);
            } else if (key.equals("70mai2SmartMirror")) {
                ssid = "MAIOS-" + serNum.substring(serNum.length() - 4);
            } else if (key.equals("70mai3SmartMirror")) {
                ssid = "MAIOS-" + serNum.substring(serNum.length() - 4);
            } else if (key.equals("70mai4SmartMirror")) {
                ssid = "MAIOS-" + serNum.substring(serNum.length() - 4);
            } else if (key.equals("70mai5SmartMirror")) {
                ssid = "MAIOS-" + serNum.substring(serNum.length() - 4);
            } else if (key.equals("70mai6SmartMirror")) {
                ssid = "MAIOS-" + serNum.substring(serNum.length() - 4);
            } else if (key.equals("FordSmartMirror")) {
                ssid = "MAIOS-" + serNum.substring(serNum.length() - 4);
            }
        }
        return ssid;
    }

    /**
     * Looks up the MediaStore video row whose DATA path equals filePath. If it finds one, it
     * returns the system thumbnail for that id; otherwise it decodes a frame straight from the
     * file through getVideoFrame. Either path may return null.
     */
    public static Bitmap getVideoThumbnail(String filePath) {
        int videoId = -1;
        ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
        String selection = MediaStore.Video.Media.DATA + " = ?";
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projectionWithDataAndId, selection, new String[]{filePath}, null);
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            // When several rows share the path, each pass overwrites videoId, so the id of the
            // last row wins.
            do {
                videoId = cursor.getInt(idColumn);
            }
            while (cursor.moveToNext());
        }
        // The cursor is closed before any decoding so it is released on both branches below.
        if (cursor != null) {
            cursor.close();
        }
        // videoId stays -1 when the query returned no row or a null cursor, which sends control to
        // the frame fallback.
        if (videoId >= 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            // RGB_565 uses 2 bytes per pixel instead of 4, halving the thumbnail's memory at the
            // cost of alpha and colour depth.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // MINI_KIND 缩略图
            Bitmap bitmap1 = MediaStore.Video.Thumbnails.getThumbnail(cr, videoId, MediaStore.Images.Thumbnails.MINI_KIND, options);
            return bitmap1;
        } else {
            // 没有与选择条件匹配的视频
            Bitmap bitmap = getVideoFrame(filePath);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Builds the folder inside the app's media cache directory. mkdirs reports failure by
     * returning false rather than throwing, and that result is ignored, so callers get the File
     * whether or not the folder could be created.
     */
    public static File getOrCreateDir(Context context, String dirname) {
        File cacheFile = CommonUtils.getDiskCacheDir(context, AppConfig.MEDIA_CACHE_DIR);
        File dir = new File(cacheFile, dirname);

        if(!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dir;
    }

    /**
     * extension is written as the media type, so pass a value such as "image/png".
     */
    public static String toDataUri(ByteArrayOutputStream stream, String extension) {
        // NO_WRAP keeps the base64 text on one line, which a data URI needs.
        String header = "data:" + extension + ";base64,";
        return header + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Base64.DEFAULT, unlike the data-URI helpers, inserts line breaks into long output, so this
     * result is not meant to be embedded in a URI.
     */
    public static String encodeBase64(ByteArrayOutputStream stream) {
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Same header and encoding as the stream overload, for callers that already hold the bytes.
     */
    public static String toDataUri(byte[] data, String extension) {
        String header = "data:" + extension + ";base64,";
        return header + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Returns null when the file does not exist or cannot be read in full. The file is read in 1 KB
     * chunks.
     */
    public static byte[] readFileBytes(File file) {
        if (!file.exists()) {
            return null;
        }
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] b=new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray
                // after the finally block still returns everything that was read.
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bos.toByteArray();
    }

    /**
     * 获取视频缩略图（第一帧）
     *
     * @param filePath：视频地址
     */
    public static Bitmap getVideoFrame(String filePath) {
        // The retriever is released in the finally block whether decoding succeeded or threw.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            // An unreadable path or format throws a RuntimeException here, and the method then
            // returns null.
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            // Not a readable video; return null.
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
    }

    /**
     * Plain concatenation: folder must bring its own leading and trailing slashes, and filename
     * and userName are inserted as given.
     */
    public static String buildFileUrl(String folder, String filename, String userName) {
        return ApiConstants.getLocalServerUrl() + folder + filename + "?userName=" + userName;
    }

    public static String buildThumbnailUrl(String filename, String userName) {
        // Swaps the extension for "jpg", so "clip.mp4" becomes "clip.jpg". A name with no dot, or
        // whose only dot is its first character such as ".mp4", is kept unchanged because the
        // index must be above 0.
        if (filename.lastIndexOf(".") > 0) {
            filename = filename.substring(0, filename.lastIndexOf(".") + 1) + "jpg";
        }
        return ApiConstants.getLocalServerUrl() + "/thumbnail/" + filename + "?userName=" + userName;
    }

    /**
     * Same shape as buildFileUrl, with the path taking the place of the folder.
     */
    public static String buildPathUrl(String filePath, String filename, String userName) {
        return ApiConstants.getLocalServerUrl() + filePath + filename + "?userName=" + userName;
    }

    /**
     * Maps null, zero and negative values to "0"; any positive value becomes its decimal text.
     */
    public static String formatPositiveLong(Long l) {
        if (l == null || l <= 0) {
            return "0";
        }
        return l + "";
    }

    /**
     * Expects date as yyyyMMdd and timestamp as HHmm, so date needs at least 8 characters and
     * timestamp at least 4. The result is epoch milliseconds in the default time zone, as a
     * string, and an empty input gives "0".
     */
    public static String parseTimestamp(String date, String timestamp) {
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(timestamp)) {
            return "0";
        }

        int year = CommonUtils.parseIntSafe(date.substring(0, 4));
        int month = CommonUtils.parseIntSafe(date.substring(4, 6));
        int day = CommonUtils.parseIntSafe(date.substring(6, 8));

        int hour = CommonUtils.parseIntSafe(timestamp.substring(0, 2));
        int minute = CommonUtils.parseIntSafe(timestamp.substring(2, 4));

        // The calendar starts at the current instant and only year through minute are overwritten,
        // so its seconds and milliseconds are those of the moment of the call.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Calendar months count from 0, so month 4 becomes 3; a parsed month of 0 or less is
        // pinned to 0, which is January.
        calendar.set(Calendar.MONTH, (month > 0 ? month - 1 : 0));
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        return "" + calendar.getTimeInMillis();
    }

    /**
     * Reads the "MIDRIVE_CHANNEL" entry from the app's manifest meta-data, and returns null if the
     * package lookup fails or the entry is absent.
     */
    public static String getChannelName(Context context) {
        String name = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            name = appInfo.metaData.getString("MIDRIVE_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Copies id, address, latitude, longitude, name and time into a new database record;
     * toPoiEntity performs the reverse copy of the same six fields, and both pass null through.
     */
    public static DBSearchPoi toSearchPoi(PoiEntity entity) {
        if (entity == null) {
            return null;
        }
        DBSearchPoi poi = new DBSearchPoi();
        poi.setId(entity.getId());
        poi.setAddress(entity.getAddress());
        poi.setLatitude(entity.getLatitude());
        poi.setLongitude(entity.getLongitude());
        poi.setName(entity.getName());
        poi.setTime(entity.getTime());
        return poi;
    }

    public static PoiEntity toPoiEntity(DBSearchPoi poi) {
        if (poi == null) {
            return null;
        }
        PoiEntity entity = new PoiEntity();
        entity.setId(poi.getId());
        entity.setAddress(poi.getAddress());
        entity.setLatitude(poi.getLatitude());
        entity.setLongitude(poi.getLongitude());
        entity.setName(poi.getName());
        entity.setTime(poi.getTime());
        return entity;
    }

    /**
     * Returns true when version2 is numerically lower than version1, so ("1.2.0", "1.1.9") gives
     * true. A null version1 gives false, and equal versions give false.
     */
    public static boolean isVersionOlder(String version1, String version2) {
        if (version1 == null) {
            return false;
        }
        long version1Val = MediaHelper.parseVersionCode(version1);
        long version2Val = MediaHelper.parseVersionCode(version2);
        return version2Val < version1Val;
    }

    /**
     * Weights each dot-separated part by a power of 1000 counted from the right, so "1.2.3" gives
     * 1*1000000 + 2*1000 + 3 = 1002003. A part that fails to parse counts as 0, so "1.x.3" gives
     * 1000003.
     */
    public static long parseVersionCode(String version) {
        long versionVal = 0L;
        String[] array = version.split("\\.");
        for (int i = 0; i < array.length; i++) {
            int exp = array.length - i - 1;
            String level = array[i];
            double val;
            try {
                val = Integer.parseInt(level) * Math.pow(1000, exp);
            } catch (Exception e) {
                val = 0;
            }
            // 每一步的和都截断为long
            versionVal = (long) (versionVal + val);
        }
        return versionVal;
    }

    public static void clearLocalData(Context context) {
        // Clears search history and general positions from the database, then resets the device
        // cache through its own manager.
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        databaseManager.clearSearchPois();
        databaseManager.clearGeneralPositions();
        DeviceCacheManager.getInstance(context).reset();
        // The collected places go last, after search history, positions and device cache.
        databaseManager.clearCollectionPositions();
    }

    /**
     * For PNG, Bitmap.compress is lossless and ignores the quality argument, so 90 has no effect.
     * A null bitmap gives null.
     */
    public static byte[] bitmapToPng(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
        return baos.toByteArray();
    }

    /**
     * An empty array gives null without decoding. Bytes that BitmapFactory cannot decode also give
     * null.
     */
    public static Bitmap bytesToBitmap(byte[] data) {
        if (data.length != 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap;
        }
        return null;
    }

    /**
     * Runs the compression in AsyncTask.doInBackground off the main thread, then hands the bytes
     * to the consumer in onPostExecute on the main thread. Any exception the consumer throws is
     * caught and printed, so it never reaches the task.
     */
    public static void compressThumbnailAsync(Bitmap bitmap, ThrowingConsumer<byte[]> consumer) {
        new AsyncTask<Bitmap, Void, byte[]>() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                deliverResult(bytes);
            }

            // Re-encodes the captured bitmap as PNG, reads only its bounds, and decodes it again
            // with a sample size that brings the longer side near 360 px. It then writes JPEG at
            // quality 100 and lowers the quality in steps of 5 until the output drops under the
            // size limit.
            protected byte[] compressBitmap(Bitmap... params) {
                byte[] pngData = bitmapToPng(bitmap);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
                // allocates no pixels.
                BitmapFactory.decodeByteArray(pngData, 0, pngData.length, options);
                int w = options.outWidth;
                int h = options.outHeight;

                Logger.log("ThumbDataTasker getImage w= " + w + "   h= " + h);

                // An image no larger than 360 px on both sides keeps be at 1 and is decoded at
                // full size. A portrait 1080x1920 takes the height branch: (int)(1920 / 360) = 5.
                int be = 1;//be=1表示不缩放
                // Square images take the width branch. For 1920x1080, be = (int)(1920 / 360) = 5.
                // BitmapFactory may round the sample size down to a power of two.
                if (w >= h && w > 360f) {//如果宽度大的话根据宽度固定大小缩放
                    be = (int) (options.outWidth / 360f);
                } else if (w < h && h > 360f) {//如果高度高的话根据高度固定大小缩放
                    be = (int) (options.outHeight / 360f);
                }
                if (be <= 0) {
                    be = 1;
                }
                options.inSampleSize = be;//设置缩放比例

                Logger.log("ThumbDataTasker  be = " + be);

                //重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false哦
                options.inJustDecodeBounds = false;
                Bitmap scaledBitmap = BitmapFactory.decodeByteArray(pngData, 0, pngData.length, options);

                int options2 = 100;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, options2, baos);//质量压缩，100表示不压缩

                // Integer division by 1024 means the loop stops once the output is under 31 * 1024
                // = 31744 bytes. Starting from quality 100, it makes at most 20 passes, ending at
                // quality 0.
                while (baos.toByteArray().length / 1024 > 30) {      //循环判断如果压缩后图片是否大于30kb,大于继续压缩
                    baos.reset();//重置baos即让下一次的写入覆盖之前的内容
                    options2 -= 5;//每次都减少5
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, options2, baos);//这里压缩options%，把压缩后的数据存放到baos中

                    Logger.log("ThumbDataTasker options = " + options2);
                    Logger.log("ThumbDataTasker fileSize = " + baos.toByteArray().length / 1024);

                    // Without this break, an image still over the limit at quality 0 would keep
                    // reducing the quality into negative values.
                    if (options2 <= 0) {
                        break;
                    }
                }
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return baos.toByteArray();
            }

            @Override
            protected byte[] doInBackground(Bitmap... params) {
                // The params argument carries the bitmap given to execute, though compressBitmap
                // encodes the bitmap captured from the enclosing call.
                return compressBitmap(params);
            }

            protected void deliverResult(byte[] fileData) {
                try {
                    consumer.accept(fileData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(bitmap);
    }

    /**
     * 适配设备类型与productList，KEY
     * @return 设备对应的KEY
     */
    public static String resolveDeviceKey(Context context, DBDeviceDetail detail) {
        // Type and module are compared against null first because comparing a null wrapper with an
        // int would unbox it and throw. Each branch needs both numbers, and any unmatched pair,
        // including nulls, falls back to "70maiSmartMirror". Example: type 14 with module 14002
        // gives "70mai4SmartMirror".
        if (detail.getType() != null && detail.getType() == 7 && detail.getModule() != null && detail.getModule() == 7001) {
            return "MJSmartMirror";
        } else if (detail.getType() != null && detail.getType() == 7 && detail.getModule() != null && detail.getModule() == 7002) {
            return "FordSmartMirror";
        } else if (detail.getType() != null && detail.getType() == 14 && detail.getModule() != null && detail.getModule() == 14001) {
            return "70mai2SmartMirror";
        } else if (detail.getType() != null && detail.getType() == 15 && detail.getModule() != null && detail.getModule() == 15001) {
            return "70mai3SmartMirror";
        } else if (detail.getType() != null && detail.getType() == 14 && detail.getModule() != null && detail.getModule() == 14002) {
            return "70mai4SmartMirror";
        } else if (detail.getType() != null && detail.getType() == 21 && detail.getModule() != null && detail.getModule() == 21001) {
            return "70mai5SmartMirror";
        } else if (detail.getType() != null && detail.getType() == 14 && detail.getModule() != null && detail.getModule() == 14004) {
            return "70mai6SmartMirror";
        } else {
            return "70maiSmartMirror";
        }
    }

    /**
     * sendBroadcastSync delivers the intent to this process's registered local receivers before
     * returning, so any refresh those receivers perform has already started when this method
     * returns.
     */
    public static void sendWaterfallRefresh(Context context) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("com.mibetro.midrive.refresh.waterfall");
        localBroadcastManager.sendBroadcastSync(intent);
    }

    /**
     * A failed lookup takes priority over the name: it shows the network-error string even if a
     * name is present, and an empty name shows the unknown-location string.
     */
    public static String getLocationTitle(Context context, AddressInfo addressInfo) {
        if (!addressInfo.isSuccess()) {
            return context.getString(R.string.sm_location_net_error);
        } else if (TextUtils.isEmpty(addressInfo.getName())) {
            return context.getString(R.string.sm_location_unknow);
        } else {
            return addressInfo.getName();
        }
    }

    /**
     * Same precedence as getLocationTitle, applied to the address; a nearby result gets the nearby
     * suffix appended.
     */
    public static String getLocationSubtitle(Context context, AddressInfo addressInfo) {
        if (!addressInfo.isSuccess()) {
            return context.getString(R.string.sm_location_net_error);
        } else if (TextUtils.isEmpty(addressInfo.getAddress())) {
            return context.getString(R.string.sm_location_unknow);
        } else {
            if (addressInfo.isNearby()) {
                return addressInfo.getAddress() + context.getString(R.string.sm_loocation_nearby);
            } else {
                return addressInfo.getAddress();
            }
        }
    }

    /**
     * Returns null when the device cache holds no detail for the key. Otherwise it copies the
     * detail's module and type into a DeviceType and resolves the plugin from that.
     */
    public static IPlatformPlugin findPluginForDevice(Context context, String deviceKey) {
        DBDeviceDetail deviceDetail = DeviceCacheManager.getInstance(context).getDeviceDetail(deviceKey);
        if (deviceDetail != null) {
            DeviceType deviceType = new DeviceType();
            deviceType.setModule(deviceDetail.getModule());
            deviceType.setType(deviceDetail.getType());
            return findPluginForType(context, deviceType);
        }
        return null;
    }

    /**
     * Plugins are tried in a fixed order and the first whose support list contains the type wins,
     * so a type listed by two plugins always goes to the earlier one. A type that no plugin lists
     * gives null.
     */
    public static IPlatformPlugin findPluginForType(Context context, DeviceType deviceType) {
        if (MaiPlugin.getInstance(context).supportList().contains(deviceType)) {
            return MaiPlugin.getInstance(context);
        } else if (Mai2Plugin.getInstance(context).supportList().contains(deviceType)) {
            return Mai2Plugin.getInstance(context);
        } else if (Mai3Plugin.getInstance(context).supportList().contains(deviceType)) {
            return Mai3Plugin.getInstance(context);
        } else if (Mai4Plugin.getInstance(context).supportList().contains(deviceType)) {
            return Mai4Plugin.getInstance(context);
        }else if (Mai5Plugin.getInstance(context).supportList().contains(deviceType)) {
            return Mai5Plugin.getInstance(context);
        }else if (Mai6Plugin.getInstance(context).supportList().contains(deviceType)) {
            return Mai6Plugin.getInstance(context);
        } else if (MJPlugin.getInstance(context).supportList().contains(deviceType)) {
            return MJPlugin.getInstance(context);
        }
        return null;
    }

    public static SupportSim getSimSupport(String key) {
        // A null key throws NullPointerException, since Java switches on a String call its
        // hashCode. Any unknown key gets SIM_NO.
        switch (key) {
            case "70maiSmartMirror":
                return SupportSim.SIM_NORMAL;
            case "70mai2SmartMirror":
                return SupportSim.SIM_PATCH;
            case "MJSmartMirror":
                return SupportSim.SIM_NO;
            case "FordSmartMirror":
                return SupportSim.SIM_NO;
            case "70mai3SmartMirror":
                return SupportSim.SIM_NORMAL;
            case "70mai4SmartMirror":
                return SupportSim.SIM_NO;
            case "70mai5SmartMirror":
                return SupportSim.SIM_NORMAL;
            case "70mai6SmartMirror":
                return SupportSim.SIM_NORMAL;
            default:
                return SupportSim.SIM_NO;
        }
    }

    public static String getProductForm(String key, Context context) {
        // Only "70mai5SmartMirror" gets the driving-mate form; every other key, known or not, gets
        // the smart-mirror form.
        switch (key) {
            case "70mai5SmartMirror":
                return context.getString(R.string.product_form_driving_mate);
            default:
                return context.getString(R.string.product_form_smart_mirror);
        }
    }
}
