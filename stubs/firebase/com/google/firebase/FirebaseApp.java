/*
 * Stand-in for Firebase's FirebaseApp, which works only through Google's servers and a project
 * configuration this app doesn't have. It answers one app, as on a configured install, so that
 * Fire's calls run.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final FirebaseApp APP = new FirebaseApp();

    public static List<FirebaseApp> getApps(Context context) {
        return Collections.singletonList(APP);
    }
}
