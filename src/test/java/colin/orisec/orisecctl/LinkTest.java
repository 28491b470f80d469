/*
 * Drives MainActivity over real UDP to a PanelStub on loopback and checks the app's static state
 * and the views it draws. Each test stores one site in the "Orisec" preferences before the
 * activity is built, taps that site's button, then pumps the main looper with waitFor until a
 * condition on the statics holds. The statics are shared, so setUp zeroes them first. tearDown
 * drops the link and waits for any exchange in progress before stopping the panel. The tests cover
 * the areas and groups screens, the setup key, a relay site, paged zone loading, a refused user
 * code, a busy local port and a panel that never answers.
 */
package colin.orisec.orisecctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.PanelStub;

/** The link to the panel: MainActivity against the panel stand-in (stubs/PanelStub) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    /**
     * Set by each test that starts a panel and stopped in tearDown. It stays null in
     * noPanelGoesOfflineAfterTheLastTry, which disconnect allows for.
     */
    PanelStub panel;

    /** Stores one site in the preferences as onCreate reads them (terms accepted, no app password). */
    static void addSite(Context context, String host, int port, String userCode, String interval) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Orisec", Context.MODE_PRIVATE).edit();
        editor.putInt("acceptedTerms", 2);
        editor.putString("appPassword", "");
        // listCount 1 with index 0 means only the keys ending in 0 are read, as the one site. The
        // port is stored as an int and the other fields as strings.
        editor.putInt("listCount", 1);
        editor.putInt("index", 0);
        editor.putString("site0", "Stand-in");
        editor.putString("password0", userCode);
        editor.putString("ipadd0", host);
        editor.putInt("port0", port);
        editor.putString("serial0", PanelStub.DEFAULT_SERIAL);
        editor.putInt("options0", 0);
        editor.putString("good0", interval);
        // commit writes synchronously, so the values are already present when onCreate runs in the
        // next step of a test.
        editor.commit();
    }

    /** Runs the main looper, a refresh tick (refreshDelay ms of its clock) at a time, until cond or timeout. */
    static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        // Each pass moves the looper clock by refreshDelay, which fires one refresh tick, then
        // sleeps 50 ms of real time so the UDP reply can arrive. The timeout is wall time. The
        // final check after the loop still counts a condition that became true during the last
        // sleep.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(MainActivity.refreshDelay, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return cond.getAsBoolean();
    }

    /** Launches MainActivity and taps the site's button on the home screen (siteButtonListener). */
    static MainActivity launchAndTapSite() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the tasks posted during setup run before the site button, id 100, is clicked.
        ShadowLooper.idleMainLooper();
        activity.findViewById(100).performClick();
        return activity;
    }

    @Before
    public void setUp() {
        // The statics survive from one test to the next, so a leftover 100 or a true zonesLoaded
        // could satisfy a wait before any packet is exchanged.
        MainActivity.connectionState = 0;
        MainActivity.zonesLoaded = false;
        MainActivity.armedStatus = 0;
        MainActivity.areaCount = 0;
        MainActivity.itemCount = 0;
    }

    /** Drops the link, waits for UdpSender's exchange under way (its 3 s timeout at most), stops the panel. */
    static void disconnect(PanelStub panel) throws InterruptedException {
        // Zeroing the state first stops new exchanges from starting. The 4000 ms wait outlasts
        // UdpSender's 3 s timeout, so the panel is not stopped under a request still in flight.
        MainActivity.connectionState = 0;
        long end = System.currentTimeMillis() + 4000;
        while (MainActivity.isExchanging && System.currentTimeMillis() < end) Thread.sleep(50);
        if (panel != null) panel.stop();
    }

    @After
    public void tearDown() throws InterruptedException {
        disconnect(panel);
    }

    @Test
    public void tapSiteConnectsAndHomeShowsPanelAreas() throws Exception {
        // Port 0 lets the socket take any free port, which is then read back through panel.port()
        // for the site.
        panel = PanelStub.start(0);
        addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
        // option bit 0x10 clear: the home screen lists every area (default 17 shows one at a time)
        RuntimeEnvironment.getApplication().getSharedPreferences("Orisec", Context.MODE_PRIVATE).edit().putInt("appOptions", 1).commit();
        MainActivity activity = launchAndTapSite();
        // Straight after the tap the state is 1. It reaches 100 only after the looper ticks in
        // waitFor carry the exchange through.
        assertEquals(1, MainActivity.connectionState);

        assertTrue(waitFor(() -> MainActivity.connectionState == 100 && MainActivity.zonesLoaded, 10000));
        // One more idle runs anything the last tick posted, so the table is drawn before its texts
        // are searched.
        ShadowLooper.idleMainLooper();
        android.view.View table = activity.findViewById(R.id.mainTable);
        assertNotNull(StartTest.findText(table, "House"));
        assertNotNull(StartTest.findText(table, "Garage"));
        assertNotNull(StartTest.findText(table, "Office"));
        assertNotNull(StartTest.findText(table, activity.getString(R.string.readyToArm)));
        // The panel reports 12 zones, the same total the paging test reaches.
        assertEquals(12, MainActivity.zoneNames.size());
    }

    @Test
    public void areasScreenThenKeywordGroups() throws Exception {
        panel = PanelStub.start(0);
        addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
        MainActivity activity = launchAndTapSite();
        assertTrue(waitFor(() -> MainActivity.connectionState == 100 && MainActivity.zonesLoaded, 10000));

        activity.findViewById(R.id.btn1).performClick();   // soft key 1: areas
        ShadowLooper.idleMainLooper();
        // The first press sets clickCount to 1 (numbered areas). A second press moves it to 10,
        // the keyword-group list.
        assertEquals(1, MainActivity.clickCount);
        android.view.View table = activity.findViewById(R.id.mainTable);
        assertNotNull(StartTest.findText(table, "1: House"));
        assertNotNull(StartTest.findText(table, "3: Office"));

        activity.findViewById(R.id.btn1).performClick();   // again: the keyword groups of the zone names
        ShadowLooper.idleMainLooper();
        assertEquals(10, MainActivity.clickCount);
        assertNotNull(StartTest.findText(table, "Door"));
        assertNotNull(StartTest.findText(table, "Garage"));
    }

    @Test
    public void setupKeyDisconnectsAConnectedSiteAndLeavingSettingsLightsOnlyHome() throws Exception {
        panel = PanelStub.start(0);
        addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
        MainActivity activity = launchAndTapSite();
        assertTrue(waitFor(() -> MainActivity.connectionState == 100 && MainActivity.zonesLoaded, 10000));
        // While connected, the setup key shows the disconnect icon. Pressing it in the next steps
        // drops the link.
        assertEquals(R.drawable.disconnected_w_25, CommandTest.drawable(activity.findViewById(R.id.fbtn0)));
        activity.findViewById(R.id.btn1).performClick();   // areas: its key is lit
        // lastState records the lit soft key. After leaving settings it must be back at 0.
        assertEquals(1, MainActivity.lastState);

        activity.findViewById(R.id.fbtn0).performClick();  // the disconnect icon: link down, settings open
        assertEquals(0, MainActivity.connectionState);
        // A clickCount of 999 is the settings screen that the disconnect opens.
        assertEquals(999, MainActivity.clickCount);

        activity.findViewById(R.id.fbtn0).performClick();  // SETUP again: home, no other key lit
        assertEquals(0, MainActivity.clickCount);
        assertEquals(0, MainActivity.lastState);
        // With the link down, the key shows the settings icon again.
        assertEquals(R.drawable.settings_w_25, CommandTest.drawable(activity.findViewById(R.id.fbtn0)));
    }

    @Test
    public void cloudSiteGoesToTheRelayHostWithItsAuthKey() throws Exception {
        panel = PanelStub.start(0);
        // An empty host together with bit 1 of options0 makes a relay site. The link then goes to
        // relayHost from the "hosts" preferences, on the site's port, carrying authkey0.
        addSite(RuntimeEnvironment.getApplication(), "", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
        RuntimeEnvironment.getApplication().getSharedPreferences("Orisec", Context.MODE_PRIVATE).edit()
                .putInt("options0", 1).putString("authkey0", PanelStub.DEFAULT_AUTH).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("hosts", Context.MODE_PRIVATE).edit()
                .putString("relayHost", "127.0.0.1").commit();
        launchAndTapSite();

        assertTrue(waitFor(() -> MainActivity.connectionState == 100, 10000));
        // Reaching state 100 with the panel's three areas shows the relay host and auth key were
        // accepted.
        assertEquals(3, MainActivity.areaCount);
    }

    @Test
    public void zonesArriveInPagesUntilTheTotalThenGroupsAreBuilt() throws Exception {
        panel = PanelStub.start(0);
        addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
        MainActivity activity = launchAndTapSite();
        assertTrue(waitFor(() -> MainActivity.connectionState == 100 && MainActivity.zonesLoaded, 10000));
        // Waiting until no exchange is running keeps the hand-made request below from overlapping
        // a tick's.
        assertTrue(waitFor(() -> !MainActivity.isExchanging, 4000));

        // read the zones again, the first page asking for 5 of them (ZONES first 0, count 5)
        MainActivity.zonesLoaded = false;
        MainActivity.zoneNames.clear();
        // The method is found by name and signature and made accessible through reflection. The
        // arguments 0x02 and {0, 0, 5} form the zones request described in the comment above.
        Method send = MainActivity.class.getDeclaredMethod("sendRequest", int.class, byte[].class);
        send.setAccessible(true);
        send.invoke(activity, 0x02, new byte[]{0, 0, 5});
        long end = System.currentTimeMillis() + 4000;
        while (MainActivity.zoneNames.size() == 0 && System.currentTimeMillis() < end) {
            // A plain idle runs only tasks already due and does not advance the clock. So no
            // refresh tick asks for more zones before the five are counted.
            ShadowLooper.idleMainLooper();       // runs the handler, not the refresh timer
            Thread.sleep(20);
        }
        assertEquals(5, MainActivity.zoneNames.size());
        assertEquals("Back Door", MainActivity.zoneNames.get(4));
        // Five of the twelve zones do not reach the total, so loading is not yet marked done.
        assertFalse(MainActivity.zonesLoaded);

        // the ticks ask from zone 5 on until the total is reached
        assertTrue(waitFor(() -> MainActivity.zonesLoaded, 5000));
        assertEquals(12, MainActivity.zoneNames.size());
        assertEquals("Panel Tamper", MainActivity.zoneNames.get(11));
        // Bit 8 of a zone's areaTotals entry is set for zone 0 and clear for zone 10, matching the
        // notes beside the two asserts.
        assertEquals(8, MainActivity.areaTotals[0] & 8);      // Front Door may be omitted
        assertEquals(0, MainActivity.areaTotals[10] & 8);     // the smoke detector may not
        // displayItems is static, so get(null) reads it. It is non-empty only once groups were
        // built after the last page.
        java.lang.reflect.Field items = MainActivity.class.getDeclaredField("displayItems");
        items.setAccessible(true);
        assertFalse(((List<?>) items.get(null)).isEmpty());
    }

    @Test
    public void refusedUserCodeGoesOfflineWithThePanelsText() throws Exception {
        panel = PanelStub.start(0);
        // "9999" differs from DEFAULT_CODE, so the panel refuses it. The app shows the panel's own
        // text, goes offline and leaves armedStatus at 0.
        addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), "9999", "10 s");
        MainActivity activity = launchAndTapSite();

        assertTrue(waitFor(() -> MainActivity.connectionState == 0, 10000));
        assertEquals("wrong user code", ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
        assertNotNull(StartTest.findText(activity.findViewById(R.id.mainTable), activity.getString(R.string.currentlyOffline)));
        assertEquals(0, MainActivity.armedStatus);
    }

    @Test
    public void aTryThatFindsTheLocalPortTakenFailsAndTheNextOneConnects() throws Exception {
        panel = PanelStub.start(0);
        addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
        // Holding UDP port 15002 makes the try that binds it locally fail, which waitFor sees as
        // attemptCount falling below 3. Closing the socket at the end of the block frees the port,
        // so the next try connects while the state is still 1.
        try (DatagramSocket taken = new DatagramSocket(15002)) {
            launchAndTapSite();
            assertTrue(waitFor(() -> MainActivity.attemptCount < 3, 5000));
        }
        assertEquals(1, MainActivity.connectionState);
        assertTrue(waitFor(() -> MainActivity.connectionState == 100, 10000));
    }

    @Test
    public void noPanelGoesOfflineAfterTheLastTry() throws Exception {
        int port;
        // The socket binds a free port and is closed at once, so the site points at a port where
        // nothing answers.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", port, PanelStub.DEFAULT_CODE, "10 s");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Set after setup and before the tap. It counts down from 2 to 1 after the first 3 s try
        // fails, and the state drops to 0 after the second.
        MainActivity.attemptCount = 2;           // two tries of 3 s each
        activity.findViewById(100).performClick();
        android.view.View table = activity.findViewById(R.id.mainTable);
        assertNotNull(StartTest.findText(table, activity.getString(R.string.connecting) + " ..."));

        assertTrue(waitFor(() -> MainActivity.attemptCount == 1, 5000));
        assertEquals(1, MainActivity.connectionState);
        // Each 3 s try fits within a 5000 ms wait. The second failure ends at state 0 with the
        // offline text in the table.
        assertTrue(waitFor(() -> MainActivity.connectionState == 0, 5000));
        assertNotNull(StartTest.findText(table, activity.getString(R.string.currentlyOffline)));
    }
}
