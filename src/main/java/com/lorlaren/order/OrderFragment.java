/*
 * Order-entry screen that loads the product catalogue, then the user's existing orders for the
 * session and date passed in the arguments, and prefills quantities from the first order that is
 * not cancelled. Products are filtered by the search text into a sectioned list (favourites first)
 * that the inner adapter renders. The plus and minus buttons and the quantity dialog change
 * Product.qty directly and then refresh the totals. Placing an order goes through a review dialog,
 * a confirmation dialog and a POST, and a success dialog then finishes the host activity. The
 * views and adapter assigned in onViewCreated are shared by every later callback, so they must
 * exist before load() starts.
 */
package com.lorlaren.order;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFragment extends Fragment {

    /**
     * Mutable catalogue entry; qty is the only field the user edits, and it starts at 0 and is
     * reset on every applyExistingOrder.
     */
    private static class Product {
        int id;
        String name, pack, unit;
        double rate, qty;
        boolean fav;
    }

    private final List<Product> products = new ArrayList<>();
    /**
     * Order of this list defines adapter positions; refilter rebuilds it completely each time.
     */
    private final List<Object> shown = new ArrayList<>();   // Product or String(section header)
    /**
     * Kept trimmed and lowercased; empty means every product matches.
     */
    private String query = "";

    private TextView tvTotal, tvCount;

    /**
     * Replaced by the response's "orders" array, which optJSONArray returns as null when the key
     * is missing, so readers check for null.
     */
    private JSONArray myOrders = new JSONArray();
    /**
     * Gates the plus, minus and quantity controls and the place button; stays true unless an
     * existing order reports otherwise.
     */
    private boolean editable = true;
    /**
     * Set only once the orders request has answered, whether it succeeded or failed.
     */
    private boolean loaded = false;
    private Button btnPlace;
    private EditText etNote;
    private TextView tvBanner;
    private Adapter adapter;
    /**
     * Defaults used when no arguments are supplied; session and dateIso go into the orders query,
     * the order sent and the dialog texts.
     */
    private String session = "AM";
    private String dateIso = "";
    private String deliveryText = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater i, @Nullable ViewGroup c, @Nullable Bundle s) {
        return i.inflate(R.layout.fragment_order, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        // Arguments are read first because the load chain started at the end of this method builds
        // its URL from session and dateIso.
        Bundle a = getArguments();
        if (a != null) {
            session = a.getString("session", "AM");
            dateIso = a.getString("date", "");
            deliveryText = a.getString("deliveryText", "");
        }
        tvTotal = v.findViewById(R.id.tvTotal);
        tvCount = v.findViewById(R.id.tvCount);

        EditText etSearch = v.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void afterTextChanged(Editable e) {
                // Normalised here so the contains checks in refilter compare lowercase with
                // lowercase.
                query = e.toString().trim().toLowerCase();
                refilter();
            }
        });

        tvBanner = v.findViewById(R.id.tvBanner);
        etNote = v.findViewById(R.id.etNote);
        btnPlace = v.findViewById(R.id.btnPlace);

        RecyclerView list = v.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Must be created before load(), because refilter calls notifyDataSetChanged on it.
        adapter = new Adapter();
        list.setAdapter(adapter);

        btnPlace.setOnClickListener(x -> review());
        load();
    }

    private void load() {
        Api.get(requireContext(), getString(R.string.api_products), (data, err) -> {
            // The response can arrive after the fragment is detached, when requireContext would
            // throw IllegalStateException.
            if (!isAdded()) return;
            if (err != null) { toast(err); return; }
            // Cleared so that a repeated load does not duplicate products; a missing "products"
            // array leaves the list empty.
            products.clear();
            JSONArray arr = data.optJSONArray("products");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                Product p = new Product();
                p.id = o.optInt("id");
                p.name = o.optString("name");
                p.pack = o.optString("pack");
                p.unit = o.optString("unit");
                p.rate = o.optDouble("rate");
                p.fav = o.optBoolean("fav");
                products.add(p);
            }
            // Orders are fetched only after products are filled, because applying an order matches
            // its items against this list.
            fetchExisting();
        });
    }

    /** Loads the existing orders for the selected session and date. */
    private void fetchExisting() {
        Api.get(requireContext(),
                getString(R.string.api_orders) + "?session=" + session + "&date=" + dateIso,
                (d, err) -> {
            if (!isAdded()) return;
            // On error myOrders keeps its previous value (an empty array at first), so nothing is
            // prefilled, but loaded is still set so the screen becomes usable.
            if (err == null) myOrders = d.optJSONArray("orders");
            loaded = true;
            applyExistingOrder();
        });
    }

    /** Fill quantities from the selected-session order, if any. */
    private void applyExistingOrder() {
        // Guards against running before fetchExisting has answered.
        if (!loaded) return;
        // Every quantity, the note and the lock are reset first so nothing stale survives a
        // reapply or a missing order.
        for (Product p : products) p.qty = 0;
        etNote.setText("");
        editable = true;
        tvBanner.setVisibility(View.GONE);

        for (int i = 0; myOrders != null && i < myOrders.length(); i++) {
            JSONObject o = myOrders.optJSONObject(i);
            // Cancelled orders are skipped; the loop breaks after the first other order.
            if ("cancelled".equals(o.optString("status"))) continue;
            java.util.Map<Integer, Double> qmap = new java.util.HashMap<>();
            JSONArray items = o.optJSONArray("items");
            for (int k = 0; items != null && k < items.length(); k++) {
                JSONObject it = items.optJSONObject(k);
                // A repeated product_id keeps the last quantity, because put overwrites: items (5,
                // 2) then (5, 3) give product 5 a qty of 3.
                qmap.put(it.optInt("product_id"), it.optDouble("qty"));
            }
            // Products missing from the order keep the 0 set above.
            for (Product p : products) if (qmap.containsKey(p.id)) p.qty = qmap.get(p.id);
            etNote.setText(o.isNull("note") ? "" : o.optString("note"));

            // A missing "editable" key reads as false, so the order is shown locked.
            editable = o.optBoolean("editable");
            tvBanner.setVisibility(View.VISIBLE);
            tvBanner.setText(editable
                    ? "You already placed this order. You can change it while the order window is open."
                    : "Order is " + o.optString("status") + " — it can no longer be changed. Contact your distributor.");
            break;                       // only the first non-cancelled order is applied
        }

        // Applied after the loop so the controls are re-enabled when no active order was found.
        btnPlace.setEnabled(editable);
        etNote.setEnabled(editable);
        btnPlace.setText("Review Order");
        // Rebuilds the list so rows show the new quantities, then refreshes the count and total.
        refilter();
        updateTotal();
    }

    /** Build the visible list: ★ Favourites first, then all other products. */
    private void refilter() {
        shown.clear();
        List<Product> favs = new ArrayList<>(), others = new ArrayList<>();
        for (Product p : products) {
            boolean match = query.isEmpty()
                    || p.name.toLowerCase().contains(query)
                    || p.pack.toLowerCase().contains(query);
            if (!match) continue;
            if (p.fav) favs.add(p); else others.add(p);
        }
        // Checked over all products, not just matches, so "Other Products" still gets a header
        // when a favourite exists but the search hides it; with one favourite and a query matching
        // only non-favourites, the list is that header and then the matches.
        boolean hasAnyFav = false;
        for (Product p : products) if (p.fav) { hasAnyFav = true; break; }
        if (!favs.isEmpty()) { shown.add("★  My Favourites"); shown.addAll(favs); }
        if (!others.isEmpty()) {
            if (hasAnyFav) shown.add("Other Products");
            shown.addAll(others);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Optimistic toggle: the flag flips and the list redraws at once, the POST follows, an error
     * reverts the flip, and a reply adopts the server's "fav" value, keeping the local one if that
     * key is absent.
     */
    private void toggleFav(Product p) {
        p.fav = !p.fav;
        if (p.fav) Ui.ok(requireContext(), p.name + " added to favourites");
        else Ui.info(requireContext(), p.name + " removed from favourites");
        refilter();
        Api.post(requireContext(), getString(R.string.api_favourites) + "/" + p.id, new JSONObject(),
                (d, err) -> {
            if (!isAdded()) return;
            if (err != null) { p.fav = !p.fav; refilter(); toast(err); return; }
            if (d != null) {
                p.fav = d.optBoolean("fav", p.fav);   // sync with server truth
                refilter();
            }
        });
    }

    /**
     * n counts products with a positive quantity, and zero quantities add nothing to the sum; 2 ×
     * 15.5 plus 3 × 10 gives 61 and "2 items selected".
     */
    private void updateTotal() {
        double total = 0; int n = 0;
        for (Product p : products) { total += p.qty * p.rate; if (p.qty > 0) n++; }
        tvCount.setText(n == 0 ? "No items selected" : n + (n == 1 ? " item" : " items") + " selected");
        tvTotal.setText(Api.money(total));
    }

    /** Show a clean itemised-review dialog before actually placing the order. */
    private void review() {
        // Recomputed here because the dialog and the confirm message need n and total as locals.
        double total = 0; int n = 0;
        for (Product p : products) if (p.qty > 0) { n++; total += p.qty * p.rate; }
        if (n == 0) { toast("Add quantity for at least one product"); return; }

        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_review, null);
        ((TextView) v.findViewById(R.id.tvRvTitle)).setText("Review " + session + " Order");
        ((TextView) v.findViewById(R.id.tvRvSub)).setText(n + (n == 1 ? " product" : " products")
                + " • " + Api.prettyDate(dateIso));
        ((TextView) v.findViewById(R.id.tvRvTotal)).setText(Api.money(total));

        String note = etNote.getText().toString().trim();
        TextView tvNote = v.findViewById(R.id.tvRvNote);
        // The note row is made visible only when the trimmed note is non-empty.
        if (!note.isEmpty()) { tvNote.setVisibility(View.VISIBLE); tvNote.setText("Note: " + note); }

        LinearLayout rows = v.findViewById(R.id.rvItems);
        // One row per selected product in catalogue order: name and unit line on the left, amount
        // on the right, then a 2-pixel divider.
        for (Product p : products) {
            if (p.qty <= 0) continue;
            LinearLayout r = new LinearLayout(requireContext());
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setPadding(0, 8, 0, 8);
            TextView nm = new TextView(requireContext());
            String meta = Api.qty(p.qty) + " " + p.unit + " × " + Api.money(p.rate);
            SpannableString s = new SpannableString(p.name + "\n" + meta);
            // Both spans cover only the name's characters, so the line after the newline keeps the
            // plain style.
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, p.name.length(), 0);
            s.setSpan(new RelativeSizeSpan(1.07f), 0, p.name.length(), 0);
            nm.setText(s);
            nm.setTextColor(Color.parseColor("#1D2433"));
            nm.setTextSize(14);
            // Zero width with weight 1 lets the name take all the space the amount does not use.
            r.addView(nm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView amt = new TextView(requireContext());
            amt.setText(Api.money(p.qty * p.rate));
            amt.setTextColor(Color.parseColor("#0A2A5E"));
            amt.setTextSize(15);
            amt.setTypeface(null, Typeface.BOLD);
            r.addView(amt);
            rows.addView(r);
            View div = new View(requireContext());
            div.setBackgroundColor(Color.parseColor("#E3E8F0"));
            rows.addView(div, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        }
        // Cap the scrollable item area so the whole dialog stays on-screen; it scrolls beyond this.
        View scroll = v.findViewById(R.id.rvScroll);
        // Rows are measured at screen width minus 160 px to estimate the wrapped height; on a 2000
        // px tall screen the cap is 800, so 1200 px of rows scroll at 800 while 500 px of rows
        // stay at 500.
        int avail = getResources().getDisplayMetrics().widthPixels - 160;
        rows.measure(View.MeasureSpec.makeMeasureSpec(avail, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.UNSPECIFIED);
        int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.40);
        scroll.getLayoutParams().height = Math.min(rows.getMeasuredHeight(), maxH);

        androidx.appcompat.app.AlertDialog dialog =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                        .setView(v).create();

        v.findViewById(R.id.btnRvEdit).setOnClickListener(x -> dialog.dismiss());
        // Copies are needed because n and total are reassigned above, and Java lambdas capture
        // only effectively final locals.
        int fN = n; double fT = total;
        // Submit closes the review and asks again; only "Yes, confirm" calls place(), and
        // setCancelable(false) forces one of the two buttons.
        v.findViewById(R.id.btnRvSubmit).setOnClickListener(x -> {
            dialog.dismiss();
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Confirm " + session + " order?")
                    .setMessage(fN + (fN == 1 ? " product" : " products") + " • Total " + Api.money(fT)
                            + "\n\nThe order will be sent to your distributor only after you confirm.")
                    .setCancelable(false)
                    .setPositiveButton("Yes, confirm", (a, b) -> place())
                    .setNegativeButton("No", (a, b) -> Ui.info(requireContext(), "Order not placed"))
                    .show();
        });
        dialog.show();
    }

    /** Success popup after a successful submit; OK closes this page. */
    private void success(String session) {
        // The parameter shadows the field and supplies the session shown in the message; OK
        // finishes the activity only while the fragment is still attached.
        View sv = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_success, null);
        ((TextView) sv.findViewById(R.id.tvSuMsg)).setText(session
                + " order submitted successfully.\n"
                + "It will be confirmed by your distributor.");
        androidx.appcompat.app.AlertDialog d =
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                        .setView(sv).setCancelable(false).create();
        sv.findViewById(R.id.btnSuOk).setOnClickListener(x -> {
            d.dismiss();
            if (isAdded()) requireActivity().finish();
        });
        d.show();
    }

    private void place() {
        // JSONObject.put declares a checked JSONException, hence the try; any exception becomes an
        // error message.
        try {
            JSONArray items = new JSONArray();
            for (Product p : products)
                if (p.qty > 0) items.put(new JSONObject().put("productId", p.id).put("qty", p.qty));
            // Repeats the empty check from review(), so no request is sent without items.
            if (items.length() == 0) { toast("Add quantity for at least one product"); return; }
            JSONObject body = new JSONObject()
                    .put("session", session)
                    .put("date", dateIso)
                    .put("items", items)
                    .put("note", etNote.getText().toString().trim());
            // Disabled during the request to block repeat submits, and re-enabled on any answer
            // that arrives while attached.
            btnPlace.setEnabled(false);
            Api.post(requireContext(), getString(R.string.api_orders), body, (d, err) -> {
                if (!isAdded()) return;
                btnPlace.setEnabled(true);
                if (err != null) { toast(err); return; }
                // The event is recorded before the success dialog, and only after an error-free
                // response.
                Fire.event(requireContext(), "order_submitted", "session", session);
                success(session);
            });
        } catch (Exception e) { toast(e.getMessage()); }
    }

    /**
     * Shows nothing once the fragment is detached.
     */
    private void toast(String m) { if (isAdded()) Ui.error(requireContext(), m); }

    /**
     * pos is the row's binding position at click time, so only that row is redrawn afterwards.
     */
    private void askQty(Product p, final int pos) {
        final EditText et = new EditText(requireContext());
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // An empty field stands for zero, and an existing quantity is preselected so typing
        // replaces it.
        et.setText(p.qty > 0 ? Api.qty(p.qty) : "");
        et.setSelectAllOnFocus(true);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                .setTitle(p.name)
                .setView(et)
                .setPositiveButton("OK", (d, w) -> {
                    // Typing "2.5" stores 2.5; empty or unparseable input stores 0, and negative
                    // results are clamped to 0.
                    try { p.qty = Math.max(0, Double.parseDouble(et.getText().toString())); }
                    catch (Exception e) { p.qty = 0; }
                    adapter.notifyItemChanged(pos);
                    updateTotal();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Adapter with two view types: section header (TextView) and product row. */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The view type comes only from the element's class in shown: a String is a header, and
         * anything else is a Product row.
         */
        private static final int HEADER = 1, ROW = 0;

        @Override public int getItemViewType(int position) {
            return shown.get(position) instanceof String ? HEADER : ROW;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            if (viewType == HEADER)
                return new HVH(inf.inflate(R.layout.item_section, parent, false));
            return new VH(inf.inflate(R.layout.item_product, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int pos) {
            if (h instanceof HVH) {
                ((HVH) h).t.setText((String) shown.get(pos));
                return;
            }
            VH h0 = (VH) h;
            Product p = (Product) shown.get(pos);

            h0.fav.setText(p.fav ? "★" : "☆");
            h0.fav.setTextColor(Color.parseColor(p.fav ? "#F59E0B" : "#9AA3B5"));
            // Listeners are reassigned on every bind because holders are recycled for other
            // products.
            h0.fav.setOnClickListener(x -> toggleFav(p));

            h0.name.setText(p.name);
            h0.rate.setText((p.pack.isEmpty() ? "" : p.pack + "  •  ") + Api.money(p.rate)
                    + " / " + p.unit);
            h0.qty.setText(Api.qty(p.qty));

            boolean sel = p.qty > 0;
            h0.card.setStrokeColor(Color.parseColor(sel ? "#0B5ED7" : "#E3E8F0"));
            h0.card.setCardBackgroundColor(Color.parseColor(sel ? "#F2F7FF" : "#FFFFFF"));
            // The line with quantity × rate = amount appears only for selected products.
            h0.line.setVisibility(sel ? View.VISIBLE : View.GONE);
            h0.line.setText(Api.qty(p.qty) + " × " + Api.money(p.rate) + " = " + Api.money(p.qty * p.rate));

            // Locked rows keep the buttons visible but dimmed; the click handlers below also check
            // editable.
            h0.minus.setAlpha(editable ? 1f : 0.4f);
            h0.plus.setAlpha(editable ? 1f : 0.4f);

            // A null listener makes the quantity label unclickable while the order is locked.
            h0.qty.setOnClickListener(editable ? x -> askQty(p, h0.getBindingAdapterPosition()) : null);

            h0.minus.setOnClickListener(x -> {
                if (!editable) return;
                // Never drops below 0; at 0 it changes nothing but still redraws.
                if (p.qty > 0) p.qty = Math.max(0, p.qty - 1);
                // The position is read at click time rather than captured at bind, because
                // refilter can shift rows.
                notifyItemChanged(h0.getBindingAdapterPosition());
                updateTotal();
            });
            h0.plus.setOnClickListener(x -> {
                if (!editable) return;
                // Adds exactly 1, so a fractional quantity from the dialog stays fractional: 2.5
                // becomes 3.5.
                p.qty = p.qty + 1;
                notifyItemChanged(h0.getBindingAdapterPosition());
                updateTotal();
            });
        }

        @Override public int getItemCount() { return shown.size(); }

        /**
         * Finds the product row's views once per holder so binding only sets their values.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView fav, name, rate, qty, line, minus, plus;
            MaterialCardView card;
            VH(View v) {
                super(v);
                fav = v.findViewById(R.id.btnFav);
                name = v.findViewById(R.id.tvName);
                rate = v.findViewById(R.id.tvRate);
                qty = v.findViewById(R.id.tvQty);
                line = v.findViewById(R.id.tvLine);
                card = v.findViewById(R.id.card);
                minus = v.findViewById(R.id.btnMinus);
                plus = v.findViewById(R.id.btnPlus);
            }
        }
        class HVH extends RecyclerView.ViewHolder {
            TextView t;
            /**
             * The root of item_section is itself the TextView, hence the direct cast.
             */
            HVH(View v) { super(v); t = (TextView) v; }
        }
    }
}
