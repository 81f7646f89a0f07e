/*
 * Part of the cloud API stand-in: a mirror's trips, its SIMs' pages, data packages paid for and
 * the SIM notices of the mirror.
 *  - Trips: the "trips" of the mirror's record in MirrorRoutes.made (tripId, startTimestamp,
 *    endTimestamp, tripDistance in metres), listed newest first in pages of pageCount before
 *    lastTs; deleting marks them "deleted" (at most 50 ids a call, as the app sends them), and
 *    deleted trips are listed no more.
 *  - SIMs: the "sims" of the record (imsi, msisdn, optional "official": false and "active":
 *    false): the SIMs of the traffic page (none without "sims": no resultBodyObject), the scan of a SIM's code and its real-name page, whose
 *    address is "authUrl" of the record (the configured page when the record's simType is 2 or 3).
 *  - Package orders: the traffic page's server makes an order for a SIM (order); the app asks for
 *    its WeChat Pay parameters or its Alipay order string. Both are signed with the merchant key;
 *    the order stays unpaid, as no pay service answers here.
 *  - SIM notices: notifySim leaves a notification of type 1 for the mirror in the account's
 *    "notifications" (see NotifyRoutes), its body of one of the types 1-12 about a SIM.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Request;

import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public final class MirrorTripRoutes {

    public static final int TOO_MANY_IDS = 501401;
    public static final int NOT_OFFICIAL_SIM = 501602;
    public static final int SIM_NOT_ACTIVE = 501603;
    public static final int NO_SUCH_ORDER = 501701;
    public static final int ORDER_PAID = 501702;
    public static final int MAX_DELETE = 50;
    public static final String PARTNER_ID = "1900000109";
    private static final String MERCHANT_KEY = "standin-merchant-key";

    private static final AtomicLong ids = new AtomicLong(1);

    private MirrorTripRoutes() {
    }

    static void install(CloudServer server) {
        server.route("/accountApi/V2/getDeviceTripBirefList", true, req -> {
            JSONObject b = req.body();
            long lastTs = b.containsKey("lastTs") ? b.getLongValue("lastTs") : Long.MAX_VALUE;
            List<JSONObject> trips = trips(mirror(server, req, b.getString("deviceId")));
            JSONArray list = new JSONArray();
            trips.stream().filter(t -> t.getLongValue("endTimestamp") < lastTs).limit(b.getIntValue("pageCount")).forEach(t -> {
                JSONObject brief = new JSONObject(true);
                brief.put("id", t.getString("tripId"));
                brief.put("startTs", t.getLongValue("startTimestamp"));
                brief.put("endTs", t.getLongValue("endTimestamp"));
                brief.put("distance", t.getDoubleValue("tripDistance"));
                list.add(brief);
            });
            JSONObject page = new JSONObject(true);
            page.put("count", trips.size());
            page.put("mile", Math.round(trips.stream().mapToDouble(t -> t.getDoubleValue("tripDistance")).sum()));
            page.put("list", list);
            return page;
        });
        server.route("/accountApi/logicallyDeleted", true, req -> {
            List<String> idList = req.body().getJSONArray("idList").toJavaList(String.class);
            if (idList.size() > MAX_DELETE) throw new ApiError(TOO_MANY_IDS, "at most 50 trips a call");
            for (Object d : devices(server, req)) {
                JSONObject mirror = server.mirrors.made.get(((JSONObject) d).getString("deviceID"));
                JSONArray trips = mirror == null ? null : mirror.getJSONArray("trips");
                for (int i = 0; trips != null && i < trips.size(); i++) {
                    if (idList.contains(trips.getJSONObject(i).getString("tripId"))) trips.getJSONObject(i).put("deleted", true);
                }
            }
            return true;
        });
        server.route("/mobiledataApi/simClickTrafficV2", true, req -> {
            JSONObject mirror = mirror(server, req, req.body().getString("deviceId"));
            if (!mirror.containsKey("sims")) return null;
            JSONArray out = new JSONArray();
            for (JSONObject sim : sims(mirror)) {
                JSONObject one = new JSONObject(true);
                one.put("imsi", sim.getString("imsi"));
                one.put("msisdn", sim.getString("msisdn"));
                out.add(one);
            }
            return out;
        });
        server.route("/mobiledataApi/simScanTraffic", true, req -> {
            sim(mirror(server, req, req.body().getString("deviceId")), req.body().getString("imsi"));
            return true;
        });
        server.route("/mobiledataApi/getSimScanRequestUrlV2", true, req -> {
            JSONObject mirror = mirror(server, req, req.body().getString("deviceId"));
            sim(mirror, req.body().getString("imsi"));
            JSONObject info = new JSONObject(true);
            info.put("simType", mirror.getIntValue("simType"));
            info.put("requestUrl", mirror.getString("authUrl"));
            return info;
        });
        server.route("/wxpayApi/v2/orderWxpay", true, req -> {
            JSONObject order = unpaid(server, req);
            TreeMap<String, Object> pay = new TreeMap<>();
            pay.put("partnerId", PARTNER_ID);
            pay.put("prepayId", "wx" + UUID.randomUUID().toString().replace("-", ""));
            pay.put("nonceStr", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            pay.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            JSONObject info = new JSONObject(true);
            info.putAll(pay);
            info.put("sign", sign(pay));
            order.put("prepayId", pay.get("prepayId"));
            return info;
        });
        server.route("/aplipayApi/v2/orderAlipay", true, req -> {
            JSONObject order = unpaid(server, req);
            TreeMap<String, Object> pay = new TreeMap<>();
            pay.put("out_trade_no", order.getString("orderNo"));
            pay.put("subject", order.getString("packageName"));
            pay.put("total_amount", order.getString("amount"));
            pay.put("app_type", req.body().getIntValue("appType"));
            String orderInfo = pay.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"))
                    + "&sign=" + sign(pay);
            order.put("alipayOrderInfo", orderInfo);
            return orderInfo;
        });
    }

    /** The traffic page's server makes an order for a data package of the mirror's SIM; it starts unpaid. */
    public static JSONObject order(JSONObject account, String deviceId, String imsi, String packageName, String amount) {
        JSONObject order = new JSONObject(true);
        order.put("orderNo", "P" + ids.getAndIncrement());
        order.put("deviceId", deviceId);
        order.put("imsi", imsi);
        order.put("packageName", packageName);
        order.put("amount", amount);
        order.put("status", "unpaid");
        list(account, "packageOrders").add(order);
        return order;
    }

    /**
     * Leaves the account a notice about the mirror's first SIM: a notification of type 1 for the
     * mirror's kind whose body has the notice type (1-12), the SIM's imsi, msisdn and the mirror's
     * simType, and the given fields.
     */
    public static JSONObject notifySim(CloudServer server, JSONObject account, String deviceId, int bodyType, JSONObject fields) {
        if (bodyType < 1 || bodyType > 12) throw new IllegalArgumentException("no SIM notice of type " + bodyType);
        JSONObject mirror = server.mirrors.made.get(deviceId);
        JSONObject sim = sims(mirror).get(0);
        JSONObject body = new JSONObject(true);
        body.put("type", bodyType);
        body.put("deviceId", deviceId);
        body.put("imsi", sim.getString("imsi"));
        body.put("msisdn", sim.getString("msisdn"));
        body.put("simType", mirror.getIntValue("simType"));
        if (fields != null) body.putAll(fields);
        JSONObject n = new JSONObject(true);
        n.put("id", ids.getAndIncrement());
        n.put("type", 1);
        n.put("status", 1);
        n.put("body", body.toJSONString());
        n.put("createTimeStamp", System.currentTimeMillis());
        n.put("deviceType", mirror.getIntValue("type"));
        n.put("deviceModule", mirror.getIntValue("module"));
        JSONArray all = list(account, "notifications");
        synchronized (all) {
            all.add(n);
        }
        return n;
    }

    /** The trips of the mirror that are not deleted, newest first. */
    private static List<JSONObject> trips(JSONObject mirror) {
        JSONArray trips = mirror.getJSONArray("trips");
        return trips == null ? List.of() : trips.stream().map(JSONObject.class::cast).filter(t -> !t.getBooleanValue("deleted"))
                .sorted(Comparator.comparingLong((JSONObject t) -> t.getLongValue("endTimestamp")).reversed()).collect(Collectors.toList());
    }

    private static List<JSONObject> sims(JSONObject mirror) {
        JSONArray sims = mirror.getJSONArray("sims");
        return sims == null ? List.of() : sims.toJavaList(JSONObject.class);
    }

    /** The mirror's SIM of this imsi; one that is not the maker's, or not in service, is refused. */
    private static JSONObject sim(JSONObject mirror, String imsi) {
        for (JSONObject sim : sims(mirror)) {
            if (!sim.getString("imsi").equals(imsi)) continue;
            if (Boolean.FALSE.equals(sim.getBoolean("official"))) throw new ApiError(NOT_OFFICIAL_SIM, "not an official SIM");
            if (Boolean.FALSE.equals(sim.getBoolean("active"))) throw new ApiError(SIM_NOT_ACTIVE, "SIM not active");
            return sim;
        }
        throw new ApiError(NOT_OFFICIAL_SIM, "not an official SIM");
    }

    /** The account's unpaid order of orderNo. */
    private static JSONObject unpaid(CloudServer server, Request req) {
        for (Object o : list(server.tokens.get(req.body().getString("token")), "packageOrders")) {
            JSONObject order = (JSONObject) o;
            if (!order.getString("orderNo").equals(req.body().getString("orderNo"))) continue;
            if (!"unpaid".equals(order.getString("status"))) throw new ApiError(ORDER_PAID, "order already paid");
            return order;
        }
        throw new ApiError(NO_SUCH_ORDER, "no such order");
    }

    /** The merchant's signature of the fields in key order: md5 of "k=v&...&key=<merchant key>", upper case. */
    static String sign(TreeMap<String, Object> fields) {
        String content = fields.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return MirrorRoutes.md5((content + "&key=" + MERCHANT_KEY).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toUpperCase();
    }

    /** The made record of the mirror with this id, which must be bound to the account. */
    private static JSONObject mirror(CloudServer server, Request req, String deviceId) {
        for (Object d : devices(server, req)) {
            if (((JSONObject) d).getString("deviceID").equals(deviceId)) return server.mirrors.made.get(deviceId);
        }
        throw new ApiError(MirrorRoutes.NOT_BOUND, "device not bound to this account");
    }

    private static JSONArray devices(CloudServer server, Request req) {
        JSONArray devices = server.tokens.get(req.body().getString("token")).getJSONArray("devices");
        return devices != null ? devices : new JSONArray();
    }

    /** The array under key of the record, made empty when missing. */
    private static JSONArray list(JSONObject record, String key) {
        synchronized (record) {
            if (record.getJSONArray(key) == null) record.put(key, new JSONArray());
            return record.getJSONArray(key);
        }
    }
}
