package colin.orisec.orisecctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.PanelStub;

/** The commands of the screens' buttons, sent to the panel stand-in; the next reply redraws. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    PanelStub panel;
    MainActivity activity;

    /** The first view under root with this id whose click listener is the activity's field named listener. */
    View find(View root, int id, String listener) throws Exception {
        Field field = MainActivity.class.getDeclaredField(listener);
        field.setAccessible(true);
        return find(root, id, field.get(activity));
    }

    static View find(View root, int id, Object listener) {
        if (root.getId() == id && shadowOf(root).getOnClickListener() == listener) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, listener);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The soft key (or other view) carrying this tag. */
    static View findTag(View root, Object tag) {
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findTag(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    static int drawable(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    View table() {
        return activity.findViewById(R.id.mainTable);
    }

    /** Connects to a fresh stand-in; appOptions 9: areas listed, PA button shown. */
    @Before
    public void connect() throws Exception {
        MainActivity.connectionState = 0;
        MainActivity.zonesLoaded = false;
        MainActivity.paState = 0;
        panel = PanelStub.start(0);
        panel.setExitTime(60);
        LinkTest.addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
        RuntimeEnvironment.getApplication().getSharedPreferences("Orisec", Context.MODE_PRIVATE).edit().putInt("appOptions", 9).commit();
        activity = LinkTest.launchAndTapSite();
        assertTrue(LinkTest.waitFor(() -> MainActivity.connectionState == 100 && MainActivity.zonesLoaded, 10000));
    }

    @After
    public void disconnect() throws InterruptedException {
        LinkTest.disconnect(panel);
    }

    @Test
    public void fullSetThenUnsetFromTheHomeButtons() throws Exception {
        find(table(), 2000, "areaListener").performClick();          // Full, all the user's areas
        assertTrue(LinkTest.waitFor(() -> (MainActivity.areaStates[40] & 7) == 7, 5000));
        assertEquals(7, panel.areaWord(40) & 7);
        assertNotNull(StartTest.findText(table(), activity.getString(R.string.inExitMode)));

        find(table(), 1000, "areaListener").performClick();          // Unset
        assertTrue(LinkTest.waitFor(() -> MainActivity.areaStates[40] == 0, 5000));
        assertEquals(0, panel.areaWord(40) | panel.areaWord(5));
        assertNotNull(StartTest.findText(table(), activity.getString(R.string.readyToArm)));
    }

    @Test
    public void houseRowPartSetsAndEndsTheExitTime() throws Exception {
        find(table(), 1 + 3000, "areaListener").performClick();      // House's row: part set 1
        assertTrue(LinkTest.waitFor(() -> (MainActivity.areaStates[40] & 1) == 1, 5000));

        find(table(), 1 + 8000, "areaListener").performClick();      // House: end the exit time
        assertTrue(LinkTest.waitFor(() -> (MainActivity.areaStates[5] & 1) == 1, 5000));
        assertTrue(panel.areaSet(0));
        assertEquals(1, panel.areaWord(6) & 1);
        assertEquals(1, MainActivity.areaStates[6] & 1);
        assertNotNull(find(table(), 1 + 1000, "areaListener"));       // the set area offers unset
    }

    @Test
    public void paAsksToConfirmThenSendsAndResetClearsIt() throws Exception {
        find(table(), View.NO_ID, "alarmClickListener").performClick();
        assertNotNull(StartTest.findText(table(), "'CONFIRM'"));
        assertEquals(0, panel.areaWord(15));

        find(table(), View.NO_ID, "alarmClickListener").performClick();
        assertTrue(LinkTest.waitFor(() -> (MainActivity.areaStates[15] & 7) == 7, 5000));
        assertEquals(7, panel.areaWord(15) & 7);
        assertNotNull(StartTest.findText(table(), "PA SENT !!"));
        // the button returns to idle after its 20 ticks
        assertTrue(LinkTest.waitFor(() -> StartTest.findText(table(), "PA") != null, 15000));

        find(table(), 2 + 9000, "areaListener").performClick();      // Garage's row: reset (the user's areas)
        assertTrue(LinkTest.waitFor(() -> (MainActivity.areaStates[10] | MainActivity.areaStates[15]) == 0, 5000));
        assertEquals(0, panel.areaWord(10) | panel.areaWord(15));
    }

    @Test
    public void zoneOmitAndNotifySwitches() throws Exception {
        findTag(activity.getWindow().getDecorView(), 2).performClick();
        ShadowLooper.idleMainLooper();
        find(table(), 1, "omitClickListener").performClick();           // Hall PIR: omit
        assertTrue(LinkTest.waitFor(() -> (MainActivity.bypassZones[1] & 0x40) != 0, 5000));
        assertTrue(panel.zoneOmitted(1));
        assertEquals(R.drawable.switch_on_orange_48s, drawable(find(table(), 1, "omitClickListener")));

        find(table(), 1, "notifyClickListener").performClick();         // Hall PIR: notify on
        assertTrue(LinkTest.waitFor(() -> (MainActivity.alertFlags[1] & 0x100) != 0, 5000));
        assertTrue(panel.zoneNotify(1));
        assertEquals(R.drawable.switch_on_green_48s, drawable(find(table(), 1, "notifyClickListener")));

        find(table(), 1, "omitClickListener").performClick();           // un-omit
        assertTrue(LinkTest.waitFor(() -> (MainActivity.bypassZones[1] & 0x40) == 0, 5000));
        assertTrue(!panel.zoneOmitted(1));
    }

    @Test
    public void outputSwitchAndVoiceMessage() throws Exception {
        findTag(activity.getWindow().getDecorView(), 3).performClick();
        assertTrue(LinkTest.waitFor(() -> MainActivity.outputNames != null, 5000));
        find(table(), 2, "outputClickListener").performClick();        // output 2 on
        assertTrue(LinkTest.waitFor(() -> MainActivity.outputStates[1] == 1, 5000));
        assertTrue(panel.outputOn(1));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.switch_on_green_48, drawable(find(table(), 2, "outputClickListener")));

        findTag(activity.getWindow().getDecorView(), 3).performClick(); // second tap: voice messages
        find(table(), 3, "voiceClickListener").performClick();          // play message 3
        assertTrue(LinkTest.waitFor(() -> panel.lastVoiceMessage() == 3, 5000));
    }

    @Test
    public void keypadKeysEnterTheCodeAndFullSet() throws Exception {
        // Here the keys are stand-alone buttons with the ids that buildKeypadPanel gives them and
        // its keyClickListener (ControlsTest draws the keypad screen itself)
        MainActivity.clickCount = 7;
        for (int id : new int[]{1, 2, 3, 5, 4}) {                      // 1 2 3 4, then F (full set)
            ImageButton key = new ImageButton(activity);
            key.setId(id);
            key.setOnClickListener(activity.keyClickListener);
            key.performClick();
        }
        assertTrue(LinkTest.waitFor(() -> (panel.areaWord(40) & 7) == 7, 8000));
        // the display lines of the last KEY reply are the panel's
        assertTrue(LinkTest.waitFor(() -> row(0).equals(panel.keypadLine(0).trim()), 5000));
    }

    /** Row r of keypadLines as text (the printable codes). */
    static String row(int r) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= MainActivity.keypadLines[r][0]; i++) {
            int c = MainActivity.keypadLines[r][i];
            if (c >= 32 && c < 127) text.append((char) c);
        }
        return text.toString().trim();
    }

    @Test
    public void wrongUserCodeIsRefusedAndNothingChanges() throws Exception {
        MainActivity.passwords.set(0, "9999");
        find(table(), 2000, "areaListener").performClick();
        assertTrue(LinkTest.waitFor(() -> "wrong user code".equals(
                ((TextView) activity.findViewById(R.id.infoText)).getText().toString()), 5000));
        assertEquals(0, panel.areaWord(40) | panel.areaWord(5));
        assertEquals(0, MainActivity.areaStates[40] | MainActivity.areaStates[5]);
        assertEquals(100, MainActivity.connectionState);
    }
}
