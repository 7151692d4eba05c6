/*
 * Reads small STEP files through StepReader and checks the meshes: bounds, segment and triangle
 * counts, triangle winding, enclosed volume and surface area. Hand-written DATA sections cover
 * point names, a B-spline edge, a circle edge against its curve, a plane face against its plane,
 * and a band between two circles. Output from Step.write and Step.writeMesh must read back whole
 * and wound outward.
 */
package com.caldarel.solidedge.core;

import com.caldarel.solidedge.TestFiles;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StepReaderTest {

    private static Mesh read(String data) {
        // Wraps the entity lines in a minimal ISO 10303-21 header and data section, then returns
        // only the mesh.
        String s = "ISO-10303-21;\nHEADER;\nENDSEC;\nDATA;\n" + data + "ENDSEC;\nEND-ISO-10303-21;\n";
        return StepReader.read(s.getBytes(StandardCharsets.US_ASCII)).mesh;
    }

    /**
     * Sums a·(b×c)/6 over triangles: each one with the origin forms a signed tetrahedron. The
     * total is the enclosed volume when triangles wind counter-clockwise seen from outside;
     * inward-facing triangles subtract. A closed 40-unit cube gives 64000.
     */
    static double volume(Mesh m) {
        double v = 0;
        float[] p = m.pos;
        for (int i = 0; i < m.tris.length; i += 3) {
            int a = m.tris[i] * 3, b = m.tris[i + 1] * 3, c = m.tris[i + 2] * 3;
            // The scalar triple product a·(b×c), written out in components.
            v += (p[a] * (p[b + 1] * p[c + 2] - p[b + 2] * p[c + 1]) - p[a + 1] * (p[b] * p[c + 2] - p[b + 2] * p[c])
                    + p[a + 2] * (p[b] * p[c + 1] - p[b + 1] * p[c])) / 6;
        }
        return v;
    }

    @Test public void pointNamesAreNotCoordinates() {
        // The names P1, P2 and D9 hold digits that must not be read as coordinates; the bounds
        // must run from (5, 6, 7) to x = 15.
        Mesh m = read("#1=CARTESIAN_POINT('P1',(5.,6.,7.));\n#2=CARTESIAN_POINT('P2',(15.,6.,7.));\n"
                + "#3=VERTEX_POINT('',#1);\n#4=VERTEX_POINT('',#2);\n#5=DIRECTION('D9',(1.,0.,0.));\n"
                + "#6=VECTOR('',#5,10.);\n#7=LINE('',#1,#6);\n#8=EDGE_CURVE('',#3,#4,#7,.T.);\n");
        float[] b = m.bounds();
        assertEquals(5, b[0], 0); assertEquals(6, b[1], 0); assertEquals(7, b[2], 0);
        assertEquals(15, b[3], 0);
    }

    @Test public void bSplineEdgeRunsFromItsFirstToItsLastPole() {
        // Knot multiplicities of 4 at both ends clamp the cubic, so it starts on its first pole
        // and ends on its last.
        Mesh m = read("#1=CARTESIAN_POINT('',(0.,0.,0.));\n#2=CARTESIAN_POINT('',(10.,10.,0.));\n"
                + "#3=CARTESIAN_POINT('',(20.,10.,0.));\n#4=CARTESIAN_POINT('',(30.,0.,0.));\n"
                + "#5=VERTEX_POINT('',#1);\n#6=VERTEX_POINT('',#4);\n"
                + "#7=B_SPLINE_CURVE_WITH_KNOTS('',3,(#1,#2,#3,#4),.UNSPECIFIED.,.F.,.F.,(4,4),(0.,1.),.UNSPECIFIED.);\n"
                + "#8=EDGE_CURVE('',#5,#6,#7,.T.);\n");
        float[] b = m.bounds();
        assertEquals(0, b[0], 1e-4f); assertEquals(0, b[1], 1e-4f);
        // In y the poles are 0, 10, 10 and 0, so y(t) = 30t(1−t), which peaks at 7.5 when t = 0.5.
        assertEquals(30, b[3], 1e-4f);
        // a cubic on these poles peaks at three quarters of their height
        assertEquals(7.5f, b[4], 0.05f);
        // More than four segments means the curve was followed, not just joined pole to pole.
        assertTrue(m.lcount() > 4);
    }

    /** A quarter circle's end points joined against the circle: the edge is the other three quarters. */
    @Test public void circleEdgeAgainstItsCurveTakesTheLongWayRound() {
        // The circle turns counter-clockwise about z from (10, 0). Taken with sense .F., the edge
        // from (10, 0) to (0, 10) runs through (-10, 0) and (0, -10), which sets both minimum
        // bounds to -10.
        Mesh m = read("#1=CARTESIAN_POINT('',(0.,0.,0.));\n#2=DIRECTION('',(0.,0.,1.));\n#3=DIRECTION('',(1.,0.,0.));\n"
                + "#4=AXIS2_PLACEMENT_3D('',#1,#2,#3);\n#5=CIRCLE('',#4,10.);\n#6=CARTESIAN_POINT('',(10.,0.,0.));\n"
                + "#7=CARTESIAN_POINT('',(0.,10.,0.));\n#8=VERTEX_POINT('',#6);\n#9=VERTEX_POINT('',#7);\n"
                + "#10=EDGE_CURVE('',#8,#9,#5,.F.);\n");
        float[] b = m.bounds();
        assertEquals(-10, b[0], 0.05f);
        assertEquals(-10, b[1], 0.05f);
    }

    /** A square face on the plane z = 0 (normal up) written against its plane: its triangles face down. */
    @Test public void planeFaceAgainstItsPlaneFacesDown() {
        StringBuilder s = new StringBuilder("#1=CARTESIAN_POINT('',(0.,0.,0.));\n#2=DIRECTION('',(0.,0.,1.));\n"
                + "#3=DIRECTION('',(1.,0.,0.));\n#4=AXIS2_PLACEMENT_3D('',#1,#2,#3);\n#5=PLANE('',#4);\n");
        float[][] corners = {{0, 0}, {0, 10}, {10, 10}, {10, 0}};
        for (int i = 0; i < 4; i++)
            s.append("#").append(10 + i).append("=CARTESIAN_POINT('',(").append(corners[i][0]).append(",").append(corners[i][1])
                    .append(",0.));\n#").append(20 + i).append("=VERTEX_POINT('',#").append(10 + i).append(");\n");
        // Edge i runs straight ($) from corner i to corner (i + 1) % 4: (0, 0), (0, 10), (10, 10),
        // (10, 0), clockwise seen from +z.
        for (int i = 0; i < 4; i++)
            s.append("#").append(30 + i).append("=EDGE_CURVE('',#").append(20 + i).append(",#").append(20 + (i + 1) % 4)
                    .append(",$,.T.);\n#").append(40 + i).append("=ORIENTED_EDGE('',*,*,#").append(30 + i).append(",.T.);\n");
        // Face sense .F. sets the face against the +z plane normal.
        s.append("#50=EDGE_LOOP('',(#40,#41,#42,#43));\n#51=FACE_OUTER_BOUND('',#50,.T.);\n#52=ADVANCED_FACE('',(#51),#5,.F.);\n"
                + "#53=OPEN_SHELL('',(#52));\n");
        Mesh m = read(s.toString());
        // The square must split into exactly two triangles.
        assertTrue(m.tcount() == 2);
        for (int i = 0; i < m.tris.length; i += 3) {
            int a = m.tris[i] * 3, b = m.tris[i + 1] * 3, c = m.tris[i + 2] * 3;
            // This is the z part of (b − a) × (c − a); a negative value means the triangle's
            // normal points down.
            float nz = (m.pos[b] - m.pos[a]) * (m.pos[c + 1] - m.pos[a + 1]) - (m.pos[b + 1] - m.pos[a + 1]) * (m.pos[c] - m.pos[a]);
            assertTrue("faces down", nz < 0);
        }
    }

    /** Two separate boxes standing on one plane write as two solids' faces and read back whole. */
    @Test public void meshOfTwoBoxesOnOnePlaneKeepsBoth() {
        Mesh one = Primitives.box(20, 20, 20), big = Primitives.box(40, 40, 40);
        Mesh two = new Mesh();
        two.pos = java.util.Arrays.copyOf(big.pos, big.pos.length + one.pos.length);
        // Every third value is x and every third from index 2 is z. The small box moves 60 in x
        // and -10 in z, which drops its base level with the big box's, the shared plane.
        for (int i = 0; i < one.pos.length; i++) two.pos[big.pos.length + i] = one.pos[i] + (i % 3 == 0 ? 60 : i % 3 == 2 ? -10 : 0);
        two.tris = java.util.Arrays.copyOf(big.tris, big.tris.length + one.tris.length);
        // The small box's indices are offset by the big box's vertex count, pos.length / 3.
        for (int i = 0; i < one.tris.length; i++) two.tris[big.tris.length + i] = one.tris[i] + big.pos.length / 3;
        String text = Step.writeMesh(two, "boxes", "2026-01-01T00:00:00").text;
        // 40³ + 20³ = 64000 + 8000, within 1.
        assertEquals(64000 + 8000, volume(StepReader.read(text.getBytes(StandardCharsets.US_ASCII)).mesh), 1);
    }

    @Test public void cylinderReadsBackWoundOutward() {
        float[] circle = TestFiles.circle(0, 0, 10);
        String text = Step.write(Collections.singletonList(circle), 30, 1, "rod").text;
        Mesh m = StepReader.read(text.getBytes(StandardCharsets.US_ASCII)).mesh;
        // π·10²·30 ≈ 9425, allowed 150 either way.
        assertEquals(Math.PI * 100 * 30, volume(m), 150);
    }

    /** A plate with a hole: faces, bounds and edges flagged .F. keep the hole's wall facing into the hole. */
    @Test public void plateWithAHoleKeepsItsVolume() {
        float[] hole = TestFiles.circle(40, 25, 8);
        String text = Step.write(java.util.Arrays.asList(new float[]{0, 0, 80, 0, 80, 50, 0, 50}, hole), 12, 1, "plate").text;
        // 80·50·12 = 48000, minus the bore π·8²·12 ≈ 2413, leaves about 45587, within 60.
        assertEquals(48000 - Math.PI * 64 * 12, volume(StepReader.read(text.getBytes(StandardCharsets.US_ASCII)).mesh), 60);
    }

    /** A wall bounded by two circles of their own, with no seam edge between them. */
    @Test public void bandBetweenTwoCirclesIsDrawn() {
        // One cylindrical face has two bounds. The circle at z = 0 is used with .T. and the one at
        // z = 30 with .F., so the two loops run opposite ways, as a band's rims do.
        Mesh m = read("#1=CARTESIAN_POINT('',(0.,0.,0.));\n#2=DIRECTION('',(0.,0.,1.));\n#3=DIRECTION('',(1.,0.,0.));\n"
                + "#4=AXIS2_PLACEMENT_3D('',#1,#2,#3);\n#5=CYLINDRICAL_SURFACE('',#4,10.);\n"
                + "#6=CARTESIAN_POINT('',(10.,0.,0.));\n#7=VERTEX_POINT('',#6);\n#8=CIRCLE('',#4,10.);\n"
                + "#9=EDGE_CURVE('',#7,#7,#8,.T.);\n#10=ORIENTED_EDGE('',*,*,#9,.T.);\n#11=EDGE_LOOP('',(#10));\n"
                + "#12=FACE_BOUND('',#11,.T.);\n#13=CARTESIAN_POINT('',(0.,0.,30.));\n"
                + "#14=AXIS2_PLACEMENT_3D('',#13,#2,#3);\n#15=CARTESIAN_POINT('',(10.,0.,30.));\n"
                + "#16=VERTEX_POINT('',#15);\n#17=CIRCLE('',#14,10.);\n#18=EDGE_CURVE('',#16,#16,#17,.T.);\n"
                + "#19=ORIENTED_EDGE('',*,*,#18,.F.);\n#20=EDGE_LOOP('',(#19));\n#21=FACE_BOUND('',#20,.T.);\n"
                + "#22=ADVANCED_FACE('',(#12,#21),#5,.T.);\n#23=OPEN_SHELL('',(#22));\n");
        double area = 0;
        for (int i = 0; i < m.tris.length; i += 3) {
            int a = m.tris[i] * 3, c = m.tris[i + 1] * 3, d = m.tris[i + 2] * 3;
            float ux = m.pos[c] - m.pos[a], uy = m.pos[c + 1] - m.pos[a + 1], uz = m.pos[c + 2] - m.pos[a + 2];
            float vx = m.pos[d] - m.pos[a], vy = m.pos[d + 1] - m.pos[a + 1], vz = m.pos[d + 2] - m.pos[a + 2];
            // Half the length of the cross product of two edges gives each triangle's area.
            area += Math.sqrt(Math.pow(uy * vz - uz * vy, 2) + Math.pow(uz * vx - ux * vz, 2) + Math.pow(ux * vy - uy * vx, 2)) / 2;
        }
        // The summed area must come within 20 of the wall area 2π·10·30 ≈ 1885.
        assertEquals(2 * Math.PI * 10 * 30, area, 20);
    }
}
