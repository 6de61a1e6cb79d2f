/*
 * Skips the camera by granting its permission and passing a decoded QR Result straight to
 * QRCodes.handleResult. The tests then check what is stored, which screen starts and which alert
 * shows. A known secret is expected to be looked up on the server, stored with its event and
 * handed to Notifications, which then locks on that event. An address ending in an event ID opens
 * that event, while the lookup still reports the code as invalid.
 */
package com.alnolia.mtm2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The camera's part: a decoded Result handed to QRCodes.handleResult. */
@RunWith(RobolectricTestRunner.class)
public class QRCodesTest {

    private QRCodes scan(String text) {
        // Camera permission is granted before the activity is built, so building it finds the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodes qr = Robolectric.buildActivity(QRCodes.class).setup().get();
        qr.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return qr;
    }

    @Test
    public void knownSecretJoinsItsEvent() throws InterruptedException {
        QRCodes qr = scan("qr-secret-expo");
        // The Notifications start comes only after the server answers, so the test waits for it.
        // peek leaves the intent in place for getNextStartedActivity below.
        assertTrue(MainLooper.idleUntil(() -> shadowOf(qr).peekNextStartedActivity() != null));

        SharedPreferences stored = qr.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
        assertEquals("EXPO", stored.getString("confid", null));
        assertEquals("qr-secret-expo", stored.getString("secret", null));
        Intent connect = shadowOf(qr).getNextStartedActivity();
        assertEquals(Notifications.class.getName(), connect.getComponent().getClassName());
        assertEquals("EXPO", connect.getStringExtra("external_confid"));
        assertEquals("qr-secret-expo", connect.getStringExtra("secret"));

        // Feeds the started intent to a real Notifications screen to see it join EXPO.
        Notifications screen = Robolectric.buildActivity(Notifications.class, connect).setup().get();
        TextView field = screen.findViewById(R.id.eventid);
        assertTrue(MainLooper.idleUntil(() -> !field.isEnabled()));
        assertEquals("EXPO", field.getText().toString());
    }

    @Test
    public void scanWithoutNetworkShowsTheConnectionAlert() throws Exception {
        try (NoNetwork offline = new NoNetwork()) {
            scan("qr-secret-expo");
            assertTrue(MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        }
        // Read after the try block, once the proxy selector is restored; the dialog itself
        // appeared while connections were failing.
        assertEquals("Connection error! Please make sure you are connected to the internet.", NotificationsTest.dialogMessage());
    }

    @Test
    public void unknownSecretShowsTheAlertAndAPageAddressOpensItsEvent() throws InterruptedException {
        QRCodes qr = scan("http://www.meetapp.example/app/MTM2018");
        // Expected at once, before the looper runs, with the event ID taken from the end of the
        // address.
        assertEquals("MTM2018", shadowOf(qr).getNextStartedActivity().getStringExtra("external_confid"));

        assertTrue(MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("The scanned QR code is invalid. Please try again.", NotificationsTest.dialogMessage());
    }
}
