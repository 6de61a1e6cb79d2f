/*
 * Checks that the Connect screen's settings button and its settings menu item each start
 * SettingsActivity. It also checks that switching off the first preference in the settings list
 * stops NotificationsMessagingService from posting.
 */
package com.alnolia.mtm2018;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.Preference;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsButtonAndMenuItemOpenTheSettings() {
        // Cleared so that building the screen does not take its first-open path.
        SharedData.mainScreenJustOpened = false;
        Notifications screen = Robolectric.buildActivity(Notifications.class).setup().get();

        screen.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsSwitchedOffOnTheScreenReachTheService() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Confirms the first row is the new-message switch before clicking it.
        assertEquals("notifications_new_message", ((Preference) settings.getListView().getAdapter().getItem(0)).getKey());
        // Clicking a switch preference's row toggles it and writes the default SharedPreferences;
        // the test expects this click to turn it off.
        shadowOf(settings.getListView()).performItemClick(0);

        NotificationsMessagingService service = Robolectric.buildService(NotificationsMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("title", "Hello")));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is expected to be posted, because the preference now reads false.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
