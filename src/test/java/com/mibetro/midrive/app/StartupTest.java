package com.mibetro.midrive.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.app.ui.activity.login.SplashActivity;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.service.ServiceLocator;
import com.mibetro.midrive.base.util.PreferenceUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.cloud.CloudServer;

/**
 * A1 (start-up: config, hosts, clock offset) and A2 (launcher to login or home).
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    static final long SKEW = -3_600_000L;
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(18080);
        cloud.clockSkewMs = SKEW;
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /**
     * Each round runs what the main looper has due, then sleeps 25 ms of real time so background
     * replies can arrive; settle(500) makes 20 rounds.
     */
    static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 25) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    // A1
    @Test
    public void startUpLoadsConfigAndStoresServerClockOffset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("http://127.0.0.1:18080", AppConfigLoader.getInstance(app).getConfig().interfaces.host);
        // The offset is set asynchronously, so this waits for its first nonzero value.
        StandInSession.await(() -> AppConfig.timeOffset != 0);
        // The offset must come out as the skew's negation within 5 s: with SKEW at -3,600,000 it
        // must lie strictly between 3,595,000 and 3,605,000.
        assertTrue("offset " + AppConfig.timeOffset, Math.abs(AppConfig.timeOffset + SKEW) < 5000);
        // The offset is also kept in preferences, read here with 0 as the default.
        assertEquals(AppConfig.timeOffset, (long) (Long) PreferenceUtils.get(app, "saved.cloud.time.delta", 0L));
        // the cloud's config is kept for the next start
        StandInSession.await(() -> new File(app.getCacheDir(), "config.xml").length() > 0);
    }

    // A2
    @Test
    public void launcherGoesToLoginForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.account).isShown());
        // The login form starts nothing further on its own.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    // A2
    @Test
    public void savedLoginGoesToHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceLocator.getInstance(app).putString("user_token",
                "{\"token\":\"" + cloud.issueToken(new com.alibaba.fastjson.JSONObject()) + "\",\"guideStatus\":1}");
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(500);
        // Home is still open after half a second of replies.
        assertTrue(!home.isFinishing());
    }
}
