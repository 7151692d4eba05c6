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

    /** A front view 60 x 40 with a side view 20 x 40 beside it: a 60 x 40 block 20 deep. */
    @Test public void frontAndSideViewsGiveABlock() {
        Emf.Page page = new Emf.Page();
        page.shapes.add(rect(0, 0, 60, 40));
        page.shapes.add(rect(90, 0, 110, 40));
        page.minX = 0; page.minY = 0; page.maxX = 110; page.maxY = 40;
        page.w = 110; page.h = 40;
        Sheet3D.Built b = Sheet3D.build(page);
        assertTrue(b.why, b.ok());
        assertTrue(b.depthFromSide);
        float[] box = b.mesh.bounds();
        assertEquals(60, box[3] - box[0], 0.5f);
        assertEquals(40, box[4] - box[1], 0.5f);
        assertEquals("depth from the side view", 20, box[5] - box[2], 0.5f);
    }

    /**
     * A front and side view plus a 100-point ring ten million units away: audit rejects the
     * solid (the views hold too little of the line work), and the line work is too long and thin
     * to trace, so nothing is shown.
     */
    @Test public void rejectedSolidIsNotKept() {
        Emf.Page page = new Emf.Page();
        page.shapes.add(rect(0, 0, 60, 40));
        page.shapes.add(rect(70, 0, 90, 40));
        Emf.Shape ring = new Emf.Shape();
        ring.closed = true;
        ring.pts = new float[200];
        for (int i = 0; i < 100; i++) {
            ring.pts[i * 2] = 1e7f + 10 * (float) Math.cos(i * Math.PI / 50);
            ring.pts[i * 2 + 1] = 20 + 10 * (float) Math.sin(i * Math.PI / 50);
        }
        page.shapes.add(ring);
        page.minX = 0; page.minY = 0; page.maxX = 1e7f + 10; page.maxY = 40;
        page.w = page.maxX; page.h = 40;
        Sheet3D.Built b = Sheet3D.build(page);
        assertEquals("corner", b.failKey);
        assertTrue(b.lineOnly);
        assertTrue(!b.ok());
    }
}
