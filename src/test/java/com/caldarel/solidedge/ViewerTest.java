/*
 * Drives the app under Robolectric with native graphics, using the App helpers throughout. Each
 * test writes a binary box STL into a temporary folder and opens it in MainActivity. It then lays
 * the activity out, finds the ModelView and counts pixels of expected colours in a screenshot of
 * it. One test checks the shaded view and its edges; the other goes through the Section menu to
 * cut across Z and looks for a hatched cap.
 */
package com.caldarel.solidedge;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so every openBox call
     * writes its own file.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity openBox() throws Exception {
        return App.open(App.write(tmp.getRoot(), "box.stl", LoaderTest.binaryBox()));
    }

    @Test public void stlShowsShadedWithItsEdges() throws Exception {
        MainActivity a = openBox();
        App.layout(a);
        ModelView mv = App.find(App.root(a), ModelView.class);
        assertEquals(12, mv.edgeCount());
        Bitmap b = App.shot(mv);
        // the Render3D edge colour, and faces in the base colour's shades
        assertTrue(App.count(b, 0xFF1F2733) > 200);
        int grey = 0;
        for (int y = 0; y < b.getHeight(); y += 4) for (int x = 0; x < b.getWidth(); x += 4) {
            int p = b.getPixel(x, y), r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, bl = p & 0xFF;
            // Counts bluish greys: red between 61 and 199, green above red, and blue 6 to 29 above
            // red. Only every fourth pixel in each direction is sampled, so 1000 hits stand for
            // roughly 16000 pixels.
            if (r < 200 && r > 60 && bl - r > 5 && bl - r < 30 && g > r) grey++;
        }
        assertTrue(grey > 1000);
    }

    @Test public void sectionAcrossZShowsAHatchedCap() throws Exception {
        MainActivity a = openBox();
        App.tap(a, "Section");
        App.tap(a, "Across Z");
        App.tap(a, "Apply");
        App.layout(a);
        ModelView mv = App.find(App.root(a), ModelView.class);
        // The Across Z choice must show up as section axis 2.
        assertEquals(2, mv.sectionAxis());
        Bitmap b = App.shot(mv);
        // The cap colour follows the dark theme flag, so the expected value is read from Ui.dark
        // rather than fixed.
        int face = Ui.dark ? 0xFF5E2A22 : 0xFFBE6248;
        assertTrue("cap", App.count(b, face) > 2000);
        int hatch = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) {
            int p = b.getPixel(x, y);
            // A hatch pixel is any pixel that is not the cap colour, whose red lies strictly
            // between 100 and 0xBE, and whose blue is under 0x48: strokes with less red and blue
            // than the light cap colour.
            if (p != face && (p >> 16 & 0xFF) > 100 && (p >> 16 & 0xFF) < 0xBE && (p & 0xFF) < 0x48) hatch++;
        }
        assertTrue("hatch", hatch > 200);
    }
}
