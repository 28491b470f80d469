package colin.orisec.orisecctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The screen controls: soft keys, area arrows, zone filters, log filter, status icons, dial, keypad display. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Launches with the terms accepted, one site and the given soft keys. */
    private MainActivity launch(int softKeys) {
        SharedPreferences.Editor editor = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("Orisec", 0).edit();
        editor.putInt("acceptedTerms", 2);
        editor.putString("appPassword", "");
        editor.putInt("listCount", 1);
        editor.putString("site0", "Home");
        editor.putString("serial0", "0123456789ABCDEF");
        editor.putInt("softKeys", softKeys);
        editor.putInt("appOptions", 1);
        editor.commit();
        MainActivity.clickCount = 0;
        MainActivity.lastState = 0;
        MainActivity.viewMode = 0;
        MainActivity.keypadLines = new int[4][128];
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // the keyword groups of the zones set by panel(), as the link builds them when zones arrive
        try {
            java.lang.reflect.Method rebuild = MainActivity.class.getDeclaredMethod("rebuildKeywordIndex");
            rebuild.setAccessible(true);
            rebuild.invoke(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return activity;
    }

    /** A panel of three areas and four zones, connected (as the panel link would leave it). */
    private static void panel() {
        MainActivity.connectionState = 100;
        MainActivity.armedStatus = 1;
        MainActivity.areaCount = 3;
        MainActivity.areaNames = new String[]{"House", "Garage", "Office"};
        MainActivity.armedMask = 7;
        MainActivity.areaMask = 7;
        MainActivity.areaStates = new int[64];
        MainActivity.areaStates[20] = 7;
        MainActivity.areaProgress = new int[3];
        MainActivity.maxProgress = 60;
        MainActivity.buttonLabels = new String[]{"", "", ""};
        MainActivity.itemCount = 4;
        MainActivity.zoneNames = new ArrayList<>(Arrays.asList("Front Door", "Hall PIR", "Garage Door", "Office PIR"));
        MainActivity.zoneMasks = new int[]{1, 1, 2, 4};
        MainActivity.defaultMask = new int[]{2, 1, 2, 1};
        MainActivity.bypassZones = new int[4];
        MainActivity.alertFlags = new int[4];
        MainActivity.areaTotals = new int[]{8, 8, 8, 8};
        MainActivity.cameraIds = new int[4];
        MainActivity.cameraNames = new ArrayList<>();
        MainActivity.zoneDurations = new int[4];
        MainActivity.rowValues = new int[]{3, 5, 0, 2};
        MainActivity.rowGrid = new int[4][7];
        MainActivity.hideFlag = 0;
        MainActivity.zonesLoaded = true;
        MainActivity.extraZones.clear();
        MainActivity.outputNames = null;
    }

    /** Every view under root that passes the test, depth first. */
    private static <T extends View> ArrayList<T> find(View root, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static View withTagLast(View root, Object tag) {
        View last = null;
        for (View v : find(root, View.class, new ArrayList<>())) {
            if (tag.equals(v.getTag())) {
                last = v;
            }
        }
        return last;
    }

    private static int tagOf(MainActivity activity, int id) {
        return (Integer) activity.findViewById(id).getTag();
    }

    private static void tap(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void softKeysPageAndRepeatTapsStepViews() {
        panel();
        MainActivity activity = launch(511);
        // nine keys: four per page on btn1..btn4, btn5 pages
        assertEquals(99, tagOf(activity, R.id.btn5));
        assertEquals(1, tagOf(activity, R.id.btn1));
        assertEquals(4, tagOf(activity, R.id.btn4));
        tap(activity.findViewById(R.id.btn5));
        assertEquals(5, tagOf(activity, R.id.btn1));
        assertEquals(8, tagOf(activity, R.id.btn4));
        assertEquals(0, MainActivity.clickCount);
        tap(activity.findViewById(R.id.btn5));
        assertEquals(9, tagOf(activity, R.id.btn1));
        assertEquals(98, tagOf(activity, R.id.btn2));
        tap(activity.findViewById(R.id.btn5));
        assertEquals(1, tagOf(activity, R.id.btn1));

        // zones: status, counts, then the charts
        tap(activity.findViewById(R.id.btn2));
        assertEquals(2, MainActivity.clickCount);
        tap(activity.findViewById(R.id.btn2));
        assertEquals(2, MainActivity.clickCount);
        assertEquals(1, MainActivity.viewMode);
        tap(activity.findViewById(R.id.btn2));
        assertEquals(6, MainActivity.clickCount);
        // outputs, then voice
        tap(activity.findViewById(R.id.btn3));
        tap(activity.findViewById(R.id.btn3));
        assertEquals(11, MainActivity.clickCount);
        // areas, then groups
        tap(activity.findViewById(R.id.btn1));
        tap(activity.findViewById(R.id.btn1));
        assertEquals(10, MainActivity.clickCount);
    }

    @Test
    public void arrowsStepTheSingleAreaView() {
        panel();
        MainActivity activity = launch(10);
        MainActivity.appOptions = 0x10;
        MainActivity.currentArea = 0;
        tap(activity.findViewById(R.id.btn0));
        View table = activity.findViewById(R.id.mainTable);
        tap(table.findViewById(1));
        assertEquals(1, MainActivity.currentArea);
        tap(activity.findViewById(R.id.mainTable).findViewById(1));
        assertEquals(2, MainActivity.currentArea);
        tap(activity.findViewById(R.id.mainTable).findViewById(2));
        assertEquals(1, MainActivity.currentArea);
    }

    @Test
    public void zoneAreaFilterAndGridCellRow() {
        panel();
        MainActivity activity = launch(10);
        tap(activity.findViewById(R.id.btn1)); // zones (softKeys 10: zones on btn1, log on btn2)
        assertEquals(2, MainActivity.clickCount);
        View table = activity.findViewById(R.id.mainTable);
        // area 2 (Garage) only, as a grid
        tap(CommandTest.findTag(table, 2));
        assertEquals(2, MainActivity.selectedZone);
        tap(CommandTest.findTag(activity.findViewById(R.id.mainTable), 901));
        assertEquals(1, MainActivity.zoneGridMode);
        table = activity.findViewById(R.id.mainTable);
        // the grid holds zone 3 (tag 3) only
        assertNull(StartTest.findText(table, " 01 - Front Door"));
        tap(withTagLast(table, 3)); // the grid cell (the area button Office has tag 3 too)
        assertEquals(Arrays.asList(3), MainActivity.extraZones);
        assertNotNull(StartTest.findText(activity.findViewById(R.id.mainTable), " 03 - Garage Door"));
    }

    @Test
    public void zoneActivationsOpenTheDailyChart() {
        panel();
        MainActivity activity = launch(10);
        tap(activity.findViewById(R.id.btn1));
        tap(activity.findViewById(R.id.btn1)); // counts view
        assertEquals(1, MainActivity.viewMode);
        TextView count = StartTest.findText(activity.findViewById(R.id.mainTable), "5");
        tap(count);
        assertEquals(6, MainActivity.clickCount);
        assertEquals(3, MainActivity.viewMode);
        assertEquals(activity.getString(R.string.actZoneDaily),
                ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
    }

    @Test
    public void logFilterAndEventTypeKept() {
        panel();
        MainActivity activity = launch(10);
        tap(activity.findViewById(R.id.btn2)); // log
        assertEquals(4, MainActivity.clickCount);
        MainActivity.logLines.add("Area 1 Unset16 Dec 2026 at 14:03:22");
        TableLayout table = activity.findViewById(R.id.mainTable);
        ImageButton toggle = find(table, ImageButton.class, new ArrayList<>()).get(0);
        tap(toggle);
        assertTrue(activity.filterEnabled);
        assertEquals(0, MainActivity.logLines.size());
        ArrayList<CheckBox> boxes = find(activity.findViewById(R.id.mainTable), CheckBox.class, new ArrayList<>());
        assertEquals(8, boxes.size());
        // default mask 0x17: box 3 (tamper) is off
        assertFalse(boxes.get(3).isChecked());
        tap(boxes.get(3));
        assertEquals(0x1F, activity.getSharedPreferences("Orisec", 0).getInt("mask", 0));
        boxes = find(activity.findViewById(R.id.mainTable), CheckBox.class, new ArrayList<>());
        assertTrue(boxes.get(3).isChecked());
    }

    @Test
    public void statusIconShowsWhatItMeans() {
        panel();
        MainActivity.areaStates[21] = 1; // fault in area 1
        MainActivity activity = launch(10);
        TableLayout table = activity.findViewById(R.id.mainTable);
        String fault = activity.getString(R.string.SystemFault);
        View icon = CommandTest.findTag(table, fault);
        assertTrue(icon instanceof ImageView);
        tap(icon);
        assertEquals(fault, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportNumberOpensTheDialler() {
        panel();
        MainActivity.supportLineCount = 2;
        MainActivity.buttonLabels = new String[]{"Installer", "Phone"};
        MainActivity.supportValues = new String[]{"Demo Alarms", "01234 567890"};
        MainActivity activity = launch(0x80); // the support key alone, on btn1
        tap(activity.findViewById(R.id.btn1));
        assertEquals(8, MainActivity.clickCount);
        tap(StartTest.findText(activity.findViewById(R.id.mainTable), "01234 567890"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:01234 567890", intent.getData().toString());
    }

    private static int colorOf(View cell) {
        return ((ColorDrawable) cell.getBackground()).getColor();
    }

    /** Cell (pixel row y 0..31, column x 0..127) of the keypad display. */
    private static View cell(TableLayout table, int y, int x) {
        return ((TableRow) table.getChildAt(y + 1)).getChildAt(x);
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-xhdpi")
    public void keypadShowsTheDisplayText() throws Exception {
        panel();
        MainActivity activity = launch(0x40); // the keypad key alone, on btn1
        // the display rows are built a few per timer tick
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(4));
        tap(activity.findViewById(R.id.btn1));
        assertEquals(7, MainActivity.clickCount);
        TableLayout table = activity.findViewById(R.id.mainTable);
        assertEquals(34, table.getChildCount());
        assertEquals(128, ((TableRow) table.getChildAt(1)).getChildCount());
        // no panel data and no company id: the placeholder frame
        assertEquals(Color.WHITE, colorOf(cell(table, 0, 0)));
        assertEquals(Color.WHITE, colorOf(cell(table, 0, 64)));
        assertTrue(Color.WHITE != colorOf(cell(table, 3, 64)));

        // the four lines as the panel sends them
        activity.writeDisplayLine("ALARM", 0);
        activity.writeDisplayLine("", 1);
        activity.writeDisplayLine("HOUSE UNSET", 2);
        activity.writeDisplayLine("", 3);
        tap(activity.findViewById(R.id.btn1)); // a repaint, as after a reply
        table = activity.findViewById(R.id.mainTable);
        String text = "ALARM";
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += CommandCosts.getCost(text.charAt(i), 0);
        }
        int column = (128 - width) / 2; // 1-based start column of the centred text
        for (int i = 0; i < text.length(); i++) {
            byte[] glyph = CommandCosts.getGlyph(text.charAt(i));
            for (int x = 0; x < glyph.length; x++) {
                for (int bit = 0; bit < 8; bit++) {
                    boolean lit = (glyph[x] & (1 << bit)) != 0;
                    assertEquals("char " + i + " col " + x + " bit " + bit, lit,
                            colorOf(cell(table, bit, column - 1 + x)) == Color.WHITE);
                }
            }
            column += glyph.length + 1;
        }
        // the frame is gone, the blank line 2 is dark
        assertTrue(Color.WHITE != colorOf(cell(table, 0, 0)));
        for (int x = 0; x < 128; x++) {
            assertTrue(Color.WHITE != colorOf(cell(table, 8 + 3, x)));
        }

        StartTest.writeScreen(activity, "target/keypad.png");
    }
}
