/*
 * Exercises the settings screen's rows and the screens they open under Robolectric, against one
 * CloudServer on port 18080 shared by the whole class. Each test signs in a fresh account through
 * Session, builds SettingsActivity and taps a row found by rowOf(). It then builds each activity
 * the app starts from that activity's intent, since Robolectric does not launch them. Results are
 * checked on the views and on the account JSON the server holds. The app's requests change that
 * JSON, and the tests also edit it to steer what the server answers. openFeedback() and
 * chooseTheApp() walk the feedback form and its device picker, and fetch() reads the links the
 * server hands out.
 */
package com.mibetro.midrive.app.ui.activity;

import static com.mibetro.midrive.app.ui.activity.Session.app;
import static com.mibetro.midrive.app.ui.activity.Session.await;
import static com.mibetro.midrive.app.ui.activity.Session.row;
import static com.mibetro.midrive.app.ui.activity.Session.signIn;
import static com.mibetro.midrive.app.ui.activity.Session.started;
import static com.mibetro.midrive.app.ui.activity.Session.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.PreferenceUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import standin.cloud.CloudServer;

/**
 * The settings screen's rows: A12 (clear data), A16 (about), A18 (feedback), A15 (user data
 * rights), A11 (agreement), each started from SettingsActivity as the drawer opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Shared across tests, and cloud.settings persists between them, so the exportDelayMs set in
     * one test stays set for every test that runs after it.
     */
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Uses the same port as PushTest; each class stops its server after its tests, so the two
        // never hold the port at once.
        cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    // A12, the app's side (what the plug-ins forget: DashCamDeviceJobsTest, SmartMirrorTest)
    @Test
    public void clearDataKeepsTheLoginAndDropsCachedData() throws Exception {
        signIn(cloud, "13900000001");
        String token = UserTokenStore.getInstance(app()).getUserToken().getToken();
        // Seeds a saved OTA record saying a newer version exists, so the version row shows its
        // notify badge before the clear.
        PreferenceUtils.put(app(), "saved.ota.info", "{\"newVersion\":true,\"version\":\"9.9.9\"}");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, rowOf(settings, SettingsActivity.TYPE_VERSION).findViewById(R.id.notify).getVisibility());

        rowOf(settings, SettingsActivity.TYPE_CLEAR_DATA).performClick();
        // Clearing asks for confirmation, and btn_right of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // Success shows in a ToastDialog, not a Toast, so it is read through toastDialogText().
        await(() -> string(R.string.setting_clear_cache_success).equals(Session.toastDialogText()));
        // The OTA record is gone, so the default "" comes back, while the login token is
        // untouched.
        assertEquals("", PreferenceUtils.get(app(), "saved.ota.info", ""));
        assertEquals(token, UserTokenStore.getInstance(app()).getUserToken().getToken());
    }

    // A16
    @Test
    public void aboutShowsTheVersionAndFiveQuickTapsTheChannel() throws Exception {
        signIn(cloud, "13900000002");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        rowOf(settings, SettingsActivity.TYPE_ABOUT).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(AboutActivity.class)).setup().get();
        TextView version = about.findViewById(R.id.version_name);
        // The label is "V" followed by the app's version name.
        assertEquals("V1.0.2", version.getText().toString());

        // Idling ten seconds first keeps earlier taps out of the quick-tap count; the taps below
        // all happen at the same fake time, so they count as quick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View hidden = about.findViewById(R.id.title_bar_next);
        // Four taps leave the text as it is; the fifth appends the channel on a new line.
        for (int i = 0; i < 4; i++) hidden.performClick();
        assertEquals("V1.0.2", version.getText().toString());
        hidden.performClick();
        assertEquals("V1.0.2\n4001002", version.getText().toString());
    }

    // A18
    @Test
    public void feedbackAboutTheAppIsSent() throws Exception {
        JSONObject account = signIn(cloud, "13900000003");
        FeedBackActivity feedback = openFeedback();
        // The submit button stays disabled with both fields filled until a device is chosen.
        View submit = feedback.findViewById(R.id.btn_commit);
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("The map freezes");
        ((EditText) feedback.findViewById(R.id.feedback_contact)).setText("me@example.com");
        // Compares the counter label with the resource formatted for 485, the count the form shows
        // once these fields are filled.
        assertEquals(string(R.string.setting_feedback_contact_label, 485),
                ((TextView) feedback.findViewById(R.id.max_size)).getText().toString());
        assertFalse(submit.isEnabled());

        // chooseTheApp() picks row 0, the app itself, which enables submit and names the app in
        // device_name.
        chooseTheApp(feedback);
        assertEquals(string(R.string.app_name), ((TextView) feedback.findViewById(R.id.device_name)).getText().toString());
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The form finishes once the feedback has been sent.
        await(feedback::isFinishing);
        assertEquals(string(R.string.setting_feedback_success), ShadowToast.getTextOfLatestToast());
        // The server appended the feedback to the account's feedbacks array, and this is its first
        // entry.
        JSONObject sent = account.getJSONArray("feedbacks").getJSONObject(0);
        assertEquals("The map freezes", sent.getString("content"));
        assertEquals("me@example.com", sent.getString("contact"));
        // The app sends its version name without the leading V, and appType 2.
        assertEquals("1.0.2", sent.getString("appVersion"));
        assertEquals(2, sent.getIntValue("appType"));
    }

    // A18 checks: blank content or contact is refused before sending; five quick taps on the
    // blank title button upload the log files.
    @Test
    public void feedbackChecksAndLogUpload() throws Exception {
        JSONObject account = signIn(cloud, "13900000004");
        FeedBackActivity feedback = openFeedback();
        chooseTheApp(feedback);
        View submit = feedback.findViewById(R.id.btn_commit);
        EditText content = feedback.findViewById(R.id.feedback_content);
        EditText contact = feedback.findViewById(R.id.feedback_contact);
        // Content made only of spaces counts as blank.
        content.setText("   ");
        contact.setText("me@example.com");
        submit.performClick();
        assertEquals(string(R.string.setting_feedback_content_empty), ShadowToast.getTextOfLatestToast());
        content.setText("Crash");
        contact.setText("");
        submit.performClick();
        assertEquals(string(R.string.setting_feedback_contact_empty), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the server, so the account has no feedbacks key at all.
        assertNull(account.get("feedbacks"));

        // Writes one log file into the disk cache directory under LOG_DIR, where the upload reads
        // from.
        File logs = CommonUtils.getDiskCacheDir(app(), ApiPaths.LOG_DIR);
        logs.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(logs, "2024-05-01.midrive.log"))) {
            out.write("started\n".getBytes());
        }
        // Idling first keeps the earlier submit taps apart from the five quick taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int i = 0; i < 5; i++) feedback.findViewById(R.id.title_bar_next).performClick();
        await(() -> string(R.string.setting_upload_logfile_success).equals(ShadowToast.getTextOfLatestToast()));
        // The upload is recorded under the account's logs with the tag android-log, and its url
        // serves the file's exact bytes.
        JSONObject log = account.getJSONArray("logs").getJSONObject(0);
        assertEquals("android-log", log.getString("tag"));
        assertEquals("started\n", fetch(log.getString("url")));
    }

    // A18: a pull on the feedback device list after the account's devices are gone leaves only
    // the app row
    @Test
    public void feedbackDeviceListPulledEmptyShowsOnlyTheApp() throws Exception {
        JSONObject account = signIn(cloud, "13900000009");
        // The two devices plus the app row make three list items.
        account.put("devices", new JSONArray(List.of(HomeTest.device(1), HomeTest.device(2))));
        FeedBackActivity feedback = openFeedback();
        feedback.findViewById(R.id.device).performClick();
        // The picker is opened for a result, so its intent comes from
        // getNextStartedActivityForResult.
        FeedBackDevicesActivity devices = Robolectric.buildActivity(FeedBackDevicesActivity.class,
                shadowOf(feedback).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = Session.find(devices.getWindow().getDecorView(), RecyclerView.class);
        await(() -> list.getAdapter().getItemCount() == 3);
        // Laying out row 2 makes all three rows child views before the pull.
        row(list, 2);
        // With devices removed, the next pull gets none back.
        account.remove("devices");
        HomeTest.pull(devices.findViewById(R.id.rotate_header_frame));
        await(() -> list.getAdapter().getItemCount() == 1);
        // After the count drops to one, a second of idle time lets pending removal and layout
        // settle before the child views are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, list.getChildCount());
    }

    // A15
    @Test
    public void exportTheDataThenCloseTheAccount() throws Exception {
        JSONObject account = signIn(cloud, "13900000005");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        rowOf(settings, SettingsActivity.TYPE_USER_RIGHT_CENTER).performClick();
        UserRightCenterActivity rights = Robolectric.buildActivity(UserRightCenterActivity.class,
                started(UserRightCenterActivity.class)).setup().get();
        View request = rights.findViewById(R.id.download);
        TextView detail = rights.findViewById(R.id.data_detail);
        // the screen's first query is answered (its loading dialog gone): no export yet
        await(() -> !rights.isLoading());
        // With no export yet, the request button is enabled and current_data is hidden.
        assertTrue(request.isEnabled());
        assertEquals(View.GONE, rights.findViewById(R.id.current_data).getVisibility());

        // The delay keeps the request in the creating state, and the value stays on the shared
        // server for the tests that follow.
        cloud.settings.exportDelayMs = 60_000;
        request.performClick();
        await(() -> !rights.isLoading());
        assertEquals(string(R.string.user_right_center_creating), detail.getText().toString());
        assertFalse(request.isEnabled());
        // A readyAt of 0 lies in the past, so the next refresh sees the export as ready.
        account.getJSONObject("dataExport").put("readyAt", 0L); // the export is made
        rights.findViewById(R.id.refresh).performClick();
        // Refresh until the detail text turns into the download link.
        await(() -> detail.getText().toString().startsWith("http"));
        String link = detail.getText().toString();
        JSONObject data = JSONObject.parseObject(fetch(link));
        assertEquals("13900000005", data.getString("mobile"));
        // The export includes the mobile number but not the stored passWord.
        assertNull(data.get("passWord"));

        // A long click on the link copies it to the clipboard.
        detail.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        rights.findViewById(R.id.refresh).performClick();
        // A second refresh replaces the link, after which the old one answers other than 200, so
        // fetch() returns null.
        await(() -> !link.equals(detail.getText().toString()));
        assertNull(fetch(link));

        rights.findViewById(R.id.delete).performClick();
        // Account deletion also confirms through btn_right, then returns to LoginActivity with
        // deleteTime set on the server and the local token cleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        started(LoginActivity.class);
        assertNotNull(account.get("deleteTime"));
        assertNull(UserTokenStore.getInstance(app()).getUserToken());
    }

    // A11: the gate after login, then the read-only page from settings
    @Test
    public void newAgreementMustBeAcceptedOnce() throws Exception {
        JSONObject account = signIn(cloud, "13900000006");
        // Version 0 on the server account makes checkAgreementVersion() start the gate.
        account.put("agreementVersion", 0);
        AppConfigLoader.getInstance(app()).checkAgreementVersion();
        Intent gate = started(AgreementActivity.class);
        // The default true makes a missing extra fail the check.
        assertFalse(gate.getBooleanExtra(AgreementActivity.EXTRA_AGREE, true));
        AgreementActivity page = Robolectric.buildActivity(AgreementActivity.class, gate).setup().get();
        // The page loads the agreement from the server's h5 path with a locale query.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl()
                .startsWith("http://127.0.0.1:18080/h5/agreement.html?locale="));
        // Back is ignored on the gate, which must be answered.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.findViewById(R.id.agree).performClick();
        await(page::isFinishing);
        // Agreeing finishes the page and raises the server's version to 1.
        assertEquals(1, account.getIntValue("agreementVersion"));

        AppConfigLoader.getInstance(app()).checkAgreementVersion();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        rowOf(settings, SettingsActivity.TYPE_AGREEMENT).performClick();
        AgreementActivity readOnly = Robolectric.buildActivity(AgreementActivity.class, started(AgreementActivity.class)).setup().get();
        // Opened from settings, the page hides its buttons, and back finishes it.
        assertEquals(View.GONE, readOnly.findViewById(R.id.btn_container).getVisibility());
        readOnly.onBackPressed();
        assertTrue(readOnly.isFinishing());
    }

    // A11: denying ends the session
    @Test
    public void denyingTheAgreementSignsOut() throws Exception {
        // signIn() returns the account, so the agreement version is reset in the same statement.
        signIn(cloud, "13900000007").put("agreementVersion", 0);
        AppConfigLoader.getInstance(app()).checkAgreementVersion();
        AgreementActivity page = Robolectric.buildActivity(AgreementActivity.class, started(AgreementActivity.class)).setup().get();
        page.findViewById(R.id.deny).performClick();
        // The token is already cleared when the deny click returns, before the page finishes.
        assertNull(UserTokenStore.getInstance(app()).getUserToken());
        await(page::isFinishing);
    }

    private static View rowOf(SettingsActivity settings, int type) {
        RecyclerView list = settings.findViewById(R.id.recyclerView);
        // Row positions follow this fixed order, so for example TYPE_FEEDBACK is index 2 and row()
        // lays out and returns the third row.
        int[] order = {SettingsActivity.TYPE_CLEAR_DATA, SettingsActivity.TYPE_VERSION, SettingsActivity.TYPE_FEEDBACK,
                SettingsActivity.TYPE_AGREEMENT, SettingsActivity.TYPE_USER_RIGHT_CENTER, SettingsActivity.TYPE_ABOUT};
        for (int i = 0; i < order.length; i++) {
            if (order[i] == type) return row(list, i);
        }
        // A type missing from the order throws.
        throw new IllegalArgumentException();
    }

    private static FeedBackActivity openFeedback() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        rowOf(settings, SettingsActivity.TYPE_FEEDBACK).performClick();
        return Robolectric.buildActivity(FeedBackActivity.class, started(FeedBackActivity.class)).setup().get();
    }

    /** Opens the device list from the feedback form, taps the app row and hands the choice back. */
    private static void chooseTheApp(FeedBackActivity feedback) throws Exception {
        feedback.findViewById(R.id.device).performClick();
        Intent open = shadowOf(feedback).getNextStartedActivityForResult().intent;
        FeedBackDevicesActivity devices = Robolectric.buildActivity(FeedBackDevicesActivity.class, open).setup().get();
        RecyclerView list = Session.find(devices.getWindow().getDecorView(), RecyclerView.class);
        await(() -> list.getAdapter().getItemCount() > 0);
        row(list, 0).performClick();
        assertTrue(devices.isFinishing());
        // Robolectric does not deliver results, so the picker's result code and intent are handed
        // back to the form by hand.
        shadowOf(feedback).receiveResult(open, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        // Tapping the app row set RESULT_OK on the picker.
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
    }

    /** The body of a GET, or null when the server answers other than 200. */
    static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A non-200 answer returns null without reading the error stream.
        if (c.getResponseCode() != 200) return null;
        // readAllBytes needs Java 9 or later, and the bytes are decoded with the platform's
        // default charset.
        return new String(c.getInputStream().readAllBytes());
    }
}
