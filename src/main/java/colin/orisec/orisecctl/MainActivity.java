package colin.orisec.orisecctl;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.VideoView;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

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
        public String address = "";
        public String name = "";
        public String password = "";
        public Boolean active;
        public Boolean active2;
        public Boolean alarm;
        public String authKey;
        public String companyId;
        public String caption;
        public String hostAddress;
        public String linkUrl;
        public String iconName;
        public String code;

        /**
         * Every String starts as "" and every Boolean as FALSE, so a new entry has no null fields
         * and unboxing active, active2 or alarm cannot throw.
         */
        public CameraEntry() {
            Boolean falseValue = Boolean.FALSE;
            active = falseValue;
            active2 = falseValue;
            alarm = falseValue;
            authKey = "";
            companyId = "";
            caption = "";
            hostAddress = "";
            linkUrl = "";
            iconName = "";
            code = "";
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
    public static PanelConnection panelConnection;
    public static int panelModel;
    public static int selectedArea;
    public static int selectedZone;
    public static int selectedOutput;
    public static int selectedUser;
    /**
     * The array fields from here on have no initializer, so they are null until assigned and any
     * index into them throws NullPointerException.
     */
    public static String[] zoneNames;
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
    public static int[] outputStates;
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
    public static String[] outputNames;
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
    public static String statusText;
    public static String[] displayLines;
    public static boolean isBusy;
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
    public static Boolean vibrationEnabled;
    public static Boolean autoConnect;
    public static Boolean keepScreenOn;
    public static int lastAreaIndex;
    public static List<String> cameraNames;
    public static List<String> cameraUrls;
    public static List<String> cameraUsers;
    public static List<String> cameraPasswords;
    public static List<String> cameraTypes;
    public static List<String> cameraPorts;
    public static List<String> cameraLabels;
    public static List<Integer> cameraIds;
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
    int columnCount;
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
    public CameraEntry selectedCamera;
    CountDownTimer countDownTimer;
    int[] keyCodes;
    int[] keyColors;
    int[] keyIcons;
    int[] keyStates;
    int[][] keyLayout;
    int[] ledStates;
    public SeekBar.OnSeekBarChangeListener seekBarListener;
    public View.OnClickListener keyClickListener;
    private View.OnClickListener armClickListener;
    private View.OnClickListener disarmClickListener;
    private View.OnClickListener partSetClickListener;
    private View.OnClickListener bypassClickListener;
    private View.OnClickListener outputClickListener;
    private View.OnClickListener menuClickListener;
    public View.OnClickListener zoneClickListener;
    int[] buttonIds;
    private View.OnClickListener areaClickListener;
    private View.OnClickListener userClickListener;
    private View.OnClickListener logClickListener;
    private View.OnClickListener cameraClickListener;
    private View.OnClickListener settingsClickListener;
    private View.OnClickListener timerClickListener;
    private View.OnClickListener doorClickListener;
    private View.OnClickListener faultClickListener;
    private View.OnClickListener panicClickListener;
    private View.OnClickListener resetClickListener;
    private View.OnClickListener refreshClickListener;
    private View.OnClickListener backClickListener;
    private View.OnClickListener nextClickListener;
    private View.OnClickListener previousClickListener;
    private View.OnClickListener saveClickListener;
    private View.OnClickListener cancelClickListener;
    private View.OnClickListener exitClickListener;
    private Handler handler;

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
        messageCount = 0;
        messageIndex = 0;
        pendingCount = 0;
        requestId = 0;
        responseText = "";
        statusText = "";
        // Ten slots, indexes 0 to 9, each starting as "" rather than null so they can be compared
        // or concatenated at once.
        displayLines = new String[]{"", "", "", "", "", "", "", "", "", ""};
        isBusy = false;
        refreshDelay = 300;
        selectedZones = new ArrayList<>();
        // Zero-length array: loops over it run no times and any index into it throws.
        emptyValues = new int[0];
        // 7 days by 24 hours
        weeklySchedule = (int[][]) Array.newInstance(intType, 7, 24);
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
        cameraNames = new ArrayList<>();
        cameraUrls = new ArrayList<>();
        cameraUsers = new ArrayList<>();
        cameraPasswords = new ArrayList<>();
        cameraTypes = new ArrayList<>();
        cameraPorts = new ArrayList<>();
        cameraLabels = new ArrayList<>();
        cameraIds = new ArrayList<>();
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
        bitmapRows = (int[][]) Array.newInstance(intType, 4, 128);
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
}
