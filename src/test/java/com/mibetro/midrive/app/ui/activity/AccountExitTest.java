package com.mibetro.midrive.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.StandInSession;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.ui.activity.login.AccountClosedActivity;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.base.model.UserToken;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/**
 * A13 (log out, login expired) and A14 (account pending deletion).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountExitTest {
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** Logs in as a new account of the cloud stand-in and returns its token. */
    static String login(JSONObject account) {
        account.put("userID", 20000L + cloud.accounts.size());
        cloud.accounts.put(account.getLong("userID"), account);
        UserToken token = new UserToken();
        token.token = cloud.issueToken(account);
        token.guideStatus = 1;
        UserTokenStore.getInstance(RuntimeEnvironment.getApplication()).saveUserToken(token);
        return token.token;
    }

    static Intent awaitStarted(Class<?> activity) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        StandInSession.await(activity.getSimpleName() + " started", null, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(activity.getName()));
        return next[0];
    }

    /**
     * Counts the update checks answered from now on: the start-up's, sent with the login's token,
     * is to be answered before logging out (a reply after it would say the token is gone and log
     * out once more). The start-up sends it only after three replies that the test's main looper
     * takes, so counting starts before it.
     */
    static java.util.concurrent.CountDownLatch updateCheckAnswered() {
        String path = "/versionApi/V2/checkNewRomFromApp";
        CloudServer.Handler check = cloud.handler(path);
        java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
        cloud.route(path, req -> {
            try {
                return check.handle(req);
            } finally {
                answered.countDown();
            }
        });
        return answered;
    }

    // A13
    @Test
    public void logOutFromSettingsLeadsToTheLoginForm() throws Exception {
        String token = login(new JSONObject());
        java.util.concurrent.CountDownLatch updateCheck = updateCheckAnswered();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StandInSession.await("start-up update check", null, () -> updateCheck.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.btn_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        Intent next = awaitStarted(LoginActivity.class);
        assertFalse(cloud.tokens.containsKey(token));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.account).isShown());
        // (a start-up request still in flight with the old token may bring the login form again)
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    // A13: a token the cloud no longer knows
    @Test
    public void expiredLoginReturnsToLoginWithNotice() throws Exception {
        login(new JSONObject());
        cloud.tokens.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitStarted(LoginActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_expired), ShadowToast.getTextOfLatestToast());
        assertNull(UserTokenStore.getInstance(RuntimeEnvironment.getApplication()).getUserToken());
    }

    // A14
    @Test
    public void accountPendingDeletionCanBeRestored() throws Exception {
        JSONObject account = new JSONObject();
        long deleteTime = System.currentTimeMillis() + 86_400_000L;
        account.put("deleteTime", deleteTime);
        login(account);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent closed = awaitStarted(AccountClosedActivity.class);
        assertEquals(deleteTime, closed.getLongExtra(AccountClosedActivity.EXTRA_DELETE_TIME, 0));
        AccountClosedActivity screen = Robolectric.buildActivity(AccountClosedActivity.class, closed).setup().get();
        screen.findViewById(R.id.cancel).performClick();
        awaitStarted(LoginActivity.class);
        assertNull(account.get("deleteTime"));
    }

    // A14: Back does not leave the screen; Quit logs out, the account still pending deletion
    @Test
    public void accountPendingDeletionQuitLogsOut() throws Exception {
        JSONObject account = new JSONObject();
        account.put("deleteTime", System.currentTimeMillis() + 86_400_000L);
        String token = login(account);
        Robolectric.buildActivity(MainActivity.class).setup();
        AccountClosedActivity screen = Robolectric.buildActivity(AccountClosedActivity.class, awaitStarted(AccountClosedActivity.class)).setup().get();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.quit).performClick();
        awaitStarted(LoginActivity.class);
        assertFalse(cloud.tokens.containsKey(token));
        assertNotNull(account.get("deleteTime"));
    }
}
