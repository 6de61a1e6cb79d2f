/*
 * Shows a push message as a tappable text strip in a system window that appears over the lock
 * screen and turns the screen on. Each start command builds the strip from the intent's extras. It
 * replaces any strip this instance already shows and keeps the new one in notifView, which
 * onDestroy removes. A tap opens the question in WebActivity and stops the service.
 */
package com.alnolia.mtm2018;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows a push message over the lock screen on Android versions below Lollipop.
 * NotificationsMessagingService stops a running one before it starts the next, so at most one is
 * shown.
 */
public class CustomNotifForOldVersions extends Service {

    /**
     * Static, so one value serves every instance in the process. It is true from onCreate until
     * onDestroy, and isInstanceCreated lets callers ask whether a notice is alive.
     */
    private static boolean instanceCreated = false;

    private WindowManager windowManager;
    private View notifView;

    public static boolean isInstanceCreated() {
        return instanceCreated;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instanceCreated = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read into finals here because the click listener below runs later and captures them.
        final String qid = intent.getStringExtra("qid");
        final String goTo = intent.getStringExtra("goto");

        TextView text = new TextView(this);
        // A missing extra prints as the text null, because getStringExtra gives null and string
        // concatenation writes it out.
        text.setText(intent.getStringExtra("title") + "\n" + intent.getStringExtra("message") + "\n" + intent.getStringExtra("time"));
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xee1565c0);
        text.setPadding(32, 32, 32, 32);

        // A tap opens the message's question, as the notification does.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(), WebActivity.class);
                in.putExtra("notification_pressed", true);
                in.putExtra("qid", qid);
                in.putExtra("goto", goTo);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
                // Stopping the service runs onDestroy, which takes the strip off the window.
                stopSelf();
            }
        });

        // A system window with FLAG_SHOW_WHEN_LOCKED shows over the lock screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A start that reaches a still-running instance replaces its message.
        if (notifView != null) windowManager.removeView(notifView);
        windowManager.addView(text, params);
        notifView = text;
        // Not sticky, so after its process is killed the system does not restart the service by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // notifView stays null when no start command ran, so a service that was only created has
        // nothing to remove.
        if (notifView != null) windowManager.removeView(notifView);
        instanceCreated = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
