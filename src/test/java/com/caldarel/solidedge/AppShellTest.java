/*
 * Robolectric tests that drive MainActivity through its shell: a file handed over while startup is
 * still running, language and theme toggles carrying from Home to a viewer opened later, Back
 * closing sheets before screens, input-device detection, unreadable files and the direction of the
 * header's back icon. Most tests begin with App.open, using a binary STL box from LoaderTest
 * written into a fresh TemporaryFolder. They then tap labels, send Back or pick another file, and
 * assert on the view tree reached from App.root. The device tests reset Hardware's static fields
 * by reflection before each start, so each start sees only the devices that test adds.
 */
package com.caldarel.solidedge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;

import com.caldarel.solidedge.core.Sketch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppShellTest {
    /**
     * Each test gets a new empty directory that is removed afterwards, so files written by one
     * test are not seen by the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the eight-corner, twelve-facet binary STL under the name box.stl on each call, so a
     * test that picks it twice writes it twice.
     */
    private File box() throws Exception {
        return App.write(tmp.getRoot(), "box.stl", LoaderTest.binaryBox());
    }

    @Test public void fileHandedOverDuringTheSplashStaysOpen() throws Exception {
        // setup() takes the activity through create, start and resume with a plain launcher
        // intent, so no file is open when the file intent arrives.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Advances the paused main looper by 300 ms of simulated time only, so startup work due
        // later has not run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The file arrives as a new ACTION_VIEW intent to the running activity rather than as a
        // second activity.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(box())));
        // Thread.sleep lets real time pass, which the looper's simulated clock does not cover;
        // StartApp.settle runs afterwards.
        Thread.sleep(500);
        StartApp.settle();
        // The test passes only if a ModelView is in the tree, meaning the file that arrived
        // mid-startup is shown.
        assertNotNull(App.find(App.root(c.get()), ModelView.class));
    }

    /** Arabic lays Home and a viewer opened afterwards right to left, in Arabic. */
    @Test public void languageToggleReachesHomeAndTheNextViewer() throws Exception {
        MainActivity a = App.open(box());
        // Back leaves the viewer for Home, where the search EditText is checked next.
        a.onBackPressed();
        App.tap(a, "EN");
        // Layout runs so the resolved layout direction reflects the toggle before it is read.
        App.layout(a);
        assertEquals(View.LAYOUT_DIRECTION_RTL, App.find(App.root(a), android.widget.EditText.class).getLayoutDirection());
        // Opening a second file after the toggle checks a viewer built after the change, not only
        // views that already existed.
        App.pick(a, box());
        App.layout(a);
        assertEquals(View.LAYOUT_DIRECTION_RTL, App.find(App.root(a), ModelView.class).getLayoutDirection());
        // The English heading "Model Views" must be absent from the new viewer.
        assertNull(App.text(App.root(a), "Model Views"));
    }

    @Test public void themeToggleReachesTheNextViewer() throws Exception {
        MainActivity a = App.open(box());
        a.onBackPressed();
        // Ui.BG is static, so its value is saved before the toggle to compare against afterwards.
        int light = Ui.BG;
        a.onToggleTheme();
        App.pick(a, box());
        // Walks up from the ModelView's parent to the first ancestor whose background is a plain
        // ColorDrawable.
        View viewer = (View) App.find(App.root(a), ModelView.class).getParent();
        while (!(viewer.getBackground() instanceof ColorDrawable)) viewer = (View) viewer.getParent();
        // Both must hold: the toggle changed Ui.BG, and the new viewer's background uses the
        // changed value.
        assertTrue(Ui.BG != light && ((ColorDrawable) viewer.getBackground()).getColor() == Ui.BG);
    }

    @Test public void backClosesTheOpenSheetFirst() throws Exception {
        // A null file opens the activity on Home with nothing loaded.
        MainActivity a = App.open(null);
        App.tap(a, "New drawing");
        // Back must only close the New drawing sheet: the activity keeps running and Home's button
        // is still there.
        a.onBackPressed();
        assertFalse(SheetDialog.isOpen());
        assertFalse(a.isFinishing());
        assertNotNull(App.text(App.root(a), "New drawing"));
        // A sheet left behind on Home when a file arrives takes no Back from the viewer.
        App.tap(a, "About Solid Edge");
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(box())));
        StartApp.settle();
        // A sheet opened on the viewer meanwhile leaves Home's About closable from Home.
        App.tap(a, "PathFinder");
        // The first Back closes the viewer's PathFinder sheet and the second leaves the viewer, so
        // neither reaches the About sheet on Home.
        a.onBackPressed();
        a.onBackPressed();
        // With no ModelView left, both Backs were spent on the viewer.
        assertNull(App.find(App.root(a), ModelView.class));
        // The About sheet from Home is closed by its own Close button, and its text must then be
        // gone.
        App.tap(a, "Close");
        assertNull(App.text(App.root(a), "SE_V_51"));
    }

    /**
     * Builds an InputDevice where only id, sources and keyboard type vary; the name is derived
     * from the id.
     */
    private static InputDevice device(int id, int sources, int keyboardType) {
        return new InputDevice.Builder().setId(id).setName("device " + id).setSources(sources).setKeyboardType(keyboardType).build();
    }

    /** Starts the app with these devices plugged in, the device tracking fresh. */
    private static MainActivity startWith(InputDevice... devices) throws Exception {
        // Clearing the cached manager, the known-device collection and both flags makes Hardware
        // start from nothing instead of from a previous test's state.
        ReflectionHelpers.setStaticField(Hardware.class, "manager", null);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getStaticField(Hardware.class, "known"), "clear");
        Hardware.mouseAttached = Hardware.keyboardAttached = false;
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        ShadowInputManager sim = Shadow.extract(im);
        // Removes every device the shadow reports, so only the ones passed in are present when the
        // activity starts.
        for (int id : im.getInputDeviceIds()) sim.removeInputDevice(id);
        for (InputDevice d : devices) sim.addInputDevice(d);
        return App.open(null);
    }

    /** A phone's virtual keyboard and volume keys are no keyboard; a mouse is announced over Home. */
    @Test public void startupCountsOnlyRealKeyboardsAndItsNoticeShows() throws Exception {
        // A keyboard with id -1, a non-alphabetic keyboard and a mouse: the search field must
        // still show the soft keyboard on focus, so neither keyboard counted, while the mouse
        // notice appears.
        MainActivity a = startWith(device(-1, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC),
                device(3, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC),
                device(7, InputDevice.SOURCE_MOUSE, InputDevice.KEYBOARD_TYPE_NONE));
        assertTrue(App.find(App.root(a), android.widget.EditText.class).getShowSoftInputOnFocus());
        assertNotNull(App.text(App.root(a), "Mouse connected to the phone"));
        assertNotNull(App.text(App.root(a), "New drawing"));
        // A rotation lets go of the old activity's search field.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StartApp.settle();
        MainActivity old = c.get();
        c.recreate();
        StartApp.settle();
        // No view in the list may belong to the instance that recreation destroyed.
        for (Object f : ReflectionHelpers.<java.util.List<?>>getStaticField(Hardware.class, "fields"))
            assertTrue(((View) f).getContext() != old);
    }

    /** The framework drops an unplugged device before it tells the listener. */
    @Test public void unpluggedKeyboardIsAnnounced() throws Exception {
        MainActivity a = startWith(device(9, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC));
        assertTrue(Hardware.keyboardAttached);
        InputManager im = a.getSystemService(InputManager.class);
        ((ShadowInputManager) Shadow.extract(im)).removeInputDevice(9);
        // Calls the listener Hardware keeps in a static field directly, as the framework's removal
        // callback would.
        ReflectionHelpers.<InputManager.InputDeviceListener>getStaticField(Hardware.class, "listener").onInputDeviceRemoved(9);
        assertFalse(Hardware.keyboardAttached);
        // Notice.lastText holds the last notice shown, so its exact English wording is asserted.
        assertEquals("Mouse and keyboard disconnected from the phone", Notice.lastText);
    }

    @Test public void unreadableDrawingsReachTheNoteAndSavedOnesOpen() throws Exception {
        // Plain ASCII text that parses as neither DXF nor a saved drawing.
        byte[] garbage = "not a drawing at all\n".getBytes(StandardCharsets.US_ASCII);
        // The file extension decides which format the note names: DXF here, SEDG for the next
        // file.
        MainActivity a = App.open(App.write(tmp.getRoot(), "garbage.dxf", garbage));
        assertNull(App.find(App.root(a), SketchView.class));
        assertNotNull(App.text(App.root(a), "No readable drawing in this file (DXF)"));
        App.pick(a, App.write(tmp.getRoot(), "garbage.sedg", garbage));
        assertNotNull(App.text(App.root(a), "No readable drawing in this file (SEDG)"));
        // An empty Sketch.Doc serialised by saveText is a valid drawing and must open a
        // SketchView.
        App.pick(a, App.write(tmp.getRoot(), "empty.sedg", new Sketch.Doc().saveText().getBytes(StandardCharsets.UTF_8)));
        assertNotNull(App.find(App.root(a), SketchView.class));
    }

    /** The header's back arrow has its point on the left, its arms on the right. */
    @Test public void backArrowPointsBack() throws Exception {
        MainActivity a = App.open(box());
        App.layout(a);
        // Renders the first shown BACK icon into a bitmap so its pixels can be scanned.
        Bitmap b = App.shot(backIcon(App.root(a)));
        // left starts at the bitmap width and shrinks with each opaque pixel found further left;
        // leftRow keeps that pixel's row, or -1 if none is found.
        int left = b.getWidth(), leftRow = -1;
        // Because x must be below left, a later row only wins with a strictly smaller x, so ties
        // go to the upper row.
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < left; x++)
            if (Color.alpha(b.getPixel(x, y)) > 128) { left = x; leftRow = y; }
        // The tip must lie within an eighth of the height from the middle row; on a 48 px icon
        // rows 18 to 30 pass.
        assertEquals(b.getHeight() / 2f, leftRow, b.getHeight() / 8f);
    }

    /**
     * Depth-first search that returns the first IconView of kind BACK that is shown, or null;
     * hidden back icons are skipped.
     */
    private static IconView backIcon(View v) {
        if (v instanceof IconView && ((IconView) v).kind() == IconView.BACK && v.isShown()) return (IconView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            IconView found = backIcon(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
