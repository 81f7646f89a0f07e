/*
 * Drives the login screens under Robolectric against one CloudServer on port 18080, shared by the
 * whole class, and checks where the app navigates and which server account its stored token maps
 * to. Each test seeds the server's maps and the token system properties the sign-in flows read,
 * then acts through type and tap and waits for asynchronous replies with waitFor, which polls a
 * condition. Started activities are not run for the test: waitForStart takes the started intent
 * and open builds the next screen from it. After each test the properties and the account and code
 * maps are cleared.
 */
package com.mibetro.midrive.app.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.ui.view.MessageDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.cloud.AccountRoutes;
import standin.cloud.CloudServer;

/**
 * A3 password login, A4 quick login with an SMS code, A5 Xiaomi sign-in (with phone binding),
 * A6 Facebook sign-in, all from the login screen against the cloud and sign-in stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Eleven-digit number used as the valid phone; the too-short inputs typed in the checks are
     * its first seven digits.
     */
    static final String PHONE = "13800000000";
    /**
     * Static so every test and helper reaches the same server; it is set in startCloud and is null
     * before that runs.
     */
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @After
    public void clearSignIns() {
        // System properties outlive a test, so they are cleared here; if they were left, the Mi
        // tap in xiaomiErrorsReachTheUser would get a token instead of failing authorization.
        System.clearProperty("standin.xiaomi.token");
        System.clearProperty("standin.facebook.token");
        // Clearing accounts also makes account() hand out ids from 500 again, and clearing codes
        // keeps waitForCode from returning a code an earlier test left behind.
        cloud.accounts.clear();
        cloud.verifyCodes.clear();
    }

    // A3
    @Test
    public void passwordLoginOpensHome() throws Exception {
        JSONObject acct = account("mobile", PHONE, 1);
        // acct is the very object stored in cloud.accounts, so setting the password here changes
        // the server's record.
        acct.put("passWord", AccountRoutes.passWord("secret1"));
        LoginActivity login = loginScreen();
        type(login, R.id.account, PHONE);
        type(login, R.id.password, "secret1");
        // tap only idles the main looper, so assertStarted has to wait for the network reply
        // before MainActivity is started.
        tap(login, R.id.login_button);
        assertStarted(MainActivity.class);
        assertSignedInAs(acct);
        // A successful login also closes the login screen.
        assertTrue(login.isFinishing());
    }

    // A3: the login button needs both fields; short password, bad account, a server error
    @Test
    public void passwordLoginChecksInputAndShowsServerError() throws Exception {
        account("email", "driver@example.com", 1).put("passWord", AccountRoutes.passWord("secret1"));
        LoginActivity login = loginScreen();
        type(login, R.id.account, "driver@example.com");
        // With only the account filled the button stays disabled; any password text enables it,
        // even five characters.
        assertFalse(login.findViewById(R.id.login_button).isEnabled());
        type(login, R.id.password, "12345");
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        // Five characters fails the local length rule, so the limit message is already there
        // without waiting.
        tap(login, R.id.login_button);
        assertEquals(login.getString(R.string.login_account_password_limit), ShadowToast.getTextOfLatestToast());
        type(login, R.id.account, "12345");
        type(login, R.id.password, "secret1");
        // "12345" fails the account format check, again shown at once.
        tap(login, R.id.login_button);
        assertEquals(login.getString(R.string.login_account_cant_match), ShadowToast.getTextOfLatestToast());
        type(login, R.id.account, "driver@example.com");
        type(login, R.id.password, "secret2");
        tap(login, R.id.login_button);
        // This input passes every local check, so the message comes from the server's reply and
        // the test has to poll for it.
        waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected login leaves no token stored.
        assertEquals(null, UserTokenStore.getInstance(login).getUserToken());
    }

    // A4
    @Test
    public void quickLoginWithSmsCodeOpensHome() throws Exception {
        JSONObject acct = account("mobile", PHONE, 1);
        LoginActivity login = loginScreen();
        tap(login, R.id.quick_login_phone);
        // The phone quick-login entry starts QuickLoginActivity; open builds it from that intent.
        QuickLoginActivity quick = open(QuickLoginActivity.class);
        type(quick, R.id.account, PHONE);
        tap(quick, R.id.verification_button);
        // The code is read from cloud.verifyCodes, where the server keeps what it would have sent
        // by SMS.
        String code = waitForCode(PHONE);
        // Once a code is sent, the button stays disabled while the countdown runs.
        assertFalse("resend waits for the countdown", quick.findViewById(R.id.verification_button).isEnabled());
        type(quick, R.id.verification_code, code);
        tap(quick, R.id.login_button);
        assertStarted(MainActivity.class);
        assertSignedInAs(acct);
        // The quick screen hands RESULT_OK back to the login screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(quick).getResultCode());
    }

    // A4: empty or short number, and a wrong code's server message
    @Test
    public void quickLoginChecksInputAndShowsServerError() throws Exception {
        // Built directly with an empty account field, so the first tap hits the empty-number
        // check.
        QuickLoginActivity quick = Robolectric.buildActivity(QuickLoginActivity.class).setup().get();
        tap(quick, R.id.verification_button);
        assertEquals(quick.getString(R.string.login_quick_account_empty), ShadowToast.getTextOfLatestToast());
        // Seven digits is too short and gets the not-match message.
        type(quick, R.id.account, "1380000");
        tap(quick, R.id.verification_button);
        assertEquals(quick.getString(R.string.login_quick_account_not_match), ShadowToast.getTextOfLatestToast());
        type(quick, R.id.account, PHONE);
        // "000000" was never issued because the codes were cleared, so the server's rejection text
        // is expected.
        type(quick, R.id.verification_code, "000000");
        tap(quick, R.id.login_button);
        waitFor(() -> "verify code wrong or expired".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, UserTokenStore.getInstance(quick).getUserToken());
    }

    // A5: a Xiaomi account without a phone binds one with an SMS code
    @Test
    public void xiaomiSignInBindsPhoneAndOpensHome() throws Exception {
        // xiaomiTokens maps the access token to account id 777, and the property makes the Mi flow
        // return "mi-token".
        cloud.xiaomiTokens.put("mi-token", 777L);
        System.setProperty("standin.xiaomi.token", "mi-token");
        LoginActivity login = loginScreen();
        tap(login, R.id.quick_login_xiaomi);
        // No account has xiaomiId 777 yet, so the app asks for a phone and passes the access token
        // along in the intent.
        Intent bindIntent = waitForStart(BindPhoneActivity.class);
        assertEquals("mi-token", bindIntent.getStringExtra("xiaomiAccessToken"));
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, bindIntent).setup().get();
        // bindWithCode reads the code stored under PHONE, so the dashed entry only succeeds if the
        // app sends it to the server as PHONE.
        bindWithCode(bind, "138-0000-0000");
        // After binding, the app opens GuideActivity rather than MainActivity.
        assertStarted(GuideActivity.class);
        UserToken token = UserTokenStore.getInstance(bind).getUserToken();
        // cloud.tokens maps each issued token to the account object it signs in.
        JSONObject acct = cloud.tokens.get(token.getToken());
        assertEquals(PHONE, acct.getString("mobile"));
        assertEquals(777L, (long) acct.getLong("xiaomiId"));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
    }

    // A5: the Mi button signs in without a phone; a later phone binding takes the old Xiaomi
    // account over after the user confirms
    @Test
    public void xiaomiOldAccountMovesToBoundPhoneOnConfirm() throws Exception {
        cloud.xiaomiTokens.put("mi-token", 778L);
        System.setProperty("standin.xiaomi.token", "mi-token");
        LoginActivity login = loginScreen();
        // This button signs in with the Mi token alone, with no phone step.
        tap(login, R.id.login_by_mi_button);
        assertStarted(GuideActivity.class);
        // old holds the server's own object, so changes the server makes later are visible through
        // it.
        JSONObject old = cloud.tokens.get(UserTokenStore.getInstance(login).getUserToken().getToken());
        assertEquals(778L, (long) old.getLong("xiaomiId"));

        // The same mi-token via quick_login_xiaomi now leads to phone binding.
        tap(login, R.id.quick_login_xiaomi);
        BindPhoneActivity bind = open(BindPhoneActivity.class);
        bindWithCode(bind, PHONE);
        // Binding a phone for a Mi account that already exists asks for confirmation in a
        // MessageDialog, and btn_right confirms it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertStarted(GuideActivity.class);
        JSONObject phoneAcct = cloud.tokens.get(UserTokenStore.getInstance(bind).getUserToken().getToken());
        assertEquals(PHONE, phoneAcct.getString("mobile"));
        assertEquals(778L, (long) phoneAcct.getLong("xiaomiId"));
        // The Xiaomi id has moved: it is gone from the old record and now sits on the phone
        // account.
        assertEquals(null, old.getLong("xiaomiId"));
    }

    // A5: cancelled authorization; bind checks; a phone already bound to another Xiaomi account
    @Test
    public void xiaomiErrorsReachTheUser() throws Exception {
        LoginActivity login = loginScreen();
        // No token property is set, so authorization fails and the oauth error toast appears.
        tap(login, R.id.quick_login_xiaomi);
        waitFor(() -> login.getString(R.string.thirdpart_oauth_error).equals(ShadowToast.getTextOfLatestToast()));

        cloud.xiaomiTokens.put("mi-token", 779L);
        // The phone's account is already bound to 780, while the token maps to 779.
        account("mobile", PHONE, 1).put("xiaomiId", 780L);
        Intent bindIntent = new Intent(login, BindPhoneActivity.class).putExtra("xiaomiAccessToken", "mi-token");
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, bindIntent).setup().get();
        tap(bind, R.id.verification_button);
        // The bind screen reports errors in a dialog, not a toast, so latestDialogText reads them.
        assertEquals(bind.getString(R.string.bind_phone_empty), latestDialogText());
        type(bind, R.id.account, "1380000");
        tap(bind, R.id.verification_button);
        assertEquals(bind.getString(R.string.bind_phone_illegal), latestDialogText());
        type(bind, R.id.account, PHONE);
        // No code was requested here; the test still expects the server's used-by message.
        type(bind, R.id.verification_code, "123456");
        tap(bind, R.id.login_button);
        String used = bind.getString(R.string.bind_phone_used_by_xiaomi);
        waitFor(() -> used.equals(latestDialogText()));
    }

    // A6
    @Test
    public void facebookSignInOpensHome() throws Exception {
        cloud.facebookTokens.put("fb-token", "fb-42");
        System.setProperty("standin.facebook.token", "fb-token");
        LoginActivity login = loginScreen();
        // facebookTokens maps "fb-token" to id "fb-42"; this sign-in also ends on GuideActivity.
        tap(login, R.id.fb_login_button);
        assertStarted(GuideActivity.class);
        JSONObject acct = cloud.tokens.get(UserTokenStore.getInstance(login).getUserToken().getToken());
        assertEquals("fb-42", acct.getString("facebookId"));
    }

    // ---- helpers

    static JSONObject account(String field, Object value, int guideStatus) {
        // Builds an account record and puts it into cloud.accounts under an id counted from the
        // map size: with the map empty the first gets 500, the next 501. userName is the value as
        // text and cars starts empty. The stored object itself is returned, so later puts change
        // the server's copy.
        JSONObject a = new JSONObject();
        long id = 500 + cloud.accounts.size();
        a.put("userID", id);
        a.put("userName", String.valueOf(value));
        a.put(field, value);
        a.put("guideStatus", guideStatus);
        a.put("cars", new JSONArray());
        cloud.accounts.put(id, a);
        return a;
    }

    static LoginActivity loginScreen() {
        // setup() runs create, start and resume, so the views are ready to type into.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Asks for a code, reads it from the stand-in (as from the SMS), enters it and logs in. */
    static void bindWithCode(BindPhoneActivity bind, String phone) throws Exception {
        type(bind, R.id.account, phone);
        tap(bind, R.id.verification_button);
        // The code is always read for PHONE, whatever number was typed.
        type(bind, R.id.verification_code, waitForCode(PHONE));
        tap(bind, R.id.login_button);
    }

    /**
     * No delay and no looper idle here; the next tap provides both.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks as a user would: after the app's 500 ms double-tap guard. */
    static void tap(Activity a, int id) throws InterruptedException {
        // 510 ms clears the 500 ms guard with a 10 ms margin, which makes each tap cost just over
        // half a second.
        Thread.sleep(510);
        a.findViewById(id).performClick();
        // Runs main-thread work posted by the click before returning; replies from the network
        // still need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> cls) throws Exception {
        // Waits for the start intent of cls, then builds and fully sets up that activity from it.
        return Robolectric.buildActivity(cls, waitForStart(cls)).setup().get();
    }

    static Intent waitForStart(Class<? extends Activity> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            // Intents for other classes are taken off the queue and dropped, so a later wait for
            // them finds nothing.
            while (i != null && !cls.getName().equals(i.getComponent().getClassName())) {
                i = shadowOf(app).getNextStartedActivity();
            }
            next[0] = i;
            // A null intent means the queue is empty, so the poll tries again until the awaited
            // start arrives.
            return i != null;
        });
        return next[0];
    }

    static void assertStarted(Class<? extends Activity> cls) throws Exception {
        assertNotNull(waitForStart(cls));
    }

    static void assertSignedInAs(JSONObject acct) {
        UserToken token = UserTokenStore.getInstance(RuntimeEnvironment.getApplication()).getUserToken();
        // JSONObject equality compares contents, so this passes when the token maps to a record
        // equal to acct.
        assertEquals(acct, cloud.tokens.get(token.getToken()));
    }

    static String waitForCode(String phone) throws Exception {
        // Codes are keyed "login:" plus the number; the binding flow is read through the same key.
        waitFor(() -> cloud.verifyCodes.containsKey("login:" + phone));
        return cloud.verifyCodes.get("login:" + phone);
    }

    /** The text of the newest dialog (the app's toast-like dialog). */
    static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet.
        return d == null ? null : text(d.getWindow().getDecorView());
    }

    static String text(View v) {
        // Searches depth-first and the first TextView wins even if its text is empty, because ""
        // is not null.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls through the session helper's await until done returns true.
        com.mibetro.midrive.app.StandInSession.await(done);
    }
}
