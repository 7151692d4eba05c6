/*
 * Checks that the Section view tool of a new drawing places a cut of the model opened just before
 * it. The test opens an STL box, goes back, starts a drawing with the tool armed, taps Place and
 * then one point on the sketch view. It then searches the document for the section outline and its
 * hatch entities. tapAt sends a down and an up at one point 50 ms apart. It then calls
 * StartApp.settle, so work posted by the tap has run before the document is read.
 */
package com.caldarel.solidedge;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.caldarel.solidedge.core.Sketch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SketchSectionViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Goes back from the model, starts a new drawing and arms a tool of the Measure tab. */
    static SketchView newDrawingWithLastModel(MainActivity a, String tool) throws Exception {
        a.onBackPressed();
        SketchView sv = App.newDrawing(a);
        App.tool(a, "Measure", tool);
        return sv;
    }

    static void tapAt(SketchView sv, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        StartApp.settle();
    }

    @Test public void sectionViewPlacesTheCutOfTheLastModel() throws Exception {
        MainActivity a = App.open(App.write(tmp.getRoot(), "box.stl", LoaderTest.binaryBox()));
        SketchView sv = newDrawingWithLastModel(a, "Section view");
        App.tap(a, "Place");
        // The point is a third of the way across the view and halfway down.
        tapAt(sv, sv.getWidth() / 3f, sv.getHeight() / 2f);
        Sketch.Ent loop = null;
        int hatch = 0;
        // The loop keeps the last POLY on layer "SECTION A" and counts entities of any type on
        // "HATCH A". If no section polygon is found, loop stays null and the length check throws
        // instead of failing.
        for (Sketch.Ent e : sv.doc().ents) {
            if (e.type == Sketch.POLY && "SECTION A".equals(e.layer)) loop = e;
            if ("HATCH A".equals(e.layer)) hatch++;
        }
        // Across Y at 1:2: the box's 20 x 40 (z, x) cut drawn 10 x 20 mm.
        assertEquals(8, loop.p.length);
        // The four corners are stored as x, y pairs, so the x values sit at the even indices.
        // Their spread of 10 shows that the 20 mm (z) side of the cut runs across the sheet.
        float w = Math.max(Math.max(loop.p[0], loop.p[2]), Math.max(loop.p[4], loop.p[6]))
                - Math.min(Math.min(loop.p[0], loop.p[2]), Math.min(loop.p[4], loop.p[6]));
        assertEquals(10, w, 1e-3f);
        assertTrue(hatch > 0);
    }
}
