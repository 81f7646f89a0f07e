/*
 * Exercises the mirror's gallery under Robolectric against a local CloudServer and a MirrorServer
 * that serves recorded files from a temporary directory. Both servers start once for the class,
 * and the mirror's URL reaches the app through the smartmirror.server system property. Each test
 * signs in a new account, binds the mirror with bound() and opens the gallery from the home card
 * with fromCard(). The first test joins the mirror's Wi-Fi, then follows a photo and a video into
 * the local media cache, which assertSaved checks; the second stays off that network and expects
 * the Wi-Fi screen to be started.
 */
package com.mibetro.smartmirror;

import static com.mibetro.smartmirror.MirrorTripSimTest.row;
import static com.mibetro.smartmirror.MirrorTripSimTest.tapLater;
import static com.mibetro.smartmirror.SmartMirrorTest.app;
import static com.mibetro.smartmirror.SmartMirrorTest.bindAndList;
import static com.mibetro.smartmirror.SmartMirrorTest.card;
import static com.mibetro.smartmirror.SmartMirrorTest.clickText;
import static com.mibetro.smartmirror.SmartMirrorTest.find;
import static com.mibetro.smartmirror.SmartMirrorTest.joinWifi;
import static com.mibetro.smartmirror.SmartMirrorTest.login;
import static com.mibetro.smartmirror.SmartMirrorTest.open;
import static com.mibetro.smartmirror.SmartMirrorTest.tap;
import static com.mibetro.smartmirror.SmartMirrorTest.text;
import static com.mibetro.smartmirror.SmartMirrorTest.waitFor;
import static com.mibetro.smartmirror.SmartMirrorTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.smartmirror.ui.activity.gallery.PhotoViewerActivity;
import com.mibetro.smartmirror.ui.activity.gallery.SmartMirrorGalleryActivity;
import com.mibetro.smartmirror.ui.activity.gallery.SmartMirrorPhotoBrowserActivity;
import com.mibetro.smartmirror.ui.activity.gallery.SmartMirrorVideoBrowserActivity;
import com.mibetro.smartmirror.ui.activity.gallery.WifiConnectActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import standin.cloud.CloudServer;
import standin.mirror.MirrorServer;
import uk.co.senab.photoview.PhotoView;

/**
 * R17: the mirror's gallery over its Wi-Fi, from the home card, against the mirror stand-in and
 * the recordings it makes on its card (one of each kind today at 12:05:30, one yesterday).
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorGalleryTest {
    /**
     * Serial of the bound mirror; its characters from index 8, "AB12", give the SSID "MAIOS-AB12"
     * the first test joins, and the Wi-Fi screen is expected to receive the whole serial as
     * baseDeviceId.
     */
    static final String MIRROR = "SM2X0001AB12";
    static CloudServer cloud;
    static MirrorServer mirror;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Port 18080 is fixed, and the server is also stored in SmartMirrorTest.cloud, so the
        // helpers imported from SmartMirrorTest such as login and bindAndList work against this
        // same instance.
        cloud = SmartMirrorTest.cloud = CloudServer.start(18080);
        // Port 0 lets the mirror server take any free port; its files live in a fresh temporary
        // directory for each run of the class.
        mirror = MirrorServer.start(0, Files.createTempDirectory("mirror-sd").toFile());
        // The app finds the mirror through this property, so it has to be set before any test
        // opens the gallery.
        System.setProperty("smartmirror.server", mirror.url());
    }

    @AfterClass
    public static void stopStandIns() {
        // Cleared before the servers stop, so later test classes in the same JVM do not point the
        // app at a stopped server.
        System.clearProperty("smartmirror.server");
        mirror.stop();
        cloud.stop();
    }

    // R17: the kinds with their counts; a photo viewed and saved; a video played and saved, each
    // into the local gallery with its time and mirror
    @Test
    public void galleryListsViewsAndDownloads() throws Exception {
        PlatformDevice listed = bound();
        // Puts the phone on the mirror's network; without it the gallery starts the Wi-Fi screen
        // instead, as the second test shows.
        joinWifi("MAIOS-" + MIRROR.substring(8));
        SmartMirrorGalleryActivity gallery = fromCard(listed);
        RecyclerView kinds = gallery.findViewById(R.id.media_list);
        // The kind list fills asynchronously; waitFor polls until all six kinds are in before row
        // 5 is read.
        waitFor(() -> kinds.getAdapter().getItemCount() == 6);
        assertEquals("2", text(row(kinds, 5), R.id.tv_media_type_count));
        // Granted before any download is tapped, so saving to storage does not stop at a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        clickText(gallery.getWindow().getDecorView(), app().getString(R.string.ms_device_gallery_photo));
        SmartMirrorPhotoBrowserActivity photos = open(SmartMirrorPhotoBrowserActivity.class);
        RecyclerView grid = photos.findViewById(R.id.list);
        // The photo grid holds four entries once loaded; row 1 is the one whose viewer shows the
        // 12:05:30 photo of today.
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
        row(grid, 1).performClick();
        PhotoViewerActivity viewer = open(PhotoViewerActivity.class);
        String photo = "PHOTO_" + today() + "_120530.jpg";
        // The viewer loads its image asynchronously, so both the PhotoView and its drawable must
        // exist before the width is read; 16 is the width expected of the photo the mirror serves.
        waitFor(() -> find(viewer, PhotoView.class) != null && ((PhotoView) find(viewer, PhotoView.class)).getDrawable() != null);
        assertEquals(16, ((BitmapDrawable) ((PhotoView) find(viewer, PhotoView.class)).getDrawable()).getBitmap().getWidth());
        // tapLater waits out the click throttle, since a tap on the grid was just made.
        tapLater(viewer.findViewById(R.id.device_page_download));
        // The cache entry keyed by the file name appears only once the download finishes, and
        // assertSaved reads that entry.
        waitFor(() -> LocalMediaCache.getInstance(app()).getLocalMediaItem(photo) != null);
        assertSaved(photo, (short) 1);

        clickText(gallery.getWindow().getDecorView(), app().getString(R.string.ms_device_gallery_normal_video));
        SmartMirrorVideoBrowserActivity videos = open(SmartMirrorVideoBrowserActivity.class);
        // The title-bar button is waited on until it is shown, then tapped to save the video.
        waitFor(() -> videos.findViewById(R.id.title_bar_more).isShown());
        tapLater(videos.findViewById(R.id.title_bar_more));
        // The video save is observed only through its success toast, so the latest toast text is
        // polled.
        waitFor(() -> app().getString(R.string.sm_download_video_success).equals(ShadowToast.getTextOfLatestToast()));
        // Type 0 for the video, against 1 for the photo above.
        assertSaved("NORMAL_" + today() + "_120530.mp4", (short) 0);
    }

    // R17 off the mirror's Wi-Fi: the gallery sends the phone to join it
    @Test
    public void galleryOffTheMirrorsWifiJoinsIt() throws Exception {
        fromCard(bound());
        // fromCard returns once the gallery starts; off the mirror's network, the gallery itself
        // then starts WifiConnectActivity, whose intent waitForStart hands back.
        Intent connect = waitForStart(WifiConnectActivity.class);
        assertTrue(connect.getBooleanExtra("auto_connect", false));
        assertEquals(MIRROR, connect.getStringExtra("baseDeviceId"));
    }

    // ---- helpers

    static String today() {
        // Formats the current date in the default zone as yyyyMMdd, the date part of the names the
        // mirror gives today's files, as in PHOTO_<date>_120530.jpg.
        return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
    }

    /** The local gallery's item of the file: saved from the mirror, timed by its name (12:05:30 today). */
    static void assertSaved(String name, short type) {
        DBLocalMediaItem saved = LocalMediaCache.getInstance(app()).getLocalMediaItem(name);
        // Today at 12:05:30.000 in the default zone; milliseconds are zeroed because the file name
        // carries only whole seconds.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 12);
        at.set(Calendar.MINUTE, 5);
        at.set(Calendar.SECOND, 30);
        at.set(Calendar.MILLISECOND, 0);
        // Compared as a long, so createTimeStamp must be the epoch time in milliseconds of that
        // moment.
        assertEquals(at.getTimeInMillis(), (long) saved.getCreateTimeStamp());
        assertEquals(MIRROR, saved.getDeviceId());
        assertEquals(14001, (int) saved.getDeviceModule());
        assertEquals(type, (short) saved.getType());
        // The recorded size must match the length of the file actually written at the saved path.
        assertEquals(new File(saved.getPath()).length(), (long) saved.getSize());
    }

    /** A new account with the mirror bound and listed; its owner is the account. */
    static PlatformDevice bound() {
        JSONObject account = login();
        // The MirrorServer is given the new account's userName as its owner before the mirror is
        // bound.
        mirror.owner = account.getString("userName");
        // Registers the mirror with the cloud server under the serial; bindAndList then binds it
        // to the account and returns it as listed on the home page.
        cloud.mirrors.make(MIRROR, 14, 14001);
        return bindAndList(account, MIRROR, "70mai2SmartMirror");
    }

    /** The gallery from the card's gallery row. */
    static SmartMirrorGalleryActivity fromCard(PlatformDevice listed) throws Exception {
        // A bare Activity hosts the card; card() builds the mirror's card in it, and case4 is its
        // gallery row.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        tap(card(home, listed), R.id.case4);
        return open(SmartMirrorGalleryActivity.class);
    }
}
