/*
 * Part of the cloud API stand-in: a mirror's car on the map and the places sent to it.
 *  - The car: the position the mirror last reported, "position" of its record in
 *    MirrorRoutes.made (coordinatesLat, coordinatesLng as GPS strings, carStatus,
 *    updateTimeStamp), and its parking photo, served under /carpic/. A mirror with "gpsOff" gives
 *    no position (501205, with "photoOff" too 501207); with "photoOff" no photo (501206).
 *  - The account's places: home and company ("generalpositions", positionType 1 and 2) and at
 *    most five collected places ("collectionpositions", by recordId).
 *  - Navigation sent to a bound mirror: kept in its record's "navigations", newest last.
 *  - WeChat pick-up: a session id made for a bound mirror ("wechatSessions" of the account); a
 *    friend who answers the shared mini program through pickUp leaves a record in the account's
 *    "wechattakemen" (status 0 unread, 1 read), listed newest first in pages before lastId.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class MirrorMapRoutes {

    public static final int GPS_AND_PHOTO_OFF = 501207;
    public static final int PHOTO_OFF = 501206;
    public static final int COLLECTIONS_FULL = 501301;
    public static final int NO_SUCH_PLACE = 501302;
    public static final int NO_SUCH_SESSION = 501303;
    public static final int MAX_COLLECTIONS = 5;

    private static final AtomicLong ids = new AtomicLong(1);

    private MirrorMapRoutes() {
    }

    static void install(CloudServer server) {
        server.route("/carpositionApi/V2/getCarpostionDes", true, req -> {
            JSONObject mirror = mirror(server, req, req.body().getString("deviceId"));
            if (mirror.getBooleanValue("gpsOff")) {
                if (mirror.getBooleanValue("photoOff")) throw new ApiError(GPS_AND_PHOTO_OFF, "gps and photo are off on the device");
                throw new ApiError(MirrorRoutes.GPS_OFF, "gps is off on the device");
            }
            return mirror.getJSONObject("position");
        });
        server.route("/carpositionApi/V2/getCarpostionPic", true, req -> {
            JSONObject mirror = mirror(server, req, req.body().getString("deviceId"));
            if (mirror.getBooleanValue("photoOff")) throw new ApiError(PHOTO_OFF, "photo is off on the device");
            String path = "/carpic/" + mirror.getString("deviceID") + ".png";
            JSONObject pic = new JSONObject(true);
            pic.put("parkPicUrl", server.files.containsKey(path) ? server.url() + path : null);
            return pic;
        });
        server.route("/accountApi/getUserGeneralAndCollectionPosition", true, req -> {
            JSONObject places = new JSONObject(true);
            places.put("generalpositions", list(account(server, req), "generalpositions"));
            places.put("collectionpositions", list(account(server, req), "collectionpositions"));
            return places;
        });
        server.route("/accountApi/updateUserGeneralposition", true, req -> {
            JSONObject b = req.body();
            JSONObject place = new JSONObject(true);
            place.put("id", ids.getAndIncrement());
            place.put("positionType", b.getIntValue("positionType"));
            for (String key : new String[]{"coordinatesLat", "coordinatesLng", "coordinatesPoi", "address"}) {
                place.put(key, b.getString(key));
            }
            JSONArray general = list(account(server, req), "generalpositions");
            synchronized (general) {
                general.removeIf(p -> ((JSONObject) p).getIntValue("positionType") == place.getIntValue("positionType"));
                general.add(place);
            }
            return place;
        });
        server.route("/accountApi/addAccountCollectionPosition", true, req -> {
            JSONObject place = (JSONObject) req.body().getJSONObject("accountCollectionposition").clone();
            JSONArray collected = list(account(server, req), "collectionpositions");
            synchronized (collected) {
                if (collected.size() >= MAX_COLLECTIONS) throw new ApiError(COLLECTIONS_FULL, "at most five places can be collected");
                place.put("recordId", ids.getAndIncrement());
                collected.add(place);
            }
            return place.getLong("recordId");
        });
        server.route("/accountApi/deleteUserCollectionPostion", true, req -> {
            String recordId = req.body().getString("recordId");
            JSONArray collected = list(account(server, req), "collectionpositions");
            synchronized (collected) {
                if (!collected.removeIf(p -> ((JSONObject) p).getString("recordId").equals(recordId))) {
                    throw new ApiError(NO_SUCH_PLACE, "no such place");
                }
            }
            return true;
        });
        server.route("/navigationApi/setUsernavigation", true, req -> {
            JSONObject destination = req.body().getJSONObject("_NavigationserviceNavigationSet");
            JSONArray sent = list(mirror(server, req, destination.getString("deviceID")), "navigations");
            synchronized (sent) {
                sent.add(destination);
            }
            return true;
        });
        server.route("/navigationApi/generateSessionID", true, req -> {
            String deviceId = req.body().getString("deviceID");
            mirror(server, req, deviceId);
            String session = UUID.randomUUID().toString().replace("-", "");
            JSONObject account = account(server, req);
            synchronized (account) {
                if (account.getJSONObject("wechatSessions") == null) account.put("wechatSessions", new JSONObject());
                account.getJSONObject("wechatSessions").put(session, deviceId);
            }
            return session;
        });
        server.route("/navigationApi/getNavigationserviceWechattakemenList", true, req -> {
            long lastId = req.body().getLongValue("lastId");
            JSONArray page = new JSONArray();
            JSONArray all = list(account(server, req), "wechattakemen");
            synchronized (all) {
                for (int i = all.size() - 1; i >= 0 && page.size() < req.body().getIntValue("size"); i--) {
                    if (lastId == 0 || all.getJSONObject(i).getLongValue("id") < lastId) page.add(all.get(i));
                }
            }
            return page;
        });
        server.route("/navigationApi/setWechattakemenReadSign", true, req -> {
            JSONArray all = list(account(server, req), "wechattakemen");
            synchronized (all) {
                all.forEach(r -> ((JSONObject) r).put("status", 1));
            }
            return true;
        });
        server.route("/navigationApi/deleteWechattakemenByIdList", true, req -> {
            List<Long> idList = req.body().getJSONArray("idList").toJavaList(Long.class);
            JSONArray all = list(account(server, req), "wechattakemen");
            synchronized (all) {
                all.removeIf(r -> idList.contains(((JSONObject) r).getLong("id")));
            }
            return true;
        });
    }

    /** The mirror parks: it reports its GPS position and, when photo is not null, its parking photo. */
    public static void park(CloudServer server, String deviceId, double lat, double lng, byte[] photo) {
        JSONObject position = new JSONObject(true);
        position.put("coordinatesLat", String.valueOf(lat));
        position.put("coordinatesLng", String.valueOf(lng));
        position.put("carStatus", 2);
        position.put("updateTimeStamp", System.currentTimeMillis());
        server.mirrors.made.get(deviceId).put("position", position);
        if (photo != null) server.files.put("/carpic/" + deviceId + ".png", photo);
    }

    /**
     * A WeChat friend answers the mini program of a session with the place to be picked up at:
     * the mirror's owner gets the record (the nickname Base64, as WeChat names travel).
     */
    public static JSONObject pickUp(CloudServer server, String sessionId, String nickName, String address, double lat, double lng) {
        for (JSONObject account : server.accounts.values()) {
            JSONObject sessions = account.getJSONObject("wechatSessions");
            if (sessions == null || !sessions.containsKey(sessionId)) continue;
            long now = System.currentTimeMillis();
            JSONObject record = new JSONObject(true);
            record.put("id", ids.getAndIncrement());
            record.put("sessionID", sessionId);
            record.put("wechatOpenID", "o" + Integer.toHexString(nickName.hashCode()));
            record.put("wechatNickName", Base64.getEncoder().encodeToString(nickName.getBytes(StandardCharsets.UTF_8)));
            record.put("address", address);
            record.put("userName", account.getString("userName"));
            record.put("type", 1);
            record.put("destCoordinatesLat", String.valueOf(lat));
            record.put("destCoordinatesLng", String.valueOf(lng));
            record.put("destCoordinatesPoi", address);
            record.put("mapType", 1);
            record.put("createTimeStamp", now);
            record.put("updateTimeStamp", now);
            record.put("userID", account.getLong("userID"));
            record.put("deviceID", sessions.getString(sessionId));
            record.put("status", 0);
            JSONArray all = list(account, "wechattakemen");
            synchronized (all) {
                all.add(record);
            }
            return record;
        }
        throw new ApiError(NO_SUCH_SESSION, "no such session");
    }

    /** The made record of the mirror with this id, which must be bound to the account. */
    private static JSONObject mirror(CloudServer server, Request req, String deviceId) {
        JSONArray devices = account(server, req).getJSONArray("devices");
        for (int i = 0; devices != null && i < devices.size(); i++) {
            if (devices.getJSONObject(i).getString("deviceID").equals(deviceId)) return server.mirrors.made.get(deviceId);
        }
        throw new ApiError(MirrorRoutes.NOT_BOUND, "device not bound to this account");
    }

    private static JSONObject account(CloudServer server, Request req) {
        return server.tokens.get(req.body().getString("token"));
    }

    /** The array under key of the record, made empty when missing. */
    private static JSONArray list(JSONObject record, String key) {
        synchronized (record) {
            if (record.getJSONArray(key) == null) record.put(key, new JSONArray());
            return record.getJSONArray(key);
        }
    }
}
