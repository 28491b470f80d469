package colin.orisec.orisecctl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.net.URL;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static int themeColor;
    private static int highlightColor;
    private static int screenWidth;
    public static String defaultHost;
    public static String notifyText;

    public static int appOptions;
    public static boolean authPending;
    public static boolean compactMode;
    public static int armedMask;
    public static int[] areaStates;
    int[] areaTypes;
    int[] alarmMasks;
    public static int alarmFlags;
    public static String areaLabel;
    public static String[] areaNames;
    public static int[] areaCounts;
    public static int areaCount;
    public static int brightnessLevel;
    public static int[] zoneMasks;
    public static int activeCameraMask;
    public static int itemCount;
    public static int hideFlag;
    public static int columnCount;
    public static int viewMode;
    public static int selectedZone;
    public static int connectionState;
    public static int attemptCount;
    public static int[] bypassZones;
    public static int[] defaultMask;
    public static int[] alertFlags;
    public static String[] buttonLabels;
    public static List<Integer> extraZones;
    ImageView logoView;
    VideoView videoView;
    Bitmap cachedBitmap;
    boolean imageLoaded;

    private View.OnClickListener areaClickListener;
    private View.OnClickListener alarmClickListener;
    private View.OnClickListener closeClickListener;
    private View.OnClickListener zoneListener;
    private View.OnClickListener groupClickListener;

    /**
     * Clears a pending authentication, returns the connection state to 0 and restores five
     * attempts, then redraws so the screen shows the reset state.
     */
    private void resetState() {
        authPending = false;
        connectionState = 0;
        attemptCount = 5;

        refreshScreen();
    }

    /**
     * Until compactMode is set, only a loading row is shown. Otherwise the table gets a top bar,
     * optional area buttons, then the items, in either a list or a grid depending on
     * brightnessLevel.
     */
    private void populateZoneTable(TableLayout container) {
        TextView label = (TextView) findViewById(R.id.infoText);
        Resources res = getResources();
        label.setText((viewMode == 0) ? res.getString(R.string.zoneStatus) : res.getString(R.string.zoneCounts));
        container.removeAllViews();

        if (compactMode) {
            TableRow separator = new TableRow(this);
            separator.setPadding(0, 0, 0, 0);
            separator.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout rows = new LinearLayout(this);
            rows.setOrientation(LinearLayout.VERTICAL);
            rows.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout layout1 = new LinearLayout(this);
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            layout1.setGravity(Gravity.CENTER_VERTICAL);
            // Sizes scale with the screen: at 1080 px wide, width is 270 and height is 90.
            int width = screenWidth / 4;
            int height = width / 3;
            ImageButton allButton = new ImageButton(this);
            allButton.setMinimumWidth((int) (1.5 * width));
            allButton.setBackgroundColor(0);
            allButton.setPadding(0, 5, 0, 5);
            layout1.addView(allButton);
            // selectedZone 0 means all areas. Area buttons use 1-based numbers, so the two never
            // collide.
            int color = (selectedZone == 0) ? highlightColor : themeColor;

            Bitmap button = drawLabelOnBitmap(createRoundedBitmap(width, height, 30, color),
                    getResources().getString(R.string.allAreas), -1, -1.0F, -1.0F, -1);
            ImageButton groupBtn = new ImageButton(this);
            groupBtn.setPadding(0, 0, 0, 0);
            groupBtn.setBackgroundColor(0);
            groupBtn.setImageBitmap(button);
            groupBtn.setPadding(0, 5, 0, 5);
            groupBtn.setTag(0);
            groupBtn.setOnClickListener(groupClickListener);
            layout1.addView(groupBtn);

            ImageButton purgeBtn = new ImageButton(this);
            purgeBtn.setMinimumWidth((int) (0.5 * width));
            purgeBtn.setBackgroundColor(0);
            purgeBtn.setPadding(0, 5, 0, 5);
            layout1.addView(purgeBtn);
            // This button is highlighted when brightnessLevel is 0, the mode that lists each item
            // as a full row below.
            color = (brightnessLevel == 0) ? highlightColor : getResources().getColor(R.color.colorOriBack2);

            Bitmap groupButton = overlayBitmap(createRoundedBitmap(height, height, 30, color),
                    BitmapFactory.decodeResource(getResources(), R.drawable.menu_list), -1.0F, -1.0F);
            ImageButton logButton = new ImageButton(this);
            logButton.setImageBitmap(groupButton);
            logButton.setMinimumWidth(width / 2);
            logButton.setBackgroundColor(0);
            logButton.setPadding(0, 5, 0, 5);
            // Tags 900 and 901 share groupClickListener with the area tags 0 to areaCount, so they
            // must stay above any area number.
            logButton.setTag(900);
            logButton.setOnClickListener(groupClickListener);
            layout1.addView(logButton);
            color = (brightnessLevel == 1) ? highlightColor : getResources().getColor(R.color.colorOriBack2);
            groupButton = overlayBitmap(createRoundedBitmap(height, height, 30, color),
                    BitmapFactory.decodeResource(getResources(), R.drawable.menu_dots), -1.0F, -1.0F);
            logButton = new ImageButton(this);
            logButton.setImageBitmap(groupButton);
            logButton.setMinimumWidth(width / 2);
            logButton.setBackgroundColor(0);
            logButton.setPadding(0, 5, 0, 5);
            logButton.setTag(901);
            logButton.setOnClickListener(groupClickListener);
            layout1.addView(logButton);
            rows.addView(layout1);

            // Each area button gets a third of the screen width, so three fit on a line.
            int totalWidth = screenWidth / 3;
            LinearLayout rowio = new LinearLayout(this);
            rowio.setOrientation(LinearLayout.HORIZONTAL);
            rowio.setGravity(Gravity.CENTER_VERTICAL);
            int x = computeMask();
            // Area selection buttons only when more than one area is visible
            if (countSetBits(x & armedMask) > 1) {
                for (int idx = 0; idx < areaCount; idx++) {
                    if ((x & armedMask & (1 << idx)) > 0) {
                        // Wrapping is keyed on the area index, not on buttons placed. Areas 0-2,
                        // 3-5 and so on share a line, and hidden areas leave gaps rather than
                        // pulling later areas forward.
                        if ((idx % 3 == 0) && (rowio.getChildCount() > 0)) {
                            rows.addView(rowio);
                            rowio = new LinearLayout(this);
                            rowio.setOrientation(LinearLayout.HORIZONTAL);
                            rowio.setGravity(Gravity.CENTER_VERTICAL);
                        }

                        String areaName = areaNames[idx];
                        // An unnamed area falls back to the area string plus its 1-based number,
                        // for example "Area: 3" for index 2.
                        if (areaName.length() == 0) {
                            areaName = getResources().getString(R.string.area) +
                                    ": " + (idx + 1);
                        }

                        color = (selectedZone == idx + 1) ? highlightColor : themeColor;
                        Bitmap zoneBitmap = drawLabelOnBitmap(createRoundedBitmap((int) (totalWidth * 0.95), height, 30, color),
                        areaName, -1, -1.0F, -1.0F, -1);
                        ImageButton zoneButton = new ImageButton(this);
                        zoneButton.setBackgroundColor(0);
                        zoneButton.setMinimumWidth(totalWidth);
                        zoneButton.setImageBitmap(zoneBitmap);
                        zoneButton.setPadding(0, 5, 0, 5);
                        zoneButton.setTag(idx + 1);
                        zoneButton.setOnClickListener(groupClickListener);
                        rowio.addView(zoneButton);
                    }
                }

                if (rowio.getChildCount() > 0) {
                    rows.addView(rowio);
                }
            }
            separator.addView(rows);
            container.addView(separator);
            int selBit;
            // Selecting area n keeps only bit n-1. With no selection, -1 sets every bit, so the
            // area filter passes everything.
            if (selectedZone > 0) {
                selBit = 1 << (selectedZone - 1);
            } else {
                selBit = -1;
            }

            int txtSize = 10;
            if (brightnessLevel == 1) {
                // The grid text size is fitted once on a sample cell, using "188" as a wide
                // three-digit sample. At 1080 px wide, a cell is 97 px square.
                totalWidth = (int) (screenWidth * 0.09);
                txtSize = fitTextSize(createRoundedBitmap(totalWidth, totalWidth, 10,
                                color), "188");
                rows = new LinearLayout(this);
                rows.setOrientation(LinearLayout.VERTICAL);
                rows.setGravity(Gravity.CENTER);
                rows.setPadding(0, 15, 0, 0);
                rowio = new LinearLayout(this);
                rowio.setOrientation(LinearLayout.HORIZONTAL);
                rowio.setGravity(Gravity.CENTER);
            }

            int count = 0;
            for (int idx = 0; idx < itemCount; idx++) {
                // Items with a defaultMask of 0 are never shown. Items with a defaultMask of 32
                // are shown only while hideFlag is 0.
                if (defaultMask[idx] != 0 && (defaultMask[idx] != 32 || hideFlag == 0)) {
                    // An item appears only if its zone mask overlaps the armed areas, the selected
                    // area and the computeMask result.
                    if ((zoneMasks[idx] & armedMask & selBit & x) != 0) {
                        if (brightnessLevel == 0) {
                            separator = new TableRow(this);
                            separator.setGravity(Gravity.CENTER_VERTICAL);
                            // Stripes follow the count of shown items, not the index, so they keep
                            // alternating when items are skipped.
                            if ((count & 1) > 0) {
                                separator.setBackgroundColor(
                                        ContextCompat.getColor(this, R.color.colorOriBack1));
                            } else {
                                separator.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack2));
                            }
                            separator.addView(buildItemRow(idx));
                            container.addView(separator);
                        } else {
                            // Grid lines hold ten items each.
                            if ((count % 10 == 0) && (rowio.getChildCount() > 0)) {
                                rows.addView(rowio);
                                rowio = new LinearLayout(this);
                                rowio.setOrientation(LinearLayout.HORIZONTAL);
                                rowio.setGravity(Gravity.CENTER);
                            }

                            color = themeColor;
                            if ((bypassZones[idx] & 3) > 0) {
                                color = getResources().getColor(R.color.colorOriBack2);
                            }

                            // Checked after the low two bits, so bit 0x40 takes precedence over
                            // the grey used for bits 0-1.
                            if ((bypassZones[idx] & 0x40) != 0) {
                                color = ContextCompat.getColor(this, R.color.colorOriPartarmed);
                            }

                            totalWidth = (int) (screenWidth * 0.09);
                            Bitmap itemBitmap = createRoundedBitmap(totalWidth, totalWidth, 10, color);
                            // Cells show a two-digit 1-based number: index 4 becomes "05".
                            itemBitmap = drawLabelOnBitmap(itemBitmap, String.format("%1$02d", idx + 1),
                                    txtSize, -1.0F, -1.0F, -1);
                            ImageButton zoneButton = new ImageButton(this);
                            zoneButton.setBackgroundColor(0);
                            zoneButton.setImageBitmap(itemBitmap);
                            zoneButton.setPadding(0, 5, 5, 0);
                            zoneButton.setTag(idx + 1);
                            zoneButton.setOnClickListener(zoneListener);
                            rowio.addView(zoneButton);
                        }

                        count++;
                    }
                }
            }

            if (brightnessLevel == 1) {
                if (rowio.getChildCount() > 0) {
                    rows.addView(rowio);
                }
                separator = new TableRow(this);
                separator.setGravity(Gravity.CENTER_VERTICAL);
                separator.addView(rows);
                container.addView(separator);

                // extraZones holds 1-based item numbers, hence the -1. Each one is appended as a
                // full row below the grid.
                for (int idx = 0; idx < extraZones.size(); idx++) {
                    TableRow row2 = new TableRow(this);
                    row2.setGravity(Gravity.CENTER_VERTICAL);
                    row2.addView(buildItemRow(extraZones.get(idx) - 1));
                    container.addView(row2);
                }
            }
        } else {
            showLoadingRow(container);
        }
    }

    private void addZoneRow(LinearLayout layout, int zone, int flags, int depth) {
        // Four depth units make one level: a depth of 10 gives level 2.
        int level = depth / 4;
        // These are areas flagged in areaStates[20] but in none of 19, 48 or 21.
        int hiddenMask = areaStates[20]
                & ~(areaStates[19] | areaStates[48] | areaStates[21]);
        int status = alarmFlags;
        // For zone 0, or when appOptions bit 4 is set, the low three alarm bits are passed
        // through. Otherwise they are cleared.
        if ((zone > 0) && ((appOptions & 4) == 0)) {
            status &= ~7;
        }

        // zone is a 0-based bit index here. Areas in neither 5 nor 40 get 0x40, or 8 plus status
        // when hidden. Areas in 40 get 0x30, and areas only in 5 get 0x10.
        if (((areaStates[5] | areaStates[40]) & (1 << zone)) == 0) {
            if (((areaStates[8] | areaStates[9] | areaStates[10] | areaStates[48]) & (1 << zone)) > 0) {
                ImageButton alarmIcon;
                if ((areaStates[8] & (1 << zone)) > 0) {
                    alarmIcon = new ImageButton(this);
                    // Icon ids are the zone offset by 2000.
                    alarmIcon.setId(zone + 2000);
                    alarmIcon.setBackgroundColor(0);
                    alarmIcon.setImageResource(R.drawable.bell_red);
                    alarmIcon.setPadding(0, 20, 0, 0);

                    layout.addView(alarmIcon);
                }
                if ((areaStates[9] & (1 << zone)) > 0) {
                    alarmIcon = new ImageButton(this);
                    alarmIcon.setId(zone + 2000);
                    alarmIcon.setBackgroundColor(0);
                    alarmIcon.setImageResource(R.drawable.strobe_red);
                    alarmIcon.setPadding(0, 20, 0, 0);

                    layout.addView(alarmIcon);
                }
                flags |= 0x40;
            } else if ((hiddenMask & (1 << zone)) > 0) {
                flags |= 8 | status;
            } else {
                flags |= 0x40;
            }
        } else if ((areaStates[40] & (1 << zone)) > 0) {
            flags |= 0x30;
        } else {
            flags |= 0x10;
        }

        // Later code receives the zone as a 1-based number.
        addControlButtons(layout, zone + 1, flags, level);
    }

    private float dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;

        // 10 dp at a density of 2.75 gives 27.5 px.
        return dp * density;
    }

    private Bitmap captureVideoFrame() {
        // The cache is enabled first so that getDrawingCache renders the view. The result can be
        // null if the view cannot be drawn.
        videoView.setDrawingCacheEnabled(true);
        return videoView.getDrawingCache();
    }

    private class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {
        public BitmapDownloadTask(ImageView bmImage) {}

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap img;

            try {
                // Any failure, whether a bad URL, a network error or undecodable data, yields null
                // instead of an exception.
                img = BitmapFactory.decodeStream(new URL(urlDisplay).openStream());
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                img = null;
            }

            return img;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // This runs on the UI thread. Success resets imageAttempts and failure calls
            // clearFields, but the heading is refreshed either way.
            currentBitmap = result;
            if (result != null) imageAttempts = 0;
            else clearFields();

            refreshHeading();
        }
    }

    // Header with a ring showing the armed state of each area and a summary label
    private LinearLayout buildStatusHeader() {
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        headerLayout.setMinimumWidth(screenWidth);
        TextView label = new TextView(this);
        label.setMinimumWidth(screenWidth / 3);
        label.setTextSize(20);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setPadding(40, 0, 0, 0);
        label.setGravity(Gravity.LEFT);
        headerLayout.addView(label);
        ImageView statusIcon = new ImageView(this);
        // At 1080 px wide, the ring bitmap is 360 px and the stroke is 21 px.
        int diameter = screenWidth / 3;
        int strokeWidth = (int) (screenWidth * 0.02);
        Bitmap arcColor = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(arcColor);
        int count = 0;
        int areaBit;
        float arcSweep;
        int paintColor;
        float startAngle;
        for (areaBit = 0; areaBit < areaCount; areaBit++) {
            int armedAreaBit = 1 << areaBit;
            if ((armedAreaBit & armedMask) > 0) {
                count++;
            }
        }
        // The ring is split evenly among areas in armedMask: four areas give 90 degrees each.
        arcSweep = 360.0F / count;
        // Canvas angles run clockwise from three o'clock, so -90 starts the first segment at the
        // top.
        startAngle = -90;
        for (areaBit = 0; areaBit < areaCount; areaBit++) {
            int areaBitVal = 1 << areaBit;
            if ((areaBitVal & armedMask) > 0) {
                Paint arcPaint = new Paint();
                RectF circleBounds = new RectF();
                // The oval is inset by the stroke width, which keeps the stroke inside the bitmap.
                circleBounds.set(strokeWidth, strokeWidth, diameter - strokeWidth, diameter - strokeWidth);
                // areaStates[5]: armed areas, areaStates[6]: part-armed areas
                if ((areaStates[5] & areaBitVal) == 0) {
                    paintColor = ContextCompat.getColor(this, colin.orisec.orisecctl.R.color.colorOriDisarmed);
                } else if ((areaStates[6] & areaBitVal) > 0) {
                    paintColor = ContextCompat.getColor(this, colin.orisec.orisecctl.R.color.colorOriPartarmed);
                } else {
                    paintColor = ContextCompat.getColor(this, colin.orisec.orisecctl.R.color.colorOriArmed);
                }
                arcPaint.setColor(paintColor);
                arcPaint.setStrokeWidth(strokeWidth);
                arcPaint.setAntiAlias(true);
                arcPaint.setStrokeCap(Paint.Cap.BUTT);
                arcPaint.setStyle(Paint.Style.STROKE);
                // Shifting the start by 1 and shortening by 2 leaves a 2-degree gap between
                // neighbouring segments.
                bitmapCanvas.drawArc(circleBounds, startAngle + 1, arcSweep - 2, false, arcPaint);

                startAngle += arcSweep;
            }
        }

        String armedLabel;
        String armedLevelLabel;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only areas in armedMask count. None armed shows disarmed. Any part-armed, or not all
        // armed, shows areaLabel. Otherwise "fully" appears above "armed".
        if ((areaStates[5] & armedMask) == 0) {
            textPaint.setColor(ContextCompat.getColor(this, colin.orisec.orisecctl.R.color.colorOriDisarmed));
            armedLabel = getResources().getString(R.string.disarmed);
            armedLevelLabel = "";
        } else {
            armedLevelLabel = getResources().getString(R.string.armed);
            if (((areaStates[6] & armedMask) > 0) || ((areaStates[5] & armedMask) != armedMask)) {
                textPaint.setColor(ContextCompat.getColor(this, colin.orisec.orisecctl.R.color.colorOriPartarmed));
                armedLabel = areaLabel;
            } else {
                textPaint.setColor(ContextCompat.getColor(this, colin.orisec.orisecctl.R.color.colorOriArmed));
                armedLabel = getResources().getString(R.string.fully);
            }
        }

        // Pick the largest text size at which the longest label fits inside the ring
        Rect textBounds = new Rect();
        String maxLengthText = getResources().getString(R.string.disarmed);
        // The disarmed string serves as the width reference. Sizes run from 120 down to 40 in
        // steps of 20, and if none fits, 40 is kept. The limit at 1080 px is 360 - 84 = 276 px.
        for (int textSize = 6; textSize > 1; textSize--) {
            textPaint.setTextSize(textSize * 20);
            textPaint.getTextBounds(maxLengthText, 0, maxLengthText.length(), textBounds);
            if (textBounds.width() < diameter - strokeWidth * 4) {
                break;
            }
        }
        textPaint.getTextBounds(armedLabel, 0, armedLabel.length(), textBounds);
        // Text is centred horizontally, and y puts the baseline half the text height below the
        // middle.
        int x = (arcColor.getWidth() - textBounds.width()) / 2;
        int y = (arcColor.getHeight() + textBounds.height()) / 2;
        if (armedLevelLabel != "") {
            // Two-line labels sit 10 dp above and below the centre.
            bitmapCanvas.drawText(armedLabel, x, y - dpToPx(this, 10), textPaint);
            Rect armedLevelTextBounds = new Rect();
            textPaint.getTextBounds(armedLevelLabel, 0, armedLevelLabel.length(), armedLevelTextBounds);

            int armedLevelX = (arcColor.getWidth() - armedLevelTextBounds.width()) / 2;
            float armedLevelY = (arcColor.getHeight() + armedLevelTextBounds.height()) / 2 + dpToPx(this, 10);
            bitmapCanvas.drawText(armedLevelLabel, armedLevelX, armedLevelY, textPaint);
        } else {
            bitmapCanvas.drawText(armedLabel, x, y, textPaint);

        }

        statusIcon.setImageBitmap(arcColor);
        headerLayout.addView(statusIcon);
        View paButton;
        // Without appOptions bit 8, an empty view of the same minimum width keeps the three
        // columns balanced.
        if ((appOptions & 8) > 0) {
            paButton = buildPaButton();
        } else {
            paButton = new TextView(this);
            paButton.setMinimumWidth(screenWidth / 3);
        }

        headerLayout.addView(paButton);
        return headerLayout;
    }
}
