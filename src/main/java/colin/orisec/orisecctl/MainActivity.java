package colin.orisec.orisecctl;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.net.ssl.HttpsURLConnection;

/**
 * Nearly all state here is static, so it is shared by every instance of this activity and outlives
 * any single instance for as long as the process lives.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * items is a raw List, so nothing checks element types and every read needs a cast.
     */
    private class GroupEntry {
        public String name;
        public List items = new ArrayList<>();
    }

    /**
     * Non-static inner class: an instance can only be created through an enclosing MainActivity
     * and keeps a reference to it.
     */
    private class CameraEntry {
        public String user = "";
        public String name = "";
        public String password = "";
        public Boolean showImage;
        public Boolean enabled;
        public Boolean useStoredUrl;
        public String channel;
        public String url;
        public String caption;
        public String host;
        public String port;
        public String videoUrl;
        public String snapshotUrl;

        /**
         * Every String starts as "" and every Boolean as FALSE, so a new entry has no null fields
         * and unboxing showImage, enabled or useStoredUrl cannot throw.
         */
        public CameraEntry() {
            showImage = false;
            enabled = false;
            useStoredUrl = false;
            channel = "";
            url = "";
            caption = "";
            host = "";
            port = "";
            videoUrl = "";
            snapshotUrl = "";
        }
    }
    /**
     * Statics with no initializer and no assignment in the static block start at 0, false or null.
     */
    public static int zoneCount;
    public static int areaCount;
    public static boolean isConnected;
    public static int outputCount;
    public static boolean isLoggedIn;
    public static int userCount;
    public static boolean isArmed;
    private static String lastMessage = "";
    public static boolean isAlarmActive;
    private static int retryCount;
    public static int panelVersion;
    public static UdpSender panelConnection;
    public static int panelModel;
    public static int selectedArea;
    public static int selectedOutput;
    public static int selectedUser;
    public static int[] zoneTypes;
    public static String[] areaNames;
    public static int screenWidth;
    public static int screenHeight;
    public static int eventCount;
    public static int keypadWidth;
    public static int eventIndex;
    public static int keypadHeight;
    public static int eventPage;
    public static int buttonSize;
    public static int[] areaStates;
    public static int textSize;
    public static int[][] areaZoneMap;
    public static boolean isRefreshing;
    public static int[] zoneStates;
    public static String panelName;
    public static boolean isPolling;
    public static int[] zoneBypass;
    public static int doorCount;
    public static boolean hasCameras;
    public static int[] zoneAlarms;
    public static int cameraCount;
    public static int cameraIndex;
    public static int[] zoneFaults;
    public static int timerCount;
    public static int[] zoneTampers;
    public static int timerIndex;
    public static int connectionState;
    public static int[] zoneAreas;
    public static int scheduleCount;
    public static int loginState;
    public static int scheduleIndex;
    public static int[] outputTypes;
    public static int userIndex;
    public static String userCode;
    public static int[][] userAreaMap;
    public static int userLevel;
    public static int[] userLevels;
    public static int[] doorStates;
    public static int[] timerStates;
    public static int[] areaTypes;
    public static boolean isDemoMode;
    private static int rxCount;
    public static int faultCount;
    private static int txCount;
    public static String[] userNames;
    public static int faultIndex;
    private static int pollInterval;
    public static int logCount;
    private static int pollCounter;
    public static String[] doorNames;
    public static int logIndex;
    private static int timeoutCount;
    public static String siteName;
    private static int timeoutCounter;
    public static int[] logTypes;
    public static int logPage;
    private static int idleCount;
    public static int systemState;
    private static int idleCounter;
    public static int systemFlags;
    private static int refreshCount;
    private static int refreshCounter;
    private static List<GroupEntry> displayItems;
    public static String hostAddress;
    public static String portText;
    public static int hostPort;
    public static int connectTimeout;
    public static String userName;
    public static String userPassword;
    public static int siteIndex;
    public static int siteCount;
    public static List<String> siteNames;
    public static List<String> siteHosts;
    public static int messageCount;
    public static int messageIndex;
    public static int pendingCount;
    public static int requestId;
    public static String responseText;
    public static String[] displayLines;
    public static int refreshDelay;
    public static List<Integer> selectedZones;
    private static int[] emptyValues;
    public static int[][] weeklySchedule;
    public static int[] versionParts;
    public static int listPosition;
    public static int listOffset;
    public static int listSize;
    public static int[] dataBuffer;
    public static List<Integer> zoneIds;
    public static List<Integer> areaIds;
    public static List<Integer> outputIds;
    public static List<Integer> userIds;
    public static List<Integer> doorIds;
    public static List<String> logLines;
    public static int volume;
    public static int minValue;
    public static int maxValue;
    public static int currentValue;
    static int retryLimit;
    public static String panelSerial;
    /**
     * These are boxed Booleans rather than primitives, so the static block gives each a non-null
     * value; unboxing a null would throw NullPointerException.
     */
    public static Boolean notificationsEnabled;
    public static Boolean soundEnabled;
    // UdpSender runs one exchange at a time: set while a request waits for its reply.
    public static boolean isExchanging;
    public static Boolean vibrationEnabled;
    public static Boolean autoConnect;
    public static Boolean keepScreenOn;
    public static int lastAreaIndex;
    public static List<String> cameraUsers;
    public static List<String> cameraPasswords;
    public static List<String> cameraTypes;
    public static List<String> cameraPorts;
    public static List<String> cameraLabels;
    public static List<Integer> cameraChannels;
    public static List<Integer> cameraStreams;
    public static List<Integer> cameraFlags;
    public static List<Integer> cameraOrder;
    public static int[] dateParts;
    public static String dateText;
    public static String timeText;
    public static int hour;
    public static int minute;
    public static int second;
    private static int tickCount;
    private static int tickLimit;
    public static boolean clockRunning;
    public static int[][] bitmapRows;
    private static int maxRetries;
    public static String versionText;
    public static String modelText;
    public static String serialText;
    public static String firmwareText;
    public static String buildText;
    public static String dateCode;
    public static String siteCode;
    /**
     * Declared final without an initializer, so the static block must assign it exactly once or
     * the class will not compile.
     */
    static final int[] KEYPAD_CODES;
    boolean isPaused;
    boolean isResumed;
    boolean isVisible;
    ProgressDialog progressDialog;
    ProgressBar progressBar;
    boolean isLoading;
    public boolean forward;
    public boolean backward;
    boolean isExpanded;
    public int[] activeZoneCounts;
    public List<Integer> partIndexes;
    private TableRow[] rows;
    private int rowCount;
    private boolean isDeleting;
    int[] zoneColors;
    int[] areaColors;
    int[] outputColors;
    int[] textColors;
    int[] iconIds;
    ImageView imageView;
    Bitmap bitmap;
    boolean isImageLoaded;
    boolean isVideoPlaying;
    int imageWidth;
    int imageHeight;
    int imageIndex;
    WebView webView;
    VideoView videoView;
    Bitmap snapshot;
    CountDownTimer countDownTimer;
    int[] keyCodes;
    int[] keyColors;
    int[] keyIcons;
    int[] keyStates;
    int[][] keyLayout;
    int[] ledStates;
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // ids 300 to 302 are the theme colour, 303 to 305 the highlight and 310 to 312 the
            // selected site's colour, each red, green, blue in turn
            int id = seekBar.getId();
            int channel;
            if (id >= 310)
                channel = id - 310;
            else if (id >= 303)
                channel = id - 303;
            else
                channel = id - 300;
            int mask = ~(0xff << bitShifts[channel]);
            int value = progress << bitShifts[channel];
            if (id >= 310)
                rgbColours.set(selectedIndex, rgbColours.get(selectedIndex) & mask | value);
            else if (id >= 303)
                highlightColor = highlightColor & mask | value;
            else
                themeColor = themeColor & mask | value;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Redrawn once the bar is let go: the redraw replaces the bar being dragged
            readSetupTable();
            saveSettings();
            refreshButtonColors();
            refreshScreen();
        }
    };
    // Keypad keys (ids 1 to 22): the key's code goes to the panel, whose display comes back.
    public View.OnClickListener keyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            queueCommand(0x28, new byte[]{(byte) KEYPAD_CODES[v.getId()]});  // KEY
        }
    };
    private View.OnClickListener armClickListener;
    private View.OnClickListener disarmClickListener;
    private View.OnClickListener partSetClickListener;
    private View.OnClickListener bypassClickListener;
    private View.OnClickListener menuClickListener;
    public View.OnClickListener zoneClickListener;
    // soft key slots 0 to 4; btn5 doubles as the page key when there are more than five keys
    int[] buttonIds = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5};
    private View.OnClickListener userClickListener;
    private View.OnClickListener logClickListener;
    // Camera buttons (501 + camera) select that camera (1-based) and show it. A camera whose
    // stream url is stored fetches it first; HttpTask fills cameraUrls and shows the screen again.
    // The control row (601 to 606): previous camera, next camera, fetch the picture again, start
    // the video again, full screen, save the picture.
    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            int number = id - 500;
            if (id == 601) {
                number = selectedCamera - 1;
                if (number < 1)
                    number = cameraNames.size();
            } else if (id == 602) {
                number = selectedCamera + 1;
                if (number > cameraNames.size())
                    number = 1;
            } else if (id == 603) {
                refreshScreen();
                return;
            } else if (id == 604) {
                currentVideoUrl = "";
                refreshScreen();
                return;
            } else if (id == 605) {
                // the same rule as the full screen button under the picture
                if (videoActive)
                    fullScreenClickListener.onClick(view);
                return;
            } else if (id == 606) {
                saveClickListener.onClick(view);
                return;
            }
            showCamera(number);
        }
    };

    // Selects camera number (1-based) and shows it, fetching its stored stream url first.
    private void showCamera(int number) {
        selectedCamera = number;
        if (cameraUrls.length < cameraNames.size()) {
            cameraUrls = new String[cameraNames.size()];
            for (int i = 0; i < cameraUrls.length; i++)
                cameraUrls[i] = "";
        }
        CameraEntry camera = parseCameraUrl(cameraNames.get(number - 1));
        if (camera.useStoredUrl && cameraUrls[number - 1].length() == 0) {
            // loading until HttpTask clears the bit; it sets the error bit when the fetch fails
            int bit = 1 << (number - 1);
            activeCameraMask |= bit;
            cameraErrorMask &= ~bit;
            loadingCamera = number;
            loadingDialog = ProgressDialog.show(MainActivity.this,
                    getResources().getString(R.string.cameraLoading),
                    getResources().getString(R.string.pleaseWait), true);
            HttpTask task = new HttpTask("https://" + camera.host + ":" + camera.port
                    + "/cgi-bin/streamurl.cgi?chn=" + camera.channel + "&u=" + camera.user
                    + "&p=" + camera.password);
            task.setIndex(number - 1);
            task.execute();
        } else
            refreshScreen();
    }

    private View.OnClickListener settingsClickListener;
    private View.OnClickListener timerClickListener;
    private View.OnClickListener doorClickListener;
    private View.OnClickListener faultClickListener;
    private View.OnClickListener panicClickListener;
    private View.OnClickListener resetClickListener;
    private View.OnClickListener refreshClickListener;
    // A home status icon: shows what it means, the text in its tag.
    private View.OnClickListener statusIconClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            android.widget.Toast.makeText(MainActivity.this, (String) v.getTag(), android.widget.Toast.LENGTH_LONG).show();
        }
    };
    private View.OnClickListener nextClickListener;
    private View.OnClickListener previousClickListener;
    // Stores the picture on show as "image_<n>.png", which showCameras loads while the next
    // picture of that camera downloads. Nothing is stored when no picture came.
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (cachedBitmap != null) {
                ImageFileStore store = new ImageFileStore(MainActivity.this);
                store.setFileName("image_" + selectedCamera + ".png");
                store.setDirectory("images");
                store.setUseExternalStorage(true);
                store.saveBitmap(cachedBitmap);
            }
        }
    };
    private View.OnClickListener cancelClickListener;
    private View.OnClickListener exitClickListener;
    // Takes UdpSender's messages on the main thread: what 1 carries a reply, which is decoded and
    // redrawn; what 2 is a try that got no reply, counted down from attemptCount.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Whatever arrives after a disconnect is dropped.
            if (connectionState == 0) return;
            if (msg.what == 1) {
                int type = decodeReply((byte[]) msg.obj);
                // A reply that fails a check is ignored.
                if (type < 0) return;
                attemptCount = 3;
                if (type == 0x7F) {
                    // Refused while connecting (serial, auth key or user code): offline. A refused
                    // command leaves the fields as they were. Either way the panel's text shows.
                    if (connectionState < 100) {
                        resetFields();
                        resetState();
                    }
                    ((TextView) findViewById(R.id.infoText)).setText(replyText);
                    return;
                }
                connectionState = 100;
                refreshScreen();
            } else if (msg.what == 2) {
                // A cloud site tries the next relay host name.
                if (++relayIndex > 5) relayIndex = 0;
                if (--attemptCount <= 0) {
                    resetFields();
                    resetState();
                }
            }
        }
    };

    static {
        // Used with Array.newInstance to build rectangular int arrays; a two-dimension call
        // returns an int[][], so the cast holds.
        Class intType = int.class;
        displayItems = new ArrayList<>();
        hostAddress = "";
        portText = "";
        hostPort = 0;
        connectTimeout = 0;
        userName = "";
        userPassword = "";
        siteIndex = 0;
        siteCount = 0;
        siteNames = new ArrayList<>();
        siteHosts = new ArrayList<>();
        passwords = new ArrayList<>();
        ipAddresses = new ArrayList<>();
        ports = new ArrayList<>();
        serials = new ArrayList<>();
        siteFlags = new ArrayList<>();
        authKeys = new ArrayList<>();
        companyIds = new ArrayList<>();
        intervals = new ArrayList<>();
        rgbColours = new ArrayList<>();
        siteIconIndexes = new ArrayList<>();
        eventMasks = new ArrayList<>();
        messageCount = 0;
        messageIndex = 0;
        pendingCount = 0;
        requestId = 0;
        responseText = "";
        statusText = "";
        // Ten slots, indexes 0 to 9, each starting as "" rather than null so they can be compared
        // or concatenated at once.
        displayLines = new String[]{"", "", "", "", "", "", "", "", "", ""};
        refreshDelay = 300;
        selectedZones = new ArrayList<>();
        // Zero-length array: loops over it run no times and any index into it throws.
        emptyValues = new int[0];
        // 7 days by 24 hours
        hourlyCounts = (int[][]) Array.newInstance(intType, 7, 24);
        versionParts = new int[5];
        listPosition = 0;
        listOffset = 0;
        listSize = 0;
        // Fixed at 100 entries, indexes 0 to 99; it does not grow.
        dataBuffer = new int[100];
        zoneIds = new ArrayList<>();
        areaIds = new ArrayList<>();
        outputIds = new ArrayList<>();
        userIds = new ArrayList<>();
        doorIds = new ArrayList<>();
        logLines = new ArrayList<>();
        volume = 100;
        // minValue to maxValue is inclusive, giving 100 values, 0 through 99.
        minValue = 0;
        maxValue = 99;
        currentValue = 0;
        // retryLimit (5) and maxRetries (15) are separate fields with separate values; changing
        // one does not affect the other.
        retryLimit = 5;
        panelSerial = "";
        // One shared FALSE instance is assigned to each Boolean below; Boolean values are
        // immutable, so sharing it is harmless.
        Boolean falseValue = Boolean.FALSE;
        notificationsEnabled = falseValue;
        soundEnabled = Boolean.TRUE;
        vibrationEnabled = falseValue;
        autoConnect = falseValue;
        keepScreenOn = falseValue;
        lastAreaIndex = 99;
        settingsLeft = falseValue;
        connectRequested = falseValue;
        // the heading's details, as clearFields leaves them: setupHeading reads them before a
        // logo download sets them
        phoneNumber = "";
        installerWebAddress = "";
        installerKeypadText = "";
        installerThemeRgb = "";
        installerHighlightRgb = "";
        installerThemeLock = "";
        installerTitle = "";
        loginRequired = falseValue;
        cameraNames = new ArrayList<>();
        cameraUrls = new String[0];
        cameraUsers = new ArrayList<>();
        cameraPasswords = new ArrayList<>();
        cameraTypes = new ArrayList<>();
        cameraPorts = new ArrayList<>();
        cameraLabels = new ArrayList<>();
        cameraIds = new int[0];
        cameraChannels = new ArrayList<>();
        cameraStreams = new ArrayList<>();
        cameraFlags = new ArrayList<>();
        cameraOrder = new ArrayList<>();
        dateParts = new int[6];
        dateText = "";
        timeText = "";
        hour = 0;
        minute = 0;
        second = 0;
        tickCount = 0;
        tickLimit = 0;
        clockRunning = false;
        // Same as new int[4][128]: four rows of 128 zeros each, every row the same length.
        keypadLines = (int[][]) Array.newInstance(intType, 4, 128);
        maxRetries = 15;
        versionText = "";
        modelText = "";
        serialText = "";
        firmwareText = "";
        buildText = "";
        dateCode = "";
        siteCode = "";
        new ArrayList<>();
        // Character codes of the keypad keys
        KEYPAD_CODES = new int[]{63, 49, 50, 51, 70, 52, 53, 54, 80, 55, 56, 57, 65, 89, 48, 78, 79, 67, 82, 108, 117, 100, 114,
                120, 120, 120, 120, 120};
    }

    private static int defaultTextColor;
    private static int settingsMenuIndex;
    private static int themeColor;

    private int currentRow;
    int[]bitShifts = {16, 8, 0};
    int[][]channelColors = {{200, 0, 0}, {0, 140, 0}, {0, 0, 200}};
    private Handler uiHandler;
    boolean isCached;
    VideoView video;



    public static int  clickCount;
    public View.OnClickListener loginClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // showLoginForm puts the label in the first row and the password field in the second
            TableLayout layout = (TableLayout) findViewById(R.id.mainTable);
            TextView textLabel = (TextView) ((TableRow) layout.getChildAt(0)).getChildAt(0);
            EditText passwordField = (EditText) ((TableRow) layout.getChildAt(1)).getChildAt(0);
            if (passwordField.getText().toString().equals(appPassword)) {
                // The form is no longer forced and the app opens on screen 0
                loginRequired = false;
                ClickHandler(findViewById(R.id.btn0));
            } else {
                textLabel.setText(getResources().getString(R.string.wrongPassword));
                passwordField.setText("");
            }
        }
    };
    // An event type check box of the log filter: box id i flips bit i of appMask, which is saved,
    // and the log is loaded again through the new filter.
    private View.OnClickListener eventCheckListener = new View.OnClickListener() {
        public void onClick(View v) {
            appMask ^= (1 << v.getId());
            saveSettings();
            logLines.clear();
            logListReset = true;
            refreshScreen();
        }
    };
    // The log filter switch: on, the log holds only the event types checked in appMask.
    private View.OnClickListener filterToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            filterEnabled = !filterEnabled;
            logLines.clear();
            logListReset = true;
            refreshScreen();
        }
    };
    // A zone's camera button (401 + zone): the cameras screen with the zone's camera selected.
    private View.OnClickListener zoneCameraClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            clickCount = 9;
            lastState = 9;
            viewMode = 0;
            refreshButtonColors();
            showCamera(cameraIds[v.getId() - 401]);
            currentMode = clickCount;
        }
    };
    // The PA button: the first tap asks to confirm (paState 1), the second sends the PA
    // (paState 2, "PA SENT"); the refresh tick returns the button to idle (pollCountdown).
    private View.OnClickListener alarmClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (paState == 0) {
                paState = 1;
            } else if (paState == 1) {
                paState = 2;
                queueCommand(0x24, new byte[0]);            // PA
            }
            refreshScreen();
        }
    };
    // The arrows of the single-area view: id 1 steps to the next shown area, id 2 to the previous
    // one (setData moves currentArea once while forward is set, backward gives the direction).
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            forward = true;
            backward = (v.getId() == 2);
            refreshScreen();
        }
    };
    // A zone's notify switch (id = zone): turns the panel's notify flag of the zone over.
    private View.OnClickListener notifyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int zone = v.getId();
            queueCommand(0x26, new byte[]{(byte) zone, (byte) (zone >> 8),
                    (byte) ((alertFlags[zone] & 0x100) == 0 ? 1 : 0)});      // NOTIFY
        }
    };
    // Zones screen buttons: tag 0 all areas, 1 to n one area (selectedZone), 900 list and 901 grid
    // (zoneGridMode). The zone rows opened under the grid are closed.
    private View.OnClickListener groupClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int tag = (int) v.getTag();
            if (tag == 900) {
                zoneGridMode = 0;
            } else if (tag == 901) {
                zoneGridMode = 1;
            } else {
                selectedZone = tag;
            }
            extraZones.clear();
            refreshScreen();
        }
    };
    // An output's switch (id = output + 1): turns the output on or off.
    private View.OnClickListener outputClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int output = v.getId() - 1;
            queueCommand(0x27, new byte[]{(byte) output, (byte) (output >> 8),
                    (byte) (outputStates[output] == 0 ? 1 : 0)});             // OUTPUT
        }
    };


    // One slider per colour channel; the ids of the sliders count up from firstId
    private void addRgbSliders (TableLayout layout, int color, int firstId)
    {
        // The loop runs once per entry in settingsRgb, so bitShifts and channelColors need at least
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
            // Each label is tinted with its own channel colour from channelColors.
            channelLabel.setTextColor (Color.rgb (channelColors[channel][0], channelColors[channel][1], channelColors[channel][2]));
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


        // Leaving the menu copies supportValues[9] into the selected company id once
        // supportLineCount reaches 10, and saves only if the value changed. It then always asks for
        // a reconnect. settingsLeft is a Boolean, so it must be assigned before the first call or
        // unboxing throws NullPointerException.
        if (settingsLeft) {
            settingsLeft = false;

            if (MainActivity.supportLineCount>=10)
                if (!supportValues[9].equals(companyIds.get(selectedIndex)))
                {
                    companyIds.set(selectedIndex,supportValues[9]);
                    saveSettings();
                }

            connectRequested=true;
        }

        if (connectRequested) {
            connectRequested = false;
            // The logo is fetched only for a non-empty id. Otherwise the fields and heading are
            // reset at once rather than after a download.
            // The setting webHost (host:port) replaces the vendor's host when it is not empty.
            String logoHost = "vendor.example";
            if (webHost.length() > 0)
                logoHost = webHost;
            // The installer's details come from a text file beside the logo.
            if ((companyIds.size() > 0) && (companyIds.get(selectedIndex).length() > 0))
            {
                String company = "http://" + logoHost + "/cm2/" + companyIds.get(selectedIndex).toLowerCase();
                new BitmapDownloadTask(new ImageView(this)).execute(company + "_logo.png", company + "_details.txt");
            }
            else
            {
                clearFields();
                setupHeading();
            }
        }


        // Each guard keeps one piece of state alive for its own screen: the back colour for 7, the
        // menu bar and stretched column for 999, and the web view and video for 9.
        if (clickCount != 7)
            ((LinearLayout) findViewById(R.id.backLayout)).setBackgroundColor(Color.TRANSPARENT);

        if (clickCount != 999) {
            LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuBarLayout);
            menuLayout.removeAllViews();
            settingsMenuIndex = 0;
            mainTable.setColumnStretchable(1, false);
        }


        if (clickCount != 9) {
            isCached=false;

            if (webView!=null) {
                webView.loadUrl("");
                webView.stopLoading();
            }

            if (videoView!=null) {
                videoView.setVisibility(View.GONE);
                videoView.stopPlayback();
            }
        }

        // A clickCount with no case leaves the table as the last screen drew it.
        switch (clickCount) {
            case 0:
                setData (mainTable);
                break;

            case 1:
                showAreas (mainTable);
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
                showCameras(mainTable);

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
        passwordField.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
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

                        Bitmap disarmedCircle = createFilledArc (buttonSize, 0, 360, Color.TRANSPARENT);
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

                        iconBitmap = createFilledArc (buttonSize, 0, 360, arcColor);
                        iconBitmap = drawLabelOnBitmap (iconBitmap, String.format ("%1$02d", new Object[]{zoneId + 1}), labelSize, -1, -1, arcColor == 0 ? Color.BLACK : Color.WHITE);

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

                        int strokeWidth = (int) (screenWidth * 0.02);
                        Bitmap outerCircle = createStrokedArc (buttonSize * 2, strokeWidth, -90, fillRatio, arcColor1);
                        outerCircle = overlayBitmap (outerCircle, iconBitmap, -1, -1);

                        // The unfilled part of the ring starts where the filled arc ends, measured
                        // from -90, which is the top of the circle.
                        if (fillRatio < 360.0) {
                            Bitmap innerRing = createStrokedArc (buttonSize * 2, strokeWidth, -90 + fillRatio, (float) (360.0 - fillRatio), ContextCompat.getColor (this, R.color.colorOriBack3));
                            outerCircle = overlayBitmap (outerCircle, innerRing, 0, 0);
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

        // paState 0 is the idle PA state and 1 asks for confirmation. Any other value shows the
        // sent message. Any non-zero value also sets pollCountdown to 20.
        if (paState == 0)
            panicLabel.setText ("PA");
        else {
            pollCountdown = 20;
            if (paState == 1)
                panicLabel.setText ("CONFIRM");
            else
                panicLabel.setText ("PA SENT !!");
        }

        ImageButton paButton = new ImageButton (this);
        Bitmap buttonBitmap = createFilledArc (screenWidth / 5, 0, 360, getResources ().getColor (R.color.colorOriBack2));

        if (paState == 0) {
            Bitmap iconBitmap2 = BitmapFactory.decodeResource (getResources (), R.drawable.pa_red);
            buttonBitmap = overlayBitmap (buttonBitmap, iconBitmap2, (float) -1.0, (float) -1.0);
            panicLabel.setText ("PA");
        } else {
            pollCountdown = 20;
            Bitmap iconBitmap2 = BitmapFactory.decodeResource (getResources (), R.drawable.pa_red2);
            buttonBitmap = overlayBitmap (buttonBitmap, iconBitmap2, (float) -1.0, (float) -1.0);
            // This label replaces the one set above, so the confirm text appears in quotes.
            if (paState == 1)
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
        // the installer's details in clearFields' order, "" where the file has no line
        private String[] details = {"", "", "", "", "", "", ""};

        /**
         * The view passed in is not kept. The result goes to currentBitmap, the details (the
         * text file of urlArray[1], one value a line) to the heading's fields.
         */
        public BitmapDownloadTask (ImageView imageView) {}

        @Override
        protected Bitmap doInBackground (String[] urlArray) {
            Bitmap downloadedBitmap = null;
            String url = urlArray[0];

            // A missing file leaves the details empty.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urlArray[1]).openStream(), "UTF-8"))) {
                String line;
                for (int i = 0; (i < details.length) && ((line = reader.readLine()) != null); i++)
                    details[i] = line.trim();
            } catch (Exception e) {
                Log.e ("Error", "" + e.getMessage ());
            }

            // Any failure to open or decode returns null, which onPostExecute treats as no logo.
            try (InputStream inputStream = new URL (url).openStream ()) {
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
            phoneNumber = details[0];
            installerWebAddress = details[1];
            installerKeypadText = details[2];
            installerThemeRgb = details[3];
            installerHighlightRgb = details[4];
            installerThemeLock = details[5];
            installerTitle = details[6];

            if (currentBitmap != null)
                imageAttempts = 0;
            else
                clearFields();

            setupHeading();
        }

    }



    /**
     * These flags are boxed Booleans, so they must be given a value before refreshScreen reads
     * them.
     */
    public static Boolean settingsLeft, connectRequested;
    public static String webHost; // host:port for the vendor's web host, "" for the vendor's own
    public static String statusText, selectedRegion, activeKeyText;
    public static int paState, activeCameraMask, selectedZone, levelIndex, clipIndex, cameraErrorMask, armedStatus, selectedIndex;
    public static int areaMask, armedMask, maxProgress;
    public static int pollCountdown;
    public static int[]areaTotals, zoneDurations, alertFlags, zoneMasks, outputStates, bypassZones, zoneFlags, areaFlags;
    public static String[]supportValues, buttonLabels, outputNames, cameraUrls;
    public static List <String> zoneNames, cameraNames, companyIds;
    public static int supportLineCount;
    public static String customPort;
    public static boolean authPending;
    public static boolean configPending;
    public static boolean zonesLoaded;
    public static boolean camerasRefreshPending;
    public static boolean updatePending;

    private static int defaultHighlightColour;
    private static int defaultThemeColour;
    private static int selectedColourIndex;

    public static String appPassword;
    public static List<String> serials;
    public static List<String> ipAddresses;
    public static List<String> intervals;
    public static List<String> passwords;
    public static List<String> authKeys;
    public static List<Integer> ports;
    public static List<Integer> rgbColours;
    public static List<Integer> eventMasks;
    public static List<Integer> siteIconIndexes;
    public static List<Integer> siteFlags;
    public static int[] itemValues;
    public static int[] colorPalette;
    public static int[] areaCounts;
    /**
     * Bit n of appOptions belongs to settingsOptions entry n + 1, because entry 0 is the header
     * row. softKeys maps to settingsSoftKeys the same way.
     */
    public static int appOptions;
    public static int softKeys;
    public static int panelSecond;
    private static int highlightColor;
    private boolean themeLocked;
    // Default theme colours
    int[] themePresets = {0x1565C0, 0x2E7D32, 0xC62828, 0x6A1B9A, 0x37474F, 0xE65100};
    int[] softKeyIcons = {R.drawable.blank_30, R.drawable.soft_areas_w, R.drawable.soft_zones_w, R.drawable.soft_outputs_w, R.drawable.soft_log_w,
            R.drawable.soft_trace_w, R.drawable.soft_charts_w, R.drawable.soft_keypad_w, R.drawable.soft_support_w,
            R.drawable.soft_cameras_w};
    int[] siteIconChoices = {R.drawable.connected_w_64, R.drawable.area_armed_40, R.drawable.camera_40, R.drawable.bell_red};
    // Icons for the settings menu buttons
    int[] settingsMenuIcons = {R.drawable.connected_w_64, R.drawable.settings_w_25, R.drawable.engineer};
    private View.OnClickListener addSiteListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Keep the edits of the site shown before the new one is selected
            readSetupTable();
            // A new site gets the values onCreate reads for a stored site that lacks them
            siteNames.add("");
            passwords.add("1234");
            ipAddresses.add("");
            ports.add(10001);
            serials.add("");
            siteFlags.add(0);
            authKeys.add("");
            companyIds.add("");
            intervals.add("5 Min");
            rgbColours.add(ContextCompat.getColor(MainActivity.this, R.color.colorOriBlue));
            siteIconIndexes.add(0);
            eventMasks.add(0);
            selectedIndex = siteNames.size() - 1;
            saveSettings();
            refreshScreen();
        }
    };
    // Reset all
    private View.OnClickListener clearAllListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Back to the state of a first start: nothing stored, no sites, default colours and
            // the terms shown again
            SharedPreferences.Editor editor = getSharedPreferences("Orisec", MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
            siteNames.clear();
            passwords.clear();
            ipAddresses.clear();
            ports.clear();
            serials.clear();
            siteFlags.clear();
            authKeys.clear();
            companyIds.clear();
            intervals.clear();
            rgbColours.clear();
            siteIconIndexes.clear();
            eventMasks.clear();
            selectedIndex = 0;
            appPassword = "";
            loginRequired = false;
            appMask = 0;
            appOptions = 0;
            softKeys = 10;
            pictureCount = 0;
            themeColor = defaultThemeColour;
            highlightColor = defaultHighlightColour;
            isFirstRun = true;
            // The profile list is hidden as when settings are left
            ((ScrollView) findViewById(R.id.scrollView2)).setVisibility(View.GONE);
            refreshButtonColors();
            ClickHandler(findViewById(R.id.btn0));
        }
    };
    // Deletes a site profile
    private View.OnClickListener deleteSiteListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The button id is the site index
            int site = view.getId();
            // Keep the edits of the site shown before the indexes move
            readSetupTable();
            siteNames.remove(site);
            passwords.remove(site);
            ipAddresses.remove(site);
            ports.remove(site);
            serials.remove(site);
            siteFlags.remove(site);
            authKeys.remove(site);
            companyIds.remove(site);
            intervals.remove(site);
            rgbColours.remove(site);
            siteIconIndexes.remove(site);
            eventMasks.remove(site);
            // A site after the deleted one moves down a place; deleting the last one selects the
            // one before it
            if ((selectedIndex > site) || (selectedIndex >= siteNames.size()))
                selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = 0;
            saveSettings();
            refreshScreen();
        }
    };
    // For handling menu bar clicks
    private View.OnClickListener settingsMenuListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Keep the edits of the menu shown, then show the one clicked (the id is its index)
            readSetupTable();
            saveSettings();
            settingsMenuIndex = view.getId();
            refreshScreen();
        }
    };
    // For selecting a profile from the list
    private View.OnClickListener selectSiteListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Keep the edits of the site shown, then show the one ticked (the id is its index)
            readSetupTable();
            selectedIndex = view.getId();
            saveSettings();
            refreshScreen();
        }
    };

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
            if (settingsMenuIndex == i) backColour = liteColour;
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
            Bitmap buttonMarker = BitmapFactory.decodeResource(getResources(), settingsMenuIcons[i]);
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
            btn.setOnClickListener(settingsMenuListener);
            btn.setPadding(5, 5, 5, 5);
            linearLayout.addView(btn);
        }
        ScrollView scrollView2 = findViewById(R.id.scrollView2);
        // The profile list scroll view is shown only on menu 0.
        if (settingsMenuIndex == 0) {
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
        if (settingsMenuIndex == 1) {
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
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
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
                        readSetupTable();
                        saveSettings();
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
                Bitmap alarmBmp = BitmapFactory.decodeResource(getResources(), softKeyIcons[i]);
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
                // This uses the same row-to-bit mapping as the options. Entry 0 of softKeyIcons
                // goes with the header row and is never drawn.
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
                        readSetupTable();
                        saveSettings();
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
            // When themeLocked is set, the whole theme colour section is left out and only the
            // spacing before Reset changes.
            if (!themeLocked) {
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
                addRgbSliders(tl, themeColor, 300);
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
                addRgbSliders(tl, highlightColor, 303);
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
            // px when themeLocked is set and 200 px otherwise.
            int space = footerHeight * (themeLocked ? 8 : 2);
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
                        ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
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
                                readSetupTable();
                                saveSettings();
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
                                readSetupTable();
                                saveSettings();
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
                                        readSetupTable();
                                        saveSettings();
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
                        for (int j = 0; j < siteIconChoices.length; ++j) {
                            // Arrange buttons in rows of five
                            if (j % 5 == 0) {
                                buttonsLayout = new LinearLayout(this);
                                buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
                            }
                            ImageButton btn = new ImageButton(MainActivity.this);
                            btn.setId(j + 0);
                            // siteIconIndexes holds the index of the chosen icon for each site, and
                            // that icon's button is drawn in the highlight colour.
                            int backColour = siteIconIndexes.get(selectedIndex) == j ? highlightColor : themeColor;
                            btn.setBackgroundColor(backColour);
                            btn.setImageResource(siteIconChoices[j]);
                            btn.setPadding(20, 10, 20, 10);

                            // Add a listener for each button
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    int index = view.getId();
                                    siteIconIndexes.set(selectedIndex, index);
                                    readSetupTable();
                                    saveSettings();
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
                                            .setMessage(String.format(getResources().getString(R.string.setupCopyFromSite) + " %1$d?", selectedColourIndex + 1))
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
                                                    readSetupTable();
                                                    saveSettings();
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
                        addRgbSliders(tl, rgbColours.get(selectedIndex), 310);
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
                cb.setOnClickListener(selectSiteListener);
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
    public static boolean sessionFlag;
    private static String pendingText = "";
    public static String[] areaStrings;
    public static int buttonCount;
    public static int alarmFlags;
    public static int[][] dateTable;
    public static int[] defaultMask;
    public static String currentToken;
    public static int[] cameraCounts;
    public static int hideFlag;
    public static int panelMonth;
    public static int[] indexMap;
    public static int entryCount;
    public static int[] cameraIds;
    public static String cameraStatus2;
    public static int commandId;
    public static String bypassLabel;
    public static String partLabel;
    public static int areaIndex;
    public static String imageUrl;
    public static int itemCount;
    public static int optionCount;
    public static int notifyCount;
    public static List<Integer> extraZones = new ArrayList<>();
    public static int pageIndex;
    public static String phoneNumber;
    public static String installerWebAddress;
    public static String installerKeypadText;
    public static String installerThemeRgb;
    public static String installerHighlightRgb;
    public static String installerThemeLock;
    public static String installerTitle;
    int[] userStates;
    Bitmap currentBitmap;

    // A phone number (support value, heading): opens the dialler with it.
    public View.OnClickListener dialListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((TextView) v).getText().toString()));
            startActivity(intent);
        }
    };
    // A voice message's speaker button (ids 1 to 10): the panel plays that message.
    private View.OnClickListener voiceClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            queueCommand(0x29, new byte[]{(byte) v.getId()});                // VOICE
        }
    };
    private View.OnClickListener itemClickListener;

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
            areaLabel = getResources().getString(R.string.part);
            themeLocked = false;
            SharedPreferences prefs = getSharedPreferences("Orisec", 0);
            themeColor = prefs.getInt("theme", ContextCompat.getColor(this, R.color.colorOriBlue));
            highlightColor = prefs.getInt("highlight", ContextCompat.getColor(this, R.color.colorOriBlue2));
            int textColor = themeColor;
            // A non-empty installerThemeRgb replaces the stored theme colour, and then
            // installerHighlightRgb sets the highlight colour. Without installerThemeRgb,
            // installerHighlightRgb colours only the text. OR-ing 0xff000000 forces the parsed
            // colour to be fully opaque.
            if (installerThemeRgb.length() > 0)
            {
                themeColor = parseRgb(installerThemeRgb) | 0xff000000;
                textColor = themeColor;
                if (installerHighlightRgb.length() > 0)
                    highlightColor = parseRgb(installerHighlightRgb) | 0xff000000;
                if (installerThemeLock.equals("Yes"))
                    themeLocked = true;
            }
            else if (installerHighlightRgb.length() > 0)
            {
                textColor = parseRgb(installerHighlightRgb) | 0xff000000;
            }

            // The size test keeps get() in range. A serial containing "ZA" switches to the
            // alternate logo and the bypass/stay wording, and only fills installerWebAddress when
            // it is empty.
            if (selectedIndex < serials.size() && serials.get(selectedIndex).contains("ZA"))
            {
                logoId = R.drawable.orisec_sa_40h;
                bypassLabel = getResources().getString(R.string.bypass);
                areaLabel = getResources().getString(R.string.stay);
                if (installerWebAddress.length() == 0)
                    installerWebAddress = "www.security-panels.example";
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

            if (installerTitle.length() > 0)
            {
                TextView title = (TextView) findViewById(R.id.appControl);
                title.setTextColor(textColor);
                title.setText(installerTitle);
                title.setTextSize(26.0f);
                // Titles longer than 15 characters drop to the smaller size.
                if (installerTitle.length() > 15)
                    title.setTextSize(20.0f);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                // Unlike the phone number, a leading '+' here does not make the title dialable.
                char first = installerTitle.charAt(0);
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
                    if (zoneMasks.length <= i)
                        continue;
                    if (0 < (zoneMasks[i] & (1 << j))) {
                        activeZoneCounts[j] = activeZoneCounts[j] + 1;
                        partIndexes.add(1 + i);    // the zone number, 1-based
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
        pendingCommands.clear();
        cameraStatus2 = null;
    }

    private void showSupport(TableLayout resTable)
    {
        boolean shadeFlag = false;
        TextView info = (TextView)findViewById(R.id.infoText);
        info.setText(getResources().getString(R.string.support));

        resTable.removeAllViews();
        for (int i=0;i < supportLineCount; i++)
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
            // buttonLabels and supportValues must each hold at least supportLineCount entries. Rows
            // alternate between two background shades.
            txt1.setText(buttonLabels[i]);
            txt1.setWidth(info.getWidth() / 2);
            txt1.setTextSize(20.0f);
            txt1.setGravity(android.view.Gravity.LEFT);
            txt1.setPadding(5, 20, 0, 20);
            row.addView(txt1);

            TextView txt2 = new TextView(this);
            txt2.setText(supportValues[i]);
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
        installerWebAddress = "";

        installerKeypadText = "";
        installerThemeRgb = "";
        installerHighlightRgb = "";
        installerThemeLock = "";
        installerTitle = "";
    }

    private void showTrace(TableLayout resTable)
    {
        TextView info = (TextView)findViewById(R.id.infoText);
        info.setText(getResources().getString(R.string.traceActivity));

        // With no entries, only the heading text changes and the table keeps its previous rows.
        if (0 == entryCount) return;
        SimpleDateFormat dateF = new SimpleDateFormat("HH:mm.ss MMM dd yyyy");
        resTable.removeAllViews();
        if (!zonesLoaded) {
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
            // Still loading, so show a progress ring instead. The arc and the percentage are the
            // share of the ring's 256 entries that pollPanel reads. For example, 200 entries give
            // a 281 degree arc and 78%.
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
                float dec1 = 100.0f/256.0f;
                ImageView img = new ImageView(this);
                Bitmap iconBack = createStrokedArc(dim, strokeW, -90, 360.0f*sweep/256, colourV);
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
                    labels[1] = String.format("(%1$02d) ", col) + zoneNames.get(col - 1);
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
            speakerButton.setOnClickListener(voiceClickListener);
            row.addView(speakerButton);

            resTable.addView(row);
        }
    }
    public static String defaultHost;
    public static String notifyText;
    public static String areaLabel;
    public static int zoneGridMode;
    public static int panelHour;
    public static int viewMode;
    public static int attemptCount;
    ImageView snapshotErrorView;
    Bitmap cachedBitmap;
    boolean imageLoaded;
    private View.OnClickListener closeClickListener;
    // A zone of the grid (tag = zone + 1): its full row is shown under the grid, a second tap
    // takes it away.
    private View.OnClickListener zoneListener = new View.OnClickListener() {
        public void onClick(View v) {
            Integer zone = (Integer) v.getTag();
            if (extraZones.contains(zone)) {
                extraZones.remove(zone);
            } else {
                extraZones.add(zone);
            }
            refreshScreen();
        }
    };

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
     * Until zonesLoaded is set, only a loading row is shown. Otherwise the table gets a top bar,
     * optional area buttons, then the items, in either a list or a grid depending on
     * zoneGridMode.
     */
    private void populateZoneTable(TableLayout container) {
        TextView label = (TextView) findViewById(R.id.infoText);
        Resources res = getResources();
        label.setText((viewMode == 0) ? res.getString(R.string.zoneStatus) : res.getString(R.string.zoneCounts));
        container.removeAllViews();

        if (zonesLoaded) {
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
            // This button is highlighted when zoneGridMode is 0, the mode that lists each item
            // as a full row below.
            color = (zoneGridMode == 0) ? highlightColor : getResources().getColor(R.color.colorOriBack2);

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
            color = (zoneGridMode == 1) ? highlightColor : getResources().getColor(R.color.colorOriBack2);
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
            if (zoneGridMode == 1) {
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
                        if (zoneGridMode == 0) {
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

            if (zoneGridMode == 1) {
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
        int status = armOption;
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

    public static boolean optionEnabled;
    public static int extraSetting;
    public static int deviceType;
    public static String firmwareVersion;
    public static List<Integer> zoneOrder;
    public static int itemIndex;
    public static int lastState;
    private static int activeGroup;
    private static int currentMode;
    public static int panelMinute;
    public static int panelDay;
    public static int panelYear;

    boolean highBitSet;
    boolean busy;
    // icon and number of views of the soft key of screen n + 1
    int[] iconResIds = {R.drawable.soft_areas_w, R.drawable.soft_zones_w, R.drawable.soft_outputs_w, R.drawable.soft_log_w,
            R.drawable.soft_trace_w, R.drawable.soft_charts_w, R.drawable.soft_keypad_w, R.drawable.soft_support_w,
            R.drawable.soft_cameras_w};
    int[] viewModeCounts = {2, 2, 2, 1, 1, 5, 1, 1, 1, 1};
    // A zone's omit switch (id = zone): omits the zone, or un-omits an omitted one.
    private View.OnClickListener omitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int zone = v.getId();
            queueCommand(0x25, new byte[]{(byte) zone, (byte) (zone >> 8),
                    (byte) ((bypassZones[zone] & 0x40) == 0 ? 1 : 0)});      // OMIT
        }
    };
    // A zone's activations (its count on the zones screen or its bar in the zone totals chart):
    // opens the chart of each zone's activations by day.
    private View.OnClickListener activationsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            clickCount = 6;
            viewMode = 3;
            refreshButtonColors();
            refreshScreen();
            currentMode = clickCount;
        }
    };
    private View.OnClickListener infoClickListener;

    boolean invertBits;
    private static int maxSteps;


    private void subscribeTopic(String topic) {
        if (topic.length() > 0) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            FirebaseMessaging.getInstance()
                    .subscribeToTopic(topic + "D");
        }
    }

    private void unsubscribeSite(String topic) {
        if (topic.length() > 0) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic + "D");
        }
    }


    private LinearLayout buildItemRow(int editFocusId) {
        int t = screenWidth - 150; //button bar0,1,2width

//===== Bloco 0: Zone Name =====
        LinearLayout itemView = new LinearLayout(this);
        itemView.setOrientation(LinearLayout.VERTICAL);
        TextView txtZoneName = new TextView(this);
        txtZoneName.setText(String.format(" %1$02d - ", editFocusId + 1) + zoneNames.get(editFocusId));
        txtZoneName.setMinWidth(t);
        txtZoneName.setTextSize(18);
        txtZoneName.setTypeface(null, Typeface.BOLD);
        txtZoneName.setId(editFocusId + 100);
        txtZoneName.setTag(String.valueOf(editFocusId));
        txtZoneName.setGravity(Gravity.CENTER_HORIZONTAL);
        itemView.addView(txtZoneName);
//===== Bloco 1: labels (Status + Notify + Bypass + Camera) =====
        LinearLayout Bloco1 = new LinearLayout(this);
        Bloco1.setOrientation(LinearLayout.HORIZONTAL);

//===== Bloco1.1: Status =====
        LinearLayout Bloco1_1 = new LinearLayout(this);
        Bloco1_1.setOrientation(LinearLayout.HORIZONTAL);
        Bloco1_1.setGravity(Gravity.CENTER_VERTICAL);
        TextView txtTriggerActivation = new TextView(this);

        txtTriggerActivation.setText(
                viewMode == 0
                        ? getResources().getString(R.string.status)
                        : getResources().getString(R.string.activations)
        );
        txtTriggerActivation.setMinWidth(t / 4);
        txtTriggerActivation.setTextSize(16);
        txtTriggerActivation.setGravity(Gravity.CENTER_HORIZONTAL);
        Bloco1.addView(txtTriggerActivation);
        TextView StateTxt1 = new TextView(this);
        if (viewMode == 0) {
            applyStatus(editFocusId, StateTxt1, 0xFFFF);
        } else {
            StateTxt1.setOnClickListener(activationsClickListener);
            StateTxt1.setText(String.format("%1d", rowValues[editFocusId]));
            StateTxt1.setTextColor(Color.BLACK);

        }

        StateTxt1.setTextSize(16);
        StateTxt1.setId(editFocusId);
        StateTxt1.setGravity(Gravity.CENTER_HORIZONTAL);
        StateTxt1.setMinWidth(t / 4);

        Bloco1_1.addView(StateTxt1);

//===== Bloco1.2: Notify (optional) =====
        if (alertFlags.length == itemCount) {
            ImageButton btnNetwork = new ImageButton(this);
            btnNetwork.setMinimumWidth(t / 4);
            btnNetwork.setId(editFocusId);
            btnNetwork.setMaxHeight(20);
            btnNetwork.setPadding(0, 0, 0, 0);
            btnNetwork.setBackgroundColor(Color.TRANSPARENT);

            TextView txtNetwork = new TextView(this);
            txtNetwork.setTextSize(16);
            txtNetwork.setGravity(Gravity.CENTER_HORIZONTAL);
            txtNetwork.setMinimumWidth(t / 4);
            if ((alertFlags[editFocusId] & 0x100) != 0) {
                btnNetwork.setImageResource(R.drawable.switch_on_green_48s);
                txtNetwork.setText(getResources().getString(R.string.unnotify));
            } else {
                btnNetwork.setImageResource(R.drawable.switch_off_grey_48s);
                txtNetwork.setText(getResources().getString(R.string.notify));
            }
            btnNetwork.setOnClickListener(notifyClickListener);

            Bloco1_1.addView(btnNetwork);
            Bloco1.addView(txtNetwork);
        }
//===== Bloco1.3: Bypass =====
        ImageButton btnBypass = new ImageButton(this);
        btnBypass.setMinimumWidth(t / 4);
        btnBypass.setId(editFocusId);
        btnBypass.setMaxHeight(20);
        btnBypass.setPadding(0, 0, 0, 0);
        btnBypass.setBackgroundColor(Color.TRANSPARENT);

        TextView txtBypass = new TextView(this);
        txtBypass.setTextSize(16);
        txtBypass.setGravity(Gravity.CENTER_HORIZONTAL);
        txtBypass.setMinimumWidth(t / 4);

        if ((areaTotals[editFocusId] & 8) != 0) {
            if ((bypassZones[editFocusId] & 0x40) != 0) {
                btnBypass.setImageResource(R.drawable.switch_on_orange_48s);
                txtBypass.setText("Un-" + bypassLabel);//  Bypass
            } else {
                btnBypass.setImageResource(R.drawable.switch_off_grey_48s);
                txtBypass.setText(bypassLabel);//  Bypass
            }
            btnBypass.setOnClickListener(omitClickListener);
        }

//===== Add Bypass =====
        Bloco1_1.addView(btnBypass);
        Bloco1.addView(txtBypass);

//===== Bloco1.4: Camera =====
        ImageButton btnCamera = new ImageButton(this);
        btnCamera.setId(editFocusId + 401);
        btnCamera.setMaxHeight(20);
        btnCamera.setPadding(30, 0, 0, 0);

        btnCamera.setBackgroundColor(Color.TRANSPARENT);
        if ((cameraNames.size() >= 5) && (cameraIds.length == itemCount) && (cameraIds[editFocusId] != 0)) {
            if (cameraNames.size() > (cameraIds[editFocusId] - 1)) {
                String cameraName = parseNameTag(cameraNames.get(cameraIds[editFocusId] - 1));
                if (cameraName.length() > 0) {
                    TextView tv2 = new TextView(this);
                    tv2.setTextSize(12);
                    tv2.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv2.setText(cameraName);
                    Bloco1.addView(tv2);
                }
            }
            btnCamera.setImageResource(R.drawable.camera_40);
            btnCamera.setOnClickListener(zoneCameraClickListener);
            Bloco1_1.addView(btnCamera);
        }
// labels row above the controls row
        itemView.addView(Bloco1);
        itemView.addView(Bloco1_1);
//-------------------------------------------------
// Progress bar
//-------------------------------------------------
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(maxProgress);
        progress.setProgress(zoneDurations[editFocusId]);
        progress.getProgressDrawable().setColorFilter(
                themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        itemView.addView(progress);
        return itemView;
    }
    public static int[] rowValues;


    private void paintBitCells(final TableLayout gTable, int lineId, int t2, byte col) {  //byte to bits
        int x2, x4;
        byte bitval;
        x2 = (lineId - 0x01) * 0x08 + 1;
        if (t2 < 129) {

            if (highBitSet) {
                col = (byte) (col | (byte) 0x80);
            }
            if (invertBits) {
                col = (byte) (col ^ 0xFF);
            }
            for (x4 = 0; x4 < 8; x4++) {
                TableRow lineTblIX1 = (TableRow) gTable.getChildAt(x2 + x4);
                TextView txtCellIX1 = (TextView) lineTblIX1.getChildAt(t2 - 1);
                bitval = (byte) (1 << x4);
                bitval = (byte) (col & bitval);
                if (bitval != 0x00) {
                    txtCellIX1.setBackgroundColor(Color.WHITE);
                } else {
                    txtCellIX1.setBackgroundColor(themeColor);
                }
            }

        }

    }


    public static String hardwareVersion;


    private void updateSlotButtons() {
        // Percorre SoftKey, encontrando os bits setados (teclas existentes)
        int cont;
        int slot = 0;
        Bitmap bitmap;
        int sus = countSetBits(MainActivity.softKeys);
        if (sus > 5) {
            for (cont = 0; cont < 32; cont++) {
                if ((softKeys & (1 << cont)) > 0) {
                    if (((MainActivity.activeGroup == 1) && (slot < 4)) ||
                            ((MainActivity.activeGroup == 2) && (slot < 8))) {
                        // keys before the current group are skipped, unless the active key lies there
                        if ((MainActivity.lastState != (cont + 1)) || (currentMode == MainActivity.clickCount)) {
                            slot++;
                            continue;
                        }
                        MainActivity.activeGroup = cont / 4;
                    }
                    ImageButton btn = (ImageButton) findViewById(buttonIds[slot % 4]);
                    if (MainActivity.lastState == (cont + 1)) { //ativa, mostra progresso
                        btn.setBackgroundColor(highlightColor);
                        bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(), iconResIds[cont]), viewModeCounts[cont], viewMode);
                    } else { // key desativada, nÃ£o mostra progresso
                        btn.setBackgroundColor(themeColor);
                        bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(), iconResIds[cont]), 0, 0);
                    }
                    btn.setTag(cont + 1);
                    btn.setImageBitmap(bitmap);
                    slot++;
                    if (((MainActivity.activeGroup == 0) && (slot >= 4)) ||
                            ((MainActivity.activeGroup == 1) && (slot >= 8))) {
                        break;
                    }
                }
            }
            // fill the rest of the row with blank keys
            while ((slot % 4) > 0) {
                ImageButton btn = (ImageButton) findViewById(buttonIds[slot % 4]);
                bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(), R.drawable.blank_30), 0, 0);
                btn.setTag(98);
                btn.setImageBitmap(bitmap);
                slot++;
            }
            ImageButton btn = (ImageButton) findViewById(R.id.btn5);
            btn.setTag(99);
            if (sus > 8) {
                bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(),
                        R.drawable.more_30_w), 3, MainActivity.activeGroup);
            } else {
                bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(),
                        R.drawable.more_30_w), 2, MainActivity.activeGroup);
            }
            btn.setImageBitmap(bitmap);
        } else {
            for (cont = 0; cont < 32; cont++) {
                if ((softKeys & (1 << cont)) > 0) {
                    ImageButton btn = (ImageButton) findViewById(buttonIds[slot]);
                    if (MainActivity.lastState == (cont + 1)) { // key ativa, mostra mascara de progress
                        btn.setBackgroundColor(highlightColor);
                        bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(), iconResIds[cont]), viewModeCounts[cont], viewMode);
                    } else {
                        btn.setBackgroundColor(themeColor);
                        bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(), iconResIds[cont]), 0, 0);
                    }
                    btn.setTag(cont + 1);
                    btn.setImageBitmap(bitmap);
                    slot++;
                }
            }
            while (slot < 5) {
                ImageButton btn = (ImageButton) findViewById(buttonIds[slot]);
                bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(), R.drawable.blank_30), 0, 0);
                btn.setTag(98);
                btn.setImageBitmap(bitmap);
                slot++;
            }
        }

    }

    private int drawCellData(TableLayout gTable, int c, int row, int col, int groupId) {
        byte tmpd[];
        switch (groupId) {
            case 1:
                tmpd = CommandCosts.getLargeGlyph(c);
                break;
            case 2:

                tmpd = CommandCosts.getGlyph(c);
                break;
            case 3:
                tmpd = CommandCosts.getCompactGlyph(c);
                break;
            default:
                tmpd = CommandCosts.getGlyph(c);
        }

        if (tmpd != null) {
            int x0;
            for (x0 = 0; x0 < tmpd.length; x0++) {
                paintBitCells(gTable, row, col, tmpd[x0]);
                col++;
            }
            if ((groupId != 3) || (tmpd.length > 1)) {
                paintBitCells(gTable, row, col, (byte) 0x00);
                col++;
            }
        }
        if (MainActivity.pendingCount != 0) {
            if ((c >= 32) && (c <= 189)) {
                MainActivity.pendingCount--;
                if (MainActivity.pendingCount == 0) {
                    MainActivity.maxSteps = col - 3;
                }
            }
        }
        return col;
    }

    private void refreshButtonColors() {
        LinearLayout splayout1 = (LinearLayout) findViewById(R.id.mainWindow);
        splayout1.setBackgroundColor(highlightColor);
        TextView txtInfoText = (TextView) findViewById(R.id.infoText);
        txtInfoText.setBackgroundColor(themeColor);
        LinearLayout splayout2 = (LinearLayout) findViewById(R.id.footerLayout);
        splayout2.setBackgroundColor(themeColor);
        ImageButton btn0 = (ImageButton) findViewById(R.id.btn0);
        if (clickCount == 0) {
            btn0.setBackgroundColor(highlightColor);
            if (clickCount != currentMode) {
                activeGroup = 0;
            }
        } else {
            btn0.setBackgroundColor(themeColor);
        }

        ImageButton btn1 = (ImageButton) findViewById(R.id.btn1);
        btn1.setBackgroundColor(themeColor);
        ImageButton btn2 = (ImageButton) findViewById(R.id.btn2);
        btn2.setBackgroundColor(themeColor);
        ImageButton btn3 = (ImageButton) findViewById(R.id.btn3);
        btn3.setBackgroundColor(themeColor);
        ImageButton btn4 = (ImageButton) findViewById(R.id.btn4);
        btn4.setBackgroundColor(themeColor);
        ImageButton btn5 = (ImageButton) findViewById(R.id.btn5);
        btn5.setBackgroundColor(themeColor);
        ImageButton btnQuit = (ImageButton) findViewById(R.id.fbtn0);
        btnQuit.setBackgroundColor(themeColor);
        btnQuit.setTag(999);
        ImageButton btnMenu = (ImageButton) findViewById(R.id.fbtn1);
        btnMenu.setBackgroundColor(themeColor);
        updateSlotButtons();
    }

    private static Bitmap createFilledArc(int diameter, float startAngle, float sweepAngle, int color) {
        Bitmap bitmap2 = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas cap1;
        cap1 = new Canvas(bitmap2);
        Paint paint1 = new Paint();
        RectF rectF = new RectF();
        rectF.set(0, 0, diameter, diameter);
        paint1.setColor(color);
        paint1.setAntiAlias(true);
        paint1.setStrokeCap(Paint.Cap.BUTT);
        paint1.setStyle(Paint.Style.FILL);
        cap1.drawArc(rectF, startAngle, sweepAngle, false, paint1);
        return bitmap2;
    }

    private byte[] encryptPayload(byte[] rawData) {
        int masterKey, lastMasterKey, pw1;
        Random passWdKey1;
        passWdKey1 = new SecureRandom();
        masterKey = passWdKey1.nextInt(255);
        byte[] fulldata = new byte[rawData.length + 20];
        // header: key seed, packet type and checksum of the plain data
        fulldata[0] = (byte) (masterKey);
        fulldata[1] = (byte) 9;
        int crc16 = PacketCodec.checksum(rawData, rawData.length);
        fulldata[18] = (byte) (crc16 & 0xFF);
        fulldata[19] = (byte) (crc16 >> 8);
        // masked serial in bytes 2..19
        for (pw1 = 0; pw1 < 18; pw1++) {
            if (pw1 < serials.get(selectedIndex).length()) {
                fulldata[pw1 + 2] = (byte) (((byte) serials.get(selectedIndex).charAt(pw1)) ^ PacketCodec.keyByte(masterKey));
            } else {
                fulldata[pw1 + 2] = (byte) (fulldata[pw1 + 2] ^ PacketCodec.keyByte(masterKey));
            }
            masterKey++;
            if (masterKey > 0xFF) {
                masterKey = 0;
            }
        }

        lastMasterKey = masterKey;
        for (masterKey = 0; masterKey < rawData.length; masterKey++) {
            fulldata[masterKey + 20] = (byte) (rawData[masterKey] ^ PacketCodec.keyByte(lastMasterKey));
            lastMasterKey++;
            if (lastMasterKey > 255) {
                lastMasterKey = 0;
            }
        }
        String encryptKey;
        if (authPending) {
            encryptKey = "";
        } else {
            encryptKey = authKeys.get(selectedIndex);
        }
        lastMasterKey = encryptKey.length();
        for (masterKey = 0; masterKey < rawData.length; masterKey++) {
            if (lastMasterKey > 0) {
                fulldata[masterKey + 20] ^= (byte)encryptKey.charAt(masterKey % lastMasterKey);
            } else {
                fulldata[masterKey + 20] ^= 0;
            }
        }
        return fulldata;
    }

    private static Bitmap createStrokedArc(int diameter, int strokeWidth, float startAngle, float sweepAngle, int color) {
        Bitmap bitmap1 = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas cap1;
        cap1 = new Canvas(bitmap1);
        Paint paint1 = new Paint();
        RectF rectF = new RectF();
        rectF.set(strokeWidth, strokeWidth, diameter - strokeWidth, diameter - strokeWidth);
        paint1.setColor(color);
        paint1.setStrokeWidth(strokeWidth);
        paint1.setAntiAlias(true);
        paint1.setStrokeCap(Paint.Cap.BUTT);
        paint1.setStyle(Paint.Style.STROKE);
        cap1.drawArc(rectF, startAngle, sweepAngle, false, paint1);
        return bitmap1;
    }

    private static Bitmap createCircle(int baseWidth, int baseHeight, int color) {
        Bitmap bitmap1 = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888);
        Canvas cap1;
        cap1 = new Canvas(bitmap1);
        Paint paint1 = new Paint();
        RectF rectF = new RectF();
        rectF.set(0, 0, baseWidth, baseHeight);
        paint1.setColor(color);
        paint1.setAntiAlias(true);
        paint1.setStrokeCap(Paint.Cap.BUTT);
        paint1.setStyle(Paint.Style.FILL);
        cap1.drawOval(rectF, paint1);
        return bitmap1;
    }

    private static Bitmap createRoundedBitmap(int baseWidth, int baseHeight, int cornerRadius, int color) {
        Bitmap bitmap1 = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888);
        Canvas cap1;
        cap1 = new Canvas(bitmap1);
        Paint paint1 = new Paint();
        final Rect rect = new Rect(0, 0, baseWidth, baseHeight);
        final RectF rectF = new RectF(rect);
        final float roundPx = cornerRadius;
        paint1.setAntiAlias(true);
        cap1.drawARGB(0, 0, 0, 0);
        paint1.setColor(color);
        cap1.drawRoundRect(rectF, roundPx, roundPx, paint1);
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        return bitmap1;
    }

    private String buildBasicAuth(String username, String password) {
        String credenciais = username + ":" + password;
        byte[] credenciaisBytes = credenciais.getBytes();
        String base64Credenciais = android.util.Base64.encodeToString(credenciaisBytes,
                android.util.Base64.NO_WRAP);
        String basicAuth = "Basic " + base64Credenciais;
        return basicAuth;
    }

    private int countSetBits(int n) {
        int flag1,rst=0;
        for (flag1=0;flag1<32;flag1++) {
                if ((n & (1 << flag1)) > 0) {
                    rst++;
            }
        }

        return rst;
    }

    private int measureBitmapWidth(Bitmap bitmap) {
        Bitmap bmCan;
        Canvas canvasM;
        Matrix m1;
        bmCan = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        canvasM = new Canvas(bmCan);
        m1 = new Matrix();
        canvasM.drawBitmap(bitmap, m1, null);
        return bitmap.getWidth();

    }

    private Map<String, String> buildAuthHeaders(String user, String pass) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", buildBasicAuth(user, pass));
        return headers;
    }

    private int fitTextSize(Bitmap baseBitmap, String caption) {
        int flag1;
        int lastSize = 0;
        Paint paintText;
        Bitmap tmp;
        Rect rect;
        Canvas baseCanvas;
        tmp = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
        baseCanvas = new Canvas(tmp);
        baseCanvas.drawBitmap(baseBitmap, new Matrix(), null);
        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(Color.WHITE);
        rect = new Rect();
        for (flag1 = 300; (flag1 >
                1); flag1--) {
            paintText.setTextSize(flag1);
            paintText.getTextBounds(caption, 0, caption.length(), rect);
            if ((((tmp.getWidth() / 10) * 8) > rect.width()) && ((((tmp.getHeight() / 10) * 7) > rect.height()))) {
                return flag1;
            }
            lastSize = flag1;
        }
        return lastSize;
    }

    private Date buildDateFromFields() {
        Date rsDate = new Date();
        rsDate.setTime(0);
        rsDate.setSeconds(panelSecond);
        rsDate.setMinutes(panelMinute);
        rsDate.setHours(panelHour);
        rsDate.setDate(panelDay);
        rsDate.setMonth(panelMonth - 1);
        rsDate.setYear(panelYear + 100);

        return rsDate;
    }

    private Date decodeDateAt(int pos) {
        int obts, sm, mi, hh, dm, mm, ano;
        Date rsDate;
        obts = dateTable[pos][1] & 0x3F;
        sm = (dateTable[pos][1] >> 6) & 0x03;
        mi = dateTable[pos][2] & 0x0F;
        mi = sm | (mi << 2);
        hh = dateTable[pos][3] & 0x1F;
        dm = (dateTable[pos][3] >> 5) & 0x7;
        sm = dateTable[pos][4] & 0x03;
        dm = (sm << 3) | dm;
        mm = (dateTable[pos][2] >> 4) & 0x0F;
        ano = dateTable[pos][4] >> 2;
        rsDate = new Date();
        rsDate.setTime(0);

        rsDate.setSeconds(obts);
        rsDate.setMinutes(mi);
        rsDate.setHours(hh);
        rsDate.setDate(dm);
        rsDate.setMonth(mm - 1);
        rsDate.setYear(ano + 100);

        return rsDate;
    }

    // Parses "#RRGGBB" (hex) or "R G B" (decimal) into 0xRRGGBB
    private int parseRgb(String text) {
        int pos = text.indexOf('#');
        int red, green, blue;
        if (pos >= 0) {
            if (text.length() < pos + 7) {
                return 0;
            }
            red = Integer.parseInt(text.substring(pos + 1, pos + 3), 16);
            green = Integer.parseInt(text.substring(pos + 3, pos + 5), 16);
            blue = Integer.parseInt(text.substring(pos + 5, pos + 7), 16);
        } else {
            int firstSpace = text.indexOf(' ');
            if (firstSpace < 1) {
                return 0;
            }
            red = Integer.parseInt(text.substring(0, firstSpace));
            int secondSpace = text.indexOf(' ', firstSpace + 1);
            if (secondSpace < 0) {
                return 0;
            }
            green = Integer.parseInt(text.substring(firstSpace + 1, secondSpace));
            blue = Integer.parseInt(text.substring(secondSpace + 1));
        }
        return blue | (red << 16 | green << 8);
    }

    private int scaleValue(float fullLength, float fullValue, float value) {
        float scaled;
        scaled = value / fullValue;
        scaled = scaled * fullLength;
        return (int)scaled;
    }


    private int resolveMask(int pstr) {
        switch (pstr / 1000) {
            case 0x09:
                pstr = armedMask;
                break;
            case 0x70:
                pstr = armedMask;
                break;
            default: //one or more areas
                pstr = pstr % 1000;
                if (pstr <= areaCount) {
                    if (pstr == 0) {
                        pstr = armedMask;
                    } else {
                        pstr = 1 << (pstr - 1);
                    }
                }
        }
        return pstr;
    }
    private static int appMask;
    static public Boolean isFirstRun;
    static public List<Integer> activeZones;
    static public int[][] rowGrid;
    public static List<Integer> favoriteIds;

    private View.OnClickListener rowClickListener;
    private View.OnClickListener buttonClickListener;

    // Hide the on screen keyboard
    private static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = new View(activity);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private boolean isTextInputActive(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isAcceptingText()) {
            return true;
        }
        return false;
    }

    private void vibrateIfEnabled() {
        Vibrator vibrator;
        if ((MainActivity.appOptions & 1) > 0) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(20);
        }
    }

    private byte[] buildPacket(byte[] messageBody) {
        // len3 - length of content
        int len3, i, idx;
        byte[] body;
        byte[] packet;

        len3 = PacketCodec.readLength(messageBody, 0, 2); // how long is the message
        body = scramblePayload(messageBody); // use a random xor key to scramble the message
        len3 += 2;                           // add 2 for the key prefix added by the scrambler
        if (authKeys.get(selectedIndex).length() > 0) {
            packet = new byte[2 + 2 + authKeys.get(selectedIndex).length() +
                    2 + serials.get(selectedIndex).length() +
                    // message key + 2 bytes of framing message length
                    3 +
                    len3 + 1];
            idx = 2;
            packet[idx++] = (byte) 0x0f;    // auth key marker
            packet[idx++] = (byte) authKeys.get(selectedIndex).length();
            for (i = 0; i < authKeys.get(selectedIndex).length(); i++) {
                packet[idx++] = (byte) authKeys.get(selectedIndex).charAt(i);
            }
        } else {
            packet = new byte[2 + 2 + serials.get(selectedIndex).length() +
                    3 +
                    len3 + 1];
            idx = 2;
        }
        PacketCodec.writeHeader(packet, 0, packet.length);
        packet[idx++] = 0x0d;               // message key
        packet[idx++] = (byte) serials.get(selectedIndex).length(); // length of serial
        for (i = 0; i < serials.get(selectedIndex).length(); i++)
            packet[idx++] = (byte) serials.get(selectedIndex).charAt(i);
        packet[idx++] = 0x0b;               // message key
        packet[idx++] = (byte) len3;       // length of framing message low byte
        packet[idx++] = (byte) (len3 >> 8);// length of framing message high byte
        for (i = 0; i < len3; i++)
            packet[idx++] = (byte) body[i]; // framing message
        packet[idx] = (byte) 0xaa;          // message key - end of message
        return (packet);
    }

    // relayHost (setting "relayHost") replaces the relay host names when not empty; relayIndex
    // is the relay name a cloud site is sent to, the next one after each try without a reply.
    public static String relayHost = "";
    private static int relayIndex;

    // Sends one request to the selected site: type, the site's user code, then args (the message
    // set: stubs/PanelStub.java)
    private void sendRequest(int type, byte[] args) {
        int i;
        String code = passwords.get(selectedIndex);
        byte[] rawData = new byte[2 + code.length() + args.length];
        rawData[0] = (byte) type;
        rawData[1] = (byte) code.length();
        for (i = 0; i < code.length(); i++)
            rawData[2 + i] = (byte) code.charAt(i);
        for (i = 0; i < args.length; i++)
            rawData[2 + code.length() + i] = args[i];
        byte[] encrypted = encryptPayload(rawData);
        // the message body is the encrypted payload after its own 2 byte length
        byte[] messageBody = new byte[encrypted.length + 2];
        PacketCodec.writeHeader(messageBody, 0, messageBody.length);
        for (i = 0; i < encrypted.length; i++)
            messageBody[i + 2] = encrypted[i];
        byte[] packet = buildPacket(messageBody);
        String host;
        if ((siteFlags.get(selectedIndex) & 1) == 0)
            host = ipAddresses.get(selectedIndex);          // direct site
        else if (relayHost.length() > 0)
            host = relayHost;
        else
            host = getHostName(relayIndex);                 // cloud site, through the relay
        udpSender.send(handler, host, ports.get(selectedIndex), packet, packet.length);
    }

    // read position in the reply payload, and the text of the last error reply
    private static int replyPos;
    private static String replyText = "";

    private int replyByte(byte[] payload) {
        return payload[replyPos++] & 0xff;
    }

    private int replyWord(byte[] payload) {
        return replyByte(payload) | (replyByte(payload) << 8);
    }

    private int replyLong(byte[] payload) {
        return replyWord(payload) | (replyWord(payload) << 16);
    }

    // A length byte then the characters; an empty text is "" itself, as the screens compare with ==
    private String replyString(byte[] payload) {
        int n = replyByte(payload);
        String str = "";
        if (n == 0) return str;
        str = new String(payload, replyPos, n);
        replyPos += n;
        return str;
    }

    // The lists a ZONES reply fills, for n zones (areaTotals again after the ACTIVITY reply took it).
    private void sizeZoneArrays(int n) {
        if (zoneNames == null) zoneNames = new ArrayList<>();
        if ((zoneMasks == null) || (zoneMasks.length != n)) zoneMasks = new int[n];
        if ((defaultMask == null) || (defaultMask.length != n)) defaultMask = new int[n];
        if ((areaTotals == null) || (areaTotals.length != n)) areaTotals = new int[n];
        if ((cameraIds == null) || (cameraIds.length != n)) cameraIds = new int[n];
    }

    // Unframes a reply (the whole 4096 byte buffer of UdpSender) and fills the fields its type
    // carries (their layouts: stubs/PanelStub.java, "replies"). Returns the reply type, 0x7F for
    // an error reply (its text in replyText), or -1 for a reply that fails a check.
    private int decodeReply(byte[] buf) {
        int total, len3, key, seed, crc, type, i, j, k, n, first;
        total = PacketCodec.readLength(buf, 0, 2);
        if ((total < 8) || (total > buf.length) || (buf[total - 1] != (byte) 0xaa)) return -1;
        i = 2;
        if (buf[i] == 0x0f) i += 2 + (buf[i + 1] & 0xff);     // auth key
        if (buf[i] != 0x0d) return -1;
        i += 2 + (buf[i + 1] & 0xff);                         // serial
        if (buf[i] != 0x0b) return -1;
        len3 = PacketCodec.readLength(buf, i + 1, 2);
        i += 3;
        if ((len3 < 25) || (i + len3 > total)) return -1;
        // undo the scrambler: key byte, 8, then the message body
        key = buf[i] & 0xff;
        byte[] messageBody = new byte[len3 - 2];
        for (j = 0; j < messageBody.length; j++)
            messageBody[j] = (byte) (buf[i + 2 + j] ^ PacketCodec.keyTable[(key + j) & 0xff]);
        if (PacketCodec.readLength(messageBody, 0, 2) != messageBody.length) return -1;
        // undo the encryption (replies are not keyed with the auth key)
        seed = messageBody[2] & 0xff;
        if (messageBody[3] != 9) return -1;
        crc = ((messageBody[20] ^ PacketCodec.keyByte(seed + 16)) & 0xff) | (((messageBody[21] ^ PacketCodec.keyByte(seed + 17)) & 0xff) << 8);
        byte[] payload = new byte[messageBody.length - 22];
        for (j = 0; j < payload.length; j++)
            payload[j] = (byte) (messageBody[22 + j] ^ PacketCodec.keyByte(seed + 18 + j));
        if (PacketCodec.checksum(payload, payload.length) != crc) return -1;

        type = payload[0] & 0xff;
        replyPos = 2;
        switch (type) {
            case 0x7F: {            // error: code, request type, text
                replyPos = 3;
                replyText = replyString(payload);
                break;
            }
            case 0x01: {            // STATUS
                armedStatus = replyByte(payload);
                armedMask = replyLong(payload);
                armOption = replyByte(payload);
                maxProgress = replyByte(payload);
                // the panel clock: second, minute, hour, day, month, year - 2000
                panelSecond = replyByte(payload);
                panelMinute = replyByte(payload);
                panelHour = replyByte(payload);
                panelDay = replyByte(payload);
                panelMonth = replyByte(payload);
                panelYear = replyByte(payload);
                areaCount = replyByte(payload);
                if ((areaNames == null) || (areaNames.length != areaCount)) areaNames = new String[areaCount];
                for (i = 0; i < areaCount; i++)
                    areaNames[i] = replyString(payload);
                if ((areaProgress == null) || (areaProgress.length != areaCount)) areaProgress = new int[areaCount];
                for (i = 0; i < areaCount; i++)
                    areaProgress[i] = replyByte(payload);
                n = replyByte(payload);
                if ((areaStates == null) || (areaStates.length != n)) areaStates = new int[n];
                for (i = 0; i < n; i++)
                    areaStates[i] = replyLong(payload);
                // part set names: partLabels, and buttonLabels[0..2] where the home screen reads them
                if (partLabels == null) partLabels = new String[3];
                if ((buttonLabels == null) || (buttonLabels.length < 3)) buttonLabels = new String[3];
                for (i = 0; i < 3; i++) {
                    partLabels[i] = replyString(payload);
                    buttonLabels[i] = partLabels[i];
                }
                itemCount = replyWord(payload);
                if ((bypassZones == null) || (bypassZones.length != itemCount)) bypassZones = new int[itemCount];
                if ((alertFlags == null) || (alertFlags.length != itemCount)) alertFlags = new int[itemCount];
                if ((zoneDurations == null) || (zoneDurations.length != itemCount)) zoneDurations = new int[itemCount];
                for (i = 0; i < itemCount; i++) {
                    bypassZones[i] = replyWord(payload);
                    alertFlags[i] = replyWord(payload);
                    zoneDurations[i] = replyByte(payload);
                }
                // the zone arrays the ZONES and ACTIVITY replies fill get their size here
                sizeZoneArrays(itemCount);
                if ((rowValues == null) || (rowValues.length != itemCount)) rowValues = new int[itemCount];
                if ((rowGrid == null) || (rowGrid.length != itemCount)) rowGrid = new int[itemCount][7];
                outputCount = replyByte(payload);
                if ((outputStates == null) || (outputStates.length != outputCount)) outputStates = new int[outputCount];
                for (i = 0; i < outputCount; i++)
                    outputStates[i] = replyByte(payload);
                break;
            }
            case 0x02: {            // ZONES, paged
                total = replyWord(payload);
                first = replyWord(payload);
                n = replyByte(payload);
                itemCount = total;
                sizeZoneArrays(total);
                for (k = 0; k < n; k++) {
                    String name = replyString(payload);
                    if (first + k < zoneNames.size())
                        zoneNames.set(first + k, name);
                    else
                        zoneNames.add(name);
                    zoneMasks[first + k] = replyLong(payload);
                    defaultMask[first + k] = replyByte(payload);
                    areaTotals[first + k] = replyWord(payload);     // zone attributes, bit 8 may be omitted
                    cameraIds[first + k] = replyByte(payload);
                }
                if (zoneNames.size() >= total) {
                    zonesLoaded = true;
                    rebuildKeywordIndex();
                }
                break;
            }
            case 0x03: {            // OUTPUTS
                outputCount = replyByte(payload);
                if ((outputNames == null) || (outputNames.length != outputCount)) outputNames = new String[outputCount];
                if ((outputStates == null) || (outputStates.length != outputCount)) outputStates = new int[outputCount];
                for (i = 0; i < outputCount; i++) {
                    outputNames[i] = replyString(payload);
                    outputStates[i] = replyByte(payload);
                }
                break;
            }
            case 0x04: {            // LOG, newest first
                logTotal = replyWord(payload);
                // no more lines are asked for than the panel holds
                if (logLinesWanted > logTotal) logLinesWanted = logTotal;
                first = replyWord(payload);
                n = replyByte(payload);
                for (k = 0; k < n; k++) {
                    replyByte(payload);             // event type
                    if (first + k == logLines.size())
                        logLines.add(replyString(payload));
                    else
                        replyString(payload);
                }
                logListReset = false;
                break;
            }
            case 0x05: {            // TRACE, a ring of zone activations
                total = replyWord(payload);
                first = replyWord(payload);
                n = replyWord(payload);
                if ((dateTable == null) || (dateTable.length != total)) dateTable = new int[total][5];
                for (k = 0; k < n; k++) {
                    dateTable[first + k][0] = replyByte(payload);
                    for (j = 1; j < 5; j++)
                        dateTable[first + k][j] = replyByte(payload);
                }
                entryCount = first + n;
                break;
            }
            case 0x06: {            // ACTIVITY, paged by zone
                for (i = 0; i < 7; i++)
                    for (j = 0; j < 24; j++)
                        hourlyCounts[i][j] = replyWord(payload);
                n = replyByte(payload);
                // areaTotals per area now (the activity screen's meaning): the zone attributes are
                // read again before a zone screen uses them
                if ((areaTotals == null) || (areaTotals.length != n)) areaTotals = new int[n];
                for (i = 0; i < n; i++)
                    areaTotals[i] = replyWord(payload);
                zonesLoaded = false;
                total = replyWord(payload);
                first = replyWord(payload);
                n = replyByte(payload);
                if ((rowValues == null) || (rowValues.length != total)) rowValues = new int[total];
                if ((rowGrid == null) || (rowGrid.length != total)) rowGrid = new int[total][7];
                for (k = 0; k < n; k++) {
                    rowValues[first + k] = replyWord(payload);
                    for (j = 0; j < 7; j++)
                        rowGrid[first + k][j] = replyWord(payload);
                }
                activityZones = first + n;
                break;
            }
            case 0x07: {            // KEYPAD: the four display lines
                n = replyByte(payload);
                for (i = 0; i < n; i++) {
                    k = replyByte(payload);
                    if (keypadLines[i].length < k + 1) keypadLines[i] = new int[k + 1];
                    keypadLines[i][0] = k;
                    for (j = 1; j <= k; j++)
                        keypadLines[i][j] = replyByte(payload);
                }
                break;
            }
            case 0x08: {            // SUPPORT: label and value lines, line 9 the company id
                supportLineCount = replyByte(payload);
                buttonLabels = new String[supportLineCount];
                supportValues = new String[supportLineCount];
                for (i = 0; i < supportLineCount; i++) {
                    buttonLabels[i] = replyString(payload);
                    supportValues[i] = replyString(payload);
                }
                break;
            }
            case 0x09: {            // CAMERAS
                n = replyByte(payload);
                cameraNames.clear();
                for (i = 0; i < n; i++)
                    cameraNames.add(replyString(payload));
                // "" until a stored stream url is fetched (showCamera, showCameras)
                if (cameraUrls.length != n) {
                    cameraUrls = new String[n];
                    for (i = 0; i < n; i++)
                        cameraUrls[i] = "";
                }
                break;
            }
        }
        return type;
    }


    // superimposes two images and returns an image containing both
    private Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2, float x, float y) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, x == -1 ? (bmp1.getWidth() - bmp2.getWidth()) / 2 : x, y == -1 ?
                (bmp1.getHeight() - bmp2.getHeight()) / 2 : y, null);
        return bmOverlay;
    }

    // Use a random number to start at a random point in the xor table
    // This overcomes the fact that message will normally start the same way.
    // The two byte prefix before the message holds the first key to use
    // and a fixed 8.
    private byte[] scramblePayload(byte[] messageBody) {
        int i;
        byte[] body;

        int val1;
        Random rnd = new Random();              // get a random value from 0 to 254
        int key = rnd.nextInt(255);             // that is used as a starting point
        int len = PacketCodec.readLength(messageBody, 0, 2);
        body = new byte[len + 2];
        int flags = 8;
        body[0] = (byte) key;                   // save the start point in the xor table
        body[1] = (byte) flags;
        for (i = 0; i < len; i++) {
            val1 = messageBody[i] ^ PacketCodec.keyTable[(int) key];      // xor byte of message with key table value
            body[i + 2] = (byte) val1;                    // save the scrambled number
            key++;                                      // move to next point in the table
            if (key > 255) key = 0;                      // wrap around to start of table
        }
        return body;
    }

    private CameraEntry parseCameraUrl(String str) {
        CameraEntry result =  new CameraEntry();
        int idx;
        int code;
        int i;
        result.showImage = (str.indexOf("[s]") >= 0);      // the camera is active?
        code = str.indexOf("[c=");                      // source camera channel
        if (code >= 0) {
            idx = code + 3;
            while (idx < str.length() && str.charAt(idx) <= '9' && str.charAt(idx) >= '0') {
                result.channel += str.charAt(idx);
                idx++;
            }
        }
        code = str.indexOf("[cu=");                     // source camera url
        if (code >= 0) {
            idx = code + 4;
            while (idx < str.length() && str.charAt(idx) != ']') {
                result.url += str.charAt(idx);
                idx++;
            }
        }
        result.caption = parseNameTag(str); // parse the bit that is displayed on the screen
        code = str.indexOf("[ap=");
        if (code >= 0) {
            i = code + 4;                   // bit after the "[ap="
            while (i < str.length() && str.charAt(i) != ':' && str.charAt(i) != ']') {
                result.user+=str.charAt(i);
                i++;
            }
            if (i < str.length() && str.charAt(i++) == ':') {
                while (i < str.length() && str.charAt(i) != ']') {
                    result.password+=str.charAt(i);
                    i++;
                }
            }
            result.name = str.substring(0, code);       // the text before the '['
        }
        int j=result.name.indexOf(':');                 // does it have a port number?
        if (j >= 0) {                                   // location of character marking camera port number
            idx = j - 1;                                // step back before it to start processing
            if (result.name.charAt(idx) != ' ') {
                while ((idx >= 0) && (result.name.charAt(idx) != ' ')) {
                    result.host = String.valueOf(result.name.charAt(idx)) + result.host; // prefix the url
                    idx--;
                }
            }
            i = j + 1;                                   // location after ':'
            if (result.name.charAt(j) == ':') {
                // digits after the ':' are the port number
                while ((i < result.name.length()) && result.name.charAt(i) <= '9' && result.name.charAt(i) >= '0') {
                    result.port += result.name.charAt(i);
                    i++;
                }
            }
        }
        if (result.name.toLowerCase().contains("partizan")) {
            result.useStoredUrl = true;
            return (result);
        }
        if (result.name.toLowerCase().contains("hilook")
                || result.name.toLowerCase().contains("hik")
                || result.name.toLowerCase().contains("avtech")
                || result.name.toLowerCase().contains("custom")
                || result.enabled) {
            if (result.host.length() > 0) {
                result.videoUrl = "rtsp://" + result.user + ":" + result.password + "@" + result.host;
            } else {
                result.videoUrl = "rtsp://" + result.user + ":" + result.password + "@" + defaultHost;
            }
            if (result.port.length() > 0) result.videoUrl += ":" + result.port; // the port number
            if (result.name.toLowerCase().contains("custom")) {
                result.videoUrl = result.videoUrl + result.url;
            } else if (result.name.toLowerCase().contains("avtech")) {
                if (result.channel.length() > 0) {
                    result.videoUrl = result.videoUrl + "/live/video/h264/mobile";
                } else {
                    result.videoUrl = result.videoUrl + "/live/video/h264/mobile";
                }
            } else {
                if (result.channel.length() > 0) {
                    result.videoUrl = result.videoUrl + "/Streaming/Channels/" + result.channel + "02";
                } else {
                    result.videoUrl = result.videoUrl + "/Streaming/Channels/102";
                }
            }
        } else {
            result.snapshotUrl = result.name;
            j = result.snapshotUrl.indexOf(' ');
            if (j >= 0) result.snapshotUrl = result.snapshotUrl.substring(0, j);
            if (result.name.toLowerCase().contains("anran")) {
                result.snapshotUrl = "http://";
                if (result.host.length() > 0) {
                    result.snapshotUrl+= result.host + ":" + result.port;
                } else {
                    result.snapshotUrl+=defaultHost + ":" + result.port;
                }
                result.snapshotUrl = result.snapshotUrl + "/cgi-bin/snapshot.cgi";
                result.snapshotUrl =result.snapshotUrl + "?" + "chn=" + result.channel;
                result.snapshotUrl =result.snapshotUrl + "&" + "u" + "=" + result.user;
                result.snapshotUrl =result.snapshotUrl + "&" + "p" + "=" + result.password;
                result.snapshotUrl =result.snapshotUrl + "&" + "q" + "=" + "0";
                result.snapshotUrl =result.snapshotUrl + "&" + "d" + "=" + "1";
            }
        }
        return(result);
    }

    private String maskPassword(String str) {
        int i = str.length();
        if (i > 0) str = "********************".substring(0, Math.min(i, 20));
        return str;
    }

    // This code is used to save the users settings for next application run
    private void saveSettings() {
        int i;
        SharedPreferences settings = getSharedPreferences("Orisec", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();                     // clear the previous settings so none linger on
        if (!isFirstRun) editor.putInt("acceptedTerms", 2);
        editor.putString("appPassword", appPassword);
        editor.putInt("index", selectedIndex);
        editor.putInt("mask", appMask);
        editor.putInt("appOptions", appOptions);
        editor.putInt("listCount", siteNames.size());
        for (i = 0; i < siteNames.size();i++) {
            editor.putString("password" + i, passwords.get(i));
            editor.putString("ipadd" + i, ipAddresses.get(i));
            editor.putString("site" + i,  siteNames.get(i));
            editor.putInt("port" + i, ports.get(i));
            editor.putString("serial" + i, serials.get(i));
            editor.putInt("options" + i, siteFlags.get(i));
            editor.putString("authkey" + i, authKeys.get(i));
            editor.putString("companyid" + i, companyIds.get(i));
            editor.putString("good" + i, intervals.get(i));
            editor.putInt("rgbColour" + i, rgbColours.get(i));      // what colour skinned thumbnail
            editor.putInt("icon" + i, siteIconIndexes.get(i));              // what skinned thumbnail
            String str = serials.get(i);
            if (str.length() == 16) editor.putInt(str, eventMasks.get(i));   // stored under the serial itself
        }
        editor.putInt("theme", themeColor);
        editor.putInt("highlight", highlightColor);
        editor.putInt("softKeys",softKeys);
        editor.commit();
        currentRow = 0;
    }

    // Leaving settings keeps the edits and runs refreshScreen's leaving-the-menu block.
    private void leaveSettings() {
        readSetupTable();
        saveSettings();
        settingsLeft = true;
    }

    // Copy the values entered in the setup table into the current site's settings
    private void readSetupTable() {
        int row, id, i, value, multiplier;
        char ch;
        String str;
        View field;
        EditText editText;
        CheckBox checkBox;

        TableLayout table = (TableLayout) findViewById(R.id.mainTable);
        int rows = table.getChildCount();
        for (row = 0; row < rows; row++) {
            TableRow tableRow = (TableRow) table.getChildAt(row);
            field = null;
            if (tableRow.getChildCount() >= 2) {
                field = tableRow.getChildAt(1);             // the value is after the caption
            } else if (tableRow.getChildCount() == 1) {
                field = tableRow.getChildAt(0);
                if (field instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) field;
                    if (linearLayout.getChildCount() >= 2) field = linearLayout.getChildAt(1);
                }
            }
            if (field == null) continue;
            id = field.getId();                             // the id says which setting it is
            editText = null;
            checkBox = null;
            if (id >= 0) {
                if (field instanceof EditText) editText = (EditText) field;
                if (field instanceof CheckBox) checkBox = (CheckBox) field;
            }
            if (editText == null && checkBox == null) continue;
            if (id == 100) {                                // the application password
                str = editText.getText().toString();
                if (str.length() == 0 || str.charAt(0) != '*') appPassword = str;
                continue;
            }
            switch (id) {
                case 0:
                    siteNames.set(selectedIndex, editText.getText().toString());
                    break;
                case 1:
                    str = editText.getText().toString();
                    if (str.length() != 0 && str.charAt(0) == '*') break;   // still masked so unchanged
                    passwords.set(selectedIndex, str);
                    break;
                case 2:
                    if (checkBox.isChecked()) {
                        siteFlags.set(selectedIndex, 1 | siteFlags.get(selectedIndex));
                    } else {
                        siteFlags.set(selectedIndex, siteFlags.get(selectedIndex) & ~1);
                    }
                    break;
                case 3:
                    str = editText.getText().toString();
                    if (str.length() != 0 && str.charAt(0) == '*') break;   // still masked so unchanged
                    authKeys.set(selectedIndex, str);
                    break;
                case 4:
                    ipAddresses.set(selectedIndex, editText.getText().toString());
                    break;
                case 5:
                    if (editText.getText().length() > 0) {
                        ports.set(selectedIndex, Integer.parseInt(editText.getText().toString()));
                    } else {
                        ports.set(selectedIndex, 0);
                    }
                    break;
                case 6:
                    str = editText.getText().toString();
                    if (serials.get(selectedIndex).equals(str)) break;
                    if (str.equals("OrisecServer2019")) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(str);
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(str + "D");
                    } else {
                        unsubscribeSite(serials.get(selectedIndex));
                        if ((siteFlags.get(selectedIndex) & 2) != 0) subscribeTopic(str);
                    }
                    serials.set(selectedIndex, str);
                    break;
                case 7:
                    if (checkBox.isChecked()) {
                        if ((siteFlags.get(selectedIndex) & 2) == 0) {
                            siteFlags.set(selectedIndex, siteFlags.get(selectedIndex) | 2);
                            subscribeTopic(serials.get(selectedIndex));
                        }
                    } else if ((siteFlags.get(selectedIndex) & 2) != 0) {
                        siteFlags.set(selectedIndex, siteFlags.get(selectedIndex) & ~2);
                        unsubscribeSite(serials.get(selectedIndex));
                    }
                    break;
                case 8:
                    intervals.set(selectedIndex, editText.getText().toString());
                    break;
                default:
                    break;
            }
        }
        // The app password above is read with no site; the rest needs one
        if (siteNames.size() == 0) return;
        readPollInterval();
    }

    // Convert the selected site's interval text to seconds, an 'm' or 'h' gives minutes or hours
    private void readPollInterval() {
        int i, value, multiplier;
        char ch;
        value = 0;
        multiplier = 1;
        for (i = 0; i < intervals.get(selectedIndex).length(); i++) {
            ch = intervals.get(selectedIndex).charAt(i);
            if (ch >= '0' && ch <= '9') value = value * 10 + (ch - '0');
            if (ch == 'm' || ch == 'M') multiplier = 60;
            if (ch == 'h' || ch == 'H') multiplier = 3600;
        }
        pollInterval = value * multiplier;
        if (pollInterval == 0) pollInterval = 10;
    }

    // Code to scale a bitmap by specified value
    private Bitmap scaleBitmap(Bitmap myBitmap, double scale) {
        int width = myBitmap.getWidth();
        int height = myBitmap.getHeight();
        if (height != 0 && width != 0) {
            float sx = (float) scale;
            myBitmap = Bitmap.createScaledBitmap(myBitmap, (int) (myBitmap.getWidth() * sx), (int) (myBitmap.getHeight() * sx), true);
        }
        return (myBitmap);
    }

    private Bitmap scaleBitmapToWidth(Bitmap myBitmap, double scale) {
        int width = myBitmap.getWidth();
        int height = myBitmap.getHeight();
        if (height != 0 && width != 0) {
            float sx = ((float) (screenWidth * scale) / ((float) width));
            myBitmap = Bitmap.createScaledBitmap(myBitmap, (int) (myBitmap.getWidth() * sx), (int) (myBitmap.getHeight() * sx), true);
        }
        return (myBitmap);
    }

    // Build the set of buttons that offer keyword search
    private void rebuildKeywordIndex() {
        int zoneId;
        String currentWord;
        int idx = 0;
        Boolean found;
        GroupEntry group = new GroupEntry();
        List<GroupEntry> newItems = new ArrayList<GroupEntry>();

        displayItems.clear();
        for (zoneId = 0; zoneId < itemCount; zoneId++) {
            if (defaultMask[zoneId] != 0) {     // this zone is included
                String words[] = zoneNames.get(zoneId).split(" ");
                for (int i = 0; i < words.length; i++) {
                    currentWord = words[i];
                    found = false;
                    for (idx = 0; idx < displayItems.size(); idx++) {
                        group = displayItems.get(idx);
                        if (group.name.equalsIgnoreCase(currentWord)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if (currentWord.length() >= 3) {   // ignore 1 and 2 character words
                            group = new GroupEntry();
                            group.name = currentWord;
                            group.items.add(zoneId);
                            displayItems.add(group);
                        }
                    } else {
                        if (!group.items.contains(zoneId)) {
                            group.items.add(zoneId);
                            displayItems.set(idx, group);
                        }
                    }
                }
            }
        }
        // Order the entries alphabetically
        while (displayItems.size() > 0) {
            group = displayItems.get(0);
            idx = 0;
            for (int i = 0; i < displayItems.size(); i++) {
                if (group.name.compareToIgnoreCase(displayItems.get(i).name) > 0) {
                    group = displayItems.get(i);
                    idx = i;
                }
            }
            newItems.add(group);
            displayItems.remove(idx);
        }
        displayItems = newItems;
    }

    private void showTermsScreen(TableLayout layout) {
        TextView textField = findViewById(R.id.infoText);
        String infoMessage = getResources().getString(R.string.setupTandCs);    // Terms and conditions
        textField.setText(infoMessage);
        String text = getResources().getString(R.string.setupAcceptTandCs);
        layout.removeAllViews();
        TableRow tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);
        TextView tv = new TextView(this);
        tv.setWidth(screenWidth);
        tv.setGravity(Gravity.CENTER );
        text = text.replace("\n","&lt;br&gt;");
        Spanned spanned = Html.fromHtml(text);
        spanned = Html.fromHtml(spanned.toString());
        tv.setText(spanned);
        if (Build.VERSION.SDK_INT < 23) {
            tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        }
        tv.setTextColor(themeColor);
        tv.setPadding(0, 150, 0, 100);
        tv.setOnClickListener(new View.OnClickListener() {  // open a WebBrowser when text clicked
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://terms.example/terms-conditions.html"));
                startActivity(intent);
            }
        });
        tableRow.addView(tv);
        layout.addView(tableRow);
        tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER );
        // An ACCEPT button that accepts the terms
        Button button = new Button(this);
        button.setText("ACCEPT");
        button.setTextSize(22);
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriDisarmed));
        button.setPadding(15, 50, 0, 50);
        // Set what happens if ACCEPT is pressed
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences("Orisec", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("acceptedTerms", 2);
                editor.apply();         // save setting so not captured next run
                isFirstRun = false;     // Note that we now know it is not first run
                ImageButton imageButton = (ImageButton) findViewById(R.id.btn0);
                ClickHandler(imageButton);
            }
        });
        tableRow.addView(button);
        layout.addView(tableRow);
    }

    public static int camerasLoadingMask; // cameras whose picture is still loading.
    public static int camerasOfflineMask; // cameras shown with an "X".
    public static int areaButtonFlags; // extra flags for the buttons of a disarmed area.
    public static int[] areaProgress; // progress of each area.
    public static int[] alarmStates;
    public static boolean imageLoading; // flag of image loading.
    private static int gridFill;
    private static int keypadColumnEnd;
    public static String[] partLabels;
    public static int[] statusWords; // status bit masks, one bit per area.
    public static String currentVideoUrl; // video url.
    public static int[][] keypadLines; // drawing codes, one list per row.
    ProgressDialog loadingDialog; // loading dialog.
    ImageView snapshotView; // camera picture.
    boolean imageShown;
    boolean videoActive; // video view is in use.
    int loadTimeout;
    int selectedCamera; // selected camera, 0 for none.
    public CameraEntry currentCamera = new CameraEntry(); // current camera.
    int[] cameraControlIcons = {R.drawable.arrow_left_48, R.drawable.arrow_right_48, R.drawable.photo_again_x50,
            R.drawable.video_again_x50, R.drawable.full_screen_x50, R.drawable.save_x50};
    // The playing video fills the space between the heading and the soft keys and the window
    // hides the status bar; a tap on the video puts it back to its square.
    private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                params.height = screenWidth;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                videoView.setOnClickListener(null);
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                videoView.setOnClickListener(this);
            }
            videoView.setLayoutParams(params);
        }
    };

    /**
     * Shows one row per visible area with its state, buttons and progress.
     *
     * @param layout target table
     */
    private void showAreas(TableLayout layout) {
        ((TextView) findViewById(R.id.infoText))
                .setText(getResources().getString(R.string.areas));
        layout.removeAllViews();
        int enabledMask = computeMask();
        rebuildIndex();
        // The shade is toggled only for shown rows, so hidden areas do not break the alternation.
        int shade = 0;
        for (int area = 0; area < areaCount; area++) {
            // With a 1080 pixel screen a cell is 154 pixels, and the state text gets 2.2 cells,
            // 338 pixels.
            int cellWidth = screenWidth / 7;
            int visible = armedMask & enabledMask;
            // One bit per area in an int. Java masks the shift count to 5 bits, so area 32 would
            // test the same bit as area 0.
            int bit = 1 << area;
            if ((visible & bit) != 0) {
                TableRow row = new TableRow(this);
                row.setGravity(16);
                LinearLayout areaLayout = new LinearLayout(this);
                areaLayout.setOrientation(1);
                areaLayout.setMinimumWidth(screenWidth);
                // rows alternate between two background colours
                areaLayout.setBackgroundColor(ContextCompat.getColor(this,
                        shade != 0 ? R.color.colorOriBack2
                        : R.color.colorOriBack1));
                TextView title = new TextView(this);
                String[] names = areaNames;
                // An empty name falls back to the area string plus the 1-based number. areaNames
                // must hold at least areaCount entries.
                title.setText("".equals(names[area])
                        ? getResources().getString(R.string.area) + " " + (area + 1) : names[area]);
                Object[] args = new Object[1];
                int areaNumber = area + 1;
                args[0] = areaNumber;
                // This prefixes the 1-based number, giving "3: " followed by the name.
                title.setText(String.format("%d: ", args) + title.getText());
                title.setGravity(1);
                title.setTextSize(20.0F);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                areaLayout.addView(title);
                LinearLayout statusLayout = new LinearLayout(this);
                statusLayout.setOrientation(0);
                statusLayout.setMinimumWidth(screenWidth);
                statusLayout.setGravity(16);
                TextView stateText = new TextView(this);
                ImageView stateIcon = new ImageButton(this);
                int[] states = MainActivity.areaStates;
                Resources resources;
                int textId;
                // Bits are read from fixed status word indexes 5, 6, 62 and 63, so areaStates
                // needs at least 64 entries. A clear bit in word 5 means disarmed, and word 6
                // means part armed.
                if ((states[5] & bit) == 0) {
                    stateIcon.setImageResource(R.drawable.area_unset_40);
                    resources = getResources();
                    textId = R.string.disarmed;
                    stateText.setText(resources.getString(textId));
                } else if ((states[6] & bit) != 0) {
                    stateIcon.setImageResource(R.drawable.area_part1_40);
                    stateText.setText(getResources().getString(R.string.part1Armed));
                    if ((MainActivity.areaStates[62] & bit) > 0) {
                        stateIcon.setImageResource(R.drawable.area_part2_40);
                        stateText.setText(getResources().getString(R.string.part2Armed));
                    }
                    // This is checked after word 62, so part 3 wins when both part bits are set.
                    if ((MainActivity.areaStates[63] & bit) > 0) {
                        stateIcon.setImageResource(R.drawable.area_part3_40);
                        resources = getResources();
                        textId = R.string.part3Armed;
                        stateText.setText(resources.getString(textId));
                    }
                } else {
                    stateIcon.setImageResource(R.drawable.area_armed_40);
                    resources = getResources();
                    textId = R.string.fullyArmed;
                    stateText.setText(resources.getString(textId));
                }
                stateIcon.setBackgroundColor(0);
                stateIcon.setPadding(10, 50, 0, 0);
                statusLayout.addView(stateIcon);
                stateText.setGravity(1);
                stateText.setMinWidth((int) (cellWidth * 2.2));
                stateText.setPadding(5, 80, 5, 0);
                statusLayout.addView(stateText);
                int[] words = MainActivity.areaStates;
                int flags;
                // Alarm icons and button flags apply only when the area bit is clear in both word
                // 5 and word 40. Words 10 and 48 add no icon and only change the flags.
                if (((words[5] | words[40]) & bit) == 0) {
                    if (((words[8] | words[9] | words[10] | words[48]) & bit) > 0) {
                        if ((words[8] & bit) > 0) {
                            ImageView alarmIcon = new ImageButton(this);
                            alarmIcon.setId(area + 2000);
                            alarmIcon.setBackgroundColor(0);
                            alarmIcon.setImageResource(R.drawable.bell_red);
                            alarmIcon.setPadding(0, 20, 0, 0);
                            statusLayout.addView(alarmIcon);
                        }
                        if ((MainActivity.areaStates[9] & bit) > 0) {
                            ImageView alarmIcon = new ImageButton(this);
                            alarmIcon.setId(area + 2000);
                            alarmIcon.setBackgroundColor(0);
                            alarmIcon.setImageResource(R.drawable.strobe_red);
                            alarmIcon.setPadding(0, 20, 0, 0);
                            statusLayout.addView(alarmIcon);
                        }
                        // Every button flag value here shares the 0x8000 bit. 32832 is 0x8040,
                        // 32800 is 0x8020 and 32784 is 0x8010.
                        flags = 32832;
                    } else {
                        flags = 0x8008 | armOption;
                    }
                } else {
                    if ((words[40] & bit) > 0) {
                        // A set bit in word 40 adds an extra button before the final one, so a row
                        // gets one or two buttons.
                        addControlButtons(statusLayout, areaNumber, 32800, cellWidth);
                    }
                    flags = 32784;
                }
                addControlButtons(statusLayout, areaNumber, flags, cellWidth);
                areaLayout.addView(statusLayout);
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(maxProgress);
                bar.setProgress(areaProgress[area]);
                // SRC_IN keeps the bar's shape and replaces its colour with the theme colour.
                bar.getProgressDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                bar.setPadding(20, 0, 20, 0);
                areaLayout.addView(bar);
                row.addView(areaLayout);
                layout.addView(row);
                shade ^= 1;
            }
        }
    }

    /**
     * Runs the drawing codes of one grid row.
     *
     * @param layout drawing table
     * @param row    index into keypadLines
     */
    private void drawKeyRow(TableLayout layout, int row) {
        // Entry 0 of each row is the count of codes that follow, so codes sit at positions 1 to
        // length inclusive and the row array needs at least length + 1 entries. Column 1 is the
        // left edge and 128 the right edge.
        int length = MainActivity.keypadLines[row][0];
        // Both flags are fields that outlive a call, so each row starts with both off whatever the
        // previous row ended with.
        invertBits = false;
        highBitSet = false;
        int pos = 1;
        int column = 1;
        int group = 0;
        while (pos <= length) {
            int[][] grid = MainActivity.keypadLines;
            int[] script = grid[row];
            // Each code advances by one by default. Codes that take arguments set pos themselves
            // and use continue to skip the pos = next at the end of the loop.
            int next = pos + 1;
            int code = script[pos];
            switch (code) {
                case 3:
                    highBitSet = false;
                    break;
                case 4:
                    highBitSet = true;
                    break;
                case 5:
                    invertBits = false;
                    break;
                case 6:
                    invertBits = true;
                    break;
                case 14: {
                    // three arguments that are read but not drawn
                    int firstArg = grid[row][next];
                    int secondArg = grid[row][next + 1];
                    int thirdArg = grid[row][next + 2];
                    pos = next + 3;
                    continue;
                }
                case 16:
                    pos = next + 1;
                    // The argument is kept in gridFill. Only a zero fills the rest of the row with
                    // byte 0, from the current column up to keypadColumnEnd - 1, and leaves column
                    // at keypadColumnEnd.
                    if ((gridFill = grid[row][next]) == 0) {
                        for (; column < keypadColumnEnd; column++) {
                            paintBitCells(layout, row + 1, column, (byte) 0);
                        }
                    }
                    continue;
                case 8: {
                    pos = next + 1;
                    int end = grid[row][next];
                    // An end column left of or at the current column draws nothing, so the cursor
                    // never moves left.
                    if (end > column) {
                        fillRows(layout, row + 1, column, end);
                        column = end;
                    }
                    continue;
                }
                case 9:
                    fillRows(layout, row + 1, column, 128);
                    break;
                case 10:
                case 11: {
                    // width taken by the codes up to the next 7, 8 or 9
                    int used = 0;
                    int following;
                    for (int i = next; i <= length; i = following) {
                        int[] codes = MainActivity.keypadLines[row];
                        following = i + 1;
                        int item = codes[i];
                        if (item == 8 || item == 9 || item == 7) {
                            break;
                        }
                        used += CommandCosts.getCost(item, group);
                    }
                    int end = 128 - used;
                    if (code == 10) {
                        end /= 2;
                    }
                    // Filling only happens rightwards and never past 128, so a sum above 128 gives
                    // a negative end and draws nothing.
                    if (end > column && end <= 128) {
                        fillRows(layout, row + 1, column, end);
                        column = end;
                    }
                    break;
                }
                case 22:
                case 23:
                case 24:
                case 25:
                    // Codes 22 to 25 select group 0 to 3, which is passed to the cost lookup and
                    // to drawCellData.
                    group = code - 22;
                    break;
                case 26: {
                    // Code 26 consumes one argument and draws nothing.
                    pos = next + 1;
                    int skipped = grid[row][next];
                    continue;
                }
                default:
                    // Any other code is drawn as cell data, and the returned value becomes the new
                    // column.
                    column = drawCellData(layout, code, row + 1, column, group);
                    break;
            }
            pos = next;
        }
    }

    /**
     * Shows the selected camera and the camera selection buttons.
     *
     * @param layout target table
     */
    private void showCameras(TableLayout layout) {
        TextView info = (TextView) findViewById(R.id.infoText);
        // With no camera selected the number shows as 0.
        info.setText(String.format(getResources().getString(R.string.camera) + " %1$d",
                Integer.valueOf(selectedCamera)));
        layout.removeAllViews();
        // An empty camera list leaves the table empty.
        if (cameraNames.size() == 0) {
            return;
        }
        TableRow row = new TableRow(this);
        row.setGravity(17);
        row.setPadding(0, 10, 0, 0);
        View content;
        if (selectedCamera > 0) {
            int size = cameraNames.size();
            // selectedCamera is 1-based. A number beyond the list returns with the layout already
            // cleared.
            int index = selectedCamera;
            if (size < index) {
                return;
            }
            if ((currentCamera = parseCameraUrl(cameraNames.get(index - 1))).useStoredUrl) {
                // A stored url replaces the parsed video url, so cameraUrls must be at least as
                // long as the camera list.
                currentCamera.videoUrl = cameraUrls[selectedCamera - 1];
            }
            imageShown = currentCamera.showImage;
            CameraEntry camera = currentCamera;
            Map<String, String> headers = buildAuthHeaders(camera.user, camera.password);
            if (currentCamera.videoUrl.length() > 0) {
                VideoView playing;
                // restart only when the url changed or the video is not playing
                if (!currentCamera.videoUrl.equals(currentVideoUrl) || (playing = videoView) == null || !playing.isPlaying()) {
                    currentVideoUrl = currentCamera.videoUrl;
                    ViewGroup.LayoutParams layoutParams = (videoView = (VideoView) findViewById(R.id.myVideoView))
                            .getLayoutParams();
                    // Setting the height to the screen width gives a square video area.
                    layoutParams.height = screenWidth;
                    videoView.setLayoutParams(layoutParams);
                    Uri uri = Uri.parse(currentVideoUrl);
                    videoView.setVideoURI(uri);
                    videoView.requestFocus();
                    videoView.start();
                    // For stored urls the caption goes into the info text and no loading dialog is
                    // shown.
                    if (currentCamera.useStoredUrl) {
                        if (currentCamera.caption.length() > 0) {
                            info.setText(currentCamera.caption);
                        }
                    } else {
                        loadingDialog = ProgressDialog.show(this, "Video loading ...", "Please wait ...", true);
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                    @Override
                                    public boolean onInfo(MediaPlayer player, int what, int extra) {
                                        // buffering started
                                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                            MainActivity activity = MainActivity.this;
                                            // loadTimeout is 30 while buffering and drops to 0
                                            // when buffering ends.
                                            activity.loadTimeout = 30;
                                            activity.loadingDialog.show();
                                        }
                                        // buffering ended
                                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                            MainActivity activity = MainActivity.this;
                                            activity.loadTimeout = 0;
                                            activity.loadingDialog.dismiss();
                                        }
                                        return false;
                                    }
                                });
                            }
                        });
                        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer player, int what, int extra) {
                                MainActivity.this.loadingDialog.dismiss();
                                MainActivity.this.videoActive = false;
                                // Returning false leaves the error to VideoView's own handling
                                // after the dialog is closed.
                                return false;
                            }
                        });
                    }
                    videoView.setVisibility(0);
                    videoActive = true;
                }
            } else {
                if (videoActive) {
                    videoView.setVisibility(8);
                    videoActive = false;
                }
                (webView = new WebView(this)).setMinimumWidth(screenWidth);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                // Layer type 1 is software rendering.
                webView.setLayerType(1, null);
                webView.setBackgroundColor(0);
                WebView.enableSlowWholeDocumentDraw();
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);
                // 33554432 is SCROLLBARS_OUTSIDE_OVERLAY.
                webView.setScrollBarStyle(33554432);
                // The page starts at 30 percent zoom, and overview mode with a wide viewport fits
                // it to the width.
                webView.setInitialScale(30);
            }
            if (currentCamera.snapshotUrl.length() > 0) {
                imageShown = true;
                (snapshotView = new ImageView(this)).setMinimumWidth(screenWidth);
                // a failed download puts its sad face into this view
                snapshotErrorView = snapshotView;
                // The image last stored for this camera, "image_<n>.png", is shown at half size
                // until the download replaces it. The placeholder is used when none is stored.
                ImageFileStore store = new ImageFileStore(this);
                store.setFileName("image_" + selectedCamera + ".png");
                store.setDirectory("images");
                store.setUseExternalStorage(true);
                Bitmap bitmap = store.loadBitmap();
                cachedBitmap = bitmap;
                if (bitmap == null) {
                    snapshotView.setImageResource(R.drawable.pic_50x50);
                } else {
                    snapshotView.setImageBitmap(scaleBitmap(bitmap, 0.5));
                }
                row.addView(snapshotView);
                // Only one download starts at a time. The dialog gets a 10 unit loadTimeout.
                if (!imageLoading) {
                    new ImageLoadTask(snapshotView).execute(new String[]{currentCamera.snapshotUrl});
                    loadingDialog = ProgressDialog.show(this,
                            getResources().getString(R.string.cameraLoading),
                            getResources().getString(R.string.pleaseWait), true);
                    loadTimeout = 10;
                }
            } else if (!videoActive) {
                // The page is requested with the camera's user and password headers.
                webView.loadUrl(currentCamera.url, headers);
                content = webView;
                row.addView(content);
            }
        } else {
            TextView hint = new TextView(this);
            content = hint;
            hint.setMinimumWidth(screenWidth / 3);
            hint.setText(getResources().getString(R.string.cameraSelect));
            hint.setGravity(1);
            hint.setTextSize(20.0F);
            hint.setPadding(40, 0, 0, 0);
            row.addView(content);
        }
        layout.addView(row);
        if (currentCamera.caption.length() > 0) {
            TableRow captionRow = new TableRow(this);
            captionRow.setGravity(17);
            captionRow.setPadding(0, 10, 0, 0);
            TextView caption = new TextView(this);
            caption.setText(currentCamera.caption);
            caption.setGravity(1);
            caption.setTextSize(20.0F);
            caption.setPadding(0, 0, 0, 0);
            captionRow.addView(caption);
            layout.addView(captionRow);
        }
        TableRow controlRow = new TableRow(this);
        controlRow.setGravity(17);
        controlRow.setPadding(0, 30, 0, 0);
        LinearLayout controlLayout = new LinearLayout(this);
        controlLayout.setOrientation(0);
        controlLayout.setHorizontalGravity(17);
        controlLayout.setMinimumWidth(screenWidth);
        controlLayout.setBackgroundColor(getResources().getColor(R.color.colorOriBack1));
        for (int control = 0; control < 6; control++) {
            ImageButton button = new ImageButton(this);
            button.setMaxWidth((screenWidth - 50) / 6);
            button.setId(control + 601);
            button.setImageResource(cameraControlIcons[control]);
            button.setBackgroundColor(0);
            button.setOnClickListener(cameraClickListener);
            button.setPadding(5, 10, 0, 10);
            controlLayout.addView(button);
        }
        controlRow.addView(controlLayout);
        layout.addView(controlRow);
        TableRow buttonRow = new TableRow(this);
        buttonRow.setGravity(17);
        buttonRow.setPadding(0, 30, 0, 0);
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(0);
        buttonLayout.setHorizontalGravity(17);
        buttonLayout.setMinimumWidth(screenWidth);
        // The digit size is measured on a circle one seventh of a button wide. With a 1080 pixel
        // screen a button is 170 pixels and the circle 24.
        int textSize = fitTextSize(createFilledArc((screenWidth - 60) / 6 / 7, 0.0F, 360.0F, Color.LTGRAY), "0");
        int buttonSize = (screenWidth - 60) / 6;
        int shown = 0;
        for (int camera = 0; camera < cameraNames.size(); camera++) {
            // Cameras with empty names get no button, but ids (501 and up) and numbers keep their
            // list positions.
            if (!"".equals(cameraNames.get(camera))) {
                LinearLayout cameraLayout = new LinearLayout(this);
                cameraLayout.setOrientation(1);
                cameraLayout.setHorizontalGravity(17);
                ImageButton button = new ImageButton(this);
                button.setMaxWidth(50);
                button.setId(camera + 501);
                int number = camera + 1;
                Bitmap background = createFilledArc(buttonSize, 0.0F, 360.0F,
                        number == selectedCamera ? ContextCompat.getColor(this, R.color.colorOriBlue5)
                        : ContextCompat.getColor(this, R.color.colorOriBack1));
                int loading = activeCameraMask;
                int bit = 1 << camera;
                Bitmap icon;
                // A loading camera shows the loading icon without a number. An offline one shows
                // "X" instead of its number.
                if ((loading & bit) > 0) {
                    icon = overlayBitmap(background,
                            BitmapFactory.decodeResource(getResources(),
                            R.drawable.camera_50_load), -1.0F, -1.0F);
                } else {
                    Bitmap withCamera = overlayBitmap(background,
                            BitmapFactory.decodeResource(getResources(), R.drawable.camera_50),
                            -1.0F, -1.0F);
                    String label = String.format("%1$d", Integer.valueOf(number));
                    if ((cameraErrorMask & bit) > 0) {
                        label = "X";
                    }
                    icon = drawLabelOnBitmap(withCamera, label, textSize, buttonSize / 2, -1.0F, Color.BLACK);
                }
                button.setImageBitmap(icon);
                button.setBackgroundColor(0);
                button.setOnClickListener(cameraClickListener);
                button.setPadding(10, 5, 0, 0);
                cameraLayout.addView(button);
                TextView name = new TextView(this);
                name.setTextSize(8.0F);
                name.setGravity(17);
                name.setText(parseNameTag(cameraNames.get(camera)));
                cameraLayout.addView(name);
                buttonLayout.addView(cameraLayout);
                shown++;
                // five camera buttons per row
                if (shown % 5 == 0) {
                    buttonRow.addView(buttonLayout);
                    layout.addView(buttonRow);
                    buttonRow = new TableRow(this);
                    buttonRow.setGravity(17);
                    buttonRow.setPadding(0, 30, 0, 0);
                    buttonLayout = new LinearLayout(this);
                    buttonLayout.setOrientation(0);
                    buttonLayout.setHorizontalGravity(17);
                    buttonLayout.setMinimumWidth(screenWidth);
                }
            }
        }
        // The last row is always added, and it is empty when the shown count is a multiple of 5.
        buttonRow.addView(buttonLayout);
        layout.addView(buttonRow);
        if (selectedCamera > 0) {
            TableRow actionRow = new TableRow(this);
            actionRow.setGravity(17);
            actionRow.setPadding(0, 30, 0, 0);
            LinearLayout actionLayout = new LinearLayout(this);
            actionLayout.setOrientation(0);
            actionLayout.setHorizontalGravity(17);
            actionLayout.setMinimumWidth(screenWidth);
            ImageButton button;
            View.OnClickListener listener;
            // A playing video gets a full screen button, and anything else gets a save button.
            if (videoActive) {
                button = new ImageButton(this);
                button.setMaxWidth(50);
                button.setImageBitmap(overlayBitmap(createFilledArc(buttonSize, 0.0F, 360.0F,
                        ContextCompat.getColor(this, R.color.colorOriBack1)),
                        BitmapFactory.decodeResource(getResources(), R.drawable.full_screen_x50),
                        -1.0F, -1.0F));
                button.setBackgroundColor(0);
                listener = this.fullScreenClickListener;
            } else {
                button = new ImageButton(this);
                button.setMaxWidth(50);
                button.setImageBitmap(overlayBitmap(createFilledArc(buttonSize, 0.0F, 360.0F,
                        ContextCompat.getColor(this, R.color.colorOriBack1)),
                        BitmapFactory.decodeResource(getResources(), R.drawable.save_x50), -1.0F,
                        -1.0F));
                button.setBackgroundColor(0);
                listener = saveClickListener;
            }
            button.setOnClickListener(listener);
            button.setPadding(10, 5, 0, 0);
            actionLayout.addView(button);
            actionRow.addView(actionLayout);
            layout.addView(actionRow);
        }
        if (imageShown) {
            TableRow spacerRow = new TableRow(this);
            spacerRow.setGravity(17);
            spacerRow.setPadding(0, 30, 0, 0);
            layout.addView(spacerRow);
        }
    }
    public static int currentState;
    public static int[] stateValues;
    public static int[][] hourlyCounts;

    /**
     * Rebuilds the table for the current viewMode (0 to 4) and always ends with a totals row. Any
     * other mode leaves the info text unchanged and shows a total of 0.
     */
    private void populateTable(TableLayout table) {

        TextView infoText = (TextView) findViewById(R.id.infoText);

        if (viewMode == 0) {
            infoText.setText(getResources().getString(R.string.actHourly));
        }
        if (viewMode == 1) {
            infoText.setText(getResources().getString(R.string.actDaily));
        }
        if (viewMode == 2) {
            infoText.setText(getResources().getString(R.string.actZoneTotal));
        }
        if (viewMode == 3) {
            infoText.setText(getResources().getString(R.string.actZoneDaily));
        }
        if (viewMode == 4) {
            infoText.setText(getResources().getString(R.string.actArea));
        }

        // Clears the old rows so that repeated calls replace the table instead of appending to it.
        table.removeAllViews();

        // getWidth() is 0 until the view has been laid out, so bar widths are only meaningful when
        // this runs after the first layout pass; 50 px is kept back for the row label.
        int maxRowBar = infoText.getWidth() - 50;
        int oddRow = 0;
        int sum = 0;
        if (viewMode == 0) {
            int[] hourly = new int[24];
            int rowMax = 0;
            for (int e = 0; e < 24; e++) {
                hourly[e] = 0;
                for (int i = 0; i < 7; i++) {
                    // Each hour is summed over the seven first-index entries of hourlyCounts.
                    hourly[e] += hourlyCounts[i][e];
                }
                if (hourly[e] > rowMax) {
                    rowMax = hourly[e];
                }

            }
            // Always adds 1 to 10, so rowMax ends strictly above every bar and is at least 10: 37
            // becomes 40, 40 becomes 50, and 0 becomes 10.
            rowMax = rowMax + (10 - (rowMax % 10));  // round up to nearest tens

            for (int e = 0; e < 24; e++) {

                TableRow tableRow = new TableRow(this);
                tableRow.setGravity(Gravity.CENTER_VERTICAL);
                tableRow.setPadding(0, 0, 10, 0);

                int rn = (oddRow != 0 ? R.color.colorOriBack1 : R.color.colorOriBack2);
                tableRow.setBackgroundColor(ContextCompat.getColor(this, rn));

                TextView rownumber = new TextView(this);
                // Hours are labelled from 00 to 23. The zone and area modes label rows from e + 1.
                rownumber.setText(String.format(" %1$02d - ", e));
                rownumber.setTextSize(18);
                rownumber.setId(e);
                rownumber.setPadding(5, 0, 0, 0);
                tableRow.addView(rownumber);

                LinearLayout hbarLayout = new LinearLayout(this);
                hbarLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView hbar = new TextView(this);
                hbar.setGravity(Gravity.CENTER_HORIZONTAL);
                hbar.setBackgroundColor(themeColor);
                hbar.setTextColor(Color.WHITE);
                hbar.setPadding(0, 5, 0, 5);
                hbar.setTextSize(12);
                if (hourly[e] > 0) {
                    hbar.setText(String.format("%1d", hourly[e]));
                    hbar.setWidth(scaleValue(maxRowBar, rowMax, hourly[e]));
                    // The minimum width keeps the count readable on short bars: 60 px below 10,
                    // otherwise 80 px.
                    hbar.setMinimumWidth((hourly[e] < 10 ? 60 : 80));
                } else {
                    // A zero value gets a 4 px sliver with no text, so the row is still visible.
                    hbar.setWidth(4);
                }

                hbarLayout.addView(hbar);
                tableRow.addView(hbarLayout);
                sum += hourly[e];

                table.addView(tableRow);
                // Alternates the row background. The parity carries into the totals row, so the
                // stripes continue through it.
                oddRow ^= 1;
            }
        } //if (viewMode ==0)
        if (viewMode == 1) {
            int[] daily = new int[7];
            int rowMax = 0;
            for (int e = 0; e < 7; e++) {
                daily[e] = 0;
                for (int i = 0; i < 24; i++) {
                    // Each day is summed over its 24 hours, the transpose of mode 0.
                    daily[e] += hourlyCounts[e][i];
                }
                if (daily[e] > rowMax) {
                    rowMax = daily[e];
                }
            }
            rowMax = rowMax + (10 - (rowMax % 10));  // round up to nearest tens


            for (int e = 0; e < 7; e++) {

                TableRow tableRow = new TableRow(this);
                tableRow.setGravity(Gravity.CENTER_VERTICAL);
                tableRow.setPadding(0, 0, 10, 0);

                int rowc = (oddRow != 0 ? R.color.colorOriBack1 : R.color.colorOriBack2);
                tableRow.setBackgroundColor(ContextCompat.getColor(this, rowc));

                TextView rownumber = new TextView(this);
                // R.array.days must have at least 7 entries.
                rownumber.setText(getResources().getStringArray(R.array.days)[e]);
                rownumber.setTextSize(18);
                rownumber.setId(e);
                rownumber.setPadding(5, 0, 0, 0);
                tableRow.addView(rownumber);

                LinearLayout hbarLayout = new LinearLayout(this);
                hbarLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView hbar = new TextView(this);
                hbar.setGravity(Gravity.CENTER_HORIZONTAL);
                hbar.setBackgroundColor(themeColor);
                hbar.setTextColor(Color.WHITE);
                hbar.setPadding(0, 5, 0, 5);
                hbar.setTextSize(12);
                if (daily[e] > 0) {
                    hbar.setText(String.format("%1d", daily[e]));
                    hbar.setWidth(scaleValue(maxRowBar, rowMax, daily[e]));
                    hbar.setMinimumWidth((daily[e] < 10 ? 60 : 80));
                } else {
                    hbar.setWidth(4);
                }

                hbarLayout.addView(hbar);
                tableRow.addView(hbarLayout);
                sum += daily[e];

                table.addView(tableRow);
                oddRow ^= 1;
            }   // for (int e=0; e< 7; e++)
        }  // viewMode==1

        if (viewMode == 2) {
            int rowMax = 0;
            // The maximum covers every item, including the ones filtered out below, so a hidden
            // zone can still set the scale for the visible bars.
            for (int e = 0; e < itemCount; e++) {
                if (rowMax < rowValues[e]) {
                    rowMax = rowValues[e];
                }
            }
            // round up to nearest tens
            rowMax = rowMax + (10 - (rowMax % 10));
            for (int e = 0; e < itemCount; e++) {
                // A zone is shown only if defaultMask is non-zero and the zone shares a set bit
                // with armedMask.
                if (defaultMask[e] == 0) continue;
                // Only a positive AND passes. A zone whose only shared bit with armedMask is bit
                // 31 gives a negative int and is skipped too.
                if ((zoneMasks[e] & armedMask) <= 0) continue;
                TableRow tableRow = new TableRow(this);
                tableRow.setGravity(Gravity.CENTER_VERTICAL);
                tableRow.setPadding(0, 0, 10, 0);

                int rownnn = (oddRow != 0 ? R.color.colorOriBack1 : R.color.colorOriBack2);
                tableRow.setBackgroundColor(ContextCompat.getColor(this, rownnn));

                TextView rownumber = new TextView(this);
                rownumber.setText(String.format(" %1$02d - ", e + 1));
                rownumber.setTextSize(18);
                rownumber.setId(e);
                rownumber.setPadding(5, 0, 0, 0);
                tableRow.addView(rownumber);

                LinearLayout keypadLayout = new LinearLayout(this);
                keypadLayout.setOrientation(LinearLayout.VERTICAL);

                TextView header = new TextView(this);
                // zoneNames must hold at least itemCount names.
                header.setText(zoneNames.get(e));
                header.setTextSize(18);
                // The header's minimum width fixes the column width, whatever the bar lengths are.
                header.setMinWidth(maxRowBar);
                header.setId(e);
                header.setPadding(5, 0, 0, 0);
                keypadLayout.addView(header);

                LinearLayout hbarLayout = new LinearLayout(this);
                hbarLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView hbar = new TextView(this);
                hbar.setGravity(Gravity.CENTER_HORIZONTAL);
                hbar.setBackgroundColor(themeColor);
                hbar.setTextColor(Color.WHITE);
                hbar.setPadding(0, 5, 0, 5);
                hbar.setTextSize(12);
                if (rowValues[e] > 0) {
                    hbar.setText(String.format("%1d", rowValues[e]));
                    hbar.setWidth(scaleValue(maxRowBar, rowMax, rowValues[e]));
                    // Wider counts get wider minimums (60, 80 or 100 px) so the digits fit.
                    if (rowValues[e] < 10) hbar.setMinimumWidth(60);
                    else if (rowValues[e] < 100)
                        hbar.setMinimumWidth(80);
                    else hbar.setMinimumWidth(100);
                } else {
                    hbar.setWidth(4);
                }
                // The bar is the only view given a listener, and its id carries the zone index e
                // to activationsClickListener. Several views in the row share that id.
                hbar.setId(e);
                hbar.setOnClickListener(activationsClickListener);
                hbarLayout.addView(hbar);
                keypadLayout.addView(hbarLayout);
                tableRow.addView(keypadLayout);
                sum += rowValues[e];

                table.addView(tableRow);
                oddRow ^= 1;
            }
        }  //viewMode==2
        if (viewMode == 3) {
            int rowMax = 0;
            for (int e = 0; e < itemCount; e++) {
                if (rowMax < rowValues[e]) {
                    rowMax = rowValues[e];
                }
            }
            rowMax = rowMax % 10;
            for (int e = 0; e < itemCount; e++) {
                if (defaultMask[e] == 0) continue;
                if ((zoneMasks[e] & armedMask) <= 0) continue;
                TableRow tableRow = new TableRow(this);
                tableRow.setGravity(Gravity.CENTER_VERTICAL);
                tableRow.setPadding(0, 0, 10, 0);

                int cc = (oddRow != 0 ? R.color.colorOriBack1 : R.color.colorOriBack2);
                tableRow.setBackgroundColor(ContextCompat.getColor(this, cc));

                TextView rownumber = new TextView(this);
                rownumber.setText(String.format(" %1$02d - ", e + 1));
                rownumber.setTextSize(18);
                rownumber.setId(e);
                tableRow.addView(rownumber);

                LinearLayout keypadLayout = new LinearLayout(this);
                keypadLayout.setOrientation(LinearLayout.VERTICAL);

                TextView header = new TextView(this);
                header.setText(zoneNames.get(e));
                header.setTextSize(18);
                header.setId(e);
                header.setPadding(5, 0, 0, 0);
                keypadLayout.addView(header);

                LinearLayout hbarLayout = new LinearLayout(this);
                hbarLayout.setOrientation(LinearLayout.HORIZONTAL);
                // A grey 4 px separator goes before every cell except the first.
                for (int f = 0; f < 7; f++) {
                    if (f > 0) {
                        // thin grey separator between days
                        TextView hbar = new TextView(this);
                        hbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriGrey));
                        hbar.setPadding(0, 5, 0, 5);
                        hbar.setTextSize(12);
                        hbar.setWidth(4);
                        hbarLayout.addView(hbar);
                    }
                    TextView hbar = new TextView(this);
                    hbar.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The first five columns use themeColor and the last two use highlightColor.
                    // rowGrid[e] must hold at least 7 values.
                    hbar.setBackgroundColor(f < 5 ? themeColor : highlightColor);
                    hbar.setTextColor(Color.WHITE);
                    hbar.setPadding(0, 5, 0, 5);
                    hbar.setTextSize(14);
                    hbar.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    hbar.setText(String.format("%1d", rowGrid[e][f]));
                    // Seven cells of maxRowBar/8 plus six 4 px separators. With maxRowBar 800 that
                    // is 7*100 + 24 = 724 px, so the row stays within the header width.
                    hbar.setWidth((maxRowBar / 8));
                    hbarLayout.addView(hbar);
                }
                keypadLayout.addView(hbarLayout);
                tableRow.addView(keypadLayout);
                // The total adds rowValues rather than the grid cells, so the mode 3 total matches
                // the mode 2 total for the same zones.
                sum += rowValues[e];
                table.addView(tableRow);
                oddRow ^= 1;
            }
        }  // viewMode==3

        if (viewMode == 4) {
            int rowMax = 0;
            for (int e = 0; e < areaCount; e++) {
                if (rowMax < areaTotals[e]) {
                    rowMax = areaTotals[e];
                }
            }
            // round up to nearest tens
            rowMax = rowMax + (10 - (rowMax % 10));
            for (int e = 0; e < areaCount; e++) {
                // Area e is listed only if bit e of armedMask is set. Java masks the shift count
                // to 5 bits, so areas past 31 would reuse bits 0 and up.
                if ((armedMask & (1 << e)) == 0) continue;
                TableRow tableRow = new TableRow(this);
                tableRow.setGravity(Gravity.CENTER_VERTICAL);
                tableRow.setPadding(0, 0, 10, 0);
                int rownnn = (oddRow != 0 ? R.color.colorOriBack1 : R.color.colorOriBack2);
                tableRow.setBackgroundColor(ContextCompat.getColor(this, rownnn));
                TextView rownumber = new TextView(this);
                rownumber.setText(String.format(" %1$02d - ", e + 1));
                rownumber.setTextSize(18);
                rownumber.setId(e);
                rownumber.setPadding(5, 0, 0, 0);
                tableRow.addView(rownumber);
                LinearLayout keypadLayout = new LinearLayout(this);
                keypadLayout.setOrientation(LinearLayout.VERTICAL);
                TextView header = new TextView(this);
                header.setText(areaNames[e]);
                header.setTextSize(18);
                header.setMinWidth(maxRowBar);
                header.setId(e);
                header.setPadding(5, 0, 0, 0);
                keypadLayout.addView(header);
                LinearLayout hbarLayout = new LinearLayout(this);
                hbarLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView hbar = new TextView(this);
                hbar.setGravity(Gravity.CENTER_HORIZONTAL);
                hbar.setBackgroundColor(themeColor);
                hbar.setTextColor(Color.WHITE);
                hbar.setPadding(0, 5, 0, 5);
                hbar.setTextSize(14);
                // Unlike the other modes, a zero total still shows its text "0".
                hbar.setText(String.format("%1d", areaTotals[e]));
                if (areaTotals[e] > 0) {
                    int size = scaleValue(maxRowBar, rowMax, areaTotals[e]);
                    // Here the minimum is applied to the width itself: 50 px below 10, otherwise
                    // 100 px.
                    if (areaTotals[e] < 10) {
                        if (size < 50) size = 50;
                    } else if (size < 100) size = 100;
                    hbar.setWidth(size);
                } else {
                    hbar.setWidth(4);
                }
                hbarLayout.addView(hbar);
                keypadLayout.addView(hbarLayout);
                tableRow.addView(keypadLayout);
                sum += areaTotals[e];
                table.addView(tableRow);
                oddRow ^= 1;
            }
        }  //viewMode==4

        //totals
        TableRow tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);
        tableRow.setBackgroundResource(R.color.colorOriBack2);

        // The totals row takes the stripe colour that follows the last data row.
        int cc = (oddRow != 0 ? R.color.colorOriBack1 : R.color.colorOriBack2);
        tableRow.setBackgroundColor(ContextCompat.getColor(this, cc));

        // An empty cell fills the label column, so the total sits under the bars.
        TextView sums = new TextView(this);
        tableRow.addView(sums);

        sums = new TextView(this);
        sums.setTextSize(16);
        // %1$02d pads to two digits, so 7 shows as "07" and 123 shows unchanged.
        sums.setText(String.format(getResources().getString(R.string.actTotals) + " %1$02d", sum));
        sums.setGravity(Gravity.CENTER);
        tableRow.addView(sums);
        table.addView(tableRow);
    }
    public static int           armOption;
    /**
     * Index of the area shown in the single-area view, counted from 0.
     */
    public static int           currentArea;
    public static int           swapCount;
    /**
     * Per area, the last zone number shown; 0 means none yet.
     */
    private static int[]        lastShownZones = new int[0];
    int[]                       buttonIcons;
    int[]                       areaIcons;
    int[]                       zoneIcons;
    int[]                       siteIcons = siteIconChoices;
    int[]                       statusIcons;
    // Site buttons of the home screen (id 100 + site): selects that site and connects to it;
    // tapped while connecting or connected it disconnects.
    private View.OnClickListener siteButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (connectionState > 0) {
                resetFields();
                resetState();
                return;
            }
            selectedIndex = v.getId() - 100;
            // cameras whose list entry names no host are at the connected site's own address
            defaultHost = ipAddresses.get(selectedIndex);
            SharedPreferences.Editor editor = getSharedPreferences("Orisec", MODE_PRIVATE).edit();
            editor.putInt("index", selectedIndex);
            editor.apply();
            readPollInterval();
            // A new connection reads the zones and the other screens' data again.
            zonesLoaded = false;
            if (zoneNames != null) zoneNames.clear();
            supportLineCount = 0;
            cameraNames.clear();
            activityZones = 0;
            relayIndex = 0;
            pollCounter = 0;
            connectionState = 1;
            // refreshScreen sets up the selected site's heading (logo, wording)
            connectRequested = true;
            refreshScreen();
            sendRequest(0x01, new byte[0]);       // STATUS, also the login
        }
    };

    /**
     * Every field starts as an empty string or false, so none is null after construction.
     */
    private class TextRecord {
        public String firstText = "";
        public String secondText = "";
        public String thirdText = "";
        public Boolean firstFlag;
        public Boolean secondFlag;
        public Boolean thirdFlag;
        public String firstLine;
        public String secondLine;
        public String thirdLine;
        public String fourthLine;
        public String fifthLine;
        public String sixthLine;
        public String seventhLine;

        public TextRecord() {
            Boolean off = Boolean.FALSE;
            firstFlag = off;
            secondFlag = off;
            thirdFlag = off;
            firstLine = "";
            secondLine = "";
            thirdLine = "";
            fourthLine = "";
            fifthLine = "";
            sixthLine = "";
            seventhLine = "";
        }
    }

    /**
     * Rebuilds the whole table from the static state on every call. Existing rows are removed
     * first, so each redraw starts empty.
     */
    private void setData(TableLayout table) {
        TextView infoView = (TextView) findViewById(R.id.infoText);
        String detailText = "";
        // Shows the selected site's name, or nothing when no site exists. selectedIndex must be a
        // valid index while sites exist.
        if (siteNames.size() > 0)
            infoView.setText (siteNames.get(selectedIndex));
        else
            infoView.setText ("");

        table.removeAllViews();

        int count = 0, w = 0, i = 0;

        // lastShownZones keeps, per area, the last zone number shown. It is kept across redraws and
        // reallocated only when the area count changes. A new array is all 0, so the cycle starts
        // again from the lowest active zone.
        if (lastShownZones.length != areaCount)
            lastShownZones = new int[areaCount];

        // Offline clears armedStatus so its bit 0 cannot keep the connected layout on screen.
        if (connectionState == 0) {
            armedStatus = 0;
        }

        // The connected layout is drawn when fully connected or when bit 0 of armedStatus is set,
        // even while still connecting.
        if ((connectionState >= 100) || ((armedStatus & 1) > 0)) { // if 'connected'

            int areaMask = computeMask();
            android.widget.LinearLayout layoutAC;
            android.widget.ImageView imageLabel;

            rebuildIndex();

            ImageButton imageHeader = (ImageButton) findViewById(R.id.fbtn0);
            imageHeader.setImageResource(R.drawable.disconnected_w_25);

            ////////////////////////////////////////////////////////////////////////////////////////
            //
            // Connected to site
            //
            ////////////////////////////////////////////////////////////////////////////////////////

            android.widget.TableRow rowHeader = new android.widget.TableRow(this);
            rowHeader.setBackgroundColor(Color.TRANSPARENT);
            rowHeader.setPadding(0, 20, 0, 20);
            rowHeader.setGravity(Gravity.CENTER);

            android.widget.LinearLayout layoutCenter = new android.widget.LinearLayout(this);
            layoutCenter.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            layoutCenter.setGravity(Gravity.LEFT);
            layoutCenter.setMinimumWidth((int) (screenWidth * 0.75));

            ////////////////////////////////////////////////////////////////////////////////////////
            //
            // Assemble status icons
            //
            ////////////////////////////////////////////////////////////////////////////////////////

            if ((areaStates[1] & armedMask) == 0) {
                if ((areaStates[31] & armedMask) == 0) {
                    android.widget.ImageView ivbat = new android.widget.ImageView(this);
                    ivbat.setImageResource(R.drawable.bat_green_charging);
                    ivbat.setMinimumWidth(screenWidth / 10);
                    ivbat.setOnClickListener(statusIconClickListener);

                    // The tag carries the description text for this icon.
                    ivbat.setTag (getResources().getString(R.string.AcOkBatOk));
                    layoutCenter.addView(ivbat);
                }
                else {
                    android.widget.ImageView ivbat = new android.widget.ImageView(this);
                    ivbat.setImageResource(R.drawable.bat_red_charging);
                    ivbat.setMinimumWidth(screenWidth / 10);
                    ivbat.setOnClickListener(statusIconClickListener);

                    ivbat.setTag(getResources().getString(R.string.AcOkBatLow));
                    layoutCenter.addView(ivbat);
                }
            }
            else {
                if ((areaStates[31] & armedMask) == 0) {
                    android.widget.ImageView ivbat = new android.widget.ImageView(this);
                    ivbat.setImageResource(R.drawable.bat_green);
                    ivbat.setMinimumWidth(screenWidth / 10);
                    ivbat.setOnClickListener(statusIconClickListener);

                    ivbat.setTag(getResources().getString(R.string.AcOffBatOk));
                    layoutCenter.addView(ivbat);
                }
                else {
                    android.widget.ImageView ivbat = new android.widget.ImageView(this);
                    ivbat.setImageResource(R.drawable.bat_red);
                    ivbat.setMinimumWidth(screenWidth / 10);
                    ivbat.setOnClickListener(statusIconClickListener);

                    ivbat.setTag (getResources().getString(R.string.AcOffBatLow));
                    layoutCenter.addView(ivbat);
                }
            }

            // The icons below are added only when some area in armedMask has the bit. The order
            // they are added in is their order on screen, left to right.
            if ((areaStates[15] & armedMask) > 0) {
                android.widget.ImageView ivpa = new android.widget.ImageView(this);
                ivpa.setImageResource(R.drawable.pa_red2);
                ivpa.setMinimumWidth(screenWidth / 10);
                ivpa.setOnClickListener(statusIconClickListener);

                ivpa.setTag(getResources().getString(R.string.PaActive));
                layoutCenter.addView(ivpa);
            }

            if (((areaStates[8] | areaStates[10]) & armedMask) > 0) {
                android.widget.ImageView ivbell = new android.widget.ImageView(this);
                ivbell.setImageResource(R.drawable.bell_red);
                ivbell.setMinimumWidth(screenWidth / 10);
                ivbell.setOnClickListener(statusIconClickListener);

                ivbell.setTag(getResources().getString(R.string.AlarmActive));
                layoutCenter.addView(ivbell);
            }

            if ((areaStates[21] & armedMask) > 0) {
                android.widget.ImageView ivfault = new android.widget.ImageView(this);
                ivfault.setImageResource(R.drawable.fault_yellow);
                ivfault.setMinimumWidth(screenWidth / 10);
                ivfault.setOnClickListener(statusIconClickListener);

                ivfault.setTag(getResources().getString(R.string.SystemFault));
                layoutCenter.addView(ivfault);
            }

            if ((areaStates[48] & armedMask) > 0) {
                android.widget.ImageView iveng = new android.widget.ImageView(this);
                iveng.setImageResource(R.drawable.engineer);
                iveng.setMinimumWidth(screenWidth / 10);
                iveng.setOnClickListener(statusIconClickListener);

                iveng.setTag(getResources().getString(R.string.callEng));
                layoutCenter.addView(iveng);
            }

            rowHeader.addView(layoutCenter);
            table.addView(rowHeader);

            table.addView(createRow(5));

            // appOptions bit 0x10 clear lists every shown area in rows. Set, it shows one area at
            // a time with left and right arrows.
            if ((appOptions & 0x10) == 0) {

                ////////////////////////////////////////////////////////////////////////////////////
                //
                // Buttons
                //
                ////////////////////////////////////////////////////////////////////////////////////

                android.widget.TableRow rowButtons = new android.widget.TableRow(this);
                rowButtons.setBackgroundColor(Color.TRANSPARENT);
                rowButtons.setPadding(0, 0, 0, 20);
                rowButtons.setGravity(Gravity.CENTER_HORIZONTAL);

                rowButtons.addView(buildStatusHeader());
                table.addView(rowButtons);

                ////////////////////////////////////////////////////////////////////////////////////
                //
                // Action buttons
                //
                ////////////////////////////////////////////////////////////////////////////////////

                rowButtons = new android.widget.TableRow(this);
                android.widget.LinearLayout layoutButtons = new android.widget.LinearLayout(this);
                layoutButtons.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                layoutButtons.setGravity(Gravity.CENTER);
                layoutButtons.setMinimumWidth(screenWidth);

                int flag = 0;

                if ((areaStates[40] & armedMask) > 0) flag |= 0x10; // exit
                if ((areaStates[5] & armedMask) > 0) flag |= 0x10; // disarm

                // The arm options are offered only while at least one area in armedMask has
                // neither bit 5 nor bit 40 set.
                if (((areaStates[5] | areaStates[40]) & armedMask) != armedMask) flag |= armOption | 0x08; // arm options
                // This is a plain assignment, not an OR. When any shown area has one of these
                // bits, the exit, disarm and arm bits gathered above are dropped and only the 0x40
                // button is drawn.
                if (((areaStates[8] | areaStates[9] | areaStates[10] | areaStates[48]) & armedMask) > 0) flag = 0x40; // if reset/ack enabled

                // Splits the full width evenly between the buttons. Example: 1080 px and three
                // bits set gives 360 px each. The count check keeps the division from running with
                // zero buttons.
                int numbuttons = countSetBits(flag);
                if (numbuttons > 0) {
                    w = screenWidth / numbuttons;

                    addControlButtons (layoutButtons, 0, flag | 0x8000 | 0x4000, w);

                    rowButtons.setPadding(0, 0, 0, 20);
                    rowButtons.addView(layoutButtons);
                    table.addView(rowButtons);
                }

                table.addView(createRow(5));

                android.widget.TableRow rowAreas = new android.widget.TableRow(this);
                rowAreas.setPadding(0, 20, 0, 0);
                android.widget.TextView labelArea = new android.widget.TextView(this);
                labelArea.setText(getResources().getString(R.string.area) + ":");
                labelArea.setTextSize(20);
                labelArea.setGravity(Gravity.LEFT);
                labelArea.setPadding(20, 0, 0, 0);
                rowAreas.addView(labelArea);
                table.addView(rowAreas);

                for (i = 0; i < areaCount; i++) {
                    // An area is listed only if its bit is set in both armedMask and areaMask.
                    if (((armedMask & areaMask) & (1 << i)) != 0) {
                        android.widget.TableRow rowArea = new android.widget.TableRow (this);
                        rowArea.setPadding (0, 10, 0, 10);

                        // Stripes follow count, the number of areas listed so far, not the area
                        // index, so colours still alternate when areas are skipped. The name,
                        // status and progress rows of one area share a colour.
                        if (count % 2 != 0)
                            rowArea.setBackgroundColor (ContextCompat.getColor(this, R.color.colorOriBack1));
                        else
                            rowArea.setBackgroundColor (ContextCompat.getColor(this, R.color.colorOriBack2));

                        String areaName = "";
                        if (areaNames != null) areaName = areaNames[i];

                        android.widget.TextView labelHeader = new android.widget.TextView(this);
                        labelHeader.setGravity(Gravity.LEFT);
                        labelHeader.setBackgroundColor(Color.TRANSPARENT);
                        // Change text for area number if not set i.e. blank
                        if ("".equals(areaName)) {
                            areaName = getResources().getString(R.string.area) + " " + (i + 1);
                        }

                        // Area label
                        android.widget.TextView label = new android.widget.TextView(this);
                        label.setText(areaName);
                        label.setWidth(screenWidth);
                        label.setGravity(Gravity.CENTER);
                        label.setTextSize(20);
                        label.setTypeface(Typeface.DEFAULT_BOLD);
                        label.setBackgroundColor(Color.TRANSPARENT);

                        rowArea.addView(label);
                        table.addView(rowArea);

                        android.widget.LinearLayout layoutLeft = new android.widget.LinearLayout(this);
                        layoutLeft.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                        layoutLeft.setGravity(Gravity.CENTER_VERTICAL);
                        layoutLeft.setPadding(30, 0, 0, 0);

                        android.widget.LinearLayout layoutTA = new android.widget.LinearLayout(this);
                        layoutTA.setOrientation(android.widget.LinearLayout.VERTICAL);
                        layoutTA.setGravity(Gravity.CENTER_VERTICAL);
                        layoutTA.setMinimumWidth((int) (screenWidth * 0.3));
                        layoutTA.setPadding(30, 0, 0, 0);

                        android.widget.ImageView imageAreas = new android.widget.ImageView(this);

                        android.widget.TableRow rowStatus = new android.widget.TableRow(this);

                        rowStatus.setPadding(0, 10, 0, 10);

                        if (count % 2 != 0)
                            rowStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack1));
                        else
                            rowStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack2));
                        int resourceId;
                        String zoneText = "", statusText1 = "", statusText2;
                        // If bit i of areaStates[5] is clear, the area is shown as disarmed. The
                        // extra line is then picked by priority: bit 48, then 10, then 20 (with
                        // 40, 19 and 21 below it), then the active zone count. Otherwise a clear
                        // bit 6 means fully armed, and a set bit 6 means part armed.
                        if ((areaStates[5] & (1 << i)) == 0) {
                            statusText2 = getResources().getString(R.string.disarmed);
                            if ((areaStates[48] & (1 << i)) > 0) {
                                statusText1 = getResources().getString(R.string.callEngineer);
                                labelHeader.setTextColor(ContextCompat.getColor(this, R.color.colorOriPartarmed));
                            } else if ((areaStates[10] & (1 << i)) > 0) {
                                statusText1 = getResources().getString(R.string.alarmed);
                                labelHeader.setTextColor(ContextCompat.getColor(this, R.color.colorOriArmed));
                            } else if ((areaStates[20] & (1 << i)) != 0) {
                                if ((areaStates[40] & (1 << i)) > 0) {
                                    statusText1 = getResources().getString(R.string.inExitMode);
                                }
                                else if ((areaStates[19] & (1 << i)) > 0) {
                                    statusText1 = getResources().getString(R.string.tamperFault);
                                }
                                else if ((areaStates[21] & (1 << i)) > 0) {
                                    statusText1 = getResources().getString(R.string.faultPresent);
                                }
                                else
                                    statusText1 = getResources().getString(R.string.readyToArm);
                            } else if (activeZoneCounts[i] > 0) {
                                // With exactly one active zone temp stays 0, so the first entry is
                                // always shown. partIndexes must hold at least one entry whenever
                                // activeZoneCounts[i] is above 0, or get(0) throws.
                                int temp = 0;

                                if (activeZoneCounts[i] > 1) {
                                    statusText1 = String.format("%d " + getResources().getString(R.string.zonesActive), activeZoneCounts[i]);
                                    // show the next active zone after the one shown last time
                                    int j = 0;
                                    // Picks the first entry in partIndexes greater than the zone
                                    // shown last time for this area and wraps to entry 0 when none
                                    // is greater. This makes each redraw show the next active
                                    // zone. Example: partIndexes [3, 7, 12] and last shown 7 gives
                                    // 12; the next redraw finds nothing above 12 and shows 3.
                                    while ((j < partIndexes.size() && partIndexes.get(j) <= lastShownZones[i])) {
                                        j++;
                                    }
                                    if (j >= partIndexes.size())
                                        j = 0;
                                    temp = j;
                                }

                                zoneText = String.format(getResources().getString(R.string.zone) + " %d " + getResources().getString(R.string.active), partIndexes.get(temp));

                                // Stores the zone just shown so the next redraw advances past it.
                                // This value is also read below to look up the zone's name.
                                lastShownZones[i] = partIndexes.get(temp);
                            } else {
                                statusText1 = getResources().getString(R.string.zonesActive);
                            }
                            resourceId = R.drawable.area_unset_30;
                        } else if ((areaStates[6] & (1 << i)) == 0) { // fully armed
                            statusText2 = getResources().getString(R.string.fullyArmed);
                            resourceId = R.drawable.area_armed_30;
                        } else { // partarmed
                            // An empty button label falls back to areaLabel, the part number and
                            // the armed text. Bit 63 is checked last, so it wins over 62 when both
                            // are set.
                            statusText2 = (buttonLabels[0].length() == 0 ? areaLabel + " 1 " + getResources().getString(R.string.armed) : buttonLabels[0]);
                            resourceId = R.drawable.area_part1_30;
                            if ((areaStates[62] & (1 << i)) > 0) {
                                resourceId = R.drawable.area_part2_30;
                                statusText2 = (buttonLabels[1].length() == 0 ? areaLabel + " 2 " + getResources().getString(R.string.armed) : buttonLabels[1]);
                            }
                            if ((areaStates[63] & (1 << i)) > 0) {
                                resourceId = R.drawable.area_part3_30;
                                statusText2 = (buttonLabels[2].length() == 0 ? areaLabel + " 3 " + getResources().getString(R.string.armed) : buttonLabels[2]);
                            }
                        }

                        imageAreas.setPadding(0, 0, 0, 0);
                        imageAreas.setImageResource(resourceId);
                        layoutLeft.addView(imageAreas);

                        android.widget.TextView label1 = new android.widget.TextView(this);
                        label1.setText(statusText2);
                        label1.setGravity(Gravity.LEFT);
                        label1.setBackgroundColor(Color.TRANSPARENT);

                        layoutTA.addView(label1);

                        if ((statusText1 != "")) {
                            labelHeader.setText(statusText1);
                            layoutTA.addView(labelHeader);
                        }

                        if (zoneText.length() > 0) {
                            android.widget.TextView label2 = new android.widget.TextView(this);
                            label2.setText(zoneText);
                            label2.setGravity(Gravity.LEFT);
                            label2.setTextColor(themeColor);
                            layoutTA.addView(label2);
                            // Zone description, if one is known
                            if (zoneNames.get(lastShownZones[i] - 1).length() > 0) {
                                android.widget.TextView textZone = new android.widget.TextView(this);
                                textZone.setText(zoneNames.get(lastShownZones[i] - 1));
                                textZone.setGravity(Gravity.LEFT);
                                textZone.setTextColor(themeColor);
                                layoutTA.addView(textZone);
                            }
                        }

                        layoutLeft.addView(layoutTA);
                        addZoneRow(layoutLeft, i, 0x8000, screenWidth / 2);
                        rowStatus.addView(layoutLeft);

                        table.addView(rowStatus);

                        android.widget.TableRow progressRow = new android.widget.TableRow(this);
                        progressRow.setPadding(0, 10, 0, 10);
                        if (count % 2 != 0)
                            progressRow.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack1));
                        else
                            progressRow.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOriBack2));

                        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                        pb.setPadding(10, 0, 10, 0);
                        pb.setMax(maxProgress);

                        // Without areaProgress the bar stays at 0 out of maxProgress.
                        if (areaProgress != null) {
                            pb.setProgress(areaProgress[i]);
                        }
                        pb.getProgressDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                        progressRow.addView(pb);
                        table.addView(progressRow);
                        count++;
                    }
                }
            }
            else {
                // Moves currentArea at most areaCount + 1 times. It steps once when forward is
                // set, then keeps stepping past any area missing from either mask, so it stops on
                // the next area that can be shown. If no area can be shown, it gives up after a
                // full circle. forward is cleared after the first pass, so one request moves one
                // visible area. backward is not cleared here and sets the direction.
                for (i = 0; i < areaCount + 1; i++) {
                    if (forward || ((areaMask & armedMask) & (1 << currentArea)) <= 0) {
                        if (backward == false) {
                            if (++currentArea >= areaCount) currentArea = 0;
                        }
                        else {
                            if (currentArea == 0) currentArea = areaCount - 1;
                            else currentArea--;
                        }
                    }
                    forward = false;
                }

                // previous shown area, counted from 1 (0 = none)
                int lastArea = currentArea;
                // Walks down from currentArea to the nearest lower area that is set in both
                // areaMask and armedMask, and leaves its index plus one in lastArea, so 0 means
                // none. Example: currentArea 3, area 2 hidden, area 1 shown: the checks hit 2 and
                // then 1, and lastArea ends as 2. There is no wrap-around, so area 0 never has a
                // left neighbour.
                for (i = 0; i < areaCount + 1 && lastArea != 0; i++) if (((areaMask & armedMask) & (1 << --lastArea)) > 0) {
                    lastArea++;
                    break;
                }

                // nextArea is a plain index, not index plus one like lastArea. It steps up to the
                // next area set in both masks and becomes 0 once it reaches areaCount, so 0 means
                // none. Example: areaCount 4, currentArea 1, only area 3 shown besides it:
                // nextArea ends as 3. Area 0 can never be offered as the next area.
                int nextArea = currentArea;
                for (i = 0; i < areaCount + 1; i++) {
                    if (nextArea == areaCount) {
                        nextArea = 0;
                        break;
                    }
                    if (((areaMask & armedMask) & (1 << ++nextArea)) > 0) break;
                }

                // Nothing is drawn under the header when the current area is missing from
                // armedMask.
                if ((armedMask & (1 << currentArea)) > 0) {
                    String areaName = "";
                    if (areaNames != null) areaName = areaNames[currentArea];

                    if ("".equals(areaName)) {
                        areaName = getResources().getString(R.string.area) + " " + (currentArea + 1);
                    }

                    int color = getResources().getColor(R.color.colorOriDisarmed);
                    int ringColor = 0;
                    String status;
                    // Reset-required outranks the disarmed text. The ready and zones-active detail
                    // applies only to a disarmed area without those bits.
                    if (((areaStates[5] | areaStates[40]) & (1 << currentArea)) == 0) {
                        if (((areaStates[8] | areaStates[9] | areaStates[10] | areaStates[48]) & (1 << currentArea)) > 0)
                            status = getResources().getString(R.string.resetRequired);
                        else {
                            status = getResources().getString(R.string.disarmed);

                            if ((areaStates[20] & (1 << currentArea)) != 0) {
                                detailText = getResources().getString(R.string.readyToArm);
                            }

                            else {
                                detailText = getResources().getString(R.string.zonesActive);
                                ringColor = getResources().getColor(R.color.colorOriPartarmed);
                            }
                        }
                    } else if ((areaStates[40] & (1 << currentArea)) <= 0) { // armed
                        if (((1 << currentArea) & (areaStates[6])) == 0) {
                            color = getResources().getColor(R.color.colorOriArmed);
                            status = "" + getResources().getString(R.string.fullyArmed);
                        } else {
                            color = getResources().getColor(R.color.colorOriPartarmed);
                            status = "" + getResources().getString(R.string.partArmed);
                        }
                        if ((areaStates[41] & (1 << currentArea)) > 0) {
                            detailText = getResources().getString(R.string.inEntry);
                        }
                    } else {
                        status = getResources().getString(R.string.inExitMode);
                    }

                    // The ring keeps the fill colour unless the zones-active case above picked its
                    // own.
                    if (ringColor == 0) ringColor = color;

                    int size = screenWidth / 3;

                    imageLabel = new android.widget.ImageView(this);

                    Bitmap buttonBitmap0 = createFilledArc(size, 0, 360, color);

                    String readyText = getResources().getString(R.string.readyToArm);
                    // The font is sized for the longer of the area name and the ready text, so all
                    // lines in the circle share one size.
                    int fontSize = fitTextSize(buttonBitmap0, areaName.length() > readyText.length() ? areaName : readyText);

                    int centre = size / 2;

                    // Lines sit at centre - fontSize, centre and centre + fontSize. Example: a
                    // 1080 px screen gives size 360 and centre 180.
                    buttonBitmap0 = drawLabelOnBitmap(buttonBitmap0, "" + areaName, fontSize, -1, centre - fontSize, Color.WHITE);
                    buttonBitmap0 = drawLabelOnBitmap(buttonBitmap0, "" + status, fontSize, -1, centre, Color.WHITE);
                    buttonBitmap0 = drawLabelOnBitmap(buttonBitmap0, "" + detailText, fontSize, -1, centre + fontSize, Color.WHITE);

                    // The bypass line appears only when the selected site has flag 0x08 set and
                    // bypassZones is not null.
                    if ((siteFlags.get(selectedIndex) & 0x08) > 0) {
                        if (bypassZones != null) {
                            buttonBitmap0 = drawLabelOnBitmap(buttonBitmap0, getResources().getString(R.string.bypass), fontSize, -1, centre + fontSize * 2, Color.WHITE);
                        }
                    }

                    // The ring is 60 px wider than the filled circle and drawn 20 px thick, so it
                    // frames the circle.
                    imageLabel.setImageBitmap(overlayBitmap(createStrokedArc(size + 60, 20, 0, 360, ringColor), buttonBitmap0, -1, -1));

                    android.widget.TableRow rowGraphics = new android.widget.TableRow(this);

                    // appOptions bit 8 places the PA button beside the circle, and the circle is
                    // padded a third of the width to the right.
                    if ((appOptions & 8) > 0) {
                        android.widget.LinearLayout l = new android.widget.LinearLayout(this);
                        l.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                        l.setGravity(Gravity.CENTER);
                        l.setMinimumWidth(screenWidth);

                        imageLabel.setPadding (screenWidth / 3, 15, 0, 0);
                        l.addView(imageLabel);

                        l.addView(buildPaButton());
                        rowGraphics.addView(l);
                        table.addView(rowGraphics);
                    }
                    else {
                        rowGraphics.setGravity(Gravity.CENTER);
                        rowGraphics.addView(imageLabel);
                        table.addView(rowGraphics);
                    }

                    ////////////////////////////////////////////////////////////////////////////////
                    //
                    // Show zones in alarm
                    //
                    ////////////////////////////////////////////////////////////////////////////////

                    android.widget.LinearLayout layoutZone = new android.widget.LinearLayout(this);
                    layoutZone.setOrientation (android.widget.LinearLayout.HORIZONTAL);
                    layoutZone.setGravity(Gravity.CENTER_VERTICAL);
                    layoutZone.setPadding(30, 0, 0, 0);

                    addZoneRow (layoutZone, currentArea, 0x8000 | 0x4000, screenWidth);

                    android.widget.TableRow rowAlarms = new android.widget.TableRow(this);
                    rowAlarms.setPadding(0, 20, 0, 20);
                    rowAlarms.setGravity(Gravity.CENTER);
                    rowAlarms.addView(layoutZone);
                    table.addView(rowAlarms);

                    table.addView(createRow(5));

                    int arrowoffx = 10;

                    layoutAC = new android.widget.LinearLayout (this);
                    layoutAC.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                    layoutAC.setPadding(0, 0, 0, 0);
                    layoutAC.setGravity(Gravity.CENTER);

                    // Example: a 1080 px screen gives w = 196 and h = 392. The larger value is
                    // passed first to createRoundedBitmap.
                    w = (int) (((screenWidth - 100) * 0.2));
                    int h = (int) (((screenWidth - 100) * 0.4));

                    int colour = 0;
                    // Colour 0 marks "no previous area" and hides the button further down.
                    // lastArea counts from 1, so the bit tested is lastArea - 1.
                    if (lastArea != 0)
                        colour = ((areaStates[5] & (1 << (lastArea - 1))) > 0) ? (areaStates[6] & (1 << (lastArea - 1))) == 0 ? getResources().getColor(R.color.colorOriArmed) : getResources().getColor(R.color.colorOriPartarmed) : getResources().getColor(R.color.colorOriDisarmed);

                    Bitmap buttonBitmap = createRoundedBitmap(h, w, 30, colour);

                    buttonBitmap = overlayBitmap(buttonBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left_48), -1, arrowoffx);

                    if (lastArea > 0) {
                        String arrowName = getResources().getString(R.string.area) + " " + (lastArea);
                        if (areaNames != null) arrowName = areaNames[lastArea - 1];
                        buttonBitmap = drawLabelOnBitmap(buttonBitmap, arrowName, 50, -1, w - arrowoffx * 1, Color.WHITE);
                    }

                    ImageButton imageButtonArrow = new ImageButton(this);
                    imageButtonArrow.setImageBitmap(buttonBitmap);
                    imageButtonArrow.setBackgroundColor(Color.TRANSPARENT);
                    // Both arrows share arrowClickListener; id 2 marks the left arrow and id 1 the
                    // right.
                    imageButtonArrow.setId(2);

                    imageButtonArrow.setOnClickListener(arrowClickListener);
                    // INVISIBLE rather than GONE keeps the button's space, so the row stays
                    // centred when one side has no neighbour.
                    if (colour == 0) imageButtonArrow.setVisibility(View.INVISIBLE);

                    layoutAC.addView(imageButtonArrow);
                    // Invisible spacer between the two arrows. It only holds them apart.
                    imageButtonArrow = new ImageButton(this);
                    imageButtonArrow.setMinimumWidth((int) (((screenWidth - 50) * 0.2)));
                    imageButtonArrow.setVisibility(View.INVISIBLE);
                    layoutAC.addView(imageButtonArrow);

                    colour = 0;
                    // nextArea is already a plain index, so no minus one here, unlike the left
                    // arrow.
                    if (nextArea != 0)
                        colour = ((areaStates[5] & (1 << nextArea)) > 0) ? (areaStates[6] & (1 << nextArea)) != 0 ? getResources().getColor(R.color.colorOriPartarmed) : getResources().getColor(R.color.colorOriArmed) : getResources().getColor(R.color.colorOriDisarmed);

                    buttonBitmap = createRoundedBitmap(h, w, 30, colour);
                    buttonBitmap = overlayBitmap(buttonBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right_48), -1, arrowoffx);

                    if (nextArea > 0) {
                        // Adds one because nextArea is a plain index and the label counts areas
                        // from 1.
                        String arrowName = getResources().getString(R.string.area) + " " + (nextArea + 1);
                        if (areaNames != null) arrowName = areaNames[nextArea];

                        buttonBitmap = drawLabelOnBitmap(buttonBitmap, arrowName, 50, -1, w - arrowoffx * 1, Color.WHITE);
                    }

                    imageButtonArrow = new ImageButton(this);
                    imageButtonArrow.setImageBitmap(buttonBitmap);
                    imageButtonArrow.setBackgroundColor(Color.TRANSPARENT);
                    imageButtonArrow.setId(1);

                    imageButtonArrow.setOnClickListener(arrowClickListener);
                    if (colour == 0) imageButtonArrow.setVisibility(View.INVISIBLE);
                    layoutAC.addView(imageButtonArrow);

                    android.widget.TableRow rowAC = new android.widget.TableRow(this);
                    rowAC.setGravity(Gravity.CENTER);
                    rowAC.addView(layoutAC);

                    table.addView(rowAC);
                }
            }
        }
        else { // not connected
            ((ImageButton) findViewById(R.id.fbtn0)).setImageResource(R.drawable.settings_w_25);
            android.widget.TableRow rowHeader = new android.widget.TableRow(this);
            rowHeader.setGravity(Gravity.CENTER);
            android.widget.TextView tv = new android.widget.TextView(this);
            tv.setText(connectionState == 0 ? getResources().getString(R.string.currentlyOffline) : getResources().getString(R.string.connecting) + " ...");
            tv.setTextSize(18);
            tv.setGravity(Gravity.CENTER);
            tv.setWidth(screenWidth);

            rowHeader.addView(tv);
            table.addView(rowHeader);

            // One large button is shown while connecting or when only one site exists. Otherwise a
            // grid of all sites is shown.
            if ((connectionState > 0) || (siteNames.size() == 1)) {
                ImageButton imageLabel;
                android.widget.TableRow rowLabel;

                ////////////////////////////////////////////////////////////////////////////////////
                //
                // if connecting or only one site block. Display largest site icon
                //
                ////////////////////////////////////////////////////////////////////////////////////

                rowLabel = new android.widget.TableRow(this);
                rowLabel.setGravity(Gravity.CENTER);
                rowLabel.setPadding(0, 150, 0, 0);
                w = screenWidth / 4;

                int cornerPadding = 30;
                int imagePadding = w / 10;

                Bitmap bitmap = createRoundedBitmap(screenWidth / 4 * 3, w, cornerPadding, rgbColours.get(selectedIndex));

                Bitmap buttonBitmap;

                int pos = w;

                if (connectionState == 0) {
                    // siteIconIndexes.get(selectedIndex) chooses the entry in siteIcons.
                    buttonBitmap = overlayBitmap(bitmap, BitmapFactory.decodeResource(getResources(), siteIcons[siteIconIndexes.get(selectedIndex)]), -1, imagePadding);
                    // Labels use half the fitted size.
                    buttonBitmap = drawLabelOnBitmap(buttonBitmap, getResources().getString(R.string.connect), fitTextSize(buttonBitmap, getResources().getString(R.string.connect)) / 2, -1, pos - imagePadding, Color.WHITE);
                }
                else {
                    buttonBitmap = overlayBitmap(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.connected_w_64), -1, imagePadding);
                    buttonBitmap = drawLabelOnBitmap(buttonBitmap, getResources().getString(R.string.disconnect), fitTextSize(buttonBitmap, getResources().getString(R.string.disconnect)) / 2, -1, pos - imagePadding, Color.WHITE);
                }

                imageLabel = new ImageButton(this);
                imageLabel.setImageBitmap(buttonBitmap);
                imageLabel.setPadding(0, 0, 0, 0);
                imageLabel.setBackgroundColor(Color.TRANSPARENT);
                // The id is 100 plus the site index; the grid buttons use the same scheme with the
                // shared siteButtonListener.
                imageLabel.setId(100 + selectedIndex);

                imageLabel.setOnClickListener(siteButtonListener);

                rowLabel.addView(imageLabel);
                table.addView(rowLabel);
            } else
            ////////////////////////////////////////////////////////////////////////////////////////////////
            //
            // more than one site block. Display smaller site icons in grid
            //
            ////////////////////////////////////////////////////////////////////////////////////////////////
            {
                // -1 means not yet measured. The smallest fitting size over all site names is
                // measured once, on the first bitmap, and used for every button. All buttons share
                // one size, so a single measurement applies to all of them.
                int minFont = -1;
                // si advances inside the inner loop. The break ends a row early, so an odd number
                // of sites leaves one button on the last row.
                for (int si = 0; si < siteNames.size(); ) {
                    android.widget.TableRow rowLabel = new android.widget.TableRow(this);
                    rowLabel.setGravity(Gravity.CENTER_VERTICAL);
                    rowLabel.setPadding(0, (int) (screenHeight * 0.02), 0, 0);

                    android.widget.LinearLayout layoutButtons = new android.widget.LinearLayout(this);
                    layoutButtons.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                    layoutButtons.setGravity (Gravity.CENTER_HORIZONTAL);

                    // add two buttons to a row
                    for (int j = 0; j < 2; j++) {
                        // Two columns: a 1080 px screen gives 490 px per button after 100 px of
                        // margin.
                        w = (screenWidth - 100) / 2;

                        int cornerPadding = 30;
                        int h = screenWidth / 4;
                        int imagePadding = h / 10;

                        Bitmap buttonBitmap = createRoundedBitmap(w, h, cornerPadding, rgbColours.get(si));
                        buttonBitmap = overlayBitmap(buttonBitmap, BitmapFactory.decodeResource(getResources(), siteIcons[siteIconIndexes.get(si)]), -1, imagePadding);

                        String siteName = siteNames.get(si);
                        if (minFont == -1) {
                            for (i = 0; i < siteNames.size(); i++) {
                                int temp = fitTextSize(buttonBitmap, siteNames.get(i));
                                if ((temp < minFont) || (minFont == -1))
                                    minFont = temp;
                            }
                        }
                        buttonBitmap = drawLabelOnBitmap(buttonBitmap, siteName, minFont / 2, -1, h - imagePadding, Color.WHITE);

                        ImageButton imageLabel = new ImageButton(this);
                        imageLabel.setImageBitmap(buttonBitmap);
                        imageLabel.setPadding(0, 0, 0, 0);
                        imageLabel.setBackgroundColor(Color.TRANSPARENT);
                        imageLabel.setId(100 + si);
                        imageLabel.setOnClickListener(siteButtonListener);

                        // 20 px on each inner side leaves a 40 px gap between the two buttons.
                        if (j == 0) {
                            imageLabel.setPadding(0, 0, 20, 0);
                        }
                        else imageLabel.setPadding(20, 0, 0, 0);
                        layoutButtons.addView(imageLabel);
                        si++;

                        if (si >= siteNames.size()) break;
                    }
                    rowLabel.addView(layoutButtons);
                    table.addView(rowLabel);
                }
                android.widget.TableRow rowAdd = new android.widget.TableRow(this);
                rowAdd.setGravity(Gravity.CENTER);

                // "select a site" or "add new site"
                android.widget.TextView tvl = new android.widget.TextView(this);
                // With no sites the prompt offers to add one instead of selecting one.
                if (siteNames.size() > 1) {
                    tvl.setTextColor(Color.GRAY);
                    tvl.setTextSize(16);
                    tvl.setPadding(0, 50, 0, 0);
                    tvl.setText(getResources().getString(R.string.selectSite));
                }
                else {
                    tvl.setTextColor(themeColor);
                    tvl.setTextSize(20);
                    tvl.setPadding(0, 150, 0, 0);
                    tvl.setText (getResources().getString(R.string.addNewSite));
                }
                tvl.setGravity(Gravity.CENTER);

                rowAdd.addView(tvl);
                if (siteNames.size() == 1) return; // don't add a parent
                table.addView(rowAdd);
            }
        }
    }

    int[] arrayH;

    // Buttons of addControlButtons: the id says the action (base + 1000 unset, + 2000 full set,
    // + 3000 / 4000 / 5000 part set 1 / 2 / 3, + 8000 end the exit time, + 9000 reset) and,
    // through resolveMask, the areas (a reset: all the user's areas).
    private View.OnClickListener areaListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            int mask = resolveMask(id);
            byte[] areas = {(byte) mask, (byte) (mask >> 8), (byte) (mask >> 16), (byte) (mask >> 24)};
            switch (id / 1000) {
                case 1:
                    queueCommand(0x21, areas);                                // DISARM
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    queueCommand(0x20, new byte[]{areas[0], areas[1], areas[2], areas[3],
                            (byte) (id / 1000 - 2)});                         // ARM, 0 full or part set 1 to 3
                    break;
                case 8:
                    queueCommand(0x23, areas);                                // TERMINATE
                    break;
                case 9:
                    queueCommand(0x22, areas);                                // RESET
                    break;
            }
        }
    };

    /**
     * Adds the terminate, reset, call, disarm and arm buttons selected by the bits of
     * enabledToWorkOn; bit 0x8000 puts a label under each button.
     */
    private void addControlButtons(LinearLayout relativeLayout, int baseId, int enabledToWorkOn, int minBtnWidth) {
        LinearLayout linearLayout = null;
        // Bit 0x8000 switches every button to a column with its label underneath, using the larger
        // icon drawables scaled by 1.3. Without it, each icon goes straight into the row at 1.2
        // scale.
        boolean vertWidgets = (enabledToWorkOn & 0x8000) > 0;
        // Buttons are appended in the order of these blocks, so this order is their on-screen
        // order, not the order of the bit values.
        if ((enabledToWorkOn & 0x20) > 0) {
            ImageButton reset = new ImageButton(this);
            reset.setBackgroundColor(Color.TRANSPARENT);
            // Each id is baseId plus a fixed offset per action. With baseId 3, terminate is 8003,
            // disarm 1003, full arm 2003, and the part arms 3003, 4003 and 5003. Ids from
            // different areas stay apart only while baseId is below 1000: baseId 1000 would give a
            // disarm id of 2000, the full-arm id for baseId 0.
            reset.setId(baseId + 8000);
            reset.setOnClickListener(areaListener);
            reset.setMinimumWidth(minBtnWidth);
            reset.setPadding(0, 20, 0, 0);
            if (vertWidgets) {
                // Each button gets a fresh column; the shared variable only holds the latest one.
                linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // The terminate button uses walking_40 in both modes; only the scale differs.
                reset.setImageBitmap(makeIcon(R.drawable.walking_40, 1.3));
                TextView textView = new TextView(this);
                textView.setText(getResources().getString(R.string.terminate));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setPadding(0, 0, 0, 0);
                linearLayout.addView(reset);
                linearLayout.addView(textView);
                relativeLayout.addView(linearLayout);
            }
            else {
                reset.setImageBitmap(makeIcon(R.drawable.walking_40, 1.2));
                relativeLayout.addView(reset);
            }
        }
        if ((enabledToWorkOn & 0x40) > 0) {
            ImageButton reset = new ImageButton(this);
            reset.setBackgroundColor(Color.TRANSPARENT);
            reset.setId(baseId + 9000);
            reset.setOnClickListener(areaListener);
            reset.setMinimumWidth(minBtnWidth);
            reset.setPadding(0, 20, 0, 0);
            if (vertWidgets) {
                linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                reset.setImageBitmap(makeIcon(R.drawable.reset_green_40, 1.3));
                TextView textView = new TextView(this);
                textView.setText(getResources().getString(R.string.reset));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setPadding(0, 0, 0, 0);
                linearLayout.addView(reset);
                linearLayout.addView(textView);
                relativeLayout.addView(linearLayout);
            }
            else {
                reset.setImageBitmap(makeIcon(R.drawable.reset_green_30, 1.2));
                relativeLayout.addView(reset);
            }
        }
        if ((enabledToWorkOn & 0x80) > 0) {
            ImageButton call = new ImageButton(this);
            call.setBackgroundColor(Color.TRANSPARENT);
            call.setMinimumWidth(minBtnWidth);
            call.setPadding(0, 20, 0, 0);
            if (vertWidgets) {
                linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                call.setImageBitmap(makeIcon(R.drawable.spanner_orange40, 1.3));
                TextView textView = new TextView(this);
                textView.setText(getResources().getString(R.string.callEng));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setPadding(0, 0, 0, 0);
                linearLayout.addView(call);
                linearLayout.addView(textView);
                relativeLayout.addView(linearLayout);
            }
            else {
                call.setImageBitmap(makeIcon(R.drawable.spanner_orange30, 1.2));
                relativeLayout.addView(call);
            }
        }
        if ((enabledToWorkOn & 0x10) > 0) {
            ImageButton disarm = new ImageButton(this);
            disarm.setBackgroundColor(Color.TRANSPARENT);
            disarm.setId(baseId + 1000);
            disarm.setOnClickListener(areaListener);
            disarm.setMinimumWidth(minBtnWidth);
            disarm.setPadding(0, 20, 0, 0);
            if (vertWidgets) {
                linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                disarm.setImageBitmap(makeIcon(R.drawable.disarm_green_40, 1.3));
                TextView textView = new TextView(this);
                textView.setText(getResources().getString(R.string.disarm));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setPadding(0, 0, 0, 0);
                linearLayout.addView(disarm);
                linearLayout.addView(textView);
                relativeLayout.addView(linearLayout);
            }
            else {
                disarm.setImageBitmap(makeIcon(R.drawable.disarm_green_30, 1.2));
                relativeLayout.addView(disarm);
            }
        }
        // Any of the low four bits shows the full-arm button. The part-arm buttons are nested
        // inside this block, so they never appear without it, and bit 8 alone gives full arm with
        // no part arms.
        if ((enabledToWorkOn & 0xf) > 0) {
            ImageButton arm = new ImageButton(this);
            arm.setBackgroundColor(Color.TRANSPARENT);
            arm.setId(baseId + 2000);
            arm.setOnClickListener(areaListener);
            arm.setMinimumWidth(minBtnWidth);
            arm.setPadding(0, 20, 0, 0);
            if (vertWidgets) {
                // The row is set to top gravity only in column mode and only when the full-arm
                // button is shown, so columns then line up at their top edges.
                relativeLayout.setGravity(Gravity.TOP);
                linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                arm.setImageBitmap(makeIcon(R.drawable.fullarm_red_40, 1.3));
                TextView textView = new TextView(this);
                textView.setText(getResources().getString(R.string.full));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setPadding(0, 0, 0, 0);
                linearLayout.addView(arm);
                linearLayout.addView(textView);
                relativeLayout.addView(linearLayout);
            }
            else {
                arm.setImageBitmap(makeIcon(R.drawable.fullarm_red_30, 1.2));
                relativeLayout.addView(arm);
            }
            // Part arms 1 to 3 follow bits 1, 2 and 4, with id offsets 3000, 4000 and 5000.
            if ((enabledToWorkOn & 1) > 0) {
                ImageButton arm1 = new ImageButton(this);
                arm1.setBackgroundColor(Color.TRANSPARENT);
                arm1.setId(baseId + 3000);
                arm1.setOnClickListener(areaListener);
                arm1.setMinimumWidth(minBtnWidth);
                arm1.setPadding(0, 20, 0, 0);
                if (vertWidgets) {
                    linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    arm1.setImageBitmap(makeIcon(R.drawable.partarm1_orange_40, 1.3));
                    linearLayout.addView(arm1);
                    // Custom names are used only when bit 0x4000 is set and partLabels is
                    // non-null. partLabels must then hold an entry for every part shown, which
                    // means at least three when bit 4 is set, or the index throws. Otherwise the
                    // label is areaLabel, a space and the part number, so with areaLabel "Zone"
                    // this reads "Zone 1".
                    if (((enabledToWorkOn & 0x4000) > 0) && (partLabels != null)) {
                        addWrappedText(linearLayout, partLabels[0]);
                    }
                    else {
                        TextView textView = new TextView(this);
                        textView.setText(areaLabel + " 1");
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setPadding(0, 0, 0, 0);
                        linearLayout.addView(textView);
                    }
                    relativeLayout.addView(linearLayout);
                }
                else {
                    arm1.setImageBitmap(makeIcon(R.drawable.partarm1_orange_30, 1.2));
                    relativeLayout.addView(arm1);
                }
            }
            if ((enabledToWorkOn & 2) > 0) {
                ImageButton arm2 = new ImageButton(this);
                arm2.setBackgroundColor(Color.TRANSPARENT);
                arm2.setId(baseId + 4000);
                arm2.setOnClickListener(areaListener);
                arm2.setMinimumWidth(minBtnWidth);
                arm2.setPadding(0, 20, 0, 0);
                if (vertWidgets) {
                    linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    arm2.setImageBitmap(makeIcon(R.drawable.partarm2_orange_40, 1.3));
                    linearLayout.addView(arm2);
                    if (((enabledToWorkOn & 0x4000) > 0) && (partLabels != null)) {
                        addWrappedText(linearLayout, partLabels[1]);
                    }
                    else {
                        TextView textView = new TextView(this);
                        textView.setText(areaLabel + " 2");
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setPadding(0, 0, 0, 0);
                        linearLayout.addView(textView);
                    }
                    relativeLayout.addView(linearLayout);
                }
                else {
                    arm2.setImageBitmap(makeIcon(R.drawable.partarm2_orange_30, 1.2));
                    relativeLayout.addView(arm2);
                }
            }
            if ((enabledToWorkOn & 4) > 0) {
                ImageButton arm3 = new ImageButton(this);
                arm3.setBackgroundColor(Color.TRANSPARENT);
                arm3.setId(baseId + 5000);
                arm3.setOnClickListener(areaListener);
                arm3.setMinimumWidth(minBtnWidth);
                arm3.setPadding(0, 20, 0, 0);
                if (vertWidgets) {
                    linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    arm3.setImageBitmap(makeIcon(R.drawable.partarm3_orange_40, 1.3));
                    linearLayout.addView(arm3);
                    if (((enabledToWorkOn & 0x4000) > 0) && (partLabels != null)) {
                        addWrappedText(linearLayout, partLabels[2]);
                    }
                    else {
                        TextView textView = new TextView(this);
                        textView.setText(areaLabel + " 3");
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setPadding(0, 0, 0, 0);
                        linearLayout.addView(textView);
                    }
                    relativeLayout.addView(linearLayout);
                }
                else {
                    arm3.setImageBitmap(makeIcon(R.drawable.partarm3_orange_30, 1.2));
                    relativeLayout.addView(arm3);
                }
            }
        }
    }

    /**
     * When set, the next populateLog clears and refills the log table, then clears this flag.
     */
    public static boolean logRebuild;
    /**
     * Number of log rows added since the last rebuild.
     */
    private static int shownLogCount;
    public static int logLinesWanted;
    public static boolean isInitialized;
    public static int selectedItem;
    public static int panelState;
    public static int panelMode;
    public static boolean isRunning;
    /**
     * buildKeypadPanel rebuilds the table and keypad only while this is false, and sets it to
     * true.
     */
    boolean keypadBuilt;
    boolean filterEnabled;
    private View.OnClickListener openClickListener;

    /**
     * Builds the keypad display's table rows, four per timer tick: rows 0 and 33 are the margins,
     * rows 1 to 32 the eight pixel rows of each of the four text lines; each row has 128 cells of
     * cellSize pixels. Once all 34 are built, the keypad screen is drawn if it is showing.
     */
    private void buildKeypadRows() {
        if (currentRow == 0) {
            rows = new TableRow[34];
        }
        for (int n = 0; (n < 4) && (currentRow < 34); n++) {
            TableRow tableRow = new TableRow(this);
            for (int x = 0; x < 128; x++) {
                TextView cell = new TextView(this);
                cell.setWidth(cellSize);
                cell.setHeight(cellSize);
                cell.setBackgroundColor(themeColor);
                tableRow.addView(cell);
            }
            rows[currentRow] = tableRow;
            currentRow++;
            if ((currentRow == 34) && (clickCount == 7)) {
                refreshScreen();
            }
        }
    }

    /**
     * Shows the virtual keypad. While keypadBuilt is false, it resets the table to the stored rows
     * and builds the 6 by 4 key grid. Every call repaints either the cells or the four areas.
     * keypadBuilt is set at the end, so later calls skip both rebuilds.
     */
    private void buildKeypadPanel(TableLayout table) {
        ((TextView) findViewById(R.id.infoText))
            .setText(getResources().getString(R.string.kpVirtual));
        int color = highlightColor;
        if (!keypadBuilt) {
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
        if (keypadLines[0][0] == 0 && (companyIds.size() == 0 || companyIds.get(selectedIndex).length() <= 0)) {
            int i = CommandCosts.count();
            for (int j = 0; j < i; j++) {
                // Cells go 128 per column, with both indexes 1-based. For example, j 130 lands in
                // column 2, row 3.
                paintBitCells(table, (j / 128) + 1, (j % 128) + 1, CommandCosts.valueAt(j));
            }
        } else {
            // A nonzero keypadLines[0][0] stops isRunning and renders the areas without writing
            // their strings. Otherwise areas 0 to 3 get an empty string, except area 1, which gets
            // installerKeypadText when it is non-empty.
            if (keypadLines[0][0] != 0) {
                isRunning = false;
            } else {
                for (int i = 0; i < 4; i++) {
                    if (i == 1 && installerKeypadText.length() > 0) {
                        writeDisplayLine(installerKeypadText, i);
                    } else {
                        writeDisplayLine("", i);
                    }
                }
            }
            drawKeyRow(table, 0);
            drawKeyRow(table, 1);
            drawKeyRow(table, 2);
            drawKeyRow(table, 3);
        }
        if (!keypadBuilt) {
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
        keypadBuilt = true;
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
            .setText((logLines.size() < logLinesWanted
                    ? getResources().getString(R.string.logLoading) + logLinesWanted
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
        // appended since. shownLogCount follows the last line shown, and a line shorter than 23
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
                shownLogCount = j + 1;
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

    // Nothing has come from the panel yet for this screen.
    void showNoData(TableLayout table) {
        showLoadingRow(table);
    }
    public static boolean logListReset;
    private static int appMode;
    public static UdpSender udpSender;
    public static int pictureGroup;
    public static int dotIndex;
    public static int settingsEditMode;
    public static int pictureCount;
    static int defaultListCount;
    public static Boolean loginRequired;
    public static Boolean isInitialised;
    public static int imageAttempts;
    public static List<Integer> serialValues;
    public static int[] dotStates = new int[6];
    private static int softKeyPage;
    public static int[][] packetBuffers;
    int cellSize;
    int loadState;
    int frameCountdown;
    int loadingCamera;
    CountDownTimer refreshTimer;
    private View.OnClickListener siteClickListener;
    // Commands wait here for the next tick, which sends them one at a time before any poll:
    // each entry is the request type, then its args.
    private static List<byte[]> pendingCommands = new ArrayList<>();

    private void queueCommand(int type, byte[] args) {
        byte[] command = new byte[args.length + 1];
        command[0] = (byte) type;
        for (int i = 0; i < args.length; i++)
            command[i + 1] = args[i];
        pendingCommands.add(command);
    }

    // log lines the panel has for the asked types; zones whose activity counts are loaded
    public static int logTotal;
    public static int activityZones;

    // One refreshTimer tick: while connected, asks the panel for what the shown screen needs, one
    // exchange at a time (UdpSender drops a send while isExchanging, so none is made while the last
    // one is busy). The screen's regular request (status for most) goes every pollInterval
    // seconds; data still missing is paged in between.
    private void pollPanel() {
        int first;
        if ((connectionState == 0) || isExchanging || udpSender.busy()) return;
        pollCounter++;
        // pollCountdown counts ticks down; a button push sets 1, so its screen is asked at once
        if (pollCountdown > 0) {
            pollCountdown--;
            if (pollCountdown == 0) {
                pollCounter = pollInterval * 1000 / refreshDelay;
                paState = 0;                        // the PA button goes back to idle
            }
        }
        if (connectionState < 100) {
            sendRequest(0x01, new byte[0]);           // STATUS until the panel answers
            return;
        }
        if (pendingCommands.size() > 0) {
            byte[] command = pendingCommands.remove(0);
            byte[] args = new byte[command.length - 1];
            for (first = 0; first < args.length; first++)
                args[first] = command[first + 1];
            sendRequest(command[0] & 0xff, args);
            return;
        }
        if (pollCounter >= pollInterval * 1000 / refreshDelay) {
            pollCounter = 0;
            switch (clickCount) {
                case 3:
                    sendRequest(0x03, new byte[0]);   // OUTPUTS
                    return;
                case 6:
                    activityZones = 0;                // charts: load the counts again
                    break;
                case 7:
                    sendRequest(0x07, new byte[0]);   // KEYPAD
                    return;
                case 8:
                    sendRequest(0x08, new byte[0]);   // SUPPORT
                    return;
                case 9:
                    sendRequest(0x09, new byte[0]);   // CAMERAS
                    return;
                default:
                    sendRequest(0x01, new byte[0]);   // STATUS
                    return;
            }
        }
        // what the shown screen still lacks, one page per tick; the zones' activations view
        // (viewMode 1) shows the charts' counts, read before the zones are read again
        if (((clickCount == 6) || ((clickCount == 2) && (viewMode == 1))) && (activityZones < itemCount)) {
            sendRequest(0x06, new byte[]{(byte) activityZones, (byte) (activityZones >> 8), 0}); // ACTIVITY
        } else if ((!zonesLoaded) && (clickCount != 6)) {
            // every name there (the charts' reply took areaTotals): the zones are read again from 0
            first = (zoneNames.size() < itemCount) ? zoneNames.size() : 0;
            sendRequest(0x02, new byte[]{(byte) first, (byte) (first >> 8), 0});      // ZONES
        } else if ((clickCount == 4) && (logListReset || ((logLines.size() < logLinesWanted) && (logLines.size() < logTotal)))) {
            first = logLines.size();
            sendRequest(0x04, new byte[]{(byte) first, (byte) (first >> 8), (byte) Math.min(logLinesWanted - first, 255),
                    (byte) (filterEnabled ? appMask & 0xff : 0xff)});                   // LOG
        } else if ((clickCount == 5) && (entryCount < 256)) {
            sendRequest(0x05, new byte[]{(byte) entryCount, (byte) (entryCount >> 8), 0, 0});   // TRACE
        } else if ((clickCount == 2) && (cameraNames.size() == 0)) {
            sendRequest(0x09, new byte[0]);           // CAMERAS, for the zones' camera buttons
        }
    }

    public void ClickHandler(View view) {

        // Until the terms are accepted, or while the app password is due, every button leads to
        // screen 997 or 998 and the tag is ignored.
        if (isFirstRun) {
            clickCount = 997; //first run
            refreshScreen();
            currentMode = 0;
        } else if (loginRequired)  {
            clickCount = 998;
            refreshScreen();
            currentMode = 0;
        } else {

            if (currentMode != 0) {
                // Leaving the table editor (mode 999) hides it and saves its edits before the
                // window stack is cleared.
                if (currentMode == 999) {
                    ((ScrollView)findViewById(R.id.scrollView2)).setVisibility(View.GONE);
                    readSetupTable();
                    saveSettings();
                }
                ((LinearLayout)findViewById(R.id.windowStack)).removeAllViews();
                keypadBuilt = false;
            }
            attemptCount = 3;

            if (view.getId()==R.id.tbtn1) {
                if (installerWebAddress.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + installerWebAddress));
                    startActivity(intent);
                }
                return;

            } else {

                ImageButton b = (ImageButton) view;

                if(isTextInputActive(this)) hideSoftKeyboard(this);

                // some buttons keep the screen that was shown before
                int previousClick = clickCount;

                if (view.getTag() != null)
                    clickCount = (int) view.getTag();
                else
                    clickCount = 0;

                // Negative tags and 98 fall back to screen 0.
                if ((clickCount < 0) || (clickCount == 98))
                    clickCount = 0;

                // Lets the rest of the app tell a button press from a timer refresh.
                pollCountdown = 1; //flag as a button push
                switch (clickCount) {

                    case 1: {
                        lastState = clickCount;
                        // A second tap on screen 1 switches to screen 10 with lastState still 1.
                        if (currentMode == clickCount){
                            clickCount = 10;
                            lastState = 1;
                            viewMode = 1;
                        }
                        else
                            viewMode = 0;
                        break;
                    }
                    case 3:
                    case 11: {
                        // Screens 3 and 11 share one button: a second tap on 3 opens 11, and
                        // anything else returns to 3.
                        if (clickCount == 3 && currentMode == 3) {
                            clickCount = 11;
                            lastState = 3;
                            viewMode = 1;
                        } else {
                            clickCount = 3;
                            lastState = 3;
                            viewMode = 0;
                        }
                        break;
                    }
                    case 2: {
                        lastState = clickCount;
                        if (currentMode == clickCount){

                            // Each repeat tap advances viewMode; once it reaches viewModeCounts[2]
                            // the screen switches to 6.
                            viewMode++;
                            if (viewMode >= (viewModeCounts[clickCount]))
                                clickCount = 6;
                        }
                        else{
                            selectedZone=0;
                            zoneGridMode = 0;
                            viewMode = 0;
                        }

                        break;
                    }
                    case 4: {
                        lastState = clickCount;
                        if (currentMode == 4) {
                            // Repeat taps add 10 to logLinesWanted while the panel holds more
                            // lines; entering fresh resets it to 10 and empties the log.
                            if (logLines.size() < logTotal)
                                logLinesWanted += 10;
                        } else {
                            logLinesWanted = 10;
                            logLines.clear();
                            logListReset = true;
                        }
                        break;
                    }
                    case 5: {
                        entryCount = 0;
                        lastState = clickCount;
                        break;
                    }
                    case 6: {
                        lastState = clickCount;
                        if ((currentMode == clickCount)) {
                            viewMode++;
                            // viewMode cycles 0 to 4 on repeat taps.
                            if(viewMode <=4)
                            {}
                            else
                                viewMode = 0;
                        }
                        else
                            viewMode = 0;

                        break;
                    }
                    case 99: {
                        // cycle the soft key page, the screen stays as it was
                        clickCount = previousClick;
                        // starts from the page shown (going home shows page 0 again)
                        softKeyPage = activeGroup;
                        // The post-increment tests the old page, so pages run 0, 1, 2, then back
                        // to 0.
                        if (softKeyPage++ >= 2)
                            softKeyPage = 0;
                        // Page 2 is only kept when more than 8 soft key bits are set; with 8 or
                        // fewer the cycle is just 0 and 1.
                        if ((softKeyPage >= 2) && (countSetBits(softKeys) <= 8))
                            softKeyPage = 0;
                        // updateSlotButtons draws the page activeGroup names.
                        activeGroup = softKeyPage;
                        break;
                    }
                    case 999: {
                        // A connected or connecting site is disconnected first, as a second tap
                        // on it does.
                        if (connectionState > 0) {
                            resetFields();
                            resetState();
                        }
                        // In edit mode the settings button leaves editing and restores its icon;
                        // otherwise a second press on settings leaves settings.
                        if (settingsEditMode > 0) {
                            clickCount = 0;
                            lastState = 0;
                            settingsEditMode = 0;
                            ((ImageButton)findViewById(R.id.fbtn0)).setImageResource(R.drawable.settings_w_25);
                        } else if (previousClick == 999) {
                            clickCount = 0;
                            lastState = 0;
                            leaveSettings();
                        }
                        break;
                    }

                    default: {
                        lastState = clickCount;
                        if (currentMode == clickCount) {
                            viewMode++;
                            // viewMode wraps at viewModeCounts[clickCount], so every tag reaching
                            // here must index inside viewModeCounts.
                            if (viewMode >= (viewModeCounts[clickCount])) {
                                viewMode = 0;
                            }
                        } else
                            viewMode = 0;
                    }
                }

                refreshButtonColors();
                refreshScreen();
                // currentMode still holds the previous screen until this point, so the repeat-tap
                // checks above compare against what was showing.
                currentMode = clickCount;

            }
        }
        vibrateIfEnabled();
    }

    String formatBytes(byte[] bart, int len){
        String output = "";
        // len must not exceed bart.length; {0x0A, 0xFF} gives "[0A][FF]".
        for (int i = 0; i < len; i++)
            output += String.format("[%02X]", bart[i]);
        return (output);
    }

    String getHostName(int index){
        String hostName = "";
        // Indexes outside 0 to 5 return an empty string.
        switch (index){
            case 0:{
                hostName = "primary.cloud-relay.example";
                break;
            }
            case 1:{
                hostName = "secondary.cloud-relay.example";
                break;
            }
            case 2:{
                hostName = "relay1.dyn-host.example";
                break;
            }
            case 3:{
                hostName = "relay2.dyn-host.example";
                break;
            }
            case 4:{
                hostName = "relay3.dyn-host.example";
                break;
            }
            case 5:{
                hostName = "relay4.dyn-host.example";
                break;
            }
        }
        return(hostName);
    }


    void writeDisplayLine (String text, int index){

        // Layout is [length+2][10][chars...][9]; "AB" gives 4, 10, 65, 66, 9, so the row needs at
        // least length+3 slots. The first slot is the index of the closing 9.
        keypadLines[index][0] = text.length()+2;
        keypadLines[index][1] = 10;
        for (int i = 0; i < (text.length()); i++)
            keypadLines[index][i+2] = text.charAt(i);
        keypadLines[index][(text.length())+2] = 9;
    }

    // a start value of 1 to 3 resets the dots, zero or less steps to the next dot still below 6
    boolean advanceDotSequence(int start) {
        if (start > 0) {
            // Start values above 3 return false and leave the dots unchanged.
            if (start > 3)
                return false;
            dotStates[0] = 0;
            dotStates[1] = 0;
            dotStates[2] = 0;
            dotStates[3] = 0;
            dotStates[4] = 0;
            dotStates[5] = 0;
            // Start 1 to 3 picks the first dot to advance, as index 0 to 2.
            dotIndex = start - 1;
            return true;
        }
        // Bumps the current dot, moves to the next one with wrap-around and stops at the first dot
        // still below 6. After six steps with every dot at 6 or more it returns false.
        for (int i = 0; i < 6; i++) {
            dotStates[dotIndex]++;
            dotIndex++;
            if (dotIndex >= 6)
                dotIndex = 0;
            if (dotStates[dotIndex] < 6)
                return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // NotificationChannel exists only from API 26. Once a channel id has been created, later
        // calls cannot change its sound, lights or vibration, so changing these needs a new id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            NotificationChannel channel = new NotificationChannel("controlplus_id", "Normal Alerts", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);

            NotificationManager zoneManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel zoneChannel = new NotificationChannel("controlplus_id2", "Zone Alerts", NotificationManager.IMPORTANCE_DEFAULT);
            // Zone, alarm and arm channels share these attributes and differ only in sound, light
            // colour, vibration and importance.
            zoneChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notify"), attributes);
            zoneChannel.enableLights(true);
            zoneChannel.setLightColor(Color.YELLOW);
            zoneChannel.enableVibration(true);
            zoneChannel.setVibrationPattern(new long[]{100, 200, 100});
            zoneManager.createNotificationChannel(zoneChannel);

            NotificationManager alarmManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel alarmChannel = new NotificationChannel("controlplus_id3", "Alarm Alerts", NotificationManager.IMPORTANCE_HIGH);
            alarmChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/house_alarm"), attributes);
            alarmChannel.enableLights(true);
            alarmChannel.setLightColor(Color.RED);
            alarmChannel.enableVibration(true);
            alarmChannel.setVibrationPattern(new long[]{100, 200, 200, 200, 300, 200, 400, 200, 500, 200});
            alarmManager.createNotificationChannel(alarmChannel);

            NotificationManager armManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel armChannel = new NotificationChannel("controlplus_id4", "Arm & Disarm Alerts", NotificationManager.IMPORTANCE_HIGH);
            armChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/door2"), attributes);
            armChannel.enableLights(true);
            armChannel.setLightColor(Color.BLUE);
            armChannel.enableVibration(true);
            armChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            armManager.createNotificationChannel(armChannel);
        }

        SharedPreferences prefs = getSharedPreferences("Orisec", MODE_PRIVATE);
        // A stored appPassword marks a saved configuration; without one the per-site lists are not
        // loaded.
        if (prefs.contains("appPassword")) {
            // 511 has the low nine soft key bits set; without a saved configuration the default is
            // 10.
            softKeys = prefs.getInt("softKeys", 511);
            appPassword = prefs.getString("appPassword", "");
            loginRequired = appPassword.length() > 0;
            selectedIndex = prefs.getInt("index", 0);
            appMask = prefs.getInt("mask", 0x17);
            appOptions = prefs.getInt("appOptions", 17);
            pictureCount = prefs.getInt("picCount", 0);
            int listCount = prefs.getInt("listCount", 999);
            // 999 means no stored count.
            if (listCount == 999)
                listCount = defaultListCount;

            // Clearing first keeps a repeated onCreate from appending duplicates. All twelve lists
            // are filled in step, so index i means the same site in each.
            passwords.clear();
            ipAddresses.clear();
            siteNames.clear();
            ports.clear();
            serials.clear();
            siteFlags.clear();
            authKeys.clear();
            companyIds.clear();
            intervals.clear();
            rgbColours.clear();
            siteIconIndexes.clear();
            eventMasks.clear();
            for (int i = 0; i < listCount; i++) {
                siteNames.add(prefs.getString("site" + i, ""));
                passwords.add(prefs.getString("password" + i, "1234"));
                ipAddresses.add(prefs.getString("ipadd" + i, ""));
                ports.add(prefs.getInt("port" + i, 10001));
                authKeys.add(prefs.getString("authkey" + i, ""));
                companyIds.add(prefs.getString("companyid" + i, ""));
                serials.add(prefs.getString("serial" + i, ""));
                siteFlags.add(prefs.getInt("options" + i, 0));
                intervals.add(prefs.getString("good" + i, "5 Min"));
                rgbColours.add(prefs.getInt("rgbColour" + i, ContextCompat.getColor(this, R.color.colorOriBlue)));
                siteIconIndexes.add(prefs.getInt("icon" + i, 0));
                String serial = serials.get(i);
                // This value is stored under the serial string itself, so sites with the same
                // serial share it, and an empty serial reads the key "".
                eventMasks.add(prefs.getInt(serial, 0));
                // a site with notifications on renews its topics at every start
                if ((siteFlags.get(i) & 2) != 0) subscribeTopic(serial);
            }
        } else {
            softKeys = prefs.getInt("softKeys", 10);
            appPassword = "";
        }
        // Only a stored value of 2 counts as the terms being accepted.
        isFirstRun = prefs.getInt("acceptedTerms", 0) != 2;
        defaultThemeColour = ContextCompat.getColor(this, R.color.colorOriBlue);
        defaultHighlightColour = ContextCompat.getColor(this, R.color.colorOriBlue2);
        themeColor = prefs.getInt("theme", ContextCompat.getColor(this, R.color.colorOriBlue));
        highlightColor = prefs.getInt("highlight", ContextCompat.getColor(this, R.color.colorOriBlue2));
        // Settings that point the host names in the code at another host (runs and tests: this
        // machine): the relays of cloud sites and the vendor's web host. Kept apart from "Orisec",
        // which saveSettings clears.
        SharedPreferences hosts = getSharedPreferences("hosts", MODE_PRIVATE);
        relayHost = hosts.getString("relayHost", "");
        webHost = hosts.getString("webHost", "");

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Integer division: a 1080-pixel-wide screen gives a cell of 8.
        cellSize = screenWidth / 128;
        // the keypad display's drawing code 16 fills up to keypadColumnEnd - 1: the right edge,
        // column 128
        keypadColumnEnd = 129;

        TextView hiddenText = (TextView) findViewById(R.id.fText2);
        hiddenText.setVisibility(View.INVISIBLE);
        hiddenText.setMaxWidth(1);
        ((TextView) findViewById(R.id.appVersion)).setText("V9.7.1");

        // The first screen comes from btn0's tag, handled like a normal press.
        ClickHandler((ImageButton) findViewById(R.id.btn0));
        udpSender = new UdpSender();
        // repeats for as long as the activity lives: restarted each time it runs out
        refreshTimer = new CountDownTimer(86400000L, refreshDelay) {
            @Override
            public void onTick(long millisUntilFinished) {
                buildKeypadRows();
                pollPanel();
            }

            @Override
            public void onFinish() {
                start();
            }
        };
        refreshTimer.start();
        isInitialized = true;
        refreshButtonColors();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainLayout);
        // Created once and kept hidden, centred in a 500 by 300 box, until a load shows it.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(500, 300);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, params);
        progressBar.setVisibility(View.GONE);

        FirebaseMessaging.getInstance().subscribeToTopic("orisecUpdate");
        FirebaseMessaging.getInstance().subscribeToTopic("orisecAndroid");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Edit mode never survives leaving or returning to the activity.
        settingsEditMode = 0;
        refreshScreen();
    }

    @Override
    protected void onStop() {
        super.onStop();
        settingsEditMode = 0;
    }



    // ----------------------- Helper Classes ----------------------------- //

    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public ImageLoadTask(ImageView imageView) {

            // imageLoading stays true from construction until onPostExecute, whether or not the
            // download succeeded.
            imageLoading = true;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... strs) {
            // Download bitmap from link
            Bitmap bm = null;
            try (InputStream in = new URL(strs[0]).openStream()) {
                bm = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Any failure leaves the result null, which onPostExecute treats as a failed load.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bm;
        }
        @Override
        protected void onPostExecute(Bitmap bmp) {
            // this is running on main thread
            cachedBitmap = bmp;
            if (imageShown) {
                if(bmp != null) {
                    imageView.setImageBitmap(scaleBitmapToWidth(bmp, 1.0));
                    frameCountdown = 1;
                } else
                    snapshotErrorView.setImageResource(R.drawable.sad_x50);
                loadingDialog.dismiss();
                loadState = 0;
            }
            imageLoading = false;
        }
    }

    private class HttpTask extends AsyncTask<String, Void, String> {

        String url = "";
        HttpURLConnection urlConnection;
        int index = 0;

        public void setIndex(int idx) {
            index = idx;
        }

        public HttpTask(String url)
        {
            this.url = url;
            // Runs on the thread that creates the task, before any download starts.
            refreshScreen();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = null;

            try {
                URL urlObj = new URL(url);
                // Only https works here; other schemes fail the cast and end up in the catch
                // below.
                urlConnection = (HttpsURLConnection) urlObj.openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(inputStream);
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line+"\n");
                }
                response = result.toString();
                inputStream.close();
                bufferedReader.close();
            } catch (Exception e) {
                // Any failure, including a plain http URL that cannot be cast to
                // HttpsURLConnection, sets this camera's error bit and clears its active bit.
                cameraErrorMask |= 1 << index; //flag error
                activeCameraMask &= (~(1<<index));
                // The dialog closes only once the camera at loadingCamera (1-based) is no longer
                // active. Index must stay below 32 for these bit masks.
                if ((loadingDialog !=null)&&((activeCameraMask&(1<<(loadingCamera-1))) == 0))
                    loadingDialog.dismiss();
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            return response;
        }
        @Override
        protected void onPostExecute(String response) {            // this is running on main thread
            // The active bit is cleared on every outcome. A null response means doInBackground
            // already flagged the error, so nothing is refreshed.
            activeCameraMask &= (~(1<<index));
            if (response != null) {
                // A body reporting "Camera not found" counts as an error; any other body is kept
                // as that camera's URL.
                if (response.contains("Camera not found")) {
                    cameraErrorMask |= 1 << index; //flag error
                    activeCameraMask &= (~(1<<index));
                } else
                    cameraUrls[index] = response;

                if ((loadingDialog !=null)&&((activeCameraMask&(1<<(loadingCamera-1))) == 0))
                    loadingDialog.dismiss();

                refreshScreen();
            }
        }

    }
}
