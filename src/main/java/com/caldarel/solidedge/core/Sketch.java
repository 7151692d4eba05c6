/*
 * Stores a 2D drawing in millimetres as a flat list of Ent records and draws it through a Painter
 * callback; what each record means depends on its integer type code. Static helpers cover the
 * geometry (segment distance, arc sweep tests, line and circle crossings), dash patterns and
 * dimension drawing, and factories build unstamped entities. Doc owns the entity list and a
 * parallel feature list, and snapshots both before edits for undo and redo. It also drives
 * snapping, picking, transforms, fillet, chamfer and trim, dimensions bound to geometry, pattern,
 * hatch, bolt-circle and section features rebuilt from source ids, and a tab-separated text
 * format. Entities refer to each other only by integer id, so the id stamping done through nextId
 * is what keeps references, features and saved files consistent.
 */
package com.caldarel.solidedge.core;

import com.caldarel.solidedge.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static and takes the entity or document it works on, so Doc and outside callers
 * share one copy of the geometry and drawing code.
 */
public final class Sketch {
    /**
     * Type codes stored in Ent.type; saveText writes them as plain numbers and loadText reads them
     * back, so changing a value changes how saved drawings load.
     */
    public static final int LINE = 1;
    public static final int POLY = 2;
    public static final int CIRCLE = 3;
    public static final int ARC = 4;
    public static final int TEXT = 5;
    public static final int DIM = 6;
    /** Minimum on-screen size (px) for dimension text. */
    public static final float MIN_DIM_PX = 36f;

    /**
     * One drawing entity whose fields are a superset: which of them matter depends on type. p
     * holds x,y pairs (LINE two points, POLY n vertices, CIRCLE/ARC/TEXT one point, DIM two points
     * or three for an angle), r/a0/a1 describe circles and arcs, text/h/rot describe text, and
     * off/dimKind/refA/refB/refMode/dia/dimSuffix describe dimensions.
     */
    public static final class Ent {
        public int type;
        public int color = 0xFF1B2438;
        /**
         * Entity id used by every cross-reference (refA, refB, Feature.src, Feature.made) and by
         * byId; the factories leave it 0, and the Doc methods give it a value from nextId.
         */
        public int id;
        /**
         * Layer names are compared as exact strings: "SHEET" locks an entity, "HATCH" marks plain
         * hatch lines, "DIM" enlarges text when painting, and names starting with "HATCH " or
         * "SECTION " mark the parts of a section view.
         */
        public String layer = "0";
        /**
         * Many methods index p[0] to p[3] without a length check, so an entity must carry as many
         * coordinates as its type needs before it is painted, snapped or hit-tested.
         */
        public float[] p = new float[0]; // line:x1,y1,x2,y2 ; poly: x,y,x,y...
        public float r;
        /**
         * Arc start and end in degrees; inArc measures the sweep counter-clockwise from a0 to a1
         * modulo 360, so a1 may be numerically smaller than a0 (350 to 20 is a 30° arc).
         */
        public float a0, a1;
        /**
         * For POLY, adds the edge from the last vertex back to the first in painting, hit testing,
         * segments() and hatching; these use that edge only when there are more than two vertices.
         */
        public boolean closed;
        public String text = "";
        /**
         * Text height in mm; it is also the height used for angular dimensions, and for linear and
         * radial ones when Doc.STYLE is null.
         */
        public float h = 12f;
        public float rot = 0; // text rotation deg
        public float off = 14f; // dimension line offset (mm)
        public String style = "Standard";
        public int refA = -1, refB = -1; // bound geometry ids (-1 = static)
        public int refMode; // 0 static, 1 length(line refA), 2 diameter/radius(circle refA), 3 angle(lines refA, refB)
        public int dimKind; // 0 linear, 1 radius, 2 diameter, 3 angle
        public int lt; // 0 continuous, 1 dashed, other values dash-dot; 3 also fills a closed polyline
        public int dia; // 1 prefixes the value with "Ø" (display)
        public String dimSuffix = ""; // appended after the value (e.g. " BC" on bolt circles)

        /**
         * Copies p itself, and a null p becomes empty, so undo snapshots and pattern copies never
         * share a coordinate array with the live entity. The id is copied as well, so a caller
         * adding the copy as a new entity must give it a new id.
         */
        public Ent copy() {
            Ent e = new Ent();
            e.type = type;
            e.color = color;
            e.id = id;
            e.layer = layer;
            e.p = p == null ? new float[0] : p.clone();
            e.r = r;
            e.a0 = a0;
            e.a1 = a1;
            e.closed = closed;
            e.text = text;
            e.h = h;
            e.rot = rot;
            e.off = off;
            e.style = style;
            e.refA = refA;
            e.refB = refB;
            e.refMode = refMode;
            e.dimKind = dimKind;
            e.lt = lt;
            e.dia = dia;
            e.dimSuffix = dimSuffix;
            return e;
        }

        /** Bounding box [minX, minY, maxX, maxY] in mm. */
        public float[] bounds() {
            // Extremes start inverted so the first point replaces them; a LINE, POLY or DIM with
            // no points keeps them and returns an inverted box.
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            switch (type) {
                case LINE:
                case POLY:
                case DIM: {
                    // Walks x,y pairs, and the i+1 test ignores a trailing odd coordinate; for an
                    // angular DIM the third point is included, so the box covers the vertex and
                    // both ray anchors.
                    for (int i = 0; i + 1 < p.length; i += 2) {
                        minX = Math.min(minX, p[i]);
                        maxX = Math.max(maxX, p[i]);
                        minY = Math.min(minY, p[i + 1]);
                        maxY = Math.max(maxY, p[i + 1]);
                    }
                    return new float[]{minX, minY, maxX, maxY};
                }
                case CIRCLE:
                case ARC:
                    // Arcs return the box of their whole circle, not just the swept part, so an
                    // arc's bounds can reach past what is drawn.
                    return new float[]{p[0] - r, p[1] - r, p[0] + r, p[1] + r};
                case TEXT: {
                    // Width is guessed at 0.62 of the height per character, and the box runs from
                    // 0.3h below the anchor to h above it; for example "AB" at h=10 is 12.4 wide
                    // and 13 tall.
                    float w = text.length() * h * 0.62f;
                    return new float[]{p[0], p[1] - 0.3f * h, p[0] + w, p[1] + h};
                }
            }
            // Unknown type codes get a zero-size box at the origin, which pulls Doc.bounds toward
            // 0,0.
            return new float[]{0, 0, 0, 0};
        }

        /**
         * Centre of the bounding box, not a centroid; for an arc it is the full circle's centre,
         * because bounds uses the whole circle.
         */
        public float[] center() {
            float[] b = bounds();
            return new float[]{(b[0] + b[2]) / 2, (b[1] + b[3]) / 2};
        }

        /** Numeric value of a dimension (mm, or degrees for an angular one). */
        public float dimValue() {
            if (type == DIM && p.length >= 4) {
                // Angular kind: p is vertex, first ray point, second ray point. The two atan2
                // angles are subtracted and folded to the smaller angle, so rays at 10° and 350°
                // give |340| and then 20.
                if (dimKind == 3) {
                    if (p.length < 6) return 0;
                    float a0 = (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]));
                    float a1 = (float) Math.toDegrees(Math.atan2(p[5] - p[1], p[4] - p[0]));
                    float d = Math.abs(a1 - a0);
                    return d > 180 ? 360 - d : d;
                }
                // Linear, radius and diameter kinds all measure the distance from p0 to p1, so a
                // radius dimension stores centre and rim point while a diameter stores two
                // opposite rim points.
                return (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
            }
            return 0;
        }
    }

    /** Drawing backend the sketch renders through. */
    public interface Painter {
        /**
         * Coordinates are drawing millimetres; the last argument is a stroke width in mm (0.35 for
         * geometry, 0.2 to 0.25 for dimension parts).
         */
        void line(float x1, float y1, float x2, float y2, int color, float mm);

        /**
         * Angles are in degrees; paint passes 0 and 360 for a full circle.
         */
        void arc(float cx, float cy, float r, float a0, float a1, int color, float mm);

        /**
         * Text is anchored at x,y with height h in mm and rotated by angleDeg.
         */
        void text(float x, float y, float h, float angleDeg, int color, String s);

        /** Fill a closed polygon. */
        void fill(float[] pts, int color);

        /** Pixels per millimetre at the current view; 0 or less when unknown. */
        float pxPerMm();
    }

    /* ---------- hit testing ---------- */

    public static float segDist(float ax, float ay, float bx, float by, float px, float py) {
        // Projects P onto AB and clamps the parameter t to [0,1], so points past an end are
        // measured to that end. For A(0,0), B(10,0), P(15,3): t=1.5 becomes 1 and the distance is
        // hypot(5,3), about 5.83.
        float dx = bx - ax, dy = by - ay;
        float l2 = dx * dx + dy * dy;
        // A zero-length segment is measured as a single point, which avoids dividing by l2.
        if (l2 == 0) return (float) Math.hypot(px - ax, py - ay);
        float t = Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / l2));
        return (float) Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    /**
     * Brings both the sweep and the tested angle into [0,360) relative to a0 with the double-mod
     * form, needed because Java's % keeps the dividend's sign. For a0=350, a1=20 the sweep is 30;
     * deg=5 gives d=15 (inside) and deg=90 gives d=100 (outside).
     */
    public static boolean inArc(double deg, float a0, float a1) {
        double sweep = ((a1 - a0) % 360 + 360) % 360;
        double d = ((deg - a0) % 360 + 360) % 360;
        // The 1e-6 slack keeps the exact end angle inside despite rounding; when a0 equals a1 the
        // sweep is 0 and only the start angle matches.
        return d <= sweep + 1e-6;
    }

    /** Intersection of the infinite lines through two segments; null if parallel. */
    public static float[] lineLine(float ax, float ay, float bx, float by,
                                   float cx, float cy, float dx, float dy) {
        // Intersection of the two infinite lines by the usual 2×2 determinant; the point may lie
        // outside both segments, so intersections() adds its own onSeg test.
        float abx = ax - bx, cdy = cy - dy, aby = ay - by, cdx = cx - dx;
        float den = abx * cdy - aby * cdx;
        // A near-zero determinant means the lines are parallel or coincident, so there is no
        // single crossing to return.
        if (Math.abs(den) < 1e-9f) return null;
        float ab = ax * by - ay * bx;
        float cd = cx * dy - cy * dx;
        return new float[]{(cdx * ab - abx * cd) / den, (ab * cdy - aby * cd) / den};
    }

    /** Intersection points between two entities (line, circle, arc). */
    public static List<float[]> intersections(Ent a, Ent b) {
        // Only LINE–LINE and LINE–CIRCLE/ARC pairs produce points; circle–circle, POLY, DIM and
        // TEXT pairs return an empty list, so their crossings are never offered as snaps.
        List<float[]> out = new ArrayList<>();
        boolean aLine = a.type == LINE, bLine = b.type == LINE;
        if (aLine && bLine) {
            float[] pt = lineLine(a.p[0], a.p[1], a.p[2], a.p[3], b.p[0], b.p[1], b.p[2], b.p[3]);
            // lineLine works on infinite lines, so the point must also lie within 0.5 mm of both
            // drawn segments.
            if (pt != null && onSeg(a, pt[0], pt[1]) && onSeg(b, pt[0], pt[1])) out.add(pt);
            return out;
        }
        if (aLine || bLine) {
            Ent ln = aLine ? a : b, cv = aLine ? b : a;
            if (cv.type != CIRCLE && cv.type != ARC) return out;
            // Writes the line as P0 + tD and solves |F + tD|² = r², where F is P0 minus the
            // centre: A = D·D, B = 2F·D, C = F·F − r².
            float dx = ln.p[2] - ln.p[0], dy = ln.p[3] - ln.p[1];
            float fx = ln.p[0] - cv.p[0], fy = ln.p[1] - cv.p[1];
            float A = dx * dx + dy * dy;
            float B = 2 * (fx * dx + fy * dy);
            float C = fx * fx + fy * fy - cv.r * cv.r;
            float disc = B * B - 4 * A * C;
            // A negative discriminant means the line misses the circle and A=0 means a zero-length
            // line; the negated test also rejects NaN.
            if (!(disc >= 0 && A > 0)) return out;
            float sq = (float) Math.sqrt(disc);
            // i = −1 and +1 give the two roots; when the line just touches the circle (disc = 0)
            // both give the same point, which is then added twice.
            for (int i = -1; i <= 1; i += 2) {
                float t = (-B + i * sq) / (2 * A);
                // Keeps roots with t in [0,1] plus a small slack, so only points on the drawn
                // segment count; t = 1.00005 still passes.
                if (!(t >= -1e-4 && t <= 1.0001)) continue;
                float px = ln.p[0] + t * dx, py = ln.p[1] + t * dy;
                // Arc crossings are kept only when their polar angle around the centre lies within
                // the arc's sweep.
                if (cv.type == CIRCLE
                        || inArc(Math.toDegrees(Math.atan2(py - cv.p[1], px - cv.p[0])), cv.a0, cv.a1))
                    out.add(new float[]{px, py});
            }
        }
        return out;
    }

    /**
     * Fixed 0.5 mm tolerance whatever the zoom; used to confirm that a line–line crossing lies on
     * both segments.
     */
    public static boolean onSeg(Ent ln, float x, float y) {
        return segDist(ln.p[0], ln.p[1], ln.p[2], ln.p[3], x, y) < 0.5f;
    }

    /* ---------- rendering ---------- */

    public static void paint(Doc doc, Painter pt) {
        // paintDim and paintRadial read the static Doc.STYLE rather than a parameter, so each
        // document's style is put there first; painting two documents in turn switches it each
        // time.
        Doc.STYLE = doc.dimStyle == null ? new Doc.DimStyle() : doc.dimStyle;
        // Entities are drawn in list order, so later ones cover earlier ones, filled polygons
        // included.
        for (Ent e : doc.ents) paint(e, pt);
    }

    public static void paint(Ent e, Painter pt) {
        // Every ordinary geometry stroke uses a 0.35 mm width.
        final float mm = 0.35f;
        switch (e.type) {
            case LINE:
                styledSeg(e, pt, mm, e.p[0], e.p[1], e.p[2], e.p[3]);
                break;
            case POLY:
                // line type 3 fills a closed polygon
                if (e.lt == 3 && e.closed && e.p != null && e.p.length >= 6)
                    pt.fill(e.p, e.color);
                // The fill is drawn before the edges so the outline stays on top. n points give
                // n−1 edges, plus the closing edge when closed and n > 2.
                int n = e.p.length / 2;
                for (int i = 0; i + 1 < n; i++)
                    styledSeg(e, pt, mm, e.p[i * 2], e.p[i * 2 + 1], e.p[i * 2 + 2], e.p[i * 2 + 3]);
                if (e.closed && n > 2)
                    styledSeg(e, pt, mm, e.p[n * 2 - 2], e.p[n * 2 - 1], e.p[0], e.p[1]);
                break;
            case CIRCLE:
                // A continuous circle goes straight to Painter.arc; any other linetype is broken
                // into chord dashes by styledArc.
                if (e.lt == 0) pt.arc(e.p[0], e.p[1], e.r, 0, 360, e.color, mm);
                else styledArc(e, pt, mm, e.p[0], e.p[1], e.r, 0, 360);
                break;
            case ARC:
                if (e.lt == 0) pt.arc(e.p[0], e.p[1], e.r, e.a0, e.a1, e.color, mm);
                else styledArc(e, pt, mm, e.p[0], e.p[1], e.r, e.a0, e.a1);
                break;
            case TEXT: {
                float hh = e.h;
                // Text on the DIM layer, such as the bolt-circle note, is never drawn smaller than
                // MIN_DIM_PX pixels: at 4 px/mm the height becomes at least 9 mm. Nothing is
                // enlarged while the scale is unknown (0 or less).
                if ("DIM".equals(e.layer) && pt.pxPerMm() > 0) hh = Math.max(hh, MIN_DIM_PX / pt.pxPerMm());
                // The string goes through Arabic.visual before drawing; e.text itself is not
                // changed.
                pt.text(e.p[0], e.p[1], hh, e.rot, e.color, Arabic.visual(e.text));
                break;
            }
            case DIM:
                paintDim(e, pt);
                break;
        }
    }

    /** Dash/gap pattern in mm for a linetype (positive = dash, negative = gap). */
    public static float[] pattern(int lt) {
        // Every lt other than 1 gets the dash-dot pattern, including 2 and the fill marker 3;
        // elements are cycled in order, positive for a dash and negative for a gap.
        return lt == 1 ? new float[]{3f, -1.5f} // dashed
                : new float[]{12f, -1.5f, 0.9f, -1.5f}; // dash-dot
    }

    /** A straight segment in the entity's linetype: solid, or dashes walked along it. */
    public static void styledSeg(Ent e, Painter pt, float mm, float x0, float y0, float x1, float y1) {
        // lt 0 draws one solid stroke. Any other value walks the pattern from (x0,y0), so each
        // edge of a polyline starts its pattern again at its own first vertex.
        if (e.lt == 0) {
            pt.line(x0, y0, x1, y1, e.color, mm);
            return;
        }
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        // Skips near-zero-length segments, whose unit direction would otherwise be NaN.
        if (len < 1e-4f) return;
        float ux = dx / len, uy = dy / len;
        float[] pat = pattern(e.lt);
        float t = 0;
        int k = 0;
        int guard = 0;
        // Each pass covers one pattern element, draws it only if it is a dash, and clips the last
        // element to the segment end. For lt 1 on a 10 mm line the dashes are 0–3, 4.5–7.5 and
        // 9–10. The guard limits the walk to 3000 elements.
        while (t < len - 1e-4f && guard++ < 3000) {
            float seg = Math.abs(pat[k % pat.length]);
            boolean dash = pat[k % pat.length] > 0;
            float end = Math.min(len, t + seg);
            if (dash && end > t) pt.line(x0 + ux * t, y0 + uy * t, x0 + ux * end, y0 + uy * end, e.color, mm);
            t = end;
            k++;
        }
    }

    /** An arc/circle in the entity's linetype, walking the pattern along the arc length
     *  and emitting short chords for the dashes. */
    public static void styledArc(Ent e, Painter pt, float mm, float cx, float cy, float r, float a0, float a1) {
        // Arcs run counter-clockwise from a0 to a1 modulo 360; a sweep near zero is treated as a
        // full circle.
        float sweep = ((a1 - a0) % 360 + 360) % 360;
        if (Math.abs(sweep) < 1e-3f) sweep = 360; // full circle
        float dir = sweep >= 0 ? 1 : -1;
        // Pattern lengths are mm along the curve: arc length = |sweep| in radians × r, with r
        // floored so a zero radius cannot divide by zero below. r=10 and a 90° sweep give about
        // 15.71 mm.
        float arcLen = Math.abs(sweep) * (float) Math.PI / 180f * Math.max(r, 1e-4f);
        float[] pat = pattern(e.lt);
        float t = 0;
        int k = 0;
        int guard = 0;
        while (t < arcLen - 1e-4f && guard++ < 3000) {
            float seg = Math.abs(pat[k % pat.length]);
            boolean dash = pat[k % pat.length] > 0;
            float end = Math.min(arcLen, t + seg);
            if (dash && end > t) {
                // Turns the dash's start and end distances back into angles (distance / r radians)
                // and signs them by the sweep direction.
                float s0 = a0 + (float) Math.toDegrees(t / Math.max(1e-4f, r)) * dir;
                float s1 = a0 + (float) Math.toDegrees(end / Math.max(1e-4f, r)) * dir;
                // Each dash becomes chords of at most 6°, and at least 2 chords. A 3 mm dash on
                // r=10 covers about 17.2°, so it gets 3 chords.
                int steps = Math.max(2, (int) Math.ceil(Math.abs(s1 - s0) / 6f));
                for (int i = 0; i < steps; i++) {
                    float u0 = (float) Math.toRadians(s0 + (s1 - s0) * i / steps);
                    float u1 = (float) Math.toRadians(s0 + (s1 - s0) * (i + 1) / steps);
                    pt.line(cx + (float) Math.cos(u0) * r, cy + (float) Math.sin(u0) * r,
                            cx + (float) Math.cos(u1) * r, cy + (float) Math.sin(u1) * r, e.color, mm);
                }
            }
            t = end;
            k++;
        }
    }

    /** Linear dimension drawn from the active DimStyle (mm values). */
    public static void paintDim(Ent e, Painter pt) {
        // A dimension needs at least two points; with fewer nothing is drawn.
        if (e.p.length < 4) return;
        if (e.dimKind == 3) {
            paintAngle(e, pt);
            return;
        }
        // Every non-zero kind other than 3 is drawn as a radial dimension, not just 1 and 2.
        if (e.dimKind != 0) {
            paintRadial(e, pt);
            return;
        }
        float pp = pt.pxPerMm();
        // Text height th is the style's text height (the entity's own h only when Doc.STYLE is
        // null), raised to MIN_DIM_PX on screen: 4.5 mm at 5 px/mm becomes max(4.5, 7.2) = 7.2.
        // Gaps, overshoots and arrows below all scale with th, so the dimension grows when zoomed
        // out.
        float th = pp > 0 ? Math.max(Doc.STYLE == null ? e.h : Doc.STYLE.text, MIN_DIM_PX / pp)
                : (Doc.STYLE == null ? e.h : Doc.STYLE.text);
        float ax = e.p[0], ay = e.p[1], bx = e.p[2], by = e.p[3];
        float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
        if (len == 0) return;
        // u is the unit direction from A to B and n its left-hand normal (u turned +90°); off is
        // applied along n, so a negative off puts the dimension line on the other side.
        float ux = dx / len, uy = dy / len, nx = -uy, ny = ux;
        float d1x = ax + nx * e.off, d1y = ay + ny * e.off;
        float d2x = bx + nx * e.off, d2y = by + ny * e.off;
        // Extension lines start dg away from the measured points and end ov past the dimension
        // line; both are fractions of th, with floors of 0.8 and 1.5 mm.
        float dg = Math.max(0.8f, th * (Doc.STYLE == null ? 0.12f : Doc.STYLE.gap));
        float ov = Math.max(1.5f, th * (Doc.STYLE == null ? 0.3f : Doc.STYLE.over));
        // The two extension lines, then the dimension line, all at 0.25 mm width.
        pt.line(ax + nx * dg, ay + ny * dg, d1x + nx * ov, d1y + ny * ov, e.color, 0.25f);
        pt.line(bx + nx * dg, by + ny * dg, d2x + nx * ov, d2y + ny * ov, e.color, 0.25f);
        pt.line(d1x, d1y, d2x, d2y, e.color, 0.25f); // dimension line
        // open arrowheads
        float ah = Math.max(1.6f, Math.min(th * 0.55f * (Doc.STYLE == null ? 1 : Doc.STYLE.arrow), len * 0.32f));
        // Arrow length is 0.55·th times the style's arrow factor, capped at 0.32 of the measured
        // length and floored at 1.6 mm: th=7.2 and len=10 give min(3.96, 3.2) = 3.2. At d1 the
        // legs trail toward −u and at d2 toward +u, so each tip sits on its extension line with
        // the legs outside the span.
        arrow(pt, d1x, d1y, ux, uy, ah, e.color);
        arrow(pt, d2x, d2y, -ux, -uy, ah, e.color);
        // value text
        String txt = (e.dia != 0 ? "Ø" : "") + fmtDec(e.dimValue(), Doc.STYLE == null ? 1 : Doc.STYLE.decimals)
                + (e.dimSuffix != null ? e.dimSuffix : "");
        // The text angle follows the dimension line but is folded into [−90, 90] so it never reads
        // upside down; a line drawn right to left at 180° gives 0°.
        float ang = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (ang > 90) ang -= 180;
        if (ang < -90) ang += 180;
        // Text width is guessed at 0.6·th per character.
        float tw = txt.length() * th * 0.6f;
        float mx, my;
        // The text goes inside only if the span is longer than two arrows plus the text width plus
        // 0.6·th; it is then centred and lifted 0.62·th off the dimension line along n.
        if (len > ah * 2 + tw + th * 0.6f) {
            float lift = 0.62f * th;
            mx = (d1x + d2x) / 2 + nx * lift;
            my = (d1y + d2y) / 2 + ny * lift;
        } else {
            // too tight: leader out past the second arrow, text after it
            float lead = ah + 0.5f * th;
            // The leader leaves d2 along u for an arrow length plus half th, then continues for
            // the text's width; the text is lifted only 0.18·th there.
            float ox = d2x + ux * lead, oy = d2y + uy * lead;
            float run = 0.25f * th + tw;
            pt.line(d2x, d2y, ox + ux * run, oy + uy * run, e.color, 0.2f);
            float lift = 0.18f * th;
            mx = ox + nx * lift;
            my = oy + ny * lift;
            // When u points left, the text start is moved back by its width so the text still sits
            // over the leader.
            if (ux < 0) mx -= tw;
        }
        // (mx, my) is the text centre; moving back half the width along the text angle gives the
        // start point Painter.text takes, and the extra 0.15·th lowers it slightly.
        pt.text(mx - (float) Math.cos(Math.toRadians(ang)) * tw / 2,
                my - (float) Math.sin(Math.toRadians(ang)) * tw / 2 - th * 0.15f, th, ang, e.color, txt);
    }

    /** Angular dimension: rays dimA–vertex–dimB, an arc, two arrows, 'XX°'. */
    public static void paintAngle(Ent e, Painter pt) {
        // Needs vertex and two ray points. Unlike linear and radial dimensions, the height here
        // comes from the entity's own h and ignores Doc.STYLE.
        if (e.p.length < 6) return;
        float pp = pt.pxPerMm();
        float th = pp > 0 ? Math.max(e.h, MIN_DIM_PX / pp) : e.h;
        float vx = e.p[0], vy = e.p[1];
        float a0 = (float) Math.toDegrees(Math.atan2(e.p[3] - vy, e.p[2] - vx));
        float a1 = (float) Math.toDegrees(Math.atan2(e.p[5] - vy, e.p[4] - vx));
        // The signed sweep is brought into (−180, 180], so the arc always spans the smaller angle
        // between the rays; its sign tells whether ray 2 lies counter-clockwise of ray 1.
        float sweep = a1 - a0;
        while (sweep <= -180) sweep += 360;
        while (sweep > 180) sweep -= 360;
        // The arc radius grows with the text height and is at least 8 mm; the rays are drawn out
        // to 1.15·r, whatever the length of the referenced lines.
        float r = Math.max(2.6f * th, 8f);
        // the two rays (short, past the arc)
        pt.line(vx, vy, vx + (float) Math.cos(Math.toRadians(a0)) * r * 1.15f,
                vy + (float) Math.sin(Math.toRadians(a0)) * r * 1.15f, e.color, 0.2f);
        pt.line(vx, vy, vx + (float) Math.cos(Math.toRadians(a1)) * r * 1.15f,
                vy + (float) Math.sin(Math.toRadians(a1)) * r * 1.15f, e.color, 0.2f);
        // For a negative sweep the start and end angles are swapped, so Painter.arc always
        // receives the pair in counter-clockwise order.
        pt.arc(vx, vy, r, sweep >= 0 ? a0 : a1, sweep >= 0 ? a1 : a0, e.color, 0.25f);
        // arrowheads on the arc ends, tangent along the sweep
        float t0 = a0 + (sweep >= 0 ? 90 : -90), t1 = a1 + (sweep >= 0 ? -90 : 90);
        // Tangent directions are the ray angles turned by ±90° toward the inside of the sweep;
        // arrow() trails its legs opposite to the direction it is given.
        arrow(pt, vx + (float) Math.cos(Math.toRadians(a0)) * r, vy + (float) Math.sin(Math.toRadians(a0)) * r,
                (float) Math.cos(Math.toRadians(t0)), (float) Math.sin(Math.toRadians(t0)),
                Math.max(1.8f, th * 0.5f), e.color);
        arrow(pt, vx + (float) Math.cos(Math.toRadians(a1)) * r, vy + (float) Math.sin(Math.toRadians(a1)) * r,
                (float) Math.cos(Math.toRadians(t1)), (float) Math.sin(Math.toRadians(t1)),
                Math.max(1.8f, th * 0.5f), e.color);
        // The value comes from dimValue on p, not from the sweep, and uses fmt (at most one
        // decimal) whatever the style's decimals setting.
        String txt = fmt(e.dimValue()) + "°";
        // The label sits on the bisector, 0.9·th outside the arc, moved left by about half its
        // guessed width; it is never rotated.
        float mid = a0 + sweep / 2;
        float mx = vx + (float) Math.cos(Math.toRadians(mid)) * (r + th * 0.9f);
        float my = vy + (float) Math.sin(Math.toRadians(mid)) * (r + th * 0.9f);
        pt.text(mx - txt.length() * th * 0.3f, my - 0.3f * th, th, 0, e.color, txt);
    }

    /** Radius 'R12' or diameter 'Ø24': leader from centre to the arc, text at its end. */
    public static void paintRadial(Ent e, Painter pt) {
        // Height is worked out exactly as in paintDim: the style's text height, raised to the
        // minimum on-screen size.
        float pp = pt.pxPerMm();
        float th = pp > 0 ? Math.max(Doc.STYLE == null ? e.h : Doc.STYLE.text, MIN_DIM_PX / pp)
                : (Doc.STYLE == null ? e.h : Doc.STYLE.text);
        float ax = e.p[0], ay = e.p[1], bx = e.p[2], by = e.p[3];
        float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
        if (len < 1e-4f) return;
        float ux = dx / len, uy = dy / len;
        // leader: centre → beyond the arc point
        float cx = e.dimKind == 2 ? (e.p[0] + e.p[2]) / 2 : e.p[0];
        float cy = e.dimKind == 2 ? (e.p[1] + e.p[3]) / 2 : e.p[1];
        // Diameter kind: p holds two rim points, so the centre is their midpoint and r half their
        // distance. Other kinds: p0 is the centre and r the whole distance.
        float r = e.dimKind == 2 ? len / 2 : len;
        // The leader runs tail = 1.1·th past the rim, and the text starts a little beyond that.
        float tail = th * 1.1f;
        float ah = Math.max(1.8f, th * 0.5f);
        // Diameter: one line from rim to rim plus the tail, with tips on both rim points and legs
        // trailing toward the centre. Radius: a line from the centre, with one tip on the rim and
        // legs trailing outward along the leader.
        if (e.dimKind == 2) {
            pt.line(cx - ux * r, cy - uy * r, cx + ux * (r + tail), cy + uy * (r + tail), e.color, 0.25f);
            arrow(pt, cx - ux * r, cy - uy * r, -ux, -uy, ah, e.color);
            arrow(pt, cx + ux * r, cy + uy * r, ux, uy, ah, e.color);
        } else {
            pt.line(cx, cy, cx + ux * (r + tail), cy + uy * (r + tail), e.color, 0.25f);
            arrow(pt, cx + ux * r, cy + uy * r, -ux, -uy, ah, e.color);
        }
        // The prefix is Ø for kind 2 and R for every other kind that reaches here; dia and
        // dimSuffix are not used on this path.
        String txt = (e.dimKind == 2 ? "Ø" : "R") + fmtDec(e.dimValue(), Doc.STYLE != null ? Doc.STYLE.decimals : 1);
        float tx = cx + ux * (r + tail * 1.1f), ty = cy + uy * (r + tail * 1.1f);
        float tw = txt.length() * th * 0.6f;
        // The text moves left of its anchor when the leader points left, and up or down with the
        // leader's vertical direction, so it stays off the leader.
        pt.text(tx - (ux >= 0 ? 0 : tw), ty - (uy >= 0 ? th * 0.35f : th * -0.15f), th, 0, e.color, txt);
    }

    /**
     * The legs are the reversed direction −u turned by +18° and −18°, each sz long. For u=(1,0)
     * and sz=2 they end at (tx−1.90, ty−0.62) and (tx−1.90, ty+0.62).
     */
    private static void arrow(Painter pt, float tx, float ty, float ux, float uy, float sz, int c) {
        double a = Math.toRadians(18);
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        // two strokes of a V whose apex sits at (tx,ty), opening against direction (ux,uy)
        pt.line(tx, ty, tx + (-(ux * ca - uy * sa)) * sz, ty + (-(ux * sa + uy * ca)) * sz, c, 0.25f);
        pt.line(tx, ty, tx + (-(ux * ca + uy * sa)) * sz, ty + (-(-ux * sa + uy * ca)) * sz, c, 0.25f);
    }

    /* ---------- scale presets ---------- */

    /** Numeric value of a scale label like "1:2" → 0.5; "1:1" → 1. */
    public static float scaleRatio(String s) {
        // Parses "a:b" as a/b. Null, no colon, a leading colon, an unparsable side or b = 0 all
        // give 1: "2:1" gives 2, "1:0" gives 1, "x" gives 1.
        if (s == null) return 1;
        int i = s.indexOf(':');
        if (i <= 0) return 1;
        try {
            float a = Float.parseFloat(s.substring(0, i).trim());
            float b = Float.parseFloat(s.substring(i + 1).trim());
            return b == 0 ? 1 : a / b;
        } catch (Exception e) {
            return 1;
        }
    }

    public static String nextScale(String s) {
        // Steps through a fixed list and wraps from the last to the first; any value not in the
        // list, null included, restarts at "1:1".
        String[] scales = {"1:1", "1:2", "1:5", "1:10", "2:1", "5:1"};
        for (int i = 0; i < scales.length; i++)
            if (scales[i].equals(s)) return scales[(i + 1) % scales.length];
        return "1:1";
    }

    /** Format a measurement honouring the document's decimal setting. */
    public static String fmtDec(float v, int decimals) {
        // 0 or below rounds to a whole number, 2 or more always shows exactly two places, and 1
        // uses fmt, which drops a trailing .0. For 12.04 this gives "12", "12.04" and "12".
        if (decimals <= 0) return String.valueOf(Math.round(v));
        // Locale.US keeps a dot as the decimal separator whatever the device's locale.
        if (decimals >= 2) return String.format(Locale.US, "%.2f", v);
        return fmt(v);
    }

    /** Compact number formatting (12 / 12.5). */
    public static String fmt(float v) {
        // Values within 0.05 of a whole number print as that whole number, others with one
        // decimal: 12.96 gives "13" and 12.5 gives "12.5".
        if (Math.abs(v - Math.round(v)) < 0.05f) return String.valueOf(Math.round(v));
        return String.format(Locale.US, "%.1f", v);
    }

    /* ---------- factories ---------- */

    public static Ent line(float x1, float y1, float x2, float y2) {
        // Factory entities have id 0 with the default colour and layer; Doc.add gives them an id,
        // an undo checkpoint and the current linetype.
        Ent e = new Ent();
        e.type = LINE;
        e.p = new float[]{x1, y1, x2, y2};
        return e;
    }

    public static Ent rect(float x1, float y1, float x2, float y2) {
        Ent e = new Ent();
        e.type = POLY;
        e.closed = true;
        // Corners in the order (x1,y1), (x2,y1), (x2,y2), (x1,y2) as a closed POLY; the two
        // corners need not be given as min and max.
        e.p = new float[]{x1, y1, x2, y1, x2, y2, x1, y2};
        return e;
    }

    public static Ent circle(float cx, float cy, float r) {
        Ent e = new Ent();
        e.type = CIRCLE;
        e.p = new float[]{cx, cy};
        e.r = r;
        return e;
    }

    public static Ent arc(float cx, float cy, float r, float a0, float a1) {
        Ent e = new Ent();
        e.type = ARC;
        e.p = new float[]{cx, cy};
        e.r = r;
        e.a0 = a0;
        e.a1 = a1;
        return e;
    }

    public static Ent text(String s, float x, float y, float h) {
        Ent e = new Ent();
        e.type = TEXT;
        e.p = new float[]{x, y};
        e.text = s;
        e.h = h;
        return e;
    }

    /**
     * A linear dimension (dimKind 0), not bound to any entity (refMode 0), with its dimension line
     * off mm to the left of the direction from A to B.
     */
    public static Ent dim(float ax, float ay, float bx, float by, float off) {
        Ent e = new Ent();
        e.type = DIM;
        e.p = new float[]{ax, ay, bx, by};
        e.off = off;
        return e;
    }

    /** Arc through three points (start, via, end). Returns null on collinear input. */
    public static Ent arc3(float sx, float sy, float vx, float vy, float ex, float ey) {
        // d is twice the signed area of the triangle, so zero means collinear points and no circle
        // through them; cx and cy follow the circumcentre formula built on each point's squared
        // distance from the origin.
        float d = 2 * (sx * (vy - ey) + vx * (ey - sy) + ex * (sy - vy));
        if (Math.abs(d) < 1e-6f) return null;
        float a = sx * sx + sy * sy, bb = vx * vx + vy * vy, c = ex * ex + ey * ey;
        float cx = (a * (vy - ey) + bb * (ey - sy) + c * (sy - vy)) / d;
        float cy = (a * (ex - vx) + bb * (sx - ex) + c * (vx - sx)) / d;
        float r = (float) Math.hypot(sx - cx, sy - cy);
        // Polar angles of start, end and via around the centre, in degrees within [−180, 180].
        float a0 = (float) Math.toDegrees(Math.atan2(sy - cy, sx - cx));
        float e1 = (float) Math.toDegrees(Math.atan2(ey - cy, ex - cx));
        float aV = (float) Math.toDegrees(Math.atan2(vy - cy, vx - cx));
        // when 'via' is not on the CCW sweep from start to end, sweep from end to start instead
        if (((aV - a0) % 360 + 360) % 360 > ((e1 - a0) % 360 + 360) % 360) {
            float tmp = e1;
            e1 = a0;
            a0 = tmp;
        }
        return arc(cx, cy, r, a0, e1);
    }

    /**
     * Regular polygon whose vertices lie on a circle of radius r, the first at rotDeg; 4 sides,
     * rotDeg 45 and r ≈ 7.071 give a 10 mm square centred on (cx,cy). A negative sides makes the
     * array allocation throw.
     */
    public static Ent polygon(float cx, float cy, float r, int sides, float rotDeg) {
        Ent e = new Ent();
        e.type = POLY;
        e.closed = true;
        e.p = new float[sides * 2];
        for (int i = 0; i < sides; i++) {
            double a = Math.toRadians(rotDeg + 360.0 * i / sides);
            e.p[i * 2] = cx + (float) Math.cos(a) * r;
            e.p[i * 2 + 1] = cy + (float) Math.sin(a) * r;
        }
        return e;
    }

    /* ---------- document: entities, undo, snapping, edit operations, features, save/load ---------- */

    public static final class Doc {
        /**
         * Feature kinds go in Feature.kind and H_* hatch patterns in Feature.pattern; both are
         * written to saved files as numbers.
         */
        public static final int F_HATCH = 1, F_PAT_RECT = 2, F_PAT_CIRC = 3, F_BOLT = 4, F_SECT = 5;
        public static final int H_ANSI = 0, H_CROSS = 1, H_GRID = 2;
        /** Process-wide active dimension style; paintDim reads it. */
        public static DimStyle STYLE = new DimStyle();
        /** Pixels per mm of the view that last painted, so dimensions are hit where it drew them. */
        public static float PX_PER_MM;
        /**
         * Layer that locked() treats as the sheet; hit and inWindow skip it while showSheetLayer
         * is false.
         */
        public static final String SHEET_LAYER = "SHEET";
        /** Line type applied to newly added lines, polylines, circles and arcs. */
        public int curStyle;
        /**
         * The live entity list, also the paint order. remove() compares by identity, since Ent
         * does not override equals, while cross-references use ids.
         */
        public final List<Ent> ents = new ArrayList<>();
        /** Undo/redo snapshots of the entities and features; at most 200 undo steps. */
        private final List<List<Ent>> undoStack = new ArrayList<>();
        /**
         * Redo snapshots; checkpoint clears them, so any new edit after an undo drops the redo
         * history.
         */
        private final List<List<Ent>> redoStack = new ArrayList<>();
        /**
         * Kept alongside undoStack: the entity list and the feature list pushed by one checkpoint
         * sit at the same position in each.
         */
        private final List<List<Feature>> undoFeats = new ArrayList<>();
        private final List<List<Feature>> redoFeats = new ArrayList<>();
        /**
         * Grid spacing in mm, used only by the grid snap.
         */
        public float grid = 10f;
        public boolean snapGrid = true, snapEnd = true, snapMid = true, snapCenter = true;
        public boolean snapIntersect = true, snapPerp = true, snapTan = true, snapQuadrant = true, snapNear = true;
        /**
         * When false, entities on the sheet layer cannot be picked by hit or inWindow.
         */
        public boolean showSheetLayer = true;
        /** Sheet background page; when it carries raw data, saveText packs it into the SHEET line. */
        public Emf.Page sheetBg;
        /** Packed copy of the sheet content, as read from or written to the SHEET line. */
        public String sheetB64 = "";
        /**
         * sheetSize treats "A3" (any letter case) as A3 and every other value as A4.
         */
        public String name = "", sheet = "A4";
        public String scale = "1:1", sheetName = "";
        public boolean sheetImported = false;
        public boolean landscape = false;
        /**
         * Next id to hand out; it only increases, and loadText moves it past the highest id it
         * loads.
         */
        public int nextId = 1;
        /** Custom sheet size in mm; used when both exceed 1. */
        public float customW = 0, customH = 0;
        /**
         * Recorded operations whose generated entities are rebuilt from their source ids by
         * rebuildFeatures.
         */
        public final List<Feature> feats = new ArrayList<>();
        /**
         * This document's own dimension style; paint(Doc, Painter) puts a reference to it into
         * Doc.STYLE.
         */
        public DimStyle dimStyle = new DimStyle();
        /**
         * Next feature id; loadText moves it past every loaded feature id.
         */
        private int nextFeat = 1;

        public Doc() {
            // The default name is whatever Lang.t returns for the two strings given.
            name = Lang.t("Drawing1", "رسمة ١");
        }

        /** Entities on the sheet layer are locked. */
        public static boolean locked(Ent e) {
            // True only for a non-null entity whose layer is exactly SHEET_LAYER.
            return e != null && SHEET_LAYER.equals(e.layer);
        }

        /** Sheet size in mm (custom, else ISO A0 to A4 honouring landscape). */
        public float[] sheetSize() {
            // A custom size is used only when both sides exceed 1 mm. Otherwise A0 to A3 take
            // their ISO sizes and every other sheet 210×297, portrait, swapped when landscape;
            // returned as {width, height}.
            if (customW > 1 && customH > 1) return new float[]{customW, customH};
            float[] p = "A3".equalsIgnoreCase(sheet) ? new float[]{297, 420}
                    : "A2".equalsIgnoreCase(sheet) ? new float[]{420, 594}
                    : "A1".equalsIgnoreCase(sheet) ? new float[]{594, 841}
                    : "A0".equalsIgnoreCase(sheet) ? new float[]{841, 1189} : new float[]{210, 297};
            return landscape ? new float[]{p[1], p[0]} : p;
        }

        /**
         * While set, add takes no checkpoint of its own: a placement made of many pieces took one
         * before its first piece and is one undo step.
         */
        private boolean oneStep;

        /** Add an entity, recording undo, stamping a unique id + the active line style. */
        public Ent add(Ent e) {
            // The checkpoint comes first so undo restores the list as it was before this entity.
            if (!oneStep) checkpoint();
            // Only lines, polylines, circles and arcs take the current linetype; TEXT and DIM keep
            // their own, and curStyle 0 leaves an lt that is already set unchanged.
            if (curStyle != 0 && (e.type == LINE || e.type == POLY || e.type == CIRCLE || e.type == ARC))
                e.lt = curStyle;
            // Any id the entity already had is replaced.
            e.id = nextId++;
            ents.add(e);
            return e;
        }

        /**
         * Copies every feature so later edits to the live features cannot change a stored
         * snapshot.
         */
        private List<Feature> copyFeats() {
            List<Feature> l = new ArrayList<>();
            for (Feature f : feats) l.add(f.copy());
            return l;
        }

        /**
         * Fills the live list with fresh copies of l; a null list, meaning no stored feature
         * snapshot, leaves it empty.
         */
        private void setFeats(List<Feature> l) {
            feats.clear();
            if (l != null) for (Feature f : l) feats.add(f.copy());
        }

        /** Snapshot the sketch for undo. */
        public void checkpoint() {
            // Copies every entity, because edits such as move, rotate, trim and fillet change
            // entities in place and must not reach the stored snapshot.
            List<Ent> s = new ArrayList<>(ents.size());
            for (Ent e : ents) s.add(e.copy());
            undoStack.add(s);
            undoFeats.add(copyFeats());
            // Beyond 200 snapshots the oldest entity snapshot and the oldest feature snapshot are
            // both dropped, so the two stacks stay in step.
            if (undoStack.size() > 200) {
                undoStack.remove(0);
                if (!undoFeats.isEmpty()) undoFeats.remove(0);
            }
            // A new edit makes the redo history meaningless, so it is cleared.
            redoStack.clear();
            redoFeats.clear();
        }

        public boolean canUndo() {
            return !undoStack.isEmpty();
        }

        public boolean canRedo() {
            return !redoStack.isEmpty();
        }

        public boolean undo() {
            if (undoStack.isEmpty()) return false;
            // current state onto the redo stack, then restore the popped snapshot
            List<Ent> cur = new ArrayList<>(ents.size());
            for (Ent e : ents) cur.add(e.copy());
            redoStack.add(cur);
            redoFeats.add(copyFeats());
            // The feature snapshot is popped together with the entity snapshot; restore and
            // setFeats copy both again, so nothing popped stays shared with the live state.
            List<Feature> pf = undoFeats.isEmpty() ? null : undoFeats.remove(undoFeats.size() - 1);
            restore(undoStack.remove(undoStack.size() - 1));
            setFeats(pf);
            return true;
        }

        /**
         * The reverse of undo: the current state goes onto the undo stack, then the newest redo
         * snapshot becomes the live state.
         */
        public boolean redo() {
            if (redoStack.isEmpty()) return false;
            List<Ent> cur = new ArrayList<>(ents.size());
            for (Ent e : ents) cur.add(e.copy());
            undoStack.add(cur);
            undoFeats.add(copyFeats());
            List<Feature> rf = redoFeats.isEmpty() ? null : redoFeats.remove(redoFeats.size() - 1);
            restore(redoStack.remove(redoStack.size() - 1));
            setFeats(rf);
            return true;
        }

        /**
         * Copies the snapshot again, so the live list never shares Ent objects with either stack.
         */
        private void restore(List<Ent> s) {
            ents.clear();
            for (Ent e : s) ents.add(e.copy());
        }

        /**
         * Removes by identity after a checkpoint; unlike deleteAll it does not call syncDims or
         * rebuildFeatures.
         */
        public void delete(Ent e) {
            checkpoint();
            ents.remove(e);
        }

        /** Whole-sketch bounds [minX,minY,maxX,maxY]; a small default if empty. */
        public float[] bounds() {
            // An empty document reports a 100 mm square at the origin so views have something to
            // frame.
            if (ents.isEmpty()) return new float[]{0, 0, 100, 100};
            float mx = Float.MAX_VALUE, my = Float.MAX_VALUE;
            float mxx = -Float.MAX_VALUE, mxy = -Float.MAX_VALUE;
            for (Ent e : ents) {
                float[] b = e.bounds();
                mx = Math.min(mx, b[0]);
                my = Math.min(my, b[1]);
                mxx = Math.max(mxx, b[2]);
                mxy = Math.max(mxy, b[3]);
            }
            return new float[]{mx, my, mxx, mxy};
        }

        /** Snap a point to the nearest object snap within tol; returns {x, y, kind}.
         *  Kinds: 0 none · 1 grid · 2 end · 3 mid · 4 center · 5 intersection ·
         *  6 perpendicular · 7 tangent · 8 quadrant · 9 nearest. The grid applies
         *  only when nothing else snapped. */
        public float[] snap(float x, float y, float tol) {
            // NaN for the reference point turns off the perpendicular and tangent snaps.
            return snap(x, y, tol, Float.NaN, Float.NaN);
        }

        /** As {@link #snap} but aware of the last drawn point (rx,ry): enables the
         *  perpendicular and tangent snaps from there. */
        public float[] snap(float x, float y, float tol, float rx, float ry) {
            // bd starts at tol, so only candidates strictly closer than tol can win. Each later
            // category competes with the earlier winners on distance, so the closest enabled
            // candidate wins overall, and a tie stays with the earlier category.
            float bd = tol, bx = x, by = y;
            int bk = 0; // best candidate kind (0 = none → grid later)
            // End candidates are every vertex of LINE and POLY entities, both anchor points of a
            // DIM, and the anchor point of a TEXT.
            if (snapEnd) for (Ent e : ents) {
                float[] pts = points(e);
                for (int i = 0; i + 1 < pts.length; i += 2) {
                    float d = (float) Math.hypot(pts[i] - x, pts[i + 1] - y);
                    if (d < bd) {
                        bd = d;
                        bx = pts[i];
                        by = pts[i + 1];
                        bk = 2;
                    }
                }
            }
            // For a POLY the "midpoints" are its vertices; when end snapping is on they tie with
            // the endpoints found above and lose, since only a strictly smaller distance replaces
            // the winner.
            if (snapMid) for (Ent e : ents) {
                float[] pts = midpoints(e);
                for (int i = 0; i + 1 < pts.length; i += 2) {
                    float d = (float) Math.hypot(pts[i] - x, pts[i + 1] - y);
                    if (d < bd) {
                        bd = d;
                        bx = pts[i];
                        by = pts[i + 1];
                        bk = 3;
                    }
                }
            }
            // Centres of circles and arcs; quadrants() lists them as kind 8 and silentSnap treats
            // kind 4 the same way.
            if (snapCenter)
                for (Ent e : ents)
                    if (e.type == CIRCLE || e.type == ARC) {
                        float d = (float) Math.hypot(e.p[0] - x, e.p[1] - y);
                        if (d < bd) {
                            bd = d;
                            bx = e.p[0];
                            by = e.p[1];
                            bk = 4;
                        }
                    }
            // crossings between entity pairs
            if (snapIntersect) for (int i = 0; i < ents.size(); i++)
                for (int j = i + 1; j < ents.size(); j++)
                    for (float[] ip : intersections(ents.get(i), ents.get(j))) {
                        // Every pair of entities is tested, so the cost grows with the square of
                        // the entity count; only line–line and line–circle/arc pairs give points.
                        float d = (float) Math.hypot(ip[0] - x, ip[1] - y);
                        if (d < bd) {
                            bd = d;
                            bx = ip[0];
                            by = ip[1];
                            bk = 5;
                        }
                    }
            // quadrants (0/90/180/270 on circles & arcs)
            if (snapQuadrant) for (Ent e : ents)
                for (float[] q : quadrants(e)) {
                    // Quadrant points that an arc's sweep does not reach are not offered.
                    float d = (float) Math.hypot(q[0] - x, q[1] - y);
                    if (d < bd) {
                        bd = d;
                        bx = q[0];
                        by = q[1];
                        bk = 8;
                    }
                }
            // perpendicular / tangent from the last point
            if (!Float.isNaN(rx) && !Float.isNaN(ry) && (snapPerp || snapTan))
                for (Ent e : ents) {
                    // Foot of the perpendicular from the last point onto each straight segment,
                    // offered only when the foot lies within that segment.
                    if (snapPerp) for (float[] sg : segments(e)) {
                        float[] pp = foot(sg[0], sg[1], sg[2], sg[3], rx, ry);
                        if (pp == null) continue;
                        float d = (float) Math.hypot(pp[0] - x, pp[1] - y);
                        if (d < bd) {
                            bd = d;
                            bx = pp[0];
                            by = pp[1];
                            bk = 6;
                        }
                    }
                    // Tangent points from the last point, offered only when it lies outside the
                    // circle.
                    if (snapTan && (e.type == CIRCLE || e.type == ARC))
                        for (float[] tp : tangents(e, rx, ry)) {
                            float d = (float) Math.hypot(tp[0] - x, tp[1] - y);
                            if (d < bd) {
                                bd = d;
                                bx = tp[0];
                                by = tp[1];
                                bk = 7;
                            }
                        }
                }
            // nearest point on an entity — only when no other snap won
            if (bk == 0 && snapNear) for (Ent e : ents) {
                // Reached only if no other kind landed within tol; the nearest point on any entity
                // outline is then tried against the same tol.
                float[] np = nearestOn(e, x, y);
                if (np == null) continue;
                float d = (float) Math.hypot(np[0] - x, np[1] - y);
                if (d < bd) {
                    bd = d;
                    bx = np[0];
                    by = np[1];
                    bk = 9;
                }
            }
            // grid only when nothing else snapped
            if (bk == 0 && snapGrid) {
                // Each coordinate is rounded to a multiple of grid and accepted within tol,
                // inclusive. For grid 10, (13,27) and tol 5, the point (10,30) is about 4.24 away,
                // so it snaps with kind 1; otherwise the raw point comes back with kind 0.
                float gx = Math.round(x / grid) * grid, gy = Math.round(y / grid) * grid;
                if (Math.hypot(gx - x, gy - y) <= tol) return new float[]{gx, gy, 1};
            }
            // The snap kind is returned as a float in the third slot.
            return new float[]{bx, by, bk};
        }

        /** Centre and quadrant snaps (kinds 4 and 8) are silent. */
        public static boolean silentSnap(int kind) {
            // Kinds 4 (centre) and 8 (quadrant) count as silent; no other kind does.
            return kind == 4 || kind == 8;
        }

        /** Quadrant snap points (0,90,180,270 on a circle / within an arc). */
        public static List<float[]> quadrants(Ent e) {
            List<float[]> out = new ArrayList<>();
            if (e == null || (e.type != CIRCLE && e.type != ARC)) return out;
            // Directions in the order 0°, 90°, 180°, 270°; for an arc each one is kept only if it
            // lies within the sweep.
            float[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
            for (float[] d : dirs) {
                if (e.type == ARC && !inArc(Math.toDegrees(Math.atan2(d[1], d[0])), e.a0, e.a1)) continue;
                out.add(new float[]{e.p[0] + d[0] * e.r, e.p[1] + d[1] * e.r});
            }
            return out;
        }

        /** Closest point to (x,y) lying on a line/edge or an arc/circle. */
        public static float[] nearestOn(Ent e, float x, float y) {
            if (e == null) return null;
            if (e.type == CIRCLE || e.type == ARC) {
                // A near-zero radius gives nothing. The result is the rim point on the ray from
                // the centre through (x,y); for an arc, a point outside the sweep gives null
                // rather than the nearer arc end.
                if (e.r <= 1e-4f) return null;
                double a = Math.toDegrees(Math.atan2(y - e.p[1], x - e.p[0]));
                if (e.type == ARC && !inArc(a, e.a0, e.a1)) return null;
                return new float[]{e.p[0] + (float) Math.cos(Math.toRadians(a)) * e.r,
                        e.p[1] + (float) Math.sin(Math.toRadians(a)) * e.r};
            }
            // Every other type uses the closest point over its straight segments; types with no
            // segments, such as TEXT, return null.
            float best = Float.MAX_VALUE;
            float[] bp = null;
            for (float[] sg : segments(e)) {
                float[] c = nearestOnSegment(sg[0], sg[1], sg[2], sg[3], x, y);
                float d = (float) Math.hypot(c[0] - x, c[1] - y);
                if (d < best) {
                    best = d;
                    bp = c;
                }
            }
            return bp;
        }

        /** Closest point to (x,y) on segment (x1,y1)-(x2,y2), clamped to the segment. */
        public static float[] nearestOnSegment(float x1, float y1, float x2, float y2, float x, float y) {
            // Same clamped projection as segDist but returns the point. For (0,0)-(10,0) and
            // P(4,3) the result is (4,0); a zero-length segment returns its start.
            float dx = x2 - x1, dy = y2 - y1, l2 = dx * dx + dy * dy;
            if (l2 < 1e-9f) return new float[]{x1, y1};
            float t = ((x - x1) * dx + (y - y1) * dy) / l2;
            t = Math.max(0, Math.min(1, t));
            return new float[]{x1 + dx * t, y1 + t * dy};
        }

        /** Straight segments an entity decomposes to: a LINE or DIM itself, each edge of a POLY. */
        public static List<float[]> segments(Ent e) {
            List<float[]> out = new ArrayList<>();
            // A DIM yields its measured span from p0 to p1, not the offset dimension line that
            // paintDim draws.
            if (e.type == LINE && e.p.length >= 4) {
                out.add(new float[]{e.p[0], e.p[1], e.p[2], e.p[3]});
            } else if (e.type == POLY) {
                int n = e.p.length / 2;
                for (int i = 0; i + 1 < n; i++)
                    out.add(new float[]{e.p[i * 2], e.p[i * 2 + 1], e.p[i * 2 + 2], e.p[i * 2 + 3]});
                if (e.closed && n > 2)
                    out.add(new float[]{e.p[n * 2 - 2], e.p[n * 2 - 1], e.p[0], e.p[1]});
            } else if (e.type == DIM && e.p.length >= 4) {
                out.add(new float[]{e.p[0], e.p[1], e.p[2], e.p[3]});
            }
            return out;
        }

        /** Foot of the perpendicular from (px,py) onto segment (x1,y1)-(x2,y2); null if
         *  the foot falls off the segment. */
        public static float[] foot(float x1, float y1, float x2, float y2, float px, float py) {
            // Like nearestOnSegment but not clamped: a foot beyond the ends gives null. For
            // (0,0)-(10,0) and P(12,5), t = 1.2, so the result is null.
            float dx = x2 - x1, dy = y2 - y1, l2 = dx * dx + dy * dy;
            if (l2 < 1e-9f) return null;
            float t = ((px - x1) * dx + (py - y1) * dy) / l2;
            if (t < 0 || t > 1) return null;
            return new float[]{x1 + dx * t, y1 + t * dy};
        }

        /** Tangent points from external point (px,py) to circle/arc {@code e}.
         *  Empty when the point is inside/on the circle. */
        public static List<float[]> tangents(Ent e, float px, float py) {
            List<float[]> out = new ArrayList<>();
            // The tangent points lie at base ± acos(r/d) around the centre, where base is the
            // direction toward the outside point; r=5 and d=10 give a spread of 60°. The clamp
            // keeps acos inside its domain.
            float ox = px - e.p[0], oy = py - e.p[1], d = (float) Math.hypot(ox, oy);
            if (d <= e.r + 1e-3f) return out; // inside / on the rim: no tangent
            double base = Math.atan2(oy, ox), spread = Math.acos(Math.max(-1f, Math.min(1f, e.r / d)));
            for (int s = -1; s <= 1; s += 2) {
                double ang = base + s * spread;
                float tx = e.p[0] + (float) Math.cos(ang) * e.r, ty = e.p[1] + (float) Math.sin(ang) * e.r;
                // For an arc, a tangent point outside the sweep is dropped.
                if (e.type == ARC && !inArc(Math.toDegrees(ang), e.a0, e.a1)) continue;
                out.add(new float[]{tx, ty});
            }
            return out;
        }

        /** Endpoint snap candidates as x,y pairs. */
        private float[] points(Ent e) {
            // Every stored LINE or POLY vertex is an end candidate; circles and arcs give none
            // here, because centre and quadrant snaps cover them.
            if (e.type == LINE || e.type == POLY) {
                float[] r = new float[e.p.length];
                System.arraycopy(e.p, 0, r, 0, e.p.length);
                return r;
            }
            if (e.type == DIM && e.p.length >= 4)
                return new float[]{e.p[0], e.p[1], e.p[2], e.p[3]};
            if (e.type == TEXT)
                return new float[]{e.p[0], e.p[1]};
            return new float[0];
        }

        /** Midpoint snap candidates as x,y pairs; a polyline offers its vertices. */
        private float[] midpoints(Ent e) {
            // Only LINE yields a true midpoint; POLY edge midpoints are not offered.
            if (e.type == LINE) return new float[]{(e.p[0] + e.p[2]) / 2, (e.p[1] + e.p[3]) / 2};
            if (e.type == POLY) {
                // Length rounded down to whole pairs, so a trailing odd coordinate is ignored.
                float[] r = new float[e.p.length / 2 * 2];
                for (int i = 0; i + 1 < e.p.length; i += 2) {
                    r[i] = e.p[i];
                    r[i + 1] = e.p[i + 1];
                }
                return r;
            }
            return new float[0];
        }

        /** Nearest selectable entity within tol of (x,y), or null. */
        public Ent hit(float x, float y, float tol) {
            // tol is raised slightly so a distance exactly equal to it still counts; it then
            // shrinks to each better distance, so the closest entity wins and a tie keeps the
            // earlier one.
            tol += 0.001f;
            Ent best = null;
            for (Ent e : ents) {
                // Hatch lines are skipped here (hatchAt picks them), and sheet entities are
                // skipped while the sheet layer is hidden.
                if (isHatch(e) || (!showSheetLayer && locked(e))) continue; // hatch / hidden sheet
                float d = distance(e, x, y);
                if (d < tol) {
                    tol = d;
                    best = e;
                }
            }
            return best;
        }

        /** Distance from a point to an entity's outline (huge sentinel on a miss). */
        public float distance(Ent e, float x, float y) {
            // Starts at Float.MAX_VALUE, so a POLY with fewer than two points returns that value.
            float d = Float.MAX_VALUE;
            switch (e.type) {
                case LINE:
                    d = segDist(e.p[0], e.p[1], e.p[2], e.p[3], x, y);
                    break;
                case DIM: {
                    // A DIM is measured against what paintDim draws: its lines, arc and text box.
                    final float[] m = {Float.MAX_VALUE};
                    paintDim(e, new Painter() {
                        public void line(float ax, float ay, float bx, float by, int c, float w) {
                            m[0] = Math.min(m[0], segDist(ax, ay, bx, by, x, y));
                        }
                        public void arc(float cx, float cy, float r, float a0, float a1, int c, float w) {
                            if (inArc(Math.toDegrees(Math.atan2(y - cy, x - cx)), a0, a1))
                                m[0] = Math.min(m[0], Math.abs((float) Math.hypot(x - cx, y - cy) - r));
                        }
                        public void text(float tx, float ty, float h, float ang, int c, String s) {
                            double a = Math.toRadians(ang);
                            float u = (float) ((x - tx) * Math.cos(a) + (y - ty) * Math.sin(a));
                            float v = (float) ((y - ty) * Math.cos(a) - (x - tx) * Math.sin(a));
                            m[0] = Math.min(m[0], (float) Math.hypot(Math.max(0, Math.max(-u, u - s.length() * h * 0.6f)),
                                    Math.max(0, Math.max(-0.3f * h - v, v - h))));
                        }
                        public void fill(float[] pts, int c) { }
                        public float pxPerMm() { return PX_PER_MM; }
                    });
                    d = m[0];
                    break;
                }
                case POLY: {
                    int n = e.p.length / 2;
                    for (int i = 0; i + 1 < n; i++)
                        d = Math.min(d, segDist(e.p[i * 2], e.p[i * 2 + 1], e.p[i * 2 + 2], e.p[i * 2 + 3],
                                x, y));
                    if (e.closed && n > 2)
                        d = Math.min(d, segDist(e.p[n * 2 - 2], e.p[n * 2 - 1], e.p[0], e.p[1], x, y));
                    break;
                }
                case CIRCLE:
                    // Distance to the rim, so a click inside a circle away from its outline is not
                    // a hit.
                    d = Math.abs((float) Math.hypot(x - e.p[0], y - e.p[1]) - e.r);
                    break;
                case ARC: {
                    double a = Math.toDegrees(Math.atan2(y - e.p[1], x - e.p[0]));
                    // A point whose polar angle is outside the sweep counts as a miss, even when
                    // it is close to an arc end.
                    if (!inArc(a, e.a0, e.a1)) return 8.5070587E37f;
                    d = Math.abs((float) Math.hypot(x - e.p[0], y - e.p[1]) - e.r);
                    break;
                }
                case TEXT: {
                    float[] bb = e.bounds();
                    // A point inside the text box grown by 2 mm returns a fixed 0.5, so text
                    // competes with nearby outlines at that distance.
                    if (x >= bb[0] - 2 && x <= bb[2] + 2 && y >= bb[1] - 2 && y <= bb[3] + 2) return 0.5f;
                    return 8.5070587E37f;
                }
                default:
                    return 8.5070587E37f;
            }
            return d;
        }

        /* --- transforms --- */

        public void move(Ent e, float dx, float dy) {
            // Moves every x,y pair in place without a checkpoint or syncDims; moveAll adds both.
            // Radius and arc angles do not change under translation.
            for (int i = 0; i + 1 < e.p.length; i += 2) {
                e.p[i] += dx;
                e.p[i + 1] += dy;
            }
        }

        /**
         * The copy gets a new id and the offset first; the checkpoint is taken before it is added,
         * so undo removes it.
         */
        public Ent copyOf(Ent e, float dx, float dy) {
            Ent c = e.copy();
            c.id = nextId++;
            for (int i = 0; i + 1 < c.p.length; i += 2) {
                c.p[i] += dx;
                c.p[i + 1] += dy;
            }
            checkpoint();
            ents.add(c);
            return c;
        }

        /**
         * Rotates every point about (cx,cy) in place without a checkpoint; (10,0) turned 90° about
         * the origin becomes (0,10). Arc angles and text rotation shift by the same amount, and
         * syncDims then updates bound dimensions.
         */
        public void rotate(Ent e, float cx, float cy, float deg) {
            double r = Math.toRadians(deg);
            float c = (float) Math.cos(r), si = (float) Math.sin(r);
            for (int i = 0; i + 1 < e.p.length; i += 2) {
                float x = e.p[i] - cx, y = e.p[i + 1] - cy;
                e.p[i] = cx + x * c - y * si;
                e.p[i + 1] = cy + x * si + y * c;
            }
            if (e.type == ARC) {
                e.a0 += deg;
                e.a1 += deg;
            }
            if (e.type == TEXT) e.rot += deg;
            syncDims();
        }

        /**
         * Scales positions about (cx,cy) in place. Radius and text height use |k|, so a negative k
         * sends positions through the centre while sizes stay positive; arc angles are left
         * unchanged.
         */
        public void scale(Ent e, float cx, float cy, float k) {
            for (int i = 0; i + 1 < e.p.length; i += 2) {
                e.p[i] = cx + (e.p[i] - cx) * k;
                e.p[i + 1] = cy + (e.p[i + 1] - cy) * k;
            }
            if (e.type == CIRCLE || e.type == ARC) e.r *= Math.abs(k);
            if (e.type == TEXT) e.h *= Math.abs(k);
            syncDims();
        }

        /** Mirror across the line through (ax,ay)-(bx,by); returns the new (added) entity. */
        public Ent mirror(Ent e, float ax, float ay, float bx, float by) {
            // Each point is mirrored by taking its foot F on the mirror line and replacing P with
            // 2F − P. A zero-length mirror line returns the copy unchanged and does not add it to
            // the document.
            Ent m = e.copy();
            m.id = nextId++;
            float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
            if (len == 0) return m;
            dx /= len;
            dy /= len;
            for (int i = 0; i + 1 < m.p.length; i += 2) {
                float t = (m.p[i] - ax) * dx + (m.p[i + 1] - ay) * dy;
                float fx = ax + t * dx, fy = ay + t * dy;
                m.p[i] = 2 * fx - m.p[i];
                m.p[i + 1] = 2 * fy - m.p[i + 1];
            }
            if (m.type == ARC) {
                // An angle reflects about the mirror line's angle t as 2t - a, and the sweep turns
                // round, so the ends swap.
                float t2 = 2 * (float) Math.toDegrees(Math.atan2(dy, dx));
                float na0 = t2 - m.a1, na1 = t2 - m.a0;
                m.a0 = na0;
                m.a1 = na1;
            }
            // A mirrored text gets the negated rotation.
            if (m.type == TEXT) m.rot = -m.rot;
            // syncDims runs before the mirrored entity is added, and the checkpoint is taken
            // without it, so undo removes it.
            syncDims();
            checkpoint();
            ents.add(m);
            return m;
        }

        /** Offset a LINE/CIRCLE/ARC/POLY by distance; returns the new entity. For lines the
         *  side is picked by which side the reference point (px,py) lies. */
        public Ent offset(Ent e, float dist, float px, float py) {
            // Works on a copy with a new id; the original is not moved. The copy keeps the
            // source's colour, layer and linetype.
            Ent n = e.copy();
            n.id = nextId++;
            if (e.type == LINE) {
                float dx = e.p[2] - e.p[0], dy = e.p[3] - e.p[1], len = (float) Math.hypot(dx, dy);
                if (len == 0) return null;
                float nx = -dy / len, ny = dx / len;
                // The sign of the reference point's projection on the left normal chooses the
                // side. For a line (0,0)-(10,0) and point (5,3), the normal is (0,1) and the
                // projection is 3, so the copy moves up by dist.
                float side = ((px - e.p[0]) * nx + (py - e.p[1]) * ny) >= 0 ? 1 : -1;
                n.p[0] += nx * dist * side;
                n.p[1] += ny * dist * side;
                n.p[2] += nx * dist * side;
                n.p[3] += ny * dist * side;
            } else if (e.type == CIRCLE || e.type == ARC) {
                // For r=10 and dist 2: a reference 15 from the centre gives 12, one 5 away gives
                // 8, and with dist 12 from inside the result is floored at 0.5.
                float d = (float) Math.hypot(px - e.p[0], py - e.p[1]);
                // cursor inside offsets in (r−dist, min 0.5); outside offsets out (r+dist);
                // a reference on the rim keeps the radius
                n.r = Math.abs(d - e.r) < 1e-4f ? e.r
                        : (d > e.r ? e.r + dist : Math.max(0.5f, e.r - dist));
            } else if (e.type == POLY) {
                // mitre offset: each vertex moves along the bisector of its two edge normals
                float[] np = new float[e.p.length];
                // For an open polyline the first and last vertices stand in for their own missing
                // neighbour, so one normal has zero length and those two end vertices stay where
                // they are.
                int nc = e.p.length / 2;
                // The side is that of (px,py) against its nearest edge: 1 to the left of travel,
                // the side the edge normals below point to, -1 to the right.
                float side = 1, near = Float.MAX_VALUE;
                for (int k = 0; k < (e.closed ? nc : nc - 1); k++) {
                    float ax = e.p[k * 2], ay = e.p[k * 2 + 1];
                    float ux = e.p[(k + 1) % nc * 2] - ax, uy = e.p[(k + 1) % nc * 2 + 1] - ay;
                    float dk = segDist(ax, ay, ax + ux, ay + uy, px, py);
                    if (dk < near) { near = dk; side = ux * (py - ay) - uy * (px - ax) >= 0 ? 1 : -1; }
                }
                for (int i = 0; i + 1 < e.p.length; i += 2) {
                    // Previous and next vertex indices wrap around, which is what a closed
                    // polyline needs.
                    int pi = (i / 2 - 1 + nc) % nc, ni = (i / 2 + 1) % nc;
                    if (!e.closed && (i / 2 - 1 < 0)) pi = 0;
                    if (!e.closed && (i / 2 + 1 >= nc)) ni = nc - 1;
                    // left normals of the previous and next edge meeting at vertex i
                    float a1x = -(e.p[i + 1] - e.p[pi * 2 + 1]), a1y = e.p[i] - e.p[pi * 2];
                    float a2x = -(e.p[ni * 2 + 1] - e.p[i + 1]), a2y = e.p[ni * 2] - e.p[i];
                    float l1 = (float) Math.hypot(a1x, a1y), l2 = (float) Math.hypot(a2x, a2y);
                    // A vertex next to a zero-length edge stays where it is.
                    if (l1 == 0 || l2 == 0) {
                        np[i] = e.p[i];
                        np[i + 1] = e.p[i + 1];
                        continue;
                    }
                    a1x /= l1;
                    a1y /= l1;
                    a2x /= l2;
                    a2y /= l2;
                    float bx = a1x + a2x, by = a1y + a2y, bl = (float) Math.hypot(bx, by);
                    // Opposite normals, a corner that doubles straight back, have no usable
                    // bisector, so the vertex stays where it is.
                    if (bl < 1e-4f) {
                        np[i] = e.p[i];
                        np[i + 1] = e.p[i + 1];
                        continue;
                    }
                    bx /= bl;
                    by /= bl;
                    float cosHalf = a1x * bx + a1y * by; // corner-angle/2 cosine
                    // Moving the vertex dist / cos(half-angle) along the bisector keeps both
                    // neighbouring edges dist away; the cosine is floored at 0.2 to limit spikes.
                    // At a 90° corner cos 45° ≈ 0.707, so dist 2 moves the vertex about 2.83,
                    // toward the side of (px,py).
                    float dd = side * dist / Math.max(0.2f, cosHalf); // miter length
                    np[i] = e.p[i] + bx * dd;
                    np[i + 1] = e.p[i + 1] + by * dd;
                }
                n.p = np;
            } else return null;
            // The checkpoint comes after the copy is built but before it is added, so undo removes
            // it.
            checkpoint();
            ents.add(n);
            return n;
        }

        /** Fillet between two LINEs at radius r: trims both to the tangent points and adds the arc. */
        public Ent fillet(Ent A, Ent B, float r) {
            // The lines are treated as infinite to find the corner; each tangent point lies d = r
            // / tan(θ/2) from it, where θ is the angle between the two direction vectors.
            if (A.type != LINE || B.type != LINE) return null;
            float[] ip = lineLine(A.p[0], A.p[1], A.p[2], A.p[3], B.p[0], B.p[1], B.p[2], B.p[3]);
            if (ip == null) return null;
            float ux1 = A.p[2] - A.p[0], uy1 = A.p[3] - A.p[1];
            float ux2 = B.p[2] - B.p[0], uy2 = B.p[3] - B.p[1];
            float l1 = (float) Math.hypot(ux1, uy1), l2 = (float) Math.hypot(ux2, uy2);
            if (l1 == 0 || l2 == 0) return null;
            ux1 /= l1;
            uy1 /= l1;
            ux2 /= l2;
            uy2 /= l2;
            float dot = ux1 * ux2 + uy1 * uy2;
            // Nearly parallel lines have no usable corner, so nothing is filleted.
            if (Math.abs(dot) > 0.999f) return null; // parallel
            // For perpendicular lines dot = 0, so ang = 45° and tan = 1, putting both tangent
            // points r from the corner.
            float ang = (float) Math.acos(Math.max(-1, Math.min(1, dot))) / 2;
            float t = (float) Math.tan(ang);
            if (t == 0) return null;
            float d = r / t;
            // direction toward each kept endpoint
            float s1x = ux1 * d * dirSign(A, ip[0], ip[1], ux1, uy1);
            float s1y = uy1 * d * dirSign(A, ip[0], ip[1], ux1, uy1);
            float s2x = ux2 * d * dirSign(B, ip[0], ip[1], ux2, uy2);
            float s2y = uy2 * d * dirSign(B, ip[0], ip[1], ux2, uy2);
            // Each tangent point is d from the corner toward the end that dirSign picks as the
            // kept side.
            float tp1x = ip[0] + s1x, tp1y = ip[1] + s1y; // tangent on A
            float tp2x = ip[0] + s2x, tp2y = ip[1] + s2y; // tangent on B
            float mx = (tp1x + tp2x) / 2, my = (tp1y + tp2y) / 2;
            // two candidate centres on the chord's perpendicular bisector
            float bx = tp2x - tp1x, by = tp2y - tp1y, bl = (float) Math.hypot(bx, by);
            if (bl == 0) return null;
            // The centre is r from both tangent points, so it lies on the chord's perpendicular
            // bisector at sqrt(r² − (chord/2)²) on either side; the max(0) guards against a chord
            // slightly longer than 2r.
            float hBis = (float) Math.sqrt(Math.max(0, r * r - (bl / 2) * (bl / 2)));
            float cx1 = mx + (-by / bl) * hBis, cy1 = my + (bx / bl) * hBis;
            float cx2 = mx - (-by / bl) * hBis, cy2 = my - (bx / bl) * hBis;
            // keep the centre farther from the corner
            float dc1 = (float) Math.hypot(cx1 - ip[0], cy1 - ip[1]);
            float dc2 = (float) Math.hypot(cx2 - ip[0], cy2 - ip[1]);
            float cx = dc1 > dc2 ? cx1 : cx2, cy = dc1 > dc2 ? cy1 : cy2;
            // Arc start and end are the polar angles of the tangent points on A and on B around
            // the chosen centre.
            float a0 = (float) Math.toDegrees(Math.atan2(tp1y - cy, tp1x - cx));
            float a1 = (float) Math.toDegrees(Math.atan2(tp2y - cy, tp2x - cx));
            // Arcs run counter-clockwise from a0 to a1, and a fillet is the short way round.
            if (((a1 - a0) % 360 + 360) % 360 > 180) { float sw = a0; a0 = a1; a1 = sw; }
            // The checkpoint comes before the trims because A and B are changed in place.
            checkpoint();
            // In each line, the end nearer the tangent point moves onto it.
            setEndNear(A, tp1x, tp1y);
            setEndNear(B, tp2x, tp2y);
            Ent f = new Ent();
            f.type = ARC;
            f.p = new float[]{cx, cy};
            f.r = r;
            f.a0 = a0;
            f.a1 = a1;
            f.id = nextId++;
            // The arc is added directly, not through add, so it takes A's colour and does not pick
            // up curStyle.
            f.color = A.color;
            ents.add(f);
            return f;
        }

        /** Chamfer between two LINEs: trim each by d1 (on A) / d2 (on B), then connect the two cut
         *  points with a straight chamfer segment. Returns the new chamfer segment. */
        public Ent chamfer(Ent A, Ent B, float d1, float d2) {
            // The cut points lie d1 along A and d2 along B from the corner of the extended lines,
            // toward each kept end. Lines (0,0)-(10,0) and (0,0)-(0,10) with d1 = d2 = 2 give cut
            // points (2,0) and (0,2).
            if (A.type != LINE || B.type != LINE) return null;
            float[] ip = lineLine(A.p[0], A.p[1], A.p[2], A.p[3], B.p[0], B.p[1], B.p[2], B.p[3]);
            if (ip == null) return null;
            float ux1 = A.p[2] - A.p[0], uy1 = A.p[3] - A.p[1];
            float ux2 = B.p[2] - B.p[0], uy2 = B.p[3] - B.p[1];
            float l1 = (float) Math.hypot(ux1, uy1), l2 = (float) Math.hypot(ux2, uy2);
            if (l1 == 0 || l2 == 0) return null;
            ux1 /= l1;
            uy1 /= l1;
            ux2 /= l2;
            uy2 /= l2;
            // The sign of each cut direction is computed once and used for both coordinates.
            float s1 = dirSign(A, ip[0], ip[1], ux1, uy1), s2 = dirSign(B, ip[0], ip[1], ux2, uy2);
            float ax = ip[0] + ux1 * d1 * s1, ay = ip[1] + uy1 * d1 * s1; // cut point on A
            float bx = ip[0] + ux2 * d2 * s2, by = ip[1] + uy2 * d2 * s2; // cut point on B
            checkpoint();
            setEndNear(A, ax, ay);
            setEndNear(B, bx, by);
            Ent ch = new Ent();
            ch.type = LINE;
            ch.p = new float[]{ax, ay, bx, by};
            ch.id = nextId++;
            ch.color = A.color;
            ents.add(ch);
            return ch;
        }

        /** Move the end of a LINE nearer the pick point (px,py) to where it crosses the
         *  cutter's line. */
        public boolean trim(Ent line, Ent cutter, float px, float py) {
            // The crossing is that of the infinite lines, so the line can end up at a point beyond
            // the cutter's drawn extent; the cutter is read as two points from p[0..3].
            float[] ip = lineLine(line.p[0], line.p[1], line.p[2], line.p[3],
                    cutter.p[0], cutter.p[1], cutter.p[2], cutter.p[3]);
            if (ip == null || line.type != LINE) return false;
            checkpoint();
            // The end nearer the pick point moves to the crossing. For line (0,0)-(10,0), a cutter
            // at x=4 and a pick at (2,1), p0 is nearer, so the line becomes (4,0)-(10,0).
            if ((float) Math.hypot(px - line.p[0], py - line.p[1])
                    < (float) Math.hypot(px - line.p[2], py - line.p[3])) {
                line.p[0] = ip[0];
                line.p[1] = ip[1];
            } else {
                line.p[2] = ip[0];
                line.p[3] = ip[1];
            }
            return true;
        }

        /** Move the end of a LINE nearer the crossing onto the boundary line's crossing. */
        public boolean extend(Ent line, Ent boundary) {
            float[] ip = lineLine(line.p[0], line.p[1], line.p[2], line.p[3],
                    boundary.p[0], boundary.p[1], boundary.p[2], boundary.p[3]);
            if (ip == null || line.type != LINE) return false;
            checkpoint();
            // The end nearer the crossing moves, no pick point needed. For line (0,0)-(10,0) and a
            // boundary at x=15, p1 is nearer and becomes (15,0).
            if ((float) Math.hypot(ip[0] - line.p[0], ip[1] - line.p[1])
                    < (float) Math.hypot(ip[0] - line.p[2], ip[1] - line.p[3])) {
                line.p[0] = ip[0];
                line.p[1] = ip[1];
            } else {
                line.p[2] = ip[0];
                line.p[3] = ip[1];
            }
            return true;
        }

        /**
         * A tie moves the second endpoint.
         */
        private void setEndNear(Ent e, float x, float y) {
            float d0 = (float) Math.hypot(x - e.p[0], y - e.p[1]);
            float d1 = (float) Math.hypot(x - e.p[2], y - e.p[3]);
            if (d0 < d1) {
                e.p[0] = x;
                e.p[1] = y;
            } else {
                e.p[2] = x;
                e.p[3] = y;
            }
        }

        /** Which direction along line L does the kept (non-intersection) portion lie? */
        private float dirSign(Ent L, float ix, float iy, float ux, float uy) {
            // Projects both ends onto u from the corner; the farther end is the kept side, and its
            // sign says whether that lies along +u or −u. With the corner at (0,0), u=(1,0) and
            // ends at x=−8 and x=2, |−8| > |2|, so the result is −1.
            float d0 = (L.p[0] - ix) * ux + (L.p[1] - iy) * uy;
            float d1 = (L.p[2] - ix) * ux + (L.p[3] - iy) * uy;
            return Math.abs(d0) > Math.abs(d1) ? Math.signum(d0) : Math.signum(d1);
        }

        /** Refresh every bound dimension from its referenced geometry. */
        public void syncDims() {
            // Called after transforms; dimensions that are not bound (refMode 0) or have no refA
            // are left as they are.
            for (Ent d : ents) {
                if (d.type != DIM || d.refMode == 0 || d.refA < 0) continue;
                Ent g = byId(d.refA);
                // If the referenced entity no longer exists, the dimension is unbound for good and
                // stays at its last points.
                if (g == null) {
                    d.refA = -1;
                    d.refMode = 0;
                    continue;
                }
                if (d.dimKind == 3) { // angle: rebuild from the two rays
                    Ent g2 = byId(d.refB);
                    // When such a dimension is angular, both references must be LINEs; otherwise
                    // only refMode is cleared.
                    if (g2 == null || g2.type != LINE || g.type != LINE) {
                        d.refMode = 0;
                        continue;
                    }
                    float[] X = lineLine(g.p[0], g.p[1], g.p[2], g.p[3], g2.p[0], g2.p[1], g2.p[2], g2.p[3]);
                    // Parallel lines have no vertex, so the dimension keeps its previous points.
                    if (X == null) continue;
                    // The vertex is the crossing and each ray point lies one unit from it toward
                    // that line's far end; paintAngle uses only the directions.
                    float[] e1 = away(g, X[0], X[1]), e2 = away(g2, X[0], X[1]);
                    d.p = new float[]{X[0], X[1], X[0] + e1[0], X[1] + e1[1], X[0] + e2[0], X[1] + e2[1]};
                } else if (d.refMode == 1 && g.type == LINE && g.p.length >= 4) {
                    // A length dimension takes the line's endpoints as its anchors.
                    d.p[0] = g.p[0];
                    d.p[1] = g.p[1];
                    d.p[2] = g.p[2];
                    d.p[3] = g.p[3];
                } else if (d.refMode == 2 && (g.type == CIRCLE || g.type == ARC)) {
                    // The rim point is placed up and to the left on the diagonal at distance r
                    // (0.7071² × 2 ≈ 1). A diameter uses the two opposite diagonal rim points:
                    // centre (0,0) and r=10 give (−7.07, 7.07) and (7.07, −7.07), about 20 apart.
                    if (d.dimKind == 1) { // radius: centre → rim point
                        d.p[0] = g.p[0];
                        d.p[1] = g.p[1];
                        d.p[2] = g.p[0] - g.r * 0.7071f;
                        d.p[3] = g.p[1] + g.r * 0.7071f;
                    } else { // diameter: rim ↔ rim
                        d.p[0] = g.p[0] - g.r * 0.7071f;
                        d.p[1] = g.p[1] + g.r * 0.7071f;
                        d.p[2] = g.p[0] + g.r * 0.7071f;
                        d.p[3] = g.p[1] - g.r * 0.7071f;
                    }
                }
            }
        }

        /**
         * Linear scan that returns the first entity with a matching id; entities with id 0 can
         * match byId(0).
         */
        public Ent byId(int id) {
            for (Ent e : ents)
                if (e.id == id) return e;
            return null;
        }

        /* --- multi-select helpers --- */

        public List<Ent> inWindow(float x1, float y1, float x2, float y2) {
            // Corners are sorted so the window works in whatever direction it was dragged.
            float mnx = Math.min(x1, x2), mxx = Math.max(x1, x2);
            float mny = Math.min(y1, y2), mxy = Math.max(y1, y2);
            List<Ent> r = new ArrayList<>();
            for (Ent e : ents) {
                if (isHatch(e) || (!showSheetLayer && locked(e))) continue; // hatch/hidden sheet are not window-selectable
                // Arcs use their full circle's box and text its guessed box, so the overlap test
                // can pick an entity whose drawn part lies outside the window.
                float[] b = e.bounds();
                // crossing approx: any overlap of bounding boxes
                if (b[2] >= mnx && b[0] <= mxx && b[3] >= mny && b[1] <= mxy) r.add(e);
            }
            return r;
        }

        /**
         * One checkpoint covers the whole batch, and bound dimensions are updated once at the end.
         */
        public void moveAll(List<Ent> sel, float dx, float dy) {
            if (sel == null || sel.isEmpty()) return;
            checkpoint();
            for (Ent e : sel) move(e, dx, dy);
            syncDims();
        }

        /**
         * One checkpoint covers the batch; each copy gets a new id and the offset before it is
         * added.
         */
        public List<Ent> copyAll(List<Ent> sel, float dx, float dy) {
            List<Ent> out = new ArrayList<>();
            if (sel == null || sel.isEmpty()) return out;
            checkpoint();
            for (Ent e : sel) {
                Ent c = e.copy();
                c.id = nextId++;
                for (int i = 0; i + 1 < c.p.length; i += 2) {
                    c.p[i] += dx;
                    c.p[i + 1] += dy;
                }
                ents.add(c);
                out.add(c);
            }
            syncDims();
            return out;
        }

        public void deleteAll(List<Ent> sel) {
            if (sel == null || sel.isEmpty()) return;
            // Hatch lines are read as LINEs here: their midpoint from p[0..3] is tested against
            // the union of the selected entities' boxes.
            checkpoint();
            // hatch lines whose midpoint lies inside the selection's bounds go too
            float tx0 = Float.MAX_VALUE, ty0 = Float.MAX_VALUE, tx1 = -Float.MAX_VALUE, ty1 = -Float.MAX_VALUE;
            for (Ent e : sel) {
                float[] b = e.bounds();
                tx0 = Math.min(tx0, b[0]);
                ty0 = Math.min(ty0, b[1]);
                tx1 = Math.max(tx1, b[2]);
                ty1 = Math.max(ty1, b[3]);
            }
            // Starts from the selection and adds every matching hatch line; removeAll removes them
            // by identity.
            List<Ent> kill = new ArrayList<>(sel);
            for (Ent h : ents) {
                if (!isHatch(h)) continue;
                float mx = (h.p[0] + h.p[2]) / 2, my = (h.p[1] + h.p[3]) / 2;
                if (mx >= tx0 && mx <= tx1 && my >= ty0 && my <= ty1) kill.add(h);
            }
            ents.removeAll(kill);
            // dimensions bound to deleted entities are unbound
            syncDims();
            // rebuildFeatures drops features whose sources are gone and also rebuilds the copies
            // of every feature that remains.
            rebuildFeatures(); // a feature missing its source geometry drops here
        }

        /** Bind a dimension to the entity its anchor points match (lines first, then circles). */
        public void bindDim(Ent d) {
            // The first matching entity in list order wins.
            if (d.type != DIM || d.p.length < 4) return;
            for (Ent g : ents) {
                if (g.type == LINE && g.p.length >= 4) {
                    // A LINE matches when both anchors lie within 0.8 mm of its two ends in either
                    // order; the dimension then follows its length and loses the Ø prefix.
                    if ((near(g.p[0], g.p[1], d.p[0], d.p[1]) && near(g.p[2], g.p[3], d.p[2], d.p[3]))
                            || (near(g.p[0], g.p[1], d.p[2], d.p[3]) && near(g.p[2], g.p[3], d.p[0], d.p[1]))) {
                        d.refA = g.id;
                        d.refMode = 1;
                        d.dia = 0;
                        return;
                    }
                    continue;
                }
                // A CIRCLE matches when the anchors' midpoint is within 0.8 mm of its centre and
                // the span is within 0.8 mm of its diameter; the dimension then shows Ø. ARCs are
                // not tried.
                if (g.type == CIRCLE) {
                    float mx = (d.p[0] + d.p[2]) / 2, my = (d.p[1] + d.p[3]) / 2;
                    if (near(g.p[0], g.p[1], mx, my)
                            && Math.abs(g.r * 2 - d.dimValue()) < 0.8f) {
                        d.refA = g.id;
                        d.refMode = 2;
                        d.dia = 1;
                        return;
                    }
                }
            }
        }

        /**
         * Points count as coincident within 0.8 mm.
         */
        private static boolean near(float ax, float ay, float bx, float by) {
            return Math.hypot(ax - bx, ay - by) < 0.8f;
        }

        /** Set a dimension's measured value by scaling its referenced geometry.
         *  Line length/diameter/radius >0; angular value in DEGREES (rotates the
         *  second ray about the vertex). Returns false when not drivable. */
        public boolean setDimValue(Ent d, float mm) {
            // A null, non-DIM or non-positive value is rejected before any checkpoint; after that
            // a checkpoint is always taken, even when the angular branch later returns false.
            if (d == null || d.type != DIM || mm <= 0) return false;
            checkpoint();
            Ent g = byId(d.refA);
            if (d.refMode == 1 && g != null && g.type == LINE) {
                // The line keeps its start and its direction, and only its end moves; a
                // zero-length line is stretched along +x. For (0,0)-(3,4) and mm = 10, the end
                // becomes (6,8).
                float dx = g.p[2] - g.p[0], dy = g.p[3] - g.p[1], len = (float) Math.hypot(dx, dy);
                if (len < 1e-4f) {
                    len = 1;
                    dx = 1;
                    dy = 0;
                }
                g.p[2] = g.p[0] + dx / len * mm;
                g.p[3] = g.p[1] + dy / len * mm;
                d.p[0] = g.p[0];
                d.p[1] = g.p[1];
                d.p[2] = g.p[2];
                d.p[3] = g.p[3];
                return true;
            }
            // Radius kind sets r to the value; any other kind takes it as a diameter and halves
            // it. The anchors are then rebuilt on the diagonal, as syncDims does.
            if (d.refMode == 2 && g != null && (g.type == CIRCLE || g.type == ARC)) {
                g.r = d.dimKind == 1 ? mm : mm / 2f;
                if (d.dimKind == 1) { // radius: keep centre, move rim
                    d.p[0] = g.p[0];
                    d.p[1] = g.p[1];
                    d.p[2] = g.p[0] - g.r * 0.7071f;
                    d.p[3] = g.p[1] + g.r * 0.7071f;
                } else {
                    d.p[0] = g.p[0] - g.r * 0.7071f;
                    d.p[1] = g.p[1] + g.r * 0.7071f;
                    d.p[2] = g.p[0] + g.r * 0.7071f;
                    d.p[3] = g.p[1] - g.r * 0.7071f;
                }
                return true;
            }
            // Reached for angular dimensions that are not bound in modes 1 or 2. The current angle
            // is folded as in dimValue, and the second line is turned about the vertex by the
            // difference. Rays at 0° and 30° with mm = 45 give delta 15, so ray 2 turns +15°.
            if (d.dimKind == 3) { // angle in degrees: rotate the other ray
                Ent g2 = byId(d.refB);
                if (g2 == null || g2.type != LINE || d.p.length < 6) return false;
                float vx = d.p[0], vy = d.p[1];
                float a1 = (float) Math.toDegrees(Math.atan2(d.p[3] - vy, d.p[2] - vx));
                float a2 = (float) Math.toDegrees(Math.atan2(d.p[5] - vy, d.p[4] - vx));
                float cur = Math.abs(a2 - a1);
                cur = cur > 180 ? 360 - cur : cur;
                float delta = mm - cur;
                if (a2 < a1) delta = -delta;
                rotate(g2, vx, vy, delta);
                // move the dim's second-ray anchor to the rotated direction
                float R = (float) Math.hypot(d.p[4] - vx, d.p[5] - vy);
                // The second anchor moves to a1 + signum(delta)·mm at its previous distance from
                // the vertex.
                float na2 = (float) Math.toRadians(a1 + Math.signum(delta) * mm);
                d.p[4] = vx + (float) Math.cos(na2) * R;
                d.p[5] = vy + (float) Math.sin(na2) * R;
                return true;
            }
            // free dimension: drive the drawn span lengthwise
            float dx = d.p[2] - d.p[0], dy = d.p[3] - d.p[1], len = (float) Math.hypot(dx, dy);
            if (len < 1e-4f) {
                len = 1;
                dx = 1;
                dy = 0;
            }
            d.p[2] = d.p[0] + dx / len * mm;
            d.p[3] = d.p[1] + dy / len * mm;
            return true;
        }

        /* --- array (pattern) operations, recorded as features --- */

        /** Rectangular array: cols × rows cells at col*dx, row*dy (the source cell excluded). */
        public List<Ent> patternRect(List<Ent> sel, int cols, int rows, float dx, float dy) {
            // cols or rows below 1 return nothing; a 1×1 grid makes no copies and records no
            // feature.
            List<Ent> out = new ArrayList<>();
            if (sel == null || sel.isEmpty() || cols < 1 || rows < 1) return out;
            checkpoint();
            List<Ent> made = makePatternRect(sel, cols, rows, dx, dy);
            for (Ent e : made) {
                e.id = nextId++;
                ents.add(e);
                out.add(e);
            }
            // The record stores cols, rows, dx and dy in a..d, the same slots rebuildFeatures
            // reads for F_PAT_RECT.
            if (!out.isEmpty()) record(F_PAT_RECT, sel, out, 0, cols, rows, dx, dy);
            return out;
        }

        /** Polar array: `count` copies rotated k·(sweepDeg/count) about (cx,cy). */
        public List<Ent> patternCircular(List<Ent> sel, float cx, float cy, int count, float sweepDeg) {
            List<Ent> out = new ArrayList<>();
            // Fewer than two copies make no pattern.
            if (sel == null || sel.isEmpty() || count < 2) return out;
            checkpoint();
            List<Ent> made = makePatternCirc(sel, cx, cy, count, sweepDeg);
            for (Ent e : made) {
                e.id = nextId++;
                ents.add(e);
                out.add(e);
            }
            // The record stores count, sweep and the centre in a..d, the same slots
            // rebuildFeatures reads for a circular pattern.
            if (!out.isEmpty()) record(F_PAT_CIRC, sel, out, 0, count, sweepDeg, cx, cy);
            return out;
        }

        /** Build rect-array duplicates (no undo / no recording) — shared by the live op
         *  and the rebuild regenerator. */
        private List<Ent> makePatternRect(List<Ent> sel, int cols, int rows, float dx, float dy) {
            // Cells are made column by column with the sources innermost, skipping DIMs;
            // rebuildFeatures maps recorded ids onto copies by position, so this order must not
            // change. Copies carry id 0 until their caller stamps them.
            List<Ent> made = new ArrayList<>();
            for (int c = 0; c < cols; c++)
                for (int r = 0; r < rows; r++) {
                    if (c == 0 && r == 0) continue;
                    for (Ent s : sel) {
                        if (s.type == DIM) continue;
                        Ent m = s.copy();
                        m.id = 0;
                        for (int i = 0; i + 1 < m.p.length; i += 2) {
                            m.p[i] += c * dx;
                            m.p[i + 1] += r * dy;
                        }
                        made.add(m);
                    }
                }
            return made;
        }

        private List<Ent> makePatternCirc(List<Ent> sel, float cx, float cy, int count, float sweepDeg) {
            List<Ent> made = new ArrayList<>();
            // Copy k is turned by sweepDeg·k/count for k = 1 to count−1. Count 4 and sweep 360
            // give 90°, 180° and 270°; sweep 180 gives 45°, 90° and 135°, so the last copy stops
            // short of the sweep end.
            for (int k = 1; k < count; k++) {
                float ang = sweepDeg * k / count;
                double rr = Math.toRadians(ang);
                float c = (float) Math.cos(rr), si = (float) Math.sin(rr);
                for (Ent s : sel) {
                    if (s.type == DIM) continue;
                    Ent m = s.copy();
                    m.id = 0;
                    for (int i = 0; i + 1 < m.p.length; i += 2) {
                        float x = m.p[i] - cx, y = m.p[i + 1] - cy;
                        m.p[i] = cx + x * c - y * si;
                        m.p[i + 1] = cy + x * si + y * c;
                    }
                    if (m.type == ARC) {
                        m.a0 += ang;
                        m.a1 += ang;
                    }
                    if (m.type == TEXT) m.rot += ang;
                    made.add(m);
                }
            }
            return made;
        }

        /* --- parametric feature tree: make/read/update/rebuild/delete --- */

        private Feature record(int kind, List<Ent> src, List<Ent> made,
                               int param, float a, float b, float c, float d) {
            // Stores source and generated ids rather than object references, so features survive
            // undo snapshots and saving; a..d mean different things for each kind.
            Feature f = new Feature();
            f.id = nextFeat++;
            f.kind = kind;
            f.pattern = param;
            f.a = a;
            f.b = b;
            f.c = c;
            f.d = d;
            f.src = new int[src.size()];
            for (int i = 0; i < src.size(); i++) f.src[i] = src.get(i).id;
            f.made = new int[made.size()];
            for (int i = 0; i < made.size(); i++) f.made[i] = made.get(i).id;
            feats.add(f);
            return f;
        }

        /**
         * Rebuild every feature from its current source geometry: hatch/pattern/bolt-circle
         * copies are regenerated in place (ids preserved). A feature whose source ids no
         * longer exist is dropped along with its copies.
         */
        public void rebuildFeatures() {
            if (feats.isEmpty()) return;
            // Walks backwards so dropFeature can remove an entry without skipping the next one.
            for (int fi = feats.size() - 1; fi >= 0; fi--) {
                Feature f = feats.get(fi);
                if (f.kind == F_SECT) continue; // section views are not regenerated here
                List<Ent> src = new ArrayList<>();
                // A feature with no source ids counts as broken and is dropped with its copies.
                boolean ok = f.src.length > 0;
                for (int id : f.src) {
                    Ent e = byId(id);
                    if (e == null) {
                        ok = false;
                        break;
                    }
                    src.add(e);
                }
                if (!ok) {
                    dropFeature(f);
                    continue;
                }
                // Chooses a builder by kind; any kind not named, F_PAT_CIRC included, goes to the
                // circular builder. A bolt circle is rebuilt with its stored note and label, or
                // with the defaults when they were stored empty.
                List<Ent> regen = f.kind == F_HATCH
                        ? makeHatch(src, f.pattern, f.a, f.b, (int) f.c)
                        : f.kind == F_PAT_RECT
                        ? makePatternRect(src, (int) f.a, (int) f.b, f.c, f.d)
                        : f.kind == F_BOLT
                        ? makeBoltCircle(src.get(0), (int) f.a, f.b,
                        f.s1 == null || f.s1.isEmpty() ? boltNote((int) f.a, f.b) : f.s1,
                        f.s2 == null || f.s2.isEmpty() ? " BC" : f.s2, (int) f.c)
                        : makePatternCirc(src, f.c, f.d, (int) f.a, f.b);
                // Reuse the recorded copy ids so references stay stable; new cells get
                // fresh ids.
                removeByIds(f.made);
                // Copy i takes the id recorded in slot i when there is one above 0; further copies
                // get new ids. Rebuilt entities are appended at the end of the list, which changes
                // their paint order.
                int[] ids = new int[regen.size()];
                for (int i = 0; i < regen.size(); i++) {
                    Ent e = regen.get(i);
                    int id = i < f.made.length && f.made[i] > 0 ? f.made[i] : nextId++;
                    e.id = id;
                    ents.add(e);
                    ids[i] = id;
                }
                f.made = ids;
            }
        }

        /** The hatch line nearest (x,y) within tol. */
        public Ent hatchAt(float x, float y, float tol) {
            // Like hit, but only hatch lines are considered; tol shrinks to each better distance,
            // so the closest one wins.
            Ent best = null;
            for (Ent e : ents) {
                if (!isHatch(e)) continue;
                float d = distance(e, x, y);
                if (d < tol) {
                    best = e;
                    tol = d;
                }
            }
            return best;
        }

        /**
         * Looks only at generated ids, so passing a feature's source entity returns null.
         */
        public Feature featureOf(Ent e) {
            if (e == null) return null;
            for (Feature f : feats)
                for (int id : f.made) if (id == e.id) return f;
            return null;
        }

        public Feature featureById(int fid) {
            for (Feature f : feats) if (f.id == fid) return f;
            return null;
        }

        /** Change a feature's parameters and regenerate. */
        public boolean updateFeature(Feature f, int pattern, float a, float b, float c, float d) {
            // The parameters go into the same slots record uses; rebuildFeatures then rebuilds
            // every feature, not just this one.
            if (f == null) return false;
            checkpoint();
            f.pattern = pattern;
            f.a = a;
            f.b = b;
            f.c = c;
            f.d = d;
            rebuildFeatures();
            return true;
        }

        /** Remove a feature's generated copies; sources are left in place. */
        public void dropFeature(Feature f) {
            // No checkpoint is taken, which lets rebuildFeatures call it in its loop;
            // deleteFeature adds one.
            if (f == null) return;
            removeByIds(f.made);
            feats.remove(f);
        }

        public void deleteFeature(Feature f) {
            if (f == null) return;
            checkpoint();
            dropFeature(f);
        }

        /**
         * Scans backwards so removing an item does not shift the ones still to be visited; every
         * entity with a listed id is removed.
         */
        private void removeByIds(int[] ids) {
            for (int id : ids)
                for (int i = ents.size() - 1; i >= 0; i--)
                    if (ents.get(i).id == id) ents.remove(i);
        }

        /** Entities on the HATCH layer. */
        public static boolean isHatch(Ent e) {
            // Matches the exact "HATCH" layer only; the "HATCH <letter>" layers of section views
            // are not included.
            return e != null && "HATCH".equals(e.layer);
        }

        /** Orient a radius/diameter dimension toward the least crowded of 8 directions
         *  around the centre (mX,mY); len is the radius. */
        public Ent placeRadial(Ent d, float mX, float mY, float len) {
            // Tries the eight directions 45°, 90°, … 360°, probing a point 14 mm past the rim, and
            // keeps the one whose probe is farthest (up to 60 mm) from other geometry. A direction
            // must win by more than 0.01 mm, so ties keep the earlier one.
            if (d == null || d.type != DIM || (d.dimKind != 1 && d.dimKind != 2)) return d;
            float best = -1, bestAng = 45;
            for (int i = 0; i < 8; i++) {
                float ang = 45 + i * 45;
                double a = Math.toRadians(ang);
                float ox = (float) Math.cos(a), oy = (float) Math.sin(a);
                // probe just outside the rim in this direction
                float probe = len + 14;
                float ca = clearance(mX + ox * probe, mY + oy * probe);
                if (ca > best + 0.01f) {
                    best = ca;
                    bestAng = ang;
                }
            }
            double a = Math.toRadians(bestAng);
            float ox = (float) Math.cos(a), oy = (float) Math.sin(a);
            // The anchors are rebuilt along the chosen direction: opposite rim points for a
            // diameter, centre and rim point for a radius.
            if (d.dimKind == 2) { // diameter rim ↔ rim
                d.p = new float[]{mX - ox * len, mY - oy * len, mX + ox * len, mY + oy * len};
            } else {
                d.p = new float[]{mX, mY, mX + ox * len, mY + oy * len}; // centre → tip
            }
            return d;
        }

        /** Distance from a point to the nearest non-dim, non-hatch entity, capped at 60. */
        private float clearance(float x, float y) {
            // Because of the 60 mm cap, every wide-open direction ties and placeRadial keeps 45°.
            float best = 60;
            for (Ent e : ents) {
                if (e.type == DIM || isHatch(e)) continue;
                best = Math.min(best, distance(e, x, y));
            }
            return best;
        }

        /* --- section views --- */

        /**
         * Draw a section view of {@code s} (cut normal axis {@code n}) with its lower-left
         * corner at (ox,oy): outline lines and closed loops on layer {@code SECTION <letter>},
         * hatch lines on the hatch layer, and the title below the view.
         */
        public List<Ent> placeSectionView(Render3D.Sect s, int n, float ox, float oy, float scale,
                                          String letter, int secColor, int hatchColor) {
            // u and v are the two axes other than n, in cyclic order: n = 2 gives u = 0 and v = 1.
            // outline and hatch hold six floats per segment (two x,y,z points) and loopPts holds
            // x,y,z points split up by loopLen.
            List<Ent> out = new ArrayList<>();
            if (s == null || s.loopPts.length < 6) return out;
            int u = (n + 1) % 3, v = (n + 2) % 3;
            String layer = "SECTION " + letter;
            float[] bb = viewBox(s, n);
            // A section with an empty or zero-width box adds nothing.
            if (!(bb[2] > bb[0])) return out;
            // The whole view is one undo step; a recut has taken its step already.
            boolean outer = oneStep;
            if (!outer) checkpoint();
            oneStep = true;
            // Maps plane coordinates to sheet mm as x0 + coordinate × scale, so the box's minimum
            // corner lands on (ox, oy).
            float x0 = ox - bb[0] * scale, y0 = oy - bb[1] * scale; // plane → sheet mm
            // cut outline
            for (int i = 0; i + 5 < s.outline.length; i += 6) {
                float ax2 = x0 + s.outline[i + u] * scale, ay2 = y0 + s.outline[i + v] * scale;
                float bx2 = x0 + s.outline[i + 3 + u] * scale, by2 = y0 + s.outline[i + 3 + v] * scale;
                // Each piece goes through add, so each takes the current linetype (the view took
                // one checkpoint for all); colour and layer are set afterwards on the live entity.
                Ent e = add(line(ax2, ay2, bx2, by2));
                e.color = secColor;
                e.layer = layer;
                out.add(e);
            }
            // closed loops
            int lp = 0;
            for (int li = 0; li < s.loopLen.length; li++) {
                // Loop li takes the next cnt points from loopPts, and lp moves past them.
                int cnt = s.loopLen[li];
                float[] pts = new float[cnt * 2];
                for (int j = 0; j < cnt; j++) {
                    pts[j * 2] = x0 + s.loopPts[(lp + j) * 3 + u] * scale;
                    pts[j * 2 + 1] = y0 + s.loopPts[(lp + j) * 3 + v] * scale;
                }
                lp += cnt;
                Ent p = new Ent();
                p.type = POLY;
                p.closed = true;
                p.p = pts;
                p.color = secColor;
                p.layer = layer;
                add(p);
                out.add(p);
            }
            // hatch lines
            for (int i = 0; i + 5 < s.hatch.length; i += 6) {
                float ax2 = x0 + s.hatch[i + u] * scale, ay2 = y0 + s.hatch[i + v] * scale;
                float bx2 = x0 + s.hatch[i + 3 + u] * scale, by2 = y0 + s.hatch[i + 3 + v] * scale;
                Ent e = add(line(ax2, ay2, bx2, by2));
                e.color = hatchColor;
                // Hatch lines go on the view's own "HATCH <letter>" layer, which isHatch does not
                // match.
                e.layer = hatchLayer(letter);
                out.add(e);
            }
            // title below the view
            Ent t = add(text(letter, ox + (bb[2] - bb[0]) * scale * 0.5f - 3.72f * letter.length() * 0.5f,
                    oy - 6 - 3, 6));
            // The title is 6 mm text centred under the view, using 3.72 mm per character (0.62 ×
            // 6, the same guess Ent.bounds uses), with its baseline 9 mm below the view.
            t.color = secColor;
            t.layer = layer;
            out.add(t);
            oneStep = outer;
            return out;
        }

        /** Bounds of the section's loops and outline in the cut plane (u,v) coordinates. */
        public static float[] viewBox(Render3D.Sect s, int n) {
            // Same axis choice as placeSectionView; both the loop points and the outline points
            // count.
            int u = (n + 1) % 3, v = (n + 2) % 3;
            float mnx = Float.MAX_VALUE, mny = Float.MAX_VALUE;
            float mxx = -Float.MAX_VALUE, mxy = -Float.MAX_VALUE;
            if (s != null) {
                for (int i = 0; i + 2 < s.loopPts.length; i += 3) {
                    mnx = Math.min(mnx, s.loopPts[i + u]);
                    mxx = Math.max(mxx, s.loopPts[i + u]);
                    mny = Math.min(mny, s.loopPts[i + v]);
                    mxy = Math.max(mxy, s.loopPts[i + v]);
                }
                for (int i = 0; i + 2 < s.outline.length; i += 3) {
                    mnx = Math.min(mnx, s.outline[i + u]);
                    mxx = Math.max(mxx, s.outline[i + u]);
                    mny = Math.min(mny, s.outline[i + v]);
                    mxy = Math.max(mxy, s.outline[i + v]);
                }
            }
            // An empty or zero-width box is reported as all zeros, which placeSectionView rejects.
            if (!(mxx > mnx)) return new float[]{0, 0, 0, 0};
            return new float[]{mnx, mny, mxx, mxy};
        }

        /** Hatch layer for one section view. */
        public static String hatchLayer(String letter) {
            return "HATCH " + letter;
        }

        /** Record a finished section view as a section feature: src = its hatch lines,
         *  made = everything placeSectionView added. */
        public Feature recordSectionView(int n, float ox, float oy, float scale,
                                         List<Ent> added) {
            // src holds the view's hatch lines; a..d store axis, x origin, y origin and scale.
            // rebuildFeatures skips F_SECT, so these sources are never checked there.
            Feature f = new Feature();
            f.id = nextFeat++;
            f.kind = F_SECT;
            f.a = n;
            f.b = ox;
            f.c = oy;
            f.d = scale;
            List<Ent> shapes = new ArrayList<>();
            for (Ent e : added)
                if (e.layer != null && e.layer.startsWith("HATCH ")) shapes.add(e);
            f.src = new int[shapes.size()];
            for (int i = 0; i < shapes.size(); i++) f.src[i] = shapes.get(i).id;
            f.made = new int[added.size()];
            for (int i = 0; i < added.size(); i++) f.made[i] = added.get(i).id;
            feats.add(f);
            return f;
        }

        /** The view title (the text entity) and the minimum corner of the view's
         *  non-hatch geometry; null when there is no such geometry. */
        private float[] sectionCorner(Feature f, String[] outTitle) {
            // Minimum x and minimum y are taken separately over the non-text, non-hatch pieces, so
            // the corner need not be a vertex; the last TEXT found becomes the title.
            float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE;
            String title = "";
            for (int id : f.made) {
                Ent e = byId(id);
                if (e == null || e.type == TEXT) {
                    if (e != null && e.type == TEXT) title = e.text;
                    continue;
                }
                if (e.layer != null && e.layer.startsWith("HATCH ")) continue;
                for (int i = 0; i + 1 < e.p.length; i += 2) {
                    minx = Math.min(minx, e.p[i]);
                    miny = Math.min(miny, e.p[i + 1]);
                }
            }
            if (outTitle != null && outTitle.length > 0) outTitle[0] = title;
            return minx == Float.MAX_VALUE ? null : new float[]{minx, miny};
        }

        /** Rescale a section view about its corner, recolour it and regenerate its hatch
         *  with a new spacing, in place. False if the feature is not a section view. */
        public boolean restyleSectionView(Feature f, float hatchStepMm, float scale,
                                          int secColor, int hatchColor) {
            // Only section-view features can be restyled.
            if (f == null || f.kind != F_SECT) return false;
            String[] tm = new String[1];
            float[] ref = sectionCorner(f, tm);
            if (ref == null) return false;
            String letter = tm[0] == null || tm[0].isEmpty() ? "A-A" : tm[0];
            // the view's loops and outline lines (hatch and title are regenerated)
            List<Ent> loops = new ArrayList<>(), lines = new ArrayList<>();
            for (int id : f.made) {
                Ent e = byId(id);
                if (e == null || e.type == TEXT || (e.layer != null && e.layer.startsWith("HATCH "))) continue;
                if (e.type == POLY) loops.add(e);
                else if (e.type == LINE) lines.add(e);
            }
            // A view with no closed loops cannot be restyled, and nothing has been changed at that
            // point.
            if (loops.isEmpty()) return false;
            checkpoint();
            // scale about the corner by the step from the recorded scale
            float ratio = f.d > 1e-3f ? Math.max(0.05f, scale) / f.d : 1;
            // ratio is the new scale (floored at 0.05) over the recorded one: recorded 1 and new 2
            // double the geometry about the corner. A recorded scale near zero keeps the size.
            int nLoops = loops.size();
            float[][] loopOut = new float[nLoops][];
            for (int k = 0; k < nLoops; k++) {
                float[] np = loops.get(k).p.clone();
                for (int i = 0; i + 1 < np.length; i += 2) {
                    np[i] = ref[0] + (np[i] - ref[0]) * ratio;
                    np[i + 1] = ref[1] + (np[i + 1] - ref[1]) * ratio;
                }
                loopOut[k] = np;
            }
            int nLines = lines.size();
            float[][] lineOut = new float[nLines][];
            for (int k = 0; k < nLines; k++) {
                float[] np = lines.get(k).p.clone();
                for (int i = 0; i + 1 < np.length; i += 2) {
                    np[i] = ref[0] + (np[i] - ref[0]) * ratio;
                    np[i + 1] = ref[1] + (np[i + 1] - ref[1]) * ratio;
                }
                lineOut[k] = np;
            }
            // The old pieces are removed and rebuilt as new entities with new ids, appended
            // directly so the single checkpoint above covers the whole restyle.
            removeByIds(f.made);
            List<Ent> fresh = new ArrayList<>();
            for (int i = 0; i < nLines; i++) {
                Ent e = new Ent();
                e.type = LINE;
                e.p = lineOut[i];
                e.color = secColor;
                e.layer = "SECTION " + letter;
                e.id = nextId++;
                ents.add(e);
                fresh.add(e);
            }
            List<Ent> newLoops = new ArrayList<>();
            for (int i = 0; i < nLoops; i++) {
                Ent p = new Ent();
                p.type = POLY;
                p.closed = true;
                p.p = loopOut[i];
                p.color = secColor;
                p.layer = "SECTION " + letter;
                p.id = nextId++;
                ents.add(p);
                fresh.add(p);
                newLoops.add(p);
            }
            List<Ent> hatchEnts = new ArrayList<>();
            // The hatch is always the single-line pattern at 45°, with spacing floored at 0.8 mm.
            for (Ent e : makeHatch(newLoops, 0, Math.max(0.8f, hatchStepMm), 45, hatchColor)) {
                e.id = nextId++;
                e.layer = hatchLayer(letter);
                ents.add(e);
                fresh.add(e);
                hatchEnts.add(e);
            }
            // title centred below the rescaled view
            float gy0 = Float.MAX_VALUE, gx0 = Float.MAX_VALUE, gx1 = -Float.MAX_VALUE;
            // The title is centred on the x range of the rescaled loops and lines and placed below
            // their lowest y.
            for (float[] np : loopOut) for (int i = 0; i + 1 < np.length; i += 2) {
                gy0 = Math.min(gy0, np[i + 1]);
                gx0 = Math.min(gx0, np[i]);
                gx1 = Math.max(gx1, np[i]);
            }
            for (float[] np : lineOut) for (int i = 0; i + 1 < np.length; i += 2) {
                gy0 = Math.min(gy0, np[i + 1]);
                gx0 = Math.min(gx0, np[i]);
                gx1 = Math.max(gx1, np[i]);
            }
            // Same 3.72 mm-per-character width guess as placeSectionView.
            float tw = 3.72f * letter.length();
            Ent t = text(letter, (gx0 + gx1) * 0.5f - tw * 0.5f, gy0 - 6 - 3, 6);
            t.color = secColor;
            t.layer = "SECTION " + letter;
            t.id = nextId++;
            ents.add(t);
            fresh.add(t);
            // made and src are replaced by the new ids, since the old ones were removed.
            f.made = new int[fresh.size()];
            for (int i = 0; i < fresh.size(); i++) f.made[i] = fresh.get(i).id;
            f.src = new int[hatchEnts.size()];
            for (int i = 0; i < hatchEnts.size(); i++) f.src[i] = hatchEnts.get(i).id;
            // c now holds the hatch step and d the new scale, so the next restyle scales relative
            // to this one.
            f.c = Math.max(0.8f, hatchStepMm);
            f.d = scale;
            return true;
        }

        /** Re-cut a section view from a new section {@code s}, keeping its corner and title. */
        public boolean recutSectionView(Feature f, Render3D.Sect s, int n, float ox, float hatchStepMm,
                                        float scale, int secColor, int hatchColor) {
            if (f == null || f.kind != F_SECT || s == null) return false;
            String[] tm = new String[1];
            float[] ref = sectionCorner(f, tm);
            if (ref == null) return false;
            String letter = tm[0] == null || tm[0].isEmpty() ? "A-A" : tm[0];
            checkpoint();
            // If placeSectionView adds nothing, false is returned after the old pieces have
            // already been removed; undo brings them back.
            removeByIds(f.made);
            oneStep = true;
            List<Ent> added = placeSectionView(s, n, ref[0], ref[1], scale, letter, secColor, hatchColor);
            oneStep = false;
            if (added.isEmpty()) return false;
            List<Ent> hatch = new ArrayList<>();
            for (Ent e : added) if (e.layer != null && e.layer.startsWith("HATCH ")) hatch.add(e);
            f.made = new int[added.size()];
            for (int i = 0; i < added.size(); i++) f.made[i] = added.get(i).id;
            f.src = new int[hatch.size()];
            for (int i = 0; i < hatch.size(); i++) f.src[i] = hatch.get(i).id;
            // b stores the ox argument, not the corner the view was actually drawn at.
            f.a = n;
            f.b = ox;
            f.c = Math.max(0.8f, hatchStepMm);
            f.d = scale;
            return true;
        }

        /** Cutting-plane line from (ax,ay) to (bx,by): a dash-dot line, a filled flag with an
         *  arrowhead and the letter at each end, and "letter-letter" as a caption. */
        public List<Ent> sectionLine(float ax, float ay, float bx, float by,
                                     String letter, int color) {
            // Cutting lines shorter than 2 mm are ignored.
            List<Ent> out = new ArrayList<>();
            float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
            if (len < 2) return out;
            // The whole line, flags and captions, is one undo step.
            checkpoint();
            oneStep = true;
            float ux = dx / len, uy = dy / len, nx = -uy;
            // greatest existing max-Y, so the caption can be kept clear of the drawing
            float topY = -Float.MAX_VALUE;
            // Finds the highest top edge of all existing entities, taken before any of this line's
            // pieces are added.
            for (Ent e : ents)
                if (e.p != null && e.p.length >= 2) {
                    float bb = e.bounds()[3];
                    if (bb > topY) topY = bb;
                }
            // 1) cutting-plane line (dash-dot)
            Ent cut = add(line(ax, ay, bx, by));
            // lt is set after add, so the dash-dot style replaces curStyle.
            cut.lt = 2;
            cut.color = color;
            out.add(cut);
            // 2) a filled flag, arrowhead and letter at each end
            for (int side = 0; side < 2; side++) {
                // Each end gets a 1.8 mm wide flag centred on the endpoint along the line,
                // reaching 7 mm along the normal (nx, ux), which is to the left of the direction
                // from a to b.
                float ex = side == 0 ? ax : bx, ey = side == 0 ? ay : by;
                float dir = side == 0 ? -1 : 1; // outward along the line
                float ox = ux * dir, oy = dir * uy;
                float hx = ox * 0.9f, hy = 0.9f * oy; // half width of the flag
                float fx = ex + hx, fy = ey + hy;
                float gx = ex - hx, gy = ey - hy;
                float px = nx * 7f, py = ux * 7f; // flag length along the normal
                Ent flag = new Ent();
                flag.type = POLY;
                flag.closed = true;
                flag.p = new float[]{fx, fy, gx, gy, gx + px, gy + py, fx + px, fy + py};
                // lt 3 is set after add, replacing curStyle, so paint fills the flag.
                add(flag);
                flag.lt = 3; // filled
                flag.color = color;
                out.add(flag);
                // arrowhead beyond the flag's far edge
                float baseX = ex + px, baseY = ey + py;
                // The arrow tip is a further 0.55 × 7 mm out along the normal; its two legs run
                // back to the flag's far edge, spread about 2.94 mm to each side along the line.
                float tipX = baseX + px * 0.55f, tipY = baseY + py * 0.55f;
                for (int k = 0; k < 2; k++) {
                    float s = k == 0 ? 1 : -1;
                    Ent leg = add(line(tipX, tipY, baseX - ux * s * 7f * 0.42f, baseY - s * uy * 7f * 0.42f));
                    leg.color = color;
                    out.add(leg);
                }
                // The letter sits about 14.7 mm out along the normal and 4.2 mm back along the
                // outward line direction.
                Ent lab = add(text(letter, ex + nx * 14.700001f - ox * 4.2f,
                        ey + 14.700001f * ux - oy * 4.2f, 7));
                lab.color = color;
                out.add(lab);
            }
            // 3) caption (A-A), moved clear of existing geometry when it would overlap
            float labX = ax + dx * 0.75f;
            // The caption sits 75% of the way along the line and 23.8 mm above the higher end; if
            // that is within 6 mm of the highest existing geometry, it moves to 11 mm above it.
            float labY = Math.max(ay, by) + 23.800001f;
            if (topY > -Float.MAX_VALUE && labY < topY + 6) labY = topY + 11;
            Ent sub = add(text(letter + "-" + letter, labX, labY, 7));
            sub.color = color;
            out.add(sub);
            oneStep = false;
            return out;
        }

        /** Bolt-hole circle on a host circle: a centre cross per hole, a diameter dimension
         *  and an optional leader note. Recorded as a bolt-circle feature. */
        public List<Ent> boltCircle(Ent hostMark, int n, float dia, String note,
                                    String label, int color) {
            // The host must be a CIRCLE and at least two holes are needed.
            if (hostMark == null || hostMark.type != CIRCLE || n < 2) return new ArrayList<>();
            checkpoint();
            // The host's linetype changes after the checkpoint, so undo restores it.
            hostMark.lt = 2; // host becomes a construction (centre) circle
            List<Ent> made = makeBoltCircle(hostMark, n, dia, note, label, color);
            List<Ent> out = new ArrayList<>();
            for (Ent e : made) {
                e.id = nextId++;
                ents.add(e);
                out.add(e);
            }
            // The record stores count, hole diameter and colour in a, b and c, the slots
            // rebuildFeatures reads for F_BOLT.
            Feature f = record(F_BOLT, Collections.singletonList(hostMark), out,
                    0, n, dia, color, 0);
            // keep only non-default texts so a rebuild regenerates the same display
            String notes = note;
            // A note or label equal to its default is stored as empty, and a rebuild then
            // regenerates the default text.
            f.s1 = notes == null || notes.equals(boltNote(n, dia)) ? "" : notes;
            String lbl = label;
            f.s2 = lbl == null || " BC".equals(lbl) ? "" : lbl;
            return out;
        }

        /**
         * For 6 holes of 8.5 this gives "6 × Ø8.5".
         */
        public static String boltNote(int n, float dia) {
            return n + " × Ø" + fmt(dia);
        }

        private List<Ent> makeBoltCircle(Ent center, int n, float dia, String note,
                                         String label, int color) {
            List<Ent> out = new ArrayList<>();
            if (center == null || center.type != CIRCLE || n < 2) return out;
            // Each arm of a hole's cross reaches 0.7 × dia from its centre, at least 1.2 mm; dia
            // 10 gives 7 mm arms.
            float hs = Math.max(1.2f, dia * 0.7f);
            for (int i = 0; i < n; i++) {
                // Holes start at 0° on the host circle and are spaced evenly counter-clockwise.
                double a = Math.toRadians(i * 360.0 / n);
                float hx = center.p[0] + center.r * (float) Math.cos(a);
                float hy = center.p[1] + center.r * (float) Math.sin(a);
                Ent h1 = new Ent();
                h1.type = LINE;
                h1.p = new float[]{hx - hs, hy, hx + hs, hy};
                h1.lt = 2;
                h1.color = color;
                out.add(h1);
                Ent h2 = new Ent();
                h2.type = LINE;
                h2.p = new float[]{hx, hy - hs, hx, hy + hs};
                h2.lt = 2;
                h2.color = color;
                out.add(h2);
            }
            // diameter dim across the bolt circle, offset outside it
            Ent dpt = new Ent();
            // A linear-kind dimension across the horizontal diameter, with the Ø prefix, bound in
            // mode 2 to the host's id; a later syncDims moves its anchors to the diagonal rim
            // points.
            dpt.type = DIM;
            dpt.p = new float[]{center.p[0] - center.r, center.p[1],
                    center.p[0] + center.r, center.p[1]};
            dpt.off = center.r + 16;
            dpt.h = 4.5f;
            dpt.color = color;
            dpt.refMode = 2;
            dpt.dia = 1;
            dpt.refA = center.id;
            dpt.dimSuffix = label == null ? "" : label;
            out.add(dpt);
            if (note != null && !note.isEmpty()) {
                // leader out at 55° then the note text
                float ax = center.p[0] + center.r * 0.5736f, ay = center.p[1] + center.r * 0.8192f;
                // The leader starts on the bolt circle and runs 32 mm further out; the note starts
                // 1.5 mm past its end, on the DIM layer so paint enlarges it to the minimum
                // on-screen size.
                float bx = center.p[0] + (center.r + 32) * 0.5736f, by = center.p[1] + (center.r + 32) * 0.8192f;
                Ent leader = new Ent();
                leader.type = LINE;
                leader.p = new float[]{ax, ay, bx, by};
                leader.color = color;
                leader.layer = "DIM";
                out.add(leader);
                Ent t = new Ent();
                t.type = TEXT;
                t.p = new float[]{bx + 1.5f, by + 1.5f};
                t.h = 4.5f;
                t.text = note;
                t.layer = "DIM";
                t.color = color;
                out.add(t);
            }
            return out;
        }

        /* --- hatching --- */

        /** Hatch the area bounded by the selected outlines; recorded as a hatch feature. */
        public List<Ent> hatch(List<Ent> sel, int pattern, float spacing, float angle, int color) {
            // Hatch lines, dimensions and text cannot bound a hatch and are filtered out of the
            // selection.
            List<Ent> out = new ArrayList<>();
            if (sel == null || sel.isEmpty()) return out;
            List<Ent> src = new ArrayList<>();
            for (Ent e : sel)
                if (!isHatch(e) && e.type != DIM && e.type != TEXT) src.add(e);
            if (src.isEmpty()) return out;
            // When no lines are made, there is no checkpoint and no feature.
            List<Ent> made = makeHatch(src, pattern, spacing, angle, color);
            if (made.isEmpty()) return out;
            checkpoint();
            for (Ent e : made) {
                e.id = nextId++;
                ents.add(e);
                out.add(e);
            }
            // The record stores spacing (floored at 0.8), angle and colour in a, b and c, the
            // slots rebuildFeatures passes back to makeHatch.
            record(F_HATCH, src, out, pattern, Math.max(0.8f, spacing), angle, color, 0);
            return out;
        }

        private List<Ent> makeHatch(List<Ent> src, int pattern, float spacing, float angle, int color) {
            List<Ent> out = new ArrayList<>();
            List<Ent> bounds = new ArrayList<>();
            for (Ent e : src)
                if (!isHatch(e) && e.type != DIM && e.type != TEXT) bounds.add(e);
            if (bounds.isEmpty()) return out;
            // Spacing is floored at 0.8 mm to keep the number of lines bounded.
            float step = Math.max(0.8f, spacing);
            // Cross adds a second set at angle + 90; grid ignores the angle and uses 0° and 90°;
            // every other pattern value makes one set at angle.
            if (pattern == H_CROSS) {
                out.addAll(hatchLines(bounds, step, angle, color));
                out.addAll(hatchLines(bounds, step, angle + 90, color));
            } else if (pattern == H_GRID) {
                out.addAll(hatchLines(bounds, step, 0, color));
                out.addAll(hatchLines(bounds, step, 90, color));
            } else {
                out.addAll(hatchLines(bounds, step, angle, color));
            }
            return out;
        }

        /** Parallel hatch lines at angleDeg, spaced by step, clipped to the boundaries
         *  by even-odd pairing of the crossings along each scan line. */
        List<Ent> hatchLines(List<Ent> bounds, float step, float angleDeg, int color) {
            // Scan lines run along (c, s), and each one is identified by its offset along the
            // normal (−s, c); the offset range comes from projecting the four corners of every
            // boundary's box.
            List<Ent> out = new ArrayList<>();
            double a = Math.toRadians(angleDeg);
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            float nx = -s; // scan-line normal is (nx, c)
            float hi = -Float.MAX_VALUE, lo = Float.MAX_VALUE;
            for (Ent e : bounds) {
                float[] b = e.bounds();
                for (int i = 0; i < 4; i++) {
                    // Corner i is (b0,b1), (b2,b1), (b2,b3) and (b0,b3) for i = 0 to 3.
                    float proj = (i != 0 && i != 3 ? b[2] : b[0]) * nx + (i < 2 ? b[1] : b[3]) * c;
                    lo = Math.min(lo, proj);
                    hi = Math.max(hi, proj);
                }
            }
            if (!(hi > lo)) return out;
            // The loop runs from k = 1 to rows − 1, so lines at the extreme offsets, which would
            // only touch corners, are skipped: a range of 0 to 10 with step 3 gives rows = 3 and
            // lines at offsets 3 and 6.
            int rows = (int) Math.floor((hi - lo) / step);
            if (rows < 1) return out;
            // Limits are 4000 scan lines and 6000 hatch segments per call.
            if (rows > 4000) rows = 4000;
            List<Float> hits = new ArrayList<>();
            for (int k = 1; k < rows; k++) {
                float off = k * step + lo;
                // The scan line's origin is the point at distance off along the normal from the
                // drawing origin.
                float ox = nx * off, oy = c * off;
                hits.clear();
                for (Ent e : bounds) crossings(e, ox, oy, c, s, hits);
                if (hits.size() >= 2) {
                    // Even-odd rule: sorted crossings are paired first with second, third with
                    // fourth, and so on, so nested loops leave holes; an odd leftover crossing is
                    // ignored and pieces shorter than 0.2 mm are dropped.
                    Collections.sort(hits);
                    for (int i = 0; i + 1 < hits.size(); i += 2) {
                        float t0 = hits.get(i), t1 = hits.get(i + 1);
                        if (t1 - t0 < 0.2f) continue;
                        Ent h = new Ent();
                        h.type = LINE;
                        h.p = new float[]{ox + c * t0, oy + t0 * s, ox + c * t1, oy + t1 * s};
                        h.color = color;
                        h.layer = "HATCH";
                        out.add(h);
                        if (out.size() >= 6000) return out;
                    }
                }
            }
            return out;
        }

        /** Parameters t where the line (ox,oy)+t·(dx,dy) crosses entity e. */
        private void crossings(Ent e, float ox, float oy, float dx, float dy, List<Float> out) {
            // Fills out with scan-line parameters; types other than LINE, POLY, CIRCLE and ARC add
            // nothing.
            switch (e.type) {
                case LINE:
                    crossSeg(ox, oy, dx, dy, e.p[0], e.p[1], e.p[2], e.p[3], out);
                    break;
                case POLY: {
                    int n = e.p.length / 2;
                    for (int i = 0; i + 1 < n; i++)
                        crossSeg(ox, oy, dx, dy, e.p[i * 2], e.p[i * 2 + 1], e.p[i * 2 + 2], e.p[i * 2 + 3], out);
                    if (e.closed && n > 2)
                        crossSeg(ox, oy, dx, dy, e.p[n * 2 - 2], e.p[n * 2 - 1], e.p[0], e.p[1], out);
                    break;
                }
                case CIRCLE:
                case ARC: {
                    // The scan direction has unit length, so the quadratic simplifies to t = −b ±
                    // sqrt(b² − (|f|² − r²)).
                    float fx = ox - e.p[0], fy = oy - e.p[1];
                    float b = fx * dx + fy * dy;
                    float disc = b * b - (fx * fx + fy * fy - e.r * e.r);
                    // A scan line that only touches the circle adds nothing, which keeps the
                    // crossings in pairs.
                    if (disc <= 1e-6f) break;
                    float sq = (float) Math.sqrt(disc);
                    for (int i = 0; i < 2; i++) {
                        float t = -b + (i == 0 ? -sq : sq);
                        if (e.type == CIRCLE) out.add(t);
                        else if (inArc(Math.toDegrees(Math.atan2(oy + dy * t - e.p[1], ox + dx * t - e.p[0])),
                                e.a0, e.a1)) out.add(t);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        private void crossSeg(float ox, float oy, float dx, float dy, float x1, float y1, float x2, float y2,
                              List<Float> out) {
            // Solves O + t·D = P1 + u·E by Cramer's rule; t is the position on the scan line, and
            // u must lie in [0,1] (with slack) for the crossing to be on the segment. A crossing
            // exactly at a shared vertex can be counted by both edges.
            float ex = x2 - x1, ey = y2 - y1;
            float den = ex * dy - dx * ey;
            if (Math.abs(den) < 1e-6f) return;
            float wy = y1 - oy, wx = x1 - ox;
            float t = (ex * wy - ey * wx) / den; // along the scan line
            float u = (dx * wy - dy * wx) / den; // along the segment
            if (u >= -1e-4f && u <= 1.0001f) out.add(t);
        }

        /* --- line styles and annotation helpers --- */

        public void setLineType(List<Ent> sel, int lt) {
            // One checkpoint even when nothing changes; the type also becomes curStyle for later
            // adds.
            checkpoint();
            for (Ent e : sel) {
                if (e.type != LINE && e.type != POLY && e.type != CIRCLE && e.type != ARC) continue;
                e.lt = lt;
            }
            curStyle = lt;
        }

        /** Two dash-dot centre lines crossing a circle/arc centre, a little past the rim. */
        public Ent[] centerMark(Ent e) {
            // Each line reaches 0.3r + 2 mm past the rim; r = 10 gives 5 mm past on each side, so
            // each line is 30 mm long.
            if (e == null || (e.type != CIRCLE && e.type != ARC)) return new Ent[0];
            checkpoint();
            float ext = e.r * 0.3f + 2;
            Ent h = line(e.p[0] - e.r - ext, e.p[1], e.p[0] + e.r + ext, e.p[1]);
            h.lt = 2;
            h.color = 0xFF7C8AA0;
            Ent v = line(e.p[0], e.p[1] - e.r - ext, e.p[0], e.p[1] + e.r + ext);
            v.lt = 2;
            v.color = 0xFF7C8AA0;
            // Added directly rather than through add, so curStyle cannot replace the dash-dot
            // style.
            h.id = nextId++;
            v.id = nextId++;
            ents.add(h);
            ents.add(v);
            return new Ent[]{h, v};
        }

        /** Bound radius (or diameter) dimension on a circle/arc. */
        public Ent radiusDim(Ent e, boolean diameter) {
            // Only circles and arcs can carry a radius or diameter dimension; it is bound in mode
            // 2 so syncDims and setDimValue keep it on the geometry.
            if (e == null || (e.type != CIRCLE && e.type != ARC)) return null;
            Ent d = new Ent();
            d.type = DIM;
            d.dimKind = diameter ? 2 : 1;
            d.refA = e.id;
            d.refMode = 2;
            d.h = 4.5f;
            d.color = 0xFF2F6FB2;
            // Anchors go on the diagonal at distance r, the same points syncDims would set.
            if (diameter) {
                d.p = new float[]{e.p[0] - e.r * 0.7071f, e.p[1] + e.r * 0.7071f,
                        e.p[0] + e.r * 0.7071f, e.p[1] - e.r * 0.7071f};
            } else {
                d.p = new float[]{e.p[0], e.p[1], e.p[0] - e.r * 0.7071f, e.p[1] + e.r * 0.7071f};
            }
            // The checkpoint is taken before the dimension is added, so undo removes it.
            checkpoint();
            d.id = nextId++;
            ents.add(d);
            return d;
        }

        /** Angular dimension between two lines: vertex at their crossing, rays toward
         *  each line's far end. */
        public Ent angleDim(Ent a, Ent b) {
            // The lines are treated as infinite, so parallel lines return null.
            if (a == null || b == null || a.type != LINE || b.type != LINE) return null;
            float[] X = lineLine(a.p[0], a.p[1], a.p[2], a.p[3], b.p[0], b.p[1], b.p[2], b.p[3]);
            if (X == null) return null;
            float[] e1 = away(a, X[0], X[1]), e2 = away(b, X[0], X[1]);
            Ent d = new Ent();
            d.type = DIM;
            d.dimKind = 3;
            d.refMode = 3;
            d.refA = a.id;
            d.refB = b.id;
            d.h = 4.5f;
            d.color = 0xFF2F6FB2;
            // Rays are one unit long, as in syncDims; paintAngle sets their drawn length.
            d.p = new float[]{X[0], X[1], X[0] + e1[0], X[1] + e1[1], X[0] + e2[0], X[1] + e2[1]};
            checkpoint();
            d.id = nextId++;
            ents.add(d);
            return d;
        }

        /** Unit direction from (x,y) toward the line's farther endpoint. */
        private static float[] away(Ent e, float x, float y) {
            // Chooses the endpoint farther from (x,y), the second endpoint on a tie; a zero-length
            // result falls back to +x.
            float ax = e.p[0] - x, ay = e.p[1] - y;
            float bx = e.p[2] - x, by = e.p[3] - y;
            float da = (float) Math.hypot(ax, ay), db = (float) Math.hypot(bx, by);
            if (!(da > db)) {
                ax = bx;
                ay = by;
            }
            float len = (float) Math.hypot(ax, ay);
            if (len < 1e-4f) return new float[]{1, 0};
            return new float[]{ax / len, ay / len};
        }

        /* --- save / load (tab-separated text) --- */

        public String saveText() {
            // Line order: header, optional SHEET line, doc line, one E line per entity, one D
            // line, one F line per feature, all tab-separated with strings passed through esc.
            StringBuilder sb = new StringBuilder("SEDG1\n");
            // Raw sheet data, when present, is packed again with SheetBlock.pack; otherwise the
            // sheetB64 text from loading is written back unchanged.
            String packed = sheetBg != null && sheetBg.raw != null && sheetBg.raw.length > 0
                    ? SheetBlock.pack(sheetBg.raw) : sheetB64;
            if (packed != null && !packed.isEmpty())
                sb.append("SHEET\t").append(esc(sheetName == null ? "" : sheetName)).append('\t')
                        .append(packed).append('\n');
            // Column order here must match the indices loadText reads: name, sheet, landscape,
            // grid, nextId, scale, curStyle, sheetImported, customW, customH.
            sb.append("doc\t").append(esc(name)).append('\t').append(esc(sheet)).append('\t')
                    .append(landscape ? 1 : 0).append('\t').append(grid).append('\t').append(nextId).append('\t')
                    .append(esc(scale)).append('\t').append(curStyle).append('\t')
                    .append(sheetImported ? 1 : 0).append('\t').append(customW).append('\t').append(customH).append('\n');
            for (Ent e : ents) {
                // E columns 1 to 18 are required by loadText; lt, dia and dimSuffix follow in 19
                // to 21 and are read only when present, so lines without them still load.
                sb.append("E\t").append(e.type).append('\t').append(e.id).append('\t').append(e.color)
                        .append('\t').append(esc(e.layer)).append('\t').append(e.closed ? 1 : 0).append('\t')
                        .append(e.r).append('\t').append(e.a0).append('\t').append(e.a1).append('\t')
                        .append(e.h).append('\t').append(e.rot).append('\t').append(e.off).append('\t')
                        .append(esc(e.style)).append('\t').append(e.refA).append('\t').append(e.refB).append('\t')
                        .append(e.refMode).append('\t').append(e.dimKind).append('\t').append(esc(e.text))
                        .append('\t');
                for (int i = 0; i < e.p.length; i++) {
                    if (i > 0) sb.append(',');
                    // Floats are written with Float's default string form, which can use exponent
                    // notation such as 1.0E-5; parseFloat reads that back.
                    sb.append(e.p[i]);
                }
                sb.append('\t').append(e.lt).append('\t').append(e.dia).append('\t').append(esc(e.dimSuffix));
                sb.append('\n');
            }
            // The document's dimension style on one line; loadText needs all seven columns.
            sb.append("D\t").append(esc(dimStyle.name)).append('\t').append(dimStyle.text).append('\t')
                    .append(dimStyle.arrow).append('\t').append(dimStyle.gap).append('\t').append(dimStyle.over)
                    .append('\t').append(dimStyle.decimals).append('\n');
            for (Feature f : feats) {
                // Feature line: kind, id, pattern, a..d, source ids, generated ids, then s1 and
                // s2.
                sb.append("F\t").append(f.kind).append('\t').append(f.id).append('\t')
                        .append(f.pattern).append('\t').append(f.a).append('\t').append(f.b)
                        .append('\t').append(f.c).append('\t').append(f.d).append('\t');
                for (int i = 0; i < f.src.length; i++) {
                    if (i > 0) sb.append(',');
                    sb.append(f.src[i]);
                }
                sb.append('\t');
                for (int i = 0; i < f.made.length; i++) {
                    if (i > 0) sb.append(',');
                    sb.append(f.made[i]);
                }
                sb.append('\t').append(esc(f.s1)).append('\t').append(esc(f.s2));
                sb.append('\n');
            }
            return sb.toString();
        }

        /**
         * Reads each line by its prefix, so line order does not matter; unknown lines, the SEDG1
         * header included, are ignored and the header is never checked.
         */
        public static Doc loadText(String s) {
            Doc doc = new Doc();
            // A null input gives a fresh default document.
            if (s == null) return doc;
            String[] lines = s.split("\n");
            doc.ents.clear();
            int maxId = 0;
            for (String ln : lines) {
                if (ln.startsWith("doc\t")) {
                    // The -1 limit keeps trailing empty columns, so column counts stay the same
                    // when the last fields are empty strings.
                    String[] cols = ln.split("\t", -1);
                    if (cols.length >= 6) {
                        doc.name = unesc(cols[1]);
                        doc.sheet = unesc(cols[2]);
                        doc.landscape = "1".equals(cols[3]);
                        doc.grid = parseF(cols[4], 10f);
                        // The id from the file is only a starting point; it is raised after all
                        // entities are read.
                        doc.nextId = (int) parseF(cols[5], 1f);
                        if (cols.length >= 7 && !cols[6].trim().isEmpty()) doc.scale = unesc(cols[6]);
                        if (cols.length >= 8) doc.curStyle = (int) parseF(cols[7], 0);
                        if (cols.length >= 11) {
                            doc.sheetImported = "1".equals(cols[8]);
                            doc.customW = parseF(cols[9], 0);
                            doc.customH = parseF(cols[10], 0);
                        }
                    }
                } else if (ln.startsWith("SHEET\t")) {
                    String[] cols = ln.split("\t", -1);
                    if (cols.length >= 3) {
                        doc.sheetName = unesc(cols[1]);
                        // Only the packed text is kept; sheetBg is not rebuilt here.
                        doc.sheetB64 = cols[2].trim();
                    }
                } else if (ln.startsWith("D\t")) {
                    String[] cols = ln.split("\t", -1);
                    // The style is read only when all seven columns are present; otherwise the
                    // defaults remain.
                    if (cols.length >= 7) {
                        doc.dimStyle.name = unesc(cols[1]);
                        doc.dimStyle.text = parseF(cols[2], 4.5f);
                        doc.dimStyle.arrow = parseF(cols[3], 1f);
                        doc.dimStyle.gap = parseF(cols[4], 0.12f);
                        doc.dimStyle.over = parseF(cols[5], 0.3f);
                        doc.dimStyle.decimals = (int) parseF(cols[6], 1f);
                    }
                } else if (ln.startsWith("F\t")) {
                    String[] cols = ln.split("\t", -1);
                    // Columns 0 to 8 are required; generated ids, s1 and s2 are optional.
                    if (cols.length >= 9) {
                        Feature f = new Feature();
                        f.kind = (int) parseF(cols[1], 0);
                        f.id = (int) parseF(cols[2], 0);
                        f.pattern = (int) parseF(cols[3], 0);
                        f.a = parseF(cols[4], 0);
                        f.b = parseF(cols[5], 0);
                        f.c = parseF(cols[6], 0);
                        f.d = parseF(cols[7], 0);
                        f.src = idList(cols[8]);
                        f.made = idList(cols.length > 9 ? cols[9] : "");
                        if (cols.length > 10) f.s1 = unesc(cols[10]);
                        if (cols.length > 11) f.s2 = unesc(cols[11]);
                        doc.feats.add(f);
                        // nextFeat moves past each loaded id so new features never reuse one.
                        if (f.id >= doc.nextFeat) doc.nextFeat = f.id + 1;
                    }
                } else if (ln.startsWith("E\t")) {
                    String[] cols = ln.split("\t", -1);
                    // Lines with fewer than 19 columns are skipped entirely.
                    if (cols.length >= 19) {
                        Ent e = new Ent();
                        e.type = (int) parseF(cols[1], 0);
                        e.id = (int) parseF(cols[2], 0);
                        // The colour is parsed as a float and then cast; the given default is used
                        // when the column does not parse.
                        e.color = (int) parseF(cols[3], -14998472f);
                        e.layer = unesc(cols[4]);
                        e.closed = "1".equals(cols[5]);
                        e.r = parseF(cols[6], 0);
                        e.a0 = parseF(cols[7], 0);
                        e.a1 = parseF(cols[8], 0);
                        e.h = parseF(cols[9], 12f);
                        e.rot = parseF(cols[10], 0);
                        e.off = parseF(cols[11], 14f);
                        e.style = unesc(cols[12]);
                        e.refA = (int) parseF(cols[13], -1f);
                        e.refB = (int) parseF(cols[14], -1f);
                        e.refMode = (int) parseF(cols[15], 0);
                        e.dimKind = (int) parseF(cols[16], 0);
                        e.text = unesc(cols[17]);
                        String pts = cols[18].trim();
                        // An empty point list keeps the default empty array.
                        if (!pts.isEmpty()) {
                            String[] nums = pts.split(",");
                            e.p = new float[nums.length];
                            for (int i = 0; i < nums.length; i++) e.p[i] = parseF(nums[i], 0);
                        }
                        if (cols.length > 19) e.lt = (int) parseF(cols[19], 0);
                        if (cols.length > 20) e.dia = (int) parseF(cols[20], 0);
                        if (cols.length > 21) e.dimSuffix = unesc(cols[21]);
                        doc.ents.add(e);
                        maxId = Math.max(maxId, e.id);
                    }
                }
            }
            // Keeps the next id above every loaded entity id even if the doc line was missing or
            // stale.
            if (doc.nextId <= maxId) doc.nextId = maxId + 1;
            return doc;
        }

        /**
         * An empty string gives no ids; parts that do not parse become 0.
         */
        private static int[] idList(String s) {
            if (s == null || s.trim().isEmpty()) return new int[0];
            String[] parts = s.trim().split(",");
            int[] ids = new int[parts.length];
            for (int i = 0; i < parts.length; i++) ids[i] = (int) parseF(parts[i], 0);
            return ids;
        }

        /**
         * Any exception, including a null argument failing at trim, returns the default.
         */
        private static float parseF(String s, float def) {
            try {
                return Float.parseFloat(s.trim());
            } catch (Exception e) {
                return def;
            }
        }

        /**
         * Backslashes are escaped first so the later escapes are not doubled; a tab becomes
         * backslash-t and a newline backslash-n, keeping each record on one tab-separated line.
         */
        private static String esc(String s) {
            if (s == null) return "";
            return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
        }

        /**
         * Backslash-t and backslash-n decode to tab and newline; any other escaped character, a
         * backslash included, stands for itself, and a lone trailing backslash is kept.
         */
        private static String unesc(String s) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char next = s.charAt(i + 1);
                    if (next == 't') next = '\t';
                    else if (next == 'n') next = '\n';
                    sb.append(next);
                    i++;
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /** Dimension style. */
        public static final class DimStyle {
            public String name = "Standard";
            /**
             * The defaults match the fallbacks loadText uses for unparsable D-line columns.
             */
            public float text = 4.5f, arrow = 1f, gap = 0.12f, over = 0.3f; // text height mm; others scale it
            public int decimals = 1; // decimal places shown

            /**
             * Field-by-field copy of the style.
             */
            public DimStyle copy() {
                DimStyle d = new DimStyle();
                d.name = name;
                d.text = text;
                d.arrow = arrow;
                d.gap = gap;
                d.over = over;
                d.decimals = decimals;
                return d;
            }
        }

        /** A recorded operation (hatch, pattern, bolt circle, section view) and the entities it made. */
        public static final class Feature {
            public int id;
            public int kind; // F_*
            public int pattern; // hatch pattern (H_*)
            public int[] src = new int[0]; // source entity ids
            public int[] made = new int[0]; // generated entity ids (regenerated on update)
            /**
             * Per kind: hatch a = spacing, b = angle, c = colour; rectangular pattern a = cols, b
             * = rows, c = dx, d = dy; circular a = count, b = sweep, c,d = centre; bolt a = count,
             * b = hole diameter, c = colour; section a = axis, b = x origin, c = y origin (the
             * hatch step after a restyle or recut), d = scale.
             */
            public float a, b, c, d; // recorded op parameters
            public String s1 = "", s2 = ""; // bolt circle: note text and dimension suffix (empty = default)

            /**
             * Clones src and made so snapshot copies never share id arrays with the live feature.
             */
            public Feature copy() {
                Feature f = new Feature();
                f.id = id;
                f.kind = kind;
                f.pattern = pattern;
                f.src = src.clone();
                f.made = made.clone();
                f.a = a;
                f.b = b;
                f.c = c;
                f.d = d;
                f.s1 = s1;
                f.s2 = s2;
                return f;
            }
        }
    }
}
