package colin.orisec.orisecctl;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    public static int camerasLoadingMask; // cameras whose picture is still loading.
    public static int camerasOfflineMask; // cameras shown with an "X".
    public static int areaButtonFlags; // extra flags for the buttons of a disarmed area.
    public static String[] areaNames; // area names.
    public static int[] areaProgress; // progress of each area.
    public static int[] alarmStates;
    public static int areaMask; // areas that may be shown.
    public static boolean imageLoading; // flag of image loading.
    public static int[] cameraIds;
    public static int[] cameraCounts;
    public static int[] bypassZones;
    private static int gridFill;
    public static String[] alarmNames;
    private static int gridRows;
    public static String[] buttonLabels;
    private static int themeColor;
    public static String[] partLabels;
    public static String hardwareVersion;
    private static int screenWidth;
    private static List<GroupEntry> displayItems;
    public static int cameraStatus;
    public static String cameraStatus2;
    public static String activeKeyText;
    public static int areaCount; // area number.
    public static List<String> cameraNames; // camera names.
    public static int armedStatus;
    public static int cameraCount;
    public static String[] cameraUrls; // stored video urls of the cameras.
    public static int maxProgress; // maximum of the area progress bars.
    public static int[] statusWords; // status bit masks, one bit per area.
    public static String currentVideoUrl; // video url.
    public static int clickCount;
    public static int[][] keyStateGrid; // drawing codes, one list per row.

    boolean invertBits;
    ProgressDialog loadingDialog; // loading dialog.
    boolean highBitSet;
    int[] alarmMasks;
    int[] alarmIcons;
    ImageView snapshotView; // camera picture.
    Bitmap cachedBitmap; // stored camera picture.
    boolean imageShown;
    boolean videoActive; // video view is in use.
    int loadTimeout;
    int selectedCamera; // selected camera, 0 for none.
    WebView webView; // camera webview.
    VideoView videoView; // camera videoview.
    public CameraEntry currentCamera; // current camera.
    int[] cameraControlIcons;
    private View.OnClickListener areaClickListener;
    private View.OnClickListener keyClickListener;
    private View.OnClickListener fullScreenClickListener;
    private View.OnClickListener saveClickListener;
    private View.OnClickListener cameraClickListener;
    private View.OnClickListener eventCheckListener;

    private class CameraEntry {
        public String url = "";
        public String user = "";
        public String password = "";
        public Boolean showImage;
        public Boolean enabled;
        public Boolean useStoredUrl;
        public String host;
        public String port;
        public String caption;
        public String model;
        public String channel;
        public String videoUrl;
        public String snapshotUrl;

        /**
         * These defaults keep every string non-null and every flag false, so length() checks on an
         * unset field see an empty value.
         */
        public CameraEntry() {
            Boolean off = Boolean.FALSE;
            showImage = off;
            enabled = off;
            useStoredUrl = off;
            host = "";
            port = "";
            caption = "";
            model = "";
            channel = "";
            videoUrl = "";
            snapshotUrl = "";
        }
    }

    /**
     * Shows one row per visible area with its state, buttons and progress.
     *
     * @param layout target table
     */
    private void showAreas(TableLayout layout) {
        ((TextView) findViewById(R.id.infoText))
                .setText(getResources().getString(R.string.areas));
        layout.removeAllViews();
        int enabledMask = getAreaMask();
        refreshAreaStatus();
        // The shade is toggled only for shown rows, so hidden areas do not break the alternation.
        int shade = 0;
        for (int area = 0; area < areaCount; area++) {
            // With a 1080 pixel screen a cell is 154 pixels, and the state text gets 2.2 cells,
            // 338 pixels.
            int cellWidth = screenWidth / 7;
            int visible = areaMask & enabledMask;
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
                int[] states = MainActivity.statusWords;
                Resources resources;
                int textId;
                // Bits are read from fixed status word indexes 5, 6, 62 and 63, so statusWords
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
                    if ((MainActivity.statusWords[62] & bit) > 0) {
                        stateIcon.setImageResource(R.drawable.area_part2_40);
                        stateText.setText(getResources().getString(R.string.part2Armed));
                    }
                    // This is checked after word 62, so part 3 wins when both part bits are set.
                    if ((MainActivity.statusWords[63] & bit) > 0) {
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
                int[] words = MainActivity.statusWords;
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
                        if ((MainActivity.statusWords[9] & bit) > 0) {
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
                        flags = 0x8008 | areaButtonFlags;
                    }
                } else {
                    if ((words[40] & bit) > 0) {
                        // A set bit in word 40 adds an extra button before the final one, so a row
                        // gets one or two buttons.
                        addAreaButton(statusLayout, areaNumber, 32800, cellWidth);
                    }
                    flags = 32784;
                }
                addAreaButton(statusLayout, areaNumber, flags, cellWidth);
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
     * @param row    index into keyStateGrid
     */
    private void drawKeyRow(TableLayout layout, int row) {
        // Entry 0 of each row is the count of codes that follow, so codes sit at positions 1 to
        // length inclusive and the row array needs at least length + 1 entries. Column 1 is the
        // left edge and 128 the right edge.
        int length = MainActivity.keyStateGrid[row][0];
        // Both flags are fields that outlive a call, so each row starts with both off whatever the
        // previous row ended with.
        invertBits = false;
        highBitSet = false;
        int pos = 1;
        int column = 1;
        int group = 0;
        while (pos <= length) {
            int[][] grid = MainActivity.keyStateGrid;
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
                    // byte 0, from the current column up to gridRows - 1, and leaves column at
                    // gridRows.
                    if ((gridFill = grid[row][next]) == 0) {
                        for (; column < gridRows; column++) {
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
                        fillCells(layout, row + 1, column, end);
                        column = end;
                    }
                    continue;
                }
                case 9:
                    fillCells(layout, row + 1, column, 128);
                    break;
                case 10:
                case 11: {
                    // width taken by the codes up to the next 7, 8 or 9
                    int used = 0;
                    int following;
                    for (int i = next; i <= length; i = following) {
                        int[] codes = MainActivity.keyStateGrid[row];
                        following = i + 1;
                        int item = codes[i];
                        if (item == 8 || item == 9 || item == 7) {
                            break;
                        }
                        used += CostTable.getCost(item, group);
                    }
                    int end = 128 - used;
                    if (code == 10) {
                        end /= 2;
                    }
                    // Filling only happens rightwards and never past 128, so a sum above 128 gives
                    // a negative end and draws nothing.
                    if (end > column && end <= 128) {
                        fillCells(layout, row + 1, column, end);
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
            if ((currentCamera = parseCamera(cameraNames.get(index - 1))).useStoredUrl) {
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
                                        if (what == 701) {
                                            MainActivity activity = MainActivity.this;
                                            // loadTimeout is 30 while buffering and drops to 0
                                            // when buffering ends.
                                            activity.loadTimeout = 30;
                                            activity.loadingDialog.show();
                                        }
                                        // buffering ended
                                        if (what == 702) {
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
                // The image last stored for this camera, "image_<n>.png", is shown at half size
                // until the download replaces it. The placeholder is used when none is stored.
                ImageStore store = new ImageStore(this);
                store.setFileName("image_" + selectedCamera + ".png");
                store.setDirectoryName("images");
                store.setExternal(true);
                Bitmap bitmap = store.load();
                cachedBitmap = bitmap;
                if (bitmap == null) {
                    snapshotView.setImageResource(R.drawable.pic_50x50);
                } else {
                    snapshotView.setImageBitmap(scaleBitmap(bitmap, 0.5));
                }
                row.addView(snapshotView);
                // Only one download starts at a time. The dialog gets a 10 unit loadTimeout.
                if (!imageLoading) {
                    new ImageDownloadTask(snapshotView).execute(new String[]{currentCamera.snapshotUrl});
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
        TableRow buttonRow = new TableRow(this);
        buttonRow.setGravity(17);
        buttonRow.setPadding(0, 30, 0, 0);
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(0);
        buttonLayout.setHorizontalGravity(17);
        buttonLayout.setMinimumWidth(screenWidth);
        // The digit size is measured on a circle one seventh of a button wide. With a 1080 pixel
        // screen a button is 170 pixels and the circle 24. -3355444 is opaque light grey.
        int textSize = measureTextSize(drawArcBitmap((screenWidth - 60) / 6 / 7, 0.0F, 360.0F, -3355444), "0");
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
                Bitmap background = drawArcBitmap(buttonSize, 0.0F, 360.0F,
                        number == selectedCamera ? ContextCompat.getColor(this, R.color.colorOriBlue5)
                        : ContextCompat.getColor(this, R.color.colorOriBack1));
                int loading = camerasLoadingMask;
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
                    if ((camerasOfflineMask & bit) > 0) {
                        label = "X";
                    }
                    // -16777216 is opaque black.
                    icon = drawTextOnBitmap(withCamera, label, textSize, buttonSize / 2, -1.0F, -16777216);
                }
                button.setImageBitmap(icon);
                button.setBackgroundColor(0);
                button.setOnClickListener(cameraClickListener);
                button.setPadding(10, 5, 0, 0);
                cameraLayout.addView(button);
                TextView name = new TextView(this);
                name.setTextSize(8.0F);
                name.setGravity(17);
                name.setText(formatCameraName(cameraNames.get(camera)));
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
                button.setImageBitmap(overlayBitmap(drawArcBitmap(buttonSize, 0.0F, 360.0F,
                        ContextCompat.getColor(this, R.color.colorOriBack1)),
                        BitmapFactory.decodeResource(getResources(), R.drawable.full_screen_x50),
                        -1.0F, -1.0F));
                button.setBackgroundColor(0);
                listener = this.fullScreenClickListener;
            } else {
                button = new ImageButton(this);
                button.setMaxWidth(50);
                button.setImageBitmap(overlayBitmap(drawArcBitmap(buttonSize, 0.0F, 360.0F,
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
}
