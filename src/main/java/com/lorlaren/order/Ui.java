/*
 * ok, error and info differ only in glyph and colour, and all of them go through show, which
 * builds the toast view in code. A single static toast is shared, so a new message replaces one
 * that is still on screen.
 */
package com.lorlaren.order;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Coloured pill-shaped toasts with an icon disc, shown near the bottom of the screen.
 */
public final class Ui {
    private Ui() {}

    private static Toast current; // one at a time

    public static void ok(Context c, String msg)    { show(c, msg, "✓", "#15803D"); }
    public static void error(Context c, String msg) { show(c, msg, "✕", "#C0392B"); }
    public static void info(Context c, String msg)  { show(c, msg, "i", "#0A2A5E"); }

    private static void show(Context c, String msg, String icon, String colorHex) {
        // A null or empty message is dropped rather than showing a blank pill.
        if (c == null || msg == null || msg.isEmpty()) return;
        // The application context keeps the static toast from holding on to an activity.
        Context ctx = c.getApplicationContext();
        // Sizes below are dp scaled by density. At density 2 the padding is 24 px on the top,
        // bottom and left and 36 px on the right, and the disc is 56 px.
        float d = ctx.getResources().getDisplayMetrics().density;

        // Pill: icon disc + message text, wider gap on the right.
        LinearLayout pill = new LinearLayout(ctx);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        int padV = (int) (12 * d), padH = (int) (18 * d);
        pill.setPadding(padV, padV, padH, padV);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(colorHex));
        bg.setCornerRadius(30 * d);
        pill.setBackground(bg);

        TextView tvIcon = new TextView(ctx);
        tvIcon.setText(icon);
        tvIcon.setGravity(Gravity.CENTER);
        // The glyph uses the pill colour on a white disc, so it reads as a cut-out.
        tvIcon.setTextColor(Color.parseColor(colorHex));
        tvIcon.setTextSize(15);
        tvIcon.setTypeface(null, Typeface.BOLD);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(Color.WHITE);
        tvIcon.setBackground(disc);
        int ds = (int) (28 * d);
        pill.addView(tvIcon, new LinearLayout.LayoutParams(ds, ds));

        TextView tvMsg = new TextView(ctx);
        tvMsg.setText(msg);
        tvMsg.setTextColor(Color.WHITE);
        tvMsg.setTextSize(14);
        tvMsg.setTypeface(null, Typeface.BOLD);
        tvMsg.setMaxWidth((int) (260 * d));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(padV);
        pill.addView(tvMsg, lp);

        if (current != null) current.cancel();
        current = new Toast(ctx);
        current.setView(pill);
        // Messages over 40 characters stay up longer: 41 characters gets LENGTH_LONG, while
        // exactly 40 gets LENGTH_SHORT.
        current.setDuration(msg.length() > 40 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        current.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (96 * d));
        current.show();
    }
}
