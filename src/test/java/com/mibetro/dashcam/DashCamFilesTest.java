package com.mibetro.dashcam;

import static com.mibetro.dashcam.DashCamDevicesTest.app;
import static com.mibetro.dashcam.DashCamDevicesTest.recycler;
import static com.mibetro.dashcam.DashCamDevicesTest.rowWith;
import static com.mibetro.dashcam.DashCamDevicesTest.rows;
import static com.mibetro.dashcam.DashCamDevicesTest.texts;
import static com.mibetro.dashcam.DashCamLiveTest.dialogShows;
import static com.mibetro.dashcam.DashCamLiveTest.find;
import static com.mibetro.dashcam.DashCamLiveTest.findText;
import static com.mibetro.dashcam.DashCamLiveTest.localMedia;
import static com.mibetro.dashcam.DashCamLiveTest.next;
import static com.mibetro.dashcam.DashCamLiveTest.open;
import static com.mibetro.dashcam.DashCamLiveTest.press;
import static com.mibetro.dashcam.DashCamLiveTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;

import com.mibetro.dashcam.ui.activity.BrowserActivity;
import com.mibetro.dashcam.ui.activity.DeviceGalleryActivity;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.activity.PhotoViewerActivity;
import com.mibetro.dashcam.ui.activity.VideoPlayerActivity;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.selnelor.camplayer.HiCamPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.dashcam.DashCamServer;

/**
 * The files on a paired dash cam's SD card, from its live view: D13 (counts by type), D14
 * (browse), D15 (download), D16 (delete), D17 (a photo) and D18 (a video).
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamFilesTest extends DashCamTest {
    /** The gallery of the camera's files by type, opened from its live view past the tips. */
    static DeviceGalleryActivity gallery(MainActivity main, boolean lockTip) throws Exception {
        if (lockTip) press(main.getString(R.string.know));
        until("live", () -> DashCamLiveTest.live(main));
        main.findViewById(R.id.browser).performClick();
        press(main.getString(R.string.confirm));
        return next(DeviceGalleryActivity.class);
    }

    /** The browser of one type of the gallery, once its page has come in. */
    static BrowserActivity browse(DeviceGalleryActivity gallery, int type) throws Exception {
        RecyclerView list = recycler(gallery.getWindow().getDecorView());
        until("its row", () -> texts(list).contains(gallery.getString(type)));
        rowWith(list, gallery.getString(type)).performClick();
        BrowserActivity browser = next(BrowserActivity.class);
        until("a page", () -> !files(browser).isEmpty());
        return browser;
    }

    /** The file cells of the browser's (first) page. */
    static List<View> files(BrowserActivity browser) {
        List<View> files = new ArrayList<>();
        for (View row : rows(recycler(browser.getWindow().getDecorView()))) {
            if (row.findViewById(R.id.image) != null) files.add(row);
        }
        return files;
    }

    /** Ticks the first count files in select mode (taps more than 0.5 s apart, as a hand does). */
    static void select(BrowserActivity browser, int count) throws InterruptedException {
        browser.findViewById(com.mibetro.midrive.base.R.id.title_bar_more).performClick();
        for (int n = 0; n < count; n++) {
            Thread.sleep(ClickThrottle.THROTTLE_INTERVAL_MS + 10);
            files(browser).get(n).performClick();
        }
    }

    // D13: the gallery counts the camera's videos and photos (family A, "normal+event+photo")
    @Test
    public void galleryCountsTheFilesByType() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        camera.files.add("Event", "EV20990101-000000.MP4", new byte[100]);
        DeviceGalleryActivity gallery = gallery(open(8, 8001, "70mai_d01_5566"), true);
        RecyclerView list = recycler(gallery.getWindow().getDecorView());
        until("counts", () -> texts(list).contains("3"));
        assertEquals(Arrays.asList(gallery.getString(R.string.dc_normal_video), "3", gallery.getString(R.string.dc_event_video), "3",
                gallery.getString(R.string.photo), "2"), texts(list));
    }

    // D14: a page of videos and a page of photos (family B); a video without size is refused
    @Test
    public void browseAPageOfVideosAndAPageOfPhotos() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.HISI);
        camera.files.add("Normal", "NO20000101-000000.MP4", new byte[0]);
        DeviceGalleryActivity gallery = gallery(open(26, 26001, "70mai_d05_5566"), true);
        until("counts", () -> texts(recycler(gallery.getWindow().getDecorView())).contains("4"));
        BrowserActivity videos = browse(gallery, R.string.dc_normal_video);
        assertEquals(4, files(videos).size());
        files(videos).get(3).performClick();
        assertEquals(videos.getString(R.string.dc_browser_illegal_video), ShadowToast.getTextOfLatestToast());
        BrowserActivity photos = browse(gallery, R.string.photo);
        assertEquals(2, files(photos).size());
    }

    // D15: two videos (family B, re-muxed) are downloaded into the local gallery
    @Test
    public void twoVideosAreDownloaded() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.HISI);
        BrowserActivity browser = browse(gallery(open(26, 26001, "70mai_d05_5566"), true), R.string.dc_normal_video);
        select(browser, 2);
        findText(browser.getWindow().getDecorView(), browser.getString(R.string.download)).performClick();
        until("downloaded", () -> localMedia(0).size() == 2);
        List<File> onCamera = camera.files.list("Normal");
        assertEquals(new HashSet<>(Arrays.asList(onCamera.get(0).getName(), onCamera.get(1).getName())),
                new HashSet<>(Arrays.asList(localMedia(0).get(0).getName(), localMedia(0).get(1).getName())));
        // each record keeps the time of its own file, not of the one downloaded after it
        for (DBLocalMediaItem item : localMedia(0)) {
            assertEquals(new File(camera.files.root, "SD/Normal/" + item.getName()).lastModified(), (long) item.getCreateTimeStamp());
        }
    }

    // D16: two videos of an MJ camera (its lists signed with the connect key) are deleted
    @Test
    public void twoVideosAreDeleted() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        camera.files.connectKey = "key6001";
        MainActivity main = open(6, 6001, "midr-cardvr-v1_5566");
        until("live", () -> DashCamLiveTest.live(main));
        main.findViewById(R.id.browser).performClick();
        BrowserActivity browser = next(BrowserActivity.class);
        until("a page", () -> files(browser).size() == 3);
        String kept = camera.files.list("Normal").get(2).getName();
        select(browser, 2);
        findText(browser.getWindow().getDecorView(), browser.getString(R.string.delete)).performClick();
        press(browser.getString(R.string.confirm));
        until("deleted", () -> camera.files.list("Normal").size() == 1);
        assertEquals(kept, camera.files.list("Normal").get(0).getName());
        until("the rows go", () -> files(browser).size() == 1);
    }

    // D17: a photo is viewed, downloaded and deleted (family A, counts by front and rear)
    @Test
    public void photoIsViewedDownloadedAndDeleted() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        BrowserActivity photos = browse(gallery(open(27, 27001, "70mai_d06_5566"), true), R.string.photo);
        String newest = camera.files.list("Picture").get(0).getName();
        files(photos).get(0).performClick();
        PhotoViewerActivity viewer = next(PhotoViewerActivity.class);
        viewer.findViewById(R.id.device_page_download).performClick();
        until("downloaded", () -> localMedia(1).size() == 1);
        assertEquals(newest, localMedia(1).get(0).getName());
        viewer.findViewById(R.id.device_page_delete).performClick();
        press(viewer.getString(R.string.delete));
        until("deleted", () -> camera.files.list("Picture").size() == 1);
        assertTrue(!newest.equals(camera.files.list("Picture").get(0).getName()));
    }

    // D18: a video of a Hisi mirror camera plays in the HiCam player
    @Test
    public void videoPlaysInTheHiCamPlayer() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.HISI);
        BrowserActivity videos = browse(gallery(open(18, 18001, "70mai_d03_5566"), false), R.string.dc_normal_video);
        files(videos).get(0).performClick();
        VideoPlayerActivity player = next(VideoPlayerActivity.class);
        HiCamPlayerView view = (HiCamPlayerView) find(player.getWindow().getDecorView(), HiCamPlayerView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        until("playing", view::isPlaying);
        assertEquals(camera.files.list("Normal").get(0).getName().replace(".MP4", ""), player.getTitle().toString());
    }
}
