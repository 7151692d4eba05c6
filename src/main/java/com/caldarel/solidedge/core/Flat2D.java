/*
 * Holds a parsed 2D drawing as a flat list of primitives in one shared Ent class, where kind
 * decides which fields matter. Lines, polylines and points use pts; circles use cx, cy and r, and
 * arcs add a0 and a1; text uses cx, cy, h, rot and text. Entities are created only through add,
 * which appends them in drawing order, and bounds folds them all into one box.
 */
package com.caldarel.solidedge.core;

import java.util.ArrayList;

/**
 * The vector ("Flat2D") representation of a parsed 2D drawing: a list of
 * 2D primitives ready to draw. bounds() returns the world extent.
 */
public final class Flat2D {
    public static final int LINE = 0, POLY = 1, CIRCLE = 2, ARC = 3, TEXT = 4, POINT = 5;

    public static final class Ent {
        public int kind;
        public float[] pts;        // LINE:[x1,y1,x2,y2]  POLY:[x,y,...]
        public boolean closed;
        /**
         * Centre and radius for circles and arcs; text uses cx, cy as its anchor.
         */
        public float cx, cy, r;
        public float a0, a1;       // start / end angle, degrees
        public float h, rot;
        public String text = "";
    }

    public final ArrayList<Ent> ents = new ArrayList<>();

    /**
     * Returns the new entity, already in ents, so the caller fills its fields in place.
     */
    public Ent add(int kind) {
        Ent e = new Ent(); e.kind = kind; ents.add(e); return e;
    }

    /** Returns [minX, minY, maxX, maxY] over all entities, with zero-size padded. */
    public float[] bounds() {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Ent e : ents) {
            switch (e.kind) {
                case LINE: case POLY: case POINT:
                    if (e.pts == null) break;
                    for (int i = 0; i + 1 < e.pts.length; i += 2) {
                        if (e.pts[i] < minX) minX = e.pts[i];
                        if (e.pts[i] > maxX) maxX = e.pts[i];
                        if (e.pts[i + 1] < minY) minY = e.pts[i + 1];
                        if (e.pts[i + 1] > maxY) maxY = e.pts[i + 1];
                    }
                    break;
                // Arcs use the box of their full circle, so the result can be larger than the
                // drawn arc.
                case CIRCLE: case ARC:
                    if (e.cx - e.r < minX) minX = e.cx - e.r;
                    if (e.cx + e.r > maxX) maxX = e.cx + e.r;
                    if (e.cy - e.r < minY) minY = e.cy - e.r;
                    if (e.cy + e.r > maxY) maxY = e.cy + e.r;
                    break;
                case TEXT:
                    if (e.cx < minX) minX = e.cx;
                    // Width is estimated as length*h*0.6 and is at least 1; for example, 10 chars
                    // at height 2.5 span 15 units. Rotation is ignored.
                    if (e.cx + Math.max(1, e.text.length() * e.h * 0.6f) > maxX)
                        maxX = e.cx + Math.max(1, e.text.length() * e.h * 0.6f);
                    if (e.cy < minY) minY = e.cy;
                    if (e.cy + e.h > maxY) maxY = e.cy + e.h;
                    break;
            }
        }
        // No entity moved minX (an empty list, or only entities with null pts), so a unit box is
        // returned.
        if (minX == Float.MAX_VALUE) return new float[] { 0, 0, 1, 1 };
        // A flat extent is padded to 1 unit, so the returned width and height are never zero.
        if (maxX - minX < 1e-6f) maxX = minX + 1;
        if (maxY - minY < 1e-6f) maxY = minY + 1;
        return new float[] { minX, minY, maxX, maxY };
    }
}
