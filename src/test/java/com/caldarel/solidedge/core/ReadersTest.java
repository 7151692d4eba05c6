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
        String s = "0\nSECTION\n2\nENTITIES\n" + entities + "0\nENDSEC\n0\nEOF\n";
        return DxfReader.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test public void mtextChunksComeBeforeTheLastPart() throws Exception {
        Flat2D d = dxf("0\nMTEXT\n8\n0\n10\n0\n20\n0\n40\n2.5\n3\nPart one, the fir\n3\nst line and \n1\nthe end\n");
        assertEquals("Part one, the first line and the end", d.ents.get(0).text);
    }

    @Test public void solidTakesItsFourthCornerBeforeItsThird() throws Exception {
        Flat2D d = dxf("0\nSOLID\n8\n0\n10\n0\n20\n0\n11\n10\n21\n0\n12\n0\n22\n10\n13\n10\n23\n10\n"
                + "0\n3DFACE\n8\n0\n10\n0\n20\n0\n11\n10\n21\n0\n12\n10\n22\n10\n13\n0\n23\n10\n");
        assertArrayEquals(new float[]{0, 0, 10, 0, 10, 10, 0, 10}, d.ents.get(0).pts, 0);
        assertArrayEquals(new float[]{0, 0, 10, 0, 10, 10, 0, 10}, d.ents.get(1).pts, 0);
    }

    @Test public void stepCheckBoxHoldsARoundOutline() {
        float[] circle = TestFiles.circle(0, 0, 10);
        StepCheck.Result r = StepCheck.check(Step.write(Collections.singletonList(circle), 30, 1, "rod").text);
        assertEquals(20, r.sizeX(), 0.1f);
        assertEquals(20, r.sizeY(), 0.1f);
        assertEquals(30, r.sizeZ(), 0.1f);
        // the same rod turned to lie along y keeps its volume
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("((?:CARTESIAN_POINT|DIRECTION)\\('',\\()([^,]+),([^,]+),([^)]+)\\)")
                .matcher(Step.write(Collections.singletonList(circle), 30, 1, "rod").text);
        StringBuffer turned = new StringBuffer();
        while (m.find()) m.appendReplacement(turned, m.group(1) + m.group(2) + "," + -Float.parseFloat(m.group(4)) + "," + m.group(3) + ")");
        assertEquals(r.volume, StepCheck.check(m.appendTail(turned).toString()).volume, 1f);
    }

    /** A plate outline whose last point repeats its first writes a closed shell. */
    @Test public void stepOfAnOutlineEndingOnItsStartIsClosed() {
        StepCheck.Result r = StepCheck.check(Step.write(Collections.singletonList(new float[]{0, 0, 60, 0, 60, 40, 0, 40, 0, 0}), 15, 1, "plate").text);
        assertTrue(r.closed());
        assertEquals(36000, r.volume, 1f);
    }

    /** A plate's hole written with its circle edge against the curve reads the same volume. */
    @Test public void stepCheckFollowsAnEdgeAgainstItsCircle() {
        float[] hole = TestFiles.circle(40, 25, 8);
        String text = Step.write(java.util.Arrays.asList(new float[]{0, 0, 80, 0, 80, 50, 0, 50}, hole), 12, 1, "plate").text;
        float volume = StepCheck.check(text).volume;
        // every edge whose start is its end (the circles) runs against its curve; the loops that use it turn too
        StringBuilder flipped = new StringBuilder();
        java.util.Set<String> circles = new java.util.HashSet<>();
        for (String line : text.split("\n")) {
            java.util.regex.Matcher c = java.util.regex.Pattern.compile("^(#\\d+)=EDGE_CURVE\\('',(#\\d+),\\2,(.*),\\.T\\.\\);$").matcher(line);
            if (c.find()) { circles.add(c.group(1)); line = line.replace(",.T.);", ",.F.);"); }
            java.util.regex.Matcher o = java.util.regex.Pattern.compile("ORIENTED_EDGE\\('',\\*,\\*,(#\\d+),\\.([TF])\\.\\)").matcher(line);
            if (o.find() && circles.contains(o.group(1))) line = line.replace("." + o.group(2) + ".)", "." + ("T".equals(o.group(2)) ? "F" : "T") + ".)");
            flipped.append(line).append('\n');
        }
        assertTrue(circles.size() == 2);
        assertEquals(volume, StepCheck.check(flipped.toString()).volume, 1f);
    }
}
