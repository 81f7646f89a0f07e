/*
 * Robolectric tests drive the app's update check at login and its upgrade screen against a
 * CloudServer on port 18080, which starts once before all tests and stops after them. The class
 * setup publishes app version 1.0.3 with two lines of notes and the APK bytes, and each test
 * relies on that publication. The login test waits first for the stored app check and then for the
 * plug-in firmware check before it opens settings. The upgrade test downloads the package,
 * compares it byte for byte and inspects the installer intent. Each test signs in with its own
 * phone number, so the accounts do not collide on the shared server.
 */
package com.mibetro.midrive.app.ui.activity;

import static com.mibetro.midrive.app.ui.activity.Session.account;
import static com.mibetro.midrive.app.ui.activity.Session.app;
import static com.mibetro.midrive.app.ui.activity.Session.await;
import static com.mibetro.midrive.app.ui.activity.Session.row;
import static com.mibetro.midrive.app.ui.activity.Session.signIn;
import static com.mibetro.midrive.app.ui.activity.Session.started;
import static com.mibetro.midrive.app.ui.activity.Session.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.PreferenceUtils;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import standin.cloud.CloudServer;

/**
 * A10 (the update check at login: the app, then each plug-in's devices) and A17 (the app
 * upgrade screen: download, install, the forced-update gate).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Shared by every test in the class. It is assigned in startCloud and stopped in stopCloud, so
     * a test must not stop it itself.
     */
    static CloudServer cloud;
    /**
     * The published package body. The download test compares the cached file against these exact
     * bytes.
     */
    static final byte[] APK = "a newer app package".getBytes();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
        // The upgrade test asserts both the version text 1.0.3 and the size of the notes list that
        // this publication produces.
        cloud.settings.publishApp("1.0.3", "Faster maps\nFewer crashes", APK);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    // A10: a login checks for a newer app; the next screen offers it, settings marks the version row
    @Test
    public void loginFindsTheNewerAppAndTheNextScreenOffersIt() throws Exception {
        // Creates the account without signing in, so the login form below performs the sign-in
        // itself.
        account(cloud, "13700000001");
        String camera = "aa:bb:cc:00:11:22"; // a dash cam of the MAIDashCam plug-in, known to the phone
        // The camera record has to exist before login, because the plug-in check that runs after
        // login looks at the phone's devices. Only the address is read back, at 93.
        DeviceDatabase.getInstance(app()).saveDevice(new DBDevice(null, 8, camera, null, null, null, 8001001L, 8001,
                null, null, null, null, System.currentTimeMillis(), null, null, null));
        // The cloud reports firmware 1.0.5 under a key built from the same two numbers the saved
        // device carries. The second await passes only once this makes the device's OTA row flag a
        // new version.
        cloud.devices.firmware.put("8-8001", new JSONObject(Collections.singletonMap("version", "1.0.5")));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText("13700000001");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        // The login must reach MainActivity before either update check is awaited.
        login.findViewById(R.id.login_button).performClick();
        started(MainActivity.class);
        // The app check keeps its result as a string preference under saved.ota.info. The default
        // "" keeps contains from failing before anything is saved.
        await(() -> ((String) PreferenceUtils.get(app(), "saved.ota.info", "")).contains("1.0.3"));
        await(() -> { // then each plug-in checks its devices, 500 ms after the last
            // Each poll advances the paused main looper by 200 ms, so the 500 ms gap between
            // plug-in checks passes after a few polls. Without idleFor, the delayed posts would
            // never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            DBDeviceOtaInfo firmware = DeviceDatabase.getInstance(app()).getDeviceOtaInfo(camera);
            return firmware != null && firmware.getNewVersion();
        });

        // After both checks, the offer is expected to be the latest dialog once the settings
        // screen is up.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.app_soft_update_title), ((TextView) offer.findViewById(R.id.title)).getText().toString());
        // The version row's notify marker is visible only because a newer app is known.
        View version = row(settings.findViewById(R.id.recyclerView), SettingsActivity.TYPE_VERSION);
        assertEquals(View.VISIBLE, version.findViewById(R.id.notify).getVisibility());
        // btn_right accepts the offer, and that must start the upgrade screen.
        offer.findViewById(R.id.btn_right).performClick();
        started(UpgradeActivity.class);
    }

    // A17: from the settings version row, the package is downloaded, checked and handed to the installer
    @Test
    public void upgradeDownloadsThePackageAndInstallsIt() throws Exception {
        // Unlike account, signIn leaves the user logged in, so settings opens directly.
        signIn(cloud, "13700000002");
        // The permission is granted before the screen opens, so the download does not wait on a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connectivity check the screen makes sees a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        row(settings.findViewById(R.id.recyclerView), SettingsActivity.TYPE_VERSION).performClick();
        // Built from the intent that the version row started, so it carries whatever extras the
        // row set.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, started(UpgradeActivity.class)).setup().get();
        TextView button = upgrade.findViewById(R.id.btn);
        // The button stays hidden until the version query answers. Each poll runs 100 ms of
        // main-looper time so that reply can be handled.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return button.getVisibility() == View.VISIBLE;
        });
        assertEquals(string(R.string.version_new, "1.0.3"), ((TextView) upgrade.findViewById(R.id.version)).getText().toString());
        RecyclerView notes = upgrade.findViewById(R.id.remark);
        // The notes list for the two published lines must hold three items.
        assertEquals(3, notes.getAdapter().getItemCount());
        assertEquals(string(R.string.downloada_now), button.getText().toString());

        button.performClick();
        // The text turns to install_now only after the download finishes. The success toast is
        // checked after that.
        await(() -> string(R.string.install_now).equals(button.getText().toString()));
        assertEquals(string(R.string.download_success), ShadowToast.getTextOfLatestToast());
        button.performClick();
        // The second tap hands the file to the system installer. The content URI from the app's
        // FileProvider, together with the read grant, is what lets the installer open a file in
        // the app's storage.
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.mibetro.mijia.app.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("midrive-1.0.3.apk", install.getData().getLastPathSegment());
        // The file lands in the disk cache's download folder at ota/app/midrive-<version>.apk. For
        // 1.0.3 that is midrive-1.0.3.apk, which matches the URI's last segment at 136.
        File apk = new File(CommonUtils.getDiskCacheDir(app(), AppConfig.downloadDir), "ota/app/midrive-1.0.3.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    // A17: a forced update cannot be skipped: back ends the app
    @Test
    public void backFromAForcedUpdateEndsTheApp() throws Exception {
        signIn(cloud, "13700000003");
        // forceUpdate is set straight in the intent, so no server check is involved.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class,
                new Intent(app(), UpgradeActivity.class).putExtra("forceUpdate", true)).setup().get();
        upgrade.onBackPressed();
        // ShadowProcess records the kill instead of ending the test JVM, so the assertion can read
        // it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
