/*
 * Robolectric tests walk the registration, password reset and first-login vehicle guide screens
 * against a CloudServer on port 18080 that is shared by the whole class. seed writes accounts
 * straight into cloud.accounts with ids from a shared counter, and find reads them back by field
 * so the tests can check what the screens stored. The form tests fill all four fields through
 * fill, ask for a code, and then read the code the cloud recorded in verifyCodes under
 * "purpose:account". The guide tests drive CarSelectActivity through pickCar and feed its result
 * back into GuideActivity. Guide rows are reached by forcing a layout of the list, because
 * Robolectric does not lay the list out unless the test asks.
 */
package com.mibetro.midrive.app.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.activity.CarSelectActivity;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.ui.ClickThrottle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicLong;

import standin.cloud.AccountRoutes;
import standin.cloud.CloudServer;

/**
 * A7 (register), A8 (reset a forgotten password), A9 (first-login vehicle guide with the car
 * picker H20), all started from the login screen against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterGuideTest {
    static CloudServer cloud;
    /**
     * Static and shared by all tests, so each seeded account gets a unique id: the first is 901,
     * because incrementAndGet runs before use.
     */
    static final AtomicLong ids = new AtomicLong(900);

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    // A7
    @Test
    public void registerFromLoginScreen() throws Exception {
        // The register link must start the screen with login_action 1, while the forgot-password
        // link in A8 uses 2.
        RegisterOrResetActivity screen = openFromLogin(R.id.regist_account, 1);
        sendCodeAndSubmit(screen, "new.user@example.com", "register", "secret1", "secret1");
        await(() -> getString(R.string.account_register_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
        JSONObject acct = find("email", "new.user@example.com");
        // The stored password is compared through the same AccountRoutes.passWord function, not as
        // plain text.
        assertEquals(AccountRoutes.passWord("secret1"), acct.getString("passWord"));
    }

    // A8
    @Test
    public void resetForgottenPasswordThenLogInWithNewOne() throws Exception {
        // Guide status 1 sends a login to MainActivity. With status 0, as in A9, the login goes to
        // GuideActivity instead.
        seed("13800000001", "oldpass1", 1);
        RegisterOrResetActivity screen = openFromLogin(R.id.forget_password, 2);
        sendCodeAndSubmit(screen, "13800000001", "reset", "newpass1", "newpass1");
        await(() -> getString(R.string.account_reset_password_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());

        // The old password is refused with the cloud's message, and no token is stored.
        login("13800000001", "oldpass1");
        await(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserTokenStore.getInstance(app()).getUserToken());
        login("13800000001", "newpass1");
        await(() -> UserTokenStore.getInstance(app()).getUserToken() != null);
        // nextStarted pops from the application's queue of started activities, so each call sees
        // the next one.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // A7/A8 checks: the form's own checks stop the request; a server refusal reaches the user.
    @Test
    public void registerFormChecksAndServerErrors() throws Exception {
        // Starts the register screen directly with action 1, without the login form.
        RegisterOrResetActivity screen = Robolectric.buildActivity(RegisterOrResetActivity.class,
                new Intent().putExtra("login_action", 1)).setup().get();
        View submit = screen.findViewById(R.id.submit);
        View send = screen.findViewById(R.id.verification_button);

        // With an empty account, the toast appears before any request is made.
        send.performClick();
        assertToast(R.string.account_please_input_account);
        fill(screen, "12345", "123456", "secret1", "secret1");
        send.performClick();
        assertToast(R.string.login_account_cant_match);

        // Submit stays disabled while the code has five digits or the repeated password is empty.
        // The password's length is checked only on the click at 502.
        fill(screen, "a@example.com", "12345", "secret1", "secret1");
        assertFalse(submit.isEnabled());
        fill(screen, "a@example.com", "123456", "secret1", "");
        assertFalse(submit.isEnabled());
        fill(screen, "a@example.com", "123456", "short", "short");
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertToast(R.string.login_account_password_limit);
        fill(screen, "a@example.com", "123456", "secret1", "secret2");
        submit.performClick();
        assertToast(R.string.account_password_not_equals);
        fill(screen, "12345", "123456", "secret1", "secret1");
        submit.performClick();
        assertToast(R.string.login_account_cant_match);
        // None of the rejected forms reached the cloud: no code was issued and no account was
        // created.
        assertTrue(cloud.verifyCodes.isEmpty());
        assertNull(find("email", "a@example.com"));

        // the server's refusals: a wrong code, then a code for an account that exists already
        fill(screen, "a@example.com", "000000", "secret1", "secret1");
        submit.performClick();
        await(() -> "verify code wrong or expired".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        seed("b@example.com", "secret1", 1);
        fill(screen, "b@example.com", "", "", "");
        send.performClick();
        await(() -> "account already exists".equals(ShadowToast.getTextOfLatestToast()));
        // After a refused send, the code button is enabled again. A successful send disables it,
        // as checked at 682.
        assertTrue(send.isEnabled());
    }

    // A9 (with H20)
    @Test
    public void firstLoginGuideSavesTheCarAndGoesHome() throws Exception {
        // Guide status 0 makes the login below start GuideActivity.
        JSONObject acct = seed("driver@example.com", "secret1", 0);
        login("driver@example.com", "secret1");
        await(() -> UserTokenStore.getInstance(app()).getUserToken() != null);
        Intent next = nextStarted();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        View complete = guide.findViewById(R.id.complete_button);
        assertFalse(complete.isEnabled());

        Intent picked = pickCar(guide, "Audi", "A4L", "2.0T", "2018");
        // getNextStartedActivityForResult pops the request that pickCar only peeked at.
        // receiveResult then returns the picker's result to the guide as if the picker had
        // finished.
        shadowOf(guide).receiveResult(shadowOf(guide).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertTrue(complete.isEnabled());
        // The car row joins brand, series, displacement and year with two spaces and appends the
        // car_type string.
        assertEquals("Audi  A4L  2.0T  2018" + getString(R.string.car_type), rowValue(guide, GuideActivity.ITEM_CAR));

        row(guide, GuideActivity.ITEM_PLATE).performClick();
        // The plate is typed in lower case and must read as AB12345 afterwards.
        confirm(ShadowDialog.getLatestDialog(), "ab12345");
        row(guide, GuideActivity.ITEM_MILEAGE).performClick();
        confirm(ShadowDialog.getLatestDialog(), "12000");
        row(guide, GuideActivity.ITEM_BUY_TIME).performClick();
        // The purchase-time dialog is accepted unchanged. Only the presence of shoppingTime is
        // checked, at 567.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertEquals("AB12345", rowValue(guide, GuideActivity.ITEM_PLATE));
        assertEquals("12000km", rowValue(guide, GuideActivity.ITEM_MILEAGE));

        complete.performClick();
        await(() -> guide.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Completing the guide moves the stored token's guide status from 0 to 1.
        assertEquals(1, (int) UserTokenStore.getInstance(app()).getUserToken().getGuideStatus());
        JSONArray cars = acct.getJSONArray("cars");
        assertEquals(1, cars.size());
        JSONObject car = cars.getJSONObject(0);
        assertEquals(4, car.getIntValue("layer"));
        assertEquals("10101", car.getString("carId"));
        assertEquals("A-Audi", car.getString("carBrand"));
        assertEquals("A4L", car.getString("carModel"));
        assertEquals("Audi A4L", car.getString("carName"));
        assertEquals("2.0T", car.getString("capacity"));
        assertEquals("2018", car.getString("year"));
        assertEquals("AB12345", car.getString("carLicenseCode"));
        // The 12000 typed into the mileage row is stored as 12000 × 1000 = 12,000,000.
        assertEquals(12_000_000L, car.getLongValue("mile"));
        assertNotNull(car.get("shoppingTime"));
    }

    // A9 checks: Complete needs brand and series; mileage takes 1-6 digits; a series without
    // displacements ends the picker.
    @Test
    public void guideChecks() throws Exception {
        JSONObject acct = seed("ev@example.com", "secret1", 0);
        // Stores a token with guide status 0 directly, so GuideActivity can be built without going
        // through login.
        UserToken token = new UserToken();
        token.setToken(cloud.issueToken(acct));
        token.setGuideStatus((short) 0);
        UserTokenStore.getInstance(app()).saveUserToken(token);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        View complete = guide.findViewById(R.id.complete_button);

        row(guide, GuideActivity.ITEM_MILEAGE).performClick();
        Dialog mileage = ShadowDialog.getLatestDialog();
        EditText edit = mileage.findViewById(R.id.edit);
        View ok = mileage.findViewById(R.id.btn_right);
        // OK is disabled while the mileage field is empty.
        assertFalse(ok.isEnabled());
        edit.setText("1234567");
        // The field keeps at most six digits, so "1234567" becomes "123456".
        assertEquals("123456", edit.getText().toString());
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals("123456km", rowValue(guide, GuideActivity.ITEM_MILEAGE));
        // Mileage alone does not enable Complete; the car row must also be filled.
        assertFalse(complete.isEnabled());

        // Model 3 offers no displacements, so the picker finishes right after the series tap and
        // returns no displacement extra.
        Intent picked = pickCar(guide, "Tesla", "Model 3", null, null);
        assertNull(picked.getStringExtra("displacement"));
        shadowOf(guide).receiveResult(shadowOf(guide).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertTrue(complete.isEnabled());
    }

    /** Walks CarSelectActivity as the guide's car row opens it; null displacement/year = none offered. */
    private Intent pickCar(GuideActivity guide, String brand, String series, String displacement, String year) throws Exception {
        row(guide, GuideActivity.ITEM_CAR).performClick();
        // Peeking leaves the request in the queue, so the test can pop it later with
        // getNextStartedActivityForResult.
        Intent open = shadowOf(guide).peekNextStartedActivityForResult().intent;
        assertEquals(CarSelectActivity.class.getName(), open.getComponent().getClassName());
        CarSelectActivity picker = Robolectric.buildActivity(CarSelectActivity.class, open).setup().get();
        tapRowWithText(picker, brand);
        tapRowWithText(picker, series);
        if (displacement != null) {
            tapRowWithText(picker, displacement);
            tapRowWithText(picker, year);
        }
        await(() -> picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    /** Waits for a list row showing the text (a reply may be needed first) and taps it. */
    private static void tapRowWithText(Activity activity, String text) throws Exception {
        // A one-slot array lets the lambda hand the found row out. Because the await rebuilds it
        // on each poll, rows that appear after a reply are picked up.
        View[] found = new View[1];
        await(() -> (found[0] = rowWithText(activity.getWindow().getDecorView(), text)) != null);
        found[0].performClick();
        // settle lets the click's posted work run before the next row is looked up.
        settle();
    }

    private static View rowWithText(View v, String text) {
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            // An explicit measure and layout make the RecyclerView create its child rows. Only
            // rows that fit within the 5000-pixel height are searched.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 5000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView t = row.findViewById(R.id.text);
                // The match must be exact on the row's R.id.text; a row without that view is
                // skipped.
                if (t != null && text.equals(t.getText().toString())) return row;
            }
            return null;
        }
        // The search goes depth first through ordinary ViewGroups and returns the first match
        // found. A RecyclerView answers for its whole subtree, so the search does not descend into
        // it.
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = rowWithText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View row(GuideActivity guide, int position) {
        RecyclerView list = guide.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Positions that do not fit in the 1920-pixel layout have no view holder.
        // findViewHolderForAdapterPosition then returns null, and itemView throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowValue(GuideActivity guide, int position) {
        return ((TextView) row(guide, position).findViewById(R.id.value)).getText().toString();
    }

    private static void confirm(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        dialog.findViewById(R.id.btn_right).performClick();
    }

    /** Opens the login form, taps the register / forgot-password link, builds the screen it starts. */
    private static RegisterOrResetActivity openFromLogin(int linkId, int expectedAction) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Thread.sleep(ClickThrottle.THROTTLE_INTERVAL_MS + 10); // the links drop a tap too soon after the last one
        login.findViewById(linkId).performClick();
        Intent next = nextStarted();
        assertEquals(RegisterOrResetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(expectedAction, next.getIntExtra("login_action", 0));
        return Robolectric.buildActivity(RegisterOrResetActivity.class, next).setup().get();
    }

    /** Types the account, asks for a code, types the code the stand-in sent and both passwords, submits. */
    private static void sendCodeAndSubmit(RegisterOrResetActivity screen, String account, String purpose,
                                          String password, String again) throws Exception {
        fill(screen, account, "", "", "");
        screen.findViewById(R.id.verification_button).performClick();
        await(() -> cloud.verifyCodes.containsKey(purpose + ":" + account));
        assertFalse(screen.findViewById(R.id.verification_button).isEnabled());
        // Reads the code the cloud recorded for this purpose and account, under the same key that
        // the await above waited for.
        fill(screen, account, cloud.verifyCodes.get(purpose + ":" + account), password, again);
        assertTrue(screen.findViewById(R.id.submit).isEnabled());
        screen.findViewById(R.id.submit).performClick();
    }

    /**
     * Sets all four fields on every call, so passing "" clears a field left over from an earlier
     * fill.
     */
    private static void fill(Activity a, String account, String code, String password, String again) {
        ((EditText) a.findViewById(R.id.account)).setText(account);
        ((EditText) a.findViewById(R.id.verification_code)).setText(code);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        ((EditText) a.findViewById(R.id.password_agin)).setText(again);
    }

    private static void login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** An account in the stand-in, as registration would leave it. */
    private static JSONObject seed(String account, String password, int guideStatus) {
        // The true flag makes fastjson keep insertion order in this object.
        JSONObject a = new JSONObject(true);
        long id = ids.incrementAndGet();
        a.put("userID", id);
        a.put("userName", account);
        // An account containing @ is stored as email, and any other account as mobile. This
        // matches what find looks up.
        a.put(account.contains("@") ? "email" : "mobile", account);
        a.put("passWord", AccountRoutes.passWord(password));
        a.put("agreementVersion", 0);
        a.put("guideStatus", guideStatus);
        a.put("cars", new JSONArray());
        // Keyed by the new id, so find has to scan the values to locate an account by email or
        // mobile.
        cloud.accounts.put(id, a);
        return a;
    }

    private static JSONObject find(String field, String value) {
        for (JSONObject a : cloud.accounts.values()) {
            // value.equals also handles accounts that lack the field. The first match wins, and
            // null means there is no such account.
            if (value.equals(a.getString(field))) return a;
        }
        return null;
    }

    private static void assertToast(int stringId) {
        assertEquals(getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String getString(int id) {
        return app().getString(id);
    }

    private static void settle() throws InterruptedException {
        // Runs the main looper, waits 25 ms so that replies from other threads can post, and then
        // runs the looper again to handle them.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        com.mibetro.midrive.app.StandInSession.await(condition);
    }
}
