package colin.orisec.orisecctl;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public static int           appOptions;
    public static int           armOption;
    /**
     * Index of the area shown in the single-area view, counted from 0.
     */
    public static int           currentArea;
    public static String[]      areaNames;
    public static int[]         areaTypes;
    public static int           accentColor;
    public static int[]         areaProgress;
    public static int           armedMask;
    public static int[]         areaTotals;
    public static int[]         areaCounts;
    public static int           connectionState; // 0 = offline, above 0 = connecting, 100 and above = connected
    public static int[]         bypassZones;
    public static int[]         zoneMasks;
    public static int           swapCount;
    private static int          columnCount;
    private static int          themeColor;
    public static String[]      buttonLabels;
    private static int          screenHeight;
    private static int          screenWidth;
    public static String        areaLabel;
    public static String        activeKeyText;
    public static int           areaCount;
    public static List<String>  zoneNames;
    public static int           armedStatus;
    public static String        statusText;
    public static int           maxProgress;
    /**
     * Per area, the last zone number shown; 0 means none yet.
     */
    private static int[]        emptyBuffer;
    public static int           buttonCount;
    public static int[]         areaStates;
    public static int           selectedIndex;
    public static List<String>  siteNames;
    public static List<Integer> siteFlags;
    public static List<Integer> rgbColours;
    public static List<Integer> heights;
    public static int           clickCount;
    public boolean              forward;  // step to another area on the next redraw
    public boolean              backward; // step through the areas in reverse
    public int[]                activeZoneCounts;
    public List<Integer>        partIndexes;
    int[]                       buttonIcons;
    int[]                       areaIcons;
    int[]                       zoneIcons;
    int[]                       siteIcons;
    int[]                       statusIcons;
    ImageView                   logoView;
    Bitmap                      cachedBitmap;
    VideoView                   videoView;
    private View.OnClickListener backClickListener;
    private View.OnClickListener areaClickListener2;
    private View.OnClickListener menuClickListener;
    private View.OnClickListener arrowClickListener;
    private View.OnClickListener buttonClickListener;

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

        // emptyBuffer keeps, per area, the last zone number shown. It is kept across redraws and
        // reallocated only when the area count changes. A new array is all 0, so the cycle starts
        // again from the lowest active zone.
        if (emptyBuffer.length != areaCount)
            emptyBuffer = new int[areaCount];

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
                    ivbat.setOnClickListener(backClickListener);

                    // The tag carries the description text for this icon.
                    ivbat.setTag (getResources().getString(R.string.AcOkBatOk));
                    layoutCenter.addView(ivbat);
                }
                else {
                    android.widget.ImageView ivbat = new android.widget.ImageView(this);
                    ivbat.setImageResource(R.drawable.bat_red_charging);
                    ivbat.setMinimumWidth(screenWidth / 10);
                    ivbat.setOnClickListener(backClickListener);

                    ivbat.setTag(getResources().getString(R.string.AcOkBatLow));
                    layoutCenter.addView(ivbat);
                }
            }
            else {
                if ((areaStates[31] & armedMask) == 0) {
                    android.widget.ImageView ivbat = new android.widget.ImageView(this);
                    ivbat.setImageResource(R.drawable.bat_green);
                    ivbat.setMinimumWidth(screenWidth / 10);
                    ivbat.setOnClickListener(backClickListener);

                    ivbat.setTag(getResources().getString(R.string.AcOffBatOk));
                    layoutCenter.addView(ivbat);
                }
                else {
                    android.widget.ImageView ivbat = new android.widget.ImageView(this);
                    ivbat.setImageResource(R.drawable.bat_red);
                    ivbat.setMinimumWidth(screenWidth / 10);
                    ivbat.setOnClickListener(backClickListener);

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
                ivpa.setOnClickListener(backClickListener);

                ivpa.setTag(getResources().getString(R.string.PaActive));
                layoutCenter.addView(ivpa);
            }

            if (((areaStates[8] | areaStates[10]) & armedMask) > 0) {
                android.widget.ImageView ivbell = new android.widget.ImageView(this);
                ivbell.setImageResource(R.drawable.bell_red);
                ivbell.setMinimumWidth(screenWidth / 10);
                ivbell.setOnClickListener(backClickListener);

                ivbell.setTag(getResources().getString(R.string.AlarmActive));
                layoutCenter.addView(ivbell);
            }

            if ((areaStates[21] & armedMask) > 0) {
                android.widget.ImageView ivfault = new android.widget.ImageView(this);
                ivfault.setImageResource(R.drawable.fault_yellow);
                ivfault.setMinimumWidth(screenWidth / 10);
                ivfault.setOnClickListener(backClickListener);

                ivfault.setTag(getResources().getString(R.string.SystemFault));
                layoutCenter.addView(ivfault);
            }

            if ((areaStates[48] & armedMask) > 0) {
                android.widget.ImageView iveng = new android.widget.ImageView(this);
                iveng.setImageResource(R.drawable.engineer);
                iveng.setMinimumWidth(screenWidth / 10);
                iveng.setOnClickListener(backClickListener);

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
                        if (areaName == "") {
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
                                    while ((j < partIndexes.size() && partIndexes.get(j) <= emptyBuffer[i])) {
                                        j++;
                                    }
                                    if (j >= partIndexes.size())
                                        j = 0;
                                    temp = j;
                                }

                                zoneText = String.format(getResources().getString(R.string.zone) + " %d " + getResources().getString(R.string.active), partIndexes.get(temp));

                                // Stores the zone just shown so the next redraw advances past it.
                                // This value is also read below to look up the zone's name.
                                emptyBuffer[i] = partIndexes.get(temp);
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
                            if (zoneNames.get(emptyBuffer[i] - 1).length() > 0) {
                                android.widget.TextView textZone = new android.widget.TextView(this);
                                textZone.setText(zoneNames.get(emptyBuffer[i] - 1));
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

                    if (areaName == "") {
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
                    // heights.get(selectedIndex) chooses the entry in siteIcons.
                    buttonBitmap = overlayBitmap(bitmap, BitmapFactory.decodeResource(getResources(), siteIcons[heights.get(selectedIndex)]), -1, imagePadding);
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
                // shared areaClickListener2.
                imageLabel.setId(100 + selectedIndex);

                imageLabel.setOnClickListener(areaClickListener2);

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
                        buttonBitmap = overlayBitmap(buttonBitmap, BitmapFactory.decodeResource(getResources(), siteIcons[heights.get(si)]), -1, imagePadding);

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
                        imageLabel.setOnClickListener(areaClickListener2);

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

}
