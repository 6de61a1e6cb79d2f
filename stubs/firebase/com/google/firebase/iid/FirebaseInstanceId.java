/*
 * Stand-in for Firebase's instance id, whose tokens come from Google's push service through Play
 * services, neither of which runs here. Only what the app calls: one push token for this app
 * instance, made once at random and kept.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    /**
     * One random UUID per process; real tokens can start null and be refreshed.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
