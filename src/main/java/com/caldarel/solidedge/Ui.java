/*
 * Builds views and drawables in code from a static colour palette that can be changed, and
 * converts dp and sp sizes to pixels. applyTheme overwrites the palette fields, and each helper
 * reads them when it is called, so anything built before a theme switch keeps the old colours.
 * hoverCard stores a resting and a hover background for each view in a weak map, and hoverState
 * later looks that pair up to show one of the two.
 */
package com.caldarel.solidedge;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * Programmatic views and theme colours.
 */
public final class Ui {

    // Default palette = the dark theme; applyTheme() swaps these ARGB values.
    public static int BG = 0xFF0E1626, PANEL = 0xFF16223A, PANEL2 = 0xFF1C2A46, LINE = 0xFF23314D;
    public static int TEXT = 0xFFEAF0FA, DIM = 0xFF93A1B8, ACCENT = 0xFFE8BE5E, ACCENT_DK = 0xFFB08A2E;
    public static int GOLD = 0xFFE8BE5E, INK = 0xFF14203A, DANGER = 0xFFE2555B;
    /**
     * Records which palette applyTheme last installed; it starts true to match the default values
     * above.
     */
    public static boolean dark = true;

    /** Switch between the dark and the light palette. */
    public static void applyTheme(boolean dark) {
        Ui.dark = dark;
        if (dark) {
            BG = 0xFF0E1626; PANEL = 0xFF16223A; PANEL2 = 0xFF1C2A46; LINE = 0xFF23314D;
            TEXT = 0xFFEAF0FA; DIM = 0xFF93A1B8; ACCENT = 0xFFE8BE5E; ACCENT_DK = 0xFFB08A2E;
            GOLD = 0xFFE8BE5E; INK = 0xFF14203A; DANGER = 0xFFE2555B;
        } else {
            BG = 0xFFF4F6FA; PANEL = 0xFFFFFFFF; PANEL2 = 0xFFEEF2F8; LINE = 0xFFDCE2EC;
            TEXT = 0xFF101725; DIM = 0xFF5B6675; ACCENT = 0xFFC8952F; ACCENT_DK = 0xFF8A6418;
            GOLD = 0xFFC8952F; INK = 0xFFFFFFFF; DANGER = 0xFFC02A2F;
        }
    }

    /** Lays the view out right-to-left when the UI language is Arabic. */
    public static void direction(View v) {
        // Reads Lang.arabic when called, so a later change to the flag needs another call for each
        // view.
        v.setLayoutDirection(Lang.arabic ? View.LAYOUT_DIRECTION_RTL
                                         : View.LAYOUT_DIRECTION_LTR);
    }

    public static int dp(Context c, float dp) {
        // Rounds to the nearest whole pixel: for example, 10 dp at density 2.75 is 27.5 px and
        // becomes 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, c.getResources().getDisplayMetrics()));
    }

    public static int sp(Context c, float sp) {
        // The scaled-pixel unit also folds in the user's font-size setting, not just density.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, c.getResources().getDisplayMetrics()));
    }

    // ---- drawables ----
    public static GradientDrawable round(int fill, float rPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill); g.setCornerRadius(rPx); return g;
    }

    public static GradientDrawable roundStroke(int fill, int stroke, float rPx) {
        GradientDrawable g = round(fill, rPx);
        // The border width follows the corner radius: radius/16 truncated and never below 1 px, so
        // 24 px gives 1 and 40 px gives 2.
        g.setStroke(Math.max(1, (int) (rPx / 16)), stroke); return g;
    }

    public static GradientDrawable gradient(int top, int bottom, float rPx) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { top, bottom });
        g.setCornerRadius(rPx); return g;
    }

    // ---- widgets ----
    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // TextView.setTextSize(float) takes scaled pixels, so sp is passed without conversion.
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        t.setIncludeFontPadding(false);
        return t;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    public static void pad(View v, Context c, float l, float t, float r, float b) {
        v.setPadding(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
    }

    /** Rounded card background that switches to an accent-stroked variant
     *  while a pointer hovers over the view. */
    private static final WeakHashMap<View, Drawable[]> HOVER =
            new WeakHashMap<>();

    /**
     * Both backgrounds are built now, using the LINE and ACCENT colours as they stand at this call
     * and the radius converted from dp. Calling this again for the same view replaces its pair and
     * its listener.
     */
    public static void hoverCard(final View v, Context c, int rest, int hover, float rPx) {
        final Drawable[] pair = {
            roundStroke(rest, LINE, dp(c, rPx)),
            roundStroke(hover, ACCENT, dp(c, rPx)) };
        // Because the map is weak, a view's pair is kept only while the view itself is still
        // reachable.
        HOVER.put(v, pair);
        v.setBackground(pair[0]);
        v.setOnHoverListener(new View.OnHoverListener() {
            @Override public boolean onHover(View view, MotionEvent e) {
                int a = e.getActionMasked();
                // Only enter and exit events switch the background; hover moves change nothing.
                if (a == MotionEvent.ACTION_HOVER_ENTER)
                    view.setBackground(pair[1]);
                else if (a == MotionEvent.ACTION_HOVER_EXIT)
                    view.setBackground(pair[0]);
                return false;                 // clicks still flow normally
            }
        });
    }

    /** Shows the hover (pressed=true) or resting (pressed=false) background
     *  of a view set up by hoverCard. */
    public static void hoverState(View v, boolean pressed) {
        // A view never passed to hoverCard has no entry and is left as it is.
        Drawable[] p = HOVER.get(v);
        if (p != null) v.setBackground(p[pressed ? 1 : 0]);
    }
}
