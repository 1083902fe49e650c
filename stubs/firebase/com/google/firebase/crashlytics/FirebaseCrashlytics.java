/*
 * Stand-in for Firebase Crashlytics, a Google cloud service: the user id goes to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setUserId(String id) { Log.i("Crashlytics", "user " + id); }
}
