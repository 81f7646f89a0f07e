/*
 * End-to-end Robolectric tests of the smart-mirror plug-in, run against a local cloud server and a
 * mirror server that start once for the whole class. Every test but the plug-in registry check
 * logs in a new account and creates mirrors on the cloud. It then drives the real activities,
 * cards and plug-in calls, and checks what the account JSON, the mirror server and the app's
 * device cache end up holding. The helpers at the bottom build and scan QR codes, fake a Wi-Fi
 * join, tap card views and wait on conditions. The tests share the static servers and the
 * application's queue of started activities, which waitForStart drains.
 */
package com.mibetro.smartmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brareza.zxing.CaptureFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.app.ui.activity.PluginSelecterActivity;
import com.mibetro.midrive.app.ui.activity.QRCodeActivity;
import com.mibetro.midrive.app.ui.activity.vehicle.VehicleSelectorActivity;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.midrive.app.ui.activity.DeviceDetailActivity;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.smartmirror.ui.activity.AddDeviceActivity;
import com.mibetro.smartmirror.ui.activity.SmartMirrorUpgradeActivity;
import com.mibetro.smartmirror.ui.activity.gallery.GuideStepOneActivity;
import com.mibetro.smartmirror.ui.activity.gallery.GuideStepTwoActivity;
import com.mibetro.smartmirror.ui.activity.gallery.WifiConnectActivity;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.mirror.MirrorServer;

/**
 * The smart-mirror plug-in against the cloud and mirror stand-ins: R1 (plug-ins and their
 * config), R2 (add a mirror by QR code, from Devices and from the home scan), R4 (home card),
 * R5 (detail), R6 (firmware), R18 (join its Wi-Fi), R20 (help page), and the mirror's side of
 * A10, A12, H9-H11 and H22-H25.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartMirrorTest {
    /**
     * Mirror serial numbers. The last four characters (substring(8), for example "AB12") are the
     * suffix the tests expect in card and detail names and in the mirror's Wi-Fi SSID
     * "MAIOS-AB12".
     */
    static final String MIRROR2 = "SM2X0001AB12";
    static final String MIRROR3 = "SM3X0001EF56";
    /**
     * Shared by all tests and never reset between them, so its accounts map keeps growing and each
     * login() gets a higher userID than the one before.
     */
    static CloudServer cloud;
    static MirrorServer mirror;

    /**
     * Runs once before any test, so all tests in the class talk to the same two servers.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        cloud = CloudServer.start(18080);
        // Port 0 is passed, so the tests always read the mirror server's address back through
        // url() instead of assuming a number. A new temporary directory is handed to it on each
        // run.
        mirror = MirrorServer.start(0, Files.createTempDirectory("mirror-sd").toFile());
        // Published for the whole class and cleared again in stopStandIns.
        System.setProperty("smartmirror.server", mirror.url());
    }

    @AfterClass
    public static void stopStandIns() {
        // The property is removed before the servers stop, so nothing left in the JVM keeps the
        // address of a stopped server.
        System.clearProperty("smartmirror.server");
        mirror.stop();
        cloud.stop();
    }

    // R1
    @Test
    public void sevenMirrorPluginsRegisterAndReadTheirConfig() {
        // The plug-in registry is keyed by plug-in name. Each of the seven keys below must map to
        // a registered plug-in, and the key is passed as the failure message.
        Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(app()).getPlatformPlugins();
        for (String key : new String[]{"70maiSmartMirror", "70mai2SmartMirror", "70mai3SmartMirror", "70mai4SmartMirror",
                "70mai5SmartMirror", "70mai6SmartMirror", "MJSmartMirror"}) {
            assertNotNull(key, plugins.get(key));
        }
        // Config values are compared against the cloud port and against path suffixes only, so the
        // help page and trip page may live under any base URL.
        PluginConfigs configs = PluginConfigLoader.getInstance(app()).getConfigs();
        assertEquals("http://127.0.0.1:18080", configs.interfaces.host);
        assertEquals("http://127.0.0.1:18080", configs.interfaces.resourceHost);
        assertTrue(configs._70mai2ParamList.deviceHelpPage.endsWith("/mai2/deviceHelpPage.html"));
        assertTrue(configs.paramList.h5Trip.endsWith("/trip.html"));
    }

    // R2 from Devices > add > a mirror kind; H25 follows the bind
    @Test
    public void mirrorAddedByScanningItsQrCode() throws Exception {
        // login() must come first: it saves the token and grants the camera that the scan screens
        // need.
        JSONObject account = login();
        // The type 14 and model 14001 given here are the same two numbers encoded into the QR code
        // below, so the scanned code names a mirror the cloud knows.
        cloud.mirrors.make(MIRROR2, 14, 14001);
        PluginSelecterActivity picker = Robolectric.buildActivity(PluginSelecterActivity.class).setup().get();
        // Picks the mirror kind by its visible list text rather than by position. The click is
        // expected to start AddDeviceActivity, which open() then builds from that intent.
        clickText(picker.findViewById(R.id.list), app().getString(R.string.sm_70mai2_plugin_name));
        AddDeviceActivity add = open(AddDeviceActivity.class);
        // Action 0 with env "user" is the plain add path. The bind happens asynchronously, so the
        // test waits for the success toast before reading the account.
        scan(add, qr(14, 14001, 0, "user", MIRROR2));
        waitFor(() -> app().getString(R.string.add_device_success).equals(ShadowToast.getTextOfLatestToast()));
        // The cloud appends the bound device to the account's "devices" array. Here it is the only
        // entry, so index 0.
        JSONObject bound = account.getJSONArray("devices").getJSONObject(0);
        assertEquals(MIRROR2, bound.getString("deviceID"));
        // The security code the cloud issued must also be in the app's device cache under the same
        // serial.
        assertEquals(bound.getString("securityCode"), DeviceCacheManager.getInstance(app()).getDeviceDetail(MIRROR2).getSecurityCode());
        // After binding, the app goes straight on to vehicle choice, carrying the new device with
        // its plug-in name set.
        PlatformDevice device = waitForStart(VehicleSelectorActivity.class).getParcelableExtra("device");
        assertEquals("70mai2SmartMirror", device.getPlugin());
        assertTrue(add.isFinishing());
    }

    // R2: a code that is no URL; R20 through the code's help action (3)
    @Test
    public void illegalCodeIsRefusedAndHelpCodeOpensTheHelpPage() throws Exception {
        login();
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // Plain text with no URL must be refused with a dialog that quotes the text back.
        scan(add, "not a device");
        assertEquals(app().getString(R.string.illegal_qrcode, "not a device"), dialogText());
        // Dismisses the refusal dialog with its right-hand button so the second scan reaches the
        // screen again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // Same mirror kind, but action 3. The screen must open the plug-in's help page instead of
        // binding.
        scan(add, qr(14, 14001, 3, "user", MIRROR2));
        Intent help = waitForStart(WebViewActivity.class);
        // The intent's "url" extra must equal the configured help page for this kind.
        assertEquals(PluginConfigLoader.getInstance(app()).getConfigs()._70mai2ParamList.deviceHelpPage, help.getStringExtra("url"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        // The page is built from the very intent that was started. The wait ends once its WebView
        // has actually loaded that URL.
        waitFor(() -> help.getStringExtra("url").equals(shadowOf((android.webkit.WebView) find(page, android.webkit.WebView.class)).getLastLoadedUrl()));
    }

    // R2 from the home scan: a test-environment code outside test mode binds nothing
    @Test
    public void homeScanRefusesACodeOfAnotherEnvironment() throws Exception {
        JSONObject account = login();
        // A second serial is used here so this test's mirror is independent of MIRROR2.
        cloud.mirrors.make("SM2X0002CD34", 14, 14001);
        QRCodeActivity home = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // The code carries env "test". The expected dialog names the product form and reports the
        // environment mismatch.
        scan(home, qr(14, 14001, 0, "test", "SM2X0002CD34"));
        assertEquals(app().getString(R.string.sm_add_device_env_debug, app().getString(R.string.product_form_smart_mirror)), dialogText());
        // No bind reached the cloud: login() never creates a "devices" array, and it is still
        // absent.
        assertNull(account.getJSONArray("devices"));
    }

    // R2 from the home scan: the network coming back while the scanner is paused leaves the
    // camera closed
    @Test
    public void pausedScannerKeepsTheCameraClosedWhenTheNetworkReturns() throws Exception {
        login();
        // The controller is kept, not just the activity, so the test can pause the screen later.
        org.robolectric.android.controller.ActivityController<QRCodeActivity> home = Robolectric.buildActivity(QRCodeActivity.class).setup();
        idle();
        android.view.SurfaceView preview = (android.view.SurfaceView) find(home.get(), android.view.SurfaceView.class);
        // Robolectric's fake surface never calls back on its own, so each registered
        // SurfaceHolder.Callback gets surfaceCreated by hand. This is what opens the camera.
        for (android.view.SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(preview.getHolder());
        assertNotNull(com.brareza.zxing.camera.CameraManager.getCamera());
        // Pausing must release the camera, and the static CameraManager.getCamera() then returns
        // null.
        home.pause();
        assertNull(com.brareza.zxing.camera.CameraManager.getCamera());
        // A connectivity broadcast while paused must not reopen the camera. idle() runs any
        // receiver before the check.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(com.brareza.zxing.camera.CameraManager.getCamera());
    }

    // R4: the home card, joined to its refresh as the home stream joins them; taps open the trip
    // and traffic pages
    @Test
    public void homeCardShowsLastTripAndTrafficLeft() throws Exception {
        JSONObject account = login();
        JSONObject made = cloud.mirrors.make(MIRROR3, 15, 15001);
        // The trip starts two hours ago (7,200,000 ms) and lasts 5,400,000 ms, that is 1.5 hours,
        // the "1.5" expected on the card.
        long start = System.currentTimeMillis() - 7_200_000L;
        // Distance 12340 is expected as "12.34", and score 87.9 as "87", so the score is cut to
        // its integer part, not rounded.
        made.put("trips", JSON.parseArray("[{\"tripId\":\"t1\",\"startTimestamp\":" + start + ",\"endTimestamp\":" + (start + 5_400_000L)
                + ",\"tripDistance\":12340,\"tripScore\":87.9}]"));
        // 262,144,000 of 1,048,576,000 used is 25 percent, so the card is expected to show "75%"
        // left.
        made.put("sims", JSON.parseArray("[{\"imsi\":\"460011234567890\",\"total\":1048576000,\"used\":262144000}]"));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity hosts the card, with setContentView done in card(). The trip and SIM
        // data above must be on the mirror before the card's refresh reads it.
        DeviceSnapshotView card = card(home, bindAndList(account, MIRROR3, "70mai3SmartMirror"));
        String left = app().getString(R.string.sm_traffic_left_precent, "75%");
        // The traffic figure arrives with the refresh, so the test waits for it. The trip texts
        // are asserted after it without waiting again.
        waitFor(() -> left.equals(text(card, R.id.traffic_left_precent)));
        assertEquals(app().getString(R.string.sm_trip_history_conetent, "12.34", "1.5"), text(card, R.id.trip_history_content));
        assertEquals(app().getString(R.string.sm_trip_score_precent, "87"), text(card, R.id.trip_score));
        assertEquals(app().getString(R.string.sm_70mai3_plugin_name) + "-" + MIRROR3.substring(8), text(card, R.id.device_name));
        // Taps go through the card's own touch dispatch (see tap()), not through performClick on
        // the view.
        tap(card, R.id.trip_container);
        Intent page = waitForStart(WebViewActivity.class);
        assertEquals("t1", page.getStringExtra("tripId"));
        assertEquals(PluginConfigLoader.getInstance(app()).getConfigs().paramList.h5Trip, page.getStringExtra("url"));
        tap(card, R.id.traffic_container);
        // The traffic page is told apart by url_type 1, read with a default of 0.
        assertEquals(1, waitForStart(WebViewActivity.class).getIntExtra("url_type", 0));
    }

    // H25, H23, H22 for a mirror: the card's vehicle row opens the vehicle choice; binding to
    // the chosen car shows it on the card, unbinding clears it
    @Test
    public void mirrorIsBoundToTheChosenVehicle() throws Exception {
        JSONObject account = login();
        // Adds car id 7 straight into the cloud's account JSON. The bind call below refers to it
        // by that id.
        account.getJSONArray("cars").add(JSON.parseObject("{\"id\":7,\"carName\":\"Civic\",\"carLicenseCode\":\"A12345\"}"));
        cloud.mirrors.make(MIRROR3, 15, 15001);
        PlatformDevice listed = bindAndList(account, MIRROR3, "70mai3SmartMirror");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceSnapshotView card = card(home, listed);
        // Before any bind, the vehicle row shows the "bind car" prompt.
        waitFor(() -> app().getString(R.string.sm_bind_car).equals(text(card, R.id.device_car_info)));
        tap(card, R.id.device_car);
        PlatformDevice chosen = waitForStart(VehicleSelectorActivity.class).getParcelableExtra("device");
        IPlatformPlugin plugin = MiDrive.getInstance(app()).getPlatformPlugins().get(chosen.getPlugin());
        // A one-element array lets the callback lambda store a value the test thread can read.
        // null means the callback has not run yet.
        Boolean[] result = new Boolean[1];
        // Binds to car 7 through the plug-in, using the device carried by the vehicle-selector
        // intent. The third argument, 1, is passed as it stands.
        plugin.deviceBindVehicle(7, chosen, 1, (ok, msg) -> result[0] = ok);
        waitFor(() -> result[0] != null);
        assertTrue(result[0]);
        assertEquals(7L, (long) account.getJSONArray("devices").getJSONObject(0).getLong("accountCarId"));
        // A fresh card is built on the same host, and its refresh must now show the car's name and
        // plate.
        DeviceSnapshotView again = card(home, listed);
        waitFor(() -> app().getString(R.string.sm_bind_car_info, "Civic", "A12345").equals(text(again, R.id.device_car_info)));
        // Reset to null so the next waitFor waits for the unbind callback and not the earlier bind
        // result.
        result[0] = null;
        plugin.debindDeviceAccountCar(7, chosen, (ok, msg) -> result[0] = ok);
        waitFor(() -> result[0] != null);
        // After unbinding, the cloud's device entry no longer holds accountCarId at all.
        assertNull(account.getJSONArray("devices").getJSONObject(0).get("accountCarId"));
    }

    // R5 for a mirror not cached yet, and H10 deleting it with its security code
    @Test
    public void detailPageShowsTheMirrorAndDeletesIt() throws Exception {
        JSONObject account = login();
        cloud.mirrors.make(MIRROR2, 14, 14001);
        // The mirror is bound on the cloud only and not passed through updateDevice, so the detail
        // page starts without a cached entry.
        JSONObject bound = cloud.mirrors.bind(account, MIRROR2);
        cloud.mirrors.publishFirmware(14, 14001, "1.1.0", "faster start", new byte[]{1, 2, 3});
        // Only id and plug-in are set, so the detail page has to fetch everything else itself.
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(MIRROR2);
        device.setPlugin("70mai2SmartMirror");
        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent(app(), DeviceDetailActivity.class).putExtra("device", device)).setup().get();
        View page = detail.getWindow().getDecorView();
        // Waits until the view showing "1.0.0" is on screen and its parent's notify view is shown.
        // The row gets that mark once firmware 1.1.0 is published.
        waitFor(() -> findText(page, "1.0.0") != null && ((View) findText(page, "1.0.0").getParent()).findViewById(R.id.notify).isShown());
        assertNotNull(findText(page, app().getString(R.string.sm_70mai2_plugin_name) + "-" + MIRROR2.substring(8)));
        assertNotNull(findText(page, MIRROR2));
        // The security code is shown followed by two spaces and the hint text in a single
        // TextView.
        assertNotNull(findText(page, bound.getString("securityCode") + "  " + app().getString(R.string.sm_device_detail_securitycode_hint)));
        // Opens the title bar's more action, and its dialog's right-hand button confirms the
        // delete.
        detail.findViewById(R.id.title_bar_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitFor(detail::isFinishing);
        // The delete must empty the account's device list on the cloud and also drop the local
        // cache entry.
        assertTrue(account.getJSONArray("devices").isEmpty());
        assertNull(DeviceCacheManager.getInstance(app()).getDeviceDetail(MIRROR2));
    }

    // R6 with R18: the firmware is downloaded, the phone is not on the mirror's Wi-Fi, the app
    // joins it (WifiConnector) and pushes the file to the mirror in segments
    @Test
    public void firmwareIsDownloadedAndPushedToTheMirror() throws Exception {
        JSONObject account = login();
        // The mirror server is told which user owns it, using the account's userName.
        mirror.owner = account.getString("userName");
        cloud.mirrors.make(MIRROR2, 14, 14001);
        bindAndList(account, MIRROR2, "70mai2SmartMirror");
        // 1,500,000 bytes from a Random seeded with 1, so the content is the same every run, large
        // enough to need several segments, and compared by MD5 at the end.
        byte[] firmware = new byte[1_500_000];
        new java.util.Random(1).nextBytes(firmware);
        // The two-line release note is expected to reach the mirror as a JSON array of two lines
        // (see below).
        cloud.mirrors.publishFirmware(14, 14001, "1.1.0", "faster start\nquieter fan", firmware);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SmartMirrorUpgradeActivity upgrade = Robolectric.buildActivity(SmartMirrorUpgradeActivity.class,
                new Intent(app(), SmartMirrorUpgradeActivity.class).putExtra("baseDeviceId", MIRROR2)).setup().get();
        TextView button = upgrade.findViewById(R.id.btn);
        // The upgrade button appears only after the page has loaded the firmware info.
        waitFor(button::isShown);
        button.performClick();
        // Called only to wait until the confirm dialog is showing. Its text is not checked.
        dialogText();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // Once the download ends, the same button's text changes to "push now".
        waitFor(() -> app().getString(R.string.push_now).equals(button.getText().toString()));
        button.performClick();
        // The phone is not on the mirror's Wi-Fi yet, so pushing first brings up the "not
        // connected" dialog.
        assertEquals(app().getString(R.string.sm_not_connect, app().getString(R.string.product_form_smart_mirror)), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // Confirming starts WifiConnectActivity for a result. That intent is taken from the
        // upgrade screen's own queue and built by hand.
        Intent connect = shadowOf(upgrade).getNextStartedActivityForResult().intent;
        WifiConnectActivity wifi = Robolectric.buildActivity(WifiConnectActivity.class, connect).setup().get();
        // Waits until the app has asked WifiManager to enable a network, and only then fakes the
        // phone joining it.
        waitFor(() -> shadowOf(app().getSystemService(WifiManager.class)).getLastEnabledNetwork() != null);
        joinWifi("MAIOS-" + MIRROR2.substring(8));
        waitFor(wifi::isFinishing);
        // A cancelled result is delivered by hand. The push must still start because the phone is
        // now on the mirror's network.
        shadowOf(upgrade).receiveResult(connect, Activity.RESULT_CANCELED, null);
        waitFor(() -> mirror.firmware != null);
        assertEquals(MirrorServer.md5(firmware), MirrorServer.md5(mirror.firmware));
        // "faster start\nquieter fan" arrives split on the newline into a two-element message
        // array.
        assertEquals("{\"message\":[\"faster start\",\"quieter fan\"]}", mirror.firmwareMessage);
        assertEquals(app().getString(R.string.sm_upgrade_push_success, app().getString(R.string.product_form_smart_mirror)), dialogText());
    }

    // R18 through the guide: tick the hotspot box, allow location, go to the Wi-Fi settings and
    // come back on the mirror's network
    @Test
    public void guideLeadsOntoTheMirrorsWifi() throws Exception {
        JSONObject account = login();
        cloud.mirrors.make(MIRROR2, 14, 14001);
        bindAndList(account, MIRROR2, "70mai2SmartMirror");
        // The screen is started the way the app would start it, with the mirror's serial and
        // plug-in name as extras.
        Intent start = new Intent(app(), WifiConnectActivity.class).putExtra("baseDeviceId", MIRROR2).putExtra("basePlugin", "70mai2SmartMirror");
        WifiConnectActivity wifi = Robolectric.buildActivity(WifiConnectActivity.class, start).setup().get();
        wifi.findViewById(R.id.goto_connect).performClick();
        GuideStepOneActivity one = open(GuideStepOneActivity.class);
        // Next stays disabled until the hotspot checkbox row is ticked.
        assertTrue(!one.findViewById(R.id.next).isEnabled());
        one.findViewById(R.id.checkbox_container).performClick();
        // Location permission and a location service that is switched on are granted before Next
        // is pressed.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
        one.findViewById(R.id.next).performClick();
        // Step two is built from the intent that step one started, keeping its controller for the
        // pause and resume below.
        org.robolectric.android.controller.ActivityController<GuideStepTwoActivity> two =
                Robolectric.buildActivity(GuideStepTwoActivity.class, waitForStart(GuideStepTwoActivity.class)).setup();
        two.get().findViewById(R.id.goto_connect).performClick();
        // The step-two button sends the user to the system Wi-Fi settings.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        // The screen is taken to the background as it would be while the settings app is in front,
        // and the phone joins the mirror's SSID meanwhile.
        two.pause().stop();
        joinWifi("MAIOS-" + MIRROR2.substring(8));
        two.restart().start().resume();
        // Returning while on the mirror's network must close step two, step one and the Wi-Fi
        // connect screen together.
        waitFor(() -> two.get().isFinishing() && one.isFinishing() && wifi.isFinishing());
    }

    // A10 and A12 for mirrors: the devices' update check marks a mirror with newer firmware;
    // clearing the app's data forgets the mirrors and their checks
    @Test
    public void updateCheckMarksTheMirrorAndClearingDataForgetsIt() throws Exception {
        JSONObject account = login();
        cloud.mirrors.make(MIRROR2, 14, 14001);
        PlatformDevice listed = bindAndList(account, MIRROR2, "70mai2SmartMirror");
        // Published after the mirror is listed, so the update check is what discovers it.
        cloud.mirrors.publishFirmware(14, 14001, "1.1.0", "faster start", new byte[]{1});
        IPlatformPlugin plugin = MiDrive.getInstance(app()).getPlatformPlugins().get("70mai2SmartMirror");
        Boolean[] checked = new Boolean[1];
        // checkDeviceOta reports through a callback, and the plug-in is then expected to mark the
        // listed mirror as having newer firmware.
        plugin.checkDeviceOta(ok -> checked[0] = ok);
        waitFor(() -> checked[0] != null);
        assertTrue(checked[0] && plugin.hasDeviceOta(listed));
        // Clears the app's data. The plug-in must then list no devices and no longer report an
        // update for the mirror it knew.
        AppUtils.clearAllCache(app(), false, null);
        assertTrue(plugin.getDevices().isEmpty());
        assertTrue(!plugin.hasDeviceOta(listed));
    }

    // ---- helpers

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in as a new account of the cloud stand-in, as the login screen would leave it; the
     *  user has let the app use the camera. */
    static JSONObject login() {
        // The camera is granted here so every test that logs in can open the scanner without a
        // permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject account = new JSONObject();
        // userID is 30000 plus the number of accounts so far, for example 30000 and "driver30000"
        // for the first, 30001 for the second.
        account.put("userID", 30000L + cloud.accounts.size());
        account.put("userName", "driver" + account.getLong("userID"));
        account.put("cars", new JSONArray());
        // The account is registered on the cloud under its id before a token is issued for it.
        cloud.accounts.put(account.getLong("userID"), account);
        UserToken token = new UserToken();
        token.token = cloud.issueToken(account);
        token.userID = account.getLong("userID");
        token.userName = account.getString("userName");
        // guideStatus is set to 1 as the login screen would leave it, so the app goes straight to
        // its normal screens.
        token.guideStatus = 1;
        UserTokenStore.getInstance(app()).saveUserToken(token);
        return account;
    }

    /** The text of a mirror's QR code: a URL whose "data" names the kind, the action and content. */
    static String qr(int type, int model, int action, String env, String deviceId) {
        // An order-keeping JSONObject (true), so the keys stay in insertion order in the encoded
        // text.
        JSONObject content = new JSONObject(true);
        content.put("env", env);
        content.put("deviceid", deviceId);
        JSONObject data = new JSONObject(true);
        // Type and model go in as strings, while action stays a number.
        data.put("deviceType", String.valueOf(type));
        data.put("deviceModel", String.valueOf(model));
        data.put("action", action);
        data.put("content", content);
        // The JSON is URL-encoded into the "data" query parameter. Plain text that is not such a
        // URL is what the illegal-code test scans instead.
        return "https://qr.example.com/device?data=" + Uri.encode(data.toJSONString());
    }

    /**
     * Shows the scanner a QR image of text: the image of the code alone is read with zxing, and the
     * result goes to the capture fragment the screen holds, as its decode handler hands it on.
     */
    static void scan(Activity host, String text) throws Exception {
        // Runs pending main-looper work first so the screen's fragments are attached before one is
        // fetched.
        idle();
        // Takes the first support fragment, which on the scan screens is expected to be the
        // CaptureFragment.
        CaptureFragment fragment = (CaptureFragment) ((android.support.v4.app.FragmentActivity) host)
                .getSupportFragmentManager().getFragments().get(0);
        // A 300 by 300 image, with each module of the BitMatrix written as an opaque black or
        // white ARGB pixel.
        int size = 300;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) pixels[y * size + x] = code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // PURE_BARCODE tells zxing the image holds nothing but the code. The decoded Result is the
        // same kind of object the camera path would produce.
        Result decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels))),
                java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        // No camera frame exists, so null is passed as the bitmap. idle() then lets the screen's
        // response run.
        fragment.handleDecode(decoded, null);
        idle();
    }

    /** Binds the mirror on the cloud and lists it, as the devices list stores what the cloud returns. */
    static PlatformDevice bindAndList(JSONObject account, String deviceId, String plugin) {
        // The cloud binds the device and returns its JSON. updateDevice stores it in the plug-in
        // and returns the PlatformDevice the other helpers use.
        JSONObject bound = cloud.mirrors.bind(account, deviceId);
        return MiDrive.getInstance(app()).getPlatformPlugins().get(plugin).updateDevice(bound.toJSONString());
    }

    /** The plug-in's home card for the device on the host screen, observing its refresh task. */
    static DeviceSnapshotView card(Activity host, PlatformDevice listed) {
        // The plug-in is looked up by the listed device's plug-in name.
        IPlatformPlugin plugin = MiDrive.getInstance(app()).getPlatformPlugins().get(listed.getPlugin());
        DeviceSnapshotView card = plugin.getDeviceSnapshotView(host, host.getLayoutInflater());
        host.setContentView(card);
        // A new device carrying only the id and plug-in name is handed to the observable, so the
        // refresh has to fill in everything else itself.
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId(listed.getDeviceId());
        device.setPlugin(listed.getPlugin());
        // The card observes the refresh observable. idle() lets the first refresh start before the
        // caller begins waiting on texts.
        plugin.getDeviceSnapshotObservable(host, new DeviceSnapshotListener(), device).addObserver(card);
        idle();
        return card;
    }

    /**
     * Assumes the id names a TextView inside root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A tap at the middle of the view, delivered as the home stream passes taps to a card. */
    static void tap(DeviceSnapshotView card, int id) {
        View v = card.findViewById(id);
        // The view's own bounds are moved into the card's coordinates. For example, a 100 by 40
        // view at offset (20, 60) in the card becomes (20, 60, 120, 100), with its centre at (70,
        // 80).
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        card.offsetDescendantRectToMyCoords(v, r);
        // The card must report the touch as handled, otherwise the assertion fails.
        assertTrue(((com.mibetro.midrive.base.ui.helpers.TouchTarget) card).dispatchTouch(r.centerX(), r.centerY()));
        idle();
    }

    /** The phone joins the network: Wi-Fi connected with this SSID, and the system says so. */
    static void joinWifi(String ssid) {
        // The SSID and BSSID are set on a WifiInfo that WifiManager then reports as its current
        // connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:01:00");
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        // A connected Wi-Fi NetworkInfo is added under network id 77 and also made the active
        // network, so both ConnectivityManager queries agree.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(77), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The broadcast carries both the network and Wi-Fi info, as the system's state-change
        // broadcast does. idle() then runs the receivers.
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        idle();
    }

    static void clickText(View root, String text) {
        idle();
        // Matches the whole text exactly. The text is the failure message when nothing matches.
        View v = findText(root, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /**
     * Depth-first search in child order. It returns the first view whose full text equals text, or
     * null.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Searches from the window's decor view, so views outside the content area are found too.
     */
    static View find(Activity a, Class<?> type) {
        return find(a.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first like findText, returning the first view that is an instance of type, subclasses
     * included.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The message of the dialog shown, once one is (an earlier one the test closed does not count). */
    static String dialogText() throws InterruptedException {
        // Both conditions are checked, so a dialog the test already dismissed, or one of another
        // class, keeps it waiting.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    static <T extends Activity> T open(Class<T> cls) throws Exception {
        // Builds the started activity from the exact intent that was started, so its extras reach
        // it.
        return Robolectric.buildActivity(cls, waitForStart(cls)).setup().get();
    }

    /**
     * Drains the started-activity queue until an intent for cls turns up. Intents for other
     * classes are taken off the queue and lost.
     */
    static Intent waitForStart(Class<? extends Activity> cls) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            // Compares by class name of the intent's component. An intent without a component
            // would not match here.
            while (i != null && !cls.getName().equals(i.getComponent().getClassName())) {
                i = shadowOf(app()).getNextStartedActivity();
            }
            // The array carries the found intent out of the lambda, where a local variable could
            // not be assigned.
            next[0] = i;
            return i != null;
        });
        return next[0];
    }

    static void idle() {
        // Runs all tasks already posted to the main looper, so callbacks, broadcasts and UI
        // updates happen before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits with the app's clock running as the real one does. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is handed to StandInSession.await together with a 25-millisecond duration.
        com.mibetro.midrive.app.StandInSession.await("", java.time.Duration.ofMillis(25), done);
    }
}
