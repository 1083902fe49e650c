/*
 * Shows orders fetched from the orders endpoint, optionally narrowed by a status from the fragment
 * arguments and by a from/to date range the user picks. Picking or clearing a date updates from
 * and to, repaints the filter chips and calls load. load builds the query, refills the shared
 * orders list and tells the inner Adapter to redraw. Each row shows status colours, items, total
 * and a payment line, and an editable order gets a cancel button that confirms, sends a delete and
 * reloads.
 */
package com.lorlaren.order;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersFragment extends Fragment {

    /**
     * Only load writes this list and Adapter reads it by position; it is cleared and refilled on
     * every successful fetch, so the rows always match the latest server reply.
     */
    private final List<JSONObject> orders = new ArrayList<>();
    private RecyclerView.Adapter<Adapter.VH> adapter;
    private SwipeRefreshLayout swipe;
    private TextView tvEmpty, fFrom, fTo, fClear;
    /**
     * An empty string means no filter; from and to hold dates as returned by Api.isoDate and go
     * into the query unchanged.
     */
    private String status = "";
    private String from = "", to = "";

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater i, @Nullable ViewGroup c, @Nullable Bundle s) {
        return i.inflate(R.layout.fragment_list, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        swipe = v.findViewById(R.id.swipe);
        fFrom = v.findViewById(R.id.fFrom); fTo = v.findViewById(R.id.fTo); fClear = v.findViewById(R.id.fClear);
        fFrom.setOnClickListener(x -> pick(true));
        fTo.setOnClickListener(x -> pick(false));
        // Clearing resets both bounds together, hides the clear chip through paintDates and starts
        // a reload with the spinner shown.
        fClear.setOnClickListener(x -> { from = ""; to = ""; Ui.info(requireContext(), "Date filter cleared"); paintDates(); swipe.setRefreshing(true); load(); });
        tvEmpty = v.findViewById(R.id.tvEmpty);
        // getString with a default also returns the default when the key holds null, so a missing
        // status extra from the launching activity still gives an empty status, meaning all
        // orders.
        Bundle a = getArguments(); if (a != null) status = a.getString("status", "");
        tvEmpty.setText(status.equals("pending") ? "No pending orders"
                : status.equals("submitted") ? "No submitted orders yet" : "No orders yet");
        paintDates();

        RecyclerView rv = v.findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter = new Adapter());
        swipe.setOnRefreshListener(this::load);
        // Calling setRefreshing(true) from code does not fire the refresh listener, so load is
        // called directly, and its callback turns the spinner off.
        swipe.setRefreshing(true); load();
    }

    /**
     * The dialog always opens on today's date, not on the bound already chosen, and each bound is
     * set on its own, so from and to can be picked in either order.
     */
    private void pick(boolean isFrom) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        new android.app.DatePickerDialog(requireContext(), (p, yy, mm, dd) -> {
            java.util.Calendar c = java.util.Calendar.getInstance(); c.set(yy, mm, dd);
            if (isFrom) from = Api.isoDate(c); else to = Api.isoDate(c);
            paintDates(); swipe.setRefreshing(true); load();
        }, now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DATE)).show();
    }
    private void paintDates() {
        fFrom.setText(from.isEmpty() ? "From date" : "From  " + Api.prettyDate(from));
        fTo.setText(to.isEmpty() ? "To date" : "To  " + Api.prettyDate(to));
        fClear.setVisibility((from.isEmpty() && to.isEmpty()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Joins the set filters with '&'. For example, status pending with from set and to empty
     * requests orders?status=pending&from=<from>, and with no filters the bare path is requested.
     */
    private void load() {
        StringBuilder q = new StringBuilder();
        if (!status.isEmpty()) q.append("status=").append(status);
        if (!from.isEmpty()) q.append(q.length() > 0 ? "&" : "").append("from=").append(from);
        if (!to.isEmpty()) q.append(q.length() > 0 ? "&" : "").append("to=").append(to);
        Api.get(requireContext(), getString(R.string.api_orders) + (q.length() > 0 ? "?" + q : ""), (res, err) -> {
            // The reply can arrive after the fragment is detached, when requireContext would
            // throw, so the result is dropped.
            if (!isAdded()) return;
            swipe.setRefreshing(false);
            if (err != null) { Ui.error(requireContext(), err); return; }
            orders.clear();
            JSONArray arr = res.optJSONArray("orders");
            // A missing orders array leaves the list empty, which shows the empty text.
            for (int i = 0; arr != null && i < arr.length(); i++) orders.add(arr.optJSONObject(i));
            adapter.notifyDataSetChanged();
            tvEmpty.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
            boolean filtered = !from.isEmpty() || !to.isEmpty();
            // When a date filter is active, its wording wins over the status wording.
            tvEmpty.setText(filtered ? "No orders in this date range"
                    : status.equals("pending") ? "No pending orders"
                    : status.equals("submitted") ? "No submitted orders yet" : "No orders yet");
        });
    }

    /**
     * Asks for confirmation, then deletes orders/<id>; load runs after both success and failure,
     * so the list matches the server either way.
     */
    private void cancel(JSONObject o) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Cancel order?")
                .setMessage(o.optString("session") + " order for " + Api.prettyDate(o.optString("order_date")))
                .setPositiveButton("Yes, cancel", (d, w) ->
                        Api.delete(requireContext(), getString(R.string.api_orders) + "/" + o.optInt("id"), (r, e) -> {
                            if (!isAdded()) return;
                            Context c = requireContext();
                            if (e != null) Ui.error(c, e); else Ui.ok(c, "Order cancelled");
                            load();
                        }))
                .setNegativeButton("No", null).show();
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_order, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            JSONObject o = orders.get(pos);
            String st = o.optString("status");
            h.date.setText(o.optString("session") + " • " + Api.prettyDate(o.optString("order_date")));

            h.status.setText(st.toUpperCase());
            String bg, fg;
            // Only delivered, cancelled and confirmed get their own colour pair; any other status,
            // including pending or an empty one, uses the amber default.
            switch (st) {
                case "delivered": bg = "#D1E7DD"; fg = "#0F5132"; break;
                case "cancelled": bg = "#F8D7DA"; fg = "#842029"; break;
                case "confirmed": bg = "#CFE2FF"; fg = "#084298"; break;
                default:          bg = "#FFF3CD"; fg = "#8A5A00"; break;
            }
            h.status.setTextColor(Color.parseColor(fg));
            h.status.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(bg)));

            StringBuilder sb = new StringBuilder();
            JSONArray items = o.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                sb.append("• ").append(it.optString("name")).append("  ×  ")
                  .append(Api.qty(it.optDouble("qty"))).append("\n");
            }
            h.items.setText(sb.toString().trim());

            h.total.setText("Total " + Api.money(o.optDouble("total")));

            // Payment line: paid state, or the pay-by date of an open order.
            String pdc = o.isNull("pdc_date") ? "" : o.optString("pdc_date");
            // Paid is checked first, so a paid order shows its payment line even when it is
            // cancelled or has no pay-by date.
            if (o.optBoolean("paid")) {
                String mode  = o.optString("paid_mode");
                // isNull is checked because optString on a JSON null returns the text null rather
                // than an empty string.
                String txn   = o.isNull("txn_id") ? "" : o.optString("txn_id");
                h.pdc.setVisibility(View.VISIBLE);
                h.pdc.setText("✔ Paid (" + ("online".equals(mode) ? "Online" : "Cash") + ")"
                        + (txn.isEmpty() ? "" : "  •  Txn " + txn));
                h.pdc.setTextColor(Color.parseColor("#198754"));
            } else if (pdc.isEmpty() || st.equals("cancelled")) {
                h.pdc.setVisibility(View.GONE);
            } else {
                // Delivered + date passed = overdue.
                boolean overdue = st.equals("delivered")
                        && pdc.compareTo(Api.isoDate(java.util.Calendar.getInstance())) < 0;
                h.pdc.setVisibility(View.VISIBLE);
                h.pdc.setText("Pay by " + Api.prettyDate(pdc) + (overdue ? "  •  OVERDUE" : ""));
                h.pdc.setTextColor(Color.parseColor(overdue ? "#C0392B" : "#6B7385"));
            }

            // The listener is set on every bind, even when the button is hidden, so a recycled
            // holder never keeps a previous order's click target.
            h.cancel.setVisibility(o.optBoolean("editable") ? View.VISIBLE : View.GONE);
            h.cancel.setOnClickListener(v -> cancel(o));
        }
        @Override public int getItemCount() { return orders.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView date, status, items, total, pdc; Button cancel;
            VH(View v) {
                super(v);
                date = v.findViewById(R.id.tvDate); status = v.findViewById(R.id.tvStatus);
                items = v.findViewById(R.id.tvItems); total = v.findViewById(R.id.tvTotal);
                pdc = v.findViewById(R.id.tvPdc); cancel = v.findViewById(R.id.btnCancel);
            }
        }
    }
}
