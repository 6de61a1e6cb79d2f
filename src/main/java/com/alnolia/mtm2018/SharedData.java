/*
 * Holds app-wide state in static members: the Context every other member depends on, two launch
 * flags, and getters and setters that keep event, login and role values in the default
 * SharedPreferences under fixed keys. Every stored-value getter except getUUID returns "" for a
 * key that was never set. getUUID creates and saves a random UUID instead, so later calls return
 * the same value. The setters use apply, which updates the in-memory preferences at once and
 * writes them to disk in the background.
 */
package com.alnolia.mtm2018;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.UUID;

public class SharedData {

    /**
     * Must be assigned before any accessor runs, because each one passes it to PreferenceManager
     * or PackageManager.
     */
    public static Context context;
    public static boolean appHasJustOpened = true;
    public static boolean mainScreenJustOpened = true;

    /*
        Events--- every user can be part of at most one event at the time

     */
    // The confid of the event this user is registered to
    public static String getConfid (){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("confid","");
    }
    public static void setConfid (String confid){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("confid",confid).apply();
    }



    /*
        Login Information - Regid, UUID, authToken
     */
    public static String getRegid (){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("regid","");
    }

    public static void setRegid (String regid){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("regid",regid).apply();
    }

    public static String getUUID (){

        String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("uuid","");

        // An empty stored value counts as absent, so after setUUID("") the next call creates and
        // saves a new id.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            setUUID(uuid);
        }

        return uuid;
    }

    public static void setUUID (String uuid){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uuid",uuid).apply();
    }

    public static String getAuthToken(){
        return  PreferenceManager.getDefaultSharedPreferences(context).getString("authToken","");
    }

    public static void setAuthToken(String authToken){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("authToken",authToken).apply();
    }

    public static String getRegisteredRole(){
        return  PreferenceManager.getDefaultSharedPreferences(context).getString("registeredRole","");
    }

    public static void setRegisteredRole(String registeredRole){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("registeredRole",registeredRole).apply();
    }


    public static int getAppVersion(){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is rethrown as an unchecked exception, so callers need no try
            // block.
            throw new RuntimeException("Could not get package name: " + e);
        }

    }

    public static String getAppID(){
        return "MTM";
    }
    public static String getDeviceType(){
        return "android";
    }

}
