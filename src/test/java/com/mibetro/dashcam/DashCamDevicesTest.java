/*
 * Robolectric tests that check dash cam plug-in registration and config, the chooser of dash cam
 * kinds, and the devices list with its home card, against a cloud server that runs on port 18080
 * for the whole class. The static cloud is shared by every test, so startCloud must run before any
 * test touches it and stopCloud closes it after the last one. Each test builds its state through
 * login, item and the device database, then drives activities and reads their views with the
 * layout helpers. Other test classes import those helpers as well.
 */
package com.mibetro.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.ui.activity.bind.StepOneActivity;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.activity.DevicesActivity;
import com.mibetro.midrive.app.ui.activity.PluginSelecterActivity;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;
import standin.cloud.DeviceRoutes;

/**
 * Dash cams on the account: D1 (plug-ins and their config), H11 (choose the kind), H9 and D5
 * (devices list and home card of both families).
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamDevicesTest {
    /**
     * Two device IDs: A is paired only on this phone, B exists only on the cloud.
     */
    static final String A_ID = "aa:bb:cc:00:11:22";
    static final String B_ID = "aa:bb:cc:00:33:44";
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in as a new account with one car (earlier accounts lose their devices); answers the account. */
    static JSONObject login() {
        // Strips the device lists from every earlier account, so only the account made now carries
        // devices.
        for (JSONObject earlier : cloud.accounts.values()) earlier.remove("devices");
        JSONObject account = new JSONObject();
        // The ID is 30000 plus the count of accounts before this one; with two accounts already
        // kept, it is 30002.
        account.put("userID", 30000L + cloud.accounts.size());
        JSONObject car = new JSONObject();
        car.put("id", 77L);
        car.put("carName", "Blue wagon");
        car.put("carLicenseCode", "B-1234");
        List<Object> cars = new ArrayList<>();
        cars.add(car);
        account.put("cars", new com.alibaba.fastjson.JSONArray(cars));
        cloud.accounts.put(account.getLong("userID"), account);
        UserToken token = new UserToken();
        // The saved token carries the cloud-issued token string and the account's ID, so the app's
        // calls reach this account.
        token.token = cloud.issueToken(account);
        token.userID = account.getLong("userID");
        token.guideStatus = 1;
        UserTokenStore.getInstance(app()).saveUserToken(token);
        return account;
    }

    /** A device item as the cloud keeps it. */
    static JSONObject item(String id, int type, int module, long bindTime, String nickName) {
        // The true flag keeps the keys in the order they are put.
        JSONObject d = new JSONObject(true);
        d.put("deviceId", id);
        d.put("type", type);
        d.put("module", module);
        // The channel is derived from the module; module 26001 gives 26001001.
        d.put("channel", module * 1000L + 1);
        d.put("bindTime", bindTime);
        d.put("nickName", nickName);
        d.put("bindAblity", DeviceRoutes.DASH_CAM_ABILITY);
        d.put("bindAblityName", DeviceRoutes.DASH_CAM_ABILITY_NAME);
        return d;
    }

    static void settle(long ms) throws InterruptedException {
        // Runs ceil(ms / 20) rounds, each draining the main looper and then sleeping 20 ms, so
        // background threads get real time between looper passes; settle(100) makes five rounds.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the condition holds, idling the main looper. */
    static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        com.mibetro.midrive.app.StandInSession.await(what, null, condition);
    }

    /** Lays the list out tall enough for every row and answers the rows' views. */
    static List<View> rows(RecyclerView list) {
        // The exact 1080 by 20000 size is meant to let the list lay out every row at once rather
        // than only those that fit a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        // Only children that are attached after layout are returned, in their on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Collects texts depth first, so a parent's texts come in the order of its children.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        // Answers the first RecyclerView met depth first, and does not search inside it; null if
        // there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static View rowWith(RecyclerView list, String text) {
        for (View row : rows(list)) if (texts(row).contains(text)) return row;
        // The failure message lists every text of the list, to show which rows were there.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    // D1: the ten plug-ins come from the manifest, read their part of the config and their channel
    @Test
    public void pluginsAreRegisteredWithTheirConfigAndChannels() {
        java.util.Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(app()).getPlatformPlugins();
        for (String key : new String[]{"MJDashCam", "MJDashCam1s", "MJMirrorDashCam", "MAIDashCam", "MAIDashCam1s",
                "MaiDashCamLowCostDown", "MAIHisiDashCam", "MAIHisiDashCam2", "MAIHisiMirrorDashCam", "MAIStreamMediaDashCam"}) {
            assertNotNull(key, plugins.get(key));
        }
        // Both URLs point at port 18080, the port the cloud was started on.
        assertEquals("http://127.0.0.1:18080/h5/dashcam/maihisi2/user-guide.html",
                PluginConfigLoader.getInstance(app()).getConfigs()._70maiHisi2ParamList.h5UserGuide);
        assertEquals("http://127.0.0.1:18080", PluginConfigLoader.getInstance(app()).getConfigs().interfaces.host);
        // 8001001 follows the same rule as item: module 8001 times 1000, plus 1.
        assertEquals(Long.valueOf(8001001L), MaiDashCam.getInstance(app()).getChannel());
    }

    // H11: the kinds of dash cam are offered; one starts adding that kind
    @Test
    public void chooserListsTheDashCamKindsAndStartsTheGuide() {
        PluginSelecterActivity chooser = Robolectric.buildActivity(PluginSelecterActivity.class).setup().get();
        RecyclerView list = chooser.findViewById(com.mibetro.midrive.app.R.id.list);
        // Lays the rows out first, since texts only reads rows that are attached.
        rows(list);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("MJ Dash Cam") && shown.contains("MAI Streaming Dash Cam"));
        rowWith(list, "MAI Dash Cam H2").performClick();
        // Answers the intent of the activity that the row click started.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(StepOneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MAIHisiDashCam2", next.getStringExtra("plugin"));
    }

    // H9, D5: a camera of each family on the account, one paired on this phone and one already on
    // the cloud, shows in the devices list and on its home card with its car
    @Test
    public void camerasOfBothFamiliesShowInTheListAndOnTheirCards() throws Exception {
        JSONObject account = login();
        long now = System.currentTimeMillis();
        // A phone-only record of type 8 and module 8001, bound one minute ago, with no nickname.
        DBDevice paired = new DBDevice(null, 8, A_ID, null, "70mai_d01_1122", null, 8001001L, 8001,
                null, null, null, null, now - 60_000, true, null, null);
        DeviceDatabase.getInstance(app()).saveDevice(paired);
        // A cloud item of type 26, bound two minutes ago, tied to car 77 from login.
        JSONObject onCloud = item(B_ID, 26, 26001, now - 120_000, "Garage cam");
        onCloud.put("accountCarId", 77L);
        DeviceRoutes.devices(account).add(onCloud);

        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        RecyclerView list = recycler(devices.getWindow().getDecorView());
        // Waits on the main looper until both the cloud device and the local one are shown.
        await("two rows", () -> rows(list).size() == 2);
        assertTrue(texts(rows(list).get(0)).contains("Garage cam"));
        // The expected label ends with the last four characters of the name string given to the
        // local record.
        assertTrue(texts(rows(list).get(1)).contains("MAI Dash Cam-1122"));
        // Opening the list is expected to upload the local device, so the cloud holds two items
        // and the second one carries the account's userId.
        assertEquals(2, DeviceRoutes.devices(account).size());
        assertEquals(account.getLong("userID"), ((JSONObject) DeviceRoutes.devices(account).get(1)).getLong("userId"));
        // The local record's local data is expected to be cleared after that upload.
        assertNull(DeviceDatabase.getInstance(app()).getDevice(A_ID).getLocalData());

        // A bare activity only hosts the home card.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        IPlatformPlugin plugin = MiDrive.getInstance(app()).getPlatformPlugins().get("MAIHisiDashCam2");
        DeviceSnapshotView card = plugin.getDeviceSnapshotView(home, home.getLayoutInflater());
        PlatformDevice tip = new PlatformDevice();
        tip.setDeviceId(B_ID);
        tip.setPlugin(plugin.getPlugin());
        DeviceSnapshotListener listener = new DeviceSnapshotListener();
        // The observable is built for the cloud device B; the card and the listener both attach to
        // it before the wait.
        com.mibetro.midrive.base.ui.helpers.ServiceObservable observable = plugin.getDeviceSnapshotObservable(home, listener, tip);
        card.setObservable(observable);
        listener.register(observable);
        // "Blue wagon B-1234" is the car name and the license code from login, joined by a space,
        // which reaches the card through accountCarId 77.
        await("car on the card", () -> texts(card).contains("Blue wagon B-1234"));
        assertTrue(texts(card).toString(), texts(card).contains("Garage cam"));
        // The card shows the disconnected text, since no camera is reachable.
        assertTrue(texts(card).contains(app().getString(R.string.dc_snapshot_device_disconnect)));
    }
}
