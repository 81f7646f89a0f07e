/*
 * Tests the mirror's WebViewActivity pages under Robolectric: the trip page and its list, the SIM
 * traffic page with its photo pick and data package payment, and the SIM notice in Messages. Tests
 * drive the page's JavaScript bridge directly through js() instead of running web content, and
 * read the JSON records the CloudServer keeps to see what the app changed. Screens are built by
 * hand from the intents the app starts, and tapLater spaces taps on throttled buttons. PageShadow
 * gives WebView plain View layout for the trip test, and row() lays a RecyclerView out on a
 * phone-sized screen so its rows exist.
 */
package com.mibetro.smartmirror;

import static com.mibetro.smartmirror.SmartMirrorTest.app;
import static com.mibetro.smartmirror.SmartMirrorTest.bindAndList;
import static com.mibetro.smartmirror.SmartMirrorTest.card;
import static com.mibetro.smartmirror.SmartMirrorTest.clickText;
import static com.mibetro.smartmirror.SmartMirrorTest.dialogText;
import static com.mibetro.smartmirror.SmartMirrorTest.find;
import static com.mibetro.smartmirror.SmartMirrorTest.findText;
import static com.mibetro.smartmirror.SmartMirrorTest.idle;
import static com.mibetro.smartmirror.SmartMirrorTest.login;
import static com.mibetro.smartmirror.SmartMirrorTest.tap;
import static com.mibetro.smartmirror.SmartMirrorTest.text;
import static com.mibetro.smartmirror.SmartMirrorTest.waitFor;
import static com.mibetro.smartmirror.SmartMirrorTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.activity.NotifyMsgActivity;
import com.mibetro.midrive.app.ui.activity.NotifyMsgDetailActivity;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.mijia.app.wxapi.WXPayEntryActivity;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.ui.activity.SmartMirrorTripListActivity;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.stream.Collectors;

import standin.cloud.CloudServer;
import standin.cloud.MirrorTripRoutes;

/**
 * The mirror's web pages from its home card against the cloud stand-in: R14 (trips: the list,
 * deleting and sharing), R15 (the SIM traffic page), R16 (paying for a data package) and R19
 * (the SIM notices in Messages).
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorTripSimTest {
    static final String MIRROR = "SM3X0001EF56";
    /**
     * IMSI of the SIM given to the mirror; the notice body later expects its last four digits,
     * "7890".
     */
    static final String IMSI = "460011234567890";
    /**
     * One day in milliseconds.
     */
    static final long DAY = 86_400_000L;
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = SmartMirrorTest.cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    // R14: the trip page's list; with nothing chosen nothing is deleted, then two trips are, the
    // page's own among them, and the page turns to the trip left; it is shared to WeChat once
    // WeChat is on the phone
    @Test
    @Config(shadows = PageShadow.class)
    public void tripsAreListedDeletedAndShared() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject account = login();
        JSONArray trips = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Trip i ends i days before now and starts an hour before that, so t0 is the newest,
            // t1 a day older and t2 two days older.
            trips.add(JSON.parseObject("{tripId:'t" + i + "',startTimestamp:" + (now - i * DAY - 3_600_000L) + ",endTimestamp:"
                    + (now - i * DAY) + ",tripDistance:12340,tripScore:80}"));
        }
        // make returns the cloud's record of the mirror; the trips array put on it is the one the
        // cloud marks on deletion, so the test reads those marks from it.
        cloud.mirrors.make(MIRROR, 15, 15001).put("trips", trips);
        WebViewActivity page = tripPage(bindAndList(account, MIRROR, "70mai3SmartMirror"));
        WebViewActivity.MiDriveAppJs js = js(page);
        // The page opens on the newest trip, t0.
        assertEquals("t0", js.getTripId());
        // Called as the page's script would, to turn on the share and list buttons; idle lets the
        // main thread apply it.
        js.isEnableShareAndTirpList(1);
        idle();
        tapLater(page.findViewById(R.id.title_bar_more));
        // The list is started for a result; it is built by hand from that intent so its result can
        // be handed back later.
        ShadowActivity.IntentForResult listed = shadowOf(page).getNextStartedActivityForResult();
        SmartMirrorTripListActivity list = Robolectric.buildActivity(SmartMirrorTripListActivity.class, listed.intent).setup().get();
        RecyclerView rows = (RecyclerView) find(list, RecyclerView.class);
        // The three trips fill six rows once loaded.
        waitFor(() -> count(rows) == 6);
        list.findViewById(R.id.title_bar_more).performClick();
        list.findViewById(R.id.trip_delete).performClick();
        // Deleting with nothing chosen only shows this toast.
        assertEquals(app().getString(R.string.sm_trip_list_delete_err_tips), ShadowToast.getTextOfLatestToast());
        // Rows 1 and 5 are chosen; the deleted marks checked below show they hold t0 and t2.
        row(rows, 1).findViewById(R.id.content).performClick();
        row(rows, 5).findViewById(R.id.content).performClick();
        list.findViewById(R.id.trip_delete).performClick();
        // The confirm dialog uses the plural for two trips.
        assertEquals(app().getResources().getQuantityString(R.plurals.deleteNumberOfTrips, 2, 2), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitFor(() -> count(rows) == 2);
        // After deletion the first row shows the day of t1, formatted from its start time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now - DAY - 3_600_000L)), text(row(rows, 0), R.id.trip_time_day));
        // Only t0 and t2 carry deleted set to true; t1 has no such key, so get gives null for it.
        assertEquals("[true, null, true]", String.valueOf(trips.stream().map(t -> ((JSONObject) t).get("deleted")).collect(Collectors.toList())));
        list.onBackPressed();
        // Leaving the list hands its result back to the page, which turns to t1 since its own trip
        // t0 was deleted.
        shadowOf(page).receiveResult(listed.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("t1", js.getTripId());

        tapLater(page.findViewById(R.id.title_bar_more1));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(R.string.weixin));
        // Without WeChat the share stops at this dialog.
        assertEquals(app().getString(R.string.sm_wx_not_install), dialogText());
        installed(UMWXHandler.WEIXIN_PACKAGE);
        tapLater(page.findViewById(R.id.title_bar_more1));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(R.string.weixin));
        UMWXHandler.WeChat weixin = (UMWXHandler.WeChat) ((UMWXHandler) UMShareAPI.get(app()).getHandler(SHARE_MEDIA.WEIXIN)).getWXApi();
        // The share request reaches the WeChat API asynchronously, so the request list is polled.
        waitFor(() -> !weixin.requests.isEmpty());
        SendMessageToWX.Req sent = (SendMessageToWX.Req) weixin.requests.get(0);
        // Sent to a chat as an image.
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertTrue(sent.message.mediaObject instanceof WXImageObject);
    }

    // R15: the card's traffic row opens the page of the mirror's SIM; the page picks an ID photo
    // from the gallery and gets it back as a JPEG
    @Test
    public void trafficPageGetsAPickedPhoto() throws Exception {
        WebViewActivity page = trafficPage(login());
        WebView web = (WebView) find(page, WebView.class);
        // The page loads the h5MobileData URL from the plugin config.
        waitFor(() -> PluginConfigLoader.getInstance(app()).getConfigs().paramList.h5MobileData.equals(shadowOf(web).getLastLoadedUrl()));
        WebViewActivity.MiDriveAppJs js = js(page);
        assertEquals(IMSI, js.getImsi());
        // the page is given the user token; a page of another host it goes on to is not
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals(UserTokenStore.getInstance(app()).getUserToken().getToken(), js.getUserToken());
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/page", null);
        assertNull(js.getUserToken());
        // Called as the page's script would; the app answers with a dialog to choose the photo's
        // source.
        js.selectImageFile("idFront");
        idle();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permission is granted just before choosing the gallery.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(R.string.fetch_from_gallery));
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 40 × 30 JPEG in the cache directory is the picked file; its file Uri comes back as the
        // pick result.
        File photo = new File(app().getCacheDir(), "id.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The photo reaches the page through a javascript: URL calling setAuditImgBase64Val with
        // the field name and a base64 JPEG data URL.
        waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl())
                .startsWith("javascript:window.BridgeApi.setAuditImgBase64Val('idFront','data:image/jpeg;base64,"));
    }

    // R15: the traffic row of a mirror without a SIM leads to the page that says so
    @Test
    public void trafficPageOfAMirrorWithoutSim() throws Exception {
        JSONObject account = login();
        // This record gets no sims, unlike mirrorWithSim.
        cloud.mirrors.make(MIRROR, 15, 15001);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceSnapshotView card = card(home, bindAndList(account, MIRROR, "70mai3SmartMirror"));
        tap(card, R.id.traffic_container);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, waitForStart(WebViewActivity.class)).setup().get();
        WebView web = (WebView) find(page, WebView.class);
        // Without a SIM the page loads the h5MobileDataNoSim URL instead.
        waitFor(() -> PluginConfigLoader.getInstance(app()).getConfigs().paramList.h5MobileDataNoSim.equals(shadowOf(web).getLastLoadedUrl()));
    }

    // R16: a data package is paid with WeChat (once WeChat is there), which answers cancelled,
    // and with Alipay, which answers 6001: the page is never told it was paid
    @Test
    public void packagePayAnswersUnpaid() throws Exception {
        JSONObject account = login();
        WebViewActivity page = trafficPage(account);
        WebView web = (WebView) find(page, WebView.class);
        // An order for 10 GB at 30.00 made on the cloud; the returned object is the cloud's own,
        // so fields added later, such as prepayId, alipayOrderInfo and status, are read from it.
        JSONObject order = MirrorTripRoutes.order(account, MIRROR, IMSI, "10 GB", "30.00");
        // paymentType 2 goes to WeChat pay, which before WeChat is installed only shows this
        // dialog.
        js(page).paymentToMidrive("{\"paymentType\":2,\"orderId\":\"" + order.getString("orderNo") + "\"}");
        assertEquals(app().getString(R.string.sm_wx_pay_not_install), dialogText());
        installed(UMWXHandler.WEIXIN_PACKAGE);
        js(page).paymentToMidrive("{\"paymentType\":2,\"orderId\":\"" + order.getString("orderNo") + "\"}");
        // WXPayEntryActivity is set up from a started intent and then handed one again through
        // newIntent, after which the cancel toast is shown.
        ActivityController<WXPayEntryActivity> pay = Robolectric.buildActivity(WXPayEntryActivity.class, waitForStart(WXPayEntryActivity.class)).setup();
        pay.newIntent(waitForStart(WXPayEntryActivity.class));
        waitFor(() -> app().getString(R.string.sm_wx_pay_cancel).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(order.getString("prepayId").startsWith("wx"));

        // paymentType 1 is the other method; the order gains alipayOrderInfo once the app requests
        // it.
        js(page).paymentToMidrive("{\"paymentType\":1,\"orderId\":\"" + order.getString("orderNo") + "\"}");
        waitFor(() -> order.containsKey("alipayOrderInfo"));
        // the answer comes back from the pay thread; a paid one would reach the page 500 ms later
        Thread.sleep(200);
        // One second of main-looper time covers the 500 ms delay, so a paid answer would already
        // have loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("paySuccess"));
        assertEquals("unpaid", order.getString("status"));
    }

    // R19: a "data used up" notice of the mirror in Messages; its action opens the SIM's
    // recharge page
    @Test
    public void trafficUsedUpNoticeOpensTheRechargePage() throws Exception {
        JSONObject account = login();
        mirrorWithSim(account);
        MirrorTripRoutes.notifySim(cloud, account, MIRROR, 10, null);
        NotifyMsgActivity messages = Robolectric.buildActivity(NotifyMsgActivity.class).setup().get();
        String title = app().getString(R.string.sm_notify_sim_traffic_over);
        waitFor(() -> findText(messages.getWindow().getDecorView(), title) != null);
        clickText(messages.getWindow().getDecorView(), title);
        NotifyMsgDetailActivity detail = Robolectric.buildActivity(NotifyMsgDetailActivity.class,
                waitForStart(NotifyMsgDetailActivity.class)).setup().get();
        // The body is formatted with "7890", the last four digits of IMSI.
        waitFor(() -> findText(detail.getWindow().getDecorView(), app().getString(R.string.sm_notify_sim_traffic_over_body, "7890")) != null);
        detail.findViewById(R.id.action_content).performClick();
        Intent recharge = waitForStart(WebViewActivity.class);
        // The action opens WebViewActivity with the SIM's imsi and the h5MobileData URL.
        assertEquals(IMSI, recharge.getStringExtra("imsi"));
        assertEquals(PluginConfigLoader.getInstance(app()).getConfigs().paramList.h5MobileData, recharge.getStringExtra("url"));
    }

    // ---- helpers

    /**
     * The host's web view has no page renderer to measure and place it: here it takes its room as
     * a plain view does, and the page loaded is as tall as the view, unscaled.
     */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * The WebView this shadow is attached to.
         */
        @RealObject
        private WebView web;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // With @Direct, reflector calls View's own onMeasure on this WebView, skipping
            // WebView's, so the view takes the size its specs give.
            reflector(PlainView.class, web).onMeasure(widthSpec, heightSpec);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Likewise View's setFrame places the view and returns whether its frame changed.
            return reflector(PlainView.class, web).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected int getContentHeight() {
            // The content is as tall as the view itself.
            return web.getHeight();
        }

        @Implementation
        protected float getScale() {
            // With scale 1, content height times scale equals the view's height in pixels.
            return 1f;
        }
    }

    @ForType(View.class)
    interface PlainView {
        @Direct
        void onMeasure(int widthSpec, int heightSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** The account with the mirror bound, its SIM having data left; its traffic page from the card. */
    static WebViewActivity trafficPage(JSONObject account) throws Exception {
        PlatformDevice listed = mirrorWithSim(account);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceSnapshotView card = card(home, listed);
        // Total 1048576000 with 262144000 used leaves 786432000, three quarters, so the card shows
        // 75% left before the traffic row is tapped.
        waitFor(() -> app().getString(R.string.sm_traffic_left_precent, "75%").equals(text(card, R.id.traffic_left_precent)));
        tap(card, R.id.traffic_container);
        return Robolectric.buildActivity(WebViewActivity.class, waitForStart(WebViewActivity.class)).setup().get();
    }

    static PlatformDevice mirrorWithSim(JSONObject account) {
        // make returns the cloud's record of the mirror, onto which one SIM with this IMSI is put.
        cloud.mirrors.make(MIRROR, 15, 15001).put("sims",
                JSON.parseArray("[{imsi:'" + IMSI + "',msisdn:'13800001234',total:1048576000,used:262144000}]"));
        return bindAndList(account, MIRROR, "70mai3SmartMirror");
    }

    /** The trip page from the card's trip row, once the card shows the last trip. */
    static WebViewActivity tripPage(PlatformDevice listed) throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceSnapshotView card = card(home, listed);
        // trip_score reads "--" until the last trip arrives.
        waitFor(() -> !text(card, R.id.trip_score).contains("--"));
        tap(card, R.id.trip_container);
        return Robolectric.buildActivity(WebViewActivity.class, waitForStart(WebViewActivity.class)).setup().get();
    }

    static WebViewActivity.MiDriveAppJs js(WebViewActivity page) {
        // The object the activity registered as "MiDriveAppJs"; tests call it as the page's script
        // would.
        return (WebViewActivity.MiDriveAppJs) shadowOf((WebView) find(page, WebView.class)).getJavascriptInterface("MiDriveAppJs");
    }

    /** A tap on a button that drops taps within half a second of the last one, made after that. */
    static void tapLater(View button) throws InterruptedException {
        // A real sleep of the throttle interval plus 1 ms, so the throttle finds the interval
        // passed since the last tap.
        Thread.sleep(ClickThrottle.THROTTLE_INTERVAL_MS + 1);
        button.performClick();
    }

    /** The phone has the app of the package (WeChat: com.tencent.mm). */
    static void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Adding the PackageInfo to the shadow package manager makes the app find the package
        // installed.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static int count(RecyclerView list) {
        // With no adapter yet this gives 0 instead of throwing, so waitFor can poll from the
        // start.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The row at position of a list, laid out as on a phone screen. */
    static View row(RecyclerView list, int position) {
        // Measured and laid out at 1080 × 1920 px so the RecyclerView binds its rows; without
        // layout, or for a row beyond 1920 px, findViewHolderForAdapterPosition gives null and
        // itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
