/*
 * Builds EMF byte streams with TestFiles.Emf and checks the shapes Emf.parse puts on the page. The
 * three tests cover a zero-width pen drawing at width 1, a path whose two figures both survive,
 * and a clip set after a saved state. That clip must reach the following shapes and be gone once
 * the state is restored.
 */
package com.caldarel.solidedge.core;

import com.caldarel.solidedge.TestFiles;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EmfTest {

    @Test public void zeroWidthPenDrawsOneUnitWide() {
        Emf.Page p = Emf.parse(new TestFiles.Emf(100, 100, 10, 10)
                .rec(38, 1, 0, 0, 0, 0).rec(37, 1).rec(27, 0, 0).rec(54, 50, 50).bytes());
        // The zero-width pen's single stroke must become one shape of width 1.
        assertEquals(1, p.shapes.size());
        assertEquals(1f, p.shapes.get(0).width, 0);
    }

    /** Two closed figures in one path, the second drawn with POLYLINETO16. */
    @Test public void pathKeepsEveryFigure() {
        Emf.Page p = Emf.parse(new TestFiles.Emf(100, 100, 10, 10)
                .rec(59)
                .rec(27, 0, 0).rec(54, 10, 0).rec(54, 10, 10).rec(61)
                .rec(27, 20, 0).poly16(89, 30, 0, 30, 10).rec(61)
                .rec(60).rec(63).bytes());
        assertEquals(2, p.shapes.size());
        // The figures are told apart by their bounds: the first spans 0 to 10 on both axes, the
        // second 20 to 30 in x.
        assertArrayEquals(new float[]{0, 0, 10, 10}, box(p.shapes.get(0).pts), 0);
        assertArrayEquals(new float[]{20, 0, 30, 10}, box(p.shapes.get(1).pts), 0);
        assertTrue(p.shapes.get(1).closed);
    }

    /** A clip chosen after SaveDC holds an ellipse and an arc, and RestoreDC takes it away. */
    @Test public void clipReachesEllipsesAndEndsWithRestore() {
        Emf.Page p = Emf.parse(new TestFiles.Emf(100, 100, 10, 10)
                .rec(33).rec(59).rec(27, 0, 0).rec(54, 50, 0).rec(54, 50, 50).rec(61).rec(60).rec(67, 1)
                .rec(42, 0, 0, 80, 80).rec(45, 0, 0, 80, 80, 80, 40, 0, 40)
                .rec(34, -1).rec(27, 0, 0).rec(54, 90, 90).bytes());
        assertEquals(3, p.shapes.size());
        // The ellipse and the arc are drawn while the clip is active and must carry it; the last
        // stroke comes after the restore and has none.
        assertTrue(p.shapes.get(0).clip != null && p.shapes.get(1).clip != null);
        assertEquals(null, p.shapes.get(2).clip);
    }

    /**
     * Returns {minX, minY, maxX, maxY} of interleaved x, y pairs. Starting from ±MAX_VALUE means
     * an empty array gives inverted bounds.
     */
    private static float[] box(float[] pts) {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < pts.length; i += 2) {
            b[0] = Math.min(b[0], pts[i]); b[1] = Math.min(b[1], pts[i + 1]);
            b[2] = Math.max(b[2], pts[i]); b[3] = Math.max(b[3], pts[i + 1]);
        }
        return b;
    }
}
