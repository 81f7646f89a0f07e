/*
 * Stand-in for the cloud's device routes: the dash cams an account reports from the phone
 * ("offline devices": add or update, status, detail with its car, delete, bind to and unbind
 * from a car, where one device at a time holds an ability of a car), the account's device list
 * paged by bind time, the devices not bound to a car, the devices of one car, and device firmware
 * checks (a firmware file published for a dash-cam model is served with its md5 under
 * /dashcam/firmware/). An account's devices are the items of its field "devices"; an item with
 * "deviceId" is an offline device, any other a card device.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.key.MibetroKeyUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Handler;
import standin.cloud.CloudServer.Request;

public class DeviceRoutes {
    /** The device is another account's. */
    public static final int DEVICE_OF_OTHER_ACCOUNT = 502002;
    public static final int NO_SUCH_DEVICE = 502003;
    public static final int NO_SUCH_CAR = 502004;
    /** What every dash cam can lend a car (bindAblity / bindAblityName). */
    public static final int DASH_CAM_ABILITY = 1;
    public static final String DASH_CAM_ABILITY_NAME = "Driving recorder";

    private final CloudServer server;
    /** Latest firmware by "type-module": {version, fileUrl, fileMd5, fileSize, releaseTime, desc}. */
    public final Map<String, JSONObject> firmware = new ConcurrentHashMap<>();
    /** Last reported status content by device id. */
    public final Map<String, String> deviceStatus = new ConcurrentHashMap<>();

    private DeviceRoutes(CloudServer server) {
        this.server = server;
    }

    public static DeviceRoutes install(CloudServer server) {
        DeviceRoutes r = new DeviceRoutes(server);
        r.add("/offlineDeviceApi/V2/addUpdateDevice", true, true, r::addUpdateDevice);
        r.add("/offlineDeviceApi/V2/deleteDevice", true, true, r::deleteDevice);
        r.add("/offlineDeviceApi/V2/reportDeviceStatus", false, true, r::reportDeviceStatus);
        r.add("/offlineDeviceApi/V2/getDeviceDetail", true, false, r::deviceDetail);
        r.add("/offlineDeviceApi/V2/offlineDeviceBindAccountCar", true, false, req -> r.bindCar(req, true));
        r.add("/offlineDeviceApi/V2/debindOfflineDeviceAccountCar", true, false, req -> r.bindCar(req, false));
        r.add("/accountApi/V2/getAllDeviceForUser", true, false, req -> r.page(req, bindCarTypes(req)));
        r.add("/accountApi/V2/getAllDeviceNotBindCarForUser", true, false,
                req -> r.page(req, d -> d.getLong("accountCarId") == null));
        r.add("/carserviceApi/V2/getDeviceByAccountCarId", true, false, req -> r.page(req, d ->
                req.body().getLong("accountCarId").equals(d.getLong("accountCarId"))
                        && (!req.body().containsKey("bindType") || req.body().get("bindType").equals(d.get("bindType")))));
        Handler appVersion = server.handler("/versionApi/V2/checkNewRomFromApp");
        r.add("/versionApi/V2/checkNewRomFromApp", false, false, req -> req.body().containsKey("deviceId")
                ? r.checkFirmware(req) : appVersion != null ? appVersion.handle(req) : newer(null, null));
        return r;
    }

    /** Publishes a firmware file for a dash-cam model ("type-module"): the check offers it with its md5. */
    public void publishFirmware(int type, int module, String version, String fileName, byte[] file) {
        String path = "/dashcam/firmware/" + fileName;
        server.files.put(path, file);
        JSONObject latest = new JSONObject(true);
        latest.put("version", version);
        latest.put("fileUrl", server.url() + path);
        latest.put("fileMd5", MirrorRoutes.md5(file));
        latest.put("fileSize", (long) file.length);
        latest.put("releaseTime", System.currentTimeMillis());
        latest.put("desc", "Sharper night video\nFaster start");
        firmware.put(type + "-" + module, latest);
    }

    /** The account's device items. */
    public static JSONArray devices(JSONObject account) {
        JSONArray devices = account.getJSONArray("devices");
        if (devices == null) {
            devices = new JSONArray();
            account.put("devices", devices);
        }
        return devices;
    }

    private void add(String path, boolean needsToken, boolean ownSignature, Handler h) {
        if (ownSignature) server.ownSignaturePaths.add(path);
        server.route(path, needsToken, req -> {
            synchronized (server) {
                return h.handle(req);
            }
        });
    }

    private JSONObject me(Request req) {
        return server.tokens.get(req.body().getString("token"));
    }

    private static void checkSig(JSONObject b, String content) {
        String expected = new MibetroKeyUtils().a(b.getLongValue("channel"), b.getLong("ts"), content);
        if (!expected.equals(b.getString("sig"))) {
            throw new ApiError(CloudServer.SIGNATURE_ERROR, "signature error");
        }
    }

    /** Checks the signature over id, user id and bind time; answers the account's item of the id. */
    private JSONObject signedDevice(Request req) {
        JSONObject device = req.body().getJSONObject("device");
        JSONObject me = me(req);
        checkSig(req.body(), device.getString("deviceId") + me.getLong("userID") + device.getLong("bindTime"));
        for (JSONObject other : server.accounts.values()) {
            if (other != me && find(other, device.getString("deviceId")) != null) {
                throw new ApiError(DEVICE_OF_OTHER_ACCOUNT, "the device belongs to another account");
            }
        }
        return device;
    }

    private static JSONObject find(JSONObject account, String deviceId) {
        for (Object o : devices(account)) {
            if (deviceId != null && deviceId.equals(((JSONObject) o).getString("deviceId"))) return (JSONObject) o;
        }
        return null;
    }

    private JSONObject mine(Request req) {
        JSONObject device = find(me(req), req.body().getString("deviceId"));
        if (device == null) throw new ApiError(NO_SUCH_DEVICE, "no such device");
        return device;
    }

    private Object addUpdateDevice(Request req) {
        JSONObject sent = signedDevice(req);
        JSONObject me = me(req);
        JSONObject known = find(me, sent.getString("deviceId"));
        JSONObject item = known != null ? known : new JSONObject(true);
        long now = System.currentTimeMillis();
        if (known == null) {
            item.put("createTimeStamp", now);
            item.put("bindAblity", DASH_CAM_ABILITY);
            item.put("bindAblityName", DASH_CAM_ABILITY_NAME);
            devices(me).add(item);
        }
        sent.forEach((k, v) -> {
            if (v != null && !k.equals("createTimeStamp")) item.put(k, v);
        });
        item.put("userId", me.getLong("userID"));
        item.put("updateTimeStamp", now);
        return item;
    }

    private Object deleteDevice(Request req) {
        JSONObject sent = signedDevice(req);
        JSONObject item = find(me(req), sent.getString("deviceId"));
        if (item == null) throw new ApiError(NO_SUCH_DEVICE, "no such device");
        devices(me(req)).remove(item);
        return true;
    }

    private Object reportDeviceStatus(Request req) {
        JSONObject b = req.body();
        checkSig(b, b.getString("type") + b.getString("deviceId") + b.getString("content"));
        deviceStatus.put(b.getString("deviceId"), b.getString("content"));
        return true;
    }

    private Object deviceDetail(Request req) {
        JSONObject device = mine(req);
        JSONObject detail = new JSONObject(true);
        detail.put("device", device);
        detail.put("accountcar", car(me(req), device.getLong("accountCarId")));
        return detail;
    }

    private static JSONObject car(JSONObject account, Long id) {
        JSONArray cars = account.getJSONArray("cars");
        for (int i = 0; cars != null && i < cars.size(); i++) {
            if (cars.getJSONObject(i).getLong("id").equals(id)) return cars.getJSONObject(i);
        }
        return null;
    }

    private Object bindCar(Request req, boolean bind) {
        JSONObject device = mine(req);
        Long carId = req.body().getLong("accountCarId");
        if (car(me(req), carId) == null) throw new ApiError(NO_SUCH_CAR, "no such car");
        if (bind) {
            bindToCar(me(req), device, carId, req.body().getIntValue("bindType"));
        } else if (carId.equals(device.getLong("accountCarId"))) {
            device.remove("accountCarId");
            device.remove("bindType");
        }
        return true;
    }

    /** Binds the device to the car with the ability bindType (0: none); the car's other devices lose that ability. */
    static void bindToCar(JSONObject account, JSONObject device, Long carId, int bindType) {
        for (Object o : devices(account)) {
            JSONObject other = (JSONObject) o;
            if (other != device && bindType != 0 && carId.equals(other.getLong("accountCarId"))
                    && other.getIntValue("bindType") == bindType) other.put("bindType", 0);
        }
        device.put("accountCarId", carId);
        device.put("bindType", bindType);
    }

    private static Predicate<JSONObject> bindCarTypes(Request req) {
        JSONArray types = req.body().getJSONArray("bindCarTypes");
        return d -> types == null || types.contains(d.get("bindType"));
    }

    /**
     * The account's devices that pass the filter, in two lists ordered by bind time; each list
     * starts after its cursor ("onlineBindTime" / "offlineBindTime") and holds at most its count
     * ("onlineCount" / "offlineCount").
     */
    private Object page(Request req, Predicate<JSONObject> filter) {
        JSONObject b = req.body();
        List<JSONObject> card = new ArrayList<>();
        List<JSONObject> offline = new ArrayList<>();
        for (Object o : devices(me(req))) {
            JSONObject d = (JSONObject) o;
            if (filter.test(d)) (d.containsKey("deviceId") ? offline : card).add(d);
        }
        JSONObject page = new JSONObject(true);
        page.put("cardeviceserviceCardeviceList", slice(card, b.getLong("onlineBindTime"), count(b, "onlineCount")));
        page.put("offlinedeviceserviceDeviceList", slice(offline, b.getLong("offlineBindTime"), count(b, "offlineCount")));
        return page;
    }

    /** A list without a count is sent whole. */
    private static int count(JSONObject b, String key) {
        return b.containsKey(key) ? b.getIntValue(key) : Integer.MAX_VALUE;
    }

    private static List<JSONObject> slice(List<JSONObject> list, Long after, int count) {
        list.sort(Comparator.comparingLong(d -> d.getLongValue("bindTime")));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : list) {
            if (out.size() < count && (after == null || d.getLongValue("bindTime") > after)) out.add(d);
        }
        return out;
    }

    /** The model's latest firmware against baseVersion; newVersion tells whether it is newer. */
    private Object checkFirmware(Request req) {
        JSONObject b = req.body();
        return newer(firmware.get(b.getString("deviceType") + "-" + b.getString("deviceModule")), b.getString("baseVersion"));
    }

    private static JSONObject newer(JSONObject latest, String baseVersion) {
        JSONObject reply = new JSONObject(true);
        if (latest != null) reply.putAll(latest);
        reply.put("newVersion", latest != null && compareVersions(baseVersion, latest.getString("version")) < 0);
        return reply;
    }

    /** Compares dotted versions part by part as numbers ("1.0.10" is newer than "1.0.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }
}
