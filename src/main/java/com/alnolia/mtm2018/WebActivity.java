/*
 * Builds the event page address from the web_url string plus an event ID and loads it into a
 * full-screen WebView with JavaScript on. On back, it records in the default preferences that the
 * person came from here.
 */
package com.alnolia.mtm2018;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

/**
 * Shows the event's web page: the event Notifications hands over, or, when a tapped notification
 * opens it without one, the stored event.
 */
public class WebActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedData.context = getApplicationContext();
        // Notifications opens this screen by itself only once per app start.
        SharedData.appHasJustOpened = false;

        Bundle extras = getIntent().getExtras();
        // An intent with no extras still yields the stored event and an address with no query
        // parameters.
        if (extras == null) extras = new Bundle();
        // external_confid wins, and the stored confid is only the fallback; for example, a tapped
        // notification carries only qid and goto.
        String confid = extras.getString("external_confid", SharedData.getConfid());

        // secret, goto and qid go along as query parameters when present.
        Uri.Builder url = Uri.parse(getString(R.string.web_url) + confid).buildUpon();
        for (String key : new String[]{"secret", "goto", "qid"}) {
            String value = extras.getString(key);
            // Empty values are skipped as well as missing ones, and keys are added in the order
            // secret, goto, qid, so a notification gives ...?goto=question&qid=7.
            if (value != null && !value.isEmpty()) url.appendQueryParameter(key, value);
        }

        WebView webView = new WebView(this);   // Programmatically initialize the web view
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(url.build().toString());
    }

    @Override
    public void onBackPressed() {
        // Read by Notifications.onResume when the person returns to the Connect screen.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("from_web", true).apply();
        super.onBackPressed();
    }
}
