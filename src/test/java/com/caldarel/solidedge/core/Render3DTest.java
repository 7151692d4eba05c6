/*
 * Tests Render3D on meshes from Primitives. A box must have 12 feature edges, and a shaded render
 * must draw only opaque edges, while a wireframe render fades hidden ones. A cut across z must
 * give one square loop with 45° hatch in the cut plane, and a tube cut must keep its hatch out of
 * the bore. A plane that misses the mesh, or an empty mesh, gives no section.
 */
package com.caldarel.solidedge.core;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class Render3DTest {

    @Test public void boxRendersFacesAndTwelveEdges() {
        Mesh box = Primitives.box(40, 30, 20);
        // featureEdges returns vertex index pairs, so half the length is the edge count.
        assertEquals(12, Render3D.featureEdges(box).length / 2);
        Render3D.Cam cam = new Render3D.Cam();
        cam.zoom = 0.8f;
        Render3D.Out out = Render3D.render(box, cam, 400, 300, false, 0xCBD2DB, 1, true);
        assertNotNull(out.fbArgb);
        int faces = 0;
        // Pixels with alpha 0xFF are covered by faces; the rest of the 400 by 300 buffer is
        // transparent.
        for (int i = 0; i < out.fbW * out.fbH; i++) if (out.fbArgb[i] >>> 24 == 0xFF) faces++;
        // Coverage must be more than a tenth of the view but less than all of it.
        assertTrue("the box covers part of the view", faces > 400 * 300 / 10 && faces < 400 * 300);
        // Three faces show from the ISO view: of 12 edges, 9 can be seen, none hidden is drawn.
        assertTrue(out.nEdge >= 9);
        // Every edge drawn in the shaded view is opaque, so hidden edges are left out rather than
        // faded.
        for (int q = 0; q < out.nEdge; q++) assertEquals(0xFF, out.edgeArgb[q] >>> 24);
        assertEquals(0, out.sectPolyXY.length);
    }

    @Test public void hiddenEdgesFadeWithoutLighting() {
        Render3D.Cam cam = new Render3D.Cam();
        // With the last flag false no frame buffer comes back, and at least one edge has alpha
        // below 0xFF.
        Render3D.Out wire = Render3D.render(Primitives.box(40, 30, 20), cam, 400, 300, true, 0xCBD2DB, 1, false);
        assertNull(wire.fbArgb);
        boolean faded = false;
        for (int q = 0; q < wire.nEdge; q++) faded |= wire.edgeArgb[q] >>> 24 < 0xFF;
        assertTrue(faded);
    }

    @Test public void boxCutAcrossZGivesOneSquareLoopWithHatchInside() {
        Render3D.Sect s = Render3D.section(Primitives.box(40, 30, 20), 2, 0, 4);
        // The cut gives a single loop of 4 points and nothing in outline.
        assertArrayEquals(new int[]{4}, s.loopLen);
        assertEquals(0, s.outline.length);
        assertTrue(s.hatch.length > 0);
        float[] b = Primitives.box(40, 30, 20).bounds();
        for (int i = 0; i < s.hatch.length; i += 3) {
            // Hatch points are x, y, z triples; each z must lie on the box's mid plane, and x, y
            // within the bounds to 1e-3.
            assertEquals((b[2] + b[5]) / 2, s.hatch[i + 2], 1e-4f);
            assertTrue(s.hatch[i] >= b[0] - 1e-3f && s.hatch[i] <= b[3] + 1e-3f);
            assertTrue(s.hatch[i + 1] >= b[1] - 1e-3f && s.hatch[i + 1] <= b[4] + 1e-3f);
        }
        // A 45° line: equal steps in x and y.
        assertEquals(Math.abs(s.hatch[3] - s.hatch[0]), Math.abs(s.hatch[4] - s.hatch[1]), 1e-3f);
    }

    @Test public void tubeCutKeepsItsHoleOutOfTheHatch() {
        Render3D.Sect s = Render3D.section(Primitives.tube(55, 30, 90, 48), 2, 0, 4);
        assertEquals(2, s.loopLen.length);
        // Hatch segments are two xyz points, so stepping by 6 visits each one; its midpoint must
        // lie more than 29 from the z axis.
        for (int i = 0; i < s.hatch.length; i += 6) {
            float mx = (s.hatch[i] + s.hatch[i + 3]) / 2, my = (s.hatch[i + 1] + s.hatch[i + 4]) / 2;
            assertTrue("hatch midpoint in the wall", Math.hypot(mx, my) > 29);
        }
    }

    @Test public void planeOffTheMeshOrNoMeshGivesNothing() {
        // The axis-0 cut at 30 lies past the box's x extent.
        assertNull(Render3D.section(Primitives.box(40, 30, 20), 0, 30, 4));
        assertNull(Render3D.section(new Mesh(), 0, 0, 4));
        assertEquals(0, Render3D.featureEdges(new Mesh()).length);
    }

    @Test public void meshLinesAreTheEdgesWhenGiven() {
        Mesh m = Primitives.box(40, 30, 20);
        m.lines = new int[]{0, 1, 1, 2};
        // When lines is set, featureEdges returns those pairs as they stand.
        assertArrayEquals(m.lines, Render3D.featureEdges(m));
    }
}
