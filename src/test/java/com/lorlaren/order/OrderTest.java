/*
 * Tests the order screen (SubActivity with type "order") against the seeded backend. Most tests
 * reach it the way the app does: log in, open MainActivity, wait for the home sessions, tap a
 * session card, and start SubActivity with the intent that tap produced. The helpers read the
 * product list as row titles, press a row's buttons and type a quantity through its dialog. They
 * also fetch orders from the server to check what a submit stored. The tests cover searching,
 * totals, review and submit, a stale session date, a locked confirmed order, favourites and the
 * quantity limits.
 */
package com.lorlaren.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class OrderTest extends AppTestBase {

    private SubActivity screen;

    /** Opens the order screen from the home screen's card, as the app does. */
    private void open(String id, String pin, int card) throws Exception {
        login(id, pin);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TextView state = main.findViewById(R.id.tvAmState);
        await(() -> state.getText().length() > 0);
        main.findViewById(card).performClick();
        Intent order = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(SubActivity.class, order).setup().get();
        await(() -> text(screen, R.id.tvCount).length() > 0);
    }

    /** The list's rows as shown: a header's text, or a product's name. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (View c : rows((RecyclerView) screen.findViewById(R.id.list)))
            out.add(c instanceof TextView ? ((TextView) c).getText().toString() : text(c, R.id.tvName));
        return out;
    }

    private View row(String name) {
        // rows() lays the list out with every row attached, so a title's index in it is also that
        // row's child index.
        int i = rows().indexOf(name);
        if (i < 0) throw new AssertionError(name + " not shown");
        return ((RecyclerView) screen.findViewById(R.id.list)).getChildAt(i);
    }

    private String qty(String name) { return text(row(name), R.id.tvQty); }

    /**
     * The quantity dialog's input has no id here, so the helper searches its window for the first
     * EditText. Idling the looper lets the typed value reach the row before the test reads it.
     */
    private void typeQty(String name, String typed) {
        row(name).findViewById(R.id.tvQty).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(d.getWindow().getDecorView()).setText(typed);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The retailer's newest AM order, as the backend holds it. */
    private JSONObject newestAmOrder() {
        JSONObject[] held = {null};
        // The first entry of the AM orders is the one this helper returns. The array carries it
        // out of the callback.
        Api.get(app, "orders?session=AM", (r, e) -> held[0] = r.optJSONArray("orders").optJSONObject(0));
        await(() -> held[0] != null);
        return held[0];
    }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void placingAnOrderFromTheHomeCard() throws Exception {
        open("R1002", "5678", R.id.cardAm);
        ((EditText) screen.findViewById(R.id.etSearch)).setText("milk");
        // "milk" matches "Toned Milk" and "Buttermilk" alike, so the search ignores case.
        assertEquals(List.of("Toned Milk", "Full Cream Milk", "Buttermilk"), rows());
        row("Toned Milk").findViewById(R.id.btnPlus).performClick();
        row("Toned Milk").findViewById(R.id.btnPlus).performClick();
        typeQty("Buttermilk", "12");
        ((EditText) screen.findViewById(R.id.etSearch)).setText("");
        // Clearing the search brings back the full list with the chosen quantities kept: Toned
        // Milk at 2 and Buttermilk at 12.
        assertEquals("2 items selected", text(screen, R.id.tvCount));
        assertEquals("₹198", text(screen, R.id.tvTotal));
        ((EditText) screen.findViewById(R.id.etNote)).setText("  Before 6 please ");

        screen.findViewById(R.id.btnPlace).performClick();
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("₹198", ((TextView) review.findViewById(R.id.tvRvTotal)).getText().toString());
        // The note's outer spaces are trimmed, and the server gets the same trimmed text.
        assertEquals("Note: Before 6 please", ((TextView) review.findViewById(R.id.tvRvNote)).getText().toString());
        // Each reviewed item takes two child views, so 4 children mean 2 items.
        assertEquals(2, ((ViewGroup) review.findViewById(R.id.rvItems)).getChildCount() / 2);
        review.findViewById(R.id.btnRvSubmit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnSuOk) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSuOk).performClick();
        // Pressing OK on the success dialog closes the order screen.
        assertTrue(screen.isFinishing());

        JSONObject order = newestAmOrder();
        assertEquals("Before 6 please", order.optString("note"));
        assertEquals(198, order.optDouble("total"), 0.001);
        JSONArray items = order.optJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(1, items.optJSONObject(0).optInt("product_id"));
        assertEquals(2, items.optJSONObject(0).optDouble("qty"), 0);
        assertEquals(6, items.optJSONObject(1).optInt("product_id"));
        assertEquals(12, items.optJSONObject(1).optDouble("qty"), 0);
    }

    @Test
    public void anOrderIsSentForTheDateOnScreen() throws Exception {
        login("R1001", "1234");
        // The AM card as the home screen showed it before that session moved on to tomorrow.
        screen = Robolectric.buildActivity(SubActivity.class, new Intent(app, SubActivity.class)
                .putExtra("type", "order").putExtra("session", "AM")
                .putExtra("date", LocalDate.now().toString())).setup().get();
        await(() -> text(screen, R.id.tvCount).length() > 0);
        row("Curd").findViewById(R.id.btnPlus).performClick();
        screen.findViewById(R.id.btnPlace).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRvSubmit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The place button is re-enabled once the refused request answers, and no success dialog
        // is shown.
        await(() -> screen.findViewById(R.id.btnPlace).isEnabled());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnSuOk));

        // The newest AM order still totals 750, the pending order the seed already holds, so the
        // refused submit stored nothing.
        assertEquals(750, newestAmOrder().optDouble("total"), 0.001);
    }

    @Test
    public void anExistingOrderIsFilledInAndLocked() throws Exception {
        // R1001's PM order is already confirmed, so its quantities are filled in from it.
        open("R1001", "1234", R.id.cardPm);
        assertEquals("10", qty("Full Cream Milk"));
        assertEquals("2", qty("Paneer"));
        assertEquals("0", qty("Curd"));
        assertTrue(text(screen, R.id.tvBanner).startsWith("Order is confirmed"));
        assertFalse(screen.findViewById(R.id.btnPlace).isEnabled());
        assertFalse(screen.findViewById(R.id.etNote).isEnabled());
        row("Paneer").findViewById(R.id.btnPlus).performClick();
        // Plus changes nothing while the order is locked.
        assertEquals("2", qty("Paneer"));
    }

    @Test
    public void aFavouriteIsTurnedOverOnTheServerAndListedFirst() throws Exception {
        open("R1002", "5678", R.id.cardAm);
        assertEquals("Toned Milk", rows().get(0));
        row("Paneer").findViewById(R.id.btnFav).performClick();
        // Marking a favourite lists it under its own header, above the rest of the products.
        assertEquals(List.of("★  My Favourites", "Paneer", "Other Products"), rows().subList(0, 3));

        Boolean[] fav = {null};
        Api.get(app, app.getString(R.string.api_products), (r, e) -> fav[0] = r.optJSONArray("products").optJSONObject(3).optBoolean("fav"));
        await(() -> fav[0] != null);
        // The server now reports the product at index 3 as a favourite.
        assertTrue(fav[0]);
    }

    @Test
    public void quantityAndReviewRules() throws Exception {
        open("R1002", "5678", R.id.cardAm);
        screen.findViewById(R.id.btnPlace).performClick();
        // With nothing chosen, Place opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("No items selected", text(screen, R.id.tvCount));

        row("Curd").findViewById(R.id.btnMinus).performClick();
        assertEquals("0", qty("Curd"));
        row("Curd").findViewById(R.id.btnPlus).performClick();
        row("Curd").findViewById(R.id.btnMinus).performClick();
        row("Curd").findViewById(R.id.btnMinus).performClick();
        // Minus never takes a quantity below 0: the second minus after one plus leaves 0.
        assertEquals("0", qty("Curd"));

        ((EditText) screen.findViewById(R.id.etSearch)).setText(" 400 G");
        // The search text has a leading space and capitals but still matches Curd alone.
        assertEquals(List.of("Curd"), rows());
        typeQty("Curd", "3");
        // A non-number sets the quantity back to 0 rather than keeping the earlier 3.
        typeQty("Curd", "x");
        assertEquals("0", qty("Curd"));
        assertEquals("₹0", text(screen, R.id.tvTotal));
    }
}
