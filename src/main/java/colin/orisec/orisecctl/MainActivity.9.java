package colin.orisec.orisecctl;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.List;

/**
 * Chart screen. populateTable reads the static arrays and counts below as shared state, so they
 * must be sized before it runs. hourlyCounts is indexed [0..6][0..23].
 */
public class MainActivity extends AppCompatActivity {
    public static String areaNames[];
    public static int currentState;
    public static int[] defaultMask;
    public static int armedMask;
    public static int[] rowValues;
    public static int[] areaTotals;
    public static int[] zoneMasks;
    public static int[][] rowGrid;
    private static int themeColor;
    private static int highlightColor;
    public static int[] stateValues;
    public static int areaCount;
    public static int itemCount;
    public static List<String> zoneNames;
    public static int[][] hourlyCounts;
    public static int viewMode;
    VideoView videoView;
    private View.OnClickListener addClickListener;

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
                // to addClickListener. Several views in the row share that id.
                hbar.setId(e);
                hbar.setOnClickListener(addClickListener);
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
}
