package com.mibetro.midrive.app.ui.activity;

import static com.mibetro.midrive.app.ui.activity.Session.app;
import static com.mibetro.midrive.app.ui.activity.Session.await;
import static com.mibetro.midrive.app.ui.activity.Session.row;
import static com.mibetro.midrive.app.ui.activity.Session.signIn;
import static com.mibetro.midrive.app.ui.activity.Session.started;
import static com.mibetro.midrive.app.ui.activity.Session.string;
import static com.mibetro.midrive.app.ui.activity.Session.toastDialogText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.TestMiDrive;
import com.mibetro.midrive.app.account.AllUserInfoRequest;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.model.AllUserInfo;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import standin.cloud.AccountRoutes;
import standin.cloud.CloudServer;

/**
 * A19 (edit the profile: fields and the avatar's three upload ways) and A20 (change the
 * password), from the profile screen the drawer header opens once the user is cached.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Kept here instead of in a shared session; each signIn call gets it passed.
     */
    static CloudServer cloud;
    /**
     * Written as the crop app's output file; the uploaded avatar's URL must serve these same bytes
     * back.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 1, 2, 3};

    /** A build whose feature list leaves out cdn-qiniu: avatars go up through an s3 presigned URL. */
    public static class S3Build extends TestMiDrive {
        @Override
        public boolean shouldHandleEvent(String event) {
            // Refuses "cdn-qiniu" and asks the parent build about every other event.
            return !"cdn-qiniu".equals(event) && super.shouldHandleEvent(event);
        }
    }

    /** A build without cdn-qiniu and cdn-s3: avatars go up through the default (fds) URL. */
    public static class FdsBuild extends S3Build {
        @Override
        public boolean shouldHandleEvent(String event) {
            // Adds "cdn-s3" to the events turned off. The S3Build parent still refuses
            // "cdn-qiniu", so both are off.
            return !"cdn-s3".equals(event) && super.shouldHandleEvent(event);
        }
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    // A19: each edit sends only its field; the nickname is capped at 20 characters
    @Test
    public void editNicknameAndGender() throws Exception {
        JSONObject account = signIn(cloud, "13600000001");
        // Set only on the server, to show that the later nickname and gender edits leave fields
        // they don't send untouched.
        account.put("realName", "Ann Lee");
        UserInfoEditActivity profile = openProfile();
        RecyclerView list = profile.findViewById(R.id.list);

        row(list, 1).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.edit)).setText("A very long nickname, too long");
        nick.findViewById(R.id.btn_right).performClick();
        await(() -> account.get("nickName") != null);
        assertEquals("A very long nickname", account.getString("nickName")); // the first 20 characters
        // The list row shows the saved name once the save is done.
        await(() -> "A very long nickname".equals(detail(list, 1)));

        // Row 4 opens a gender dialog. Its item 1 is shown as female and saved as gender 2.
        row(list, 4).performClick();
        row(ShadowDialog.getLatestDialog().findViewById(R.id.list), 1).performClick();
        await(() -> string(R.string.female).equals(detail(list, 4)));
        assertEquals(2, account.getIntValue("gender"));
        assertEquals("A very long nickname", account.getString("nickName"));
        assertEquals("Ann Lee", account.getString("realName"));
        // The local cache has the new gender too, not just the server.
        assertEquals((short) 2, (short) AccountCache.getInstance(app()).getAccountUserInfo().getGender());
    }

    // A19: the avatar from the gallery, cropped, uploaded with the resource upload (cdn-qiniu)
    @Test
    public void avatarFromTheGalleryIsUploaded() throws Exception {
        // Under the default test build, the cdn-qiniu path is taken.
        changeAvatar(signIn(cloud, "13600000002"));
    }

    // A19: the s3 way: presigned URL, PUT, uploaded report
    @Test
    @Config(application = S3Build.class)
    public void avatarGoesThroughAnS3PresignedUrl() throws Exception {
        changeAvatar(signIn(cloud, "13600000003"));
    }

    // A19: the default (fds) way
    @Test
    @Config(application = FdsBuild.class)
    public void avatarGoesThroughTheDefaultPresignedUrl() throws Exception {
        changeAvatar(signIn(cloud, "13600000004"));
    }

    // A20: the password row sends a code to the phone and changes the password, then asks for a login
    @Test
    public void changePasswordFromTheProfile() throws Exception {
        JSONObject account = signIn(cloud, "13600000005");
        UserInfoEditActivity profile = openProfile();
        RecyclerView list = profile.findViewById(R.id.list);
        // Row 9 is the password row, and its detail column reads "modify" instead of a value.
        assertEquals(string(R.string.modify), detail(list, 9));
        row(list, 9).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        // The profile passes the signed-in phone number on to the reset screen.
        assertEquals("13600000005", open.getStringExtra(PasswordResetActivity.KEY_MOBILE));
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, open).setup().get();
        assertEquals(string(R.string.account_reset_password), reset.getTitle().toString());

        tap(reset, R.id.verification_button);
        // The server keeps each sent code under "reset:" and the phone number; the test reads it
        // from there as the user would from a text.
        await(() -> cloud.verifyCodes.containsKey("reset:13600000005"));
        ((EditText) reset.findViewById(R.id.verification_code)).setText(cloud.verifyCodes.get("reset:13600000005"));
        ((EditText) reset.findViewById(R.id.password)).setText("newpass1");
        ((EditText) reset.findViewById(R.id.password_agin)).setText("newpass2");
        tap(reset, R.id.submit);
        // Mismatched passwords are refused on the device. The error is read as a toast-style
        // dialog's text, with no request sent.
        assertEquals(string(R.string.account_password_not_equals), toastDialogText());

        ((EditText) reset.findViewById(R.id.password_agin)).setText("newpass1");
        tap(reset, R.id.submit);
        // A successful change sends the user back to the login screen.
        started(LoginActivity.class);
        // The server stores the password in the form that AccountRoutes.passWord gives, so the
        // test compares against the same form.
        assertEquals(AccountRoutes.passWord("newpass1"), account.getString("passWord"));
    }

    /** Caches the user as the drawer does (getAllUserInfo), then opens the profile. */
    private static UserInfoEditActivity openProfile() throws Exception {
        // A one-element array, so the callback can hand the fetched info back to this thread.
        AllUserInfo[] cached = new AllUserInfo[1];
        new AllUserInfoRequest(app(), new ResultCallback<AllUserInfo>() {
            @Override
            public void onSuccess(AllUserInfo info) {
                cached[0] = info;
            }

            @Override
            public void onError(int code, String msg) {
                // A failed fetch throws, instead of leaving the wait below to time out.
                throw new AssertionError(msg);
            }
        }).requestAllUserInfo();
        await(() -> cached[0] != null);
        // Built only after the info has arrived, so the profile reads a filled cache.
        return Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
    }

    /** Avatar row, gallery, a picked image, the crop app's output: the upload must set the account's avatar. */
    private static void changeAvatar(JSONObject account) throws Exception {
        // Granted first, so the avatar flow does not stop at a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserInfoEditActivity profile = openProfile();
        row(profile.findViewById(R.id.list), 0).performClick();
        // Runs the main looper until the avatar dialog has been posted and shown.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the avatar dialog is the gallery choice, which starts a pick for a result.
        row(ShadowDialog.getLatestDialog().findViewById(R.id.list), 1).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Acts as the gallery, returning a picked image's content URI.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The app then asks for a crop and names the output file in the "output" extra.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra("output");
        // Writes to that file what a crop app would leave there before reporting success.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(PNG);
        }
        // The crop result carries no data; the app reads the output file it named itself.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        await(() -> string(R.string.change_success).equals(ShadowToast.getTextOfLatestToast()));
        String url = account.getString("faceImageUrl");
        assertNotNull(url);
        assertEquals(url, AccountCache.getInstance(app()).getAccountUserInfo().getFaceImageUrl());
        // Fetches the saved avatar URL, which must serve exactly the bytes written as the crop
        // output.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
    }

    /**
     * Reads the value column of a profile list row.
     */
    private static String detail(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.detail)).getText().toString();
    }

    private static void tap(Activity a, int id) throws InterruptedException {
        // Waits 10 ms longer than ClickThrottle.THROTTLE_INTERVAL_MS before each click, so quick
        // taps in a row are spaced past that interval.
        Thread.sleep(ClickThrottle.THROTTLE_INTERVAL_MS + 10);
        a.findViewById(id).performClick();
    }
}
