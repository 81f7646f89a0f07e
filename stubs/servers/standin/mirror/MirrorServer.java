/*
 * Stand-in for a smart rear-view mirror as the phone reaches it over the mirror's own Wi-Fi (the
 * app's address http://192.168.43.1:8081, pointed here by the system property
 * "smartmirror.server"). An HTTP server on loopback doing the device's work: its firmware
 * version and free storage, the segmented firmware upload (segments joined in order, the whole
 * file checked against the md5 the app sends), the counts and lists of its recordings, and the
 * files and video thumbnails themselves. The SD card is a folder: sub-folders normal, event,
 * protect, back, monitor and photo hold the recordings (names <prefix>_<yyyyMMdd>_<HHmmss>.<ext>),
 * thumbnail holds the video posters. A card with no recordings is given a few small ones of each
 * kind when the mirror starts (record). Every request carries the account's userName; once owner
 * is set, another name is refused with HTTP 403.
 */
package standin.mirror;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class MirrorServer {

    /** List path -> {SD folder, reply key, count key}. */
    private static final Map<String, String[]> LISTS = new LinkedHashMap<>();

    static {
        LISTS.put("/v1/cardvr/videolist", new String[]{"normal", "videoList", "normalVideosNumber"});
        LISTS.put("/v1/cardvr/keypoitvideolist", new String[]{"event", "keypointVideoList", "keypointVideosNumber"});
        LISTS.put("/v1/cardvr/protectvideolist", new String[]{"protect", "protectVideoList", "protectVideosNumber"});
        LISTS.put("/v1/cardvr/backvideolist", new String[]{"back", "backVideoList", "backVideosNumber"});
        LISTS.put("/v1/cardvr/monitorvideolist", new String[]{"monitor", "monitorVideoList", "monitorVideosNumber"});
        LISTS.put("/v1/cardvr/photolist", new String[]{"photo", "photoList", "normalPhotosNumber"});
    }

    /** The installed firmware version and the free storage in bytes (-1: not reported). */
    public volatile String version = "1.0.0";
    public volatile long availableStorage = 1L << 30;
    /** The account the mirror belongs to; null accepts any userName. */
    public volatile String owner;
    /** The SD card. */
    public volatile File sd;
    /** The last complete and verified firmware upload: its bytes, file name and release notes. */
    public volatile byte[] firmware;
    public volatile String firmwareName;
    public volatile String firmwareMessage;

    private final ByteArrayOutputStream segments = new ByteArrayOutputStream();
    private int nextSegment = 1;
    private final HttpServer http;
    private final ExecutorService pool;

    private MirrorServer(int port, File sd) throws IOException {
        this.sd = sd;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mirror-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
    }

    /** Starts a mirror on 127.0.0.1 (port 0: any free port) with the SD card folder sd. */
    public static MirrorServer start(int port, File sd) throws IOException {
        MirrorServer s = new MirrorServer(port, sd);
        if (LISTS.values().stream().allMatch(list -> s.files(list[0]).length == 0)) {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 12);
            today.set(Calendar.MINUTE, 5);
            today.set(Calendar.SECOND, 30);
            for (String[] list : LISTS.values()) {
                s.record(list[0], today.getTime());
                s.record(list[0], new Date(today.getTimeInMillis() - 99_000_000L));
            }
        }
        s.http.start();
        return s;
    }

    /**
     * The mirror records a small file of the kind (SD folder normal, event, protect, back, monitor
     * or photo) at the time: a photo is a JPEG, a video a few bytes with a JPEG poster under
     * thumbnail. The file is named <KIND>_<yyyyMMdd>_<HHmmss>.<jpg|mp4>.
     */
    public void record(String kind, Date at) throws IOException {
        boolean photo = kind.equals("photo");
        String base = kind.toUpperCase() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(at);
        File file = new File(sd, kind + "/" + base + (photo ? ".jpg" : ".mp4"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), photo ? jpeg(kind.length()) : ("video " + base).getBytes(StandardCharsets.UTF_8));
        if (!photo) {
            new File(sd, "thumbnail").mkdirs();
            Files.write(new File(sd, "thumbnail/" + base + ".jpg").toPath(), jpeg(kind.length()));
        }
    }

    /** A small JPEG of one colour. */
    private static byte[] jpeg(int shade) throws IOException {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) image.setRGB(x, y, 0x204060 + shade * 0x101010);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String user = query != null && query.startsWith("userName=")
                ? URLDecoder.decode(query.substring("userName=".length()), StandardCharsets.UTF_8) : null;
        try {
            if (user == null || user.isEmpty() || (owner != null && !owner.equals(user))) {
                send(ex, 403, "text/plain", "not the owner".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/update/version")) {
                JSONObject reply = ok();
                reply.put("version", version);
                if (availableStorage >= 0) reply.put("availableStorage", availableStorage);
                json(ex, reply);
            } else if (path.equals("/update/videoListNumber")) {
                JSONObject reply = ok();
                for (String[] list : LISTS.values()) reply.put(list[2], files(list[0]).length);
                json(ex, reply);
            } else if (LISTS.containsKey(path)) {
                String[] list = LISTS.get(path);
                JSONArray items = new JSONArray();
                for (File f : files(list[0])) {
                    JSONObject item = new JSONObject(true);
                    item.put("name", f.getName());
                    item.put("path", "/" + list[0] + "/");
                    items.add(item);
                }
                JSONObject reply = ok();
                reply.put(list[1], items);
                json(ex, reply);
            } else if (path.equals("/update/file") && "POST".equals(ex.getRequestMethod())) {
                json(ex, segment(ex));
            } else {
                File f = new File(sd, path);
                if (!f.getCanonicalPath().startsWith(sd.getCanonicalPath() + File.separator) || !f.isFile()) {
                    send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
            }
            System.out.println("[mirror] " + ex.getRequestMethod() + " " + path + " -> " + ex.getResponseCode());
        } catch (Exception e) {
            System.out.println("[mirror] " + path + " -> 500 " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * Takes segment current of total. Segments must come in order; the last one completes the
     * file, which is kept only when its md5 equals the checksum header. A segment out of order or
     * a wrong checksum answers status code 1 and starts over.
     */
    private synchronized JSONObject segment(HttpExchange ex) throws Exception {
        int total = Integer.parseInt(ex.getRequestHeaders().getFirst("total"));
        int current = Integer.parseInt(ex.getRequestHeaders().getFirst("current"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (current == 1) {
            segments.reset();
            nextSegment = 1;
        }
        if (current != nextSegment) {
            nextSegment = 1;
            return status(1);
        }
        segments.write(body);
        nextSegment++;
        if (current < total) {
            return ok();
        }
        byte[] file = segments.toByteArray();
        nextSegment = 1;
        if (!md5(file).equalsIgnoreCase(ex.getRequestHeaders().getFirst("checksum"))) {
            return status(1);
        }
        firmware = file;
        firmwareName = ex.getRequestHeaders().getFirst("filename");
        String message = ex.getRequestHeaders().getFirst("message");
        firmwareMessage = message == null ? null : URLDecoder.decode(message, StandardCharsets.UTF_8);
        return ok();
    }

    private File[] files(String folder) {
        File[] files = new File(sd, folder).listFiles(File::isFile);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static JSONObject ok() {
        return status(0);
    }

    private static JSONObject status(int code) {
        JSONObject status = new JSONObject();
        status.put("code", code);
        JSONObject reply = new JSONObject(true);
        reply.put("status", status);
        return reply;
    }

    public static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void json(HttpExchange ex, JSONObject reply) throws IOException {
        send(ex, 200, "application/json;charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
