/*
 * Robolectric UI tests of the jobs done on a single dash cam: renaming, deleting, an undrivable
 * device, help pages, binding to a car, dropping the recording ability, the firmware check and
 * clearing data. One CloudServer runs for the whole class and is shared with DashCamDevicesTest,
 * whose static helpers log in, build device JSON and find rows. Each test seeds the server's
 * device list or the phone's DeviceDatabase, drives the activities and dialogs by clicks, and then
 * waits for the server's JSON, the list rows or the database to change. Dialogs are reached
 * through ShadowDialog.getLatestDialog, so each confirmation must be the most recent dialog shown.
 */
package com.mibetro.dashcam;

import static com.mibetro.dashcam.DashCamDevicesTest.A_ID;
import static com.mibetro.dashcam.DashCamDevicesTest.B_ID;
import static com.mibetro.dashcam.DashCamDevicesTest.app;
import static com.mibetro.dashcam.DashCamDevicesTest.await;
import static com.mibetro.dashcam.DashCamDevicesTest.item;
import static com.mibetro.dashcam.DashCamDevicesTest.login;
import static com.mibetro.dashcam.DashCamDevicesTest.recycler;
import static com.mibetro.dashcam.DashCamDevicesTest.rowWith;
import static com.mibetro.dashcam.DashCamDevicesTest.rows;
import static com.mibetro.dashcam.DashCamDevicesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.DbService;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.app.ui.activity.DeviceDetailActivity;
import com.mibetro.midrive.app.ui.activity.DevicesActivity;
import com.mibetro.midrive.app.ui.activity.HelpersActivity;
import com.mibetro.midrive.app.ui.activity.SettingsActivity;
import com.mibetro.midrive.app.ui.activity.vehicle.VehicleBindDeviceActivity;
import com.mibetro.midrive.app.ui.activity.vehicle.VehicleDetailActivity;
import com.mibetro.midrive.app.ui.activity.vehicle.VehicleDeviceAblityActivity;
import com.mibetro.midrive.app.config.OtaUpdateChecker;
import com.mibetro.midrive.base.service.PlatformDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;
import standin.cloud.DeviceRoutes;

/**
 * One dash cam's jobs: D6 (rename), H10 (delete), D7 (help pages), H22-H24 (its car), A10 (its
 * firmware check), A12 (clear data), and a device nobody can drive.
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamDeviceJobsTest {
    /**
     * One server serves every test in the class. Each test logs in again and seeds its own
     * devices.
     */
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Port 18080 is the port the help-page URLs in helpPagesOfBothKinds are expected to use.
        cloud = CloudServer.start(18080);
        // Handing the server over lets DashCamDevicesTest's helpers, such as login and item, work
        // against this same server.
        DashCamDevicesTest.cloud = cloud;
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** Opens the devices list and answers its list once the rows are there. */
    static RecyclerView devicesList(int count) throws InterruptedException {
        // setup runs the activity through create, start and resume. The rows load afterwards,
        // hence the wait for the expected count.
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        RecyclerView list = recycler(devices.getWindow().getDecorView());
        await(count + " rows", () -> rows(list).size() == count);
        return list;
    }

    static <T extends android.app.Activity> T next(Class<T> activity) {
        // This pops the most recently started intent. The activity is then built from that same
        // intent, so its extras reach the new activity.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Like await, letting the main looper's clock run on (delayed posts come due). */
    static void awaitTicking(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        com.mibetro.midrive.app.StandInSession.await(what, java.time.Duration.ofMillis(200), condition);
    }

    /** Whether a row of the list (laid out anew) shows the text. */
    static boolean listShows(RecyclerView list, String text) {
        for (android.view.View row : rows(list)) if (texts(row).contains(text)) return true;
        return false;
    }

    /** Whether the latest dialog (ToastDialog of showToastDialog too) shows the text. */
    static boolean dialogShows(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // There is no match when no dialog has been shown yet.
        return dialog != null && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    // D6: the name row renames the camera on the cloud, keeping 1 to 30 characters
    @Test
    public void renameKeepsOneToThirtyCharacters() throws Exception {
        JSONObject account = login();
        // The camera has no nickname, so its row is found by the name the app shows for model
        // 16001.
        JSONObject cam = item(B_ID, 16, 16001, System.currentTimeMillis(), null);
        DeviceRoutes.devices(account).add(cam);
        rowWith(devicesList(1), "MAI Dash Cam H-3344").findViewById(R.id.content).performClick();
        DeviceDetailActivity detail = next(DeviceDetailActivity.class);
        RecyclerView rows = recycler(detail.getWindow().getDecorView());
        rowWith(rows, "MAI Dash Cam H-3344").performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edit);
        // An empty name disables the confirm button, which is the lower bound of 1 character.
        edit.setText("");
        assertFalse(dialog.findViewById(R.id.btn_right).isEnabled());
        // The typed text is 31 characters, so the field keeps 30 and drops the final "!".
        edit.setText("Front camera of the blue wagon!");
        assertEquals(30, edit.getText().length());
        dialog.findViewById(R.id.btn_right).performClick();
        // The new name must reach the server's JSON, then the detail row, and finally the local
        // database.
        await("renamed", () -> "Front camera of the blue wagon".equals(cam.getString("nickName")));
        await("row renamed", () -> listShows(rows, "Front camera of the blue wagon"));
        assertEquals("Front camera of the blue wagon", DeviceDatabase.getInstance(app()).getDevice(B_ID).getNickName());
    }

    // H10: deleting from the detail page removes the camera from the cloud and the phone
    @Test
    public void deleteFromTheDetailPage() throws Exception {
        JSONObject account = login();
        DeviceRoutes.devices(account).add(item(A_ID, 8, 8001, System.currentTimeMillis(), "Old cam"));
        rowWith(devicesList(1), "Old cam").findViewById(R.id.content).performClick();
        DeviceDetailActivity detail = next(DeviceDetailActivity.class);
        // The title bar's more button opens the confirmation dialog, whose right button is clicked
        // next.
        detail.findViewById(com.mibetro.midrive.base.R.id.title_bar_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // The detail page finishes once the deletion is done. The checks after this show it
        // happened on both the server and the phone.
        await("deleted", detail::isFinishing);
        assertTrue(DeviceRoutes.devices(account).isEmpty());
        assertNull(DeviceDatabase.getInstance(app()).getDevice(A_ID));
    }

    // H9: a device of a kind no plug-in drives gets a row of its own and cannot be deleted
    @Test
    public void unknownDeviceHasItsOwnRow() throws Exception {
        JSONObject account = login();
        DeviceRoutes.devices(account).add(item(A_ID, 99, 99001, System.currentTimeMillis(), null));
        RecyclerView list = devicesList(1);
        rowWith(list, app().getString(R.string.unknow_device)).findViewById(R.id.action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // The refusal appears as a dialog showing the unknown-device text, and the server still
        // lists the device.
        await("refused", () -> dialogShows(app().getString(R.string.unknow_device)));
        assertEquals(1, DeviceRoutes.devices(account).size());
    }

    // D7: each model's help pages come from the config
    @Test
    public void helpPagesOfBothKinds() throws Exception {
        HelpersActivity helpers = Robolectric.buildActivity(HelpersActivity.class).setup().get();
        RecyclerView list = recycler(helpers.getWindow().getDecorView());
        // The H2 row opens WebViewActivity directly with its guide URL. The MJ row instead opens a
        // topic list whose manual row leads to the page.
        rowWith(list, "MAI Dash Cam H2").performClick();
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(com.mibetro.dashcam.ui.activity.WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/h5/dashcam/maihisi2/user-guide.html", page.getStringExtra("url"));
        rowWith(list, "MJ Dash Cam").performClick();
        com.mibetro.dashcam.ui.activity.HelperActivity topics = next(com.mibetro.dashcam.ui.activity.HelperActivity.class);
        rowWith(recycler(topics.getWindow().getDecorView()), topics.getString(com.mibetro.dashcam.R.string.dc_manual)).performClick();
        assertEquals("http://127.0.0.1:18080/h5/dashcam/mj/instruction.html",
                shadowOf(app()).getNextStartedActivity().getStringExtra("url"));
    }

    /** A car the phone and the cloud both know. */
    static void car(JSONObject account) {
        // Car 77 is saved only in the phone's database. The devices' accountCarId and the
        // activities' carId extra refer to this id.
        DBCarserviceAccountcar car = new DBCarserviceAccountcar(77L, "Blue wagon", null, "B-1234", null, null, null);
        DbService.getInstance(app()).saveAccountcar(car);
    }

    // H23, H22: a camera is bound to a car from the car's page, taking the recording ability
    // from the car's other camera, then unbound there
    @Test
    public void bindToACarAndUnbind() throws Exception {
        JSONObject account = login();
        car(account);
        JSONObject front = item(A_ID, 8, 8001, System.currentTimeMillis(), "Front cam");
        // The front camera starts bound to car 77 and holding the recording ability, which the
        // Garage cam takes over below.
        front.put("accountCarId", 77L);
        front.put("bindType", DeviceRoutes.DASH_CAM_ABILITY);
        JSONObject cam = item(B_ID, 26, 26001, System.currentTimeMillis(), "Garage cam");
        DeviceRoutes.devices(account).add(front);
        DeviceRoutes.devices(account).add(cam);
        VehicleDetailActivity vehicle = Robolectric.buildActivity(VehicleDetailActivity.class,
                new Intent(app(), VehicleDetailActivity.class).putExtra("carId", 77L)).setup().get();
        RecyclerView devices = recycler(vehicle.getWindow().getDecorView());
        await("car's camera", () -> listShows(devices, "Front cam"));
        vehicle.openBindDevice();
        VehicleBindDeviceActivity bind = next(VehicleBindDeviceActivity.class);
        RecyclerView choices = recycler(bind.getWindow().getDecorView());
        await("choice", () -> listShows(choices, "Garage cam"));
        rowWith(choices, "Garage cam").performClick();
        bind.findViewById(R.id.complete).performClick();
        // The last dialog confirms the binding. Afterwards the server's JSON shows the Garage cam
        // with car 77 and the ability, and the front camera with bindType 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        await("bound", () -> Long.valueOf(77L).equals(cam.getLong("accountCarId")));
        assertEquals(DeviceRoutes.DASH_CAM_ABILITY, cam.getIntValue("bindType"));
        assertEquals(0, front.getIntValue("bindType"));

        // A fresh car page is built, so its list reflects the new binding.
        vehicle = Robolectric.buildActivity(VehicleDetailActivity.class,
                new Intent(app(), VehicleDetailActivity.class).putExtra("carId", 77L)).setup().get();
        RecyclerView rows = recycler(vehicle.getWindow().getDecorView());
        await("device row", () -> listShows(rows, "Garage cam"));
        rowWith(rows, "Garage cam").findViewById(R.id.action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // Unbinding clears the car id on the server and shows the success dialog.
        await("unbound", () -> cam.getLong("accountCarId") == null && dialogShows(app().getString(R.string.debind_success)));
    }

    // H24: the camera's recording ability is taken off the car
    @Test
    public void abilityOffTheCar() throws Exception {
        JSONObject account = login();
        car(account);
        JSONObject cam = item(B_ID, 26, 26001, System.currentTimeMillis(), "Garage cam");
        cam.put("accountCarId", 77L);
        cam.put("bindType", DeviceRoutes.DASH_CAM_ABILITY);
        DeviceRoutes.devices(account).add(cam);
        // The PlatformDevice is built from the same JSON the server holds and is passed to the
        // ability page as its "device" extra.
        PlatformDevice device = MaiHisiDashCam2.getInstance(app()).updateDevice(cam.toJSONString());
        VehicleDeviceAblityActivity ability = Robolectric.buildActivity(VehicleDeviceAblityActivity.class,
                new Intent(app(), VehicleDeviceAblityActivity.class).putExtra("device", device)).setup().get();
        ability.findViewById(R.id.bind).performClick();
        await("ability off", () -> cam.getIntValue("bindType") == 0);
        // Dropping the ability keeps the camera bound to car 77.
        assertEquals(Long.valueOf(77L), cam.getLong("accountCarId"));
        await("answered", () -> shadowOf(ability).getResultCode() == android.app.Activity.RESULT_OK);
        // The page answers RESULT_OK with the updated device, whose bindType is now 0.
        PlatformDevice answered = shadowOf(ability).getResultIntent().getParcelableExtra("device");
        assertEquals(Integer.valueOf(0), answered.getBindType());
    }

    // A10: the update check after login finds newer firmware and marks the camera's row
    @Test
    public void firmwareCheckMarksTheCamera() throws Exception {
        JSONObject account = login();
        DeviceRoutes.devices(account).add(item(A_ID, 8, 8001, System.currentTimeMillis(), "Old cam"));
        // The phone records firmware 1.0.0 for the camera, while the server offers 1.0.5 under the
        // key "8-8001", which matches the 8 and 8001 the camera is listed with.
        DeviceDatabase.getInstance(app()).saveDevice(new DBDevice(null, 8, A_ID, "Old cam", null, null, 8001001L, 8001,
                null, null, null, null, System.currentTimeMillis(), null, null, null));
        DBDeviceInfo info = new DBDeviceInfo(A_ID);
        info.setFWversion("1.0.0");
        DeviceDatabase.getInstance(app()).saveDeviceInfo(info);
        JSONObject latest = new JSONObject();
        latest.put("version", "1.0.5");
        cloud.devices.firmware.put("8-8001", latest);
        new OtaUpdateChecker(app()).checkAppOta();
        // The check only comes due on later main-looper posts, so the wait lets the clock run
        // until the OTA info is stored.
        awaitTicking("checked", () -> DeviceDatabase.getInstance(app()).getDeviceOtaInfo(A_ID) != null);
        assertTrue(MaiDashCam.getInstance(app()).hasDeviceOta(MaiDashCam.getInstance(app()).getDevice(A_ID)));
        RecyclerView list = devicesList(1);
        // The stored OTA info shows up as the update mark on the camera's row.
        assertTrue(rowWith(list, "Old cam").findViewById(R.id.notify_mark).isShown());
    }

    // A12: clearing the data forgets the cameras on this phone
    @Test
    public void clearDataForgetsTheCameras() throws Exception {
        login();
        // The camera exists only in the phone's database; clearing the data after confirmation
        // must remove it.
        DeviceDatabase.getInstance(app()).saveDevice(new DBDevice(null, 30, B_ID, null, null, null, 30001001L, 30001,
                null, null, null, null, System.currentTimeMillis(), true, null, null));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        rowWith(recycler(settings.getWindow().getDecorView()), settings.getString(R.string.setting_clear_data)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        await("cleared", () -> DeviceDatabase.getInstance(app()).getDevice(B_ID) == null);
    }
}
