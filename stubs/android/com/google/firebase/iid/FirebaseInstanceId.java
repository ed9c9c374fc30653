// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid): the app
// instance's registration token. There is no Firebase server here: the token is a random id,
// made on first use and kept for the life of the process. It needs no prior initializeApp.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return sInstance;
    }

    /**
     * This never returns null, but Firebase's returns null until a token is ready.
     */
    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString().replace("-", "");
        }
        return mToken;
    }
}
