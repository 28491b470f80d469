package colin.orisec.orisecctl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity {
    private int currentRow;
    private class CameraEntry{
        public String name = "";
        public String address = "";
        public String password = "";
        public Boolean active = false;
        public Boolean active2 = false;
        public Boolean alarm = false;
        public String authKey = "";
        public String companyId = "";
        public String caption = "";
        public String hostAddress = "";
        public String linkUrl = "";
        public String iconName = "";
        public String code = "";
    }
    private class GroupEntry{
        public String name;
        public List items = new ArrayList<Integer>();
    }

    VideoView videoView;
    static private int activeGroup;
    private static int appMask;
    static public int appOptions;
    public static int clickCount;
    static public Boolean isFirstRun;
    static public String appPassword;
    static public List<String> siteNames;
    static public List<String> passwords;
    static public List<String> ipAddresses;
    static public List<Integer> ports;
    static public List<String> serials;
    static public List<Integer> siteFlags;
    static public List<String> intervals;
    static public List<String> authKeys;
    static public List<String> companyIds;
    static public List<Integer> rgbColours;
    static public List<Integer> heights;
    static public List<Integer> eventMasks;
    static public String defaultHost;
    static public String[] alarmNames;
    static public int lastLevel;
    static public int[] alertFlags;
    static public int areaMask;
    static public int[] defaultMask;
    static public int[] zoneMasks;
    static public int[] zoneDurations;
    static public int[] cameraCounts;
    static public int[] cameraIds;
    static public int itemCount;
    static public List<String> zoneNames;
    static public List<String> cameraNames;
    static public List<Integer> activeZones;
    public static int cameraCount;
    static private List<GroupEntry> displayItems;
    private static int screenWidth;

    public static int selectedIndex;
    public static int softKeys;
    public static int clipIndex;
    public static int maxProgress;
    public static int pollInterval;        // seconds between checks, taken from the "good" setting
    private static int themeColor;
    private static int highlightColor;

    public static String cameraStatus2;
    public static String[] buttonLabels;
    static public int[] bypassZones;
    static public int[] itemValues;
    static public int[][] rowGrid;
    static public int[] colorPalette;
    public static List<Integer> favoriteIds;

    private View.OnClickListener rowClickListener;
    private View.OnClickListener itemClickListener;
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
        result.active = (str.indexOf("[s]") >= 0);      // the camera is active?
        code = str.indexOf("[c=");                      // source camera channel
        if (code >= 0) {
            idx = code + 3;
            while (idx < str.length() && str.charAt(idx) <= '9' && str.charAt(idx) >= '0') {
                result.authKey += str.charAt(idx);
                idx++;
            }
        }
        code = str.indexOf("[cu=");                     // source camera url
        if (code >= 0) {
            idx = code + 4;
            while (idx < str.length() && str.charAt(idx) != ']') {
                result.companyId += str.charAt(idx);
                idx++;
            }
        }
        result.caption = parseNameTag(str); // parse the bit that is displayed on the screen
        code = str.indexOf("[ap=");
        if (code >= 0) {
            i = code + 4;                   // bit after the "[ap="
            while (i < str.length() && str.charAt(i) != ':' && str.charAt(i) != ']') {
                result.address+=str.charAt(i);
                i++;
            }
            if (str.charAt(i++) == ':') {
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
                    result.hostAddress = String.valueOf(result.name.charAt(idx)) + result.hostAddress; // prefix the url
                    idx--;
                }
            }
            i = j + 1;                                   // location after ':'
            if (result.name.charAt(j) == ':') {
                // digits after the ':' are the port number
                while ((i < result.name.length()) && result.name.charAt(i) <= '9' && result.name.charAt(i) >= '0') {
                    result.linkUrl += result.name.charAt(i);
                    i++;
                }
            }
        }
        if (result.name.toLowerCase().contains("partizan")) {
            result.alarm = true;
            return (result);
        }
        if (result.name.toLowerCase().contains("hilook")
                || result.name.toLowerCase().contains("hik")
                || result.name.toLowerCase().contains("avtech")
                || result.name.toLowerCase().contains("custom")
                || result.active2) {
            if (result.hostAddress.length() > 0) {
                result.iconName = "rtsp://" + result.address + ":" + result.password + "@" + result.hostAddress;
            } else {
                result.iconName = "rtsp://" + result.address + ":" + result.password + "@" + defaultHost;
            }
            if (result.linkUrl.length() > 0) result.iconName += ":" + result.linkUrl; // the port number
            if (result.name.toLowerCase().contains("custom")) {
                result.iconName = result.iconName + result.companyId;
            } else if (result.name.toLowerCase().contains("avtech")) {
                if (result.authKey.length() > 0) {
                    result.iconName = result.iconName + "/live/video/h264/mobile";
                } else {
                    result.iconName = result.iconName + "/live/video/h264/mobile";
                }
            } else {
                if (result.authKey.length() > 0) {
                    result.iconName = result.iconName + "/Streaming/Channels/" + result.authKey + "02";
                } else {
                    result.iconName = result.iconName + "/Streaming/Channels/102";
                }
            }
        } else {
            result.code = result.name;
            j = result.code.indexOf(' ');
            if (j >= 0) result.code = result.code.substring(0, j);
            if (result.name.toLowerCase().contains("anran")) {
                result.code = "http://";
                if (result.hostAddress.length() > 0) {
                    result.code+= result.hostAddress + ":" + result.linkUrl;
                } else {
                    result.code+=defaultHost + ":" + result.linkUrl;
                }
                result.code = result.code + "/cgi-bin/snapshot.cgi";
                result.code =result.code + "?" + "chn=" + result.authKey;
                result.code =result.code + "&" + "u" + "=" + result.address;
                result.code =result.code + "&" + "p" + "=" + result.password;
                result.code =result.code + "&" + "q" + "=" + "0";
                result.code =result.code + "&" + "d" + "=" + "1";
            }
        }
        return(result);
    }

    private String maskPassword(String str) {
        int i = str.length();
        if (i > 0) str = "********************".substring(0, i);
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
            editor.putInt("icon" + i, heights.get(i));              // what skinned thumbnail
            String str = serials.get(i);
            if (str.length() == 16) editor.putInt(str, eventMasks.get(i));   // stored under the serial itself
        }
        editor.putInt("theme", themeColor);
        editor.putInt("highlight", highlightColor);
        editor.putInt("softKeys",softKeys);
        editor.commit();
        currentRow = 0;
    }

    // Copy the values entered in the setup table into the current site's settings
    private void readSetupTable() {
        int row, id, i, value, multiplier;
        char ch;
        String str;
        View field;
        EditText editText;
        CheckBox checkBox;

        if (siteNames.size() == 0) return;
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
                        FirebaseMessaging.getInstance().k(str);
                        FirebaseMessaging.getInstance().k(str + "D");
                    } else {
                        unsubscribeSite(serials.get(selectedIndex));
                    }
                    serials.set(selectedIndex, str);
                    break;
                case 7:
                    if (checkBox.isChecked()) {
                        if ((siteFlags.get(selectedIndex) & 2) == 0) {
                            siteFlags.set(selectedIndex, siteFlags.get(selectedIndex) | 2);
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
        // Convert the interval text to seconds, an 'm' or 'h' gives minutes or hours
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

}
