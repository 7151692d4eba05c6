/*
 * Maps every shape and non-blank text of a vector page onto a Sketch.Doc. It converts page units
 * to millimetres, flips y, and shifts everything so the content's top-left corner lands on the
 * sheet's top-left corner. make() turns each converted path into a line, circle or polyline.
 * isFrame and inTitleBlock then choose between the SHEET layer and layer 0. Ids come from
 * doc.nextId in the order entities are added.
 */
package com.caldarel.solidedge.core;

/**
 * Converts a vector page into editable entities on a drawing: every line, box and text of it
 * becomes an entity, either on the frame layer or on the drawing layer.
 *
 * <p>All the maths stays in millimetres. The Y axis flips once, at the boundary, and the page is
 * laid onto the bottom-left origin the rest of the drawing uses.</p>
 */
public final class SheetImport {

    /** How many entities went to the drawing and to the frame. */
    public static final class Result {
        public int drawing, frame;

        /**
         * An import that yields only frame entities is still not ok.
         */
        public boolean ok() { return drawing > 0; }

        @Override public String toString() { return drawing + " drawing, " + frame + " frame"; }
    }

    /** Entities whose box is within this of a sheet edge are the frame, not the piece. */
    private static final float FRAME_BAND_MM = 3f;
    /** The title block lies right of this share of the width and below this share of the height. */
    private static final float TB_FROM_X = 0.55f, TB_TO_Y = 0.32f;

    /**
     * Convert {@code page} into entities on {@code doc}. Nothing is removed; a second call adds
     * a second copy.
     */
    public static Result into(Sketch.Doc doc, Emf.Page page) {
        Result res = new Result();
        if (doc == null || page == null) return res;

        float[] sheet = doc.sheetSize();
        float sw = sheet[0], sh = sheet[1];
        if (sw <= 0 || sh <= 0) return res;

        // Scale page units to mm when the page knows its real width; otherwise take them as mm.
        float s = (page.mmW > 1f && page.w > 1f) ? (page.mmW / page.w) : 1f;
        float[] bnd = page.contentBounds();
        // Example: content bounds starting at (5, 10), with s = 0.5 on a sheet 297 high, give ox =
        // −2.5 and oy = 302, so the point (5, 10) lands at (0, 297).
        float ox = -bnd[0] * s, oy = sh + bnd[1] * s;  // page top edge -> sheet top edge

        for (Emf.Shape shape : page.shapes) {
            if (shape == null || shape.pts == null || shape.pts.length < 4) continue;
            float[] w = new float[shape.pts.length];
            for (int i = 0; i + 1 < shape.pts.length; i += 2) {
                w[i] = shape.pts[i] * s + ox;
                w[i + 1] = oy - shape.pts[i + 1] * s;
            }
            Sketch.Ent e = make(w, shape.closed);
            if (e == null) continue;
            // A shape counts as frame when it spans the sheet edge to edge or sits inside the
            // title-block corner. Texts below use only the title-block test.
            boolean frame = isFrame(e, sw, sh) || inTitleBlock(e, sw, sh);
            e.layer = frame ? "SHEET" : "0";
            e.id = doc.nextId++;
            doc.ents.add(e);
            if (frame) res.frame++;
            else res.drawing++;
        }
        for (Emf.Text t : page.texts) {
            if (t == null || t.s == null || t.s.trim().isEmpty()) continue;
            Sketch.Ent e = Sketch.text(t.s, t.x * s + ox, oy - t.y * s,
                    Math.max(0.6f, t.size * s));
            e.rot = -t.rot;     // y-down angle to the app's y-up angle
            boolean frame = inTitleBlock(e, sw, sh);
            e.layer = frame ? "SHEET" : "0";
            e.id = doc.nextId++;
            doc.ents.add(e);
            if (frame) res.frame++;
            else res.drawing++;
        }
        return res;
    }

    // -- Geometry ----------------------------------------------------------------------------

    /** An open two-point path is a line; a closed path round enough is a circle; the rest is a polyline. */
    private static Sketch.Ent make(float[] p, boolean closed) {
        int n = p.length / 2;
        if (n < 2) return null;
        if (n == 2 && !closed) return Sketch.line(p[0], p[1], p[2], p[3]);
        // Only closed paths with at least twelve vertices are tried as circles, so closed paths
        // with fewer vertices, such as rectangles, always stay polylines.
        if (closed && n >= 12) {
            float[] c = circleOf(p);
            if (c != null) return Sketch.circle(c[0], c[1], c[2]);
        }
        Sketch.Ent e = new Sketch.Ent();
        e.type = Sketch.POLY;
        e.p = p;
        e.closed = closed;
        return e;
    }

    /** {@code [cx, cy, r]} when every vertex sits on one circle within 3 %, else null. */
    static float[] circleOf(float[] p) {
        int n = p.length / 2;
        // A closing point that repeats the first is counted once.
        if (n > 1 && p[0] == p[n * 2 - 2] && p[1] == p[n * 2 - 1]) n--;
        float cx = 0, cy = 0;
        for (int i = 0; i < n; i++) { cx += p[i * 2]; cy += p[i * 2 + 1]; }
        // The centre is the plain mean of the vertices, not a least-squares fit.
        cx /= n; cy /= n;
        float r = 0;
        for (int i = 0; i < n; i++) r += (float) Math.hypot(p[i * 2] - cx, p[i * 2 + 1] - cy);
        r /= n;
        if (r <= 0.001f) return null;
        for (int i = 0; i < n; i++) {
            float d = (float) Math.hypot(p[i * 2] - cx, p[i * 2 + 1] - cy);
            // Example: a mean radius of 10 allows each vertex between 9.7 and 10.3, so one vertex
            // at 10.5 rejects the circle.
            if (Math.abs(d - r) > r * 0.03f) return null;
        }
        return new float[]{ cx, cy, r };
    }

    private static boolean isFrame(Sketch.Ent e, float sw, float sh) {
        float[] b = e.bounds();
        // Reads the bounds as [minX, minY, maxX, maxY]. On a 420 by 297 sheet, the box must reach
        // x ≤ 3, y ≤ 3, x ≥ 417 and y ≥ 294.
        return b[0] <= FRAME_BAND_MM && b[1] <= FRAME_BAND_MM
                && b[2] >= sw - FRAME_BAND_MM && b[3] >= sh - FRAME_BAND_MM;
    }

    private static boolean inTitleBlock(Sketch.Ent e, float sw, float sh) {
        float[] b = e.bounds();
        // On a 420 by 297 sheet, the left edge must be at x ≥ 231 and the top at y ≤ 95.04. One
        // millimetre of slack is allowed past the right and bottom edges.
        return b[0] >= sw * TB_FROM_X && b[2] <= sw + 1 && b[1] >= -1 && b[3] <= sh * TB_TO_Y;
    }
}
