/*
 * Builds bottom-sheet dialogs as views laid over a caller's root FrameLayout, plus the buttons,
 * cards and rows that callers put inside them. show wraps a sheet in a full-screen dimmed overlay
 * and lets the caller's Body fill the content column. It then adds optional secondary and primary
 * buttons, attaches the overlay, tagged as a sheet, to the root and records that root in static
 * fields. Every sheet shares that state (the root, a counter, the last title and the list of
 * hidden views), so closeAll and isOpen act on the sheets open on the root the last show
 * recorded, and only while that root is on screen; close takes a sheet off its own root. While a
 * sheet is up, views tagged "fab" under the root are made invisible, and closing the root's last
 * sheet restores them.
 */
package com.caldarel.solidedge;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.caldarel.solidedge.Ui.*;

public final class SheetDialog {
    /**
     * Callback that adds the sheet's own views to the content column. It runs synchronously inside
     * show before the buttons are appended, so whatever it adds sits above the action row.
     */
    public interface Body { void fill(LinearLayout content); }

    /**
     * Root passed to the most recent show, where closeAll and isOpen look for sheets; nothing here
     * resets it to null.
     */
    private static FrameLayout rootRef;
    /**
     * Incremented on every show and never decremented, so it is a running total rather than the
     * number of sheets open.
     */
    public static int shown;
    /**
     * Title of the most recent sheet shown; it keeps that value after the sheet closes.
     */
    public static String lastTitle = "";
    /**
     * Translucent fill used behind the header icon and behind selected icons, cards and rows.
     */
    private static final int ACCENT_TINT = 0x24E8BE5E;
    /**
     * Views that hideTagged made invisible, kept so that restoring shows only those and not views
     * other code had already hidden.
     */
    private static final List<View> hidden = new ArrayList<>();

    /**
     * Standard sheet: the content does not scroll and the primary button uses the accent style.
     */
    public static void show(Activity activity, FrameLayout root, String title, int icon, Body body, String primary, Runnable onPrimary, String secondary, Runnable onSecondary) {
        show(activity, root, title, icon, body, primary, onPrimary, secondary, onSecondary, false, false);
    }

    /**
     * Same as show, but the primary button gets a white label on the danger color.
     */
    public static void showDanger(Activity activity, FrameLayout root, String title, int icon, Body body, String primary, Runnable onPrimary, String secondary, Runnable onSecondary) {
        show(activity, root, title, icon, body, primary, onPrimary, secondary, onSecondary, false, true);
    }

    /**
     * Wraps the content in a ScrollView, for bodies that may be taller than the screen.
     */
    public static void showTall(Activity activity, FrameLayout root, String title, int icon, Body body, String primary, Runnable onPrimary, String secondary, Runnable onSecondary) {
        show(activity, root, title, icon, body, primary, onPrimary, secondary, onSecondary, true, false);
    }

    /**
     * Views are built top to bottom in screen order: grab handle, header, accent line, content,
     * then actions. With both labels null the action row is omitted, so the header close button
     * and an outside tap are the only ways out. A label with a null Runnable just closes the
     * sheet.
     */
    private static void show(Activity activity, FrameLayout root, String title, int icon, Body body, String primary, Runnable onPrimary, String secondary, Runnable onSecondary, boolean tall, boolean danger) {
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(SheetDialog.class);
        direction(overlay);
        overlay.setBackgroundColor(Ui.dark ? 0x99000000 : 0x8C0A1018);
        // A tap on the dimmed area outside the sheet closes it without running either callback.
        overlay.setOnClickListener(v -> close(overlay));

        LinearLayout sheet = column(activity);
        sheet.setBackground(round(PANEL, dp(activity, 22)));
        pad(sheet, activity, 18, 8, 18, 18);
        // Swallow taps on the sheet so they do not reach the overlay and close it
        sheet.setOnClickListener(v -> {});

        LinearLayout grabRow = Ui.row(activity);
        grabRow.setGravity(Gravity.CENTER_HORIZONTAL);
        View grabber = new View(activity);
        grabber.setBackground(round(LINE, dp(activity, 2)));
        // A 44 by 4 dp rounded pill centered at the top; no drag behaviour is attached to it.
        grabRow.addView(grabber, lp(dp(activity, 44), dp(activity, 4)));
        LinearLayout.LayoutParams grabLp = lp(MATCH_PARENT, WRAP_CONTENT);
        grabLp.topMargin = dp(activity, 6);
        grabLp.bottomMargin = dp(activity, 10);
        sheet.addView(grabRow, grabLp);

        LinearLayout head = Ui.row(activity);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(round(ACCENT_TINT, dp(activity, 12)));
        iconBox.addView(new IconView(activity, icon, ACCENT).setStroke(dp(activity, 2)), new FrameLayout.LayoutParams(dp(activity, 22), dp(activity, 22), Gravity.CENTER));
        head.addView(iconBox, lp(dp(activity, 38), dp(activity, 38)));
        TextView heading = text(activity, title, 19, TEXT, true);
        // Zero width with weight 1 lets the title take the space between the icon box and the
        // close button, so a long title wraps instead of pushing the button off.
        LinearLayout.LayoutParams hLp = lp(0, WRAP_CONTENT, 1);
        hLp.leftMargin = dp(activity, 12);
        head.addView(heading, hLp);
        FrameLayout closeBtn = new FrameLayout(activity);
        closeBtn.setBackground(round(PANEL2, dp(activity, 18)));
        closeBtn.addView(new IconView(activity, IconView.CLOSE, TEXT).setStroke(dp(activity, 1.8f)), new FrameLayout.LayoutParams(dp(activity, 16), dp(activity, 16), Gravity.CENTER));
        // Closes without calling any Runnable, the same as tapping outside.
        closeBtn.setOnClickListener(v -> close(overlay));
        head.addView(closeBtn, lp(dp(activity, 36), dp(activity, 36)));
        sheet.addView(head, lp(MATCH_PARENT, WRAP_CONTENT));

        View line = new View(activity);
        line.setBackground(round(ACCENT, dp(activity, 1.5f)));
        LinearLayout.LayoutParams lineLp = lp(MATCH_PARENT, dp(activity, 3));
        lineLp.topMargin = dp(activity, 12);
        sheet.addView(line, lineLp);

        LinearLayout content = column(activity);
        body.fill(content);
        if (tall) {
            // Adds an extra 18 dp at the bottom so the last scrolled item does not end flush
            // against the scroll edge.
            content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), dp(activity, 18));
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            sheet.addView(scroll, lp(MATCH_PARENT, WRAP_CONTENT));
        } else {
            sheet.addView(content, lp(MATCH_PARENT, WRAP_CONTENT));
        }

        if (primary != null || secondary != null) {
            LinearLayout actions = Ui.row(activity);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams aLp = lp(MATCH_PARENT, WRAP_CONTENT);
            aLp.topMargin = dp(activity, 18);
            if (secondary != null) {
                TextView cancel = button(activity, secondary, false);
                // close runs before the callback, so a callback that opens another sheet records
                // it after this one has been removed and its reference cleared.
                cancel.setOnClickListener(v -> { close(overlay); if (onSecondary != null) onSecondary.run(); });
                // Both buttons use weight 1 on zero width, so two buttons split the row evenly
                // with a 10 dp gap and a lone button fills the row.
                LinearLayout.LayoutParams cLp = lp(0, WRAP_CONTENT, 1);
                cLp.rightMargin = dp(activity, 10);
                actions.addView(cancel, cLp);
            }
            if (primary != null) {
                // A danger button is built in the non-primary style, then its text color and
                // background are overwritten with white on the danger color.
                TextView ok = button(activity, primary, !danger);
                if (danger) {
                    ok.setTextColor(0xFFFFFFFF);
                    ok.setBackground(Ui.round(Ui.DANGER, dp(activity, 14)));
                }
                ok.setOnClickListener(v -> { close(overlay); if (onPrimary != null) onPrimary.run(); });
                actions.addView(ok, lp(0, WRAP_CONTENT, 1));
            }
            sheet.addView(actions, aLp);
        }

        // The sheet is anchored to the bottom of the overlay, inset 10 dp at the sides and 20 dp
        // from the bottom, and its height follows its contents.
        FrameLayout.LayoutParams olp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        olp.leftMargin = olp.rightMargin = dp(activity, 10);
        olp.bottomMargin = dp(activity, 20);
        overlay.addView(sheet, olp);
        // The overlay covers the whole root, so it catches touches meant for views beneath it.
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Overwrites the root of any earlier sheet, so closeAll and isOpen look at this one's.
        rootRef = root;
        lastTitle = title;
        shown++;
        // Walks the whole tree under root, including the new overlay, and hides the visible views
        // tagged fab.
        hideTagged(root, "fab", true);
    }

    /**
     * Shared action button. The primary style uses the accent fill with a label color chosen by
     * Ui.dark; otherwise it has a stroked panel background and the normal text color.
     */
    public static TextView button(Activity activity, String value, boolean primary) {
        TextView view = text(activity, value, 15, primary ? (dark ? 0xFF141008 : 0xFFFFFFFF) : TEXT, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(primary ? round(ACCENT, dp(activity, 14)) : roundStroke(PANEL2, LINE, dp(activity, 14)));
        pad(view, activity, 16, 15, 16, 15);
        return view;
    }

    /**
     * Selectable tile with an icon box above a centered label. Selecting it switches the border,
     * fill, icon and label to the accent and bolds the label.
     */
    public static LinearLayout card(Activity activity, int icon, String label, boolean selected, View.OnClickListener click) {
        LinearLayout card = column(activity);
        card.setGravity(Gravity.CENTER);
        card.setBackground(selected ? roundStroke(ACCENT_TINT, ACCENT, dp(activity, 16)) : roundStroke(PANEL2, LINE, dp(activity, 16)));
        pad(card, activity, 8, 14, 8, 12);
        FrameLayout box = new FrameLayout(activity);
        box.setBackground(round(selected ? ACCENT_TINT : PANEL, dp(activity, 12)));
        box.addView(new IconView(activity, icon, selected ? ACCENT : TEXT).setStroke(dp(activity, 1.7f)), new FrameLayout.LayoutParams(dp(activity, 24), dp(activity, 24), Gravity.CENTER));
        card.addView(box, lp(dp(activity, 46), dp(activity, 46)));
        TextView text = text(activity, label, 12.5f, selected ? ACCENT : TEXT, selected);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tLp = lp(MATCH_PARENT, WRAP_CONTENT);
        tLp.topMargin = dp(activity, 10);
        card.addView(text, tLp);
        // The same listener is set on the card, label and icon box, so a tap on any part of the
        // tile triggers it.
        card.setOnClickListener(click);
        text.setOnClickListener(click);
        box.setOnClickListener(click);
        return card;
    }

    /**
     * Smaller tile with tighter padding, a 38 dp icon box and a 12 sp label; selection styling
     * matches card.
     */
    public static LinearLayout cardCompact(Activity activity, int icon, String label, boolean selected, View.OnClickListener click) {
        LinearLayout card = column(activity);
        card.setGravity(Gravity.CENTER);
        card.setBackground(selected ? roundStroke(ACCENT_TINT, ACCENT, dp(activity, 16)) : roundStroke(PANEL2, LINE, dp(activity, 16)));
        pad(card, activity, 6, 10, 6, 9);
        FrameLayout box = new FrameLayout(activity);
        box.setBackground(round(selected ? ACCENT_TINT : PANEL, dp(activity, 11)));
        box.addView(new IconView(activity, icon, selected ? ACCENT : TEXT).setStroke(dp(activity, 1.6f)), new FrameLayout.LayoutParams(dp(activity, 22), dp(activity, 22), Gravity.CENTER));
        card.addView(box, lp(dp(activity, 38), dp(activity, 38)));
        TextView text = text(activity, label, 12f, selected ? ACCENT : TEXT, selected);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tLp = lp(MATCH_PARENT, WRAP_CONTENT);
        tLp.topMargin = dp(activity, 7);
        card.addView(text, tLp);
        card.setOnClickListener(click);
        text.setOnClickListener(click);
        box.setOnClickListener(click);
        return card;
    }

    /**
     * Unselected list row.
     */
    public static LinearLayout row(Activity activity, int icon, String label, boolean bold, View.OnClickListener click) {
        return row(activity, icon, label, bold, false, click);
    }

    /**
     * Full-width row with a 42 dp icon box, a weighted label and a trailing icon. It sets its own
     * layout params with an 8 dp top margin, so rows added to a column without explicit params
     * come out spaced. The label is bold when bold or selected is true.
     */
    public static LinearLayout row(Activity activity, int icon, String label, boolean bold, boolean selected, View.OnClickListener click) {
        LinearLayout row = Ui.row(activity);
        row.setBackground(selected ? roundStroke(ACCENT_TINT, ACCENT, dp(activity, 16)) : roundStroke(PANEL2, LINE, dp(activity, 16)));
        pad(row, activity, 12, 10, 14, 10);
        LinearLayout.LayoutParams rlp = lp(MATCH_PARENT, WRAP_CONTENT);
        rlp.topMargin = dp(activity, 8);
        row.setLayoutParams(rlp);
        FrameLayout box = new FrameLayout(activity);
        box.setBackground(round(selected ? ACCENT_TINT : PANEL, dp(activity, 12)));
        box.addView(new IconView(activity, icon, selected ? ACCENT : TEXT).setStroke(dp(activity, 1.9f)), new FrameLayout.LayoutParams(dp(activity, 24), dp(activity, 24), Gravity.CENTER));
        row.addView(box, lp(dp(activity, 42), dp(activity, 42)));
        TextView text = text(activity, label, 15, selected ? ACCENT : TEXT, selected || bold);
        LinearLayout.LayoutParams tLp = lp(0, WRAP_CONTENT, 1);
        tLp.leftMargin = dp(activity, 14);
        row.addView(text, tLp);
        IconView chev = new IconView(activity, IconView.CHEVRON, selected ? ACCENT : DIM);
        chev.setStroke(dp(activity, 1.6f));
        row.addView(chev, lp(dp(activity, 16), dp(activity, 16)));
        row.setOnClickListener(click);
        text.setOnClickListener(click);
        box.setOnClickListener(click);
        return row;
    }

    /**
     * Two-line row with a title and an optional dimmer subtitle, which is skipped when sub is null
     * or empty. It has no selected state.
     */
    public static LinearLayout row2(Activity activity, int icon, String title, String sub, View.OnClickListener click) {
        LinearLayout row = Ui.row(activity);
        row.setBackground(roundStroke(PANEL2, LINE, dp(activity, 16)));
        pad(row, activity, 12, 10, 14, 10);
        LinearLayout.LayoutParams rlp = lp(MATCH_PARENT, WRAP_CONTENT);
        rlp.topMargin = dp(activity, 8);
        row.setLayoutParams(rlp);

        FrameLayout box = new FrameLayout(activity);
        box.setBackground(round(PANEL, dp(activity, 12)));
        box.addView(new IconView(activity, icon, TEXT).setStroke(dp(activity, 1.9f)), new FrameLayout.LayoutParams(dp(activity, 24), dp(activity, 24), Gravity.CENTER));
        row.addView(box, lp(dp(activity, 42), dp(activity, 42)));

        LinearLayout texts = column(activity);
        LinearLayout.LayoutParams tLp = lp(0, WRAP_CONTENT, 1);
        tLp.leftMargin = dp(activity, 12);
        TextView t = Ui.text(activity, title, 15, TEXT, false);
        texts.addView(t);
        if (sub != null && !sub.isEmpty()) {
            TextView s = Ui.text(activity, sub, 11.5f, Ui.DIM, false);
            texts.addView(s);
        }
        row.addView(texts, tLp);

        row.addView(new IconView(activity, IconView.CHEVRON, DIM).setStroke(dp(activity, 1.6f)), lp(dp(activity, 16), dp(activity, 16)));

        row.setOnClickListener(click);
        box.setOnClickListener(click);
        // The texts column carries the listener, not the individual TextViews.
        texts.setOnClickListener(click);
        return row;
    }

    /**
     * Same row, but the trailing icon is replaced by a tap target that calls onRemove. With a null
     * onRemove the result is identical to the five-argument row2.
     */
    public static LinearLayout row2(Activity activity, int icon, String title, String sub, View.OnClickListener click, View.OnClickListener onRemove) {
        LinearLayout row = row2(activity, icon, title, sub, click);
        if (onRemove == null) return row;
        // The trailing icon is the last child row2 added, so removing the last index removes it.
        // The guard covers a row with no children.
        int chevIndex = row.getChildCount() - 1;
        if (chevIndex >= 0) row.removeViewAt(chevIndex);
        FrameLayout del = new FrameLayout(activity);
        IconView trash = new IconView(activity, IconView.T_DELETE, DANGER).setStroke(dp(activity, 1.8f));
        del.addView(trash, new FrameLayout.LayoutParams(dp(activity, 17), dp(activity, 17), Gravity.CENTER));
        // The del view has its own listener, so a tap on it calls onRemove rather than the row's
        // click.
        del.setOnClickListener(onRemove);
        row.addView(del, lp(dp(activity, 30), dp(activity, 30)));
        return row;
    }

    /**
     * Removes the overlay from the root it was shown on and, once no other sheet is open there,
     * restores the views hideTagged hid.
     */
    public static void close(FrameLayout overlay) {
        if (overlay.getParent() instanceof FrameLayout) {
            FrameLayout root = (FrameLayout) overlay.getParent();
            root.removeView(overlay);
            for (int i = 0; i < root.getChildCount(); i++)
                if (root.getChildAt(i).getTag() == SheetDialog.class) return;
            hideTagged(root, "fab", false);
        }
    }

    /**
     * Closes every sheet open on the latest root, the latest first.
     */
    public static void closeAll() {
        for (View o = top(); o != null; o = top()) close((FrameLayout) o);
    }

    public static boolean isOpen()    { return top() != null; }

    /** The latest sheet still open on the latest root, or null when that root is not on screen. */
    private static View top() {
        if (rootRef != null && rootRef.isShown()) for (int i = rootRef.getChildCount() - 1; i >= 0; i--)
            if (rootRef.getChildAt(i).getTag() == SheetDialog.class) return rootRef.getChildAt(i);
        return null;
    }

    // Hides visible views carrying the tag while a sheet is open, and restores the ones it hid on close
    private static void hideTagged(View v, String tag, boolean hide) {
        // The tag must equal the string exactly; a null tag never matches.
        if (tag.equals(v.getTag())) {
            if (hide) {
                // Only views that are VISIBLE at this moment are recorded, so views already
                // invisible or gone before the sheet opened stay that way after close.
                if (v.getVisibility() == View.VISIBLE) { hidden.add(v); v.setVisibility(View.INVISIBLE); }
            } else if (hidden.contains(v)) {
                v.setVisibility(View.VISIBLE);
            }
        }
        // On restore, each visited view is dropped from the list, so after a full walk of the root
        // only views no longer under it remain listed.
        if (!hide && !hidden.isEmpty()) hidden.remove(v);
        // Recursion visits every descendant, so tagged views are found at any depth.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) hideTagged(g.getChildAt(i), tag, hide);
        }
    }
}
