package colin.orisec.orisecctl;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    public static int armedMask;
    public static String[] partLabels;
    public static String areaLabel;

    int[] arrayH;
    VideoView videoView;

    private View.OnClickListener areaListener;
    private View.OnClickListener filterToggleListener;
    private View.OnClickListener closeClickListener;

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
            reset.setId(armedMask + 9000);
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


}
