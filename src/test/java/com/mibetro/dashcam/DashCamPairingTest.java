package com.mibetro.dashcam;

import static com.mibetro.dashcam.DashCamDeviceJobsTest.awaitTicking;
import static com.mibetro.dashcam.DashCamDeviceJobsTest.next;
import static com.mibetro.dashcam.DashCamDevicesTest.A_ID;
import static com.mibetro.dashcam.DashCamDevicesTest.B_ID;
import static com.mibetro.dashcam.DashCamDevicesTest.app;
import static com.mibetro.dashcam.DashCamDevicesTest.await;
import static com.mibetro.dashcam.DashCamDevicesTest.login;
import static com.mibetro.dashcam.DashCamDevicesTest.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.activity.WifiConnectActivity;
import com.mibetro.dashcam.ui.activity.bind.BindActivity;
import com.mibetro.dashcam.ui.activity.bind.ConectErrorActivity;
import com.mibetro.dashcam.ui.activity.bind.StepOneActivity;
import com.mibetro.dashcam.ui.activity.bind.StepTwoActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceCameraAngleCheckActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideCamLightBrightActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideCamLightFlashingActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideCigaretteLighterActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideComplete;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideParkingMonitoringActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuidePowerButtonActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideVoiceActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideWelcomeActivity;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.app.ui.activity.DevicesActivity;
import com.mibetro.midrive.app.ui.activity.PluginSelecterActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import standin.cloud.CloudServer;
import standin.dashcam.DashCamServer;

/**
 * Adding a dash cam of each family: D2 (join its Wi-Fi), D3 (pair), D4 (first-run guide), D8
 * (back onto its Wi-Fi) and D9 (leave it).
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamPairingTest {
    /**
     * Shared for the whole class and copied into DashCamDevicesTest, so its static helpers such as
     * login talk to this same server.
     */
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Fixed port: only one CloudServer can run at a time, so the class-level stop below must
        // run before another class starts its own.
        cloud = CloudServer.start(18080);
        DashCamDevicesTest.cloud = cloud;
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** The phone is on this Wi-Fi, and the system says so. */
    static void joinWifi(String ssid, String bssid) {
        // Both the WifiManager connection info and the ConnectivityManager active network are set,
        // because the app can read either one to learn which SSID and BSSID the phone is on.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The network id only has to be present; the second argument is the info that isConnected
        // checks will see.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Broadcasting the state change lets receivers that are already registered, such as the
        // step-two or error screens, react without being restarted.
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        // Runs those receivers now, so the caller sees their effects as soon as joinWifi returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started, once it is. */
    static Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array holds the intent because the lambda cannot assign a local.
        // getNextStartedActivity removes the intent from the queue, so each started intent is
        // returned only once, in the order the activities were started.
        await("an activity starts", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Devices > add > the kind; step one (ticked when it asks), location allowed, step two sends
     * the user to the Wi-Fi settings, who comes back on the camera's network: the pairing screen.
     */
    static BindActivity joinCamera(String kind, String ssid, String bssid) throws InterruptedException {
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        devices.findViewById(com.mibetro.midrive.base.R.id.title_bar_more).performClick();
        PluginSelecterActivity chooser = next(PluginSelecterActivity.class);
        rowWith((RecyclerView) chooser.findViewById(com.mibetro.midrive.app.R.id.list), kind).performClick();
        StepOneActivity one = next(StepOneActivity.class);
        // A click on the checkbox container toggles the tick, as stepOneWaitsForTheTick shows, so
        // it is clicked only while Next is still disabled. An unconditional click would untick a
        // box that is already ticked.
        if (!one.findViewById(R.id.next).isEnabled()) {
            one.findViewById(R.id.checkbox_container).performClick();
        }
        // Location permission and the location service are turned on before Next, since reading
        // the connected SSID on Android needs both.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(true);
        one.findViewById(R.id.next).performClick();
        // Step two is built from the intent step one started, so it receives whatever extras step
        // one passed on.
        ActivityController<StepTwoActivity> two = Robolectric.buildActivity(StepTwoActivity.class, started()).setup();
        two.get().findViewById(R.id.goto_connect).performClick();
        // This consumes the Wi-Fi settings intent, so next(BindActivity) below does not have to
        // skip over it.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        // Pausing and stopping stands in for the user leaving for the settings app. The Wi-Fi
        // changes while step two is in the background, and restart/start/resume brings it back so
        // it re-checks the network as it would on return.
        two.pause().stop();
        joinWifi(ssid, bssid);
        two.restart().start().resume();
        return next(BindActivity.class);
    }

    // D2, D3 family A: join the camera's Wi-Fi, its user confirms; saved, Enter opens the live screen
    @Test
    public void textFamilyCameraPairsAndOpens() throws Exception {
        JSONObject account = login();
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.TEXT);
        try {
            // The kind is the row label in the plugin chooser. The SSID ends in 1122, which the
            // expected nickname reuses.
            BindActivity bind = joinCamera("MAI Dash Cam", "70mai_d01_1122", A_ID);
            awaitTicking("camera asks", () -> camera.pairing != null);
            // The camera is asked for pairing under the account's userID, read as a string.
            assertEquals(account.getString("userID"), camera.pairing);
            camera.answerPairing(true);
            awaitTicking("paired", () -> bind.findViewById(R.id.enter).isShown());
            DBDevice saved = DeviceDatabase.getInstance(app()).getDevice(A_ID);
            // The nickname is the chosen kind joined to the SSID's trailing 1122 by a dash, and
            // type 8 is the kind this test pairs.
            assertEquals("MAI Dash Cam-1122", saved.getNickName());
            assertEquals(Integer.valueOf(8), saved.getType());
            bind.findViewById(R.id.enter).performClick();
            // Nothing has to be awaited here, because the Enter click starts MainActivity while it
            // runs.
            Intent main = shadowOf(app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(A_ID, main.getStringExtra("deviceId"));
        } finally {
            // Stopping in finally frees the camera for the next test even when an assertion fails.
            camera.stop();
        }
    }

    // D2, D3 family B: join the camera's Wi-Fi, its user confirms; saved and the live screen opens
    @Test
    public void hisiFamilyCameraPairsAndOpens() throws Exception {
        login();
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.HISI);
        try {
            BindActivity bind = joinCamera("MAI Dash Cam H", "70mai_d02_3344", B_ID);
            awaitTicking("camera asks", () -> camera.pairing != null);
            camera.answerPairing(true);
            // Family B shows no Enter step: once the record is saved, the bind screen opens the
            // live screen by itself and finishes.
            awaitTicking("saved", () -> DeviceDatabase.getInstance(app()).getDevice(B_ID) != null);
            assertEquals(Integer.valueOf(16), DeviceDatabase.getInstance(app()).getDevice(B_ID).getType());
            Intent main = shadowOf(app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(bind.isFinishing());
        } finally {
            camera.stop();
        }
    }

    // D2: Next stays off until the box is ticked
    @Test
    public void stepOneWaitsForTheTick() {
        // Built directly with a plugin extra, so this test needs neither the cloud login nor a
        // camera.
        StepOneActivity one = Robolectric.buildActivity(StepOneActivity.class,
                new Intent(app(), StepOneActivity.class).putExtra("plugin", "MAIStreamMediaDashCam")).setup().get();
        assertFalse(one.findViewById(R.id.next).isEnabled());
        one.findViewById(R.id.checkbox_container).performClick();
        assertTrue(one.findViewById(R.id.next).isEnabled());
        one.findViewById(R.id.checkbox_container).performClick();
        assertFalse(one.findViewById(R.id.next).isEnabled());
    }

    // D2: back from the settings on another network, the error screen names it until the phone
    // is on the camera's Wi-Fi, then pairing starts
    @Test
    public void anotherNetworkKeepsTheConnectErrorUntilTheCamera() throws Exception {
        login();
        // The phone comes back from the settings on "Home" rather than the camera's network, so
        // the flow lands on the connect-error screen.
        joinCamera("MAI Dash Cam", "Home", "10:20:30:40:50:60");
        // Lets the pending posts that lead to the error screen run before guide clears the click
        // throttle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ConectErrorActivity error = guide(ConectErrorActivity.class);
        // The error screen names the network the phone is on, filled into the string resource.
        assertEquals(app().getString(R.string.dc_guide_connect_current_wifi, "Home"),
                ((TextView) error.findViewById(R.id.current_wifi)).getText().toString());
        joinWifi("70mai_d01_1122", A_ID);
        // Three seconds of looper time lets the error screen notice the new network and start
        // pairing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(BindActivity.class.getName(), started().getComponent().getClassName());
    }

    // D3: the camera's user refuses; nothing is saved and the screen offers to ask again
    @Test
    public void refusedPairingSavesNothing() throws Exception {
        login();
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.HISI);
        try {
            BindActivity bind = joinCamera("MAI Dash Cam H2", "70mai_d05_3344", B_ID);
            awaitTicking("camera asks", () -> camera.pairing != null);
            camera.answerPairing(false);
            awaitTicking("refused", () -> bind.findViewById(R.id.retry).isShown());
            assertEquals(app().getString(R.string.dc_guide_bind_auth_deny), ((TextView) bind.findViewById(R.id.status_info)).getText().toString());
            assertNull(DeviceDatabase.getInstance(app()).getDevice(B_ID));
            assertNull(camera.pairedUser);
        } finally {
            camera.stop();
        }
    }

    /** Lets the clock pass the click throttle, then opens the guide screen just started. */
    static <T extends android.app.Activity> T guide(Class<T> screen) throws Exception {
        // the throttle's last click may come from an earlier test's clock
        java.lang.reflect.Field last = com.mibetro.midrive.base.ui.ClickThrottle.class.getDeclaredField("lastClickTime");
        // The field is static, so setLong is given a null receiver. Zero puts the last click far
        // in the past of any clock.
        last.setAccessible(true);
        last.setLong(null, 0);
        Intent intent = started();
        // This fails fast if the flow jumped to a different screen, instead of building the wrong
        // activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Moves the clock past the throttle window, so the Next click on the new screen is not
        // dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks the item of the dialog shown. */
    static void pick(String item) {
        // The latest dialog is the one just opened, such as the language list after the welcome
        // screen's Next.
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        rowWith(DashCamDevicesTest.recycler(window), item).performClick();
    }

    // D4 family A: a new camera's guide sets the voice language, syncs the clock, turns parking
    // monitoring on, checks the angle and ends on the live screen, no longer new
    @Test
    public void textFamilyFirstRunGuide() throws Exception {
        login();
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.TEXT);
        // The first-run flag set to TRUE is what sends the paired camera into the guide. The test
        // later checks that the guide turns it to FALSE.
        camera.settings.put("ApkGetFirstRunFlag", "TRUE");
        // The camera starts on zh with en also listed, so picking en is an actual change that can
        // be checked on both camera and phone.
        camera.settings.put("ApkLanguage", "zh");
        camera.settings.put("ApkLanguageList", "zh,en");
        // Parking monitoring starts OFF with the parking wire reported present, and the guide is
        // expected to switch it on.
        camera.settings.put("ParkMonitoring", "OFF");
        camera.settings.put("ParkingWire", "YES");
        camera.settings.remove("ApkGetSpeechSens"); // no voice control: the guide has no voice step
        // These preview settings describe the camera's stream mode for the live screen the guide
        // ends on.
        camera.settings.put("Camera.Preview.RTSP.av", "1");
        camera.settings.put("Camera.Preview.MJPEG.status.mode", "Videomode");
        try {
            BindActivity bind = joinCamera("MAI Dash Cam 1S", "70mai_d06_1122", A_ID);
            awaitTicking("camera asks", () -> camera.pairing != null);
            camera.answerPairing(true);
            awaitTicking("paired", () -> bind.findViewById(R.id.enter).isShown());
            // Unlike textFamilyCameraPairsAndOpens, the record is not yet saved when Enter appears
            // for a first-run camera.
            assertNull(DeviceDatabase.getInstance(app()).getDevice(A_ID));
            bind.findViewById(R.id.enter).performClick();
            DeviceGuideWelcomeActivity welcome = guide(DeviceGuideWelcomeActivity.class);
            welcome.findViewById(R.id.next).performClick();
            pick("en");
            guide(DeviceGuidePowerButtonActivity.class).findViewById(R.id.next).performClick();
            guide(DeviceGuideCamLightBrightActivity.class).findViewById(R.id.next).performClick();
            guide(DeviceGuideCamLightFlashingActivity.class).findViewById(R.id.next).performClick();
            DeviceGuideParkingMonitoringActivity parking = guide(DeviceGuideParkingMonitoringActivity.class);
            // The no_next button is hidden until the parking screen has read the camera's state,
            // so it is awaited before the click.
            awaitTicking("parking usable", () -> parking.findViewById(R.id.no_next).isShown());
            parking.findViewById(R.id.no_next).performClick();
            guide(DeviceCameraAngleCheckActivity.class).findViewById(R.id.next).performClick();
            guide(DeviceGuideComplete.class).findViewById(R.id.next).performClick();
            Intent main = started();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // The extra tells the live screen it was reached from the guide.
            assertTrue(main.getBooleanExtra("from_device_user_guide", false));
            assertEquals("en", camera.settings.get("ApkLanguage"));
            // The sync is checked only as the camera clock no longer starting with 2020.
            assertFalse(camera.clock.startsWith("2020"));
            // The value written is the first entry of park_monitoring_values.
            assertEquals(app().getResources().getStringArray(R.array.park_monitoring_values)[0], camera.settings.get("ParkMonitoring"));
            assertEquals("FALSE", camera.settings.get("ApkGetFirstRunFlag"));
            // The phone's own device info also records the chosen language, not just the camera.
            assertEquals("en", DeviceDatabase.getInstance(app()).getDeviceInfo(A_ID).getApkLanguage());
        } finally {
            camera.stop();
        }
    }

    // D4 family B: the guide sets the language, shows voice control, sets parking monitoring and
    // the lighter's power-off delay, checks the angle and starts recording, which ends the
    // camera's guide mode
    @Test
    public void hisiFamilyFirstRunGuide() throws Exception {
        login();
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.HISI);
        // In guide mode the HISI camera takes the place of the TEXT camera's first-run flag.
        // Starting recording at the end of the guide clears it, which the last checks assert.
        camera.guideMode = true;
        camera.settings.put("language_default", "zh");
        camera.settings.put("language_support", "zh,en");
        try {
            BindActivity bind = joinCamera("MAI Dash Cam H2", "70mai_d05_3344", B_ID);
            awaitTicking("camera asks", () -> camera.pairing != null);
            camera.answerPairing(true);
            awaitTicking("paired", () -> bind.findViewById(R.id.enter).isShown());
            bind.findViewById(R.id.enter).performClick();
            guide(DeviceGuideWelcomeActivity.class).findViewById(R.id.next).performClick();
            pick("en");
            guide(DeviceGuidePowerButtonActivity.class).findViewById(R.id.next).performClick();
            guide(DeviceGuideCamLightBrightActivity.class).findViewById(R.id.next).performClick();
            guide(DeviceGuideCamLightFlashingActivity.class).findViewById(R.id.next).performClick();
            // Unlike the TEXT guide above, where ApkGetSpeechSens is removed, this guide includes
            // the voice step.
            guide(DeviceGuideVoiceActivity.class).findViewById(R.id.next).performClick();
            guide(DeviceGuideParkingMonitoringActivity.class).findViewById(R.id.no_next).performClick();
            DeviceGuideCigaretteLighterActivity lighter = guide(DeviceGuideCigaretteLighterActivity.class);
            // The second checkbox is the choice the test expects the camera to store as
            // poweroff_delay 20MIN.
            lighter.findViewById(R.id.checkbox_container2).performClick();
            lighter.findViewById(R.id.next).performClick();
            // Next on the lighter screen opens a confirmation dialog, and btn_right confirms it
            // before the angle check.
            ShadowDialog.getLatestDialog().findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
            guide(DeviceCameraAngleCheckActivity.class).findViewById(R.id.next).performClick();
            guide(DeviceGuideComplete.class).findViewById(R.id.next).performClick();
            Intent main = started();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals("en", camera.settings.get("language_default"));
            assertEquals("1", camera.settings.get("Parking_on"));
            assertEquals("20MIN", camera.settings.get("poweroff_delay"));
            assertFalse(camera.guideMode);
            // The record is saved with type 26, the H2 kind chosen in joinCamera.
            assertEquals(Integer.valueOf(26), DeviceDatabase.getInstance(app()).getDevice(B_ID).getType());
        } finally {
            camera.stop();
        }
    }

    /** A camera of the family paired on this phone. */
    static void paired(String id, int type, int module, String ssid) {
        // No user and no connect key are set, unlike DashCamLiveTest.pair. The value module * 1000
        // + 1 gives 26001001 for module 26001.
        DeviceDatabase.getInstance(app()).saveDevice(new DBDevice(null, type, id, null, ssid, null, module * 1000L + 1, module,
                null, null, null, null, System.currentTimeMillis(), true, null, null));
    }

    // D8: the live screen opened on another network joins the camera's Wi-Fi and goes back to it
    @Test
    public void liveScreenOnAnotherNetworkJoinsTheCamera() throws Exception {
        login();
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.HISI);
        try {
            paired(B_ID, 26, 26001, "70mai_d05_3344");
            joinWifi("Home", "10:20:30:40:50:60");
            // Opened on "Home", the live screen does not connect and instead starts
            // WifiConnectActivity, which the next line takes from the queue.
            Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("deviceId", B_ID)).setup();
            Intent connect = started();
            assertEquals(WifiConnectActivity.class.getName(), connect.getComponent().getClassName());
            WifiConnectActivity wifi = Robolectric.buildActivity(WifiConnectActivity.class, connect).setup().get();
            // A last enabled network appears once the connect screen has asked WifiManager to join
            // a network.
            await("asked to join", () -> shadowOf(app().getSystemService(WifiManager.class)).getLastEnabledNetwork() != null);
            joinWifi("70mai_d05_3344", B_ID);
            // The screen finishes once the broadcast from joinWifi shows the phone on the camera's
            // SSID and BSSID.
            await("back on the camera", wifi::isFinishing);
        } finally {
            camera.stop();
        }
    }

    /** The live screen of a family B camera paired on this phone, opened as the app opens it; its keep-alive is on. */
    static ActivityController<MainActivity> liveOn(DashCamServer camera) throws Exception {
        paired(B_ID, 26, 26001, "70mai_d05_3344");
        joinWifi("70mai_d05_3344", B_ID);
        // The screen is opened through the app's own entry point, and the controller is built from
        // the intent it started, so it gets the same extras the app would pass.
        DashCamUtils.openMainActivity(app(), B_ID);
        ActivityController<MainActivity> live = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        await("keep-alive on", () -> camera.sessionOpen);
        return live;
    }

    // D9: the app left in the background on the live screen leaves the camera after a while
    @Test
    public void backgroundLeavesTheCamera() throws Exception {
        login();
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.HISI);
        try {
            // Pause and stop stand in for the app going to the background while the live screen is
            // showing.
            liveOn(camera).pause().stop();
            // one second a tick: with longer ticks the last keep-alive and the leave went out in
            // the same instant and could reach the camera in either order
            com.mibetro.midrive.app.StandInSession.await("keep-alive off", Duration.ofSeconds(1), () -> !camera.sessionOpen);
        } finally {
            camera.stop();
        }
    }

    // D9: Back on the live screen, confirmed, leaves the camera: its keep-alive stops
    @Test
    public void backLeavesTheCameraAndStopsTheKeepAlive() throws Exception {
        login();
        DashCamServer camera = DashCamServer.start(DashCamServer.Family.HISI);
        try {
            MainActivity live = liveOn(camera).get();
            // Back on the live screen asks for confirmation first, and btn_right confirms leaving.
            live.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
            await("keep-alive off", () -> !camera.sessionOpen);
            assertTrue(live.isFinishing());
            // Ten seconds of looper time gives any keep-alive that was still scheduled the chance
            // to fire, so the final assertion would catch a timer that was left running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            com.mibetro.midrive.app.StandInSession.awaitRequests(); // what the app sent has arrived
            assertFalse("no keep-alive after leaving", camera.sessionOpen);
        } finally {
            camera.stop();
        }
    }
}
