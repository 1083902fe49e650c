/*
 * Robolectric tests that drive the app's login, home, order and logout screens against the local
 * Backend server, using the helpers and the app context that AppTestBase provides. They check five
 * things: how login handles an empty PIN, a wrong PIN and a right one; that a saved session skips
 * the login form; the home screen's AM and PM states and the order screen that the AM card opens;
 * that logout drops both the push token and the session; and that a token the server does not know
 * ends the session.
 */
package com.lorlaren.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import backend.Backend;

public class StartTest extends AppTestBase {

    /**
     * Each call takes the next intent off the shadow application's queue of started activities, so
     * later calls return later starts, and null once the queue is empty.
     */
    private Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    @Test
    public void loggingInRefusesEmptyAndWrongPinsThenOpensTheMainScreen() {
        // The launcher intent of the package must name LoginActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        EditText id = a.findViewById(R.id.etLogin), pin = a.findViewById(R.id.etPin);
        View button = a.findViewById(R.id.btnLogin);

        // With only the ID filled in, a click must put an error on the PIN field and leave the
        // button usable.
        id.setText("R1001");
        button.performClick();
        assertNotNull(pin.getError());
        assertTrue(button.isEnabled());

        // The backend answers 401 when the PIN does not match the retailer's. The button is
        // disabled while the request runs, and once it comes back no token may be stored and the
        // screen must stay open.
        pin.setText("9999");
        button.performClick();
        assertFalse(button.isEnabled());
        await(button::isEnabled);
        assertNull(Api.token(a));
        assertFalse(a.isFinishing());

        pin.setText("1234");
        button.performClick();
        await(a::isFinishing);
        // The name and company come from the backend's login reply for this retailer.
        assertEquals("Shree Ganesh Stores", Api.retailerName(a));
        assertEquals("Sunrise Distributors", Api.company(a));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // Setting up MainActivity is expected to register a push token, which the backend's
        // device-token route adds to the retailer's set.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        await(() -> !Backend.pushTokens("R1001").isEmpty());
    }

    @Test
    public void aSavedSessionSkipsTheForm() {
        // A session saved before launch must make LoginActivity finish at once and start
        // MainActivity.
        Api.saveSession(app, "saved", "Shop");
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theHomeScreenOpensASessionsOrderScreen() throws Exception {
        login("R1001", "1234");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TextView state = main.findViewById(R.id.tvAmState), banner = main.findViewById(R.id.tvBanner);
        // An empty state text or a hidden banner means the home reply has not been shown yet.
        await(() -> state.getText().length() > 0 && banner.getVisibility() == View.VISIBLE);
        assertEquals("Open", state.getText().toString());
        assertEquals("Closed", text(main, R.id.tvPmState));

        main.findViewById(R.id.cardAm).performClick();
        Intent order = nextStarted();
        assertEquals("order", order.getStringExtra("type"));
        assertEquals("AM", order.getStringExtra("session"));
        // LocalDate.toString gives the ISO form, for example 2024-05-02, so this is tomorrow's
        // date in the format the app passes.
        assertEquals(LocalDate.now().plusDays(1).toString(), order.getStringExtra("date"));

        SubActivity sub = Robolectric.buildActivity(SubActivity.class, order).setup().get();
        assertEquals("Delivery tomorrow by 6:00 AM", text(sub, R.id.tvSub));
        assertEquals("AM Order • " + Api.prettyDate(order.getStringExtra("date")),
                text(sub, R.id.tvTitle));
    }

    @Test
    public void loggingOutDropsThePushTokenAndTheSession() throws Exception {
        login("R1001", "1234");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        await(() -> !Backend.pushTokens("R1001").isEmpty());
        View logout = main.findViewById(R.id.btnHdrLogout);
        // The logout button is hidden on the home tab and must appear only once AccountFragment
        // fills the container.
        assertEquals(View.GONE, logout.getVisibility());

        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_account);
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AccountFragment);
        assertEquals(View.VISIBLE, logout.getVisibility());
        // Logout asks for confirmation first, and the next statement presses the dialog's positive
        // button.
        logout.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The backend's device-token/remove route clears every push token of the retailer.
        await(() -> Backend.pushTokens("R1001").isEmpty());
        assertNull(Api.token(app));
        Intent login;
        // Other activities may have started before the login screen, so they are skipped; if the
        // queue runs out first, the null intent makes the loop throw.
        do login = nextStarted(); while (!login.getComponent().getClassName().equals(LoginActivity.class.getName()));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anUnknownSessionEndsAndShowsTheLoginScreen() {
        // The backend refuses any token that its login did not hand out, so this request gets a
        // 401.
        Api.saveSession(app, "expired", "Shop");
        boolean[] called = {false};
        Api.get(app, app.getString(R.string.api_home), (r, e) -> called[0] = true);
        await(() -> Api.token(app) == null);
        // Idling the main looper runs any work posted to it, so a callback posted there would have
        // run before the check below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(called[0]);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
