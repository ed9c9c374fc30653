// Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common). There is no
// Firebase project here; the app object only stands for "initialised".
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private FirebaseApp() {
    }

    /**
     * The context is never read; Firebase reads the app's options through it and returns null when
     * there are none.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp();
        }
        return sDefault;
    }
}
