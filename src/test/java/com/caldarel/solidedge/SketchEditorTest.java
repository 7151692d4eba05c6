/*
 * Robolectric tests for the drawing editor built on SketchView: smart dimensions and angle
 * measurement, mouse hover with Enter, the status row, drawing scale, Properties edits with undo,
 * trim, extend, offset, hit-testing of bound dimensions, pattern and bolt-circle edits, pinch zoom
 * and selection. Helpers convert drawing coordinates in millimetres to window pixels through
 * sheetRectOnScreen and scalePxPerMm, then send synthetic MotionEvents to the view, laying out and
 * drawing a frame after each so the next conversion uses the view's current position and zoom. A
 * tap is a down, four moves and an up, and pinches advance the main looper between moves. Drawings
 * either come from a Sketch.Doc saved to a temporary .sedg file or start empty through
 * App.newDrawing.
 */
package com.caldarel.solidedge;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.caldarel.solidedge.core.Sketch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchEditorTest {

    /**
     * One pointer event at a point of the window, as the finger stays put while views move; then
     * a frame: layout and drawing.
     */
    private static void touch(MainActivity a, SketchView sv, int action, float x, float y, int meta) {
        // The view's window offset is read again for every event, so if the view moved since the
        // last one, the same window point maps to a new local point.
        int[] at = new int[2];
        sv.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Down and event time are both now; meta lets a press carry a held key such as Ctrl.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x - at[0], y - at[1], meta));
        App.layout(a);
        frame(sv);
    }

    private static void frame(SketchView sv) {
        // A 1 by 1 bitmap is enough to run the view's drawing code; nothing drawn here is
        // inspected.
        sv.draw(new android.graphics.Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    /** A finger pressed at (x, y), moved by (mx, my) and lifted. */
    private static void press(MainActivity a, SketchView sv, float x, float y, float mx, float my, int meta) throws Exception {
        touch(a, sv, MotionEvent.ACTION_DOWN, x, y, meta);
        // Four equal steps: with mx 40 the finger is 10, 20, 30 and 40 px from the start.
        for (int i = 1; i <= 4; i++) touch(a, sv, MotionEvent.ACTION_MOVE, x + mx * i / 4, y + my * i / 4, meta);
        touch(a, sv, MotionEvent.ACTION_UP, x + mx, y + my, meta);
        // Settles once the gesture is done, so work it posted has run before the test continues.
        StartApp.settle();
    }

    /** Two fingers on a vertical line through (x, y), from gap0 to gap1 apart, held 600 ms. */
    private static void pinch(MainActivity a, SketchView sv, float x, float y, float gap0, float gap1) {
        int[] at = new int[2];
        sv.getLocationInWindow(at);
        // Converts the pinch centre into view coordinates once; the fingers move only apart, not
        // as a whole.
        float lx = x - at[0], ly = y - at[1];
        long t0 = SystemClock.uptimeMillis();
        // First finger down, then the second as pointer index 1; both sit gap0 apart about the
        // centre.
        sv.dispatchTouchEvent(two(t0, MotionEvent.ACTION_DOWN, 1, lx, ly, gap0));
        sv.dispatchTouchEvent(two(t0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, lx, ly, gap0));
        for (int i = 1; i <= 10; i++) {
            // 60 ms of simulated time per step adds up to the 600 ms hold in the doc comment, so
            // time-based gesture handling sees a held pinch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            sv.dispatchTouchEvent(two(t0, MotionEvent.ACTION_MOVE, 2, lx, ly, gap0 + (gap1 - gap0) * i / 10));
        }
        // Second finger lifts first, then the last one, as a real two-finger release arrives.
        sv.dispatchTouchEvent(two(t0, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, lx, ly, gap1));
        sv.dispatchTouchEvent(two(t0, MotionEvent.ACTION_UP, 1, lx, ly, gap1));
        // Runs anything the pinch posted before the test reads the view again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent two(long t0, int action, int n, float x, float y, float gap) {
        // Packs x, y pairs with the upper finger at y - gap/2 and the lower at y + gap/2; copyOf
        // keeps the first 2n values, so n = 1 sends only the upper finger. Gap 200 about y 900
        // puts the fingers at 800 and 1000.
        return App.fingers(t0, action, java.util.Arrays.copyOf(new float[]{x, y - gap / 2, x, y + gap / 2}, 2 * n));
    }

    /** The world point under a window point, from where the sheet sits on screen. */
    private static float[] world(SketchView sv, float x, float y) {
        int[] at = new int[2];
        sv.getLocationInWindow(at);
        float[] r = sv.sheetRectOnScreen();
        float s = sv.scalePxPerMm();
        // World y grows upward, so it is measured from the sheet's bottom edge r[3]: with r[0]
        // 100, r[3] 1500, scale 5 and local point (350, 1000), the world point is (50, 100).
        return new float[]{(x - at[0] - r[0]) / s, (r[3] - (y - at[1])) / s};
    }

    /** The window point of a world point. */
    private static float[] screen(SketchView sv, float wx, float wy) {
        int[] at = new int[2];
        sv.getLocationInWindow(at);
        float[] r = sv.sheetRectOnScreen();
        float s = sv.scalePxPerMm();
        // Inverse of world: view offset plus sheet left plus wx times scale, and view offset plus
        // sheet bottom minus wy times scale.
        return new float[]{at[0] + r[0] + wx * s, at[1] + r[3] - wy * s};
    }

    /** The window point of a line's middle. */
    private static float[] middle(SketchView sv, Sketch.Ent line) {
        // p holds x1, y1, x2, y2 for a line, so the middle is the mean of the two ends.
        return screen(sv, (line.p[0] + line.p[2]) / 2, (line.p[1] + line.p[3]) / 2);
    }

    /**
     * Scans every entity and keeps the last of the given type, or null if there is none.
     */
    private static Sketch.Ent last(SketchView sv, int type) {
        Sketch.Ent found = null;
        for (Sketch.Ent e : sv.doc().ents) if (e.type == type) found = e;
        return found;
    }

    /** Opens a saved drawing and draws its canvas once. */
    private static MainActivity open(Sketch.Doc d) throws Exception {
        // The temporary file supplies a unique .sedg name and its folder for App.write; it is
        // deleted when the JVM exits.
        java.io.File f = java.io.File.createTempFile("drawing", ".sedg");
        f.deleteOnExit();
        MainActivity a = App.open(App.write(f.getParentFile(), f.getName(), d.saveText().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        App.layout(a);
        frame(App.find(App.root(a), SketchView.class));
        return a;
    }

    private static Sketch.Doc doc(Sketch.Ent... ents) {
        Sketch.Doc d = new Sketch.Doc();
        for (Sketch.Ent e : ents) d.add(e);
        return d;
    }

    /** A finger tap on a drawing point. */
    private static void tapAt(MainActivity a, SketchView sv, float wx, float wy) throws Exception {
        float[] at = screen(sv, wx, wy);
        // Zero movement: down, four moves at the same point, then up.
        press(a, sv, at[0], at[1], 0, 0, 0);
    }

    private static void number(MainActivity a, String value) throws Exception {
        // Types into the first EditText found in the tree, then taps Confirm.
        App.find(App.root(a), android.widget.EditText.class).setText(value);
        App.tap(a, "Confirm");
    }

    @Test public void smartDimensionGivesALengthInThreeTapsAndAnAngleFromTwoLines() throws Exception {
        MainActivity a = open(doc(Sketch.line(20, 100, 80, 100), Sketch.line(150, 60, 150, 160)));
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Measure", "Smart dimension");
        // Taps the two ends of the 60 mm horizontal line, then a placement point 20 mm above it.
        tapAt(a, sv, 20, 100);
        tapAt(a, sv, 80, 100);
        tapAt(a, sv, 50, 120);
        Sketch.Ent dim = last(sv, Sketch.DIM);
        // refMode 1 and a value equal to the line's length, 80 - 20 = 60.
        assertEquals(1, dim.refMode);
        assertEquals(60, dim.dimValue(), 1e-3f);
        // A tap on the horizontal line at x 40 and one on the vertical line at y 140 must give
        // dimKind 3, the two-line case.
        tapAt(a, sv, 40, 100);
        tapAt(a, sv, 150, 140);
        assertEquals(3, last(sv, Sketch.DIM).dimKind);
    }

    @Test public void angleToolAfterACircleReadsDegreesAndTheStatusShowsThePointer() throws Exception {
        MainActivity a = open(doc(Sketch.circle(60, 200, 20), Sketch.line(20, 100, 80, 100), Sketch.line(150, 60, 150, 160)));
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Measure", "Angle");
        // (80, 200) lies on the circle of radius 20 centred at (60, 200), so the circle is picked
        // first; the angle must still come from the two lines after it.
        tapAt(a, sv, 80, 200);
        tapAt(a, sv, 40, 100);
        tapAt(a, sv, 150, 140);
        // One line is horizontal and the other vertical, so the angle is exactly 90.
        assertEquals(90, sv.measure(), 1e-3f);
        assertTrue(App.text(App.root(a), "90°") != null);
        // The status row shows the last tapped point, (150, 140), with one decimal place.
        assertTrue(App.text(App.root(a), "X 150.0  Y 140.0") != null);
    }

    @Test public void enterPicksThePointUnderTheMouse() throws Exception {
        MainActivity a = App.open(null);
        SketchView sv = App.newDrawing(a);
        App.tool(a, "Draw", "Line");
        float[] at = screen(sv, 40, 150);
        // The first end of the line at (40, 150), picked by a finger tap.
        press(a, sv, at[0], at[1], 0, 0, 0);
        int[] in = new int[2];
        sv.getLocationInWindow(in);
        at = screen(sv, 100, 150);
        long t = SystemClock.uptimeMillis();
        // A hover from a mouse source with no button moves the pointer without picking.
        MotionEvent hover = MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE, at[0] - in[0], at[1] - in[1], 0);
        hover.setSource(android.view.InputDevice.SOURCE_MOUSE);
        sv.dispatchGenericMotionEvent(hover);
        // Enter must take the second end from the hover point, (100, 150).
        App.key(a, KeyEvent.KEYCODE_ENTER, 0);
        Sketch.Ent line = last(sv, Sketch.LINE);
        assertEquals(100, line.p[2], 0.01f);
        assertEquals(150, line.p[3], 0.01f);
    }

    /** The ribbon folds while a finger draws and opens after; the status row keeps the tapped point. */
    @Test public void statusRowKeepsTheTappedPointAfterTheRibbonOpens() throws Exception {
        MainActivity a = open(doc());
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Draw", "Line");
        float[] at = screen(sv, 60, 100);
        // The drawn point sits LIFT_DP above the finger.
        press(a, sv, at[0], at[1] + SketchView.LIFT_DP * sv.getResources().getDisplayMetrics().density, 0, 0, 0);
        // After Escape, the status must still show the point the finger drew, not where the finger
        // touched.
        App.key(a, KeyEvent.KEYCODE_ESCAPE, 0);
        assertTrue(App.text(App.root(a), "X 60.0  Y 100.0") != null);
    }

    @Test public void drawingScaleCardShowsTheScaleJustSet() throws Exception {
        MainActivity a = App.open(null);
        SketchView sv = App.newDrawing(a);
        // Chosen twice; after the second choice the scale must be 1:5 and its card must show the
        // same text.
        App.tool(a, "View", "Drawing scale");
        App.tool(a, "View", "Drawing scale");
        assertEquals("1:5", sv.doc().scale);
        assertTrue(App.text(App.root(a), "Drawing scale 1:5") != null);
    }

    /** A property edit is one undo step, moves bound dimensions and closes the Properties sheet. */
    @Test public void propertiesEditMovesItsDimensionAndUndoesAlone() throws Exception {
        Sketch.Doc d = doc(Sketch.circle(80, 150, 20));
        // Gives the circle a radius dimension bound to it, so editing the radius must move the
        // dimension.
        d.radiusDim(d.ents.get(0), true);
        MainActivity a = open(d);
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Draw", "Line");
        // Two presses in window pixels draw a line before the edit, so undo has an earlier step to
        // stop at.
        press(a, sv, 300, 1300, 0, 0, 0);
        press(a, sv, 800, 1300, 0, 0, 0);
        App.tool(a, "Modify", "Select");
        // (100, 150) is on the circle: centre x 80 plus radius 20.
        float[] at = screen(sv, 100, 150);
        touch(a, sv, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
        Thread.sleep(500);   // the long-press also checks the wall clock
        // 600 ms of simulated looper time passes the long-press delay, which together with the
        // real sleep opens the Properties sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(a, sv, MotionEvent.ACTION_UP, at[0], at[1], 0);
        App.tap(a, "Radius");
        // Radius 30 must make the bound dimension read 60, twice the new radius.
        number(a, "30");
        assertEquals(60, last(sv, Sketch.DIM).dimValue(), 1e-3f);
        assertTrue(!SheetDialog.isOpen() && App.text(App.root(a), "Properties") == null);
        // One Ctrl+Z must restore radius 20 and leave the line, so the edit was a single undo
        // step.
        App.key(a, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
        assertEquals(20, last(sv, Sketch.CIRCLE).r, 1e-3f);
        assertTrue(last(sv, Sketch.LINE) != null);
    }

    @Test public void trimAndExtendChangeTheLineAtTheBoundary() throws Exception {
        // The vertical boundary at x 40 crosses cut at (40, 100); grow starts at x 60, short of
        // the boundary.
        Sketch.Ent boundary = Sketch.line(40, 80, 40, 160), cut = Sketch.line(20, 100, 100, 100), grow = Sketch.line(60, 140, 100, 140);
        MainActivity a = open(doc(boundary, cut, grow));
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Modify", "Trim");
        // Boundary first, then cut's piece left of it at x 25, which is removed, leaving 40 to
        // 100.
        tapAt(a, sv, 40, 120);
        tapAt(a, sv, 25, 100);
        App.tool(a, "Modify", "Extend");
        // The boundary again, then grow at x 90; the test expects its left end to move to x 40.
        tapAt(a, sv, 40, 120);
        tapAt(a, sv, 90, 140);
        java.util.List<Sketch.Ent> l = sv.doc().ents;
        assertArrayEquals(new float[]{40, 80, 40, 160}, l.get(0).p, 1e-3f);
        assertArrayEquals(new float[]{40, 100, 100, 100}, l.get(1).p, 1e-3f);
        assertArrayEquals(new float[]{40, 140, 100, 140}, l.get(2).p, 1e-3f);
    }

    @Test public void offsetOfAClosedPolylineGoesToTheTappedSide() throws Exception {
        Sketch.Ent rect = new Sketch.Ent();
        rect.type = Sketch.POLY;
        rect.p = new float[]{100, 250, 130, 250, 130, 270, 100, 270};
        rect.closed = true;
        MainActivity a = open(doc(rect));
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Modify", "Offset");
        // The offset distance is typed before any pick.
        number(a, "10");
        // The bottom edge at y 250, then a point 25 below it, outside: distance 10 grows the
        // 100..130 by 250..270 box to 90..140 by 240..280.
        tapAt(a, sv, 115, 250);
        tapAt(a, sv, 115, 225);
        assertArrayEquals(new float[]{90, 240, 140, 280}, last(sv, Sketch.POLY).bounds(), 1e-3f);
        App.tool(a, "Modify", "Offset");
        number(a, "3");
        // The same edge, then y 262, inside the box: distance 3 shrinks it to 103..127 by
        // 253..267.
        tapAt(a, sv, 115, 250);
        tapAt(a, sv, 115, 262);
        assertArrayEquals(new float[]{103, 253, 127, 267}, last(sv, Sketch.POLY).bounds(), 1e-3f);
    }

    /** A length dimension is hit on its dimension line, an angle dimension on its arc. */
    @Test public void boundDimensionsOpenWhereTheyAreDrawn() throws Exception {
        Sketch.Doc d = doc(Sketch.line(20, 100, 80, 100), Sketch.line(150, 60, 150, 160), Sketch.line(150, 160, 250, 160));
        // The length dimension sits 15 mm off the first line, so its dimension line is at y 115,
        // where the tap at (30, 115) lands.
        Sketch.Ent len = d.add(Sketch.dim(20, 100, 80, 100, 15));
        d.bindDim(len);
        Sketch.Ent angle = d.angleDim(d.ents.get(1), d.ents.get(2));
        MainActivity a = open(d);
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Modify", "Select");
        tapAt(a, sv, 30, 115);
        assertEquals("Dimension (mm)", SheetDialog.lastTitle);
        App.tap(a, "Cancel");
        // Cleared so the second assertion can only pass if a new sheet opens.
        SheetDialog.lastTitle = "";
        // Rebuilds the arc radius: text height at least MIN_DIM_PX at the current scale, radius
        // 2.6 times that but not under 8 mm. A height of 3 gives 8; a height of 4 gives 10.4.
        float th = Math.max(angle.h, Sketch.MIN_DIM_PX / sv.scalePxPerMm()), r = Math.max(2.6f * th, 8f);
        // A point on that arc at 45° from the corner (150, 160), between the vertical line running
        // down to it and the horizontal line running right.
        tapAt(a, sv, 150 + r * 0.7071f, 160 - r * 0.7071f);
        assertEquals("Dimension (mm)", SheetDialog.lastTitle);
    }

    @Test public void threePointCircleTakesPicksMadeByDragging() throws Exception {
        MainActivity a = App.open(null);
        SketchView sv = App.newDrawing(a);
        App.tool(a, "Draw", "3-point circle");
        int before = sv.doc().ents.size();
        // Each pick is a 40 px drag; the three picks must still add exactly one entity, a circle.
        press(a, sv, 300, 900, 40, 0, 0);
        press(a, sv, 540, 700, 40, 0, 0);
        press(a, sv, 700, 1000, 40, 0, 0);
        assertEquals(before + 1, sv.doc().ents.size());
        assertEquals(Sketch.CIRCLE, sv.doc().ents.get(before).type);
    }

    @Test public void intersectSnapCardShowsTheIntersectIcon() throws Exception {
        MainActivity a = App.open(null);
        App.newDrawing(a);
        App.tool(a, "View", "Intersect");
        // The card is the parent of the Intersect label, and its IconView must be the intersect
        // snap kind.
        View card = (View) App.text(App.root(a), "Intersect").getParent();
        assertEquals(IconView.T_SNAP_INT, App.find(card, IconView.class).kind());
    }

    @Test public void firstPickKeepsTheZoomAndLandsUnderTheFinger() throws Exception {
        MainActivity a = App.open(null);
        SketchView sv = App.newDrawing(a);
        frame(sv);
        // Zooms by 1.7 about (500, 800) before any tool is chosen, and the resulting scale is
        // saved.
        sv.zoomAt(500, 800, 1.7f);
        float scale = sv.scalePxPerMm();
        App.tool(a, "Draw", "Line");
        press(a, sv, 300, 1100, 0, 0, 0);
        press(a, sv, 800, 1100, 0, 0, 0);
        Sketch.Ent line = last(sv, Sketch.LINE);
        // The first pick must leave the zoom as it was, and two presses at the same window height
        // must give ends at equal y.
        assertEquals(scale, sv.scalePxPerMm(), 1e-4f);
        assertEquals("a level line", line.p[1], line.p[3], 1e-3f);
    }

    @Test public void pinchZoomKeepsThePointUnderTheFingers() throws Exception {
        MainActivity a = App.open(null);
        SketchView sv = App.newDrawing(a);
        float[] before = world(sv, 540, 900);
        pinch(a, sv, 540, 900, 200, 500);
        // The scale must still be positive after the pinch.
        assertTrue(sv.scalePxPerMm() > 0);
        float[] after = world(sv, 540, 900);
        // Within half a millimetre, the world point under the pinch centre is the same before and
        // after.
        assertEquals(before[0], after[0], 0.5f);
        assertEquals(before[1], after[1], 0.5f);
    }

    @Test public void pinchNeitherOpensPropertiesNorPicks() throws Exception {
        MainActivity a = App.open(null);
        SketchView sv = App.newDrawing(a);
        App.tool(a, "Draw", "Line");
        press(a, sv, 300, 1000, 0, 0, 0);
        press(a, sv, 800, 1000, 0, 0, 0);
        int ents = sv.doc().ents.size();
        Sketch.Ent line = last(sv, Sketch.LINE);
        float[] mid = middle(sv, line);
        // A pinch over the line's middle while Line is armed; the tap after it must not end a line
        // started by the pinch.
        pinch(a, sv, mid[0], mid[1], 150, 300);
        press(a, sv, 500, 700, 0, 0, 0);
        assertEquals("no line from the pinch to the tap", ents, sv.doc().ents.size());
        App.tool(a, "Modify", "Select");
        // Recomputed because the first pinch changed the zoom and so the line's screen position.
        mid = middle(sv, line);
        pinch(a, sv, mid[0], mid[1], 150, 300);
        assertTrue(!SheetDialog.isOpen());
        // A pinch in Select mode must neither open a sheet nor select anything.
        assertEquals(0, sv.selCount());
    }

    @Test public void modifierClickAddsToTheSelection() throws Exception {
        MainActivity a = App.open(null);
        SketchView sv = App.newDrawing(a);
        App.tool(a, "Draw", "Line");
        press(a, sv, 300, 900, 0, 0, 0);
        press(a, sv, 800, 900, 0, 0, 0);
        press(a, sv, 300, 1200, 0, 0, 0);
        press(a, sv, 800, 1200, 0, 0, 0);
        App.tool(a, "Modify", "Select");
        float[] l1 = null, l2 = null;
        // The first line found gives l1 and the second gives l2.
        for (Sketch.Ent e : sv.doc().ents) if (e.type == Sketch.LINE) {
            if (l1 == null) l1 = middle(sv, e); else l2 = middle(sv, e);
        }
        press(a, sv, l1[0], l1[1], 0, 0, 0);
        // The second click carries Ctrl, so it must add to the selection and leave two selected.
        press(a, sv, l2[0], l2[1], 0, 0, KeyEvent.META_CTRL_ON);
        assertEquals(2, sv.selCount());
    }

    @Test public void panTapsLeaveNoRubberBand() throws Exception {
        MainActivity a = App.open(null);
        SketchView sv = App.newDrawing(a);
        App.tool(a, "View", "Pan");
        press(a, sv, 200, 1000, 0, 0, 0);
        press(a, sv, 880, 1000, 0, 0, 0);
        App.layout(a);
        Bitmap b = App.shot(sv);
        int[] at = new int[2];
        sv.getLocationInWindow(at);
        int blue = 0;
        // Samples the band between the two taps, window x 450 to 629 and y 960 to 1039.
        for (int x = 450; x < 630; x++) for (int y = 960; y < 1040; y++) {
            int p = b.getPixel(x - at[0], y - at[1]);
            // Counts pixels whose blue channel exceeds red by more than 0x40; none may be found.
            if ((p & 0xFF) - (p >> 16 & 0xFF) > 0x40) blue++;
        }
        assertEquals(0, blue);
    }

    /** Retyping a bolt circle's diameter moves its holes onto the new circle. */
    /** A right-click on a line while Delete is armed opens its properties and deletes nothing. */
    @Test public void rightClickEditsWithoutRunningTheTool() throws Exception {
        MainActivity a = open(doc(Sketch.line(40, 100, 120, 100)));
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Modify", "Delete");
        float[] at = screen(sv, 80, 100);
        int[] in = new int[2];
        sv.getLocationInWindow(in);
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties()};
        pp[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords()};
        pc[0].x = at[0] - in[0];
        pc[0].y = at[1] - in[1];
        long t = SystemClock.uptimeMillis();
        // A mouse down with BUTTON_SECONDARY in the button state, then an up 50 ms later with no
        // button pressed.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, MotionEvent.BUTTON_SECONDARY, 1, 1, 0, 0, 0, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        StartApp.settle();
        // The line must still be the only entity, and a sheet must be open.
        assertEquals(1, sv.doc().ents.size());
        assertTrue(SheetDialog.isOpen());
    }

    /** A row of three circles patterned from the first: moving the first by taps moves the row. */
    @Test public void patternCopiesFollowTheirSourceMovedByTaps() throws Exception {
        Sketch.Doc d = new Sketch.Doc();
        Sketch.Ent source = d.add(Sketch.circle(60, 100, 5));
        // The source plus its copies form the row of three circles from the doc comment.
        d.patternRect(java.util.List.of(source), 3, 1, 20, 0);
        MainActivity a = open(d);
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Modify", "Move");
        // x 65 is on the source's edge (60 + 5); then base (60, 100) and target (60, 130), a move
        // of 30 mm up.
        tapAt(a, sv, 65, 100);
        tapAt(a, sv, 60, 100);
        tapAt(a, sv, 60, 130);
        int moved = 0;
        // Counts circles whose centre is now within 0.5 of y 130; all three must be there.
        for (Sketch.Ent e : sv.doc().ents) if (e.type == Sketch.CIRCLE && Math.abs(e.p[1] - 130) < 0.5f) moved++;
        assertEquals(3, moved);
    }

    @Test public void retypedBoltCircleDiameterMovesTheHoles() throws Exception {
        Sketch.Doc d = new Sketch.Doc();
        Sketch.Ent host = d.add(Sketch.circle(105, 150, 20));
        d.boltCircle(host, 4, 5, "", " BC", 0xFF000000);
        MainActivity a = open(d);
        SketchView sv = App.find(App.root(a), SketchView.class);
        App.tool(a, "Modify", "Select");
        frame(sv);
        // on its dimension line, drawn 36 mm above the diameter
        tapAt(a, sv, 115, 186);
        // Diameter 60 in place of 40 makes the bolt circle's radius 30.
        number(a, "60");
        Sketch.Ent circle = null;
        for (Sketch.Ent e : sv.doc().ents) if (e.type == Sketch.CIRCLE && Math.abs(e.r - 30) < 1e-3f) circle = e;
        assertTrue("the bolt circle is 60 across", circle != null);
        float far = 0;
        // Lines with lt 2 are taken as the hole marks; the farthest midpoint from the centre (105,
        // 150) must now be 30 away.
        for (Sketch.Ent e : sv.doc().ents)
            if (e.type == Sketch.LINE && e.lt == 2) far = Math.max(far, (float) Math.hypot((e.p[0] + e.p[2]) / 2 - 105, (e.p[1] + e.p[3]) / 2 - 150));
        assertEquals("hole marks on the new circle", 30, far, 0.5f);
    }
}
