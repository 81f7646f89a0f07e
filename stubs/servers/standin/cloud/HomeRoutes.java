/*
 * Part of the cloud API stand-in: the home screen's paths. The card stream is built from the
 * account's "devices" (items as getAllDeviceForUser sends them: deviceId or deviceID, type,
 * module, bindTime) and "notifications" (as getAccountNotify sends them: id, status 1 unread /
 * 2 read, type, body, createTimeStamp): one notify card while there are notifications, one card a
 * device (newest bound first), and the empty card while there is no device. The stream is kept in
 * the account's "homeStream"; a card keeps its tipId across rebuilds, and loadHomepageStreams
 * pages on after the card with lastTipId. Adverts come from a small data file (stubs/adverts.json,
 * or the file in system property "standin.adverts"), whose pages and pictures SettingsRoutes
 * serves; the weather from the nearest station of stubs/weather.txt (or "standin.weather").
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.key.MibetroKeyUtils;
import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Request;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class HomeRoutes {

    public static final int NO_COORDINATES = 500030;

    private final CloudServer server;
    private final JSONArray adverts;
    private final List<String[]> stations = new ArrayList<>();
    private final AtomicLong nextTipId = new AtomicLong(1);

    private HomeRoutes(CloudServer server, JSONArray adverts) {
        this.server = server;
        this.adverts = adverts;
    }

    static void install(CloudServer server) throws IOException {
        String adverts = System.getProperty("standin.adverts", "stubs/adverts.json");
        HomeRoutes r = new HomeRoutes(server, JSON.parseArray(read(adverts)));
        for (int i = 0; i < r.adverts.size(); i++) {
            JSONObject a = r.adverts.getJSONObject(i);
            if (!a.getString("advertisementId").isEmpty()) server.settings.adverts.put(a.getString("advertisementId"), a.getString("title"));
            server.settings.named.put(URI.create(a.getString("linkUrl")).getPath(), a.getString("title"));
            server.settings.named.put(URI.create(a.getString("picUrl")).getPath(), a.getString("title"));
        }
        for (String line : read(System.getProperty("standin.weather", "stubs/weather.txt")).split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) r.stations.add(line.trim().split("\\|"));
        }
        server.route("/homepageApi/generateHomepageStream", true, req -> r.generate(req));
        server.route("/homepageApi/loadHomepageStreams", true, req -> r.page(req));
        server.route("/advertApi/getValidAdvertHomeHero", true, req -> r.adverts(req, "linkUrl"));
        server.route("/accountApi/V2/getValidAdvertHomeHero", true, req -> r.adverts(req, "redirUrl"));
        server.route("/accountApi/getUnreadAccountNotify", true, req -> r.unread(r.me(req)));
        server.route("/accountApi/V2/updateDeviceToken", true, req -> {
            r.me(req).put("deviceToken", req.body().getString("deviceToken"));
            return new JSONObject();
        });
        server.ownSignaturePaths.add("/baseServiceApi/V2/getWeatherForecastInt");
        server.route("/baseServiceApi/V2/getWeatherForecastInt", req -> r.weather(req.body()));
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private JSONObject me(Request req) {
        return server.tokens.get(req.body().getString("token"));
    }

    private static JSONArray list(JSONObject account, String field) {
        JSONArray a = account.getJSONArray(field);
        return a != null ? a : new JSONArray();
    }

    /** Rebuilds the account's stream and answers its first "count" cards. */
    private synchronized Object generate(Request req) {
        JSONObject account = me(req);
        JSONArray old = list(account, "homeStream");
        JSONArray stream = new JSONArray();
        if (!list(account, "notifications").isEmpty()) {
            stream.add(card(old, 3, null));
        }
        List<JSONObject> devices = list(account, "devices").toJavaList(JSONObject.class);
        devices.sort(Comparator.comparingLong((JSONObject d) -> d.getLongValue("bindTime")).reversed());
        for (JSONObject d : devices) {
            JSONObject tip = card(old, 1, d.containsKey("deviceId") ? d.getString("deviceId") : d.getString("deviceID"));
            tip.put("deviceType", d.getIntValue("type"));
            tip.put("deviceModule", d.getIntValue("module"));
            stream.add(tip);
        }
        if (devices.isEmpty()) {
            stream.add(card(old, 4, null));
        }
        account.put("homeStream", stream);
        return after(stream, -1, req.body().getIntValue("count"));
    }

    /** The card of this type (and device) from the last stream, or a new one. */
    private JSONObject card(JSONArray old, int type, String deviceId) {
        for (int i = 0; i < old.size(); i++) {
            JSONObject tip = old.getJSONObject(i);
            if (tip.getIntValue("type") == type && (deviceId == null || deviceId.equals(tip.getString("deviceId")))) {
                return tip;
            }
        }
        JSONObject tip = new JSONObject(true);
        tip.put("tipId", nextTipId.getAndIncrement());
        tip.put("type", type);
        if (deviceId != null) tip.put("deviceId", deviceId);
        return tip;
    }

    private synchronized Object page(Request req) {
        JSONArray stream = list(me(req), "homeStream");
        long lastTipId = req.body().getLongValue("lastTipId");
        for (int i = 0; i < stream.size(); i++) {
            if (stream.getJSONObject(i).getLongValue("tipId") == lastTipId) {
                return after(stream, i, req.body().getIntValue("count"));
            }
        }
        return new JSONArray();
    }

    private static JSONArray after(JSONArray stream, int index, int count) {
        JSONArray page = new JSONArray();
        for (int i = index + 1; i < stream.size() && page.size() < count; i++) {
            page.add(stream.get(i));
        }
        return page;
    }

    /** The adverts for the app's channel type and module; the link goes out under linkField. */
    private Object adverts(Request req, String linkField) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < adverts.size(); i++) {
            JSONObject a = adverts.getJSONObject(i);
            if (matches(a, req.body(), "type") && matches(a, req.body(), "module")) {
                JSONObject hero = new JSONObject(true);
                hero.put("advertisementId", a.getString("advertisementId"));
                hero.put("title", a.getString("title"));
                hero.put("picUrl", a.getString("picUrl"));
                hero.put(linkField, a.getString("linkUrl"));
                out.add(hero);
            }
        }
        return out;
    }

    private static boolean matches(JSONObject advert, JSONObject body, String key) {
        return !advert.containsKey(key) || advert.getString(key).equals(body.getString(key));
    }

    /** Unread notifications, newest first, and how many there are. */
    private Object unread(JSONObject account) {
        List<JSONObject> unread = new ArrayList<>();
        for (Object o : list(account, "notifications")) {
            if (((JSONObject) o).getIntValue("status") != 2) unread.add((JSONObject) o);
        }
        unread.sort(Comparator.comparingLong((JSONObject n) -> n.getLongValue("createTimeStamp")).reversed());
        JSONObject page = new JSONObject(true);
        page.put("count", unread.size());
        page.put("list", unread);
        return page;
    }

    /** Signed over channel + lng + lat; answers the nearest station's weather. */
    private Object weather(JSONObject b) {
        String lng = b.getString("lng"), lat = b.getString("lat");
        String sig = new MibetroKeyUtils().a(b.getLongValue("channel"), b.getLong("ts"), b.getString("channel") + lng + lat);
        if (!sig.equals(b.getString("sig"))) throw new ApiError(CloudServer.SIGNATURE_ERROR, "signature error");
        double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
        if (Math.abs(la) > 90 || Math.abs(lo) > 180) throw new ApiError(NO_COORDINATES, "no such place");
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] s : stations) {
            double d = Math.hypot(Double.parseDouble(s[1]) - la, (Double.parseDouble(s[2]) - lo) * Math.cos(Math.toRadians(la)));
            if (d < bestDistance) {
                bestDistance = d;
                best = s;
            }
        }
        JSONObject w = new JSONObject(true);
        w.put("temperature", Integer.parseInt(best[3]));
        w.put("pm25", Integer.parseInt(best[4]));
        w.put("desc", best[5]);
        return w;
    }
}
