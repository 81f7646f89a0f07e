/*
 * Drives the local gallery screens through their UI: listing, bulk delete, photo pager, video
 * player and photo picking. Each test first writes rows as a device download would, by creating a
 * file under DCIM and reporting it through the app's onRecordEventExtended. It then opens
 * LocalGalleryActivity and waits for the app's serial AsyncTask queue and the main looper before
 * it reads the grid. Page 0 of the pager holds photos and page 1 holds videos. In each grid, files
 * start at child 1, newest first, as the click positions and expected name orders of the tests
 * show.
 */
package com.mibetro.midrive.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.StandInSession;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.activity.gallery.LocalGalleryActivity;
import com.mibetro.midrive.base.model.UserToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import standin.cloud.CloudServer;

/**
 * M1 browse, M2 bulk delete, M3 photo pager, M4 / M17 video player and M5 pick, over rows the
 * app wrote into the local gallery, with the ijk player stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * This is the application Robolectric created for the test, which TestMiDrive has freshly
     * reset.
     */
    final MiDrive app = (MiDrive) RuntimeEnvironment.getApplication();
    /**
     * All recorded files live here, and setUp creates the folder if it is missing.
     */
    final File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
    CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // The port is fixed, so every test that starts the server must stop it again in stopCloud
        // before the next test can bind it.
        cloud = CloudServer.start(18080);
        // The storage and location permissions are granted before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        dir.mkdirs();
        // The app opens its database on a background task at start; rows are written after it.
        awaitBackgroundTasks();
    }

    /** Waits for the app's background tasks queued so far (AsyncTask's serial queue) and their ends on the main thread. */
    static void awaitBackgroundTasks() throws Exception {
        // The task returns null and does nothing else; because the serial executor runs tasks in
        // queue order, it only completes after every task queued before it.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // If the queue does not drain within StandInSession.WAIT_MS, get throws TimeoutException
        // and the test fails.
        done.get(StandInSession.WAIT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Idling the main looper runs the completion steps that finished tasks posted back to the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** A file saved by a device download, and its gallery row written as the app does. */
    File record(String name, int type, long time) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four bytes are written so the file is not empty, matching the size of 4 passed on
            // the next line.
            out.write(new byte[]{1, 2, 3, 4});
        }
        // The tests pass type 1 for .jpg rows and 0 for .mp4 rows; the seven arguments after the
        // size are filled with fixed values.
        app.onRecordEventExtended(name, file.getPath(), (short) type, 4L, time, null, null, null, null, false, 1);
        return file;
    }

    /**
     * Position 0 is the photos page and position 1 the videos page.
     */
    static RecyclerView page(LocalGalleryActivity gallery, int position) {
        ViewPager pager = gallery.findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView().findViewById(R.id.list);
    }

    LocalGalleryActivity open(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume, after which the gallery load
        // is awaited.
        LocalGalleryActivity gallery = Robolectric.buildActivity(LocalGalleryActivity.class, intent).setup().get();
        awaitBackgroundTasks();
        HomeTest.settle();
        return gallery;
    }

    // M1: from the drawer; a row whose file is gone is dropped
    @Test
    public void drawerOpensTheGalleryWithPicturesAndVideos() throws Exception {
        // The times only order the rows, newest first: c.jpg at 3000, then b.mp4 at 2000, then
        // a.jpg at 1000.
        record("a.jpg", 1, 1_000L);
        record("b.mp4", 0, 2_000L);
        // The file of c.jpg is deleted after its row was written, leaving a row whose file is
        // missing.
        record("c.jpg", 1, 3_000L).delete();
        // This login matches HomeTest.home but uses account 30002, with a token saved so
        // MainActivity opens signed in.
        JSONObject account = new JSONObject();
        account.put("userID", 30002L);
        account.put("agreementVersion", 1);
        cloud.accounts.put(30002L, account);
        UserToken token = new UserToken();
        token.token = cloud.issueToken(account);
        token.guideStatus = 1;
        UserTokenStore.getInstance(app).saveUserToken(token);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeTest.settle();
        home.findViewById(R.id.title_bar_user).performClick();
        DrawerLayout drawer = home.findViewById(R.id.id_drawer_layout);
        // This steps the drawer's slide for at most 100 frames of 16 ms, which is 1.6 s of looper
        // time.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        ((View) HomeTest.named(home, app.getString(R.string.usercenter_locale_gallery)).getParent()).performClick();
        HomeTest.settle();
        LocalGalleryActivity gallery = open(HomeTest.started(LocalGalleryActivity.class));

        // Each page shows one file plus child 0: a.jpg on page 0 and b.mp4 on page 1, since c.jpg
        // was dropped.
        assertEquals(2, page(gallery, 0).getChildCount());
        assertEquals(2, page(gallery, 1).getChildCount());
        assertNull(LocalMediaCache.getInstance(app).getLocalMediaItem("c.jpg"));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.title_bar_more).getVisibility());
    }

    // M2: Delete stays disabled until something is selected
    @Test
    public void editModeDeletesTheSelectedFiles() throws Exception {
        File a = record("a.jpg", 1, 1_000L);
        File b = record("b.jpg", 1, 2_000L);
        LocalGalleryActivity gallery = open(new Intent());
        gallery.findViewById(R.id.title_bar_more).performClick();
        // Child 1 of the action container is the Delete action used by this test.
        View delete = ((ViewGroup) gallery.findViewById(R.id.select_mode_action_container)).getChildAt(1);
        assertFalse(delete.isEnabled());
        RecyclerView grid = page(gallery, 0);
        // These clicks select both photos: child 1 is b.jpg (the newer) and child 2 is a.jpg.
        grid.getChildAt(1).performClick();
        grid.getChildAt(2).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        // The check is polled every 50 ms until the success toast appears, because the delete
        // completes asynchronously.
        StandInSession.await("deleted", Duration.ofMillis(50), () -> app.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        HomeTest.settle();
        assertFalse(a.exists() || b.exists());
        assertTrue(LocalMediaCache.getInstance(app).getLocalMediaItemsByType((short) 1).isEmpty());
        // Once every photo is deleted, the grid is hidden.
        assertEquals(View.GONE, grid.getVisibility());
    }

    // M3
    @Test
    public void photoPagerSwipesToTheLastPhoto() throws Exception {
        record("a.jpg", 1, 1_000L);
        record("b.jpg", 1, 2_000L);
        // Child 1 is b.jpg, the newer photo, so the viewer is opened with the list in newest-first
        // order.
        page(open(new Intent()), 0).getChildAt(1).performClick();
        Intent intent = HomeTest.started(PhotoViewerActivity.class);
        assertEquals(Arrays.asList("b.jpg", "a.jpg"), intent.getStringArrayListExtra("file_list"));
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.photo_page);
        long t = SystemClock.uptimeMillis();
        // This is a leftward drag of 240 px over 260 ms. It goes down at x 250, moves through 12
        // steps from x 230 to 10 at 20 px each, and lifts at x 10, which moves the pager one page
        // forward.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        for (int x = 230; x > 0; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 250 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, 10, 200, 0));
        HomeTest.settle();
        // Page 1 is a.jpg, and the title shows its name without the extension.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("a", ((TextView) viewer.findViewById(R.id.page_title)).getText().toString());
        // The notice appears in a dialog whose content view's first child carries the text, and it
        // is shown on reaching the last photo.
        ViewGroup toast = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.is_the_last_one), ((TextView) toast.getChildAt(0)).getText().toString());
    }

    // M4 / M17: the player prepares, plays and at the end closes the screen
    @Test
    public void videoPlaysToItsEnd() throws Exception {
        File video = record("b.mp4", 0, 2_000L);
        // Robolectric's MediaMetadataRetriever will report a duration of 1500 ms for this path.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        page(open(new Intent()), 1).getChildAt(1).performClick();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                HomeTest.started(VideoPlayerActivity.class)).setup().get();
        // After 500 ms the controller is shown and playback is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, player.findViewById(com.mibetro.midrive.viewer.R.id.controller).getVisibility());
        assertFalse(player.isFinishing());
        // A further 1500 ms brings looper time to 2000 ms, past the 1500 ms duration, so the
        // screen has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player.isFinishing());
    }

    // M4: a video recorded with no size is not opened
    @Test
    public void emptyVideoIsNotOpened() throws Exception {
        File video = new File(dir, "e.mp4");
        video.createNewFile();
        // The row is written with a size of 0 for an empty file.
        app.onRecordEventExtended("e.mp4", video.getPath(), (short) 0, 0L, 2_000L, null, null, null, null, false, 1);
        page(open(new Intent()), 1).getChildAt(1).performClick();
        assertEquals(app.getString(R.string.illegal_video), ShadowToast.getTextOfLatestToast());
        // Besides the toast, no player activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // M4 / M17: a file that is gone
    @Test
    public void missingVideoShowsTheLoadError() throws Exception {
        // The player is opened directly with a path whose file does not exist, so the gallery is
        // not involved.
        Intent intent = new Intent().putExtra("url", new File(dir, "gone.mp4").getPath());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.player_load_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // After the error dialog is shown, 3000 ms more of looper time let the screen finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(player.isFinishing());
    }

    // M5
    @Test
    public void pickReturnsTheChosenPhotos() throws Exception {
        record("a.jpg", 1, 1_000L);
        record("b.jpg", 1, 2_000L);
        record("c.jpg", 1, 3_000L);
        // With PICK_PHOTO set, selecting photos and confirming returns the file names instead of
        // deleting.
        LocalGalleryActivity gallery = open(new Intent().putExtra(LocalGalleryActivity.PICK_PHOTO, true));
        RecyclerView grid = page(gallery, 0);
        grid.getChildAt(1).performClick();
        // With three photos sorted newest first, child 1 is c.jpg and child 3 is a.jpg.
        grid.getChildAt(3).performClick();
        gallery.findViewById(R.id.select_mode_title_bar_option).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The names come back in grid order rather than in the order they were clicked.
        assertEquals(Arrays.asList("c.jpg", "a.jpg"), shadowOf(gallery).getResultIntent().getStringArrayListExtra("fileNameList"));
        assertTrue(gallery.isFinishing());
    }
}
