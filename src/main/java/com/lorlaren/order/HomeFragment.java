/*
 * The home tab: the AM and PM session cards, filled from the home endpoint, open that session's
 * order screen; the pending and submitted cards open the orders list with that status. The
 * Remote Config banner shows above them while it has text.
 */
package com.lorlaren.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater i, @Nullable ViewGroup c, @Nullable Bundle s) {
        return i.inflate(R.layout.fragment_home, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        TextView tvBanner = v.findViewById(R.id.tvBanner);
        Fire.banner(requireContext(), msg -> {
            tvBanner.setText(msg);
            tvBanner.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
        });
        v.findViewById(R.id.cardPending).setOnClickListener(x -> orders("pending", "Pending orders"));
        v.findViewById(R.id.cardSubmitted).setOnClickListener(x -> orders("submitted", "Submitted orders"));

        Api.get(requireContext(), getString(R.string.api_home), (res, err) -> {
            // The answer can arrive after the user has left this tab. Without this check,
            // requireContext() would throw once the fragment is detached.
            if (!isAdded()) return;
            if (err != null) { Ui.error(requireContext(), err); return; }
            JSONArray arr = res.optJSONArray("sessions");
            // If the response has no "sessions" array, the loop does not run. The AM and PM cards
            // then keep their layout text and get no click listener, because only fill() sets one.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Only the exact text "AM" goes to the AM card. Every other session value fills
                // the PM card, so if two such entries arrive, the later one overwrites the
                // earlier.
                if ("AM".equals(o.optString("session")))
                    fill(v.findViewById(R.id.cardAm), R.id.tvAmState, R.id.tvAmTime, R.id.tvAmDel, o);
                else fill(v.findViewById(R.id.cardPm), R.id.tvPmState, R.id.tvPmTime, R.id.tvPmDel, o);
            }
        });
    }

    /**
     * state, time and delivery are view ids inside the given card. A missing "open" flag reads as
     * false and shows "Closed"; missing text fields show as empty.
     */
    private void fill(View card, int state, int time, int delivery, JSONObject o) {
        ((TextView) card.findViewById(state)).setText(o.optBoolean("open") ? "Open" : "Closed");
        ((TextView) card.findViewById(time)).setText(o.optString("window"));
        ((TextView) card.findViewById(delivery)).setText(o.optString("delivery"));
        // The listener keeps this entry's JSON object. A tap therefore opens the order screen with
        // the session, date and delivery text from this response, even if a later response would
        // differ.
        card.setOnClickListener(x -> startActivity(new Intent(requireContext(), SubActivity.class)
                .putExtra("type", "order")
                .putExtra("session", o.optString("session"))
                .putExtra("date", o.optString("date"))
                .putExtra("deliveryText", o.optString("delivery"))));
    }

    /**
     * The status is passed as the list's filter and the title as the screen heading. OrdersTest
     * expects "Pending orders" in tvTitle after the pending card is tapped.
     */
    private void orders(String status, String title) {
        startActivity(new Intent(requireContext(), SubActivity.class)
                .putExtra("type", "orders").putExtra("status", status).putExtra("title", title));
    }
}
