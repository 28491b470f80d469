/*
 * Checks how MyMessagingService.onMessageReceived turns a push message into a posted notification:
 * whether one is posted, and with which channel, sound, icon, title and text. Data messages are
 * filtered by a mask stored under the site's serial in the "Orisec" preferences, while
 * notification messages need no mask. Tests that read a channel's sound first build MainActivity,
 * which creates the channels. The last test ticks the notifications checkbox in settings and
 * checks the flag stored in the site's options.
 */
package colin.orisec.orisecctl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Used both as the message's "site" value and as the preference key of its mask, so the two
     * always match.
     */
    private static final String SERIAL = "A1B2C3D4E5F60718";

    private MyMessagingService service;

    /**
     * A negative mask stores nothing, for the no-mask cases. Every call sets up a new service, but
     * posted notifications build up in the one NotificationManager, so a second call returns both.
     */
    private List<Notification> receive(int mask, RemoteMessage message) {
        if (mask >= 0) {
            RuntimeEnvironment.getApplication().getSharedPreferences("Orisec", Context.MODE_PRIVATE)
                    .edit().putInt(SERIAL, mask).commit();
        }
        service = Robolectric.setupService(MyMessagingService.class);
        service.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static RemoteMessage event(String sound) {
        // In the body "01\\Zone 3 alarm", only the text after the backslash is posted as the
        // notification text.
        return new RemoteMessage.Builder("x")
                .addData("site", SERIAL)
                .addData("title", "Home")
                .addData("body", "01\\Zone 3 alarm")
                .addData("sound", sound)
                .build();
    }

    /** The posted large icon is scaled down, so the placeholders are told apart by their centre colour. */
    private void assertIcon(int id, Notification n) {
        Bitmap expected = BitmapFactory.decodeResource(service.getResources(), id);
        // Comparing the centre pixel tells the drawables apart even though the posted bitmap is
        // scaled.
        Bitmap posted = n.getLargeIcon().getBitmap();
        assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2),
                posted.getPixel(posted.getWidth() / 2, posted.getHeight() / 2));
    }

    /** On SDK 26+ the sound is the channel's: MainActivity.onCreate makes the channels. */
    private android.net.Uri channelSound(Notification n) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel finds the channel only because MainActivity.setup created it
        // beforehand.
        return manager.getNotificationChannel(n.getChannelId()).getSound();
    }

    private String raw(String name) {
        // Builds the android.resource URI form, so it can be compared with the channel's sound as
        // a string.
        return "android.resource://" + service.getPackageName() + "/raw/" + name;
    }

    @Test
    public void eventInMaskWithOwnSoundsPostsOnItsChannel() {
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Notification> all = receive(0x202, event("alarmEvent.mp3"));

        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("controlplus_id3", n.getChannelId());
        assertEquals(raw("house_alarm"), channelSound(n).toString());
        assertIcon(R.drawable.bell_red_80, n);
        assertEquals("Home", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Zone 3 alarm", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void eventInMaskWithoutOwnSoundsPostsPlain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Compared with the test above, both the mask (0x002, not 0x202) and the sound name (no
        // .mp3) differ. The result is the plain channel, the default sound and the infox64 icon.
        List<Notification> all = receive(0x002, event("alarmEvent"));

        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("controlplus_id", n.getChannelId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channelSound(n));
        assertIcon(R.drawable.infox64, n);
    }

    @Test
    public void eventNotInMaskPostsNone() {
        // The same mask 0x202 lets alarmEvent through but posts nothing for openEvent.
        assertEquals(0, receive(0x202, event("openEvent")).size());
    }

    @Test
    public void siteWithoutStoredMaskPostsNone() {
        assertEquals(0, receive(-1, event("alarmEvent")).size());
    }

    @Test
    public void notificationMessagePostsItsTitleAndBody() {
        Bundle bundle = new Bundle();
        // The gcm.n.* keys make RemoteMessage read the bundle as a notification message, with its
        // title, body and sound2.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Update");
        bundle.putString("gcm.n.body", "07\\New version out");
        bundle.putString("gcm.n.sound2", "openEvent");
        // notification messages skip the per-site mask: none is stored
        List<Notification> all = receive(-1, new RemoteMessage(bundle));

        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("Update", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New version out", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("controlplus_id4", n.getChannelId());

        // one without a sound posts plain, under its own id (the clock's time)
        bundle.remove("gcm.n.sound2");
        // The second post's id comes from the clock. Moving the clock 1 s gives it a new id, so it
        // is added instead of replacing the first, and the count reaches 2.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        all = receive(-1, new RemoteMessage(bundle));
        assertEquals(2, all.size());
        // The order of getAllNotifications is not relied on: whichever entry is not n is the new
        // one.
        assertEquals("controlplus_id", all.get(all.get(0) == n ? 1 : 0).getChannelId());
    }

    @Test
    public void tickingNotificationsStoresTheSiteFlag() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Orisec", Context.MODE_PRIVATE);
        // One site whose serial has mask 0x202 stored, with options0 0, so bit 1 starts clear.
        prefs.edit()
                .putInt("acceptedTerms", 2)
                .putString("appPassword", "")
                .putInt("listCount", 1)
                .putString("site0", "Home").putString("serial0", SERIAL).putInt("options0", 0)
                .putInt(SERIAL, 0x202)
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With no link up, the setup key opens settings, where the site's checkbox with id 7 is
        // shown.
        activity.findViewById(R.id.fbtn0).performClick();
        ShadowLooper.idleMainLooper();

        CheckBox notifications = (CheckBox) activity.findViewById(R.id.mainTable).findViewById(7);
        notifications.performClick();
        ShadowLooper.idleMainLooper();

        // bit 1 is what readSetupTable and every start subscribe the serial's topics on
        assertEquals(2, prefs.getInt("options0", 0) & 2);
        // Ticking the box sets only the options bit. The stored mask under the serial keeps 0x202.
        assertEquals(0x202, prefs.getInt(SERIAL, 0));
    }
}
