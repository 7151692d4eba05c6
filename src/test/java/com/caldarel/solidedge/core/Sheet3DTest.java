package com.caldarel.solidedge.core;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Sheet3DTest {

    private static Emf.Shape rect(float x0, float y0, float x1, float y1) {
        Emf.Shape s = new Emf.Shape();
        s.pts = new float[]{x0, y0, x1, y0, x1, y1, x0, y1};
        s.closed = true;
        return s;
    }

    /** A closed n-point ring round (cx, cy). */
    private static Emf.Shape ring(float cx, float cy, float r, int n) {
        Emf.Shape ring = new Emf.Shape();
        ring.closed = true;
        ring.pts = new float[2 * n];
        for (int i = 0; i < n; i++) {
            ring.pts[i * 2] = cx + r * (float) Math.cos(i * 2 * Math.PI / n);
            ring.pts[i * 2 + 1] = cy + r * (float) Math.sin(i * 2 * Math.PI / n);
        }
        return ring;
    }

    /** A page w x h units holding the shapes, its corner at the origin. */
    private static Emf.Page page(float w, float h, Emf.Shape... shapes) {
        Emf.Page page = new Emf.Page();
        page.shapes.addAll(java.util.Arrays.asList(shapes));
        page.maxX = page.w = w; page.maxY = page.h = h;
        return page;
    }

    /** A front view 60 x 40 with a side view 20 x 40 beside it: a 60 x 40 block 20 deep. */
    @Test public void frontAndSideViewsGiveABlock() {
        Sheet3D.Built b = Sheet3D.build(page(110, 40, rect(0, 0, 60, 40), rect(90, 0, 110, 40)));
        assertTrue(b.why, b.ok());
        assertTrue(b.depthFromSide);
        float[] box = b.mesh.bounds();
        assertEquals(60, box[3] - box[0], 0.5f);
        assertEquals(40, box[4] - box[1], 0.5f);
        assertEquals("depth from the side view", 20, box[5] - box[2], 0.5f);
    }

    /** The same views at 10 mm a unit, the side with a 10 mm bore: the bore is taken. */
    @Test public void boreIsHeldAgainstTheOutlineInPageUnits() {
        Emf.Page page = page(110, 40, rect(0, 0, 60, 40), rect(90, 0, 110, 40), ring(100, 20, 5, 32));
        page.mmW = 1100; page.mmH = 400;
        assertEquals(1, Sheet3D.build(page).bores);
    }

    /** A front outline 2.5 units open at its foot, closed by thickened walls: the part is 60 wide. */
    @Test public void gappedOutlineClosedByThickWallsGivesThePart() {
        // a mark far off at (120, 100), so the sides are no frame lines
        Emf.Page page = page(120, 100, rect(90, 0, 110, 40), rect(119, 99, 120, 100));
        float[][] lines = {{0, 0, 28, 0}, {30.5f, 0, 60, 0}, {60, 0, 60, 40}, {60, 40, 0, 40}, {0, 40, 0, 0}};
        for (float[] l : lines) { Emf.Shape s = new Emf.Shape(); s.pts = l; page.shapes.add(s); }
        Sheet3D.Built b = Sheet3D.build(page);
        assertTrue(b.why, b.ok() && b.tier == 1);
        float[] box = b.mesh.bounds();
        assertEquals(60, box[3] - box[0], 1f);
    }

    /**
     * A front and side view plus a 100-point ring ten million units away: audit rejects the
     * solid (the views hold too little of the line work), and the line work is too long and thin
     * to trace, so nothing is shown.
     */
    @Test public void rejectedSolidIsNotKept() {
        Sheet3D.Built b = Sheet3D.build(page(1e7f + 10, 40, rect(0, 0, 60, 40), rect(70, 0, 90, 40), ring(1e7f, 20, 10, 100)));
        assertEquals("corner", b.failKey);
        assertTrue(b.lineOnly);
        assertTrue(!b.ok());
    }
}
