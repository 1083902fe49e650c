/*
 * The launcher screen. A saved session goes straight on to MainActivity; otherwise the retailer
 * logs in with an ID and PIN, and the session that the backend hands out is saved through Api
 * before MainActivity opens and this screen finishes.
 */
package com.lorlaren.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText etLogin, etPin;
    private View btnLogin, progress;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Fire.createChannel(this);
        if (Api.token(this) != null) { openMain(); return; }
        setContentView(R.layout.activity_login);

        etLogin = findViewById(R.id.etLogin);
        etPin = findViewById(R.id.etPin);
        btnLogin = findViewById(R.id.btnLogin);
        progress = findViewById(R.id.progress);
        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        String id = etLogin.getText().toString().trim(), pin = etPin.getText().toString().trim();
        // An empty field is shown on that field and nothing is sent.
        if (id.isEmpty()) { etLogin.setError("Enter your retailer ID"); return; }
        if (pin.isEmpty()) { etPin.setError("Enter your PIN"); return; }
        busy(true);
        try {
            Api.post(this, getString(R.string.api_login), new JSONObject().put("login", id).put("pin", pin),
                    (res, err) -> {
                busy(false);
                if (err != null) { Ui.error(this, err); return; }
                String name = res.optString("name");
                Api.saveSession(this, res.optString("token"), name);
                Api.saveCompany(this, res.optString("company"));
                Fire.user(this, name);
                openMain();
            });
        } catch (Exception e) { busy(false); Ui.error(this, e.getMessage()); }
    }

    /** The button stays off while the request runs, so a login is sent once. */
    private void busy(boolean on) {
        progress.setVisibility(on ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!on);
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
