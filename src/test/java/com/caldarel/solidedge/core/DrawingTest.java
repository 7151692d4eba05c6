/*
 * Exercises the sketch document model: fillets, mirrored arcs, dashed arcs, and angle and diameter
 * dimensions that follow their geometry. It also covers pattern copies and their features,
 * one-step undo of section views, DXF round trips of Arabic text, DXF verification at a drawing
 * scale, and sheet sizes. Each test builds a fresh Sketch.Doc, adds entities through add, and
 * checks angles, sizes, ids or written text.
 */
package com.caldarel.solidedge.core;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DrawingTest {

    /**
     * Brings the end-minus-start angle into [0, 360). An arc from 350 to 20 gives 30 rather than
     * -330, because Java's % keeps the dividend's sign and the +360 and second % correct it.
     */
    private static float sweep(Sketch.Ent arc) {
        return ((arc.a1 - arc.a0) % 360 + 360) % 360;
    }

    private static Sketch.Ent add(Sketch.Doc d, Sketch.Ent e) {
        return d.add(e);
    }

    @Test public void filletIsAQuarterTurnWhicheverLineIsPickedFirst() {
        // Runs both pick orders, a then b and b then a; each must give the same quarter arc of
        // radius 2.
        for (int order = 0; order < 2; order++) {
            Sketch.Doc d = new Sketch.Doc();
            Sketch.Ent a = add(d, Sketch.line(0, 0, 10, 0)), b = add(d, Sketch.line(0, 0, 0, 10));
            Sketch.Ent f = order == 0 ? d.fillet(a, b, 2) : d.fillet(b, a, 2);
            assertEquals(90, sweep(f), 1e-3f);
            // the arc bulges towards the corner: its middle is nearer to it than its centre is
            double mid = Math.toRadians(f.a0 + 45);
            // The point at a0 + 45 on the radius-2 arc must be below and left of the centre p.
            // With the lines meeting at the origin the centre is at (2, 2), which puts that point
            // near (0.59, 0.59).
            assertTrue(f.p[0] + 2 * Math.cos(mid) < f.p[0] && f.p[1] + 2 * Math.sin(mid) < f.p[1]);
        }
    }

    @Test public void arcMirroredAcrossTheXAxis() {
        Sketch.Doc d = new Sketch.Doc();
        // The mirror line runs from (0, 0) to (10, 0), along the x axis.
        Sketch.Ent m = d.mirror(add(d, Sketch.arc(0, 0, 5, 0, 90)), 0, 0, 10, 0);
        // Mirroring reverses the turning direction, so the copy must start at 270 (that is, -90)
        // and still sweep 90 degrees through the fourth quadrant.
        assertEquals(270, ((m.a0 % 360) + 360) % 360, 1e-3f);
        assertEquals(90, sweep(m), 1e-3f);
    }

    @Test public void dashedArcRunsTheShortWayFrom350To20() {
        Sketch.Ent e = Sketch.arc(0, 0, 10, 350, 20);
        // A non-zero line type makes styledArc emit segments through Painter.line, whose end
        // points are collected; arc, text and fill calls are ignored.
        e.lt = 1;
        final List<float[]> pts = new ArrayList<>();
        Sketch.styledArc(e, new Sketch.Painter() {
            public void line(float x1, float y1, float x2, float y2, int c, float mm) { pts.add(new float[]{x1, y1}); pts.add(new float[]{x2, y2}); }
            public void arc(float cx, float cy, float r, float a0, float a1, int c, float mm) { }
            public void text(float x, float y, float h, float a, int c, String s) { }
            public void fill(float[] p, int c) { }
            // Tells styledArc the output scale is 4 pixels per millimetre.
            public float pxPerMm() { return 4; }
        }, 0.35f, 0, 0, 10, 350, 20);
        assertTrue(pts.size() > 0);
        // The short way from 350 to 20 degrees keeps x = 10·cos θ at 10·cos 20° ≈ 9.40 or more.
        // The long way would reach x = -10, so any point at x ≤ 9 means the arc ran the wrong way.
        for (float[] p : pts) assertTrue("x " + p[0], p[0] > 9);
    }

    @Test public void angleDimensionFollowsATurnedLine() {
        Sketch.Doc d = new Sketch.Doc();
        Sketch.Ent a = add(d, Sketch.line(0, 0, 10, 0)), b = add(d, Sketch.line(0, 0, 0, 10));
        // The dimension stays tied to both lines, so rotating b later changes its value without
        // rebuilding it.
        Sketch.Ent dim = d.angleDim(a, b);
        assertEquals(90, dim.dimValue(), 1e-2f);
        // Turning b by -30 degrees about the origin leaves it 60 degrees from a.
        d.rotate(b, 0, 0, -30);
        assertEquals(60, dim.dimValue(), 1e-2f);
    }

    @Test public void boltCircleDiameterRetypedStaysADiameter() {
        Sketch.Doc d = new Sketch.Doc();
        Sketch.Ent host = add(d, Sketch.circle(0, 0, 20));
        Sketch.Ent dia = null;
        // Of the entities boltCircle returns, the loop keeps the last one of type DIM as the
        // diameter dimension.
        for (Sketch.Ent e : d.boltCircle(host, 4, 5, "", " BC", 0)) if (e.type == Sketch.DIM) dia = e;
        // Setting the diameter to 30 must halve into radius 15 on the host circle while the
        // dimension still reads 30, not 15.
        assertTrue(d.setDimValue(dia, 30));
        assertEquals(15, host.r, 1e-4f);
        assertEquals(30, dia.dimValue(), 1e-3f);
    }

    /** A section view of a box and a section line: one undo each. */
    /** Copies of two patterns each belong to their own pattern. */
    @Test public void patternCopiesHaveTheirOwnIds() {
        Sketch.Doc d = new Sketch.Doc();
        Sketch.Ent c = add(d, Sketch.circle(0, 0, 5));
        // Builds a row of 3 copies 20 apart, then a ring of 4 copies about (0, 50) over 360
        // degrees, both from the same circle.
        List<Sketch.Ent> row = d.patternRect(List.of(c), 3, 1, 20, 0);
        List<Sketch.Ent> ring = d.patternCircular(List.of(c), 0, 50, 4, 360);
        // The ring copy must map to a circular-pattern feature, and byId must return the row copy
        // itself, so the two patterns do not share ids.
        assertEquals(Sketch.Doc.F_PAT_CIRC, d.featureOf(ring.get(1)).kind);
        assertTrue(d.byId(row.get(1).id) == row.get(1));
    }

    @Test public void sectionViewAndSectionLineAreOneUndoStepEach() {
        Sketch.Doc d = new Sketch.Doc();
        add(d, Sketch.line(0, 0, 10, 0));
        // Both undo calls below must bring the entity count back to this value.
        int before = d.ents.size();
        Render3D.Sect s = Render3D.section(Primitives.box(40, 30, 20), 2, 0, 2);
        List<Sketch.Ent> made = d.placeSectionView(s, 2, 50, 50, 1, "A", 0, 0);
        // The view is recorded as a feature after it is placed; a single undo must then remove
        // both its entities and the feature entry.
        d.recordSectionView(2, 0, 2, 1, made);
        assertTrue(made.size() > 5);
        d.undo();
        assertEquals(before, d.ents.size());
        assertEquals(0, d.feats.size());
        // The section line must also add more than five entities and come off with one undo.
        assertTrue(d.sectionLine(0, 100, 80, 100, "B", 0).size() > 5);
        d.undo();
        assertEquals(before, d.ents.size());
    }

    @Test public void arabicTextComesBackFromDxfInReadingOrder() {
        Sketch.Doc d = new Sketch.Doc();
        add(d, Sketch.text("\u0633\u0644\u0627\u0645 25", 10, 10, 5));
        add(d, Sketch.text("M6 \u0633\u0644\u0627\u0645 2", 10, 30, 5));   // Latin first: kept in order
        add(d, Sketch.text("M6 \u0628\u064A\u062A", 10, 50, 5));
        // Writes the document as DXF text and parses it back into a new document.
        Sketch.Doc back = DxfFile.read(DxfFile.write(d, false));
        List<String> texts = new ArrayList<>();
        for (Sketch.Ent e : back.ents) if (e.type == Sketch.TEXT) texts.add(e.text);
        // Each text read back must equal Arabic.shape of what was entered, in the same order,
        // whether the string opens with Arabic or with Latin.
        assertEquals(List.of(Arabic.shape("\u0633\u0644\u0627\u0645 25"), Arabic.shape("M6 \u0633\u0644\u0627\u0645 2"),
                Arabic.shape("M6 \u0628\u064A\u062A")), texts);
    }

    @Test public void verifyMeasuresAScaledDrawingAtItsScale() {
        Sketch.Doc d = new Sketch.Doc();
        // The verify report must open with format, units and this 1:2 scale.
        d.scale = "1:2";
        add(d, Sketch.line(20, 30, 120, 30));
        add(d, Sketch.line(20, 30, 20, 90));
        // verify checks the written DXF against the document, whose two lines span 100 by 60.
        String report = DxfFile.verify(DxfFile.write(d, true), d);
        assertTrue(report, report.startsWith("DXF R12, mm, 1:2:"));
        assertTrue(report, report.endsWith("size matches"));
    }

    @Test public void importedSheetSurvivesSaveAndReopen() {
        Sketch.Doc d = new Sketch.Doc();
        d.sheetImported = true;
        d.customW = 500; d.customH = 350;
        // A saveText and loadText round trip must keep the imported flag and the custom 500 by 350
        // size.
        Sketch.Doc back = Sketch.Doc.loadText(d.saveText());
        assertTrue(back.sheetImported);
        assertArrayEquals(new float[]{500, 350}, back.sheetSize(), 0);
    }

    @Test public void largeSheetsTakeTheirIsoSizes() {
        Sketch.Doc d = new Sketch.Doc();
        d.sheet = "A2";
        // A2 in portrait is 420 wide by 594 high.
        assertArrayEquals(new float[]{420, 594}, d.sheetSize(), 0);
        d.sheet = "A0";
        d.landscape = true;
        // Landscape turns A0's 841 by 1189 into 1189 wide by 841 high.
        assertArrayEquals(new float[]{1189, 841}, d.sheetSize(), 0);
        // The written DXF must carry the 1189 width as a value after group code 11.
        assertTrue(DxfFile.write(d, true).contains("\n11\n1189.0"));
    }
}
