/*
 * Hands RemoteMessage data maps straight to NotificationsMessagingService.onMessageReceived and
 * checks what lands in the shadow NotificationManager. It also checks how the preference switch
 * and counter hold messages back, and how the lock-screen service shows, opens and removes its
 * strip. Each receive builds a fresh service, but the posted notifications pile up within one
 * test, so later checks index or count past the earlier ones.
 */
package com.alnolia.mtm2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Push messages handed to the service as Google would, and the lock-screen notice. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsMessagingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Pairs alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException when the last key has no value.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    private List<Notification> receive(Map<String, String> data) {
        // A new service instance for each message, created but never started, so only
        // onMessageReceived's work runs.
        Robolectric.buildService(NotificationsMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Returns every notification posted so far in the test, not only the new one.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageBecomesANotificationThatOpensItsQuestion() {
        Notification posted = receive(data("title", "Vote", "message", "Question 7 is open", "qid", "7", "goto", "question")).get(0);
        assertEquals("Vote", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Question 7 is open", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("notification_pressed", false));
        assertEquals("7", tap.getStringExtra("qid"));
        assertEquals("question", tap.getStringExtra("goto"));

        // Index 1 because the first message's notification is still in the list. An empty map is
        // expected to give the default title and text.
        Notification plain = receive(data()).get(1);
        assertEquals("New Question", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", plain.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void settingsHoldMessagesBack() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notifications_new_message", false).apply();
        assertEquals(0, receive(data()).size());

        // With sync_frequency 3 and count 1, the cumulative sizes 0, 0, 1, 1 mean that of these
        // four messages only the third posts a notification.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notifications_new_message", true)
                .putString("sync_frequency", "3").putInt("count", 1).apply();
        assertEquals(0, receive(data()).size());
        assertEquals(0, receive(data()).size());
        assertEquals(1, receive(data()).size());
        assertEquals(1, receive(data()).size());
    }

    @Test
    public void messageWithAnEventWhileTheScreenIsOffStopsTheRunningNotice() {
        // Created but not started, so isInstanceCreated is true and no window is added.
        ServiceController<CustomNotifForOldVersions> notice = Robolectric.buildService(CustomNotifForOldVersions.class).create();
        // Screen off plus an eventid in the data is the case in which the test expects the running
        // notice to be stopped.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        receive(data("eventid", "MTM2018"));

        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(CustomNotifForOldVersions.class.getName(), stopped.getComponent().getClassName());
        // Resets instanceCreated, which is static.
        notice.destroy();
    }

    @Test
    public void lockScreenNoticeShowsTheMessageWhileItRuns() {
        Intent start = new Intent(context, CustomNotifForOldVersions.class).putExtra("eventid", "MTM2018")
                .putExtra("title", "Vote").putExtra("message", "Question 7 is open").putExtra("time", "03:07 PM")
                .putExtra("qid", "7").putExtra("goto", "question");
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand, which adds the strip
        // to the window manager.
        ServiceController<CustomNotifForOldVersions> notice = Robolectric.buildService(CustomNotifForOldVersions.class, start).create().startCommand(0, 1);
        assertTrue(CustomNotifForOldVersions.isInstanceCreated());

        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        TextView shown = (TextView) windows.getViews().get(0);
        // Title, message and time joined by newlines, as onStartCommand builds them.
        assertEquals("Vote\nQuestion 7 is open\n03:07 PM", shown.getText().toString());
        shown.performClick();
        // The click started WebActivity carrying the qid that onStartCommand captured.
        assertEquals("7", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("qid"));

        notice.destroy();
        assertFalse(CustomNotifForOldVersions.isInstanceCreated());
        // onDestroy removed the strip because notifView had been set.
        assertTrue(windows.getViews().isEmpty());
    }
}
