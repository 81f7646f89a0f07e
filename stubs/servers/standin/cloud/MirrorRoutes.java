/*
 * Part of the cloud API stand-in: the smart mirrors. The mirrors that exist are in "made"
 * (deviceID -> what the factory registered: type, module, channel, securityCode,
 * softwareVersionNumber, storage, simStatus, and optional "trips", "sims", "simType",
 * "simDatas", "gpsOff"); binding by QR code puts a copy, with the account's userID and userName
 * and the bindTime, in the account's "devices" array, which is what getAllDeviceForUser lists.
 * Unbinding needs the mirror's security code. The home card reads the device with its car, its
 * last trip and its SIMs; a mirror is bound to and from the account's cars (as DeviceRoutes binds
 * a dash cam, one device a car's ability); firmware published
 * for a mirror kind (type/module) is offered to older mirrors with its file (served under
 * /firmware/) and md5 (checkNewRomFromApp answers from the first release on).
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Handler;
import standin.cloud.CloudServer.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class MirrorRoutes {

    public static final int NO_SUCH_DEVICE = 501101;
    public static final int BOUND_TO_OTHER = 501102;
    public static final int SECURITY_CODE_WRONG = 501103;
    public static final int NOT_BOUND = 501104;
    public static final int NO_SUCH_CAR = 501105;
    public static final int GPS_OFF = 501205;
    public static final String ROM_PATH = "/versionApi/V2/checkNewRomFromApp";

    /** Every mirror made, by deviceID. */
    public final Map<String, JSONObject> made = new ConcurrentHashMap<>();
    /** Firmware by "type/module": version, desc, releaseTime, name; the files by name. */
    private final Map<String, JSONObject> firmwares = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);
    private final CloudServer server;

    private MirrorRoutes(CloudServer server) {
        this.server = server;
    }

    static MirrorRoutes install(CloudServer server) {
        MirrorRoutes r = new MirrorRoutes(server);
        server.route("/accountApi/bindCarDevice", true, r::bind);
        server.route("/accountApi/V2/debindCarDevice", true, r::debind);
        server.route("/accountApi/V2/getBindDeviceDetail", true, req -> {
            JSONObject device = r.bound(req, "deviceID");
            JSONObject whole = new JSONObject(true);
            whole.put("device", device);
            whole.put("carserviceAccountcar", r.car(req, device.getLong("accountCarId")));
            return whole;
        });
        server.route("/accountApi/V2/getLastTripForHomepage", true, r::lastTrip);
        server.route("/mobiledataApi/simHomestreamSearch", true, r::sims);
        server.route("/mobiledataApi/V2/unicomSimSearch", true, req -> {
            JSONObject mirror = r.made.get(r.bound(req, "deviceId").getString("deviceID"));
            JSONObject flow = new JSONObject(true);
            flow.put("simType", mirror.getIntValue("simType"));
            flow.put("simDatas", mirror.containsKey("simDatas") ? mirror.getJSONArray("simDatas") : new JSONArray());
            return flow;
        });
        server.route("/carserviceApi/V2/deviceBindAccountCar", true, req -> {
            JSONObject device = r.bound(req, "deviceID");
            long carId = req.body().getLongValue("accountCarId");
            if (r.car(req, carId) == null) throw new ApiError(NO_SUCH_CAR, "no such car");
            DeviceRoutes.bindToCar(r.me(req), device, carId, req.body().getIntValue("bindType"));
            return true;
        });
        server.route("/carserviceApi/V2/debindDeviceAccountCar", true, req -> {
            JSONObject device = r.bound(req, "deviceID");
            if (device.getLongValue("accountCarId") != req.body().getLongValue("accountCarId")) {
                throw new ApiError(NO_SUCH_CAR, "not bound to this car");
            }
            device.remove("accountCarId");
            device.remove("bindType");
            return true;
        });
        server.serve("/firmware/", r::firmwareFile);
        return r;
    }

    /** Registers a mirror as the factory makes it; the returned record may be changed. */
    public JSONObject make(String deviceId, int type, int module) {
        JSONObject m = new JSONObject(true);
        m.put("deviceID", deviceId);
        m.put("type", type);
        m.put("module", module);
        m.put("channel", module * 1000L + 1);
        m.put("securityCode", String.format("%06d", Math.abs(deviceId.hashCode()) % 1000000));
        m.put("softwareVersionNumber", "1.0.0");
        m.put("romTotal", 16L << 30);
        m.put("romUsed", 4L << 30);
        made.put(deviceId, m);
        return m;
    }

    /** Publishes firmware for a mirror kind: mirrors of that kind with an older version get it. */
    public void publishFirmware(int type, int module, String version, String desc, byte[] file) {
        if (firmwares.isEmpty()) {
            // The version check answers mirrors once firmware exists and hands other requests
            // (the app's own check) on to the route that had the path.
            Handler others = server.handler(ROM_PATH);
            server.route(ROM_PATH, req -> made.containsKey(String.valueOf(req.body().getString("deviceId")))
                    ? checkRom(req) : others != null ? others.handle(req) : noUpdate(req));
        }
        String name = "mirror-" + type + "-" + module + "-" + version + ".bin";
        files.put(name, file);
        JSONObject fw = new JSONObject(true);
        fw.put("version", version);
        fw.put("desc", desc);
        fw.put("releaseTime", System.currentTimeMillis());
        fw.put("name", name);
        firmwares.put(type + "/" + module, fw);
    }

    private Object bind(Request req) {
        return bind(me(req), req.body().getString("deviceID"));
    }

    /** Binds the mirror to the account, as its QR code does, and returns the account's record. */
    public JSONObject bind(JSONObject me, String id) {
        JSONObject mirror = id == null ? null : made.get(id);
        if (mirror == null) throw new ApiError(NO_SUCH_DEVICE, "no such device");
        Long owner = mirror.getLong("userID");
        if (owner != null && owner != me.getLongValue("userID")) throw new ApiError(BOUND_TO_OTHER, "device bound to another account");
        JSONObject device = new JSONObject(true);
        for (String key : mirror.keySet()) {
            if (!key.equals("trips") && !key.equals("sims") && !key.equals("simDatas") && !key.equals("gpsOff")) {
                device.put(key, mirror.get(key));
            }
        }
        device.put("id", ids.getAndIncrement());
        device.put("userID", me.getLongValue("userID"));
        device.put("userName", me.getString("userName"));
        device.put("bindTime", System.currentTimeMillis());
        device.put("createTimeStamp", device.getLong("bindTime"));
        device.put("updateTimeStamp", device.getLong("bindTime"));
        JSONArray devices = devices(me);
        devices.removeIf(d -> id.equals(((JSONObject) d).getString("deviceID")));
        devices.add(device);
        mirror.put("userID", me.getLongValue("userID"));
        return device;
    }

    private Object debind(Request req) {
        JSONObject device = bound(req, "deviceID");
        if (!device.getString("securityCode").equals(req.body().getString("securityCode"))) {
            throw new ApiError(SECURITY_CODE_WRONG, "security code wrong");
        }
        devices(me(req)).remove(device);
        made.get(device.getString("deviceID")).remove("userID");
        return device;
    }

    /**
     * The last trip by end time, deleted ones left out; none gives no resultBodyObject. A mirror
     * with GPS off refuses.
     */
    private Object lastTrip(Request req) {
        JSONObject mirror = made.get(bound(req, "deviceId").getString("deviceID"));
        if (mirror.getBooleanValue("gpsOff")) throw new ApiError(GPS_OFF, "gps is off on the device");
        JSONArray trips = mirror.getJSONArray("trips");
        JSONObject last = null;
        for (int i = 0; trips != null && i < trips.size(); i++) {
            JSONObject t = trips.getJSONObject(i);
            if (!t.getBooleanValue("deleted") && (last == null || t.getLongValue("endTimestamp") > last.getLongValue("endTimestamp"))) last = t;
        }
        return last;
    }

    private Object sims(Request req) {
        String id = bound(req, "deviceId").getString("deviceID");
        JSONArray sims = made.get(id).getJSONArray("sims");
        JSONArray out = new JSONArray();
        for (int i = 0; sims != null && i < sims.size(); i++) {
            JSONObject sim = (JSONObject) sims.getJSONObject(i).clone();
            sim.put("deviceId", id);
            out.add(sim);
        }
        return out;
    }

    private Object checkRom(Request req) {
        JSONObject mirror = made.get(req.body().getString("deviceId"));
        JSONObject fw = firmwares.get(mirror.getIntValue("type") + "/" + mirror.getIntValue("module"));
        if (fw == null || compare(fw.getString("version"), req.body().getString("baseVersion")) <= 0) {
            return noUpdate(req);
        }
        byte[] file = files.get(fw.getString("name"));
        JSONObject info = new JSONObject(true);
        info.put("newVersion", true);
        info.put("version", fw.getString("version"));
        info.put("desc", fw.getString("desc"));
        info.put("releaseTime", fw.getLong("releaseTime"));
        info.put("fileSize", file.length);
        info.put("fileUrl", server.url() + "/firmware/" + fw.getString("name"));
        info.put("fileMd5", md5(file));
        return info;
    }

    private static Object noUpdate(Request req) {
        JSONObject info = new JSONObject(true);
        info.put("newVersion", false);
        info.put("version", req.body().getString("baseVersion"));
        return info;
    }

    private void firmwareFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
        ex.sendResponseHeaders(file == null ? 404 : 200, file == null || file.length == 0 ? -1 : file.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (file != null) out.write(file);
        }
        ex.close();
    }

    /** The account's device of the id in field, bound to it. */
    private JSONObject bound(Request req, String field) {
        String id = req.body().getString(field);
        for (Object d : devices(me(req))) {
            if (((JSONObject) d).getString("deviceID").equals(id)) return (JSONObject) d;
        }
        throw new ApiError(NOT_BOUND, "device not bound to this account");
    }

    private JSONObject car(Request req, Long carId) {
        JSONArray cars = me(req).getJSONArray("cars");
        for (int i = 0; carId != null && cars != null && i < cars.size(); i++) {
            if (cars.getJSONObject(i).getLongValue("id") == carId) return cars.getJSONObject(i);
        }
        return null;
    }

    private JSONObject me(Request req) {
        return server.tokens.get(req.body().getString("token"));
    }

    private static JSONArray devices(JSONObject account) {
        JSONArray devices = account.getJSONArray("devices");
        if (devices == null) {
            devices = new JSONArray();
            account.put("devices", devices);
        }
        return devices;
    }

    /** Compares dotted versions part by part as numbers. */
    static int compare(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
