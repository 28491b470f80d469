/*
 * Receives Firebase Cloud Messaging messages and turns them into system notifications. A data
 * message is shown only if the "Orisec" preferences hold an int for its "site" key; that int is a
 * bit mask tested against the event type in "sound", deciding both whether to show it and whether
 * to use the event's own look. Notification-payload messages skip the filter. showNotification
 * maps an event type to a channel, sound and large icon and posts a notification that opens
 * MainActivity.
 */
package colin.orisec.orisecctl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyMessagingService extends FirebaseMessagingService {

    /**
     * Each event name matches with or without an ".mp3" suffix. Anything unmatched, including
     * "NORMAL", gets channel controlplus_id, the default notification sound and the infox64 icon.
     */
    private void showNotification(String title, String body, String sound) {
        // Initial channel, kept only by the zone and chain cases, which do not reassign it.
        String channel = "controlplus_id2";

        Uri soundui = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Default large icon; restoreEvent does not replace it, so it shares this icon with
        // unmatched names.
        Bitmap bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.infox64);

        switch(sound) {
            case "zoneEvent.mp3":
            case "zoneEvent": {
                // Sounds under res/raw are addressed by an android.resource URI built from the
                // package name, here ending in /raw/notify.
                soundui = Uri.parse("android.resource://" + this.getPackageName() + "/raw/notify");
                bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.flag_48_orange);
            }
            break;
            case "tamperEvent.mp3":
            case "tamperEvent": {
                // Tamper, priority and alarm events share this channel, sound and icon.
                channel = "controlplus_id3";
                soundui = Uri.parse("android.resource://" + this.getPackageName() + "/raw/house_alarm");
                bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.bell_red_80);
            }
            break;
            case "customEvent.mp3":
            case "customEvent": {
                channel = "controlplus_id";
                soundui = Uri.parse("android.resource://" + this.getPackageName() + "/raw/tolling_bell");
                bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.custom_64);
            }
            break;
            case "chainEvent.mp3":
            case "chainEvent": {
                soundui = Uri.parse("android.resource://" + this.getPackageName() + "/raw/notify");
                bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.chain_64);
            }
            break;
            case "testEvent.mp3":
            case "testEvent": {
                channel = "controlplus_id";
                soundui = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.test_80);
            }
            break;
            case "priorityEvent.mp3":
            case "priorityEvent": {
                channel = "controlplus_id3";
                soundui = Uri.parse("android.resource://" + this.getPackageName() + "/raw/house_alarm");
                bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.bell_red_80);
            }
            break;
            case "faultEvent.mp3":
            case "faultEvent": {
                channel = "controlplus_id";
                soundui = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.warningx48);
            }
            break;
            case "alarmEvent.mp3":
            case "alarmEvent": {
                channel = "controlplus_id3";
                soundui = Uri.parse("android.resource://" + this.getPackageName() + "/raw/house_alarm");
                bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.bell_red_80);
            }
            break;
            case "openEvent.mp3":
            case "openEvent": {
                // Open events are the only ones on channel controlplus_id4.
                channel = "controlplus_id4";
                soundui = Uri.parse("android.resource://" + this.getPackageName() + "/raw/door2");
                bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.opened_40);
            }
            break;
            case "restoreEvent.mp3":
            case "restoreEvent": {
                channel = "controlplus_id";
                soundui = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            default: {
                channel = "controlplus_id";
            }
            break;
        }

        Intent notify = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and closes activities above it instead
        // of stacking a new one.
        notify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The truncated time serves as both the PendingIntent request code and the notification
        // id, so notifications posted at different moments get separate ids and do not replace one
        // another.
        int reqcode = (int) System.currentTimeMillis();

        // FLAG_ONE_SHOT lets this PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, reqcode, notify, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.control_plus);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);
        // Sound is left out of the defaults because setSound supplies it on the next line.
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        notificationBuilder.setSound(soundui);
        // From Android 8.0 the channel's own settings, not setSound, decide the sound, so the
        // channel chosen above is what differs there.
        notificationBuilder.setChannelId(channel);

        notificationBuilder.setLargeIcon(bitmapicon);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(reqcode, notificationBuilder.build());
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String site;
        String body;
        String sound;
        String title;
        String subtitle;

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            site = data.get("site");
            body = data.get("body");
            sound = data.get("sound");
            title = data.get("title");
            subtitle = data.get("subtitle");

            //here we decide if we display any event depending on the user settings for this site
            SharedPreferences controlsettings = this.getSharedPreferences("Orisec", Context.MODE_PRIVATE);
            // Sites with no stored setting are dropped without any notification.
            if (controlsettings.contains(site)) {
                // Worked example: a setting of 0x210 (0x10 | 0x200) shows only openEvent among
                // known types, with its door sound; 0x10 alone shows it with the NORMAL look; 0
                // shows only unknown event types.
                int controlConf = controlsettings.getInt(site, 0);

                boolean showme = false;

                // drop a two-character prefix followed by a backslash
                if (body.length() > 2 && body.charAt(2) == '\\') {
                    // For example "01\Door open" becomes "Door open".
                    body = body.substring(3);
                }

                // Each known event tests one bit of controlConf, except tamper, below.
                switch (sound) {
                    case "zoneEvent.mp3":
                    case "zoneEvent": {
                        if ((controlConf & 0x100) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    case "tamperEvent.mp3":
                    case "tamperEvent": {
                        // Mask 3 covers bits 1 and 2, so tamper shows when either the priority bit
                        // or the alarm bit is set.
                        if ((controlConf & 3) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    case "customEvent.mp3":
                    case "customEvent": {
                        if ((controlConf & 0x80) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    case "chainEvent.mp3":
                    case "chainEvent": {
                        if ((controlConf & 0x400) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    case "testEvent.mp3":
                    case "testEvent": {
                        if ((controlConf & 0x20) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    case "priorityEvent.mp3":
                    case "priorityEvent": {
                        if ((controlConf & 1) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    case "faultEvent.mp3":
                    case "faultEvent": {
                        if ((controlConf & 4) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    case "openEvent.mp3":
                    case "openEvent": {
                        if ((controlConf & 0x10) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    case "alarmEvent.mp3":
                    case "alarmEvent": {
                        if ((controlConf & 2) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    case "restoreEvent.mp3":
                    case "restoreEvent": {
                        if ((controlConf & 0x40) > 0) {
                            showme = true;
                        }
                    }
                    break;
                    default: {
                        // unknown event types are always shown
                        showme = true;
                    }
                    break;
                }

                if(showme) {
                    // Bit 0x200 selects the event's own channel, sound and icon; without it
                    // "NORMAL" falls to the default branch of showNotification.
                    if ((controlConf & 0x200) > 0) {
                        showNotification(title, body, sound);
                    } else {
                        showNotification(title, body, "NORMAL");
                    }
                }
            }

        } else if (remoteMessage.getNotification() != null) {

            // Notification payloads bypass the site check and the bit mask.
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            sound = remoteMessage.getNotification().getSound();

            // drop a two-character prefix followed by a backslash
            if (body.length() > 2 && body.charAt(2) == '\\') {
                body = body.substring(3);
            }

            // a message without a sound posts as NORMAL
            showNotification(title, body, sound != null ? sound : "NORMAL");
        }
    }
}
