package com.mibetro.midrive.app.ui.activity;

import static com.mibetro.midrive.app.StandInSession.await;
import static com.mibetro.midrive.app.StandInSession.awaitText;
import static com.mibetro.midrive.app.StandInSession.cloud;
import static com.mibetro.midrive.app.StandInSession.find;
import static com.mibetro.midrive.app.StandInSession.json;
import static com.mibetro.midrive.app.StandInSession.login;
import static com.mibetro.midrive.app.StandInSession.tapRow;
import static com.mibetro.midrive.app.StandInSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.StandInSession;
import com.mibetro.midrive.app.ui.fragment.NotifyMsgFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.cloud.CloudServer;

/**
 * H12 and H13 from the screen the drawer's message row starts.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyMsgTest {
    /**
     * Read once when the class loads; notify() dates every row from it, so one test's timestamps
     * all share a single clock reading.
     */
    static final long NOW = System.currentTimeMillis();

    @BeforeClass
    public static void startCloud() throws Exception {
        // Set on StandInSession rather than in a local field, because login and the other static
        // helpers reach the server through that shared field.
        StandInSession.cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /**
     * The body is passed as a JSON string, not an object. createTimeStamp falls a minute per id,
     * so a larger id is older: id 3 gets NOW - 180000 ms.
     */
    static JSONObject notify(long id, int type, int status, String body) {
        return json("id", id, "type", type, "status", status, "body", body, "createTimeStamp", NOW - id * 60_000);
    }

    // H12, H13 (and H15 from a parking notification)
    @Test
    public void browseAndActOnNotifications() throws Exception {
        // The car and the monitor video are here only so the parking alert's action can open a
        // real event for v1.
        JSONArray cars = new JSONArray();
        cars.add(json("id", 1L, "carName", "Audi A4L", "carLicenseCode", "AB123"));
        JSONArray videos = new JSONArray();
        videos.add(json("videoId", "v1", "eventStatus", 1, "startTime", NOW, "accountCarId", 1L));
        JSONArray notifications = new JSONArray();
        // The parking alert, status 1. The unread page lists it, and tapping it must turn its
        // status to 2.
        notifications.add(notify(1, 4, 1, "{\"triggerType\":0,\"videoId\":\"v1\",\"accountCarName\":\"Audi A4L\",\"accountCarLicense\":\"AB123\"}"));
        // A status-2 notice, which the unread page leaves out. Its content holds "%%", which the
        // detail screen drops.
        notifications.add(notify(2, 2, 2, "{\"title\":\"Service notice\",\"content\":\"Maintenance tonight%%from 1 to 3\"}"));
        // Type 99 is one the app has no handler for, so its row shows the unknown-type text.
        notifications.add(notify(3, 99, 1, "{}"));
        notifications.add(notify(4, 1, 2, "{}"));
        login(json("cars", cars, "monitorVideos", videos, "notifications", notifications));

        // The first page lists every status, so the read notice's text shows that the first load
        // has arrived.
        NotifyMsgActivity screen = Robolectric.buildActivity(NotifyMsgActivity.class).setup().get();
        awaitText(screen, "Maintenance tonight");
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        // Position 1 is the fragment whose notify_status_type argument is 1, the page that holds
        // only status-1 rows.
        View unread = page(screen, 1).getView();
        await(() -> find(unread, text(R.string.notify_unknow_type)) != null);
        assertNotNull(find(unread, text(R.string.notify_parking_monitor_msg_title_1)));
        assertNull(find(unread, "Service notice"));

        // the system notice: read as sent, no action
        tapRow(screen, "Service notice");
        // The tap only records an intent; the detail screen is built from it by hand.
        NotifyMsgDetailActivity notice = Robolectric.buildActivity(NotifyMsgDetailActivity.class, next(NotifyMsgDetailActivity.class)).setup().get();
        assertTrue(notice.findViewById(R.id.notify_content).isShown());
        awaitText(notice, "Maintenance tonightfrom 1 to 3");
        assertFalse(notice.findViewById(R.id.action_content).isShown());

        // the parking alert: marked read, its action opens the event
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(0);
        tapRow(screen, text(R.string.notify_parking_monitor_msg_title_1));
        Intent detail = next(NotifyMsgDetailActivity.class);
        // The server updates the same JSON object this test seeded, so the read mark can be
        // watched here.
        await(() -> notifications.getJSONObject(0).getIntValue("status") == 2);
        NotifyMsgDetailActivity alert = Robolectric.buildActivity(NotifyMsgDetailActivity.class, detail).setup().get();
        // The car's name and licence, taken from the notification body, appear in parentheses in
        // the content.
        awaitText(alert, text(R.string.notify_parking_monitor_msg_content1, "(Audi A4L, AB123)"));
        alert.findViewById(R.id.action_content).performClick();
        Intent event = next(ParkMonitorDetailActivity.class);
        assertEquals("v1", event.getStringExtra("video_id"));
        ParkMonitorDetailActivity eventScreen = Robolectric.buildActivity(ParkMonitorDetailActivity.class, event).setup().get();
        awaitText(eventScreen, "Audi A4L AB123");

        // a type this app does not know: its action offers the update
        tapRow(screen, text(R.string.notify_unknow_type));
        NotifyMsgDetailActivity unknown = Robolectric.buildActivity(NotifyMsgDetailActivity.class, next(NotifyMsgDetailActivity.class)).setup().get();
        unknown.findViewById(R.id.action_content).performClick();
        // The update offer is a dialog, not a new screen, so its message is read from
        // Robolectric's latest dialog.
        assertEquals(text(R.string.notify_update_app),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    // H12: paging and pull-to-refresh of a list (X6)
    @Test
    public void pageAndRefreshTheList() throws Exception {
        JSONArray notifications = new JSONArray();
        // Twelve read notices, two more than the first page shows, so reaching Notice 11 and 12
        // needs a second request.
        for (long id = 1; id <= 12; id++) {
            notifications.add(notify(id, 2, 2, "{\"title\":\"Notice " + id + "\",\"content\":\"text\"}"));
        }
        login(json("notifications", notifications));
        NotifyMsgActivity screen = Robolectric.buildActivity(NotifyMsgActivity.class).setup().get();
        awaitText(screen, "Notice 10");
        View all = page(screen, 0).getView();
        assertNull(find(all, "Notice 11"));

        // The row's grandparent is taken to be the RecyclerView. Its parent in turn is the
        // pull-to-refresh frame used below.
        RecyclerView list = (RecyclerView) find(all, "Notice 10").getParent().getParent();
        // the user scrolls a list shorter than its rows down to the last one
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        // Position 9 is the tenth and last row of the first page.
        list.smoothScrollToPosition(9);
        // Runs the scroll animation, and whatever it posts, on the paused main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the page comes in when it does, and the list shows it 100 ms later
        await("page 2", Duration.ofMillis(100), () -> find(all, "Notice 12") != null);

        // Id 0 is dated NOW, newer than every other row, and only a fresh request can return it.
        notifications.add(notify(0, 2, 1, "{\"title\":\"Notice 0\",\"content\":\"text\"}"));
        pullDown((View) list.getParent());
        await(() -> find(all, "Notice 0") != null);
    }

    /** A finger drags the list's pull-to-refresh frame down from its top and lets go. */
    private static void pullDown(View frame) {
        // Five samples 20 ms apart: DOWN at y=100, MOVEs to 300, 900 and 1500, then UP at 1500.
        // That gives a 1400-pixel drag.
        int[] ys = {100, 300, 900, 1500, 1500};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            frame.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 540, ys[i], 0));
        }
        // Lets the release and the refresh request it starts finish before the caller waits for
        // the new row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static NotifyMsgFragment page(NotifyMsgActivity screen, int position) {
        // A fragment with no arguments counts as status 0, the same as the page of all rows.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            int status = f.getArguments() == null ? 0 : f.getArguments().getInt("notify_status_type");
            if (f instanceof NotifyMsgFragment && status == position) return (NotifyMsgFragment) f;
        }
        // Thrown as a test failure when no NotifyMsgFragment has the asked status.
        throw new AssertionError("no page " + position);
    }

    private static Intent next(Class<?> activity) throws Exception {
        // A one-element array so the lambda can hand the intent out. getNextStartedActivity
        // removes what it returns, so each intent is seen once.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(StandInSession.app()).getNextStartedActivity()) != null);
        // Fails at once if the tap started some other screen than the one expected.
        assertEquals(activity.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
