/*
 * Part of the cloud API stand-in: My Zone. Upload tokens and the upload host that takes the files
 * (stand-in for the storage service), and the feeds made of them. Per account: "uploads" (by
 * object name: objectId, uploadType 10000 video / 10001 thumbnail / 10002 picture, the token's
 * fields, and "bytes" and "size" once the file came in), "feeds" (newest first; a feed's
 * "replies" newest first) and an optional "uploadQuota", the number of uploads the account may
 * still ask for (503002 when none is left). An upload token is accessKey:signature:policy, the
 * policy URL-safe Base64 JSON naming the object ("scope"), an expiry ("deadline", seconds) and the
 * host to send the file to ("uploadHost"); the host takes a multipart POST of token, key and file
 * and answers {"key","hash"}. Files are served under /feedfiles/<object name>, a feed's public page at
 * /h5/feed.html?feedId=<id>.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Request;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class FeedRoutes {

    public static final int RESOURCE_LIMITED = 503002;
    public static final int NO_SUCH_FEED = 503101;
    public static final int NOT_UPLOADED = 503102;
    public static final String ACCESS_KEY = "standin";

    private final CloudServer server;
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final AtomicLong nextId = new AtomicLong(1);

    private FeedRoutes(CloudServer server) {
        this.server = server;
    }

    static void install(CloudServer server) {
        FeedRoutes r = new FeedRoutes(server);
        server.route("/qiniuApi/V2/getUploadToken", true, req -> r.uploadToken(r.me(req), req.body()));
        server.route("/UserFeedApi/createFeed", true, req -> r.create(r.me(req), req.body()));
        server.route("/UserFeedApi/getFeedForUserCreated", true, req -> r.feeds(r.me(req), req.body()));
        server.route("/UserFeedApi/deleteFeed", true, req -> r.delete(r.me(req), req.body().getString("id")));
        server.route("/UserFeedApi/getReplyForFeed", true, req -> r.replies(req.body()));
        server.route("/UserFeedApi/replyFeed", true, req -> r.reply(r.me(req), req.body()));
        server.route("/UserFeedApi/videoPlayed", req -> r.played(req.body().getString("videoId")));
        server.route("/UserFeedApi/getUserPicListPublic/", req -> r.pictures(arg(req).split("&")));
        server.route("/UserFeedApi/getUserVideoPublic/", req -> r.video(arg(req)));
        server.route("/UserFeedApi/getUserInfoPublic/", req -> r.userInfo(Long.parseLong(arg(req))));
        server.http.createContext("/upload", ex -> r.serve(ex, r::upload));
        server.http.createContext("/feedfiles/", ex -> r.serve(ex, r::file));
        server.http.createContext("/h5/feed.html", ex -> r.serve(ex, r::page));
    }

    private JSONObject me(Request req) {
        return server.tokens.get(req.body().getString("token"));
    }

    private static String arg(Request req) {
        return req.path().substring(req.path().lastIndexOf('/') + 1);
    }

    private static JSONArray list(JSONObject o, String field) {
        if (o.getJSONArray(field) == null) o.put(field, new JSONArray());
        return o.getJSONArray(field);
    }

    private static JSONObject uploads(JSONObject account) {
        if (account.getJSONObject("uploads") == null) account.put("uploads", new JSONObject(true));
        return account.getJSONObject("uploads");
    }

    private synchronized Object uploadToken(JSONObject account, JSONObject b) throws Exception {
        Integer quota = account.getInteger("uploadQuota");
        if (quota != null && quota <= 0) throw new ApiError(RESOURCE_LIMITED, "upload quota used up");
        if (quota != null) account.put("uploadQuota", quota - 1);
        String name = account.get("userID") + "_" + b.getString("localName");
        JSONObject upload = new JSONObject(true);
        upload.putAll(b);
        for (String key : new String[]{"token", "uuid", "ts", "channel", "sig"}) upload.remove(key);
        upload.put("objectId", "o" + nextId.getAndIncrement());
        upload.put("userId", account.get("userID"));
        upload.put("fileName", name);
        upload.put("createTimeStamp", System.currentTimeMillis());
        uploads(account).put(name, upload);
        JSONObject policy = new JSONObject(true);
        policy.put("scope", "midrive:" + name);
        policy.put("deadline", System.currentTimeMillis() / 1000 + 3600);
        policy.put("uploadHost", server.url() + "/upload");
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject token = new JSONObject(true);
        token.put("uploadToken", ACCESS_KEY + ":" + sign(encoded) + ":" + encoded);
        token.put("fileName", name);
        token.put("objectId", upload.get("objectId"));
        return token;
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** The upload host: checks the token against the key, keeps the file. */
    private synchronized JSONObject upload(HttpExchange ex) throws Exception {
        Map<String, byte[]> form = multipart(ex);
        String[] token = new String(form.getOrDefault("token", new byte[0]), StandardCharsets.UTF_8).split(":");
        String key = new String(form.getOrDefault("key", new byte[0]), StandardCharsets.UTF_8);
        if (token.length != 3 || !sign(token[2]).equals(token[1])) throw new ApiError(401, "bad token");
        JSONObject policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8));
        if (policy.getLongValue("deadline") < System.currentTimeMillis() / 1000) throw new ApiError(401, "token expired");
        if (!policy.getString("scope").equals("midrive:" + key) || !form.containsKey("file")) throw new ApiError(400, "key or file wrong");
        JSONObject upload = findUpload(key);
        byte[] bytes = form.get("file");
        upload.put("bytes", bytes);
        upload.put("size", bytes.length);
        JSONObject reply = new JSONObject(true);
        reply.put("key", key);
        // The hash here is the file's plain hex SHA-1, which differs from Qiniu's upload reply,
        // where the hash is Qiniu's own etag, a URL-safe Base64 value built from SHA-1 digests
        // rather than a hex string.
        reply.put("hash", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)));
        return reply;
    }

    private JSONObject findUpload(String name) {
        for (JSONObject account : server.accounts.values()) {
            JSONObject upload = uploads(account).getJSONObject(name);
            if (upload != null) return upload;
        }
        return null;
    }

    private JSONObject findUploadById(String objectId) {
        for (JSONObject account : server.accounts.values()) {
            for (Object o : uploads(account).values()) {
                if (objectId.equals(((JSONObject) o).getString("objectId"))) return (JSONObject) o;
            }
        }
        return null;
    }

    /** The uploaded object of the account with the id, which must have come in. */
    private JSONObject uploaded(JSONObject account, String objectId) {
        JSONObject upload = findUploadById(objectId);
        if (upload == null || !account.get("userID").equals(upload.get("userId")) || !upload.containsKey("size")) {
            throw new ApiError(NOT_UPLOADED, "file " + objectId + " not uploaded");
        }
        return upload;
    }

    private synchronized Object create(JSONObject account, JSONObject b) {
        JSONObject feed = new JSONObject(true);
        feed.put("id", "f" + nextId.getAndIncrement());
        feed.put("userId", account.get("userID"));
        feed.put("text", b.getString("text"));
        feed.put("open", b.getBooleanValue("open"));
        JSONArray pics = b.getJSONArray("picIdList");
        if (b.getString("videoId") != null) {
            JSONObject video = uploaded(account, b.getString("videoId"));
            if (!video.getString("fileName").equals(b.getString("videoKey"))) throw new ApiError(NOT_UPLOADED, "video key wrong");
            feed.put("videoId", b.getString("videoId"));
        } else if (pics != null && !pics.isEmpty()) {
            for (Object id : pics) uploaded(account, (String) id);
            feed.put("picIdList", pics.toJSONString());
        } else {
            throw new ApiError(NOT_UPLOADED, "no picture or video");
        }
        JSONArray feeds = list(account, "feeds");
        long last = feeds.isEmpty() ? 0 : feeds.getJSONObject(0).getLongValue("createTime");
        feed.put("createTime", Math.max(System.currentTimeMillis(), last + 1));
        feed.put("likeCount", 0);
        feeds.add(0, feed);
        return feed;
    }

    /** A page of the feeds older than lastCreateTs (all when it is absent), newest first. */
    private static List<Object> page(JSONArray items, JSONObject b, String time) {
        Long before = b.getLong("lastCreateTs");
        List<Object> page = new ArrayList<>();
        for (Object o : items) {
            if (page.size() >= b.getIntValue("size")) break;
            if (before == null || ((JSONObject) o).getLongValue(time) < before) page.add(o);
        }
        return page;
    }

    private Object feeds(JSONObject account, JSONObject b) {
        JSONObject stream = new JSONObject(true);
        stream.put("feeds", page(list(account, "feeds"), b, "createTime"));
        return stream;
    }

    private JSONObject feed(String id) {
        for (JSONObject account : server.accounts.values()) {
            for (Object o : list(account, "feeds")) {
                if (id.equals(((JSONObject) o).getString("id"))) return (JSONObject) o;
            }
        }
        throw new ApiError(NO_SUCH_FEED, "no such feed");
    }

    private synchronized Object delete(JSONObject account, String id) {
        JSONObject feed = feed(id);
        if (!account.get("userID").equals(feed.get("userId"))) throw new ApiError(NO_SUCH_FEED, "not your feed");
        return list(account, "feeds").remove(feed);
    }

    private Object replies(JSONObject b) {
        return page(list(feed(b.getString("feedId")), "replies"), b, "createTime");
    }

    private synchronized Object reply(JSONObject account, JSONObject b) {
        JSONArray replies = list(feed(b.getString("feedId")), "replies");
        JSONObject reply = new JSONObject(true);
        reply.put("feedId", b.getString("feedId"));
        reply.put("userId", account.get("userID"));
        reply.put("toUserId", b.getLong("toUserId"));
        reply.put("text", b.getString("text"));
        long last = replies.isEmpty() ? 0 : replies.getJSONObject(0).getLongValue("createTime");
        reply.put("createTime", Math.max(System.currentTimeMillis(), last + 1));
        replies.add(0, reply);
        return true;
    }

    private String fileUrl(JSONObject upload) {
        return upload == null || !upload.containsKey("size") ? null : server.url() + "/feedfiles/" + upload.getString("fileName");
    }

    private Object pictures(String[] ids) {
        List<JSONObject> pics = new ArrayList<>();
        for (String id : ids) {
            JSONObject upload = findUploadById(id);
            if (upload == null) continue;
            JSONObject pic = new JSONObject(true);
            for (String key : new String[]{"userId", "deviceId", "coordinatesLat", "coordinatesLng", "poi", "localName",
                    "createTimeStamp", "deviceType", "deviceModule", "deviceChannel"}) {
                pic.put(key, upload.get(key));
            }
            pic.put("id", id);
            pic.put("takeTime", String.valueOf(upload.get("startTime")));
            pic.put("qiniuKey", upload.get("fileName"));
            pic.put("originUrl", fileUrl(upload));
            pics.add(pic);
        }
        return pics;
    }

    private Object video(String id) {
        JSONObject upload = findUploadById(id);
        if (upload == null) throw new ApiError(NO_SUCH_FEED, "no such video");
        JSONObject video = new JSONObject(true);
        for (String key : new String[]{"poi", "localName", "codec", "height", "deviceType", "deviceModule"}) {
            video.put(key, upload.get(key));
        }
        video.put("id", id);
        video.put("videoUrl", fileUrl(upload));
        video.put("playCount", upload.getIntValue("playCount"));
        for (Object thumb : uploads(server.accounts.get(upload.getLong("userId"))).values()) {
            if (upload.getString("fileName").equals(((JSONObject) thumb).getString("referKey"))) {
                video.put("coverUrl", fileUrl((JSONObject) thumb));
            }
        }
        return video;
    }

    private synchronized Object played(String videoId) {
        JSONObject upload = findUploadById(videoId);
        if (upload == null) throw new ApiError(NO_SUCH_FEED, "no such video");
        upload.put("playCount", upload.getIntValue("playCount") + 1);
        return true;
    }

    private Object userInfo(long userId) {
        JSONObject account = server.accounts.get(userId);
        if (account == null) throw new ApiError(NO_SUCH_FEED, "no such user");
        JSONObject info = new JSONObject(true);
        info.put("displayName", account.containsKey("nickName") ? account.get("nickName") : "user" + userId);
        info.put("userAvatarUrl", account.get("faceImageUrl"));
        return info;
    }

    private Object file(HttpExchange ex) {
        JSONObject upload = findUpload(ex.getRequestURI().getPath().substring("/feedfiles/".length()));
        if (upload == null || upload.get("bytes") == null) throw new ApiError(404, "no such file");
        return upload.get("bytes");
    }

    private Object page(HttpExchange ex) {
        String query = ex.getRequestURI().getQuery();
        JSONObject feed = feed(query == null ? "" : query.replaceFirst("^feedId=", ""));
        String text = String.valueOf(feed.get("text")).replace("&", "&amp;").replace("<", "&lt;");
        return ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    interface RawHandler {
        Object handle(HttpExchange ex) throws Exception;
    }

    /** Bytes are sent as they are, JSON as JSON; an ApiError is sent with its code as HTTP status. */
    private void serve(HttpExchange ex, RawHandler handler) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            Object result = handler.handle(ex);
            if (result instanceof byte[]) {
                body = (byte[]) result;
                type = ex.getRequestURI().getPath().endsWith(".html") ? "text/html" : "application/octet-stream";
            } else {
                body = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.code;
            body = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[cloud] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) throw new ApiError(400, "not multipart");
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, from);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            String headers = new String(body, from, headersEnd - from, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"") + 6;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
            parts.put(headers.substring(nameAt, headers.indexOf('"', nameAt)), content.toByteArray());
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
