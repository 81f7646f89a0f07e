/*
 * Part of the cloud API stand-in: the car-model catalogue the car picker walks (brand -> series ->
 * displacement -> model year), looked up in a small data file (stubs/cars.json, relative to the
 * working directory; the system property "standin.cars" names another). Displacements and years
 * go out as the array text the app cuts apart, e.g. "[\"1.4T\",\"2.0T\"]"; a series or
 * displacement with nothing below it answers an empty body, which ends the picker there.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import standin.cloud.CloudServer.ApiError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class CarRoutes {

    public static final int NO_SUCH_VEHICLE = 500020;

    private final JSONArray brands;

    private CarRoutes(JSONArray brands) {
        this.brands = brands;
    }

    static void install(CloudServer server) throws IOException {
        String file = System.getProperty("standin.cars", "stubs/cars.json");
        JSONObject catalogue = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        CarRoutes r = new CarRoutes(catalogue.getJSONArray("brands"));
        server.route("/carserviceApi/getAllVehicleBrand", true, req -> r.brands());
        server.route("/carserviceApi/getVehicleByBrandId", true, req -> r.series(req.body().getString("id")));
        server.route("/carserviceApi/getVehiclePailiangByVehicleId", true,
                req -> r.displacements(req.body().getString("id")));
        server.route("/carserviceApi/getVehicleYearByPaiLiang", true,
                req -> r.years(req.body().getString("vehicleId"), req.body().getString("paiLiang")));
    }

    /** Every brand: id, brand ("<letter>-<name>"), logoUrl. */
    private JSONArray brands() {
        JSONArray list = new JSONArray();
        for (int i = 0; i < brands.size(); i++) {
            JSONObject b = brands.getJSONObject(i);
            JSONObject out = new JSONObject(true);
            out.put("id", b.getString("id"));
            out.put("brand", b.getString("brand"));
            out.put("logoUrl", b.getString("logoUrl"));
            list.add(out);
        }
        return list;
    }

    /** The series of one brand, each carrying its brand's name, id and logo. */
    private JSONArray series(String brandId) {
        JSONObject brand = null;
        for (int i = 0; i < brands.size() && brand == null; i++) {
            if (brands.getJSONObject(i).getString("id").equals(brandId)) brand = brands.getJSONObject(i);
        }
        if (brand == null) throw new ApiError(NO_SUCH_VEHICLE, "no such brand: " + brandId);
        JSONArray list = new JSONArray();
        JSONArray series = brand.getJSONArray("series");
        for (int i = 0; i < series.size(); i++) {
            JSONObject s = series.getJSONObject(i);
            JSONObject out = new JSONObject(true);
            out.put("id", s.getString("id"));
            out.put("brandId", brand.getString("id"));
            out.put("brand", brand.getString("brand"));
            out.put("logUri", brand.getString("logoUrl"));
            out.put("brandType", s.getString("brandType"));
            out.put("vehicleSeries", s.getString("vehicle"));
            out.put("vehicle", s.getString("vehicle"));
            out.put("carName", s.getString("carName"));
            list.add(out);
        }
        return list;
    }

    /** The displacement record of a series (id, vehicleId, paiLiangs), or nothing if it has none. */
    private JSONObject displacements(String seriesId) {
        JSONObject s = findSeries(seriesId);
        JSONArray ds = s.getJSONArray("displacements");
        if (ds == null || ds.isEmpty()) return null;
        JSONArray names = new JSONArray();
        for (int i = 0; i < ds.size(); i++) {
            names.add(ds.getJSONObject(i).getString("paiLiang"));
        }
        JSONObject out = new JSONObject(true);
        out.put("id", s.getString("displacementId"));
        out.put("vehicleId", seriesId);
        out.put("paiLiangs", names.toJSONString());
        return out;
    }

    /** The year record of one displacement of a series (id, years, ...), or nothing if unknown. */
    private JSONObject years(String seriesId, String paiLiang) {
        JSONObject s = findSeries(seriesId);
        JSONArray ds = s.getJSONArray("displacements");
        for (int i = 0; ds != null && i < ds.size(); i++) {
            JSONObject d = ds.getJSONObject(i);
            if (d.getString("paiLiang").equals(paiLiang)) {
                JSONObject out = new JSONObject(true);
                out.put("id", d.getString("yearId"));
                out.put("vehicleId", seriesId);
                out.put("paiLiangId", s.getString("displacementId"));
                out.put("paiLiang", paiLiang);
                out.put("years", d.getJSONArray("years").toJSONString());
                return out;
            }
        }
        return null;
    }

    private JSONObject findSeries(String seriesId) {
        for (int i = 0; i < brands.size(); i++) {
            JSONArray series = brands.getJSONObject(i).getJSONArray("series");
            for (int j = 0; j < series.size(); j++) {
                if (series.getJSONObject(j).getString("id").equals(seriesId)) return series.getJSONObject(j);
            }
        }
        throw new ApiError(NO_SUCH_VEHICLE, "no such vehicle: " + seriesId);
    }
}
