package com.lorlaren.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Runs each test against a freshly seeded backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void seedBackend() throws Exception { Backend.start(); }

    /** Runs the main looper until the requests that the app sent have answered and done holds. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The list's rows, laid out on a screen tall enough to hold them all. */
    static List<View> rows(RecyclerView list) {
        list.setItemAnimator(null); // else a changed row stands twice while its animation waits
        list.measure(0, 0);
        list.layout(0, 0, 1000, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** A day from today as the screens show it. */
    static String day(int fromToday) { return Api.prettyDate(LocalDate.now().plusDays(fromToday).toString()); }

    /** Opens the date picker that the view opens and sets it to a day from today. */
    static void pick(View opener, int fromToday) {
        opener.performClick();
        LocalDate d = LocalDate.now().plusDays(fromToday);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the backend as LoginActivity does and saves the session. */
    void login(String id, String pin) throws Exception {
        Api.post(app, app.getString(R.string.api_login), new JSONObject().put("login", id).put("pin", pin),
                (r, e) -> Api.saveSession(app, r.optString("token"), r.optString("name")));
        await(() -> Api.token(app) != null);
    }
}
