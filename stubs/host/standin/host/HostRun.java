/*
 * The app's host on this machine: a Robolectric harness that starts the stand-in servers on
 * loopback, creates the application and the launcher Activity named by the manifest, follows
 * the activities it starts, and prints the Activity shown and its visible texts. Run by the
 * README's start command only (its name keeps it out of the normal test run).
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;
import standin.mirror.MirrorServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.mibetro.midrive.app.MiDrive.class)
public class HostRun {
    static CloudServer cloud;
    static MirrorServer mirror;

    @BeforeClass
    public static void startServers() throws Exception {
        cloud = CloudServer.start(18080);
        mirror = MirrorServer.start(18081, new java.io.File(System.getProperty("standin.mirror.sd", "stubs/mirror-sd")));
        System.setProperty("smartmirror.server", mirror.url());
    }

    @AfterClass
    public static void stopServers() {
        mirror.stop();
        cloud.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        for (int hop = 0; intent != null && hop < 5; hop++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            settle();
            shown = controller.get();
            System.out.println("[host] started " + shown.getClass().getName());
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("[host] shown: " + shown.getClass().getName());
        for (String text : visibleTexts(shown.getWindow().getDecorView())) {
            System.out.println("[host]   " + text);
        }
    }

    /** Lets background tasks and the main looper run for a moment. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
