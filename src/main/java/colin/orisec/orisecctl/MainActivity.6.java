package colin.orisec.orisecctl;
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
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    public static boolean optionEnabled;
    public static int extraSetting;
    public static int deviceType;
    public static String firmwareVersion;
    public static int areaCount;
    public static int itemCount;
    public static List<Integer> zoneOrder;
    public static int itemIndex;
    public static int selectedIndex;
    public static int clickCount;
    public static int lastState;
    public static int viewMode;
    private static int activeGroup;
    private static int currentMode;
    private static int screenWidth;
    public static int softKeys;
    public static int columnCount;
    public static int cellWidth;
    public static int iconSize;
    public static int day;
    public static int heightLimit;
    public static int barUnit;
    public static int[][] dateTable;
    public static int[] zoneStates;
    public static List<String> zoneNames;
    public static List<String> cameraNames;

    boolean highBitSet;
    boolean busy;
    VideoView videoView;
    int[] iconResIds;
    int[] delays;
    int[] buttonIds;
    private View.OnClickListener backClickListener2;
    private View.OnClickListener editClickListener;
    private View.OnClickListener addClickListener;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener areaClickListener;
    private View.OnClickListener infoClickListener;

    boolean invertBits;
    public static int maxProgress; // progressbar max
    private static int pendingCount;
    private static int maxSteps;


    private void subscribeTopic(String topic) {
        if (topic.length() > 0) {
            FirebaseMessaging.getInstance().l(topic);
            FirebaseMessaging.getInstance()
                    .l(topic + "D");
        }
    }

    public static List<String> serials;
    public static List<String> authKeys;
    public static String[] areaNames;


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
            StateTxt1.setOnClickListener(addClickListener);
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
            btnNetwork.setOnClickListener(backClickListener2);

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
                txtBypass.setText("Un-" + notifyText);//  Bypass
            } else {
                btnBypass.setImageResource(R.drawable.switch_off_grey_48s);
                txtBypass.setText(notifyText);//  Bypass
            }
            btnBypass.setOnClickListener(editClickListener);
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
            btnCamera.setOnClickListener(areaClickListener);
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

    private class GroupEntry {
        public String name;
        public List items;

        public GroupEntry() {
            this.items = new ArrayList();
        }
    }

    public static int[] defaultMask;


    public static int[] cameraCounts;
    public static int armedMask;
    public static int[] rowValues;
    public static int[] areaTotals;
    public static int[] bypassZones;
    public static int[] alertFlags;
    public static int[] zoneDurations;
    public static int[] cameraIds;
    public static String[] buttonLabels;

    private static int themeColor;
    private static int highlightColor;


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

    public static String notifyText;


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
                        bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(), iconResIds[cont]), delays[cont], viewMode);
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
                        bitmap = drawProgressDots(BitmapFactory.decodeResource(getResources(), iconResIds[cont]), delays[cont], viewMode);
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
                btn.setTag(990);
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


    public static boolean authPending;
    public static int lastLevel;
    public static int batteryLevel;

    private static Bitmap createFilledArc(int destiny, float strtAnj, float endAnj, int thickColorPos) {
        Bitmap bitmap2 = Bitmap.createBitmap(destiny, destiny, Bitmap.Config.ARGB_8888);
        Canvas cap1;
        cap1 = new Canvas(bitmap2);
        Paint paint1 = new Paint();
        RectF rectF = new RectF();
        rectF.set(0, 0, destiny, destiny);
        paint1.setColor(thickColorPos);
        paint1.setAntiAlias(true);
        paint1.setStrokeCap(Paint.Cap.BUTT);
        paint1.setStyle(Paint.Style.FILL);
        cap1.drawArc(rectF, strtAnj, endAnj, false, paint1);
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

    private static Bitmap createStrokedArc(int destiny, int backColorPos, float strtAnj, float endAnj, int thickColorPos) {
        Bitmap bitmap1 = Bitmap.createBitmap(destiny, destiny, Bitmap.Config.ARGB_8888);
        Canvas cap1;
        cap1 = new Canvas(bitmap1);
        Paint paint1 = new Paint();
        RectF rectF = new RectF();
        rectF.set(backColorPos, backColorPos, destiny - backColorPos, destiny - backColorPos);
        paint1.setColor(thickColorPos);
        paint1.setStrokeWidth(backColorPos);
        paint1.setAntiAlias(true);
        paint1.setStrokeCap(Paint.Cap.BUTT);
        paint1.setStyle(Paint.Style.STROKE);
        cap1.drawArc(rectF, (strtAnj), endAnj, false, paint1);
        return bitmap1;
    }

    private static Bitmap createCircle(int baseWidth, int baseHeight, int radius2) {
        Bitmap bitmap1 = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888);
        Canvas cap1;
        cap1 = new Canvas(bitmap1);
        Paint paint1 = new Paint();
        RectF rectF = new RectF();
        rectF.set(0, 0, baseWidth, baseHeight);
        paint1.setColor(radius2);
        paint1.setAntiAlias(true);
        paint1.setStrokeCap(Paint.Cap.BUTT);
        paint1.setStyle(Paint.Style.FILL);
        cap1.drawOval(rectF, paint1);
        return bitmap1;
    }

    private static Bitmap createRoundedBitmap(int baseWidth, int baseHeight, int radius1, int radius2) {
        Bitmap bitmap1 = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888);
        Canvas cap1;
        cap1 = new Canvas(bitmap1);
        Paint paint1 = new Paint();
        final Rect rect = new Rect(0, 0, baseWidth, baseHeight);
        final RectF rectF = new RectF(rect);
        final float roundPx = radius1;
        paint1.setAntiAlias(true);
        cap1.drawARGB(0, 0, 0, 0);
        paint1.setColor(radius2);
        cap1.drawRoundRect(rectF, roundPx, roundPx, paint1);
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        return bitmap1;
    }

    private String buildBasicAuth(String username, String password) {
        String credenciais = username + ":" + password;
        byte[] credenciaisBytes = credenciais.getBytes();
        String base64Credenciais = android.util.Base64.encodeToString(credenciaisBytes,
                android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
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
        rsDate.setSeconds(iconSize);
        rsDate.setMinutes(cellWidth);
        rsDate.setHours(columnCount);
        rsDate.setDate(day);
        rsDate.setMonth(heightLimit - 1);
        rsDate.setYear(barUnit + 100);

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
            if (text.length() < pos + 6) {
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
            green = Integer.parseInt(text.substring(firstSpace + 1, secondSpace));
            blue = Integer.parseInt(text.substring(secondSpace + 1));
        }
        return blue | (red << 16 | green << 8);
    }

    private int scaleValue(float divisorr, float percentResult, float dividendo) {
        float prc;
        prc = dividendo / percentResult;
        prc = prc * divisorr;
        return (int)prc;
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



}
