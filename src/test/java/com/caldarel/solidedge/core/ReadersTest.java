/*
 * Checks DxfReader on small ENTITIES sections built in memory, and StepCheck on STEP text that is
 * either written by Step.write or assembled by hand. The DXF tests pin down how MTEXT chunks join
 * and how SOLID and 3DFACE corners are ordered. The STEP tests check sizes, volumes and
 * closedness. Two of them rewrite the text with regular expressions, turning the solid or
 * reversing its circle edges, and the measured volume must not change.
 */
package com.caldarel.solidedge.core;

import com.caldarel.solidedge.TestFiles;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReadersTest {

    private static Flat2D dxf(String entities) throws Exception {
        // Wraps the given code and value lines in a bare ENTITIES section and EOF, so each test
        // lists only its entities.
        String s = "0\nSECTION\n2\nENTITIES\n" + entities + "0\nENDSEC\n0\nEOF\n";
        return DxfReader.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test public void mtextChunksComeBeforeTheLastPart() throws Exception {
        // Code 3 chunks come first and code 1 last, joined with no separator, so "fir" and "st
        // line" make "first line".
        Flat2D d = dxf("0\nMTEXT\n8\n0\n10\n0\n20\n0\n40\n2.5\n3\nPart one, the fir\n3\nst line and \n1\nthe end\n");
        assertEquals("Part one, the first line and the end", d.ents.get(0).text);
    }

    @Test public void solidTakesItsFourthCornerBeforeItsThird() throws Exception {
        // The SOLID gives (0, 10) as its third corner and (10, 10) as its fourth; taken in that
        // order they would cross. The 3DFACE gives the same square already in ring order, and both
        // must come out identical.
        Flat2D d = dxf("0\nSOLID\n8\n0\n10\n0\n20\n0\n11\n10\n21\n0\n12\n0\n22\n10\n13\n10\n23\n10\n"
                + "0\n3DFACE\n8\n0\n10\n0\n20\n0\n11\n10\n21\n0\n12\n10\n22\n10\n13\n0\n23\n10\n");
        assertArrayEquals(new float[]{0, 0, 10, 0, 10, 10, 0, 10}, d.ents.get(0).pts, 0);
        assertArrayEquals(new float[]{0, 0, 10, 0, 10, 10, 0, 10}, d.ents.get(1).pts, 0);
    }

    @Test public void stepCheckBoxHoldsARoundOutline() {
        float[] circle = TestFiles.circle(0, 0, 10);
        // With 30 as its length, the rod is 20 across in x and y and 30 long in z.
        StepCheck.Result r = StepCheck.check(Step.write(Collections.singletonList(circle), 30, 1, "rod").text);
        assertEquals(20, r.sizeX(), 0.1f);
        assertEquals(20, r.sizeY(), 0.1f);
        assertEquals(30, r.sizeZ(), 0.1f);
        // the same rod turned to lie along y keeps its volume
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("((?:CARTESIAN_POINT|DIRECTION)\\('',\\()([^,]+),([^,]+),([^)]+)\\)")
                .matcher(Step.write(Collections.singletonList(circle), 30, 1, "rod").text);
        // Each point or direction (x, y, z) becomes (x, -z, y): a proper quarter turn about x that
        // moves the rod's axis from z onto y without mirroring it. appendReplacement copies the
        // text between matches unchanged.
        StringBuffer turned = new StringBuffer();
        while (m.find()) m.appendReplacement(turned, m.group(1) + m.group(2) + "," + -Float.parseFloat(m.group(4)) + "," + m.group(3) + ")");
        // appendTail adds the text after the last match; the turned rod's volume must match within
        // 1.
        assertEquals(r.volume, StepCheck.check(m.appendTail(turned).toString()).volume, 1f);
    }

    /** A rod 10 round and 30 long whose wall is two half faces, each cap two half arcs. */
    @Test public void stepCheckMeasuresARodOfHalfFaces() {
        // Vertices at x = ±10 split each radius-10 circle, at z = 0 and z = 30, into two half
        // arcs. Two straight seams (curve $) join the circles.
        String rod = "#1=CARTESIAN_POINT('',(0.,0.,0.));#2=DIRECTION('',(0.,0.,1.));#3=DIRECTION('',(1.,0.,0.));"
                + "#4=AXIS2_PLACEMENT_3D('',#1,#2,#3);#5=CARTESIAN_POINT('',(0.,0.,30.));#6=AXIS2_PLACEMENT_3D('',#5,#2,#3);"
                + "#7=CIRCLE('',#4,10.);#8=CIRCLE('',#6,10.);"
                + "#10=CARTESIAN_POINT('',(10.,0.,0.));#11=CARTESIAN_POINT('',(-10.,0.,0.));"
                + "#12=CARTESIAN_POINT('',(10.,0.,30.));#13=CARTESIAN_POINT('',(-10.,0.,30.));"
                + "#20=VERTEX_POINT('',#10);#21=VERTEX_POINT('',#11);#22=VERTEX_POINT('',#12);#23=VERTEX_POINT('',#13);"
                + "#30=EDGE_CURVE('',#20,#21,#7,.T.);#31=EDGE_CURVE('',#21,#20,#7,.T.);"
                + "#32=EDGE_CURVE('',#22,#23,#8,.T.);#33=EDGE_CURVE('',#23,#22,#8,.T.);"
                + "#34=EDGE_CURVE('',#20,#22,$,.T.);#35=EDGE_CURVE('',#21,#23,$,.T.);"
                + "#40=CYLINDRICAL_SURFACE('',#4,10.);#41=DIRECTION('',(0.,0.,-1.));#42=AXIS2_PLACEMENT_3D('',#1,#41,#3);"
                + "#43=PLANE('',#42);#44=PLANE('',#6);"
                + face(50, 40, "#30,.T.", "#35,.T.", "#32,.F.", "#34,.F.") + face(60, 40, "#31,.T.", "#34,.T.", "#33,.F.", "#35,.F.")
                + face(70, 43, "#31,.F.", "#30,.F.") + face(80, 44, "#32,.T.", "#33,.T.")
                + "#90=CLOSED_SHELL('',(#56,#66,#76,#86));#91=MANIFOLD_SOLID_BREP('',#90);";
        // The wall faces lie on cylinder #40, the bottom cap on plane #43 whose normal points
        // down, and the top cap on plane #44. Each entity is put on its own line; the expected
        // volume π·10²·30 ≈ 9425 allows 5 either way.
        StepCheck.Result r = StepCheck.check("ISO-10303-21;\nHEADER;\nENDSEC;\nDATA;\n" + rod.replace(";", ";\n") + "ENDSEC;\nEND-ISO-10303-21;\n");
        assertEquals(Math.PI * 100 * 30, r.volume, 5);
        assertEquals(20, r.sizeY(), 0.1f);
    }

    /** Face #n+6 on surface #s, bounded by a loop of the oriented edges given (four at most). */
    private static String face(int n, int s, String... edges) {
        StringBuilder f = new StringBuilder();
        // Edges take ids #n to #n+3, the loop #n+4, the bound #n+5 and the face #n+6, so face(50,
        // …) yields #56, as the shell lists. A fifth edge would take the loop's id.
        for (int i = 0; i < edges.length; i++) f.append("#").append(n + i).append("=ORIENTED_EDGE('',*,*,").append(edges[i]).append(");");
        f.append("#").append(n + 4).append("=EDGE_LOOP('',(");
        for (int i = 0; i < edges.length; i++) f.append(i > 0 ? "," : "").append("#").append(n + i);
        return f.append("));#").append(n + 5).append("=FACE_OUTER_BOUND('',#").append(n + 4).append(",.T.);#").append(n + 6)
                .append("=ADVANCED_FACE('',(#").append(n + 5).append("),#").append(s).append(",.T.);").toString();
    }

    /** A plate outline whose last point repeats its first writes a closed shell. */
    @Test public void stepOfAnOutlineEndingOnItsStartIsClosed() {
        // The outline is 60 by 40 and 15 thick: 60·40·15 = 36000.
        StepCheck.Result r = StepCheck.check(Step.write(Collections.singletonList(new float[]{0, 0, 60, 0, 60, 40, 0, 40, 0, 0}), 15, 1, "plate").text);
        assertTrue(r.closed());
        assertEquals(36000, r.volume, 1f);
    }

    /** A plate's hole written with its circle edge against the curve reads the same volume. */
    @Test public void stepCheckFollowsAnEdgeAgainstItsCircle() {
        float[] hole = TestFiles.circle(40, 25, 8);
        // An 80 by 50 plate, 12 thick, with a radius-8 hole centred at (40, 25).
        String text = Step.write(java.util.Arrays.asList(new float[]{0, 0, 80, 0, 80, 50, 0, 50}, hole), 12, 1, "plate").text;
        float volume = StepCheck.check(text).volume;
        // every edge whose start is its end (the circles) runs against its curve; the loops that use it turn too
        StringBuilder flipped = new StringBuilder();
        java.util.Set<String> circles = new java.util.HashSet<>();
        for (String line : text.split("\n")) {
            // Matches an EDGE_CURVE whose start and end vertex are the same, through backreference
            // \2, and whose sense is .T.; such an edge is flipped to .F..
            java.util.regex.Matcher c = java.util.regex.Pattern.compile("^(#\\d+)=EDGE_CURVE\\('',(#\\d+),\\2,(.*),\\.T\\.\\);$").matcher(line);
            if (c.find()) { circles.add(c.group(1)); line = line.replace(",.T.);", ",.F.);"); }
            java.util.regex.Matcher o = java.util.regex.Pattern.compile("ORIENTED_EDGE\\('',\\*,\\*,(#\\d+),\\.([TF])\\.\\)").matcher(line);
            // Inverts the flag of any ORIENTED_EDGE that uses a flipped edge, so each loop still
            // runs the same way in space. circles fills line by line, so an edge curve must come
            // before the oriented edges that use it.
            if (o.find() && circles.contains(o.group(1))) line = line.replace("." + o.group(2) + ".)", "." + ("T".equals(o.group(2)) ? "F" : "T") + ".)");
            flipped.append(line).append('\n');
        }
        // Exactly two self-closing edges must have been found and flipped.
        assertTrue(circles.size() == 2);
        assertEquals(volume, StepCheck.check(flipped.toString()).volume, 1f);
    }
}
