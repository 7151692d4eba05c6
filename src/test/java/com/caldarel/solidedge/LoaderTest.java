/*
 * Tests Loader.load on files written into a TemporaryFolder: ASCII and binary STL, a binary STL
 * cut short, an empty file, a saved drawing found by its content, and an unknown extension. BOX
 * and FACES describe a 40 by 30 by 20 box as eight corners and twelve triangles, and binaryBox and
 * asciiBox encode them; other test classes reuse binaryBox. assertBox checks that the loaded mesh
 * welds the shared corners back to eight vertices and keeps the box's extents.
 */
package com.caldarel.solidedge;

import android.net.Uri;

import com.caldarel.solidedge.core.Mesh;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Corners 0 to 3 lie at z 0 and corners 4 to 7 at z 20, in the same x, y order.
     */
    static final float[][] BOX = {{0, 0, 0}, {40, 0, 0}, {40, 30, 0}, {0, 30, 0}, {0, 0, 20}, {40, 0, 20}, {40, 30, 20}, {0, 30, 20}};
    /**
     * Two triangles per side as indices into BOX: bottom, top, then the walls at y 0, x 40, y 30
     * and x 0.
     */
    static final int[][] FACES = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
            {1, 2, 6}, {1, 6, 5}, {2, 3, 7}, {2, 7, 6}, {3, 0, 4}, {3, 4, 7}};

    /** A binary STL of the 40 x 30 x 20 box whose header starts with "solid". */
    static byte[] binaryBox() {
        // 80-byte header and 4-byte count, then 50 bytes per facet (12 normal, 36 for three
        // vertices, 2 attribute): 84 + 50 x 12 = 684 bytes, little-endian as binary STL uses.
        ByteBuffer b = ByteBuffer.allocate(84 + 50 * FACES.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header text begins with solid, as an ASCII STL does; the rest of the 80 header bytes
        // stay zero.
        b.put("solid box".getBytes(StandardCharsets.US_ASCII)).position(80);
        b.putInt(FACES.length);
        for (int[] f : FACES) {
            // Skips the 12 normal bytes, leaving the normal as zeros.
            b.position(b.position() + 12);
            for (int i : f) for (float v : BOX[i]) b.putFloat(v);
            b.putShort((short) 0);
        }
        return b.array();
    }

    static String asciiBox() {
        // CRLF after the header but LF elsewhere, VERTEX in capitals, and x written with an
        // exponent such as 40.0e0, so the parser has to accept each of these forms.
        StringBuilder s = new StringBuilder("solid box\r\n");
        for (int[] f : FACES) {
            s.append(" facet normal 0 0 0\n  outer loop\n");
            for (int i : f) s.append("   VERTEX ").append(BOX[i][0]).append("e0 ").append(BOX[i][1]).append(' ').append(BOX[i][2]).append('\n');
            s.append("  endloop\n endfacet\n");
        }
        return s.append("endsolid box\n").toString();
    }

    private Loader.Result load(String name, byte[] data) throws Exception {
        return Loader.load(RuntimeEnvironment.getApplication(), Uri.fromFile(App.write(tmp.getRoot(), name, data)));
    }

    private static void assertBox(Loader.Result r) {
        assertTrue(r.note, r.ok());
        Mesh m = r.mesh;
        // The 36 facet corners must weld to the eight distinct points.
        assertEquals("welded vertices", 8, m.vcount());
        assertEquals(12, m.tcount());
        // Read as minimum x, y, z then maximum x, y, z, so b[3] - b[0] is the 40 mm width and b[5]
        // - b[2] the 20 mm height.
        float[] b = m.bounds();
        assertEquals(40, b[3] - b[0], 0);
        assertEquals(20, b[5] - b[2], 0);
    }

    @Test public void asciiStl() throws Exception {
        assertBox(load("box.stl", asciiBox().getBytes(StandardCharsets.US_ASCII)));
    }

    @Test public void binaryStlWhoseHeaderSaysSolid() throws Exception {
        Loader.Result r = load("box.stl", binaryBox());
        assertBox(r);
        // r.bytes must equal the file's length, 684.
        assertEquals(binaryBox().length, r.bytes);
    }

    @Test public void sniffedBinaryStlTwoBytesShortKeepsItsLastFacet() throws Exception {
        // Dropping two bytes removes the last facet's attribute and leaves 682 bytes; the name has
        // no extension, so the format must be sniffed.
        byte[] full = binaryBox(), cut = java.util.Arrays.copyOf(full, full.length - 2);
        Loader.Result r = load("part", cut);
        assertEquals("STL", r.format);
        assertBox(r);
    }

    @Test public void emptyFile() throws Exception {
        // A zero-length file gives no mesh and this exact note.
        Loader.Result r = load("empty.stl", new byte[0]);
        assertEquals("The file is empty.", r.note);
        assertTrue(!r.ok());
    }

    /** A saved drawing with its sheet, well past 2048 bytes, found by sniffing rather than by name. */
    @Test public void sniffedDrawingKeepsItsSheet() throws Exception {
        // One hundred nested rectangles, each inset by one unit, from 0,0-900,900 down to
        // 99,99-801,801.
        TestFiles.Emf emf = new TestFiles.Emf(1000, 1000, 100, 100);
        for (int i = 0; i < 100; i++) emf.rect(i, i, 900 - i, 900 - i);
        com.caldarel.solidedge.core.Sketch.Doc d = new com.caldarel.solidedge.core.Sketch.Doc();
        d.sheetBg = com.caldarel.solidedge.core.Emf.parse(emf.bytes());
        d.add(com.caldarel.solidedge.core.Sketch.line(0, 0, 50, 50));
        // The .txt name says nothing of the format, so SEDG has to come from the content.
        Loader.Result r = load("drawing.txt", d.saveText().getBytes(StandardCharsets.UTF_8));
        assertEquals("SEDG", r.format);
        // All 100 sheet shapes and the single line must survive the round trip.
        assertEquals(100, r.sketch.sheetBg.shapes.size());
        assertEquals(1, r.sketch.ents.size());
    }

    @Test public void englishNoteIsEnglishOnly() throws Exception {
        // An unknown extension still gets a note naming it in capitals.
        Loader.Result r = load("notes.xyz", "hello".getBytes(StandardCharsets.US_ASCII));
        assertTrue(r.note, r.note.startsWith("No readable drawing in this file (XYZ)"));
        // Rejects any character of the Arabic block, U+0600 to U+06FF, anywhere in the note; (?s)
        // lets the dot match across line breaks.
        assertTrue(r.note, !r.note.matches("(?s).*[\\u0600-\\u06FF].*"));
    }
}
