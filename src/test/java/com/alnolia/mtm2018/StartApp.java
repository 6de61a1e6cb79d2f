/*
 * Has no assertions: it launches the Connect screen as the launcher would and idles the main
 * looper for three seconds so the server's answers can arrive. It then prints the field, buttons,
 * latest dialog, toast and started activity for a person to read. Only an exception fails it.
 */
package com.alnolia.mtm2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric as the launcher does and prints what the Connect screen shows once
 * the server has answered. Run only when asked: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Notifications screen = NotificationsTest.launch(NotificationsTest.launcherIntent(RuntimeEnvironment.getApplication()));
        long end = System.currentTimeMillis() + 3000;
        // The condition is only a deadline, so this idles for the full three seconds whatever the
        // screen does.
        MainLooper.idleUntil(() -> System.currentTimeMillis() > end);

        TextView field = screen.findViewById(R.id.eventid);
        TextView connect = screen.findViewById(R.id.enter);
        TextView disconnect = screen.findViewById(R.id.clear);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when the screen started nothing, which the last line prints as nothing.
        Intent started = shadowOf(screen).getNextStartedActivity();
        System.out.println("=== Connect screen ===");
        System.out.println("Event ID field: \"" + field.getText() + "\" " + (field.isEnabled() ? "(enabled)" : "(locked)"));
        // isShown is false when the view or any ancestor is not visible, so this reports whether
        // the clear control is actually on screen.
        System.out.println("Buttons: \"" + connect.getText() + "\", \"" + disconnect.getText() + "\" " + (disconnect.isShown() ? "(shown)" : "(hidden)"));
        System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
        System.out.println("Toast: " + (ShadowToast.getTextOfLatestToast() == null ? "none" : ShadowToast.getTextOfLatestToast()));
        System.out.println("Started: " + (started == null ? "nothing" : started.getComponent().getShortClassName() + " " + started.getExtras()));
    }
}
