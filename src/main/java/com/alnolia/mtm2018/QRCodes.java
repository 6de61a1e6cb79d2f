/*
 * Scans a QR code with the camera and sends its text to the server as a secret, and the server
 * answers with the event to join. On status "OK" the event id and secret go into the Notifications
 * preferences file and the Notifications screen opens with them, which connects at once. Error
 * replies show an alert whose OK button resumes the paused preview. The camera stops and restarts
 * with the activity lifecycle, and from Android M the camera permission is requested at runtime.
 */
package com.alnolia.mtm2018;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.Result;

import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodes extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    /**
     * True from onCreate until the first onPause, so the onResume that follows creation does not
     * restart the camera onCreate just started.
     */
    private boolean isScannerInit = false;
    private static RequestQueue queue;

    /**
     * The scanner stops delivering results after one is handled, so the OK button resumes the
     * preview to allow another scan.
     */
    private void showAlert(String message){
        AlertDialog alertDialog=new AlertDialog.Builder(QRCodes.this).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mScannerView.resumeCameraPreview(QRCodes.this);
                        dialog.dismiss();

                    }
                });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The camera is started below even while the request is pending;
            // onRequestPermissionsResult recreates the activity once the permission is granted.
            if (checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.CAMERA"}, 1/*MY_PERMISSIONS_REQUEST_CAMERA*/);
            }
        }
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        isScannerInit = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
        isScannerInit = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!isScannerInit) {
            // After a pause the camera is stopped, started and its preview resumed; isScannerInit
            // stays false, so each later resume does the same.
            mScannerView.stopCamera();
            mScannerView.startCamera();
            mScannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // recreate() runs onCreate again, which starts the camera now that the permission is
            // held.
            recreate();
        }
    }
    @Override
    public void handleResult(Result rawResult) {
        // Called once per decoded code; the preview stays paused until showAlert's OK button or a
        // restart of the activity.
        final String qrString = rawResult.getText();

        StringRequest sr = new StringRequest(Request.Method.POST,getString(R.string.qr_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsObj = new JSONObject(response);
                    String servResponse = jsObj.getString("status");
                    // Only an exact "OK" counts as success; "err" in any letter case means an
                    // invalid code, and any other status or unreadable JSON is shown as a
                    // connection error.
                    if(servResponse.equals("OK")) {
                        String unformattedConfid = jsObj.getString("event");
                        // This is the same file as Notifications.getNotificationsPreferences, so the
                        // confid written here is the one that screen keeps.
                        SharedPreferences sharedPref = getSharedPreferences(Notifications.class.getSimpleName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("confid", unformattedConfid);
                        editor.putString("secret",qrString);
                        editor.commit();
                        // Notifications reads external_confid and secret from these extras and
                        // connects straight away.
                        Intent in1 = new Intent(getBaseContext(), Notifications.class);
                        in1.putExtra("external_confid", unformattedConfid);
                        in1.putExtra("secret",qrString);

                        startActivity(in1);
                    }else if(servResponse.toLowerCase().equals("err")){
                        showAlert("The scanned QR code is invalid. Please try again.");
                    }else{
                        showAlert("Connection error! Please make sure you are connected to the internet.");
                    }
                    System.out.println("check Response: " + response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlert("Connection error! Please make sure you are connected to the internet.");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showAlert("Connection error! Please make sure you are connected to the internet.");
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                // Sent as form fields: secret holds the full scanned text, and app is a fixed
                // value.
                Map<String, String> params = new HashMap<String, String>();

                params.put("secret",qrString);
                params.put("app", "mtm2020");

                return params;
            }
        };

        // One request queue, with its own threads, is built by the first scan and kept.
        if (queue == null) queue = Volley.newRequestQueue(getApplicationContext());
        queue.add(sr);

        // This check runs right after the request is queued, not after the reply, so a code with
        // this prefix also opens Notifications at once. The prefix is 31 characters long, so
        // substring(31) keeps only the text after it, and no secret extra is sent.
        if(qrString.startsWith("http://www.meetapp.example/app/")){
            String unformattedConfid = rawResult.getText().substring(31);
            System.out.println(unformattedConfid);
            Intent in1 = new Intent(getBaseContext(), Notifications.class);
            in1.putExtra("external_confid", unformattedConfid);
            startActivity(in1);
        }
    }
}
