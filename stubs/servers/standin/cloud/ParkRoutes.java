/*
 * Part of the cloud API stand-in: the parking-monitor events that the account's dash cams
 * reported, kept in the account's "monitorVideos" array (ParkMonitorVideo objects: videoId,
 * startTime, endTime, eventStatus, videoUrl, coverUrl, qiniuSychronized, accountCarId, ...).
 * Pages run newest first, each after the startTime given as lastTs. A clip is served from
 * CloudServer.files at its videoUrl's path.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Request;

import java.util.Comparator;

public final class ParkRoutes {

    public static final int NO_SUCH_VIDEO = 500040;

    private ParkRoutes() {
    }

    static void install(CloudServer server) {
        server.route("/accountApi/V3/getDeviceMonitorVideoList", true, req -> {
            JSONObject b = req.body();
            long lastTs = b.containsKey("lastTs") ? b.getLongValue("lastTs") : Long.MAX_VALUE;
            JSONArray page = new JSONArray();
            synchronized (videos(server, req)) {
                videos(server, req).stream().map(JSONObject.class::cast)
                        .filter(v -> v.getLongValue("startTime") < lastTs)
                        .sorted(Comparator.comparingLong((JSONObject v) -> v.getLongValue("startTime")).reversed())
                        .limit(b.getIntValue("pageCount")).forEach(page::add);
            }
            return page;
        });
        server.route("/accountApi/V3/getDeviceMonitorVideoByVideoId", true, req -> find(server, req));
        server.route("/accountApi/V3/deleteDeviceMonitorVideoByVideoId", true, req -> {
            JSONObject video = find(server, req);
            if (video == null) throw new ApiError(NO_SUCH_VIDEO, "no such video");
            synchronized (videos(server, req)) {
                videos(server, req).remove(video);
            }
            return true;
        });
    }

    private static JSONArray videos(CloudServer server, Request req) {
        JSONObject account = VehicleRoutes.account(server, req);
        synchronized (account) {
            if (account.getJSONArray("monitorVideos") == null) account.put("monitorVideos", new JSONArray());
            return account.getJSONArray("monitorVideos");
        }
    }

    /** The event with the request's videoId, or null (a deleted event reads as none). */
    private static JSONObject find(CloudServer server, Request req) {
        String id = req.body().getString("videoId");
        for (Object v : videos(server, req)) {
            if (((JSONObject) v).getString("videoId").equals(id)) return (JSONObject) v;
        }
        return null;
    }
}
