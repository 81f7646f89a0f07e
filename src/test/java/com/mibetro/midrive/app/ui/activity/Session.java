package com.mibetro.midrive.app.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.StandInSession;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.base.model.UserToken;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicLong;

import standin.cloud.AccountRoutes;
import standin.cloud.CloudServer;

/**
 * What the settings-side tests share: an account of the cloud stand-in signed in through the
 * app's token store (as a login leaves it), and waiting for the app's replies and screens.
 */
final class Session {
    private static final AtomicLong ids = new AtomicLong(30000);

    private Session() {
    }

    /** A new account of the stand-in with a mobile number and password "secret1". */
    static JSONObject account(CloudServer cloud, String mobile) {
        JSONObject a = new JSONObject(true);
        long id = ids.incrementAndGet();
        a.put("userID", id);
        a.put("userName", mobile);
        a.put("mobile", mobile);
        a.put("passWord", AccountRoutes.passWord("secret1"));
        a.put("agreementVersion", 1);
        a.put("guideStatus", 1);
        a.put("cars", new JSONArray());
        cloud.accounts.put(id, a);
        return a;
    }

    /** A new account (as account()), signed in; returns it. */
    static JSONObject signIn(CloudServer cloud, String mobile) {
        JSONObject a = account(cloud, mobile);
        long id = a.getLongValue("userID");
        UserToken token = new UserToken();
        token.setToken(cloud.issueToken(a));
        token.setUserID(id);
        token.setGuideStatus((short) 1);
        UserTokenStore.getInstance(app()).saveUserToken(token);
        return a;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String string(int id, Object... args) {
        return app().getString(id, args);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        StandInSession.await(condition);
    }

    /** Waits for the app to start the activity and returns its intent. */
    static Intent started(Class<?> activity) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> {
            Intent i;
            while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** The message of the latest ToastDialog (showToastDialog), or null. */
    static String toastDialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d instanceof com.mibetro.midrive.base.ui.view.ToastDialog
                ? find(d.getWindow().getDecorView(), android.widget.TextView.class).getText().toString() : null;
    }

    /** The first view of the type under root (views made in code have no id). */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row at position of a list, laid out as on a phone screen. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
