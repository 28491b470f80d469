package colin.orisec.orisecctl;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{

    private static int defaultTextColor;
    private static int accentColor;
    private static int themeColor;
    private static int screenWidth;
    private static int screenHeight;
    private static List<GroupEntry> displayItems;

    private int currentRow;
    int[]areaTypes;
    int[]bitShifts;
    int[][]gridLayout;
    private Handler uiHandler;
    boolean isCached;

    WebView webView;
    VideoView video;



    public static int  clickCount;

    public SeekBar.OnSeekBarChangeListener seekBarListener;
    public View.OnClickListener loginClickListener;
    private View.OnClickListener eventCheckListener, filterToggleListener, areaClickListener, alarmClickListener, arrowClickListener, backClickListener2, groupClickListener, outputClickListener;


    // One slider per colour channel; the ids of the sliders count up from firstId
    private void addRgbSliders (TableLayout layout, int color, int firstId)
    {
        // The loop runs once per entry in settingsRgb, so bitShifts and gridLayout need at least
        // that many entries.
        for (int channel = 0; channel < getResources ().getStringArray (R.array.settingsRgb).length; channel++, firstId++) {
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams ();
            TableRow.LayoutParams barParams = new TableRow.LayoutParams ();
            barParams.width = (int) (screenWidth * 0.58);
            rowParams.span = 10;

            TableRow tableRow = new TableRow (this);
            tableRow.setGravity (Gravity.CENTER_VERTICAL);

            LinearLayout channelLayout = new LinearLayout (this);
            channelLayout.setOrientation (LinearLayout.HORIZONTAL);
            channelLayout.setGravity (Gravity.CENTER_VERTICAL);
            channelLayout.setLayoutParams (rowParams);

            // The shift binds tighter than the mask, so this reads as (color >> shift) & 0xff.
            // With a shift of 16, 0xFF336699 yields 0x33, which is 51.
            int value = color >> bitShifts[channel] & 0xff;

            TextView channelLabel = new TextView (this);
            channelLabel.setText (getResources ().getStringArray (R.array.settingsRgb)[channel]
                    + String.format (" (%d):", Integer.valueOf (value)));
            channelLabel.setTextAppearance (this, android.R.style.TextAppearance_DeviceDefault_Medium);
            // Each label is tinted with its own channel colour from gridLayout.
            channelLabel.setTextColor (Color.rgb (gridLayout[channel][0], gridLayout[channel][1], gridLayout[channel][2]));
            channelLabel.setWidth ((int) (screenWidth * 0.4));
            channelLayout.addView (channelLabel);

            SeekBar channelBar = new SeekBar (this);
            channelBar.setMax (255);
            channelBar.setOnSeekBarChangeListener (seekBarListener);
            channelBar.setId (firstId);
            channelBar.setProgress (value);
            channelBar.setLayoutParams (barParams);
            channelLayout.addView (channelBar);

            tableRow.addView (channelLayout);
            layout.addView (tableRow);
        }
    }


    private void addOutputRows (TableLayout layout)
    {

        ((TextView) findViewById (R.id.infoText)).setText (getResources ().getString (R.string.outputs));
        layout.removeAllViews ();

        // A null name array shows the no-data row. Otherwise outputNames and outputStates need at
        // least outputCount entries.
        if (outputNames == null) {
            showNoData (layout);
            return;
        }

        int tabIndex = 0;

        for (int output = 0; output < outputCount; output++) {
            TableRow tableRow = new TableRow (this);
            tableRow.setGravity (Gravity.CENTER_VERTICAL);
            // tabIndex alternates between 0 and 1 so rows get striped backgrounds.
            tableRow.setBackgroundColor (ContextCompat.getColor (this, tabIndex != 0 ? R.color.colorOriBack2 : R.color.colorOriBack1));
            tabIndex ^= 1;

            TextView numberView = new TextView (this);
            // Output 0 shows as " 01 - ".
            numberView.setText (String.format (" %1$02d - ", new Object[]{output + 1}));
            numberView.setTextSize (16.0f);
            numberView.setId (output);
            numberView.setPadding (5, 0, 0, 0);
            tableRow.addView (numberView);

            TextView nameView = new TextView (this);
            nameView.setText (outputNames[output]);
            nameView.setTextSize (16.0f);
            nameView.setPadding (15, 0, 20, 0);
            // The tag holds the output index as a string.
            nameView.setTag (String.valueOf (output));
            tableRow.addView (nameView);

            ImageButton switchButton = new ImageButton (this);
            switchButton.setId (output + 1);
            switchButton.setMaxHeight (20);
            switchButton.setBackgroundColor (Color.TRANSPARENT);
            switchButton.setImageResource (outputStates[output] != 0 ? R.drawable.switch_on_green_48 : R.drawable.switch_off_grey_48);
            switchButton.setOnClickListener (outputClickListener);
            switchButton.setPadding (0, 0, 50, 0);
            tableRow.addView (switchButton);

            layout.addView (tableRow);
        }
    }


    private void refreshScreen ()
    {

        final TableLayout mainTable = (TableLayout) findViewById (R.id.mainTable);
        final TextView infoBar = (TextView) findViewById (R.id.infoText);


        // Leaving the menu copies alarmNames[9] into the selected company id once logoCount
        // reaches 10, and saves only if the value changed. It then always asks for a reconnect.
        // isMenuOpen is a Boolean, so it must be assigned before the first call or unboxing throws
        // NullPointerException.
        if (isMenuOpen) {
            isMenuOpen = false;

            if (MainActivity.logoCount>=10)
                if (!alarmNames[9].equals(companyIds.get(selectedIndex)))
                {
                    companyIds.set(selectedIndex,alarmNames[9]);
                    saveSettings();
                }

            connectRequested=true;
        }

        if (connectRequested) {
            connectRequested = false;
            // The logo is fetched only for a non-empty id. Otherwise the fields and heading are
            // reset at once rather than after a download.
            if ((companyIds.size() > 0) && (companyIds.get(selectedIndex).length() > 0))
                new BitmapDownloadTask(new ImageView(this)).execute("http://vendor.example/cm2/" +
                        companyIds.get(selectedIndex).toLowerCase() + "_logo.png");
            else
            {
                clearFields();
                refreshHeading();
            }
        }


        // Each guard keeps one piece of state alive for its own screen: the back colour for 7, the
        // menu bar and stretched column for 999, and the web view and video for 9.
        if (clickCount != 7)
            ((LinearLayout) findViewById(R.id.backLayout)).setBackgroundColor(Color.TRANSPARENT);

        if (clickCount != 999) {
            LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuBarLayout);
            menuLayout.removeAllViews();
            accentColor = 0;
            mainTable.setColumnStretchable(1, false);
        }


        if (clickCount != 9) {
            isCached=false;

            if (webView!=null) {
                webView.loadUrl("");
                webView.stopLoading();
            }

            if (video!=null) {
                video.setVisibility(View.GONE);
                video.stopPlayback();
            }
        }

        // A clickCount with no case leaves the table as the last screen drew it.
        switch (clickCount) {
            case 0:
                showHomeScreen (mainTable);
                break;

            case 1:
                populateAreas (mainTable);
                break;

            case 2:
                populateZoneTable (mainTable);
                break;

            case 3:
                addOutputRows (mainTable);
                break;

            case 4:
                populateLog (mainTable);
                break;

            case 5:
                showTrace (mainTable);
                break;

            case 6:
                populateTable (mainTable);
                break;


            case 7:
            // The keypad is built only once currentRow has reached 34. Below that, screen 7 shows
            // nothing new.
            if (currentRow >= 34 ) {
                buildKeypadPanel(mainTable);
            }
            break;

            case 9:
                populateCameras(mainTable);

                break;

            case 8:
                showSupport (mainTable);
                break;





            case 10:

                showGroupRows (mainTable);
                break;

            case 11:
                showVoice (mainTable);
                break;


            case 998:
                showLoginForm (mainTable);
                break;


            case 997:
                showTermsScreen (mainTable);
                break;


            case 999:

                mainTable.setColumnStretchable (1, true);
                buildSettingsView (mainTable);


                break;
        }
    }




    // A position of -1 centres the text; an x of -2 aligns it left and -3 right
    private Bitmap drawLabelOnBitmap (Bitmap iconBitmap, String text, int textSize, float xPos, float yPos, int color)
    {

        // The text is drawn on a copy, so the bitmap passed in is left unchanged.
        Bitmap newBitmap = Bitmap.createBitmap (iconBitmap.getWidth (), iconBitmap.getHeight (), iconBitmap.getConfig ());
        Canvas canvas = new Canvas (newBitmap);
        canvas.drawBitmap (iconBitmap, new Matrix (), null);

        Paint textPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor (color);

        // A textSize of -1 fits the text to the bitmap. Text that is not centred is measured with
        // a leading space and a trailing 'x', which leaves a margin at the edge.
        if (textSize == -1) {
            if (xPos != (float) -1.0)
                textSize = fitTextSize (iconBitmap, " " + text + 'x');
            else
                textSize = fitTextSize (iconBitmap, text);
        }

        Rect bounds = new Rect ();

        textPaint.setTextSize (textSize);
        textPaint.getTextBounds (text, 0, text.length (), bounds);

        // The sentinels are compared exactly, which works because whole numbers are exact as
        // floats.
        if (xPos == (float) -1.0)
            xPos = (newBitmap.getWidth () - bounds.width ()) / 2;

        if (xPos == (float) -2.0)
            xPos = bounds.width () / 10;

        if (xPos == (float) -3.0)
            xPos = newBitmap.getWidth () - bounds.width () - bounds.width () / 10;

        if (yPos == (float) -1.0)
            yPos = (newBitmap.getHeight () - bounds.height ()) / 2 + textSize / 3 * 2;

        canvas.drawText (text, xPos, yPos, textPaint);
        return newBitmap;
    }



    private void showLoginForm (TableLayout layout)
    {

        ((TextView) findViewById (R.id.infoText)).setText (getResources ().getString (R.string.logIn));
        layout.removeAllViews ();

        TableRow tableRow1 = new TableRow (this);
        tableRow1.setGravity (Gravity.CENTER);

        TextView textLabel = new TextView (this);
        textLabel.setText (getResources ().getString (R.string.enterPassword));
        textLabel.setTextAppearance (this, android.R.style.TextAppearance_DeviceDefault_Medium);

        textLabel.setPadding (15, 30, 0, 30);

        tableRow1.addView (textLabel);
        layout.addView (tableRow1);

        TableRow tableRow2 = new TableRow (this);
        tableRow2.setGravity (Gravity.CENTER);

        EditText passwordField = new EditText (this);

        // The setTextAppearance(int) overload exists only from API 23. Older devices use the form
        // that takes a Context.
        if (Build.VERSION.SDK_INT < 23)
            passwordField.setTextAppearance (this, android.R.style.TextAppearance_DeviceDefault_Medium);
        else
            passwordField.setTextAppearance (android.R.style.TextAppearance_DeviceDefault_Medium);

        passwordField.setPadding (15, 5, 0, 20);
        passwordField.setInputType (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordField.setGravity (Gravity.CENTER_HORIZONTAL);
        passwordField.setMinWidth (screenWidth / 2);
        passwordField.setTextSize (25);

        tableRow2.addView (passwordField);
        layout.addView (tableRow2);

        TableRow tableRow3 = new TableRow (this);
        tableRow3.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        Button loginButton = new Button (this);
        loginButton.setBackgroundColor (themeColor);
        loginButton.setTextColor (Color.WHITE);
        loginButton.setText (getResources ().getString (R.string.logIn));
        loginButton.setTextSize (20);
        loginButton.setMinimumWidth (screenWidth / 4);
        loginButton.setPadding (15, 30, 15, 30);
        loginButton.setOnClickListener (loginClickListener);

        tableRow3.addView (loginButton);
        // The button row is at least a quarter of the screen high, which keeps the login button
        // clear of the bottom.
        tableRow3.setMinimumHeight (screenHeight / 4);
        layout.addView (tableRow3);
    }




    // Splits the text into centred lines of about eight characters
    private void addWrappedText (LinearLayout layout, String fullText)
    {
        String[]phrases = fullText.split (" ");
        String line = "";

        for (String phrase : phrases) {
            // The check leaves out the joining space, so a line can reach nine characters: "abcd"
            // plus "efgh" gives "abcd efgh". For "Front door sensor" the lines are "Front",
            // "door", "sensor".
            if (line.length () + phrase.length () > 8) {
                TextView textView = new TextView (this);

                if (line.length () > 0)
                    textView.setText (line);
                else {
                    textView.setText (phrase);
                    phrase = "";
                }

                textView.setGravity (Gravity.CENTER_HORIZONTAL);
                textView.setPadding (0, 0, 0, 0);
                layout.addView (textView);
                line = phrase;
            } else {
                if (line.length () > 0) line += ' ';
                line += phrase;
            }

        }

        if (line.length () > 0) {
            TextView lastTextView = new TextView (this);
            lastTextView.setText (line);
            lastTextView.setGravity (Gravity.CENTER_HORIZONTAL);
            lastTextView.setPadding (0, 0, 0, 0);
            layout.addView (lastTextView);
        }
    }



    private class GroupEntry
    {
        public String name;
        /**
         * Holds Integer zone indices, which showGroupRows casts back.
         */
        public List items = new ArrayList<>();

    }


    private void showGroupRows (TableLayout layout)
    {
        GroupEntry entry;
        Bitmap iconBitmap;
        int tabIndex = 0;


        ((TextView) findViewById (R.id.infoText)).setText (getResources ().getString (R.string.groups));
        layout.removeAllViews ();

        for (int group = 0; group < displayItems.size(); group++) {

            int buttonWidth = screenWidth / 7;
            // For a screen 1920 high this gives (1920 - 200) / 20 = 86.
            int buttonSize = (screenHeight - 200) / 20;
            entry = displayItems.get (group);

            if (entry.items.size () > 0) {

                TableRow tableRow = new TableRow (this);
                LinearLayout groupLayout = new LinearLayout (this);
                groupLayout.setOrientation (LinearLayout.VERTICAL);
                boolean addTitle = true;

                for (int j2 = 0; j2 < entry.items.size (); j2++) {
                    int zoneId = (Integer) entry.items.get (j2);

                    // A zone is drawn only if its mask overlaps armedMask. A group with items but
                    // no matching zone still adds an empty row and flips the stripe.
                    if ((zoneMasks[zoneId] & armedMask) > 0) {

                        // The group title is added once, just before the first matching zone.
                        if (addTitle) {
                            tableRow.setGravity (Gravity.CENTER_VERTICAL);
                            tableRow.setBackgroundColor (ContextCompat.getColor (this, (tabIndex != 0) ? (R.color.colorOriBack1) : (R.color.colorOriBack2)));
                            TextView titleView = new TextView (this);
                            titleView.setText (entry.name);
                            titleView.setGravity (Gravity.CENTER_HORIZONTAL);
                            titleView.setTextColor (themeColor);
                            titleView.setTypeface (null, Typeface.BOLD);
                            titleView.setTextSize (20);
                            groupLayout.addView (titleView);
                            addTitle = false;
                        }

                        Bitmap disarmedCircle = createFilledArc (buttonSize, (float) 0, (float) ((float) 360), (int) 0);
                        // The label size is fitted to "88", so every two-digit zone number fits
                        // the same circle.
                        int labelSize = fitTextSize (disarmedCircle, "88");
                        LinearLayout rowLayout = new LinearLayout (this);
                        rowLayout.setOrientation (LinearLayout.HORIZONTAL);
                        rowLayout.setGravity (Gravity.CENTER_VERTICAL);
                        rowLayout.setMinimumWidth (screenWidth);
                        ImageButton zoneButton = new ImageButton (this);
                        // Later checks override earlier ones, so bit 256 (armed colour) wins over
                        // 4, 8 and 4096. When none is set the fill stays 0 and the number is drawn
                        // black instead of white.
                        int arcColor = 0;

                        if ((bypassZones[zoneId] & 4) != 0)
                            arcColor = ContextCompat.getColor (this, R.color.colorOriPartarmed);


                        if ((bypassZones[zoneId] & 8) != 0)
                            arcColor = ContextCompat.getColor (this, R.color.colorOriPartarmed);


                        if ((bypassZones[zoneId] & 4096) != 0)
                            arcColor = ContextCompat.getColor (this, R.color.colorOriPartarmed);

                        if ((bypassZones[zoneId] & 256) != 0)
                            arcColor = ContextCompat.getColor (this, R.color.colorOriArmed);

                        iconBitmap = createFilledArc (buttonSize, (float) 0, (float) ((float) 360), (int) arcColor);
                        iconBitmap = drawLabelOnBitmap (iconBitmap, String.format ("%1$02d", new Object[]{zoneId + 1}), labelSize, (float) ((float) -1.0), (float) ((float) -1.0), (int) (arcColor == 0 ? (0xFF000000) : (0xFFFFFFFF)));

                        // The ring colour is overridden in order, so bit 64 wins over 2, and 2
                        // wins over 1.
                        int arcColor1 = ContextCompat.getColor (this, R.color.colorOriDisarmed);
                        if ((bypassZones[zoneId] & 1) > 0)
                            arcColor1 = ContextCompat.getColor (this, R.color.colorOriGrey);

                        if ((bypassZones[zoneId] & 2) > 0)
                            arcColor1 = ContextCompat.getColor (this, R.color.colorOriBlue);

                        if ((bypassZones[zoneId] & 64) != 0)
                            arcColor1 = ContextCompat.getColor (this, R.color.colorOriPartarmed);

                        // 360 / maxProgress is integer division done before the cast, so each unit
                        // of duration is a whole number of degrees. With maxProgress 60 and a
                        // duration of 30 the arc is 6 * 30 = 180. A maxProgress above 360 gives 0,
                        // and 0 throws ArithmeticException.
                        float fillRatio = (float) (360 / maxProgress) * zoneDurations[zoneId];
                        if (fillRatio > 360.0)
                            fillRatio = (float) 360.0;

                        int strokeWidth = (int) ((double) screenWidth * 0.02);
                        Bitmap outerCircle = createStrokedArc ((int) (buttonSize * 2), strokeWidth, (float) -90, (float) fillRatio, (int) arcColor1);
                        outerCircle = overlayBitmap (outerCircle, iconBitmap, (float) ((float) -1.0), (float) ((float) -1.0));

                        // The unfilled part of the ring starts where the filled arc ends, measured
                        // from -90, which is the top of the circle.
                        if (fillRatio < 360.0) {
                            Bitmap innerRing = createStrokedArc ((int) (buttonSize * 2), strokeWidth, (float) -90 + fillRatio, (float) (360.0 - fillRatio), ContextCompat.getColor (this, R.color.colorOriBack3));
                            outerCircle = overlayBitmap (outerCircle, innerRing, (float) 0, (float) 0);
                        }

                        zoneButton.setImageBitmap (outerCircle);

                        zoneButton.setBackgroundColor (Color.TRANSPARENT);
                        zoneButton.setPadding (10, 0, 10, 10);
                        rowLayout.addView (zoneButton);

                        TextView zoneNameView = new TextView (this);
                        zoneNameView.setText (zoneNames.get (zoneId) + " ");
                        zoneNameView.setTextSize (16.0f);
                        rowLayout.addView (zoneNameView);

                        TextView zoneStatusView = new TextView (this);
                        zoneStatusView.setTextSize (16.0f);
                        applyStatus(zoneId, (TextView) zoneStatusView, 65535);
                        rowLayout.addView (zoneStatusView);
                        groupLayout.addView (rowLayout);
                    }
                }

                tableRow.addView (groupLayout);
                layout.addView (tableRow);
                tabIndex ^= 1;
            }
        }
    }



    private LinearLayout buildPaButton ()
    {

        LinearLayout panicLayout = new LinearLayout (this);
        panicLayout.setOrientation (LinearLayout.VERTICAL);

        TextView panicLabel = new TextView (this);
        panicLabel.setTypeface (Typeface.DEFAULT_BOLD);
        panicLabel.setGravity (Gravity.CENTER_HORIZONTAL);

        // lastLevel 0 is the idle PA state and 1 asks for confirmation. Any other value shows the
        // sent message. Any non-zero value also sets batteryLevel to 20.
        if (lastLevel == 0)
            panicLabel.setText ("PA");
        else {
            batteryLevel = 20;
            if (lastLevel == 1)
                panicLabel.setText ("CONFIRM");
            else
                panicLabel.setText ("PA SENT !!");
        }

        ImageButton paButton = new ImageButton (this);
        Bitmap buttonBitmap = createFilledArc (screenWidth / 5, (float) 0, (float) 360, getResources ().getColor (R.color.colorOriBack2));

        if (lastLevel == 0) {
            Bitmap iconBitmap2 = BitmapFactory.decodeResource (getResources (), R.drawable.pa_red);
            buttonBitmap = overlayBitmap (buttonBitmap, iconBitmap2, (float) -1.0, (float) -1.0);
            panicLabel.setText ("PA");
        } else {
            batteryLevel = 20;
            Bitmap iconBitmap2 = BitmapFactory.decodeResource (getResources (), R.drawable.pa_red2);
            buttonBitmap = overlayBitmap (buttonBitmap, iconBitmap2, (float) -1.0, (float) -1.0);
            // This label replaces the one set above, so the confirm text appears in quotes.
            if (lastLevel == 1)
                panicLabel.setText ("'CONFIRM'");
            else
                panicLabel.setText ("PA SENT !!");
        }

        paButton.setImageBitmap (buttonBitmap);
        paButton.setMinimumWidth (screenWidth / 3);
        paButton.setBackgroundColor (Color.TRANSPARENT);
        paButton.setOnClickListener (alarmClickListener);
        paButton.setPadding (0, 10, 0, 0);
        panicLayout.addView (paButton);
        panicLayout.addView (panicLabel);
        return panicLayout;
    }




    // Returns the text between "[n=" and the next ']', or an empty string
    private String parseNameTag (String labelText)
    {
        // Only the first "[n=" tag is read. "Hall [n=Kitchen] x" gives "Kitchen", and a tag with
        // no ']' takes the rest of the string.
        int startIndex = labelText.indexOf ("[n=");
        String extractedName = "";

        if (startIndex >= 0) {
            Character currentChar;
            for (int pos = startIndex + 3; pos < labelText.length (); pos++) {
                currentChar = labelText.charAt (pos);

                if (currentChar == ']') break;
                extractedName += currentChar;
            }

        }

        return extractedName;
    }



    private class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The view passed in is not kept. The result goes to currentBitmap.
         */
        public BitmapDownloadTask (ImageView imageView) {}

        @Override
        protected Bitmap doInBackground (String[] urlArray) {
            Bitmap downloadedBitmap = null;
            String url = urlArray[0];

            // Any failure to open or decode returns null, which onPostExecute treats as no logo.
            try {
                InputStream inputStream = new URL (url).openStream ();
                downloadedBitmap = BitmapFactory.decodeStream (inputStream);
            } catch (Exception e) {
                Log.e ("Error", e.getMessage ());
                e.printStackTrace ();
            }

            return downloadedBitmap;
        }

        @Override
        protected void onPostExecute (Bitmap downloadedBitmap) {
            currentBitmap = downloadedBitmap;

            if (currentBitmap != null)
                imageAttempts = 0;
            else
                clearFields();

            refreshHeading();
        }

    }



    /**
     * These flags are boxed Booleans, so they must be given a value before refreshScreen reads
     * them.
     */
    public static Boolean isMenuOpen, connectRequested;
    public static String statusText, selectedRegion, activeKeyText;
    public static int lastLevel, activeCameraMask, selectedZone, levelIndex, clipIndex, cameraStatus, armedStatus, selectedIndex;
    public static int areaMask, armedMask, maxProgress;
    public static int areaCount;
    public static int outputCount;
    public static int batteryLevel;
    public static int[]areaTotals, zoneDurations, alertFlags, zoneMasks, outputStates, bypassZones, zoneFlags, areaFlags;
    public static String[]alarmNames, buttonLabels, outputNames, cameraUrls;
    public static List <String> zoneNames, cameraNames, companyIds;
    public static int logoCount;
    public static String customPort;
    public static boolean authPending;
    public static boolean configPending;
    public static boolean compactMode;
    public static boolean camerasRefreshPending;
    public static boolean updatePending;

}
