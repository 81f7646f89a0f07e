/*
 * Stand-in for a dash cam's SD card and capture, part of DashCamServer: the files of a folder
 * that it fills with small sample files (videos under SD/Normal and SD/Event, photos under
 * SD/Picture), served at their path; thumbnails; the live stream's address and the record status;
 * snapshot and short record, whose new file's name the camera pushes by UDP to port 49142 (family
 * A) or lists first (family B); file counts per type; file lists (family A XML by directory with
 * paging, signed with the connect key once one is set; family B JSON by type code, 1-based ranges)
 * and deleting files.
 */
package standin.dashcam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class DashCamFiles {
    /** The folders of the SD card by family B type code (0/4 normal, 1 event, 2 parking, 5 time-lapse, 3 photo). */
    private static final String[] TYPE_DIRS = {"Normal", "Event", "Monitor", "Picture", "Normal", "TimeLaspe"};

    private final DashCamServer server;
    /** The SD card: SD/&lt;directory&gt;/&lt;file&gt;. */
    public final File root;
    /** The camera's mode as the record status reports it. */
    public volatile String mode = "Videomode";
    /** The key file lists must be signed with (family A); null takes unsigned lists. */
    public volatile String connectKey;
    private int pushId;
    /** The time of the newest file. */
    private long clock = System.currentTimeMillis() / 1000 * 1000;

    DashCamFiles(DashCamServer server) throws IOException {
        this.server = server;
        root = Files.createTempDirectory("dashcam-sd").toFile();
        for (int i = 0; i < 3; i++) add("Normal", "NO" + stamp() + ".MP4", video());
        for (int i = 0; i < 2; i++) add("Event", "EV" + stamp() + ".MP4", video());
        for (int i = 0; i < 2; i++) add("Picture", "IMG" + stamp() + ".JPG", photo());
    }

    /** Puts a file on the card, one second newer than the last; answers it. */
    public synchronized File add(String directory, String name, byte[] data) throws IOException {
        File file = new File(root, "SD/" + directory + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        file.setLastModified(clock += 1000);
        return file;
    }

    /** The files of a directory, newest first. */
    public List<File> list(String directory) {
        File[] files = new File(root, "SD/" + directory).listFiles();
        List<File> out = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        out.sort((a, b) -> b.getName().compareTo(a.getName()));
        return out;
    }

    private String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(clock + 1000));
    }

    static byte[] video() {
        byte[] data = new byte[2048];
        Arrays.fill(data, (byte) 0x47);
        return data;
    }

    static byte[] photo() throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3366CC));
        g.fillRect(0, 0, 64, 36);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Answers the request when it is one of the card's; false leaves it to DashCamServer. */
    boolean serve(HttpExchange ex, Map<String, String> q) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = null;
        if (path.startsWith("/SD/")) {
            file = new File(root, path.substring(1));
        } else if (path.startsWith("/thumb/")) {
            file = new File(root, "SD" + path.substring("/thumb".length()));
        } else if ("/cgi-bin/hisnet/getthumb.cgi".equals(path)) {
            file = new File(root, q.get("path").substring(1) + q.get("name"));
        }
        if (file != null) {
            byte[] data = !file.isFile() ? null : path.startsWith("/SD/") ? Files.readAllBytes(file.toPath()) : photo();
            ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (data != null) out.write(data);
            }
            System.out.println("[dashcam] " + ex.getRequestURI() + " -> " + (data == null ? 404 : data.length + " bytes"));
            return true;
        }
        String reply;
        synchronized (this) {
            reply = server.otherPhone ? null : server.family == DashCamServer.Family.TEXT ? text(ex.getRequestURI().getRawQuery(), q) : hisi(path, q);
        }
        if (reply == null) {
            return false;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println("[dashcam] " + ex.getRequestURI() + " -> " + reply.replace("\n", "|"));
        return true;
    }

    private String text(String rawQuery, Map<String, String> q) throws IOException {
        String action = String.valueOf(q.get("action"));
        String property = String.valueOf(q.get("property"));
        if (action.equals("bydir") || action.equals("byreardir")) {
            int signed = rawQuery.indexOf("&signkey=");
            if (connectKey != null && (signed < 0 || !md5(rawQuery.substring(0, signed) + connectKey).equals(q.get("signkey")))) {
                return "709\n???\n";
            }
            List<File> files = action.equals("bydir") ? list(property) : List.of();
            int from = Integer.parseInt(q.get("from"));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DCIM>");
            for (File f : files.subList(Math.min(from, files.size()), Math.min(from + Integer.parseInt(q.get("count")), files.size()))) {
                String name = f.getName();
                xml.append("<file><name>/SD/").append(property).append('/').append(name).append("</name><format>")
                        .append(name.endsWith(".JPG") ? "jpeg" : "mp4").append("</format><size>").append(f.length())
                        .append("</size><time>").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())))
                        .append("</time></file>");
            }
            return xml.append("</DCIM>").toString();
        }
        if (action.equals("del")) {
            return new File(root, property.substring(1)).delete() ? "0\nOK\n" : "709\n???\n";
        }
        if (action.equals("set") && property.equals("Photo")) {
            File photo = add("Picture", "IMG" + stamp() + ".JPG", photo());
            push("snapshot=SD\\Picture\\" + photo.getName());
            return "0\nOK\n";
        }
        if (action.equals("set") && property.equals("Video")) {
            File clip = add("Share", "SH" + stamp() + ".MP4", video());
            push("share=Share\\" + clip.getName());
            return "0\nOK\n";
        }
        if (!action.equals("get")) {
            return null;
        }
        switch (property) {
            case "Camera.Preview.RTSP.av":
                return "0\nOK\nCamera.Preview.RTSP.av=1\n";
            case "Camera.Preview.MJPEG.status.*":
                return "0\nOK\nCamera.Preview.MJPEG.status.mode=" + mode + "\nCamera.Preview.MJPEG.status.record=Recording\n";
            case "Camera.DBFileNum":
                return "0\nOK\nCamera.DBFileNum=" + list("Normal").size() + "+" + list("Event").size() + "+" + list("Picture").size() + "\n";
            case "Camera.DBFileNum.*":
                return "0\nOK\nCamera.DBFileNum.NormalFront=" + list("Normal").size() + "\nCamera.DBFileNum.NormalRear=0\n"
                        + "Camera.DBFileNum.EventFront=" + list("Event").size() + "\nCamera.DBFileNum.EventRear=0\n"
                        + "Camera.DBFileNum.PhotoFront=" + list("Picture").size() + "\n";
            default:
                return null;
        }
    }

    private String hisi(String path, Map<String, String> q) throws IOException {
        JSONObject reply = new JSONObject(true);
        reply.put("ResultCode", "0");
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "getfilecount.cgi":
                JSONArray counts = new JSONArray();
                for (int type = 0; type < TYPE_DIRS.length; type++) {
                    JSONObject count = new JSONObject(true);
                    count.put("type", String.valueOf(type));
                    count.put("count", String.valueOf(list(TYPE_DIRS[type]).size()));
                    counts.add(count);
                }
                reply.put("Result", counts);
                break;
            case "getfilelist.cgi":
                int type = Integer.parseInt(q.get("type"));
                List<File> files = type < TYPE_DIRS.length ? list(TYPE_DIRS[type]) : List.of();
                int start = Integer.parseInt(q.get("start")) - 1;
                JSONArray nodes = new JSONArray();
                for (File f : files.subList(Math.min(start, files.size()), Math.min(Integer.parseInt(q.get("end")), files.size()))) {
                    JSONObject node = new JSONObject(true);
                    node.put("path", "/SD/" + TYPE_DIRS[type] + "/");
                    node.put("name", f.getName());
                    node.put("type", String.valueOf(type));
                    node.put("fileSize", f.length());
                    node.put("time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(f.lastModified())));
                    nodes.add(node);
                }
                reply.put("Result", nodes);
                break;
            case "deletefile.cgi":
                if (!new File(root, q.get("path").substring(1) + q.get("name")).delete()) {
                    reply.put("ResultCode", "-1");
                }
                break;
            case "snapshot.cgi":
                add("Picture", "IMG" + stamp() + ".JPG", photo());
                break;
            case "getsdstate.cgi":
                JSONObject sd = new JSONObject(true);
                sd.put("sdstate", "SDOK");
                reply.put("Result", sd);
                break;
            case "preview.cgi":
                break;
            default:
                return null;
        }
        return reply.toJSONString();
    }

    /** Pushes the camera's state with the given item by UDP to the phone, as family A cameras do. */
    private void push(String item) throws IOException {
        String data = "id=" + (++pushId) + ";time=" + System.currentTimeMillis() + ";mode=VIDEO;record=Recording;" + item;
        int sum = 0;
        for (byte b : data.getBytes(StandardCharsets.UTF_8)) sum = (sum + (b & 0xFF)) % 256;
        byte[] bytes = (data + ";sum=" + sum).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 49142));
        }
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
