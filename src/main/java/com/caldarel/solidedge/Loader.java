/*
 * Turns a picked content Uri into a Result. It resolves a display name, takes the lowercase
 * extension and reads the whole stream into memory. It then hands the bytes to one reader, chosen
 * by extension or, failing that, by content sniffing. Normally one payload field of Result is
 * filled (mesh, flat, sketch or doc), and ok() decides whether anything usable came out. Every
 * failure path returns a Result with a note instead of throwing, so callers check ok() and
 * otherwise show the note.
 */
package com.caldarel.solidedge;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.caldarel.solidedge.core.DxfReader;
import com.caldarel.solidedge.core.Flat2D;
import com.caldarel.solidedge.core.Mesh;
import com.caldarel.solidedge.core.NativeSheet;
import com.caldarel.solidedge.core.ObjReader;
import com.caldarel.solidedge.core.SheetBlock;
import com.caldarel.solidedge.core.Sketch;
import com.caldarel.solidedge.core.StepReader;
import com.caldarel.solidedge.core.StlReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Dispatches a picked file to the right reader/builder. STL/OBJ/STEP -> Mesh (3D);
 *  DXF -> Flat2D (2D); SEDG -> Sketch.Doc (editable 2D); native sheets -> NativeSheet.Doc. */
public final class Loader {
    public static Mesh lastMesh;       // the most recently loaded 3D model

    /**
     * Carries everything one load produced; a null payload field means that kind of content was
     * not found, and note holds the message to show when ok() is false or a reader reported
     * something.
     */
    public static final class Result {
        public String name = "file";
        public String format = "";     // STL / OBJ / STEP / DXF / SEDG / DFT / PAR …
        public String note = "";
        public Mesh mesh;              // 3D
        public Flat2D flat;            // 2D (DXF)
        public Sketch.Doc sketch;      // editable 2D (.sedg)
        public NativeSheet.Doc doc;    // 2D sheet read from a native .dft/.par/.psm/… binary
        public String text;            // raw text (DXF/SEDG)
        public boolean hasFaces;
        public long bytes = 0;
        public boolean is2D() { return flat != null; }
        public boolean isSheet() { return doc != null && !doc.pages.isEmpty(); }
        /**
         * Checks payloads in a fixed priority: a sheet with pages wins, then a sketch, then DXF
         * entities, then a mesh; a present but empty sketch returns false even if another payload
         * is set.
         */
        public boolean ok() {
            if (isSheet()) return true;
            if (sketch != null) return !sketch.ents.isEmpty();
            if (flat != null) return !flat.ents.isEmpty();
            return mesh != null && !mesh.isEmpty();
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME column; query errors are swallowed so a provider without
     * that column still falls back to the Uri path.
     */
    public static String displayName(Context ctx, Uri uri) {
        String name = null;
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = c.getString(idx);
            }
        } catch (Exception ignored) {}
        if (name == null || name.trim().isEmpty()) {
            name = uri.getLastPathSegment();
            if (name == null) name = "file"; else {
                // The last segment can still contain slashes, e.g. a document id like
                // primary:Download/part.stl, so only the text after the final slash is kept,
                // giving part.stl.
                int sl = name.lastIndexOf('/'); if (sl >= 0) name = name.substring(sl + 1);
            }
        }
        return name;
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        // Example: Part.STL gives stl, a.tar.gz gives gz, and a name with no dot gives an empty
        // string, which later routes the file to sniff.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static Result load(Context ctx, Uri uri) {
        Result r = new Result();
        r.name = displayName(ctx, uri);
        String ext = ext(r.name);
        // format starts as the uppercase extension and is overwritten by the STEP, SEDG and sniff
        // paths with the detected type.
        r.format = ext.isEmpty() ? "" : ext.toUpperCase(Locale.US);

        byte[] data;
        // Native Solid Edge files: try to read a 2-D sheet from them; anything we
        // can't read degrades to a clear message.
        boolean nativeFile =
                ext.equals("par") || ext.equals("psm") || ext.equals("asm")
                || ext.equals("dft") || ext.equals("pwd");
        try {
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) { r.note = Lang.t("Could not open the file.", "مش قادر أفتح الملف."); return r; }
            // The whole file is buffered because later steps need the full array: signature
            // checks, the binary STL size test and parsing from a fresh stream; the stream is
            // closed even if reading throws.
            try { data = StlReader.readAll(in); } finally { in.close(); }
        } catch (Exception e) {
            r.note = Lang.t("Could not read the file: ", "مش قادر أقرأ الملف: ") + e.getClass().getSimpleName();
            return r;
        }
        r.bytes = data.length;
        // Rejected here so the readers, sniffing and signature checks below never see a
        // zero-length array.
        if (data.length == 0) { r.note = Lang.t("The file is empty.", "الملف فاضي."); return r; }

        // These extensions never reach the mesh readers; a native file with no readable pages
        // returns with the native-file message straight away.
        if (nativeFile) {
            NativeSheet.Doc nd = NativeSheet.read(data);
            if (!nd.pages.isEmpty()) { r.doc = nd; return r; } // render it as a sheet
            r.note = Lang.t(
                    "This is a native Solid Edge file (" + r.format + ") with no sheet I can read.\n"
                  + "Open it in Solid Edge on the PC and export STEP or DXF, then open that here.",
                    "الملف ده ملف Solid Edge أصلي (" + r.format + ") بس مفيش فيه صورة رسمة أقدر أقراها.\n"
                  + "لو الرسمة في تبويب تاني، افتحه من Solid Edge على الكمبيوتر وصدّره STEP أو DXF وافتحه هنا.");
            return r;
        }

        try {
            if (ext.equals("stl")) {
                r.mesh = StlReader.parse(data);
            } else if (ext.equals("obj")) {
                r.mesh = ObjReader.parse(new ByteArrayInputStream(data));
            } else if (ext.equals("step") || ext.equals("stp") || ext.equals("p21")) {
                StepReader.Report rep = StepReader.read(data);
                r.mesh = rep.mesh; r.hasFaces = rep.hasFaces; r.note = rep.note; r.format = "STEP";
            } else if (ext.equals("sedg")) {
                sedg(r, data);
            } else if (ext.equals("dxf")) {
                // keep the raw text as well
                try { r.text = new String(data, StandardCharsets.UTF_8); } catch (Exception ignored) {}
                r.flat = DxfReader.parse(new ByteArrayInputStream(data));
            } else {
                sniff(r, data);
            }
        } catch (Exception e) {
            // Any reader exception becomes a note, which also keeps the fallback messages below
            // from overwriting it.
            r.note = Lang.t("Damaged or unsupported file: ", "الملف تالف أو غير مدعوم: ") + e.getClass().getSimpleName();
        }
        // Fallback notes are set only when nothing usable came out and no reader left its own
        // note; a file with the compound binary signature gets the native-file advice, anything
        // else the generic message naming the format.
        if (!r.ok() && r.note.isEmpty() && isCfb(data)) {              // real, undecoded compound binary
            r.note = Lang.t(
                    "This is a native Solid Edge file (" + r.format + ") with no sheet I can read.\n"
                  + "Open it in Solid Edge on the PC and export STEP or DXF, then open that here.",
                    "الملف ده ملف Solid Edge أصلي (" + r.format + ") بس مفيش فيه صورة رسمة أقدر أقراها.\n"
                  + "افتحه من Solid Edge على الكمبيوتر وصدّره STEP أو DXF وافتحه هنا.");
        } else if (!r.ok() && r.note.isEmpty())
            r.note = Lang.t("No readable drawing in this file (", "مفيش رسمة مقروءة في الملف ده (")
                   + (r.format.isEmpty() ? Lang.t("unknown format", "صيغة غير معروفة") : r.format)
                   + Lang.t(").\nSupported formats: STEP, STL, OBJ, DXF, SEDG.",
                            ").\nالصيغ المدعومة: STEP, STL, OBJ, DXF, SEDG.");
        return r;
    }

    private static boolean isCfb(byte[] b) {
        // Requires more than eight bytes and the four-byte compound binary signature at the start.
        return b.length > 8 && (b[0] & 0xFF) == 0xD0 && (b[1] & 0xFF) == 0xCF
                && (b[2] & 0xFF) == 0x11 && (b[3] & 0xFF) == 0xE0;
    }

    /** Reads our own saved drawing, whole, with the sheet saved in it. */
    private static void sedg(Result r, byte[] data) {
        r.text = new String(data, StandardCharsets.UTF_8);
        r.format = "SEDG"; r.sketch = Sketch.Doc.loadText(r.text);
        // The background page is rebuilt only when the saved text carried an encoded
        // sheet; a null result from loadText skips this, and ok() then falls through to
        // the other payloads.
        if (r.sketch != null && !r.sketch.sheetB64.isEmpty())
            r.sketch.sheetBg = SheetBlock.page(r.sketch.sheetB64);   // the sheet saved with this drawing
    }

    /* content sniffing for files without a useful extension */
    private static void sniff(Result r, byte[] data) throws Exception {
        // A native compound binary with a 2-D sheet is handed to NativeSheet first.
        if (isCfb(data)) {
            NativeSheet.Doc nd = NativeSheet.read(data);
            // A sheet found here is always labelled DFT, whatever the extension said.
            if (!nd.pages.isEmpty()) { r.doc = nd; r.format = "DFT"; return; }
        }
        // Only the first 2048 bytes are decoded for the text tests, using the platform default
        // charset; up gives case-insensitive matches for the STEP and DXF markers.
        String head = new String(data, 0, Math.min(2048, data.length));
        String up = head.toUpperCase(Locale.US);
        // Test order matters: text signatures come before the binary STL size test, and DXF and
        // OBJ, with the weakest markers, are tried last.
        if (head.startsWith("SEDG1")) {                       // our own saved drawing (.sedg as text)
            sedg(r, data);
        } else if (up.contains("ISO-10303-21")) {              // STEP
            StepReader.Report rep = StepReader.read(data);
            r.mesh = rep.mesh; r.hasFaces = rep.hasFaces; r.note = rep.note; r.format = "STEP";
        } else if (head.trim().startsWith("solid") && head.contains("facet")) {
            r.mesh = StlReader.parse(data); r.format = "STL";
        } else if (data.length > 84 && Math.abs((readInt(data, 80) & 0xFFFFFFFFL) * 50 + 84 - data.length) <= 2) {
            r.mesh = StlReader.parse(data); r.format = "STL";
        } else if (head.contains("\nSECTION") || head.startsWith("0\nSECTION") || up.contains("LWPOLYLINE") || up.contains("ACAD")) {
            r.flat = DxfReader.parse(new ByteArrayInputStream(data)); r.format = "DXF";
        } else if (head.contains("\nv ") || head.startsWith("v ")) {
            // A failed OBJ parse is ignored, leaving mesh null so load falls through to the
            // generic message.
            try { r.mesh = ObjReader.parse(new ByteArrayInputStream(data)); r.format = "OBJ"; } catch (Exception ignored) {}
        }
    }

    /** Little-endian 32-bit int at offset, or 0 if out of range. */
    private static int readInt(byte[] b, int off) {
        if (off + 4 > b.length) return 0;
        // Each byte is masked to unsigned before shifting so sign extension cannot corrupt higher
        // bytes; e.g. 02 00 00 00 gives 2.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** Read a whole stream fully; the returned array is sized to what was actually read. */
    public static byte[] bytes(InputStream in) throws Exception {
        return StlReader.readAll(in);
    }
}
