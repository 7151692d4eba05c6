/*
 * Builds and runs a file viewer screen entirely in code: a title row, a strip of chips, a caption,
 * a canvas frame holding a model view and a sheet view, and a bottom action row.
 * show(Loader.Result) is the entry point. It resets the per-file state and picks one of four
 * displays: sheet page, flat drawing, mesh, or a message overlay on failure. It then calls
 * buildActions and updateHeader, which every later mode change also calls in that order.
 * buildActions fills the shared acts list and lays it out, or, for a readable sheet, hides the row
 * and builds a floating dock instead. A sheet page can be turned once per file into a solid
 * through Sheet3D; that cached mesh and its build note feed the caption and the STL and STEP
 * exports handed to the Host.
 */
package com.caldarel.solidedge;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldarel.solidedge.core.Emf;
import com.caldarel.solidedge.core.Mesh;
import com.caldarel.solidedge.core.NativeSheet;
import com.caldarel.solidedge.core.Render3D;
import com.caldarel.solidedge.core.Sheet3D;
import com.caldarel.solidedge.core.Sketch;
import com.caldarel.solidedge.core.Step;
import com.caldarel.solidedge.core.StepCheck;
import com.caldarel.solidedge.core.StepProject;
import com.caldarel.solidedge.core.StlFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Viewer: a header, a strip of chips, the canvas, and a row of icon actions.
 * A readable sheet swaps the row for a floating dock over the canvas, and a
 * failed read shows its message as an overlay.
 */
public final class ViewerScreen {

    /**
     * Callbacks the screen uses to reach beyond itself: opening another file, going back, saving
     * exports and handing pages or sketches to other editors. The two default methods let a host
     * ignore projection and STEP export.
     */
    public interface Host {
        void onOpenAnother();
        void onViewerBack();
        /** Save STL text under a file name, with its check report. */
        void onExportStl(String stl, String name, String report);
        /** Open a sheet page in the editor. */
        void onEditSheet(Emf.Page page, String name);
        /** Hand over a sketch projected from the model. */
        default void onProjectToSketch(Sketch.Doc d) {}
        /** Save the built solid as a STEP file. */
        default void onExportStep(String text, String name, String report) {}
    }

    /**
     * Outer container to attach to the window; it stacks the viewer column under the message
     * overlay.
     */
    public final FrameLayout root;

    private final Activity act;
    private final Host host;

    /**
     * mv and sv share the body frame and are shown one at a time by toggling visibility; sv is
     * only used for sheet pages.
     */
    private final ModelView mv;
    private final SheetView sv;

    /**
     * Flipped by the Measure action, which rebuilds the row so the button shows the new state,
     * then opens Properties.
     */
    private boolean measureOn = false;

    /** Header buttons for the sheet's editor, 2D and 3D views. */
    private TextView btnEditor;
    private TextView btn2D;
    private TextView btn3D;

    private final TextView title, subtitle;
    private final LinearLayout actions;
    /**
     * Hidden while the dock is up and shown again by hideDock.
     */
    private LinearLayout strip;
    /**
     * Canvas frame holding mv, sv and the dock; handed out by noticeRoot so other code can place
     * views over the canvas.
     */
    private FrameLayout body;
    public FrameLayout noticeRoot() { return body; }
    public LinearLayout actionsView() { return actions; }
    private final LinearLayout messageBox;
    private final TextView messageText;
    private TextView sheetCap;

    /**
     * Zero-based index into doc.pages; reset to 0 when show gets a new result and clamped to the
     * page count before each use.
     */
    private int pageIndex = 0;
    /**
     * Entries for the bottom row, cleared and refilled by every buildActions before layActions
     * turns them into views.
     */
    private final List<Act> acts = new ArrayList<>();
    /* 2D draws the sheet, 3D shows the part built from it. */
    private boolean threeD = false;
    /**
     * modelOpen and bodyOpen keep the PathFinder tree's expanded state between openings of that
     * sheet; show does not reset them.
     */
    private boolean modelOpen = true;
    private boolean bodyOpen = true;

    /**
     * The last result passed to show; null before the first show, which the header, export and
     * properties code check for.
     */
    private Loader.Result current;
    private NativeSheet.Doc doc;
    /**
     * True while a sheet page is displayed in sv; together with threeD it decides which action set
     * buildActions builds, and show2D and show3D always set the two to opposite values.
     */
    private boolean sheetMode = false;
    /**
     * Solid built from the sheet's page by show3D, kept until the next show or page so switching
     * back to 3D skips the build; null means not yet built.
     */
    private Mesh sheetMesh;
    /**
     * Build result kept alongside the mesh; its flags drive the caption, and its loops, depth and
     * scale back the STEP fallback writer.
     */
    private Sheet3D.Built sheetNote;

    public ViewerScreen(Activity act, Host host) {
        this.act = act;
        this.host = host;

        root = new FrameLayout(act);
        root.setBackgroundColor(Ui.BG);
        Ui.direction(root);
        /* Root stacks the viewer column and the message overlay. */
        LinearLayout screen = Ui.column(act);
        root.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        mv = new ModelView(act);
        // A listener is set, but the view-change callback does nothing here.
        mv.setListener(new ModelView.Listener() {
            @Override public void onViewChanged() { }
        });
        sv = new SheetView(act);
        sv.setVisibility(View.GONE);

        /* Title row: back, sheet buttons, title, and the properties button. */
        LinearLayout top = Ui.row(act);
        top.setBackgroundColor(Ui.PANEL);
        Ui.pad(top, act, 10, 10, 10, 10);
        top.setElevation(Ui.dp(act, 6));

        IconView backBtn = new IconView(act, IconView.BACK, Ui.TEXT)
                .setStroke(Ui.dp(act, 2f));
        // A fixed 40 dp square touch target; 10 dp padding on each side leaves 20 dp for the icon.
        backBtn.setPadding(Ui.dp(act, 10), Ui.dp(act, 10),
                Ui.dp(act, 10), Ui.dp(act, 10));
        backBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { host.onViewerBack(); } });
        top.addView(backBtn, Ui.lp(Ui.dp(act, 40), Ui.dp(act, 40)));
        /* Shown only for a sheet; see updateHeader. */
        btnEditor = headerBtn(Lang.t("Editor", "\u0645\u062d\u0631\u0631"), new View.OnClickListener() { @Override public void onClick(View v) { openEditor(); } });
        btn2D = headerBtn("2D", new View.OnClickListener() { @Override public void onClick(View v) { show2D(); } });
        btn3D = headerBtn("3D", new View.OnClickListener() { @Override public void onClick(View v) { show3D(); } });
        top.addView(btnEditor, headerLp());
        top.addView(btn2D, headerLp());
        top.addView(btn3D, headerLp());

        title = Ui.text(act, "—", 16, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Zero width with weight 1 gives the title all width left between the sheet buttons and
        // the properties button; middle ellipsizing keeps both ends of a long file name, extension
        // included.
        top.addView(title, Ui.lp(0, WRAP_CONTENT, 1f));

        // Created here but added to the chip strip further down, so it sits after the two chips
        // rather than in the title row.
        subtitle = Ui.text(act, "", 11, Ui.DIM, false);
        IconView propBtn = new IconView(act, IconView.ABOUT, Ui.DIM)
                .setStroke(Ui.dp(act, 1.7f));
        propBtn.setPadding(Ui.dp(act, 10), Ui.dp(act, 10),
                Ui.dp(act, 10), Ui.dp(act, 10));
        propBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openProperties(); } });
        top.addView(propBtn, Ui.lp(Ui.dp(act, 40), Ui.dp(act, 40)));

        screen.addView(top, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        strip = Ui.row(act);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setBackgroundColor(Ui.BG);
        Ui.pad(strip, act, 10, 8, 10, 8);
        screen.addView(strip, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        /* Caption describing how the 3D part was read from the sheet. */
        sheetCap = Ui.text(act, "", 11, Ui.DIM, false);
        sheetCap.setSingleLine(true);
        sheetCap.setEllipsize(TextUtils.TruncateAt.END);
        sheetCap.setVisibility(View.GONE);
        Ui.pad(sheetCap, act, 12, 0, 12, 6);
        // Placed between the strip and the canvas, so showing it pushes the canvas down instead of
        // covering it.
        screen.addView(sheetCap, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        strip.addView(stripChip(Lang.t("Model Views", "\u0627\u0644\u0645\u0646\u0627\u0638\u0631"), IconView.PART,
                new View.OnClickListener() { @Override public void onClick(View v) { openViews(); } }),
                Ui.lp(WRAP_CONTENT, Ui.dp(act, 36)));
        // An 8 dp spacer between the two chips.
        strip.addView(new View(act), Ui.lp(Ui.dp(act, 8), Ui.dp(act, 1)));
        strip.addView(stripChip(Lang.t("PathFinder", "\u0627\u0644\u0645\u0643\u0648\u0646\u0627\u062a"), IconView.ASSEMBLY,
                new View.OnClickListener() { @Override public void onClick(View v) { openPathFinder(); } }),
                Ui.lp(WRAP_CONTENT, Ui.dp(act, 36)));
        subtitle.setGravity(Gravity.END);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        // Takes the rest of the strip and aligns its text to the trailing edge, ending in an
        // ellipsis when format and count do not fit.
        strip.addView(subtitle, Ui.lp(0, WRAP_CONTENT, 1f));

        actions = Ui.row(act);
        actions.setBackgroundColor(Ui.PANEL);
        Ui.pad(actions, act, 6, 8, 6, 10);

        /* The failure message and a way to open another file. */
        messageBox = Ui.column(act);
        messageBox.setBackground(Ui.roundStroke(Ui.PANEL, Ui.LINE,
                Ui.dp(act, 18)));
        messageBox.setGravity(Gravity.CENTER);
        Ui.pad(messageBox, act, 20, 20, 20, 20);
        messageText = Ui.text(act, "", 14, Ui.TEXT, false);
        messageText.setLineSpacing(Ui.dp(act, 4), 1.0f);
        messageText.setGravity(Gravity.CENTER);
        messageBox.addView(messageText);
        TextView openAnother = Ui.text(act,
                Lang.t("Open another file", "\u0627\u0641\u062a\u062d \u0645\u0644\u0641 \u062a\u0627\u0646\u064a"), 14, Ui.INK, true);
        openAnother.setGravity(Gravity.CENTER);
        openAnother.setPadding(Ui.dp(act, 20), Ui.dp(act, 12),
                Ui.dp(act, 20), Ui.dp(act, 12));
        openAnother.setBackground(Ui.round(Ui.GOLD, Ui.dp(act, 22)));
        LinearLayout.LayoutParams oa = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        oa.topMargin = Ui.dp(act, 18);
        openAnother.setLayoutParams(oa);
        // Same host callback as the Open action in the row.
        openAnother.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { host.onOpenAnother(); }
        });
        messageBox.addView(openAnother);
        messageBox.setVisibility(View.GONE);
        /* The message floats centred over the whole screen. */
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        mlp.leftMargin = Ui.dp(act, 24);
        mlp.rightMargin = Ui.dp(act, 24);
        root.addView(messageBox, mlp);

        // Zero height with weight 1 lets the canvas take all the space left between the caption
        // and the action row.
        body = new FrameLayout(act);
        body.addView(mv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // sv is added after mv and both fill the frame, so visibility alone decides which one is
        // seen.
        body.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen.addView(body, Ui.lp(MATCH_PARENT, 0, 1f));
        screen.addView(actions, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        /* While a sheet is on screen its tools leave the bottom bar and float
           over the bottom of the canvas as a dock. */
        dock = Ui.row(act);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        dock.setBackground(Ui.roundStroke(Ui.PANEL, Ui.LINE,
                Ui.dp(act, 26)));
        dock.setElevation(Ui.dp(act, 10));
        Ui.pad(dock, act, 8, 6, 8, 6);
        dock.setVisibility(View.GONE);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dlp.bottomMargin = Ui.dp(act, 10);
        body.addView(dock, dlp);

        // Runs only after the dock exists, because buildActions may show or hide it.
        buildActions();
    }

    /**
     * Set once by the constructor; dockView exposes it.
     */
    private LinearLayout dock;
    public View dockView() { return dock; }

    /** The model viewer. */
    public ModelView model() { return mv; }

    /**
     * Round tile whose size comes from the layout params buildDock passes (44 dp), with an 18 dp
     * icon centred; the label is only the content description, since no text is drawn.
     */
    private FrameLayout dockTile(int icon, String label, View.OnClickListener click) {
        FrameLayout c = new FrameLayout(act);
        c.setBackground(Ui.roundStroke(Ui.PANEL2, Ui.LINE, Ui.dp(act, 22)));
        c.addView(new IconView(act, icon, Ui.TEXT).setStroke(Ui.dp(act, 1.7f)),
                new FrameLayout.LayoutParams(Ui.dp(act, 18), Ui.dp(act, 18), Gravity.CENTER));
        c.setContentDescription(label);
        c.setOnClickListener(click);
        return c;
    }

    /* The page chip: which page is on screen and how many exist. */
    private TextView dockPill(String txt, boolean on, View.OnClickListener click) {
        // Highlighted only when on is true; buildDock passes pages > 1, so a single-page file
        // shows a plain pill.
        TextView t = Ui.text(act, txt, 12, on ? Ui.INK : Ui.TEXT, true);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(Ui.dp(act, 10), 0, Ui.dp(act, 10), 0);
        t.setBackground(on ? Ui.round(Ui.GOLD, Ui.dp(act, 22))
                : Ui.roundStroke(Ui.PANEL2, Ui.LINE, Ui.dp(act, 22)));
        t.setOnClickListener(click);
        return t;
    }

    /**
     * Invisible 1 dp tall spacer of the given pixel width.
     */
    private View dockGap(int w) {
        View g = new View(act);
        g.setLayoutParams(new LinearLayout.LayoutParams(w, Ui.dp(act, 1)));
        return g;
    }

    /** Gap between neighbouring dock tiles, shrunk until the whole dock fits
     *  the screen width. */
    private int dockInnerGap() {
        // One dp in pixels; every width below is a multiple of it.
        int d = Ui.dp(act, 1);
        int W = act.getResources().getDisplayMetrics().widthPixels;
        // The dock has to fit in the screen width less 16 dp on each side.
        int flank = W - d * 16 - d * 16;
        // Five 44 dp tiles, two dividers each with an 8 dp gap on both sides (8 + 1 + 8 = 17 dp),
        // and the page pill; only the three gaps between neighbouring tiles are left to shrink.
        int reserved = d * 44 * 5 + d * 17 * 2 + pagePillWidth();
        int g = d * 6;
        while (g > 0 && reserved + g * 3 > flank) g -= d;
        return Math.max(0, g);
    }

    /** Pixel width of the page chip, measured from its text. */
    private int pagePillWidth() {
        Paint p = new Paint();
        p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                12, act.getResources().getDisplayMetrics()));
        p.setTypeface(Typeface.DEFAULT_BOLD);
        // Builds the same label buildDock puts on the pill, so the width matches what will be
        // shown; a missing doc counts as one page.
        int n = doc == null ? 1 : doc.pages.size();
        String label = (pageIndex + 1) + " / " + n;
        // Adds the 10 dp padding on each side that dockPill sets.
        return (int) Math.ceil(p.measureText(label)) + Ui.dp(act, 20);
    }

    /* A thin divider between dock groups. */
    private View dockDivider() {
        View v = new View(act);
        v.setBackgroundColor(Ui.LINE);
        // Divider is 1 dp wide and 22 dp tall.
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 1), Ui.dp(act, 22)));
        return v;
    }

    private void rebuildActions() {
        if (actions == null) return;
        actions.removeAllViews();
        buildActions();
    }

    private void buildActions() {
        actions.removeAllViews();
        acts.clear();
        // The 3D set is used for a part built from a sheet or a model opened with faces. It swaps
        // Measure and Section for Drawing and the two exports, and never uses the dock.
        if (threeD) {
            hideDock();
            addAction(IconView.T_FIT, Lang.t("Fit", "\u0645\u0644\u0627\u0621\u0645\u0629"), false,
                    new View.OnClickListener() { @Override public void onClick(View v) { mv.fit(); } });
            // The shade bar takes a fixed 70 dp slot in the row instead of a measured one.
            addSlot(shadeBar(), 70);
            addAction(IconView.ORTHO, Lang.t("Ortho", "\u0645\u062a\u0639\u0627\u0645\u062f"), mv.ortho,
                    new View.OnClickListener() { @Override public void onClick(View v) {
                        // Toggles, then rebuilds so the button's highlight follows mv.ortho.
                        mv.setOrtho(!mv.ortho); rebuildActions(); } });
            addAction(IconView.T_SECTION, Lang.t("Drawing", "\u0631\u0633\u0645\u0629"), false,
                    new View.OnClickListener() { @Override public void onClick(View v) { openProject(); } });
            addAction(IconView.PART, Lang.t("Save STL", "\u062d\u0641\u0638 STL"), false,
                    new View.OnClickListener() { @Override public void onClick(View v) { exportStl(); } });
            addAction(IconView.SHEET_P, Lang.t("Save STEP", "\u062d\u0641\u0638 STEP"), false,
                    new View.OnClickListener() { @Override public void onClick(View v) { exportStep(); } });
            addAction(IconView.FOLDER, Lang.t("Open", "\u0641\u062a\u062d"), false,
                    new View.OnClickListener() { @Override public void onClick(View v) { host.onOpenAnother(); } });
            layActions();
            return;
        }
        /* Dock only when the sheet is readable. */
        if (sheetMode && messageBox.getVisibility() != View.VISIBLE) {
            actions.setVisibility(View.GONE);
            strip.setVisibility(View.GONE);
            dock.setVisibility(View.VISIBLE);
            buildDock();
            // Gives the sheet view the 74 dp the dock covers at the canvas bottom; hideDock sets
            // it back to 0.
            sv.setBottomInset(Ui.dp(act, 74));
            return;
        }
        hideDock();
        /* A sheet with a message on screen gets no actions. */
        if (sheetMode) return;

        addAction(IconView.T_FIT, Lang.t("Fit", "\u0645\u0644\u0627\u0621\u0645\u0629"), false,
                new View.OnClickListener() { @Override public void onClick(View v) { mv.fit(); } });
        addSlot(shadeBar(), 70);
        addAction(IconView.ORTHO, Lang.t("Ortho", "\u0645\u062a\u0639\u0627\u0645\u062f"), mv.ortho,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    mv.setOrtho(!mv.ortho); rebuildActions(); } });
        addAction(IconView.T_DIM, Lang.t("Measure", "\u0642\u064a\u0627\u0633"), measureOn,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    measureOn = !measureOn; buildActions();
                    openProperties(); } });
        // Shown as active whenever the model reports a section axis of 0 or more; a negative axis
        // counts as off.
        addAction(IconView.T_SECTION, Lang.t("Section", "\u0645\u0642\u0637\u0639"), mv.sectionAxis() >= 0,
                new View.OnClickListener() { @Override public void onClick(View v) { openSection(); } });
        addAction(IconView.FOLDER, Lang.t("Open", "\u0641\u062a\u062d"), false,
                new View.OnClickListener() { @Override public void onClick(View v) { host.onOpenAnother(); } });
        layActions();
    }

    private void addAction(int icon, String label, boolean on, View.OnClickListener click) {
        acts.add(new Act(icon, label, on, click));
    }

    /** A non-button slot that still takes a share of the row's width. */
    private void addSlot(View v, int widthDp) {
        // The icon 0, empty label and null click are never read, because layActions checks custom
        // first.
        acts.add(new Act(0, "", false, null, v, widthDp));
    }

    /* Each action's width is measured from its label (custom slots use their
       fixed width); spare room is shared out evenly, and an overfull row is
       scaled down to a floor. */
    private void layActions() {
        actions.removeAllViews();
        int n = acts.size();
        if (n == 0) return;
        for (Act a : acts) {
            // Children are added in acts order, so child i always belongs to acts entry i; the
            // width pass below relies on this.
            actions.addView(a.custom != null ? a.custom : action(a.icon, a.label, a.on, a.click));
        }
        int pad = Ui.dp(act, 4);
        int minW = Ui.dp(act, 20);
        int[] ideal = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            Act a = acts.get(i);
            if (a.custom != null) { total += ideal[i] = Ui.dp(act, a.widthDp); continue; }
            // Child 1 of a button column is its label, since action adds the icon first.
            TextView t = (TextView) ((LinearLayout) actions.getChildAt(i)).getChildAt(1);
            // Label width, at least 20 dp, plus 4 dp padding on each side.
            ideal[i] = Math.max(minW, (int) Math.ceil(t.getPaint().measureText(a.label))) + pad * 2;
            total += ideal[i];
        }
        // Uses the full display width rather than the row's measured width, because this can run
        // before the row has been laid out.
        int avail = act.getResources().getDisplayMetrics().widthPixels
                - actions.getPaddingLeft() - actions.getPaddingRight();
        if (total < avail) {
            /* The remainder is spent one pixel at a time from the start. */
            int extra = avail - total;
            // Example: 123 px spare over 6 entries gives base 20 and rem 3, so the first three
            // entries grow by 21 px and the rest by 20, spending all 123.
            int base = extra / n, rem = extra - base * n;
            for (int i = 0; i < n; i++) ideal[i] += base + (i < rem ? 1 : 0);
        } else if (total > avail) {
            // Each entry scales by avail/total; for example 1200 px of entries in 1000 px shrink
            // to five-sixths each. No entry goes below 28 dp (the 20 dp label floor plus padding),
            // so a very crowded row can still exceed the width.
            for (int i = 0; i < n; i++) ideal[i] = Math.max(pad * 2 + minW, ideal[i] * avail / total);
        }
        for (int i = 0; i < n; i++) {
            View v = acts.get(i).custom != null ? acts.get(i).custom : actions.getChildAt(i);
            // Custom slots get their layout params replaced here too, so the width passed to
            // addSlot is what finally applies.
            v.setLayoutParams(new LinearLayout.LayoutParams(ideal[i], WRAP_CONTENT));
        }
    }

    /* Three shade modes as icons: wireframe, solid, see-through. */
    private View shadeBar() {
        LinearLayout bar = Ui.row(act);
        bar.setGravity(Gravity.CENTER);
        // modes are passed to mv.setShade and compared with mv.shade(); index i pairs a mode with
        // its icon kind, tag and label.
        int[] modes = { ModelView.SHADE_WIRE, ModelView.SHADE_SOLID, ModelView.SHADE_GHOST };
        int[] kinds = { IconView.CUBE_WIRE, IconView.CUBE_SOLID, IconView.CUBE_GHOST };
        String[] tags = { "shade-wire", "shade-solid", "shade-ghost" };
        String[] labels = {
            Lang.t("Wireframe", "\u0633\u0644\u0643\u064a"), Lang.t("Solid", "\u0645\u0635\u0645\u062a"),
            Lang.t("See-through", "\u0634\u0641\u0627\u0641") };
        for (int i = 0; i < 3; i++) {
            final int mode = modes[i];
            boolean on = mv.shade() == mode;
            IconView ic = new IconView(act, kinds[i], on ? Ui.GOLD : Ui.DIM,
                    Ui.PANEL).setStroke(Ui.dp(act, 1.6f));
            // The tag gives each shade icon a fixed string key apart from its translated label.
            ic.setTag(tags[i]);
            ic.setContentDescription(labels[i]);
            ic.setOnClickListener(new View.OnClickListener() {
                // Rebuilds the row so the highlighted icon follows the new mode.
                @Override public void onClick(View v) { mv.setShade(mode); buildActions(); } });
            bar.addView(ic, Ui.lp(Ui.dp(act, 20), Ui.dp(act, 20)));
            // Spacers go only between icons: 3 × 20 + 2 × 5 = 70 dp, the slot width buildActions
            // gives the bar.
            if (i < 2) bar.addView(new View(act), Ui.lp(Ui.dp(act, 5), Ui.dp(act, 1)));
        }
        return bar;
    }

    /** Hide the dock and bring back the action row and strip. */
    private void hideDock() {
        if (dock != null) dock.setVisibility(View.GONE);
        actions.setVisibility(View.VISIBLE);
        strip.setVisibility(View.VISIBLE);
        sv.setBottomInset(0f);
    }

    /**
     * Lays out the dock as views | pages | zoom; it is rebuilt from scratch on each call so the
     * pill text and inner gap are measured afresh.
     */
    private void buildDock() {
        if (dock == null) return;
        dock.removeAllViews();
        int tile = Ui.dp(act, 44);
        int gap = dockInnerGap();
        int padC = Ui.dp(act, 8);
        /* Views | pages | zoom, with a divider between the groups. */
        dock.addView(dockTile(IconView.PART, Lang.t("Model Views", "\u0627\u0644\u0645\u0646\u0627\u0638\u0631"), new View.OnClickListener() {
            @Override public void onClick(View v) { openViews(); } }), new LinearLayout.LayoutParams(tile, tile));
        dock.addView(dockGap(gap));
        dock.addView(dockTile(IconView.ASSEMBLY, Lang.t("PathFinder", "\u0627\u0644\u0645\u0643\u0648\u0646\u0627\u062a"), new View.OnClickListener() {
            @Override public void onClick(View v) { openPathFinder(); } }), new LinearLayout.LayoutParams(tile, tile));
        dock.addView(dockGap(padC));
        dock.addView(dockDivider());
        dock.addView(dockGap(padC));
        // A missing doc counts as one page, the same rule pagePillWidth uses.
        int pages = doc == null ? 1 : doc.pages.size();
        TextView chip = dockPill((pageIndex + 1) + " / " + pages, pages > 1,
                new View.OnClickListener() { @Override public void onClick(View v) { nextPage(); } });
        /* "n / m" reads left to right in either language. */
        chip.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        chip.setContentDescription(Lang.t("Sheet " + (pageIndex + 1) + " of " + pages,
                "\u0635\u0641\u062d\u0629 " + (pageIndex + 1) + " \u0645\u0646 " + pages));
        dock.addView(chip, new LinearLayout.LayoutParams(WRAP_CONTENT, tile));
        dock.addView(dockGap(padC));
        dock.addView(dockDivider());
        dock.addView(dockGap(padC));
        dock.addView(dockTile(IconView.T_ZOOM_OUT, Lang.t("Zoom out", "\u062a\u0635\u063a\u064a\u0631"), new View.OnClickListener() {
            // Zooming out divides by 1.35, exactly undoing one zoom-in step.
            @Override public void onClick(View v) { sv.zoomBy(1f / 1.35f); } }), new LinearLayout.LayoutParams(tile, tile));
        dock.addView(dockGap(gap));
        dock.addView(dockTile(IconView.T_ZOOM_IN, Lang.t("Zoom in", "\u062a\u0643\u0628\u064a\u0631"), new View.OnClickListener() {
            @Override public void onClick(View v) { sv.zoomBy(1.35f); } }), new LinearLayout.LayoutParams(tile, tile));
        dock.addView(dockGap(gap));
        dock.addView(dockTile(IconView.T_FIT, Lang.t("Fit", "\u0645\u0644\u0627\u0621\u0645\u0629"), new View.OnClickListener() {
            @Override public void onClick(View v) { sv.fit(); } }), new LinearLayout.LayoutParams(tile, tile));
    }

    /**
     * Active buttons get the gold fill and ink text, the rest an outline; a null button is
     * skipped.
     */
    private void paintBtn(TextView b, boolean active) {
        if (b == null) return;
        b.setTextColor(active ? Ui.INK : Ui.TEXT);
        b.setBackground(active ? Ui.round(Ui.GOLD, Ui.dp(act, 12))
                : Ui.roundStroke(Ui.PANEL2, Ui.LINE, Ui.dp(act, 12)));
    }

    private void updateHeader() {
        /* The editor, 2D and 3D buttons belong to a sheet only. */
        boolean sh = current != null && current.isSheet();
        int v = sh ? View.VISIBLE : View.GONE;
        if (btnEditor == null) return;
        btnEditor.setVisibility(v);
        btn2D.setVisibility(v);
        btn3D.setVisibility(v);
        paintBtn(btnEditor, false);
        paintBtn(btn2D, sh && sheetMode);
        // 2D lights while sheetMode is set and 3D while threeD is set; the Editor button is never
        // highlighted.
        paintBtn(btn3D, sh && threeD);
    }

    /** The sheet caption's text while it is shown, else empty. */
    public String captionText() {
        return sheetCap != null && sheetCap.getVisibility() == View.VISIBLE
                ? sheetCap.getText().toString() : "";
    }

    /** The drawing surface. */
    public SheetView sheetView() { return sv; }

    /** Project the model into a sketch from a chosen side. */
    private void openProject() {
        Mesh m = mv.mesh();
        // A mesh with no triangles holds only edges, so there is nothing for StepProject to
        // project.
        if (m == null || m.tcount() == 0) {
            openNoSolid(Lang.t("This file has no faces to project, only edges.",
                    "\u0627\u0644\u0645\u0644\u0641 \u062f\u0647 \u0645\u0641\u064a\u0634 \u0641\u064a\u0647 \u0623\u0648\u062c\u0647 \u0623\u0645\u0633\u062d\u0647\u0627\u060c \u0641\u064a\u0647 \u062e\u0637\u0648\u0637 \u0628\u0633."));
            return;
        }
        // StepProject draws the mesh's edge lines; a solid built from a sheet has triangles only,
        // so its feature edges become its lines.
        if (m.lcount() == 0) m.lines = Render3D.featureEdges(m);
        SheetDialog.show(act, root, Lang.t("Drawing from the model", "\u0631\u0633\u0645\u0629 \u0645\u0646 \u0627\u0644\u0645\u062c\u0633\u0645"),
                IconView.SHEET_P, new SheetDialog.Body() {
            @Override public void fill(LinearLayout col) {
                TextView hint = Ui.text(act, Lang.t(
                        "Pick the side to look from. The edges you can see come across as ordinary lines, arcs and circles on the layers you already use.",
                        "\u0627\u062e\u062a\u0627\u0631 \u0627\u0644\u062c\u0647\u0629 \u0627\u0644\u0644\u064a \u062a\u0628\u0635 \u0645\u0646\u0647\u0627. \u0627\u0644\u062d\u0648\u0627\u0641 \u0627\u0644\u0644\u064a \u062a\u062a\u0634\u0627\u0641 \u062a\u062a\u062d\u0648\u0644 \u0644\u062e\u0637\u0648\u0637 \u0648\u0623\u0642\u0648\u0627\u0633 \u0648\u062f\u0648\u0627\u064a\u0631 \u0639\u0627\u062f\u064a\u0629 \u0639\u0644\u0649 \u0646\u0641\u0633 \u0627\u0644\u0637\u0628\u0642\u0627\u062a \u0627\u0644\u0644\u064a \u0628\u062a\u0634\u062a\u063a\u0644 \u0628\u064a\u0647\u0627."),
                        13, Ui.TEXT, false);
                hint.setLineSpacing(Ui.dp(act, 4), 1f);
                col.addView(hint);
                int[] views = { StepProject.FRONT, StepProject.TOP, StepProject.RIGHT };
                String[] labels = {
                    Lang.t("Front", "\u0623\u0645\u0627\u0645\u064a"), Lang.t("Top", "\u0639\u0644\u0648\u064a"), Lang.t("Right", "\u062c\u0627\u0646\u0628\u064a") };
                for (int i = 0; i < 3; i++) {
                    // Each side is passed to StepProject.project, paired by index with the
                    // Front, Top and Right labels.
                    final int v = views[i];
                    col.addView(SheetDialog.row(act, IconView.SHEET_P, labels[i], false,
                            new View.OnClickListener() {
                        @Override public void onClick(View x) {
                            // Closes the dialog before projecting, so the host's next screen or
                            // the notice does not open beneath it.
                            SheetDialog.closeAll();
                            Sketch.Doc d = StepProject.project(m, v);
                            // An empty projection is reported in the notice sheet instead of being
                            // handed to the host.
                            if (d.ents.isEmpty()) {
                                openNoSolid(Lang.t("That side shows no edges.",
                                        "\u0627\u0644\u062c\u0647\u0629 \u062f\u064a \u0645\u0641\u064a\u0634 \u0641\u064a\u0647\u0627 \u062d\u0648\u0627\u0641 \u062a\u0628\u0627\u0646."));
                            } else {
                                host.onProjectToSketch(d);
                            }
                        }
                    }));
                }
            }
        }, null, null, null, null);
    }

    /** Show the sheet page. */
    public void show2D() {
        if (doc == null || doc.pages.isEmpty()) return;
        // Clears the 3D caption, since it only describes the built part.
        if (sheetCap != null) { sheetCap.setVisibility(View.GONE); sheetCap.setText(""); }
        threeD = false;
        sheetMode = true;
        // Keeps the index inside the page list, for example when a shorter doc replaced a longer
        // one.
        pageIndex = Math.min(pageIndex, doc.pages.size() - 1);
        mv.setVisibility(View.GONE);
        sv.setVisibility(View.VISIBLE);
        sv.setPage(doc.pages.get(pageIndex));
        subtitle.setText(current != null ? current.format + " · " + doc.pages.size()
                + Lang.t(" sheets", " \u0635\u0641\u062d\u0629") : "");
        /* The dock is shown only by buildActions, once sheetMode is set. */
        buildActions();
        updateHeader();
    }

    /** Show the part built from the sheet. The build runs once and is cached. */
    public void show3D() {
        // Without pages there is nothing to build from, and the screen stays as it is.
        if (doc == null || doc.pages.isEmpty()) return;
        pageIndex = Math.min(pageIndex, doc.pages.size() - 1);
        if (sheetMesh == null) {
            // The first call builds from the page on screen; later calls reuse the cached mesh
            // until show clears it.
            Sheet3D.Built b = Sheet3D.build(doc.pages.get(pageIndex));
            // On failure the mode fields are left as they were, and the reason goes to the notice
            // sheet.
            if (!b.ok()) { openNoSolid(b.why); return; }
            sheetMesh = b.mesh;
            sheetNote = b;
        }
        threeD = true;
        sheetMode = false;
        sv.setVisibility(View.GONE);
        mv.setVisibility(View.VISIBLE);
        mv.setMesh(sheetMesh);
        mv.fit();
        // The subtitle is cleared while the caption describes the part.
        subtitle.setText("");
        if (sheetNote != null) {
            sheetCap.setText(sheetLine(sheetNote));
            if (sheetNote.lineOnly) {
                /* The line-only notice carries a reason, so it gets two lines. */
                sheetCap.setSingleLine(false);
                sheetCap.setMaxLines(2);
            } else { sheetCap.setMaxLines(1); sheetCap.setSingleLine(true); }
            sheetCap.setVisibility(View.VISIBLE);
        }
        buildActions();
        updateHeader();
    }

    /* Caption for how the part was built from the sheet, or why it was not. */
    private String sheetLine(Sheet3D.Built b) {
        if (b.lineOnly) {
            return Lang.t("could not read a part: " + reasonFor(b) + ", showing the line work",
                    "\u0645\u0634 \u0642\u0627\u062f\u0631 \u0623\u0642\u0631\u0623 \u062c\u0632\u0621: " + reasonFor(b) + "\u060c \u0628\u0639\u0631\u0636 \u0627\u0644\u062e\u0637\u0648\u0637");
        }
        // Locale.US keeps a dot as decimal separator whatever the device locale; for example depth
        // 12.345 becomes "12.3".
        String d = String.format(Locale.US, "%.1f", b.depth);
        String g = String.format(Locale.US, "%.1f", b.gapClosed);
        StringBuilder s = new StringBuilder();
        // A three-view read is named only when its own depth is positive and no two-view read
        // applies. Otherwise the text says either that a side view gave the depth or that the
        // depth was assumed.
        if (b.threeView && !b.twoView && b.threeViewDepth > 0f) {
            String dv = String.format(Locale.US, "%.1f", b.threeViewDepth);
            s.append(Lang.t("front, top and end view, depth " + dv,
                    "\u0623\u0645\u0627\u0645\u064a + \u0639\u0644\u0648\u064a + \u062c\u0627\u0646\u0628\u064a\u060c \u0627\u0644\u0639\u0645\u0642 " + dv));
        } else if (b.depthFromSide) {
            s.append(Lang.t("front + side view, depth " + d,
                    "\u0623\u0645\u0627\u0645\u064a + \u062c\u0627\u0646\u0628\u064a\u060c \u0627\u0644\u0639\u0645\u0642 " + d));
        } else {
            s.append(Lang.t("front view only, depth " + d + " assumed",
                    "\u0623\u0645\u0627\u0645\u064a \u0628\u0633\u060c \u0627\u0644\u0639\u0645\u0642 " + d + " \u0645\u0641\u062a\u0631\u0636"));
        }
        // Tier 1 mentions the gap only when one was actually closed, for example ", gap 0.5 mm
        // closed". Tier 2 says the outline came straight from the line work, and other tiers add
        // nothing.
        if (b.tier == 1 && b.gapClosed > 0f) {
            s.append(Lang.t(", gap " + g + " mm closed",
                    "\u060c \u0627\u062a\u0642\u0641\u0644 \u0641\u0631\u0642 " + g + " \u0645\u0645"));
        } else if (b.tier == 2) {
            s.append(Lang.t(", outline is the line work",
                    "\u060c \u0627\u0644\u062d\u062f \u0645\u0646 \u0627\u0644\u0631\u0633\u0645\u0629 \u0646\u0641\u0633\u0647\u0627"));
        }
        return s.toString();
    }

    /** Why no part could be read, in words, from the build's fail key and its
     *  two measured values. */
    static String reasonFor(Sheet3D.Built b) {
        // A null key becomes empty, which matches no case and yields the closing default message.
        String k = b.failKey == null ? "" : b.failKey;
        // failA is rounded to a whole number for percentages (37.6 gives "38") and to one decimal
        // for lengths; failB is used only by the depth and body cases.
        String v = String.format(Locale.US, "%.0f", b.failA);
        String v1 = String.format(Locale.US, "%.1f", b.failA);
        String v2 = String.format(Locale.US, "%.1f", b.failB);
        if ("fill".equals(k)) return Lang.t("the outline fills " + v + "% of the view",
                "\u0627\u0644\u062d\u062f \u0628\u064a\u0645\u0644\u0627 " + v + "% \u0628\u0633 \u0645\u0646 \u0627\u0644\u0645\u0646\u0638\u0631");
        if ("cover".equals(k)) return Lang.t("only " + v + "% of the view sits inside the outline",
                "\u0628\u0633 " + v + "% \u0645\u0646 \u0627\u0644\u0645\u0646\u0638\u0631 \u062c\u0648\u0647 \u0627\u0644\u062d\u062f");
        if ("depth".equals(k)) return Lang.t("the side view would make it " + v1 + " mm deep on a part " + v2 + " mm across",
                "\u0627\u0644\u0645\u0646\u0638\u0631 \u0627\u0644\u062c\u0627\u0646\u0628\u064a \u0628\u064a\u062f\u064a \u0639\u0645\u0642 " + v1 + " \u0645\u0645 \u0639\u0644\u0649 \u062c\u0632\u0621 \u0639\u0631\u0636\u0647 " + v2 + " \u0645\u0645");
        if ("shape".equals(k)) return Lang.t("the outline does not follow the view's own outline",
                "\u0627\u0644\u062d\u062f \u0645\u0634 \u0645\u0627\u0634\u064a \u0639\u0644\u0649 \u062d\u062f \u0627\u0644\u0645\u0646\u0638\u0631 \u0646\u0641\u0633\u0647");
        if ("corner".equals(k)) return Lang.t("the part it read is " + v + "% of the sheet's line work",
                "\u0627\u0644\u062c\u0632\u0621 \u0627\u0644\u0644\u064a \u0627\u062a\u0642\u0631\u0623 " + v + "% \u0628\u0633 \u0645\u0646 \u062e\u0637\u0648\u0637 \u0627\u0644\u0631\u0633\u0645\u0629");
        if ("body".equals(k)) return Lang.t("the solid it built measures " + v1 + " mm where the view draws " + v2 + " mm",
                "\u0627\u0644\u0645\u062c\u0633\u0645 \u0627\u0644\u0644\u064a \u0627\u062a\u0628\u0646\u064a \u0645\u0642\u0627\u0633\u0647 " + v1 + " \u0645\u0645 \u0648\u0627\u0644\u0645\u0646\u0638\u0631 \u0628\u064a\u0631\u0633\u0645 " + v2 + " \u0645\u0645");
        if ("empty".equals(k)) return Lang.t("the sheet holds no line work",
                "\u0627\u0644\u0631\u0633\u0645\u0629 \u0645\u0641\u064a\u0634 \u0641\u064a\u0647\u0627 \u062e\u0637\u0648\u0637");
        return Lang.t("no closed outline in the front view",
                "\u0645\u0641\u064a\u0634 \u062d\u062f \u0645\u0642\u0641\u0648\u0644 \u0641\u064a \u0627\u0644\u0645\u0646\u0638\u0631 \u0627\u0644\u0623\u0645\u0627\u0645\u064a");
    }

    private void openNoSolid(final String why) {
        // A null or empty reason falls back to a generic message; the reason then leads the dialog
        // text.
        final String reason = (why == null || why.isEmpty())
                ? Lang.t("The sheet has no line work I can read.",
                    "\u0627\u0644\u0631\u0633\u0645\u0629 \u0645\u0641\u064a\u0634 \u0641\u064a\u0647\u0627 \u062e\u0637\u0648\u0637 \u0623\u0642\u062f\u0631 \u0623\u0642\u0631\u0623\u0647\u0627.")
                : why;
        SheetDialog.show(act, root, Lang.t("3D from the sheet", "\u0645\u062c\u0633\u0645 \u0645\u0646 \u0627\u0644\u0631\u0633\u0645\u0629"),
                IconView.PART, new SheetDialog.Body() {
            @Override public void fill(LinearLayout col) {
                TextView body = Ui.text(act, Lang.t(
                        reason + "\n\nNothing to build from: this file carries no line work I can read. "
                        + "Draw the views, or export the sheet again and open it here.",
                        reason + "\n\n\u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0623\u0628\u0646\u064a \u0645\u0646\u0647\u0627: \u0627\u0644\u0645\u0644\u0641 \u062f\u0647 \u0645\u0641\u064a\u0634 \u0641\u064a\u0647 \u062e\u0637\u0648\u0637 \u0623\u0642\u062f\u0631 \u0623\u0642\u0631\u0627\u0647\u0627. "
                        + "\u0627\u0631\u0633\u0645 \u0627\u0644\u0645\u0633\u0627\u0642\u0637\u060c \u0623\u0648 \u0635\u062f\u0651\u0631 \u0627\u0644\u0631\u0633\u0645\u0629 \u062a\u0627\u0646\u064a \u0648\u0627\u0641\u062a\u062d\u0647\u0627 \u0647\u0646\u0627."),
                        13, Ui.TEXT, false);
                body.setLineSpacing(Ui.dp(act, 4), 1f);
                col.addView(body);
            }
        }, null, null, Lang.t("Close", "\u0625\u0642\u0641\u0627\u0644"), null);
    }

    /** Save the sheet's solid as STL, named after the file, with the check
     *  report alongside. */
    private void exportStl() {
        // The solid on screen is written, built from the sheet or opened; without it, or when it
        // is empty, nothing happens and the host is not called.
        Mesh solid = mv.mesh();
        if (solid == null || solid.isEmpty()) return;
        String body = StlFile.write(solid);
        // The written text is checked against the mesh, and that report goes to the host with the
        // file.
        String note = StlFile.verify(body, solid);
        // The file name comes from the current file, or a fixed default when there is none.
        String base = current != null && current.name != null && !current.name.isEmpty()
                ? current.name : "Solid Edge";
        int dot = base.lastIndexOf('.');
        // Only the last extension is dropped: "part.v1.dxf" becomes "part.v1". With dot > 0, a
        // name whose only dot is its first character stays whole.
        if (dot > 0) base = base.substring(0, dot);
        host.onExportStl(body, base + ".stl", note);
    }

    /** Save the solid as a STEP file, with the check report alongside. */
    private void exportStep() {
        String base = current != null && current.name != null && !current.name.isEmpty()
                ? current.name : "Solid Edge";
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);
        // One time stamp is shared by both writers; Locale.US keeps its digits ASCII.
        String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.US).format(new Date());
        Step.Out out = null;
        /* The mesh writer first, on the solid on screen. */
        Mesh solid = mv.mesh();
        if (solid != null && !solid.isEmpty() && solid.tcount() > 0) {
            out = Step.writeMesh(solid, base, stamp);
        }
        /* Fall back to the planar writer from the sheet's closed loops. */
        if (out == null || !out.ok()) {
            // Without loops there is nothing to fall back to; the host gets empty text with the
            // explanation as its report.
            if (sheetNote == null || sheetNote.loops == null || sheetNote.loops.isEmpty()) {
                host.onExportStep("", base + ".step", Lang.t(
                        "There is no solid on screen to write.",
                        "\u0645\u0641\u064a\u0634 \u0645\u062c\u0633\u0645 \u0639\u0644\u0649 \u0627\u0644\u0634\u0627\u0634\u0629 \u064a\u062a\u0643\u062a\u0628."));
                return;
            }
            out = Step.write(sheetNote.loops, sheetNote.depth, sheetNote.scale, base, stamp);
        }
        // out is non-null here, since either the mesh writer or Step.write has set it.
        if (!out.ok()) {
            host.onExportStep("", base + ".step", out.why);
            return;
        }
        // Successful text is checked, and the check's report travels with the file.
        StepCheck.Result q = StepCheck.check(out.text);
        host.onExportStep(out.text, base + ".step", StepCheck.report(q));
    }

    private void openEditor() {
        // Passes the page on screen, clamped first, and the file name, which is empty when there
        // is no current result.
        if (doc == null || doc.pages.isEmpty()) return;
        pageIndex = Math.min(pageIndex, doc.pages.size() - 1);
        host.onEditSheet(doc.pages.get(pageIndex), current != null ? current.name : "");
    }

    public void showPathFinderSheet() { openPathFinder(); }

    /* ---------- show() ---------- */

    public void show(Loader.Result r) {
        // Only a result carrying a mesh replaces Loader.lastMesh; a sheet or failed result leaves
        // the previous one in place.
        if (r != null && r.mesh != null) Loader.lastMesh = r.mesh;
        // The same result shown again, as on coming back from the editor, keeps its page.
        if (r != current) pageIndex = 0;
        current = r;
        // The cached sheet build belongs to the previous file and is dropped here.
        sheetMesh = null;
        sheetNote = null;
        threeD = false;
        // Nor do the previous file's model and 3D caption: a sheet or a failed load shows none.
        mv.setMesh(null);
        sheetCap.setVisibility(View.GONE); sheetCap.setText("");
        title.setText(r.name);

        // sheetMode follows the result even when it failed, so buildActions can keep a failed
        // sheet out of the dock.
        sheetMode = r.isSheet();
        doc = r.doc;

        if (!r.ok()) {
            // An empty note falls back to a generic message.
            messageText.setText(r.note.isEmpty()
                    ? Lang.t("No readable drawing in this file.",
                        "\u0645\u0641\u064a\u0634 \u0631\u0633\u0645\u0629 \u0645\u0642\u0631\u0648\u0621\u0629 \u0641\u064a \u0627\u0644\u0645\u0644\u0641 \u062f\u0647.")
                    : r.note);
            messageBox.setVisibility(View.VISIBLE);
            /* INVISIBLE, not GONE: the model view keeps its place in the layout. */
            mv.setVisibility(View.INVISIBLE);
            sv.setVisibility(View.GONE);
            subtitle.setText(r.format);
            buildActions();
            updateHeader();
            return;
        }
        messageBox.setVisibility(View.GONE);

        if (sheetMode) {
            // A new sheet opens on its first page, one shown again on the page it was left on.
            pageIndex = Math.min(pageIndex, doc.pages.size() - 1);
            Emf.Page first = doc.pages.get(pageIndex);
            subtitle.setText(r.format + " · " + doc.pages.size() + Lang.t(" sheets", " \u0635\u0641\u062d\u0629"));
            mv.setVisibility(View.GONE);
            sv.setVisibility(View.VISIBLE);
            sv.setPage(first);
        } else {
            // An empty format shows as a generic word; the size text comes from Recents.human.
            subtitle.setText((r.format.isEmpty() ? Lang.t("file", "\u0645\u0644\u0641") : r.format)
                    + " · " + Recents.human(r.bytes));
            sv.setVisibility(View.GONE);
            mv.setVisibility(View.VISIBLE);
            // Flat drawings go to setFlat and keep the non-3D action set.
            if (r.is2D()) {
                mv.setFlat(r.flat);
            } else {
                // A reader's remark on a good model, such as faces it could not draw, is shown.
                if (!r.note.isEmpty()) Notice.info(act, body, r.note);
                mv.setMesh(r.mesh);
                /* A model with faces opens shaded, in the 3D action set. */
                if (r.hasFaces) { threeD = true; mv.setWireframe(false); }
            }
        }
        buildActions();
        updateHeader();
    }

    /* ---------- sheets ---------- */

    /** Section sheet, opened with the model's current section settings. */
    private void openSection() {
        // The sheet opens with the model's current section settings.
        Surfaces.section(act, root, mv.sectionAxis(), mv.sectionPos(), mv.sectionFlip(),
                mv.sectionSpacing(), new Surfaces.SectPick() {
            @Override public void on(int axis, double f, boolean flip, double spacing) {
                mv.setSection(axis, (float) f, flip, (float) spacing);
                rebuildActions();
            }
        });
    }

    public void showViewsSheet() { openViews(); }

    public void showSectionSheet() { openSection(); }

    /**
     * Same effect as a pick in the section sheet, without reopening it; the rebuild makes the
     * Section highlight match.
     */
    public void setSection(int axis, float f, boolean flip, float spacing) {
        mv.setSection(axis, f, flip, spacing);
        rebuildActions();
    }

    public void showOrthoOn() {
        // Rebuilds the row so the Ortho highlight follows.
        mv.setOrtho(true);
        rebuildActions();
    }

    private void openViews() {
        SheetDialog.show(act, root,
                Lang.t("Model Views", "\u0627\u0644\u0645\u0646\u0627\u0638\u0631"),
                IconView.PART, new SheetDialog.Body() {
            @Override public void fill(LinearLayout col) {
                LinearLayout r1 = Ui.row(act);
                // The second string is the key mv.setView receives when the card is tapped.
                r1.addView(viewCard(Lang.t("Front", "\u0623\u0645\u0627\u0645\u064a"), "FRONT", IconView.V_FRONT),
                        Ui.lp(0, WRAP_CONTENT, 1f));
                r1.addView(new View(act), Ui.lp(Ui.dp(act, 10), Ui.dp(act, 1)));
                r1.addView(viewCard(Lang.t("Top", "\u0639\u0644\u0648\u064a"), "TOP", IconView.V_TOP),
                        Ui.lp(0, WRAP_CONTENT, 1f));
                LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                p1.topMargin = Ui.dp(act, 10);
                col.addView(r1, p1);

                LinearLayout r2 = Ui.row(act);
                r2.addView(viewCard(Lang.t("Right", "\u064a\u0645\u064a\u0646"), "RIGHT", IconView.V_RIGHT),
                        Ui.lp(0, WRAP_CONTENT, 1f));
                r2.addView(new View(act), Ui.lp(Ui.dp(act, 10), Ui.dp(act, 1)));
                r2.addView(viewCard(Lang.t("Isometric", "\u0623\u064a\u0632\u0648\u0645\u062a\u0631\u064a\u0643"), "ISO", IconView.V_ISO),
                        Ui.lp(0, WRAP_CONTENT, 1f));
                LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                p2.topMargin = Ui.dp(act, 10);
                col.addView(r2, p2);

                col.addView(SheetDialog.row(act, IconView.T_FIT,
                        Lang.t("Fit to screen", "\u0645\u0644\u0627\u0621\u0645\u0629 \u0644\u0644\u0634\u0627\u0634\u0629"), false,
                        new View.OnClickListener() {
                    @Override public void onClick(View v) { SheetDialog.closeAll(); mv.fit(); }
                }));
                // The label and icon offer the mode a tap will switch to; they are chosen when the
                // sheet opens.
                col.addView(SheetDialog.row(act, mv.isWireframe() ? IconView.PART : IconView.T_GRID,
                        Lang.t(mv.isWireframe() ? "Shaded view" : "Wireframe view",
                            mv.isWireframe() ? "\u0639\u0631\u0636 \u0645\u0638\u0644\u0644" : "\u0639\u0631\u0636 \u0633\u0644\u0643\u064a"),
                        false, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        SheetDialog.closeAll();
                        mv.setWireframe(!mv.isWireframe());
                        // Rebuilds the row, since the shade bar reads the model's shading state.
                        buildActions(); }
                }));
            }
        }, null, null, Lang.t("Close", "\u0625\u063a\u0644\u0627\u0642"), null);
    }

    private LinearLayout viewCard(String label, String which, int icon) {
        return SheetDialog.card(act, icon, label, false, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Closes the sheet first, then turns the model to the chosen view.
                SheetDialog.closeAll(); mv.setView(which); }
        });
    }

    private void openPathFinder() {
        SheetDialog.show(act, root, Lang.t("PathFinder", "\u0627\u0644\u0645\u0643\u0648\u0646\u0627\u062a"),
                IconView.ASSEMBLY, new SheetDialog.Body() {
            @Override public void fill(LinearLayout col) { fillTree(col); }
        }, null, null, Lang.t("Close", "\u0625\u063a\u0644\u0627\u0642"), null);
    }

    /** Refill the tree after a toggle. */
    private void rebuild(LinearLayout col) {
        col.removeAllViews();
        fillTree(col);
    }

    private void fillTree(LinearLayout col) {
        String kind = current == null ? "" : current.format;
        col.addView(treeRow(Lang.t("Model", "\u0627\u0644\u0645\u0648\u062f\u064a\u0644"), title.getText().toString(), 0, true,
                true, modelOpen, new Runnable() { @Override public void run() {
                    // The toggle captures col, so collapsing or expanding refills the same open
                    // sheet.
                    modelOpen = !modelOpen; rebuild(col); } }));
        // A collapsed Model row hides everything below it; a collapsed Body row hides the counts
        // and size.
        if (!modelOpen) return;
        col.addView(treeRow(Lang.t("Body", "\u0627\u0644\u062c\u0633\u0645"), kind, 1, true, true, bodyOpen,
                new Runnable() { @Override public void run() {
                    bodyOpen = !bodyOpen; rebuild(col); } }));
        if (!bodyOpen) return;
        // Mesh counts come first, then the flat entity count; with neither, no count rows appear.
        if (mv.mesh() != null) {
            col.addView(treeRow(Lang.t("Faces", "\u0627\u0644\u0623\u0648\u062c\u0647"), String.valueOf(mv.mesh().tcount()), 2, false, false, false, null));
            col.addView(treeRow(Lang.t("Edges", "\u0627\u0644\u062d\u0648\u0627\u0641"), String.valueOf(mv.edgeCount()), 2, false, false, false, null));
            col.addView(treeRow(Lang.t("Vertices", "\u0627\u0644\u0631\u0624\u0648\u0633"), String.valueOf(mv.mesh().vcount()), 2, false, false, false, null));
        } else if (mv.flat() != null) {
            col.addView(treeRow(Lang.t("Entities", "\u0627\u0644\u0639\u0646\u0627\u0635\u0631"), String.valueOf(mv.flat().ents.size()), 2, false, false, false, null));
        }
        float[] s = mv.size();
        // A third extent above 1e-4 counts as 3D; for example sizes 20, 10 and 0 show "20.00 ×
        // 10.00".
        String dims = s[2] > 1e-4f
                ? String.format(Locale.US, "%.2f × %.2f × %.2f", s[0], s[1], s[2])
                : String.format(Locale.US, "%.2f × %.2f", s[0], s[1]);
        col.addView(treeRow(Lang.t("Size", "\u0627\u0644\u0645\u0642\u0627\u0633"), dims, 2, false, false, false, null));
    }

    /** One tree row: indent by depth, a toggle or a node glyph, then the label
     *  and an optional value against the trailing edge. */
    private LinearLayout treeRow(String label, String value, int depth, boolean node,
                                 boolean toggle, boolean open, Runnable onToggle) {
        LinearLayout row = Ui.row(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(row, act, 8, 9, 12, 9);
        // Only top-level rows get a visible outline and a 6 dp gap above; deeper rows get a round
        // shape built with zero colours.
        row.setBackground(depth == 0
                ? Ui.roundStroke(Ui.PANEL2, Ui.LINE, Ui.dp(act, 14))
                : Ui.roundStroke(0, 0, Ui.dp(act, 14)));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = Ui.dp(act, depth == 0 ? 6 : 0);
        row.setLayoutParams(rp);

        // One 2 dp bar per level, so depth 2 draws two bars before the content.
        for (int i = 0; i < depth; i++) {
            View ind = new View(act);
            ind.setBackgroundColor(Ui.LINE);
            LinearLayout.LayoutParams ip = Ui.lp(Ui.dp(act, 2),
                    Ui.dp(act, 22));
            ip.rightMargin = Ui.dp(act, 12);
            row.addView(ind, ip);
        }
        if (toggle) {
            // The caret icon differs between open and closed nodes.
            IconView c = new IconView(act, open ? IconView.CHEVRON_DOWN : IconView.CHEVRON,
                    Ui.GOLD).setStroke(Ui.dp(act, 1.6f));
            LinearLayout.LayoutParams cp = Ui.lp(Ui.dp(act, 14),
                    Ui.dp(act, 14));
            cp.rightMargin = Ui.dp(act, 8);
            row.addView(c, cp);
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { if (onToggle != null) onToggle.run(); } });
        } else if (depth > 0) {
            View dot = new View(act);
            dot.setBackgroundColor(Ui.DIM);
            LinearLayout.LayoutParams dp = Ui.lp(Ui.dp(act, 4),
                    Ui.dp(act, 4));
            dp.rightMargin = Ui.dp(act, 18);
            row.addView(dot, dp);
        }

        TextView lab = Ui.text(act, label, 13.5f,
                node ? Ui.TEXT : Ui.DIM, node);
        row.addView(lab, Ui.lp(0, WRAP_CONTENT, 1f));

        // A value is shown only when non-empty, in gold for nodes and dim otherwise.
        if (value != null && !value.isEmpty()) {
            TextView sz = Ui.text(act, value, 12,
                    node ? Ui.GOLD : Ui.DIM, false);
            sz.setSingleLine(true);
            row.addView(sz);
        }
        /* A toggling row reacts to a tap anywhere, not only on its caret. */
        if (toggle && onToggle != null) {
            View.OnClickListener tap = new View.OnClickListener() {
                @Override public void onClick(View v) { onToggle.run(); } };
            row.setOnClickListener(tap);
            lab.setOnClickListener(tap);
        }
        return row;
    }

    /** The properties sheet: what the file is, and what is on screen. */
    private void openProperties() {
        SheetDialog.show(act, root, Lang.t("Properties", "\u0627\u0644\u062e\u0635\u0627\u0626\u0635"),
                IconView.ABOUT, new SheetDialog.Body() {
            @Override public void fill(LinearLayout col) {
                col.addView(prop(Lang.t("File", "\u0627\u0644\u0645\u0644\u0641"), title.getText().toString()));
                col.addView(prop(Lang.t("Format", "\u0627\u0644\u0635\u064a\u063a\u0629"), current == null ? "" : current.format));
                if (current != null && current.bytes > 0)
                    col.addView(prop(Lang.t("Size on disk", "\u062d\u062c\u0645 \u0627\u0644\u0645\u0644\u0641"), Recents.human(current.bytes)));
                // Sheet details describe the page on screen; the name is looked up in doc.names at
                // the same index as the page.
                if (sheetMode && doc != null && !doc.pages.isEmpty()) {
                    Emf.Page p = doc.pages.get(pageIndex);
                    col.addView(prop(Lang.t("Sheet", "\u0627\u0644\u0635\u0641\u062d\u0629"), doc.names.get(pageIndex)));
                    // The sheet size is listed only when a width is known.
                    if (p.mmW > 0)
                        col.addView(prop(Lang.t("Sheet size", "\u0645\u0642\u0627\u0633 \u0627\u0644\u0635\u0641\u062d\u0629"),
                                String.format(Locale.US, "%.0f × %.0f mm", p.mmW, p.mmH)));
                    col.addView(prop(Lang.t("Lines", "\u062e\u0637\u0648\u0637"), String.valueOf(p.shapes.size())));
                    col.addView(prop(Lang.t("Texts", "\u0646\u0635\u0648\u0635"), String.valueOf(p.texts.size())));
                } else if (mv.mesh() != null) {
                    col.addView(prop(Lang.t("Triangles", "\u0645\u062b\u0644\u062b\u0627\u062a"), String.valueOf(mv.mesh().tcount())));
                    col.addView(prop(Lang.t("Edges", "\u062d\u0648\u0627\u0641"), String.valueOf(mv.edgeCount())));
                } else if (mv.flat() != null) {
                    col.addView(prop(Lang.t("Entities", "\u0639\u0646\u0627\u0635\u0631"), String.valueOf(mv.flat().ents.size())));
                }
                float[] s = mv.size();
                // The bounding box is left out when both width and height are zero.
                if (s[0] > 0 || s[1] > 0)
                    col.addView(prop(Lang.t("Bounding box", "\u0627\u0644\u0623\u0628\u0639\u0627\u062f"),
                            s[2] > 1e-4f ? String.format(Locale.US, "%.2f × %.2f × %.2f", s[0], s[1], s[2])
                                    : String.format(Locale.US, "%.2f × %.2f", s[0], s[1])));
                TextView hint = Ui.text(act, Lang.t(
                        "Drag with one finger to turn, pinch with two to zoom.",
                        "\u0627\u0633\u062d\u0628 \u0628\u0625\u0635\u0628\u0639 \u0644\u0644\u062f\u0648\u0631\u0627\u0646\u060c \u0648\u0628\u0625\u0635\u0628\u0639\u064a\u0646 \u0644\u0644\u062a\u0643\u0628\u064a\u0631."), 12, Ui.DIM, false);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                hp.topMargin = Ui.dp(act, 14);
                col.addView(hint, hp);
            }
        }, null, null, Lang.t("Close", "\u0625\u063a\u0644\u0627\u0642"), null);
    }

    private LinearLayout prop(String k, String v) {
        LinearLayout row = Ui.row(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(row, act, 2, 9, 2, 9);
        row.addView(Ui.text(act, k, 12.5f, Ui.DIM, false),
                Ui.lp(0, WRAP_CONTENT, 1f));
        TextView vv = Ui.text(act, v, 13, Ui.TEXT, true);
        vv.setSingleLine(true);
        row.addView(vv);
        return row;
    }

    private void nextPage() {
        // With fewer than two pages a tap does nothing; otherwise the index wraps, so page index 2
        // of 3 goes back to 0.
        if (doc == null || doc.pages.size() < 2) return;
        pageIndex = (pageIndex + 1) % doc.pages.size();
        // The solid built from the previous page does not belong to this one.
        sheetMesh = null; sheetNote = null;
        sv.setPage(doc.pages.get(pageIndex));
        // Rebuilding redraws the dock, so the pill shows the new number and is measured again.
        buildActions();
    }

    /** A capsule chip for the header strip. */
    private TextView stripChip(String txt, int icon, View.OnClickListener click) {
        TextView t = Ui.text(act, txt, 12.5f, Ui.TEXT, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.roundStroke(Ui.PANEL, Ui.LINE, Ui.dp(act, 16)));
        t.setPadding(Ui.dp(act, 16), Ui.dp(act, 9), Ui.dp(act, 16), Ui.dp(act, 9));
        t.setOnClickListener(click);
        return t;
    }

    private TextView headerBtn(String txt, View.OnClickListener click) {
        TextView b = Ui.text(act, txt, 11.5f, Ui.TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(act, 10), Ui.dp(act, 7), Ui.dp(act, 10), Ui.dp(act, 7));
        b.setBackground(Ui.roundStroke(Ui.PANEL2, Ui.LINE, Ui.dp(act, 12)));
        b.setOnClickListener(click);
        // Starts hidden; updateHeader decides visibility.
        b.setVisibility(View.GONE);
        return b;
    }

    private LinearLayout.LayoutParams headerLp() {
        LinearLayout.LayoutParams lp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        lp.leftMargin = Ui.dp(act, 6); lp.rightMargin = Ui.dp(act, 6);
        return lp;
    }

    /**
     * A column of a 20 dp icon over a one-line label, both gold when on. The click goes on both,
     * so the label area is tappable too.
     */
    private LinearLayout action(int icon, String label, boolean on, View.OnClickListener click) {
        LinearLayout a = Ui.column(act);
        a.setGravity(Gravity.CENTER);
        Ui.pad(a, act, 4, 6, 4, 4);
        a.addView(new IconView(act, icon, on ? Ui.GOLD : Ui.DIM).setStroke(Ui.dp(act, 1.6f)),
                Ui.lp(Ui.dp(act, 20), Ui.dp(act, 20)));
        TextView t = Ui.text(act, label, 10.5f, on ? Ui.GOLD : Ui.DIM, on);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tp.topMargin = Ui.dp(act, 5);
        a.addView(t, tp);
        a.setOnClickListener(click);
        t.setOnClickListener(click);
        return a;
    }

    /** One entry of the action row: a button, or a custom view of fixed width. */
    private static final class Act {
        final int icon;
        final String label;
        final boolean on;
        final View.OnClickListener click;
        /**
         * Non-null means a fixed slot of widthDp dp; layActions then ignores icon, label, on and
         * click.
         */
        final View custom;
        final int widthDp;

        Act(int icon, String label, boolean on, View.OnClickListener click) {
            this(icon, label, on, click, null, 0);
        }

        Act(int icon, String label, boolean on, View.OnClickListener click, View custom, int widthDp) {
            this.icon = icon;
            this.label = label;
            this.on = on;
            this.click = click;
            this.custom = custom;
            this.widthDp = widthDp;
        }
    }
}
