/*
 * Pulls drawable pages out of a compound-file drawing: read checks the signature, opens the
 * container with Cfb, takes a sheet title from the JDraftDocumentInfo stream, then scans every
 * stream for EMF data, either stored plainly or zlib-compressed. Each EMF found is parsed by Emf
 * into a page, and a display name is derived for it. Doc gathers the pages, their names and
 * counters of what the scan saw. describe and skippedSummary turn a parsed page into short
 * diagnostic text.
 */
package com.caldarel.solidedge.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class NativeSheet {

    /**
     * pages and names are parallel lists: addPage appends to both together, so index i of names
     * labels page i.
     */
    public static final class Doc {
        public final List<Emf.Page> pages = new ArrayList<Emf.Page>();
        public final List<String> names = new ArrayList<String>();
        /**
         * streamsSeen counts only streams within the size limit, inflated counts successful
         * decompressions, and emfFound is set once after the scan.
         */
        public int streamsSeen = 0, inflated = 0, emfFound = 0;
        public String sheetName = "";
    }

    // Compound File Binary signature D0 CF 11 E0
    public static boolean looksNative(byte[] b) {
        return b != null && b.length > 512
                && (b[0] & 0xFF) == 0xD0 && (b[1] & 0xFF) == 0xCF
                && (b[2] & 0xFF) == 0x11 && (b[3] & 0xFF) == 0xE0;
    }

    /**
     * Never returns null: unrecognised or unopenable input yields an empty Doc with an empty
     * sheetName.
     */
    public static Doc read(byte[] dft) {
        Doc doc = new Doc();
        if (!looksNative(dft)) return doc;
        Cfb cfb;
        try { cfb = Cfb.open(dft); } catch (IOException e) { return doc; }

        Cfb.Entry di = cfb.find("JDraftViewerInfo/JDraftDocumentInfo");
        if (di != null) doc.sheetName = firstText(cfb.read(di));

        for (Cfb.Entry e : cfb.streams) {
            // Skips empty streams and those over 8 MiB before reading them.
            if (e.size <= 0 || e.size > (8 << 20)) continue;
            doc.streamsSeen++;
            byte[] b = cfb.read(e);
            if (b.length < 8) continue;
            if (Emf.looksLikeEmf(b)) { addPage(doc, b, e); continue; }
            // Only streams whose first byte is 0x78 get the full zlib header test and
            // decompression.
            if ((b[0] & 0xFF) == 0x78 && isZlibHeader(b)) {
                byte[] raw = inflate(b);
                if (raw == null) continue;
                doc.inflated++;
                if (Emf.looksLikeEmf(raw)) addPage(doc, raw, e);
            }
        }
        doc.emfFound = doc.pages.size();
        return doc;
    }

    private static void addPage(Doc doc, byte[] emf, Cfb.Entry e) {
        Emf.Page pg = Emf.parse(emf);
        if (pg.isEmpty()) return;
        doc.pages.add(pg);
        // Falls back to the stream path when no sheet title was found; from the second page on, a
        // count is added, so the second page of sheet "Sheet1" becomes "Sheet1 (2)".
        String n = (doc.sheetName == null || doc.sheetName.isEmpty()) ? e.path : doc.sheetName;
        if (doc.pages.size() > 1) n = n + " (" + doc.pages.size() + ")";
        doc.names.add(n);
    }

    private static boolean isZlibHeader(byte[] b) {
        int cmf = b[0] & 0xFF, flg = b[1] & 0xFF;
        // Low nibble 8 means deflate, and the two header bytes read as a big-endian number must
        // divide by 31, e.g. 0x78 0x9C gives 30876 = 31 × 996.
        return (cmf & 0x0F) == 8 && (((cmf << 8) + flg) % 31) == 0;
    }

    /**
     * Returns null on a format error or when nothing was produced; output may be cut short by the
     * limits below.
     */
    public static byte[] inflate(byte[] comp) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(comp);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, comp.length * 4));
            byte[] buf = new byte[65536];
            // bounded iterations and output size guard against malformed or hostile streams
            int guard = 0;
            while (!inf.finished()) {
                if (guard++ >= 10000) break;
                int n = inf.inflate(buf);
                if (n == 0) {
                    // A zero-byte step without needing input or a dictionary loops again, so the
                    // iteration guard is what ends that case.
                    if (inf.needsInput() || inf.needsDictionary()) break;
                } else out.write(buf, 0, n);
                // Stops once the output passes 64 MiB.
                if (out.size() > (64 << 20)) break;
            }
            return out.size() == 0 ? null : out.toByteArray();
        } catch (DataFormatException df) {
            return null;
        } finally {
            // end runs on every path and releases the Inflater's native memory.
            inf.end();
        }
    }

    // Longest UTF-16LE printable run, else the first ASCII run of at least 3 chars.
    private static String firstText(byte[] b) {
        StringBuilder best = new StringBuilder(), cur = new StringBuilder();
        for (int i = 0; i + 1 < b.length; i += 2) {
            // Reads each byte pair as a little-endian code unit; only 0x20 to 0x7E count, so
            // 'A',0,'B',0,'C',0 yields "ABC".
            int c = (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
            if (c >= 0x20 && c < 0x7F) cur.append((char) c);
            else { if (cur.length() > best.length()) best = cur; cur = new StringBuilder(); }
        }
        if (cur.length() > best.length()) best = cur;
        if (best.length() >= 3) return best.toString();
        StringBuilder a = new StringBuilder();
        for (byte x : b) {
            int c = x & 0xFF;
            if (c >= 0x20 && c < 0x7F) a.append((char) c);
            else { if (a.length() >= 3) return a.toString(); a = new StringBuilder(); }
        }
        return a.length() >= 3 ? a.toString() : "";
    }

    public static String describe(Emf.Page pg) {
        float[] bounds = pg.contentBounds();
        // Locale.US keeps the number format independent of the device locale.
        return "shapes=" + pg.shapes.size() + " texts=" + pg.texts.size()
                + " skipped=" + pg.skippedCount + " bounds="
                + String.format(Locale.US, "%.0f,%.0f..%.0f,%.0f",
                        bounds[0], bounds[1],
                        bounds[2], bounds[3]);
    }

    public static String skippedSummary(Emf.Page pg) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> en : pg.skipped.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            // Gives entries like "name×count" joined by commas, in the map's iteration order.
            sb.append(Emf.recordName(en.getKey())).append("\u00d7").append(en.getValue());
        }
        return sb.toString();
    }
}
