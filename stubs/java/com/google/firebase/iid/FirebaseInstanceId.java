// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid, not on the class path here).
// Only the members the app calls: getInstance(FirebaseApp) and getId().
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString();

    /**
     * Ignores app; Firebase keeps one instance per FirebaseApp.
     */
    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }
}
