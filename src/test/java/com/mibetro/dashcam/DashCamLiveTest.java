package com.mibetro.dashcam;

import static com.mibetro.dashcam.DashCamDevicesTest.app;
import static com.mibetro.dashcam.DashCamDevicesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.activity.VideoPlayerActivity;
import com.mibetro.dashcam.ui.activity.bind.BindActivity;
import com.mibetro.dashcam.ui.view.DashCamSnapshotView;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.ui.activity.vehicle.VehicleSelectorActivity;
import com.mibetro.midrive.base.service.PlatformDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.dashcam.DashCamServer;
import tv.danmaku.ijk.media.viewer.IjkVideoView;

/**
 * A paired dash cam opened from its home card: D10 (live view of each family, and a camera held
 * by another phone), D11 (snapshot) and D12 (short record).
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamLiveTest extends DashCamTest {
    static final String ID = "aa:bb:cc:00:55:66";

    /** Lets the main looper's clock run on until the condition holds. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        com.mibetro.midrive.app.StandInSession.await(what, Duration.ofMillis(50), condition);
    }

    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The clickable view that shows the text (or holds the text view showing it). */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            while (!v.isClickable()) v = (View) v.getParent();
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** Presses the button of the shown dialog that reads text. */
    static void press(String text) throws InterruptedException {
        until("dialog with " + text, () -> dialogShows(text));
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        idle(100);
    }

    /** The activity started next (others started before it passed over), once it is. */
    static <T extends Activity> T next(Class<T> activity) throws InterruptedException {
        Intent[] intent = new Intent[1];
        until(activity.getName(), () -> {
            do {
                intent[0] = shadowOf(app()).getNextStartedActivity();
            } while (intent[0] != null && !activity.getName().equals(intent[0].getComponent().getClassName()));
            return intent[0] != null;
        });
        T started = Robolectric.buildActivity(activity, intent[0]).setup().get();
        idle(300);
        return started;
    }

    /**
     * The camera of the kind, paired on this phone (its record, with the connect key its pairing
     * gave, and the phone on its Wi-Fi), opened from its home card with Connect.
     */
    static MainActivity open(int type, int module, String ssid) throws Exception {
        pair(type, module, ssid);
        return connect();
    }

    /** The camera of the kind paired on this phone, with the phone on its Wi-Fi; answers the account. */
    static JSONObject pair(int type, int module, String ssid) {
        JSONObject account = DashCamDevicesTest.login();
        DeviceDatabase.getInstance(app()).saveDevice(new DBDevice(account.getLong("userID"), type, ID, null, ssid, "key" + module,
                module * 1000L + 1, module, null, null, null, null, System.currentTimeMillis(), true, null, null));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(ID);
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(77), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return account;
    }

    /** The live view of the paired camera, opened from its home card with Connect. */
    static MainActivity connect() throws Exception {
        tapOnCard(R.id.device_connect);
        return next(MainActivity.class);
    }

    /** Taps the view of the camera's card on the home screen. */
    static void tapOnCard(int id) throws Exception {
        Activity home = Robolectric.buildActivity(com.mibetro.midrive.app.ui.activity.MainActivity.class).setup().get();
        until("the camera's card", () -> find(home.getWindow().getDecorView(), DashCamSnapshotView.class) != null);
        DashCamSnapshotView card = (DashCamSnapshotView) find(home.getWindow().getDecorView(), DashCamSnapshotView.class);
        View target = card.findViewById(id);
        Rect r = new Rect(0, 0, target.getWidth(), target.getHeight());
        card.offsetDescendantRectToMyCoords(target, r);
        assertTrue(card.dispatchTouch(r.centerX(), r.centerY()));
        idle(100);
    }

    // D5, H25: the car row of the camera's home card chooses its vehicle
    @Test
    public void carOnTheCardChoosesTheVehicle() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.HISI);
        pair(16, 16001, "70mai_d02_5566");
        tapOnCard(R.id.device_car);
        VehicleSelectorActivity choose = next(VehicleSelectorActivity.class);
        assertEquals(ID, ((PlatformDevice) choose.getIntent().getParcelableExtra("device")).getDeviceId());
    }

    static boolean live(MainActivity main) {
        return main.findViewById(R.id.short_record).isEnabled()
                && main.findViewById(com.mibetro.midrive.viewer.R.id.default_preview).getVisibility() == View.GONE;
    }

    // D10: a family A camera shows its lock tip, then its stream plays
    @Test
    public void liveViewOfATextFamilyCamera() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        MainActivity main = open(8, 8001, "70mai_d01_5566");
        press(main.getString(R.string.know));
        until("live", () -> live(main));
    }

    // D10: a family B camera keeps its session alive and plays its stream
    @Test
    public void liveViewOfAHisiFamilyCamera() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.HISI);
        MainActivity main = open(16, 16001, "70mai_d02_5566");
        until("live", () -> live(main));
        assertTrue(camera.sessionOpen);
    }

    // D10: a camera that another phone holds (-3) offers to pair it with this phone
    @Test
    public void cameraHeldByAnotherPhoneOffersPairing() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        camera.otherPhone = true;
        MainActivity main = open(27, 27001, "70mai_d06_5566");
        until("offer", () -> dialogShows(main.getString(R.string.dc_device_connected_by_other, main.getDisplayName())));
        press(main.getString(R.string.confirm));
        Intent bind = shadowOf(app()).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("MAIDashCam1s", bind.getStringExtra("plugin"));
        assertTrue(main.isFinishing());
    }

    static List<DBLocalMediaItem> localMedia(int type) {
        return LocalMediaCache.getInstance(app()).getLocalMediaItemsByType((short) type);
    }

    // D11: a snapshot (family A: the camera pushes its name by UDP) lands in the local gallery
    @Test
    public void snapshotLandsInTheLocalGallery() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        MainActivity main = open(27, 27001, "70mai_d06_5566");
        press(main.getString(R.string.know));
        until("live", () -> live(main));
        main.findViewById(R.id.short_record).performClick();
        until("saved", () -> localMedia(1).size() == 1);
        assertEquals(camera.files.list("Picture").get(0).getName(), localMedia(1).get(0).getName());
        assertEquals(camera.files.list("Picture").get(0).length(), new File(localMedia(1).get(0).getPath()).length());
        assertEquals(ID, localMedia(1).get(0).getDeviceId());
        assertEquals(main.getString(R.string.dc_snapshot_success), ShadowToast.getTextOfLatestToast());
    }

    // D11: a family B camera's snapshot is the newest photo it lists
    @Test
    public void hisiSnapshotLandsInTheLocalGallery() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.HISI);
        MainActivity main = open(26, 26001, "70mai_d05_5566");
        press(main.getString(R.string.know));
        until("live", () -> live(main));
        main.findViewById(R.id.short_record).performClick();
        until("saved", () -> localMedia(1).size() == 1);
        assertEquals(3, camera.files.list("Picture").size());
        assertEquals(camera.files.list("Picture").get(0).getName(), localMedia(1).get(0).getName());
    }

    // D12: an MJ camera's short record is downloaded into the local gallery and plays there
    @Test
    public void shortRecordIsDownloadedAndPlays() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        MainActivity main = open(6, 6001, "midr-cardvr-v1_5566");
        until("live", () -> live(main));
        main.findViewById(R.id.short_record).performClick();
        until("saved", () -> localMedia(0).size() == 1);
        assertEquals(camera.files.list("Share").get(0).getName(), localMedia(0).get(0).getName());
        until("done", () -> findText(main.getWindow().getDecorView(), main.getString(R.string.dc_record_view)) != null);
        findText(main.getWindow().getDecorView(), main.getString(R.string.dc_record_view)).performClick();
        VideoPlayerActivity player = next(VideoPlayerActivity.class);
        IjkVideoView video = (IjkVideoView) find(player.getWindow().getDecorView(), IjkVideoView.class);
        until("playing", video::isPlaying);
        assertEquals(localMedia(0).get(0).getName().replace(".MP4", ""), player.getTitle().toString());
    }
}
