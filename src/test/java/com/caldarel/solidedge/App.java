/*
 * Test helper: runs MainActivity as a user would, opening files through VIEW intents, tapping
 * views by their text and taking pictures of the screen.
 */
package com.caldarel.solidedge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

final class App {
    private App() {
    }

    /** Starts the app on the file (null: a launcher start) and waits for it to show. */
    static MainActivity open(File f) throws Exception {
        Intent i = f == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        StartApp.settle();
        return a;
    }

    static File write(File dir, String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
        return f;
    }

    static View root(MainActivity a) { return a.getWindow().getDecorView(); }

    /** Opens another file as the system's file picker hands it back. */
    static void pick(MainActivity a, File f) throws Exception {
        a.onOpenFile();
        Intent asked = org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(a).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        StartApp.settle();
    }

    /** Starts a new drawing from Home and returns its canvas. */
    static SketchView newDrawing(MainActivity a) throws Exception {
        tap(a, "New drawing");
        tap(a, "Create");
        layout(a);
        return find(root(a), SketchView.class);
    }

    /** Arms a ribbon tool: its tab, then the page that holds its card (four cards a page). */
    static void tool(MainActivity a, String tab, String label) throws Exception {
        tap(a, tab);
        for (com.caldarel.solidedge.core.Ribbon.Tab t : com.caldarel.solidedge.core.Ribbon.TABS) {
            if (!t.en.equals(tab)) continue;
            for (int i = 0; i < t.tools.length; i++) {
                if (!t.tools[i].en.equals(label) || i < 4) continue;
                // the page dots stand beside the row of cards, each card tagged with its tool
                ViewGroup stack = (ViewGroup) root(a).findViewWithTag(t.tools[0].key).getParent().getParent();
                ((ViewGroup) stack.getChildAt(1)).getChildAt(i / 4).performClick();
                StartApp.settle();
            }
        }
        tap(a, label);
    }

    static void key(MainActivity a, int code, int meta) {
        a.dispatchKeyEvent(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, code, 0, meta));
    }

    /** The first view of that class under v, shown or not, or null. */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** The last shown text view that reads s, else the last whose text starts with s, or null. */
    static TextView text(View v, String s) {
        java.util.List<TextView> l = texts(v, s);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Shown text views that read s, in tree order; those that only start with s when none does. */
    private static java.util.List<TextView> texts(View v, String s) {
        java.util.List<TextView> whole = new java.util.ArrayList<>(), start = new java.util.ArrayList<>();
        collect(v, s, whole, start);
        return whole.isEmpty() ? start : whole;
    }

    private static void collect(View v, String s, java.util.List<TextView> whole, java.util.List<TextView> start) {
        if (v instanceof TextView && v.isShown()) {
            String t = ((TextView) v).getText().toString();
            if (t.equals(s)) whole.add((TextView) v);
            else if (t.startsWith(s)) start.add((TextView) v);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s, whole, start);
    }

    /** Taps the text's nearest clickable view, as a finger would. */
    static void tap(MainActivity a, String s) throws Exception {
        layout(a);
        // the last one that a finger can tap: a clickable view holds it
        View target = null;
        for (TextView t : texts(root(a), s))
            for (Object p = t; p instanceof View; p = ((View) p).getParent())
                if (((View) p).isClickable()) { target = (View) p; break; }
        if (target == null) throw new AssertionError("no view shows " + s);
        target.performClick();
        StartApp.settle();
        layout(a);
    }

    static void layout(MainActivity a) {
        View r = root(a);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 1920);
    }

    /** A touch event with one finger at each x, y pair. */
    static MotionEvent fingers(long t, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
        }
        return MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The view drawn alone at its laid-out size. */
    static Bitmap shot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static int count(Bitmap b, int argb) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == argb) n++;
        return n;
    }

    /**
     * The device's Downloads collection, which Robolectric lacks: each insert becomes a file of
     * that display name in dir. Register with Robolectric.setupContentProvider(Downloads.class,
     * "media").
     */
    public static final class Downloads extends android.content.ContentProvider {
        static File dir;
        private final java.util.List<String> names = new java.util.ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, android.content.ContentValues v) {
            names.add(v.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
            return android.content.ContentUris.withAppendedId(uri, names.size() - 1);
        }

        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = new File(dir, names.get((int) android.content.ContentUris.parseId(uri)));
            return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_WRITE_ONLY
                    | android.os.ParcelFileDescriptor.MODE_CREATE | android.os.ParcelFileDescriptor.MODE_TRUNCATE);
        }

        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }
}
