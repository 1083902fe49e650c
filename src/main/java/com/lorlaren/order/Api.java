/*
 * Keeps the retailer's session in a private SharedPreferences file named "app" and runs all
 * backend HTTP calls for the app. That session covers the token, name, company and favourites.
 * get, post, delete and download read the base URL and token on the caller's thread. They then run
 * the request on a small shared thread pool and hand the outcome back on the main looper. A 401 on
 * an authenticated call other than login clears the session and restarts at LoginActivity instead
 * of reaching the callback. The remaining helpers format money, quantities and dates for display.
 */
package com.lorlaren.order;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Api {

    /**
     * Shared by every request: at most three requests run at once and later ones queue behind
     * them.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Results are posted through this so callbacks run on the main thread and may touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static SharedPreferences prefs(Context c) {
        // Uses the application context so callers from any activity read and write the same
        // preference file.
        return c.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static String baseUrl(Context c) { return c.getString(R.string.base_url); }
    /**
     * Null means no session; call and download then send no Authorization header.
     */
    public static String token(Context c) { return prefs(c).getString("token", null); }
    public static String retailerName(Context c) { return prefs(c).getString("name", ""); }
    public static String company(Context c) { return prefs(c).getString("company", ""); }

    // Favourites are remembered per retailer on this device.
    private static String favKey(Context c) { return "favs_" + retailerName(c); }

    public static Set<String> favourites(Context c) {
        // Returns a fresh copy, so callers and toggleFavourite can change it without altering the
        // set held by the preferences.
        return new HashSet<>(prefs(c).getStringSet(favKey(c), new HashSet<String>()));
    }

    /** Add or remove a product from the retailer's favourites. Returns true if now a favourite. */
    public static boolean toggleFavourite(Context c, int productId) {
        // Example: with favourites {"7"}, toggling 7 removes it and returns false, while toggling
        // 9 adds it and returns true.
        Set<String> favs = favourites(c);
        String id = String.valueOf(productId);
        boolean nowFav = !favs.remove(id);          // remove() returns true if it was there
        if (nowFav) favs.add(id);
        // The key is rebuilt from the saved name here, so the set is stored under whichever
        // retailer is logged in now; apply writes asynchronously.
        prefs(c).edit().putStringSet(favKey(c), favs).apply();
        return nowFav;
    }

    public static void saveCompany(Context c, String company) {
        prefs(c).edit().putString("company", company).apply();
    }

    public static void saveSession(Context c, String token, String name) {
        // Token and name go in one edit so they are saved together.
        prefs(c).edit().putString("token", token).putString("name", name).apply();
    }

    public static void logout(Context c) {
        // Only the session keys are removed; company and each retailer's favourites stay on the
        // device.
        prefs(c).edit().remove("token").remove("name").apply();
    }

    public interface Callback {
        /** Called on the main thread. error != null when something went wrong. */
        void done(JSONObject response, String error);
    }

    public static void get(Context c, String path, Callback cb) { call(c, "GET", path, null, cb); }
    public static void post(Context c, String path, JSONObject body, Callback cb) { call(c, "POST", path, body, cb); }
    /** DELETE request with no body. */
    public static void delete(Context c, String path, Callback cb) { call(c, "DELETE", path, null, cb); }

    /** Result of download(): the saved file, or null with an error. Called on the main thread. */
    public interface FileCallback { void done(File file, String error); }

    /** GET a binary file and save it to {@code file}. Runs off the main thread. */
    public static void download(Context c, String path, File file, FileCallback cb) {
        // Base URL and token are read now, before queuing, so the request uses the session as it
        // was when download was called.
        Context app = c.getApplicationContext();
        String base = baseUrl(app);
        String token = token(app);
        POOL.execute(() -> {
            String error = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(base + path).openConnection();
                conn.setConnectTimeout(10000);
                // The read timeout is three times call()'s, giving large files longer between
                // received chunks.
                conn.setReadTimeout(60000);
                if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
                // No request method is set, so the connection uses its default GET.
                int code = conn.getResponseCode();
                if (code >= 400) {
                    String err = read(conn.getErrorStream());
                    // Prefers the server's JSON "error" field; an empty or non-JSON error body
                    // falls back to a message such as "Server error (404)".
                    try { error = new JSONObject(err).optString("error", "Server error (" + code + ")"); }
                    catch (Exception ignored) { error = "Server error (" + code + ")"; }
                } else {
                    file.getParentFile().mkdirs();
                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(file)) {
                        // Copies in 8 KB chunks straight into the file, overwriting it, so the
                        // download never has to fit in memory.
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
            } catch (ConnectException | SocketTimeoutException | UnknownHostException e) {
                // Connection, timeout and DNS failures get a readable message; any other exception
                // shows its own text.
                error = "Cannot reach server. Check internet.";
            } catch (Exception e) {
                error = "Error: " + e.getMessage();
            } finally {
                if (conn != null) conn.disconnect();
            }
            final String err = error;
            // The file is passed only when no error was recorded. Unlike call(), a 401 here never
            // logs the user out.
            MAIN.post(() -> cb.done(err == null ? file : null, err));
        });
    }

    /**
     * Shared body of get, post and delete; the callback gets either the parsed JSON object with a
     * null error, or a null result with a message.
     */
    private static void call(Context c, String method, String path, JSONObject body, Callback cb) {
        Context app = c.getApplicationContext();
        String base = baseUrl(app);
        String token = token(app);
        POOL.execute(() -> {
            JSONObject result = null;
            String error = null;
            boolean unauthorised = false;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(base + path).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Accept", "application/json");
                if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);

                // Only post passes a body, so output is enabled and a JSON content type set only
                // then.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }

                int code = conn.getResponseCode();
                // HttpURLConnection gives a 4xx/5xx body on the error stream; getInputStream would
                // throw for those codes.
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String text = read(in);
                // An empty body becomes an empty object, so a blank success still yields a
                // non-null result; a non-JSON body throws and ends as an "Error:" message.
                JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);

                if (code >= 400) {
                    error = json.optString("error", "Server error (" + code + ")");
                    // Token rejected — but a wrong password on the login endpoint is also a 401.
                    // Only treat it as a dead session if we actually had one and it's NOT a fresh login.
                    if (code == 401 && token != null && !path.equals(app.getString(R.string.api_login))) {
                        unauthorised = true;
                    }
                } else {
                    result = json;
                }
            } catch (ConnectException | SocketTimeoutException | UnknownHostException e) {
                error = "Cannot reach server. Check internet / server address.";
            } catch (Exception e) {
                error = "Error: " + e.getMessage();
            } finally {
                if (conn != null) conn.disconnect();
            }

            final JSONObject res = result;
            final String err = error;
            final boolean unauth = unauthorised;
            // When the session died the callback is never called: the user lands on LoginActivity
            // with the task stack cleared. NEW_TASK is required because the start comes from the
            // application context.
            MAIN.post(() -> {
                if (unauth) {
                    logout(app);
                    Intent i = new Intent(app, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.startActivity(i);
                    return;
                }
                cb.done(res, err);
            });
        });
    }

    private static String read(InputStream in) throws Exception {
        // A missing error stream reads as empty text, which call() turns into an empty JSON
        // object.
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        // Decodes only after every byte is collected, so a multi-byte UTF-8 character split across
        // two reads still decodes correctly.
        return bos.toString("UTF-8");
    }

    /** Format a rupee amount; whole numbers drop the trailing .00. */
    public static String money(double amount) {
        long rounded = Math.round(amount);
        // Within half a paisa of a whole rupee counts as whole: 1250.004 shows as ₹1,250, while
        // 1250.5 rounds to 1251 and differs by 0.5, so it shows as ₹1,250.50.
        if (Math.abs(amount - rounded) < 0.005) {
            return "₹" + String.format(Locale.US, "%,d", rounded);
        }
        return "₹" + String.format(Locale.US, "%,.2f", amount);
    }

    /** Format a quantity without a pointless .0 (e.g. 3.5 / 20). */
    public static String qty(double q) {
        // 20.0 equals its rint and prints as "20" through the long cast; 3.5 does not and prints
        // as "3.5".
        return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
    }

    public static String isoDate(Calendar cal) {
        // Locale.US keeps ASCII digits, e.g. "2024-03-05"-style text for the API regardless of the
        // device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    public static String prettyDate(Calendar cal) {
        // Uses the device locale, so day and month names follow the user's language.
        return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(cal.getTime());
    }

    public static String prettyDate(String isoDate) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate));
            return prettyDate(c);
        } catch (Exception e) {
            // Text that does not parse as yyyy-MM-dd is returned unchanged for display.
            return isoDate;
        }
    }
}
