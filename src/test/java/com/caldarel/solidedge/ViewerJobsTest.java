/*
 * Robolectric tests of the viewer's jobs: saving, new parts, turning sheets into solids and solids
 * into drawings, STEP reader notes, ortho turning, the section sheet, sheet and DXF content
 * reaching the editor, autosave, keys and touch. Each test builds its input in a temporary folder,
 * as STEP text from Step.write, EMF pages packed into a compound file by TestFiles, DXF text, or
 * LoaderTest's box. It opens that input through App and drives the UI by visible labels. It then
 * checks mesh bounds, sketch entities or pixels of a rendered shot. The @Before method sends saves
 * to a per-test Download folder, which the save test then reads.
 */
package com.caldarel.solidedge;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.caldarel.solidedge.core.Sketch;
import com.caldarel.solidedge.core.Step;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void downloads() throws Exception {
        // This runs before each test, so files saved by a test land under that test's own
        // temporary folder.
        App.Downloads.dir = tmp.newFolder("Download");
        Robolectric.setupContentProvider(App.Downloads.class, "media");
    }

    /** A 60 x 40 plate, 15 thick, with a 20 mm hole. */
    static String plate() {
        List<float[]> loops = new ArrayList<>();
        // The outline runs (0,0), (60,0), (60,40), (0,40).
        loops.add(new float[]{0, 0, 60, 0, 60, 40, 0, 40});
        float[] c = new float[64];
        for (int i = 0; i < 32; i++) {
            // Negative angles make the hole's 32 points run the opposite way round from the
            // outline. For example, i = 8 gives a = -π/2 and the point (30, 10).
            double a = -2 * Math.PI * i / 32;
            c[i * 2] = 30 + 10 * (float) Math.cos(a);
            c[i * 2 + 1] = 20 + 10 * (float) Math.sin(a);
        }
        loops.add(c);
        return Step.write(loops, 15, 1, "plate").text;
    }

    /** Two sheets: a 60 x 40 front with a 20 wide side view, then a 70 x 30 front with a 10 wide side. */
    private File twoSheets() throws Exception {
        // The header maps 1100 units onto 110 mm, which is 10 units per mm. The rectangle 0..600
        // by 0..400 is the 60 x 40 front, and 900..1100 is the 20 mm side. The second page uses
        // the same scale: 700 x 300 gives the 70 x 30 front, and 1250..1350 gives the 10 mm side.
        byte[] p1 = new TestFiles.Emf(1100, 400, 110, 40).rect(0, 0, 600, 400).rect(900, 0, 1100, 400).bytes();
        byte[] p2 = new TestFiles.Emf(1350, 300, 135, 30).rect(0, 0, 700, 300).rect(1250, 0, 1350, 300).bytes();
        // cfb stores the two pages as streams Page1 and Page2.
        return App.write(tmp.getRoot(), "two.dft", TestFiles.cfb(p1, p2));
    }

    private static float width(MainActivity a) {
        // Bounds entry 3 minus entry 0 is taken as the width along x. The tests compare it with
        // the 60 and 70 mm fronts, within 0.5.
        float[] b = App.find(App.root(a), ModelView.class).mesh().bounds();
        return b[3] - b[0];
    }

    @Test public void stepModelSavesAsStlAndStep() throws Exception {
        MainActivity a = App.open(App.write(tmp.getRoot(), "plate.step", plate().getBytes(StandardCharsets.US_ASCII)));
        App.tap(a, "Save STL");
        // Save STL writes plate.stl into the Download folder set in the @Before method. The file
        // must be ASCII STL: it begins with "solid" and holds facets.
        String stl = new String(Files.readAllBytes(new File(App.Downloads.dir, "plate.stl").toPath()), StandardCharsets.US_ASCII);
        assertTrue(stl.startsWith("solid") && stl.contains("facet normal"));
        App.tap(a, "Save STEP");
        String step = new String(Files.readAllBytes(new File(App.Downloads.dir, "plate.step").toPath()), StandardCharsets.US_ASCII);
        assertTrue(step.startsWith("ISO-10303-21"));
    }

    /** New parts are closed solids wound outward; the hex prism has six sides. */
    @Test public void newPartsAreClosedAndWoundOutward() throws Exception {
        // The app opens with no file, and new parts are made from the menu.
        MainActivity a = App.open(null);
        String check = "";
        // check keeps only the last part's verify text. The facet count asserted after the loop
        // therefore applies to Hex prism alone.
        for (String part : new String[]{"Wedge", "Hex prism"}) {
            App.tap(a, "New part");
            App.tap(a, part);
            com.caldarel.solidedge.core.Mesh m = App.find(App.root(a), ModelView.class).mesh();
            check = com.caldarel.solidedge.core.StlFile.verify(com.caldarel.solidedge.core.StlFile.write(m), m);
            assertTrue(check, check.contains("closed and wound outward"));
            // Going back after each part lets the next New part tap find its button.
            a.onBackPressed();
        }
        assertTrue(check, check.contains(": 24 facets"));
    }

    @Test public void threeDFollowsThePageAndGivesADrawing() throws Exception {
        MainActivity a = App.open(twoSheets());
        App.tap(a, "3D");
        // Page 1's front is 60 wide. After "1 / 2" is tapped, the solid is 70 wide, so it was
        // built from page 2.
        assertEquals(60, width(a), 0.5f);
        App.tap(a, "2D");
        App.tap(a, "1 / 2");
        App.tap(a, "3D");
        assertEquals(70, width(a), 0.5f);
        // Back from the editor, the sheet is still on its second page.
        App.tap(a, "2D");
        App.tap(a, "Editor");
        a.onBackPressed();
        // The label "2 / 2" must still be shown after the editor closes.
        assertNotNull(App.text(App.root(a), "2 / 2"));
        App.tap(a, "3D");
        assertEquals(70, width(a), 0.5f);
        // The solid's edges project into a new drawing with the next new-drawing name.
        App.tap(a, "Drawing");
        App.tap(a, "Front");
        Sketch.Doc d = App.find(App.root(a), SketchView.class).doc();
        // At least four entities are expected from the projected edges of the box-like solid.
        assertTrue(d.ents.size() >= 4);
        assertTrue(d.name, d.name.startsWith("SolidEdge_"));
    }

    /** An L bracket whose front outline is one polygon, its first point not repeated. */
    @Test public void polygonOutlineGivesThePart() throws Exception {
        // The type 86 outline has six points: (100,700), (200,700), (200,1100), (900,1100),
        // (900,1200), (100,1200). At 10 units per mm it spans 80 x 50 mm. A second view is 80 wide
        // and 30 high, and an end view is 30 wide and 50 high. Each of these two views carries one
        // two-point line of type 87.
        byte[] page = new TestFiles.Emf(1500, 1300, 150, 130)
                .poly16(86, 100, 700, 200, 700, 200, 1100, 900, 1100, 900, 1200, 100, 1200)
                .rect(100, 300, 900, 600).poly16(87, 200, 300, 200, 600)
                .rect(1100, 700, 1400, 1200).poly16(87, 1100, 1100, 1400, 1100).bytes();
        MainActivity a = App.open(App.write(tmp.getRoot(), "bracket.par", TestFiles.cfb(page)));
        App.tap(a, "3D");
        assertNotNull(App.text(App.root(a), "front, top and end view, depth 30.0"));
        float[] b = App.find(App.root(a), ModelView.class).mesh().bounds();
        // 80 = (900 − 100) / 10 and 50 = (1200 − 700) / 10, taken from the front outline. The 30
        // mm of the other views shows up as the depth in the note.
        assertEquals(80, b[3] - b[0], 0.5f);
        assertEquals(50, b[4] - b[1], 0.5f);
    }

    /** A rod standing along z, drawn from the front: each rim comes across as one line as wide as the rod, not a circle. */
    @Test public void rodFromTheFrontShowsItsRimsEdgeOn() throws Exception {
        float[] circle = TestFiles.circle(0, 0, 10);
        // The solid is a radius-10 circle at the origin, extruded 30 along z.
        String rod = Step.write(java.util.Collections.singletonList(circle), 30, 1, "rod").text;
        MainActivity a = App.open(App.write(tmp.getRoot(), "rod.step", rod.getBytes(StandardCharsets.US_ASCII)));
        App.tap(a, "Drawing");
        App.tap(a, "Front");
        SketchView sv = App.find(App.root(a), SketchView.class);
        assertNotNull("the front shows edges", sv);
        List<Float> rims = new ArrayList<>();
        for (Sketch.Ent e : sv.doc().ents) {
            assertTrue("a circle seen edge-on", e.type != Sketch.CIRCLE);
            // A rim is an entity whose two y values match and whose x values differ by 20, the
            // rod's diameter. Its y is collected. Every entity is read at p[0] to p[3].
            if (Math.abs(e.p[1] - e.p[3]) < 0.01f && Math.abs(Math.abs(e.p[2] - e.p[0]) - 20) < 0.01f) rims.add(e.p[1]);
        }
        // a line as long as the rod is wide, at its bottom and at its top
        assertEquals(2, rims.size());
        assertEquals(30, Math.abs(rims.get(0) - rims.get(1)), 0.01f);
    }

    @Test public void nextFileShowsNothingOfThePreviousOne() throws Exception {
        MainActivity a = App.open(twoSheets());
        App.tap(a, "3D");
        // The label belongs to the two-sheet file's 3D view. It must be gone once the box is
        // picked.
        assertNotNull(App.text(App.root(a), "front + side view"));
        App.pick(a, App.write(tmp.getRoot(), "box.stl", LoaderTest.binaryBox()));
        assertNull(App.text(App.root(a), "front + side view"));
        App.pick(a, twoSheets());
        // When the two-sheet file is picked again, no mesh may be left over from the box before 3D
        // is tapped.
        assertNull(App.find(App.root(a), ModelView.class).mesh());
    }

    @Test public void stepReadersNoteIsShown() throws Exception {
        // Only the first "=PLANE(" is renamed. Exactly one face then refers to a surface type the
        // reader does not draw. The note must say so, and the rest must still load as a mesh.
        String s = plate().replaceFirst("=PLANE\\(", "=TOROIDAL_SURFACE(");
        MainActivity a = App.open(App.write(tmp.getRoot(), "plate.step", s.getBytes(StandardCharsets.US_ASCII)));
        assertTrue(Notice.lastText, Notice.lastText.startsWith("1 face uses a surface this reader does not draw"));
        assertNotNull(App.find(App.root(a), ModelView.class).mesh());
    }

    @Test public void orthoTurnsByQuarterTurnsWithKeysAndDrags() throws Exception {
        MainActivity a = App.open(App.write(tmp.getRoot(), "box.stl", LoaderTest.binaryBox()));
        App.tap(a, "Ortho");
        App.layout(a);
        ModelView mv = App.find(App.root(a), ModelView.class);
        // q is π/2 as a float.
        float q = 1.5707964f;
        App.key(a, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        float yaw = mv.cam().yaw;
        // After the arrow key, yaw must be a whole number of quarter turns, within 1e-4.
        assertEquals(Math.round(yaw / q) * q, yaw, 1e-4f);
        // 160 px of drag in steps of 10 px turns 1.76 rad: one quarter turn.
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 600, 0));
        for (int i = 1; i <= 16; i++) mv.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 300 + 10 * i, 600, 0));
        // The up lands where the last move was, 160 px from the down.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 460, 600, 0));
        assertEquals(yaw + q, mv.cam().yaw, 1e-4f);
    }

    @Test public void sectionSheetIsOneSheetAndClosesOnApply() throws Exception {
        MainActivity a = App.open(App.write(tmp.getRoot(), "box.stl", LoaderTest.binaryBox()));
        App.tap(a, "Section");
        App.tap(a, "Across Y");
        App.tap(a, "Hatch spacing");
        App.tap(a, "+");
        App.tap(a, "Confirm");
        // Exactly one TextView reading "Across X" must exist, so only one section sheet is open.
        assertEquals(1, count(App.root(a), "Across X"));
        App.tap(a, "Apply");
        assertNull(App.text(App.root(a), "Across X"));
        // The spacing must read 5 after one press of "+" and Apply.
        assertEquals(5f, App.find(App.root(a), ModelView.class).sectionSpacing(), 0);
    }

    /**
     * The count is 1 for a TextView whose text equals s exactly, plus the counts of all children,
     * found recursively.
     */
    private static int count(android.view.View v, String s) {
        int n = v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(s) ? 1 : 0;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += count(((android.view.ViewGroup) v).getChildAt(i), s);
        return n;
    }

    @Test public void flatArcFrom270To90DrawsTheRightHalf() throws Exception {
        // The line runs from (-50,60) to (50,60), evenly across both halves. The arc has centre
        // (0,0), radius 50 and angles 270 to 90. Counted anticlockwise, it passes 0° and covers
        // only x ≥ 0.
        String dxf = "0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n-50\n20\n60\n11\n50\n21\n60\n"
                + "0\nARC\n8\n0\n10\n0\n20\n0\n40\n50\n50\n270\n51\n90\n0\nENDSEC\n0\nEOF\n";
        MainActivity a = App.open(App.write(tmp.getRoot(), "arc", dxf.getBytes(StandardCharsets.US_ASCII)));
        App.tap(a, "Fit");
        ModelView mv = App.find(App.root(a), ModelView.class);
        Bitmap b = App.shot(mv);
        int left = 0, right = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++)
            if (b.getPixel(x, y) == Ui.ACCENT) { if (x < b.getWidth() / 2 - 4) left++; else if (x > b.getWidth() / 2 + 4) right++; }
        assertTrue(left + " " + right, right > 3 * left);
        // Lines stay two pixels wide however far the fit zooms in.
        int thick = 0;
        // The column at a quarter of the width lies left of the arc, so only the horizontal line
        // crosses it. The count of accent pixels there is the line's thickness.
        for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(b.getWidth() / 4, y) == Ui.ACCENT) thick++;
        assertTrue(thick + " px", thick > 0 && thick <= 3);
    }

    /** Two fingers down, the first lifted, the other dragged 10 px right: the view follows 10 px. */
    @Test public void fingerLeftAfterAPinchDragsOnFromWhereItIs() throws Exception {
        MainActivity a = App.open(App.write(tmp.getRoot(), "two.dft", TestFiles.cfb(new TestFiles.Emf(1000, 600, 100, 60).rect(0, 0, 1000, 600).bytes())));
        App.layout(a);
        SheetView sv = App.find(App.root(a), SheetView.class);
        // panX is private, so it is read by reflection.
        float pan = ReflectionHelpers.getField(sv, "panX");
        pinchThenDrag(sv);
        assertEquals(pan + 10, ReflectionHelpers.<Float>getField(sv, "panX"), 1f);
        a.onBackPressed();
        App.pick(a, App.write(tmp.getRoot(), "box.stl", LoaderTest.binaryBox()));
        App.layout(a);
        ModelView mv = App.find(App.root(a), ModelView.class);
        float yaw = mv.cam().yaw;
        pinchThenDrag(mv);
        // A 160 px drag turning 1.76 rad is 0.011 rad per px, so 10 px is expected to add 0.11.
        assertEquals(yaw + 0.11f, mv.cam().yaw, 0.01f);
    }

    private static void pinchThenDrag(android.view.View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(App.fingers(t, MotionEvent.ACTION_DOWN, 300, 600));
        // The second finger (pointer index 1) goes down 200 px right of the first.
        v.dispatchTouchEvent(App.fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 600, 500, 600));
        // With no pointer index shifted in, index 0 lifts, which is the first finger. The
        // remaining finger then moves from 500 to 510.
        v.dispatchTouchEvent(App.fingers(t, MotionEvent.ACTION_POINTER_UP, 300, 600, 500, 600));
        v.dispatchTouchEvent(App.fingers(t, MotionEvent.ACTION_MOVE, 510, 600));
        v.dispatchTouchEvent(App.fingers(t, MotionEvent.ACTION_UP, 510, 600));
    }

    @Test public void centredSqueezedSheetTextSitsOnItsAnchor() throws Exception {
        TestFiles.Emf emf = new TestFiles.Emf(1000, 1000, 100, 100).rect(0, 0, 1000, 1000);
        emf.rec(38, 1, 0, 8, 0, 0xFF0000);                       // pen 1: blue, 8 wide
        emf.rec(37, 1).rec(27, 500, 600).rec(54, 500, 900);     // a line below the anchor
        int[] font = new int[93];
        font[0] = 2; font[1] = -80;
        emf.rec(82, font).rec(37, 2);                             // font 2: 80 high
        // 0x0000FF is red in the record's byte order. Alignment value 6 centres the text on its
        // anchor.
        emf.rec(24, 0x0000FF).rec(22, 6);                        // red text, centred
        // "iiii" at (500, 500) with advances of 150 each: far wider than it measures
        int[] text = new int[19];
        // Offsets count from the record start, and each value sits at byte 8 + 4·index. So 76
        // points at text[17], where the four 'i' characters sit two per int. 84 points at index
        // 19, the first advance appended by concat.
        text[7] = 500; text[8] = 500; text[9] = 4; text[10] = 76; text[16] = 84;
        text[17] = 'i' | 'i' << 16; text[18] = 'i' | 'i' << 16;
        emf.rec(84, concat(text, new int[]{150, 150, 150, 150}));
        MainActivity a = App.open(App.write(tmp.getRoot(), "text.dft", TestFiles.cfb(emf.bytes())));
        App.layout(a);
        Bitmap b = App.shot(App.find(App.root(a), SheetView.class));
        int lineX = -1, minX = Integer.MAX_VALUE, maxX = -1;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) {
            int p = b.getPixel(x, y);
            int r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, bl = p & 0xFF;
            // Blue pixels belong to the line, and the last one found gives lineX. Red pixels
            // belong to the text, and their span gives minX and maxX.
            if (bl > 200 && r < 80 && g < 80) lineX = x;
            if (r > 200 && g < 80 && bl < 80) { minX = Math.min(minX, x); maxX = Math.max(maxX, x); }
        }
        assertTrue(lineX + " " + minX + " " + maxX, maxX > minX && lineX > 0);
        // The middle of the red span must lie within 4 px of the line, which runs straight down
        // from the anchor.
        assertEquals(lineX, (minX + maxX) / 2f, 4);
    }

    /** A 100 x 60 mm page: a circle at (30, 40) r 10, an arc over (70, 40) and a line 3 mm below the top. */
    @Test public void sheetPageReachesTheEditorWhole() throws Exception {
        TestFiles.Emf emf = new TestFiles.Emf(1000, 600, 100, 60).rect(0, 0, 1000, 600);
        // The ellipse box (200,100)–(400,300) gives centre (300,200) units, which is (30,20) mm
        // from the top. The editor's y counts up from the bottom of the 60 mm page, so the centre
        // is (30,40). The arc's box (600,100)–(800,300) gives centre (70,40) mm. Its start point
        // (800,200) and end point (600,200) become (80,40) and (60,40).
        emf.rec(42, 200, 100, 400, 300).rec(45, 600, 100, 800, 300, 800, 200, 600, 200);
        // The line lies at y 30 units, 3 mm below the top, and runs from x 10 to 50 mm.
        emf.rec(27, 100, 30).rec(54, 500, 30);
        MainActivity a = App.open(App.write(tmp.getRoot(), "page.dft", TestFiles.cfb(emf.bytes())));
        App.tap(a, "Editor");
        SketchView sv = App.find(App.root(a), SketchView.class);
        Sketch.Ent circle = null, arc = null;
        for (Sketch.Ent e : sv.doc().ents) {
            if (e.type == Sketch.CIRCLE) circle = e;
            // The arc is taken as the type 2 entity whose bounds entry 0 exceeds 55. The arc spans
            // 60 to 80, while the page border starts at 0.
            if (e.type == 2 && e.bounds()[0] > 55) arc = e;
        }
        assertEquals(30, circle.p[0], 1e-3f); assertEquals(40, circle.p[1], 1e-3f); assertEquals(10, circle.r, 1e-3f);
        // the arc runs counter-clockwise from its start radial at (80, 40) to its end radial at (60, 40), over the top
        assertTrue(!arc.closed && arc.p[0] == 80 && arc.p[arc.p.length - 2] == 60);
        // A radius of 10 about y 40, drawn over the top, gives a highest y of 50 and a lowest of
        // 40.
        assertEquals(50, arc.bounds()[3], 1e-3f); assertEquals(40, arc.bounds()[1], 1e-3f);
        // the line is drawn: its row differs from the empty row 4 mm below it
        Bitmap b = App.shot(sv);
        float[] r = sv.sheetRectOnScreen();
        // x is 15 mm along the line, and y is 57 mm up from the sheet's bottom edge r[3], which is
        // 3 mm below the top.
        int x = Math.round(r[0] + 15 * sv.scalePxPerMm()), y = Math.round(r[3] - 57 * sv.scalePxPerMm());
        // The reference pixel is 4 mm lower on screen, clear of the line. Any pixel within 3 px of
        // y that differs from it counts as ink.
        int bg = b.getPixel(x, y + Math.round(4 * sv.scalePxPerMm())), ink = 0;
        for (int dy = -3; dy <= 3; dy++) if (b.getPixel(x, y + dy) != bg) ink++;
        assertTrue(ink > 0);
    }

    static byte[] dxfLine(int x1, int y1) {
        // The line runs from the origin to (x1, y1).
        return ("0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n0\n20\n0\n11\n" + x1 + "\n21\n" + y1
                + "\n0\nENDSEC\n0\nEOF\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Test public void mtextReachesTheEditorWhole() throws Exception {
        // In DXF, group 3 holds a leading chunk and group 1 the last one. The trailing space in
        // "NOTE: ALL EDGES " supplies the gap when they are joined.
        String dxf = "0\nSECTION\n2\nENTITIES\n0\nMTEXT\n8\n0\n10\n10\n20\n10\n40\n3.5\n3\nNOTE: ALL EDGES \n1\nBROKEN 0.5\n0\nENDSEC\n0\nEOF\n";
        MainActivity a = App.open(App.write(tmp.getRoot(), "note.dxf", dxf.getBytes(StandardCharsets.US_ASCII)));
        assertEquals("NOTE: ALL EDGES BROKEN 0.5", App.find(App.root(a), SketchView.class).doc().ents.get(0).text);
    }

    @Test public void openedDrawingsAutosaveUnderTheirOwnNames() throws Exception {
        MainActivity a = App.open(App.write(tmp.getRoot(), "plan.dxf", dxfLine(50, 0)));
        assertEquals("plan", App.find(App.root(a), SketchView.class).doc().name);
        a.onBackPressed();
        App.pick(a, App.write(tmp.getRoot(), "other.dxf", dxfLine(0, 70)));
        a.onBackPressed();
        File dir = new File(a.getExternalFilesDir(null), "drawings");
        // Each drawing must have its own .sedg file under "drawings". The two lines differ, (50,0)
        // against (0,70), so the two files must differ too.
        String plan = new String(Files.readAllBytes(new File(dir, "plan.sedg").toPath()), StandardCharsets.UTF_8);
        String other = new String(Files.readAllBytes(new File(dir, "other.sedg").toPath()), StandardCharsets.UTF_8);
        assertTrue(!plan.equals(other));
    }

    @Test public void keysReachTheDrawing() throws Exception {
        MainActivity a = App.open(App.write(tmp.getRoot(), "plan.dxf", dxfLine(50, 0)));
        App.tap(a, "Modify");
        App.tap(a, "Select All");
        App.key(a, KeyEvent.KEYCODE_FORWARD_DEL, 0);
        // After Select All and forward delete, no LINE entity may remain.
        for (Sketch.Ent e : App.find(App.root(a), SketchView.class).doc().ents) assertTrue(e.type != Sketch.LINE);
    }

    private static int[] concat(int[] a, int[] b) {
        // The result is a followed by b. It is used to append the advances after the text record's
        // fixed part.
        int[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
