/*
 * Runs the event connect screen. The user types an event id or receives one, the server registers
 * this device for it, and the screen switches between two states: a "Connect" state with an
 * editable field, and an "Enter" state with a locked field, a visible disconnect button and an
 * Enter button that opens WebActivity. onCreate first sets preference defaults, the notification
 * channel and the push token. It then either connects at once to an id passed in the intent or,
 * while SharedData.mainScreenJustOpened is set, registers the app instance and reconnects to the
 * last event the server reports. The connected id is kept under "confid" in a private preferences
 * file that QRCodes also writes, and server calls go through ServerCom with ServerCallback
 * results.
 */
package com.alnolia.mtm2018;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * initializes the Connect screen and handles Connect screen button functionality
 */
public class Notifications extends Activity {
    
    /**
     * Key for the push token, used both in the private Notifications preferences file and in the
     * default preferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key for the version code that storeRegistrationId saves beside the token.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /* Converting the time in 12 hour format */
    DateFormat dateTime = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");

    AtomicInteger msgId = new AtomicInteger();

    String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * enterEventID holds the event id text; connect and disconnect are text views used as buttons,
     * and their click listeners and visibility change with the connection state.
     */
    TextView enterEventID, disconnect, connect;
    /**
     * Push token filled in by getRegistrationId in onCreate; sendRegistrationIdToBackend reads it
     * when the request body is built.
     */
    String regid;
    /**
     * Taken from the "secret" intent extra, which QRCodes fills with the scanned text, and handed
     * on to WebActivity by the Enter button; stays null when the screen opens without that extra.
     */
    String secret;
    ImageButton settingsButton;
    /**
     * Application context.
     */
    Context context;
    /*
    * Dialog box YES/NO response
    * */
    DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
        /**
         * disconnects from the event when the YES button is clicked
         * @param dialogInterface
         * @param i
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // i is the DialogInterface button constant. The same listener is set on "No", which
            // gives BUTTON_NEGATIVE and so only closes the dialog.
            switch (i){
                case DialogInterface.BUTTON_POSITIVE: // "YES" response
                    // disconnect from event
                    sendDisconnect(enterEventID.getText().toString());
                    break;
            }
        }
    };
    /*
    * Dialog box YES/NO response
    * */
    DialogInterface.OnClickListener dialogYesNoListenerExit = new DialogInterface.OnClickListener() {
        /**
         * disconnects from the event and closes the screen when the YES button is clicked
         * @param dialogInterface
         * @param i
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i){
                case DialogInterface.BUTTON_POSITIVE: // "YES" response 1
                    sendDisconnect(enterEventID.getText().toString());
                    // finish() runs as soon as the logout request has been started, without
                    // waiting for its result.
                    finish();
                    break;
            }
        }
    };

    /**
     * NewApi lint is silenced for the whole method; the API 26 channel calls in it sit behind the
     * SDK_INT check.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context, not this activity, goes into the static SharedData holder, so
        // it does not tie the holder to this screen.
        SharedData.context = getApplicationContext();

        // With the action bar hidden, the settings image button below is the visible way to reach
        // SettingsActivity.
        super.getActionBar().hide();

        // isTablet counts only xlarge screens, so a large-size layout still gets sensor portrait.
        if (isTablet(getApplicationContext()))
        {
            //LANDSCAPE
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            //PORTRAIT
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        
        // init Settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Ensure the default values are set only once.
        settings.edit().putString("sync_frequency", settings.getString("sync_frequency", "1")).apply();
        // Each line writes back the stored value, or the default when the key is missing, so user
        // choices survive and a first run fills in defaults. NotificationsMessagingService reads
        // these same keys to decide whether to show a push and with what sound and vibration.
        settings.edit().putBoolean("notifications_new_message", settings.getBoolean("notifications_new_message", true)).apply();
        settings.edit().putBoolean("netnotif", settings.getBoolean("netnotif", true)).apply();
        settings.edit().putBoolean("agnotif", settings.getBoolean("agnotif", false)).apply();
        settings.edit().putBoolean("notifications_new_message_sound", settings.getBoolean("notifications_new_message_sound", false)).apply();
        settings.edit().putBoolean("notifications_new_message_vibrate", settings.getBoolean("notifications_new_message_vibrate", true)).apply();
        // Unlike the apply() calls above, commit() writes to disk before returning.
        settings.edit().putString("notifications_new_message_ringtone", settings.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound")).commit();

        setContentView(R.layout.activity_notifications);

        enterEventID = (TextView) findViewById(R.id.eventid); // in progress textview
        connect = (TextView) findViewById(R.id.enter); // connect button textview

        /*
          Connect button listener
          @param view
         */
        connect.setOnClickListener(new View.OnClickListener() {
            // Same behaviour as the listener enableEventTextField installs; disableEventTextField
            // replaces it with one that opens WebActivity.
            @Override
            public void onClick(View v) {
                // The field is read at click time, so text set by code before performClick is what
                // gets sent.
                String confid = enterEventID.getText().toString();
                sendConnect(confid);
            }
        });

        disconnect = (TextView) findViewById(R.id.clear); // disconnect button textview
        // Hidden until a connection succeeds; disableEventTextField shows it and
        // enableEventTextField hides it again.
        disconnect.setVisibility(View.GONE);



        /*
          Disconnect button listener
          @param view
         */
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share dialogYesNoListener, which acts only on the positive button.
                new AlertDialog.Builder(Notifications.this)
                        .setMessage("This will end your session. Are you sure you want to end now?")
                        .setPositiveButton("Yes", dialogYesNoListener)
                        .setNegativeButton("No", dialogYesNoListener)
                        .show();
            }
        });

        settingsButton = (ImageButton) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in1 = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(in1);
            }
        });

        /**
         * Notifications Channel for Android O
        */
        context = getApplicationContext();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O notifications need a channel, and NotificationsMessagingService posts
            // to this same R.string.notif_channel id. The pattern {0, 1000, 1000} means no delay,
            // vibrate 1000 ms, then pause 1000 ms.
            NotificationChannel channel = new NotificationChannel(getString(R.string.notif_channel), getString(R.string.notif_channel_desc), NotificationManager.IMPORTANCE_HIGH);
            channel.setVibrationPattern(new long[]{0, 1000, 1000});
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Creating a channel with an id that already exists keeps that channel's importance
            // and vibration as first set, so these values take effect only on the first creation.
            manager.createNotificationChannel(channel);
        }

        /*
         * Receive data from intent
         */
        Bundle extras = this.getIntent().getExtras();
        context = getApplicationContext();

        Log.d("watch", "Heeello from init");
        // When Firebase has a token, this call also writes it to both preference files and to
        // SharedData.
        regid = getRegistrationId(this);

        Log.d("associate", "Yee regid: " + regid);

        // QRCodes opens this screen with external_confid and secret extras.
        if (extras != null) {
            String extConfid = extras.getString("external_confid");
            secret = extras.getString("secret");
            // With an id in the intent the screen connects straight away and returns, so the
            // startup registration below is skipped for this creation; secret is read even when no
            // id is given.
            if(extConfid != null) {
                Log.d("error", "eeee 1");
                enterEventID.setText(extConfid);
                // performClick runs the current connect listener at once, which calls sendConnect
                // with the text just set.
                connect.performClick();
                System.out.println(extras+"tt");
                return;
            }
        }

        // The flag is cleared before the requests start, so the chain below runs once until
        // something sets it again.
        if (SharedData.mainScreenJustOpened) {
            SharedData.mainScreenJustOpened = false;

            // Startup chain: register this app instance, then fetch the regid and register for
            // push, and also reconnect to the last event id taken from the registration reply.
            ServerCom.registerAppInstance(new ServerCallback() {
                @Override
                public void onSuccess(String info) {
                    ServerCom.acquireRegid(new ServerCallback() {
                        @Override
                        public void onSuccess(String info) {
                            // registerForPush is called on both success and error of acquireRegid.
                            ServerCom.registerForPush();
                        }
                        @Override
                        public void onError(String error) {
                            ServerCom.registerForPush();
                        }
                    });

                    final String lastConfid = ServerCom.extractLastConfid(info);
                    // An empty id means the server reported no earlier event, so the field is made
                    // editable.
                    if (!lastConfid.isEmpty()) {

                        ServerCom.registerForEvent(lastConfid, "", new ServerCallback() {
                            @Override
                            public void onSuccess(String info) {
                                // Same success steps as sendConnect, but without the toast;
                                // WebActivity opens only while SharedData.appHasJustOpened is set,
                                // and it gets no secret extra.
                                storeConfId(getApplicationContext(), lastConfid);
                                disableEventTextField(lastConfid);

                                if (SharedData.appHasJustOpened) {
                                    Intent in1 = new Intent(getBaseContext(), WebActivity.class);
                                    in1.putExtra("external_confid", lastConfid);
                                    startActivity(in1);
                                }
                            }
                            @Override
                            public void onError(String error) {
                                new AlertDialog.Builder(Notifications.this)
                                        .setMessage("There was an error connecting to the event: " + lastConfid + ". Please make sure you are connected to the internet and try again.")
                                        .setPositiveButton("Ok", null)
                                        .show();
                            }
                        });
                    } else {
                        enableEventTextField();
                    }
                }
                @Override
                public void onError(String error) {
                    // A failed instance registration is only printed; the screen keeps whatever
                    // state its layout set.
                    System.out.println(error);
                }
            });
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() then returns this newer intent, but onCreate does not run again, so the
        // external_confid handling there does not see it.
        setIntent(intent);
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Same target as the settings image button.
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Clears the from_web flag when it is set; resuming does nothing else.
        if (sharedPref.getBoolean("from_web", false)) {
            sharedPref.edit().putBoolean("from_web", false).apply();
            return;
        }
    }

    /**
     * Gets the current registration ID for the application from Firebase.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // Token from Firebase; when it is null or empty the last stored token is returned instead,
        // or "" if none was ever stored.
        final SharedPreferences prefs = getNotificationsPreferences(context);
        String regid = FirebaseInstanceId.getInstance().getToken();
        Log.d("error", "What the heeeeck");
        Log.d("error", "This is the regid: " + regid);
        if (regid == null || regid.isEmpty()) {
            return prefs.getString(PROPERTY_REG_ID, "");
        }
        // A fresh token is copied to the private file, the default preferences and SharedData, so
        // the fallback above can find it later.
        prefs.edit().putString(PROPERTY_REG_ID, regid).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROPERTY_REG_ID, regid).apply();
        SharedData.setRegid(regid);
        return regid;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences getNotificationsPreferences(Context context) {
        // The file is named after this class's simple name, so QRCodes opens the same file by that
        // name and its "confid" lands where storeConfId writes.
        return getSharedPreferences(Notifications.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Reads the version code of this app's own package; a NameNotFoundException is turned into
        // an unchecked RuntimeException.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }



    /**
     * Stores the registration id and app versionCode in the
     * application's {@code SharedPreferences}.
     *
     * @param context
     *            application's context.
     * @param regId
     *            registration id
     */
    public void storeRegistrationId(Context context, String regId) {
        // Writes to the private Notifications file only, not to the default preferences where
        // getRegistrationId also puts the token.
        final SharedPreferences prefs = getNotificationsPreferences(context);

        int appVersion = getAppVersion(context);
        Log.i("error", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes both values before returning.
        editor.commit();
    }

    /**
     * Stores the confid in the application's {@code SharedPreferences}.
     *
     * @param context
     *            application's context.
     * @param confid
     *            confid string
     */
    private void storeConfId(Context context, String confid) {
        // sendDisconnect stores "" here when leaving an event; commit() writes before returning.
        final SharedPreferences prefs = getNotificationsPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("confid", confid);
        editor.commit();

    }

    /**
     * disables the textfield when an event is in progress
     * @param confid
     */
    private void disableEventTextField(final String confid) {
        Log.d("entered", "disable");
        // Switches the screen to the connected state: the id is shown centred and locked, and the
        // connect button becomes "Enter".
        enterEventID.setText(confid);
        enterEventID.setGravity(Gravity.CENTER);
        enterEventID.setEnabled(false);
        connect.setText("Enter");

        // The new listener opens WebActivity with the captured confid and the secret field's value
        // at click time, and makes no server call.
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in1 = new Intent(getBaseContext(), WebActivity.class);
                in1.putExtra("external_confid", confid);
                in1.putExtra("secret", secret);
                startActivity(in1);
            }
        });
        disconnect.setVisibility(View.VISIBLE);
        Log.d("finished", "disable");
    }

    /**
     * enables the textfield when no event is in progress
     */
    private void enableEventTextField() {
        // Back to the unconnected state: empty, editable, left-aligned field, a Connect button
        // that calls sendConnect, and the disconnect button hidden.
        enterEventID.setText("");
        enterEventID.setEnabled(true);
        enterEventID.setGravity(Gravity.LEFT);
        connect.setText("Connect");

        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String confid = enterEventID.getText().toString();
                sendConnect(confid);
            }
        });

        disconnect.setVisibility(View.GONE);
    }

    /**
     * Sends the registration id to the backend.
     *
     */
    private void sendRegistrationIdToBackend() {
        // POSTs the form fields regid and device=android to R.string.register_url. The reply is
        // parsed only to log its "status", and JSON or network errors are only printed.
        StringRequest sr = new StringRequest(Request.Method.POST,getString(R.string.register_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    System.out.println("register Response: " + response);
                    JSONObject jsObj = new JSONObject(response);
                    String servResponse = jsObj.getString("status");
                    System.out.println("register Response: " + response + "Status: " + servResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> params = new HashMap<String, String>();

                // getParams runs when Volley builds the body, so regid is read at send time, not
                // when the request object is created.
                params.put("regid",regid);
                params.put("device","android");
                return params;
            }
        };

        // Each call builds a new request queue.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(sr);

    }

    /*
     * Logs out from the current event.
     * Return to main screen.
     */
    private void sendDisconnect(final String confid) {
        // With an empty id no request is sent, so the action does nothing.
        if (confid.isEmpty()) return;
        // logoutFromEvent takes no id; confid is used only in the messages and in the empty check
        // above.
        ServerCom.logoutFromEvent(new ServerCallback() {
            @Override
            public void onSuccess(String info) {
                // On success the screen returns to the unconnected state and the stored confid is
                // overwritten with "".
                enableEventTextField();
                Toast.makeText(getBaseContext(), "Successfully disconnected from " + confid, Toast.LENGTH_LONG).show();
                storeConfId(getApplicationContext(), "");
            }
            @Override
            public void onError(String error) {
                // On failure the screen stays in the connected state.
                Toast.makeText(getBaseContext(), "There was a problem disconnecting from " + confid + ", please make sure you are connected to the internet", Toast.LENGTH_LONG).show();
                }
            });

    }

    /*
     * Sends the ConfID to the server.
     * Switch to webview.
     */
    private void sendConnect(final String confid) {
        // Trimmed first, so " 42 " is sent as "42" and a field of only spaces counts as empty.
        final String finalConfid = confid.trim();
        if (finalConfid.isEmpty()) {
            new AlertDialog.Builder(Notifications.this)
                    .setMessage("Please enter a valid Event ID and try again.")
                    .setPositiveButton("Ok", null)
                    .show();

        } else {
            // On success the id is stored, the screen locks to it and WebActivity opens with it;
            // unlike the Enter button, no secret extra is passed.
            ServerCom.registerForEvent(finalConfid, "", new ServerCallback() {
                @Override
                public void onSuccess(String res) {
                    storeConfId(getApplicationContext(), finalConfid);
                    disableEventTextField(finalConfid);
                    Toast.makeText(getBaseContext(), "Successfully connected to " + finalConfid, Toast.LENGTH_LONG).show();
                    Intent in1 = new Intent(getBaseContext(), WebActivity.class);
                    in1.putExtra("external_confid", finalConfid);
                    startActivity(in1);
                }
                @Override
                public void onError(String error) {
                    // The error text from ServerCom is shown unchanged.
                    new AlertDialog.Builder(Notifications.this)
                            .setMessage(error)
                            .setPositiveButton("Ok", null)
                            .show();
                }
            });
        }
    }



    public static boolean isTablet(Context context) {
        // Masking screenLayout keeps only the size bits, such as SIZE_LARGE (3) or SIZE_XLARGE
        // (4); a large screen gives 3 >= 4, which is false, so only xlarge counts.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
