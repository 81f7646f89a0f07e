/*
 * Part of the stand-in for the AMap SDK (com.amap.api.*), which is not served: the place book
 * behind the search, geocoder, input tips and route stand-ins, and behind the address that the
 * location stand-in reports. Not an AMap class.
 * The places are read once from the file named by the system property "standin.amap.places"
 * (default stubs/places.txt, relative to the working directory); one place a line:
 * name|latitude|longitude|province|city|citycode|district|township|street|number, '#' starts a
 * comment line. A missing file gives an empty book: searches then find nothing.
 */
package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StandinPlaces {

    public static final String PROP_FILE = "standin.amap.places";

    /** Farthest distance (metres) at which the nearest place still names the region of a point. */
    public static final double REGION_RADIUS = 50000;

    public static final class Place {
        public String name;
        public double latitude;
        public double longitude;
        public String province;
        public String city;
        public String cityCode;
        public String district;
        public String township;
        public String street;
        public String number;

        /** Street and number, e.g. "Nanjing East Road300". */
        public String address() {
            return street + number;
        }

        public boolean inCity(String city) {
            return city != null && city.length() > 0
                    && (this.city.equalsIgnoreCase(city) || this.cityCode.equals(city));
        }
    }

    private static List<Place> places;
    private static Handler mainHandler;

    private StandinPlaces() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            places = load(new File(System.getProperty(PROP_FILE, "stubs/places.txt")));
        }
        return places;
    }

    private static List<Place> load(File file) {
        List<Place> list = new ArrayList<>();
        if (!file.isFile()) {
            return Collections.unmodifiableList(list);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if (f.length < 10) {
                    continue;
                }
                Place p = new Place();
                p.name = f[0].trim();
                try {
                    p.latitude = Double.parseDouble(f[1].trim());
                    p.longitude = Double.parseDouble(f[2].trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                p.province = f[3].trim();
                p.city = f[4].trim();
                p.cityCode = f[5].trim();
                p.district = f[6].trim();
                p.township = f[7].trim();
                p.street = f[8].trim();
                p.number = f[9].trim();
                list.add(p);
            }
        } catch (IOException e) {
            // a book that can't be read is taken as empty from the line that failed on
        }
        return Collections.unmodifiableList(list);
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The place nearest to a point, or null when the book is empty. */
    public static Place nearest(double latitude, double longitude) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : all()) {
            double d = distance(latitude, longitude, p.latitude, p.longitude);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** The places within radius metres of a point, nearest first. */
    public static List<Place> within(double latitude, double longitude, double radius) {
        final double lat = latitude;
        final double lon = longitude;
        List<Place> found = new ArrayList<>();
        for (Place p : all()) {
            if (distance(lat, lon, p.latitude, p.longitude) <= radius) {
                found.add(p);
            }
        }
        Collections.sort(found, (a, b) -> Double.compare(distance(lat, lon, a.latitude, a.longitude),
                distance(lat, lon, b.latitude, b.longitude)));
        return found;
    }

    /**
     * The places whose name (and, with inAddress, street address) contains the keyword, ignoring
     * case. Places in the given city come first, then the rest; within each, those whose name
     * starts earlier with the keyword first. An empty city searches the whole country alike.
     */
    public static List<Place> search(String keyword, String city, boolean inAddress) {
        final String key = keyword.trim().toLowerCase(Locale.ROOT);
        final String inCity = city;
        List<Place> found = new ArrayList<>();
        if (key.isEmpty()) {
            return found;
        }
        for (Place p : all()) {
            if (p.name.toLowerCase(Locale.ROOT).contains(key)
                    || (inAddress && p.address().toLowerCase(Locale.ROOT).contains(key))) {
                found.add(p);
            }
        }
        Collections.sort(found, (a, b) -> {
            int c = Boolean.compare(!a.inCity(inCity), !b.inCity(inCity));
            if (c != 0) {
                return c;
            }
            return Integer.compare(rank(a, key), rank(b, key));
        });
        return found;
    }

    private static int rank(Place p, String key) {
        int i = p.name.toLowerCase(Locale.ROOT).indexOf(key);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    /** Runs a result delivery on the main thread, after the current call returns, as the SDK does. */
    public static synchronized void deliver(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
