package colin.orisec.orisecctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.PanelStub;
import stubs.WebStub;

/**
 * The camera screen (snapshot, save, stored stream url) and the installer's heading logo, against
 * WebStub. Conscrypt off: the JDK's own TLS speaks to the stand-in's https side.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CameraTest {

    WebStub web;
    SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        web = WebStub.start(0, 0);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        MainActivity.cameraNames = new ArrayList<>();
        MainActivity.cameraUrls = new String[0];
        MainActivity.imageLoading = false;
        MainActivity.activeCameraMask = 0;
        MainActivity.cameraErrorMask = 0;
        MainActivity.currentVideoUrl = null;
        MainActivity.settingsLeft = false;
        MainActivity.connectRequested = false;
        MainActivity.supportLineCount = 0;
        MainActivity.installerWebAddress = "";
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        web.stop();
    }

    /** one site with this serial, terms accepted, the vendor's web host pointed at the stand-in */
    MainActivity launch(String serial) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Orisec", 0).edit();
        e.putInt("acceptedTerms", 2).putString("appPassword", "").putInt("listCount", 1)
                .putString("site0", "Home").putString("serial0", serial).putInt("index", 0).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("hosts", 0).edit()
                .putString("webHost", "127.0.0.1:" + web.httpPort()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    MainActivity cameraScreen(String... cameras) {
        for (String c : cameras) MainActivity.cameraNames.add(c);
        MainActivity activity = launch("0123456789ABCDEF");
        ImageButton key = new ImageButton(activity);
        key.setTag(9);
        activity.ClickHandler(key);
        return activity;
    }

    /** lets the AsyncTasks queued so far finish and runs what they post, at least once, until done holds */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        int rounds = 0;
        do {
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            queued.await(5, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        } while (!done.getAsBoolean() && ++rounds < 50);
        assertTrue(done.getAsBoolean());
    }

    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    String anran(String password) {
        return "anran 127.0.0.1:" + web.httpPort() + " [ap=admin:" + password + "][c=1][n=Front Door][s]";
    }

    @Test
    public void selectedCameraShowsItsSnapshot() throws Exception {
        MainActivity activity = cameraScreen(anran("cam123"));
        activity.findViewById(501).performClick();
        assertEquals(1, activity.selectedCamera);
        runUntil(() -> !MainActivity.imageLoading);

        Bitmap picture = shown(activity.snapshotView);
        assertEquals(0xff000000 | WebStub.colour(1), picture.getPixel(2, 2));
        assertEquals(MainActivity.screenWidth, picture.getWidth());
        assertFalse(activity.loadingDialog.isShowing());
    }

    @Test
    public void savedSnapshotIsTheNextVisitsPlaceholder() throws Exception {
        MainActivity activity = cameraScreen(anran("cam123"));
        activity.findViewById(501).performClick();
        runUntil(() -> !MainActivity.imageLoading);
        activity.findViewById(606).performClick();        // save
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "images/image_1.png");
        assertTrue(saved.exists());
        // a picture that can't be written is no success
        Bitmap recycled = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        recycled.recycle();
        assertFalse(new ImageFileStore(activity).saveBitmap(recycled));

        // next visit: the stored picture at half size, before the new download is applied
        activity.findViewById(501).performClick();
        Bitmap placeholder = shown(activity.snapshotView);
        assertEquals(160, placeholder.getWidth());
        assertEquals(0xff000000 | WebStub.colour(1), placeholder.getPixel(2, 2));
        runUntil(() -> !MainActivity.imageLoading);       // the new download ends in this test
    }

    @Test
    public void wrongCameraPasswordShowsTheSadFaceAndSavesNothing() throws Exception {
        MainActivity activity = cameraScreen(anran("wrong"));
        activity.findViewById(501).performClick();
        runUntil(() -> !MainActivity.imageLoading);

        assertEquals(R.drawable.sad_x50, shadowOf(activity.snapshotView.getDrawable()).getCreatedFromResId());
        assertFalse(activity.loadingDialog.isShowing());
        activity.findViewById(606).performClick();        // save: no picture came
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "images/image_1.png").exists());
    }

    @Test
    public void storedStreamUrlIsFetchedThenPlayed() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(web.clientSocketFactory());
        MainActivity activity = cameraScreen("partizan 127.0.0.1:" + web.httpsPort() + " [ap=admin:cam123][c=4][n=Garage]");
        activity.findViewById(501).performClick();
        assertEquals(1, MainActivity.activeCameraMask);   // loading
        runUntil(() -> MainActivity.activeCameraMask == 0);

        assertEquals(0, MainActivity.cameraErrorMask);
        VideoView video = activity.findViewById(R.id.myVideoView);
        assertTrue(shadowOf(video).getVideoURIString().startsWith("rtsp://admin:cam123@127.0.0.1:8554/live/4"));
        assertFalse(activity.loadingDialog.isShowing());
    }

    @Test
    public void panelsOwnCameraListReachesAStoredStreamUrlAndACameraAtTheSitesAddress() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(web.clientSocketFactory());
        PanelStub panel = PanelStub.start(0);
        panel.setWebPorts(web.httpPort(), web.httpsPort());
        try {
            LinkTest.addSite(RuntimeEnvironment.getApplication(), "127.0.0.1", panel.port(), PanelStub.DEFAULT_CODE, "10 s");
            MainActivity activity = LinkTest.launchAndTapSite();
            assertTrue(LinkTest.waitFor(() -> MainActivity.connectionState == 100, 10000));
            ImageButton key = new ImageButton(activity);
            key.setTag(9);
            activity.ClickHandler(key);
            assertTrue(LinkTest.waitFor(() -> MainActivity.cameraNames.size() == 6, 10000));
            ShadowLooper.idleMainLooper();

            activity.findViewById(504).performClick();    // Garage: its url is kept by the camera server
            runUntil(() -> MainActivity.activeCameraMask == 0);
            VideoView video = activity.findViewById(R.id.myVideoView);
            assertTrue(shadowOf(video).getVideoURIString().startsWith("rtsp://admin:cam123@127.0.0.1:8554/live/4"));

            activity.findViewById(506).performClick();    // Shed: no host in its entry, the site's 127.0.0.1
            runUntil(() -> !MainActivity.imageLoading);
            assertEquals(0xff000000 | WebStub.colour(6), shown(activity.snapshotView).getPixel(2, 2));
        } finally {
            LinkTest.disconnect(panel);
        }
    }

    @Test
    public void unknownStoredCameraIsMarkedOffline() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(web.clientSocketFactory());
        MainActivity activity = cameraScreen("partizan 127.0.0.1:" + web.httpsPort() + " [ap=admin:cam123][c=9][n=Garage]");
        activity.findViewById(501).performClick();
        runUntil(() -> MainActivity.activeCameraMask == 0);

        assertEquals(1, MainActivity.cameraErrorMask);       // the button shows "X"
        assertEquals("", MainActivity.cameraUrls[0]);
        assertFalse(activity.loadingDialog.isShowing());
    }

    /** leaving settings with the support lines read: line 9 is the company id whose logo is fetched */
    MainActivity leaveSettingsWithCompany(String companyId, String serial) {
        MainActivity.supportValues = new String[]{"", "", "", "", "", "", "", "", "", companyId};
        MainActivity.supportLineCount = 10;
        MainActivity.settingsLeft = true;
        return launch(serial);
    }

    @Test
    public void knownCompanyLogoAndDetailsAreShownInTheHeading() throws Exception {
        MainActivity activity = leaveSettingsWithCompany("demo01", "0123456789ABZA01");
        runUntil(() -> activity.currentBitmap != null);

        ImageButton logo = activity.findViewById(R.id.tbtn1);
        Bitmap drawn = shown(logo);
        assertEquals((int) (MainActivity.screenWidth * 0.4), drawn.getWidth());
        assertEquals(0xff000000 | WebStub.LOGO_COLOUR, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        assertEquals(WebStub.DETAILS[0], ((TextView) activity.findViewById(R.id.textViewPhoneNum)).getText().toString());
        assertEquals(WebStub.DETAILS[6], ((TextView) activity.findViewById(R.id.appControl)).getText().toString());
        logo.performClick();                              // the installer's web address, kept with a "ZA" serial
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://" + WebStub.DETAILS[1], opened.getDataString());
    }

    @Test
    public void unknownCompanyFallsBackToTheAppLogo() throws Exception {
        MainActivity.installerWebAddress = "www.security-panels.example";   // the last site's web address
        MainActivity activity = leaveSettingsWithCompany("nobody", "0123456789ABCDEF");
        runUntil(() -> web.requestCount() == 2);          // the details, then the logo

        assertNull(activity.currentBitmap);
        Bitmap appLogo = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.control_plus);
        assertTrue(shown((ImageButton) activity.findViewById(R.id.tbtn1)).sameAs(appLogo));
        activity.findViewById(R.id.tbtn1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
