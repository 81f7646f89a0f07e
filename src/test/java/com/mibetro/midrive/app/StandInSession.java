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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.base.model.UserToken;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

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

    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }
}
