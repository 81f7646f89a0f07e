/*
 * Checks the home screen after a login: the stream cards, pull to refresh and paging, the banner,
 * shortcuts, weather, the drawer, double Back and the QR scanner. home() registers the shared
 * account object with the cloud server, saves a token for it and waits until the stream view
 * exists. Tests change that same object before or after calling home() to choose what the cloud
 * returns. Static helpers step the main looper and also sleep real time so replies from background
 * threads can land. They also synthesise touches, find started activities and feed drawn QR frames
 * into Robolectric's camera.
 */
package com.mibetro.midrive.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareza.zxing.camera.CameraManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.StandInSession;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.view.HomeStreamEmptyView;
import com.mibetro.midrive.app.ui.view.HomeStreamNotifyView;
import com.mibetro.midrive.app.ui.view.HomeStreamUnKnowView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mibetro.midrive.base.model.UserToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.srain.cube.views.ptr.PtrFrameLayout;
import standin.cloud.CloudServer;

/**
 * H1 home cards, H2 refresh and paging, H3 banner, H4 shortcuts, H5 weather, H6 drawer,
 * H7 double Back and H8 / R3 the QR scanner, on the home screen after a login, against the cloud
 * and location stand-ins and Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Started anew before each test on port 18080, which GalleryTest also uses, so each test must
     * stop it again.
     */
    CloudServer cloud;
    /**
     * The cloud holds this very object, so keys put or removed here after login change what the
     * cloud returns next.
     */
    final JSONObject account = new JSONObject();

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
    }

    @After
    public void stopCloud() {
        cloud.stop();
        // This undoes the location that weatherIsShownForTheLocation sets, so later tests see
        // none.
        System.clearProperty("standin.amap.location");
    }

    /** Logs in as the account and opens the home screen once its first load has come in. */
    MainActivity home() throws InterruptedException {
        account.put("userID", 30001L);
        // guideStatus is set to 1 as well; both values are set for each login in these tests,
        // GalleryTest's included.
        account.put("agreementVersion", 1);
        cloud.accounts.put(30001L, account);
        UserToken token = new UserToken();
        token.token = cloud.issueToken(account);
        token.guideStatus = 1;
        UserTokenStore.getInstance(RuntimeEnvironment.getApplication()).saveUserToken(token);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stream is child 1 of the pull frame, and it stays null until the first load has
        // built it.
        StandInSession.await("first load", Duration.ofMillis(50), () -> stream(home) != null);
        settle();
        return home;
    }

    /**
     * Each step advances the looper 50 ms and sleeps 20 ms of real time, so one call covers 2 s of
     * looper time and at least 800 ms of wall time. The sleeps let HTTP replies from other threads
     * post their work, which later steps then run.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static View stream(MainActivity home) {
        // The child is a RecyclerView once cards load, or a NestedScrollView for the network-error
        // layout.
        return ((ViewGroup) home.findViewById(R.id.rotate_header_frame)).getChildAt(1);
    }

    static JSONObject device(int n) {
        JSONObject d = new JSONObject();
        d.put("deviceId", "dev" + n);
        d.put("type", 99);
        d.put("module", 99001);
        // With bindTime at 1000 × n, device 3 carries a bind time of 3000.
        d.put("bindTime", 1_000L * n);
        return d;
    }

    /** The next activity started, once one is: the activity's. */
    static Intent started(Class<?> activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // This takes whatever activity is started next and only then checks its class, so a
        // different screen starting first fails the test.
        StandInSession.await(activity.getSimpleName() + " started", null,
                () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(activity.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    // H1
    @Test
    public void homeShowsTheNotifyCardAndTheEmptyCard() throws Exception {
        JSONObject notice = new JSONObject();
        notice.put("id", 1L);
        notice.put("status", 1);
        notice.put("type", 2);
        // The content shown is only the part before "%%", so "Welcome aboard%%more" is displayed
        // as "Welcome aboard".
        notice.put("body", "{\"title\":\"Welcome\",\"content\":\"Welcome aboard%%more\"}");
        notice.put("createTimeStamp", 1_000L);
        account.put("notifications", new JSONArray(List.of(notice)));
        RecyclerView list = (RecyclerView) stream(home());
        // The list shows the notification card first, then the empty card, since the account has
        // no devices.
        assertEquals(2, list.getChildCount());
        HomeStreamNotifyView card = (HomeStreamNotifyView) list.getChildAt(0);
        assertEquals("1 unread", ((TextView) card.findViewById(R.id.notify_count)).getText().toString());
        assertEquals("Welcome aboard", ((TextView) card.findViewById(R.id.notify_content)).getText().toString());
        assertTrue(list.getChildAt(1) instanceof HomeStreamEmptyView);
    }

    // H1: a first load that fails with nothing cached
    @Test
    public void firstFailureShowsTheNetErrorLayout() throws Exception {
        cloud.route("/homepageApi/generateHomepageStream", true, req -> {
            // Every stream request now fails with code 500100, and nothing has been cached before.
            throw new CloudServer.ApiError(500100, "stream down");
        });
        assertTrue(stream(home()) instanceof NestedScrollView);
    }

    // H2: a finger pull reloads the stream; a pull within 3 s of the last load is dropped, a later one reloads again
    @Test
    public void pullReloadsTheStreamButNotWithinThreeSeconds() throws Exception {
        MainActivity home = home();
        // The device is added after the first load, so only a reload can show its card.
        account.put("devices", new JSONArray(List.of(device(1))));
        PtrFrameLayout pull = home.findViewById(R.id.rotate_header_frame);
        // The 3 s are wall time, so this pull falls outside the window after the first load.
        Thread.sleep(3000);
        pull(pull);
        StandInSession.await("reloaded", Duration.ofMillis(50), () -> ((RecyclerView) stream(home)).getChildAt(0) instanceof HomeStreamUnKnowView);
        // The next pull comes within 3 s of the reload, so the unknown-device card must still be
        // there afterwards.
        account.remove("devices");
        settle();
        pull(pull);
        settle();
        assertTrue(((RecyclerView) stream(home)).getChildAt(0) instanceof HomeStreamUnKnowView);
        Thread.sleep(3000);
        // After another 3 s the pull reloads, and with no devices the stream shows the empty card.
        pull(pull);
        StandInSession.await("reloaded again", Duration.ofMillis(50), () -> ((RecyclerView) stream(home)).getChildAt(0) instanceof HomeStreamEmptyView);
    }

    /** A finger pulling the home stream down far enough to refresh, then letting go. */
    static void pull(PtrFrameLayout frame) {
        long t = SystemClock.uptimeMillis();
        // All events share one time. The finger goes down at y 10, moves through 20 steps of 50 px
        // to y 1010, and lifts there, which is a 1000 px drag.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1010; y += 50) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1010, 0));
    }

    // H2: the second page
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        JSONArray devices = new JSONArray();
        // 25 devices are more than the first page holds, since the first page shows 20 of them.
        for (int i = 1; i <= 25; i++) devices.add(device(i));
        account.put("devices", devices);
        RecyclerView list = (RecyclerView) stream(home());
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolling to item 19, the last one loaded, makes the list request the second page, which
        // brings the count to 25.
        list.smoothScrollToPosition(19);
        StandInSession.await("next page", Duration.ofMillis(50), () -> list.getAdapter().getItemCount() == 25);
    }

    // H3: each banner page shows its advert's picture; a tap opens the advert's link, or for an
    // advert with an id its page through the advertisement address
    @Test
    public void bannerTapOpensTheAdvertPage() throws Exception {
        ViewGroup flow = home().findViewById(R.id.header_viewflow);
        // Each banner page is tagged with its picture's address, and a BitmapDrawable background
        // shows the picture has loaded.
        View advert = flow.findViewWithTag("http://127.0.0.1:18080/h5/adverts/winter.png");
        assertTrue(advert.getBackground() instanceof BitmapDrawable);
        tap(advert);
        assertEquals("http://127.0.0.1:18080/h5/adverts/winter.html", started(WebViewActivity.class).getStringExtra("url"));

        // This advert opens a page whose loaded address carries a locale parameter, and that
        // page's text is fetched to check its content.
        tap(flow.findViewWithTag("http://127.0.0.1:18080/h5/adverts/firmware.png"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started(WebViewActivity.class)).setup().get();
        // Session.find returns the WebView inside the page's view tree.
        WebView web = Session.find(page.getWindow().getDecorView(), WebView.class);
        StandInSession.await("advert page", Duration.ofMillis(50), () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("locale="));
        assertTrue(SettingsTest.fetch(shadowOf(web).getLastLoadedUrl()).contains("New dash cam firmware"));
    }

    static void tap(View view) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // A press at (10, 10) is released 50 ms later, which the view handles as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
    }

    // H4
    @Test
    public void shortcutTapOpensItsPage() throws Exception {
        ViewGroup row = home().findViewById(R.id.shot_views_content);
        // The row holds two shortcuts, and the icon of the second has loaded as a bitmap.
        assertEquals(2, row.getChildCount());
        assertTrue(((ImageView) row.getChildAt(1).findViewById(R.id.icno)).getDrawable() instanceof BitmapDrawable);
        row.getChildAt(1).performClick();
        assertEquals("http://127.0.0.1:18080/h5/bbs.html", started(WebViewActivity.class).getStringExtra("url"));
    }

    // H5
    @Test
    public void weatherIsShownForTheLocation() throws Exception {
        // The property holds a latitude,longitude pair.
        System.setProperty("standin.amap.location", "39.9042,116.4074");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity home = home();
        // The test waits until the reply has filled in 9 degrees, then checks its description.
        StandInSession.await("weather", Duration.ofMillis(50), () -> "9".equals(((TextView) home.findViewById(R.id.weather_degree)).getText().toString()));
        assertEquals("Sunny", ((TextView) home.findViewById(R.id.weather_desc)).getText().toString());
    }

    /** Opens the drawer by the title bar's user button. */
    static void openDrawer(MainActivity home) throws InterruptedException {
        home.findViewById(R.id.title_bar_user).performClick();
        // The host draws no frames, so the drawer's slide is stepped here as drawing would.
        DrawerLayout drawer = home.findViewById(R.id.id_drawer_layout);
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        settle();
    }

    // H6
    @Test
    public void drawerHeaderOpensTheProfileAndARowItsScreen() throws Exception {
        account.put("nickName", "Ann");
        MainActivity home = home();
        openDrawer(home);
        // The drawer header shows the account's nickName.
        named(home, "Ann").performClick();
        started(UserInfoEditActivity.class);
        ((View) named(home, home.getString(R.string.my_device)).getParent()).performClick();
        started(DevicesActivity.class);
    }

    static View named(MainActivity home, String text) {
        ViewGroup menu = home.findViewById(R.id.user_center_list);
        // Only direct children of the menu are searched, and the label TextView itself is
        // returned.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView name = menu.getChildAt(i).findViewById(R.id.name);
            if (name != null && text.equals(name.getText().toString())) return name;
        }
        // A missing label fails the test right away rather than returning null.
        throw new AssertionError(text + " not in the drawer");
    }

    // H7
    @Test
    public void secondBackWithinTwoSecondsLeaves() throws Exception {
        MainActivity home = home();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // No looper time passes between the two presses, so the second falls well within two
        // seconds of the first.
        home.dispatchKeyEvent(down);
        home.dispatchKeyEvent(up);
        assertEquals(home.getString(R.string.app_exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(down);
        home.dispatchKeyEvent(up);
        assertTrue(home.isFinishing());
    }

    /** Opens the scanner with the camera allowed, as the phone does once its preview surface is up. */
    static void scanner(Intent intent) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        // The settle lets the scanner set up its camera before the surface is reported.
        settle();
        SurfaceView preview = scanner.findViewById(com.brareza.zxing.R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied before iterating, so a callback that adds or removes holder
        // callbacks does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera delivers a white preview frame with the QR code of text (if any) in the frame. */
    static void showFrame(String text) throws Exception {
        // Reading the private previewHandler reveals when CameraManager has asked the camera for
        // the next preview frame, and a frame delivered before that request would be ignored.
        java.lang.reflect.Field asking = CameraManager.class.getDeclaredField("previewHandler");
        asking.setAccessible(true);
        StandInSession.await("scanner asks for a frame", Duration.ofMillis(50), () -> {
            try {
                return asking.get(CameraManager.get()) != null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        Camera.Size size = CameraManager.getCamera().getParameters().getPreviewSize();
        // A preview frame in the default NV21 format is width × height bytes of luminance followed
        // by half that again of colour, so a 640×480 preview takes 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            Rect r = CameraManager.get().getFramingRectInPreview();
            // The code is drawn as a square sized to the shorter side of the framing rectangle, so
            // a 200×150 rectangle gives a 150×150 code.
            int side = Math.min(r.width(), r.height());
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Each dark module sets one luminance byte inside the framing rectangle to 0,
                    // on the white background.
                    if (code.get(x, y)) frame[(r.top + y) * size.width + r.left + x] = 0;
                }
            }
        }
        // The settle afterwards lets the decoding thread finish and post its result to the main
        // thread.
        shadowOf(CameraManager.getCamera()).invokePreviewCallback(frame);
        settle();
    }

    static String dialogMessage() throws InterruptedException {
        // The dialog is awaited first, because decoding finishes off the main thread.
        StandInSession.await("dialog", Duration.ofMillis(50), () -> ShadowDialog.getLatestDialog() != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    // H8
    @Test
    public void scannedWebAddressOffersTheBrowser() throws Exception {
        String url = "http://127.0.0.1:18080/h5/feed.html?data=none";
        home().findViewById(R.id.title_bar_scan).performClick();
        scanner(started(QRCodeActivity.class));
        showFrame(url);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.web_access_address) + "\n" + url, dialogMessage());
        // The right button accepts the offer and starts a view intent for the scanned address.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    // R3: a frame without a code is passed over and the next is decoded; other text is refused
    @Test
    public void scannerReadsTheNextFrameAndRefusesTextThatIsNoAddress() throws Exception {
        // Here the scanner is opened directly, without logging in first.
        scanner(new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class));
        // The first frame is plain white with no code; the scanner must ask for another frame
        // rather than stop.
        showFrame(null);
        showFrame("MIDRIVE-1234");
        // Text that is not an address is refused, and the message quotes it back.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.illegal_qrcode, "MIDRIVE-1234"), dialogMessage());
    }
}
