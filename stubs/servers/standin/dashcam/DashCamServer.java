/*
 * Stand-in for a dash cam on the phone's Wi-Fi: an HTTP server on loopback that answers as one of
 * the two device families. Family A (text API): GETs on /cgi-bin/Control.cgi with action, property
 * and value, answered "0\nOK\n" plus "key=value" lines; a phone other than the session's owner
 * gets "701". Family B (Hisi): GETs on /cgi-bin/hisnet/<command>.cgi answered
 * {"ResultCode","Result"}; another phone gets ResultCode -6677. Every setting of either family is
 * kept in memory (with a camera's defaults) and reported back; so is the SD card's state: a format
 * empties the card, and a family A card answers "BUSY" to a status lookup before it is "READY".
 * Pairing: the phone asks with its user id, the camera asks its user, and a run gives the user's
 * answer (answerPairing); until then the phone's polls hear "still asking". Family A also keeps
 * its clock (time sync), family B its first-run guide mode, which recording ends. Firmware
 * uploads: DashCamFirmware.
 * The app reaches it through the system properties dashcam.host / dashcam.port (ApiUrls).
 */
package standin.dashcam;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class DashCamServer {
    public enum Family {TEXT, HISI}

    public final Family family;
    /**
     * Settings by their names: family A menu items bare ("Camera.Menu.<name>") and other states by
     * their whole property (e.g. "Camera.Preview.RTSP.av"), lists comma-separated; family B
     * HisiMenu fields.
     */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** Another phone holds the camera: sessions are refused (701 / -6677). */
    public volatile boolean otherPhone;
    /** Whether the session of this phone is open. */
    public volatile boolean sessionOpen;
    /** The SD card, streams and capture (DashCamFiles). */
    public final DashCamFiles files;
    /** The user id of the phone asking to pair, until the camera's user answers it. */
    public volatile String pairing;
    /** The user id of the phone paired with the camera. */
    public volatile String pairedUser;
    /** The answer given on the camera to the phone asking: true confirmed, false refused. */
    private Boolean answer;
    /** Family A's clock, "yyyy$MM$dd$HH$mm$ss" as the time sync sets it. */
    public volatile String clock = "2020$01$01$00$00$00";
    /** Family B: the camera is new and wants the first-run guide. */
    public volatile boolean guideMode;
    /** Family B: the SD card's state (family A: the setting ApkTFStatus). */
    public volatile String sdState = "SDOK";
    /** Family A: how many more status lookups after a format answer that the card is not ready yet. */
    public volatile int formatPolls;
    /** The firmware uploads (DashCamFirmware). */
    public final DashCamFirmware firmware;
    private final HttpServer http;

    private DashCamServer(Family family, int port) throws IOException {
        this.family = family;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        files = new DashCamFiles(this);
        firmware = new DashCamFirmware();
        String defaults = family == Family.TEXT
                ? "FWversion=1.0.0 FWversionDate=1546344000000 ApkBranchId=8001001 LCDPower=1MIN GSensor=MIDDLE"
                + " ApkPwrOnWifi=ON ApkRecQuality=HIGH ApkGetMic=ON ApkGetVol=MIDDLE ApkGetSpeechSens=LOW BootMusic=ON"
                + " ParkMonitoring=DISABLE PowerOffDelay=0 Timelapse=OFF WDR=OFF P1N=50Hz LoopingVideo=1MIN"
                + " ApkTimeStampEn=ON ApkLanguage=English ApkLanguageList=English,Chinese ParkingWire=YES"
                + " ApkTFStatus=Normal ApkStorage=29.8GB ApkNormalStorageAvailable=12.5GB ApkEventStorageAvailable=3.2GB"
                + " ApkPhotoStorageAvailable=120 Net.WIFI_AP.CryptoKey=12345678"
                : "softversion=1.0.0 softversion_date=20190101 devchannel=16001001 Parking_on=0 Parking_entertime=0"
                + " Parking_threshold=1 lapserec_on=0 adas_on=0 edog_on=0 enablewifi=1 wifibootenable=1 bootmusic=1"
                + " audioin_mute=0 screenautosleep_time=60 collision_level=2 volume=2 voicecontrolenable=1"
                + " language_default=English language_support=English,Chinese videoencode=h264 resolution=1920x1080"
                + " splittime=1 wdr_enable=0 rearview=0 P1N0enable=0 backsensorrec=0 car_warning=0 lcdbrightness=2"
                + " screensaver_time=60 logo_watermark=1 wifikey=12345678";
        for (String setting : defaults.split(" ")) {
            settings.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
    }

    /** Starts a camera of the family and points the app's device address (ApiUrls) at it. */
    public static DashCamServer start(Family family) throws IOException {
        DashCamServer s = new DashCamServer(family, 0);
        s.http.start();
        System.setProperty("dashcam.host", "127.0.0.1");
        System.setProperty("dashcam.port", String.valueOf(s.http.getAddress().getPort()));
        return s;
    }

    /** The camera's user presses confirm (true) or refuse (false) for the phone asking to pair. */
    public synchronized void answerPairing(boolean confirm) {
        answer = confirm;
        if (confirm) {
            pairedUser = pairing;
        }
        pairing = null;
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("dashcam.host");
        System.clearProperty("dashcam.port");
    }

    private void dispatch(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        Map<String, String> q = query(uri.getRawQuery());
        if (files.serve(ex, q) || firmware.serve(ex, q)) return;
        String reply;
        synchronized (this) {
            reply = family == Family.TEXT ? text(uri.getPath(), q) : hisi(uri.getPath(), q);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply.startsWith("404") ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println("[dashcam] " + uri + " -> " + reply.replace("\n", "|"));
    }

    private String text(String path, Map<String, String> q) {
        if (!"/cgi-bin/Control.cgi".equals(path)) {
            return "404 no such path";
        }
        String property = q.get("property");
        if (otherPhone) {
            return "701\nrefused\n";
        }
        if ("set".equals(q.get("action"))) {
            if ("Camera.Session".equals(property)) {
                sessionOpen = "open".equals(q.get("value"));
            } else if ("Camera.Pair".equals(property)) {
                pairing = q.get("value");
                answer = null;
                return "703\n";
            } else if ("TimeSettings".equals(property)) {
                clock = q.get("value");
            } else if ("SD0".equals(property)) {
                format();
                settings.put("ApkTFStatus", "Normal");
                formatPolls = 1;
            } else {
                settings.put(property, q.get("value"));
            }
            return "0\nOK\n";
        }
        if ("Camera.Pair.Confirm".equals(property)) {
            return answer == null ? "703\n" : answer ? "0\nOK\n" : "709\n";
        }
        StringBuilder sb = new StringBuilder("0\nOK\n");
        String name = property.startsWith("Camera.Menu.") ? property.substring(12) : property;
        if ("Camera.Menu.*".equals(property)) {
            settings.forEach((k, v) -> sb.append(k.contains(".") ? "" : "Camera.Menu." + k + '=' + v + '\n'));
        } else if (property.endsWith(".*")) {
            String prefix = property.substring(0, property.length() - 1);
            settings.forEach((k, v) -> sb.append(k.startsWith(prefix) ? k + '=' + v + '\n' : ""));
        } else if ("Camera.Timestamp".equals(property)) {
            sb.append(property).append('=').append(clock).append('\n');
        } else if ("Camera.SD.Format".equals(property)) {
            sb.append(property).append('=').append(formatPolls-- > 0 ? "BUSY" : "READY").append('\n');
        } else if ("Camera.SD.Status".equals(property)) {
            sb.append(property).append('=').append(settings.get("ApkTFStatus")).append('\n');
        } else if (settings.containsKey(name)) {
            sb.append(property).append('=').append(settings.get(name)).append('\n');
        }
        return sb.toString();
    }

    private String hisi(String path, Map<String, String> q) {
        String prefix = "/cgi-bin/hisnet/";
        if (!path.startsWith(prefix) || !path.endsWith(".cgi")) {
            return "404 no such path";
        }
        String command = path.substring(prefix.length(), path.length() - 4);
        JSONObject reply = new JSONObject(true);
        if (otherPhone) {
            reply.put("ResultCode", "-6677");
            return reply.toJSONString();
        }
        reply.put("ResultCode", "0");
        switch (command) {
            case "keepalive":
                sessionOpen = "on".equals(q.get("state"));
                break;
            case "bind":
                pairing = q.get("userid");
                answer = null;
                JSONObject bind = new JSONObject(true);
                bind.put("token", Integer.toHexString(pairing.hashCode()));
                bind.put("timestamp", String.valueOf(System.currentTimeMillis()));
                reply.put("Result", bind);
                break;
            case "bindstatus":
                // -1 while the camera still asks its user
                reply.put("ResultCode", answer == null ? "-1" : answer ? "0" : "-6675");
                break;
            case "setparam":
                settings.put(q.get("param"), q.get("value"));
                break;
            case "getmenu":
                JSONObject menu = new JSONObject(new LinkedHashMap<>(settings));
                if (settings.containsKey("language_support")) {
                    menu.put("language_support", settings.get("language_support").split(","));
                }
                reply.put("Result", menu);
                break;
            case "getdeviceattr":
                JSONObject attr = new JSONObject(true);
                attr.put("softversion", settings.get("softversion"));
                attr.put("softversion_date", settings.get("softversion_date"));
                attr.put("devchannel", settings.get("devchannel"));
                attr.put("guidemode", guideMode ? "1" : "0");
                reply.put("Result", attr);
                break;
            case "record":
                guideMode = false;
                break;
            case "getwifi":
                JSONObject wifi = new JSONObject(true);
                wifi.put("enablewifi", settings.get("enablewifi"));
                wifi.put("whichkey", "1");
                wifi.put("wifikey", settings.get("wifikey"));
                reply.put("Result", wifi);
                break;
            case "setvideo":
                settings.put("videoencode", q.get("videoencode"));
                settings.put("resolution", q.get("resolution"));
                break;
            case "getresolution":
                reply.put("Result", java.util.Collections.singletonMap("resolution", settings.get("resolution")));
                break;
            case "getsdstate":
                reply.put("Result", java.util.Collections.singletonMap("sdstate", sdState));
                break;
            case "sdformat":
                format();
                sdState = "SDOK";
                break;
            case "prepare":
            case "getstatus":
                break;
            default:
                reply.put("ResultCode", "-1");
        }
        return reply.toJSONString();
    }

    /** Empties the SD card. */
    private void format() {
        for (File directory : new File(files.root, "SD").listFiles()) {
            for (File file : directory.listFiles()) file.delete();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
