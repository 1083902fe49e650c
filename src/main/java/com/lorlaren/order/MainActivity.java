/*
 * The main screen: the bottom navigation swaps HomeFragment, OrdersFragment (all orders) and
 * AccountFragment in the container, and reports each tab to analytics. The header's PIN and
 * logout buttons show on the account tab only and call that AccountFragment.
 */
package com.lorlaren.order;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnHdrPin).setOnClickListener(v -> account().changePin());
        findViewById(R.id.btnHdrLogout).setOnClickListener(v -> account().confirmLogout());

        BottomNavigationView nav = findViewById(R.id.bottomNav);
        nav.setOnNavigationItemSelectedListener(item -> { show(item.getItemId(), true); return true; });
        // On recreation the fragment manager restores the tab's fragment, so only the header is set.
        show(nav.getSelectedItemId(), state == null);
        Fire.registerToken(this);
    }

    private void show(int tab, boolean replace) {
        boolean account = tab == R.id.nav_account;
        findViewById(R.id.btnHdrPin).setVisibility(account ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnHdrLogout).setVisibility(account ? View.VISIBLE : View.GONE);
        if (!replace) return;
        Fragment f = account ? new AccountFragment()
                : tab == R.id.nav_orders ? new OrdersFragment() : new HomeFragment();
        Fire.screen(this, f.getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
    }

    private AccountFragment account() {
        return (AccountFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
