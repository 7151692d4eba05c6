package com.caldarel.solidedge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Vector icon. Solids, views and drafting tools — one place to re-draw. */
public class IconView extends View {
    /**
     * Top-level document glyphs. onDraw handles these in its switch: PART is one large cube,
     * ASSEMBLY is three smaller cubes, and DRAFT is a drawing sheet.
     */
    public static final int PART = 1, ASSEMBLY = 2, DRAFT = 3;
    /**
     * General glyphs, handled in onDraw's switch. Ids 1 to 25 sit below every range that onDraw
     * sends to viewGlyph or toolGlyph, so a new id here must get its own case in that switch, or
     * it falls to the default and draws nothing.
     */
    public static final int ABOUT = 4, SUN = 5, MOON = 6, CYLINDER = 7, SPHERE = 8,
            CONE = 9, TORUS = 10, SHEET_P = 11, SHEET_L = 12, SAVE = 13, CHECK = 14, GLOBE = 15,
            WARN = 16, FOLDER = 17, CLOSE = 18, PLUS = 19, CHEVRON = 20, UNDO = 21, REDO = 22,
            CHEVRON_UP = 23, CHEVRON_DOWN = 24, BACK = 25;
    /**
     * Tool ids 30 through 56 form one unbroken range that onDraw checks with T_LINE and T_GRID as
     * its bounds. An id added inside these bounds goes to toolGlyph automatically. One added past
     * T_GRID needs the range check widened.
     */
    public static final int T_LINE = 30, T_POLYLINE = 31, T_RECT = 32, T_CIRCLE = 33, T_ARC = 34,
            T_POLYGON = 35, T_TEXT = 36, T_MOVE = 37, T_COPY = 38, T_ROTATE = 39, T_SCALE = 40,
            T_MIRROR = 41, T_OFFSET = 42, T_FILLET = 43, T_CHAMFER = 44, T_TRIM = 45, T_EXTEND = 46,
            T_DELETE = 47, T_DIM = 48, T_DIST = 49, T_RADIUS = 50, T_ANGLE = 51, T_FIT = 52, T_PAN = 53,
            T_ZOOM_IN = 54, T_ZOOM_OUT = 55, T_GRID = 56;
    /**
     * V_FRONT to V_ISO (57 to 60) is the only range sent to viewGlyph. ORTHO and EXTENTS are
     * listed separately in onDraw's tool test and are drawn by toolGlyph.
     */
    public static final int V_FRONT = 57, V_TOP = 58, V_RIGHT = 59, V_ISO = 60,
            ORTHO = 61, EXTENTS = 62;
    /**
     * The block from T_SELECT to T_SECTIONVIEW (70 to 82) is a second contiguous range that goes
     * to toolGlyph. T_PERP and T_TAN fall inside it, so they are drawn there too, even though
     * their names are not grouped with the other tools.
     */
    public static final int T_SELECT = 70, T_PERP = 71, T_TAN = 72,
            T_LTYPE = 73, T_CENTER = 74, T_PAT_RECT = 75, T_PAT_CIRC = 76, T_HATCH = 77,
            T_BOLT = 78, T_DIMSTYLE = 79, T_SECTION = 80, T_SECTIONLINE = 81, T_SECTIONVIEW = 82;
    // Solid & general body glyphs.
    public static final int PYRAMID = 63, WEDGE = 64, HEXPRISM = 65, TUBE = 66, SPRING = 67;
    /**
     * The two mouse ids sit between PYRAMID..SPRING and T_SELECT. No range test covers them, so
     * they are drawn by explicit cases in onDraw's switch.
     */
    public static final int MOUSE = 68, MOUSE_KEYS = 69;
    // System & modelling-aid icons.
    public static final int CUBE_WIRE = 84, CUBE_SOLID = 85, CUBE_GHOST = 86,
            T_SELECT_ALL = 87, T_CENTRE = 88;
    // Precise-draw (inference) tool glyphs.
    public static final int T_SNAP_END = 89, T_SNAP_MID = 90, T_SNAP_INT = 91, T_FIT_SHEET = 92;

    /**
     * Base outline paint. Its colour is what color() reports. Most tool, view and arrow glyphs
     * copy it and then override the width and cap, so the copies keep its colour but not
     * necessarily its width.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Solid paint in the same colour as strokePaint. It is used for filled discs (SUN, MOON,
     * WARN's dot, ABOUT's dot), for dot() and as the base of face fills. setColor is the only
     * method that keeps it in step with strokePaint.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path shared by most glyphs and by the cube and view helpers. Every user calls
     * reset() before building its outline, because leftover segments from a previous glyph would
     * otherwise be drawn again.
     */
    private final Path path = new Path();
    /**
     * kind chooses the glyph in onDraw. bg is a background colour, where 0 means "none". A
     * non-zero bg lets MOON cut its crescent and gives CUBE_SOLID its edge colour. With 0, MOON
     * stays a full disc and CUBE_SOLID uses Ui.PANEL.
     */
    private int kind, bg = 0;

    /**
     * Sets both paints to the same colour. strokePaint gets a 3px width, which only the glyphs
     * that use strokePaint directly (solids, sheets, folder and similar) actually draw with.
     */
    public IconView(Context c, int kind, int color, int bg) {
        super(c);
        this.bg = bg;
        this.kind = kind;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3f);
        strokePaint.setColor(color);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(color);
    }

    /**
     * Shorthand constructor with bg = 0. This is the case where MOON has no cutter disc and
     * CUBE_SOLID falls back to Ui.PANEL for its edges.
     */
    public IconView(Context c, int kind, int color) {
        this(c, kind, color, 0);
    }

    /**
     * Only strokePaint's colour is read. Outside construction and setColor, fill can only drift
     * from it if other code changes the paints directly.
     */
    public int color() {
        return strokePaint.getColor();
    }

    /**
     * Updates both paints so outlines and solid dots stay matched, then requests a redraw. Paint
     * copies are made fresh inside onDraw, so they pick up the new colour on the next pass. It
     * returns this so calls can be chained.
     */
    public IconView setColor(int color) {
        strokePaint.setColor(color);
        fill.setColor(color);
        invalidate();
        return this;
    }

    /**
     * Any int is accepted. An id that matches no range or case leaves the view blank instead of
     * failing.
     */
    public void setIcon(int kind) {
        this.kind = kind;
        invalidate();
    }

    public int kind() {
        return kind;
    }

    /**
     * Also sets fill's stroke width, which only matters for stroked drawing with fill. Unlike
     * setColor this does not call invalidate(), so the width appears from the next onDraw. Glyphs
     * that build their own paint with Math.max(2f, r * k) ignore this width.
     */
    public IconView setStroke(float px) {
        strokePaint.setStrokeWidth(px);
        fill.setStrokeWidth(px);
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All geometry scales from r, which is half the shorter side. Example: a 48x40 view gives
        // r = 20 with the centre at (24, 20), so glyphs fit the shorter axis and stay centred on
        // the longer one.
        float w = getWidth(), h = getHeight();
        float r = Math.min(w, h) * 0.5f, cx = w / 2f, cy = h / 2f;
        // Views are tested first, then the tool ranges, then the switch. Each test returns early,
        // so an id is drawn by exactly one path.
        if (kind >= V_FRONT && kind <= V_ISO) {
            viewGlyph(canvas, cx, cy, r, kind);
            return;
        }
        // The last group (87 to 92) also covers T_SELECT_ALL and T_CENTRE, the latter being a
        // separate id from T_CENTER (74). Both are drawn by toolGlyph.
        if ((kind >= T_LINE && kind <= T_GRID) || kind == ORTHO || kind == EXTENTS
                || (kind >= T_SELECT && kind <= T_SECTIONVIEW)
                || (kind >= T_SELECT_ALL && kind <= T_FIT_SHEET)) {
            toolGlyph(canvas, cx, cy, r, kind);
            return;
        }
        // Remaining ids are drawn here. Any id reaching this point that has no case hits the
        // default and draws nothing.
        switch (kind) {
            case PART:
                cube(canvas, cx, cy, r * 0.92f);
                break;
            // Three cubes of size 0.46r. Two sit side by side, offset 0.52r left and right and
            // lowered 0.22r, with one raised 0.55r above the centre. With r = 20 the lower cubes
            // centre at x ± 10.4 and the top one at y − 11.
            case ASSEMBLY: {
                float d = r * 0.52f;
                cube(canvas, cx - d, cy + r * 0.22f, r * 0.46f);
                cube(canvas, cx + d, cy + r * 0.22f, r * 0.46f);
                cube(canvas, cx, cy - r * 0.55f, r * 0.46f);
                break;
            }
            case DRAFT:
                sheet(canvas, cx, cy, r);
                break;
            // Copies strokePaint so the thicker round-capped stroke does not leak into other
            // glyphs. The width has a floor of 2px: with r = 10, 0.14r would be only 1.4px.
            case CLOSE: {
                Paint p = new Paint(strokePaint);
                p.setStrokeWidth(Math.max(2f, r * 0.14f));
                p.setStrokeCap(Paint.Cap.ROUND);
                float d = r * 0.56f;
                canvas.drawLine(cx - d, cy - d, cx + d, cy + d, p);
                canvas.drawLine(cx + d, cy - d, cx - d, cy + d, p);
                break;
            }
            case PLUS: {
                Paint p = new Paint(strokePaint);
                p.setStrokeWidth(Math.max(2f, r * 0.16f));
                p.setStrokeCap(Paint.Cap.ROUND);
                float d = r * 0.72f;
                canvas.drawLine(cx - d, cy, cx + d, cy, p);
                canvas.drawLine(cx, cy - d, cx, cy + d, p);
                break;
            }
            case CHEVRON: {
                // Points toward the reading direction: right in LTR, left in RTL.
                Paint p = new Paint(strokePaint);
                p.setStrokeWidth(Math.max(2f, r * 0.16f));
                p.setStrokeCap(Paint.Cap.ROUND);
                // f = −1 mirrors every x offset. In left-to-right mode the apex is at cx + 0.34r
                // with the arm ends at cx − 0.3r. With Lang.arabic set, the apex moves to cx −
                // 0.34r and the arms to cx + 0.3r.
                float f = Lang.arabic ? -1f : 1f;
                float out = r * 0.34f * f, in = r * 0.3f * f;
                canvas.drawLine(cx - in, cy - r * 0.55f, cx + out, cy, p);
                canvas.drawLine(cx + out, cy, cx - in, cy + r * 0.55f, p);
                break;
            }
            case BACK: {
                // Direction flips with the language setting.
                Paint p = new Paint(strokePaint);
                p.setStrokeWidth(Math.max(2f, r * 0.16f));
                p.setStrokeCap(Paint.Cap.ROUND);
                // The sign is CHEVRON's and the line ends are mirrored, so BACK always points
                // against CHEVRON. In left-to-right mode f = 1, which puts the apex at cx − 0.3r
                // and the arm ends at cx + 0.34r, pointing left.
                float f = Lang.arabic ? -1f : 1f;
                float out = r * 0.34f * f, in = r * 0.3f * f;
                canvas.drawLine(cx + out, cy - r * 0.55f, cx - in, cy, p);
                canvas.drawLine(cx - in, cy, cx + out, cy + r * 0.55f, p);
                break;
            }
            case CHEVRON_UP:
            case CHEVRON_DOWN: {
                float f = (kind == CHEVRON_UP) ? -1f : 1f; // up = apex top, down = apex bottom
                Paint p = new Paint(strokePaint);
                p.setStrokeWidth(Math.max(2f, r * 0.16f));
                p.setStrokeCap(Paint.Cap.ROUND);
                // With CHEVRON_UP, f = −1, so the arm ends land at cy + 0.28r and the apex at cy −
                // 0.3r. CHEVRON_DOWN swaps these signs, which flips the shape about the horizontal
                // centre line.
                float d = r * 0.55f, lift = r * 0.28f * f, drop = r * 0.3f * f;
                canvas.drawLine(cx - d, cy - lift, cx, cy + drop, p);
                canvas.drawLine(cx, cy + drop, cx + d, cy - lift, p);
                break;
            }
            case UNDO:
            case REDO: {
                // Curved arrow that springs back-left (undo) or forward-right (redo).
                float f = (kind == REDO) ? -1f : 1f;
                float g = Lang.arabic ? -1f : 1f; // mirror back/forward under RTL
                Paint p = new Paint(strokePaint);
                p.setStrokeWidth(Math.max(2f, r * 0.14f));
                p.setStrokeCap(Paint.Cap.ROUND);
                path.reset();
                // Only the product f*g matters for x. Undo in left-to-right mode (f = g = 1)
                // starts at the lower right, cx + 0.62r, and curves up to a tip at cx − 0.3r. REDO
                // under Lang.arabic (f = g = −1) therefore draws exactly like UNDO in
                // left-to-right mode.
                path.moveTo(cx + r * 0.62f * f * g, cy + r * 0.45f);
                path.quadTo(cx + r * 0.55f * f * g, cy - r * 0.45f, cx - r * 0.3f * f * g, cy - r * 0.3f);
                canvas.drawPath(path, p);
                float tx = cx - r * 0.3f * f * g, ty = cy - r * 0.3f;
                // The two arrowhead strokes both start at the curve's end point (tx, ty), one
                // rising and one falling, so the head always sits on the end of the curve whatever
                // its mirroring.
                canvas.drawLine(tx, ty, cx - r * 0.02f * f * g, cy - r * 0.6f, p);
                canvas.drawLine(tx, ty, cx - r * 0.05f * f * g, cy + r * 0.02f, p);
                break;
            }
            case CHECK: {
                Paint p = new Paint(strokePaint);
                p.setStrokeWidth(Math.max(2f, r * 0.16f));
                p.setStrokeCap(Paint.Cap.ROUND);
                // m is the x of the check's lowest corner, shared by both strokes so they meet
                // exactly there. The short leg starts at cx − 0.62r and the long leg ends at cx +
                // 0.66r, higher up.
                float m = cx - r * 0.14f;
                canvas.drawLine(cx - r * 0.62f, cy + r * 0.02f, m, cy + r * 0.5f, p);
                canvas.drawLine(m, cy + r * 0.5f, cx + r * 0.66f, cy - r * 0.46f, p);
                break;
            }
            case CYLINDER: {
                float ew = r * 0.62f;
                // The top ellipse spans cy − 0.88r to cy − 0.42r, and its middle (cy − 0.65r) is
                // where the side lines begin. That makes the sides meet the ellipse at its widest
                // points. The sides then run to cy + ew.
                canvas.drawOval(cx - ew, cy - r * 0.88f, cx + ew, cy - r * 0.42f, strokePaint);
                canvas.drawLine(cx - ew, cy - r * 0.65f, cx - ew, cy + ew, strokePaint);
                canvas.drawLine(cx + ew, cy - r * 0.65f, cx + ew, cy + ew, strokePaint);
                canvas.drawOval(cx - ew, cy + r * 0.4f, cx + ew, cy + r * 0.86f, strokePaint);
                break;
            }
            case SPHERE: {
                float R = r * 0.86f;
                // An outer circle of radius 0.86r crossed by a flat horizontal ellipse and a
                // narrow vertical one. Both ellipses reach the circle along their long axis, which
                // suggests a globe-like solid.
                canvas.drawCircle(cx, cy, R, strokePaint);
                canvas.drawOval(cx - R, cy - r * 0.34f, cx + R, cy + r * 0.34f, strokePaint);
                canvas.drawOval(cx - r * 0.36f, cy - R, cx + r * 0.36f, cy + R, strokePaint);
                break;
            }
            case CONE: {
                float ew = r * 0.74f;
                canvas.drawLine(cx, cy - r * 0.92f, cx - ew, cy + r * 0.55f, strokePaint);
                canvas.drawLine(cx, cy - r * 0.92f, cx + ew, cy + r * 0.55f, strokePaint);
                // The base ellipse spans cy + 0.3r to cy + 0.8r, so its middle is at cy + 0.55r.
                // That is the height where the two slant lines from the apex end, at the ellipse's
                // widest points.
                canvas.drawOval(cx - ew, cy + r * 0.3f, cx + ew, cy + r * 0.8f, strokePaint);
                break;
            }
            case TORUS: {
                // Two concentric ellipses: the outer one is 0.92r by 0.58r and the inner hole
                // 0.38r by 0.24r. Together they read as a ring seen at an angle.
                canvas.drawOval(cx - r * 0.92f, cy - r * 0.58f, cx + r * 0.92f, cy + r * 0.58f, strokePaint);
                canvas.drawOval(cx - r * 0.38f, cy - r * 0.24f, cx + r * 0.38f, cy + r * 0.24f, strokePaint);
                break;
            }
            case SHEET_P:
                // Portrait and landscape share sheetRect and differ only by swapping the
                // half-width and half-height, 0.66r/0.94r versus 0.96r/0.68r.
                sheetRect(canvas, cx, cy, r * 0.66f, r * 0.94f);
                break;
            case SHEET_L:
                sheetRect(canvas, cx, cy, r * 0.96f, r * 0.68f);
                break;
            case SAVE: {
                // arrow down into a tray
                float p = r * 0.86f;
                canvas.drawLine(cx, cy - p, cx, cy + r * 0.3f, strokePaint);
                canvas.drawLine(cx - r * 0.42f, cy - r * 0.1f, cx, cy + r * 0.32f, strokePaint);
                canvas.drawLine(cx + r * 0.42f, cy - r * 0.1f, cx, cy + r * 0.32f, strokePaint);
                canvas.drawLine(cx - p, cy + r * 0.34f, cx - p, cy + p, strokePaint);
                canvas.drawLine(cx + p, cy + r * 0.34f, cx + p, cy + p, strokePaint);
                canvas.drawLine(cx - p, cy + p, cx + p, cy + p, strokePaint);
                break;
            }
            case GLOBE: {
                float R = r * 0.88f;
                canvas.drawCircle(cx, cy, R, strokePaint);
                canvas.drawLine(cx - R, cy, cx + R, cy, strokePaint);
                canvas.drawOval(cx - r * 0.38f, cy - R, cx + r * 0.38f, cy + R, strokePaint);
                break;
            }
            case WARN: {
                // Triangle with an exclamation mark.
                path.reset();
                path.moveTo(cx, cy - r * 0.92f);
                path.lineTo(cx + r * 0.94f, cy + r * 0.72f);
                path.lineTo(cx - r * 0.94f, cy + r * 0.72f);
                path.close();
                canvas.drawPath(path, strokePaint);
                canvas.drawLine(cx, cy - r * 0.3f, cx, cy + r * 0.18f, strokePaint);
                // The point of the exclamation mark uses fill, so it is a solid disc rather than
                // the ring that strokePaint would give.
                canvas.drawCircle(cx, cy + r * 0.44f, r * 0.09f, fill);
                break;
            }
            case FOLDER: {
                path.reset();
                // The outline runs clockwise from the top left. The tab's top edge is at top (cy −
                // 0.56r), and the body's top edge is at fold (cy − 0.3r), with a slanted step
                // between them. It closes back along the left side.
                float half = r * 0.92f, top = cy - r * 0.56f, fold = cy - r * 0.3f;
                path.moveTo(cx - half, top);
                path.lineTo(cx - r * 0.24f, top);  // back of the tab
                path.lineTo(cx - r * 0.06f, fold); // tab rises
                path.lineTo(cx + half, fold);
                path.lineTo(cx + half, cy + r * 0.62f);
                path.lineTo(cx - half, cy + r * 0.62f);
                path.close();
                canvas.drawPath(path, strokePaint);
                break;
            }
            case MOON: {
                // Crescent: the disc overdrawn by a background-coloured disc.
                canvas.drawCircle(cx - r * 0.06f, cy, r * 0.72f, fill);
                // When bg is 0 there is no cutter and a full disc is drawn. With a bg, a second
                // disc offset up and right, painted in bg, covers part of the first and leaves a
                // crescent. This only looks right when bg matches what is actually behind the
                // view.
                if (bg != 0) {
                    Paint cutter = new Paint(fill);
                    cutter.setColor(bg);
                    canvas.drawCircle(cx + r * 0.34f, cy - r * 0.26f, r * 0.62f, cutter);
                }
                break;
            }
            case SUN: {
                Paint line = new Paint(strokePaint);
                line.setStrokeWidth(Math.max(2f, r * 0.1f));
                line.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawCircle(cx, cy, r * 0.4f, fill);
                // Eight rays, 45° apart starting at 0° (pointing right). Each runs from 0.6r to
                // 0.94r out from the centre, which leaves a gap around the 0.4r disc.
                for (int i = 0; i < 8; i++) {
                    double ang = Math.toRadians(i * 45);
                    canvas.drawLine(cx + (float) Math.cos(ang) * r * 0.6f, cy + (float) Math.sin(ang) * r * 0.6f,
                            cx + (float) Math.cos(ang) * r * 0.94f, cy + (float) Math.sin(ang) * r * 0.94f, line);
                }
                break;
            }
            case ABOUT: {
                canvas.drawCircle(cx, cy, r * 0.92f, strokePaint);
                canvas.drawCircle(cx, cy - r * 0.42f, r * 0.1f, fill);
                canvas.drawLine(cx, cy - r * 0.1f, cx, cy + r * 0.52f, strokePaint);
                break;
            }
            // Solid-body icons.
            case PYRAMID: {
                // The apex at cy − 0.92r joins the two base corners and a front vertical edge down
                // to cy + 0.1r. The base corners then meet a front point at cy + 0.86r, which
                // gives the pyramid a visible front.
                float bw = r * 0.82f;
                canvas.drawLine(cx, cy - r * 0.92f, cx - bw, cy + r * 0.52f, strokePaint);
                canvas.drawLine(cx, cy - r * 0.92f, cx + bw, cy + r * 0.52f, strokePaint);
                canvas.drawLine(cx, cy - r * 0.92f, cx, cy + r * 0.1f, strokePaint);
                canvas.drawLine(cx - bw, cy + r * 0.52f, cx, cy + r * 0.86f, strokePaint);
                canvas.drawLine(cx + bw, cy + r * 0.52f, cx, cy + r * 0.86f, strokePaint);
                break;
            }
            case WEDGE: {
                // l, t and bo are the left x, the top y and the bottom y. The slope runs from the
                // top of the tall left face down to the short right face at cy + 0.05r.
                float l = cx - r * 0.86f, t = cy - r * 0.8f, bo = cy + r * 0.6f;
                canvas.drawLine(l, t, l, bo, strokePaint);                     // tall left face
                canvas.drawLine(l, t, cx + r * 0.8f, cy + r * 0.05f, strokePaint); // slope
                canvas.drawLine(cx + r * 0.8f, cy + r * 0.05f, cx + r * 0.8f, bo, strokePaint);
                canvas.drawLine(l, bo, cx + r * 0.8f, bo, strokePaint);
                canvas.drawLine(cx - r * 0.2f, cy - r * 0.36f, cx - r * 0.2f, bo, strokePaint); // inner edge
                break;
            }
            case HEXPRISM: {
                float bw = r * 0.62f, top = cy - r * 0.42f, bot = cy + r * 0.48f;
                Path hex = new Path();
                // A flattened hexagon: x uses 0.72r but y only 0.3r, so it reads as a cap seen at
                // an angle. Starting at −90° puts the first vertex at the top. The loop is
                // repeated with bot for the bottom cap.
                for (int i = 0; i < 6; i++) {
                    double a = Math.toRadians(60 * i - 90);
                    float hx = cx + (float) Math.cos(a) * r * 0.72f, hy = top + (float) Math.sin(a) * r * 0.3f;
                    if (i == 0) hex.moveTo(hx, hy); else hex.lineTo(hx, hy);
                }
                hex.close();
                canvas.drawPath(hex, strokePaint);          // top cap
                canvas.drawLine(cx - bw, top, cx - bw, bot, strokePaint);
                canvas.drawLine(cx + bw, top, cx + bw, bot, strokePaint);
                Path base = new Path();
                for (int i = 0; i < 6; i++) {
                    double a = Math.toRadians(60 * i - 90);
                    float hx = cx + (float) Math.cos(a) * r * 0.72f, hy = bot + (float) Math.sin(a) * r * 0.3f;
                    if (i == 0) base.moveTo(hx, hy); else base.lineTo(hx, hy);
                }
                base.close();
                canvas.drawPath(base, strokePaint);        // bottom cap
                break;
            }
            case TUBE: {
                float ow = r * 0.74f, bot = cy + r * 0.6f;
                canvas.drawOval(cx - ow, cy - r * 0.88f, cx + ow, cy - r * 0.4f, strokePaint);      // outer top
                canvas.drawOval(cx - r * 0.34f, cy - ow, cx + r * 0.34f, cy - r * 0.54f, strokePaint); // bore top
                canvas.drawLine(cx - ow, cy - r * 0.64f, cx - ow, bot, strokePaint);
                canvas.drawLine(cx + ow, cy - r * 0.64f, cx + ow, bot, strokePaint);
                canvas.drawOval(cx - ow, cy + r * 0.4f, cx + ow, cy + r * 0.86f, strokePaint);      // outer bottom
                canvas.drawOval(cx - r * 0.34f, cy + r * 0.55f, cx + r * 0.34f, cy + r * 0.72f, strokePaint); // bore bottom
                break;
            }
            case SPRING: {
                Path s = new Path();
                // There are 61 sample points (0..seg inclusive) over a height of 1.72r. The sine
                // runs t·6π, which is three full side-to-side waves of amplitude 0.78r. The two
                // end bars are offset opposite ways at the top and bottom.
                int seg = 60;
                for (int i = 0; i <= seg; i++) {
                    float t = i / (float) seg;
                    float y = cy - r * 0.86f + t * r * 1.72f;
                    float x = cx + (float) Math.sin(t * Math.PI * 6) * r * 0.78f;
                    if (i == 0) s.moveTo(x, y); else s.lineTo(x, y);
                }
                canvas.drawPath(s, strokePaint);
                canvas.drawLine(cx - r * 0.86f, cy - r * 0.9f, cx + r * 0.1f, cy - r * 0.9f, strokePaint);
                canvas.drawLine(cx - r * 0.1f, cy + r * 0.9f, cx + r * 0.86f, cy + r * 0.9f, strokePaint);
                break;
            }
            case MOUSE: {
                // body outline
                float bw = r * 0.46f, top = cy - r * 0.86f, bot = cy + r * 0.86f;
                // The corner radius equals the half-width bw, so the top and bottom ends are full
                // semicircles.
                canvas.drawRoundRect(cx - bw, top, cx + bw, bot, bw, bw, strokePaint);
                // button divider + scroll wheel
                canvas.drawLine(cx, top, cx, cy - r * 0.26f, strokePaint);
                canvas.drawLine(cx - r * 0.16f, cy - r * 0.52f, cx + r * 0.16f, cy - r * 0.52f, strokePaint);
                break;
            }
            case MOUSE_KEYS: {
                // a mouse above a keyboard with key marks
                float k = r * 0.2f, g = r * 0.16f, s = r * 0.86f;
                canvas.drawRoundRect(cx - s, cy - r * 0.62f, cx - g, cy + r * 0.34f, k, k, strokePaint);
                canvas.drawLine(cx - r * 0.51f, cy - r * 0.62f, cx - r * 0.51f, cy - r * 0.24f, strokePaint);
                canvas.drawRoundRect(cx - s, cy + r * 0.46f, cx + s, cy + s, r * 0.1f, r * 0.1f, strokePaint);
                for (int i = 0; i < 4; i++) {
                    float kx = cx - r * 0.6f + i * r * 0.4f;
                    canvas.drawLine(kx, cy + r * 0.58f, kx + g, cy + r * 0.58f, strokePaint);
                }
                break;
            }
            case CUBE_WIRE:
                cube(canvas, cx, cy, r * 0.92f);
                break;
            case CUBE_SOLID:
                // Same geometry as CUBE_WIRE, but with opaque faces (alpha 255). cubeFilled then
                // redraws the edges in bg or Ui.PANEL so they show against the fill.
                cubeFilled(canvas, cx, cy, r * 0.92f, 255);
                break;
            case CUBE_GHOST:
                // Alpha 90 lets the faces show the background through them. The edges keep the
                // normal stroke colour because the solid-edge branch only runs at 255.
                cubeFilled(canvas, cx, cy, r * 0.92f, 90);
                break;
            // Ids that match no range and no case, including any value out of the declared set,
            // leave the canvas untouched.
            default:
                break;
        }
    }

    /**
     * Every tool glyph shares one paint: a copy of strokePaint with a round cap and width max(2,
     * 0.13r). Changing it here restyles all tools together, while the view and general glyphs stay
     * as they are.
     */
    private void toolGlyph(Canvas c, float cx, float cy, float r, int k) {
        Paint p = new Paint(strokePaint);
        p.setStrokeWidth(Math.max(2f, r * 0.13f));
        p.setStrokeCap(Paint.Cap.ROUND);
        // a = 0.78r is the reference extent for almost all tool geometry, so offsets such as a *
        // 0.9f stay inside the view. T_GRID and a few marker sizes are computed from r instead.
        float a = r * 0.78f;
        switch (k) {
            case T_LINE:
                c.drawLine(cx - a, cy + a * 0.7f, cx + a, cy - a * 0.7f, p);
                // Endpoint markers are drawn as filled discs by dot(). They take p's colour but
                // ignore its width.
                dot(c, cx - a, cy + a * 0.7f, r * 0.12f, p);
                dot(c, cx + a, cy - a * 0.7f, r * 0.12f, p);
                break;
            case T_POLYLINE:
                path.reset();
                path.moveTo(cx - a, cy + a * 0.55f);
                path.lineTo(cx - a * 0.15f, cy - a * 0.6f);
                path.lineTo(cx + a * 0.35f, cy + a * 0.2f);
                path.lineTo(cx + a, cy - a * 0.55f);
                c.drawPath(path, p);
                dot(c, cx - a, cy + a * 0.55f, r * 0.1f, p);
                dot(c, cx + a, cy - a * 0.55f, r * 0.1f, p);
                break;
            case T_RECT:
                c.drawRect(cx - a, cy - a * 0.7f, cx + a, cy + a * 0.7f, p);
                break;
            case T_CIRCLE:
                c.drawCircle(cx, cy, a * 0.9f, p);
                dot(c, cx, cy, r * 0.1f, p);
                break;
            case T_ARC:
                // arc() measures angles in degrees clockwise on screen, since y grows downward.
                // Starting at 170° and sweeping 220° ends at 390°, which is 30°. The two dots are
                // placed near those ends, lower left and lower right, so the arc opens downward.
                arc(c, cx, cy, a * 0.95f, 170f, 220f, p);
                dot(c, cx - a * 0.95f, cy + a * 0.35f, r * 0.1f, p);
                dot(c, cx + a * 0.9f, cy + a * 0.4f, r * 0.1f, p);
                break;
            case T_POLYGON:
                path.reset();
                // A hexagon of radius 0.92a. Angles of 60i − 90 start the first vertex straight
                // above the centre.
                for (int i = 0; i < 6; i++) {
                    double ang = Math.toRadians(60 * i - 90);
                    float px = cx + (float) Math.cos(ang) * a * 0.92f, py = cy + (float) Math.sin(ang) * a * 0.92f;
                    if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                path.close();
                c.drawPath(path, p);
                break;
            case T_TEXT:
                c.drawLine(cx - a * 0.85f, cy - a * 0.7f, cx + a * 0.85f, cy - a * 0.7f, p);
                c.drawLine(cx, cy - a * 0.7f, cx, cy + a * 0.8f, p);
                break;
            case T_MOVE:
                c.drawLine(cx - a, cy, cx + a, cy, p);
                c.drawLine(cx, cy - a, cx, cy + a, p);
                // The direction arguments are unit signs. Each head sits at the end of its arm and
                // opens back toward the centre.
                arrow(c, cx + a, cy, 1, 0, r, p);
                arrow(c, cx - a, cy, -1, 0, r, p);
                arrow(c, cx, cy - a, 0, -1, r, p);
                arrow(c, cx, cy + a, 0, 1, r, p);
                break;
            case T_COPY:
                c.drawRect(cx - a * 0.9f, cy - a * 0.9f, cx + a * 0.25f, cy + a * 0.25f, p);
                c.drawRect(cx - a * 0.25f, cy - a * 0.25f, cx + a * 0.9f, cy + a * 0.9f, p);
                break;
            case T_ROTATE:
                // A 280° arc starting at 30° leaves an 80° gap on the right. The arrowhead is
                // placed at (cx + 0.9a, cy − 0.3a) pointing up (dy = −1).
                arc(c, cx, cy, a * 0.9f, 30f, 280f, p);
                arrow(c, cx + a * 0.9f, cy - a * 0.3f, 0, -1, r, p);
                break;
            case T_SCALE:
                c.drawLine(cx - a * 0.8f, cy + a * 0.8f, cx + a * 0.6f, cy - a * 0.6f, p);
                // Because dx is non-zero, arrow() takes its horizontal branch and ignores dy = −1.
                // The head is therefore drawn as a right-pointing shape at the top right.
                arrow(c, cx + a * 0.8f, cy - a * 0.8f, 1, -1, r, p);
                c.drawRect(cx - a * 0.9f, cy + a * 0.5f, cx - a * 0.4f, cy + a * 0.9f, p);
                break;
            case T_MIRROR:
                c.drawLine(cx, cy - a, cx, cy + a, p);
                path.reset();
                path.moveTo(cx - a * 0.25f, cy - a * 0.75f);
                path.lineTo(cx - a * 0.9f, cy);
                path.lineTo(cx - a * 0.25f, cy + a * 0.75f);
                path.close();
                c.drawPath(path, p);
                path.reset();
                path.moveTo(cx + a * 0.25f, cy - a * 0.75f);
                path.lineTo(cx + a * 0.9f, cy);
                path.lineTo(cx + a * 0.25f, cy + a * 0.75f);
                path.close();
                c.drawPath(path, p);
                break;
            case T_OFFSET:
                c.drawLine(cx - a, cy - a * 0.35f, cx + a, cy - a * 0.35f, p);
                c.drawLine(cx - a, cy + a * 0.35f, cx + a, cy + a * 0.35f, p);
                c.drawLine(cx, cy - a * 0.35f, cx, cy + a * 0.35f, p);
                break;
            case T_FILLET:
                path.reset();
                path.moveTo(cx - a * 0.85f, cy - a * 0.85f);
                path.lineTo(cx - a * 0.85f, cy + a * 0.1f);
                // The quadratic control point sits at the corner (cx − 0.85a, cy + 0.85a), which
                // rounds the corner. T_CHAMFER below uses the same two legs, with a straight
                // diagonal in place of the curve.
                path.quadTo(cx - a * 0.85f, cy + a * 0.85f, cx - a * 0.1f, cy + a * 0.85f);
                path.lineTo(cx + a * 0.85f, cy + a * 0.85f);
                c.drawPath(path, p);
                break;
            case T_CHAMFER:
                path.reset();
                path.moveTo(cx - a * 0.85f, cy - a * 0.85f);
                path.lineTo(cx - a * 0.85f, cy + a * 0.15f);
                path.lineTo(cx - a * 0.1f, cy + a * 0.85f);
                path.lineTo(cx + a * 0.85f, cy + a * 0.85f);
                c.drawPath(path, p);
                break;
            case T_TRIM:
                c.drawLine(cx - a, cy, cx + a, cy, p);
                // One long horizontal edge crossed by an X, whose two strokes share the x range cx
                // − 0.1a to cx + 0.45a.
                c.drawLine(cx - a * 0.1f, cy - a * 0.55f, cx + a * 0.45f, cy + a * 0.55f, p);
                c.drawLine(cx + a * 0.45f, cy - a * 0.55f, cx - a * 0.1f, cy + a * 0.55f, p);
                break;
            case T_EXTEND:
                c.drawLine(cx - a, cy, cx + a * 0.35f, cy, p);
                arrow(c, cx + a * 0.6f, cy, 1, 0, r, p);
                c.drawLine(cx + a * 0.9f, cy - a * 0.8f, cx + a * 0.9f, cy + a * 0.8f, p);
                break;
            case T_DELETE:
                c.drawLine(cx - a * 0.8f, cy - a * 0.6f, cx + a * 0.8f, cy - a * 0.6f, p);
                c.drawRect(cx - a * 0.6f, cy - a * 0.35f, cx + a * 0.6f, cy + a * 0.85f, p);
                c.drawLine(cx - a * 0.25f, cy - a * 0.85f, cx + a * 0.25f, cy - a * 0.85f, p);
                break;
            // T_DIM and T_DIST have the same glyph. The heads at ±0.55a point outward toward the
            // extension lines at ±0.85a.
            case T_DIM:
            case T_DIST:
                c.drawLine(cx - a * 0.85f, cy - a * 0.8f, cx - a * 0.85f, cy + a * 0.8f, p);
                c.drawLine(cx + a * 0.85f, cy - a * 0.8f, cx + a * 0.85f, cy + a * 0.8f, p);
                c.drawLine(cx - a * 0.85f, cy, cx + a * 0.85f, cy, p);
                arrow(c, cx - a * 0.55f, cy, -1, 0, r, p);
                arrow(c, cx + a * 0.55f, cy, 1, 0, r, p);
                break;
            case T_RADIUS:
                c.drawCircle(cx, cy, a * 0.9f, p);
                c.drawLine(cx, cy, cx + a * 0.62f, cy - a * 0.62f, p);
                dot(c, cx, cy, r * 0.1f, p);
                break;
            case T_ANGLE:
                c.drawLine(cx - a * 0.8f, cy + a * 0.7f, cx + a * 0.85f, cy + a * 0.7f, p);
                c.drawLine(cx - a * 0.8f, cy + a * 0.7f, cx + a * 0.5f, cy - a * 0.75f, p);
                arc(c, cx - a * 0.8f, cy + a * 0.7f, a * 0.55f, 200f, 55f, p);
                break;
            case T_FIT: {
                float s = a * 0.9f;
                // Each corner gets a direction pair pointing inward, so the legs of length 0.5r
                // run toward the centre. T_FIT and EXTENTS differ only in offset (0.9a against
                // 0.95a) and in EXTENTS' inner square.
                corner(c, cx - s, cy - s, 1, 1, r, p);
                corner(c, cx + s, cy - s, -1, 1, r, p);
                corner(c, cx - s, cy + s, 1, -1, r, p);
                corner(c, cx + s, cy + s, -1, -1, r, p);
                break;
            }
            case T_PAN: {
                float hb = a * 0.9f, hh = a * 0.7f;
                c.drawRect(cx - hb, cy - hh, cx + hb, cy + hh, p);
                arrow(c, cx - a * 0.35f, cy, -1, 0, r, p);
                arrow(c, cx + a * 0.35f, cy, 1, 0, r, p);
                break;
            }
            case T_ZOOM_IN:
            case T_ZOOM_OUT: {
                float gl = a * 0.15f;
                // The lens centre is shifted up-left by gl = 0.15a to leave room for the handle.
                // The minus bar passes through the lens centre's y, and the plus bar, drawn only
                // for T_ZOOM_IN, through its x.
                c.drawCircle(cx - gl, cy - gl, a * 0.65f, p);
                c.drawLine(cx + a * 0.35f, cy + a * 0.35f, cx + a * 0.9f, cy + a * 0.9f, p);
                c.drawLine(cx - a * 0.5f, cy - gl, cx + a * 0.2f, cy - gl, p);
                if (k == T_ZOOM_IN) {
                    c.drawLine(cx - gl, cy - a * 0.5f, cx - gl, cy + a * 0.2f, p);
                }
                break;
            }
            case T_GRID: {
                // Built from r, not a. The frame is 0.9r by 0.675r, split into thirds by columns
                // at ±0.3r (gw * 0.33f) and halves by one row line.
                float gw = r * 0.9f, gh = gw * 0.75f;
                c.drawRect(cx - gw, cy - gh, cx + gw, cy + gh, p);
                c.drawLine(cx - gw * 0.33f, cy - gh, cx - gw * 0.33f, cy + gh, p);
                c.drawLine(cx + gw * 0.33f, cy - gh, cx + gw * 0.33f, cy + gh, p);
                c.drawLine(cx - gw, cy, cx + gw, cy, p);
                break;
            }
            case ORTHO: {
                // Right-angle corner.
                float o = a * 0.85f, base = cy + a * 0.7f;
                c.drawLine(cx - o, base, cx + o, base, p);
                c.drawLine(cx - o, base, cx - o, cy - a * 0.8f, p);
                float s = r * 0.28f;
                // The marker square has side 0.28r and sits in the inside corner where the base
                // meets the upright.
                c.drawRect(cx - o, base - s, cx - o + s, base, p);
                break;
            }
            case EXTENTS: {
                // Corner brackets around a square.
                float o = a * 0.95f;
                corner(c, cx - o, cy - o, 1, 1, r, p);
                corner(c, cx + o, cy - o, -1, 1, r, p);
                corner(c, cx - o, cy + o, 1, -1, r, p);
                corner(c, cx + o, cy + o, -1, -1, r, p);
                c.drawRect(cx - a * 0.42f, cy - a * 0.42f, cx + a * 0.42f, cy + a * 0.42f, p);
                break;
            }
            case T_FIT_SHEET: {
                c.drawRect(cx - a * 0.95f, cy - a * 0.95f, cx + a * 0.95f, cy + a * 0.95f, p);
                c.drawRect(cx - a * 0.45f, cy - a * 0.45f, cx + a * 0.45f, cy + a * 0.45f, p);
                c.drawLine(cx - a * 0.82f, cy, cx - a * 0.6f, cy, p);
                c.drawLine(cx - a * 0.72f, cy - a * 0.1f, cx - a * 0.6f, cy, p);
                c.drawLine(cx - a * 0.72f, cy + a * 0.1f, cx - a * 0.6f, cy, p);
                c.drawLine(cx + a * 0.6f, cy, cx + a * 0.82f, cy, p);
                c.drawLine(cx + a * 0.72f, cy - a * 0.1f, cx + a * 0.6f, cy, p);
                c.drawLine(cx + a * 0.72f, cy + a * 0.1f, cx + a * 0.6f, cy, p);
                break;
            }
            // Drawing aids.
            case T_LTYPE: {
                // a solid line above a dashed one
                float gap = a * 0.42f;
                c.drawLine(cx - a, cy - gap, cx + a, cy - gap, p);
                // The dashes are 0.44a long with a step of 0.72a. The third starts at cx + 0.44a
                // and ends at cx + 0.88a, inside the solid line's right end at cx + a.
                for (int i = 0; i < 3; i++) {
                    float x = cx - a + i * a * 0.72f;
                    c.drawLine(x, cy + gap, x + a * 0.44f, cy + gap, p);
                }
                break;
            }
            case T_CENTER: {
                c.drawCircle(cx, cy, a * 0.6f, p);
                c.drawLine(cx - a, cy, cx - a * 0.24f, cy, p);
                c.drawLine(cx + a * 0.24f, cy, cx + a, cy, p);
                c.drawLine(cx, cy - a, cx, cy - a * 0.24f, p);
                c.drawLine(cx, cy + a * 0.24f, cx, cy + a, p);
                break;
            }
            case T_PAT_RECT: {
                float ps = a * 0.15f;
                // Six squares of half-size 0.15a in a 3 by 2 grid, with columns at cx − 0.78a, cx
                // and cx + 0.78a and rows at cy − 0.42a and cy + 0.38a.
                for (int col = 0; col < 3; col++) {
                    for (int row = 0; row < 2; row++) {
                        float px = cx - a * 0.78f + col * a * 0.78f, py = cy - a * 0.42f + row * a * 0.8f;
                        c.drawRect(px - ps, py - ps, px + ps, py + ps, p);
                    }
                }
                break;
            }
            case T_PAT_CIRC: {
                c.drawCircle(cx, cy, a * 0.66f, p);
                for (int i = 0; i < 4; i++) {
                    // Four squares centred on the ring at 45°, 135°, 225° and 315°, the diagonal
                    // positions, with a centre dot.
                    double ang = Math.toRadians(45 + i * 90);
                    float px = cx + (float) Math.cos(ang) * a * 0.66f, py = cy + (float) Math.sin(ang) * a * 0.66f;
                    float ps = a * 0.15f;
                    c.drawRect(px - ps, py - ps, px + ps, py + ps, p);
                }
                dot(c, cx, cy, r * 0.1f, p);
                break;
            }
            case T_HATCH: {
                c.drawRect(cx - a * 0.92f, cy - a * 0.92f, cx + a * 0.92f, cy + a * 0.92f, p);
                // Each hatch line is a 45° diagonal of length 1.2a, starting on the top inner edge
                // (cy − 0.86a) and shifted 0.48a per step. For i = 0 it runs from cx − 0.7a to cx
                // + 0.5a unclipped.
                for (int i = 0; i < 4; i++) {
                    float off = -a * 0.7f + i * a * 0.48f;
                    float x0 = cx + off, y0 = cy - a * 0.86f, x1 = x0 + a * 1.2f, y1 = y0 + a * 1.2f;
                    // Clips the line end to the right inner edge. Because the slope is 1, y moves
                    // back by the same amount. For i = 3 the line starts at cx + 0.74a, x1 would
                    // be cx + 1.94a, and it becomes cx + 0.86a with y1 reduced by 1.08a to cy −
                    // 0.74a.
                    if (x1 > cx + a * 0.86f) {
                        y1 -= x1 - (cx + a * 0.86f);
                        x1 = cx + a * 0.86f;
                    }
                    // Clips the start to the left inner edge with the same slope-1 shift, moving
                    // the start down by as much as it moves right. The next check handles a start
                    // above the top edge in the same way.
                    if (x0 < cx - a * 0.86f) {
                        y0 += (cx - a * 0.86f) - x0;
                        x0 = cx - a * 0.86f;
                    }
                    if (y0 < cy - a * 0.86f) {
                        x0 += (cy - a * 0.86f) - y0;
                        y0 = cy - a * 0.86f;
                    }
                    c.drawLine(x0, y0, x1, y1, p);
                }
                break;
            }
            case T_BOLT: {
                // a circle of six holes around a centre
                c.drawCircle(cx, cy, a * 0.86f, p);
                for (int i = 0; i < 6; i++) {
                    double ang = Math.toRadians(60 * i + 30);
                    c.drawCircle(cx + (float) Math.cos(ang) * a * 0.86f, cy + (float) Math.sin(ang) * a * 0.86f,
                            a * 0.22f, p);
                }
                dot(c, cx, cy, r * 0.1f, p);
                break;
            }
            case T_DIMSTYLE: {
                // Letter bars above a dimension line.
                float y = cy + a * 0.42f;
                c.drawLine(cx - a, y, cx + a, y, p);
                c.drawLine(cx - a, y - a * 0.34f, cx - a * 0.55f, y - a * 0.02f, p);
                c.drawLine(cx + a, y - a * 0.34f, cx + a * 0.55f, y - a * 0.02f, p);
                // little letter bars
                for (int i = 0; i < 3; i++) {
                    float lx = cx - a * 0.4f + i * a * 0.4f;
                    c.drawLine(lx, cy - a * 0.85f, lx, cy - a * 0.25f, p);
                }
                break;
            }
            case T_SECTION: {
                float w = a * 0.92f, h = a * 0.74f;
                c.drawRect(cx - w, cy - h, cx + w, cy + h, p);
                // hatched cut face
                for (int i = 0; i < 5; i++) {
                    float hx = cx - a * 0.78f + i * a * 0.42f, hy = cy + a * 0.66f;
                    // Hatch strokes start on a baseline at cy + 0.66a, spaced 0.42a, and are cut
                    // off 0.84a right of the centre. For i = 3, hx = cx + 0.48a, so len = 0.36a.
                    // For i = 4, hx = cx + 0.9a, len is negative, and the stroke is skipped by the
                    // 0.1a threshold.
                    float len = Math.min(a * 0.52f, (cx + a * 0.84f) - hx);
                    if (len > a * 0.1f) {
                        c.drawLine(hx, hy, hx + len, hy - len, p);
                    }
                }
                c.drawLine(cx - a, cy - a * 0.04f, cx + a, cy - a * 0.04f, p);
                break;
            }
            case T_SECTIONLINE: {
                // A cutting line with a downward arrow at each end.
                float sy = cy - a * 0.1f;
                c.drawLine(cx - a, sy, cx + a, sy, p);
                for (int side = 0; side < 2; side++) {
                    float ex = side == 0 ? cx - a * 0.6f : cx + a * 0.6f;
                    c.drawLine(ex, sy, ex, cy + a * 0.55f, p);
                    c.drawLine(ex, cy + a * 0.6f, ex - a * 0.26f, cy + a * 0.25f, p);
                    c.drawLine(ex, cy + a * 0.6f, ex + a * 0.26f, cy + a * 0.25f, p);
                }
                break;
            }
            case T_SECTIONVIEW: {
                // A hatched face with a short line beneath it.
                float w = a * 0.9f;
                c.drawRect(cx - w, cy - a * 0.6f, cx + w, cy + a * 0.35f, p);
                for (int i = 0; i < 4; i++) {
                    float hx = cx - a * 0.78f + i * a * 0.44f, hy = cy + a * 0.28f;
                    // Same clipping as T_SECTION with a 0.44a step and a 0.82a limit. For i = 3,
                    // hx = cx + 0.54a, which gives len = 0.28a, still above the 0.1a minimum, so
                    // all four strokes are drawn.
                    float len = Math.min(a * 0.5f, (cx + a * 0.82f) - hx);
                    if (len > a * 0.1f) {
                        c.drawLine(hx, hy, hx + len, hy - len, p);
                    }
                }
                float ly = cy + a * 0.66f;
                c.drawLine(cx - a * 0.34f, ly, cx + a * 0.34f, ly, p);
                break;
            }
            case T_CENTRE: {
                // a sheet with a centred frame and its centre point
                float sw = a * 0.78f, sh = a * 0.95f;
                c.drawRect(cx - sw, cy - sh, cx + sw, cy + sh, p);
                float fw = a * 0.4f, fh = a * 0.34f;
                c.drawRect(cx - fw, cy - fh, cx + fw, cy + fh, p);
                dot(c, cx, cy, r * 0.1f, p);
                break;
            }
            // Precise-draw tools: each drawn as the relationship it snaps to.
            case T_SNAP_END: {
                // the line's endpoint, marked — "snap to the end"
                float x0 = cx - a * 0.9f, y0 = cy + a * 0.75f;
                float x1 = cx + a * 0.85f, y1 = cy - a * 0.6f;
                c.drawLine(x0, y0, x1, y1, p);
                // The endpoint marker is larger (0.22r) than the 0.1r dots elsewhere, so the snap
                // point stands out.
                dot(c, x1, y1, r * 0.22f, p);
                break;
            }
            case T_SNAP_MID: {
                // line with a small dot at its midpoint
                float x0 = cx - a * 0.9f, y0 = cy + a * 0.75f;
                float x1 = cx + a * 0.85f, y1 = cy - a * 0.6f;
                c.drawLine(x0, y0, x1, y1, p);
                // The dot is the exact midpoint of the line above: x = (−0.9a + 0.85a) / 2 =
                // −0.025a and y = (0.75a − 0.6a) / 2 = 0.075a from the centre. Changing either
                // endpoint means recomputing this point.
                dot(c, cx - a * 0.025f, cy + a * 0.075f, r * 0.22f, p);
                break;
            }
            case T_SNAP_INT: {
                // two crossing lines with the crossing point marked
                float far = a * 0.9f, near = a * 0.85f, h = a * 0.7f;
                // The two lines mirror each other about the vertical through cx, so they cross on
                // that vertical. The 0.22r dot at the centre marks that crossing.
                c.drawLine(cx - far, cy + h, cx + near, cy - h, p);
                c.drawLine(cx - near, cy - h, cx + far, cy + h, p);
                dot(c, cx, cy, r * 0.22f, p);
                break;
            }
            case T_TAN: {
                // a circle touched by a single tangent line
                c.drawCircle(cx - a * 0.15f, cy + a * 0.25f, a * 0.62f, p);
                c.drawLine(cx - a * 0.9f, cy - a * 0.37f, cx + a * 0.85f, cy - a * 0.37f, p);
                break;
            }
            case T_PERP: {
                // a line with the right-angle symbol against it — perpendicular
                float ly = cy + a * 0.7f, pw = a * 0.85f;
                c.drawLine(cx - a * 0.9f, ly, cx + pw, ly, p); // base
                c.drawLine(cx - a * 0.1f, ly, cx - a * 0.1f, cy - a * 0.85f, p); // vertical
                float s = a * 0.42f;
                // The square has side 0.42a and is anchored where the upright at cx − 0.1a meets
                // the base, on its right side.
                c.drawRect(cx - a * 0.1f, ly - s, cx - a * 0.1f + s, ly, p); // square corner
                break;
            }
            case T_SELECT_ALL: {
                // dashed frame around a few shapes
                float d = a * 0.95f;
                // The dashed frame has three dashes of 0.36a per horizontal edge, stepping 0.66a
                // from cx − d, and two dashes of 0.5a per vertical edge, stepping 0.95a.
                for (int i = 0; i < 3; i++) {
                    float x = cx - d + i * a * 0.66f;
                    c.drawLine(x, cy - d, x + a * 0.36f, cy - d, p);
                    c.drawLine(x, cy + d, x + a * 0.36f, cy + d, p);
                }
                for (int i = 0; i < 2; i++) {
                    float y = cy - d + i * a * 0.95f;
                    c.drawLine(cx - d, y, cx - d, y + a * 0.5f, p);
                    c.drawLine(cx + d, y, cx + d, y + a * 0.5f, p);
                }
                float left = cx - a * 0.52f;
                c.drawRect(left, cy - a * 0.12f, cx - a * 0.08f, cy + a * 0.46f, p);
                c.drawCircle(cx + a * 0.34f, cy - a * 0.05f, a * 0.32f, p);
                float ly = cy + a * 0.62f;
                c.drawLine(left, ly, cx + a * 0.62f, ly, p);
                break;
            }
            case T_SELECT: {
                // dashed marquee with a cursor
                float top = cy - a * 0.85f, bottom = cy + a * 0.6f;
                // Four dashes of 0.28a per horizontal edge with a 0.5a step, from cx − 0.9a. The
                // solid sides at left and right close the marquee. The cursor is drawn over its
                // lower-right part.
                for (int i = 0; i < 4; i++) {
                    float x = cx - a * 0.9f + i * a * 0.5f;
                    c.drawLine(x, top, x + a * 0.28f, top, p);
                    c.drawLine(x, bottom, x + a * 0.28f, bottom, p);
                }
                float left = cx - a * 0.9f, right = cx + a * 0.6f;
                c.drawLine(left, top, left, bottom, p);
                c.drawLine(right, top, right, bottom, p);
                // cursor arrow
                float px = cx + a * 0.05f, py = cy - a * 0.3f, tipY = cy + a * 0.95f;
                float kx = cx + a * 0.35f, ky = cy + a * 0.55f, ex = cx + a * 0.72f;
                // The cursor outline is four segments: down from (px, py) to the tip, up to the
                // notch at (kx, ky), out to ex, and back to the start.
                c.drawLine(px, py, px, tipY, p);
                c.drawLine(px, tipY, kx, ky, p);
                c.drawLine(kx, ky, ex, ky, p);
                c.drawLine(ex, ky, px, py, p);
                break;
            }
        }
    }

    /**
     * Draws a three-face box: a top rhombus plus left and right faces. The face named by the view
     * id is shaded before its outline is drawn, so the edge stays on top. V_ISO shades all three.
     */
    private void viewGlyph(Canvas c, float cx, float cy, float r, int which) {
        float e = r * 0.86f;
        Paint edge = new Paint(strokePaint);
        edge.setStrokeWidth(Math.max(2f, r * 0.12f));
        edge.setStrokeCap(Paint.Cap.ROUND);
        Paint shade = new Paint(fill);
        // A fixed shade colour that does not follow setColor, so view highlights keep the same
        // colour in every theme colour.
        shade.setColor(0x77E8BE5E);

        // Maps the id to the face index: V_TOP→0 (top), V_FRONT→1 (left face), V_RIGHT→2 (right
        // face). Anything else that reaches here, which is only V_ISO, becomes 3 and shades all
        // faces.
        int show = which == V_TOP ? 0 : which == V_FRONT ? 1 : which == V_RIGHT ? 2 : 3;
        path.reset();
        path.moveTo(cx, cy - e);
        path.lineTo(cx + e, cy - e * 0.45f);
        path.lineTo(cx, cy + e * 0.1f);
        path.lineTo(cx - e, cy - e * 0.45f);
        path.close();
        // The top rhombus runs from the apex at cy − e to the centre point at cy + 0.1e. The side
        // faces below reuse those vertices, so the shared edges line up exactly.
        if (show == 0 || show == 3) {
            c.drawPath(path, shade);
        }
        c.drawPath(path, edge);

        path.reset();
        path.moveTo(cx - e, cy - e * 0.45f);
        path.lineTo(cx, cy + e * 0.1f);
        path.lineTo(cx, cy + e * 1.02f);
        path.lineTo(cx - e, cy + e * 0.5f);
        path.close();
        if (show == 1 || show == 3) {
            c.drawPath(path, shade);
        }
        c.drawPath(path, edge);

        path.reset();
        path.moveTo(cx + e, cy - e * 0.45f);
        path.lineTo(cx, cy + e * 0.1f);
        path.lineTo(cx, cy + e * 1.02f);
        path.lineTo(cx + e, cy + e * 0.5f);
        path.close();
        if (show == 2 || show == 3) {
            c.drawPath(path, shade);
        }
        c.drawPath(path, edge);
    }

    /**
     * Draws the arc as 18 straight segments and does not use Canvas.drawArc. Angles are in degrees
     * and grow clockwise on screen. Segments are only drawn from the second point on, because the
     * first point only seeds lx and ly.
     */
    private void arc(Canvas c, float cx, float cy, float rad, float startDeg, float sweepDeg, Paint p) {
        int steps = 18;
        float lx = 0, ly = 0;
        for (int i = 0; i <= steps; i++) {
            // The step is computed in double from i * sweepDeg / steps. A negative sweep is
            // allowed and simply runs counter-clockwise.
            double ang = Math.toRadians(startDeg + (double) (i * sweepDeg) / steps);
            float x = cx + (float) Math.cos(ang) * rad, y = cy + (float) Math.sin(ang) * rad;
            if (i > 0) {
                c.drawLine(lx, ly, x, y, p);
            }
            lx = x;
            ly = y;
        }
    }

    /**
     * Copies fill so the disc is solid, but takes p's colour. The radius has a 1.5px floor so
     * markers stay visible on very small views.
     */
    private void dot(Canvas c, float x, float y, float rad, Paint p) {
        Paint fp = new Paint(fill);
        fp.setColor(p.getColor());
        c.drawCircle(x, y, Math.max(1.5f, rad), fp);
    }

    /** Arrowhead pointing along (dx,dy) direction at (x,y). */
    private void arrow(Canvas c, float x, float y, float dx, float dy, float r, Paint p) {
        float s = r * 0.42f;
        // Any non-zero dx selects the horizontal head and ignores dy. Only the sign of dx or dy is
        // used: the head's two strokes run back s = 0.42r against the direction and spread ±0.55s
        // sideways.
        if (dx != 0) {
            c.drawLine(x, y, x - dx * s, y - s * 0.55f, p);
            c.drawLine(x, y, x - dx * s, y + s * 0.55f, p);
        } else {
            c.drawLine(x, y, x - s * 0.55f, y - dy * s, p);
            c.drawLine(x, y, x + s * 0.55f, y - dy * s, p);
        }
    }

    /**
     * dx and dy are the signs for the two legs, each of length 0.5r from (x, y). For example (1,
     * 1) draws right and down, making a top-left bracket.
     */
    private void corner(Canvas c, float x, float y, float dx, float dy, float r, Paint p) {
        float s = r * 0.5f;
        c.drawLine(x, y, x + dx * s, y, p);
        c.drawLine(x, y, x, y + dy * s, p);
    }

    /**
     * Draws the wire cube with the shared strokePaint at its 3px width, unlike the tool glyphs.
     */
    private void cube(Canvas c, float cx, float cy, float r) {
        cube(c, cx, cy, r, strokePaint);
    }

    /**
     * A cube in isometric style: the top rhombus is built in path, and the edges are single lines
     * from left and right at mid down to lower and on to bot. It spans cy ± r vertically and cx ±
     * r horizontally.
     */
    private void cube(Canvas c, float cx, float cy, float r, Paint p) {
        float top = cy - r, bot = cy + r, left = cx - r, right = cx + r,
                mid = cy - r * 0.5f, lower = cy + r * 0.5f;
        path.reset();
        path.moveTo(cx, top);
        path.lineTo(right, mid);
        path.lineTo(cx, cy);
        path.lineTo(left, mid);
        path.close();
        c.drawPath(path, p);
        c.drawLine(left, mid, left, lower, p);
        c.drawLine(right, mid, right, lower, p);
        c.drawLine(cx, cy, cx, bot, p);
        c.drawLine(left, lower, cx, bot, p);
        c.drawLine(right, lower, cx, bot, p);
        c.drawLine(cx, cy, cx, bot, p);
        c.drawLine(left, mid, cx, cy, p);
        c.drawLine(right, mid, cx, cy, p);
    }

    /**
     * Cube with its faces filled at the given {@code alpha}. At 255 the edges are drawn in the
     * background colour (or the panel colour when there is none); lower values keep the normal
     * edge colour.
     */
    private void cubeFilled(Canvas c, float cx, float cy, float r, int alpha) {
        float top = cy - r, bot = cy + r, left = cx - r, right = cx + r,
                mid = cy - r * 0.5f, lower = cy + r * 0.5f;
        // Copies fill and replaces only its alpha, so faces keep the current colour at the
        // requested opacity.
        Paint face = new Paint(fill);
        face.setAlpha(alpha);
        // top, left, right faces
        path.reset();
        path.moveTo(cx, top);
        path.lineTo(right, mid);
        path.lineTo(cx, cy);
        path.lineTo(left, mid);
        path.close();
        c.drawPath(path, face);
        path.reset();
        path.moveTo(left, mid);
        path.lineTo(cx, cy);
        path.lineTo(cx, bot);
        path.lineTo(left, lower);
        path.close();
        c.drawPath(path, face);
        path.reset();
        path.moveTo(right, mid);
        path.lineTo(cx, cy);
        path.lineTo(cx, bot);
        path.lineTo(right, lower);
        path.close();
        c.drawPath(path, face);
        // The faces are opaque at alpha 255, so normal-coloured edges would vanish into them. The
        // outline is redrawn in bg, or Ui.PANEL when bg is 0, at a wider width of at least 2px and
        // 0.18r.
        if (alpha >= 255) { // solid: edges in the background colour
            Paint edge = new Paint(strokePaint);
            edge.setColor(bg != 0 ? bg : Ui.PANEL);
            edge.setStrokeWidth(Math.max(2f, r * 0.18f));
            cube(c, cx, cy, r, edge);
        } else {
            cube(c, cx, cy, r);
        }
    }

    /**
     * Outer frame, inner border at 84% of the size, and a title block in the lower right split by
     * one line. All of it is proportional to w and h, so both sheet orientations scale the same
     * way.
     */
    private void sheetRect(Canvas c, float cx, float cy, float w, float h) {
        c.drawRect(cx - w, cy - h, cx + w, cy + h, strokePaint);
        float iw = w * 0.84f, ih = h * 0.84f;
        c.drawRect(cx - iw, cy - ih, cx + iw, cy + ih, strokePaint);
        c.drawRect(cx + w * 0.02f, cy + h * 0.4f, cx + iw, cy + h * 0.78f, strokePaint);
        c.drawLine(cx + w * 0.02f, cy + h * 0.6f, cx + iw, cy + h * 0.6f, strokePaint);
    }

    /**
     * A sheet frame holding a small stepped profile, a circle and a title block split across the
     * middle. The sizes derive from r and not from a width and height, so it stays
     * portrait-shaped.
     */
    private void sheet(Canvas c, float cx, float cy, float r) {
        float w = r * 0.82f, h = r * 0.95f;
        c.drawRect(cx - w, cy - h, cx + w, cy + h, strokePaint);
        c.drawRect(cx - r * 0.66f, cy - r * 0.79f, cx + r * 0.66f, cy + r * 0.79f, strokePaint);
        c.drawLine(cx - r * 0.5f, cy + r * 0.2f, cx - r * 0.15f, cy + r * 0.2f, strokePaint);
        c.drawLine(cx - r * 0.15f, cy + r * 0.2f, cx - r * 0.15f, cy - r * 0.2f, strokePaint);
        c.drawLine(cx - r * 0.15f, cy - r * 0.2f, cx + r * 0.25f, cy - r * 0.2f, strokePaint);
        c.drawLine(cx + r * 0.25f, cy - r * 0.2f, cx + r * 0.25f, cy + r * 0.2f, strokePaint);
        c.drawCircle(cx - r * 0.02f, cy + r * 0.02f, r * 0.16f, strokePaint);
        c.drawRect(cx + r * 0.05f, cy + r * 0.38f, cx + r * 0.66f, cy + r * 0.72f, strokePaint);
        c.drawLine(cx + r * 0.05f, cy + r * 0.55f, cx + r * 0.66f, cy + r * 0.55f, strokePaint);
    }
}
