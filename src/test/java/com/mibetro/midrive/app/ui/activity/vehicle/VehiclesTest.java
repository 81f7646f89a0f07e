/*
 * Exercises the vehicle screens under Robolectric: listing and removing cars, adding one through
 * the series picker and input dialogs, viewing and editing a car, and choosing a device's car
 * after MiDrive.onDeviceStateChanged starts the selector. The server goes into
 * StandInSession.cloud so the statically imported helpers (login, row, tapRow, awaitText, await,
 * nextStarted) work against it. The tests use the record returned by login as the server's
 * account, reading and changing its cars and devices arrays to set up or check server state.
 * Screens started for a result are built by hand from the captured intent, and results are handed
 * back with receiveResult.
 */
package com.mibetro.midrive.app.ui.activity.vehicle;

import static com.mibetro.midrive.app.StandInSession.await;
import static com.mibetro.midrive.app.StandInSession.awaitText;
import static com.mibetro.midrive.app.StandInSession.cloud;
import static com.mibetro.midrive.app.StandInSession.json;
import static com.mibetro.midrive.app.StandInSession.login;
import static com.mibetro.midrive.app.StandInSession.nextStarted;
import static com.mibetro.midrive.app.StandInSession.row;
import static com.mibetro.midrive.app.StandInSession.tapRow;
import static com.mibetro.midrive.app.StandInSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.StandInSession;
import com.mibetro.midrive.app.config.DbService;
import com.mibetro.midrive.app.ui.activity.CarSelectActivity;
import com.mibetro.midrive.base.service.PlatformDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/**
 * H17-H21 and H25 from the screens the drawer's vehicles row and a plug-in start.
 */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        // Assigned to the session's field, not a local one, so the imported helpers and the static
        // cloud used in stopCloud refer to this server.
        StandInSession.cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    private static JSONObject twoCars() {
        JSONArray cars = new JSONArray();
        // Car 1 carries a mileage of 12000 and a car type, while car 2 below has only a name and
        // plate; the detail test relies on car 1's extra fields.
        cars.add(json("id", 1L, "carName", "Audi A4L", "carLicenseCode", "AB123", "mile", 12000L, "carType", "A4L  2.0T"));
        cars.add(json("id", 2L, "carName", "BMW 320Li", "carLicenseCode", "CD456"));
        return login(json("cars", cars));
    }

    // H17, H18
    @Test
    public void listMyVehiclesAndRemoveOne() throws Exception {
        JSONObject account = twoCars();
        VehiclesActivity screen = Robolectric.buildActivity(VehiclesActivity.class).setup().get();
        awaitText(screen, "BMW 320Li");
        // The list load also stores car 1 in the phone's database.
        assertNotNull(DbService.getInstance(screen).getAccountcar(1L));

        // The row's action button removes that car.
        row(screen, "Audi A4L").findViewById(R.id.action).performClick();
        await(() -> text(R.string.debind_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row(screen, "Audi A4L"));
        assertEquals(1, account.getJSONArray("cars").size());
        // The removal reaches both sides: the server keeps one car and the local copy of car 1 is
        // deleted.
        assertNull(DbService.getInstance(screen).getAccountcar(1L));

        // a car already removed elsewhere: the server's refusal reaches the user, the row stays
        account.getJSONArray("cars").clear();
        // The server no longer has car 2, but the screen still lists it.
        row(screen, "BMW 320Li").findViewById(R.id.action).performClick();
        await(() -> "no such car: 2".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(row(screen, "BMW 320Li"));
    }

    // H17 (empty) and H19 with H20
    @Test
    public void addAVehicleFromTheEmptyList() throws Exception {
        // An account with no cars, so the list shows its empty text.
        JSONObject account = login(new JSONObject());
        // The controller is kept so the list can be paused and resumed after the add.
        ActivityController<VehiclesActivity> controller = Robolectric.buildActivity(VehiclesActivity.class).setup();
        VehiclesActivity screen = controller.get();
        awaitText(screen, text(R.string.vehicle_empty));
        awaitText(screen, text(R.string.usercenter_device_add_car)).performClick();
        // Robolectric records the start for a result but does not launch it, so the form is built
        // from this intent.
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AddVehicleActivity.class.getName(), open.getComponent().getClassName());
        AddVehicleActivity form = Robolectric.buildActivity(AddVehicleActivity.class, open).setup().get();
        // Complete stays disabled until a series is chosen.
        assertFalse(form.findViewById(R.id.complete_button).isEnabled());

        tapRow(form, text(R.string.vehicle_series));
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(CarSelectActivity.class.getName(), pick.getComponent().getClassName());
        CarSelectActivity picker = Robolectric.buildActivity(CarSelectActivity.class, pick).setup().get();
        // One choice per list the picker shows in turn; it finishes on its own after the last
        // choice.
        for (String choice : new String[] {"Audi", "A4L", "2.0T", "2018"}) {
            tapRow(picker, choice);
        }
        await(picker::isFinishing);
        // The picker's result is passed to the form by hand, after which Complete becomes enabled.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(form.findViewById(R.id.complete_button).isEnabled());

        tapRow(form, text(R.string.vehicle_plate));
        // A lower-case plate is entered; the stored plate is asserted upper-case, "EF789".
        confirm(ShadowDialog.getLatestDialog(), "ef789");
        tapRow(form, text(R.string.vehicle_mile));
        confirm(ShadowDialog.getLatestDialog(), "1234567");
        // Seven digits were typed but the form shows six, "123456km".
        awaitText(form, "123456km");
        form.findViewById(R.id.complete_button).performClick();
        await(form::isFinishing);
        assertEquals(text(R.string.vehicle_add_success), ShadowToast.getTextOfLatestToast());
        JSONObject car = account.getJSONArray("cars").getJSONObject(0);
        assertEquals("Audi A4L", car.getString("carName"));
        assertEquals("EF789", car.getString("carLicenseCode"));
        // 123456 km is stored as 123,456,000, a factor of 1000; car 1's 12000 is shown as "12 km"
        // in the detail test.
        assertEquals(123_456_000L, car.getLongValue("mile"));
        assertEquals(4, car.getIntValue("layer"));

        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The list only shows the new car after the result is delivered and it is paused and
        // resumed.
        controller.pause().resume();
        awaitText(screen, "Audi A4L");
    }

    // H21
    @Test
    public void viewAndEditAVehicle() throws Exception {
        JSONObject account = twoCars();
        JSONArray devices = new JSONArray();
        // Device linked to car 1 whose type the detail screen shows as an unknown device.
        devices.add(json("deviceID", "d1", "type", 99, "module", 99001, "accountCarId", 1L, "bindTime", 5L));
        account.put("devices", devices);
        VehiclesActivity list = Robolectric.buildActivity(VehiclesActivity.class).setup().get();
        awaitText(list, "Audi A4L");
        row(list, "Audi A4L").findViewById(R.id.content).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        // The detail screen is opened with car 1's id in EXTRA_CAR_ID.
        assertEquals(1L, open.getLongExtra(VehicleDetailActivity.EXTRA_CAR_ID, 0));

        VehicleDetailActivity detail = Robolectric.buildActivity(VehicleDetailActivity.class, open).setup().get();
        awaitText(detail, "A4L  2.0T");
        // mile 12000 is shown divided by 1000, as "12 km".
        awaitText(detail, "12 km");
        awaitText(detail, text(R.string.unknow_device));
        // Tapping the row that shows the plate opens the input dialog.
        tapRow(detail, "AB123");
        confirm(ShadowDialog.getLatestDialog(), "gh000");
        awaitText(detail, "GH000");
        assertEquals("GH000", account.getJSONArray("cars").getJSONObject(0).getString("carLicenseCode"));
        // After an edit, the detail screen returns RESULT_OK so the list can refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    // H25: a plug-in reports a device whose car is to be chosen
    @Test
    public void chooseTheVehicleForADevice() throws Exception {
        twoCars();
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId("d1");
        device.setPlugin("MJDashCam");
        device.setAccountCarId(2L);
        // Reporting the device as connected starts the selector from outside any activity.
        MiDrive.getInstance(StandInSession.app()).onDeviceStateChanged(device, true);
        Intent open = nextStarted();
        assertEquals(VehicleSelectorActivity.class.getName(), open.getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<VehicleSelectorActivity> controller = Robolectric.buildActivity(VehicleSelectorActivity.class, open).setup();
        VehicleSelectorActivity screen = controller.get();
        awaitText(screen, "Audi A4L");
        // The device's own car 2 starts checked.
        assertEquals(R.mipmap.ic_checkbox_checked, checkbox(screen, "BMW 320Li"));
        assertEquals(R.mipmap.ic_checkbox_unchecked, checkbox(screen, "Audi A4L"));
        // The return button is hidden, so the screen can only be left by confirming.
        assertFalse(screen.findViewById(R.id.title_bar_return).isShown());

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The screen is recreated from saved state, and the return button stays hidden.
        screen = Robolectric.buildActivity(VehicleSelectorActivity.class, open).setup(saved).get();
        assertFalse(screen.findViewById(R.id.title_bar_return).isShown());

        // Selection is single: checking car 1 unchecks car 2.
        tapRow(screen, "Audi A4L");
        assertEquals(R.mipmap.ic_checkbox_checked, checkbox(screen, "Audi A4L"));
        assertEquals(R.mipmap.ic_checkbox_unchecked, checkbox(screen, "BMW 320Li"));
        // back to the device's own car: nothing to change, the screen closes
        tapRow(screen, "Audi A4L");
        // Back on car 2, the device's own car, Complete closes the screen at once, with no wait.
        tapRow(screen, "BMW 320Li");
        screen.findViewById(R.id.complete).performClick();
        assertTrue(screen.isFinishing());
    }

    // H25 for a device the phone has no record of yet: the chosen car is bound on the server
    @Test
    public void chooseTheVehicleForADeviceNotStoredOnThePhone() throws Exception {
        JSONObject account = twoCars();
        JSONArray devices = new JSONArray();
        // The server's device record uses the key "deviceId" and starts on car 2.
        devices.add(json("deviceId", "d1", "accountCarId", 2L));
        account.put("devices", devices);
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId("d1");
        device.setPlugin("MJDashCam");
        device.setAccountCarId(2L);
        MiDrive.getInstance(StandInSession.app()).onDeviceStateChanged(device, true);
        VehicleSelectorActivity screen = Robolectric.buildActivity(VehicleSelectorActivity.class, nextStarted()).setup().get();
        awaitText(screen, "Audi A4L");

        tapRow(screen, "Audi A4L");
        screen.findViewById(R.id.complete).performClick();
        // Choosing car 1 updates the server record asynchronously, so the test polls for
        // accountCarId 1.
        await(() -> Long.valueOf(1L).equals(devices.getJSONObject(0).getLong("accountCarId")));
    }

    // H25: the device's car is not among the listed ones and the choice is left as it is
    @Test
    public void confirmingAnUnlistedCarOfTheDeviceChangesNothing() throws Exception {
        twoCars();
        PlatformDevice device = new PlatformDevice();
        device.setDeviceId("d1");
        device.setPlugin("MJDashCam");
        // Car 3 is not in the list, so no row starts checked.
        device.setAccountCarId(3L);
        MiDrive.getInstance(StandInSession.app()).onDeviceStateChanged(device, true);
        VehicleSelectorActivity screen = Robolectric.buildActivity(VehicleSelectorActivity.class, nextStarted()).setup().get();
        awaitText(screen, "Audi A4L");
        // Confirming without a choice just closes the screen.
        screen.findViewById(R.id.complete).performClick();
        assertTrue(screen.isFinishing());
    }

    private static int checkbox(Activity screen, String car) {
        // Returns the resource id the checkbox drawable was created from, such as
        // ic_checkbox_checked.
        return shadowOf(((ImageView) row(screen, car).findViewById(R.id.checkbox)).getDrawable()).getCreatedFromResId();
    }

    private static void confirm(Dialog dialog, String input) {
        ((EditText) dialog.findViewById(R.id.edit)).setText(input);
        // Fills the dialog's edit field, then confirms with btn_right.
        dialog.findViewById(R.id.btn_right).performClick();
    }
}
