/*
 * Drives the app's push handling under Robolectric against a local CloudServer on port 18080,
 * which is started once for the class and stopped after it. Each test signs in a fresh account
 * through Session and builds a push JSON with push(), where the cloud notification sits under
 * body.custom. It then hands that JSON to the PushService singleton as a delivered message, an
 * opened notification or an opened system notification. Because Robolectric launches nothing by
 * itself, the tests follow the chain of intents the app starts and build each activity in turn.
 * They check the dialog, extra, loaded URL or toast that ends the chain. homeOnTop() sets up a
 * resumed MainActivity as the root of the only running task before the first two tests send their
 * push.
 */
package com.mibetro.midrive.app.ui.activity;

import static com.mibetro.midrive.app.ui.activity.Session.app;
import static com.mibetro.midrive.app.ui.activity.Session.await;
import static com.mibetro.midrive.app.ui.activity.Session.find;
import static com.mibetro.midrive.app.ui.activity.Session.signIn;
import static com.mibetro.midrive.app.ui.activity.Session.started;
import static com.mibetro.midrive.app.ui.activity.Session.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.app.ui.activity.login.SplashActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import standin.cloud.CloudServer;
import standin.push.PushService;

/**
 * A24: cloud notifications arriving by push, through the app's pusher (an in-app message, an
 * opened notification) and through the system push landing page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Shared by every test in the class; its accounts and settings persist between tests, so each
     * test signs in with its own mobile number to get a separate account.
     */
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
        // Gives advert "9" an entry; the type 3 push below names advertisementId 9 and expects the
        // page advert-9.html.
        cloud.settings.adverts.put("9", "Spring service");
    }

    @AfterClass
    public static void stopCloud() {
        // Frees the port once the class is done, so another test class can start its own server on
        // 18080.
        cloud.stop();
    }

    // A24: a type 2 message shows its text in a dialog on the home screen
    @Test
    public void noticeMessageShowsADialog() throws Exception {
        signIn(cloud, "13400000001");
        // The pusher the app holds must carry the same device token that PushService reports.
        assertEquals(PushService.getInstance(app()).getDeviceToken(), MiDrive.getInstance(app()).getPusher().getDeviceToken());
        // The in-app dialog is looked for on the home screen, so home must be resumed and at the
        // root of the task first.
        homeOnTop();
        // Type 2 with no content is a plain notice; deliver() passes it to the app as a message
        // that has just arrived.
        PushService.getInstance(app()).deliver(push(2, "Service notice", "Maintenance tonight", null));
        // The dialog appears later, so wait until the latest dialog is showing and holds the
        // notify layout, not merely any dialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.notify_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Service notice", ((TextView) dialog.findViewById(R.id.notify_title)).getText().toString());
        assertEquals("Maintenance tonight", ((TextView) dialog.findViewById(R.id.notify_content)).getText().toString());
        // The confirm button takes its text from the notification_know resource, not from the
        // push.
        assertEquals(string(R.string.notification_know), ((TextView) dialog.findViewById(R.id.notify_confirm)).getText().toString());
    }

    // A24: opening a type 1 notification shows the message; a type 3 one the advertisement page
    @Test
    public void openedNotificationsOpenTheirTarget() throws Exception {
        JSONObject account = signIn(cloud, "13400000002");
        homeOnTop();
        // message() ties the NotifyMsg to this account's userID, so it counts as the signed-in
        // user's own message.
        String message = message(account);
        PushService.getInstance(app()).openNotification(push(1, "New message", "Your camera is parked", message));
        // started() drains intents until one targets NotifyMsgDetailActivity; its notify_detail
        // extra must equal the content string unchanged.
        assertEquals(message, started(NotifyMsgDetailActivity.class).getStringExtra("notify_detail"));

        // For type 3 the content is a JSON object naming the advert, and advertisementId 9 matches
        // the entry added in startCloud.
        PushService.getInstance(app()).openNotification(push(3, "Offer", "Spring service", "{\"advertisementId\":\"9\"}"));
        // The WebViewActivity is built from the intent the app issued, so it gets the same extras.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started(WebViewActivity.class)).setup().get();
        // find() walks the decor view tree and returns the first WebView it meets.
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        // String.valueOf turns a null last URL into "null", so the wait keeps polling instead of
        // throwing; startsWith allows a query after the page path.
        await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("http://127.0.0.1:18080/h5/advert-9.html"));
    }

    // A24: a system notification opens the landing page, which restarts the app to the message
    @Test
    public void systemNotificationLandsOnTheMessage() throws Exception {
        JSONObject account = signIn(cloud, "13400000003");
        String message = message(account);
        PushService.getInstance(app()).openSystemNotification(push(1, "New message", "Your camera is parked", message));
        // The landing intent may be implicit, so the package manager resolves it to check that it
        // targets SystemPushActivity.
        Intent landing = shadowOf(app()).getNextStartedActivity();
        assertEquals(SystemPushActivity.class.getName(),
                app().getPackageManager().resolveActivity(landing, 0).activityInfo.name);
        Robolectric.buildActivity(SystemPushActivity.class, landing).setup();
        // Two seconds of idle time let work posted by the landing page run before LoginActivity is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Each screen in the restart chain is built from the intent the previous one started:
        // first Login, then Main.
        Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup();
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        // The message carried by the system notification survives the restart and reaches the
        // detail screen.
        assertEquals(message, started(NotifyMsgDetailActivity.class).getStringExtra("notify_detail"));
    }

    // A24: a system notification with no message in it (a plain notice) restarts the app too
    @Test
    public void systemNoticeWithoutAMessageRestartsTheApp() throws Exception {
        signIn(cloud, "13400000005");
        // JSONObject(true) keeps insertion order, giving the same key order push() produces.
        JSONObject body = new JSONObject(true);
        body.put("title", "Service notice");
        body.put("text", "Maintenance tonight");
        JSONObject push = new JSONObject(true);
        // Unlike push(), the body has no custom object, so the notice carries no type and no
        // content.
        push.put("body", body);
        PushService.getInstance(app()).openSystemNotification(push.toJSONString());
        // The landing page is built from whatever intent came next, without checking its target.
        Robolectric.buildActivity(SystemPushActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the start of LoginActivity is checked; started() waits until its intent appears.
        started(LoginActivity.class);
    }

    // A24: a message opened after the app restarts is shown only to its user
    @Test
    public void anotherUsersMessageHasExpired() throws Exception {
        JSONObject other = new JSONObject();
        // The message names the signed-in user's id plus one, so it belongs to another user.
        other.put("userID", signIn(cloud, "13400000004").getLongValue("userID") + 1);
        PushService.getInstance(app()).openNotification(push(1, "New message", "Your camera is parked", message(other)));
        // With no homeOnTop() the app is not on screen, so the opened notification leads through
        // SplashActivity, then Login, then Main, each built in order.
        Robolectric.buildActivity(SplashActivity.class, started(SplashActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup();
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        // The mismatched userId ends in the notification_expired toast instead of the detail
        // screen.
        await(() -> string(R.string.notification_expired).equals(ShadowToast.getTextOfLatestToast()));
        // Drains every intent still queued and checks that none opens NotifyMsgDetailActivity; an
        // intent with no component counts as null.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertNotEquals(NotifyMsgDetailActivity.class.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
        }
    }

    /** The push JSON the push service carries: body.custom is the cloud notification. */
    private static String push(int type, String title, String text, String content) {
        // Ordered objects keep the keys as type, title, text, content.
        JSONObject custom = new JSONObject(true);
        custom.put("type", type);
        custom.put("title", title);
        custom.put("text", text);
        // fastjson leaves out null values when serializing by default, so a null content means the
        // key is absent, as in the type 2 notice.
        custom.put("content", content);
        JSONObject body = new JSONObject(true);
        // body.title and body.text repeat the custom values at the level the push service reads.
        body.put("title", title);
        body.put("text", text);
        body.put("custom", custom);
        JSONObject push = new JSONObject(true);
        push.put("body", body);
        return push.toJSONString();
    }

    /** An account notification (NotifyMsg) for the account, as a type 1 notification carries it. */
    private static String message(JSONObject account) {
        JSONObject msg = new JSONObject(true);
        // The id 5 and type 2 are fixed, and body is itself a JSON string nested as text, not as
        // an object.
        msg.put("id", 5);
        msg.put("userId", account.getLong("userID"));
        msg.put("type", 2);
        msg.put("body", "{\"title\":\"Parking\",\"content\":\"Your camera is parked\"}");
        return msg.toJSONString();
    }

    /** The home screen resumed, at the root of the app's task. */
    private static void homeOnTop() {
        // Builds and resumes a MainActivity, then makes the ActivityManager shadow report one task
        // whose base activity is MainActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), MainActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
