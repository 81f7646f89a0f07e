/*
 * Stand-in for the phone's push service (a host: the code names no push SDK, only its IPusher).
 * It registers the app and gives it a device token, keeps the tags, aliases and on/off state the
 * app sets, and delivers each message that a run hands it: as an in-app message, as a
 * notification the user opens (both to the registered receiver), or as a system notification
 * that opens the app's landing activity (action ACTION_OPEN, the message in EXTRA_MESSAGE).
 * A message is the push JSON {"body":{"title","text","custom":{...}}}.
 */
package standin.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushService {

    public static final String ACTION_OPEN = "standin.push.action.OPEN";
    public static final String EXTRA_MESSAGE = "standin.push.message";

    /** Where the service hands messages while the app runs. */
    public interface Receiver {
        void onMessage(Context context, String message);

        void onNotificationOpened(Context context, String message);
    }

    private static PushService instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Hashtable<String, Integer> tags = new Hashtable<>();
    private final Map<String, Set<String>> aliases = new ConcurrentHashMap<>();
    private volatile String deviceToken;
    private volatile Receiver receiver;
    private volatile boolean enabled = true;

    private PushService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushService getInstance(Context context) {
        if (instance == null) {
            instance = new PushService(context);
        }
        return instance;
    }

    /** Registers the app's receiver; the device token is given once per install. */
    public void register(Receiver receiver) {
        this.receiver = receiver;
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public Hashtable<String, Integer> getTags() {
        return new Hashtable<>(tags);
    }

    public void putTag(String tag, int weight) {
        tags.put(tag, weight);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag) != null;
    }

    /** The aliases of one type; set replaces them, add joins one. */
    public void setAlias(String type, String alias, boolean replace) {
        Set<String> set = aliases.get(type);
        if (set == null || replace) {
            set = new HashSet<>();
            aliases.put(type, set);
        }
        set.add(alias);
    }

    public boolean deleteAlias(String type, String alias) {
        Set<String> set = aliases.get(type);
        return set != null && set.remove(alias);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A run hands the app an in-app message; nothing arrives while push is disabled. */
    public void deliver(final String message) {
        final Receiver r = receiver;
        if (enabled && r != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    r.onMessage(context, message);
                }
            });
        }
    }

    /** The user opens a notification the app's push client showed. */
    public void openNotification(final String message) {
        final Receiver r = receiver;
        if (enabled && r != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    r.onNotificationOpened(context, message);
                }
            });
        }
    }

    /** The user opens a notification the system showed: the app's landing activity starts. */
    public void openSystemNotification(String message) {
        if (enabled) {
            Intent intent = new Intent(ACTION_OPEN).setPackage(context.getPackageName())
                    .putExtra(EXTRA_MESSAGE, message).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
