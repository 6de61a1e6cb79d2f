/*
 * Turns each incoming Firebase data message into a system notification, gated and styled by the
 * preferences that Notifications fills with defaults. makeNotification checks the on/off switches
 * and a stored "count" against sync_frequency, then fills missing message fields with defaults. On
 * a locked or dark screen it also stops any running CustomNotifForOldVersions service and, below
 * Lollipop and outside a call, starts it again with the message. Finally it stores qid and goto,
 * posts a notification that opens WebActivity with them, and resets the count.
 */
package com.alnolia.mtm2018;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Handles the push notifications
 */

public class NotificationsMessagingService extends FirebaseMessagingService {

    public static final String TAG = "GCM Demo";
    private NotificationManager mNotificationManager;

    /**
     * Static and incremented after each post, so each notification in this process gets its own id
     * and does not replace an earlier one; it starts again at 1 in a new process.
     */
    public static int nextNotificationId = 1;

    String cTime;

    DateFormat timeFormatter = new SimpleDateFormat("hh:mm aa");
    Date today;
    TelephonyManager telephonyManager;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read; the notification part of a message is not used.
        makeNotification(message.getData());
    }

    private void makeNotification(Map<String, String> data) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // count goes up by one for each skipped message and back to 1 after a shown one. With
        // sync_frequency "3": first message 1 < 3, stored 2, skipped; second 2 < 3, stored 3,
        // skipped; third 3 is not < 3, so it is shown and count returns to 1.
        int count = settings.getInt("count", 1);

        /*
          DEBUG FOR PUSH NOTIFICATIONS
         */
        Map<String, ?> allEntries = settings.getAll();
        for(Map.Entry<String, ?> entry : allEntries.entrySet())
            Log.d("heeeeey map values", entry.getKey() + ": " + entry.getValue().toString());

        // Messages dropped because either switch is off raise the count too. sync_frequency must
        // parse as an int, or parseInt throws.
        if ( !settings.getBoolean("notifications_new_message", true) ||
             !settings.getBoolean("netnotif", true) ||
             count < Integer.parseInt(settings.getString("sync_frequency", "1")))
        {
            settings.edit().putInt("count", count + 1).apply();
            return;
        }


        today = new Date();
        cTime = timeFormatter.format(today);

        String title = null;
        String eventid = null;
        String msg = null;
        String qid = null;
        String goTo = null;
        // Missing fields get fixed defaults; eventid "unknown" also keeps the locked-screen branch
        // below from running.
        if (data.get("title") != null) {
            title = data.get("title");
        }
        else {
            title = "New Question";
        }


        if (data.get("eventid") != null) {
            eventid = data.get("eventid");
        }
        else {
            eventid = "unknown";
        }


        if (data.get("message") != null) {
            msg = data.get("message");
        }
        else {
            msg = "Message";
        }

        if (data.get("qid") != null) {
            qid = data.get("qid");
        }
        else {
            qid = "";
        }

        if (data.get("goto") != null) {
            goTo = data.get("goto");
        }
        else {
            goTo = "";
        }

        // vibration pattern from settings
        long[] vibratePattern;
        // Values are delay, vibrate and pause in ms, so this waits 1000, vibrates 1000 and pauses
        // 1000; {0} gives no vibration.
        if(settings.getBoolean("notifications_new_message_vibrate", false)) {
            vibratePattern = new long[] {1000, 1000, 1000};
        }
        else {
            vibratePattern = new long[] {0};
        }


        // ringtone from settings
        Uri soundUri;
        // From Android O the channel created by Notifications decides sound and vibration, so
        // these builder values apply only below O.
        if(settings.getBoolean("notifications_new_message_sound", true))
            soundUri = Uri.parse(settings.getString("notifications_new_message_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        else {
            soundUri = Uri.parse("");
        }

        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = powerManager.isScreenOn();
        boolean phoneLocked = myKM.inKeyguardRestrictedInputMode();

        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // Only a message with a known eventid on a locked or screen-off device enters here; from
        // Lollipop on, the branch only stops a running CustomNotifForOldVersions.
        if (!"unknown".equals(eventid) && (phoneLocked || !screenOn)) {
            if (CustomNotifForOldVersions.isInstanceCreated()) {
                Intent stopIntent = new Intent(this.getApplicationContext(), CustomNotifForOldVersions.class);
                stopService(stopIntent);
            }
            // CALL_STATE_OFFHOOK means a call is active, so the custom service is not started
            // during a call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                Intent notifI = new Intent(this.getApplicationContext(), CustomNotifForOldVersions.class);
                notifI.putExtra("eventid", eventid);
                notifI.putExtra("message", msg);
                notifI.putExtra("title", title);
                notifI.putExtra("qid", qid);
                notifI.putExtra("goto", goTo);
                notifI.putExtra("time", cTime);
                startService(notifI);

            }
        }

        SharedPreferences.Editor editor = settings.edit();
        // qid and goto are kept in the default preferences as well as in the intent below.
        editor.putString("qid", qid).putString("goto", goTo).apply();

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent in = new Intent(this.getApplicationContext(), WebActivity.class);
        in.putExtra("notification_pressed", true);
        in.putExtra("qid", qid);
        in.putExtra("goto", goTo);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for these notifications
        // and overwrites its extras with this message's qid and goto.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notifsmall)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setSound(soundUri) // ringtone from settings
                .setVibrate(vibratePattern); // vibration pattern from setting

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(getString(R.string.notif_channel));
        }

        // The priority matters only below O; from O the channel's IMPORTANCE_HIGH decides heads-up
        // display.
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH); // high priority for heads-up notifications
        notificationBuilder.setContentIntent(pIntent);

        mNotificationManager.notify(nextNotificationId, notificationBuilder.build());
        nextNotificationId++;


        // reset the notification count only after the notification has been displayed
        SharedPreferences.Editor pref = settings.edit();
        pref.putInt("count", 1);
        pref.apply();
    }
}
