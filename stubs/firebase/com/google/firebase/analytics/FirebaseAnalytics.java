/*
 * Stand-in for Firebase Analytics, a Google cloud service: the user id and the events go to the
 * log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public static class Event { public static final String SCREEN_VIEW = "screen_view"; }
    public static class Param { public static final String SCREEN_NAME = "screen_name"; }

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    public void setUserId(String id) { Log.i("Analytics", "user " + id); }

    public void logEvent(String name, Bundle params) { Log.i("Analytics", name + " " + params); }
}
