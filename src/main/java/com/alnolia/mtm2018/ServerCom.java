/*
 * Sends this app's instance, push and event data to a server and writes some of the replies back
 * into SharedData. Each sending method first reads its values from SharedData and checks that the
 * required ones are non-empty. It then builds a Volley StringRequest whose getParams reads those
 * captured values and adds it to rQueue. The response handlers parse the reply as JSON and branch
 * on its "status" field. The two associate methods clear the stored authToken on a non-OK status,
 * while the callback methods pass the outcome to the caller. acquireRegid and extractLastConfid
 * queue no request.
 */
package com.alnolia.mtm2018;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that each POST form fields to a URL from string resources, on one Volley queue
 * made by the first call. SharedData.context must be set before any call. Results arrive later in
 * Volley listeners, after the method has returned.
 */
public class ServerCom {

    /**
     * Shared by every sending method; whichever request is sent first creates it, and later
     * requests reuse it.
     */
    private static RequestQueue rQueue;

    public interface myCallback
    {
        void onSuccess();
        void onError (String errMsg);
    }

    /**
     * Does nothing unless regid, authToken and confid are all non-empty. A parsed reply whose
     * status is not OK sets authToken to "". After that, both associate methods return at their
     * authToken check until a new token is stored.
     */
    public static void associateRegid() {

        //pull info from sharedData
        final String regid = SharedData.getRegid();
        final String authToken = SharedData.getAuthToken();
        final String confid = SharedData.getConfid();

        if (regid.isEmpty()) return;
        if (authToken.isEmpty()) return;
        if (confid.isEmpty()) return;

        //validate regid with server
        //$POST: regid, authToken, confid
        StringRequest sr = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.associate_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    System.out.println("associate Response: " + response);

                    JSONObject jsonResponse = new JSONObject(response);
                    // getString throws when "status" is absent; the catch below only prints the
                    // trace, so authToken stays as it was.
                    final String status = jsonResponse.getString("status");

                    System.out.println("associate Response: " + response + "Status: " + status);

                    if (!status.equals("OK")){ //if the authentication fails, reset authToken
                        SharedData.setAuthToken("");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP failures leave authToken untouched; only a parsed non-OK
                // status resets it.
                error.printStackTrace();

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it encodes the body, so the request carries the values
                // read when the method ran, even if SharedData has changed since.
                Map<String , String> params = new HashMap<>();
                params.put("regid", regid);
                params.put("authToken", authToken);
                params.put("confid", confid);
                return params;
            }
        };
        if (rQueue == null) rQueue = Volley.newRequestQueue(SharedData.context);
        rQueue.add(sr);
    }



    /**
     * Follows the same flow as associateRegid, but identifies the device by uuid and appID instead
     * of regid. appID is not checked, and getUUID creates a uuid when none is stored, so only an
     * empty authToken or confid stops the request.
     */
    public static void associateInstance() {

        //pull info from sharedData
        final String uuid = SharedData.getUUID();
        final String authToken = SharedData.getAuthToken();
        final String confid = SharedData.getConfid();
        final String appID = SharedData.getAppID();

        System.out.println("-- Associate Instance params: " + uuid + confid );


        // getUUID never returns an empty string, so this guard does not end the method.
        if (uuid.isEmpty()) return;
        if (authToken.isEmpty()) return;
        if (confid.isEmpty()) return;

        //validate instance with server
        //$POST: uuid, appID, authToken, confid
        StringRequest sr = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.associate_instance_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    JSONObject jsonResponse = new JSONObject(response);
                    final String status = jsonResponse.getString("status");

                    System.out.println("associate Instance Response: " + response + "Status: " + status);

                    if (!status.equals("OK")){ //if the authentication fails, reset authToken
                        SharedData.setAuthToken("");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String , String> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("appID", appID);
                params.put("authToken", authToken);
                params.put("confid", confid);
                return params;
            }
        };
        if (rQueue == null) rQueue = Volley.newRequestQueue(SharedData.context);
        rQueue.add(sr);
    }



    /**
     * The callback gets the raw body on status OK, and an empty message on any other status or a
     * Volley error. An unparsable body is only printed, and neither callback runs.
     */
    public static void registerAppInstance(final ServerCallback callback) {

        //pull info from sharedData
        final String uuid = SharedData.getUUID();
        final String appID = SharedData.getAppID();
        final String deviceType = SharedData.getDeviceType();
        // The package versionCode is sent as a decimal string; for example, versionCode 12 is sent
        // as "12".
        final String version = Integer.toString(SharedData.getAppVersion());

        System.out.println (uuid + " -- " + appID + " -- " + deviceType + " -- " + version + " -- ");

        // getUUID fills an empty uuid, so this return is not reached. If it were, no callback
        // would run.
        if (uuid.isEmpty()) return;



        StringRequest sr = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.register_instance_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    System.out.println("registerAppInstance Response: " + response);

                    JSONObject jsonResponse = new JSONObject(response);
                    final String status = jsonResponse.getString("status");

                    System.out.println("registerAppInstance Response: " + response + "Status: " + status);

                    if (status.equals("OK")){
                        // Passes on the whole JSON body, not just the status, so the caller can
                        // read its other fields.
                        callback.onSuccess(response);
                    }
                    else {
                        callback.onError("");
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onError("");
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String , String> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("appID", appID);
                params.put("device", deviceType);
                params.put("version", version);
                return params;
            }
        };
        if (rQueue == null) rQueue = Volley.newRequestQueue(SharedData.context);
        rQueue.add(sr);
    }










    /*
    Register this user for push notifications --
        i.e. associate user regid with uuid
    */
    public static void registerForPush() {

        //pull info from sharedData
        final String uuid = SharedData.getUUID();
        final String regid = SharedData.getRegid();
        final String appID = SharedData.getAppID();
        final String deviceType = SharedData.getDeviceType();

        // Both guards end the method silently. Since getUUID always yields a uuid, only an empty
        // regid actually stops the request.
        if (uuid.isEmpty()) return;
        if (regid.isEmpty()) return;


        //register regid with server
        //$POST: uuid, regid, appID, device
        StringRequest sr = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.register_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    System.out.println("check registerForPush Response: " + response);

                    // extract status
                    JSONObject jsonResponse = new JSONObject(response);
                    // The status is only printed: SharedData is not changed and no caller is told
                    // the outcome.
                    final String status = jsonResponse.getString("status");
                    System.out.println(status);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String , String> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("regid", regid);
                params.put("appID", appID);
                params.put("device", deviceType);
                return params;
            }
        };
        if (rQueue == null) rQueue = Volley.newRequestQueue(SharedData.context);
        rQueue.add(sr);
    }



    /*

        Associate this user to an event -
        i.e. associate to uuid with that confid

    */
    public static void registerForEvent(final String confid, final String roleId, final ServerCallback callback) {

        //pull info from sharedData
        final String uuid = SharedData.getUUID();
        final String appID = SharedData.getAppID();

        // getUUID never yields an empty uuid, so in practice only an empty confid takes this path.
        // The error then reaches the callback on the calling thread before any request is built.
        if (uuid.isEmpty()){
            callback.onError("Invalid Event ID. Please make sure you have entered the correct Event ID and selected the appropriate role.");
            return;
        }
        if (confid.isEmpty()) {
            callback.onError("Invalid Event ID. Please make sure you have entered the correct Event ID and selected the appropriate role.");
            return;
        }

        System.out.println("-- roleId: " + roleId);
        StringRequest sr = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.register_event_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    System.out.println("check registerForEvent Response: " + response);

                    // extract status
                    JSONObject jsonResponse = new JSONObject(response);
                    final String status = jsonResponse.getString("status");

                    System.out.println(status);

                    // On OK, the stored confid is replaced by the reply's "url" field, not by the
                    // confid that was sent. If "url" is missing, getString throws before setConfid
                    // runs: the stored confid stays unchanged, the catch prints the trace, and
                    // neither callback fires.
                    if (status.equals("OK")){

                        // store the confid returned by the server
                        SharedData.setConfid(jsonResponse.getString("url"));


                        callback.onSuccess(response);
                    }
                    else {
                        // A non-OK status gives the same message as the empty-input checks above;
                        // transport failures get the connection message below.
                        callback.onError("Invalid Event ID. Please make sure you have entered the correct Event ID and selected the appropriate role.");
                    }




                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onError("Connection error! Please make sure you are connected to the internet.");
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String , String> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("appID", appID);
                params.put("confid", confid);
                params.put("roleId", roleId);

                return params;
            }



        };
        if (rQueue == null) rQueue = Volley.newRequestQueue(SharedData.context);
        rQueue.add(sr);
    }



    /**
     * Has no empty-value guard, so every call queues a request. Only an OK status clears the
     * stored confid, and it does so before onSuccess runs. A non-OK status or a transport error
     * leaves confid set and reports the same message either way.
     */
    public static void logoutFromEvent(final ServerCallback callback) {

        final String uuid = SharedData.getUUID();
        final String appID = SharedData.getAppID();

        //$POST: uuid, appID
        StringRequest sr = new StringRequest(Request.Method.POST, SharedData.context.getString(R.string.logout_instance_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    System.out.println("check logoutInstance Response: " + response);

                    // extract status
                    JSONObject jsonResponse = new JSONObject(response);
                    // A reply without "status" throws into the catch, which only prints the trace,
                    // so the callback never fires and confid is kept.
                    final String status = jsonResponse.getString("status");
                    System.out.println(status);



                    if (status.equals("OK")){
                        //erase confid
                        SharedData.setConfid("");
                        callback.onSuccess(response);
                    }
                    else {
                        callback.onError("Failed to disconnect from the event. Please make sure you are connected to the internet");
                    }




                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onError("Failed to disconnect from the event. Please make sure you are connected to the internet");
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String , String> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("appID", appID);

                return params;
            }
        };
        if (rQueue == null) rQueue = Volley.newRequestQueue(SharedData.context);
        rQueue.add(sr);
    }


    /**
     * Asks Firebase for the push token and reports it through the callback on the calling thread.
     * The token is not stored in SharedData and nothing is sent to the server. A null token counts
     * the same as an empty one.
     */
    public static void acquireRegid(ServerCallback callback){

        // Fetch the push notification token
        String regid = FirebaseInstanceId.getInstance().getToken();

        Log.d("error", "This is the regid: " + regid);

        if (regid ==null || regid.isEmpty()){
            callback.onError("Notification Error: Failed to acquire a valid regid.");
        }
        else{
            callback.onSuccess(regid);
        }

    }

    /**
     * Returns the "lastConfid" field of a JSON reply, or "" when the text is not a JSON object or
     * lacks that field. For example, {"lastConfid":"A1"} gives "A1" and {} gives "".
     */
    public static String extractLastConfid(String response)  {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            return jsonResponse.getString("lastConfid");
        }
        catch (JSONException e){
            return "";
        }
    }



}
