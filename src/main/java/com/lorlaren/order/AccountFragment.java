/*
 * Shows a retailer's account: a pull-to-refresh request fills the name, balance, due status and
 * last-payment hint, and keeps the statement entries in a list that a three-way filter redraws as
 * rows. The held entries list and the filter string are the shared state; load replaces the list
 * and calls render, while setFilter only repaints the chips and calls render again. Other dialogs
 * let the user pick a date range and download a PDF statement, which is saved to Downloads or
 * opened from cache, change the PIN, or log out. Network callbacks return after isAdded checks,
 * because requireContext throws once the fragment is detached.
 */
package com.lorlaren.order;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountFragment extends Fragment {

    private TextView tvName, tvCode, tvBalance, tvStatus, tvLastPay, tvEmpty;
    private TextView fAll, fSupply, fPay;
    private LinearLayout llStatement;
    private SwipeRefreshLayout swipe;

    /**
     * Holds the entries in response order; render walks it on every filter change, so it must be
     * refilled only by load.
     */
    private final List<JSONObject> entries = new ArrayList<>();
    /**
     * Must be one of the three keys used by paintFilters and matches; any other value makes
     * matches accept everything and leaves no chip highlighted.
     */
    private String filter = "all"; // all | supply | pay

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        tvName = v.findViewById(R.id.tvName);
        tvCode = v.findViewById(R.id.tvCode);
        tvName.setText(Api.retailerName(requireContext()));
        tvBalance = v.findViewById(R.id.tvBalance);
        tvStatus = v.findViewById(R.id.tvStatus);
        tvLastPay = v.findViewById(R.id.tvLastPay);
        tvEmpty = v.findViewById(R.id.tvEmpty);
        llStatement = v.findViewById(R.id.llStatement);
        fAll = v.findViewById(R.id.fAll);
        fSupply = v.findViewById(R.id.fSupply);
        fPay = v.findViewById(R.id.fPay);
        swipe = v.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this::load);

        fAll.setOnClickListener(x -> setFilter("all"));
        fSupply.setOnClickListener(x -> setFilter("supply"));
        fPay.setOnClickListener(x -> setFilter("pay"));

        v.findViewById(R.id.btnDownload).setOnClickListener(x -> statementDialog());

        paintFilters();
        // The spinner is switched on by hand because a programmatic load does not trigger the
        // refresh indicator itself.
        swipe.setRefreshing(true);
        load();
    }

    private void load() {
        // Response: { retailer, balance, entries }
        Api.get(requireContext(), getString(R.string.api_account), (json, error) -> {
            // The callback can arrive after the user has left the screen, and touching views or
            // requireContext then would fail.
            if (!isAdded()) return;
            swipe.setRefreshing(false);
            if (error != null) { Ui.error(requireContext(), error); return; }

            JSONObject retailer = json.optJSONObject("retailer");
            if (retailer != null) {
                tvName.setText(retailer.optString("name"));
                tvCode.setText("Retailer code: " + retailer.optString("code"));
            }
            double balance = json.optDouble("balance");
            tvBalance.setText(Api.money(balance));
            // Balances up to 0.5 count as settled, so 0.4 shows the clear status while 0.6 shows
            // payment due.
            boolean due = balance > 0.5;
            tvStatus.setText(due ? "PAYMENT DUE" : "ALL CLEAR ✔");
            tvStatus.setTextColor(Color.parseColor(due ? "#C0392B" : "#198754"));

            // Clearing first makes a refresh replace the list instead of appending duplicates; a
            // missing entries array leaves it empty.
            entries.clear();
            JSONArray arr = json.optJSONArray("entries");
            for (int i = 0; arr != null && i < arr.length(); i++) entries.add(arr.optJSONObject(i));

            // last payment hint
            JSONObject lastPay = null;
            // Takes the first cash or online entry in response order as the last payment, and
            // stops there.
            for (JSONObject e : entries) {
                String t = e.optString("type");
                if (t.equals("cash") || t.equals("online")) { lastPay = e; break; }
            }
            tvLastPay.setText(lastPay == null ? "No payment received yet"
                    : "Last payment " + Api.money(Math.abs(lastPay.optDouble("amount")))
                    + " on " + Api.prettyDate(lastPay.optString("entry_date")));

            render();
        });
    }

    /**
     * Keeps the loaded entries and only re-filters them, so no new request is made when switching
     * chips.
     */
    private void setFilter(String f) { filter = f; paintFilters(); render(); }

    private void paintFilters() {
        // The views and keys arrays are matched by index, so their orders must stay aligned.
        TextView[] all = {fAll, fSupply, fPay};
        String[] keys = {"all", "supply", "pay"};
        for (int i = 0; i < all.length; i++) {
            boolean on = keys[i].equals(filter);
            all[i].setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(on ? "#0B5ED7" : "#E7F0FF")));
            all[i].setTextColor(Color.parseColor(on ? "#FFFFFF" : "#0B5ED7"));
        }
    }

    private boolean matches(JSONObject e) {
        String t = e.optString("type");
        // The pay filter groups both cash and online types, and the all filter (or any unknown
        // value) keeps every entry, including opening and adjustment rows.
        if (filter.equals("supply")) return t.equals("supply");
        if (filter.equals("pay")) return t.equals("cash") || t.equals("online");
        return true;
    }

    private void render() {
        // Rows are rebuilt from scratch on each call, so old rows from a previous filter never
        // linger.
        llStatement.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(requireContext());
        int shown = 0;
        for (JSONObject e : entries) {
            if (!matches(e)) continue;
            shown++;
            View row = inf.inflate(R.layout.item_entry, llStatement, false);
            String type = e.optString("type");
            double amount = e.optDouble("amount");
            boolean isPayment = type.equals("cash") || type.equals("online");

            // Any type other than supply, cash, online or opening is shown as an adjustment.
            String title = type.equals("supply") ? "Supply" :
                    type.equals("cash") ? "Cash paid" :
                    type.equals("online") ? "Online paid" :
                    type.equals("opening") ? "Opening balance" : "Adjustment";
            String note = e.isNull("note") ? "" : e.optString("note");
            // A non-empty transaction id is appended after the note with a separator, so note x
            // and id T1 give "x  •  Txn T1", and an id alone gives "Txn T1".
            if (!e.isNull("txn_id") && !e.optString("txn_id").isEmpty())
                note = note + (note.isEmpty() ? "" : "  •  ") + "Txn " + e.optString("txn_id");

            ((TextView) row.findViewById(R.id.tvType)).setText(title);
            ((TextView) row.findViewById(R.id.tvDate)).setText(
                    Api.prettyDate(e.optString("entry_date"))
                            + (note.isEmpty() ? "" : "  •  " + note));
            TextView tvAmt = row.findViewById(R.id.tvAmt);
            // Only amounts above zero get the plus sign and the due colour; zero and negatives get
            // the minus sign, so -500 displays as minus money(500).
            tvAmt.setText((amount > 0 ? "+ " : "− ") + Api.money(Math.abs(amount)));
            tvAmt.setTextColor(Color.parseColor(amount > 0 ? "#C0392B" : "#198754"));

            ((ImageView) row.findViewById(R.id.ivType)).setImageResource(
                    type.equals("supply") ? R.drawable.ic_supply :
                    isPayment ? R.drawable.ic_payment : R.drawable.ic_adjust);
            row.findViewById(R.id.icBg).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(
                    type.equals("supply") ? "#FDECEA" : isPayment ? "#E3F5EA" : "#EEF1F6")));

            llStatement.addView(row);
        }
        // The empty message reflects only the filtered count, so a non-empty statement can still
        // show it under a filter.
        tvEmpty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    }

    // ---------------------------------------------------------------- Logout
    public void confirmLogout() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Logout?")
                .setMessage("You will need your ID and PIN to login again.")
                .setPositiveButton("Logout", (d, w) -> {
                    // Both logout calls run before the login screen opens, and the clear-task flag
                    // drops the back stack so Back cannot return to this screen.
                    Fire.logout(requireContext());
                    Api.logout(requireContext());
                    Ui.ok(requireContext(), "Logged out");
                    Intent i = new Intent(requireContext(), LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // --------------------------------------------------------------- Statement PDF
    private String stFrom = "", stTo = "";

    /**
     * The picker opens on today's date; the chosen date is stored as the from or to bound and
     * echoed on the button that opened it.
     */
    private void pickDate(boolean from, MaterialButton btn) {
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(requireContext(), (dp, y, m, d) -> {
            // The month from the picker is zero-based, like Calendar's, so it is passed to set
            // unchanged; the time-of-day fields keep the current time.
            Calendar sel = Calendar.getInstance(); sel.set(y, m, d);
            String iso = Api.isoDate(sel);
            if (from) stFrom = iso; else stTo = iso;
            btn.setText(Api.prettyDate(iso));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void statementDialog() {
        // Bounds are reset on each opening so an earlier range never leaks into a new download; an
        // empty string means no bound.
        stFrom = ""; stTo = "";
        View dv = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_statement, null);
        MaterialButton btnFrom = dv.findViewById(R.id.btnStFrom), btnTo = dv.findViewById(R.id.btnStTo);
        androidx.appcompat.app.AlertDialog dlg = new MaterialAlertDialogBuilder(requireContext())
                .setView(dv).create();
        btnFrom.setOnClickListener(x -> pickDate(true, btnFrom));
        btnTo.setOnClickListener(x -> pickDate(false, btnTo));
        dv.findViewById(R.id.tvStClear).setOnClickListener(x -> {
            stFrom = ""; stTo = "";
            btnFrom.setText("From date"); btnTo.setText("To date");
        });
        dv.findViewById(R.id.btnStCancel).setOnClickListener(x -> dlg.dismiss());
        dv.findViewById(R.id.btnStGo).setOnClickListener(x -> {
            x.setEnabled(false); ((MaterialButton) x).setText("Downloading…");
            Ui.info(requireContext(), "Preparing your statement…");
            // Builds the query from whichever bounds are set: both give from=A&to=B, only the end
            // gives to=B, and neither gives an empty query so no question mark is added.
            String q = (stFrom.isEmpty() ? "" : "from=" + stFrom) +
                    (stTo.isEmpty() ? "" : (stFrom.isEmpty() ? "" : "&") + "to=" + stTo);
            // The millisecond timestamp gives each download its own cache file name inside the
            // statements folder.
            File out = new File(new File(requireContext().getCacheDir(), "statements"), "statement-" + System.currentTimeMillis() + ".pdf");
            Api.download(requireContext(), getString(R.string.api_statement) + (q.isEmpty() ? "" : "?" + q), out,
                    (file, error) -> {
                        // The dialog is dismissed before the isAdded check so it closes whether or
                        // not the fragment is still attached.
                        dlg.dismiss();
                        if (!isAdded()) return;
                        if (error != null) { Ui.error(requireContext(), error); return; }
                        openPdf(file);
                    });
        });
        dlg.show();
    }

    private void openPdf(File file) {
        // On Android 10+ save a copy to the user-visible Downloads folder; otherwise open the cached file.
        String fileName = "Statement-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.US)
                .format(new java.util.Date()) + ".pdf";
        android.net.Uri toShare = null;
        // Any failure while saving to Downloads is swallowed and leaves toShare null, which sends
        // control to the cached-file path below.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                // Inserting into MediaStore Downloads needs no storage permission on Android 10
                // and above and returns the URI to write into.
                android.net.Uri saved = requireContext().getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                try (java.io.OutputStream os = requireContext().getContentResolver().openOutputStream(saved);
                     java.io.InputStream in = new java.io.FileInputStream(file)) {
                    // Copies the cached PDF into the new Downloads entry in 8 KB chunks; toShare
                    // is set only after the copy completes.
                    byte[] b = new byte[8192]; int r;
                    while ((r = in.read(b)) > 0) os.write(b, 0, r);
                }
                Ui.ok(requireContext(), "Statement saved to Downloads");
                toShare = saved;
            }
        } catch (Exception ignored) {}

        // Falls back to a content URI for the cache file, using the package name plus .files as
        // the provider authority.
        if (toShare == null)
            toShare = androidx.core.content.FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".files", file);

        // The read-grant flag lets the receiving app open the URI without its own storage access.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(toShare, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no app can view PDFs, the same URI is offered through a share chooser instead.
        try { startActivity(view); }
        catch (Exception e) {
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, toShare)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share statement"));
        }
    }

    // ------------------------------------------------------------ Change PIN
    public void changePin() {
        View dv = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_pin, null);
        TextInputLayout tilOld = dv.findViewById(R.id.tilOld), tilNew = dv.findViewById(R.id.tilNew);
        TextInputEditText etOld = dv.findViewById(R.id.etOld), etNew = dv.findViewById(R.id.etNew);
        androidx.appcompat.app.AlertDialog dlg = new MaterialAlertDialogBuilder(requireContext())
                .setView(dv).create();
        dv.findViewById(R.id.btnPinCancel).setOnClickListener(x -> dlg.dismiss());
        dv.findViewById(R.id.btnPinOk).setOnClickListener(x -> {
            tilOld.setError(null); tilNew.setError(null);
            // String.valueOf turns a null text into the string null, so an empty field is the only
            // case caught by the isEmpty check.
            String o = String.valueOf(etOld.getText()), n = String.valueOf(etNew.getText());
            if (o.isEmpty()) { tilOld.setError("Enter your current PIN"); return; }
            // The whole new PIN must be 4 to 8 digits: 123 and 12a4 fail, 123456 passes.
            if (!n.matches("\\d{4,8}")) { tilNew.setError("New PIN must be 4-8 digits"); return; }
            try {
                JSONObject body = new JSONObject().put("oldPin", o).put("newPin", n);
                // The OK button stays disabled while the request runs, which blocks double
                // submission, and is re-enabled when a response arrives.
                x.setEnabled(false);
                Api.post(requireContext(), getString(R.string.api_change_pin), body, (json, error) -> {
                    if (!isAdded()) return;
                    x.setEnabled(true);
                    if (error != null) {
                        // Server errors mentioning old in any case are shown under the current-PIN
                        // field; every other error goes under the new-PIN field.
                        if (error.toLowerCase().contains("old")) tilOld.setError(error);
                        else tilNew.setError(error);
                        return;
                    }
                    dlg.dismiss();
                    Ui.ok(requireContext(), "PIN changed successfully");
                });
            } catch (Exception ignored) {}
        });
        dlg.show();
    }
}
