/*
 * Runs the app the way its host does and saves a picture of the screen. MainActivity is set up
 * under Robolectric. When orisec.panel is set, the activity is first given one stored site
 * pointing at a PanelStub on loopback, and that site is tapped. The main looper is then pumped for
 * orisec.seconds of wall time before StartTest.writeScreen saves the image.
 */
package colin.orisec.orisecctl;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.PanelStub;

/**
 * Starts the app as its host does (MainActivity launched under Robolectric), leaves it running
 * for a few seconds and writes a PNG of the screen; with -Dorisec.panel=true connected to the panel
 * stand-in (stubs/PanelStub) on loopback. Not part of `mvn -B test`; run it with
 * `mvn -B test -Dtest=Launch` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @Config(qualifiers = "w411dp-h731dp-xhdpi")
    public void run() throws Exception {
        // -Dorisec.panel=true: the panel stand-in on loopback (port orisec.panelPort, default 10001),
        // one site pointing at it, and the site tapped on the home screen to connect
        PanelStub panel = null;
        if (Boolean.getBoolean("orisec.panel")) {
            panel = PanelStub.start(Integer.getInteger("orisec.panelPort", 10001));
            // The site has to be stored before buildActivity, because onCreate reads the
            // preferences; stored later, the home screen would have no site button with id 100 to
            // tap.
            LinkTest.addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (panel != null) {
            // Pending main-looper work from setup runs before the tap, in the same order
            // LinkTest.launchAndTapSite uses.
            ShadowLooper.idleMainLooper();
            activity.findViewById(100).performClick();
        }
        long seconds = Long.getLong("orisec.seconds", 5);
        // With the default of 5 the deadline is now plus 5000 ms. Each pass moves the looper clock
        // 100 ms and sleeps 100 ms of real time, so about 50 passes.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        File out = new File(System.getProperty("orisec.shot", "target/screen.png"));
        StartTest.writeScreen(activity, out.getPath());
        System.out.println("screen written to " + out.getAbsolutePath());
        if (panel != null) {
            // Zeroing the static connectionState drops the link first, the same step
            // LinkTest.disconnect takes before the panel is stopped.
            MainActivity.connectionState = 0;
            panel.stop();
        }
    }
}
