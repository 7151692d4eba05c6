/*
 * Builds and drives the 2D drafting screen around a SketchView canvas. The constructor stacks a
 * top bar, a name row, the ribbon tab row, a sub strip, the paged ribbon body, the canvas, an
 * optional sheet note and the status row, then fills the ribbon. Ribbon state lives in tab,
 * openGroup and activeTool, and any change to them rebuilds the buttons, which in turn rebuilds
 * the page dots. A ribbon tap goes through useTool, which flips a document flag, opens a Surfaces
 * dialog whose callback writes into the view or document, or arms a canvas tool. Canvas events
 * come back through the SketchView.Host adapter, and almost every path ends in updateStatus, which
 * also refreshes the undo/redo dimming.
 */
package com.caldarel.solidedge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caldarel.solidedge.core.DxfFile;
import com.caldarel.solidedge.core.Render3D;
import com.caldarel.solidedge.core.Ribbon;
import com.caldarel.solidedge.core.Sketch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The 2D drafting workspace: a top bar, a tabbed ribbon of labelled tool
 * buttons, the sketch canvas and a one-line status row.
 */
public final class SketchScreen {

  /**
   * Activity used to build every view created after construction and to convert dp to pixels.
   */
  private final Activity act;
  /**
   * Receives back, save, rename, download and 2D/3D sheet-switch requests; this screen never
   * persists anything itself.
   */
  private final Host host;
  /**
   * Outermost frame holding the whole column; dialogs and most notices are shown over it.
   */
  public final FrameLayout root;
  /**
   * The canvas. Commands always read the document through view.doc() rather than keeping a
   * reference, so the document set by setDoc stays the single source of state.
   */
  private final SketchView view;
  /**
   * Assigned near the end of the constructor, so setRibbonOpen null-checks it.
   */
  private View ribbonBody;
  /**
   * Cleared and refilled by buildTabs on every tab change.
   */
  private final LinearLayout tabStrip;
  /**
   * Holds at most four tool cards; cleared and refilled by buildButtons, and read by the test
   * accessors below.
   */
  private final LinearLayout buttonRow;
  private final LinearLayout statusRow;
  /**
   * Status texts written by updateStatus: selection count, selection measure, tool name and
   * coordinates.
   */
  private final TextView stSel, stTool, stCoord, stMeasure;

  // The canvas area; drawers and panels are laid over it.
  private final FrameLayout body;
  /** The most recently created sketch screen. */
  public static SketchScreen LAST;
  /**
   * Encodes the current ribbon page as "g" followed by the index of the page's first tool, so page
   * 2 is stored as "g8"; null means the first page.
   */
  private String openGroup;               // "g" + first tool index of the current page
  /**
   * Parses the number after "g" and divides by four: "g8" gives 8 and page 2, null gives page 0,
   * and an unparsable suffix falls back to 0 through safeInt.
   */
  private int pageOf() { // page index of the current tool page
    int i = (openGroup != null && openGroup.startsWith("g"))
        ? safeInt(openGroup.substring(1)) : 0;
    // Clamps a negative index to page 0, so a value such as "g-4" still maps to the first page.
    return Math.max(0, i / 4);
  }
  /**
   * Page count comes from Ribbon for the current tab key, so it changes whenever tab changes.
   */
  private int pageCount() { return Ribbon.pages(tab); }
  /**
   * Returns 0 instead of throwing, so a malformed openGroup can only ever send the ribbon back to
   * its first page.
   */
  private static int safeInt(String s){ try { return Integer.parseInt(s); } catch (NumberFormatException e){ return 0; } }
  /* The PathFinder drawer. It slides over the canvas rather than living in the
     layout, so the sketch keeps its full width. */
  private View pathDrawer, pathScrim;
  /**
   * Drawer width in dp, used both to lay out the PathFinder drawer and as the distance it slides
   * when closing.
   */
  private static final int DRAWER_W = 240;
  /**
   * Shared duration in milliseconds for the drawer slide and the scrim fade, so the two finish
   * together.
   */
  public static final int DRAWER_MS = 200;
  // PathFinder open/close state is just a null check on pathDrawer.
  private LinearLayout viewsSheet;        // floating Model Views sheet (or null)
  /* Toolbar geometry, in dp, replaced by smaller values when the phone is narrow. */
  private int hBoxDp = 40, hGapDp = 4, hPadDp = 8;
  /**
   * Pill padding and text size for the 2D/3D switch; must hold their final values before sheetPill
   * runs in the constructor.
   */
  private int hPillPadDp = 10, hPillSp = 11;
  /**
   * True while the ribbon body and tab strip are shown; toggled by the collapse icon and by canvas
   * gestures.
   */
  private boolean ribbonOpen = true;
  /**
   * Set when a canvas gesture is what collapsed the ribbon, so only that gesture reopens it and a
   * ribbon the user closed stays closed.
   */
  private boolean ribbonHiddenByGesture = false;
  /**
   * Key of the ribbon card drawn highlighted. It is separate from view.tool(), which the status
   * row reads; toggles and one-shot commands leave it unchanged.
   */
  private String activeTool = "select";
  /**
   * Key of the current ribbon tab, compared against Ribbon.Tab.key when tabs and buttons are
   * built.
   */
  private String tab = "draw";
  /**
   * Chooses label language here and which side the drawer and page dots sit on.
   */
  private boolean arabic = true;
  private boolean dark = true;
  private FrameLayout fitBox;
  private IconView fitIcon;
  private FrameLayout selAllBox;
  /**
   * Recoloured by paintSelectAll once every selectable entity is selected.
   */
  private IconView selAllIcon;
  /**
   * Kept so renameDrawing can show the new name without rebuilding the bar.
   */
  private TextView docNameRef;
  /**
   * Its icon is swapped by setRibbonOpen to show the open or collapsed state.
   */
  private IconView ribbonToggle;
  /**
   * Ortho tile and icon are kept in fields so showOrthoOn can light them after construction.
   */
  private FrameLayout orthoTileRef;
  private IconView orthoIconRef;

  /**
   * Returns the canvas frame rather than root, so notices placed through it cover only the canvas
   * area.
   */
  public FrameLayout noticeRoot() { return body; }
  /* Undo/redo boxes, dimmed when there is nothing to undo or redo. */
  private View undoBox, redoBox;
  /**
   * Page dots, rebuilt by buildPager; hidden when the tab has a single page.
   */
  private LinearLayout pageStrip;         // page dots under the buttons
  private FrameLayout toolStack;          // buttons + page dots
  /**
   * Layout params of toolStack; buildPager changes their height and reapplies them to shrink or
   * grow the ribbon body.
   */
  private LinearLayout.LayoutParams stackLp;

  /**
   * Construction order matters: the language flag and LAST are set before any Lang.t call, the
   * compact sizes are chosen before any bar box is sized, and buildButtons runs last because it
   * reads the canvas document and buttonRow.
   */
  public SketchScreen(Activity activity, Host host, Sketch.Doc doc, boolean dark, boolean arabic) {
    this.act = activity;
    this.host = host;
    this.dark = dark;
    this.arabic = arabic;
    // Set globally before the first Lang.t call below, so every label built in this constructor
    // uses the chosen language.
    Lang.arabic = arabic;
    // Points LAST at this instance so code holding no reference can still reach the newest screen.
    LAST = this;
    root = new FrameLayout(activity);
    root.setBackgroundColor(Ui.BG);
    Ui.direction(root);

    LinearLayout column = Ui.column(activity);

    /* ---------------- Top bar: back | [2D 3D]? | fit · select all · DXF | save | undo redo ---------------- */
    /* Narrow phones (under 340dp) and sheet drawings get a tighter toolbar. */
    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    // Guards against a zero or negative density, which would otherwise turn the dp width into
    // infinity or a negative value.
    float d = dm.density; if (d <= 0) d = 1f;
    // Screen width in dp: 1080 px at density 3 gives 360 dp and keeps the normal bar, while 720 px
    // at 2.25 gives 320 dp and switches to the compact sizes.
    int screenDp = Math.round(dm.widthPixels / d);
    // Sheet drawings also get the compact sizes because they add the 2D/3D pills to the same bar.
    // These values must be set before barLp and sheetPill read them.
    if (screenDp < 340 || doc.sheetBg != null) { hBoxDp = 36; hGapDp = 3; hPadDp = 6; hPillPadDp = 7; hPillSp = 10; }
    LinearLayout topBar = Ui.row(activity);
    topBar.setBackgroundColor(Ui.PANEL);
    Ui.pad(topBar, activity, hPadDp, 8, hPadDp, 8);
    IconView back = new IconView(activity, IconView.BACK, Ui.TEXT).setStroke(Ui.dp(activity, 2));
    back.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
        Ui.dp(activity, 12), Ui.dp(activity, 10));
    back.setOnClickListener(v -> host.onSketchBack());
    // The back button has a fixed 34 dp square, unlike the other boxes, which follow hBoxDp.
    topBar.addView(back, Ui.lp(Ui.dp(activity, 34), Ui.dp(activity, 34)));

    // 2D / 3D sheet-mode switcher (only when this drawing has a sheet).
    if (doc.sheetBg != null) {
      LinearLayout segWrap = Ui.row(activity);
      segWrap.setGravity(Gravity.CENTER_VERTICAL);
      // The 2D pill is drawn active because this screen is the 2D view; each pill only forwards
      // its tap to the host.
      segWrap.addView(sheetPill(Lang.t("2D", "2D"), true, () -> host.onSheet2D()),
          Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
      // An empty 6 dp view acts as the gap between the two pills.
      segWrap.addView(new View(activity), Ui.lp(Ui.dp(activity, 6), 1));
      segWrap.addView(sheetPill("3D", false, () -> host.onSheet3D()),
          Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
      LinearLayout.LayoutParams sp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
      sp.leftMargin = Ui.dp(activity, hGapDp); sp.rightMargin = Ui.dp(activity, hGapDp);
      topBar.addView(segWrap, sp);
    }

    /* Drawing name, shown in its own row below. Tap to rename. */
    docNameRef = Ui.text(activity, doc.name, 15.5f, Ui.TEXT, true);
    // The name stays on one line and is cut with an ellipsis at the end, so a long name never
    // pushes the bar's boxes off screen.
    docNameRef.setSingleLine(true);
    docNameRef.setEllipsize(TextUtils.TruncateAt.END);
    // Tagged so the name view can be found by its tag.
    docNameRef.setTag("name");
    /* Right in Arabic, left in English. */
    docNameRef.setGravity((this.arabic ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
    docNameRef.setOnClickListener(v -> renameDrawing());
    // A weight-1 spacer takes all free width, pushing the boxes after it to the far end of the
    // bar. The name itself goes into nameRow below, not into this bar.
    topBar.addView(new View(activity), Ui.lp(0, 1, 1));

    /* fit drawing to the sheet */
    fitBox = new FrameLayout(activity);
    fitBox.setBackground(Ui.roundStroke(
        Ui.PANEL2, Ui.LINE, Ui.dp(activity, 11)));
    fitIcon = new IconView(activity, IconView.T_FIT_SHEET, Ui.TEXT).setStroke(Ui.dp(activity, 1.8f));
    fitBox.addView(fitIcon, new FrameLayout.LayoutParams(
        Ui.dp(activity, 18), Ui.dp(activity, 18), Gravity.CENTER));
    fitBox.setOnClickListener(v -> fitToSheet());
    // String tags on the bar boxes let them be looked up by key.
    fitBox.setTag("fitSheet");
    fitBox.setContentDescription(Lang.t("Fit drawing to sheet", "ظبط الرسمة في اللوحة"));
    // barLp gives an hBoxDp square with an hGapDp leading margin, so every box after the spacer is
    // spaced evenly.
    topBar.addView(fitBox, barLp(activity, hGapDp));

    /* Select everything on the sheet. */
    selAllBox = new FrameLayout(activity);
    selAllBox.setBackground(Ui.roundStroke(
        Ui.PANEL2, Ui.LINE, Ui.dp(activity, 11)));
    selAllIcon = new IconView(activity, IconView.T_SELECT_ALL, Ui.TEXT).setStroke(Ui.dp(activity, 1.8f));
    selAllBox.addView(selAllIcon, new FrameLayout.LayoutParams(
        Ui.dp(activity, 18), Ui.dp(activity, 18), Gravity.CENTER));
    selAllBox.setOnClickListener(v -> selectAll());
    selAllBox.setTag("selectAll");
    selAllBox.setContentDescription(Lang.t("Select all", "تحديد الكل"));
    topBar.addView(selAllBox, barLp(activity, hGapDp));

    /* DXF export. */
    TextView dxf2d = Ui.text(activity, "DXF", 10.5f, Ui.TEXT, true);
    dxf2d.setGravity(Gravity.CENTER);
    dxf2d.setBackground(Ui.roundStroke(
        Ui.PANEL2, Ui.LINE, Ui.dp(activity, 11)));
    dxf2d.setOnClickListener(v -> exportDxf());
    // The DXF box is sized directly with no leading margin, so it sits flush against the box
    // before it.
    topBar.addView(dxf2d, Ui.lp(
        Ui.dp(activity, hBoxDp), Ui.dp(activity, hBoxDp)));

    /* Save; a long press exports DXF instead. */
    View save = boxButton(IconView.SAVE, "save", this::save);
    // Returning true consumes the long press, so the normal click (save) does not also fire after
    // the export dialog opens.
    save.setOnLongClickListener(v -> { exportDxf(); return true; });
    topBar.addView(save, barLp(activity, hGapDp));

    /* Undo / redo. */
    undoBox = boxButton(IconView.UNDO, "undo", () -> { SketchScreen.this.view.undo(); paintHistory(); });
    redoBox = boxButton(IconView.REDO, "redo", () -> { SketchScreen.this.view.redo(); paintHistory(); });
    topBar.addView(undoBox, barLp(activity, hGapDp));
    topBar.addView(redoBox, barLp(activity, hGapDp));
    column.addView(topBar);
    /* Drawing-name row under the top bar. */
    LinearLayout nameRow = Ui.row(activity);
    nameRow.setGravity(Gravity.CENTER_VERTICAL);
    nameRow.setBackgroundColor(Ui.PANEL);
    Ui.pad(nameRow, activity, 12, 0, 12, 8);
    // Weight 1 with zero width lets the name fill the row and ellipsize instead of growing past
    // it.
    nameRow.addView(docNameRef, Ui.lp(0, WRAP_CONTENT, 1));
    column.addView(nameRow, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

    /* ---------------- Ribbon tab row ---------------- */
    LinearLayout tabRow = Ui.row(activity);
    tabRow.setBackgroundColor(Ui.PANEL2);
    tabStrip = Ui.row(activity);
    tabStrip.setGravity(Gravity.CENTER_VERTICAL);
    // The tab strip takes all the row's width except the toggle, at a fixed 44 dp height.
    tabRow.addView(tabStrip, Ui.lp(0, Ui.dp(activity, 44), 1));
    /* The collapse toggle sits at the far end of the tab row. */
    ribbonToggle = new IconView(activity, IconView.CHEVRON_UP, Ui.GOLD).setStroke(Ui.dp(activity, 1.4f));
    ribbonToggle.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 14),
        Ui.dp(activity, 14), Ui.dp(activity, 14));
    ribbonToggle.setOnClickListener(v -> setRibbonOpen(!ribbonOpen));
    tabRow.addView(ribbonToggle, Ui.lp(Ui.dp(activity, 36), Ui.dp(activity, 36)));
    column.addView(tabRow);
    // Needs tabStrip and tab to exist; fills the tab row once so it shows before any tap.
    buildTabs();

    /* ---------------- Sub strip: Ortho | Fit | PathFinder | Model Views ---------------- */
    LinearLayout sub = Ui.row(activity);
    sub.setGravity(Gravity.CENTER_VERTICAL);
    Ui.pad(sub, activity, 8, 6, 8, 6);
    /* Size the chips to the screen width, not just the language. */
    // Usable bar width in dp after the 8 dp padding on each side, never below 200: a 360 dp screen
    // gives 344.
    int bwDp = Math.max(200, Math.round(dm.widthPixels / d) - 16);
    String pathFinderLabel = Lang.t("PathFinder", "المكونات");
    String viewsLabel = Lang.t("Model Views", "المناظر");
    // Chip padding in pixels (12 dp on each side); chipNeedDp adds it to the text width before
    // converting back to dp.
    int chipPadPx = Ui.dp(activity, 12) * 2;
    /* Each side chip gets half of the bar, minus the two tiles and the gap. */
    int chipAvail = Math.max(70, (bwDp - 36 - 36 - 8) / 2);
    /* Pick the largest text size at which both labels fit. */
    int tryP = 11; int[] trySp = {11, 10, 9};
    for (int ft : trySp) {
      tryP = ft;
      // Stops at the first size whose wider label fits, so the largest fitting size wins.
      if (chipNeedDp(activity, ft, chipPadPx, pathFinderLabel, viewsLabel) <= chipAvail) break;
    }
    // Chip width is the measured need plus 4 dp, at least 70 and at most the available share: a
    // need of 90 gives 94, well under 132.
    stripChipW = Math.min(chipAvail, Math.max(70, chipNeedDp(activity, tryP, chipPadPx, pathFinderLabel, viewsLabel) + 4));
    // The open tile widths are ceilings: whatever the bar has left beside the two chips.
    stripOpenOrtho = Math.min(78, Math.max(44, (bwDp - stripChipW * 2 - 8) / 2));
    // The Fit tile never opens wider than the Ortho tile, and never past 74 dp.
    stripOpenFit = Math.min(74, stripOpenOrtho);
    FrameLayout ortho = new FrameLayout(activity);
    IconView orthoM = new IconView(activity, IconView.ORTHO, Ui.TEXT).setStroke(Ui.dp(activity, 1.7f));
    orthoTileRef = ortho; orthoIconRef = orthoM;
    TextView orthoLbl = stripLabel(Lang.t("Ortho", "متعامد"));
    orthoTileRef.addView(stripRow(orthoIconRef, orthoLbl),
        new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
    // Flips ortho on the canvas, then paints the tile from the canvas's new state, so tile and
    // canvas cannot disagree after a tap.
    orthoTileRef.setOnClickListener((v) -> { SketchScreen.this.view.setOrtho(!SketchScreen.this.view.ortho);
      // A colour of 0 leaves the tile without a fill while ortho is off.
      ortho.setBackground(Ui.round(SketchScreen.this.view.ortho ? Ui.ACCENT : 0, Ui.dp(activity, 10)));
      orthoM.setColor(SketchScreen.this.view.ortho ? 0xFF141008 : Ui.TEXT);
      updateStatus();
      // Briefly widens the tile to show its label, then shrinks it back to 36 dp.
      revealName(ortho, orthoLbl, 36, stripOpenOrtho, true); });
    // The tile starts closed at 36 dp; revealName widens it by rewriting these layout params.
    sub.addView(orthoTileRef, Ui.lp(Ui.dp(activity, 36), Ui.dp(activity, 34)));
    FrameLayout fit = new FrameLayout(activity);
    TextView fitLbl = stripLabel(Lang.t("Fit", "ملاءمة"));
    fit.addView(stripRow(new IconView(activity, IconView.EXTENTS, Ui.TEXT).setStroke(Ui.dp(activity, 1.7f)),
        fitLbl), new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
    // The Fit tile zooms the canvas to its extents; it does not rescale the drawing the way the
    // top-bar fit box does.
    fit.setOnClickListener((v) -> { SketchScreen.this.view.zoomExtents();
      revealName(fit, fitLbl, 36, stripOpenFit, true); });
    sub.addView(fit, Ui.lp(Ui.dp(activity, 36), Ui.dp(activity, 34)));
    // Index 0 is Ortho and 1 is Fit; showViewNames relies on this order.
    stripBoxes = new View[] { orthoTileRef, fit };
    stripLabels = new TextView[] { orthoLbl, fitLbl };
    // Both chips use the text size picked by the loop above and the shared width stripChipW.
    TextView pf = chip(pathFinderLabel, tryP, () -> togglePathFinder());
    pf.setGravity(Gravity.CENTER);
    sub.addView(pf, Ui.lp(Ui.dp(activity, stripChipW), Ui.dp(activity, 32)));
    // Weight-1 spacer pushes the Model Views chip to the far end of the strip.
    sub.addView(new View(activity), Ui.lp(0, 1, 1));
    TextView mv = chip(viewsLabel, tryP, () -> toggleViews());
    mv.setGravity(Gravity.CENTER);
    sub.addView(mv, Ui.lp(Ui.dp(activity, stripChipW), Ui.dp(activity, 32)));
    column.addView(sub, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

    /* ---------------- Ribbon body: button row + page dots ---------------- */
    LinearLayout ribbon = Ui.column(activity);
    ribbon.setBackgroundColor(Ui.PANEL);
    Ui.pad(ribbon, activity, 8, 6, 8, 6);
    buttonRow = Ui.row(activity);
    buttonRow.setGravity(Gravity.CENTER_VERTICAL);
    /* Buttons and page dots stack; the stack's height follows the page count. */
    toolStack = new FrameLayout(activity);
    // Lets the buttons and dots draw past the stack's bounds.
    toolStack.setClipChildren(false);
    // Buttons take the top 72 dp of the stack.
    toolStack.addView(buttonRow, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 72)));
    pageStrip = Ui.row(activity);
    /* The dots sit on the reading side: right in Arabic, left in English. */
    pageStrip.setGravity(arabic ? Gravity.RIGHT : Gravity.LEFT);
    Ui.pad(pageStrip, activity, 10, 0, 10, 0);
    // Dots sit below the buttons so they never paint over a label.
    FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(
        MATCH_PARENT, Ui.dp(activity, 44));
    // The dot area starts 50 dp down and is 44 dp tall, ending at 94 dp, the stack's full height.
    // Each dot sits 5 dp above that bottom and is 6 dp tall, so it spans 83 to 89 dp, below the 72
    // dp buttons.
    dotLp.topMargin = Ui.dp(activity, 50);
    toolStack.addView(pageStrip, dotLp);
    // 94 dp leaves room for the dots; buildPager drops it to 72 dp when the tab has one page.
    stackLp = Ui.lp(MATCH_PARENT, Ui.dp(activity, 94));
    ribbon.addView(toolStack, stackLp);
    column.addView(ribbon, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
    // Kept so setRibbonOpen can hide the whole body, buttons and dots together.
    ribbonBody = ribbon;

    /* ---------------- Canvas ---------------- */
    body = new FrameLayout(activity);
    view = new SketchView(activity);
    /* A pending section view is placed where the user taps. */
    view.placer = (sx, sy) -> placeSectionAt(sx, sy);
    view.setHost(new SketchView.Host() {
      // Any canvas status change refreshes the status row and the undo/redo dimming.
      @Override public void onStatus() { updateStatus(); paintHistory(); }
      @Override public void onAskText(float sx, float sy) { askText(sx, sy); }
      @Override public void onChanged() { }
      // A long press on an entity opens its properties sheet.
      @Override public void onLongPress(Sketch.Ent e) { openProperties(e); }
      /* Double-tap a dimension to retype its value. */
      @Override public void onEditDim(Sketch.Ent dim) { editDim(dim); }
      /* Double-tap text to edit it. */
      @Override public void onEditText(Sketch.Ent text) { editText(text); }
      @Override public void onEditFeature(Sketch.Doc.Feature feat) {
        editFeature(feat);
      }
      /* A gesture hides the ribbon while it runs and restores it afterwards,
       * but only if the gesture was what hid it. */
      @Override public void onGesture(boolean active) {
        if (active) {
          // Remembers whether the ribbon was open when the gesture began; a ribbon already
          // collapsed is left alone.
          ribbonHiddenByGesture = ribbonOpen;
          if (ribbonOpen) setRibbonOpen(false);
        } else if (ribbonHiddenByGesture) {
          ribbonHiddenByGesture = false;
          setRibbonOpen(true);
        }
      }
    });
    // The document is set before the ribbon is built, because buildButtons reads its scale and
    // line type.
    view.setDoc(doc);
    body.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // Height 0 with weight 1 gives the canvas all the height the other rows leave.
    column.addView(body, Ui.lp(MATCH_PARENT, 0, 1));

    /* An imported .dft sheet is only read; say so, and say how to save. */
    if (doc.sheetImported) {
      TextView note = Ui.text(activity,
          Lang.t("DFT sheet · .dft is never written · save .sedg · export DXF",
                    "لوحة DFT · ملف .dft لا يُكتب أبدًا · الحفظ .sedg · التصدير DXF"),
          10f, Ui.DIM, false);
      note.setSingleLine(true);
      note.setGravity(Gravity.CENTER);
      note.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 5),
          Ui.dp(activity, 10), Ui.dp(activity, 5));
      note.setBackgroundColor(Ui.PANEL2);
      column.addView(note, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /* ---------------- Status line ---------------- */
    /* Selection count, measure of the selection, active tool and coordinates. */
    statusRow = Ui.row(activity);
    statusRow.setBackgroundColor(Ui.PANEL);
    Ui.pad(statusRow, activity, 10, 6, 10, 6);
    stSel = Ui.text(activity, "0", 11f, Ui.DIM, false);
    stTool = Ui.text(activity, "", 11f, Ui.GOLD, true);
    stCoord = Ui.text(activity, "X 0.0  Y 0.0", 11f, Ui.DIM, false);
    /* The selection's size and angle. */
    stMeasure = Ui.text(activity, "", 10.5f, Ui.ACCENT, false);
    stMeasure.setSingleLine(true);
    stSel.setSingleLine(true); stTool.setSingleLine(true); stCoord.setSingleLine(true);
    // Weights 1, 1.4, 1.4 and 1.6 split the row among count, measure, tool and coordinates; each
    // text is single line so the row keeps one height.
    statusRow.addView(stSel, Ui.lp(0, WRAP_CONTENT, 1));
    statusRow.addView(stMeasure, Ui.lp(0, WRAP_CONTENT, 1.4f));
    statusRow.addView(stTool, Ui.lp(0, WRAP_CONTENT, 1.4f));
    statusRow.addView(stCoord, Ui.lp(0, WRAP_CONTENT, 1.6f));
    column.addView(statusRow, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
    root.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // Builds the first page of tool cards (and the page dots) now that view and buttonRow both
    // exist.
    buildButtons();
    updateStatus();
  }

  /**
   * GONE rather than INVISIBLE, so the canvas gains the freed height. The redraw is posted so it
   * runs after the layout change takes effect.
   */
  private void setRibbonOpen(boolean open) {
    ribbonOpen = open;
    if (ribbonBody != null) ribbonBody.setVisibility(open ? View.VISIBLE : View.GONE);
    if (tabStrip != null) tabStrip.setVisibility(open ? View.VISIBLE : View.GONE);
    if (ribbonToggle != null) ribbonToggle.setIcon(open ? IconView.CHEVRON_UP : IconView.CHEVRON_DOWN);
    if (view != null) view.post(() -> view.invalidate());
  }

  /* ---------------- Sub strip tiles ---------------- */

  // Open widths of the Ortho and Fit tiles, in dp; narrowed to fit the bar.
  private int stripOpenOrtho = 78, stripOpenFit = 74;

  /**
   * Icon at 19 dp with the label 7 dp after it, vertically centred, as the content of a strip
   * tile.
   */
  private LinearLayout stripRow(View icon, TextView label) {
    LinearLayout r = Ui.row(act);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.addView(icon, Ui.lp(Ui.dp(act, 19), Ui.dp(act, 19)));
    LinearLayout.LayoutParams lp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
    lp.leftMargin = Ui.dp(act, 7);
    r.addView(label, lp);
    return r;
  }

  /**
   * Starts hidden and fully transparent, so a closed 36 dp tile shows only its icon.
   */
  private TextView stripLabel(String s) {
    TextView t = Ui.text(act, s, 10.5f, Ui.TEXT, true);
    t.setSingleLine(true);
    /* Hidden until the tile reveals its name. */
    t.setVisibility(View.GONE);
    t.setAlpha(0f);
    return t;
  }

  /**
   * Widen the tile to openDp and fade its name in; with autoClose, fade it out
   * again after a moment and shrink the tile back to closedDp.
   */
  private void revealName(View at, TextView label, int closedDp, int openDp, boolean autoClose) {
    // Alpha is reset to 0 even if the label is already visible, so every tap replays the fade-in
    // from the start.
    label.setVisibility(View.VISIBLE); label.setAlpha(0f);
    label.animate().alpha(1f).setDuration(120).start();
    // The open width is converted to pixels here; the row's layout then widens the tile.
    setBoxWidth(at, Ui.dp(act, openDp));
    // Without autoClose the tile stays open; showViewNames uses this.
    if (!autoClose) return;
    // Timeline per tap: fade in over 120 ms, start closing at 1250 ms with a 140 ms fade-out and
    // the width reset, then hide at 1420 ms, after the fade has ended, so the label never vanishes
    // mid-fade.
    at.postDelayed(() -> {
      label.animate().alpha(0f).setDuration(140).start();
      setBoxWidth(at, Ui.dp(act, closedDp));
      at.postDelayed(() -> label.setVisibility(View.GONE), 170);
    }, 1250);
  }

  /**
   * Only rewrites the width when the view already has layout params; a layout pass is requested
   * either way.
   */
  private void setBoxWidth(View v, int px) {
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    if (lp != null) { lp.width = px; v.setLayoutParams(lp); }
    v.requestLayout();
  }

  /** Show both tile names at once and leave them open. */
  public void showViewNames() {
    // Both arrays are null until the constructor's sub strip is built, so this does nothing when
    // called earlier.
    if (stripBoxes != null && stripLabels != null) {
      revealName(stripBoxes[0], stripLabels[0], 36, stripOpenOrtho, false);
      revealName(stripBoxes[1], stripLabels[1], 36, stripOpenFit, false);
    }
  }

  /**
   * Rounded bordered text button that runs the given action on tap.
   */
  private TextView chip(String label, float sp, Runnable run) {
    TextView t = Ui.text(act, label, sp, Ui.TEXT, true);
    t.setPadding(Ui.dp(act, 12), Ui.dp(act, 7), Ui.dp(act, 12), Ui.dp(act, 7));
    t.setBackground(Ui.roundStroke(Ui.PANEL2, Ui.LINE, Ui.dp(act, 14)));
    t.setOnClickListener(v -> run.run());
    return t;
  }

  /**
   * The narrowest chip width (dp) that holds the widest of {@code labels} in
   * bold sans serif at {@code sp}, plus {@code padPx} of padding.
   */
  private int chipNeedDp(Context ctx, int sp, int padPx, String... labels) {
    // Measures with a Paint in bold sans serif, so the result only approximates the real chip's
    // text if its font matches.
    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    float dens = dm.density <= 0 ? 1f : dm.density;
    // scaledDensity includes the user's font scale; when it is missing the plain density is used.
    float fs = dm.scaledDensity <= 0 ? dens : dm.scaledDensity;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    // Converts sp to pixels for measurement. Example: a widest label of 180 px with 72 px padding
    // at density 3 returns (180 + 72) / 3 = 84 dp.
    p.setTextSize(sp * fs);
    float widest = 0f;
    for (String s : labels) widest = Math.max(widest, p.measureText(s));
    return Math.round((widest + padPx) / dens);
  }

  /* ---------------- Tabs ---------------- */

  private void buildTabs() {
    // Rebuilds every tab view from scratch so exactly one is drawn as selected.
    tabStrip.removeAllViews();
    for (Ribbon.Tab t : Ribbon.TABS) {
      boolean sel = t.key.equals(tab);
      // The selected tab uses bold text whose ink depends on Ui.dark; the others use the dim
      // colour.
      TextView tv = Ui.text(act, t.label(arabic), 13f,
          sel ? (Ui.dark ? 0xFF141008 : 0xFFFFFFFF) : Ui.DIM, sel);
      tv.setGravity(Gravity.CENTER);
      tv.setPadding(Ui.dp(act, 8), Ui.dp(act, 10),
          Ui.dp(act, 8), Ui.dp(act, 10));
      tv.setBackground(sel ? Ui.round(Ui.GOLD, Ui.dp(act, 12))
          : Ui.roundStroke(0, 0, Ui.dp(act, 12)));
      // Zero width with weight 1 gives all tabs equal width.
      LinearLayout.LayoutParams lp = Ui.lp(0, WRAP_CONTENT, 1);
      lp.rightMargin = Ui.dp(act, 5);
      tv.setLayoutParams(lp);
      // Switching tab resets openGroup to null, so the new tab always opens on its first page;
      // buildButtons then rebuilds the dots too.
      tv.setOnClickListener(v -> { tab = t.key; openGroup = null; buildTabs(); buildButtons(); });
      tabStrip.addView(tv);
    }
  }

  /** Number of tool buttons on the current page. */
  int toolCardCount() { return buttonRow.getChildCount(); }
  /** Comma list of the tool keys on the current page, in order. */
  String toolCardKeys() {
    // Joins the card tags (tool keys) with commas, e.g. "line,rect,circle,arc"; an untagged card
    // shows "?".
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < buttonRow.getChildCount(); i++) {
      View v = buttonRow.getChildAt(i);
      if (i > 0) b.append(',');
      b.append(v.getTag() == null ? "?" : v.getTag());
    }
    return b.toString();
  }

  /**
   * Returns null for any index outside the current row instead of throwing.
   */
  public View toolCardAt(int i) {
    return (buttonRow != null && i >= 0 && i < buttonRow.getChildCount()) ? buttonRow.getChildAt(i) : null;
  }
  /**
   * Dot count and visibility of the pager, reported as GONE before it exists.
   */
  public int pagerCells() { return pageStrip == null ? 0 : pageStrip.getChildCount(); }
  public int pagerVisibility() { return pageStrip == null ? View.GONE : pageStrip.getVisibility(); }
  public int page() { return pageOf(); }
  public int pages() { return pageCount(); }

  /**
   * Rebuilds the page dots for the current tab and sizes the tool stack to match.
   */
  private void buildPager() {
    if (pageStrip == null) return;
    pageStrip.removeAllViews();
    int p = pageCount();
    // A single page, or none, hides the dots entirely.
    pageStrip.setVisibility(p <= 1 ? View.GONE : View.VISIBLE);
    if (stackLp != null && toolStack != null) {
      /* One page means no dots, so the stack shrinks to the buttons alone. */
      stackLp.height = Ui.dp(act, p <= 1 ? 72 : 94);
      toolStack.setLayoutParams(stackLp);
    }
    // The stack height is set before this early return, so a one-page tab never keeps the taller
    // stack.
    if (p <= 1) return;
    int cur = pageOf();
    for (int i = 0; i < p; i++) {
      final int idx = i;
      FrameLayout cell = new FrameLayout(act);
      /* Tapping a dot opens that page; the cell is a full-size touch target. */
      View d = new View(act);
      // The current page's dot is gold and 20 dp wide; the others are dim and 8 dp wide.
      d.setBackground(Ui.round(i == cur ? Ui.GOLD : Ui.DIM,
          Ui.dp(act, 3)));
      /* Anchored to the bottom, lifted by the margin. */
      FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(
          Ui.dp(act, i == cur ? 20 : 8), Ui.dp(act, 6),
          Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      cl.bottomMargin = Ui.dp(act, 5);
      cell.addView(d, cl);
      // A dot sets openGroup to its page's first tool index: the second dot gives "g4". The
      // buttons and dots are then rebuilt.
      cell.setOnClickListener(v -> { openGroup = "g" + (idx * 4); buildButtons(); buildPager(); });
      // Each cell is a 44 dp square, much larger than the dot, so it is easy to tap.
      pageStrip.addView(cell, Ui.lp(Ui.dp(act, 44), Ui.dp(act, 44)));
    }
  }

  /** Step the ribbon page by delta, clamped to the pages there are. */
  public void turnPage(int delta) {
    // Clamps to 0 … pageCount − 1: with 3 pages on page 2, +1 gives min(2, 3) = 2, which equals
    // the current page, so nothing is rebuilt.
    int max = pageCount() - 1;
    int next = Math.min(max, Math.max(0, pageOf() + delta));
    // Skips the rebuild when the clamp leaves the page unchanged.
    if (next == pageOf()) return;
    openGroup = "g" + (next * 4); buildButtons(); buildPager();
  }

  /**
   * Rebuilds the tool cards of the current page, then the page dots.
   */
  private void buildButtons() {
    buttonRow.removeAllViews();
    Ribbon.Tab tb = Ribbon.tab(tab);
    /* Four tools to a page. */
    List<Ribbon.Tool> show = new ArrayList<>();
    // Page p shows tools 4p to 4p + 3; on a tab with 10 tools, page 2 shows only tools 8 and 9.
    int start = pageOf() * 4;
    for (int i = start; i < Math.min(tb.tools.length, start + 4); i++)
      show.add(tb.tools[i]);
    for (int idx = 0; idx < show.size(); idx++) {
      Ribbon.Tool tool = show.get(idx);
      // A card is lit when its key is the highlighted tool, getting a gold background and the
      // contrasting ink.
      boolean on = tool.key.equals(activeTool);
      int onInk = Ui.dark ? 0xFF141008 : 0xFFFFFFFF;
      LinearLayout card = Ui.column(act);
      card.setGravity(Gravity.CENTER);
      Ui.pad(card, act, 6, 7, 6, 6);
      card.setBackground(on ? Ui.round(Ui.GOLD, Ui.dp(act, 14))
          : Ui.roundStroke(Ui.PANEL2, Ui.LINE, Ui.dp(act, 14)));
      IconView ic = new IconView(act, iconFor(tool.icon), on ? onInk : Ui.GOLD)
          .setStroke(Ui.dp(act, 1.7f));
      card.addView(ic, Ui.lp(Ui.dp(act, 22), Ui.dp(act, 22)));
      String ttl = tool.label(arabic);
       /* The scale button shows the current sheet scale. */
       if ("sheetScale".equals(tool.key)) ttl = ttl + " " + view.doc().scale;
       /* The line type button names the current line type. */
       if ("lineType".equals(tool.key)) {
         // Line type 1 and 2 replace the label; any other value keeps the ribbon's own label.
         int ls = view.selectedLineType();
         if (ls == 1) ttl = Lang.t("Hidden", "مخفي");
         if (ls == 2) ttl = Lang.t("Centre", "محور");
       }
       TextView lb = Ui.text(act, ttl, 10.5f,
          on ? onInk : Ui.TEXT, on);
      lb.setGravity(Gravity.CENTER);
      lb.setSingleLine(true);
      LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      ll.topMargin = Ui.dp(act, 6);
      card.addView(lb, ll);

      // The tool key is stored as the card's tag, which toolCardKeys reports.
      card.setTag(tool.key);
      card.setOnClickListener(v -> useTool(tool.key));
      /* A horizontal swipe across a button turns the ribbon page instead of
         pressing the button. */
      final float[] dn = new float[2];
      // DOWN returns false so the normal press and click still run. On UP a horizontal swipe
      // returns true, which stops the click.
      card.setOnTouchListener((v, ev) -> {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
          dn[0] = ev.getX(); dn[1] = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
          float dx = dn[0] - ev.getX(), dy = dn[1] - ev.getY();
          // A swipe needs more than 36 dp of horizontal travel, and more than 1.4 times the
          // vertical travel: dx 60 dp with dy 20 dp passes (60 > 36 and 60 > 28).
          if (Math.abs(dx) > Ui.dp(act, 36) && Math.abs(dx) > Math.abs(dy) * 1.4f) {
            // dx is down minus up, so a positive dx (finger moved left) turns to the next page.
            turnPage(dx > 0 ? 1 : -1);
            return true;
          }
        }
        return false;
      });
      // Equal-width 72 dp cards, with a 6 dp gap after every card except the last.
      LinearLayout.LayoutParams clp = Ui.lp(0, Ui.dp(act, 72), 1);
      if (idx != show.size() - 1) clp.rightMargin = Ui.dp(act, 6);
      buttonRow.addView(card, clp);
    }
    // Runs after every rebuild, so the dots always match the page shown.
    buildPager();
  }

  private void openSectionSheet(final Sketch.Doc.Feature edit) {
    /* Placing a new section needs an open part. */
    if (edit == null && Loader.lastMesh == null) {
      Notice.showStatic(act, root, Lang.t(
          "Open a part first, then place its section",
          "افتح قطعة أولًا ثم أدرج مقطعها"), IconView.T_SECTIONVIEW);
      return;
    }
    // A feature stores axis in a, position in b, spacing in c and the drawing factor k in d; new
    // placements seed from the pending values instead.
    int a0 = edit != null ? (int) edit.a : pendAxis;
    double p0 = edit != null ? edit.b : pendPos;
    double s0 = edit != null ? edit.c : pendSp;
    // The dialog takes a 1:n scale, so the stored factor is inverted: d = 0.5 seeds 2. A factor at
    // or below 0.001 seeds 1.
    double sc0 = edit != null
        ? (edit.d > 0.001f ? 1.0 / edit.d : 1.0) : pendScale;
    /* One dialog for placing a new section view and editing an existing one. */
    Surfaces.sectionView(act, root, a0, p0, s0, sc0, (axis, pos, sp, scale) -> {
      if (edit == null) {
        pendAxis = axis; pendPos = pos; pendSp = sp; pendScale = scale;
        activeTool = "placeSectionView";
        view.setTool(activeTool);
        buildButtons(); updateStatus();
        Notice.showStatic(act, root, Lang.t(
            "Tap where the section view goes",
            "اضغط مكان المقطع العرضي"), IconView.T_SECTIONVIEW);
      } else {
        applySectionEdit(edit, axis, pos, sp, scale);
      }
    });
  }
  /**
   * Pending section values, kept between placements so the next dialog opens with the last
   * choices: axis 1, position 0, spacing 4 and scale 2 at first.
   */
  private int pendAxis = 1; private double pendPos = 0, pendSp = 4, pendScale = 2;

  /** Place the pending section view at the tapped point on the sheet. */
  private void placeSectionAt(float sx, float sy) {
    // Without a mesh there is nothing to cut, so the tap is ignored and the tool stays armed.
    if (Loader.lastMesh == null) return;
    Sketch.Doc d = view.doc();
    int axis = pendAxis;
    float[] b = Loader.lastMesh.bounds();
    // lo is b[axis] and hi is b[axis + 3] for the chosen axis of the mesh bounds.
    float lo = axis == 0 ? b[0] : (axis == 1 ? b[1] : b[2]);
    float hi = axis == 0 ? b[3] : (axis == 1 ? b[4] : b[5]);
    float half = (hi - lo) * 0.5f;
    /* A 1:n scale draws the section at 1/n size. */
    float k = (float) (1.0 / Math.max(1, pendScale));
    // The position is a percentage of the half extent: an extent of 80 gives half 40, and position
    // 25 cuts at offset 10.
    double off = pendPos / 100.0 * half;
    Render3D.Sect s = Render3D.section(Loader.lastMesh, axis, (float) off,
        (float) (pendSp * Math.max(1, pendScale)));
    String letter = view.sectLetter;
    List<Sketch.Ent> ents = d.placeSectionView(
        s, axis, sx, sy, k, letter, Ui.TEXT, Ui.DIM);
    // If nothing was produced, no feature is recorded and the placement tool stays armed.
    if (ents.isEmpty()) return;
    /* Record it as one section-view feature so it can be edited later. */
    d.recordSectionView(axis, (float) pendPos, (float) pendSp, k, ents);
    // Letters cycle A, B, C, then back to A; any other letter restarts at A.
    view.sectLetter = "A".equals(letter) ? "B" : ("B".equals(letter) ? "C" : "A");
    // After a successful placement the tool returns to select and the ribbon highlight follows.
    activeTool = "select"; view.setTool(activeTool);
    buildButtons(); view.invalidate(); updateStatus();
  }

  /** Re-cut or restyle an existing section-view feature in place. */
  private void applySectionEdit(Sketch.Doc.Feature f, int axis, double pos,
                                double sp, double cscale) {
    Sketch.Doc d = view.doc();
    // Same 1:n to factor conversion as placement, with the scale clamped to at least 1.
    float k = (float) (1.0 / Math.max(1.0, cscale));
    // A new axis, or a position moved by more than 0.001, means the part must be cut again;
    // otherwise only spacing and scale are restyled.
    boolean recut = axis != (int) f.a || Math.abs(pos - f.b) > 1e-3;
    if (recut) {
      // The mesh is needed only for a recut; a restyle works from the stored entities alone.
      if (Loader.lastMesh == null) {
        Notice.showStatic(act, root, Lang.t(
            "Open the part to move its cutting plane",
            "افتح القطعة لنقل مستوى القطع"), IconView.T_SECTIONVIEW); return;
      }
      float[] b = Loader.lastMesh.bounds();
      float lo = axis == 0 ? b[0] : (axis == 1 ? b[1] : b[2]);
      float hi = axis == 0 ? b[3] : (axis == 1 ? b[4] : b[5]);
      float half = (hi - lo) * 0.5f;
      // Same offset and spacing maths as placeSectionAt, so an edited cut matches a freshly placed
      // one.
      Render3D.Sect s = Render3D.section(Loader.lastMesh, axis,
          (float) (pos / 100.0 * half), (float) (Math.max(1, cscale) * sp));
      // A false result from the document skips the redraw and status update.
      if (!d.recutSectionView(f, s, axis, (float) pos, (float) sp, k,
          Ui.TEXT, Ui.DIM)) return;
    } else if (!d.restyleSectionView(f, (float) sp, k,
        Ui.TEXT, Ui.DIM)) {
      return;
    }
    view.invalidate(); updateStatus();
  }

  /**
   * Returns the lower corner for a dw by dh block placed beside the existing geometry.
   */
  public static float[] nextSectionSpot(Sketch.Doc d, float dw, float dh) {
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
    float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    for (Sketch.Ent e : d.ents) {
      // Only entities with at least one point have bounds.
      if (e.p == null || e.p.length < 2) continue;
      float[] b = e.bounds();
      if (b[0] < minX) minX = b[0];
      if (b[1] < minY) minY = b[1];
      if (b[2] > maxX) maxX = b[2];
      if (b[3] > maxY) maxY = b[3];
    }
    // No entity counted, so the fixed spot 60, 100 is used.
    if (maxX == -Float.MAX_VALUE) return new float[] { 60, 100 };  // empty sheet
    /* Just to the right of the geometry, vertically centred on it. */
    float x = maxX + 24, y = (maxY + minY) * 0.5f - dh * 0.5f;
    // With maxX at 200, x becomes 224 and 224 + 80 = 304 passes 284, so the block moves to minX
    // and minY − dh − 24 instead.
    if (x + dw > 284f) {
      /* No room to the right, drop below instead. */
      x = Math.max(16, minX); y = minY - dh - 24;
    }
    // Keeps the spot at least 16 from the bottom edge: the fallback above can give y = 40 − 60 −
    // 24 = −44, which becomes 16.
    if (y < 16) y = 16;
    return new float[] { x, y };
  }


  /**
   * Maps a tool key to an icon code; the first matching test wins, and an unknown key falls back
   * to the same code as "line".
   */
  private int iconFor(String k) {
    if ("line".equals(k)) return IconView.T_LINE;
    if ("polyline".equals(k)) return IconView.T_POLYLINE;
    if ("rect".equals(k)) return IconView.T_RECT;
    if ("circle".equals(k) || "circle3".equals(k)) return IconView.T_CIRCLE;
    if ("arc".equals(k) || "arc3".equals(k)) return IconView.T_ARC;
    if ("polygon".equals(k)) return IconView.T_POLYGON;
    if ("text".equals(k)) return IconView.T_TEXT;
    if ("move".equals(k)) return IconView.T_MOVE;
    if ("copy".equals(k)) return IconView.T_COPY;
    if ("rotate".equals(k)) return IconView.T_ROTATE;
    if ("scale".equals(k) || "sheetScale".equals(k)) return IconView.T_SCALE;
    if ("lineType".equals(k) || "ltype".equals(k)) return IconView.T_LTYPE;
    if ("centerMark".equals(k) || "center".equals(k)) return IconView.T_CENTER;
    if ("patternRect".equals(k) || "patrect".equals(k)) return IconView.T_PAT_RECT;
    if ("patternCirc".equals(k) || "patcirc".equals(k)) return IconView.T_PAT_CIRC;
    if ("hatch".equals(k)) return IconView.T_HATCH;
    if ("boltCircle".equals(k) || "bolt".equals(k)) return IconView.T_BOLT;
    if ("dimStyle".equals(k) || "dimstyle".equals(k)) return IconView.T_DIMSTYLE;
    if ("sectionLine".equals(k) || "section".equals(k)) return IconView.T_SECTIONLINE;
    if ("sectionView".equals(k) || "sectionview".equals(k)) return IconView.T_SECTIONVIEW;
    if ("mirror".equals(k)) return IconView.T_MIRROR;
    if ("offset".equals(k)) return IconView.T_OFFSET;
    if ("fillet".equals(k)) return IconView.T_FILLET;
    if ("chamfer".equals(k)) return IconView.T_CHAMFER;
    if ("trim".equals(k)) return IconView.T_TRIM;
    if ("extend".equals(k)) return IconView.T_EXTEND;
    if ("delete".equals(k)) return IconView.T_DELETE;
    if ("dim".equals(k)) return IconView.T_DIM;
    if ("distance".equals(k)) return IconView.T_DIST;
    if ("radius".equals(k)) return IconView.T_RADIUS;
    if ("angle".equals(k)) return IconView.T_ANGLE;
    if ("select".equals(k)) return IconView.T_SELECT;
    if ("grid".equals(k) || "snapGrid".equals(k)) return IconView.T_GRID;
    if ("snapEnd".equals(k)) return IconView.T_SNAP_END; // snap to endpoint
    if ("snapMid".equals(k)) return IconView.T_SNAP_MID; // snap to midpoint
    if ("snapCenter".equals(k)) return IconView.T_CENTER; // snap to centre
    if ("snapInt".equals(k)) return IconView.T_SNAP_INT; // snap to intersection
    if ("snapPerp".equals(k)) return IconView.T_PERP; // snap to perpendicular
    if ("snapTan".equals(k)) return IconView.T_TAN; // snap to tangent
    if ("snapQuadrant".equals(k)) return IconView.T_BOLT;
    if ("snapNear".equals(k)) return IconView.T_PERP; // snap to nearest
    if ("sheetLayer".equals(k)) return IconView.SHEET_P;
    if ("export".equals(k)) return IconView.FOLDER; // DXF export
    if ("selectAll".equals(k)) return IconView.T_SELECT_ALL; // select everything
    if ("centreSheet".equals(k)) return IconView.T_CENTRE; // centre the drawing on the sheet
    if ("fitSheet".equals(k)) return IconView.T_FIT_SHEET; // fit the drawing to the sheet
    if ("sheet".equals(k)) return IconView.SHEET_L; // show/hide the sheet
    if ("fit".equals(k)) return IconView.T_FIT;
    if ("pan".equals(k)) return IconView.T_PAN;
    if ("zoomin".equals(k)) return IconView.T_ZOOM_IN;
    if ("zoomout".equals(k)) return IconView.T_ZOOM_OUT;
    return IconView.T_LINE;
  }

  /* ---------------- Tool dispatch ---------------- */

  /** Ask for the number a tool needs (offset, fillet, chamfer, polygon sides), then arm it. */
  private void askValue(String prompt) {
    if ("offset".equals(prompt)) {
      Surfaces.number(act, root,
          Lang.t("Offset distance", "مسافة الإزاحة"), IconView.PART,
          "mm", view.offsetDist, 1.0, 0.5, 500, false, v -> {
            // The value is stored and the tool armed only inside the callback, so the canvas tool
            // changes only once a value is accepted.
            view.offsetDist = (float) v; view.setTool("offset"); });
    } else if ("fillet".equals(prompt)) {
      Surfaces.number(act, root,
          Lang.t("Fillet radius", "نصف قطر التدوير"), IconView.PART,
          "mm", view.filletR, 0.5, 0.1, 200, false, v -> {
            view.filletR = (float) v; view.setTool("fillet"); });
    } else if ("chamfer".equals(prompt)) {
      Surfaces.number(act, root,
          Lang.t("Chamfer distance", "مسافة الشطف"), IconView.PART,
          "mm", view.chamferD, 0.5, 0.1, 200, false, v -> {
            view.chamferD = (float) v; view.setTool("chamfer"); });
    } else if ("polygon".equals(prompt)) {
      Surfaces.number(act, root,
          Lang.t("Polygon sides", "عدد أضلاع المضلع"), IconView.PART,
          Lang.t("sides", "ضلع"), view.polySides, 1.0, 3, 64, true, v -> {
            // Sides are whole numbers from 3 to 64; the value is rounded before it is stored.
            view.polySides = (int) Math.round(v); view.setTool("polygon"); });
    }
  }

  /** Toggles and one-shot commands act at once; drawing tools are armed on the canvas. */
  private void useTool(String k) {
    if ("offset".equals(k) || "fillet".equals(k) || "chamfer".equals(k)
        || "polygon".equals(k)) {            // ask for the value, then arm
      // The card is lit before the dialog opens, so the choice shows at once while the value is
      // being typed.
      activeTool = k; buildButtons(); askValue(k); return;
    }
    /* Toggles fire once and never arm a tool. */
    if ("grid".equals(k)) { view.showGrid = !view.showGrid; view.invalidate(); return; }
    // Snap switches are document fields, so they travel with the drawing; activeTool and the armed
    // tool are left unchanged.
    if ("snapEnd".equals(k)) { view.doc().snapEnd = !view.doc().snapEnd; updateStatus(); return; }
    if ("snapMid".equals(k)) { view.doc().snapMid = !view.doc().snapMid; updateStatus(); return; }
    if ("snapCenter".equals(k)) { view.doc().snapCenter = !view.doc().snapCenter; updateStatus(); return; }
    if ("snapIntersect".equals(k)) { view.doc().snapIntersect = !view.doc().snapIntersect; updateStatus(); return; }
    if ("snapGrid".equals(k)) { view.doc().snapGrid = !view.doc().snapGrid; updateStatus(); return; }
    if ("snapPerp".equals(k)) { view.doc().snapPerp = !view.doc().snapPerp; updateStatus(); return; }
    if ("snapTan".equals(k)) { view.doc().snapTan = !view.doc().snapTan; updateStatus(); return; }
    if ("snapQuadrant".equals(k)) { view.doc().snapQuadrant = !view.doc().snapQuadrant; updateStatus(); return; }
    if ("snapNear".equals(k)) { view.doc().snapNear = !view.doc().snapNear; updateStatus(); return; }
    if ("sheetLayer".equals(k)) { view.doc().showSheetLayer = !view.doc().showSheetLayer; view.invalidate(); updateStatus(); return; }

    /* Zoom buttons step the zoom; a notice says when the limit is reached. */
    if ("zoomin".equals(k) || "zoomout".equals(k)) {
      boolean in = "zoomin".equals(k);
      int r = view.zoomStep(in);
      // The zoom key becomes the highlighted card even though no canvas tool is armed here.
      activeTool = k; buildButtons(); updateStatus();
       if (r == 2) Notice.showStatic(act, root, in
           ? Lang.t("As large as the drawing goes", "الرسمة وصلت لأكبر حجم")
           : Lang.t("As small as the drawing goes", "الرسمة وصلت لأصغر حجم"),
           in ? IconView.T_ZOOM_IN : IconView.T_ZOOM_OUT);
      return;
    }
    if ("selectAll".equals(k)) { selectAll(); return; }
    if ("fitSheet".equals(k)) { fitToSheet(); return; }
    if ("centreSheet".equals(k)) {
      // centreOnSheet returns false when there is nothing to move, which selects the second
      // message.
      boolean ok = view.centreOnSheet();
      updateStatus();
      Notice.showStatic(act, root, ok
          ? Lang.t("Set in the middle of the sheet", "اتوسطت في نص اللوحة")
          : Lang.t("Nothing to centre", "مفيش حاجة تتوسط"), IconView.T_CENTRE);
      return;
    }

    if ("export".equals(k)) { exportDxf(); return; }
    if ("sheet".equals(k)) {                               // show/hide the sheet
      // Sheet visibility also decides whether DXF export includes the sheet, since exportDxf
      // passes view.showSheet to the writer.
      view.showSheet = !view.showSheet; view.invalidate(); return;
    }
    if ("sectionView".equals(k)) { openSectionSheet(null); return; }
    if ("sectionLine".equals(k)) {
      /* The next two taps place the cutting-plane line. */
      activeTool = "sectionLine"; view.setTool(activeTool);
      buildButtons(); updateStatus();
      Notice.showStatic(act, root, Lang.t(
          "Tap the two ends of the cutting plane",
          "اضغط طرفي خط المقطع"), IconView.T_SECTIONLINE); return;
    }
    if ("dimStyle".equals(k)) {
      // The dialog edits the document's dimension style; its callback only repaints and refreshes
      // the status.
      Surfaces.dimStyle(act, root, view.doc().dimStyle,
          () -> { view.invalidate(); updateStatus(); }); return;
    }
    if ("hatch".equals(k)) {
      /* A hatch fills the selected profile, so something must be selected. */
      if (view.selCount() == 0) {
        Notice.showStatic(act, root, Lang.t(
            "Select the profile to fill first",
            "حدد الشكل المراد تهشيره أولًا"), IconView.T_HATCH); return;
      }
      Surfaces.hatch(act, root, view.hatchKind, view.hatchSpacing, view.hatchAngle,
          (kind, spacing, angle) -> {
            // The chosen kind, spacing and angle are stored on the view, so the next hatch dialog
            // opens with them, then applied to the selection.
            view.hatchKind = kind; view.hatchSpacing = (float) spacing; view.hatchAngle = (float) angle;
            view.applyHatch(kind, (float) spacing, (float) angle);
            updateStatus();
          }); return;
    }
    if ("boltCircle".equals(k)) {
      // The dialog seeds from the view's last bolt settings and stores the new ones before arming
      // the tap that places the circle.
      Surfaces.boltCircle(act, root, view.boltCount, view.boltDia, view.boltNote, view.boltSuffix,
          (count, dia, note, suffix) -> {
            view.boltCount = count; view.boltDia = (float) dia;
            view.boltNote = note;  view.boltSuffix = suffix;
            /* The holes are chosen first; then the circle is placed by tapping. */
            activeTool = "boltCircle"; view.setTool(activeTool);
            buildButtons(); updateStatus();
            Notice.showStatic(act, root, Lang.t(
                "Tap the bolt circle", "اضغط دائرة الثقوب"), IconView.T_BOLT);
          });
      return;
    }
    if ("patternRect".equals(k) || "patternCirc".equals(k)) {
      /* A pattern repeats the selection, so something must be selected. */
      if (view.selCount() == 0) {
        Notice.showStatic(act, root, Lang.t(
            "Select what to repeat first",
            "حدد ما تريد تكراره أولًا"), IconView.T_SELECT); return;
      }
      if ("patternRect".equals(k)) {
        // Opens with fixed seeds (3 columns, 1 row, 20 by 20) each time, and applies the grid to
        // the selection as soon as it is confirmed.
        Surfaces.patternRect(act, root, 3, 1, 20, 20,
            (cols, rows, dx, dy) -> {
              view.applyRectPattern(cols, rows, (float) dx, (float) dy);
              updateStatus();
            });
      } else {
        // Opens with a count of 6 over 360 degrees. The callback's second and last values are not
        // used here; the count and angle are stored and the centre is taken from the next tap.
        Surfaces.patternCircular(act, root, 6, 360,
            (count, ignored, angle, rad) -> {
              view.patternN = count; view.patternAngle = (float) angle;
              activeTool = "patternCirc"; view.setTool(activeTool);
              buildButtons(); updateStatus();
              Notice.showStatic(act, root, Lang.t(
                  "Tap the centre of the pattern",
                  "اضغط مركز النمط"), IconView.T_PAT_CIRC);
            });
      }
      return;
    }
    if ("lineType".equals(k)) {
      /* Applies to the selection, or sets the style for new lines when nothing is selected. */
      Surfaces.lineType(act, root, view.selectedLineType(), (curStyle) -> {
        if (view.selCount() > 0)
          view.doc().setLineType(view.selection(), curStyle);
        else
          view.doc().curStyle = curStyle;
        view.invalidate(); buildButtons(); updateStatus();
      });
      return;
    }
    if ("centerMark".equals(k)) {
      /* With items selected this marks every selected item at once and leaves
         the active tool alone. */
      if (view.selCount() > 0) {
        for (Sketch.Ent e : view.selection()) view.doc().centerMark(e);
        view.invalidate(); updateStatus();
        return;
      }
      /* No selection: arm the tool. */
      activeTool = k; view.setTool(k); buildButtons(); updateStatus();
      return;
    }
    /* Step to the next sheet scale. */
    if ("sheetScale".equals(k)) {
      // Steps the document scale to the next value; the card is rebuilt to show it.
      view.doc().scale = Sketch.nextScale(view.doc().scale);
      view.invalidate(); buildButtons(); updateStatus();
      return;
    }
    // Any other key is a drawing tool: highlight it, arm it on the canvas and show its name.
    activeTool = k; view.setTool(k); buildButtons(); updateStatus();
  }

  /** Switch to a ribbon tab. */
  public void showTab(String id) { tab = id; openGroup = null; buildTabs(); buildButtons(); }

  /** Open a ribbon page directly. */
  public void showPage(int p) { openGroup = "g" + Math.max(0, p) * 4; buildButtons(); buildPager(); }

  /**
   * The active pill is filled gold with INK text; the inactive one is outlined.
   */
  private TextView sheetPill(String label, boolean active, Runnable tap) {
    TextView pill = Ui.text(act, label,
        hPillSp, active ? Ui.INK : Ui.TEXT, true);
    pill.setGravity(Gravity.CENTER);
    pill.setPadding(
        Ui.dp(act, hPillPadDp), Ui.dp(act, 5),
        Ui.dp(act, hPillPadDp), Ui.dp(act, 5));
    pill.setBackground(active
        ? Ui.round(Ui.GOLD, Ui.dp(act, 12))
        : Ui.roundStroke(Ui.PANEL2, Ui.LINE, Ui.dp(act, 12)));
    pill.setOnClickListener(v -> tap.run());
    return pill;
  }

  /** Toggle the PathFinder drawer. */
  public void showPathFinderDrawer() { togglePathFinder(); }

  /** Turn ortho on and light its tile. */
  public void showOrthoOn() {
    // Turns ortho on and paints the tile the same way the tile's own listener does, without
    // touching the status row or the tile label.
    view.setOrtho(true);
    if (orthoTileRef != null) {
      orthoTileRef.setBackground(Ui.round(
          Ui.ACCENT, Ui.dp(act, 10)));
    }
    if (orthoIconRef != null) orthoIconRef.setColor(0xFF141008);
  }
  /** Forward a hover point to the canvas. */
  public void hoverAt(float sx, float sy) { view.hoverAt(sx, sy); }

  /** Open the text editor on the first text note on the sheet, if any. */
  public void showEditText() {
    // Type 5 entities carry text; the first one found in document order is opened.
    for (Sketch.Ent e : view.doc().ents) {
      if (e.type == Sketch.TEXT) { editText(e); return; }
    }
  }
  /** Show a fixed selection window on the sheet. */
  public void showWindowSelect() { view.showWindowSelect(16, 16, 184, 134); }
  /** Show the perpendicular snap marker at a fixed point. */
  public void showSnapPerp() { view.showSnapAt(100, 30, 6); }

  /** Open the properties sheet on the first entity, if any. */
  public void showFirstProperties() {
    // An empty document opens nothing.
    if (view.doc().ents.isEmpty()) return;
    openProperties(view.doc().ents.get(0));
  }

  /**
   * A name and value row. The value is drawn gold and bold, and the row is tappable only when an
   * edit action is given.
   */
  private LinearLayout propRow(String name, String value, Runnable edit) {
    LinearLayout r = Ui.row(act);
    r.setBackground(Ui.round(Ui.PANEL2, Ui.dp(act, 12)));
    Ui.pad(r, act, 12, 10, 12, 10);
    LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = Ui.dp(act, 6);
    r.setLayoutParams(lp);
    r.addView(Ui.text(act, name, 14f, Ui.TEXT, false), Ui.lp(0, WRAP_CONTENT, 1));
    r.addView(Ui.text(act, value, 14f, Ui.GOLD, true), Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
    if (edit != null) r.setOnClickListener(v -> edit.run());
    return r;
  }

  /** Properties sheet for one entity; editable rows open a number dialog. */
  private void openProperties(final Sketch.Ent e) {
    // A null entity opens no sheet.
    if (e == null) return;
    final String mm = Lang.t("mm", "مم");
    SheetDialog.show(act, root, Lang.t("Properties", "خصائص"), IconView.T_DIM, col -> {
      // Type 1 is a segment with start p[0], p[1] and end p[2], p[3].
      if (e.type == Sketch.LINE) {
        final float len = (float) Math.hypot(e.p[2] - e.p[0], e.p[3] - e.p[1]);
        final float ang = (float) Math.toDegrees(Math.atan2(e.p[3] - e.p[1], e.p[2] - e.p[0]));
        // The row text uses the length when the sheet opened, but the dialog recomputes it on tap.
        // The new length scales the end along the same direction: start 0,0 and end 3,4 (length 5)
        // set to 10 gives k = 2 and end 6,8.
        col.addView(propRow(Lang.t("Length", "الطول"), Sketch.fmt(len) + " " + mm, () ->
            edit(Lang.t("Length", "الطول"), mm, (float) Math.hypot(e.p[2] - e.p[0], e.p[3] - e.p[1]), 1, 0.01, 1e5, false,
                v -> { float L = (float) Math.hypot(e.p[2] - e.p[0], e.p[3] - e.p[1]);
                  // A zero-length segment has no direction, so the end is placed the typed length
                  // along X from the start.
                  if (L < 1e-4f) { e.p[2] = e.p[0] + (float) v; return; }
                  float k = (float) v / L; e.p[2] = e.p[0] + (e.p[2] - e.p[0]) * k; e.p[3] = e.p[1] + (e.p[3] - e.p[1]) * k; })));
        col.addView(propRow(Lang.t("Angle", "الزاوية"), Sketch.fmt(ang) + "°", () ->
            edit(Lang.t("Angle", "الزاوية"), "°",
                (float) Math.toDegrees(Math.atan2(e.p[3] - e.p[1], e.p[2] - e.p[0])), 1, -360, 360, false,
                v -> { float L = (float) Math.hypot(e.p[2] - e.p[0], e.p[3] - e.p[1]); double r = Math.toRadians(v);
                  e.p[2] = e.p[0] + (float) Math.cos(r) * L; e.p[3] = e.p[1] + (float) Math.sin(r) * L; })));
        // Coordinates are edited one at a time through xy, by index into p.
        col.addView(propRow(Lang.t("Start X", "بداية X"), Sketch.fmt(e.p[0]), xy(e, 0)));
        col.addView(propRow(Lang.t("Start Y", "بداية Y"), Sketch.fmt(e.p[1]), xy(e, 1)));
        col.addView(propRow(Lang.t("End X", "نهاية X"), Sketch.fmt(e.p[2]), xy(e, 2)));
        col.addView(propRow(Lang.t("End Y", "نهاية Y"), Sketch.fmt(e.p[3]), xy(e, 3)));
      } else if (e.type == Sketch.CIRCLE || e.type == Sketch.ARC) {
        col.addView(propRow(Lang.t("Centre X", "مركز X"), Sketch.fmt(e.p[0]), xy(e, 0)));
        col.addView(propRow(Lang.t("Centre Y", "مركز Y"), Sketch.fmt(e.p[1]), xy(e, 1)));
        col.addView(propRow(Lang.t("Radius", "نصف القطر"), Sketch.fmt(e.r) + " " + mm, () ->
            edit(Lang.t("Radius", "نصف القطر"), mm, e.r, 1, 0.01, 1e5, false, v -> e.r = (float) v)));
        if (e.type == Sketch.ARC) {
          col.addView(propRow(Lang.t("Start angle", "زاوية البداية"), Sketch.fmt(e.a0) + "°", () ->
              edit(Lang.t("Start angle", "زاوية البداية"), "°", e.a0, 1, -360, 360, false, v -> e.a0 = (float) v)));
          col.addView(propRow(Lang.t("End angle", "زاوية النهاية"), Sketch.fmt(e.a1) + "°", () ->
              edit(Lang.t("End angle", "زاوية النهاية"), "°", e.a1, 1, -360, 360, false, v -> e.a1 = (float) v)));
        }
      } else if (e.type == Sketch.TEXT) {
        /* The text itself is shown read-only; height and rotation are editable. */
        col.addView(propRow(Lang.t("Text", "النص"), e.text == null || e.text.isEmpty() ? "-" : e.text, null));
        col.addView(propRow(Lang.t("Height", "الارتفاع"), Sketch.fmt(e.h) + " " + mm, () ->
            edit(Lang.t("Height", "الارتفاع"), mm, e.h, 0.5, 0.5, 500, false, v -> e.h = (float) v)));
        col.addView(propRow(Lang.t("Rotation", "الدوران"), Sketch.fmt(e.rot) + "°", () ->
            edit(Lang.t("Rotation", "الدوران"), "°", e.rot, 5, -360, 360, false, v -> e.rot = (float) v)));
      } else if (e.type == Sketch.DIM) {
        col.addView(propRow(Lang.t("Offset", "الإزاحة"), Sketch.fmt(e.off) + " " + mm, () ->
            edit(Lang.t("Offset", "الإزاحة"), mm, e.off, 1, -500, 500, false, v -> e.off = (float) v)));
      } else {
        // Other types show their bounding-box width and height, read-only.
        float[] bb = e.bounds();
        col.addView(propRow(Lang.t("Width", "العرض"), Sketch.fmt(bb[2] - bb[0]) + " " + mm, null));
        col.addView(propRow(Lang.t("Height", "الارتفاع"), Sketch.fmt(bb[3] - bb[1]) + " " + mm, null));
      }
    }, Lang.t("Done", "تم"), SheetDialog::closeAll,
    Lang.t("Delete", "حذف"), () -> { view.doc().delete(e); SheetDialog.closeAll();
      view.invalidate(); updateStatus(); });
  }
  /**
   * Callback that writes one typed value into an entity field.
   */
  private interface Set { void to(double v); }
  /**
   * Even indexes are X and odd ones Y: index 3 edits the end Y of a segment.
   */
  private Runnable xy(final Sketch.Ent e, final int i) {
    return () -> { final boolean isX = i % 2 == 0;
      edit(isX ? "X" : "Y", Lang.t("mm", "مم"), e.p[i], 1, -1e5, 1e5, false, v -> e.p[i] = (float) v); };
  }
  private void edit(String label, String unit, double cur, double step, double lo, double hi, boolean isInt, Set s) {
    // After writing the value the callback closes every open sheet, including the properties
    // sheet, so that sheet never shows stale numbers. One edit is one undo step, and bound
    // dimensions and features follow it.
    Surfaces.number(act, root, label, IconView.T_DIM, unit, cur, step, lo, hi, isInt, v -> {
      view.doc().checkpoint();
      s.to(v); view.doc().syncDims(); view.doc().rebuildFeatures(); view.invalidate(); SheetDialog.closeAll(); updateStatus(); });
  }

  /** Ask for a text note and its height, then place it at the tapped point. */
  private void askText(final float sx, final float sy) {
    // The dialog seeds the height from the last note; the new height is stored on the view before
    // the note is added at the tapped screen point.
    Surfaces.text(act, root, Sketch.fmt(view.textHeight),
        (s, h) -> { view.textHeight = (float) h; view.addTextAt(sx, sy, s); });
  }

  private void save() {
    Sketch.Doc d = view.doc();
    // A blank or missing name is replaced by a fixed default before saving, and that default stays
    // on the document.
    if (d.name == null || d.name.trim().isEmpty()) d.name = "SolidEdge_1";
    host.onSketchSave(d.saveText(), d.name);
  }

  /** Rename the drawing; a blank or unchanged name is ignored. */
  private void renameDrawing() {
    // The old name is captured before the dialog opens, so the host is told both the old and the
    // new name.
    final String from = view.doc().name;
    Surfaces.rename(act, root, from, in -> {
      String name = in == null ? "" : in.trim();
      // An empty or unchanged name leaves the document, the label and the host untouched.
      if (name.isEmpty() || name.equals(from)) return;
      view.doc().name = name;
      if (docNameRef != null) docNameRef.setText(name);
      host.onSketchRename(from, name);
      view.invalidate();
      updateStatus();
    });
  }

  /** Dim undo/redo when there is nothing to undo or redo. The doc is read
   *  fresh every call rather than cached. */
  private void paintHistory() {
    if (view == null) return;            // called before the canvas exists
    Sketch.Doc d = view.doc();
    // Dims to 0.38 alpha when there is no history; a null document counts as having nothing to
    // undo or redo.
    if (undoBox != null) undoBox.setAlpha(d != null && d.canUndo() ? 1f : 0.38f);
    if (redoBox != null) redoBox.setAlpha(d != null && d.canRedo() ? 1f : 0.38f);
  }

  /* ---------------- top-bar helpers ---------------- */

  private LinearLayout.LayoutParams barLp(Activity activity, int leftGapDp) {
    // An hBoxDp square with the given leading margin, shared by every top-bar box after the
    // spacer.
    LinearLayout.LayoutParams lp = Ui.lp(
        Ui.dp(activity, hBoxDp), Ui.dp(activity, hBoxDp));
    lp.leftMargin = Ui.dp(activity, leftGapDp);
    return lp;
  }

  /** A bordered top-bar box holding one icon. */
  private View boxButton(int iconCode, String contentTag, Runnable run) {
    // Rounded bordered box with an 18 dp centred icon; the tag names the box's action.
    FrameLayout box = new FrameLayout(act);
    box.setBackground(Ui.roundStroke(
        Ui.PANEL2, Ui.LINE, Ui.dp(act, 11)));
    IconView ic = new IconView(act, iconCode, Ui.TEXT)
        .setStroke(Ui.dp(act, 1.8f));
    box.addView(ic, new FrameLayout.LayoutParams(
        Ui.dp(act, 18), Ui.dp(act, 18), Gravity.CENTER));
    box.setOnClickListener(v -> run.run());
    box.setTag(contentTag);
    return box;
  }

  /** Select every object on the sheet and report how many. */
  private void selectAll() {
    view.selectAll();
    updateStatus();
    // Runs after the selection changes so the select-all icon reflects the new count.
    paintSelectAll();
    // Reports the count, or says nothing was selectable.
    Notice.showStatic(act, root, view.selCount() > 0
        ? Lang.t(view.selCount() + " selected",
            view.selCount() + " محدد")
        : Lang.t("Nothing to select", "مفيش حاجة تتحدد"), IconView.T_SELECT_ALL);
  }

  /** Fit the whole drawing to the sheet and report the scale used. */
  private void fitToSheet() {
    // fitToSheet returns false when there is nothing to fit; only a message is shown and the
    // status is left as it was.
    if (!view.fitToSheet()) {   // feedback even when there is nothing to fit
         Notice.showStatic(act, root, Lang.t("Nothing to set on the sheet",
             "مفيش حاجة تتظبط"), IconView.T_FIT_SHEET); return;
     }
    updateStatus();
    paintSelectAll();
    // The fit factor is reported as a rounded percentage: 0.75 shows 75%.
    int pct = Math.round(view.lastFitScale() * 100);
    Notice.showStatic(act, root, Lang.t(
        "Drawing set on the sheet at " + pct + "%",
        "الرسمة اتظبطت في اللوحة على " + pct + "%"), IconView.T_FIT_SHEET);
  }

  /** Light the select-all box while everything is selected. */
  private void paintSelectAll() {
    if (selAllIcon == null) return;
    // Lit only when the selection is non-empty and equals the selectable count, so an empty
    // drawing never lights it.
    boolean all = view.selCount() > 0 && view.selCount() == view.selectableCount();
    selAllIcon.setColor(all ? Ui.GOLD : Ui.TEXT);
  }

  /** Save the sheet as .dxf. */
  private void exportDxf() {
    // Saving and downloading both hand the same DXF text to the host's download callback; the
    // sheet frame is included exactly when it is shown.
    Surfaces.saveDxf(act, root, view.doc().name + ".dxf", "dxf", new Surfaces.SavePick() {
      @Override public void save(String n) {
        host.onSketchDownload(DxfFile.write(view.doc(), view.showSheet), n); }
      @Override public void download(String n) {
        host.onSketchDownload(DxfFile.write(view.doc(), view.showSheet), n); }
    });
  }

  /** Edit a text note's content and height, as one undo step. */
  private void editText(final Sketch.Ent e) {
    Surfaces.text(act, root, Lang.t("Edit text", "تعديل النص"),
        Lang.t("Save", "حفظ"), e.text, Sketch.fmt(e.h), (s, h) -> {
      // The checkpoint is taken before the note changes, so one undo restores both the old text
      // and the old height.
      view.doc().checkpoint();          // one edit, one undo step
      e.text = s; e.h = (float) h; view.invalidate(); updateStatus(); });
  }

  /** Retype a dimension's value. */
  private void editDim(final Sketch.Ent dim) {
    // Seeds with the dimension's current value, accepts 0.1 to 100000 in steps of 1 and writes
    // through the document's setDimValue.
    edit(Lang.t("Dimension (mm)", "القياس (مم)"), "mm", dim.dimValue(),
        1.0, 0.1, 100000, false, v -> {
          view.doc().setDimValue(dim, (float) v);
          // Copies built on the changed geometry, such as bolt holes, follow it.
          view.doc().rebuildFeatures();
          view.invalidate(); updateStatus(); });
  }

  public SketchView view() { return view; }

  private void updateStatus() {
    // Keep the undo/redo dimming in step with every status change.
    paintHistory();
    // The tool name comes from the canvas's armed tool, not from the highlighted ribbon card.
    stTool.setText(arabic ? arabicTool(view.tool()) : englishTool(view.tool()));
    stSel.setText(Lang.t(view.selCount() + " selected", view.selCount() + " محدد"));
    /* Omit the figure rather than show "0 mm" for something with no length. */
    float ln = view.measure(); float an = view.measureAngle();
    String mm  = Lang.t(" mm", " مم");
    String len = ln < 0 ? "" : Sketch.fmt(ln) + ("angle".equals(view.tool()) ? "\u00b0" : mm);
    // Locale.US keeps the angle in ASCII digits with a dot. The left-to-right marks keep number
    // and degree sign in order inside Arabic text, e.g. the length followed by "30.0°".
    stMeasure.setText(ln < 0 || an < 0 ? len
        : len + "  \u200e" + String.format(Locale.US, "%.1f", an) + "\u00b0\u200e");
    float[] at = view.pointer();
    stCoord.setText(String.format(Locale.US, "X %.1f  Y %.1f", at[0], at[1]));
  }

  /** Arabic name of a tool, from the ribbon. */
  private String arabicTool(String id) {
    // Scans every tab, so the first tool with a matching key names it; an unknown id shows the
    // localized word for select.
    for (Ribbon.Tab t : Ribbon.TABS) for (Ribbon.Tool tl : t.tools)
      if (tl.key.equals(id)) return tl.ar;
    return Lang.t("select", "تحديد");
  }

  /** English name of a tool, from the ribbon. */
  private String englishTool(String id) {
    // Same scan as arabicTool, returning the English label and "select" when nothing matches.
    for (Ribbon.Tab t : Ribbon.TABS) for (Ribbon.Tool tl : t.tools)
      if (tl.key.equals(id)) return tl.en;
    return "select";
  }

  /* ---------------- Feature edit ---------------- */

  /** Open the editor that matches a feature's kind and update the feature in place. */
  private void editFeature(final Sketch.Doc.Feature f) {
    if (f == null) return;
    // Each feature kind reopens its dialog seeded from the stored fields.
    if (f.kind == Sketch.Doc.F_HATCH) {
      // A hatch keeps its pattern kind, with spacing in a and angle in b; c and d are passed
      // through unchanged.
      Surfaces.hatch(act, root, f.pattern, f.a, f.b, (kind, spacing, angle) -> {
        view.doc().updateFeature(f, kind, (float) spacing, (float) angle,
            f.c, f.d);
        view.invalidate(); updateStatus();
      });
    } else if (f.kind == Sketch.Doc.F_SECT) {
      /* Section view: reopen its dialog seeded with the recorded values. */
      openSectionSheet(f);
    } else if (f.kind == Sketch.Doc.F_BOLT) {
      // Empty stored strings mean the default callout and the default " BC" suffix, so the dialog
      // is seeded with those defaults.
      String def = Sketch.Doc.boltNote((int) f.a, f.b);
      String note = (f.s1 != null && !f.s1.isEmpty()) ? f.s1 : def;
      String suf = (f.s2 != null && !f.s2.isEmpty()) ? f.s2 : " BC";
      Surfaces.boltCircle(act, root, (int) f.a, f.b, note, suf,
          (count, dia, n, s2) -> {
            float d = (float) dia;
            /* Store only what differs from the default, so an untouched feature
               still reads as a standard callout. */
            String d2 = Sketch.Doc.boltNote(count, d);
            // A note equal to the default for the new count and diameter is stored as empty, so
            // the callout follows later edits of count or diameter.
            f.s1 = (n == null || n.equals(d2)) ? "" : n;
            f.s2 = (s2 == null || s2.equals(" BC")) ? "" : s2;
            view.doc().updateFeature(f, 0, count, d, f.c, f.d);
            view.invalidate(); updateStatus();
          });
    } else if (f.kind == Sketch.Doc.F_PAT_RECT) {
      // Grid pattern fields: columns in a, rows in b, spacing in c and d.
      Surfaces.patternRect(act, root, (int) f.a, (int) f.b, f.c, f.d,
          (cols, rows, dx, dy) -> {
            view.doc().updateFeature(f, 0, cols, rows, (float) dx, (float) dy);
            view.invalidate(); updateStatus();
          });
    } else if (f.kind == Sketch.Doc.F_PAT_CIRC) {
      // Circular pattern fields: count in a, angle in b; c and d pass through unchanged.
      Surfaces.patternCircular(act, root, (int) f.a, f.b,
          (count, ignored, angle, rad) -> {
            view.doc().updateFeature(f, 0, count, (float) angle, f.c, f.d);
            view.invalidate(); updateStatus();
          });
    }
  }

  /** Select every entity a feature made. */
  public void selectFeature(Sketch.Doc.Feature f) {
    if (f == null) return;
    List<Sketch.Ent> sel = new ArrayList<>();
    Sketch.Doc d = view.doc();
    // Ids in the feature's made list whose entities no longer exist are skipped.
    for (int id : f.made) {
      Sketch.Ent e = d.byId(id);
      if (e != null) sel.add(e);
    }
    // If none of the feature's entities remain, the current selection is left as it was.
    if (sel.isEmpty()) return;
    view.setSelection(sel);
    updateStatus();
  }

  /* ---------------- PathFinder + Model Views panels ---------------- */

  private Sketch.Doc doc() { return view.doc(); }

  /**
   * Where the closed drawer sits relative to its open position: off to the
   * right in Arabic, off to the left in English.
   */
  public static float drawerStartOffset(boolean arabic, float widthPx) {
    // The closed drawer is one full width off the docking side: 240 dp at density 3 is 720 px, so
    // +720 in Arabic and −720 in English.
    return arabic ? widthPx : -widthPx;
  }

  public View pathDrawer() { return pathDrawer; }

  private void slideIn(View drawer, int width) {
    // Starts the drawer off screen, then slides it to its docked place with deceleration.
    drawer.setTranslationX(drawerStartOffset(arabic, width));
    drawer.animate().translationX(0f).setDuration(DRAWER_MS)
        .setInterpolator(new DecelerateInterpolator()).start();
  }

  private void closeDrawer() {
    // Removes both views at once with no animation, for closing just before an editor or a rebuild
    // opens.
    if (pathDrawer != null) body.removeView(pathDrawer);
    if (pathScrim != null) body.removeView(pathScrim);
    pathDrawer = null; pathScrim = null;
  }

  private void closeDrawerAnimated() {
    View d = pathDrawer, s = pathScrim;
    if (d == null) return;
    // The fields are cleared before the animation, so a toggle during the slide builds a fresh
    // drawer; the old views are removed only when the slide ends.
    pathDrawer = null; pathScrim = null;
    d.animate().translationX(drawerStartOffset(arabic, Ui.dp(act, DRAWER_W)))
        .setDuration(DRAWER_MS)
        .setInterpolator(new DecelerateInterpolator())
        .withEndAction(() -> { body.removeView(d); if (s != null) body.removeView(s); })
        .start();
    // The scrim fades out over the same duration the drawer slides.
    if (s != null) s.animate().alpha(0f).setDuration(DRAWER_MS).start();
  }

  /* PathFinder: one row per feature (tap to edit, delete button to remove it
   * with everything it drew), then counts of dimensions, notes and line work. */
  private void togglePathFinder() {
    // A second call closes an open drawer; otherwise the drawer is built from the current document
    // each time it opens.
    if (pathDrawer != null) { closeDrawerAnimated(); return; }
    Sketch.Doc d = doc();
    LinearLayout box = Ui.column(act);
    Ui.pad(box, act, 10, 12, 10, 12);
    box.addView(Ui.text(act, Lang.t("PathFinder", "شجرة المكونات"), 13.5f, Ui.GOLD, true));
    box.addView(Ui.text(act, d.name, 11.5f, Ui.DIM, false));
    for (final Sketch.Doc.Feature f : d.feats) {
      // Selects the feature's entities, closes the drawer at once and opens the feature's editor.
      View.OnClickListener edit2 = v -> { selectFeature(f); closeDrawer(); editFeature(f); };
      View.OnClickListener del = v -> {
        /* Name what is being deleted: the feature's first non-empty note text. */
        String what = Lang.t("this feature", "هذا العنصر");
        // Uses the first non-empty text entity the feature made, falling back to a generic phrase.
        for (int id2 : f.made) {
          Sketch.Ent e = view.doc().byId(id2);
          if (e != null && e.type == Sketch.TEXT && e.text != null && !e.text.isEmpty()) {
            what = e.text; break;
          }
        }
        Surfaces.confirm(act, root,
            Lang.t("Delete feature", "حذف العنصر"),
            Lang.t("This removes", "هذا يحذف")
                + "  \u200e" + what + "\u200e  "
                + Lang.t("and every line it drew on the sheet.",
                    "وكل خط رسمه على اللوحة."), Lang.t("Delete", "حذف"),
            () -> { view.doc().deleteFeature(f); closeDrawer();
                    view.invalidate(); updateStatus(); togglePathFinder(); });
      };
      if (f.kind == Sketch.Doc.F_SECT) {
        /* "Section A-A", then the axis and the scale. */
        String who = "A-A";
        for (int id2 : f.made) { Sketch.Ent e = d.byId(id2);
          if (e != null && e.type == Sketch.TEXT) who = e.text; }
        String ax = (int) f.a == 0 ? Lang.t("across X", "عرض X")
            : ((int) f.a == 1 ? Lang.t("across Y", "عرض Y") : Lang.t("across Z", "عرض Z"));
        // The stored factor is shown as a 1:n scale: d = 0.5 shows 1:2, and a factor at or below
        // 0.001 shows 1:1.
        if (f.d > 0.001f) ax += "   1:" + Sketch.fmt(1f / f.d); else ax += "   1:1";
        box.addView(SheetDialog.row2(act, IconView.T_SECTIONVIEW,
            Lang.t("Section", "مقطع") + "  " + who, "#" + f.id + "   " + ax, edit2, del));
      } else if (f.kind == Sketch.Doc.F_BOLT) {
        box.addView(SheetDialog.row2(act, IconView.T_BOLT,
            Lang.t("Bolt circle", "دائرة الثقوب"),
            "#" + f.id + "   " + Sketch.Doc.boltNote((int) f.a, f.b), edit2, del));
      } else {
        /* Hatches and patterns. */
        boolean hatch = f.kind == Sketch.Doc.F_HATCH;
        int icon = hatch ? IconView.T_HATCH : IconView.T_PAT_RECT;
        String label = Lang.t((hatch ? "Hatch" : "Pattern"),(hatch ? "تهشير" : "نمط")) + "  " + f.id;
        box.addView(SheetDialog.row2(act, icon, label, "", edit2, del));
      }
    }
    // Type 5 counts as notes, type 6 as dimensions, and every other type as line work.
    int lines = 0, texts = 0, dims = 0;
     for (Sketch.Ent e : d.ents) {
       if (e.type == Sketch.TEXT) texts++;
       else if (e.type == Sketch.DIM) dims++;
       else lines++;                                   // everything else counts as line work
     }
    box.addView(count(IconView.T_DIM,Lang.t("Dimensions", "الأبعاد"), dims));
    box.addView(count(IconView.T_TEXT, Lang.t("Notes",      "الملاحظات"),     texts));
    box.addView(count(IconView.T_LINE, Lang.t("Line work",  "الخطوط"), lines));
    ScrollView sc = new ScrollView(act); sc.setBackgroundColor(Ui.PANEL); sc.addView(box);
    pathDrawer = sc;
    pathScrim = new View(act);
    // The scrim dims the canvas with a theme-dependent colour; tapping it closes the drawer.
    pathScrim.setBackgroundColor(Ui.dark ? 0x9E000000 : 0x7A0A1018);
    pathScrim.setOnClickListener(v -> togglePathFinder());
    // The scrim is added before the drawer, so the drawer is drawn above it and receives its own
    // taps.
    body.addView(pathScrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    /* The drawer docks right in Arabic, left in English. */
    int dw = Ui.dp(act, DRAWER_W);
    FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(dw, MATCH_PARENT,
        arabic ? Gravity.RIGHT : Gravity.LEFT);
    body.addView(pathDrawer, dlp);
    // The scrim starts transparent and fades in alongside the slide.
    pathScrim.setAlpha(0f);
    pathScrim.animate().alpha(1f).setDuration(DRAWER_MS).start();
    slideIn(pathDrawer, dw);
  }

  /**
   * Icon, label and count in one row, used for the three totals at the foot of the drawer.
   */
  private LinearLayout count(int iconId, String label, int n) {
    LinearLayout r = Ui.row(act); Ui.pad(r, act, 10, 7, 8, 7);
    r.addView(new IconView(act, iconId, Ui.DIM).setStroke(Ui.dp(act, 1.6f)),
        Ui.lp(Ui.dp(act, 16), Ui.dp(act, 16)));
    TextView lb = Ui.text(act, label, 11.5f, Ui.TEXT, false);
    lb.setPadding(Ui.dp(act, 10), 0, 0, 0);
    r.addView(lb, Ui.lp(0, WRAP_CONTENT, 1));
    r.addView(Ui.text(act, String.valueOf(n), 11.5f, Ui.DIM, true));
    return r;
  }

  /* Model Views: a sheet docked on the right of the canvas with one row per
     view (Top / Front / Right / ISO); tapping a row fits the drawing. */
  private void toggleViews() {
    // Opens and closes with no animation, removing the sheet from the canvas frame directly.
    if (viewsSheet != null) { body.removeView(viewsSheet); viewsSheet = null; return; }
    viewsSheet = Ui.column(act);
    viewsSheet.setBackgroundColor(Ui.PANEL);
    Ui.pad(viewsSheet, act, 12, 12, 12, 12);
    viewsSheet.addView(Ui.text(act, Lang.t("Model Views", "المناظر"), 14f, Ui.GOLD, true));
    String[] views = new String[]{"Top", "Front", "Right", "ISO"};
    for (final String v : views) {
      LinearLayout row = Ui.row(act); row.setGravity(Gravity.CENTER_VERTICAL);
      Ui.pad(row, act, 10, 10, 10, 10);
      row.setBackground(Ui.roundStroke(Ui.PANEL2, Ui.LINE, Ui.dp(act, 10)));
      row.addView(new IconView(act, IconView.PART, Ui.ACCENT).setStroke(Ui.dp(act, 1.5f)),
          Ui.lp(Ui.dp(act, 16), Ui.dp(act, 16)));
      TextView lb = Ui.text(act, v, 12f, Ui.TEXT, false);
      LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); llp.leftMargin = Ui.dp(act, 10);
      row.addView(lb, llp);
      // Every row runs the same canvas fit, whichever view name it shows.
      row.setOnClickListener(x -> view.fit());
      LinearLayout.LayoutParams rp = Ui.lp(MATCH_PARENT, WRAP_CONTENT); rp.bottomMargin = Ui.dp(act, 8);
      viewsSheet.addView(row, rp);
    }
    /* Docked on the right of the canvas. */
    FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
        Ui.dp(act, 170), MATCH_PARENT, Gravity.RIGHT);
    body.addView(viewsSheet, vlp);
  }

  /** Width of the PathFinder and Model Views chips, in dp. */
  private int stripChipW = 94;
  /**
   * Tile views and their labels, at index 0 for Ortho and 1 for Fit.
   */
  private View[] stripBoxes;
  private TextView[] stripLabels;

  /**
   * Callbacks from this screen to its owner. The sheet switches default to doing nothing, so hosts
   * without sheets need not implement them.
   */
  public interface Host {
    default void onSheet2D() {}

    default void onSheet3D() {}

    void onLangToggle();

    void onSketchBack();

    /**
     * Receives the DXF text and the file name chosen in the export dialog.
     */
    void onSketchDownload(String text, String name);

    void onSketchOpen();

    /**
     * Called only after a real change of name, with the old and the new name.
     */
    void onSketchRename(String from, String to);

    /**
     * Receives the document's serialized text and its name, never blank by this point.
     */
    void onSketchSave(String text, String name);
  }
}
