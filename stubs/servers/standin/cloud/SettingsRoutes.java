/*
 * Part of the cloud API stand-in: the settings side of an account, working in memory on the
 * account JSON objects of CloudServer.accounts (fields nickName, realName, gender, birthday,
 * drivingExperience, faceImageUrl, address, feedbacks, logs, dataExport, thirdPartyAuths).
 * Profile reads and updates (only the fields sent change), avatar and log uploads (multipart
 * resourceApi/uploadFile, or a presigned URL, a PUT to it and the "uploaded" report, for s3 and
 * fds), feedback, data export, third-party authorisations, the app version check with its
 * package file and md5, advertisement pages, web access tokens, and the h5 pages that
 * default_config.xml and the home adverts name, served as small HTML pages, and the pictures
 * they name (the adverts' and the shortcuts'), each a small PNG of one colour of its own.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.key.MibetroKeyUtils;
import com.sun.net.httpserver.HttpExchange;
import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Handler;
import standin.cloud.CloudServer.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SettingsRoutes {

    public static final int BAD_REQUEST = 500030;
    public static final int NOT_FOUND = 500031;
    public static final int UPLOAD_INCOMPLETE = 500032;
    public static final int EXPORT_NOT_READY = 500033;
    public static final int OAUTH_CODE_UNKNOWN = 500034;


    /** The app release offered by checkNewRomFromApp: version, desc (notes), file; null = none. */
    public volatile JSONObject appRelease;
    /** Advertisements by id: their title (their page is /h5/advert-<id>.html). */
    public final Map<String, String> adverts = new ConcurrentHashMap<>();
    /** Other /h5/ pages and pictures by path (the home adverts' links and pictures): their title. */
    public final Map<String, String> named = new ConcurrentHashMap<>();
    /** Xiaomi OAuth codes the stand-in knows -> the Xiaomi id they authorise (used once). */
    public final Map<String, Long> xiaomiCodes = new ConcurrentHashMap<>();
    /** How long a data export takes to create. */
    public volatile long exportDelayMs = 0;

    private final CloudServer server;
    private final SecureRandom random = new SecureRandom();
    /** Stored files by key: uploads, PUT objects and app packages (served at /files/<key>). */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Presigned upload keys -> {userID, uploadType, signature}. */
    private final Map<String, JSONObject> presigned = new ConcurrentHashMap<>();
    /** Web access tokens -> userID. */
    public final Map<String, Long> webTokens = new ConcurrentHashMap<>();

    private SettingsRoutes(CloudServer server) {
        this.server = server;
    }

    static SettingsRoutes install(CloudServer server) {
        SettingsRoutes r = new SettingsRoutes(server);
        r.add("/accountApi/getAllUserInfo", true, false, r::allUserInfo);
        r.add("/accountApi/updateUserInfo", true, false, r::updateUserInfo);
        r.add("/resourceApi/uploadFile", true, false, r::uploadFile);
        for (String cdn : new String[] {"s3", "fds"}) {
            r.add("/accountApi/V3/" + cdn + "GetUploadPresignedUrl", true, true, req -> r.presign(req, cdn));
            r.add("/accountApi/V3/" + cdn + "ObjectUploaded", true, true, r::objectUploaded);
        }
        r.add("/accountApi/V2/addAccountFeedBack", true, false, r::feedback);
        r.add("/userDataSecurityApi/accountDataDownload", true, false, req -> r.export(req, false));
        r.add("/userDataSecurityApi/refreshDownloadUrl", true, false, req -> r.export(req, true));
        r.add("/userDataSecurityApi/createAccountDataDownload", true, false, r::createExport);
        r.add("/Account3rdPartyAuthApi/get3rdPartyAuthList", true, false, r::authList);
        r.add("/Account3rdPartyAuthApi/add3rdPartyAuth", true, false, r::addAuth);
        r.add("/Account3rdPartyAuthApi/delete3rdPartyAuth", true, false, r::deleteAuth);
        r.add("/versionApi/V2/checkNewRomFromApp", false, false, r::checkNewRom);
        r.add("/advertisementApi/goAdvertisementPageByclient", false, false, req -> r.advertPage(req.body()));
        r.add("/accountApi/V3/getAccessToken", true, false, r::accessToken);
        server.serve("/s3/", r::put);
        server.serve("/fds/", r::put);
        server.serve("/files/", r::file);
        server.serve("/export/", r::exportFile);
        server.serve("/h5/", r::page);
        server.serve("/advertisementApi/goAdvertisementPage/", r::advertRedirect);
        return r;
    }

    /** Publishes an app package: checkNewRomFromApp offers it to older versions. */
    public void publishApp(String version, String notes, byte[] apk) {
        String key = "midrive-" + version + ".apk";
        files.put(key, apk);
        JSONObject release = new JSONObject(true);
        release.put("version", version);
        release.put("desc", notes);
        release.put("file", key);
        release.put("releaseTime", System.currentTimeMillis());
        appRelease = release;
    }

    private void add(String path, boolean needsToken, boolean ownSignature, Handler h) {
        if (ownSignature) server.ownSignaturePaths.add(path);
        server.route(path, needsToken, req -> {
            synchronized (this) {
                return h.handle(req);
            }
        });
    }

    private Object allUserInfo(Request req) {
        JSONObject acct = me(req);
        JSONObject all = new JSONObject(true);
        all.put("accountUser", user(acct));
        all.put("accountUserInfo", userInfo(acct));
        JSONArray cars = acct.getJSONArray("cars");
        JSONArray devices = acct.getJSONArray("devices");
        all.put("carCount", cars == null ? 0 : cars.size());
        all.put("deviceCount", devices == null ? 0 : devices.size());
        return all;
    }

    /** Applies the fields sent (UpdateUserInfo's names) and answers the whole profile. */
    private Object updateUserInfo(Request req) {
        JSONObject acct = me(req);
        JSONObject b = req.body();
        String[][] names = {{"avatar", "faceImageUrl"}, {"nick", "nickName"}, {"real_name", "realName"},
                {"gender", "gender"}, {"birthday", "birthday"}, {"mobile", "mobile"}, {"email", "email"}, {"address", "address"}};
        for (String[] n : names) {
            if (b.containsKey(n[0])) acct.put(n[1], b.get(n[0]));
        }
        if (b.containsKey("driving_experience")) acct.put("drivingExperience", b.getLong("driving_experience"));
        return userInfo(acct);
    }

    /** Multipart fields token, type (1 avatar, 5 log), tag, and the file; answers the file's URL. */
    private Object uploadFile(Request req) {
        JSONObject acct = me(req);
        byte[] bytes = req.body().getBytes("file");
        if (bytes == null || bytes.length == 0) throw new ApiError(BAD_REQUEST, "file is required");
        String fileUrl = store(bytes, req.body().getString("filename"));
        int type = req.body().getIntValue("type");
        if (type == 1) {
            acct.put("faceImageUrl", fileUrl);
        } else {
            JSONObject log = new JSONObject(true);
            log.put("type", type);
            log.put("tag", req.body().getString("tag"));
            log.put("name", req.body().getString("filename"));
            log.put("url", fileUrl);
            list(acct, "logs").add(log);
        }
        return fileUrl;
    }

    /** A URL the account may PUT one object to; sig = sign(channel, ts, token + channel). */
    private Object presign(Request req, String cdn) {
        JSONObject acct = me(req);
        checkTokenSig(req.body());
        String key = hex(16) + ".png";
        JSONObject upload = new JSONObject(true);
        upload.put("userID", acct.getLong("userID"));
        upload.put("uploadType", req.body().getIntValue("uploadType"));
        upload.put("signature", hex(8));
        presigned.put(key, upload);
        JSONObject reply = new JSONObject(true);
        reply.put("objectKey", key);
        reply.put("presignedUrl", server.url() + "/" + cdn + "/" + key + "?signature=" + upload.getString("signature"));
        return reply;
    }

    /** Checks that the object arrived with the md5 reported; an avatar becomes the face image. */
    private Object objectUploaded(Request req) {
        JSONObject acct = me(req);
        JSONObject b = req.body();
        checkTokenSig(b);
        JSONObject upload = presigned.get(String.valueOf(b.getString("objectKey")));
        byte[] bytes = upload == null ? null : files.get(b.getString("objectKey"));
        if (bytes == null || !acct.getLong("userID").equals(upload.getLong("userID"))) {
            throw new ApiError(UPLOAD_INCOMPLETE, "object not uploaded");
        }
        if (!md5(bytes).equalsIgnoreCase(String.valueOf(b.getString("md5")))) {
            throw new ApiError(UPLOAD_INCOMPLETE, "md5 mismatch");
        }
        presigned.remove(b.getString("objectKey"));
        String fileUrl = server.url() + "/files/" + b.getString("objectKey");
        if (upload.getIntValue("uploadType") == 1) acct.put("faceImageUrl", fileUrl);
        return fileUrl;
    }

    private Object feedback(Request req) {
        JSONObject acct = me(req);
        JSONObject b = req.body();
        if (isBlank(b.getString("content")) || isBlank(b.getString("contact"))) {
            throw new ApiError(BAD_REQUEST, "content and contact are required");
        }
        JSONObject item = new JSONObject(true);
        for (String k : new String[] {"appType", "appVersion", "contact", "category", "content", "channel",
                "deviceId", "deviceVersion", "deviceModule"}) {
            if (b.containsKey(k)) item.put(k, b.get(k));
        }
        item.put("time", System.currentTimeMillis());
        list(acct, "feedbacks").add(item);
        return true;
    }

    /** Status 3 (none), 1 (creating) or 2 (ready, with downloadUrl); refresh renews the link. */
    private Object export(Request req, boolean refresh) {
        JSONObject acct = me(req);
        JSONObject ex = acct.getJSONObject("dataExport");
        JSONObject reply = new JSONObject(true);
        if (ex == null) {
            if (refresh) throw new ApiError(EXPORT_NOT_READY, "no data export");
            reply.put("status", 3);
            return reply;
        }
        boolean ready = System.currentTimeMillis() >= ex.getLongValue("readyAt");
        if (refresh) {
            if (!ready) throw new ApiError(EXPORT_NOT_READY, "the data export is not ready yet");
            ex.put("key", hex(16));
        }
        reply.put("status", ready ? 2 : 1);
        if (ready) reply.put("downloadUrl", server.url() + "/export/" + ex.getString("key") + ".json");
        return reply;
    }

    private Object createExport(Request req) {
        JSONObject acct = me(req);
        JSONObject ex = acct.getJSONObject("dataExport");
        if (ex != null && System.currentTimeMillis() < ex.getLongValue("readyAt")) {
            throw new ApiError(BAD_REQUEST, "a data export is being created");
        }
        ex = new JSONObject(true);
        ex.put("readyAt", System.currentTimeMillis() + exportDelayMs);
        ex.put("key", hex(16));
        acct.put("dataExport", ex);
        return export(req, false);
    }

    private Object authList(Request req) {
        JSONArray out = new JSONArray();
        for (Object o : list(me(req), "thirdPartyAuths")) {
            JSONObject auth = (JSONObject) o;
            if (!req.body().containsKey("authType") || auth.getIntValue("authType") == req.body().getIntValue("authType")) {
                out.add(auth);
            }
        }
        return out;
    }

    /** Exchanges an OAuth code for the Xiaomi id it authorises and keeps the authorisation. */
    private Object addAuth(Request req) {
        JSONObject acct = me(req);
        Long xiaomiId = xiaomiCodes.remove(String.valueOf(req.body().getString("code")));
        if (xiaomiId == null) throw new ApiError(OAUTH_CODE_UNKNOWN, "unknown authorisation code");
        int type = req.body().getIntValue("authType");
        JSONArray auths = list(acct, "thirdPartyAuths");
        auths.removeIf(o -> ((JSONObject) o).getIntValue("authType") == type);
        JSONObject auth = new JSONObject(true);
        auth.put("authType", type);
        auth.put("thirdPartyId", xiaomiId);
        auth.put("createTime", System.currentTimeMillis());
        auths.add(auth);
        return true;
    }

    private Object deleteAuth(Request req) {
        int type = req.body().getIntValue("authType");
        if (!list(me(req), "thirdPartyAuths").removeIf(o -> ((JSONObject) o).getIntValue("authType") == type)) {
            throw new ApiError(NOT_FOUND, "no such authorisation");
        }
        return true;
    }

    /** The app release when it is newer than baseVersion; newVersion false otherwise. */
    private Object checkNewRom(Request req) {
        JSONObject release = appRelease;
        String base = req.body().getString("baseVersion");
        JSONObject info = new JSONObject(true);
        if (req.body().containsKey("deviceId") || release == null || compare(release.getString("version"), base) <= 0) {
            info.put("newVersion", false);
            info.put("version", base);
            return info;
        }
        byte[] apk = files.get(release.getString("file"));
        info.put("newVersion", true);
        info.put("version", release.getString("version"));
        info.put("desc", release.getString("desc"));
        info.put("releaseTime", release.getLong("releaseTime"));
        info.put("fileUrl", server.url() + "/files/" + release.getString("file"));
        info.put("fileMd5", md5(apk));
        info.put("fileSize", apk.length);
        return info;
    }

    /** The body is the request JSON the app put in the page URL, with advertisementId. */
    private Object advertPage(JSONObject body) {
        String id = body.getString("advertisementId");
        if (id == null || !adverts.containsKey(id)) throw new ApiError(NOT_FOUND, "no such advertisement");
        return server.url() + "/h5/advert-" + id + ".html";
    }

    private Object accessToken(Request req) {
        String token = hex(16);
        webTokens.put(token, me(req).getLong("userID"));
        JSONObject t = new JSONObject(true);
        t.put("accessToken", token);
        t.put("expireTime", System.currentTimeMillis() + 3600_000L);
        return t;
    }

    /** PUT /s3|fds/<key>?signature=...: stores the body of a presigned upload. */
    private void put(HttpExchange ex) throws IOException {
        String key = last(ex.getRequestURI());
        JSONObject upload = presigned.get(key);
        String query = String.valueOf(ex.getRequestURI().getQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        // A presigned address here stays usable until objectUploaded removes its key, and only the
        // exact query "signature=..." is checked, unlike an S3 presigned URL, which carries an
        // expiry time after which the PUT is refused.
        if (!"PUT".equals(ex.getRequestMethod()) || upload == null
                || !query.equals("signature=" + upload.getString("signature"))) {
            reply(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        files.put(key, body);
        reply(ex, 200, "text/plain", new byte[0]);
    }

    private void file(HttpExchange ex) throws IOException {
        byte[] bytes = files.get(last(ex.getRequestURI()));
        reply(ex, bytes == null ? 404 : 200, "application/octet-stream", bytes == null ? new byte[0] : bytes);
    }

    /** The account's data (without its password) while the export link is current. */
    private void exportFile(HttpExchange ex) throws IOException {
        String key = last(ex.getRequestURI()).replace(".json", "");
        for (JSONObject acct : server.accounts.values()) {
            JSONObject export = acct.getJSONObject("dataExport");
            if (export != null && key.equals(export.getString("key"))) {
                JSONObject data = (JSONObject) acct.clone();
                data.remove("passWord");
                data.remove("dataExport");
                reply(ex, 200, "application/json", data.toJSONString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        reply(ex, 404, "text/plain", new byte[0]);
    }

    /**
     * /h5/<page>.html for the configured and named pages, /h5/advert-<id>.html for each
     * advertisement, and the configured and named .png pictures.
     */
    private void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = last(ex.getRequestURI()).replace(".html", "");
        String title = named(path) ? name : named.containsKey(path) ? named.get(path)
                : name.startsWith("advert-") ? adverts.get(name.substring("advert-".length())) : null;
        if (title == null) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (path.endsWith(".png")) {
            reply(ex, 200, "image/png", picture(path));
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><script>if (window.MiDriveAppJs) MiDriveAppJs.setTitleJS(document.title);"
                + "</script></body></html>";
        reply(ex, 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the served config names the page or picture (the app's, the dash cams' and the mirrors'). */
    private boolean named(String path) throws IOException {
        String config = java.nio.file.Files.readString(server.configFile);
        return config.contains(path + "\"") || config.contains(path + "<");
    }

    /** A 64 x 32 PNG of one colour, its hue taken from the path. */
    private static byte[] picture(String path) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 32];
        java.util.Arrays.fill(pixels, java.awt.Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f));
        image.setRGB(0, 0, 64, 32, pixels, 0, 64);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A browser opening the advertisement address is sent on to the advertisement's page. */
    private void advertRedirect(HttpExchange ex) throws IOException {
        try {
            String json = java.net.URLDecoder.decode(ex.getRequestURI().getRawPath()
                    .substring("/advertisementApi/goAdvertisementPage/".length()), StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Location", (String) advertPage(JSONObject.parseObject(json)));
            reply(ex, 302, "text/plain", new byte[0]);
        } catch (RuntimeException e) {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** Parses a multipart/form-data body: text fields as strings, the file part as "file" bytes and "filename". */
    public static JSONObject multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONObject fields = new JSONObject();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null) {
                fields.put("file", bytes);
                fields.put("filename", filename);
            } else if (name != null) {
                fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf(" " + name + "=\"");
        if (at < 0) at = head.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    private String store(byte[] bytes, String name) {
        String key = hex(16) + (name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        files.put(key, bytes);
        return server.url() + "/files/" + key;
    }

    private JSONObject me(Request req) {
        JSONObject acct = server.tokens.get(String.valueOf(req.body().getString("token")));
        if (acct == null) throw new ApiError(CloudServer.TOKEN_INVALID, "token invalid");
        return acct;
    }

    private static JSONObject user(JSONObject acct) {
        JSONObject u = new JSONObject(true);
        for (String k : new String[] {"userName", "nickName", "mobile", "email", "passWord"}) u.put(k, acct.get(k));
        return u;
    }

    private static JSONObject userInfo(JSONObject acct) {
        JSONObject u = new JSONObject(true);
        for (String k : new String[] {"realName", "gender", "birthday", "drivingExperience", "faceImageUrl", "address"}) {
            u.put(k, acct.get(k));
        }
        return u;
    }

    private static JSONArray list(JSONObject acct, String field) {
        JSONArray a = acct.getJSONArray(field);
        if (a == null) {
            a = new JSONArray();
            acct.put(field, a);
        }
        return a;
    }

    /** The upload calls' sig: sign(channel, ts, token + channel). */
    private static void checkTokenSig(JSONObject b) {
        String expected = new MibetroKeyUtils().a(b.getLongValue("channel"), b.getLong("ts"),
                b.getString("token") + b.get("channel"));
        if (!expected.equals(b.getString("sig"))) throw new ApiError(CloudServer.SIGNATURE_ERROR, "signature error");
    }

    /** Compares dotted versions numerically ("1.0.10" > "1.0.9"). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String last(URI uri) {
        String path = uri.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println("[cloud] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code);
        ex.close();
    }
}
