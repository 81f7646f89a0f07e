/*
 * Stand-in for a dash cam's firmware upload, part of DashCamServer: the four ways the app pushes
 * a firmware file, each checking the pieces it gets. Family A: multipart "file" pieces of 100 KB
 * named <name>NN, the last <name>NNend, from piece 00 on (/cgi-bin/FWupload.cgi); or md5 first:
 * the camera names the piece to go on from (Camera.FW.Segment, -1 when it has the file), the
 * pieces carry the md5, and Camera.FW.Check tells whether the whole matches it. Family B: pieces
 * of 1 MiB to otasegment.cgi after otaupgrade.cgi's start (recv: the 1-based piece it wants next),
 * and its finish checks the md5; or the range upload: otaupload.cgi's start answers the offset and
 * unit size, each block to otarange.cgi goes on at the offset the camera keeps, and the finish
 * asks for the rest or checks the md5. A piece out of turn, of the wrong size or under another
 * name is refused (400).
 */
package standin.dashcam;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import standin.cloud.SettingsRoutes;

public class DashCamFirmware {
    private static final int A_PIECE = 102400;
    private static final int B_PIECE = 1048576;

    /** The last firmware taken in whole: the name it came under and its bytes; null until then. */
    public volatile String name;
    public volatile byte[] file;
    /** The upload on its way: its name, the md5 and size announced (null when not), the bytes so far. */
    private String pendingName;
    private String md5;
    private long size;
    private final ByteArrayOutputStream pieces = new ByteArrayOutputStream();
    private int next;

    /** Answers the request when it is a firmware one; false leaves it to DashCamServer. */
    boolean serve(HttpExchange ex, Map<String, String> q) throws IOException {
        String path = ex.getRequestURI().getPath();
        String property = String.valueOf(q.get("property"));
        int code = 200;
        String reply = "";
        synchronized (this) {
            if (path.equals("/cgi-bin/FWupload.cgi") || path.endsWith("/otasegment.cgi")) {
                code = piece(multipart(ex), path.endsWith("/otasegment.cgi") ? B_PIECE : A_PIECE) ? 200 : 400;
            } else if (path.endsWith("/otarange.cgi")) {
                code = range(multipart(ex)) ? 200 : 400;
            } else if (path.endsWith("/otaupgrade.cgi") || path.endsWith("/otaupload.cgi")) {
                JSONObject result = path.endsWith("/otaupgrade.cgi") ? upgrade(q) : upload(q);
                JSONObject json = new JSONObject(true);
                json.put("ResultCode", "0");
                json.put("Result", result);
                reply = json.toJSONString();
            } else if (property.equals("Camera.FW.Segment")) {
                reply = "0\nOK\n" + property + "=" + announce(q.get("value"), 0) + "\n";
            } else if (property.equals("Camera.FW.Check")) {
                reply = "0\nOK\n" + property + "=" + (checked(q.get("value")) ? "Success" : "Fail") + "\n";
            } else {
                return false;
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println("[dashcam] " + ex.getRequestURI() + " -> " + code + " " + reply.replace("\n", "|"));
        return true;
    }

    private static JSONObject multipart(HttpExchange ex) throws IOException {
        return SettingsRoutes.multipart(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
    }

    /** Announces an upload of the md5 (and size); answers the pieces of it taken so far, -1 when the whole is here. */
    private int announce(String md5, long size) {
        if (file != null && md5.equals(md5(file))) {
            return -1;
        }
        if (!md5.equals(this.md5) || size != this.size) {
            this.md5 = md5;
            this.size = size;
            pieces.reset();
            next = 0;
        }
        return next;
    }

    private boolean checked(String md5) {
        return file != null && md5(file).equals(md5);
    }

    /** A piece "<name>NN[end]" of the given size (the last one shorter); piece 00 starts the upload anew. */
    private boolean piece(JSONObject form, int pieceSize) {
        String partName = form.getString("filename");
        byte[] data = form.getBytes("file");
        boolean last = partName.endsWith("end");
        String base = last ? partName.substring(0, partName.length() - 3) : partName;
        int digits = base.length();
        while (digits > 0 && Character.isDigit(base.charAt(digits - 1))) digits--;
        int index = Integer.parseInt(base.substring(digits));
        if (index == 0) {
            pieces.reset();
            next = 0;
            pendingName = base.substring(0, digits);
        }
        if (form.containsKey("md5") && !form.getString("md5").equals(md5) || index != next
                || !base.substring(0, digits).equals(pendingName) || data.length > pieceSize || !last && data.length < pieceSize) {
            return false;
        }
        pieces.write(data, 0, data.length);
        next++;
        if (last) complete();
        return true;
    }

    /** A block of the range upload, going on at the offset kept here up to the next unit boundary. */
    private boolean range(JSONObject form) {
        byte[] data = form.getBytes("file");
        if (pieces.size() == 0) pendingName = form.getString("filename");
        long expected = Math.min(B_PIECE - pieces.size() % B_PIECE, size - pieces.size());
        if (!form.getString("filename").equals(pendingName) || data.length != expected) {
            return false;
        }
        pieces.write(data, 0, data.length);
        if (pieces.size() == size) complete();
        return true;
    }

    private void complete() {
        name = pendingName;
        file = pieces.toByteArray();
    }

    /** Family B, 1 MiB pieces: start (recv, or wrong "uploadfinished") and finish (wrong "md5check" when it does not match). */
    private JSONObject upgrade(Map<String, String> q) {
        JSONObject status = new JSONObject(true);
        if ("start".equals(q.get("step"))) {
            int taken = announce(q.get("md5"), 0);
            status.put("recv", taken < 0 ? "" : String.valueOf(taken + 1));
            status.put("wrong", taken < 0 ? "uploadfinished" : "");
        } else {
            status.put("wrong", checked(md5) ? "" : "md5check");
        }
        return status;
    }

    /** Family B, range upload: start and finish answer the offset to go on from, "downloaded", or a wrong md5. */
    private JSONObject upload(Map<String, String> q) {
        JSONObject status = new JSONObject(true);
        if ("start".equals(q.get("step")) && announce(q.get("md5"), Long.parseLong(q.get("size"))) < 0) {
            status.put("wrong", "downloaded");
        } else if (pieces.size() < size) {
            status.put("offset", String.valueOf(pieces.size()));
            status.put("unitsize", String.valueOf(B_PIECE));
        } else if (!checked(md5)) {
            status.put("wrong", "md5check");
        }
        return status;
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
