/*
 * Holds the view helpers the other tests share, findText and writeScreen, and checks the first
 * start: with no sites the activity opens on the terms screen (997), and tapping ACCEPT stores
 * acceptedTerms 2 and moves to screen 0, which offers to add a new site.
 */
package colin.orisec.orisecctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The first view under root whose text is text, or null. */
    static TextView findText(View root, String text) {
        // Compares the whole text, so " 1" does not match inside " 11 - "; the search is
        // depth-first, so the first match in layout order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes the activity's screen, on white, as a PNG at path. */
    static void writeScreen(MainActivity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; createBitmap throws on a zero width or height, so
        // the window must have been laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White goes down first, so areas the views leave transparent come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (OutputStream os = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    @Test
    public void firstRunShowsTermsThenAcceptLeadsHome() {
        // a new process has no sites (earlier tests in this JVM may have left some)
        MainActivity.siteNames.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(997, MainActivity.clickCount);
        Button accept = (Button) findText(activity.findViewById(R.id.mainTable), "ACCEPT");
        assertNotNull(accept);

        accept.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, MainActivity.clickCount);
        // Accepted terms are stored as 2, the value the other tests seed to skip this screen.
        assertEquals(2, activity.getSharedPreferences("Orisec", 0).getInt("acceptedTerms", 0));
        assertNotNull(findText(activity.findViewById(R.id.mainTable), activity.getString(R.string.addNewSite)));
    }
}
