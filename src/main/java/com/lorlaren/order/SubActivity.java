/*
 * Hosts either a single-order screen or the orders list inside activity_sub, chosen by the
 * intent's type extra. The order branch retitles the header from the session and date and passes
 * session, date and delivery text to OrderFragment. Any other type shows the retailer name and
 * passes the status extra to OrdersFragment.
 */
package com.lorlaren.order;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class SubActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_sub);

        ((TextView) findViewById(R.id.tvTitle))
                .setText(getIntent().getStringExtra("title"));
        TextView tvSub = findViewById(R.id.tvSub);

        String type = getIntent().getStringExtra("type");
        Fragment f;
        Bundle args = new Bundle();
        // Any type other than order, including a missing one, falls through to the orders list.
        if ("order".equals(type)) {
            // Title the screen by session and order date.
            TextView title = findViewById(R.id.tvTitle);
            String name = getIntent().getStringExtra("session") + " Order • "
                    + Api.prettyDate(getIntent().getStringExtra("date"));
            title.setText(name);
            title.setTextSize(18);
            title.setSingleLine(true);
            tvSub.setText(getIntent().getStringExtra("deliveryText"));

            f = new OrderFragment();
            args.putString("session", getIntent().getStringExtra("session"));
            args.putString("date", getIntent().getStringExtra("date"));
            args.putString("deliveryText", getIntent().getStringExtra("deliveryText"));
        } else {
            tvSub.setText(Api.retailerName(this));
            f = new OrdersFragment();
            args.putString("status", getIntent().getStringExtra("status"));
        }
        f.setArguments(args);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // On recreation the fragment manager restores the existing fragment, so adding one only
        // when state is null avoids a duplicate.
        if (state == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, f).commit();
        }
    }
}
