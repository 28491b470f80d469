/*
 * Exercises MainActivity's settings screen (999), the terms screen it returns to after a reset
 * (997) and the login form (998), with no panel. Most tests seed the "Orisec" SharedPreferences
 * through storeSites, then launch a new activity so onCreate loads them into MainActivity's static
 * per-site lists. Views are then found by class and id with find and clicked, and the main looper
 * is idled after every click so the redrawn table can be read. Checks cover both the statics and
 * the stored preferences, showing that an edit is kept in memory and also written out.
 */
package colin.orisec.orisecctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Settings screen (999), its menus, sites and colours, and the login form (998). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Stores terms accepted, the app password and the named sites, as saveSettings would. */
    private static void storeSites(String appPassword, int index, String... names) {
        // Writes the same "Orisec" file that onCreate reads; acceptedTerms 2 is the value
        // StartTest sees stored after ACCEPT, so the launch skips the terms screen.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Orisec", Context.MODE_PRIVATE).edit();
        editor.putInt("acceptedTerms", 2);
        editor.putString("appPassword", appPassword);
        // index is the position of the selected site.
        editor.putInt("index", index);
        editor.putInt("listCount", names.length);
        for (int i = 0; i < names.length; i++) {
            editor.putString("site" + i, names[i]);
            // Ports are 10001 plus the position, so three sites get 10001, 10002 and 10003; the
            // delete test reads them back to see which entries moved.
            editor.putInt("port" + i, 10001 + i);
        }
        // commit writes at once, so the file is complete before the activity is launched.
        editor.commit();
    }

    /** Every per-site list has n entries. */
    private static void assertSiteLists(int n) {
        // The twelve per-site lists are parallel and must always be the same length; an add or
        // delete that missed one would put every later index out of step.
        for (java.util.List<?> list : new java.util.List<?>[]{MainActivity.siteNames, MainActivity.passwords,
                MainActivity.ipAddresses, MainActivity.ports, MainActivity.serials, MainActivity.siteFlags,
                MainActivity.authKeys, MainActivity.companyIds, MainActivity.intervals, MainActivity.rgbColours,
                MainActivity.siteIconIndexes, MainActivity.eventMasks}) {
            assertEquals(n, list.size());
        }
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("Orisec", Context.MODE_PRIVATE);
    }

    private static MainActivity launch() {
        // setup runs create, start and resume; idling the looper then runs whatever they posted,
        // so the first screen is drawn before the caller reads it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first view under root of that class with that id, or null. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, int id) {
        // Depth-first, with root before its children in order, so the first match in layout order
        // is returned; passing View.NO_ID finds a view of that class that has no id.
        if (type.isInstance(root) && root.getId() == id) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View mainTable(MainActivity activity) {
        return activity.findViewById(R.id.mainTable);
    }

    private static View bottomTable(MainActivity activity) {
        return activity.findViewById(R.id.bottomTable);
    }

    /** fbtn0 opens settings (menu 0: the selected site and the profile list). */
    private static void openSettings(MainActivity activity) {
        click(activity.findViewById(R.id.fbtn0));
        // 999 is the settings screen.
        assertEquals(999, MainActivity.clickCount);
    }

    private static void menu(MainActivity activity, int index) {
        // The menu bar's ImageButtons have the menu number as their id.
        click(find(activity.findViewById(R.id.menuBarLayout), ImageButton.class, index));
    }

    private static void type(MainActivity activity, int id, String text) {
        // Field ids are small numbers inside mainTable; as these tests use them, 0 is the site
        // name, 4 the address and 5 the port.
        find(mainTable(activity), EditText.class, id).setText(text);
    }

    private static String field(MainActivity activity, int id) {
        return find(mainTable(activity), EditText.class, id).getText().toString();
    }

    @Test
    public void menuButtonsSwitchBetweenSiteAndAppOptions() {
        storeSites("", 0, "Home");
        MainActivity activity = launch();
        openSettings(activity);
        // Menu 0 opens on the stored site, so field 0 holds its name.
        assertEquals("Home", field(activity, 0));
        // Only typed, not saved: the menu switch below must keep it.
        type(activity, 0, "Home edited");

        menu(activity, 1);
        // app options: the app password field and the theme sliders, no site fields
        assertTrue(find(mainTable(activity), EditText.class, 100).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertNotNull(find(mainTable(activity), SeekBar.class, 300));
        // The app menu has no site name field.
        assertNull(find(mainTable(activity), EditText.class, 0));
        // scrollView2 is hidden while menu 1 is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView2).getVisibility());
        // the edit made on the menu left is kept
        assertEquals("Home edited", MainActivity.siteNames.get(0));

        // Menu 2 shows the site fields again, with the edit, and no app password field.
        menu(activity, 2);
        assertEquals("Home edited", field(activity, 0));
        assertNull(find(mainTable(activity), EditText.class, 100));
    }

    @Test
    public void addSiteSelectsANewSiteWithTheStoredDefaults() {
        storeSites("", 0, "Home");
        MainActivity activity = launch();
        openSettings(activity);
        type(activity, 0, "Home edited");

        // the add button is the only button of the profile list without an id
        click(find(bottomTable(activity), ImageButton.class, View.NO_ID));

        // The add appends one entry to every list and selects it, while the unsaved edit to site 0
        // is kept.
        assertEquals(2, MainActivity.siteNames.size());
        assertEquals(1, MainActivity.selectedIndex);
        assertEquals("Home edited", MainActivity.siteNames.get(0));
        // The new site gets default password, port and interval values instead of copies of site
        // 0's.
        assertEquals("1234", MainActivity.passwords.get(1));
        assertEquals(10001, (int) MainActivity.ports.get(1));
        assertEquals("5 Min", MainActivity.intervals.get(1));
        assertSiteLists(2);
        // the table shows the new site, and it is stored
        assertEquals("", field(activity, 0));
        assertEquals("10001", field(activity, 5));
        // listCount and index are stored at once, so the new site is saved without leaving
        // settings.
        assertEquals(2, prefs(activity).getInt("listCount", 0));
        assertEquals(1, prefs(activity).getInt("index", 0));
        assertEquals("Home edited", prefs(activity).getString("site0", null));
    }

    @Test
    public void profileCheckBoxKeepsTheEditsAndSelectsThatSite() {
        storeSites("", 0, "Home", "Shop");
        MainActivity activity = launch();
        openSettings(activity);
        type(activity, 0, "Home edited");

        // Profile checkboxes have the site's index as their id; checking 1 saves site 0's edit and
        // then loads site 1 into the fields.
        click(find(bottomTable(activity), CheckBox.class, 1));

        assertEquals(1, MainActivity.selectedIndex);
        assertEquals("Shop", field(activity, 0));
        assertEquals("Home edited", prefs(activity).getString("site0", null));
        assertEquals(1, prefs(activity).getInt("index", 0));
    }

    @Test
    public void deleteRemovesTheSiteFromEveryListAndKeepsTheSelectionValid() {
        // Starts with Barn, at index 2, selected.
        storeSites("", 2, "Home", "Shop", "Barn");
        MainActivity activity = launch();
        openSettings(activity);

        // deleting a site before the selected one moves the selection down with it
        click(find(bottomTable(activity), ImageButton.class, 0));
        assertEquals("[Shop, Barn]", MainActivity.siteNames.toString());
        assertEquals("[10002, 10003]", MainActivity.ports.toString());
        assertSiteLists(2);
        // Deleting index 0 moves Barn from 2 to 1, and the selection follows it.
        assertEquals(1, MainActivity.selectedIndex);
        assertEquals("Barn", field(activity, 0));

        // deleting the selected last site selects the one before it
        click(find(bottomTable(activity), ImageButton.class, 1));
        // Deleting index 1, which is both the selected and the last site, leaves index 0 selected.
        assertEquals("[Shop]", MainActivity.siteNames.toString());
        assertEquals(0, MainActivity.selectedIndex);
        assertEquals("Shop", field(activity, 0));
        assertEquals(1, prefs(activity).getInt("listCount", 0));
        // A default of -1 ensures that index 0 was really written.
        assertEquals(0, prefs(activity).getInt("index", -1));
    }

    @Test
    public void resetAllReturnsToAFirstStart() {
        storeSites("", 0, "Home", "Shop");
        MainActivity activity = launch();
        openSettings(activity);
        menu(activity, 1);

        // 102 is the reset-all button on menu 1.
        click(find(mainTable(activity), ImageButton.class, 102));

        // Every stored key is removed, not only the site entries.
        assertTrue(prefs(activity).getAll().isEmpty());
        assertSiteLists(0);
        // 997 is the first-start terms screen with its ACCEPT button.
        assertEquals(997, MainActivity.clickCount);
        assertNotNull(StartTest.findText(mainTable(activity), "ACCEPT"));
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView2).getVisibility());
    }

    /** Drags the bar as a user does: start, move to value, let go. */
    private static void drag(SeekBar bar, int value) {
        // Calls the bar's listener in the order a real drag does, start, change with fromUser
        // true, then stop, so code hooked to any of the three runs.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void slidersSetOneChannelOfTheirColourAndRedraw() {
        storeSites("", 0, "Home");
        MainActivity activity = launch();
        openSettings(activity);

        // 312: blue of the selected site's colour
        int before = MainActivity.rgbColours.get(0);
        drag(find(mainTable(activity), SeekBar.class, 312), 0x21);
        // Only the lowest byte changes, so 0xFF112233 with 0x21 gives 0xFF112221; the new value is
        // both in the list and stored as rgbColour0.
        assertEquals(before & 0xffffff00 | 0x21, (int) MainActivity.rgbColours.get(0));
        assertEquals(before & 0xffffff00 | 0x21, prefs(activity).getInt("rgbColour0", 0));

        // 301: green of the theme colour; the screen is drawn anew with the new value
        menu(activity, 1);
        // The stored theme is read before the drag to build the expected value.
        int theme = prefs(activity).getInt("theme", 0);
        SeekBar green = find(mainTable(activity), SeekBar.class, 301);
        drag(green, 0x42);
        // Green is bits 8 to 15, so 0xFF112233 with 0x42 gives 0xFF114233.
        assertEquals(theme & 0xffff00ff | 0x4200, prefs(activity).getInt("theme", 0));
        SeekBar redrawn = find(mainTable(activity), SeekBar.class, 301);
        // A different SeekBar object shows that the table was rebuilt, and the new bar starts at
        // 0x42.
        assertNotSame(green, redrawn);
        assertEquals(0x42, redrawn.getProgress());
        // The info bar's background is painted in the new theme colour.
        assertEquals(theme & 0xffff00ff | 0x4200,
                ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.infoText).getBackground()).getColor());
    }

    @Test
    public void sitesAndChoicesSurviveARestart() {
        // Only the terms are stored, so the activity starts with no site and no app password.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Orisec", Context.MODE_PRIVATE).edit();
        editor.putInt("acceptedTerms", 2);
        editor.commit();
        // nothing stored: onCreate loads no sites, so none may linger from another test
        for (java.util.List<?> list : new java.util.List<?>[]{MainActivity.siteNames, MainActivity.passwords,
                MainActivity.ipAddresses, MainActivity.ports, MainActivity.serials, MainActivity.siteFlags,
                MainActivity.authKeys, MainActivity.companyIds, MainActivity.intervals, MainActivity.rgbColours,
                MainActivity.siteIconIndexes, MainActivity.eventMasks}) {
            list.clear();
        }
        // selectedIndex and loginRequired are statics too, reset so that a previous test cannot
        // leave the login form or a stale selection.
        MainActivity.selectedIndex = 0;
        MainActivity.loginRequired = false;
        // as in a new process
        MainActivity.appPassword = null;
        // The controller is kept so the activity can be taken down through pause, stop and destroy
        // below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        openSettings(activity);
        // the app password is kept while there is no site yet
        menu(activity, 1);
        type(activity, 100, "4321");
        // Read before the toggle, so that after the restart the stored value can be checked as
        // this value with bit 0 flipped.
        int options = MainActivity.appOptions;
        // first app option (bit 0)
        click(mainTable(activity).findViewWithTag(1));
        menu(activity, 0);
        // The profile list's add button creates the site typed into below.
        click(find(bottomTable(activity), ImageButton.class, View.NO_ID));
        type(activity, 0, "Cottage");
        // Fields 4 and 5 are the address and port.
        type(activity, 4, "127.0.0.1");
        type(activity, 5, "10002");
        // notifications on (site flag bit 1)
        click(find(mainTable(activity), CheckBox.class, 7));
        // fbtn0 leaves settings for screen 0, and the values checked after the restart show this
        // step stored what was typed.
        click(activity.findViewById(R.id.fbtn0));
        assertEquals(0, MainActivity.clickCount);
        // Takes the activity down as the system would before a new process starts.
        controller.pause().stop().destroy();

        // These statics are changed so that the values seen after relaunch can only come from
        // storage.
        MainActivity.siteNames.clear();
        MainActivity.ports.clear();
        MainActivity.appOptions = 0;
        MainActivity.appPassword = "";
        activity = launch();

        assertEquals("[Cottage]", MainActivity.siteNames.toString());
        assertEquals("127.0.0.1", MainActivity.ipAddresses.get(0));
        assertEquals(10002, (int) MainActivity.ports.get(0));
        assertEquals(2, MainActivity.siteFlags.get(0) & 2);
        // The one tap flipped bit 0, so 0 becomes 1 and 1 becomes 0.
        assertEquals(options ^ 1, MainActivity.appOptions);
        assertEquals("4321", MainActivity.appPassword);
        // a stored app password means the login form comes first
        assertEquals(998, MainActivity.clickCount);
    }

    @Test
    public void rightPasswordOpensTheApp() {
        storeSites("4321", 0, "Home");
        MainActivity activity = launch();
        // Launch goes straight to the form.
        assertEquals(998, MainActivity.clickCount);
        // every button leads to the form until the password is given
        click(activity.findViewById(R.id.fbtn0));
        assertEquals(998, MainActivity.clickCount);

        ViewGroup form = (ViewGroup) mainTable(activity);
        // The form's second row holds the password field as its first child.
        EditText password = (EditText) ((ViewGroup) form.getChildAt(1)).getChildAt(0);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);     // masked
        password.setText("4321");
        click(StartTest.findText(form, activity.getString(R.string.logIn)));

        // After login, screen 0 is shown and loginRequired is cleared, so fbtn0 now reaches
        // settings.
        assertEquals(0, MainActivity.clickCount);
        assertFalse(MainActivity.loginRequired);
        click(activity.findViewById(R.id.fbtn0));
        assertEquals(999, MainActivity.clickCount);
    }

    @Test
    public void wrongPasswordKeepsTheFormAndSaysSo() {
        storeSites("4321", 0, "Home");
        MainActivity activity = launch();
        ViewGroup form = (ViewGroup) mainTable(activity);
        ((EditText) ((ViewGroup) form.getChildAt(1)).getChildAt(0)).setText("1111");

        click(StartTest.findText(form, activity.getString(R.string.logIn)));

        assertEquals(998, MainActivity.clickCount);
        assertTrue(MainActivity.loginRequired);
        assertNotNull(StartTest.findText(form, activity.getString(R.string.wrongPassword)));
        // The rejected entry is cleared from the field for another try.
        assertEquals("", ((TextView) ((ViewGroup) form.getChildAt(1)).getChildAt(0)).getText().toString());
    }
}
