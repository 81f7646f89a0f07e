package com.mibetro.dashcam;

import static com.mibetro.dashcam.DashCamDevicesTest.app;
import static com.mibetro.dashcam.DashCamDevicesTest.item;
import static com.mibetro.dashcam.DashCamDevicesTest.recycler;
import static com.mibetro.dashcam.DashCamDevicesTest.rowWith;
import static com.mibetro.dashcam.DashCamLiveTest.ID;
import static com.mibetro.dashcam.DashCamLiveTest.dialogShows;
import static com.mibetro.dashcam.DashCamLiveTest.next;
import static com.mibetro.dashcam.DashCamLiveTest.press;
import static com.mibetro.dashcam.DashCamLiveTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.dashcam.ui.activity.DeviceUpgradeActivity;
import com.mibetro.dashcam.ui.activity.FWUpgradeActivity;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.midrive.app.ui.activity.DeviceDetailActivity;
import com.mibetro.midrive.base.ui.helpers.CloudDownloader;
import com.mibetro.midrive.base.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.cloud.DeviceRoutes;
import standin.dashcam.DashCamServer;

/**
 * Dash-cam firmware: D23 (found and downloaded from the device's detail page) and D24 (pushed
 * from the live view in each of the four ways the cameras take it).
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamFirmwareTest extends DashCamTest {
    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** Downloads the firmware offered for the paired camera on its upgrade page. */
    static DeviceUpgradeActivity download(DeviceUpgradeActivity upgrade) throws InterruptedException {
        until("offered", () -> upgrade.findViewById(R.id.download).isShown());
        upgrade.findViewById(R.id.download).performClick();
        until("downloaded", () -> upgrade.findViewById(R.id.download_success).isShown());
        return upgrade;
    }

    // D23: the firmware row of a camera's detail page finds newer firmware and downloads it
    @Test
    public void firmwareIsDownloadedFromTheDetailPage() throws Exception {
        JSONObject account = DashCamLiveTest.pair(8, 8001, "70mai_d01_5566");
        DeviceRoutes.devices(account).add(item(ID, 8, 8001, System.currentTimeMillis(), "Old cam"));
        byte[] firmware = bytes(300_000);
        cloud.devices.publishFirmware(8, 8001, "1.0.5", "mai-1.0.5.bin", firmware);
        rowWith(DashCamDeviceJobsTest.devicesList(1), "Old cam").findViewById(com.mibetro.midrive.app.R.id.content).performClick();
        DeviceDetailActivity detail = DashCamDeviceJobsTest.next(DeviceDetailActivity.class);
        rowWith(recycler(detail.getWindow().getDecorView()), app().getString(R.string.dc_device_detail_fw_version)).performClick();
        DeviceUpgradeActivity upgrade = download(next(DeviceUpgradeActivity.class));
        assertEquals(app().getString(R.string.version_new, "1.0.5"),
                ((TextView) upgrade.findViewById(R.id.last_version)).getText().toString());
        File file = new CloudDownloader(upgrade, "ota/dashcam", 1)
                .getLocalFile(cloud.devices.firmware.get("8-8001").getString("fileUrl"));
        assertArrayEquals(firmware, Files.readAllBytes(file.toPath()));
    }

    /**
     * Publishes the file for the camera kind, downloads it for the paired camera, opens the live
     * view, takes its update button or tip (past the lock tip when asked) and pushes the firmware.
     */
    FWUpgradeActivity push(DashCamServer.Family family, int type, int module, String ssid, String name, byte[] file, boolean lockTip)
            throws Exception {
        camera = DashCamServer.start(family);
        DashCamLiveTest.pair(type, module, ssid);
        cloud.devices.publishFirmware(type, module, "1.0.5", name, file);
        download(Robolectric.buildActivity(DeviceUpgradeActivity.class,
                new Intent(app(), DeviceUpgradeActivity.class).putExtra("bssid", ID)).setup().get());
        MainActivity main = DashCamLiveTest.connect();
        if (lockTip) press(main.getString(R.string.know));
        View button = main.findViewById(R.id.ota);
        if (button != null) {
            until("update offered", button::isEnabled);
            button.performClick();
        } else {
            press(main.getString(R.string.dc_home_goto_push));
        }
        FWUpgradeActivity upgrade = next(FWUpgradeActivity.class);
        assertEquals(CommonUtils.formatFileSize(file.length, "B", 1),
                ((TextView) upgrade.findViewById(R.id.last_version_size)).getText().toString());
        upgrade.findViewById(R.id.push).performClick();
        press(app().getString(R.string.confirm));
        return upgrade;
    }

    // D24: a MAI camera takes the firmware of the zip in 100 KB pieces, then restarts to install it
    @Test
    public void pushInPieces() throws Exception {
        byte[] firmware = bytes(250_000);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write(bytes(300_000));
            out.putNextEntry(new ZipEntry("SD_CarDV.bin"));
            out.write(firmware);
        }
        FWUpgradeActivity upgrade = push(DashCamServer.Family.TEXT, 8, 8001, "70mai_d01_5566", "mai-1.0.5.zip", zip.toByteArray(), true);
        press(app().getString(R.string.dc_70mai_upgrade));
        press(app().getString(R.string.confirm));
        until("restarted", upgrade::isFinishing);
        assertEquals("Reboot", camera.settings.get("Camera.System"));
        assertEquals("SD_CarDV.bin", camera.firmware.name);
        assertArrayEquals(firmware, camera.firmware.file);
    }

    // D24: a MAI 1S camera is told the md5 first, checks the pieces against it, then installs them
    @Test
    public void pushWithTheMd5First() throws Exception {
        byte[] firmware = bytes(250_000);
        FWUpgradeActivity upgrade = push(DashCamServer.Family.TEXT, 27, 27001, "70mai_d06_5566", "mai1s-1.0.5.lzma", firmware, true);
        press(app().getString(R.string.dc_70mai_upgrade));
        press(app().getString(R.string.confirm));
        until("restarted", upgrade::isFinishing);
        assertEquals("Start", camera.settings.get("FWUpgrade"));
        assertEquals("FW_DR0008.lzma", camera.firmware.name);
        assertArrayEquals(firmware, camera.firmware.file);
    }

    // D24: a Hisi camera takes 1 MiB pieces
    @Test
    public void hisiPushInPieces() throws Exception {
        byte[] firmware = bytes(1_500_000);
        push(DashCamServer.Family.HISI, 16, 16001, "70mai_d02_5566", "hisi-1.0.5.zip", firmware, false);
        until("sent", () -> dialogShows(app().getString(R.string.dc_device_hisi_ota_push_success_info)));
        assertEquals("FW_DR0005.zip", camera.firmware.name);
        assertArrayEquals(firmware, camera.firmware.file);
    }

    // D24: a Hisi H2 camera takes the file in ranges from the offset it keeps
    @Test
    public void hisiPushInRanges() throws Exception {
        byte[] firmware = bytes(1_500_000);
        push(DashCamServer.Family.HISI, 26, 26001, "70mai_d05_5566", "hisi2-1.0.5.zip", firmware, true);
        until("sent", () -> dialogShows(app().getString(R.string.dc_device_hisi_ota_push_success_info)));
        assertEquals("FW_DR0007.zip", camera.firmware.name);
        assertArrayEquals(firmware, camera.firmware.file);
    }
}
