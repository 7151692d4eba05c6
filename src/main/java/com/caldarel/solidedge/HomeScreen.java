/*
 * Builds the home screen's whole view tree once, in the constructor. The root holds a scrolling
 * column (header with the language and theme toggles, search field, three tool cards, recent-files
 * header, the recents list, a no-results line, an empty-state card and a tips card) and a footer
 * link pinned to the bottom-left. Every tap except Clear is forwarded to the Host callbacks.
 * fillRecents is the one place that rebuilds the list from Recents.list, filtered by the current
 * search query, and decides which empty view shows. It runs at the end of the constructor, after
 * each search edit and after Clear, and is public so the host can run it again; all text is picked
 * through Lang at build time.
 */
package com.caldarel.solidedge;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Home screen: logo header with theme/language toggles, search field,
 * "Tools" row, "Recent files" list and the empty state with tips.
 */
public final class HomeScreen {

    /** What the hosting activity has to do when Home's entries are tapped. */
    public interface Host {
        void onOpenFile();
        void onNewPart();
        void onNewDrawing();
        /**
         * Receives the same Recents.Item instance that fillRecents read when it built the tapped
         * row.
         */
        void onOpenRecent(Recents.Item it);
        void onAbout();
        void onToggleTheme();
        void onLangToggle();
    }

    /**
     * Kept after construction because fillRecents needs a Context both to read recents and to
     * create the row views.
     */
    private final Activity act;
    private final Host host;
    public final FrameLayout root;
    /**
     * Holds only the rows for the items that pass the filter; fillRecents empties and refills it
     * on every call.
     */
    private final LinearLayout recentBox;
    /**
     * emptyState and tips are always shown or hidden together. All three are assigned in the
     * constructor before the first fillRecents, which dereferences them.
     */
    private LinearLayout emptyState, tips;
    private TextView emptyLabel;
    /**
     * Trimmed search text. Empty means no filtering, so the first fill lists every recent item.
     */
    private String query = "";
    /** The three Tools cards; index 0 is "Open file", 1 "New part", 2 "New drawing". */
    private final View[] toolCards = new View[3];

    /** Puts the tool card at index i into its hover state. */
    public void hoverTool(int i) {
        // Ignores an out-of-range index and a slot that is still null, so a call made before or
        // during construction does nothing.
        if (i < 0 || i >= toolCards.length || toolCards[i] == null) return;
        Ui.hoverState(toolCards[i], true);
    }

    public HomeScreen(Activity act, Host host) {
        this.act = act;
        this.host = host;

        root = new FrameLayout(act);
        root.setBackgroundColor(Ui.BG);
        Ui.direction(root);
        ScrollView sv = new ScrollView(act);
        // With fillViewport off, the ScrollView keeps the column at its content height instead of
        // stretching it to the viewport.
        sv.setFillViewport(false);
        LinearLayout col = Ui.column(act);
        Ui.pad(col, act, 18, 18, 18, 24);

        /* ---- Header: logo + brand + theme/language toggles ---- */
        LinearLayout head = Ui.row(act);
        ImageView logo = new ImageView(act);
        logo.setImageResource(R.drawable.logo);
        head.addView(logo, Ui.lp(Ui.dp(act, 46), Ui.dp(act, 46)));
        // Zero width with weight 1 gives the brand all the header width left over between the 46dp
        // logo and the toggles.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0,
                Ui.dp(act, 30), 1f);
        bp.leftMargin = Ui.dp(act, 12);
        head.addView(Brand.view(act, 22f), bp);

        /* ---- Theme + language toggles, always LTR, fixed gap ----- */
        FrameLayout toggles = new FrameLayout(act);
        FrameLayout themeBtn = new FrameLayout(act);
        themeBtn.setBackground(Ui.roundStroke(Ui.PANEL2,
                Ui.LINE, Ui.dp(act, 22)));
        // The theme icon is picked once, from the saved preference at build time; nothing in this
        // class changes it after a toggle.
        boolean darkNow = Prefs.dark(act);
        themeBtn.addView(new IconView(act, darkNow ? IconView.MOON : IconView.SUN,
                Ui.GOLD, Ui.PANEL2).setStroke(Ui.dp(act, 1.6f)),
                new FrameLayout.LayoutParams(Ui.dp(act, 16),
                        Ui.dp(act, 16), Gravity.CENTER));
        themeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.onToggleTheme();
        }});

        FrameLayout langBtn = new FrameLayout(act);
        langBtn.setBackground(Ui.roundStroke(Ui.PANEL2,
                Ui.LINE, Ui.dp(act, 22)));
        LinearLayout lc = Ui.column(act);
        lc.setGravity(Gravity.CENTER);
        lc.addView(new IconView(act, IconView.GLOBE, Ui.TEXT)
                .setStroke(Ui.dp(act, 1.5f)),
                Ui.lp(Ui.dp(act, 15), Ui.dp(act, 15)));
        // Like the theme icon, this label is read once from Lang.arabic when the screen is built.
        TextView lbl = Ui.text(act, Lang.arabic ? "AR" : "EN", 8,
                Ui.GOLD, true);
        lbl.setGravity(Gravity.CENTER);
        lc.addView(lbl, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        langBtn.addView(lc, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        langBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.onLangToggle();
        }});

        // Forcing LTR, together with LEFT gravities rather than START, keeps the two buttons in
        // the same order when the screen is laid out right-to-left.
        toggles.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        int side = Ui.dp(act, 44);
        // With 44dp buttons, a 54dp offset leaves a 10dp gap. 54 + 44 = 98, which is exactly the
        // width the container gets below.
        int gap = Ui.dp(act, 54);
        // Pin each child explicitly: language on the left, theme to its right,
        // whatever the layout direction.
        FrameLayout.LayoutParams lLp = new FrameLayout.LayoutParams(side, side, Gravity.LEFT | Gravity.TOP);
        FrameLayout.LayoutParams rLp = new FrameLayout.LayoutParams(side, side, Gravity.LEFT | Gravity.TOP);
        lLp.leftMargin = 0;
        rLp.leftMargin = gap;
        toggles.addView(langBtn, lLp);
        toggles.addView(themeBtn, rLp);
        LinearLayout.LayoutParams togLp = Ui.lp(Ui.dp(act, 98),
                Ui.dp(act, 44));
        togLp.leftMargin = Ui.dp(act, 8); togLp.rightMargin = Ui.dp(act, 8);
        head.addView(toggles, togLp);
        col.addView(head);

        /* ---- Search ---- */
        EditText search = new EditText(act);
        search.setHint(Lang.t("Search files", "ابحث في الملفات"));
        Hardware.softKeyboardField(search);
        search.setTextColor(Ui.TEXT);
        search.setHintTextColor(Ui.DIM);
        search.setTextSize(14);
        search.setSingleLine(true);
        search.setBackground(Ui.roundStroke(Ui.PANEL, Ui.LINE,
                Ui.dp(act, 26)));
        search.setPadding(Ui.dp(act, 20), Ui.dp(act, 12),
                Ui.dp(act, 20), Ui.dp(act, 12));
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sLp.topMargin = Ui.dp(act, 18); search.setLayoutParams(sLp);
        // Every edit trims the text and rebuilds the whole list, so text made only of spaces
        // counts as no filter.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable s){ query = s.toString().trim(); fillRecents(); }
        });
        col.addView(search);

        /* ---- "Tools" row (3 cards) ---- */
        TextView toolsTitle = Ui.text(act, Lang.t("Tools", "الأدوات"),
                16, Ui.TEXT, true);
        LinearLayout.LayoutParams ttLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ttLp.topMargin = Ui.dp(act, 22); toolsTitle.setLayoutParams(ttLp);
        col.addView(toolsTitle);

        LinearLayout tools = Ui.row(act);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tl.topMargin = Ui.dp(act, 10); tools.setLayoutParams(tl);
        // Icon ids and titles run in parallel with toolCards: each index i gives one card, and its
        // click branch is chosen by the same index.
        final int[] toolIcons = { IconView.FOLDER, IconView.PART, IconView.DRAFT };
        final String[] toolTitles = { Lang.t("Open file","فتح ملف"), Lang.t("New part","قطعة جديدة"),
            Lang.t("New drawing","رسمة جديدة") };
        // The bound of 3 must match the lengths of toolCards, toolIcons and toolTitles.
        for (int i = 0; i < 3; i++) {
            LinearLayout card = Ui.column(act); card.setGravity(Gravity.CENTER);
            final int idx = i;
            // Card 0 (Open file) gets the accent look; the others use the plain panel colours.
            boolean dft = (i == 0);
            Ui.hoverCard(card, act, dft ? 0x24E8BE5E : Ui.PANEL,
                    dft ? 0x3AE8BE5E : Ui.PANEL2, 18);
            toolCards[i] = card;
            Ui.pad(card, act, 8, 18, 8, 16);
            IconView ic = new IconView(act, toolIcons[i], dft ? Ui.ACCENT : Ui.GOLD)
                    .setStroke(Ui.dp(act, 1.9f));
            card.addView(ic, Ui.lp(Ui.dp(act, 46), Ui.dp(act, 46)));
            TextView l = Ui.text(act, toolTitles[i], 12.5f, dft ? Ui.ACCENT : Ui.TEXT, true);
            l.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            ll.topMargin = Ui.dp(act, 10); l.setLayoutParams(ll);
            card.addView(l);
            // One listener is shared by the card, its label and its icon, so a tap lands the same
            // way whichever view receives it. Index 0 opens a file, 1 makes a part, and any other
            // index makes a drawing.
            View.OnClickListener go = new View.OnClickListener() { public void onClick(View v) {
                if (idx == 0) host.onOpenFile();
                else if (idx == 1) host.onNewPart();
                else host.onNewDrawing();
            }};
            card.setOnClickListener(go); l.setOnClickListener(go); ic.setOnClickListener(go);
            // Zero width with weight 1 splits the row evenly. Only cards after the first get a
            // left margin, so the 10dp gaps fall between cards.
            LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            if (i > 0) cLp.leftMargin = Ui.dp(act, 10);
            tools.addView(card, cLp);
        }
        col.addView(tools);

        /* ---- "Recent Files" header (+ Clear) ---- */
        LinearLayout rHead = Ui.row(act);
        LinearLayout.LayoutParams rhLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rhLp.topMargin = Ui.dp(act, 24); rHead.setLayoutParams(rhLp);
        TextView rt = Ui.text(act, Lang.t("Recent files","آخر الملفات"),
                16, Ui.TEXT, true);
        rt.setGravity(Gravity.END);
        rHead.addView(rt, Ui.lp(0, WRAP_CONTENT, 1));
        TextView clear = Ui.text(act, Lang.t("Clear","مسح"), 12, Ui.DIM, false);
        clear.setPadding(Ui.dp(act, 16), 0, 0, 0);
        clear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Deletes the stored recents, then refills. With nothing left, fillRecents shows the
            // empty card and tips and hides the no-results line.
            Recents.clear(act); fillRecents();
        }});
        rHead.addView(clear);
        col.addView(rHead);

        recentBox = Ui.column(act);
        LinearLayout.LayoutParams rbLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rbLp.topMargin = Ui.dp(act, 10); recentBox.setLayoutParams(rbLp);
        col.addView(recentBox);

        // Starts hidden; fillRecents sets its visibility and resets its text on every call.
        emptyLabel = Ui.text(act, Lang.t("No files match this search.", "مفيش نتائج للبحث ده."), 13, Ui.DIM, false);
        emptyLabel.setGravity(Gravity.CENTER);
        emptyLabel.setPadding(0, Ui.dp(act, 26), 0, Ui.dp(act, 26));
        emptyLabel.setVisibility(View.GONE);
        col.addView(emptyLabel);

        /* ---- "No drawings yet" big empty card + help tips ---- */
        emptyState = buildEmptyState(act);
        LinearLayout.LayoutParams esLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        esLp.topMargin = Ui.dp(act, 10); col.addView(emptyState, esLp);
        // Both panels must exist before the fillRecents call at the end of the constructor.
        tips = buildTips(act);
        LinearLayout.LayoutParams tpLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tpLp.topMargin = Ui.dp(act, 14); col.addView(tips, tpLp);

        sv.addView(col);
        FrameLayout.LayoutParams svLp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The 40dp bottom margin keeps the end of the scrolling content clear of the footer pinned
        // to the bottom of the root.
        svLp.bottomMargin = Ui.dp(act, 40);
        root.addView(sv, svLp);

        /* ---- footer: "About Solid Edge" ---- */
        LinearLayout about = Ui.row(act);
        about.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(about, act, 12, 8, 12, 8);
        about.addView(new IconView(act, IconView.ABOUT, 0x998F9EB3)
                .setStroke(Ui.dp(act, 1.2f)),
                Ui.lp(Ui.dp(act, 13), Ui.dp(act, 13)));
        TextView ab = Ui.text(act, Lang.t("About Solid Edge", "عن البرنامج"),
                11, 0x998F9EB3, false);
        LinearLayout.LayoutParams abLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        abLp.leftMargin = Ui.dp(act, 6); about.addView(ab, abLp);
        about.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.onAbout();
        }});
        FrameLayout.LayoutParams aLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT);
        aLp.leftMargin = Ui.dp(act, 12); aLp.bottomMargin = Ui.dp(act, 8);
        root.addView(about, aLp);

        // Runs only after every view fillRecents touches has been created.
        fillRecents();
    }

    /* 'No drawings yet' card: icon + copy + compact CTA + format chips. */
    private LinearLayout buildEmptyState(Context c) {
        // Builds the card that fillRecents shows only when there are no recents at all. Its button
        // makes the same host call as tool card 0.
        LinearLayout col = Ui.column(c);
        col.setGravity(Gravity.CENTER);
        col.setBackground(Ui.roundStroke(Ui.PANEL, Ui.LINE,
                Ui.dp(c, 22)));
        Ui.pad(col, c, 22, 26, 22, 24);
        // tinted circle with an icon
        FrameLayout ring = new FrameLayout(c);
        ring.setBackground(Ui.round(0x1FE8BE5E, Ui.dp(c, 40)));
        IconView doc = new IconView(c, IconView.DRAFT, Ui.ACCENT)
                .setStroke(Ui.dp(c, 1.8f));
        FrameLayout.LayoutParams dLp = new FrameLayout.LayoutParams(
                Ui.dp(c, 38), Ui.dp(c, 38));
        // The 38dp icon sits 21dp in from the left and top of the 80dp ring: 21 + 38 + 21 = 80, so
        // it is centred.
        dLp.leftMargin = Ui.dp(c, 21); dLp.topMargin = Ui.dp(c, 21);
        ring.addView(doc, dLp);
        col.addView(ring, Ui.lp(Ui.dp(c, 80), Ui.dp(c, 80)));
        TextView t = Ui.text(c, Lang.t("No drawings yet", "لسه مفيش ملفات"),
                17, Ui.TEXT, true);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tLp.topMargin = Ui.dp(c, 16); col.addView(t, tLp);
        TextView s = Ui.text(c, Lang.t("Open a file from your phone", "افتح ملف من الموبايل"),
                12.5f, Ui.DIM, false);
        s.setGravity(Gravity.CENTER); s.setMaxLines(3);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sLp.topMargin = Ui.dp(c, 8);
        sLp.leftMargin = Ui.dp(c, 8); sLp.rightMargin = Ui.dp(c, 8);
        col.addView(s, sLp);
        // Open file CTA — compact, auto-width
        LinearLayout cta = Ui.row(c); cta.setGravity(Gravity.CENTER);
        cta.setBackground(Ui.round(Ui.GOLD, Ui.dp(c, 14)));
        Ui.pad(cta, c, 22, 12, 22, 12);
        cta.addView(new IconView(c, IconView.FOLDER, Ui.INK).setStroke(Ui.dp(c, 1.7f)),
                Ui.lp(Ui.dp(c, 18), Ui.dp(c, 18)));
        // A blank 10dp-wide view acts as the spacer between the CTA icon and its label.
        cta.addView(new View(c), Ui.lp(Ui.dp(c, 10), Ui.dp(c, 1)));
        TextView ctaT = Ui.text(c, Lang.t("Open file","افتح ملف"),
                13.5f, Ui.INK, true);
        ctaT.setSingleLine(true);
        cta.addView(ctaT, Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cLp.topMargin = Ui.dp(c, 18); col.addView(cta, cLp);
        cta.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.onOpenFile();
        }});
        // format chips
        LinearLayout chips = Ui.row(c); chips.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        chLp.topMargin = Ui.dp(c, 16); col.addView(chips, chLp);
        // The chips are display only; no click listener is attached to them.
        String[] fmt = { "STEP", "STL", "OBJ", "DXF", ".dft", ".par" };
        for (int i = 0; i < fmt.length; i++) {
            TextView f = Ui.text(c, fmt[i], 10, Ui.DIM, true);
            f.setBackground(Ui.roundStroke(0x00000000, Ui.LINE,
                    Ui.dp(c, 7)));
            Ui.pad(f, c, 7, 4, 7, 4);
            LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            // Only chips after the first get a 5dp left margin, so spacing sits between them.
            if (i > 0) fl.leftMargin = Ui.dp(c, 5); chips.addView(f, fl);
        }
        return col;
    }

    /* 'How to look around' card with three gesture tips. */
    private LinearLayout buildTips(Context c) {
        LinearLayout col = Ui.column(c);
        col.setBackground(Ui.roundStroke(Ui.PANEL, Ui.LINE,
                Ui.dp(c, 22)));
        Ui.pad(col, c, 16, 16, 16, 16);
        col.addView(Ui.text(c, Lang.t("How to look around", "إزاي تتحرك في الرسمة"),
                13.5f, Ui.TEXT, true));
        String[] lines = { Lang.t("Drag with one finger to turn the part", "اسحب بإصبع واحد تلف القطعة"),
                Lang.t("Pinch with two fingers to zoom", "اضغط بإصبعين تكبر وتصغر"),
                Lang.t("Model Views sets the view", "زرار المناظر يغيّر الاتجاه") };
        // Icon ids run in parallel with lines, one per tip row.
        final int[] tipIcons = { IconView.T_ROTATE, IconView.T_ZOOM_IN, IconView.PART };
        for (int i = 0; i < lines.length; i++) {
            LinearLayout r = Ui.row(c); r.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            // The first row gets 14dp to clear the title; later rows get 12dp.
            rLp.topMargin = Ui.dp(c, i == 0 ? 14 : 12); r.setLayoutParams(rLp);
            r.addView(new IconView(c, tipIcons[i], Ui.GOLD).setStroke(Ui.dp(c, 1.5f)),
                    Ui.lp(Ui.dp(c, 18), Ui.dp(c, 18)));
            TextView tx = Ui.text(c, lines[i], 12, Ui.TEXT, false);
            tx.setMaxLines(1);
            LinearLayout.LayoutParams txLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            txLp.leftMargin = Ui.dp(c, 12); r.addView(tx, txLp);
            col.addView(r);
        }
        return col;
    }

    public void fillRecents() {
        // Clearing first means repeated calls replace the rows instead of adding duplicates.
        recentBox.removeAllViews();
        List<Recents.Item> all = Recents.list(act);
        List<Recents.Item> shown = new ArrayList<Recents.Item>();
        for (Recents.Item it : all) {
            // Case-insensitive substring match on the item name. For example, the query "bra"
            // keeps "Bracket.par" and drops "Plate.dxf".
            if (!query.isEmpty() && !it.name.toLowerCase().contains(query.toLowerCase())) continue;
            shown.add(it);
        }
        // Worked case: with 3 stored items and a query that matches none, all is non-empty and
        // shown is empty. Only the no-results line then becomes visible; the card and tips stay
        // hidden.
        boolean any = !shown.isEmpty();
        // The big empty-state card shows only when there are no recents at all.
        // A non-empty list that a search filters to zero shows the small
        // "no results" line instead.
        emptyState.setVisibility(!any && all.isEmpty() ? View.VISIBLE : View.GONE);
        tips.setVisibility(!any && all.isEmpty() ? View.VISIBLE : View.GONE);
        emptyLabel.setVisibility(!any && !all.isEmpty() ? View.VISIBLE : View.GONE);
        // The line limit and text are applied again on every call, so it always shows this fixed
        // message.
        emptyLabel.setMaxLines(4);
        emptyLabel.setText(Lang.t("No files match this search.", "مفيش نتائج للبحث ده."));

        for (final Recents.Item it : shown) {
            LinearLayout r = Ui.row(act);
            r.setBackground(Ui.roundStroke(Ui.PANEL, Ui.LINE,
                    Ui.dp(act, 18)));
            Ui.pad(r, act, 12, 10, 12, 10);
            LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rLp.topMargin = Ui.dp(act, 8); r.setLayoutParams(rLp);

            FrameLayout ib = new FrameLayout(act);
            ib.setBackground(Ui.round(Ui.PANEL2, Ui.dp(act, 12)));
            // Only a format that is exactly "DXF" gets the alternate icon; every other format,
            // including an empty one, shares the default.
            boolean dxf = it.format.equals("DXF");
            IconView ri = new IconView(act, dxf ? IconView.SHEET_L : IconView.PART, Ui.ACCENT)
                    .setStroke(Ui.dp(act, 1.6f));
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(Ui.dp(act, 24), Ui.dp(act, 24));
            rlp.gravity = Gravity.CENTER; ib.addView(ri, rlp);
            r.addView(ib, Ui.lp(Ui.dp(act, 46), Ui.dp(act, 46)));

            LinearLayout info = Ui.column(act);
            TextView name = Ui.text(act, it.name, 14, Ui.TEXT, true);
            name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            info.addView(name);
            // An empty format falls back to the localised word for "file". For example, an STL
            // item shows "STL · " followed by Recents.human(size).
            String sub = (it.format.isEmpty()? Lang.t("file","ملف") : it.format)
                    + " · " + Recents.human(it.size);
            info.addView(Ui.text(act, sub, 11, Ui.DIM, false));
            LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            iLp.leftMargin = Ui.dp(act, 12); r.addView(info, iLp);

            // it is the final loop variable, so each row's listener keeps its own item.
            r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.onOpenRecent(it);
            }});
            recentBox.addView(r);
        }
    }
}
