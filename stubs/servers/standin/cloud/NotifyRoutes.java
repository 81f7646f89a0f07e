/*
 * Part of the cloud API stand-in: the account's notifications, kept in the account's
 * "notifications" array as the app reads them (id, status 1 unread / 2 read, type, body,
 * createTimeStamp, deviceType, deviceModule). Pages run newest first, each before the
 * createTimeStamp given as lastTime, optionally of one status.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import standin.cloud.CloudServer.Request;

import java.util.Comparator;
import java.util.List;

public final class NotifyRoutes {

    private NotifyRoutes() {
    }

    static void install(CloudServer server) {
        server.route("/accountApi/getAccountNotify", true, req -> {
            JSONObject b = req.body();
            long lastTime = b.containsKey("lastTime") ? b.getLongValue("lastTime") : Long.MAX_VALUE;
            Integer status = b.getInteger("status");
            JSONArray list = new JSONArray();
            synchronized (notifications(server, req)) {
                notifications(server, req).stream().map(JSONObject.class::cast)
                        .filter(n -> n.getLongValue("createTimeStamp") < lastTime)
                        .filter(n -> status == null || status.equals(n.getInteger("status")))
                        .sorted(Comparator.comparingLong((JSONObject n) -> n.getLongValue("createTimeStamp")).reversed())
                        .limit(b.getIntValue("count")).forEach(list::add);
            }
            JSONObject page = new JSONObject(true);
            page.put("count", list.size());
            page.put("list", list);
            return page;
        });
        server.route("/accountApi/updateNotifyStatus", true, req -> {
            List<Long> ids = req.body().getJSONArray("listId").toJavaList(Long.class);
            synchronized (notifications(server, req)) {
                for (Object n : notifications(server, req)) {
                    if (ids.contains(((JSONObject) n).getLong("id"))) {
                        ((JSONObject) n).put("status", req.body().getIntValue("status"));
                    }
                }
            }
            return true;
        });
    }

    private static JSONArray notifications(CloudServer server, Request req) {
        JSONObject account = VehicleRoutes.account(server, req);
        synchronized (account) {
            if (account.getJSONArray("notifications") == null) account.put("notifications", new JSONArray());
            return account.getJSONArray("notifications");
        }
    }
}
