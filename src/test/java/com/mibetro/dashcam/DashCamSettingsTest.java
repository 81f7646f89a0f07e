package com.mibetro.dashcam;

import static com.mibetro.dashcam.DashCamDevicesTest.app;
import static com.mibetro.dashcam.DashCamDevicesTest.recycler;
import static com.mibetro.dashcam.DashCamDevicesTest.rowWith;
import static com.mibetro.dashcam.DashCamDevicesTest.rows;
import static com.mibetro.dashcam.DashCamDevicesTest.texts;
import static com.mibetro.dashcam.DashCamLiveTest.next;
import static com.mibetro.dashcam.DashCamLiveTest.open;
import static com.mibetro.dashcam.DashCamLiveTest.press;
import static com.mibetro.dashcam.DashCamLiveTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.dashcam.ui.activity.AboutActivity;
import com.mibetro.dashcam.ui.activity.AdvancedSettingActivity;
import com.mibetro.dashcam.ui.activity.DeviceSDCardActivity;
import com.mibetro.dashcam.ui.activity.DeviceSDStatusActivity;
import com.mibetro.dashcam.ui.activity.DeviceSettingActivity;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.activity.hisi.VideoSettingActivity;
import com.mibetro.midrive.base.ui.ClickThrottle;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.dashcam.DashCamServer;

/**
 * A connected dash cam's settings, from its live view: D19 (family A), D20 (family B), D21 (video
 * codec and resolution), D22 (SD card) and D25 (about).
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamSettingsTest extends DashCamTest {
    /** The settings list of the camera, opened from its live view (past the lock tip when asked). */
    static RecyclerView settings(MainActivity main, boolean lockTip) throws Exception {
        if (lockTip) press(main.getString(R.string.know));
        until("live", () -> DashCamLiveTest.live(main));
        View button = main.findViewById(R.id.setting);
        (button != null ? button : main.findViewById(com.mibetro.midrive.base.R.id.title_bar_more)).performClick();
        RecyclerView list = recycler(next(DeviceSettingActivity.class).getWindow().getDecorView());
        until("loaded", () -> rows(list).size() > 0 && texts(list).contains("Medium"));
        return list;
    }

    static boolean shows(RecyclerView list, int title, String value) {
        return texts(rowWith(list, app().getString(title))).contains(value);
    }

    /** Picks the choice in the row's select dialog. */
    static void choose(RecyclerView list, int title, String choice) throws InterruptedException {
        rowWith(list, app().getString(title)).performClick();
        press(choice);
    }

    // D19: a family A camera keeps the volume and WDR changed on the phone
    @Test
    public void textFamilyCameraKeepsTwoSettings() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        RecyclerView list = settings(open(29, 29001, "70mai_d08_5566"), true);
        choose(list, R.string.dc_volume_title, "High");
        until("volume shown", () -> shows(list, R.string.dc_volume_title, "High"));
        choose(list, R.string.dc_wdr_title, "On");
        until("WDR shown", () -> shows(list, R.string.dc_wdr_title, "On"));
        assertEquals("HIGH", camera.settings.get("ApkGetVol"));
        assertEquals("ON", camera.settings.get("WDR"));
        assertEquals(app().getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
    }

    // D20: a family B camera keeps the volume and screen-off time changed on the phone
    @Test
    public void hisiFamilyCameraKeepsTwoSettings() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.HISI);
        RecyclerView list = settings(open(16, 16001, "70mai_d02_5566"), false);
        choose(list, R.string.dc_volume_title, "High");
        until("volume shown", () -> shows(list, R.string.dc_volume_title, "High"));
        choose(list, R.string.dc_screen_power_down_title, "3 minutes");
        until("screen shown", () -> shows(list, R.string.dc_screen_power_down_title, "3 minutes"));
        assertEquals("3", camera.settings.get("volume"));
        assertEquals("180", camera.settings.get("screenautosleep_time"));
        // the watermark has nothing to send on this family: the indicator it opens closes again
        choose(list, R.string.dc_logo_water_mark_title, "Off");
        until("indicator closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // D19: the advanced settings of a MAI 1S camera edit the settings handed to them and hand them back
    @Test
    public void advancedSettingsComeBack() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        RecyclerView list = settings(open(27, 27001, "70mai_d06_5566"), true);
        rowWith(list, app().getString(R.string.dc_advanced_setting_title)).performClick();
        AdvancedSettingActivity advanced = next(AdvancedSettingActivity.class);
        RecyclerView rows = recycler(advanced.getWindow().getDecorView());
        choose(rows, R.string.dc_p1n_title, "60 Hz");
        until("60 Hz shown", () -> shows(rows, R.string.dc_p1n_title, "60 Hz"));
        assertEquals("60Hz", camera.settings.get("P1N"));
        // recreated by the system (a rotation), the screen shows the edited settings again
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(advanced, state);
        RecyclerView again = recycler(Robolectric.buildActivity(AdvancedSettingActivity.class, advanced.getIntent())
                .setup(state).get().getWindow().getDecorView());
        assertTrue(shows(again, R.string.dc_p1n_title, "60 Hz"));
        advanced.onBackPressed();
        assertEquals("60Hz", JSON.parseObject(shadowOf(advanced).getResultIntent().getStringExtra("menu"), MenuSettings.class).getP1N());
    }

    // D19: picking the current value sends nothing; a setting the camera refuses says so and keeps the old value
    @Test
    public void currentValueSendsNothingAndARefusalIsToldOf() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        RecyclerView list = settings(open(29, 29001, "70mai_d08_5566"), true);
        camera.otherPhone = true; // from now on the camera refuses whatever it is sent
        choose(list, R.string.dc_gsensor_title, "Medium");
        assertEquals(app().getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
        choose(list, R.string.dc_gsensor_title, "High");
        until("refused", () -> app().getString(R.string.modify_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("MIDDLE", camera.settings.get("GSensor"));
        assertTrue(shows(list, R.string.dc_gsensor_title, "Medium"));
    }

    // D21: a family B camera's codec and resolution change from its video settings
    @Test
    public void codecAndResolutionChange() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.HISI);
        RecyclerView settings = settings(open(16, 16001, "70mai_d02_5566"), false);
        rowWith(settings, app().getString(R.string.dc_video_setting)).performClick();
        RecyclerView video = recycler(next(VideoSettingActivity.class).getWindow().getDecorView());
        until("codec", () -> shows(video, R.string.dc_video_code_title, "H.264")
                && shows(video, R.string.dc_video_resolution_title, "1080P"));
        choose(video, R.string.dc_video_code_title, "H.265");
        until("read back", () -> shows(video, R.string.dc_video_resolution_title, "1440P"));
        choose(video, R.string.dc_video_resolution_title, "1080P");
        until("resolution", () -> "1920x1080".equals(camera.settings.get("resolution"))
                && shows(video, R.string.dc_video_resolution_title, "1080P"));
        assertEquals("hevc", camera.settings.get("videoencode"));
        assertTrue(shows(video, R.string.dc_video_code_title, "H.265"));
    }

    // D22: a family A card's status (asked again while it is checked) and space are shown; the format
    // empties it and waits until it is ready
    @Test
    public void sdStatusAndFormat() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        RecyclerView settings = settings(open(27, 27001, "70mai_d06_5566"), true);
        camera.settings.put("ApkTFStatus", "Optimizing");
        rowWith(settings, app().getString(R.string.dc_sd_status_title)).performClick();
        DeviceSDCardActivity card = next(DeviceSDCardActivity.class);
        RecyclerView rows = recycler(card.getWindow().getDecorView());
        rowWith(rows, card.getString(R.string.dc_sd_status)).performClick();
        DeviceSDStatusActivity status = next(DeviceSDStatusActivity.class);
        until("checking", () -> card.getString(R.string.dc_sd_status_optimizing).equals(status.getTitle().toString()));
        camera.settings.put("ApkTFStatus", "Normal");
        until("normal", () -> card.getString(R.string.dc_sd_status_normal).equals(status.getTitle().toString()));
        rows(recycler(status.getWindow().getDecorView()));
        assertTrue(texts(status.getWindow().getDecorView()).contains("29.8GB"));
        Thread.sleep(ClickThrottle.THROTTLE_INTERVAL_MS + 10);
        rowWith(rows, card.getString(R.string.dc_sd_format)).performClick();
        press(card.getString(R.string.dc_format));
        until("formatted", () -> card.getString(R.string.dc_sd_format_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(camera.files.list("Normal").isEmpty() && camera.files.list("Picture").isEmpty());
    }

    // D22: a family A card that needs a format says so on the live view; formatted from there, it
    // is ready a while later
    @Test
    public void sdTipFormatsATextFamilyCard() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        camera.settings.put("ApkTFStatus", "TooManyOtherFiles");
        MainActivity main = open(8, 8001, "70mai_d01_5566");
        press(main.getString(R.string.dc_format));
        // the card answers BUSY to the first lookup after the format, then READY
        until("ready", () -> camera.formatPolls < 0 && DashCamLiveTest.dialogShows(main.getString(R.string.dc_sd_status_normal)));
        assertTrue(camera.files.list("Normal").isEmpty());
    }

    // D22: a family B card that needs a format says so on the live view, and is formatted from there
    @Test
    public void sdTipFormatsAHisiFamilyCard() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.HISI);
        camera.sdState = "SDNEEDFORMAT";
        MainActivity main = open(26, 26001, "70mai_d05_5566");
        press(main.getString(R.string.dc_format));
        until("formatted", () -> DashCamLiveTest.dialogShows(main.getString(R.string.dc_sd_status_normal)));
        assertEquals("SDOK", camera.sdState);
        assertTrue(camera.files.list("Normal").isEmpty());
    }

    // D25, D19: the about page shows a family A camera's version, its date and its channel; the
    // camera's Wi-Fi password is shown on its row
    @Test
    public void aboutTheCameraAndItsWifiPassword() throws Exception {
        camera = DashCamServer.start(DashCamServer.Family.TEXT);
        RecyclerView settings = settings(open(8, 8001, "70mai_d01_5566"), true);
        rowWith(settings, app().getString(R.string.dc_wifi_passport_title)).performClick();
        until("password", () -> DashCamLiveTest.dialogShows("12345678"));
        rowWith(settings, app().getString(R.string.dc_about_title)).performClick();
        List<String> shown = texts(next(AboutActivity.class).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(app().getString(R.string.version, "1.0.0"),
                app().getString(R.string.dc_device_version_date, "2019.01.01"), app().getString(R.string.dc_channel, "8001001"))));
    }
}
