package com.mibetro.midrive.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.HttpRequestClient;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;

/**
 * The drawer screens' tests: an account of the cloud stand-in logged in through the app's token
 * store, and waits on the screen as the user sees it.
 */
public final class StandInSession {
    public static CloudServer cloud;

    private StandInSession() {
    }

    /** Adds the account to the cloud stand-in and stores a login token for it, as a login does. */
    public static JSONObject login(JSONObject account) {
        account.put("userID", 30000L + cloud.accounts.size());
        account.putIfAbsent("cars", new JSONArray());
        cloud.accounts.put(account.getLong("userID"), account);
        UserToken token = new UserToken();
        token.token = cloud.issueToken(account);
        token.guideStatus = 1;
        UserTokenStore.getInstance(app()).saveUserToken(token);
        return account;
    }

    public static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String text(int id, Object... args) {
        return app().getString(id, args);
    }

    /** The next activity started from the application. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for a view of the screen (list rows laid out) that shows the text, and returns it. */
    public static View awaitText(Activity activity, String text) throws Exception {
        View[] found = new View[1];
        await(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /** Waits for the list row showing the text and taps it. */
    public static void tapRow(Activity activity, String text) throws Exception {
        awaitText(activity, text);
        row(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row (a RecyclerView's child) holding the view that shows the text, or null. */
    public static View row(Activity activity, String text) {
        for (View v = find(activity.getWindow().getDecorView(), text); v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof RecyclerView) return v;
        }
        return null;
    }

    public static View find(View v, String text) {
        if (v instanceof RecyclerView) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1080, 5000);
        }
        if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The longest wait for the app (real time): long enough for a slow, loaded CI machine, as a
     * test that passes waits only as long as the app needs.
     */
    public static final long WAIT_MS = 60_000;

    public static void await(BooleanSupplier condition) throws InterruptedException {
        await("", null, condition);
    }

    /**
     * Waits until the condition holds, at most WAIT_MS, running what the main looper has due
     * between tries; with a tick, the looper's clock also runs on by the tick each time (delayed
     * posts come due), as it does on a phone.
     */
    public static void await(String what, Duration tick, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + WAIT_MS * 1_000_000;
        while (true) {
            if (tick == null) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(tick);
            }
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting" + (what.isEmpty() ? "" : ": " + what));
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the app's cloud and device requests are all answered and their replies handled
     * on the main thread (a reply may send the next request: that one too).
     */
    public static void awaitRequests() throws InterruptedException {
        await("requests answered", null, () -> inFlight() == 0);
    }

    private static int inFlight() {
        try {
            int n = 0;
            for (String name : new String[]{"instance", "volleyInstance"}) {
                Object client = field(HttpRequestClient.class, name).get(null);
                if (client != null) {
                    Object queue = field(HttpRequestClient.class, "requestQueue").get(client);
                    Set<?> current = (Set<?>) field(RequestQueue.class, "mCurrentRequests").get(queue);
                    synchronized (current) {
                        n += current.size();
                    }
                }
            }
            return n;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
