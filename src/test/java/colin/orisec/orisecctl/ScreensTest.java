/*
 * Drives MainActivity's data screens under Robolectric against a PanelStub on loopback, with a
 * fresh panel and a connected site for each test. setUp clears the static MainActivity state that
 * a previous test may have left. It then adds a site pointing at the stub's port, launches and
 * taps that site, and waits until the link is up with the zones read. Each test reaches its screen
 * through tapKey, which pages the soft keys as a user would. It then polls a MainActivity static
 * that the panel's reply sets, idles the main looper so the table is rebuilt, and checks the table
 * and the info text. Some tests save the window as a PNG under target.
 */
package colin.orisec.orisecctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.PanelStub;

/** The panel's data screens (charts, log, trace, support) filled from the panel stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ScreensTest {

    /**
     * A new PanelStub per test, started in setUp and disconnected in tearDown; the site added in
     * setUp is given its port().
     */
    PanelStub panel;
    /**
     * The activity from LinkTest.launchAndTapSite, already connected to panel and holding the
     * zones when a test body starts.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // MainActivity keeps this state in statics, which outlive each test's activity, so it is
        // reset before launch; otherwise a previous test's state 100 or zonesLoaded would end the
        // wait below at once.
        MainActivity.connectionState = 0;
        MainActivity.zonesLoaded = false;
        MainActivity.armedStatus = 0;
        MainActivity.areaCount = 0;
        MainActivity.itemCount = 0;
        MainActivity.lastState = 0;
        MainActivity.viewMode = 0;
        MainActivity.activityZones = 0;
        MainActivity.logRebuild = false;
        panel = PanelStub.start(0);
        // The site points at loopback and the stub's port with the stub's default code; the last
        // argument is passed as the site's interval text.
        LinkTest.addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
        activity = LinkTest.launchAndTapSite();
        // Polls within the 10000 limit until state 100 and loaded zones, the starting point every
        // test assumes; a timeout fails setUp rather than letting a test run unconnected.
        assertTrue(LinkTest.waitFor(() -> MainActivity.connectionState == 100 && MainActivity.zonesLoaded, 10000));
    }

    @After
    public void tearDown() throws InterruptedException {
        // Drops the link to the panel, so the next test's setUp begins from a disconnected
        // activity.
        LinkTest.disconnect(panel);
        MainActivity.siteNames.clear();        // a first run (StartTest) loads no sites and finds none
    }

    /** Taps the soft key of this screen, paging with btn5 until it shows, as a user does. */
    void tapKey(int screen) {
        // Each slot's tag is the screen number of its key as an Integer; btn5 shows the next set
        // of keys in these four slots.
        int[] slots = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4};
        // Up to three pages are tried: the four slots are checked, btn5 is clicked, and the slots
        // are checked again.
        for (int page = 0; page < 3; page++) {
            for (int id : slots) {
                View key = activity.findViewById(id);
                // Integer.valueOf(screen).equals(tag) is false for a null or non-Integer tag, so
                // untagged keys are passed over without a cast.
                if (Integer.valueOf(screen).equals(key.getTag())) {
                    key.performClick();
                    // Idling runs what the click posted to the main thread, so the screen has been
                    // drawn before the caller reads it.
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
            activity.findViewById(R.id.btn5).performClick();
            ShadowLooper.idleMainLooper();
        }
        fail("no soft key for screen " + screen);
    }

    TableLayout table() {
        return activity.findViewById(R.id.mainTable);
    }

    String info() {
        return ((TextView) activity.findViewById(R.id.infoText)).getText().toString();
    }

    /** The charts' last row: "Total nn". */
    String total() {
        // The charts end with the total row; its second cell holds the text compared below, the
        // actTotals string followed by the count.
        TableRow row = (TableRow) table().getChildAt(table().getChildCount() - 1);
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    /** Draws the window to target/name (as Launch does). */
    void shot(String name) throws Exception {
        StartTest.writeScreen(activity, "target/" + name);
    }

    @Test
    public void zoneTapsOpenTheChartsAndRepeatTapsStepTheirViews() throws Exception {
        for (int i = 0; i < 3; i++) tapKey(2);     // zones, zone counts, then the zone totals chart
        // After the third tap clickCount is 6, the same screen number as the key tapped below to
        // step the charts' views.
        assertEquals(6, MainActivity.clickCount);
        // viewMode 2 is the zone totals view, whose title is titles[2], actZoneTotal, as the info
        // check shows.
        assertEquals(2, MainActivity.viewMode);
        // Waits until the activation reply has filled 12 zones; the looper is idled afterwards so
        // the table shows them.
        assertTrue(LinkTest.waitFor(() -> MainActivity.activityZones == 12, 10000));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.actZoneTotal), info());
        assertNotNull(StartTest.findText(table(), "Front Door"));
        assertNotNull(StartTest.findText(table(), "Office PIR"));
        String total = total();
        // A total of 00 would mean no activations were counted; the string is kept so that every
        // later view can be checked against the same sum.
        assertNotEquals(activity.getString(R.string.actTotals) + " 00", total);
        shot("screen-charts.png");

        // the charts' key: zones by day, areas, hours, days - the same activations each time
        int[] titles = {R.string.actHourly, R.string.actDaily, R.string.actZoneTotal, R.string.actZoneDaily, R.string.actArea};
        // Each tap of key 6 steps from the current mode to the next and wraps after 4, so from 2
        // the modes are 3, 4, 0, 1; titles is indexed by mode, so mode 3 must show actZoneDaily.
        for (int mode : new int[]{3, 4, 0, 1}) {
            tapKey(6);
            assertEquals(mode, MainActivity.viewMode);
            assertEquals(activity.getString(titles[mode]), info());
            assertEquals(total, total());
            // Mode 4 is the area view (actArea), so an area name appears in its table.
            if (mode == 4) assertNotNull(StartTest.findText(table(), "Garage"));
        }
    }

    // a log line as the screen shows it: the message ("|" as "(...)") above the 23 character timestamp
    static String message(String line) {
        // Cuts the 23-character timestamp off the end; for example, "A|B" followed by a timestamp
        // gives "A|B", which is returned as "A(B)".
        String text = line.substring(0, line.length() - 23);
        // Every '|' becomes '(' but only one ')' is appended at the end; a line without '|' is
        // returned as cut.
        return text.indexOf('|') >= 0 ? text.replace('|', '(') + ")" : text;
    }

    /**
     * The last 23 characters, the timestamp that the screen shows apart from the message.
     */
    static String stamp(String line) {
        return line.substring(line.length() - 23);
    }

    @Test
    public void logShowsThePanelsNewestLinesAndTenMorePerRepeatTap() throws Exception {
        tapKey(4);
        // The first tap asks for ten lines; logLines grows as they are read.
        assertTrue(LinkTest.waitFor(() -> MainActivity.logLines.size() == 10, 10000));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.log), info());
        assertNotNull(StartTest.findText(table(), message(panel.logLine(0))));
        assertNotNull(StartTest.findText(table(), stamp(panel.logLine(0))));
        assertNotNull(StartTest.findText(table(), stamp(panel.logLine(9))));
        // Entries are numbered " nn - ", so " 11 - " would be the first line of a second batch,
        // which must not be read yet.
        assertNull(StartTest.findText(table(), " 11 - "));
        shot("screen-log.png");

        tapKey(4);                                  // again: ten more
        // A repeat tap raises logLinesWanted by ten, from 10 to 20, before the reply arrives.
        assertEquals(20, MainActivity.logLinesWanted);
        assertTrue(LinkTest.waitFor(() -> MainActivity.logLines.size() == 20, 10000));
        ShadowLooper.idleMainLooper();
        assertNotNull(StartTest.findText(table(), " 20 - "));
        assertNotNull(StartTest.findText(table(), stamp(panel.logLine(19))));
        assertNotNull(StartTest.findText(table(), stamp(panel.logLine(0))));
    }

    @Test
    public void logFilterAsksThePanelForTheCheckedTypesOnly() throws Exception {
        tapKey(4);
        assertTrue(LinkTest.waitFor(() -> MainActivity.logLines.size() == 10, 10000));
        // The table's first row holds the filter row, whose first child turns filtering on.
        ViewGroup filterRow = (ViewGroup) ((ViewGroup) table().getChildAt(0)).getChildAt(0);
        filterRow.getChildAt(0).performClick();    // filter on: priority, alarm, fault, set/unset (0x17)
        ShadowLooper.idleMainLooper();
        table().findViewById(4).performClick();    // set/unset off: the mains failure is the only fault
        ShadowLooper.idleMainLooper();
        // Both the lines received and the total the panel reports must drop to one, which shows
        // the narrower filter was sent to the panel rather than only hiding rows.
        assertTrue(LinkTest.waitFor(() -> MainActivity.logLines.size() == 1 && MainActivity.logTotal == 1, 10000));
        ShadowLooper.idleMainLooper();
        assertNotNull(StartTest.findText(table(), "Mains Fail"));
        // No second numbered entry is shown.
        assertNull(StartTest.findText(table(), " 02 - "));
        assertEquals(activity.getString(R.string.log), info());     // no more lines awaited
        tapKey(4);                                  // ten more: the panel holds no more
        // The info text is still the plain log title after the tap.
        assertEquals(activity.getString(R.string.log), info());
    }

    @Test
    public void traceShowsTheRingsActivationsAsCircles() throws Exception {
        panel.setZoneName(0, "Front Door 100%");    // a name with a percent sign, read again as after the charts
        // The wait below ends only once a fresh read of the zones sets this flag again, so the
        // renamed zone is picked up.
        MainActivity.zonesLoaded = false;
        assertTrue(LinkTest.waitFor(() -> MainActivity.zonesLoaded, 10000));
        // The name comes back with its '%' intact.
        assertEquals("Front Door 100%", MainActivity.zoneNames.get(0));
        panel.setZoneInput(0, 1);                   // Front Door opens: the ring's newest slot
        tapKey(5);
        // clickCount 5 is the trace screen, the same number as the key tapped.
        assertEquals(5, MainActivity.clickCount);
        // Waits until 256 entries have been read from the ring.
        assertTrue(LinkTest.waitFor(() -> MainActivity.entryCount == 256, 10000));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.traceActivity), info());
        // the ring is full: the newest 100 slots, one circle each
        assertEquals(100, table().getChildCount());
        // Each row's first child group holds the circle as its first child; an ImageView with a
        // drawable shows the circle was drawn, not left empty.
        View circle = ((ViewGroup) ((ViewGroup) table().getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertTrue(circle instanceof ImageView);
        assertNotNull(((ImageView) circle).getDrawable());
        shot("screen-trace.png");
    }

    @Test
    public void supportShowsTheInstallersLines() throws Exception {
        tapKey(8);
        // clickCount becomes 8, the number of the key tapped.
        assertEquals(8, MainActivity.clickCount);
        // Waits for ten support lines, one table row each, as the row count below confirms.
        assertTrue(LinkTest.waitFor(() -> MainActivity.supportLineCount == 10, 10000));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.support), info());
        assertEquals(10, table().getChildCount());
        // Each row is label then value, so the value is the second child of the row whose first
        // cell is the Phone label.
        TableRow phone = (TableRow) StartTest.findText(table(), "Phone").getParent();
        assertEquals("01632 960123", ((TextView) phone.getChildAt(1)).getText().toString());
        assertNotNull(StartTest.findText(table(), "Stand-in Security Ltd"));
        assertNotNull(StartTest.findText(table(), "demo01"));
        shot("screen-support.png");
    }

    @Test
    public void zoneCountsViewShowsThePanelsTotalsAndAZonesCameraButtonOpensItsCamera() throws Exception {
        tapKey(2);                                  // zones: the camera list is read for the camera buttons
        tapKey(2);                                  // again: the activations of each zone
        // Two taps of key 2 leave viewMode 1, the zone counts view; the third tap in the charts
        // test gives 2.
        assertEquals(1, MainActivity.viewMode);
        // The wait also covers the six camera names read on the first tap, so the camera buttons
        // exist before one is clicked.
        assertTrue(LinkTest.waitFor(() -> MainActivity.activityZones == 12 && MainActivity.zonesLoaded
                && MainActivity.cameraNames.size() == 6, 10000));
        ShadowLooper.idleMainLooper();
        // A zero count could match some other zero in the table, so a positive total is required
        // before its text is looked for.
        assertTrue(panel.zoneTotal(0) > 0);
        assertNotNull(StartTest.findText(table(), String.valueOf(panel.zoneTotal(0))));     // Front Door
        shot("screen-zone-counts.png");

        activity.findViewById(401).performClick(); // Front Door's camera: camera 1
        // clickCount 9 is the camera screen; selectedCamera becomes 1, and the info text is the
        // camera string followed by " 1".
        assertEquals(9, MainActivity.clickCount);
        assertEquals(1, activity.selectedCamera);
        assertEquals(activity.getString(R.string.camera) + " 1", info());
        CameraTest.runUntil(() -> !MainActivity.imageLoading);    // its snapshot load ends in this test
    }

    @Test
    public void zonesAfterTheChartsAreReadAgainWithTheirOmitSwitches() throws Exception {
        for (int i = 0; i < 3; i++) tapKey(2);     // the charts: their reply puts area totals in areaTotals
        assertTrue(LinkTest.waitFor(() -> MainActivity.activityZones == 12, 10000));
        tapKey(2);                                  // back to the zones
        assertTrue(LinkTest.waitFor(() -> MainActivity.zonesLoaded, 10000));
        ShadowLooper.idleMainLooper();
        // The omit text shows that the zones table was rebuilt with its omit switches after the
        // chart reply filled areaTotals.
        assertNotNull(StartTest.findText(table(), activity.getString(R.string.omit)));
    }
}
