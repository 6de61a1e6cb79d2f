/*
 * Drives the Notifications activity through Robolectric against the server that ServerCom reaches,
 * waiting on the main looper where the answers arrive. It checks the field, buttons, toasts,
 * dialogs and the WebActivity start that follow. The @Before method sets SharedData's static flags
 * as on a first app start, so every test begins from the same state whatever ran before it.
 * connect types an ID, taps the button and waits for the outcome. launch, launcherIntent and
 * dialogMessage are shared with other test classes.
 */
package com.alnolia.mtm2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Connect screen against the stand-in server: start, Connect, Enter, Disconnect. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void firstOpen() {
        SharedData.context = context;
        SharedData.mainScreenJustOpened = true;
        SharedData.appHasJustOpened = true;
    }

    static Notifications launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so both onCreate and onResume
        // have run when this returns.
        return Robolectric.buildActivity(Notifications.class, intent).setup().get();
    }

    static Intent launcherIntent(Context context) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Notifications.class);
    }

    private Notifications connect(String confid) throws InterruptedException {
        // Cleared so this launch is not treated as the main screen's first opening.
        SharedData.mainScreenJustOpened = false;
        Notifications screen = launch(launcherIntent(context));
        field(screen).setText(confid);
        button(screen).performClick();
        // Waits for either outcome: the field locks when the join succeeds, or an alert dialog
        // appears when it fails. The idleUntil result is not checked, so a timeout falls through
        // to the test's own assertions.
        MainLooper.idleUntil(() -> !field(screen).isEnabled() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return screen;
    }

    private static TextView field(Notifications screen) {
        return screen.findViewById(R.id.eventid);
    }

    private static TextView button(Notifications screen) {
        return screen.findViewById(R.id.enter);
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void assertWebOpened(Notifications screen, String confid, String secret) {
        // getNextStartedActivity consumes the intent, so a second call checks the next start; the
        // Enter test relies on this.
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(confid, web.getStringExtra("external_confid"));
        // Passing null means the test expects no secret extra at all.
        assertEquals(secret, web.getStringExtra("secret"));
    }

    private void assertJoined(Notifications screen, String confid) {
        assertEquals(confid, field(screen).getText().toString());
        // A joined event shows as a locked field, the button relabelled Enter and the clear
        // control visible.
        assertFalse(field(screen).isEnabled());
        assertEquals("Enter", button(screen).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clear).getVisibility());
    }

    @Test
    public void startRejoinsTheLastEventThatTheServerReturns() throws InterruptedException {
        boolean[] joined = {false};
        // Registers this install for MTM2018 through ServerCom first, so the server has a last
        // joined event to report when the screen starts.
        ServerCom.registerForEvent("MTM2018", "", new ServerCallback() {
            public void onSuccess(String info) { joined[0] = true; }
            public void onError(String error) { }
        });
        assertTrue(MainLooper.idleUntil(() -> joined[0]));

        Notifications screen = launch(launcherIntent(context));
        assertTrue(MainLooper.idleUntil(() -> !field(screen).isEnabled()));

        assertJoined(screen, "MTM2018");
        assertEquals("MTM2018", screen.getSharedPreferences("Notifications", Context.MODE_PRIVATE).getString("confid", null));
        assertWebOpened(screen, "MTM2018", null);
        // Start-up is also expected to leave a non-empty push registration id in SharedData.
        assertFalse(SharedData.getRegid().isEmpty());
    }

    @Test
    public void startWithoutLastEventLeavesTheFieldOpen() throws InterruptedException {
        Notifications screen = launch(launcherIntent(context));
        // Waits until the field's horizontal gravity is left, the state the test expects once
        // start-up ends with no event to rejoin.
        assertTrue(MainLooper.idleUntil(() -> (field(screen).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT));

        assertTrue(field(screen).isEnabled());
        assertEquals("", field(screen).getText().toString());
        assertEquals("Connect", button(screen).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.clear).getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void connectWithAKnownIdJoinsAndOpensTheWebScreen() throws InterruptedException {
        // The surrounding spaces are expected to be trimmed. The field shows EXPO, while the
        // stored confid becomes expo2018, the url the server answers for that ID.
        Notifications screen = connect(" EXPO ");

        assertJoined(screen, "EXPO");
        assertEquals("Successfully connected to EXPO", ShadowToast.getTextOfLatestToast());
        assertEquals("expo2018", SharedData.getConfid());
        assertWebOpened(screen, "EXPO", null);
    }

    @Test
    public void connectWithAnUnknownIdShowsTheServersError() throws InterruptedException {
        Notifications screen = connect("NOPE");

        // Only the start of the message is fixed; the rest is not checked.
        assertTrue(dialogMessage().startsWith("Invalid Event ID."));
        assertTrue(field(screen).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void connectWithoutNetworkShowsTheConnectionError() throws Exception {
        // Connections fail only inside this block, because close restores the proxy selector.
        try (NoNetwork offline = new NoNetwork()) {
            Notifications screen = connect("EXPO");

            assertEquals("Connection error! Please make sure you are connected to the internet.", dialogMessage());
            assertTrue(field(screen).isEnabled());
        }
    }

    @Test
    public void connectWithABlankIdAsksForAValidOne() throws InterruptedException {
        // A field of spaces counts as blank, so the test expects the local prompt rather than a
        // server error.
        Notifications screen = connect("   ");

        assertEquals("Please enter a valid Event ID and try again.", dialogMessage());
        assertTrue(field(screen).isEnabled());
    }

    @Test
    public void enterReopensTheWebScreenWithTheEventAndSecret() throws InterruptedException {
        // Opened with external_confid and secret as a QR scan passes them, the automatic web start
        // carries no secret; only the Enter tap passes it along.
        Notifications screen = launch(launcherIntent(context).putExtra("external_confid", "EXPO").putExtra("secret", "qr-secret-expo"));
        assertTrue(MainLooper.idleUntil(() -> !field(screen).isEnabled()));
        assertWebOpened(screen, "EXPO", null);

        button(screen).performClick();

        assertWebOpened(screen, "EXPO", "qr-secret-expo");
    }

    @Test
    public void disconnectAnsweredYesLeavesTheEvent() throws Exception {
        Notifications screen = connect("MTM2018");
        // The first disconnect runs offline and must fail, leaving the event joined; the second,
        // back online, leaves it.
        try (NoNetwork offline = new NoNetwork()) {
            screen.findViewById(R.id.clear).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(MainLooper.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("There was a problem disconnecting from MTM2018")));
        }
        assertJoined(screen, "MTM2018");

        screen.findViewById(R.id.clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(MainLooper.idleUntil(() -> field(screen).isEnabled()));

        assertEquals("Successfully disconnected from MTM2018", ShadowToast.getTextOfLatestToast());
        assertEquals("", field(screen).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.clear).getVisibility());
        // The stored confid becomes an empty string rather than being removed, since the null
        // default would show a removal.
        assertEquals("", screen.getSharedPreferences("Notifications", Context.MODE_PRIVATE).getString("confid", null));
        assertEquals("", SharedData.getConfid());
    }
}
