package colin.orisec.orisecctl;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Panel state lives in static fields shared by every instance. setupHeading calls length() on the
 * text fields, so they must stay non-null; clearFields resets them to "" for that reason.
 */
public class MainActivity extends AppCompatActivity {

    // Set once the trace data has been loaded.
    public static boolean compactMode;
    public static boolean sessionFlag;
    private static String pendingText = "";
    public static boolean authPending;
    private static int defaultTextColor;
    public static int clickCount;
    public static String[] areaStrings;
    public static int buttonCount;
    public static int areaMask;
    public static int alarmFlags;
    public static int[][] dateTable;
    public static int[] defaultMask;
    public static String currentToken;
    public static int[] cameraCounts;
    public static int hideFlag;
    public static int[] alertFlags;
    public static int[] zoneMasks;
    public static int[] itemValues;
    public static int[] colorPalette;
    public static int heightLimit;
    public static int[] indexMap;
    public static int entryCount;
    public static int[] bypassZones;
    public static int[] areaTotals;
    public static int[] cameraIds;
    public static String[] alarmNames;
    public static String[] buttonLabels;
    public static int cameraCount;
    private static int themeColor;
    private static int highlightColor;
    public static String cameraStatus2;
    public static int commandId;
    private static int screenWidth;
    private static List<GroupEntry> displayItems;
    public static String bypassLabel;
    public static String partLabel;
    public static int areaIndex;
    public static String imageUrl;
    public static int areaCount;
    public static int itemCount;
    public static List<String> zoneNames;
    public static int logoCount;
    public static int optionCount;
    public static int notifyCount;
    public static List<Integer> extraZones;
    public static int pageIndex;
    public static int selectedIndex;
    public static List<String> serials;
    public static int retryCount;
    public static String phoneNumber;
    public static String outputPath;
    public static String blankText;
    public static String cacheKey;
    public static String errorText;
    public static String flagText;
    public static String controlText;

    public int[] activeZoneCounts;

    public List<Integer> partIndexes;    // Working space for display
    private boolean headerFlag;
    int[] zoneStates;
    int[] areaStates;
    int[] outputStates;
    int[] userStates;
    VideoView videoView;
    Bitmap currentBitmap;

    public View.OnClickListener dialListener;
    private View.OnClickListener forwardClickListener;
    private View.OnClickListener itemClickListener;

    private Handler uiHandler;

    private TableRow createRow(int height)
    {
        TableRow r = new TableRow(this);
        r.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack2));
        r.setMinimumHeight(height);
        return r;
    }

    private void setupHeading()
    {
        ImageButton logoButton = (ImageButton) findViewById(R.id.tbtn1);
        LinearLayout headingLayout = (LinearLayout) findViewById(R.id.headingVertLayout);
        // Nothing in the heading changes until at least one serial is known.
        if (serials.size() > 0)
        {
            int logoId = R.mipmap.control_plus;
            bypassLabel = getResources().getString(R.string.omit);
            partLabel = getResources().getString(R.string.part);
            headerFlag = false;
            SharedPreferences prefs = getSharedPreferences("Orisec", 0);
            themeColor = prefs.getInt("theme", ContextCompat.getColor(this, R.color.colorOriBlue));
            highlightColor = prefs.getInt("highlight", ContextCompat.getColor(this, R.color.colorOriBlue2));
            int textColor = themeColor;
            // A non-empty cacheKey replaces the stored theme colour, and then errorText sets the
            // highlight colour. Without cacheKey, errorText colours only the text. OR-ing
            // 0xff000000 forces the parsed colour to be fully opaque.
            if (cacheKey.length() > 0)
            {
                themeColor = parseColorCode(cacheKey) | 0xff000000;
                textColor = themeColor;
                if (errorText.length() > 0)
                    highlightColor = parseColorCode(errorText) | 0xff000000;
                if (flagText.equals("Yes"))
                    headerFlag = true;
            }
            else if (errorText.length() > 0)
            {
                textColor = parseColorCode(errorText) | 0xff000000;
            }

            // The size test keeps get() in range. A serial containing "ZA" switches to the
            // alternate logo and the bypass/stay wording, and only fills outputPath when it is
            // empty.
            if (selectedIndex < serials.size() && serials.get(selectedIndex).contains("ZA"))
            {
                logoId = R.drawable.orisec_sa_40h;
                bypassLabel = getResources().getString(R.string.bypass);
                partLabel = getResources().getString(R.string.stay);
                if (outputPath.length() == 0)
                    outputPath = "www.security-panels.example";
            }

            Bitmap logo;
            if (currentBitmap == null)
            {
                logo = BitmapFactory.decodeResource(getResources(), logoId);
            }
            else
            {
                // Scale the custom logo according to its shape.
                double scale;
                // Logos wider than 250 px keep scale 1.0. Narrower ones get a factor by aspect
                // ratio, so a 200x80 logo (over 2:1) gets 0.4.
                if (currentBitmap.getWidth() > 250)
                    scale = 1.0;
                else if (currentBitmap.getWidth() > currentBitmap.getHeight() * 2)
                    scale = 0.4;
                else if (currentBitmap.getWidth() > currentBitmap.getHeight() * 1.5)
                    scale = 0.3;
                else
                    scale = 0.2;
                logo = scaleBitmapToWidth(currentBitmap, scale);
            }

            LinearLayout rightLayout = (LinearLayout) findViewById(R.id.headingVertLayoutRight);
            // A logo wider than half the screen hides the left heading. The phone number then
            // moves to the right column, whose width is half the space left over. For example,
            // 1080 - 700 gives a width of 190.
            if (logo.getWidth() > screenWidth / 2)
            {
                headingLayout.setVisibility(View.GONE);
                if (phoneNumber.length() > 0)
                {
                    ViewGroup.LayoutParams params = rightLayout.getLayoutParams();
                    params.width = (screenWidth - logo.getWidth()) / 2;
                    rightLayout.setLayoutParams(params);
                    rightLayout.setVisibility(View.VISIBLE);
                    TextView phoneRight = (TextView) findViewById(R.id.textViewPhoneNumRight2);
                    phoneRight.setText(phoneNumber);
                    phoneRight.setOnClickListener(dialListener);
                    phoneRight.setTextColor(textColor);
                }
                else
                {
                    rightLayout.setVisibility(View.GONE);
                }
            }
            else
            {
                headingLayout.setVisibility(View.VISIBLE);
                rightLayout.setVisibility(View.GONE);
            }

            TextView phoneText = (TextView) findViewById(R.id.textViewPhoneNum);
            if (phoneNumber.length() > 0)
            {
                phoneText.setVisibility(View.VISIBLE);
                phoneText.setText(phoneNumber);
                char first = phoneNumber.charAt(0);
                // charAt(0) is safe inside the length check. Only text starting with a digit or
                // '+' can be dialled.
                if ((first >= '0' && first <= '9') || first == '+')
                    phoneText.setOnClickListener(dialListener);
                else
                    phoneText.setOnClickListener(null);
                phoneText.setTextColor(textColor);
            }
            else
            {
                phoneText.setVisibility(View.GONE);
            }

            if (controlText.length() > 0)
            {
                TextView title = (TextView) findViewById(R.id.appControl);
                title.setTextColor(textColor);
                title.setText(controlText);
                title.setTextSize(26.0f);
                // Titles longer than 15 characters drop to the smaller size.
                if (controlText.length() > 15)
                    title.setTextSize(20.0f);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                // Unlike the phone number, a leading '+' here does not make the title dialable.
                char first = controlText.charAt(0);
                if (first >= '0' && first <= '9')
                    title.setOnClickListener(dialListener);
                else
                    title.setOnClickListener(null);
                ((TextView) findViewById(R.id.appPlus)).setVisibility(View.GONE);
            }
            else
            {
                TextView title = (TextView) findViewById(R.id.appControl);
                title.setText("Control");
                title.setTextSize(26.0f);
                title.setTextColor(textColor);
                title.setOnClickListener(null);
                TextView plus = (TextView) findViewById(R.id.appPlus);
                plus.setTextColor(textColor);
                plus.setVisibility(View.VISIBLE);
            }
            logoButton.setImageBitmap(logo);
            refreshButtonColors();
        }
    }

    private int applyStatus(int i, TextView statusText, int mask)
    {
        int colorV = Color.BLUE;
        // The low two bits, filtered by mask, select the base status: 1 active, 2 tamper, 3 short.
        // 0 shows "OK" in the theme colour. Tamper and short keep the initial blue.
        int status = bypassZones[i] & (mask & 0x3);
        if (status != 0)
        {
            switch (status)
            {
                case 1:
                    statusText.setText(getResources().getString(R.string.active));
                    colorV = Color.MAGENTA;
                    break;
                case 2:
                    statusText.setText(getResources().getString(R.string.zTamper));
                    break;
                case 3:
                    statusText.setText(getResources().getString(R.string.zShort));
                    break;
                default:
                    colorV = 0;
                    break;
            }
        }
        else
        {
            statusText.setText("OK");
            colorV = themeColor;
        }

        // Each flag below appends its own bracketed text and overrides the colour. The last
        // matching test wins, so a set 0x40 bit replaces the alarm colour even when 0x100 is also
        // set.
        if ((bypassZones[i] & (mask & 0x4)) != 0)   // MASKED
        {
            statusText.setText(statusText.getText() + "[" + getResources().getString(R.string.masked) + "]");
            colorV = getResources().getColor(R.color.colorOriPartarmed);
        }

        if ((bypassZones[i] & (mask & 0x8)) != 0)   // FAULTED
        {
            statusText.setText(statusText.getText() + "[" + getResources().getString(R.string.fault) + "]");
            colorV = ContextCompat.getColor(this, R.color.colorOriPartarmed);
        }
        if ((bypassZones[i] & (mask & 0x1000)) != 0)   // LOW BAT
        {
            statusText.setText(statusText.getText() + "[" + getResources().getString(R.string.lowBat) + "]");
            colorV = ContextCompat.getColor(this, R.color.colorOriPartarmed);
        }

        if ((bypassZones[i] & (mask & 0x100)) != 0)   // ALARMED
        {
            statusText.setText(statusText.getText() + "[" + getResources().getString(R.string.alarm) + "]");
            colorV = ContextCompat.getColor(this, R.color.colorOriArmed);
        }
        if ((bypassZones[i] & (mask & 0x40)) != 0)
        {
            colorV = ContextCompat.getColor(this, R.color.colorOriPartarmed);
        }

        // The chosen colour is both applied to the text and returned to the caller.
        statusText.setTextColor(colorV);
        return colorV;
    }

    private void rebuildIndex()
    {
        activeZoneCounts = new int[areaCount];    // Count of active zones in each area
        partIndexes = new ArrayList<Integer>();
        // A missing bypassZones is replaced by a zero-filled array, so nothing is counted as
        // active.
        if (null == bypassZones)
            bypassZones = new int[itemCount];
        // Rebuild the 'active' counters
        for (int i=0; i < itemCount; i++) {
            if (bypassZones.length <= i)
                continue;
            // Bit 0x800 marks an item as active. Bit j of zoneMasks[i] places item i in area j, so
            // an item in two areas is counted in both and appears twice in partIndexes.
            if (0 < (bypassZones[i] & 0x800)) {
                for (int j = 0; j < areaCount; j++) {
                    if (null == zoneMasks)
                        continue;
                    if (zoneMasks.length <= j)
                        continue;
                    if (0 < (zoneMasks[i] & (1 << j))) {
                        activeZoneCounts[j] = activeZoneCounts[j] + 1;
                        partIndexes.add(1 + i);    // Note this is zero based, so add 1 when formatting
                    }
                }
            }
        }
    }

    private void resetFields()
    {
        itemCount = 0;
        areaCount = 0;
        zoneMasks = null;
        defaultMask = null;
        itemValues = null;
        colorPalette = null;
        indexMap = null;
        cameraCounts = null;
        currentToken = null;
        commandId = 0;
        cameraStatus2 = null;
    }

    private void showSupport(TableLayout resTable)
    {
        boolean shadeFlag = false;
        TextView info = (TextView)findViewById(R.id.infoText);
        info.setText(getResources().getString(R.string.support));

        resTable.removeAllViews();
        for (int i=0;i < logoCount; i++)
        {
            TableRow row = new TableRow(this);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(5, 0, 10, 0);
            if (shadeFlag) {
                row.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack1));
                shadeFlag = false;
            } else {
                row.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack2));
                shadeFlag = true;
            }

            TextView txt1 = new TextView(this);
            // buttonLabels and alarmNames must each hold at least logoCount entries. Rows
            // alternate between two background shades.
            txt1.setText(buttonLabels[i]);
            txt1.setWidth(info.getWidth() / 2);
            txt1.setTextSize(20.0f);
            txt1.setGravity(android.view.Gravity.LEFT);
            txt1.setPadding(5, 20, 0, 20);
            row.addView(txt1);

            TextView txt2 = new TextView(this);
            txt2.setText(alarmNames[i]);
            txt2.setWidth(info.getWidth()/2);
            txt2.setTextSize(20.0f);
            txt2.setGravity(android.view.Gravity.LEFT);
            txt2.setOnClickListener(dialListener);
            txt2.setPadding(0, 20, 0 , 20);
            row.addView(txt2);

            resTable.addView(row);
        }
    }

    private int computeMask()
    {
        int result = 0;
        if (0 == itemCount) {
            return result;
        }
        // Missing or short arrays give 0 rather than a partial mask.
        if ((zoneMasks == null) || (zoneMasks.length < itemCount))
            return result;
        if ((defaultMask == null) || (defaultMask.length < itemCount))
            return result;
        for (int i = 0; i < itemCount; i++)
        {
            // Items with a zero default mask are skipped, and so are items whose default mask is
            // 0x20 while hideFlag is set. For example, defaultMask {1, 0x20} with zoneMasks {1, 2}
            // gives 1 when hideFlag is set and 3 when it is not.
            if ((0 != defaultMask[i]) && (!((0x20 == defaultMask[i]) && (0 != hideFlag))))
                result = result | zoneMasks[i];
        }
        return result;
    }

    private void fillRows(TableLayout resTable, int colCount, int startOff, int lastByte){
        // Paints cells from startOff to lastByte inclusive, but only when startOff is positive and
        // lastByte is at most 128. Any other range paints nothing.
        while (lastByte <= 128 && startOff <= lastByte && startOff > 0){
            paintBitCells(resTable, colCount, startOff, (byte) 0);
            startOff++;
        }
    }

    private Bitmap makeIcon(int id, double scale)
    {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), id);
        // The round background is sized from the icon's own width times scale.
        int w = (int)(scale * icon.getWidth());

        ImageButton butto = new ImageButton(this);

        Bitmap iconBack = createFilledArc(w, 0, 360,
                getResources().getColor(R.color.colorOriBack3));

        iconBack = overlayBitmap(iconBack, icon, -1, -1);

        return iconBack;
    }

    private void clearFields()
    {
        currentBitmap = null;
        phoneNumber = "";
        outputPath = "";

        blankText = "";
        cacheKey = "";
        errorText = "";
        flagText = "";
        controlText = "";
    }

    private void showTrace(TableLayout resTable)
    {
        TextView info = (TextView)findViewById(R.id.infoText);
        info.setText(getResources().getString(R.string.traceActivity));

        // With no entries, only the heading text changes and the table keeps its previous rows.
        if (0 == entryCount) return;
        SimpleDateFormat dateF = new SimpleDateFormat("HH:mm.ss MMM dd yyyy");
        resTable.removeAllViews();
        if (!compactMode) {
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            row.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack1));
            TextView txt1 = new TextView(this);
            txt1.setText(getResources().getString(R.string.loadingPleaseWait));
            txt1.setPadding(0, 50, 0, 10);
            txt1.setTextSize(20.0f);
            row.addView(txt1);
            resTable.addView(row);
            return;
        }
        else    // Build the trace display
        {
            // Still loading, so show a progress ring instead. The arc sweeps 1.6 degrees per entry
            // and the percentage is entryCount * 256 / 576. For example, 200 entries give a 320
            // degree arc and 88%, and 225 entries give a full circle and 100%.
            if (entryCount < 250) {
                TableRow row = new TableRow(this);
                LinearLayout l1 = new LinearLayout(this);
                l1.setMinimumWidth(screenWidth);
                l1.setOrientation(LinearLayout.HORIZONTAL);
                l1.setPadding(0, 30, 0, 0);
                l1.setGravity(Gravity.CENTER);

                int colourV = themeColor;
                int sweep = entryCount;
                int dim = screenWidth / 2;
                int strokeW = (int) (screenWidth * 0.02);
                float dec1 = 256.0f/576.0f;
                ImageView img = new ImageView(this);
                Bitmap iconBack = createStrokedArc(dim, strokeW, -90, 1.6f*sweep, colourV);
                int textV = colourV;
                int progress = (int)(sweep * dec1);
                iconBack = drawLabelOnBitmap(iconBack, String.format(getResources().getString(R.string.loading) + "%1$d%%",
                        progress), -1, -1, -1, textV);
                img.setImageBitmap(iconBack);
                l1.addView(img);
                row.addView(l1);
                resTable.addView(row);
                return;
            }
            // Find the newest entry: dates increase until the ring buffer wraps.
            Date lowDate = (decodeDateAt(0));
            int offset = 0;
            int i = 1;
            while (i < entryCount)
            {
                if (decodeDateAt(i).compareTo(lowDate) < 0) break;
                lowDate = (decodeDateAt(i));
                offset = i;
                i++;
            }
            int dim;
            Date nowDate = buildDateFromFields();
            int colourV = themeColor;
            int idx = offset;
            i = 0;
            int predsize = 1000;
            do {
                int col = dateTable[idx][0];
                // A zone number of 0 marks an empty slot. Otherwise col - 1 indexes zoneNames, so
                // zoneNames needs at least col entries.
                if (col > 0) {
                    TableRow row = new TableRow(this);
                    LinearLayout l1 = new LinearLayout(this);
                    l1.setMinimumWidth(screenWidth);
                    l1.setOrientation(LinearLayout.HORIZONTAL);
                    l1.setPadding(0, 30, 0, 0);
                    l1.setGravity(Gravity.CENTER);

                    dim = screenWidth / 3;

                    String labels[] = new String[4];
                    Date dT = decodeDateAt(idx);
                    // Elapsed seconds are split with strict > tests. For example, 3725 s gives "-1
                    // Hours, 2 Mins, 5 Sec", but exactly 3600 s gives "-60 Mins, 0 Sec" because
                    // the hours test fails.
                    long tsLong = (nowDate.getTime() - dT.getTime()) / 1000L;
                    labels[0] = "-";
                    if (tsLong > 86400) {
                        labels[0] += String.format("%1$d Days, ", tsLong / 86400);
                        tsLong %= 86400;
                    }
                    if (tsLong > 3600){
                        labels[0] += String.format("%1$d Hours, ", tsLong / 3600);
                        tsLong %= 3600;
                    }
                    if (tsLong > 60){
                        // The colour flips between theme and highlight only when the minutes part
                        // left after removing days and hours is over 15 minutes. A gap of 1 hour 5
                        // minutes does not flip it.
                        if (tsLong > (900)){
                            if (colourV == themeColor) colourV = highlightColor;
                            else colourV = themeColor;
                        }
                        labels[0] += String.format("%1$d Mins, ", tsLong / 60);
                        tsLong %= 60;
                    }
                    labels[0] += String.format("%1$d Sec", tsLong);
                    labels[1] = String.format("(%1$02d) " + zoneNames.get(col - 1), col);
                    labels[2] = dateF.format(dT);
                    // Drops the last five characters, which is " yyyy" for the pattern above, as
                    // long as the year has four digits.
                    labels[2] = labels[2].substring(0, labels[2].length() - 5);
                    ImageView img = new ImageView(this);
                    Bitmap iconBack = createCircle((int) (dim * 1.9), dim, colourV);
                    // Size the text to fit the longest of the three labels.
                    int personalMax;
                    if ((labels[0].length() >= labels[1].length())
                            && (labels[0].length() >= labels[2].length())) {
                        personalMax = fitTextSize(iconBack, labels[0]);
                    } else if ((labels[1].length() >= labels[0].length())
                            && (labels[1].length() >= labels[2].length())) {
                        personalMax = fitTextSize(iconBack, labels[1]);
                    } else {
                        personalMax = fitTextSize(iconBack, labels[2]);
                    }
                    // Every circle must use the same text size, so a label needing a smaller size
                    // than any so far clears the table and restarts from the newest entry.
                    // predsize only ever shrinks, which ends the restarts. Inside a do-while,
                    // continue jumps straight to the i < 100 test, so the idx-- below is skipped
                    // and the walk really restarts at offset.
                    if (personalMax < predsize) {
                        // Smaller text needed: restart the whole list with it.
                        resTable.removeAllViews();
                        predsize = personalMax;
                        i = 0;
                        idx = offset;
                        nowDate = buildDateFromFields();
                        continue;
                    }else {


                        int textV = colourV;
                        iconBack = createCircle((int) (dim * 2), dim, colourV);
                        iconBack = drawLabelOnBitmap(iconBack, labels[0], predsize, -1, (dim / 2) - predsize,
                                (textV == 0) ? Color.BLACK : Color.WHITE);
                        iconBack = drawLabelOnBitmap(iconBack, labels[1], predsize, -1, -1,
                                (textV == 0) ? Color.BLACK : Color.WHITE);
                        iconBack = drawLabelOnBitmap(iconBack, labels[2], predsize, -1, (dim / 2) + predsize + 10,
                                (textV == 0) ? Color.BLACK : Color.WHITE);
                        img.setImageBitmap(iconBack);
                        // Even and odd rows pad opposite sides so the circles zigzag down the
                        // list.
                        if ((i & 0x01) > 0) {
                            dim -= 10;
                            img.setPadding(dim, 0, 0, 0);
                        } else {
                            dim -= 10;
                            img.setPadding(0, 0, dim, 0);
                        }
                        l1.addView(img);
                        // Each later label measures the gap back to the next newer entry rather
                        // than to now, so only the first circle shows age from the current time.
                        nowDate = decodeDateAt(idx);
                        row.addView(l1);
                        resTable.addView(row);
                    }
                }
                // The walk goes backwards through the ring, wrapping from 0 to entryCount - 1. It
                // visits 100 slots, so at most 100 entries are shown and some slots repeat when
                // entryCount is below 100.
                idx--;
                if (idx < 0) idx = entryCount - 1;
                i ++;
            } while (i < 100);
        }
    }

    private void showVoice(TableLayout resTable)
    {
        boolean shadeFlag = false;
        TextView info = (TextView)findViewById(R.id.infoText);
        info.setText(getResources().getString(R.string.voice));

        resTable.removeAllViews();
        for (int i=0; i < 10; i++)
        {
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            if (shadeFlag) {
                row.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack1));
                shadeFlag = false;
            } else {
                row.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack2));
                shadeFlag = true;
            }
            TextView txt1 = new TextView(this);
            txt1.setText(String.format(getResources().getString(R.string.playVoice) + " %1$02d", i+1));
            txt1.setTextSize(16.0f);
            txt1.setId(i);
            txt1.setPadding(10, 0, 0, 0);
            row.addView(txt1);

            ImageButton speakerButton = new ImageButton(this);
            // The button id is the 1-based voice number, while the text id beside it is 0-based.
            speakerButton.setId(i+1);
            speakerButton.setMaxHeight(20);
            speakerButton.setPadding(40, 10, 0, 10);
            speakerButton.setBackgroundColor(Color.TRANSPARENT);
            speakerButton.setImageResource(R.drawable.speaker_50);
            speakerButton.setOnClickListener(forwardClickListener);
            row.addView(speakerButton);

            resTable.addView(row);
        }
    }

}
