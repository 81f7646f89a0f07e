package com.mibetro.midrive.base.config;

/**
 * App-wide settings shared by the modules; ApiPaths, ApiConstants and DeviceConstants extend it.
 */
public class AppConfig {
    /**
     * Folder and product names from the manifest meta-data APP_DIRECTORY and APP_PRODUCT, set by
     * the application at start-up.
     */
    public static String appDirectory;
    public static String appProduct;

    /**
     * Local clock minus server clock in ms, subtracted from System.currentTimeMillis() for the
     * signed "ts" of every request.
     */
    public static long timeOffset;

    /**
     * Folder under the disk cache dir for cloud downloads.
     */
    public static String downloadDir = "download";

    /**
     * Folder under the disk cache dir for the profile picture being edited.
     */
    public static String AVATAR_DIR = "avatar";

    /**
     * Folder under the disk cache dir for media the smart-mirror pages pick or record.
     */
    public static String MEDIA_CACHE_DIR = "media";

    /**
     * Rows of {".ext" in lower case, "mime/type"}.
     */
    public static final String[][] MIME_TYPES = {
            {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".png", "image/png"}, {".gif", "image/gif"},
            {".bmp", "image/bmp"}, {".mp4", "video/mp4"}, {".3gp", "video/3gpp"}, {".mov", "video/quicktime"},
            {".ts", "video/mp2t"}, {".txt", "text/plain"}, {".log", "text/plain"}, {".xml", "text/xml"},
            {".html", "text/html"}, {".json", "application/json"}, {".zip", "application/zip"},
            {".apk", "application/vnd.android.package-archive"}, {".bin", "application/octet-stream"}
    };

    public static boolean isDebug() {
        return com.mibetro.midrive.base.util.Logger.isDebug();
    }
}
