/*
 * Part of the cloud API stand-in: the account's cars beyond adding one (AccountRoutes has
 * addAccountCar): list with paging, one by id, update, delete. Cars live in the account's "cars"
 * array; the devices on a car are DeviceRoutes' (the account's "devices", with accountCarId).
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import standin.cloud.CloudServer.ApiError;
import standin.cloud.CloudServer.Request;

import java.util.Comparator;
import java.util.Set;

public final class VehicleRoutes {

    public static final int NO_SUCH_CAR = 500030;

    private static final Set<String> REQUEST_FIELDS = Set.of("token", "uuid", "ts", "channel", "sig", "accountCarId");

    private VehicleRoutes() {
    }

    static void install(CloudServer server) {
        server.route("/carserviceApi/V2/getAccountCarListV2", true, req -> {
            JSONObject b = req.body();
            long lastId = b.containsKey("lastId") ? b.getLongValue("lastId") : Long.MIN_VALUE;
            JSONArray page = new JSONArray();
            synchronized (account(server, req)) {
                cars(account(server, req)).stream().map(JSONObject.class::cast)
                        .filter(car -> car.getLongValue("id") > lastId)
                        .sorted(Comparator.comparingLong(car -> car.getLongValue("id")))
                        .limit(b.getIntValue("count")).forEach(page::add);
            }
            return page;
        });
        server.route("/carserviceApi/getAccountCarByID", true, req -> car(server, req));
        server.route("/carserviceApi/V2/updateAccountCar", true, req -> {
            JSONObject car = car(server, req);
            req.body().forEach((k, v) -> {
                if (!REQUEST_FIELDS.contains(k)) car.put(k, v);
            });
            return true;
        });
        server.route("/carserviceApi/V2/deleteAccountCarByAccountCarId", true, req -> {
            JSONObject car = car(server, req);
            synchronized (account(server, req)) {
                cars(account(server, req)).remove(car);
            }
            return true;
        });
    }

    /** The account of the request's token (the token check has already run). */
    static JSONObject account(CloudServer server, Request req) {
        return server.tokens.get(req.body().getString("token"));
    }

    /** The account's cars; an account made without the list has none. */
    private static JSONArray cars(JSONObject account) {
        JSONArray cars = account.getJSONArray("cars");
        return cars != null ? cars : new JSONArray();
    }

    /** The account's car named by accountCarId. */
    private static JSONObject car(CloudServer server, Request req) {
        long id = req.body().getLongValue("accountCarId");
        for (Object car : cars(account(server, req))) {
            if (((JSONObject) car).getLongValue("id") == id) return (JSONObject) car;
        }
        throw new ApiError(NO_SUCH_CAR, "no such car: " + id);
    }
}
