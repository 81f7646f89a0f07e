package com.mibetro.midrive.app.ui.activity;

import static com.mibetro.midrive.app.StandInSession.await;
import static com.mibetro.midrive.app.StandInSession.awaitText;
import static com.mibetro.midrive.app.StandInSession.cloud;
import static com.mibetro.midrive.app.StandInSession.find;
import static com.mibetro.midrive.app.StandInSession.json;
import static com.mibetro.midrive.app.StandInSession.login;
import static com.mibetro.midrive.app.StandInSession.row;
import static com.mibetro.midrive.app.StandInSession.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.StandInSession;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.model.DBLocalMediaItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import standin.cloud.CloudServer;

/**
 * H14-H16 from the screen the drawer's park-monitor row starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkMonitorTest {
    /**
     * A fixed start time, so the row title that SimpleDateFormat builds from it in the test's zone
     * is the same on every run.
     */
    static final long START = 1_700_000_000_000L;
    /**
     * The bytes the server serves for v1's clip. The downloaded file must match them exactly.
     */
    static final byte[] CLIP = "clip bytes of a parking event".getBytes();

    @BeforeClass
    public static void startCloud() throws Exception {
        StandInSession.cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** An account with a car and two parking events of its dash cam; the newer one has a clip and a cover. */
    static JSONObject accountWithEvents() {
        JSONArray cars = new JSONArray();
        cars.add(json("id", 1L, "carName", "Audi A4L", "carLicenseCode", "AB123"));
        JSONArray videos = new JSONArray();
        // The newer event, v1, has a clip, a cover and an H265 codec. It ends 15000 ms after it
        // starts, which the detail screen shows as 15 seconds.
        videos.add(json("videoId", "v1", "eventStatus", 1, "startTime", START, "endTime", START + 15_000,
                "videoUrl", cloud.url() + "/clips/v1.mp4?e=1", "coverUrl", cloud.url() + "/clips/v1.jpg",
                "qiniuSychronized", 1, "accountCarId", 1L,
                "deviceId", "DC0000123456", "type", 6, "module", 6001, "channel", 4001002L, "codec", "H265"));
        // The older event, a minute before v1, with no clip or cover address.
        videos.add(json("videoId", "v2", "eventStatus", 2, "startTime", START - 60_000, "accountCarId", 1L));
        // Registered by path alone; the "?e=1" query on videoUrl plays no part in finding the
        // bytes.
        cloud.files.put("/clips/v1.mp4", CLIP);
        // Returns login's JSON so tests can change the account's videos while the server is using
        // them.
        return login(json("cars", cars, "monitorVideos", videos));
    }

    // H14, H15, H16
    @Test
    public void openAnEventAndDownloadItsClip() throws Exception {
        accountWithEvents();
        ParkMonitorActivity list = Robolectric.buildActivity(ParkMonitorActivity.class).setup().get();
        awaitText(list, text(R.string.park_monitor_event_normal));
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(START));
        // The row is found by its formatted start time, and the click goes to its content view,
        // not to the row's action button.
        row(list, when).findViewById(R.id.content).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ParkMonitorDetailActivity.class.getName(), open.getComponent().getClassName());

        ParkMonitorDetailActivity detail = Robolectric.buildActivity(ParkMonitorDetailActivity.class, open).setup().get();
        awaitText(detail, text(R.string.park_monitor_event_suspect));
        awaitText(detail, when);
        awaitText(detail, text(R.string.park_monitor_detal_event_video_content_3, 15));
        awaitText(detail, "Audi A4L AB123");

        // Granted before the tap, so the download goes ahead.
        shadowOf(StandInSession.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.title_bar_more).performClick();
        await(() -> text(R.string.download_video_success).equals(ShadowToast.getTextOfLatestToast()));
        // The clip is saved under DCIM, named after the last path segment of its address.
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/v1.mp4");
        assertArrayEquals(CLIP, Files.readAllBytes(clip.toPath()));
        // The download is also recorded in the local media cache under the file name, with v1's
        // start time. The H265 codec comes back as hevc true.
        DBLocalMediaItem item = LocalMediaCache.getInstance(detail).getLocalMediaItem("v1.mp4");
        assertEquals(clip.getPath(), item.getPath());
        assertEquals(START, (long) item.getCreateTimeStamp());
        assertEquals(1, (int) item.getFrom());
        assertEquals(true, item.getHevc());

        // the clip, gone from the file host since, gets the player's load error
        cloud.files.remove("/clips/v1.mp4");
        detail.findViewById(R.id.video_play).performClick();
        Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        // The player's error is a dialog, searched in its decor view; the 100 ms is the wait for
        // it.
        await("load error", Duration.ofMillis(100),
                () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(R.string.player_load_error)) != null);
    }

    // H15: a signed clip address, with a '/' in its query, still saves the clip under its name
    @Test
    public void downloadAClipWithASlashInItsQuery() throws Exception {
        // Changes the account's address for v1 after login but before the list loads it. The '/'
        // after "sign=a" sits only in the query.
        accountWithEvents().getJSONArray("monitorVideos").getJSONObject(0)
                .put("videoUrl", cloud.url() + "/clips/v1.mp4?e=1&sign=a/b");
        ParkMonitorDetailActivity detail = openNewerEvent();
        shadowOf(StandInSession.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.title_bar_more).performClick();
        await(() -> text(R.string.download_video_success).equals(ShadowToast.getTextOfLatestToast()));
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/v1.mp4");
        assertArrayEquals(CLIP, Files.readAllBytes(clip.toPath()));
    }

    // H16: a clip address without an extension opens the player under the clip's name
    @Test
    public void playAClipWithoutAnExtension() throws Exception {
        // With no extension on the address, the player's title must still be the clip's name,
        // "v1".
        accountWithEvents().getJSONArray("monitorVideos").getJSONObject(0).put("videoUrl", cloud.url() + "/clips/v1");
        ParkMonitorDetailActivity detail = openNewerEvent();
        detail.findViewById(R.id.video_play).performClick();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("v1", player.getTitle().toString());
    }

    // H14: the helper page; delete, a refusal, and the empty state once the last event is gone
    @Test
    public void deleteEventsUntilNoneAreLeft() throws Exception {
        JSONObject account = accountWithEvents();
        ParkMonitorActivity list = Robolectric.buildActivity(ParkMonitorActivity.class).setup().get();
        // The title bar's next button opens a helper page; its address is built from the cloud's
        // url.
        list.findViewById(R.id.title_bar_next).performClick();
        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(cloud.url() + "/h5/park-monitor-helper.html", help.getStringExtra("url"));
        deleteRow(list, text(R.string.park_monitor_event_normal));
        await(() -> text(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row(list, text(R.string.park_monitor_event_normal)));
        // The server's list has dropped the deleted video, so a single one is left.
        assertEquals(1, account.getJSONArray("monitorVideos").size());

        // Taken off the server while the list still shows it, so deleting that row fails and the
        // row stays.
        JSONObject last = (JSONObject) account.getJSONArray("monitorVideos").remove(0);
        deleteRow(list, text(R.string.park_monitor_event_suspect));
        await(() -> text(R.string.delete_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(row(list, text(R.string.park_monitor_event_suspect)));

        // Put back, so the same delete now goes through and empties the list.
        account.getJSONArray("monitorVideos").add(last);
        deleteRow(list, text(R.string.park_monitor_event_suspect));
        awaitText(list, text(R.string.prak_monitor_empty));
    }

    /**
     * Opens v1 from a fresh list and returns its detail screen once the car line shows that it has
     * loaded.
     */
    private static ParkMonitorDetailActivity openNewerEvent() throws Exception {
        ParkMonitorActivity list = Robolectric.buildActivity(ParkMonitorActivity.class).setup().get();
        awaitText(list, text(R.string.park_monitor_event_normal));
        row(list, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(START))).findViewById(R.id.content).performClick();
        ParkMonitorDetailActivity detail = Robolectric.buildActivity(ParkMonitorDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        awaitText(detail, "Audi A4L AB123");
        return detail;
    }

    /**
     * Waits for the row, taps its action button, then confirms with the dialog's right button. It
     * does not wait for the result.
     */
    private static void deleteRow(ParkMonitorActivity list, String title) throws Exception {
        awaitText(list, title);
        row(list, title).findViewById(R.id.action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
    }
}
