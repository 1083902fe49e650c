/*
 * Ties Firebase to the backend session held by Api. registerToken gets the push token and posts it
 * through Api.post only while a session token exists. logout asks the backend to drop it and
 * clears the user id that user() set. The notification channel, analytics events and home banner
 * are independent helpers. Every backend call here discards its result.
 */
package com.lorlaren.order;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.json.JSONObject;

/**
 * Central gateway to Firebase (push + analytics + crashlytics + remote config).
 *
 * Most methods no-op unless FirebaseApp is initialized, so callers can invoke them unconditionally.
 */
final class Fire {

    /**
     * Notifications posted on Android 8 and later must name a channel created with this id.
     */
    static final String CHANNEL = "updates";

    static boolean on(Context c) {
        // True once any FirebaseApp exists; every method that touches Firebase, except sendToken,
        // checks this first.
        return !FirebaseApp.getApps(c.getApplicationContext()).isEmpty();
    }

    /** Channel for order and payment notifications. */
    static void createChannel(Context c) {
        // Channels exist only from Android 8 (API 26). Creating one with an existing id does not
        // duplicate it, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Orders and payments", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /** Fetch the current FCM token and register it with the backend. */
    static void registerToken(Context c) {
        // Skips when there is no session, because the backend needs the bearer token to link the
        // device.
        if (!on(c) || Api.token(c) == null) return;
        Context app = c.getApplicationContext();
        // The token arrives asynchronously; a failure is ignored and not retried here.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> sendToken(app, token));
    }

    /** Send an FCM token to the backend. Only sends if we have a session. */
    static void sendToken(Context c, String token) {
        // Checked again here because sendToken is reachable on its own, not only through
        // registerToken.
        if (Api.token(c) == null) return;
        try {
            // The empty callback discards the outcome; the catch only covers JSONObject.put.
            Api.post(c, c.getString(R.string.api_device_token),
                    new JSONObject().put("token", token), (r, e) -> {});
        } catch (Exception ignored) {}
    }

    /** Unregister this device token from the backend (so the retailer stops getting pushes). */
    static void logout(Context c) {
        // Call this before Api.logout: Api.post captures the token when called, and once it is
        // cleared the removal request goes without authorisation.
        if (!on(c)) return;
        // Fire-and-forget.
        Api.post(c, c.getString(R.string.api_device_token_remove), new JSONObject(), (r, e) -> {});
        // Clears the identity so later crash and analytics data are not tied to the previous
        // retailer.
        FirebaseCrashlytics.getInstance().setUserId("");
        FirebaseAnalytics.getInstance(c).setUserId(null);
    }

    /** Tell crash reports + analytics which retailer this is. */
    static void user(Context c, String name) {
        // An empty name leaves any earlier user id in place.
        if (!on(c) || name.isEmpty()) return;
        FirebaseCrashlytics.getInstance().setUserId(name);
        FirebaseAnalytics.getInstance(c).setUserId(name);
    }

    /** Screen-view analytics. */
    static void screen(Context c, String name) {
        if (!on(c)) return;
        Bundle b = new Bundle();
        // Uses Firebase's standard screen_view event and screen_name parameter.
        b.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        FirebaseAnalytics.getInstance(c).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, b);
    }

    /** Simple event analytics with a single parameter. */
    static void event(Context c, String name, String param, String value) {
        if (!on(c)) return;
        Bundle b = new Bundle();
        // The caller chooses both the event name and its single parameter key.
        b.putString(param, value);
        FirebaseAnalytics.getInstance(c).logEvent(name, b);
    }

    /** Receives the home banner text from Firebase Remote Config (param "home_banner"). */
    interface Banner { void show(String message); }

    /** Shows the banner immediately from the cached value, then refreshes it in the background. */
    static void banner(Context c, Banner banner) {
        if (!on(c)) return;
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        banner.show(rc.getString("home_banner").trim()); // now: cached value, "" if never set
        // Fetches at most hourly; show is called a second time only if fetch and activate succeed,
        // possibly with the same text. Whitespace-only values trim to "".
        rc.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600).build())
          .continueWithTask(t -> rc.fetchAndActivate())
          .addOnSuccessListener(ok -> banner.show(rc.getString("home_banner").trim()));
    }
}
