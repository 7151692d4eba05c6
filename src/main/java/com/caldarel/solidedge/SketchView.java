/*
 * Custom Android View that paints a 2D sketch document and turns touch, mouse, wheel and key input
 * into edits chosen by a tool string. World coordinates are millimetres with y up; sx/sy and dx/dy
 * convert to and from screen pixels using scale and the origin ox/oy, and every painter, hit test
 * and snap goes through them. A press is snapped by the magnet and tracked through moves; the
 * release calls tap(), which adds points to picks until the active tool has enough of them, then
 * calls into the Doc. The selection lives in selSet, with sel always the last element of it. After
 * an edit the view fires host callbacks, directly or through changedByKey. onDraw reads the theme
 * every frame and draws, in order: the sheet, the grid, the imported background, the entities,
 * then the overlays and the snap cue.
 */
package com.caldarel.solidedge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.caldarel.solidedge.core.Emf;
import com.caldarel.solidedge.core.Sketch;
import com.caldarel.solidedge.core.SnapAssist;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Custom-painted 2D editor. Y is up (world), screen Y down. */
public class SketchView extends View {

    /**
     * Callbacks to the owner. onStatus follows view, tool or selection changes, and onChanged
     * follows document edits. Every call site checks for a null host, so the view works without
     * one.
     */
    public interface Host {
        void onStatus();           // status changed
        void onChanged();            // doc changed
        void onLongPress(Sketch.Ent e); // open properties
        /** Tap on a dimension in select mode -> edit its value. */
        void onEditDim(Sketch.Ent dim);
        /** Tap on a text in select mode -> edit its string + properties. */
        void onEditText(Sketch.Ent t);
        /** Pointer down/up while a draw tool is active. */
        void onGesture(boolean down);
        /** Text tool completed at a point. */
        void onAskText(float wx, float wy);
        /** A feature was picked (long-press / right-click) -> edit it. */
        default void onEditFeature(Sketch.Doc.Feature f) {}
    }

    /**
     * Receives the snapped world point when the placeSectionView tool is tapped. That tool does
     * nothing else, so with no placer set the tap has no effect.
     */
    public interface Placer { void at(float wx, float wy); }

    /**
     * Both limits are multiples of the larger sheet side and bound the selection's larger box side
     * in canScale. For a 297×210 sheet the allowed range is 5.94 mm to 1782 mm.
     */
    private static final float ZOOM_MIN_SHEETS = 0.02f;  // min size = sheet size /50
    private static final float ZOOM_MAX_SHEETS = 6f;     // max size = 6 sheet sizes
    /**
     * Applied only to finger touches while a draw tool is active, and converted to pixels through
     * density(). For example, 56 dp at density 2.75 gives 154 px.
     */
    static final float LIFT_DP = 56f;  // how far the drawn point sits above a fingertip when drawing (dp)
    /**
     * Return codes of zoomStep. They tell a caller whether the view zoomed, the drawing was
     * scaled, or the step was refused.
     */
    public static final int ZOOM_VIEW = 0;     // nothing selected -> view zoomed
    public static final int ZOOM_DRAWING = 1;  // the selection was scaled
    public static final int ZOOM_CAPPED = 2;   // the selection hit a size limit
    private Sketch.Doc doc = new Sketch.Doc();
    private Host host;
    /** Where the section-view placement tool puts a finished section. */
    public Placer placer;

    /**
     * Screen x = wx*scale + ox and screen y = height − (wy*scale + oy). fit, zoomAt, pinch, the
     * pan tool, the mouse pan and the arrow keys all rewrite these three values.
     */
    private float scale = 3f;          // px per mm
    private float ox = 40, oy = 40;    // screen position of world origin

    /**
     * p is used for strokes and fills and pt for text (set to monospace in the constructor). path
     * is a shared scratch path that is reset before each use.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Compared with equals() everywhere. A name that no branch of tap() matches falls through to
     * its generic pick-and-build code at the end.
     */
    private String tool = "select";
    public String sectLetter = "A";
    /**
     * World points picked so far by the current multi-step tool. The last entry anchors snapping,
     * the ortho lock and the rubber band. The list is cleared on tool change, on Escape and when a
     * tool completes.
     */
    private final List<float[]> picks = new ArrayList<>();
    /**
     * Set by fitToSheet to its final factor, which is at most 1.
     */
    private float lastFitScale = 1f;     // zoom of the last fit-to-sheet
    /**
     * sel mirrors the last element of selSet. first holds the entity from the first pick of
     * two-pick tools (angle, offset, fillet, chamfer, trim, extend, dim) until the second pick
     * consumes it.
     */
    private Sketch.Ent sel, first;
    private final List<Sketch.Ent> selSet = new ArrayList<>();
    /**
     * Sticky snap helper. It is reset on every press and release so each gesture starts with a
     * fresh grip, and during drags it is fed the smoothed pointer speed.
     */
    private final SnapAssist magnet = new SnapAssist();
    /**
     * speedDpMs is a smoothed pointer speed in dp per millisecond, rebuilt in ACTION_MOVE from
     * moveMs/moveX/moveY and passed to the magnet.
     */
    private long moveMs; private float moveX, moveY; private float speedDpMs; // touch-speed
    /**
     * The world point where the cursor, the rubber-band end and the snap marker are drawn. A
     * snapKind of 0 suppresses the marker.
     */
    private float[] snapAt;
    private int snapKind;                    // kind of the active snap
    private boolean hovering; private float hoverWX, hoverWY; // mouse hover -> navigation cursor
    /**
     * World corners of the window-select rectangle. banding stays true from a press on empty space
     * with the select tool until the release.
     */
    private float bandX0, bandY0, bandX1, bandY1; private boolean banding;
    /**
     * A measure of −1 means no reading, and a measureAngle of −1 hides the angle. measureLine is
     * {x0,y0,x1,y1} in world units.
     */
    private float[] measureLine; private float measure = -1; public float measureAngle = -1; // measure tool
    public float offsetDist = 5;   // distance for the offset tool (mm)
    public float filletR = 5, chamferD = 5; // last fillet/chamfer radius (mm)
    public int polySides = 6;          // polygon tool sides
    public float textHeight = 5;       // text tool height (mm)
    public boolean ortho = false;      // ortho lock: snap drawing to horiz/vert
    public boolean showGrid = true, showSheet = true;
    // theme colours for canvas pieces — set each frame (see onDraw)
    private int bgColor = 0xFF12161C, gridColor = 0xFF232A34, snapColor = 0xFF00B8A9, selColor = 0xFFFFB02E;

    /**
     * Both painters swap exactly this colour value for the theme's ink colour; every other colour
     * is drawn as stored. addTextAt stamps new text with it.
     */
    private static final int DEFAULT_INK = 0xFF1B2438;   // default ink: painted in the theme's ink colour
    public int hatchKind = 0; public float hatchSpacing = 4, hatchAngle = 45; // hatch default
    public int boltCount = 6; public float boltDia = 12;  // bolt-circle default
    /**
     * An empty or null note or suffix makes applyBoltCircle use the computed note or " BC".
     */
    public String boltNote = ""; public String boltSuffix = " BC"; // bolt-circle labels (empty = default)
    public int patternN = 6; public float patternAngle = 360; // circular pattern default

    public float scalePxPerMm() { return scale; }
    /**
     * Constant not read anywhere in this view.
     */
    public float fastDpPerMs() { return SnapAssist.FAST_DP_PER_MS; }
    // diagnostic: render a pull exactly like a held move-drag and report the
    // resolved point + whether the magnet holds it
    public float catchRadiusDp() { return SnapAssist.CATCH_DP; }
    /**
     * Exposes the magnet radius in world units, so it shrinks as the view zooms in.
     */
    public float catchTolWorld() { return snapTol(); }
    /**
     * The first follow call lands the magnet at `from` with zero speed, and the second drags it to
     * `to` at the given speed. Returns {x, y, kind, stuck ? 1 : 0}. The tool, the picks and the
     * pointer remain changed afterwards.
     */
    public float[] renderStuckFollow(String tool, float ax, float ay,
                                     float fromX, float fromY, float toX, float toY,
                                     float speedDpMs) {
        this.tool = tool;
        picks.clear();
        picks.add(new float[]{ax, ay});          // the aperture grip
        magnet.reset();
        magnet.follow(doc, fromX, fromY, snapTol(), 0f);   // land the magnet on a target
        float[] r = magnet.follow(doc, toX, toY, snapTol(), speedDpMs); // drag off
        snapAt = new float[]{r[0], r[1]}; snapKind = (int) r[2];
        // The lifted pointer is clamped to 0 so it never sits above the view's top edge.
        lastX = sx(toX); lastY = Math.max(0, sy(toY));    // the pointer, screen px
        invalidate();
        return new float[]{r[0], r[1], r[2], magnet.stuck() ? 1f : 0f};
    }

    // DIAGNOSTIC: render a specific snap marker at a world point
    public void renderSnapKind(int kind, float wx, float wy) {
        // The magnet is reset so no held grip competes with the forced marker.
        magnet.reset();
        snapAt = new float[]{wx, wy};
        snapKind = kind;
        invalidate();
    }

    /**
     * Only these tools get the finger lift and the onGesture callbacks. All other tools use the
     * raw touch point.
     */
    private boolean isDrawTool(String t){
        return "line".equals(t) || "polyline".equals(t) || "rect".equals(t) || "circle".equals(t)
                || "circle3p".equals(t)
                || "arcC".equals(t) || "arc3p".equals(t) || "polygon".equals(t);
    }

    // ----- public api -----
    public void setHost(Host h) { host = h; }
    /**
     * Picks and selection refer to the previous document, so they are dropped before the view is
     * refitted to the new one.
     */
    public void setDoc(Sketch.Doc d) { doc = d; picks.clear(); sel = null; selSet.clear(); fit(); }
    public Sketch.Doc doc() { return doc; }
    public String tool() { return tool; }
    public int selCount() { return selSet.size(); }
    /** Apply a hatch to the current selection. */
    public void applyHatch(int kind, float spacing, float angle) {
        // With no selection this returns silently and does not fire onChanged.
        if (doc == null || selSet.isEmpty()) return;
        int c = Ui.dark ? 0xFF8FA3BF : 0xFF5C6B80;
        // The document receives a copy of selSet, not the live list.
        doc.hatch(new ArrayList<>(selSet), kind, spacing, angle, c);
        invalidate(); changedByKey();
    }
    /** Bolt circle on the circle the user clicked on. */
    public void applyBoltCircle(float wx, float wy) {
        if (doc == null) return;
        // The hit tolerance is 1.6× the 14 px pick tolerance, and only type 3 entities pass. A tap
        // elsewhere does nothing.
        Sketch.Ent c = doc.hit(wx, wy, tol() * 1.6f);
        if (c == null || c.type != Sketch.CIRCLE) return;
        String note = (boltNote != null && !boltNote.isEmpty())
                ? boltNote : Sketch.Doc.boltNote(boltCount, boltDia);
        String ctr = (boltSuffix != null && !boltSuffix.isEmpty()) ? boltSuffix : " BC";
        int nc = Ui.dark ? 0xFF8FA3BF : 0xFF5C6B80;
        // The selected count and diameter are used unless the caller changed boltCount or boltDia
        // first.
        doc.boltCircle(c, boltCount, boltDia, note, ctr, nc);
        invalidate(); changedByKey();
    }
    /** Rectangular pattern of the current selection. */
    public void applyRectPattern(int nx, int ny, float dx, float dy) {
        if (doc == null || selSet.isEmpty()) return;
        // Whatever patternRect returns becomes the selection. An empty result leaves the selection
        // unchanged and fires no change.
        List<Sketch.Ent> r = doc.patternRect(new ArrayList<>(selSet), nx, ny, dx, dy);
        if (r.isEmpty()) return;
        setSelection(r); changedByKey();
    }
    /** Circular pattern of the current selection about a probed center. */
    public void applyCircularPattern(float cx, float cy) {
        if (doc == null || selSet.isEmpty()) return;
        List<Sketch.Ent> r = doc.patternCircular(new ArrayList<>(selSet),
                cx, cy, patternN, patternAngle);
        if (r.isEmpty()) return;
        setSelection(r); changedByKey();
    }
    /** The current selection (for align/distribute). */
    public List<Sketch.Ent> selection() { return new ArrayList<>(selSet); }
    /** The line type of the first selected line/polyline/circle/arc, else
     *  the doc's default for new geometry. */
    public int selectedLineType() {
        // Returns the line type of the first selected entity of type 1 to 4. Otherwise it returns
        // the doc's curStyle, or 0 when there is no doc.
        for (Sketch.Ent c : selSet)
            if (c.type == Sketch.LINE || c.type == Sketch.POLY
                    || c.type == Sketch.CIRCLE || c.type == Sketch.ARC)
                return c.lt;
        return doc == null ? 0 : doc.curStyle;
    }
    public float measure() { return measure; }
    public float measureAngle() { return measureAngle; }
    /** Set a full selection (already computed by a kernel query). */
    public void setSelection(List<Sketch.Ent> ents) {
        // A null list clears the selection. sel becomes the last entry, so single-entity tools act
        // on the entity added last.
        selSet.clear(); if (ents != null) selSet.addAll(ents);
        sel = selSet.isEmpty() ? null : selSet.get(selSet.size() - 1);
        invalidate();
    }
    /** Select every item on the current sheet (locked items stay out unless the sheet layer shows). */
    public void selectAll() {
        if (doc == null) return;
        List<Sketch.Ent> all = new ArrayList<>();
        // Uses the same visibility rule as selectable() and onDraw: locked entities count only
        // while the sheet layer is shown.
        for (Sketch.Ent c : doc.ents)
            if (doc.showSheetLayer || !Sketch.Doc.locked(c)) all.add(c);
        setSelection(all);
    }
    /** Slide the selection (or whole drawing) so its bounding-box centre
     *  lands on the sheet centre. Returns false if nothing to move. */
    public boolean centreOnSheet() {
        if (doc == null) return false;
        // With an empty selection, every selectable entity is moved and then becomes the
        // selection.
        List<Sketch.Ent> targets = selSet.isEmpty()
                ? selectable() : new ArrayList<>(selSet);
        if (targets.isEmpty()) return false;
        float[] box = boundsOf(targets);
        float[] sh = doc.sheetSize();
        // For example, on a 297×210 sheet a box of 0..100 × 0..50 has its centre at (50, 25),
        // giving dx = 98.5 and dy = 80.
        float dx = sh[0] / 2f - (box[0] + box[2]) / 2f;
        float dy = sh[1] / 2f - (box[1] + box[3]) / 2f;
        // Offsets under 0.001 mm count as already centred. The method reports success without
        // touching the document.
        if (Math.abs(dx) < .001f && Math.abs(dy) < .001f) return true; // already centred
        doc.moveAll(targets, dx, dy);
        setSelection(targets);
        return true;
    }

    /**
     * Zoom acts on the DRAWING when something is selected, else on the view.
     * Caps for the drawing: min = sheet size / 50, max = 6 sheet sizes —
     * past either, the step is refused.
     */
    /** One drawing zoom step per press/key. */
    public static final float ZOOM_STEP = 1.25f;
    public static final float SHEET_MARGIN = 0.05f; // the margin used when fitting TO the sheet

    /** One view zoom step per press/key. */
    public static final float VIEW_ZOOM_STEP = 1.4f;
    /**
     * With a selection, the selected entities are scaled about their box centre by 1.25 or 0.8.
     * With no selection, only the view scale changes, by a factor of 1.4. ox and oy are left
     * alone, so the world origin stays put on screen.
     */
    public int zoomStep(boolean in) {
        float f = in ? ZOOM_STEP : 1f / ZOOM_STEP;
        if (doc != null && !selSet.isEmpty()) {
            // A refused step returns before the checkpoint, so the document is untouched.
            if (!canScale(f)) return ZOOM_CAPPED;
            float[] bb = boundsOf(selSet);
            float cx = (bb[0] + bb[2]) / 2f, cy = (bb[1] + bb[3]) / 2f;
            // The checkpoint is taken once, before any of the scale calls.
            doc.checkpoint();
            for (Sketch.Ent e : new ArrayList<>(selSet))
                doc.scale(e, cx, cy, f);
            invalidate();
            if (host != null) { host.onStatus(); host.onChanged(); }
            return ZOOM_DRAWING;
        }
        // view zoom
        scale = in ? scale * VIEW_ZOOM_STEP : scale / VIEW_ZOOM_STEP;
        invalidate();
        if (host != null) host.onStatus();
        return ZOOM_VIEW;
    }
    /**
     * Tests the larger side of the selection box after applying f. For example, on an A4 sheet a 7
     * mm part shrunk by 0.8 becomes 5.6 mm, which is under 5.94 mm, so the step is refused.
     */
    private boolean canScale(float f) {
        float[] bb = boundsOf(selSet);
        float diag = Math.max(bb[2] - bb[0], bb[3] - bb[1]) * Math.abs(f);
        float[] sh = doc.sheetSize();
        float sd = Math.max(sh[0], sh[1]);
        return diag <= ZOOM_MAX_SHEETS * sd && diag >= ZOOM_MIN_SHEETS * sd;
    }

    /** Count of selectable items (locked items excluded unless the sheet layer shows). */
    public int selectableCount() {
        return doc == null ? 0 : selectable().size();
    }
    /**
     * Fit the whole drawing into the usable sheet. The drawing is SELECTED
     * and SIZED TO FIT — never enlarged (zoom ≤ 1:1), only shrunk when too
     * big — then CENTRED on the sheet. Returns false if there is nothing to
     * fit.
     */
    public boolean fitToSheet() {
        if (doc == null) return false;
        List<Sketch.Ent> items = selectable();
        if (items.isEmpty()) return false;
        setSelection(items); // select-all, per the tool's purpose
        float[] sh = doc.sheetSize();
        float margin = Math.min(sh[0], sh[1]) * SHEET_MARGIN;
        float[] b = boundsOf(items);
        // The 0.001 floor keeps a point or a perfectly straight horizontal or vertical drawing
        // from dividing by zero.
        float bw = Math.max(0.001f, b[2] - b[0]);
        float bh = Math.max(0.001f, b[3] - b[1]);
        float s = Math.min((sh[0] - 2 * margin) / bw, (sh[1] - 2 * margin) / bh);
        if (s > 1f) s = 1f; // never enlarge
        lastFitScale = s;
        doc.checkpoint();
        // Scaling happens only when shrinking, but the centring move below always runs.
        if (s < 1f) {
            float cx = (b[0] + b[2]) / 2f, cy = (b[1] + b[3]) / 2f;
            for (Sketch.Ent e : items) doc.scale(e, cx, cy, s);
        }
        float[] nb = boundsOf(items); // recompute AFTER the scale
        float dx = sh[0] / 2f - (nb[0] + nb[2]) / 2f, dy = sh[1] / 2f - (nb[1] + nb[3]) / 2f;
        for (Sketch.Ent e : items) doc.move(e, dx, dy);
        // syncDims runs after both the scale and the move.
        doc.syncDims(); // dims keep labelling what they measure
        setSelection(items);
        invalidate();
        if (host != null) { host.onStatus(); host.onChanged(); }
        return true;
    }
    /** The zoom the last fit settled on. */
    public float lastFitScale() { return lastFitScale; }
    /**
     * Locked entities are left out unless the sheet layer is shown.
     */
    private List<Sketch.Ent> selectable() {
        List<Sketch.Ent> o = new ArrayList<>();
        for (Sketch.Ent c : doc.ents)
            if (doc.showSheetLayer || !Sketch.Doc.locked(c)) o.add(c);
        return o;
    }
    /**
     * An empty list returns inverted infinite-like bounds (MAX, MAX, −MAX, −MAX). The callers here
     * check for emptiness first.
     */
    private float[] boundsOf(List<Sketch.Ent> ents) {
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (Sketch.Ent e : ents) {
            float[] b = e.bounds();
            x0 = Math.min(x0, b[0]); y0 = Math.min(y0, b[1]);
            x1 = Math.max(x1, b[2]); y1 = Math.max(y1, b[3]);
        }
        return new float[]{x0, y0, x1, y1};
    }
    /**
     * Resolves the feature's made ids through byId and skips ids that no longer exist. If none
     * resolve, the current selection is kept.
     */
    public void selectFeatureEnts(Sketch.Doc.Feature f) {
        if (f == null) return;
        List<Sketch.Ent> l = new ArrayList<>();
        for (int id : f.made) { Sketch.Ent e = doc.byId(id); if (e != null) l.add(e); }
        if (!l.isEmpty()) setSelection(l);
    }
    /**
     * Does not invalidate. The touch path redraws after tap() returns.
     */
    private void selectOnly(Sketch.Ent e) { selSet.clear(); if (e != null) selSet.add(e); sel = e; }
    private void toggleSel(Sketch.Ent e) {
        if (e == null) return;
        // Toggling the same entity twice leaves the selection as it was, with sel recomputed as
        // the new last element.
        if (selSet.contains(e)) selSet.remove(e); else selSet.add(e);
        sel = selSet.isEmpty() ? null : selSet.get(selSet.size() - 1);
    }
    /** Snap, anchored to the live pick when there is one. */
    private float[] doSnap(float wx, float wy) {
        // With a pick in progress, the last pick is passed to doc.snap as an extra reference
        // point.
        if (!picks.isEmpty()) {
            float[] a = picks.get(picks.size() - 1);
            return doc.snap(wx, wy, tol(), a[0], a[1]);
        }
        return doc.snap(wx, wy, tol());
    }
    public void setOrtho(boolean on) { ortho = on; invalidate(); }
    /** Zoom to fit the drawing and centre it. */
    public void zoomExtents() { fit(); }
    /** Force horizontal/vertical relative to the live pick while drawing. */
    private float[] orthoAt(float wx, float wy) {
        if (!ortho || picks.isEmpty()) return new float[]{wx, wy};
        float[] a = picks.get(picks.size() - 1);
        float dx = wx - a[0], dy = wy - a[1];
        return Math.abs(dx) >= Math.abs(dy) ? new float[]{wx, a[1]} : new float[]{a[0], wy};
    }

    public void setTool(String t) {
        // Every tool change drops picks, the measurement and first. fit, zoomin and zoomout act
        // immediately and stay set as the tool name.
        tool = t; picks.clear(); measure = -1; measureAngle = -1; measureLine = null; first = null;
        if ("fit".equals(t)) fit();
        if ("zoomin".equals(t)) zoomStep(true);
        if ("zoomout".equals(t)) zoomStep(false);
        if (host != null) host.onStatus();
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Fits only when the old size was zero, meaning the first real layout. onDraw separately
        // refits whenever the size differs from the last fit.
        if (w > 0 && h > 0 && (ow == 0 || oh == 0)) fit();
        // World y is measured up from the view's bottom edge, so a new height moves every drawing
        // point on screen by the difference; the last pointer moves with them and keeps its point.
        else lastY += h - oh;
    }

    private int fitW;
    /**
     * Before layout it assumes 1080×1600. For example, content of 309×222 mm (an A4 sheet plus 6
     * mm each side) with pad = min(40, 64.8) = 40 gives scale = min(1000/309, 1520/222) ≈ 3.24 px
     * per mm.
     */
    public void fit() {
        int w = getWidth() > 0 ? getWidth() : 1080, h = getHeight() > 0 ? getHeight() : 1600;
        float[] b = doc.bounds();
        float margin = 6; // mm
        // make room for dimension text that was offset past the geometry
        for (Sketch.Ent e : doc.ents)
            if (e.type == Sketch.DIM)
                margin = Math.max(margin, Math.abs(e.off) + e.h * 2.5f);
        float minx = b[0] - margin, miny = b[1] - margin, maxx = b[2] + margin, maxy = b[3] + margin;
        // When the sheet is shown, the bounds are widened to include it plus 6 mm, so the paper
        // always fits even if the drawing is small.
        if (showSheet) {                 // the sheet stays in frame when "extents" run
            float[] pg = sheetSize();
            minx = Math.min(minx, -6);  miny = Math.min(miny, -6);
            maxx = Math.max(maxx, pg[0] + 6); maxy = Math.max(maxy, pg[1] + 6);
        }
        float ww = Math.max(1, maxx - minx), hh = Math.max(1, maxy - miny);
        float pad = Math.min(40, Math.min(w, h) * 0.06f);
        scale = Math.min((w - 2 * pad) / ww, (h - 2 * pad) / hh);
        // Guards views smaller than twice the padding, where the available width would be zero or
        // negative.
        if (scale <= 0) scale = 1;
        // centre: content centre sits at screen centre
        ox = (w - ww * scale) / 2f - minx * scale;
        oy = (h - hh * scale) / 2f - miny * scale;
        invalidate();
    }

    /** Sheet rect on screen: [left, top, right, bottom]. */
    public float[] sheetRectOnScreen() {
        // Top comes from the sheet height because screen y grows downward while world y grows
        // upward.
        float[] pg = sheetSize();
        return new float[]{sx(0), sy(pg[1]), sx(pg[0]), sy(0)};
    }

    // keep a label box on the screen
    private float clampX(float bx, float bw) {
        // Keeps a label box at least 12 px from the left and right edges.
        return Math.max(12f, Math.min(getWidth() - bw - 12f, bx));
    }
    private float clampY(float by, float bh) {
        // by is a text baseline, so the minimum is bh + 12, which keeps the box top 12 px below
        // the edge.
        return Math.max(bh + 12f, Math.min(getHeight() - 12f, by));
    }
    // ----- coordinates: touch coords are canvas-local + symmetric, so no inset handling -----
    private float sx(float wx) { return wx * scale + ox; }
    private float sy(float wy) { return getHeight() - (wy * scale + oy); }
    /**
     * dx and dy are the exact inverses of sx and sy, so converting screen to world to screen
     * returns the same pixel.
     */
    private float dx(float sxp) { return (sxp - ox) / scale; }
    private float dy(float syp) { return (getHeight() - syp - oy) / scale; }
    /**
     * A constant 14 px in world units. At 3 px per mm it is about 4.67 mm. Hit tests multiply it
     * by 1.6 or 1.8.
     */
    private float tol() { return 14f / scale; } // 14 px in world units
    /**
     * NaN means no anchor. It is passed straight to magnet.press when a press comes with no picks.
     */
    private float pickRefX() { return picks.isEmpty() ? Float.NaN : picks.get(picks.size() - 1)[0]; }
    private float pickRefY() { return picks.isEmpty() ? Float.NaN : picks.get(picks.size() - 1)[1]; }
    // the touch lives ON the surface; the point (and its magnet) sits
    // LIFT_DP above the fingertip so the snap cue stays visible.
    // Mouse/stylus want none — their cursor is already a point.
    private float liftPx(MotionEvent e) {
        if (!isDrawTool(tool)) return 0f;
        // A null event is treated as a finger.
        int tt = e == null ? MotionEvent.TOOL_TYPE_FINGER : e.getToolType(0);
        if (tt == MotionEvent.TOOL_TYPE_MOUSE || tt == MotionEvent.TOOL_TYPE_STYLUS) return 0f;
        return LIFT_DP * density();
    }
    /**
     * Unlike liftPx, this always lifts with a draw tool whatever the pointer type, and clamps the
     * result at the top edge.
     */
    private float liftY(float ty) { return !isDrawTool(tool) ? ty : Math.max(0, ty - LIFT_DP * density()); }

    // magnet snap for a drag: the lifted point, anchored to the live pick if any
    private float[] snapForDrag(float ex, float ey, float lift) {
        // Uses the lifted point. With a pick in progress, followFrom also receives the last pick
        // as anchor.
        float wx = dx(ex), wy = dy(Math.max(0, ey - lift));
        if (picks.isEmpty()) return magnet.follow(doc, wx, wy, snapTol(), speedDpMs);
        return magnet.followFrom(doc, wx, wy, snapTol(), speedDpMs, pickRefX(), pickRefY());
    }

    private float snapTol() {
        // MAGNET radius: an 18dp budget in world units (guarded against a zero scale)
        float s = Math.abs(scale) < 1e-4f ? 1f : Math.abs(scale);
        // 18 dp in world units. At density 2.75 and 3 px per mm that is 16.5 mm, wider than tol()
        // because tol() ignores density.
        return density() * SnapAssist.CATCH_DP / s;
    }
    private float density() {
        Resources r = getResources();
        // Falls back to 2 when there are no resources or the reported density is not positive.
        float d = r == null ? 2f : getResources().getDisplayMetrics().density;
        return d > 0 ? d : 2f;
    }
    // overlay stroke width in px
    private float penPx() {
        // 1.8× density with a 1.5 px floor. It is used for the measure line, the rubber band and
        // the label sizing.
        return Math.max(1.5f, (getResources() == null ? 2f : getResources().getDisplayMetrics().density) * 1.8f);
    }

    // ----- paint -----
    @Override protected void onDraw(Canvas cv) {
        // theme sync — cached colours from Ui.dark, every frame so themes stay in sync
        boolean dk = Ui.dark;
        // Theme colours are recomputed every frame, so a theme switch shows on the next redraw
        // without any callback.
        bgColor = dk ? 0xFF0B1220 : 0xFFE6EBF2;
        gridColor = dk ? 0xFF1B2740 : 0xFFE4EAF3;
        snapColor = dk ? 0xFF5FE3E0 : 0xFF1B6FD8;
        selColor = Ui.ACCENT;
        // the ink that DEFAULT_INK geometry renders at, for both painters below
        final int ink = dk ? 0xFFEAF0FA : 0xFF101725;
        cv.drawColor(bgColor);
        // fitW remembers the width last fitted; a new width refits, which discards the user's
        // zoom and pan. A new height alone, as when the ribbon folds for a draw tool, keeps them:
        // y runs up from the bottom edge, which stays where it is, so the drawing stays under the
        // finger.
        if (getWidth() > 0 && getHeight() > 0 && fitW != getWidth()) { fitW = getWidth(); fit(); }
        if (showSheet) fillSheet(cv);   // paper first, so grid sits ON it
        if (showGrid) {
            if (showSheet) {   // grid stays ON the sheet
                float[] pg0 = sheetSize();
                cv.save();
                // The grid is clipped to the paper rectangle, rounded to whole pixels like the
                // fill.
                cv.clipRect(Math.round(sx(0)), Math.round(sy(pg0[1])),
                        Math.round(sx(pg0[0])), Math.round(sy(0)));
                drawGrid(cv);
                cv.restore();
            } else drawGrid(cv);
        }
        if (showSheet) drawSheet(cv);   // border + title block
        if (showSheet) drawBgSheet(cv); // imported EMF art UNDER the content
        // Base painter. Converts world points and millimetre line weights to pixels, keeps strokes
        // at least 1 px wide, and maps DEFAULT_INK to the theme ink.
        Sketch.Painter nop = new Sketch.Painter() {
            @Override public void line(float ax, float ay, float bx, float by, int c, float l) {
                p.setColor(c == DEFAULT_INK ? ink : c);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1f, l * scale));
                cv.drawLine(sx(ax), sy(ay), sx(bx), sy(by), p);
            }
            @Override public void fill(float[] pts, int c) {
                // pts holds flat x,y pairs. Fewer than three points is skipped because it cannot
                // enclose an area.
                if (pts == null || pts.length < 6) return;
                path.reset();
                path.moveTo(sx(pts[0]), sy(pts[1]));
                for (int i = 2; i + 1 < pts.length; i += 2)
                    path.lineTo(sx(pts[i]), sy(pts[i + 1]));
                path.close();
                p.setColor(c == DEFAULT_INK ? ink : c);
                p.setStyle(Paint.Style.FILL);
                cv.drawPath(path, p);
            }
            @Override public void arc(float cx, float cy, float r, float a0, float a1,
                                      int c, float l) {
                p.setColor(c == DEFAULT_INK ? ink : c);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1f, l * scale));
                // The sweep runs counter-clockwise from a0 and wraps into 0..360. With one segment
                // per 6° and at least 8, a 90° arc gets 15 segments and a full 0..360 circle gets
                // 60.
                float span = a1 - a0; if (span < 0) span += 360;
                int n = Math.max(8, (int) (span / 6));
                path.reset();
                for (int i = 0; i <= n; i++) {
                    double ang = Math.toRadians(i * span / n + a0);
                    float px = sx((float) Math.cos(ang) * r + cx);
                    float py = sy((float) Math.sin(ang) * r + cy);
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                cv.drawPath(path, p);
            }
            @Override public float pxPerMm() { return scale; }
            @Override public void text(float wx, float wy, float h, float rot, int c, String s) {
                pt.setColor(c == DEFAULT_INK ? ink : c);
                pt.setTextSize(Math.max(2f, h * scale));
                cv.save();
                // The angle is negated because canvas y points down, so a counter-clockwise world
                // angle still turns counter-clockwise on screen.
                if (rot != 0) cv.rotate(-rot, sx(wx), sy(wy));
                cv.drawText(s, sx(wx), sy(wy), pt);
                cv.restore();
            }
        };
        // Selection painter. It forwards every call to nop in the selection colour with 2.4× the
        // line weight; fills and text change colour only.
        Sketch.Painter o = new Sketch.Painter() {
            @Override public void line(float ax, float ay, float bx, float by, int c, float l) {
                nop.line(ax, ay, bx, by, selColor, l * 2.4f);
            }
            @Override public void fill(float[] pts, int c) { nop.fill(pts, selColor); }
            @Override public void arc(float cx, float cy, float r, float a0, float a1,
                                      int c, float l) {
                nop.arc(cx, cy, r, a0, a1, selColor, l * 2.4f);
            }
            @Override public void text(float wx, float wy, float h, float rot, int c, String s) {
                nop.text(wx, wy, h, rot, selColor, s);
            }
            @Override public float pxPerMm() { return scale; }
        };
        // the doc's dimension style
        Sketch.Doc.STYLE = doc.dimStyle;
        Sketch.Doc.PX_PER_MM = scale;
        // clip content to the sheet's 10mm inner frame — overflow is
        // truncated at the edge, like paper would; an imported page is the sheet itself
        float[] pg = sheetSize(); boolean clipIt = showSheet && !doc.sheetImported;
        if (clipIt) {
            cv.save();
            cv.clipRect(Math.round(sx(10)), Math.round(sy(pg[1] - 10)),
                        Math.round(sx(pg[0] - 10)), Math.round(sy(10)));
        }
        for (Sketch.Ent e : doc.ents) {
            // Same visibility rule as selectable(), so hidden locked entities can neither be seen
            // nor selected.
            if (!doc.showSheetLayer && Sketch.Doc.locked(e)) continue;
            Sketch.paint(e, selSet.contains(e) ? o : nop);
        }
        // window-select rubber band: translucent accent outline, faint
        // accent wash, and accent corner ticks
        if (banding) {
            // the selection accent at ~60% alpha
            final int ac = (selColor & 0x00FFFFFF) | 0x99000000;
            p.setColor(ac);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.4f);
            // min and max let the band be dragged from any corner toward any other.
            float bl = Math.min(sx(bandX0), sx(bandX1)), bt = Math.min(sy(bandY0), sy(bandY1));
            float br = Math.max(sx(bandX0), sx(bandX1)), bb = Math.max(sy(bandY0), sy(bandY1));
            cv.drawRect(bl, bt, br, bb, p);
            p.setColor((selColor & 0x00FFFFFF) | 0x1E000000);
            p.setStyle(Paint.Style.FILL);
            cv.drawRect(bl, bt, br, bb, p);
            p.setColor(selColor);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.6f);
            float L = 14f;
            cv.drawLine(bl, bt, bl + L, bt, p); cv.drawLine(bl, bt, bl, bt + L, p);
            cv.drawLine(br - L, bt, br, bt, p); cv.drawLine(br, bt, br, bt + L, p);
            cv.drawLine(bl, bb - L, bl, bb, p); cv.drawLine(bl, bb, bl + L, bb, p);
            cv.drawLine(br - L, bb, br, bb, p); cv.drawLine(br, bb - L, br, bb, p);
        }
        // measure overlay: the measured line + its value AT the line
        if (measureLine != null) {
            p.setColor(snapColor);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(penPx());
            cv.drawLine(sx(measureLine[0]), sy(measureLine[1]), sx(measureLine[2]), sy(measureLine[3]), p);
            for (int i = 0; i < 4; i += 2)
                cv.drawCircle(sx(measureLine[i]), sy(measureLine[i + 1]), 7f, p);
            // The angle is appended only when measureAngle ≥ 0. The radius and angle tools leave
            // it at −1.
            String ml = Sketch.fmt(measure)
                    + (measureAngle >= 0
                    ? "  " + String.format(Locale.US, "%.1f", measureAngle) + "°" : "");
            pt.setColor(snapColor); pt.setTextSize(Math.max(36f, density() * 11f));
            float tw = pt.measureText(ml); float mxp = (sx(measureLine[0]) + sx(measureLine[2])) / 2f;
            float myp = (sy(measureLine[1]) + sy(measureLine[3])) / 2f;
            float mx = clampX(mxp - tw / 2f, tw), my = clampY(myp - 14f, pt.getTextSize());
            p.setStyle(Paint.Style.FILL); p.setColor(bgColor);
            // An opaque background rounded rectangle behind the text keeps it readable over
            // geometry.
            cv.drawRoundRect(mx - 7, my - pt.getTextSize() - 1, mx + tw + 7, my + 5, 6, 6, p);
            pt.setColor(snapColor); cv.drawText(ml, mx, my, pt);
        }
        // rubber-band overlay: ghost the chain so the next segment is predictable
        if (!picks.isEmpty() && tool != null) {
            p.setColor(snapColor); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(penPx());
            float[] prev = picks.get(0);
            for (int i = 1; i < picks.size(); i++) {
                float[] c = picks.get(i);
                cv.drawLine(sx(prev[0]), sy(prev[1]), sx(c[0]), sy(c[1]), p); prev = c;
            }
            // rubber band to the snapped point so you see it land (fall back to lastX/Y)
            float ex = snapAt != null ? sx(snapAt[0]) : lastX, ey = snapAt != null ? sy(snapAt[1]) : lastY;
            cv.drawLine(sx(prev[0]), sy(prev[1]), ex, ey, p);
            // constrained-cursor readout beside the snapped point: distance + angle
            double dlen = snapAt != null ? Math.hypot(snapAt[0] - prev[0], snapAt[1] - prev[1]) : 0;
            float ang = (float) Math.toDegrees(Math.atan2(snapAt != null ? snapAt[1] - prev[1] : 0, snapAt != null ? snapAt[0] - prev[0] : 0));
            // Folds negative angles into 0..360. For example, −30 becomes 330.
            if (ang < 0) ang += 360;
            String hud = Sketch.fmt((float) dlen) + "  " + String.format(Locale.US, "%.1f", ang) + "°";
            pt.setColor(Ui.ACCENT);
            pt.setTextSize(Math.max(36f, density() * 11f));
            float hw = pt.measureText(hud);
            float hx = clampX(ex + 22, hw), hy = clampY(ey - 22, pt.getTextSize());
            p.setStyle(Paint.Style.FILL); p.setColor(bgColor);
            cv.drawRoundRect(hx - 7, hy - pt.getTextSize() - 1, hx + hw + 7, hy + 5, 6, 6, p);
            cv.drawText(hud, hx, hy, pt);
        }
        // leave the sheet clip BEFORE the navigation cursor
        if (clipIt) cv.restore();
        // NAVIGATION CURSOR — at the snapped point (or the pointer) while a
        // finger is down or a pick is underway; stronger colour once armed
        if (fingerDown || !picks.isEmpty()) {
            float tx = snapAt != null ? sx(snapAt[0]) : lastX;
            float ty = snapAt != null ? sy(snapAt[1]) : lastY;
            boolean armed = !picks.isEmpty();           // picks underway = ARMED
            p.setColor(armed ? (Ui.dark ? 0xFF2FD37A : 0xFF12A150)
                             : (Ui.dark ? 0xAAEAF0FA : 0xAA101725));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.2f);
            cv.drawLine(tx - 16, ty, tx - 5, ty, p); cv.drawLine(tx + 5, ty, tx + 16, ty, p);
            cv.drawLine(tx, ty - 16, tx, ty - 5, p); cv.drawLine(tx, ty + 5, tx, ty + 16, p);
            cv.drawCircle(tx, ty, 6f, p);
        }
        // mouse hover crosshair — the navigation cursor, solid and distinct
        if (hovering) {
            p.setColor(Ui.GOLD);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.6f);
            // The locals shadow the method names only as variables; the sx() and sy() calls still
            // resolve to the methods.
            float sx = sx(hoverWX), sy = sy(hoverWY);
            cv.drawLine(sx - 30, sy, sx - 8, sy, p); cv.drawLine(sx + 8, sy, sx + 30, sy, p);
            cv.drawLine(sx, sy - 30, sx, sy - 8, p); cv.drawLine(sx, sy + 8, sx, sy + 30, p);
        }
        // snap marker: what the magnet caught (kind 0 = none)
        if (snapAt != null && snapKind != 0
                && !Sketch.Doc.silentSnap(snapKind)) {
            p.setColor(snapColor); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.5f);
            float sx = sx(snapAt[0]), sy = sy(snapAt[1]);
            if (snapKind == 2) // endpoint: square
                cv.drawRect(sx - 12, sy - 12, sx + 12, sy + 12, p);
            else if (snapKind == 3) { // midpoint: triangle
                path.reset(); path.moveTo(sx, sy - 12); path.lineTo(sx + 12, sy + 12);
                path.lineTo(sx - 12, sy + 12); path.close(); cv.drawPath(path, p);
            } else if (snapKind == 4) // center: circle
                cv.drawCircle(sx, sy, 12, p);
            else if (snapKind == 5) { // intersection: cross
                cv.drawLine(sx - 12, sy - 12, sx + 12, sy + 12, p);
                cv.drawLine(sx - 12, sy + 12, sx + 12, sy - 12, p);
            } else if (snapKind == 6) {
                // right-angle mark — perpendicular to a reference entity
                cv.drawLine(sx - 12, sy + 12, sx - 12, sy - 12, p);
                cv.drawLine(sx - 12, sy - 12, sx + 12, sy - 12, p);
                cv.drawRect(sx - 12 * 0.55f, sy - 12 * 0.55f, sx, sy, p);
            } else if (snapKind == 7) {
                // circle under a tangent line
                cv.drawCircle(sx, sy, 12 * 0.62f, p);
                cv.drawLine(sx - 12, sy - 12 * 0.85f, sx + 12, sy - 12 * 0.85f, p);
            } else
                cv.drawCircle(sx, sy, 12 * 0.45f, p);
            // a little label next to the marker naming WHAT we caught — it
            // sits above the marker so the exact point stays visible
            String slabel = snapLabel(snapKind);
            if (slabel != null) {
                pt.setColor(snapColor);
                pt.setTextSize(Math.max(10f, penPx() * 11f));
                float lw = pt.measureText(slabel);
                // The label starts just right of the marker but is pushed left so it ends 16 px
                // before the right edge. Its baseline sits 20 px above the marker point.
                float lx = Math.min(getWidth() - lw - 16f, sx + 12f + 8f);
                float ly = sy - 12f - 8f;
                p.setStyle(Paint.Style.FILL);
                p.setColor(Ui.dark ? 0xE6162236 : 0xE6FFFFFF);
                cv.drawRoundRect(lx - 6, ly - pt.getTextSize() - 2,
                        lx + lw + 6, ly + 5, 6, 6, p);
                pt.setColor(snapColor);
                cv.drawText(slabel, lx, ly, pt);
            }
        }
    }

    /** Short label for a snap kind (null = nothing worth naming). */
    private String snapLabel(int kind) {
        // Each label is given in two languages to Lang.t. Kind 8 and unknown kinds return null, so
        // a marker is drawn without a label.
        switch (kind) {
            case 1:
                return Lang.t("Grid", "شبكة");
            case 2:
                return Lang.t("End", "نهاية");
            case 3:
                return Lang.t("Mid", "منتصف");
            case 4:
                return Lang.t("Center", "مركز");
            case 5:
                return Lang.t("Cross", "تقاطع");
            case 6:
                return Lang.t("Perp", "عمودي");
            case 7:
                return Lang.t("Tangent", "مماس");
            case 9:
                return Lang.t("Near", "أقرب");
            default:
                return null;
        }
    }

    private float[] sheetSize() {
        // Without a doc the sheet defaults to 297×210.
        return doc == null ? new float[]{297, 210} : doc.sheetSize();
    }

    /** The sheet's paper fill (dark or white per theme). */
    private void fillSheet(Canvas cv) {
        float[] pg = sheetSize();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Ui.dark ? 0xFF16202F : 0xFFFFFFFF);
        // Rounded to whole pixels, like the grid clip and the border, so their edges meet.
        cv.drawRect(Math.round(sx(0)), Math.round(sy(pg[1])),
                Math.round(sx(pg[0])), Math.round(sy(0)), p);
    }

    /** The imported EMF sheet background, fitted (centred, proportions
     *  kept) into the 10mm-inset content area and clipped to it. Closed
     *  filled shapes get a faint tint behind their strokes. Skipped when
     *  the sheet itself was imported. */
    private void drawBgSheet(Canvas cv) {
        // Does nothing without a background or when the sheet itself was imported.
        Emf.Page bg = doc == null ? null : doc.sheetBg;
        if (bg == null) return;
        if (doc.sheetImported) return;
        float[] sh = sheetSize();
        float aw = Math.max(1f, sh[0] - 20f);        // sheet minus the 10mm inset
        float ah = Math.max(1f, sh[1] - 20f);
        // Record coordinates are mapped as sheet x = tx + (x − cb[0])·s and sheet y = ty + (cb[3]
        // − y)·s. For example, 1000×700 content on A4 gives s = min(277/1000, 190/700) ≈ 0.271 and
        // tx ≈ 12.8.
        float[] cb = bg.contentBounds();             // background's content bounds
        float cw = Math.max(0.001f, cb[2] - cb[0]);
        float ch = Math.max(0.001f, cb[3] - cb[1]);
        float s = Math.min(aw / cw, ah / ch);        // keep its proportions
        float tx = 10f + (aw - cw * s) / 2f;         // centred both ways
        float ty = 10f + (ah - ch * s) / 2f;
        int c = Ui.dark ? 0xFF7787A0 : 0xFF8A97AC;
        cv.save();
        cv.clipRect(Math.round(sx(10)), Math.round(sy(sh[1] - 10)),
                Math.round(sx(sh[0] - 10)), Math.round(sy(10)));
        p.setStyle(Paint.Style.STROKE);
        p.setColor(c);
        p.setStrokeWidth(Math.max(1f, density() * 0.9f));
        for (Emf.Shape sh0 : bg.shapes) {
            // Shapes need at least one segment (two points). A tinted fill additionally needs
            // three points and a non-zero fill colour.
            if (sh0.pts == null || sh0.pts.length < 4) continue;
            // closed, filled shape: a faint tinted block behind the strokes
            if (sh0.fill && sh0.fillColor != 0 && sh0.pts.length >= 6) {
                path.reset();
                path.moveTo(sx(tx + (sh0.pts[0] - cb[0]) * s),
                            sy(ty + (cb[3] - sh0.pts[1]) * s));
                for (int i = 2; i + 1 < sh0.pts.length; i += 2)
                    path.lineTo(sx(tx + (sh0.pts[i] - cb[0]) * s),
                                sy(ty + (cb[3] - sh0.pts[i + 1]) * s));
                path.close();
                p.setStyle(Paint.Style.FILL);
                p.setColor(Ui.dark ? 0x225E7CA8 : 0x22405A80);
                cv.drawPath(path, p);
                p.setStyle(Paint.Style.STROKE);
                // Restores stroke mode and the line colour after each tint, so the outline loop
                // below draws correctly.
                p.setColor(c);
            }
            float x = tx + (sh0.pts[0] - cb[0]) * s;     // record x -> sheet mm
            float y = ty + (cb[3] - sh0.pts[1]) * s;     // records go down; sheet y up
            for (int i = 2; i + 1 < sh0.pts.length; i += 2) {
                float nx = tx + (sh0.pts[i] - cb[0]) * s;
                float ny = ty + (cb[3] - sh0.pts[i + 1]) * s;
                cv.drawLine(sx(x), sy(y), sx(nx), sy(ny), p);
                x = nx; y = ny;
            }
        }
        pt.setColor(c);
        for (Emf.Text t : bg.texts) {
            if (t.s == null || t.s.isEmpty()) continue;
            // The text height scales with the content, then is floored at 1 mm and at 6 px on
            // screen.
            float th = Math.max(1f, t.size * s);     // record units -> sheet mm
            pt.setTextSize(Math.max(6f, th * scale));
            float wx = sx(tx + (t.x - cb[0]) * s), wy = sy(ty + (cb[3] - t.y) * s);
            if (t.rot != 0) {                      // rotated labels
                cv.save();
                cv.rotate(t.rot, wx, wy);
                cv.drawText(t.s, wx, wy, pt);
                cv.restore();
            } else cv.drawText(t.s, wx, wy, pt);
        }
        cv.restore();
        // Leaves the shared paint in stroke mode for the drawing that follows.
        p.setStyle(Paint.Style.STROKE);   // restore the paint mode
    }

    /** Sheet border (mm), inner frame and title block. */
    private void drawSheet(Canvas cv) {
        float[] pg = sheetSize();        // mm (landscape default)
        float W = pg[0], H = pg[1];
        float pp = scale;  // px per mm
        // inner frame stroke: a fixed floor so it stays crisp at any zoom
        float fine = Math.max(1.2f, 0.5f * pp);
        // outer sheet edge colour
        final int sheetLine = Ui.dark
                ? 0xFF2B3A50 : 0xFFB9C6D8;
        // inner frame + title block colour
        final int blkCol = Ui.dark
                ? 0xFF3A4C66 : 0xFF8FA0B8;
        // OUTER rectangle: the sheet edge
        p.setStyle(Paint.Style.STROKE);
        // The outer edge is 0.25 mm wide, but at least 1 px.
        p.setStrokeWidth(Math.max(1f, pp * 0.25f));   // the frame's own weight
        p.setColor(sheetLine);
        cv.drawRect(Math.round(sx(0)), Math.round(sy(H)),
                Math.round(sx(W)), Math.round(sy(0)), p);
        p.setStrokeWidth(fine);
        p.setColor(blkCol);                          // INNER frame
        float mb = 10;                               // mm from the sheet edge
        cv.drawRect(Math.round(sx(mb)), Math.round(sy(H - mb)),
                    Math.round(sx(W - mb)), Math.round(sy(mb)), p);
        // if an EMF background is in play, it brings its OWN title block
        // (drawn by drawBgSheet) — suppress ours rather than stack two
        if (doc.sheetBg != null) return;
        // title block: bottom-right
        float bw = 110, bh = 30;
        float bx = W - mb - bw, by = mb;
        cv.drawRect(sx(bx), sy(by + bh), sx(bx + bw), sy(by), p);
        cv.drawLine(sx(bx), sy(by + 11), sx(bx + bw), sy(by + 11), p);
        // Targets about 36 px converted to millimetres, floored at 3.6 mm. At 3 px per mm that is
        // 12 mm; at 20 px per mm the floor gives 72 px.
        float tname = Math.max(3.6f, 36f / Math.max(.001f, pp)); // ~36px, in mm
        float tsub  = Math.max(tname * 0.78f, 36f / Math.max(.001f, pp));
        // title text colours
        final int cName = Ui.dark
                ? 0xFFEAF0FA : 0xFF101725;   // ink
        final int cMuted = Ui.dark
                ? 0xFF8FA3BF : 0xFF5C6B80;   // muted
        pt.setColor(cName);
        String nm = doc.name != null && !doc.name.isEmpty() ? doc.name : Lang.t("Drawing", "رسمة");
        float nameSz = Math.max(1f, tname * pp);
        pt.setTextSize(nameSz);
        // fit a long/localized name into the title band — only shrink when
        // it is wider than the band
        float bandText = (bw - 6) * pp;
        float nnat = pt.measureText(nm);
        if (nnat > bandText && nnat > 0) pt.setTextSize(Math.max(1f, nameSz * bandText / nnat));
        cv.drawText(nm, sx(bx + 3), sy(by + bh - 9), pt);
        pt.setColor(cMuted);
        pt.setTextSize(Math.max(1f, tsub * pp));
        // doc.sheet and doc.scale are concatenated with their string forms.
        String sub = "Solid Edge  ·  " + doc.sheet + "  ·  " + doc.scale + "  ·  mm";
        float subSz = Math.max(1f, tsub * pp);
        pt.setTextSize(subSz);
        float snat = pt.measureText(sub);   // shrink to the band width too
        if (snat > bandText && snat > 0) pt.setTextSize(Math.max(1f, subSz * bandText / snat));
        cv.drawText(sub, sx(bx + 3), sy(13.6f), pt);
    }

    private void drawGrid(Canvas cv) {
        p.setColor(gridColor); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f);
        // pick grid step so it stays ~ at least 22 px apart
        float step = doc.grid;
        while (step * scale < 22) step *= 5;
        // The visible world rectangle as {minX, minY, maxX, maxY}. dy(getHeight()) is the bottom
        // edge, which is the lowest world y.
        float a[] = {dx(0), dy(getHeight()), dx(getWidth()), dy(0)};
        if (showSheet) {   // grid lines stay ON the sheet
            float[] pg = sheetSize();
            a = new float[]{Math.max(a[0], 0), Math.max(a[1], 0),
                            Math.min(a[2], pg[0]), Math.min(a[3], pg[1])};
        }
        // Starts at the multiple of step at or below the left edge, so lines stay locked to the
        // world origin while panning.
        for (float x = (float) (Math.floor(a[0] / step) * step); x <= a[2]; x += step)
            cv.drawLine(sx(x), sy(a[1]), sx(x), sy(a[3]), p);
        for (float y = (float) (Math.floor(a[1] / step) * step); y <= a[3]; y += step)
            cv.drawLine(sx(a[0]), sy(y), sx(a[2]), sy(y), p);
        p.setColor(0xFF2E3947);
        // Each axis is drawn only when it lies inside the visible or sheet-clipped range.
        if (0 >= a[1] && 0 <= a[3]) cv.drawLine(sx(a[0]), sy(0), sx(a[2]), sy(0), p);
        if (0 >= a[0] && 0 <= a[2]) cv.drawLine(sx(0), sy(a[1]), sx(0), sy(a[3]), p);
    }

    /** Zoom about a SCREEN point (mouse wheel). */
    public void zoomAt(float px, float py, float k) {
        float wx = dx(px), wy = dy(py);
        // Clamped to 0.4–60 px per mm, a narrower range than pinch allows. An unchanged, already
        // clamped scale returns early.
        float next = Math.max(0.4f, Math.min(60f, scale * k));
        if (next == scale) return; scale = next;
        // Re-solves the origin so the world point under (px, py) stays exactly under it.
        ox = px - wx * scale;
        oy = getHeight() - py - wy * scale;   // symmetric y-invert (matches dy/sy)
        invalidate();
    }

    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            float vs = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
            float hs = e.getAxisValue(MotionEvent.AXIS_HSCROLL);
            // One notch down (vs = 1) zooms by 1/1.2 ≈ 0.83 and one notch up zooms by 1.2. A
            // horizontal scroll pans 48 px per unit instead.
            if (vs != 0) zoomAt(e.getX(), e.getY(), (float) Math.pow(1.2, -vs));
            else if (hs != 0) { ox -= hs * 48; invalidate(); }
            if (host != null) host.onStatus();
            return true;
        }
        return super.onGenericMotionEvent(e);
    }

    @Override public boolean onHoverEvent(MotionEvent e) {
        // The pointer icon is set again on every hover event.
        setPointerIcon(PointerIcon.getSystemIcon(getContext(), 1007)); // CROSSHAIR
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_MOVE:
                hovering = true; hoverWX = dx(e.getX()); hoverWY = dy(e.getY());
                // Hover uses doc.snap directly with the magnet radius and bypasses the sticky
                // magnet, so hovering never leaves a grip behind.
                float[] hs = doc.snap(dx(e.getX()), dy(e.getY()), snapTol()); // snap on hover
                snapAt = new float[]{hs[0], hs[1]}; snapKind = (int) hs[2];
                invalidate(); if (host != null) host.onStatus(); break;
            case MotionEvent.ACTION_HOVER_EXIT:
                hovering = false; snapAt = null; invalidate(); break;
        }
        return true;
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        boolean ctrl = e.isCtrlPressed();
        // changedByKey runs only when undo or redo reports that something changed.
        if (ctrl && code == KeyEvent.KEYCODE_Z) { if (doc.undo()) changedByKey(); return true; }
        if (ctrl && code == KeyEvent.KEYCODE_Y) { if (doc.redo()) changedByKey(); return true; }
        // Escape first abandons picks; otherwise it clears the selection. The measurement is
        // cleared in either case.
        if (code == KeyEvent.KEYCODE_ESCAPE) {
            if (!picks.isEmpty()) { picks.clear(); invalidate(); }
            else if (sel != null) { setSelection(null); invalidate(); }
            measure = -1; measureAngle = -1; measureLine = null; if (host != null) host.onStatus(); return true;
        }
        if (code == KeyEvent.KEYCODE_FORWARD_DEL || code == KeyEvent.KEYCODE_DEL) {
            // Only a non-empty selection is deleted. The key is consumed either way.
            if (!selSet.isEmpty()) { doc.deleteAll(selSet); setSelection(null); changedByKey(); }
            return true;
        }
        if (code == KeyEvent.KEYCODE_ENTER) { float[] at = pointer(); if (!picks.isEmpty()) tap(at[0], at[1]); return true; }
        // Arrows move the selection 1 mm, or 10 mm with Shift. With nothing selected they shift
        // the view origin by the same number of millimetres instead.
        float nudge = e.isShiftPressed() ? 10f : 1f, nx = 0, ny = 0; // nudge selection
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) nx = -nudge;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) nx = nudge;
        else if (code == KeyEvent.KEYCODE_DPAD_UP) ny = nudge;
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) ny = -nudge;
        if (nx != 0 || ny != 0) {
            if (!selSet.isEmpty()) { doc.moveAll(selSet, nx, ny); changedByKey(); }
            else { ox += nx * scale; oy -= ny * scale; invalidate(); }
            return true;
        }
        return super.onKeyDown(code, e);
    }

    /** Move the navigation cursor + snap target to a WORLD point (for
     *  keys/trackpad/stylus-hover). Mirrors the mouse-hover path. */
    public void hoverAt(float wx, float wy) {
        hovering = true;
        hoverWX = wx; hoverWY = wy;
        float[] h = doc.snap(wx, wy, snapTol());
        snapAt = new float[]{h[0], h[1]}; snapKind = (int) h[2];
        invalidate();
    }

    /**
     * After rebuildFeatures, selected entities are looked up again by id. Ids that are gone and
     * hatches are dropped, and an empty result clears the selection. onChanged fires before
     * onStatus.
     */
    private void changedByKey() {
        if (doc != null) {
            doc.rebuildFeatures(); // re-solve every feature after the edit/undo
            if (!selSet.isEmpty()) {   // keep the selection alive by id, hatches dropped
                List<Sketch.Ent> kept = new ArrayList<>();
                for (Sketch.Ent e : selSet) {
                    Sketch.Ent ne = doc.byId(e.id);
                    if (ne != null && !Sketch.Doc.isHatch(ne)) kept.add(ne);
                }
                setSelection(kept.isEmpty() ? null : kept);
            }
        }
        invalidate(); if (host != null) { host.onChanged(); host.onStatus(); }
    }

    /** Route a pick to its editor: feature -> feature dialog, anything
     *  else -> the property sheet. */
    private void openProperties(Sketch.Ent e) {
        // An entity owned by a feature opens the feature editor. Any other entity opens the
        // property sheet, and a null entity does nothing.
        if (host == null) return;
        Sketch.Doc.Feature f = e == null ? null : doc.featureOf(e);
        if (f != null) host.onEditFeature(f);
        else if (e != null) host.onLongPress(e);
    }

    /** Open a feature's dialog when a hatch of one is hit at the point.
     *  `false` = no feature there; the caller decides what empty space
     *  means. */
    private boolean openFeatureAt(float wx, float wy) {
        // Looks for a hatch within 1.8× tol.
        Sketch.Ent hit = doc.hatchAt(wx, wy, tol() * 1.8f);
        if (hit == null || host == null) return false;
        Sketch.Doc.Feature f = doc.featureOf(hit);
        // A hatch that no feature owns also returns false.
        if (f == null) return false;
        host.onEditFeature(f);
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The pinch detector sees every event first. Any event with more than one pointer stops
        // here, so a pinch never draws or selects.
        pinch.onTouchEvent(e);
        if (e.getPointerCount() > 1) { pinched = true; return true; }
        float ex = e.getX(), ey = e.getY();
        float lift = liftPx(e);   // cursor/point live above the fingertip
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // right-click: EDIT the item under the pointer
                if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                    Sketch.Ent hc = doc.hit(dx(ex), dy(ey), tol() * 1.8f);
                    if (hc != null) openProperties(hc);
                    else openFeatureAt(dx(ex), dy(ey)); // a member's feature
                    longFired = true;   // the release, like a long press's, does nothing else
                    break;
                }
                // wheel-button drag PANS the view
                if (e.getButtonState() == MotionEvent.BUTTON_TERTIARY) {
                    // Wheel-button drags set mousePan, which takes every move until release.
                    mousePan = true; panLX = ex; panLY = ey;
                    break;
                }
                // lastX/lastY is the lifted screen point used by the cursor, while dragX/dragY
                // keep the raw press for the movement threshold.
                lastX = ex; lastY = Math.max(0, ey - lift); dragX = ex; dragY = ey;
                dragging = true; moved = false; fingerDown = true; longFired = false; pinched = false; pressSelected = false;
                downAt = System.currentTimeMillis();
                magnet.reset();                     // fresh grip each press
                speedDpMs = 0f; moveMs = e.getEventTime(); moveX = ex; moveY = ey;
                dragAnchorX = dx(ex); dragAnchorY = dy(Math.max(0, ey - lift)); // free-move anchor at the POINT
                final float lx = ex, ly = ey;
                // After 500 ms it checks that the finger is still down, has not moved and no
                // long-press has fired. The 480 ms test against downAt rejects a runnable left
                // over from an earlier press when a newer press is in progress. lx/ly are the
                // unlifted press point.
                postDelayed(() -> {                  // long-press via delayed poll
                    if (fingerDown && !moved && !longFired && !pinched) {
                        if (System.currentTimeMillis() - downAt < 480) return;
                        Sketch.Ent c = doc.hit(dx(lx), dy(ly), tol() * 1.8f);
                        if (c == null) {
                            // over nothing drawn: a hatch of a feature may
                            // still be there
                            if (openFeatureAt(dx(lx), dy(ly))) longFired = true;
                            return;
                        }
                        longFired = true;
                        openProperties(c);
                    }
                }, 500);
                // onGesture(true) fires only for the first pick of a shape, not for later picks in
                // the same chain.
                if (host != null && isDrawTool(tool) && picks.isEmpty())
                    host.onGesture(true);              // start-draw gesture
                if ("pan".equals(tool)) { moveDX = ex; moveDY = ey; }
                if ("select".equals(tool)) {
                    Sketch.Ent hit = doc.hit(dx(ex), dy(ey), tol() * 1.6f);
                    // touching a member of a profile feature selects the whole feature
                    if (hit != null) {
                        Sketch.Doc.Feature hf = doc.featureOf(hit);
                        if (hf != null && hf.kind == Sketch.Doc.F_SECT) {
                            selectFeatureEnts(hf); pressSelected = true; }
                    }
                    // An empty press starts a window band. With any modifier key held, the hit
                    // entity is toggled instead.
                    if (hit == null) { banding = true; bandX0 = dx(ex); bandY0 = dy(ey); bandX1 = bandX0; bandY1 = bandY0; }
                    else if (e.getMetaState() != 0) { toggleSel(hit); pressSelected = true; } // a modifier key toggles
                }
                // The press snaps at the lifted point so the marker appears immediately, then the
                // grip is dropped so the first drag starts free.
                float[] m = magnet.press(doc, dx(ex), dy(Math.max(0, ey - lift)), snapTol(), pickRefX(), pickRefY());
                snapAt = new float[]{m[0], m[1]}; snapKind = (int) m[2];
                magnet.reset();                     // drawing starts unstuck
                invalidate(); break;
            case MotionEvent.ACTION_MOVE:
                // Screen deltas are added directly. The y delta is subtracted because world y is
                // flipped.
                if (mousePan) { ox += ex - panLX; oy -= ey - panLY; panLX = ex; panLY = ey; invalidate(); break; }
                // moved becomes true once the Manhattan distance from dragX/dragY passes 12 px.
                // The selection drag also advances dragX/dragY as it moves.
                lastX = ex; lastY = Math.max(0, ey - lift); if (Math.abs(ex - dragX) + Math.abs(ey - dragY) > 12) moved = true;
                // pointer speed (dp/ms, smoothed) for the magnet
                long t = e.getEventTime(); long dtv = Math.max(1, t - moveMs);
                float dsp = (float) Math.hypot(ex - moveX, ey - moveY) / density();
                // Exponential smoothing. A previous 0.5 dp/ms and a sample of 30 px in 10 ms at
                // density 3 (1 dp/ms) give 0.5·0.6 + 1·0.4 = 0.7.
                speedDpMs = speedDpMs * 0.6f + (dsp / dtv) * 0.4f;
                moveMs = t; moveX = ex; moveY = ey;
                if (banding) { bandX1 = dx(ex); bandY1 = dy(ey); invalidate(); break; } // window select
                // A selection drag needs both a selection and the 12 px threshold, and it uses the
                // unlifted pointer.
                if ("pan".equals(tool) || ("select".equals(tool) && sel != null && moved)) {
                    if ("pan".equals(tool)) { ox += ex - moveDX; oy -= ey - moveDY; moveDX = ex; moveDY = ey; }
                    else {
                        // translate the selection with the pointer, through the magnet
                        float[] sf = magnet.follow(doc, dx(ex), dy(ey), snapTol(), speedDpMs);
                        // The selection moves by the change between consecutive magnet points, so
                        // a snap jumps the whole selection to put the grabbed point on the target.
                        doc.moveAll(selSet, sf[0] - dragAnchorX, sf[1] - dragAnchorY);
                        dragAnchorX = sf[0]; dragAnchorY = sf[1]; dragX = ex; dragY = ey;
                    }
                } else {
                    // DRAWING pick: magnet snap at the drawn POINT (lifted
                    // above the fingertip), then the ortho lock
                    float[] dragSnap = snapForDrag(ex, ey, lift);
                    float[] hOrt = orthoAt(dragSnap[0], dragSnap[1]);
                    // With ortho on, the kind is zeroed because the constrained point is no longer
                    // the caught target.
                    snapAt = new float[]{hOrt[0], hOrt[1]}; snapKind = ortho ? 0 : (int) dragSnap[2];
                }
                invalidate(); if (host != null) host.onStatus(); break;
            case MotionEvent.ACTION_UP:
                if (mousePan) { mousePan = false; break; }   // release ends the pan
                dragging = false; fingerDown = false;
                // The long-press already opened an editor, so the release does nothing else.
                if (longFired) { longFired = false; invalidate(); break; } // long-press handled
                if (host != null) host.onGesture(false);
                // A pinch neither taps nor selects when its last finger lifts.
                if (pinched) { banding = false; invalidate(); break; }
                if (banding) { banding = false;
                    // A band that never passed the movement threshold counts as a tap on empty
                    // space and clears the selection.
                    if (moved) setSelection(doc.inWindow(bandX0, bandY0, dx(ex), dy(ey)));
                    else setSelection(null);
                    invalidate(); if (host != null) host.onStatus(); break; }
                boolean dragTool = isDrawTool(tool);
                // A drag with a non-draw tool only notifies the host (except for pan). Draw tools
                // always tap at release, so dragging places the point where the finger lifts.
                // A tap that completes an edit (no picks pending) rebuilds the features and
                // tells the host, as a key edit does.
                if (moved && !dragTool) { if (!"pan".equals(tool) && host != null) host.onChanged(); }
                else { tap(dx(ex), dy(Math.max(0, ey - lift))); // tap: the POINT, not the fingertip
                    if (picks.isEmpty() && first == null && !"select".equals(tool)) changedByKey(); }
                magnet.reset(); speedDpMs = 0f; invalidate(); if (host != null) host.onStatus(); break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: nothing is placed, and the press, band and pan end.
                dragging = false; fingerDown = false; banding = false; mousePan = false; invalidate(); break;
        }
        return true;
    }

    /** Report a screen y and the lifted y the active draw tool would use. */
    public float[] liftProbe(float screenY) {
        // Returns {raw y, lifted y}. The lift here does not depend on whether the pointer is a
        // finger or a mouse.
        return new float[]{screenY, liftY(screenY)};
    }

    /** DIAGNOSTIC: drive a synthetic move THROUGH the magnet and return
     *  {snapX, snapY, kind}. Resets the magnet first. */
    public float[] magnetProbe(float wx, float wy, float speedDpMs) {
        magnet.reset();                      // fresh grip per probe sequence
        // The probe resets the magnet first, so results do not depend on earlier gestures.
        float[] r = magnet.follow(doc, wx, wy, snapTol(), speedDpMs);
        return new float[]{r[0], r[1], r[2]};
    }

    /** DIAGNOSTIC: render a pull — one pick at (grabSX, grabSY) and the
     *  snapped point raised by the draw tool's lift, with the pointer at
     *  (wx, wy). */
    public void renderPull(String kind, float grabSX, float grabSY, float wx, float wy) {
        tool = kind;
        picks.clear(); picks.add(new float[]{grabSX, grabSY});
        // show the press AT the point sitting lift px ABOVE the fingertip —
        // the same offset the live touch path applies
        float lift = isDrawTool(tool) ? LIFT_DP * density() : 0f;
        // The lift is converted from pixels to millimetres and added in world y (up), matching the
        // upward pixel shift applied to lastY.
        snapAt = new float[]{wx, wy + lift / (Math.abs(scale) > 1e-4f ? scale : 1f)}; snapKind = 0;
        lastX = sx(wx); lastY = Math.max(0, sy(wy) - lift);
        invalidate();
    }

    /** The pointer's drawing point: the hovering mouse's, else the last (lifted) touch point. */
    public float[] pointer() { return hovering ? new float[]{hoverWX, hoverWY} : new float[]{dx(lastX), dy(lastY)}; }

    /** The last screen point the finger/pointer reported (for cue probes). */
    public float[] lastScreenPoint() { return new float[]{lastX, lastY}; }

    private void tap(float wx, float wy) {
        // a standing magnet overrides the fresh pick: the grip holds
        float[] picked = magnet.stuck() ? new float[]{magnet.point()[0], magnet.point()[1], magnet.kind()}
                                   : doSnap(wx, wy);
        float[] snapped = orthoAt(picked[0], picked[1]);
        // snapped point for placing; wx/wy stay raw for hit tests
        float px = snapped[0], py = snapped[1];
        // Under ortho the kind becomes 0 so no marker claims a target the point was moved off.
        if (ortho) picked = new float[]{px, py, 0};
        snapAt = new float[]{px, py}; snapKind = (int) picked[2];
        if ("select".equals(tool)) {
            Sketch.Ent c = doc.hit(wx, wy, tol() * 1.6f);
            // Tapping a dimension or a text opens its editor instead of selecting it.
            if (c != null && c.type == Sketch.DIM && host != null) { host.onEditDim(c); return; } // dim -> edit value
            if (c != null && c.type == Sketch.TEXT && host != null) { host.onEditText(c); return; } // text -> edit string
            // Any other hit becomes the sole selection, and a miss clears the selection, unless
            // the press already selected (a whole feature, or a modifier toggle).
            if (!pressSelected) selectOnly(c);
            if (c != null) { dragX = sx(wx); dragY = sy(wy); }
            return;
        }
        if ("delete".equals(tool)) { Sketch.Ent c = doc.hit(wx, wy, tol() * 1.6f); if (c != null) doc.delete(c); return; }
        if ("radius".equals(tool)) { Sketch.Ent c = doc.hit(wx, wy, tol() * 1.6f);
            // Reads the radius of a circle or arc into measure. Any other hit leaves the previous
            // reading.
            if (c != null && (c.type == Sketch.CIRCLE || c.type == Sketch.ARC)) measure = c.r; return; }
        if ("angle".equals(tool)) { // pick two LINES -> angle between them
            Sketch.Ent c = doc.hit(wx, wy, tol() * 1.6f);
            if (c != null && c.type == Sketch.LINE) {
                if (first == null) { first = c; picks.add(new float[]{wx, wy}); }
                else if (first.type == Sketch.LINE && c.type == Sketch.LINE) {
                    // Each line's direction comes from its first to second endpoint. The
                    // difference is folded into 0..180, so 10° and 350° read as 20°. Only two
                    // lines produce a reading and reset first and picks.
                    float ang1 = (float) Math.toDegrees(Math.atan2(first.p[3] - first.p[1], first.p[2] - first.p[0]));
                    float ang2 = (float) Math.toDegrees(Math.atan2(c.p[3] - c.p[1], c.p[2] - c.p[0]));
                    float dlt = Math.abs(ang2 - ang1); measure = dlt > 180 ? 360 - dlt : dlt;
                        first = null; picks.clear(); } }
            return; }
        if ("sectionLine".equals(tool)) { // picks[]=endpoints
            picks.add(new float[]{px, py});
            if (picks.size() >= 2) {
                float[] aa = picks.get(0), bb = picks.get(1);
                doc.sectionLine(aa[0], aa[1], bb[0], bb[1], sectLetter, Ui.TEXT);
                // The section letter cycles A → B → C → A after each completed section line.
                picks.clear(); sectLetter = "A".equals(sectLetter) ? "B" : ("B".equals(sectLetter) ? "C" : "A"); }
            invalidate(); return; }
        // Uses the snapped point for the hit test, not the raw one.
        if ("boltCircle".equals(tool)) { applyBoltCircle(px, py); return; }
        if ("placeSectionView".equals(tool)) {
            if (placer != null) placer.at(px, py);
            return;
        }
        if ("patternCirc".equals(tool)) { applyCircularPattern(px, py); return; } // probe centre
        if ("centerMark".equals(tool)) {
            Sketch.Ent c = doc.hit(wx, wy, tol() * 1.6f);
            if (c != null) doc.centerMark(c); return; }
        if ("offset".equals(tool)) {
            // The first tap picks the element; a miss leaves first null, so the next tap tries
            // again. The second tap's snapped point picks the side, and offsetDist gives the
            // distance.
            if (first == null) { first = doc.hit(wx, wy, tol() * 1.6f); return; } // pick element
            doc.offset(first, offsetDist, px, py); first = null; return; }       // side by point
        if ("fillet".equals(tool) || "chamfer".equals(tool)) {
            if (first == null) { first = doc.hit(wx, wy, tol() * 1.6f); return; }
            Sketch.Ent b = doc.hit(wx, wy, tol() * 1.6f);
            // The second pick must be a different entity. first is cleared even when it is not.
            if (b != null && b != first) {
                if ("fillet".equals(tool)) doc.fillet(first, b, filletR);
                else doc.chamfer(first, b, chamferD, chamferD); }
            first = null; return; }
        if ("trim".equals(tool) || "extend".equals(tool)) {
            if (first == null) { first = doc.hit(wx, wy, tol()*1.6f); return; } // boundary
            Sketch.Ent c = doc.hit(wx, wy, tol()*1.6f);
            if (c != null && c != first) {
                // The first pick is the boundary and the second the line that changes. Trim also
                // receives the second tap's snapped point; extend does not.
                if ("trim".equals(tool)) doc.trim(c, first, px, py); else doc.extend(c, first); }
            first = null; return; }
        if ("rotate".equals(tool) || "scale".equals(tool) || "mirror".equals(tool)
                || "move".equals(tool) || "copy".equals(tool)) {
            // These tools need a selection. If there is none, the tap selects the hit entity and
            // waits for further picks.
            if (selSet.isEmpty()) { selectOnly(doc.hit(wx, wy, tol()*1.6f)); return; }
            picks.add(new float[]{px, py});
            if (picks.size() == 2) {
                float[] a0 = picks.get(0), b0 = picks.get(1);
                if ("move".equals(tool) || "copy".equals(tool)) {
                    // Move and copy shift by the vector from the first pick to the second. Copy
                    // hands the selection to whatever copyAll returns.
                    if ("copy".equals(tool)) setSelection(doc.copyAll(selSet, b0[0]-a0[0], b0[1]-a0[1]));
                    else doc.moveAll(selSet, b0[0]-a0[0], b0[1]-a0[1]);
                }
                else if ("rotate".equals(tool))  { float ang = (float) Math.toDegrees(Math.atan2(b0[1]-a0[1], b0[0]-a0[0]));
                    doc.checkpoint(); for (Sketch.Ent m : selSet) doc.rotate(m, a0[0], a0[1], ang); }
                else if ("scale".equals(tool))   { float cx = sel.center()[0], cy = sel.center()[1]; // about the selection centre: first pick -> second
                    // The scale factor is the ratio of the picks' distances from sel's centre, so
                    // distances of 10 and 15 scale by 1.5. A first pick within 0.01 mm of the
                    // centre is ignored.
                    float p0 = (float) Math.hypot(a0[0]-cx, a0[1]-cy), p1 = (float) Math.hypot(b0[0]-cx, b0[1]-cy);
                    if (p0 > 1e-2f) { doc.checkpoint(); float f = p1 / p0;
                        for (Sketch.Ent m : selSet) doc.scale(m, cx, cy, f); } }
                else for (Sketch.Ent m : selSet) doc.mirror(m, a0[0], a0[1], b0[0], b0[1]);
                picks.clear(); }
            return; }
        if ("text".equals(tool)) {
            // prompt for the string, then place at the pick
            if (host != null) host.onAskText(px, py);
            return;
        }
        if ("distance".equals(tool) || "dim".equals(tool)) {
            // dim tool: pick two LINES for the angle between them, OR a
            // CIRCLE/ARC to dimension its radius, else a linear dimension
            if ("dim".equals(tool)) {
                // Dim first step: a line is stored in first to wait for a second line, and its
                // point is also kept as the first pick of a length. Any other first hit falls
                // through to the radius and linear cases below.
                if (first == null) {
                    Sketch.Ent c = doc.hit(wx, wy, tol() * 1.6f);
                    if (c != null && c.type == Sketch.LINE && picks.isEmpty()) first = c;
                } else {
                    Sketch.Ent c = doc.hit(wx, wy, tol() * 1.6f), a = first;
                    first = null;
                    // Two different lines make an angle dimension. Otherwise first is already
                    // cleared and the tap continues as a radius or linear pick.
                    if (c != null && a != null && c != a && c.type == Sketch.LINE) {
                        doc.angleDim(a, c); picks.clear(); return;
                    }
                }
            }
            if ("dim".equals(tool) && picks.isEmpty()) {
                Sketch.Ent c = doc.hit(wx, wy, tol() * 1.6f);
                if (c != null && (c.type == Sketch.CIRCLE || c.type == Sketch.ARC)) {
                    // The boolean tells radiusDim whether the entity is a full circle (type 3) or
                    // an arc.
                    doc.radiusDim(c, c.type == Sketch.CIRCLE); return;
                }
            }
            picks.add(new float[]{px, py});
            // Distance measures the straight span between the two picks and records its angle in
            // 0..360.
            if (picks.size() == 2 && "distance".equals(tool)) {
                float ddx = picks.get(1)[0]-picks.get(0)[0], ddy = picks.get(1)[1]-picks.get(0)[1];
                measure = (float) Math.hypot(ddx, ddy);
                measureAngle = (float) Math.toDegrees(Math.atan2(ddy, ddx)); if (measureAngle < 0) measureAngle += 360;
                measureLine = new float[]{picks.get(0)[0], picks.get(0)[1], picks.get(1)[0], picks.get(1)[1]};
                picks.clear(); // measure once per click
            } else if (picks.size() == 3) {
                // dim: offset from picks[2] to the measured line (picks[0]->picks[1])
                float[] a = picks.get(0), b = picks.get(1), c = picks.get(2);
                float lx = b[0]-a[0], ly = b[1]-a[1], len = (float) Math.hypot(lx, ly);
                // A zero-length base line yields no dimension, but the picks are still cleared.
                if (len > 1e-3f) {  // signed perpendicular distance of C from the line
                    // Uses the unit normal of the measured line. For a = (0,0), b = (10,0) and c =
                    // (5,4), off = 4; a point below the line gives a negative value.
                    float off = (c[0]-a[0]) * (-ly / len) + (c[1]-a[1]) * (lx / len);
                    Sketch.Ent dd = Sketch.dim(a[0], a[1], b[0], b[1], off);
                    dd.color = 0xFF2F6FB2; dd.h = 4.5f; doc.add(dd); // dimension colour + text height
                    doc.bindDim(dd);   // live: follows future edits to a/b
                }
                picks.clear();
            }
            return;
        }
        // Fallback for the shape tools. The point is appended and each shape is built once its
        // pick count is reached. Other tools, such as Fit and Pan, pick nothing.
        if (!isDrawTool(tool)) return;
        picks.add(new float[]{px, py});
        if ("line".equals(tool) && picks.size() == 2) {
            doc.add(Sketch.line(picks.get(0)[0], picks.get(0)[1],
                                picks.get(1)[0], picks.get(1)[1]));
            picks.clear();
        } else if ("rect".equals(tool) && picks.size() == 2) {
            doc.add(Sketch.rect(picks.get(0)[0], picks.get(0)[1],
                                picks.get(1)[0], picks.get(1)[1]));
            picks.clear();
        } else if ("circle".equals(tool) && picks.size() == 2) {
            // The circle's radius is the distance from the centre pick to the second pick.
            float r = (float) Math.hypot(picks.get(1)[0]-picks.get(0)[0], picks.get(1)[1]-picks.get(0)[1]);
            doc.add(Sketch.circle(picks.get(0)[0], picks.get(0)[1], r));
            picks.clear();
        } else if ("circle3p".equals(tool) && picks.size() == 3) {
            Sketch.Ent cc = Sketch.arc3(picks.get(0)[0], picks.get(0)[1], picks.get(1)[0], picks.get(1)[1],
                                        picks.get(2)[0], picks.get(2)[1]); // three-point arc -> full circle
            // A null result from arc3 adds nothing. Otherwise the arc is turned into a full circle
            // spanning 0–360.
            if (cc != null) { cc.type = Sketch.CIRCLE; cc.a0 = 0; cc.a1 = 360; doc.add(cc); }
            picks.clear();
        } else if ("arc3p".equals(tool) && picks.size() == 3) {
            Sketch.Ent cc = Sketch.arc3(picks.get(0)[0], picks.get(0)[1], picks.get(1)[0], picks.get(1)[1],
                                        picks.get(2)[0], picks.get(2)[1]);
            if (cc != null) doc.add(cc);
            picks.clear();
        } else if ("arcC".equals(tool) && picks.size() == 3) { // center, start, end
            float cx = picks.get(0)[0], cy = picks.get(0)[1];
            float r = (float) Math.hypot(picks.get(1)[0]-cx, picks.get(1)[1]-cy);
            // Start and end angles are in degrees in the range −180..180, taken from the second
            // and third picks around the centre pick.
            float a0 = (float) Math.toDegrees(Math.atan2(picks.get(1)[1]-cy, picks.get(1)[0]-cx));
            float a1 = (float) Math.toDegrees(Math.atan2(picks.get(2)[1]-cy, picks.get(2)[0]-cx));
            doc.add(Sketch.arc(cx, cy, r, a0, a1)); picks.clear();
        } else if ("polygon".equals(tool) && picks.size() == 2) {
            float pr = (float) Math.hypot(picks.get(1)[0]-picks.get(0)[0], picks.get(1)[1]-picks.get(0)[1]);
            // The polygon is circumscribed by the picked radius, with polySides sides and an angle
            // argument of 90.
            doc.add(Sketch.polygon(picks.get(0)[0], picks.get(0)[1], pr, polySides, 90));
            picks.clear();
        } else if ("polyline".equals(tool)) {
            // continuous chain — a pick landing on the previous one finishes it
            if (picks.size() > 2) {
                float[] a = picks.get(picks.size()-1), b = picks.get(picks.size()-2);
                // A pick within tol() of the previous one finishes the chain. The repeated point
                // is part of what finishPolyline commits.
                if ((float) Math.hypot(a[0]-b[0], a[1]-b[1]) < tol()) finishPolyline();
            }
        }
    }

    /** Commit the in-progress polyline chain as one open polyline. */
    public void finishPolyline() {
        // Each pick is written in order as an x,y pair. With fewer than two picks nothing is
        // added, but the picks are still cleared.
        if (picks.size() >= 2) { Sketch.Ent p = new Sketch.Ent(); p.type = Sketch.POLY;
            p.p = new float[picks.size() * 2];
            for (int i = 0; i < picks.size(); i++) { p.p[i*2] = picks.get(i)[0]; p.p[i*2+1] = picks.get(i)[1]; }
            doc.add(p); }
        picks.clear(); }

    /** Attach a text string at a world point (called after the prompt). */
    public void addTextAt(float wx, float wy, String s) {
        // An empty or null string is ignored. Otherwise the text uses the current textHeight.
        if (s == null || s.isEmpty()) return;
        Sketch.Ent t = Sketch.text(s, wx, wy, textHeight);
        t.color = DEFAULT_INK;   // default ink, follows the theme
        doc.add(t); if (host != null) host.onChanged(); invalidate(); }

    /** DIAGNOSTIC: drive the rubber-band path and report the selection it produces. */
    public void showWindowSelect(float wx0, float wy0, float wx1, float wy1) {
        // Leaves banding on, so the band stays drawn until a real touch ends it.
        banding = true; bandX0 = wx0; bandY0 = wy0; bandX1 = wx1; bandY1 = wy1;
        setSelection(doc.inWindow(wx0, wy0, wx1, wy1));
        if (host != null) host.onStatus(); invalidate();
    }

    /** DIAGNOSTIC: park the navigation cursor at a world point with a kind. */
    public void showSnapAt(float wx, float wy, int kind) { snapAt = new float[]{wx, wy}; snapKind = kind; fingerDown = true; lastX = sx(wx); lastY = sy(wy); if (host != null) host.onStatus(); invalidate(); }

    /** DIAGNOSTIC: drive a measurement via the distance tool (angle + readout). */
    public void measureBetween(float ax, float ay, float bx, float by) {
        // setTool clears the old measurement first, so only the new reading shows.
        setTool("distance");
        measure = (float) Math.hypot(bx - ax, by - ay);
        measureAngle = (float) Math.toDegrees(Math.atan2(by - ay, bx - ax)); if (measureAngle < 0) measureAngle += 360;
        measureLine = new float[]{ax, ay, bx, by};
        picks.clear(); // measure once per click
        if (host != null) host.onStatus(); invalidate();
    }

    /** Re-push the status readout without touching the selection. */
    public void refreshStatus() { if (host != null) host.onStatus(); }

    /**
     * These always clear the selection. Unlike the Ctrl+Z/Y path they skip rebuildFeatures and
     * onChanged.
     */
    public void undo(){ doc.undo(); setSelection(null); invalidate(); if(host!=null)host.onStatus(); }
    public void redo(){ doc.redo(); setSelection(null); invalidate(); if(host!=null)host.onStatus(); }

    // ----- pinch zoom -----
    private final ScaleGestureDetector pinch = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // The scale is clamped to 0.05–400 px per mm. ox is rescaled so the focus column stays
        // under the fingers.
        @Override public boolean onScale(ScaleGestureDetector d) {
            float ow = scale; scale = Math.max(0.05f, Math.min(400f, scale * d.getScaleFactor()));
            // zoom about the focus point so it stays steady; oy counts up from the bottom edge
            ox = d.getFocusX() - (d.getFocusX() - ox) * (scale / ow);
            float fy = getHeight() - d.getFocusY();
            oy = fy - (fy - oy) * (scale / ow);
            invalidate(); return true;
        }
    });

    /**
     * Field initializers run after super(c), so the pinch detector is built with a valid context.
     */
    public SketchView(Context c) { super(c); pt.setTypeface(Typeface.MONOSPACE); }

    /**
     * lastX/lastY hold the lifted pointer in screen pixels. dragX/dragY give the
     * movement-threshold origin. panLX/panLY serve the mouse pan and moveDX/moveDY the pan tool.
     * dragAnchor is the last magnet point of a selection drag. downAt, fingerDown and longFired
     * drive the delayed long-press check.
     */
    private float lastX, lastY, dragX, dragY; private boolean dragging, moved, mousePan; private float panLX, panLY, moveDX, moveDY; private float dragAnchorX, dragAnchorY; private boolean fingerDown; private boolean longFired; private long downAt;
    /**
     * pinched: a second finger touched since the last press; pressSelected: the press already
     * made the selection that its release would otherwise replace.
     */
    private boolean pinched, pressSelected;
}
