package colin.orisec.orisecctl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.List;

// This part of the MainActivity class builds the keypad panel, draws the progress dots
// and fills the event log table. The members listed below are declared in other parts
// of the class and are used here:
//   private void paintBitCells(TableLayout layout, int column, int row, byte value)
//   private static Bitmap createFilledArc(int size, float startAngle, float sweep, int color)
//   private static Bitmap createStrokedArc(int size, int stroke, float startAngle, float sweep, int color)
//   private static Bitmap createRoundedBitmap(int width, int height, int radius, int color)
//   private Bitmap overlayBitmap(Bitmap base, Bitmap overlay, float x, float y)
//   private void renderArea(TableLayout layout, int area)
//   void writePacketString(String text, int area)
public class MainActivity extends AppCompatActivity {

    /**
     * When set, the next populateLog clears and refills the log table, then clears this flag.
     */
    public static boolean logRebuild;
    /**
     * Date text of the last header row added to the log table; "" after a rebuild.
     */
    private static String pendingText = "";
    /**
     * Number of log rows added since the last rebuild.
     */
    private static int shownLogCount;
    public static int[] areaCounts;
    public static int[] indexMap;
    public static int[] zoneMasks;
    public static int countdown;
    public static int[] alertFlags;
    public static int[] bypassZones;
    public static int[] cameraIds;
    public static boolean isInitialized;
    public static String[] partLabels;
    public static int buttonCount;
    private static int accentColor;
    private static int themeColor;
    public static String[] buttonLabels;
    private static int highlightColor;
    private static int screenHeight;
    private static int screenWidth;
    public static int areaCount;
    public static String activeKeyText;
    public static int selectedItem;
    public static String panelName;
    public static String[] cameraUrls;
    public static int panelState;
    public static List<String> logLines;
    public static int selectedIndex;
    public static List<String> companyIds;
    public static int panelMode;
    public static boolean isRunning;
    public static int[][] keyStateGrid;
    private static int appMask;
    public static String blankText;
    /**
     * buildKeypadPanel rebuilds the table and keypad only while this is false, and sets it to
     * true.
     */
    boolean isBusy;
    boolean filterEnabled;
    private TableRow[] rows;
    private int currentRow;
    VideoView videoView;
    private View.OnClickListener keyClickListener;
    private View.OnClickListener openClickListener;
    private View.OnClickListener alarmClickListener;
    private View.OnClickListener filterToggleListener;
    private View.OnClickListener eventCheckListener;

    /**
     * Shows the virtual keypad. While isBusy is false, it resets the table to the stored rows and
     * builds the 6 by 4 key grid. Every call repaints either the cells or the four areas. isBusy
     * is set at the end, so later calls skip both rebuilds.
     */
    private void buildKeypadPanel(TableLayout table) {
        ((TextView) findViewById(R.id.infoText))
            .setText(getResources().getString(R.string.kpVirtual));
        int color = highlightColor;
        if (!isBusy) {
            // rows[0] to rows[currentRow - 1] are re-added after the clear. Each must have no
            // other parent at this point, or addView throws IllegalStateException.
            table.removeAllViews();
            for (int i = 0; i < currentRow; i++) {
                TableRow tableRow = rows[i];
                tableRow.setBackgroundColor(themeColor);
                table.addView(tableRow);
            }
        }
        // Without a selected entry, only the raw cells are painted and the areas are skipped
        if (keyStateGrid[0][0] == 0 && companyIds.get(selectedIndex).length() <= 0) {
            int i = CommandCosts.count();
            for (int j = 0; j < i; j++) {
                // Cells go 128 per column, with both indexes 1-based. For example, j 130 lands in
                // column 2, row 3.
                paintBitCells(table, (j / 128) + 1, (j % 128) + 1, CommandCosts.valueAt(j));
            }
        } else {
            // A nonzero keyStateGrid[0][0] stops isRunning and renders the areas without writing
            // their strings. Otherwise areas 0 to 3 get an empty string, except area 1, which gets
            // blankText when it is non-empty.
            if (keyStateGrid[0][0] != 0) {
                isRunning = false;
            } else {
                for (int i = 0; i < 4; i++) {
                    if (i == 1 && blankText.length() > 0) {
                        writePacketString(blankText, i);
                    } else {
                        writePacketString("", i);
                    }
                }
            }
            renderArea(table, 0);
            renderArea(table, 1);
            renderArea(table, 2);
            renderArea(table, 3);
        }
        if (!isBusy) {
            ((LinearLayout) findViewById(R.id.backLayout)).setBackgroundColor(color);
            LinearLayout stackLayout = (LinearLayout) findViewById(R.id.windowStack);
            stackLayout.removeAllViews();
            stackLayout.setBackgroundColor(color);
            // A key is 20% of the screen width and 13% of half its height. Gaps are a fifth of the
            // key width and a sixth of its height. On 1080 by 1920 this gives keys of 216 by 124
            // and gaps of 43 and 20, so a row of four keys with three gaps is 993 pixels wide.
            int screenW = (int) (screenWidth * 0.2);
            int screenH = (int) (screenHeight / 2.0 * 0.13);
            int horizontalGap = (int) (screenWidth * 0.2) / 5;
            int verticalGap = (screenH / 6);
            LinearLayout row1 = new LinearLayout(this);
            // 0 is LinearLayout.HORIZONTAL and 1 is Gravity.CENTER_HORIZONTAL, so each row's keys
            // sit side by side, centred.
            row1.setOrientation(0);
            row1.setHorizontalGravity(1);
            ImageButton buttonKey1 = new ImageButton(this);
            // -1 is opaque white (0xFFFFFFFF) for the key face, drawn with corner radius 20.
            buttonKey1.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_1), -1.0f, -1.0f));
            // Ids run 1 to 22 in grid order, row by row, not by the face shown: key_4 has id 5 and
            // key_0 has id 14.
            buttonKey1.setId(1);
            buttonKey1.setOnClickListener(keyClickListener);
            buttonKey1.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey1.setBackgroundColor(color);
            row1.addView(buttonKey1);
            ImageButton buttonKey2 = new ImageButton(this);
            buttonKey2.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_2), -1.0f, -1.0f));
            buttonKey2.setId(2);
            buttonKey2.setOnClickListener(keyClickListener);
            buttonKey2.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey2.setBackgroundColor(color);
            row1.addView(buttonKey2);
            ImageButton buttonKey3 = new ImageButton(this);
            buttonKey3.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_3), -1.0f, -1.0f));
            buttonKey3.setId(3);
            buttonKey3.setOnClickListener(keyClickListener);
            buttonKey3.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey3.setBackgroundColor(color);
            row1.addView(buttonKey3);
            ImageButton buttonKey4Full = new ImageButton(this);
            buttonKey4Full.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_full2), -1.0f, -1.0f));
            buttonKey4Full.setId(4);
            buttonKey4Full.setOnClickListener(keyClickListener);
            // The last key in each row gets no right padding, so gaps fall only between keys.
            buttonKey4Full.setPadding(0, 0, 0, verticalGap);
            buttonKey4Full.setBackgroundColor(color);
            row1.addView(buttonKey4Full);
            stackLayout.addView(row1);
            LinearLayout row2 = new LinearLayout(this);
            row2.setOrientation(0);
            row2.setHorizontalGravity(1);
            ImageButton buttonKey4 = new ImageButton(this);
            buttonKey4.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_4), -1.0f, -1.0f));
            buttonKey4.setId(5);
            buttonKey4.setOnClickListener(keyClickListener);
            buttonKey4.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey4.setBackgroundColor(color);
            row2.addView(buttonKey4);
            ImageButton buttonKey5 = new ImageButton(this);
            buttonKey5.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_5), -1.0f, -1.0f));
            buttonKey5.setId(6);
            buttonKey5.setOnClickListener(keyClickListener);
            buttonKey5.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey5.setBackgroundColor(color);
            row2.addView(buttonKey5);
            ImageButton buttonKey6 = new ImageButton(this);
            buttonKey6.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_6), -1.0f, -1.0f));
            buttonKey6.setId(7);
            buttonKey6.setOnClickListener(keyClickListener);
            buttonKey6.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey6.setBackgroundColor(color);
            row2.addView(buttonKey6);
            ImageButton imageButtonPartOrArm = new ImageButton(this);
            imageButtonPartOrArm.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_part_arm3), -1.0f, -1.0f));
            imageButtonPartOrArm.setId(8);
            imageButtonPartOrArm.setOnClickListener(keyClickListener);
            imageButtonPartOrArm.setPadding(0, 0, 0, verticalGap);
            imageButtonPartOrArm.setBackgroundColor(color);
            row2.addView(imageButtonPartOrArm);
            stackLayout.addView(row2);
            LinearLayout row3 = new LinearLayout(this);
            row3.setOrientation(0);
            row3.setHorizontalGravity(1);
            ImageButton buttonKey7 = new ImageButton(this);
            buttonKey7.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_7), -1.0f, -1.0f));
            buttonKey7.setId(9);
            buttonKey7.setOnClickListener(keyClickListener);
            buttonKey7.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey7.setBackgroundColor(color);
            row3.addView(buttonKey7);
            ImageButton buttonKey8 = new ImageButton(this);
            buttonKey8.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_8), -1.0f, -1.0f));
            buttonKey8.setId(10);
            buttonKey8.setOnClickListener(keyClickListener);
            buttonKey8.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey8.setBackgroundColor(color);
            row3.addView(buttonKey8);
            ImageButton buttonKey9 = new ImageButton(this);
            buttonKey9.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_9), -1.0f, -1.0f));
            buttonKey9.setId(11);
            buttonKey9.setOnClickListener(keyClickListener);
            buttonKey9.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey9.setBackgroundColor(color);
            row3.addView(buttonKey9);
            ImageButton buttonKeyArea = new ImageButton(this);
            buttonKeyArea.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_area), -1.0f, -1.0f));
            buttonKeyArea.setId(12);
            buttonKeyArea.setOnClickListener(keyClickListener);
            buttonKeyArea.setPadding(0, 0, 0, verticalGap);
            buttonKeyArea.setBackgroundColor(color);
            row3.addView(buttonKeyArea);
            stackLayout.addView(row3);
            LinearLayout row4 = new LinearLayout(this);
            row4.setOrientation(0);
            row4.setHorizontalGravity(1);
            ImageButton buttonYes = new ImageButton(this);
            buttonYes.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_yes), -1.0f, -1.0f));
            buttonYes.setId(13);
            buttonYes.setOnClickListener(keyClickListener);
            buttonYes.setPadding(0, 0, horizontalGap, verticalGap);
            buttonYes.setBackgroundColor(color);
            row4.addView(buttonYes);
            ImageButton buttonKey0 = new ImageButton(this);
            buttonKey0.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_0), -1.0f, -1.0f));
            buttonKey0.setId(14);
            buttonKey0.setOnClickListener(keyClickListener);
            buttonKey0.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKey0.setBackgroundColor(color);
            row4.addView(buttonKey0);
            ImageButton buttonRef = new ImageButton(this);
            buttonRef.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_no), -1.0f, -1.0f));
            buttonRef.setId(15);
            buttonRef.setOnClickListener(keyClickListener);
            buttonRef.setPadding(0, 0, horizontalGap, verticalGap);
            buttonRef.setBackgroundColor(color);
            row4.addView(buttonRef);
            ImageButton imageButtonKeysAllOn = new ImageButton(this);
            imageButtonKeysAllOn.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_bypass), -1.0f, -1.0f));
            imageButtonKeysAllOn.setId(16);
            imageButtonKeysAllOn.setOnClickListener(keyClickListener);
            imageButtonKeysAllOn.setPadding(0, 0, 0, verticalGap);
            imageButtonKeysAllOn.setBackgroundColor(color);
            row4.addView(imageButtonKeysAllOn);
            stackLayout.addView(row4);
            LinearLayout row5 = new LinearLayout(this);
            row5.setOrientation(0);
            row5.setHorizontalGravity(1);
            ImageButton buttonBlank1 = new ImageButton(this);
            // The two blank keys are filled with the background colour instead of white and get no
            // id or listener. They only hold their place in the grid.
            buttonBlank1.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, color),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_blank), -1.0f, -1.0f));
            buttonBlank1.setPadding(0, 0, horizontalGap, verticalGap);
            buttonBlank1.setBackgroundColor(color);
            row5.addView(buttonBlank1);
            ImageButton buttonBlank3 = new ImageButton(this);
            buttonBlank3.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, color),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_blank), -1.0f, -1.0f));
            buttonBlank3.setPadding(0, 0, horizontalGap, verticalGap);
            buttonBlank3.setBackgroundColor(color);
            row5.addView(buttonBlank3);
            ImageButton buttonKeyChime = new ImageButton(this);
            buttonKeyChime.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_chime), -1.0f, -1.0f));
            buttonKeyChime.setId(17);
            buttonKeyChime.setOnClickListener(keyClickListener);
            buttonKeyChime.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKeyChime.setBackgroundColor(color);
            row5.addView(buttonKeyChime);
            ImageButton imageButtonBackSpace = new ImageButton(this);
            imageButtonBackSpace.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_back), -1.0f, -1.0f));
            imageButtonBackSpace.setId(18);
            imageButtonBackSpace.setOnClickListener(keyClickListener);
            imageButtonBackSpace.setPadding(0, 0, 0, verticalGap);
            imageButtonBackSpace.setBackgroundColor(color);
            row5.addView(imageButtonBackSpace);
            stackLayout.addView(row5);
            LinearLayout row6 = new LinearLayout(this);
            row6.setOrientation(0);
            row6.setHorizontalGravity(1);
            ImageButton buttonKeyLeft = new ImageButton(this);
            buttonKeyLeft.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_left_64), -1.0f, -1.0f));
            buttonKeyLeft.setId(19);
            buttonKeyLeft.setOnClickListener(keyClickListener);
            buttonKeyLeft.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKeyLeft.setBackgroundColor(color);
            row6.addView(buttonKeyLeft);
            ImageButton buttonKeyUp = new ImageButton(this);
            buttonKeyUp.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_up_64), -1.0f, -1.0f));
            buttonKeyUp.setId(20);
            buttonKeyUp.setOnClickListener(keyClickListener);
            buttonKeyUp.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKeyUp.setBackgroundColor(color);
            row6.addView(buttonKeyUp);
            ImageButton buttonKeyDown = new ImageButton(this);
            buttonKeyDown.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_down_64), -1.0f, -1.0f));
            buttonKeyDown.setId(21);
            buttonKeyDown.setOnClickListener(keyClickListener);
            buttonKeyDown.setPadding(0, 0, horizontalGap, verticalGap);
            buttonKeyDown.setBackgroundColor(color);
            row6.addView(buttonKeyDown);
            ImageButton buttonKeyRight = new ImageButton(this);
            buttonKeyRight.setImageBitmap(overlayBitmap(createRoundedBitmap(screenW, screenH, 20, -1),
                BitmapFactory.decodeResource(getResources(), R.drawable.key_right_64), -1.0f, -1.0f));
            buttonKeyRight.setId(22);
            buttonKeyRight.setOnClickListener(keyClickListener);
            buttonKeyRight.setPadding(0, 0, 0, verticalGap);
            buttonKeyRight.setBackgroundColor(color);
            row6.addView(buttonKeyRight);
            stackLayout.addView(row6);
        }
        // Set after the first pass, so later calls keep the table rows and keypad and only repaint
        // cells or areas.
        isBusy = true;
    }

    /**
     * Returns a square of side height + 2 × (width / 5), with the bitmap overlaid and a row of
     * dots along the bottom. The dot at index selected is filled and the rest are 2-pixel
     * outlines. With dots 0, none are drawn. With selected outside 0 to dots-1, every dot is
     * outlined.
     */
    private Bitmap drawProgressDots(Bitmap bitmap, int dots, int selected) {
        int height = bitmap.getHeight();
        int arcGap = (bitmap.getWidth() / 5);
        int totalHeight = height + (arcGap * 2);
        // Colour 0 is fully transparent in ARGB, so the square adds only empty margin.
        Bitmap overlayed = overlayBitmap(createRoundedBitmap(totalHeight, totalHeight, 0, 0), bitmap, -1.0f, -1.0f);
        // Centre the row of dots horizontally, 5 pixels apart
        int startX = (totalHeight - arcGap * dots - (dots - 1) * 5) / 2;
        // For example, with a 100 by 100 bitmap the dot size is 20 and the square is 140. With 4
        // dots, startX = (140 − 80 − 15) / 2 = 22, so dots start at x 22, 47, 72 and 97, with
        // their tops at y 120.
        for (int i = 0; i < dots; i++) {
            overlayed = overlayBitmap(overlayed, i == selected
                ? createFilledArc(arcGap, 0.0f, 360.0f, -1)
                : createStrokedArc(arcGap, 2, 0.0f, 360.0f, -1), ((arcGap + 5) * i) + startX, totalHeight - arcGap);
        }
        return overlayed;
    }

    /**
     * Fills the event log table. An empty log or a set logRebuild clears the table and both
     * counters and redraws the filter controls. Lines are then appended from shownLogCount.
     */
    private void populateLog(TableLayout table) {
        ((TextView) findViewById(R.id.infoText))
            .setText((logLines.size() < countdown
                    ? getResources().getString(R.string.logLoading) + countdown
                    : getResources().getString(R.string.log)));
        // pendingText and shownLogCount are static, so they outlive this activity instance until
        // reset here.
        if (logLines.size() == 0 || logRebuild) {
            table.removeAllViews();
            pendingText = "";
            shownLogCount = 0;
            if (isInitialized) {
                TableRow row = new TableRow(this);
                row.setPadding(0, 10, 0, 10);
                // 17 is Gravity.CENTER, centring both ways.
                row.setGravity(17);
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(0);
                linearLayout.setGravity(17);
                ImageButton imageButton = new ImageButton(this);
                imageButton.setMaxHeight(20);
                imageButton.setPadding(0, 0, 0, 0);
                imageButton.setBackgroundColor(0);
                imageButton.setImageResource(filterEnabled
                    ? R.drawable.switch_on_green_48s
                    : R.drawable.switch_off_grey_48s);
                imageButton.setOnClickListener(filterToggleListener);
                linearLayout.addView(imageButton);
                TextView textFilterState = new TextView(this);
                textFilterState.setText(filterEnabled
                        ? getResources().getString(R.string.filterOn)
                        : getResources().getString(R.string.filterOff));
                linearLayout.addView(textFilterState);
                row.addView(linearLayout);
                table.addView(row);
                if (filterEnabled) {
                    for (int i = 0; i < 8; i++) {
                        int remainder = (i % 4);
                        // A new row and inner layout start at i 0 and 4 and are added to the table
                        // at once. The next three boxes go into that same layout, giving two rows
                        // of four.
                        if (remainder == 0) {
                            row = new TableRow(this);
                            row.setPadding(0, 10, 0, 10);
                            // 1 is Gravity.CENTER_HORIZONTAL.
                            row.setGravity(1);
                            linearLayout = new LinearLayout(this);
                            linearLayout.setOrientation(0);
                            linearLayout.setGravity(17);
                        }
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(getResources().getStringArray(R.array.settingsEvents)[i]);
                        checkBox.setMinimumWidth(screenWidth / 4);
                        // Bit i of appMask checks box i. For example, appMask 5 (binary 101)
                        // checks boxes 0 and 2. Box ids 0 to 7 match the bit positions.
                        checkBox.setChecked(((1 << i) & appMask) > 0);
                        checkBox.setOnClickListener(eventCheckListener);
                        checkBox.setId(i);
                        linearLayout.addView(checkBox);
                        if (remainder == 0) {
                            row.addView(linearLayout);
                            table.addView(row);
                        }
                    }
                }
            }
            // With an empty log and no rebuild requested, only the filter controls are shown. When
            // logRebuild is set, the table is refilled from index 0.
            if (!logRebuild) {
                return;
            }
        }
        // Resumes from shownLogCount, so after a rebuild later calls only add rows for lines
        // appended since. shownLogCount grows by one per row added, and a line shorter than 23
        // characters adds no row.
        for (int j = shownLogCount; j < logLines.size(); j++) {
            String dateText = logLines.get(j);
            // The last 23 characters hold the timestamp, the first 12 of them the date
            if (dateText.length() >= 23) {
                String timeText = dateText.substring(dateText.length() - 23, dateText.length());
                // Takes 12 characters, from length-23 to length-11. For example, a 40-character
                // line gives the date from 17 to 29 and the full timestamp from 17 to 40.
                String str = dateText.substring(dateText.length() - 23, dateText.length() - 11);
                // pendingText keeps the date of the last header across calls, so a date header is
                // inserted only when the date changes, even between incremental appends. A rebuild
                // resets it to "", so the first shown line always gets a header.
                if (!str.equals(pendingText)) {
                    pendingText = str;
                    TableRow row = new TableRow(this);
                    row.setPadding(0, 10, 0, 10);
                    row.setGravity(1);
                    TextView text = new TextView(this);
                    text.setGravity(1);
                    text.setTextColor(themeColor);
                    text.setTextSize(20.0f);
                    text.setText(str);
                    row.addView(text);
                    table.addView(row);
                }
                TableRow theRow = new TableRow(this);
                // 3 is Gravity.LEFT.
                theRow.setGravity(3);
                int colorOriBack = ContextCompat.getColor(this,
                        (j & 1) != 0 ? R.color.colorOriBack1 : R.color.colorOriBack2);
                theRow.setBackgroundColor(colorOriBack);
                LinearLayout internalLayout = new LinearLayout(this);
                internalLayout.setOrientation(0);
                TextView rowSymbol = new TextView(this);
                rowSymbol.setTextSize(16.0f);
                // j is 0-based. Shown numbers start at 1 and are zero-padded to two digits, e.g.
                // index 6 gives " 07 - ". From 100 on, three digits are shown.
                rowSymbol.setText(String.format(" %1$02d - ", Integer.valueOf(j + 1)));
                rowSymbol.setPadding(5, 0, 0, 0);
                internalLayout.addView(rowSymbol);
                LinearLayout innertStack = new LinearLayout(this);
                // 1 is LinearLayout.VERTICAL, so the message sits above its timestamp.
                innertStack.setOrientation(1);
                // The message is everything before the timestamp. A '|' becomes '(' and a ')' is
                // appended, e.g. "Zone 3|Hall" becomes "Zone 3(Hall)".
                String extractLine = dateText.substring(0, dateText.length() - 23);
                TextView trimRegex = new TextView(this);
                trimRegex.setTextSize(16.0f);
                if (extractLine.indexOf('|') >= 0) {
                    extractLine = extractLine.replace('|', '(') + ")";
                }
                trimRegex.setText(extractLine);
                innertStack.addView(trimRegex);
                TextView timeSlot = new TextView(this);
                timeSlot.setTextSize(16.0f);
                timeSlot.setText(timeText);
                innertStack.addView(timeSlot);
                internalLayout.addView(innertStack);
                theRow.addView(internalLayout);
                table.addView(theRow);
                shownLogCount++;
            }
        }
        // Cleared here so the next call appends instead of clearing the table.
        logRebuild = false;
    }

    /**
     * Appends one row with the loading message. The table is not cleared, so the row goes below
     * whatever is already shown.
     */
    void showLoadingRow(TableLayout table) {
        TableRow tableRow = new TableRow(this);
        tableRow.setGravity(1);
        tableRow.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack1));
        TextView text;
        text = new TextView(this);
        text.setText(getResources().getString(R.string.loadingPleaseWait));
        text.setPadding(0, 50, 0, 10);
        text.setTextSize(20.0f);
        tableRow.addView(text);
        table.addView(tableRow);
    }
}
