package com.mibetro.key;

import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests to the cloud API: HMAC-SHA256 (lower-case hex) over
 * channel + ":" + ts + ":" + content with a fixed key held here.
 * This is request signing, not a licence check.
 */
public class MibetroKeyUtils {

    private static final String KEY = "mibetro-cloud-request-signing-key";
    private static volatile SecretKeySpec key;

    /** Sets up the key; called once from Application.onCreate, but signing also works without it. */
    public static void init() {
        if (key == null) {
            key = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        }
    }

    public String a(long channel, Long ts, String content) {
        init();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            byte[] h = mac.doFinal((channel + ":" + (ts == null ? "" : ts) + ":" + content)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(h.length * 2);
            for (byte b : h) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    public String sign(long channel, Long ts, String content) {
        return a(channel, ts, content);
    }

    public String getSignature(long channel, long ts, String content) {
        return a(channel, ts, content);
    }
}
