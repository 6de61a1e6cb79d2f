/*
 * Builds WebActivity from chosen intents and reads the address its WebView last loaded, checking
 * how the event ID and query parameters are chosen. It also checks that leaving by back sets the
 * from_web preference and that the Connect screen clears it when it resumes.
 */
package com.alnolia.mtm2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String loadedUrl(Intent intent) {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The WebView is the only child of the content frame, because onCreate passes it to
        // setContentView.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void loadsTheEventPageFromConnectAndFromANotification() {
        SharedData.appHasJustOpened = true;
        Intent fromConnect = new Intent(context, WebActivity.class).putExtra("external_confid", "MTM2018").putExtra("secret", "qr secret");
        // Uri.Builder percent-encodes the space in the secret as %20.
        assertEquals(context.getString(R.string.web_url) + "MTM2018?secret=qr%20secret", loadedUrl(fromConnect));
        assertFalse(SharedData.appHasJustOpened);

        SharedData.context = context;
        // The stored confid is the fallback when the intent has no external_confid.
        SharedData.setConfid("mtm2018");
        Intent fromNotification = new Intent(context, WebActivity.class)
                .putExtra("notification_pressed", true).putExtra("qid", "7").putExtra("goto", "question");
        // The parameters appear in onCreate's loop order, goto before qid.
        assertEquals(context.getString(R.string.web_url) + "mtm2018?goto=question&qid=7", loadedUrl(fromNotification));
    }

    @Test
    public void leavingForTheConnectScreenSetsFromWebUntilItResumes() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        web.onBackPressed();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("from_web", false));

        SharedData.mainScreenJustOpened = false;
        // Building Notifications runs onResume, which the test expects to reset from_web to false.
        // Reading with a true default shows the value was written as false, not removed.
        Robolectric.buildActivity(Notifications.class).setup();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("from_web", true));
    }
}
