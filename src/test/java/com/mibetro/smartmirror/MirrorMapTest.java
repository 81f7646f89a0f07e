/*
 * Tests the mirror's map screens under Robolectric: the parked car and its photo, the route to it,
 * destinations sent to the mirror, saved collections, and the WeChat pick-up flow with its
 * history. One CloudServer on port 18080 serves the whole class and is shared with
 * SmartMirrorTest's helpers. Each test creates a new account through bound(), which also fills the
 * static account field; tests read server-side changes such as collectionpositions and
 * wechattakemen straight from that object. Screens are opened from the home card by fromCard() or
 * built from the intents the app starts, and destinations sent to the mirror are read back with
 * sent().
 */
package com.mibetro.smartmirror;

import static com.mibetro.smartmirror.SmartMirrorTest.app;
import static com.mibetro.smartmirror.SmartMirrorTest.bindAndList;
import static com.mibetro.smartmirror.SmartMirrorTest.card;
import static com.mibetro.smartmirror.SmartMirrorTest.clickText;
import static com.mibetro.smartmirror.SmartMirrorTest.dialogText;
import static com.mibetro.smartmirror.SmartMirrorTest.find;
import static com.mibetro.smartmirror.SmartMirrorTest.findText;
import static com.mibetro.smartmirror.SmartMirrorTest.login;
import static com.mibetro.smartmirror.SmartMirrorTest.open;
import static com.mibetro.smartmirror.SmartMirrorTest.tap;
import static com.mibetro.smartmirror.SmartMirrorTest.text;
import static com.mibetro.smartmirror.SmartMirrorTest.waitFor;
import static com.mibetro.smartmirror.SmartMirrorTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.map.model.GeoPoint;
import com.mibetro.midrive.app.map.util.CoordinateConverter;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.mijia.app.wxapi.WXEntryActivity;
import com.mibetro.smartmirror.ui.activity.WXJieRenHistoryActivity;
import com.mibetro.smartmirror.ui.activity.WeiXinJieRenActivity;
import com.mibetro.smartmirror.ui.activity.map.CarLocationActivity;
import com.mibetro.smartmirror.ui.activity.map.CarRouteActivity;
import com.mibetro.smartmirror.ui.activity.map.SearchPoiActivity;
import com.mibetro.smartmirror.ui.activity.map.SendPoiActivity;
import com.mibetro.smartmirror.ui.activity.map.SetNavigationActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.handler.UMWXHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.cloud.CloudServer;
import standin.cloud.MirrorMapRoutes;
import uk.co.senab.photoview.PhotoView;

/**
 * The mirror's map jobs from its home card rows, against the cloud stand-in and the AMap
 * stand-ins (places of stubs/places.txt): R7 (the parked car), R8 (the route to it), R9-R11
 * (places sent to the mirror, home, collections), R12-R13 (WeChat pick-up, shared through the
 * WeChat stand-in, and its history).
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorMapTest {
    /**
     * Serial of the mirror made and bound in every test, and the key of its record in
     * cloud.mirrors.made.
     */
    static final String MIRROR = "SM2X0001AB12";
    static CloudServer cloud;
    /** The signed-in account of the test. */
    static JSONObject account;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Stored in SmartMirrorTest.cloud too, so the imported helpers reach the same server.
        cloud = SmartMirrorTest.cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    // R7
    @Test
    public void carLocationShowsItsAddressAndPhoto() throws Exception {
        PlatformDevice listed = bound();
        // The map position of Shanghai Museum turned into the GPS reading the mirror would report,
        // so the app's own conversion puts the car back near 31.228185, 121.475525 on the map.
        double[] museum = gps(31.228185, 121.475525);
        // png() is parked as the car's photo; the route test parks with null instead.
        MirrorMapRoutes.park(cloud, MIRROR, museum[0], museum[1], png());
        CarLocationActivity page = fromCard(listed, R.id.case1, CarLocationActivity.class);
        // The info line is filled from the parked position, and the test waits until it reads the
        // place name.
        waitFor(() -> "Shanghai Museum".equals(text(page.getWindow().getDecorView(), R.id.info)));
        View map = find(page, com.amap.api.maps.MapView.class);
        // A one-element array lets the lambda hand the found PhotoView out, since a lambda cannot
        // assign a local variable.
        PhotoView[] photo = new PhotoView[1];
        waitFor(() -> {
            // The marker is tapped again on each poll, because it may not be drawn yet; polling
            // stops once the latest dialog holds a PhotoView.
            tapMarker(map);
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && (photo[0] = (PhotoView) find(shown.getWindow().getDecorView(), PhotoView.class)) != null;
        });
        // 8 is the width of png(), so the photo shown is the one parked.
        assertEquals(8, ((BitmapDrawable) photo[0].getDrawable()).getBitmap().getWidth());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The long press opens a dialog whose right button saves the photo.
        longPress(photo[0]);
        dialogText();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitFor(() -> app().getString(R.string.sm_saved_park_ptoto).equals(ShadowToast.getTextOfLatestToast()));
        // The photo is cached under the serial plus ".png"; a file length equal to png()'s byte
        // count shows the bytes were written unchanged.
        DBLocalMediaItem saved = LocalMediaCache.getInstance(page).getLocalMediaItem(MIRROR + ".png");
        assertEquals(MIRROR, saved.getDeviceId());
        assertEquals(png().length, new File(saved.getPath()).length());
    }

    // R7 with the mirror's GPS switched off: the page says to turn it on
    @Test
    public void carWithGpsOffAsksToTurnItOn() throws Exception {
        PlatformDevice listed = bound();
        // made maps each serial to the cloud's record of that mirror; gpsOff is set after binding
        // and before the page opens.
        cloud.mirrors.made.get(MIRROR).put("gpsOff", true);
        fromCard(listed, R.id.case1, CarLocationActivity.class);
        // The message takes the product name as its argument.
        assertEquals(app().getString(R.string.sm_route_gps_switch_msg, app().getString(R.string.product_form_smart_mirror)), dialogText());
    }

    // R8: a walk from the phone (People's Square) to the car; no map app to hand it to
    @Test
    public void routeToTheCarIsPlanned() throws Exception {
        PlatformDevice listed = bound();
        double[] museum = gps(31.228185, 121.475525);
        // No photo this time; only the position matters for the route.
        MirrorMapRoutes.park(cloud, MIRROR, museum[0], museum[1], null);
        CarLocationActivity location = fromCard(listed, R.id.case1, CarLocationActivity.class);
        waitFor(() -> "Shanghai Museum".equals(text(location.getWindow().getDecorView(), R.id.info)));
        location.findViewById(R.id.action_buttom).performClick();
        CarRouteActivity route = open(CarRouteActivity.class);
        waitFor(() -> route.findViewById(R.id.action_buttom).isEnabled());
        // The distance text must read like "300米 away". Together the two asserts pass only 300:
        // within 50 of 300 leaves 251 to 349, and the only multiple of 50 there is 300.
        Matcher m = Pattern.compile("(\\d+)米 away").matcher(text(route.getWindow().getDecorView(), R.id.route_distance));
        assertTrue(m.matches() && Math.abs(Integer.parseInt(m.group(1)) - 300) < 50);
        assertEquals(0, Integer.parseInt(m.group(1)) % 50);
        assertEquals("Shanghai Museum", text(route.getWindow().getDecorView(), R.id.address_name));
        route.findViewById(R.id.action_buttom).performClick();
        // With no map app on the phone, handing the route on ends in this toast.
        assertEquals(app().getString(R.string.sm_route_no_sharer), ShadowToast.getTextOfLatestToast());
    }

    // R7 with R8 for a car parked where both coordinates are negative: the position is known and
    // the route page asks for the route to it
    @Test
    public void carAtNegativeCoordinatesIsShownAndRouted() throws Exception {
        PlatformDevice listed = bound();
        // These coordinates go in raw, without gps(); both are negative.
        MirrorMapRoutes.park(cloud, MIRROR, -33.9, -70.6, png());
        CarLocationActivity location = fromCard(listed, R.id.case1, CarLocationActivity.class);
        waitFor(() -> location.findViewById(R.id.info_time).isShown());
        // The summary must not be the no-position text, so the negative position was taken as a
        // real one.
        assertNotEquals(app().getString(R.string.sm_route_no_car_position), text(location.getWindow().getDecorView(), R.id.summary));
        location.findViewById(R.id.action_buttom).performClick();
        CarRouteActivity route = open(CarRouteActivity.class);
        assertTrue(route.findViewById(R.id.location).hasOnClickListeners());
    }

    // R9 with R10: home is set from a search and then sent to the mirror
    @Test
    public void homeIsSetAndSentToTheMirror() throws Exception {
        PlatformDevice listed = bound();
        SetNavigationActivity nav = fromCard(listed, R.id.case2, SetNavigationActivity.class);
        nav.findViewById(R.id.home_address).performClick();
        // Clicking the home row starts the search for a result; the intent is taken from the
        // shadow and the search screen built from it by hand, since Robolectric does not launch
        // started activities itself.
        ShadowActivity.IntentForResult search = shadowOf(nav).getNextStartedActivityForResult();
        SearchPoiActivity poi = Robolectric.buildActivity(SearchPoiActivity.class, search.intent).setup().get();
        ((EditText) poi.findViewById(R.id.search_editText)).setText("Museum");
        // Results come from typing alone here; no search button is pressed, unlike in
        // searchAndShow.
        waitFor(() -> findText(poi.getWindow().getDecorView(), "Shanghai Museum") != null);
        clickText(poi.getWindow().getDecorView(), "Shanghai Museum");
        // Picking a result finishes the search screen, and its result intent is then handed back
        // to nav as RESULT_OK.
        assertTrue(poi.isFinishing());
        shadowOf(nav).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(poi).getResultIntent());
        waitFor(() -> "Shanghai Museum".equals(text(nav.getWindow().getDecorView(), R.id.home_address_street)));
        // Now that home is set, a second click on the same row sends it to the mirror.
        nav.findViewById(R.id.home_address).performClick();
        JSONObject sent = sent(0);
        assertEquals("Shanghai Museum", sent.getString("destCoordinatesPoi"));
        // 31.228185 is the latitude the search gave, compared to within 1e-6.
        assertEquals(31.228185, sent.getDoubleValue("destCoordinatesLat"), 1e-6);
    }

    // R10 then R11: a searched place is shown and sent to the mirror
    @Test
    public void searchedPlaceIsSentToTheMirror() throws Exception {
        PlatformDevice listed = bound();
        SendPoiActivity place = searchAndShow(listed, "Bund");
        place.findViewById(R.id.send_location).performClick();
        JSONObject sent = sent(0);
        assertEquals("The Bund", sent.getString("destCoordinatesPoi"));
        // 121.490317 is the longitude the search gave for The Bund.
        assertEquals(121.490317, sent.getDoubleValue("destCoordinatesLng"), 1e-6);
    }

    // R10: searching with no text
    @Test
    public void emptySearchIsRefused() throws Exception {
        bound();
        // Built without any intent, since only the empty search is under test.
        SearchPoiActivity poi = Robolectric.buildActivity(SearchPoiActivity.class).setup().get();
        poi.findViewById(R.id.btn_search).performClick();
        assertEquals(app().getString(R.string.sm_navigation_address_empty_toast), dialogText());
    }

    // R11: a place is collected under a name, then opened from the collection and removed
    @Test
    public void placeIsCollectedAndRemoved() throws Exception {
        PlatformDevice listed = bound();
        SendPoiActivity place = searchAndShow(listed, "Bund");
        // The collect button opens a dialog asking for the place's name.
        place.findViewById(R.id.set_collection_position).performClick();
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.edit)).setText("Walk");
        named.findViewById(R.id.btn_right).performClick();
        // The screen finishes once the collection is saved.
        waitFor(place::isFinishing);
        // The account object holds the cloud's collectionpositions array, so the saved name is
        // read from it directly.
        assertEquals("Walk", account.getJSONArray("collectionpositions").getJSONObject(0).getString("addressName"));
        SetNavigationActivity nav = fromCard(listed, R.id.case2, SetNavigationActivity.class);
        waitFor(() -> findText(nav.getWindow().getDecorView(), "Walk") != null);
        clickText(nav.getWindow().getDecorView(), "Walk");
        SendPoiActivity collected = open(SendPoiActivity.class);
        // Opened from the collection, the same button reads as delete; the test waits for that
        // label before pressing it and confirming.
        waitFor(() -> app().getString(R.string.sm_collection_position_delete).equals(text(collected.getWindow().getDecorView(), R.id.set_collection_position)));
        collected.findViewById(R.id.set_collection_position).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitFor(collected::isFinishing);
        assertTrue(account.getJSONArray("collectionpositions").isEmpty());
    }

    // R11: a sixth place is not collected
    @Test
    public void sixthCollectionIsRefused() throws Exception {
        PlatformDevice listed = bound();
        JSONArray five = new JSONArray();
        for (int i = 0; i < 5; i++) {
            // Five records, recordIds 900 to 904 named p0 to p4, are put on the account before the
            // place screen loads.
            five.add(JSON.parseObject("{\"recordId\":" + (900 + i) + ",\"addressName\":\"p" + i + "\",\"coordinatesLat\":\"31.2\",\"coordinatesLng\":\"121.4\",\"address\":\"a\"}"));
        }
        account.put("collectionpositions", five);
        SendPoiActivity place = searchAndShow(listed, "Bund");
        place.findViewById(R.id.set_collection_position).performClick();
        // The sixth is refused with a toast, and the account's array keeps its five entries.
        assertEquals(app().getString(R.string.sm_collection_position_size_over_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(5, account.getJSONArray("collectionpositions").size());
    }

    // R12: without WeChat the pick-up says so; with it, a new session is shared to WeChat and a
    // friend's pick-up through that session marks the icon
    @Test
    public void pickUpListMarksNewMessages() throws Exception {
        PlatformDevice listed = bound();
        // case3 is the pick-up row; the controller is kept so the screen can be paused and resumed
        // later.
        tap(card(Robolectric.buildActivity(Activity.class).setup().get(), listed), R.id.case3);
        ActivityController<WeiXinJieRenActivity> pickUp = Robolectric.buildActivity(WeiXinJieRenActivity.class,
                waitForStart(WeiXinJieRenActivity.class)).setup();
        View share = pickUp.get().findViewById(R.id.btn_jieren);
        share.performClick();
        // With no WeChat package installed, sharing stops at this dialog.
        assertEquals(app().getString(R.string.wx_not_install), dialogText());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = UMWXHandler.WEIXIN_PACKAGE;
        // Installing a PackageInfo with WeChat's package name is enough for the app to find WeChat
        // present.
        shadowOf(app().getPackageManager()).installPackage(weChat);
        share.performClick();
        // The share completes through WXEntryActivity, built from the intent the app started,
        // after which the success toast is shown.
        Robolectric.buildActivity(WXEntryActivity.class, waitForStart(WXEntryActivity.class)).setup();
        assertEquals(app().getString(R.string.sm_wx_jieren_send_success), ShadowToast.getTextOfLatestToast());
        // The share created one session on the account; its key is the session id.
        String session = account.getJSONObject("wechatSessions").keySet().iterator().next();
        UMWXHandler.WeChat sent = (UMWXHandler.WeChat) ((UMWXHandler) UMShareAPI.get(app()).getHandler(SHARE_MEDIA.WEIXIN)).getWXApi();
        // The first request sent is a mini program message whose path carries both the device id
        // and that session id.
        WXMiniProgramObject mini = (WXMiniProgramObject) ((SendMessageToWX.Req) sent.requests.get(0)).message.mediaObject;
        assertEquals("pages/jieren/jieren?deviceid=" + MIRROR + "&sessionid=" + session, mini.path);

        MirrorMapRoutes.pickUp(cloud, session, "Lin", "Xintiandi", 31.219623, 121.475383);
        // Pause then resume makes the screen fetch again and see the friend's answer.
        pickUp.pause().resume();
        ImageView icon = pickUp.get().findViewById(R.id.title_bar_more);
        // The icon change is checked through the resource id its drawable was created from.
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.btn_list_new_message);
        icon.performClick();
        assertEquals(MIRROR, waitForStart(WXJieRenHistoryActivity.class).getStringExtra("baseDeviceId"));
    }

    // R13: the history is read (and so marked read), a place is sent, then all is deleted
    @Test
    public void pickUpHistoryIsReadAndDeleted() throws Exception {
        PlatformDevice listed = bound();
        JSONObject record = pickedUp();
        WXJieRenHistoryActivity history = Robolectric.buildActivity(WXJieRenHistoryActivity.class,
                new Intent(app(), WXJieRenHistoryActivity.class).putExtra("baseDeviceId", MIRROR)).setup().get();
        View page = history.getWindow().getDecorView();
        // The record's status becomes 1 once the history has read it.
        waitFor(() -> findText(page, "Lin") != null && record.getIntValue("status") == 1);
        // The send button's label takes the product name.
        clickText(page, app().getString(R.string.sm_wx_jieren_send, app().getString(R.string.product_form_smart_mirror)));
        assertEquals("Xintiandi", sent(0).getString("destCoordinatesPoi"));
        history.findViewById(R.id.title_bar_more).performClick();
        // title_bar_more asks to delete everything, confirmed with the right button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitFor(() -> findText(page, app().getString(R.string.sm_wx_jieren_list_message_null)) != null);
        assertTrue(account.getJSONArray("wechattakemen").isEmpty());
    }

    // ---- helpers

    /** The destination the mirror was sent, the i-th. */
    static JSONObject sent(int i) throws Exception {
        // navigations appears on the mirror's record with the first destination sent; until then
        // there is nothing to index.
        waitFor(() -> cloud.mirrors.made.get(MIRROR).getJSONArray("navigations") != null);
        // If fewer than i + 1 destinations have arrived, this throws rather than waits.
        return cloud.mirrors.made.get(MIRROR).getJSONArray("navigations").getJSONObject(i);
    }

    /** A friend answered a pick-up session of the mirror with Xintiandi. */
    static JSONObject pickedUp() {
        // Session id "s" plus the user id, mapped to the mirror on the account, so the history of
        // MIRROR finds the friend's answer.
        String session = "s" + account.getLong("userID");
        account.put("wechatSessions", new JSONObject(Collections.singletonMap(session, MIRROR)));
        // Returns the cloud's pick-up record, whose status the history test watches.
        return MirrorMapRoutes.pickUp(cloud, session, "Lin", "Xintiandi", 31.219623, 121.475383);
    }

    /** From the card's navigation row: search for the text and open the first place found. */
    static SendPoiActivity searchAndShow(PlatformDevice listed, String text) throws Exception {
        SetNavigationActivity nav = fromCard(listed, R.id.case2, SetNavigationActivity.class);
        // the screen's home, company and collected places have come in (the place screen counts them)
        com.mibetro.midrive.app.StandInSession.awaitRequests();
        // search_layout opens the search screen.
        nav.findViewById(R.id.search_layout).performClick();
        SearchPoiActivity poi = open(SearchPoiActivity.class);
        ((EditText) poi.findViewById(R.id.search_editText)).setText(text);
        poi.findViewById(R.id.btn_search).performClick();
        // Once any result is in, the row reading "The Bund" is clicked; the search text only has
        // to bring it up.
        waitFor(() -> ((ListView) poi.findViewById(R.id.search_poi_listview)).getCount() > 0);
        clickText(poi.getWindow().getDecorView(), "The Bund");
        SendPoiActivity place = open(SendPoiActivity.class);
        // The place screen is ready when sending is enabled and its name reads The Bund.
        waitFor(() -> place.findViewById(R.id.send_location).isEnabled() && "The Bund".equals(text(place.getWindow().getDecorView(), R.id.name)));
        return place;
    }

    /** A new account (account) with the mirror bound and listed; the user lets the app use the location. */
    static PlatformDevice bound() {
        account = login();
        // Location permissions are granted before binding, so map screens can use the phone's
        // position without a prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        cloud.mirrors.make(MIRROR, 14, 14001);
        return bindAndList(account, MIRROR, "70mai2SmartMirror");
    }

    /** Taps the row of the mirror's home card and opens the screen it starts. */
    static <T extends Activity> T fromCard(PlatformDevice listed, int row, Class<T> screen) throws Exception {
        // A bare Activity hosts the card; row picks which of its rows is tapped, and open()
        // returns the screen it started.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        tap(card(home, listed), row);
        return open(screen);
    }

    /** The GPS position whose map position is the given one (one step of the inverse). */
    static double[] gps(double lat, double lng) {
        // transform maps a GPS position to its map position. If transform(t) is t + d, then 2t −
        // transform(t) is t − d, and transform(t − d) lands close to t because d changes little
        // over so short a step.
        GeoPoint p = CoordinateConverter.transform(lat, lng);
        return new double[]{2 * lat - p.getLatitude(), 2 * lng - p.getLongitude()};
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 × 6 ARGB bitmap encoded as PNG; the quality of 100 has no effect on PNG, which is
        // lossless.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A finger held on the view past the long-press time. */
    static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The main looper runs one second ahead with the finger still down, so the pending
        // long-press check fires before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** A tap on the marker at the middle of the map (its icon stands 16 dp above its point). */
    static void tapMarker(View map) {
        // The centre of the map, raised 16 dp converted to pixels; at density 2 the tap lands 32
        // px above the centre.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 16 * map.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down at the same point, a short tap rather than a long press.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
