/*
 * Builds a notice card (icon plus wrapping text) and adds it near the bottom of a host
 * FrameLayout. The ok, warn and info helpers and the four-argument show all route into the
 * five-argument show with auto-dismiss on, while showStatic routes in with it off. Every call
 * records its message in the shared lastText field, even when no card can be drawn.
 */
package com.caldarel.solidedge;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Notices shown as a rounded card with an icon at the bottom of the UI.
 * Tapping a card removes it; auto-dismissing cards also vanish after a delay.
 */
public final class Notice {

    public static void ok(Activity a, FrameLayout host, String msg) {
        show(a, host, msg, IconView.CHECK);
    }

    public static void warn(Activity a, FrameLayout host, String msg) {
        show(a, host, msg, IconView.WARN);
    }

    public static void info(Activity a, FrameLayout host, String msg) {
        show(a, host, msg, IconView.SAVE);
    }

    public static void show(Activity a, FrameLayout host, String msg, int icon) {
        show(a, host, msg, icon, true);
    }

    /** Same card, but it stays until tapped. */
    public static void showStatic(Activity a, FrameLayout host, String msg, int icon) {
        show(a, host, msg, icon, false);
    }

    /** Text of the most recently raised notice. */
    public static String lastText = "";

    /**
     * Setting lastText before the null-host check lets callers read the latest message even when
     * there was nowhere to show it.
     */
    public static void show(Activity a, FrameLayout host, String msg, int iconRes, boolean dismiss) {
        lastText = msg;
        if (host == null) return;
        LinearLayout card = Ui.row(a);
        card.setBackground(Ui.roundStroke(Ui.PANEL, Ui.ACCENT_DK, Ui.dp(a, 16)));
        Ui.pad(card, a, 16, 14, 16, 14);
        card.setElevation(Ui.dp(a, 6));

        IconView icon = new IconView(a, iconRes, Ui.ACCENT);
        card.addView(icon, Ui.lp(Ui.dp(a, 22), Ui.dp(a, 22)));
        TextView t = Ui.text(a, msg, 13.5f, Ui.TEXT, false);
        // A width of 0 with weight 1 gives the text the space left after the 22dp icon, and its
        // height wraps its content, so long messages wrap.
        LinearLayout.LayoutParams tl = Ui.lp(0, WRAP_CONTENT, 1f);
        tl.leftMargin = Ui.dp(a, 12);
        card.addView(t, tl);

        // Bottom gravity with a 36dp bottom margin pins the card above the host's lower edge. Each
        // call adds a new card, so several notices overlap in the same spot.
        FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT,
                Gravity.BOTTOM);
        hl.leftMargin = Ui.dp(a, 16); hl.rightMargin = Ui.dp(a, 16); hl.bottomMargin = Ui.dp(a, 36);
        host.addView(card, hl);

        if (dismiss) {
            // The no-argument Handler posts to the calling thread's Looper, so show must run on a
            // thread that has one, such as the UI thread. The card is removed from the host after
            // 2800 ms.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() { host.removeView(card); }
            }, 2800);
        }
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { host.removeView(card); }
        });
    }
}
