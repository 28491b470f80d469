package colin.orisec.orisecctl;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends AppCompatActivity {

    public static int activeCameraMask;
    public static int cameraStatus;
    public static int appOptions;
    public static int softKeys;
    public static boolean logListReset;
    private static int appMode;
    public static UdpSender appState;
    public static int selectedZone;
    public static int brightnessLevel;
    public static int batteryLevel;
    public static int pictureGroup;
    public static int[] zoneMasks;
    public static boolean imageLoading;
    public static int[] eventMasks;
    public static int dotIndex;
    public static int[] rowValues;
    public static int[] indexMap;
    public static int settingsEditMode;
    public static int[] bypassZones;
    public static int attemptCount;
    public static int[] areaTotals;
    public static int[] cameraIds;
    public static int countdown;
    public static int entryCount;
    public static int[] colorPalette;
    public static int[] cameraCounts;
    public static String[] buttonLabels;
    public static int columnCount;
    private static int themeColor;
    private static int highlightColor;
    private static int screenHeight;
    private static int screenWidth;
    public static int logoCount;
    public static List<String> cameraNames;
    public static int cameraCount;
    public static int connectionState;
    public static String[] cameraUrls;
    public static List<Integer> activeZones;
    public static int buttonCount;
    public static List<Integer> extraZones;
    public static List<String> logLines;
    public static int siteIndex;
    public static int pictureCount;
    static int defaultListCount;
    public static String appPassword;
    public static Boolean isTutorialShown;
    public static Boolean isFirstRun;
    public static Boolean isInitialised;
    public static int imageAttempts;
    public static List<String> ipAddresses;
    public static List<String> passwords;
    public static List<String> siteNames;
    public static List<String> serials;
    public static List<String> intervals;
    public static List<String> authKeys;
    public static List<String> companyIds;
    public static List<Integer> ports;
    public static List<Integer> siteFlags;
    public static List<Integer> rgbColours;
    public static List<Integer> siteIcons;
    public static List<Integer> serialValues;
    public static int[] dotStates;
    public static int clickCount;
    public static int lastState;
    public static int viewMode;
    private static int softKeyPage;
    private static int currentMode;
    public static int[][] packetBuffers;
    private static int appMask;
    public static String outputPath;
    boolean isBusy;
    ProgressDialog loadingDialog;
    ProgressBar progressBar;
    int cellSize;
    ImageView logoView;
    Bitmap cachedBitmap;
    boolean imageLoaded;
    int loadState;
    int frameCountdown;
    int alarmBit;
    VideoView videoView;
    Bitmap currentBitmap;
    CountDownTimer refreshTimer;
    int[] delays;
    private View.OnClickListener groupClickListener;
    private View.OnClickListener zoneClickListener;
    private View.OnClickListener areaClickListener;
    private View.OnClickListener backClickListener;
    private View.OnClickListener siteClickListener;
    private Handler uiHandler;

    public void ClickHandler(View view) {

        // Until the terms are accepted, or while the tutorial is due, every button leads to screen
        // 997 or 998 and the tag is ignored.
        if (isFirstRun) {
            clickCount = 997; //first run
            refreshScreen();
            currentMode = 0;
        } else if (isTutorialShown)  {
            clickCount = 998;
            refreshScreen();
            currentMode = 0;
        } else {

            if (currentMode != 0) {
                // Leaving the table editor (mode 999) hides it and saves its edits before the
                // window stack is cleared.
                if (currentMode == 999) {
                    ((ScrollView)findViewById(R.id.scrollView2)).setVisibility(View.GONE);
                    saveTableEdits();
                }
                ((LinearLayout)findViewById(R.id.windowStack)).removeAllViews();
                isBusy = false;
            }
            attemptCount = 3;

            if (view.getId()==R.id.tbtn1) {
                if (outputPath != "") {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + outputPath));
                    startActivity(intent);
                }
                return;

            } else {

                ImageButton b = (ImageButton) view;

                if(isTextInputActive(this)) hideKeyboard(this);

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
                batteryLevel = 1; //flag as a button push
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

                            // Each repeat tap advances viewMode; once it reaches delays[2] the
                            // screen switches to 6.
                            viewMode++;
                            if (viewMode >= (delays[clickCount]))
                                clickCount = 6;
                        }
                        else{
                            selectedZone=0;
                            brightnessLevel = 0;
                            viewMode = 0;
                        }

                        break;
                    }
                    case 4: {
                        lastState = clickCount;
                        if (currentMode == 4) {
                            // Repeat taps add 10 to countdown; entering fresh resets it to 10 and
                            // empties the log.
                            countdown += 10;
                        } else {
                            countdown = 10;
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
                        // The post-increment tests the old page, so pages run 0, 1, 2, then back
                        // to 0.
                        if (softKeyPage++ >= 2)
                            softKeyPage = 0;
                        // Page 2 is only kept when more than 8 soft key bits are set; with 8 or
                        // fewer the cycle is just 0 and 1.
                        if ((softKeyPage >= 2) && (countBits(softKeys) <= 8))
                            softKeyPage = 0;
                        break;
                    }
                    case 999: {
                        // In edit mode the settings button leaves editing and restores its icon;
                        // otherwise a second press on settings leaves settings.
                        if (settingsEditMode > 0) {
                            clickCount = 0;
                            lastState = 0;
                            settingsEditMode = 0;
                            ((ImageButton)findViewById(R.id.fbtn0)).setImageResource(R.drawable.settings_w_25);
                        } else if (previousClick == 999) {
                            clickCount = 0;
                            leaveSettings();
                        }
                        break;
                    }

                    default: {
                        lastState = clickCount;
                        if (currentMode == clickCount) {
                            viewMode++;
                            // viewMode wraps at delays[clickCount], so every tag reaching here
                            // must index inside delays.
                            if (viewMode >= (delays[clickCount])) {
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

    private class GroupEntry
    {
        public String name;
        public List items;
        public GroupEntry() { this.items = new ArrayList<String>(); }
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


    void writePacketString (String strobj, int index){

        // Layout is [length+2][10][chars...][9]; "AB" gives 4, 10, 65, 66, 9, so the row needs at
        // least length+3 slots. The first slot is the index of the closing 9.
        packetBuffers[index][0] = strobj.length()+2;
        packetBuffers[index][1] = 10;
        for (int i = 0; i < (strobj.length()); i++)
            packetBuffers[index][i+2] = strobj.charAt(i);
        packetBuffers[index][(strobj.length())+2] = 9;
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
            isTutorialShown = appPassword.length() > 0;
            siteIndex = prefs.getInt("index", 0);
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
            siteIcons.clear();
            serialValues.clear();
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
                siteIcons.add(prefs.getInt("icon" + i, 0));
                String serial = serials.get(i);
                // This value is stored under the serial string itself, so sites with the same
                // serial share it, and an empty serial reads the key "".
                serialValues.add(prefs.getInt(serial, 0));
            }
        } else {
            softKeys = prefs.getInt("softKeys", 10);
        }
        // Only a stored value of 2 counts as the terms being accepted.
        isFirstRun = prefs.getInt("acceptedTerms", 0) != 2;
        themeColor = prefs.getInt("theme", ContextCompat.getColor(this, R.color.colorOriBlue));
        highlightColor = prefs.getInt("highlight", ContextCompat.getColor(this, R.color.colorOriBlue2));

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Integer division: a 1080-pixel-wide screen gives a cell of 8.
        cellSize = screenWidth / 128;

        TextView hiddenText = (TextView) findViewById(R.id.fText2);
        hiddenText.setVisibility(View.INVISIBLE);
        hiddenText.setMaxWidth(1);
        ((TextView) findViewById(R.id.appVersion)).setText("V9.7.1");

        // The first screen comes from btn0's tag, handled like a normal press.
        ClickHandler((ImageButton) findViewById(R.id.btn0));
        appState = new UdpSender();
        refreshTimer.start();
        isInitialised = Boolean.TRUE;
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
            try {
                URL url = new URL(strs[0]);
                bm = BitmapFactory.decodeStream(url.openStream());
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
            if (imageLoaded) {
                if(bmp != null) {
                    imageView.setImageBitmap(scaleBitmapToWidth(bmp, 1.0));
                    frameCountdown = 1;
                } else
                    logoView.setImageResource(R.drawable.sad_x50);
                loadingDialog.dismiss();
                loadState = 0;
            }
            imageLoading = false;
        }
    }

    private class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

        public BitmapDownloadTask(ImageView imageView) {

        }

        @Override
        protected Bitmap doInBackground(String... strs) {
            // Download bitmap from link
            Bitmap bitmap = null;
            try {
                URL url = new URL(strs[0]);
                bitmap = BitmapFactory.decodeStream(url.openStream());
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // this is running on main thread
            currentBitmap = bmp;
            // A good bitmap resets the attempt counter; a null one clears the fields before the
            // heading is redrawn.
            if(bmp != null)
                imageAttempts = 0;
            else
                clearFields();

            refreshHeading();
        }
    }

    private class CameraEntry {

        public String name = "";
        public String address = "";
        public String password = "";
        public Boolean active = false;
        public Boolean active2 = false;
        public Boolean alarm = false;
        public String authKey ="";
        public String companyId ="";
        public String caption = "";
        public String hostAddress = "";
        public String linkUrl = "";
        public String iconName = "" ;
        public String code ="";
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
                cameraStatus |= 1 << index; //flag error
                activeCameraMask &= (~(1<<index));
                // The dialog closes only once the camera at alarmBit (1-based) is no longer
                // active. Index must stay below 32 for these bit masks.
                if ((loadingDialog !=null)&&((activeCameraMask&(1<<(alarmBit-1))) == 0))
                    loadingDialog.dismiss();
                Log.e("Error", e.getMessage());
                e.printStackTrace();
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
                    cameraStatus |= 1 << index; //flag error
                    activeCameraMask &= (~(1<<index));
                } else
                    cameraUrls[index] = response;

                if ((loadingDialog !=null)&&((activeCameraMask&(1<<(alarmBit-1))) == 0))
                    loadingDialog.dismiss();

                refreshScreen();
            }
        }

    }

}
