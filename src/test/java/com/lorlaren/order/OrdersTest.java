/*
 * Tests the orders list, both on MainActivity's Orders tab and through the home pending card,
 * against the seeded backend. The helpers read each shown row as its date line and status, or find
 * a row by session and day offset. The tests cover a pending-only list, cancelling an order,
 * filtering by a date range, and the payment, cancel and empty-list rules. The list is laid out
 * through AppTestBase.rows before each read.
 */
package com.lorlaren.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class OrdersTest extends AppTestBase {

    private MainActivity main;

    /** The orders that the list shows, each as "session • date" and its status. */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        for (View r : rows(main.findViewById(R.id.list))) out.add(text(r, R.id.tvDate) + " " + text(r, R.id.tvStatus));
        return out;
    }

    /**
     * A row's date line is "AM • " or "PM • " followed by the day as the screens format it.
     */
    private View row(String session, int day) {
        for (View r : rows(main.findViewById(R.id.list)))
            if (text(r, R.id.tvDate).equals(session + " • " + day(day))) return r;
        throw new AssertionError(session + " " + day + " not shown");
    }

    /** Opens the main screen's Orders tab and waits for its list. */
    private void openOrdersTab() throws Exception {
        login("R1001", "1234");
        main = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_orders);
        // The list view exists only once the OrdersFragment view is attached, hence the null check
        // before the wait.
        await(() -> main.findViewById(R.id.list) != null && !rows(main.findViewById(R.id.list)).isEmpty());
    }

    @Test
    public void thePendingCardListsThePendingOrders() throws Exception {
        login("R1001", "1234");
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.cardPending).performClick();
        // The pending card starts SubActivity with status "pending". That intent is taken from the
        // shadow and started here.
        SubActivity sub = Robolectric.buildActivity(SubActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        assertEquals("Pending orders", text(sub, R.id.tvTitle));
        RecyclerView list = sub.findViewById(R.id.list);
        await(() -> !rows(list).isEmpty());
        assertEquals(1, rows(list).size());
        View r = rows(list).get(0);
        assertEquals("AM • " + day(1), text(r, R.id.tvDate));
        assertEquals("PENDING", text(r, R.id.tvStatus));
        // Each item shows as "• name  ×  qty" on its own line.
        assertEquals("• Toned Milk  ×  20\n• Curd  ×  6", text(r, R.id.tvItems));
        assertEquals("Total ₹750", text(r, R.id.tvTotal));
        assertEquals(View.GONE, r.findViewById(R.id.tvPdc).getVisibility());
    }

    @Test
    public void anEditableOrderIsCancelled() throws Exception {
        openOrdersTab();
        row("AM", 1).findViewById(R.id.btnCancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(row("AM", 1), R.id.tvStatus).equals("CANCELLED"));
        // A cancelled order hides its cancel button.
        assertEquals(View.GONE, row("AM", 1).findViewById(R.id.btnCancel).getVisibility());

        boolean[] held = {false};
        Api.get(app, "orders?session=AM&date=" + LocalDate.now().plusDays(1),
                (res, e) -> held[0] = res.optJSONArray("orders").optJSONObject(0).optString("status").equals("cancelled"));
        // The server confirms the cancellation for tomorrow's AM order.
        await(() -> held[0]);
    }

    @Test
    public void aDateRangeIsPickedAndCleared() throws Exception {
        openOrdersTab();
        // The seed shows seven orders, one each on days −6, −5, −4, −3, −2, 0 and +1.
        assertEquals(7, shown().size());
        View clear = main.findViewById(R.id.fClear);
        assertEquals(View.GONE, clear.getVisibility());

        pick(main.findViewById(R.id.fFrom), -3);
        // A start three days back keeps days −3, −2, 0 and +1, which is four orders.
        await(() -> shown().size() == 4);
        pick(main.findViewById(R.id.fTo), -2);
        // Adding an end two days back keeps −3 and −2, so both ends are inclusive; the newer order
        // is listed first.
        await(() -> shown().size() == 2);
        assertEquals(List.of("AM • " + day(-2) + " DELIVERED", "PM • " + day(-3) + " DELIVERED"), shown());
        assertEquals("From  " + day(-3), text(main, R.id.fFrom));
        // Clear shows only while a bound is set, and clearing it resets both labels.
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        await(() -> shown().size() == 7);
        assertEquals("To date", text(main, R.id.fTo));
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void rowRulesAndTheEmptyText() throws Exception {
        openOrdersTab();
        assertEquals("✔ Paid (Online)  •  Txn UPI60417733", text(row("AM", -5), R.id.tvPdc));
        assertEquals("✔ Paid (Cash)", text(row("PM", -6), R.id.tvPdc));
        // An unpaid order past its pay-by date adds "OVERDUE"; one due in five days shows the date
        // alone.
        assertEquals("Pay by " + day(-1) + "  •  OVERDUE", text(row("PM", -3), R.id.tvPdc));
        assertEquals("Pay by " + day(5), text(row("AM", -2), R.id.tvPdc));
        // The AM order four days back shows no payment line.
        assertEquals(View.GONE, row("AM", -4).findViewById(R.id.tvPdc).getVisibility());

        assertEquals(View.VISIBLE, row("AM", 1).findViewById(R.id.btnCancel).getVisibility());
        // Only tomorrow's AM order has a cancel button; today's PM and the older AM orders hide
        // it.
        for (int d : new int[] {0, -2, -4}) {
            String session = d == 0 ? "PM" : "AM";
            assertEquals(View.GONE, row(session, d).findViewById(R.id.btnCancel).getVisibility());
        }

        // A start five days ahead leaves no order, so the empty text shows and the list has no
        // rows.
        pick(main.findViewById(R.id.fFrom), 5);
        View empty = main.findViewById(R.id.tvEmpty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No orders in this date range", text(main, R.id.tvEmpty));
        assertTrue(shown().isEmpty());
    }
}
