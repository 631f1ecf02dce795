/*
 * Stand-in for Firebase Crash Reporting's FirebaseCrash (firebase-crash), which Maven Central
 * doesn't serve. It reports nothing: each message goes to the log only.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
