/*
 * Builds the bottom sheets the app shows for picking a starting body, a drawing sheet, the
 * language, a number, text, file names, dimension style, hatch, sections, bolt circles, patterns
 * and line type. Each public method hands SheetDialog a Body that fills a LinearLayout, along with
 * button labels and their Runnables, and reports the result through a small callback interface
 * declared here. Values being edited live in one-element arrays that the listeners capture and
 * change. The number() and text() sheets act as sub-editors for the other sheets, which then
 * rebuild their own rows in place with the updated values. Only the confirm Runnable, or a row that reports
 * directly, passes values to the caller; every Cancel label is paired with a null Runnable.
 */
package com.caldarel.solidedge;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldarel.solidedge.core.Sketch;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The sheets the document bar opens.
 *
 * Every one of these is a {@link SheetDialog}; the activity asks for a
 * sheet here and gets the picked values back through a callback.
 */
public final class Surfaces {

    // ---- new part -------------------------------------------------------

    /** Starting bodies, laid out two cards to a row. */
    public static void newPart(final Activity act, final FrameLayout root,
                               final Pick on) {
        // names and kinds are parallel arrays of ten entries. kinds[i] is the icon drawn on card
        // i, while the callback receives i itself, not kinds[i]. A new body must go into both
        // arrays at the same position, or the icons and names drift apart or index past the end.
        final String[] names = {
                Lang.t("Box", "مكعب"),
                Lang.t("Cylinder", "أسطوانة"),
                Lang.t("Sphere", "كرة"), Lang.t("Cone", "مخروط"),
                Lang.t("Torus", "طارة"), Lang.t("Pyramid", "هرم"),
                Lang.t("Wedge", "إسفين"),
                Lang.t("Hex prism", "منشور سداسي"),
                Lang.t("Tube", "أنبوبة"),
                Lang.t("Spring", "سوستة") };
        String title = Lang.t("New part", "قطعة جديدة");
        final int[] kinds = { IconView.PART, IconView.CYLINDER, IconView.SPHERE, IconView.CONE,
                IconView.TORUS, IconView.PYRAMID, IconView.WEDGE, IconView.HEXPRISM, IconView.TUBE,
                IconView.SPRING };

        // Passes null for every button label and action, so a card tap is the only path that calls
        // on. PART is the header icon, as in the other show calls.
        SheetDialog.showTall(act, root, title, IconView.PART, new SheetDialog.Body() {
            public void fill(LinearLayout box) {
                TextView hint = Ui.text(act,
                        Lang.t("Pick a starting body", "اختار الشكل اللي تبدأ بيه"),
                        12.5f, Ui.DIM, false);
                LinearLayout.LayoutParams hl = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
                hl.topMargin = Ui.dp(act, 6);
                hl.bottomMargin = Ui.dp(act, 4);
                box.addView(hint, hl);
                // Builds rows of two cards: start walks 0, 2, 4, 6, 8 for ten names. The inner
                // bound i < names.length stops the last row early when the count is odd, and that
                // lone card then spans the row through its weight of 1.
                for (int start = 0; start < names.length; start += 2) {
                    LinearLayout cards = Ui.row(act);
                    LinearLayout.LayoutParams rl = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
                    rl.topMargin = Ui.dp(act, 7);
                    for (int i = start; i < start + 2 && i < names.length; i++) {
                        // A width of 0 with weight 1 splits the row evenly between its cards. Only
                        // the second card of a pair gets the 10 dp left gap, so the first card
                        // sits flush with the row edge.
                        LinearLayout.LayoutParams lp = Ui.lp(0, WRAP_CONTENT, 1f);
                        if (i == start + 1) lp.leftMargin = Ui.dp(act, 10);
                        // idx freezes the loop index for the listener. closeAll runs before on, so
                        // anything the callback shows is opened after the sheets have been closed.
                        final int idx = i;
                        cards.addView(SheetDialog.cardCompact(act, kinds[i], names[i], false,
                                new View.OnClickListener() {
                            public void onClick(View v) { SheetDialog.closeAll(); on.on(idx); }
                        }), lp);
                    }
                    box.addView(cards, rl);
                }
            }
        }, null, null, null, null);
    }

    // ---- new drawing ----------------------------------------------------

    public static final String[] SHEETS = { "A4", "A3", "A2", "A1", "A0" };

    /** Sheet size and orientation; the size cards follow the orientation. */
    public static void newDrawing(final Activity act, final FrameLayout root,
                                  final DrawPick on) {
        // The selections sit in one-element arrays so click listeners can change them and the
        // Create action can read the final state. They start from Prefs. If the stored sheet is
        // not one of SHEETS, no size card is marked until one is tapped, and Create passes the
        // stored value unchanged.
        final String[] sel = { Prefs.sheet(act) };
        final boolean[] land = { Prefs.sheetLandscape(act) };

        SheetDialog.show(act, root, Lang.t("New drawing", "رسمة جديدة"),
                IconView.DRAFT, new SheetDialog.Body() {
            public void fill(final LinearLayout box) {
                box.addView(sectionLabel(act, Lang.t("Sheet size", "مقاس الورقة")));
                LinearLayout sizes = Ui.row(act);
                for (int i = 0; i < SHEETS.length; i++) {
                    LinearLayout.LayoutParams lp = Ui.lp(0, WRAP_CONTENT, 1f);
                    if (i > 0) lp.leftMargin = Ui.dp(act, 8);
                    final int fi = i;
                    // Each size card draws the icon of the current orientation, 12 when landscape
                    // and 11 when portrait. These are the same icons the two orientation cards
                    // below use, so the size cards redraw when the orientation changes.
                    sizes.addView(SheetDialog.card(act,
                            land[0] ? IconView.SHEET_L : IconView.SHEET_P,
                            SHEETS[i], SHEETS[i].equals(sel[0]), new View.OnClickListener() {
                        // A tap rebuilds the whole body: removeAllViews first, then fill(box)
                        // again, which recomputes the selected flags and icons from sel and land.
                        // Without the clear, every tap would append a second copy of all sections.
                        public void onClick(View v) { sel[0] = SHEETS[fi]; box.removeAllViews(); fill(box); }
                    }), lp);
                }
                box.addView(sizes, topMargin(act, 8));

                box.addView(sectionLabel(act, Lang.t("Orientation", "اتجاه الورقة")));
                LinearLayout o = Ui.row(act);
                LinearLayout.LayoutParams l1 = Ui.lp(0, WRAP_CONTENT, 1f);
                LinearLayout.LayoutParams l2 = Ui.lp(0, WRAP_CONTENT, 1f);
                l2.leftMargin = Ui.dp(act, 10);
                // The orientation cards use the same rebuild-on-tap pattern as the size cards.
                // Portrait is marked when land is false, Landscape when it is true, so exactly one
                // of the two is always marked.
                o.addView(SheetDialog.card(act, IconView.SHEET_P,
                        Lang.t("Portrait", "طولي"), !land[0], new View.OnClickListener() {
                    public void onClick(View v) { land[0] = false; box.removeAllViews(); fill(box); }
                }), l1);
                o.addView(SheetDialog.card(act, IconView.SHEET_L,
                        Lang.t("Landscape", "عرضي"), land[0], new View.OnClickListener() {
                    public void onClick(View v) { land[0] = true; box.removeAllViews(); fill(box); }
                }), l2);
                box.addView(o, topMargin(act, 8));

                box.addView(Ui.text(act, "", 12f, Ui.DIM, false));
            }
        }, Lang.t("Create", "إنشاء"), new Runnable() {
            // Passes the last picked size and orientation. This method does not write them back to
            // Prefs; whether they are stored is left to the DrawPick callback.
            public void run() { on.on(sel[0], land[0]); }
        }, Lang.t("Cancel", "إلغاء"), null);
    }

    // ---- language -------------------------------------------------------

    /** The language sheet; {@code after} runs only when the language changes. */
    public static void language(final Activity act, final FrameLayout root,
                                final Runnable after) {
        // Each language row closes all sheets first and calls after only when the tapped language
        // differs from Lang.arabic. Tapping the current language just closes. Nothing here changes
        // Lang.arabic, so the callback has to do the switch itself.
        SheetDialog.show(act, root, Lang.t("Language", "اللغة"), IconView.GLOBE,
                new SheetDialog.Body() {
            public void fill(final LinearLayout box) {
                box.addView(SheetDialog.row(act, IconView.GLOBE, "English",
                        !Lang.arabic, new View.OnClickListener() {
                    public void onClick(View v) {
                        SheetDialog.closeAll();
                        if (Lang.arabic) after.run();
                    }
                }));
                box.addView(SheetDialog.row(act, IconView.GLOBE, "العربية",
                        Lang.arabic, new View.OnClickListener() {
                    public void onClick(View v) {
                        SheetDialog.closeAll();
                        if (!Lang.arabic) after.run();
                    }
                }));
            }
        }, null, null, null, null);
    }

    // ---- a number -------------------------------------------------------

    public interface Num { void on(double v); }

    /**
     * A value, with a keyboard as well as +/- steps. The typed value is
     * clamped to [min, max]; an empty or unreadable field keeps the last
     * stepped value.
     */
    public static void number(final Activity act, FrameLayout root,
                              String title, int icon, String unit,
                              double value, final double step, double min,
                              double max, final boolean integer,
                              final Num on) {
        // v holds the value the step buttons move, and it is the fallback on Confirm. ed holds the
        // field, which exists only after fill has created it. The step listeners are built before
        // ed[0] is assigned, but they read it only at click time.
        final double[] v = { value };
        final EditText[] ed = new EditText[1];

        SheetDialog.show(act, root, title, icon, new SheetDialog.Body() {
            public void fill(final LinearLayout box) {
                LinearLayout row = Ui.row(act);
                LinearLayout.LayoutParams rl = topMargin(act, 12);
                // Steps start from v, not from the typed text, so a typed but unconfirmed value is
                // overwritten by the next step. Each step clamps: with step 0.5, min 1.5 and a
                // value of 1.7, a tap on "-" gives 1.2, which is raised to 1.5.
                TextView dec = stepButton(act, "-", new View.OnClickListener() {
                    public void onClick(View view) {
                        v[0] = clamp(v[0] - step, min, max);
                        setField(ed[0], v[0], integer);
                    }
                });
                TextView inc = stepButton(act, "+", new View.OnClickListener() {
                    public void onClick(View view) {
                        v[0] = clamp(v[0] + step, min, max);
                        setField(ed[0], v[0], integer);
                    }
                });

                // The buttons follow the reading direction.
                if (Lang.arabic)
                    row.addView(inc, Ui.lp(Ui.dp(act, 56),
                            Ui.dp(act, 56)));
                else
                    row.addView(dec, Ui.lp(Ui.dp(act, 56),
                            Ui.dp(act, 56)));

                // The field gets a large centred single-line style and takes the space between the
                // two 56 dp buttons through its weight of 1.
                ed[0] = new EditText(act);
                Hardware.softKeyboardField(ed[0]);
                ed[0].setTextSize(26f);
                ed[0].setTextColor(Ui.TEXT);
                ed[0].setGravity(Gravity.CENTER);
                ed[0].setSingleLine(true);
                // Shows the starting value with the same formatting the steps use, so the first
                // display matches later steps: rounded to an integer, or trimmed to at most two
                // decimals.
                setField(ed[0], v[0], integer);
                LinearLayout.LayoutParams ef = Ui.lp(0,
                        Ui.dp(act, 56), 1f);
                ef.leftMargin = Ui.dp(act, 10);
                ef.rightMargin = Ui.dp(act, 10);
                row.addView(ed[0], ef);

                // This branch mirrors the first one: whichever button was not placed before the
                // field goes after it. The row is therefore always button, field, button, and only
                // the order of "+" and "-" swaps.
                if (Lang.arabic)
                    row.addView(dec, Ui.lp(Ui.dp(act, 56),
                            Ui.dp(act, 56)));
                else
                    row.addView(inc, Ui.lp(Ui.dp(act, 56),
                            Ui.dp(act, 56)));

                box.addView(row, rl);

                // A null or empty unit adds no caption line; the integer counters pass "" for this
                // reason.
                if (unit != null && !unit.isEmpty()) {
                    TextView u = Ui.text(act, unit, 12.5f,
                            Ui.DIM, false);
                    u.setGravity(Gravity.CENTER);
                    box.addView(u, topMargin(act, 8));
                }
            }
        }, Lang.t("Confirm", "تأكيد"), new Runnable() {
            // Confirm reads the field, not v. parse returns the typed value clamped to [min, max],
            // or v when the field is empty or unreadable. Integer sheets are not rounded here, so
            // callers round the double themselves, as the decimals and count callbacks do with
            // Math.round.
            public void run() { on.on(parse(ed[0], v[0], min, max)); }
        }, Lang.t("Cancel", "إلغاء"), null);
    }

    /**
     * Builds a "+" or "-" label as a bold accent-coloured button on a rounded, outlined panel. The
     * caller supplies its 56 dp square size when it adds the button to the row.
     */
    private static TextView stepButton(Activity a, String label,
                                       View.OnClickListener c) {
        TextView b = Ui.text(a, label, 22f, Ui.ACCENT, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.roundStroke(Ui.PANEL2,
                Ui.LINE, Ui.dp(a, 16)));
        b.setOnClickListener(c);
        return b;
    }

    /** Writes the value into the field, rounded when it is an integer. */
    private static void setField(EditText ed, double v, boolean integer) {
        // Returns quietly when no field has been created. For integer sheets the value is rounded
        // by Math.round, so 2.5 shows as 3 and 2.4 as 2.
        if (ed == null) return;
        ed.setText(integer ? String.valueOf((int) Math.round(v)) : trim(v));
    }

    /** Two decimals at most, trailing zeros and a bare point dropped. */
    private static String trim(double v) {
        // Locale.US keeps a point as the separator whatever the device locale. Example: 2.5
        // formats as "2.50", the loop strips one zero, giving "2.5". 10 formats as "10.00"; the
        // loop stops at "10." because that ends in a point, and the final step removes the point
        // to give "10". The zeros before the point are never touched.
        String s = String.format(Locale.US, "%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /** Reads the field, accepting a comma as the decimal point. */
    private static double parse(EditText ed, double fallback, double min, double max) {
        try {
            // Turning a comma into a point makes "2,5" read as 2.5. Anything parseDouble rejects,
            // such as "abc" or "1.2.3", lands in the catch and yields the fallback. The fallback
            // is returned as given, without being clamped.
            String s = (ed == null ? "" : ed.getText().toString().trim())
                    .replace(',', '.');
            if (s.isEmpty()) return fallback;
            return clamp(Double.parseDouble(s), min, max);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Both bounds are inclusive: clamp(0.2, 0.5, 500) gives 0.5 and clamp(600, 0.5, 500) gives
     * 500. When min is greater than max, the first test wins and min comes back.
     */
    private static double clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }


    /**
     * Text on the drawing: what to write and at what height, in
     * millimetres.
     */
    public interface TextPick { void on(String text, double h); }

    public static void text(final Activity act, FrameLayout root,
                            final String height, final TextPick on) {
        // The adding form of the sheet: an empty body, a generic heading and an Add button. The
        // height string only pre-fills the height field.
        text(act, root, Lang.t("New text", "نص جديد"),
                Lang.t("Add", "إضافة"), "", height, on);
    }

    /** Editing as well as adding: heading and button text are the caller's. */
    public static void text(final Activity act, FrameLayout root,
                            String heading, String cta, String body,
                            String height, final TextPick on) {
        // Both fields are kept in arrays so the confirm action, which runs after fill, can reach
        // the views fill created.
        final EditText[] ed = new EditText[1];
        final EditText[] hv = new EditText[1];

        SheetDialog.show(act, root, heading, IconView.T_TEXT,
                new SheetDialog.Body() {
            public void fill(final LinearLayout box) {
                box.addView(sectionLabel(act, Lang.t("Text", "النص")));
                ed[0] = new EditText(act);
                Hardware.softKeyboardField(ed[0]);
                ed[0].setHint(Lang.t("Arabic or English", "عربي أو إنجليزي"));
                // The text field is pre-filled only for a non-empty body; otherwise the bilingual
                // hint shows.
                if (body != null && !body.isEmpty()) ed[0].setText(body);
                ed[0].setTextColor(Ui.TEXT);
                ed[0].setTextSize(16f);
                ed[0].setSingleLine(true);
                ed[0].setBackground(Ui.roundStroke(Ui.PANEL2,
                        Ui.LINE, Ui.dp(act, 14)));
                Ui.pad(ed[0], act, 14, 12, 14, 12);
                box.addView(ed[0], topMargin(act, 8));

                box.addView(sectionLabel(act, Lang.t("Height (mm)", "الارتفاع (مم)")));
                hv[0] = new EditText(act);
                Hardware.softKeyboardField(hv[0]);
                hv[0].setTextSize(18f);
                hv[0].setTextColor(Ui.TEXT);
                hv[0].setGravity(Gravity.CENTER);
                hv[0].setSingleLine(true);
                // A null or empty height pre-fills "5", the same default parse falls back to on
                // confirm.
                hv[0].setText(height == null || height.isEmpty() ? "5" : height);
                hv[0].setBackground(Ui.roundStroke(Ui.PANEL2,
                        Ui.LINE, Ui.dp(act, 14)));
                Ui.pad(hv[0], act, 14, 10, 14, 10);
                box.addView(hv[0], topMargin(act, 8));
            }
        }, cta, new Runnable() {
            public void run() {
                // Height falls back to 5 when the field is empty or unreadable, and is clamped to
                // 0.5–500, so "0" becomes 0.5 and "900" becomes 500. The text goes out as typed,
                // untrimmed and possibly empty; the TextPick callback decides what an empty text
                // means.
                double h = parse(hv[0], 5, 0.5, 500);
                on.on(ed[0] == null ? "" : ed[0].getText().toString(), h);
            }
        }, Lang.t("Cancel", "إلغاء"), null);
    }

    // ---- save -----------------------------------------------------------

    /** The two save buttons: the main save and the Downloads save. */
    public interface SavePick {
        /**
         * Called by the Save button of saveDxf's sheet, with a name that fixedName has already
         * given the right extension.
         */
        void save(String name);
        /**
         * Gets the same name as save; the two differ only in which button was tapped.
         */
        void download(String name);
    }

    // ---- the drawing's name --------------------------------------------

    /** The new name of the drawing, never empty. */
    public interface NamePick { void on(String name); }

    public static void rename(final Activity act, FrameLayout root,
                              String current, final NamePick cb) {
        final EditText[] ed = new EditText[1];
        SheetDialog.show(act, root, Lang.t("Rename drawing", "تغيير اسم الرسمة"),
                IconView.T_TEXT, new SheetDialog.Body() {
            public void fill(LinearLayout box) {
                box.addView(sectionLabel(act, Lang.t("File name", "اسم الملف")));
                ed[0] = new EditText(act);
                Hardware.softKeyboardField(ed[0]);
                // current pre-fills the field, so confirming without any edit returns the current
                // name, trimmed.
                ed[0].setText(current);
                ed[0].setTextSize(16f);
                ed[0].setTextColor(Ui.TEXT);
                ed[0].setSingleLine(true);
                ed[0].setBackground(Ui.roundStroke(Ui.PANEL2,
                        Ui.LINE, Ui.dp(act, 14)));
                Ui.pad(ed[0], act, 14, 12, 14, 12);
                box.addView(ed[0], topMargin(act, 8));
                box.addView(Ui.text(act,
                        Lang.t("The file is renamed and saved at once.",
                                "الملف بيتغير اسمه وبيتحفظ على طول."),
                        11.5f, Ui.DIM, false), topMargin(act, 8));
            }
        }, Lang.t("Rename", "تغيير الاسم"), new Runnable() {
            public void run() {
                // Only a non-blank trimmed name reaches cb; an all-blank field returns without
                // calling it. This is what keeps the NamePick promise of a name that is never
                // empty.
                String s = ed[0] == null ? "" : ed[0].getText().toString().trim();
                if (s.isEmpty()) return;
                cb.on(s);
            }
        }, Lang.t("Cancel", "إلغاء"), null);
    }

    public static void saveDxf(final Activity act, FrameLayout root,
                               String def, final SavePick cb) {
        // The short overload always uses "dxf" as the format.
        saveDxf(act, root, def, "dxf", cb);
    }

    /**
     * Save dialog for any format.
     *
     * The name always ends in {@code .<format>}; the user can edit the
     * base name, and the format is shown as a chip beside the folder.
     */
    public static void saveDxf(final Activity act, FrameLayout root,
                               String def, final String format,
                               final SavePick cb) {
        // def pre-fills the name field and is also the fallback when the field is left blank on
        // save.
        final EditText[] ed = new EditText[1];
        SheetDialog.show(act, root, Lang.t("Save drawing", "حفظ الرسمة"),
                IconView.SAVE, new SheetDialog.Body() {
            public void fill(LinearLayout box) {
                box.addView(sectionLabel(act, Lang.t("File name", "اسم الملف")));
                ed[0] = new EditText(act);
                Hardware.softKeyboardField(ed[0]);
                ed[0].setText(def);
                ed[0].setTextSize(16f);
                ed[0].setTextColor(Ui.TEXT);
                ed[0].setSingleLine(true);
                ed[0].setBackground(Ui.roundStroke(Ui.PANEL2,
                        Ui.LINE, Ui.dp(act, 14)));
                Ui.pad(ed[0], act, 14, 12, 14, 12);
                box.addView(ed[0], topMargin(act, 8));

                box.addView(sectionLabel(act, Lang.t("Target folder", "مجلد الحفظ")));
                LinearLayout loc = Ui.row(act);
                loc.setBackground(Ui.round(Ui.PANEL2,
                        Ui.dp(act, 14)));
                Ui.pad(loc, act, 14, 12, 14, 12);
                loc.addView(new IconView(act, IconView.FOLDER, Ui.ACCENT),
                        Ui.lp(Ui.dp(act, 22), Ui.dp(act, 22)));
                // The folder label is fixed text. It does not change with the format or the name,
                // and fixedName never reads it.
                TextView where = Ui.text(act, "Downloads / Solid Edge",
                        13f, Ui.TEXT, false);
                LinearLayout.LayoutParams wl = Ui.lp(0, WRAP_CONTENT, 1f);
                wl.leftMargin = Ui.dp(act, 12);
                loc.addView(where, wl);
                // The format as a chip beside the folder.
                TextView chip = Ui.text(act, format.toUpperCase(Locale.US),
                        11.5f, Ui.ACCENT, true);
                // The chip shows the format in upper case for display only; the extension that
                // fixedName appends is the lower-case form.
                chip.setBackground(Ui.roundStroke(
                        Ui.PANEL, Ui.ACCENT, Ui.dp(act, 8)));
                Ui.pad(chip, act, 8, 4, 8, 4);
                loc.addView(chip);
                box.addView(loc, topMargin(act, 8));
            }
        }, Lang.t("Save", "حفظ"), new Runnable() {
            // Both buttons build the name the same way and differ only in which SavePick method
            // they call.
            public void run() { cb.save(fixedName(ed[0], def, format)); }
        }, Lang.t("Save to Downloads", "حفظ في التنزيلات"), new Runnable() {
            public void run() { cb.download(fixedName(ed[0], def, format)); }
        });
    }

    /**
     * Ensures the typed name keeps the chosen extension.
     *
     * Accepts the name with or without extension; an empty field falls
     * back to the default name. Always returns one ending in
     * {@code .<format>}.
     */
    private static String fixedName(EditText ed, String def, String format) {
        // Example with format "DXF": "part" becomes "part.dxf". "part.DXF" already ends in ".dxf"
        // once lower-cased, so it is kept exactly as typed. "part.txt" becomes "part.txt.dxf". A
        // blank field takes def, which goes through the same check.
        String n = ed == null ? "" : ed.getText().toString().trim();
        if (n.isEmpty()) n = def;
        String ext = "." + format.toLowerCase(Locale.US);
        if (!n.toLowerCase(Locale.US).endsWith(ext)) n = n + ext;
        return n;
    }

    // ---- about ----------------------------------------------------------

    /** One segment of the language switch; the selected one is filled. */
    private static TextView segButton(Activity act, String t, boolean on) {
        // Selected text takes one of two fixed colours, chosen by Ui.dark, and unselected text
        // takes Ui.TEXT. A background colour of 0 is fully transparent in Android's ARGB colours,
        // so only the selected segment shows the accent fill.
        TextView b = Ui.text(act, t, 14f,
                on ? (Ui.dark ? 0xFF141008 : 0xFFFFFFFF) : Ui.TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(on ? Ui.ACCENT : 0,
                Ui.dp(act, 11)));
        return b;
    }

    public static void about(final Activity act, FrameLayout root) {
        // This overload passes null, so the sheet has no language switch.
        about(act, root, null);
    }

    /**
     * What the application is.
     *
     * @param onLang non-null puts the language switch in this dialog.
     */
    public static void about(final Activity act, FrameLayout root,
                             final Runnable onLang) {
        // Close is the only labelled button and its action is null; apart from the optional
        // switch, the body is text.
        SheetDialog.show(act, root, Lang.t("About", "عن البرنامج"),
                IconView.ABOUT, new SheetDialog.Body() {
            public void fill(LinearLayout b) {
                b.addView(Ui.text(act,
                        Brand.VERSION + " \u00b7 " + Lang.t("Android", "أندرويد"),
                        12.5f, Ui.ACCENT, true), topMargin(act, 6));

                // The switch appears only when onLang is given. Tapping the segment that is
                // already selected returns before anything closes. Tapping the other one closes
                // all sheets and runs onLang, which has to make the switch, since Lang.arabic is
                // not changed here.
                if (onLang != null) {
                    b.addView(sectionLabel(act, Lang.t("Language", "اللغة")));
                    LinearLayout pair = Ui.row(act);
                    pair.setBackground(Ui.roundStroke(
                            Ui.PANEL2, Ui.LINE,
                            Ui.dp(act, 14)));
                    Ui.pad(pair, act, 4, 4, 4, 4);

                    final TextView ar = segButton(act, "عربي", Lang.arabic);
                    final TextView en = segButton(act, "English", !Lang.arabic);
                    ar.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (Lang.arabic) return;
                            SheetDialog.closeAll();
                            onLang.run();
                        }
                    });
                    en.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!Lang.arabic) return;
                            SheetDialog.closeAll();
                            onLang.run();
                        }
                    });
                    LinearLayout.LayoutParams l1 = Ui.lp(0,
                            Ui.dp(act, 40), 1f);
                    LinearLayout.LayoutParams l2 = Ui.lp(0,
                            Ui.dp(act, 40), 1f);
                    l2.leftMargin = Ui.dp(act, 4);
                    pair.addView(ar, l1);
                    pair.addView(en, l2);
                    b.addView(pair, topMargin(act, 8));
                }

                // Each para carries its own 10 dp top margin, so these paragraphs are added
                // without layout params.
                b.addView(para(act, Lang.t(
                        "Viewer and sketch editor for engineering drawings. Opens " +
                        "STEP, STL, OBJ, DXF and Solid Edge files, and draws " +
                        "inside the app with the ribbon tools, saving to DXF.",
                        "برنامج لعرض وتحرير الرسومات الهندسية على الموبايل. " +
                        "بيفتح STEP وSTL وOBJ وDXF وملفات Solid Edge، وفيه " +
                        "أدوات رسم وحفظ DXF.")));
                b.addView(para(act, Lang.t(
                        "One finger rotates, two fingers zoom.",
                        "اسحب بإصبع للدوران، وبإصبعين للتكبير والتصغير.")));
                b.addView(para(act, Lang.t(
                        "Engine, drawing tools and interface built for this app.",
                        "المحرك وأدوات الرسم والواجهة مبنية خصيصًا للبرنامج.")));
            }
        }, Lang.t("Close", "تمام"), null, null, null);
    }

    /** The "+" menu: open a file, start a part or start a drawing. */
    public static void plusMenu(final Activity act, FrameLayout root,
                                final Runnable open, final Runnable part,
                                final Runnable drawing) {
        // Each row closes all sheets before running its action, so a sheet the action opens comes
        // after the close. There is no button row: a tap is the choice.
        SheetDialog.show(act, root, Lang.t("Start", "ابدأ"), IconView.PLUS,
                new SheetDialog.Body() {
            public void fill(LinearLayout box) {
                box.addView(SheetDialog.row(act, IconView.FOLDER,
                        Lang.t("Open file", "فتح ملف"), false, true,
                        new View.OnClickListener() {
                    public void onClick(View v) { SheetDialog.closeAll(); open.run(); }
                }));
                box.addView(SheetDialog.row(act, IconView.PART,
                        Lang.t("New part", "قطعة جديدة"), false,
                        new View.OnClickListener() {
                    public void onClick(View v) { SheetDialog.closeAll(); part.run(); }
                }));
                box.addView(SheetDialog.row(act, IconView.DRAFT,
                        Lang.t("New drawing", "رسمة جديدة"), false,
                        new View.OnClickListener() {
                    public void onClick(View v) { SheetDialog.closeAll(); drawing.run(); }
                }));
            }
        }, null, null, null, null);
    }

    // ---- dimension style ------------------------------------------------

    /**
     * The values dimensions are drawn with, written onto the
     * {@link Sketch.Doc.DimStyle} when applied.
     */
    public static void dimStyle(final Activity act, final FrameLayout root,
                                final Sketch.Doc.DimStyle st,
                                final Runnable apply) {
        // The sheet edits copies of the style's fields. st is written only when Apply runs, so
        // until then the style keeps its old values.
        final float[] text = { st.text };
        final float[] arrow = { st.arrow };
        final float[] gap = { st.gap };
        final float[] over = { st.over };
        final int[] dec = { st.decimals };

        // The mm label is built once in the current language and reused for the row text and as
        // the unit of every millimetre sub-sheet.
        final String mm = Lang.t("mm", "مم");

        SheetDialog.show(act, root, Lang.t("Dimension style", "نمط الأبعاد"),
                IconView.T_DIMSTYLE, new SheetDialog.Body() {
            public void fill(final LinearLayout box) {
                // Text height is edited in the number sheet in 0.5 mm steps within 1.5–12 mm. The
                // row shows the value through trim, so 2.50 reads "2.5 mm".
                box.addView(SheetDialog.row(act, IconView.T_DIM,
                        Lang.t("Text height", "ارتفاع النص") + "   "
                        + trim(text[0]) + " " + mm, false,
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Text height", "ارتفاع النص"),
                                IconView.T_DIM, mm, text[0], 0.5, 1.5, 12,
                                false, new Num() { public void on(double f) {
                                    text[0] = (float) f; box.removeAllViews(); fill(box); } });
                    }
                }));

                // Arrow size is a plain factor, shown with a multiplication sign. It moves in 0.1
                // steps within 0.4–3.
                box.addView(SheetDialog.row(act, IconView.T_RADIUS,
                        Lang.t("Arrow size", "حجم السهم") + "   "
                        + trim(arrow[0]) + "\u00d7", false, new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Arrow size", "حجم السهم"),
                                IconView.T_RADIUS, "\u00d7", arrow[0], 0.1, 0.4, 3,
                                false, new Num() { public void on(double f) {
                                    arrow[0] = (float) f; box.removeAllViews(); fill(box); } });
                    }
                }));

                // The row shows gap times text height, in mm. Example: a gap of 0.12 with a text
                // height of 2.5 shows 0.3 mm.
                box.addView(SheetDialog.row(act, IconView.T_FIT,
                        Lang.t("Extension gap", "فرجة خط الامتداد") + "   "
                        + trim(gap[0] * text[0]) + " " + mm, false, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Held as a multiple of the text height, shown in mm.
                        number(act, root, Lang.t("Extension gap", "فرجة خط الامتداد"),
                                IconView.T_FIT, mm, gap[0] * text[0], 0.1, 0, 5,
                                false, new Num() { public void on(double f) {
                                    // Converts mm back to a factor: with a text height of 2.5, a
                                    // confirmed 0.5 mm is stored as 0.2. A zero text height would
                                    // make this divide by zero, so 0.12 is stored instead.
                                    gap[0] = text[0] > 0 ? (float) f / text[0] : 0.12f;
                                    box.removeAllViews(); fill(box); } });
                    }
                }));

                // Overrun works like the gap: a factor of the text height shown in mm, editable
                // from 0 to 5 mm.
                box.addView(SheetDialog.row(act, IconView.T_FIT,
                        Lang.t("Overrun", "امتداد الخط") + "   "
                        + trim(over[0] * text[0]) + " " + mm, false, new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Overrun", "امتداد الخط"),
                                IconView.T_FIT, mm, over[0] * text[0], 0.1, 0, 5,
                                false, new Num() { public void on(double f) {
                                    // Same conversion as the gap: with a text height of 2.5, 1 mm
                                    // is stored as 0.4. The zero-height fallback here is 0.3.
                                    over[0] = text[0] > 0 ? (float) f / text[0] : 0.3f;
                                    box.removeAllViews(); fill(box); } });
                    }
                }));

                // Decimals is an integer sheet with range 0–2 and no unit caption. The result is
                // rounded to an int before it is kept.
                box.addView(SheetDialog.row(act, IconView.T_ANGLE,
                        Lang.t("Decimals", "عدد الأرقام العشرية") + "   "
                        + dec[0], false, new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Decimals", "عدد الأرقام العشرية"),
                                IconView.T_ANGLE, "", dec[0], 1, 0, 2,
                                true, new Num() { public void on(double f) {
                                    dec[0] = (int) Math.round(f);
                                    box.removeAllViews(); fill(box); } });
                    }
                }));
            }
        }, Lang.t("Apply", "تطبيق"), new Runnable() {
            public void run() {
                // Writes all five values into st first and runs apply afterwards, so the caller's
                // apply sees the new style.
                st.text = text[0]; st.arrow = arrow[0]; st.gap = gap[0];
                st.over = over[0]; st.decimals = dec[0];
                apply.run();
            }
        }, Lang.t("Cancel", "إلغاء"), null);
    }

    // ---- confirmation ---------------------------------------------------

    /** A warning sheet whose confirm button is drawn as the dangerous one. */
    public static void confirm(final Activity act, FrameLayout root,
                               String title, final String body, String doIt,
                               final Runnable yes) {
        // The 47 is the header icon. Keep is paired with a null action, so only doIt reaches yes.
        SheetDialog.showDanger(
                act, root, title, IconView.T_DELETE,
                new SheetDialog.Body() {
                    public void fill(LinearLayout b) {
                        TextView t = Ui.text(act, body, 13.5f,
                                Ui.DIM, false);
                        // The 1.3 line-spacing multiplier loosens the body text, which may run
                        // over several lines.
                        t.setLineSpacing(0, 1.3f);
                        b.addView(t, topMargin(act, 6));
                    }
                },
                doIt, new Runnable() { public void run() { yes.run(); } },
                Lang.t("Keep", "إبقاء"), null);
    }

    // ---- hatch ----------------------------------------------------------

    public interface HatchPick { void on(int kind, double spacing, double angle); }

    public static void hatch(final Activity act, FrameLayout root, int kind,
                             double spacing, double angle,
                             final HatchPick on) {
        // Kind, spacing and angle sit in arrays. Each edit refills the sheet's rows from the three
        // current values, so the sheet shows them. Only Apply calls on.
        final int[] kv = { kind };
        final double[] sv = { spacing };
        final double[] av = { angle };

        SheetDialog.show(act, root, Lang.t("Hatch", "تهشير"),
                IconView.T_HATCH, new SheetDialog.Body() {
            public void fill(final LinearLayout b) {
                // The three patterns are kinds 0, 1 and 2. hatchRow marks the row whose kind
                // equals kv[0].
                Runnable refill = () -> { b.removeAllViews(); fill(b); };
                b.addView(hatchRow(act, kv, 0, "ANSI31", refill));
                b.addView(hatchRow(act, kv, 1, Lang.t("Cross", "متقاطع"), refill));
                b.addView(hatchRow(act, kv, 2, Lang.t("Grid", "شبكة"), refill));

                b.addView(SheetDialog.row(act, IconView.T_FIT,
                        Lang.t("Spacing", "المسافة") + "   " + trim(sv[0]) + " "
                        + Lang.t("mm", "مم"), false, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Spacing moves in 1 mm steps within 1–60 mm.
                        number(act, root, Lang.t("Spacing", "المسافة"),
                                IconView.T_FIT, Lang.t("mm", "مم"), sv[0],
                                1, 1, 60, false, new Num() { public void on(double v) {
                                    sv[0] = v; b.removeAllViews(); fill(b); } });
                    }
                }));

                // The U+200E left-to-right marks around the value keep the number and degree sign
                // in order inside right-to-left Arabic text. The angle moves in 15° steps within
                // 0–90.
                b.addView(SheetDialog.row(act, IconView.T_ANGLE,
                        Lang.t("Angle", "الزاوية") + "   \u200e" + trim(av[0]) + "\u00b0\u200e", false,
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Angle", "الزاوية"), IconView.T_ANGLE,
                                "\u00b0", av[0], 15, 0, 90, false, new Num() { public void on(double v) {
                                    av[0] = v; b.removeAllViews(); fill(b); } });
                    }
                }));
            }
        }, Lang.t("Apply", "تطبيق"),
            new Runnable() { public void run() { on.on(kv[0], sv[0], av[0]); } },
            Lang.t("Cancel", "إلغاء"), null);
    }

    private static View hatchRow(final Activity act, final int[] sel, final int kind,
                                 String name, final Runnable refill) {
        // Passes the selected flag twice to row. A tap records the kind and refills the sheet, so
        // the selection mark moves while the other values stay.
        return SheetDialog.row(act, IconView.T_HATCH, name, sel[0] == kind, sel[0] == kind,
                new View.OnClickListener() {
            public void onClick(View v) {
                sel[0] = kind;
                refill.run();
            }
        });
    }

    // ---- section view ---------------------------------------------------

    public interface SectPick {
        /**
         * axis is 0, 1 or 2 for the three cut directions, or -1 for removal. pos is a percentage
         * within -95 to 95, and spacing is 1–30 mm.
         */
        void on(int axis, double pos, boolean flip, double spacing);
    }

    public interface SectViewPick {
        /**
         * view is the axis index 0–2, depth a percentage within -95 to 95, spacing 1–30 mm, and
         * scale the n of 1:n, within 1–20.
         */
        void on(int view, double depth, double spacing, double scale);
    }

    /** A section view: cut axis, position, hatch spacing and view scale. */
    public static void sectionView(final Activity act, FrameLayout root,
                                   int view, double depth, double spacing,
                                   double scale, final SectViewPick on) {
        // Same pattern as hatch: arrays hold the choice, every edit refills the rows from all four
        // current values, and Place sends them.
        final int[] dv = { view };
        final double[] depthV = { depth };
        final double[] spacingV = { spacing };
        final double[] scaleV = { scale };

        SheetDialog.show(act, root, Lang.t("Section view", "مقطع عرضي"),
                IconView.T_SECTIONVIEW, new SheetDialog.Body() {
            public void fill(final LinearLayout b) {
                String[] opts = { Lang.t("Across X", "عرض X"),
                        Lang.t("Across Y", "عرض Y"),
                        Lang.t("Across Z", "عرض Z") };
                // The three axis rows are the only way to change dv; k freezes the index for the
                // listener.
                for (int i = 0; i < 3; i++) {
                    final int k = i;
                    b.addView(SheetDialog.row(act, IconView.T_SECTIONVIEW, opts[i],
                            dv[0] == i, dv[0] == i, new View.OnClickListener() {
                        public void onClick(View v) {
                            dv[0] = k;
                            b.removeAllViews(); fill(b);
                        }
                    }));
                }
                // Position moves in 5 % steps, so from 0 it goes 5, 10 and so on. A typed 99 is
                // clamped to 95.
                b.addView(SheetDialog.row(act, IconView.T_FIT,
                        Lang.t("Position", "الموضع") + "   \u200e" + trim(depthV[0]) + "%\u200e",
                        false, new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Position", "الموضع"), IconView.T_FIT,
                                "%", depthV[0], 5, -95, 95, false, new Num() {
                            public void on(double v) {
                                depthV[0] = v;
                                b.removeAllViews(); fill(b);
                            }
                        });
                    }
                }));
                b.addView(SheetDialog.row(act, IconView.T_HATCH,
                        Lang.t("Hatch spacing", "مسافة التهشير") + "   "
                        + trim(spacingV[0]) + " " + Lang.t("mm", "مم"),
                        false, new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Hatch spacing", "مسافة التهشير"),
                                IconView.T_HATCH, Lang.t("mm", "مم"), spacingV[0],
                                1, 1, 30, false, new Num() {
                            public void on(double v) {
                                spacingV[0] = v;
                                b.removeAllViews(); fill(b);
                            }
                        });
                    }
                }));
                // Scale is shown as "1:" plus the value and moves in steps of 1 within 1–20. It is
                // not rounded, so a typed 2.5 reads 1:2.5.
                b.addView(SheetDialog.row(act, IconView.T_SCALE,
                        Lang.t("View scale", "مقياس المنظر") + "   \u200e1:" + trim(scaleV[0]) + "\u200e",
                        false, new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("View scale", "مقياس المنظر"),
                                IconView.T_SCALE, "1:", scaleV[0], 1, 1, 20, false, new Num() {
                            public void on(double v) {
                                scaleV[0] = v;
                                b.removeAllViews(); fill(b);
                            }
                        });
                    }
                }));
            }
        }, Lang.t("Place", "إدراج"), new Runnable() {
            public void run() { on.on(dv[0], depthV[0], spacingV[0], scaleV[0]); }
        }, Lang.t("Cancel", "إلغاء"), null);
    }

    public static void section(final Activity act, FrameLayout root,
                               int axis, double pos, boolean flip,
                               double spacing, final SectPick on) {
        // Axis, position, spacing and flip sit in arrays. Every row change refills the rows from
        // all four current values, so the sheet reflects them.
        final int[] av = { axis };
        final double[] pv = { pos };
        final double[] sv = { spacing };
        final boolean[] fv = { flip };

        SheetDialog.show(act, root, Lang.t("Section", "مقطع"),
                IconView.T_SECTION, new SheetDialog.Body() {
            public void fill(final LinearLayout b) {
                String[] names = { Lang.t("Across X", "عرض X"),
                        Lang.t("Across Y", "عرض Y"),
                        Lang.t("Across Z", "عرض Z") };
                // The three axis rows set av to 0, 1 or 2. Only these rows and the remove row
                // decide the axis that is reported.
                for (int i = 0; i < 3; i++) {
                    final int a = i;
                    b.addView(SheetDialog.row(act, IconView.T_SECTION, names[i],
                            av[0] == i, av[0] == i, new View.OnClickListener() {
                        public void onClick(View v) {
                            av[0] = a;
                            b.removeAllViews(); fill(b);
                        }
                    }));
                }

                // Position uses the same 5 % steps and ±95 limit as the section view.
                b.addView(SheetDialog.row(act, IconView.T_FIT,
                        Lang.t("Position", "الموضع") + "   \u200e" + trim(pv[0]) + "%\u200e", false,
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Position", "الموضع"),
                                IconView.T_FIT, "%", pv[0], 5, -95, 95,
                                false, new Num() { public void on(double d) {
                                    pv[0] = d; b.removeAllViews(); fill(b); } });
                    }
                }));

                // The flip row is marked when fv is true. Each tap inverts it and refills the rows,
                // so two taps return to the start.
                b.addView(SheetDialog.row(act, IconView.T_MIRROR,
                        Lang.t("Keep the other side", "اعكس الجهة"), fv[0], fv[0],
                        new View.OnClickListener() {
                    public void onClick(View v) { fv[0] = !fv[0]; b.removeAllViews(); fill(b); }
                }));

                b.addView(SheetDialog.row(act, IconView.T_HATCH,
                        Lang.t("Hatch spacing", "مسافة التهشير") + "   " + trim(sv[0]) + " "
                        + Lang.t("mm", "مم"), false, new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Hatch spacing", "مسافة التهشير"),
                                IconView.T_HATCH, Lang.t("mm", "مم"), sv[0], 1, 1, 30,
                                false, new Num() { public void on(double d) {
                                    sv[0] = d; b.removeAllViews(); fill(b); } });
                    }
                }));

                // Axis -1 tells the caller to remove the section.
                b.addView(SheetDialog.row(act, IconView.T_DELETE,
                        Lang.t("Remove the section", "إزالة المقطع"), false,
                        new View.OnClickListener() {
                    // Closes all sheets before reporting, so removal takes effect without Apply.
                    // Position, flip and spacing are passed as they stand.
                    public void onClick(View v) { SheetDialog.closeAll(); on.on(-1, pv[0], fv[0], sv[0]); }
                }));
            }
        }, Lang.t("Apply", "تطبيق"), new Runnable() {
            // Apply reports the chosen axis, which is always 0–2 here.
            public void run() { on.on(av[0], pv[0], fv[0], sv[0]); }
        }, Lang.t("Cancel", "إلغاء"), null);
    }

    // ---- drawing: bolt circle -------------------------------------------

    public interface BoltPick {
        void on(int count, double size, String note, String bcMark);
    }

    /** Starts with the document's default count note and the " BC" label. */
    public static void boltCircle(Activity act, FrameLayout root, int count,
                                  double size, BoltPick on) {
        // The default count note comes from Sketch.Doc.boltNote for this count and size, with the
        // size narrowed to float.
        boltCircle(act, root, count, size, Sketch.Doc.boltNote(count, (float) size), " BC", on);
    }

    public static void boltCircle(final Activity act, FrameLayout root,
                                  int count, double size, String note,
                                  String bcMark, final BoltPick on) {
        // A null note or mark becomes "", so the row labels and the callback never see null. The
        // note is not rebuilt when the count or size changes; each refill shows it as it stands.
        final int[] cv = { count };
        final double[] sv = { size };
        final String[] nv = { note == null ? "" : note };
        final String[] mv = { bcMark == null ? "" : bcMark };

        SheetDialog.show(act, root, Lang.t("Bolt circle", "دائرة الثقوب"),
                IconView.T_BOLT, new SheetDialog.Body() {
            public void fill(final LinearLayout b) {
                b.addView(SheetDialog.row(act, IconView.T_BOLT,
                        Lang.t("Holes", "عدد الثقوب") + "   " + cv[0], false,
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        // Hole count is an integer sheet within 2–60; the double is rounded before
                        // it is stored.
                        number(act, root, Lang.t("Holes", "عدد الثقوب"),
                                IconView.T_BOLT, "", cv[0], 1, 2, 60, true,
                                new Num() { public void on(double d) {
                                    cv[0] = (int) Math.round(d);
                                    b.removeAllViews(); fill(b); } });
                    }
                }));
                b.addView(SheetDialog.row(act, IconView.T_RADIUS,
                        Lang.t("Hole size", "قطر الثقب") + "   "
                        + trim(sv[0]) + " " + Lang.t("mm", "مم"), false,
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        // Hole size moves in 1 mm steps within 0.5–200 mm.
                        number(act, root, Lang.t("Hole size", "قطر الثقب"),
                                IconView.T_RADIUS, Lang.t("mm", "مم"), sv[0],
                                1, 0.5, 200, false, new Num() { public void on(double d) {
                                    sv[0] = d; b.removeAllViews(); fill(b); } });
                    }
                }));
                b.addView(SheetDialog.row(act, IconView.T_TEXT,
                        Lang.t("Count note", "ملاحظة العدد") + "   \u200e" + nv[0] + "\u200e",
                        false, new View.OnClickListener() {
                    public void onClick(View v) {
                        // The note is edited in the text sheet. The "4.5" only pre-fills its
                        // height field, and the height that comes back is ignored here; only the
                        // text is kept, with null mapped to "".
                        text(act, root, Lang.t("Count note", "ملاحظة العدد"),
                                Lang.t("Set", "تعيين"), nv[0], "4.5",
                                new TextPick() { public void on(String t, double h) {
                                    nv[0] = t == null ? "" : t;
                                    b.removeAllViews(); fill(b); } });
                    }
                }));
                b.addView(SheetDialog.row(act, IconView.T_DIM,
                        Lang.t("BC label", "لاحقة القطر") + "   \u200e" + mv[0] + "\u200e",
                        false, new View.OnClickListener() {
                    public void onClick(View v) {
                        // The BC label uses the same text sheet. Its height is ignored as well,
                        // and whatever is typed, including leading spaces or nothing, is kept as
                        // the mark.
                        text(act, root, Lang.t("BC label", "لاحقة القطر"),
                                Lang.t("Set", "تعيين"), mv[0], "4.5",
                                new TextPick() { public void on(String t, double h) {
                                    mv[0] = t == null ? "" : t;
                                    b.removeAllViews(); fill(b); } });
                    }
                }));
            }
        }, Lang.t("Apply", "تطبيق"),
            new Runnable() { public void run() { on.on(cv[0], sv[0], nv[0], mv[0]); } },
            Lang.t("Cancel", "إلغاء"), null);
    }

    // ---- drawing: patterns ----------------------------------------------

    public interface PatPick { void on(int a, int b, double s1, double s2); }

    /** a = count across, b = count down, s1 = spacing across, s2 = spacing down */
    public static void patternRect(final Activity act, FrameLayout root,
                                   int ca, int cb, double s1, double s2,
                                   final PatPick on) {
        // Counts and spacings sit in arrays. Each edit refills the rows from all four current
        // values, and Apply sends them in a, b, s1, s2 order.
        final int[] a = { ca };
        final int[] b = { cb };
        final double[] pa = { s1 };
        final double[] pb = { s2 };

        SheetDialog.show(act, root, Lang.t("Rectangular pattern", "نمط مستطيل"),
                IconView.T_PAT_RECT, new SheetDialog.Body() {
            public void fill(final LinearLayout box) {
                box.addView(SheetDialog.row(act, IconView.T_PAT_RECT,
                        Lang.t("Count across", "العدد عرضًا") + "   " + a[0], false,
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        // Counts are integer sheets within 1–100, rounded before being stored, so
                        // 1 means no copies along that direction.
                        number(act, root, Lang.t("Count across", "العدد عرضًا"), IconView.T_PAT_RECT,
                                "", a[0], 1, 1, 100, true, new Num() {
                                    public void on(double d) { a[0] = (int) Math.round(d); box.removeAllViews(); fill(box); } });
                    }
                }));
                box.addView(SheetDialog.row(act, IconView.T_FIT,
                        Lang.t("Spacing across", "المسافة عرضًا") + "   " + trim(pa[0]) + " " + Lang.t("mm", "مم"),
                        false, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Spacings move in 1 mm steps within 0.5–2000 mm.
                        number(act, root, Lang.t("Spacing across", "المسافة عرضًا"), IconView.T_FIT,
                                Lang.t("mm", "مم"), pa[0], 1, 0.5, 2000, false, new Num() {
                                    public void on(double d) { pa[0] = d; box.removeAllViews(); fill(box); } });
                    }
                }));
                box.addView(SheetDialog.row(act, IconView.T_PAT_RECT,
                        Lang.t("Count down", "العدد رأسيًا") + "   " + b[0], false,
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Count down", "العدد رأسيًا"), IconView.T_PAT_RECT,
                                "", b[0], 1, 1, 100, true, new Num() {
                                    public void on(double d) { b[0] = (int) Math.round(d); box.removeAllViews(); fill(box); } });
                    }
                }));
                box.addView(SheetDialog.row(act, IconView.T_FIT,
                        Lang.t("Spacing down", "المسافة رأسيًا") + "   " + trim(pb[0]) + " " + Lang.t("mm", "مم"),
                        false, new View.OnClickListener() {
                    public void onClick(View v) {
                        number(act, root, Lang.t("Spacing down", "المسافة رأسيًا"), IconView.T_FIT,
                                Lang.t("mm", "مم"), pb[0], 1, 0.5, 2000, false, new Num() {
                                    public void on(double d) { pb[0] = d; box.removeAllViews(); fill(box); } });
                    }
                }));
            }
        }, Lang.t("Apply", "تطبيق"),
            new Runnable() { public void run() { on.on(a[0], b[0], pa[0], pb[0]); } },
            Lang.t("Cancel", "إلغاء"), null);
    }

    public static void patternCircular(final Activity act, FrameLayout root,
                                       int count, double sweep,
                                       final PatPick on) {
        // Reuses PatPick: Apply puts the count in a and the total angle in s1, with b and s2 fixed
        // at 0.
        final int[] c = { count };
        final double[] sw = { sweep };

        SheetDialog.show(act, root, Lang.t("Circular pattern", "نمط دائري"),
                IconView.T_PAT_CIRC, new SheetDialog.Body() {
            public void fill(final LinearLayout box) {
                box.addView(SheetDialog.row(act, IconView.T_PAT_CIRC,
                        Lang.t("Count round", "العدد حول المركز") + "   " + c[0], false,
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        // The count is an integer within 2–100, rounded before being stored.
                        number(act, root, Lang.t("Count round", "العدد حول المركز"), IconView.T_PAT_CIRC,
                                "", c[0], 1, 2, 100, true, new Num() {
                                    public void on(double d) { c[0] = (int) Math.round(d); box.removeAllViews(); fill(box); } });
                    }
                }));
                box.addView(SheetDialog.row(act, IconView.T_ANGLE,
                        Lang.t("Total angle", "الزاوية الكلية") + "   \u200e" + trim(sw[0]) + "\u00b0\u200e",
                        false, new View.OnClickListener() {
                    public void onClick(View v) {
                        // The total angle moves in 15° steps within 5–360. The marks around it
                        // keep the degree sign in place in Arabic text.
                        number(act, root, Lang.t("Total angle", "الزاوية الكلية"), IconView.T_ANGLE,
                                "\u00b0", sw[0], 15, 5, 360, false, new Num() {
                                    public void on(double d) { sw[0] = d; box.removeAllViews(); fill(box); } });
                    }
                }));
            }
        }, Lang.t("Apply", "تطبيق"),
            new Runnable() { public void run() { on.on(c[0], 0, sw[0], 0); } },
            Lang.t("Cancel", "إلغاء"), null);
    }

    // ---- sketch ---------------------------------------------------------

    /** What a line is to be: solid, hidden or centre line. */
    public static void lineType(final Activity act, FrameLayout root,
                                int kind, final Pick on) {
        // There are three fixed types. icons[i] draws row i and the callback receives i: 0 solid,
        // 1 hidden, 2 centre line. A tap closes all sheets and reports at once, with no confirm
        // step.
        final int[] sel = { kind };
        final String[] names = {
                Lang.t("Solid", "صلب"), Lang.t("Hidden", "مخفي"),
                Lang.t("Centre line", "محور") };
        final int[] icons = { IconView.T_LINE, IconView.T_LTYPE, IconView.T_CENTER };
        SheetDialog.show(act, root, Lang.t("Line type", "نوع الخط"),
                IconView.T_LTYPE, new SheetDialog.Body() {
            public void fill(LinearLayout b) {
                for (int i = 0; i < names.length; i++) {
                    final int k = i;
                    b.addView(SheetDialog.row(act, icons[i], names[i],
                            sel[0] == i, sel[0] == i, new View.OnClickListener() {
                        public void onClick(View v) { SheetDialog.closeAll(); on.on(k); }
                    }));
                }
            }
        }, null, null, null, null);
    }

    // ---- shared pieces --------------------------------------------------

    static TextView sectionLabel(Activity act, String t) {
        // The label sets its own layout params: full width, 16 dp above and 2 dp below. Callers
        // can add it with a plain addView(View), and the margins still apply.
        TextView l = Ui.text(act, t, 11.5f, Ui.DIM, true);
        LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(act, 16);
        lp.bottomMargin = Ui.dp(act, 2);
        l.setLayoutParams(lp);
        return l;
    }

    static TextView para(Activity act, String t) {
        // Like sectionLabel, the paragraph carries its own params: 4 dp of extra line spacing and
        // a 10 dp top margin.
        TextView p = Ui.text(act, t, 13f, Ui.DIM, false);
        p.setLineSpacing(Ui.dp(act, 4), 1f);
        LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(act, 10);
        p.setLayoutParams(lp);
        return p;
    }

    /**
     * Full-width, wrap-content params, since -1 and -2 are Android's MATCH_PARENT and
     * WRAP_CONTENT, with only a top margin. Each call returns a new object, so no two views share
     * one.
     */
    static LinearLayout.LayoutParams topMargin(Activity act, int dp) {
        LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(act, dp);
        return lp;
    }

    /**
     * The index of the picked entry. Its meaning is set by the sheet: a card position in newPart,
     * or 0–2 in lineType.
     */
    public interface Pick { void on(int index); }

    /**
     * sheet is one of SHEETS unless Prefs held another value; landscape is true when Landscape was
     * marked.
     */
    public interface DrawPick { void on(String sheet, boolean landscape); }
}
