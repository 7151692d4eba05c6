/*
 * Runs the single activity that boots the app, routes opened files to the right screen and
 * persists drawings. A VIEW intent or picked document URI is parked in pending, loaded on a
 * background thread by Loader, then posted back to the main thread and routed by showViewer:
 * sketch text and DXF open in the editable sketch screen, everything else in the 3D/sheet viewer.
 * Every screen swap replaces the children of one FrameLayout, and cur records which screen root is
 * showing; later routing (back, language rebuild, notice placement) compares cur against each
 * screen's root. Drawings are saved as .sedg files in an app-private folder and each save is also
 * added to Recents.
 */
package com.caldarel.solidedge;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldarel.solidedge.core.DxfFile;
import com.caldarel.solidedge.core.Emf;
import com.caldarel.solidedge.core.Mesh;
import com.caldarel.solidedge.core.Primitives;
import com.caldarel.solidedge.core.SheetImport;
import com.caldarel.solidedge.core.Sketch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Coordinator — owns the lifecycle, the single fixed root, and top-level routing. */
public class MainActivity extends Activity implements HomeScreen.Host,
        ViewerScreen.Host, SketchScreen.Host {

    /**
     * Request code for the document picker; onActivityResult handles only results that carry this
     * code.
     */
    private static final int REQ_OPEN = 41;

    private FrameLayout container;   // THE single root content view (swapped only)
    private HomeScreen home;
    private ViewerScreen viewer;
    private SketchScreen sketch;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Set by readIntent and cleared only when a load finishes, so a file delivered during the
     * splash is opened when the splash timer fires instead of Home.
     */
    private Uri pending;             // URI waiting behind the splash
    /**
     * Set only by onEditSheet; while true, leaving the sketch returns to lastResult's sheet viewer
     * instead of Home.
     */
    private boolean editingSheet;    // Sketch was opened by Edit from a page/table sheet.
    /**
     * True on both the viewer and the sketch screen, false on Home; onBackPressed uses it to
     * decide between returning Home and letting the system finish the activity.
     */
    private boolean onViewer = false;
    private FrameLayout cur;         // current top-level content root
    /**
     * Updated only on the viewer path of showViewer, so opening a sketch or DXF never overwrites
     * the sheet that an Edit came from.
     */
    private Loader.Result lastResult; // remembered so a language flip can rebuild it

    // -------------------------------------------------------------------- boot
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Language and theme are applied before any view is built, because screens read their text
        // and colours when they are constructed.
        Lang.apply(this);
        Ui.applyTheme(Prefs.dark(this));
        container = new FrameLayout(this);
        container.setBackgroundColor(Ui.BG);
        setContentView(container);       // called exactly once — never re-set
        // Device notices go above the container, whose screens the splash and each swap clear.
        Hardware.attach(this, (FrameLayout) findViewById(android.R.id.content));
        // The intent is read before the splash is shown so the splash timer already knows whether
        // a file is waiting.
        readIntent(getIntent());
        showSplash();
    }

    @Override protected void onNewIntent(Intent i) {   // second VIEW intent, same instance
        super.onNewIntent(i);
        // setIntent makes later getIntent calls see this intent rather than the one that started
        // the activity.
        setIntent(i);
        readIntent(i);
        // The file opens straight over whatever screen is showing; while the splash is up (no
        // screen yet) its timer opens it.
        if (pending != null && cur != null) openUri(pending);
    }

    private void readIntent(Intent i) {
        if (i == null) return;
        // Only VIEW intents that carry a URI set pending; launcher starts and other actions leave
        // it as it was.
        if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
            pending = i.getData();
        }
    }

    // ---------------------------------------------------------------- screens
    private void showSplash() {
        LinearLayout l = Ui.column(this);
        l.setBackground(Ui.gradient(0xFF0E1220, 0xFF05070C, 0f));
        l.setGravity(Gravity.CENTER);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        l.addView(logo, Ui.lp(Ui.dp(this, 132),
                Ui.dp(this, 132)));

        // Wordmark under the logo.
        LinearLayout brand = Brand.view(this, 26f);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        blp.topMargin = Ui.dp(this, 24);
        brand.setLayoutParams(blp);
        l.addView(brand);

        // Version label under the wordmark.
        TextView ver = Ui.text(this, Brand.VERSION, 13, 0xFF93A1B8, false);
        ver.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        plp.topMargin = Ui.dp(this, 8);
        ver.setLayoutParams(plp);
        l.addView(ver);

        // Clears the container before adding the splash, keeping one screen in the root at a time.
        container.removeAllViews();
        container.addView(l, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The timer runs on the main-thread handler; the isFinishing check stops it from building
        // a screen after the activity is closing.
        ui.postDelayed(new Runnable() { @Override public void run() {
            if (isFinishing()) return;
            if (pending != null) openUri(pending);
            else showHome();
        }}, 1100);
    }

    private void showHome() {
        onViewer = false;
        // Home is built once and reused; on later visits only its recents list is refreshed.
        if (home == null) home = new HomeScreen(this, this);
        else home.fillRecents();
        container.removeAllViews();
        container.addView(home.root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        cur = home.root;
    }

    private void showViewer(Loader.Result r) {
        // An opened drawing takes its file's name without the extension, so that its autosave
        // cannot overwrite another drawing's file.
        int dot = r.name.lastIndexOf('.');
        String base = dot > 0 ? r.name.substring(0, dot) : r.name;
        // Sketch text is routed to the editor when it reads, or when the app saved it (an empty
        // drawing); an already parsed r.sketch is preferred over parsing r.text again.
        if (r.text != null && "SEDG".equals(r.format) && (r.ok() || r.text.startsWith("SEDG1"))) {
            Sketch.Doc d = r.sketch != null ? r.sketch : Sketch.Doc.loadText(r.text);
            d.name = base;
            showSketch(d, r.name);
            return;
        }
        // Readable DXF text is converted into a sketch document; an unreadable file, like any
        // other, reaches the viewer's note.
        if (r.text != null && "DXF".equals(r.format) && r.ok()) {
            Sketch.Doc d = DxfFile.read(r.text);
            d.name = base;
            showSketch(d, r.name);     // open as an editable drawing
            return;
        }
        // Only formats that reach this point become lastResult, which the sketch's back and sheet
        // buttons can later return to.
        onViewer = true;
        lastResult = r;
        // The viewer is reused across files; rebuild sets it to null to force a fresh build in the
        // new language.
        if (viewer == null) viewer = new ViewerScreen(this, this);
        container.removeAllViews();
        container.addView(viewer.root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        cur = viewer.root;
        viewer.show(r);
    }

    private void showSketch(Sketch.Doc d, String preferredName) {
        onViewer = true;
        // The sheet-edit flag survives only when the document carries a sheet background; any
        // plain drawing clears it.
        if (d == null || d.sheetBg == null) editingSheet = false;
        if (d.name == null || d.name.isEmpty()) {
            // Every created/opened drawing has a real document name; fall back
            // to the SolidEdge_N sequence when none was given.
            d.name = preferredName == null || preferredName.isEmpty()
                    ? nextDrawingName() : preferredName;
        }
        // A new sketch screen is built on every call, so a language or theme change picks up the
        // current settings.
        sketch = new SketchScreen(this, this, d, Prefs.dark(this), Lang.arabic);
        container.removeAllViews();
        container.addView(sketch.root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        cur = sketch.root;
    }

    // ----------------------------------------------------------------- loading
    private void openUri(final Uri u) {
        // The busy label is added on top of the current screen rather than replacing it, so the
        // user keeps seeing the old screen until loading ends.
        final TextView busy = Ui.text(this, Lang.t("Opening the file\u2026", "بيفتح الملف…"), 15, Ui.TEXT, false);
        busy.setGravity(Gravity.CENTER);
        busy.setBackground(Ui.roundStroke(Ui.PANEL, Ui.LINE, Ui.dp(this, 18)));
        Ui.pad(busy, this, 22, 18, 22, 18);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        container.addView(busy, plp);

        // Loader.load runs off the main thread; everything that touches views is posted back
        // through the ui handler.
        new Thread(new Runnable() { @Override public void run() {
            final Loader.Result r = Loader.load(MainActivity.this, u);
            ui.post(new Runnable() { @Override public void run() {
                // The overlay is removed before showViewer swaps the whole container, and pending
                // is cleared so the splash timer cannot open the same URI again.
                container.removeView(busy);
                pending = null;
                showViewer(r);
                // A broken file is still "opened": it lands in Recents as well.
                Recents.add(MainActivity.this, r.name, r.format, u.toString(), r.bytes);
                // Refreshes Home's list even when Home is not visible, so it is current the next
                // time it is shown.
                if (home != null) home.fillRecents();
            }});
        }}, "load").start();
    }

    // ------------------------------------------------------------------- host
    @Override public void onOpenFile() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE and any MIME type lets the user pick any
        // readable file from a document provider.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try { startActivityForResult(i, REQ_OPEN); }
        catch (Exception ex) {
            // Reached when no activity can handle the picker intent; the warning goes on the
            // current screen.
            Notice.warn(this, currentRoot(), Lang.t("No file manager available", "مفيش تطبيق ملفات متاح"));
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker, a foreign request code or a result without a URI is ignored.
        if (req == REQ_OPEN && res == RESULT_OK && data != null && data.getData() != null) {
            Uri u = data.getData();
            // Asking for persistable read permission lets the Recents entry reopen this URI later;
            // providers that refuse it only lose that, and the file still opens now.
            try { getContentResolver()
                    .takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ignored) {}
            openUri(u);
        }
    }

    @Override public void onOpenRecent(Recents.Item it) {
        // Uri.parse failures are caught and reported as an unavailable file; read errors inside
        // the loader are not thrown here, since loading happens on the background thread.
        try { openUri(Uri.parse(it.uri)); }        // same URI path as every other opener
        catch (Exception e) { Notice.warn(this, currentRoot(), Lang.t("That file is not available", "الملف مش متاح")); }
    }

    /**
     * Primitives are shown in the viewer but never pass through openUri, so they are not added to
     * Recents.
     */
    @Override public void onNewPart() {
        // Choosing a primitive builds the mesh into the same Loader.Result
        // the viewer already knows how to show.
        FrameLayout host = homeRoot();
        Surfaces.newPart(this, host, new Surfaces.Pick() {
            @Override public void on(int choice) {
                Mesh m; String name;
                // Choices 0 to 8 map to fixed primitives; any other index, including 9, falls to
                // the spring.
                switch (choice) {
                    case 0: m = Primitives.box(120f, 80f, 50f);
                            name = Lang.t("Box", "مكعب"); break;
                    case 1: m = Primitives.cylinder(45f, 110f, 48);
                            name = Lang.t("Cylinder", "أسطوانة"); break;
                    case 2: m = Primitives.sphere(55f, 48);
                            name = Lang.t("Sphere", "كرة"); break;
                    case 3: m = Primitives.cone(50f, 110f, 48);
                            name = Lang.t("Cone", "مخروط"); break;
                    case 4: m = Primitives.torus(60f, 22f, 48);
                            name = Lang.t("Torus", "طارة"); break;
                    case 5: m = Primitives.pyramid(100f, 100f, 80f);
                            name = Lang.t("Pyramid", "هرم"); break;
                    case 6: m = Primitives.wedge(110f, 70f, 60f);
                            name = Lang.t("Wedge", "إسفين"); break;
                    case 7: m = Primitives.hexPrism(55f, 90f);
                            name = Lang.t("Hex prism", "منشور سداسي"); break;
                    case 8: m = Primitives.tube(55f, 30f, 90f, 48);
                            name = Lang.t("Tube", "أنبوبة"); break;
                    default: m = Primitives.spring(45f, 8f, 28f, 4, 44);
                            name = Lang.t("Spring", "سوستة"); break;
                }
                Loader.Result r = new Loader.Result();
                // The name gets a .par suffix and the format "PART"; bytes is 0 because no file
                // backs the mesh.
                r.name = name + ".par";
                r.format = "PART";
                r.mesh = m;
                r.bytes = 0;
                showViewer(r);
            }
        });
    }

    @Override public void onAbout() {
        FrameLayout host = currentRoot();
        Surfaces.about(this, host, new Runnable() {
            // The About surface receives a callback that flips the language through setLanguage.
            @Override public void run() { setLanguage(!Lang.arabic); }
        });
    }

    @Override public void onSketchBack() {
        // Autosaves before any routing, so the drawing is on disk whichever screen comes next.
        saveOpenDrawing();
        // Returns to the sheet only when this sketch came from Edit and lastResult is still a
        // sheet; otherwise it goes Home.
        if (editingSheet && lastResult != null && lastResult.isSheet()) {
            // Edit belongs to the page table that opened Sketch, not to Home Recents.
            editingSheet = false;
            showViewer(lastResult);
            return;
        }
        editingSheet = false;
        showHome();
    }

    @Override public void onSheet2D() {
        // Same autosave-then-route rule as onSketchBack, but it ignores editingSheet and goes to
        // whatever sheet was last viewed, then switches it to the 2D view.
        saveOpenDrawing();
        if (lastResult != null && lastResult.isSheet()) {
            editingSheet = false;
            showViewer(lastResult);
            if (viewer != null) viewer.show2D();
            return;
        }
        editingSheet = false;
        showHome();
    }

    @Override public void onSheet3D() {
        // Mirrors onSheet2D, but ends in the 3D view.
        saveOpenDrawing();
        if (lastResult != null && lastResult.isSheet()) {
            editingSheet = false;
            showViewer(lastResult);
            if (viewer != null) viewer.show3D();
            return;
        }
        editingSheet = false;
        showHome();
    }

    @Override public void onEditSheet(Emf.Page page, String sourceName) {
        if (page == null) return;
        Sketch.Doc d = new Sketch.Doc();
        d.name = nextDrawingName();
        // A zero or negative width counts as landscape; otherwise landscape means width at least
        // height. Example: a 297 x 210 mm page gives landscape, a 210 x 297 mm page gives
        // portrait.
        d.landscape = page.mmW <= 0 || page.mmW >= page.mmH;
        // Either side of 400 mm or more selects A3, else A4; a 420 x 297 page is A3, a 297 x 210
        // page A4.
        d.sheet = page.mmW >= 400f || page.mmH >= 400f ? "A3" : "A4";
        // Custom size is kept only when both sides exceed 1 mm, with the longer side placed along
        // the chosen orientation; 210 x 297 portrait gives customW 210 and customH 297.
        if (page.mmW > 1f && page.mmH > 1f) {
            d.customW = d.landscape ? Math.max(page.mmW, page.mmH) : Math.min(page.mmW, page.mmH);
            d.customH = d.landscape ? Math.min(page.mmW, page.mmH) : Math.max(page.mmW, page.mmH);
        }
        // Setting sheetBg keeps showSketch from clearing editingSheet, which is set just before
        // the sketch opens.
        d.sheetBg = page;
        d.sheetName = sourceName == null ? "" : sourceName;
        d.sheetImported = true;
        // Import the page's content into the new drawing.
        SheetImport.into(d, page);
        // Set before showSketch so back and Sheet buttons return to the viewer that launched this
        // edit.
        editingSheet = true;
        showSketch(d, d.name);
    }

    /** Header SAVE — writes the drawing text into the drawings folder. */
    @Override public void onSketchSave(String text, String name) {
        try {
            // drawingFile normalises the name and always yields a .sedg file in the drawings
            // folder; an existing file of that name is overwritten.
            File f = drawingFile(name);
            try (FileOutputStream os = new FileOutputStream(f)) { os.write(text.getBytes("UTF-8")); }
            // Adds the saved file to Recents under its name without the extension and refreshes
            // Home.
            remember(f);
            Notice.ok(this, currentRoot(), Lang.t("Saved: ", "اتحفظ: ") + f.getName());
        } catch (Exception e) {
            Notice.warn(this, currentRoot(), Lang.t("Could not save the file", "مش قادر أحفظ الملف"));
        }
    }

    @Override public void onSketchRename(String oldName, String newName) {
        try {
            File oldFile = drawingFile(oldName);
            File newFile = drawingFile(newName);
            if (sketch != null) {
                Sketch.Doc d = sketch.view().doc();
                // Strips the five-character ".sedg" suffix that drawingFile always appends; "Part
                // A" becomes "Part A.sedg" and then "Part A" again.
                d.name = newFile.getName().substring(0, newFile.getName().length() - 5);
                // Writes the open document under the new name, which also adds the new file to
                // Recents.
                writeDrawing(d, d.name);
                Notice.ok(this, currentRoot(), Lang.t("Renamed to ", "اتغير اسمه لـ ") + newFile.getName());
            }
            // Once the new file is written, and when the normalised names differ, the old Recents
            // entry and old file are removed; a rename to the same file just rewrites it.
            if (!oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                Recents.remove(this, Uri.fromFile(oldFile).toString());
                if (oldFile.exists()) oldFile.delete();
            }
        } catch (Exception e) {
            Notice.warn(this, currentRoot(), Lang.t("Could not rename the file", "مش قادر أغير اسم الملف"));
        }
    }

    @Override public void onSketchOpen() { onOpenFile(); }

    @Override public void onProjectToSketch(Sketch.Doc d) {
        // An empty projection is ignored and leaves the current screen in place; a projection is
        // a new drawing and gets the next new-drawing name.
        if (d == null || d.ents.isEmpty()) return;
        d.name = nextDrawingName();
        showSketch(d, d.name);
    }

    @Override public void onExportStl(String text, String name, String detail) {
        saveToDownloads(text, name, "model/stl", detail);
    }

    @Override public void onExportStep(String text, String name, String detail) {
        // An empty STEP text means nothing to write; detail is then shown as the warning text.
        if (text == null || text.isEmpty()) {
            Notice.warn(this, noticeRoot(), detail);
            return;
        }
        saveToDownloads(text, name, "application/step", detail);
    }

    /** Header DOWNLOAD — exports the drawing as DXF or SEDG. */
    @Override public void onSketchDownload(String text, String name) {
        // The verification report on the text and open document becomes the detail shown after the
        // saved file name.
        String report = DxfFile.verify(text, sketch == null ? null : sketch.view().doc());
        // A .sedg name, in any letter case, is saved as generic binary; every other name is
        // treated as DXF.
        String mime = name.toLowerCase(Locale.US).endsWith(".sedg") ?
                "application/octet-stream" : "application/dxf";
        saveToDownloads(text, name, mime, report);
    }

    private void saveToDownloads(String text, String name, String mime, String detail) {
        try {
            // From API 29 the file goes into the shared Downloads collection under a "Solid Edge"
            // subfolder, with no storage permission needed.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Solid Edge");
                Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // If the MediaStore insert returns null, control falls through to the app-specific
                // folder below; on API 28 and lower that folder is the only path.
                if (u != null) {
                    try (OutputStream os = getContentResolver().openOutputStream(u)) {
                        os.write(text.getBytes("UTF-8"));
                    }
                    Notice.ok(this, noticeRoot(), Lang.t(
                            "Saved to Downloads/Solid Edge/", "اتحفظ في التنزيلات/Solid Edge/") + name +
                            "  ·  " + detail);
                    return;
                }
            }
            // Falls back to internal storage when external app storage is unavailable; drawingsDir
            // uses the same choice.
            File dir = getExternalFilesDir(null);
            if (dir == null) dir = getFilesDir();
            File f = new File(dir, name);
            try (FileOutputStream os = new FileOutputStream(f)) { os.write(text.getBytes("UTF-8")); }
            Notice.ok(this, noticeRoot(), Lang.t("Saved: ", "اتحفظ: ") + f.getName() + "  ·  " + detail);
        } catch (Exception e) {
            Notice.warn(this, noticeRoot(), Lang.t("Could not save the file", "مش قادر أحفظ الملف"));
        }
    }

    File drawingsDir() {
        // Same base folder as the export fallback; the drawings subfolder is created on first use.
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        File d = new File(dir, "drawings");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * New-drawing sequence: SolidEdge_1, SolidEdge_2, ...
     * The app-private drawings directory is the durable counter, Recents covers
     * imported files, and the max is used rather than "first free" so
     * renaming/deleting an old document never lets a new drawing borrow an
     * existing identity.
     */
    String nextDrawingName() {
        // Scans both saved drawing files and Recents names and takes the highest number. Example:
        // files SolidEdge_2 and SolidEdge_5 plus a recent SolidEdge_3 give SolidEdge_6.
        int high = 0;
        File d = drawingsDir();
        File[] files = d.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) high = Math.max(high, solidEdgeNumber(files[i].getName()));
        }
        for (Recents.Item item : Recents.list(this)) high = Math.max(high, solidEdgeNumber(item.name));
        return "SolidEdge_" + (high + 1);
    }

    /**
     * Returns the number after the prefix, ignoring letter case, or 0 when there is no match.
     * Example: "SolidEdge_7.sedg" loses ".sedg", matches the prefix and yields 7; "solidedge_x"
     * fails to parse and yields 0.
     */
    static int solidEdgeNumber(String nameOrFile) {
        if (nameOrFile == null) return 0;
        String n = nameOrFile.trim();
        int dot = n.lastIndexOf('.');
        // Only the last extension is removed, and only when the dot is not the first character, so
        // ".sedg" alone is kept as the whole name.
        if (dot > 0) n = n.substring(0, dot);
        if (!n.toLowerCase(Locale.US).startsWith("solidedge_")) return 0;
        try { return Integer.parseInt(n.substring("solidedge_".length())); }
        catch (Exception e) { return 0; }
    }

    File drawingFile(String name) {
        // Blank or null names get the next numbered name, so every save has a real file name.
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) n = nextDrawingName();
        // Removes an existing suffix, in any case, before one lowercase ".sedg" is added, so it is
        // never doubled. Example: "plan/v2.SEDG" becomes "plan_v2.sedg".
        if (n.toLowerCase(Locale.US).endsWith(".sedg")) n = n.substring(0, n.length() - 5);
        // Slashes of both kinds become underscores so the name cannot point into a subfolder.
        n = n.replace('/', '_').replace('\\', '_');
        return new File(drawingsDir(), n + ".sedg");
    }

    private File writeDrawing(Sketch.Doc d, String name) throws Exception {
        // Serialises the document with saveText as UTF-8; used by rename and autosave, while the
        // header SAVE writes the text it is handed.
        File f = drawingFile(name);
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(d.saveText().getBytes("UTF-8")); }
        remember(f);
        return f;
    }

    private void remember(File f) {
        String n = f.getName();
        if (n.toLowerCase(Locale.US).endsWith(".sedg")) n = n.substring(0, n.length() - 5);
        Recents.add(this, n, "SEDG", Uri.fromFile(f).toString(), f.length());
        if (home != null) home.fillRecents();
    }

    /** Autosaves the open drawing. A write failure is silent; explicit
     * SAVE/RENAME surface their own notice. */
    private void saveOpenDrawing() {
        // No sketch was ever opened, so there is nothing to autosave.
        if (sketch == null) return;
        try {
            Sketch.Doc d = sketch.view().doc();
            // A document without a name is given the next number before writing, so autosave never
            // produces a blank file name.
            if (d.name == null || d.name.trim().isEmpty()) d.name = nextDrawingName();
            writeDrawing(d, d.name);
        } catch (Exception e) {
            // Avoid an error notice every time an autosave is impossible.
        }
    }

    @Override public void onLangToggle() { setLanguage(!Lang.arabic); }

    /** Stores the language choice and rebuilds the visible screen. */
    public void setLanguage(boolean arabic) {
        // Sets the shared flag before rebuild so the rebuilt screens read the new language; Prefs
        // keeps it for the next launch.
        Lang.arabic = arabic;
        Prefs.setArabic(this, arabic);
        rebuild();
    }

    private void rebuild() {
        // Screens cache text at build time; recreate whichever is visible, and drop the cached
        // viewer so that it too is built afresh when next shown.
        boolean onViewerRoot = viewer != null && cur == viewer.root;
        viewer = null;
        if (sketch != null && cur == sketch.root) {
            Sketch.Doc d = sketch.view().doc();
            showSketch(d, d.name);
        } else if (onViewerRoot && lastResult != null) {
            showViewer(lastResult);
        } else {
            // Home, and any case where no sketch or viewer is showing, is rebuilt from scratch.
            home = null;
            showHome();
        }
    }

    /** Night mode toggle — repaint by recreating the home screen. */
    @Override public void onToggleTheme() {
        // The new preference is applied before Home is rebuilt; the result is always Home, even if
        // another screen was showing.
        Prefs.setDark(this, !Prefs.dark(this));
        Lang.apply(this);
        Ui.applyTheme(Prefs.dark(this));
        home = null;
        viewer = null;
        showHome();
    }

    @Override public void onNewDrawing() {
        FrameLayout host = homeRoot();
        Surfaces.newDrawing(this, host, new Surfaces.DrawPick() {
            @Override public void on(String size, boolean landscape) {
                // The picked sheet becomes the remembered default.
                Prefs.setSheet(MainActivity.this, size);
                Prefs.setSheetLandscape(MainActivity.this, landscape);
                Sketch.Doc d = new Sketch.Doc();
                d.name = nextDrawingName();
                d.sheet = size;
                d.landscape = landscape;
                showSketch(d, d.name);
            }
        });
    }

    @Override public void onViewerBack() { showHome(); }
    @Override public void onOpenAnother() { onOpenFile(); }

    /** Keys no view took go to the model or the drawing on screen. */
    @Override public boolean onKeyDown(int key, KeyEvent e) {
        if (viewer != null && cur == viewer.root && viewer.model().onKeyDown(key, e)) return true;
        if (sketch != null && cur == sketch.root && sketch.view().onKeyDown(key, e)) return true;
        return super.onKeyDown(key, e);
    }

    @Override public void onBackPressed() {
        // An open sheet closes first.
        if (SheetDialog.isOpen()) { SheetDialog.closeAll(); return; }
        // onViewer covers both the viewer and the sketch; only the sketch needs an autosave and
        // the sheet-return check.
        if (onViewer) {
            if (sketch != null && cur == sketch.root) {
                saveOpenDrawing();
                if (editingSheet && lastResult != null && lastResult.isSheet()) {
                    editingSheet = false;
                    showViewer(lastResult);
                    return;
                }
                editingSheet = false;
            }
            // From the viewer, or a sketch not opened by Edit, back always lands on Home; only
            // Home lets the system handle back.
            showHome();
        } else super.onBackPressed();
    }

    /** Home's root if it exists, else the container. */
    private FrameLayout homeRoot() { return home != null ? home.root : container; }

    /** Current foreground root for transient notices, else the container. */
    private FrameLayout currentRoot() { return cur != null ? cur : container; }

    /**
     * Notice layer of the visible viewer or sketch screen; otherwise the
     * current root.
     */
    private FrameLayout noticeRoot() {
        // Viewer and sketch screens supply their own notice layer; Home and the splash fall back
        // to currentRoot.
        if (viewer != null && cur == viewer.root) return viewer.noticeRoot();
        if (sketch != null && cur == sketch.root) return sketch.noticeRoot();
        return currentRoot();
    }
}
