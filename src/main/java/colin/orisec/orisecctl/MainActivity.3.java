package colin.orisec.orisecctl;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static int defaultHighlightColour;
    private static int defaultThemeColour;
    private static int selectedColourIndex;

    public static int levelIndex;
    public static int selectedIndex;
    public static int clipIndex;

    public static int batteryLevel;

    public static String appPassword;
    /**
     * The per-site lists are read as parallel lists indexed by site. siteNames.size() is the bound
     * used before indexing the others by selectedIndex or by the colour-grid index, so they must
     * all stay the same length.
     */
    public static List<String> siteNames;
    public static List<String> serials;
    public static List<String> ipAddresses;
    public static List<String> intervals;
    public static List<String> passwords;
    public static List<String> authKeys;
    public static List<Integer> ports;
    public static List<Integer> rgbColours;
    public static List<Integer> eventMasks;
    public static List<Integer> heights;
    public static List<Integer> siteFlags;
    public static List<String> zoneNames;
    public static String[] buttonLabels;
    public static int[] itemValues;
    public static int[] colorPalette;
    public static int[] alertFlags;
    public static int[] areaCounts;
    public static int[] areaTotals;
    public static int[] zoneMasks;
    /**
     * Bit n of appOptions belongs to settingsOptions entry n + 1, because entry 0 is the header
     * row. softKeys maps to settingsSoftKeys the same way.
     */
    public static int appOptions;
    public static int softKeys;
    public static boolean compactMode;
    public static int activeCameraMask;
    public static int iconSize;
    public static int logoCount;

    // Index of the selected settings menu
    private static int accentColor;
    private static int screenHeight;
    private static int screenWidth;
    // Used to change themes on customisation screen
    private static int themeColor;
    private static int highlightColor;
    private boolean headerFlag;
    VideoView videoView;
    // Default theme colours
    int[] themePresets;
    int[] alarmMasks;
    int[] alarmIcons;
    // Icons for the settings menu buttons
    int[] markerPositions;
    private View.OnClickListener addSiteListener;
    private View.OnClickListener arrowClickListener;
    private View.OnClickListener areaClickListener;
    // Reset all
    private View.OnClickListener clearAllListener;
    // Deletes a site profile
    private View.OnClickListener deleteSiteListener;
    // For handling menu bar clicks
    private View.OnClickListener footerListener;
    // For selecting a profile from the list
    private View.OnClickListener pauseClickListener;

    /**
     * Rebuilds the whole settings screen from scratch on every call, so all state must live in the
     * static fields and never only in the views. Menu 1 shows the app-wide options. Any other menu
     * index shows the selected site's fields and builds the profile list in the bottom table.
     */
    private void buildSettingsView(final TableLayout tl) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        TextView textView = findViewById(R.id.infoText);
        // Initialise the settings screen
        textView.setText(getResources().getString(R.string.setupSettings));
        // Clear buttons and layout
        tl.removeAllViews();
        // Set menu bar colour and gravity
        LinearLayout linearLayout = findViewById(R.id.menuBarLayout);
        linearLayout.removeAllViews();
        linearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack3));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Three footer buttons share the width left after 100 px of padding. For example, a 1080
        // px screen gives (1080 - 100) / 3 = 326 px per button.
        int footerWidth = (screenWidth - 100) / 3;
        int footerHeight = textView.getHeight();
        for (int i = 0; i < getResources().getStringArray(R.array.settingsMenus).length; ++i) {
            // Select normal button colour
            int backColour = themeColor;
            int liteColour = highlightColor;
            // The currently selected menu is drawn in the highlight colour, and the others in the
            // theme colour.
            if (accentColor == i) backColour = liteColour;
            // First build background for footers
            int radius = 30;
            // The text size is fitted on a bitmap only 60% as wide, so the label still fits once
            // the marker takes space on the left. With 326 px that is 195 px.
            Bitmap buttonBack = createRoundedBitmap((int) (footerWidth * .6), footerHeight, radius, backColour);
            // Get text for footers
            String label = getResources().getStringArray(R.array.settingsMenus)[i];
            int textSize = fitTextSize(buttonBack, label);
            // Now build background for footers
            Bitmap btnBitmap = createRoundedBitmap(footerWidth, footerHeight, radius, backColour);
            // Now load the menu marker
            Bitmap buttonMarker = BitmapFactory.decodeResource(getResources(), markerPositions[i]);
            // Create button with a marker overlaid
            Bitmap button = overlayBitmap(btnBitmap, buttonMarker, 3, -1);
            // The label starts 20 px past the marker's width so the two never overlap.
            int margin = measureBitmapWidth(buttonMarker) + 20;
            btnBitmap = drawLabelOnBitmap(button, label, textSize, margin, -1, Color.WHITE);

            ImageButton btn = new ImageButton(this);
            btn.setImageBitmap(btnBitmap);
            btn.setPadding(0, 0, 0, 0);
            btn.setBackgroundColor(Color.TRANSPARENT);
            // The button id is the menu index, 0 to length - 1.
            btn.setId(i + 0);
            btn.setOnClickListener(footerListener);
            btn.setPadding(5, 5, 5, 5);
            linearLayout.addView(btn);
        }
        ScrollView scrollView2 = findViewById(R.id.scrollView2);
        // The profile list scroll view is shown only on menu 0.
        if (accentColor == 0) {
            scrollView2.setVisibility(View.VISIBLE);
        } else {
            scrollView2.setVisibility(View.GONE);
        }
        ViewGroup.LayoutParams params2 = scrollView2.getLayoutParams();
        params2.height = siteNames.size() > 1 ? (siteNames.size() == 2 ? screenHeight / 3 : screenHeight / 2) : screenHeight / 4;
        // This assignment replaces the one above, so the height ends up as 200 px per site. For
        // example, 3 sites give 600 px and an empty list gives 0.
        params2.height = siteNames.size() * 200;
        scrollView2.setLayoutParams(params2);
        ScrollView scrollView = findViewById(R.id.scrollView);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        params.height = screenHeight / 2;
        scrollView.setLayoutParams(params);
        TableLayout tl2 = findViewById(R.id.bottomTable);
        tl2.removeAllViews();
        // Blank first row
        TableRow row = new TableRow(MainActivity.this);
        row.setMinimumHeight(50);
        tl.addView(row);
        TableRow tRow;
        TextView tv;
        if (accentColor == 1) {
            // Show password
            tRow = new TableRow(MainActivity.this);
            tRow.setGravity(Gravity.CENTER_VERTICAL);
            double elmWidth = screenWidth * .5;
            TableRow.LayoutParams tlParams = new TableRow.LayoutParams();
            // Spanning two columns lets this layout cover both the label and the value columns of
            // the table.
            tlParams.span = 2;
            LinearLayout pwLayout = new LinearLayout(this);
            pwLayout.setOrientation(LinearLayout.HORIZONTAL);
            pwLayout.setLayoutParams(tlParams);
            pwLayout.setTag(100);
            tv = new TextView(this);
            tv.setText(getResources().getString(R.string.setupAppPassword));
            // setTextAppearance(int) exists only from API 23 (M), so older devices use the Context
            // overload.
            if (sdk < Build.VERSION_CODES.M) {
                tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
            } else {
                tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
            }
            pwLayout.addView(tv);
            EditText editText = new EditText(this);
            editText.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
            editText.setPadding(0, 20, 10, 20);
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setId(100);
            editText.setMinWidth((int) elmWidth);
            String password = appPassword;
            editText.setText(maskPassword(password));
            pwLayout.addView(editText);
            tRow.addView(pwLayout);
            tl.addView(tRow);
            // Separator
            tl.addView(createRow(5));
            // Show screen options
            // Add a blank row
            row = new TableRow(MainActivity.this);
            row.setMinimumHeight(50);
            tl.addView(row);
            // Show menu header
            tRow = new TableRow(MainActivity.this);
            tRow.setGravity(Gravity.CENTER_VERTICAL);
            tv = new TextView(this);
            tv.setText(getResources().getStringArray(R.array.settingsOptions)[0]);
            tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);

            if (sdk < Build.VERSION_CODES.M) {
                tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
            } else {
                tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
            }
            tv.setTextColor(MainActivity.themeColor);
            tRow.addView(tv);
            tl.addView(tRow);
            // Show menu options
            for (int i = 1; i < getResources().getStringArray(R.array.settingsOptions).length; ++i) {
                tRow = new TableRow(MainActivity.this);
                tRow.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout labelLayout = new LinearLayout(this);
                labelLayout.setOrientation(LinearLayout.HORIZONTAL);
                labelLayout.setGravity(Gravity.CENTER_VERTICAL);
                tv = new TextView(this);
                tv.setText(getResources().getStringArray(R.array.settingsOptions)[i]);

                if (sdk < Build.VERSION_CODES.M) {
                    tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
                } else {
                    tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                }
                tv.setWidth((screenWidth / 2) + (screenWidth / 8) + 5);
                // Display labels
                labelLayout.addView(tv);
                CheckBox cb = new CheckBox(this);
                // Row i maps to bit i - 1. For example, row 3 tests bit 2, mask 4.
                boolean cbState = (appOptions & (1 << (i - 1))) != 0;
                cb.setChecked(cbState);
                // The tag carries the mask, so the shared handler shape knows which bit to flip
                // without capturing i.
                cb.setTag(Integer.valueOf(1 << (i - 1)));
                // Add a listener for check boxes
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Gets a reference to the view
                        CheckBox cb = (CheckBox) v;
                        // obtain new tag for each row
                        int tag = ((Integer) cb.getTag());
                        // XOR option bit
                        MainActivity.appOptions ^= tag;
                        saveTableEdits();
                        // redraw table to show change
                        refreshScreen();
                    }
                });
                labelLayout.addView(cb);
                tRow.addView(labelLayout);
                tl.addView(tRow);
            }
            // Separator
            tl.addView(createRow(5));
            // Show soft key options
            // Add a blank row
            row = new TableRow(MainActivity.this);
            row.setMinimumHeight(50);
            tl.addView(row);
            // Show key names
            tRow = new TableRow(MainActivity.this);
            tRow.setGravity(Gravity.CENTER_VERTICAL);
            tv = new TextView(this);
            tv.setText(getResources().getStringArray(R.array.settingsSoftKeys)[0]);
            tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);

            if (sdk < Build.VERSION_CODES.M) {
                tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
            } else {
                tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
            }

            tv.setTextColor(MainActivity.themeColor);
            tRow.addView(tv);
            tl.addView(tRow);
            for (int i = 1; i < getResources().getStringArray(R.array.settingsSoftKeys).length; ++i) {
                // Show checkboxes names
                tRow = new TableRow(MainActivity.this);
                tRow.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout labelLayout = new LinearLayout(this);
                labelLayout.setOrientation(LinearLayout.HORIZONTAL);
                labelLayout.setGravity(Gravity.CENTER_VERTICAL);
                // Display Icons
                int backColour = MainActivity.themeColor;
                // The soft key icon is a square one eighth of the screen wide. For example, 1080 /
                // 8 = 135 px.
                int keyWidth = screenWidth / 8;
                Bitmap bitmap = createRoundedBitmap(keyWidth, keyWidth, 30, backColour);
                Bitmap alarmBmp = BitmapFactory.decodeResource(getResources(), alarmMasks[i]);
                Bitmap key = overlayBitmap(bitmap, alarmBmp, -1, -1);

                ImageButton btn = new ImageButton(this);
                btn.setImageBitmap(key);
                btn.setBackgroundColor(Color.TRANSPARENT);
                btn.setPadding(5, 5, 5, 5);
                labelLayout.addView(btn);
                tv = new TextView(this);
                tv.setText(getResources().getStringArray(R.array.settingsSoftKeys)[i]);

                if (sdk < Build.VERSION_CODES.M) {
                    tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
                } else {
                    tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                }
                tv.setWidth(screenWidth / 2);
                // Display labels
                labelLayout.addView(tv);
                CheckBox cb = new CheckBox(this);
                // This uses the same row-to-bit mapping as the options. Entry 0 of alarmMasks goes
                // with the header row and is never drawn.
                boolean cbState = (softKeys & (1 << (i - 1))) != 0;
                cb.setChecked(cbState);
                cb.setTag(Integer.valueOf(1 << (i - 1)));
                // Add a listener for check boxes
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Gets a reference to the view
                        CheckBox cb = (CheckBox) v;
                        // obtain new tag for each row
                        int tag = ((Integer) cb.getTag());
                        // XOR option bit
                        MainActivity.softKeys ^= tag;
                        // The slot buttons are updated from the new softKeys value before it is
                        // saved and the screen is redrawn.
                        updateSlotButtons();
                        saveTableEdits();
                        // redraw table to show change
                        refreshScreen();
                    }
                });
                labelLayout.addView(cb);
                tRow.addView(labelLayout);
                tl.addView(tRow);
            }
            // Separator
            tl.addView(createRow(5));
            // When headerFlag is set, the whole theme colour section is left out and only the
            // spacing before Reset changes.
            if (!headerFlag) {
                // Show default theme colours
                tRow = new TableRow(MainActivity.this);
                tRow.setGravity(Gravity.CENTER_VERTICAL);
                tRow.setPadding(0, 50, 0, 0);
                LinearLayout colourLayout = new LinearLayout(this);
                colourLayout.setOrientation(LinearLayout.VERTICAL);
                colourLayout.setLayoutParams(tlParams);
                // Display labels
                tv = new TextView(this);
                tv.setText(getResources().getString(R.string.setupDefaultThemes));
                tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
                tv.setTextColor(MainActivity.themeColor);

                colourLayout.addView(tv);
                LinearLayout labelLayout = null;
                // Preset colours are packed 0xRRGGBB values without alpha.
                for (int i = 0; i < themePresets.length; ++i) {
                    // Ten columns
                    if (i % 10 == 0) {
                        labelLayout = new LinearLayout(this);
                        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
                        labelLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        labelLayout.setLayoutParams(tlParams);
                    }
                    ImageButton btn = new ImageButton(this);
                    btn.setId(i + 0);
                    // The packed value is split into channels. For example, 0x3366CC gives r 0x33,
                    // g 0x66 and b 0xCC, and Color.rgb makes it opaque.
                    btn.setBackgroundColor(Color.rgb(themePresets[i] >> 16 & 0xFF, themePresets[i] >> 8 & 0xFF, themePresets[i] & 0xFF));
                    // themeColor carries 0xFF alpha from Color.rgb, so alpha is masked off before
                    // comparing with the alpha-free preset.
                    boolean checked = (MainActivity.themeColor & 0x00FFFFFF) == themePresets[i];
                    btn.setImageResource(checked ? R.drawable.ok_24 : R.drawable.ok2_24);
                    btn.setPadding(20, 10, 20, 10);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The chosen index is kept in a static field because the dialog's Yes
                            // handler runs later and reads it there. The site colour copy dialog
                            // uses the same field, so only one of these dialogs can be pending at
                            // a time.
                            selectedColourIndex = view.getId();
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(getResources().getString(R.string.setupTheme))
                                    .setIcon(R.drawable.warning2_48)
                                    .setMessage(getResources()
                                            .getString(R.string.setupNewThemeColour))
                                    .setNegativeButton(getResources().getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    vibrateIfEnabled();
                                                    // User cancelled the dialog
                                                    dialog.cancel();
                                                }
                                            })
                                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            vibrateIfEnabled();
                                            dialog.dismiss();
                                            int themeColour = themePresets[selectedColourIndex];
                                            MainActivity.themeColor = Color.rgb(themeColour >> 16 & 0xFF, themeColour >> 8 & 0xFF, themeColour & 0xFF);
                                            // Highlight is a lighter shade of the theme colour
                                            themeColour += themeColour == 0 ? 0x404040 : 0x202020;
                                            MainActivity.highlightColor = Color.rgb(themeColour >> 16 & 0xFF, themeColour >> 8 & 0xFF, themeColour & 0xFF);
                                            // Force a redraw
                                            refreshScreen();
                                        }
                                    })
                                    .show();
                        }
                    });
                    labelLayout.addView(btn);
                    if (i % 10 == 0)
                        colourLayout.addView(labelLayout);
                }
                tRow.addView(colourLayout);
                tl.addView(tRow);
                // Customise theme colour
                // Show default theme and highlight colours
                tRow = new TableRow(MainActivity.this);
                tRow.setGravity(Gravity.CENTER_VERTICAL);
                tRow.setPadding(0, 50, 0, 0);
                LinearLayout defaultsLayout = new LinearLayout(this);
                defaultsLayout.setOrientation(LinearLayout.HORIZONTAL);
                defaultsLayout.setGravity(Gravity.CENTER_VERTICAL);
                // Display labels
                tv = new TextView(this);
                tv.setText(getResources().getString(R.string.setupThemeColour));
                tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
                tv.setWidth((int)(screenWidth * .42));

                defaultsLayout.addView(tv);
                ImageButton btn = new ImageButton(this);
                btn.setBackgroundColor(defaultThemeColour);
                // This compares full ARGB values, alpha included.
                btn.setImageResource(defaultThemeColour == MainActivity.themeColor ? R.drawable.ok_24 : R.drawable.ok2_24);
                btn.setPadding(0, 10, 0, 10);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the theme colour is reset here; the highlight keeps its current
                        // value.
                        MainActivity.themeColor = defaultThemeColour;
                        // Force a redraw
                        refreshScreen();
                    }
                });
                defaultsLayout.addView(btn);
                tRow.addView(defaultsLayout);
                tl.addView(tRow);
                // Add RGB seekbar
                addRgbSeekBars(tl, themeColor, 300);
                // Customise highlight colour
                // Show default theme and highlight colours
                tRow = new TableRow(MainActivity.this);
                tRow.setGravity(Gravity.CENTER_VERTICAL);
                tRow.setPadding(0, 50, 0, 0);
                defaultsLayout = new LinearLayout(this);
                defaultsLayout.setOrientation(LinearLayout.HORIZONTAL);
                defaultsLayout.setGravity(Gravity.CENTER_VERTICAL);
                // Display labels
                tv = new TextView(this);
                tv.setText(getResources().getString(R.string.setupThemeHighlight));

                if (sdk < Build.VERSION_CODES.M) {
                    tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
                } else {
                    tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                }
                tv.setWidth((int)(screenWidth * .42));

                defaultsLayout.addView(tv);
                btn = new ImageButton(this);
                btn.setBackgroundColor(defaultHighlightColour);
                btn.setImageResource(defaultHighlightColour == highlightColor ? R.drawable.ok_24 : R.drawable.ok2_24);
                btn.setPadding(0, 10, 0, 10);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.highlightColor = defaultHighlightColour;
                        // Force a redraw
                        refreshScreen();
                    }
                });
                defaultsLayout.addView(btn);
                tRow.addView(defaultsLayout);
                tl.addView(tRow);
                // The seek bars are added after the highlight row, so they appear directly beneath
                // it.
                addRgbSeekBars(tl, highlightColor, 303);
            }
            // Add Terms and Conditions and Reset All
            tRow = new TableRow(MainActivity.this);
            tRow.setGravity(Gravity.CENTER);
            LinearLayout buttonLayout = new LinearLayout(this);
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            buttonLayout.setLayoutParams(tlParams);
            buttonLayout.setPadding(5, footerHeight, 5, 5);

            String label = getResources().getString(R.string.setupTandCs);
            // The Terms button is half the screen wide and two footer heights tall.
            int wd = screenWidth / 2;
            int ht = footerHeight * 2;
            int radius = 30;
            Bitmap scrollBmp = BitmapFactory.decodeResource(getResources(), R.drawable.scroll_w_30);
            // Now build background for footers
            Bitmap btnBitmap = createRoundedBitmap(wd, ht, radius, themeColor);
            // Create button with a bar overlaid
            btnBitmap = overlayBitmap(btnBitmap, scrollBmp, radius / 3, -1);

            int margin = measureBitmapWidth(scrollBmp) + 20;
            int textSize = -1;
            btnBitmap = drawLabelOnBitmap(btnBitmap, label, textSize, margin, -1, Color.WHITE);
            ImageButton btn = new ImageButton(this);
            btn.setImageBitmap(btnBitmap);
            btn.setPadding(0, 0, 0, 0);
            btn.setBackgroundColor(Color.TRANSPARENT);
            btn.setId(101);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/terms-conditions.html"));
                    MainActivity.this.startActivity(browserIntent);
                }
            });
            buttonLayout.addView(btn);
            // A little space between the 2 buttons
            ImageButton btn2 = new ImageButton(this);
            btn2.setBackgroundColor(Color.TRANSPARENT);
            // This transparent spacer pushes Reset further down. With a 100 px footer it adds 800
            // px when headerFlag is set and 200 px otherwise.
            int space = footerHeight * (headerFlag ? 8 : 2);
            btn2.setPadding(0, 0, 0, space);
            buttonLayout.addView(btn2);
            label = getResources().getString(R.string.setupReset);
            wd = screenWidth / 2;
            btnBitmap = createRoundedBitmap(wd, footerHeight, radius, highlightColor);
            margin = -1;
            textSize = -1;
            btnBitmap = drawLabelOnBitmap(btnBitmap, label, textSize, margin, -1, Color.WHITE);
            btn2 = new ImageButton(this);
            btn2.setImageBitmap(btnBitmap);
            btn2.setPadding(0, 0, 0, 0);
            btn2.setBackgroundColor(Color.TRANSPARENT);
            btn2.setId(102);
            btn2.setOnClickListener(clearAllListener);
            buttonLayout.addView(btn2);
            tRow.addView(buttonLayout);
            tl.addView(tRow);
            // Add bottom line
            // Add a blank row
            row = new TableRow(MainActivity.this);
            // The trailing blank row leaves room below the last button. For example, a 2400 px
            // screen gives 160 px.
            row.setMinimumHeight(screenHeight / 15);
            tl.addView(row);
        } else {
            CheckBox cb;
            double labWidth = screenWidth * .25;
            double editWidth = screenWidth * .65;
            // Only show site settings if a site is selected
            if (selectedIndex < siteNames.size()) {
                for (int i = 0; i < getResources().getStringArray(R.array.settingsItems).length; ++i) {
                    // Bit 0 of the site flags chooses which address fields are shown. When it is
                    // clear, item 3 is skipped. When it is set, items 4 and 5 are skipped.
                    // Reassigning i inside the loop carries on from the new index.
                    if ((siteFlags.get(selectedIndex) & 1) == 0) {
                        if (i == 3)
                            i = 4;
                    } else {
                        if (i == 4)
                            i = 6;
                    }
                    // Show menu options
                    tRow = new TableRow(MainActivity.this);
                    tRow.setGravity(Gravity.CENTER_VERTICAL);
                    // Display labels
                    tv = new TextView(MainActivity.this);
                    tv.setText(getResources().getStringArray(R.array.settingsItems)[i]);
                    tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);

                    // Labels use id 100 + item index, which keeps them apart from the value views
                    // whose id is the item index itself.
                    tv.setId(100 + i);
                    tv.setPadding(0, 0, 0, 0);
                    tRow.addView(tv);
                    // Display values
                    if ((i != 2) && (i != 7) && (i < 9)) {
                        EditText ed = new EditText(MainActivity.this);
                        ed.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
                        ed.setPadding(15, 5, 0, 20);
                        ed.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        ed.setId(i + 0);
                        ed.setMinWidth((int) editWidth);

                        switch (i) {
                            case 5:
                                ed.setText(String.format("%d", ports.get(selectedIndex)));
                                break;
                            case 0:
                                ed.setText(siteNames.get(selectedIndex));
                                break;
                            case 1:
                                ed.setText(maskPassword(passwords.get(selectedIndex)));
                                break;
                            case 3:
                                ed.setText(maskPassword(authKeys.get(selectedIndex)));
                                break;
                            case 4:
                                ed.setText(ipAddresses.get(selectedIndex));
                                break;
                            case 6:
                                ed.setText(serials.get(selectedIndex));
                                break;
                            case 8:
                                ed.setText(intervals.get(selectedIndex));
                                break;
                        }

                        tRow.addView(ed);
                    }

                    if (i == 2) {
                        cb = new CheckBox(MainActivity.this);
                        // Item 2 shows bit 0 of the site flags, the same bit that chooses the
                        // address fields above. Its click saves and redraws so the field set
                        // changes.
                        int combo = siteFlags.get(selectedIndex) & 1;
                        cb.setChecked(combo != 0);
                        cb.setId(i + 0);
                        cb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                saveTableEdits();
                                refreshScreen();
                            }
                        });
                        tRow.addView(cb);
                    }

                    // Item 7 shows bit 1 (mask 2) of the site flags. When it is set, the event
                    // check boxes are shown in a second row beneath it.
                    if (i == 7) {
                        cb = new CheckBox(MainActivity.this);
                        cb.setChecked((siteFlags.get(selectedIndex) & 2) != 0);
                        cb.setId(i + 0);
                        cb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                saveTableEdits();
                                // Reset the tr layout
                                refreshScreen();
                            }
                        });
                        tRow.addView(cb);
                        if (cb.isChecked()) {
                            // The check box row is committed here, and the event row built next is
                            // added by the shared tl.addView after the item blocks.
                            tl.addView(tRow);
                            tRow = new TableRow(MainActivity.this);
                            tRow.setGravity(Gravity.LEFT);
                            LinearLayout innerLayout = new LinearLayout(this);
                            innerLayout.setOrientation(LinearLayout.VERTICAL);
                            TableRow.LayoutParams spanParams = new TableRow.LayoutParams();
                            spanParams.span = 2;
                            innerLayout.setLayoutParams(spanParams);
                            LinearLayout labelLayout = null;
                            // There are eleven events in rows of four, giving rows of 4, 4 and 3.
                            // A row is added on reaching its fourth box; the last, partial row is
                            // added after the loop. Because 11 is not a multiple of 4, that row is
                            // never added twice.
                            for (int j = 0; j < 11; ++j) {
                                // Arrange in rows of four
                                if (j % 4 == 0) {
                                    labelLayout = new LinearLayout(this);
                                    labelLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    labelLayout.setGravity(Gravity.LEFT);
                                }

                                cb = new CheckBox(MainActivity.this);
                                cb.setText(getResources().getStringArray(R.array.settingsEvents)[j]);
                                cb.setMinimumWidth((int) (labWidth + editWidth) / 4);
                                cb.setChecked((eventMasks.get(selectedIndex) & (1 << j)) > 0);
                                // The check box id is the event's bit number. For example, event 5
                                // toggles mask 32 in the site's event mask.
                                cb.setId(j);
                                // Add a listener for check boxes
                                cb.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        // Toggle the event bit of the clicked check box
                                        int bit = ((CheckBox) view).getId();
                                        int mask = 1 << bit;
                                        int val = MainActivity.eventMasks.get(selectedIndex);
                                        val ^= mask;
                                        MainActivity.eventMasks.set(selectedIndex, val);
                                        saveTableEdits();
                                        // Reset the tr layout
                                        refreshScreen();
                                    }
                                });
                                labelLayout.addView(cb);
                                if (j % 4 == 3) {
                                    innerLayout.addView(labelLayout);
                                }
                            }
                            innerLayout.addView(labelLayout);
                            tRow.addView(innerLayout);
                        }
                    }

                    // Show icon
                    if (i == 9) {
                        LinearLayout labelLayout = new LinearLayout(this);
                        labelLayout.setOrientation(LinearLayout.VERTICAL);
                        // Keep track of rows so we can arrange button in columns
                        LinearLayout buttonsLayout = null;
                        for (int j = 0; j < alarmIcons.length; ++j) {
                            // Arrange buttons in rows of five
                            if (j % 5 == 0) {
                                buttonsLayout = new LinearLayout(this);
                                buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
                            }
                            ImageButton btn = new ImageButton(MainActivity.this);
                            btn.setId(j + 0);
                            // heights holds the index of the chosen icon for each site, and that
                            // icon's button is drawn in the highlight colour.
                            int backColour = heights.get(selectedIndex) == j ? highlightColor : themeColor;
                            btn.setBackgroundColor(backColour);
                            btn.setImageResource(alarmIcons[j]);
                            btn.setPadding(20, 10, 20, 10);

                            // Add a listener for each button
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    int index = view.getId();
                                    heights.set(selectedIndex, index);
                                    saveTableEdits();
                                    refreshScreen();
                                }
                            });
                            buttonsLayout.addView(btn);
                            if (j % 5 == 0)
                                labelLayout.addView(buttonsLayout);
                        }
                        // Get the column of button rows added to the table row
                        tRow.addView(labelLayout);
                        tRow.setPadding(0, 5, 0, 10);
                    }

                    // Show custom colour
                    if (i == 10) {
                        LinearLayout labelLayout = new LinearLayout(this);
                        labelLayout.setOrientation(LinearLayout.VERTICAL);
                        // Keep track of rows so we can arrange button in columns
                        LinearLayout buttonsLayout = null;
                        // There is one swatch for each site, taken from rgbColours. The ids are
                        // site indexes and are read back by the copy dialog.
                        for (int j = 0; j < siteNames.size(); ++j) {
                            // Arrange buttons in rows of six
                            if (j % 6 == 0) {
                                buttonsLayout = new LinearLayout(this);
                                buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
                            }
                            ImageButton btn = new ImageButton(MainActivity.this);
                            btn.setId(j + 0);
                            btn.setBackgroundColor(rgbColours.get(j));
                            boolean checked = selectedIndex == j;
                            btn.setImageResource(checked ? R.drawable.ok_24 : R.drawable.ok2_24);
                            btn.setPadding(20, 10, 20, 10);

                            // Add a listener for each button
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    selectedColourIndex = view.getId();
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle(getResources().getString(R.string.copy))
                                            .setIcon(R.drawable.warning2_48)
                                            .setMessage(String.format(getResources().getString(R.string.setupCopyFromSite) + " %1$d?", selectedColourIndex))
                                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    vibrateIfEnabled();
                                                    // User cancelled the dialog
                                                    dialog.cancel();
                                                }
                                            })
                                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    vibrateIfEnabled();
                                                    dialog.dismiss();
                                                    // The other site's colour value overwrites this
                                                    // site's colour; the source site keeps its own.
                                                    MainActivity.rgbColours.set(selectedIndex, MainActivity.rgbColours.get(selectedColourIndex));
                                                    saveTableEdits();
                                                    // Force a redraw
                                                    refreshScreen();
                                                }
                                            })
                                            .show();
                                }
                            });
                            buttonsLayout.addView(btn);
                            if (j % 6 == 0)
                                labelLayout.addView(buttonsLayout);
                        }
                        // Get the column of button rows added to the table row
                        tRow.addView(labelLayout);
                    }
                    tl.addView(tRow);

                    // The seek bars are added only after the colour row is in the table, so they
                    // appear beneath it.
                    if (i == 10) {
                        addRgbSeekBars(tl, rgbColours.get(selectedIndex), 310);
                    }
                }
            }
            // Add a blank row
            row = new TableRow(MainActivity.this);
            row.setMinimumHeight(screenHeight / 10);
            tl.addView(row);

            // Show list of profiles
            for (int i = 0; i < siteNames.size(); ++i) {
                tRow = new TableRow(MainActivity.this);
                tRow.setGravity(Gravity.CENTER_VERTICAL);
                // Display labels and values
                LinearLayout labelLayout = new LinearLayout(this);
                labelLayout.setOrientation(LinearLayout.HORIZONTAL);
                labelLayout.setGravity(Gravity.CENTER_VERTICAL);
                labelLayout.setLayoutParams(new TableRow.LayoutParams());
                // Profile rows alternate between two background colours by index parity.
                int back = (i & 1) == 0 ? R.color.colorOriBack2 : R.color.colorOriBack1;
                back = ContextCompat.getColor(this, back);
                tRow.setBackgroundColor(back);
                cb = new CheckBox(MainActivity.this);
                // The profile number shown is one-based, while the check box id is the zero-based
                // site index.
                cb.setChecked(i == selectedIndex);
                cb.setText(getResources().getString(R.string.profile) + " " + (i + 1) + " - " + siteNames.get(i));
                cb.setOnClickListener(pauseClickListener);
                cb.setId(i);
                cb.setMinimumWidth((int) editWidth);
                labelLayout.addView(cb);
                // Bitmap for delete button
                String label = getResources().getString(R.string.delete);
                int wd = (int) (screenWidth * .8);
                int ht = (int) (footerHeight * 1.0);
                int radius = 30;
                // Test bitmap first to get size
                Bitmap buttonBack = createRoundedBitmap(wd, ht, radius, themeColor);
                // The text size is measured on a bitmap 80% of the screen wide but drawn on one
                // only 30% wide, so the label may extend past the narrower button.
                int textSize = fitTextSize(buttonBack, label);
                // Now build background for footers
                buttonBack = createRoundedBitmap((int) (screenWidth * .3), ht, radius, themeColor);
                Bitmap minusBmp = BitmapFactory.decodeResource(getResources(), R.drawable.minus_32_w);
                // The minus icon is shrunk to 80% before its width is used for the label margin.
                minusBmp = scaleBitmap(minusBmp, 0.8);
                Bitmap btnBitmap = overlayBitmap(buttonBack, minusBmp, 10, -1);
                // Allow room for bitmap
                int margin = measureBitmapWidth(minusBmp) + 20;
                btnBitmap = drawLabelOnBitmap(btnBitmap, label, textSize, margin, -1, Color.WHITE);

                ImageButton btn = new ImageButton(MainActivity.this);
                // Display icons
                btn.setImageBitmap(btnBitmap);
                btn.setPadding(0, 0, 0, 0);
                btn.setBackgroundColor(Color.TRANSPARENT);
                btn.setOnClickListener(deleteSiteListener);
                // The delete button's id is the site index, the same as the profile check box in
                // its row.
                btn.setId(i);
                btn.setPadding(0, 20, 0, 20);
                labelLayout.addView(btn);
                tRow.addView(labelLayout);
                tl2.addView(tRow);
            }
            // Show add site button
            tRow = new TableRow(MainActivity.this);
            tRow.setGravity(Gravity.CENTER);
            String label = getResources().getString(R.string.setupAddNewSite);
            int wd = (int) (screenWidth * .6);
            int ht = (int) (footerHeight * 1.2);
            Bitmap plusBmp = BitmapFactory.decodeResource(getResources(), R.drawable.add_32_w);
            // Now build background for footers
            Bitmap btnBitmap = createRoundedBitmap(wd, ht, 30, themeColor);
            // Create button with a bar overlaid
            btnBitmap = overlayBitmap(btnBitmap, plusBmp, 10, -1);

            int margin = measureBitmapWidth(plusBmp) + 20;
            int textSize = -1;
            btnBitmap = drawLabelOnBitmap(btnBitmap, label, textSize, margin, -1, Color.WHITE);
            ImageButton btn = new ImageButton(this);
            btn.setImageBitmap(btnBitmap);
            btn.setPadding(0, 0, 0, 0);
            btn.setBackgroundColor(Color.TRANSPARENT);
            btn.setOnClickListener(addSiteListener);
            btn.setPadding(0, 20, 0, 20);
            tRow.addView(btn);
            tl2.addView(tRow);
            // Add a blank row
            row = new TableRow(MainActivity.this);
            row.setMinimumHeight(screenHeight / 10);
            tl2.addView(row);
            // Resize scrollview depending on how many sites
            params2 = scrollView2.getLayoutParams();
            params2.height = siteNames.size() * 200;
            // The list grows 200 px per site up to three sites, then stays at 600 px and scrolls.
            // For example, 2 sites give 400 px and 5 sites give 600 px.
            params2.height = siteNames.size() > 3 ? 600 : params2.height;
            scrollView2.setLayoutParams(params2);
        }
    }

}
