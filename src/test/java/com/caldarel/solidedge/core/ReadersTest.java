package com.caldarel.solidedge.core;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
        float[] circle = new float[96];
        for (int i = 0; i < 48; i++) {
            circle[i * 2] = 10 * (float) Math.cos(2 * Math.PI * i / 48);
            circle[i * 2 + 1] = 10 * (float) Math.sin(2 * Math.PI * i / 48);
        }
        StepCheck.Result r = StepCheck.check(Step.write(Collections.singletonList(circle), 30, 1, "rod").text);
        assertEquals(20, r.sizeX(), 0.1f);
        assertEquals(20, r.sizeY(), 0.1f);
        assertEquals(30, r.sizeZ(), 0.1f);
    }
}
