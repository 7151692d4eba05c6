/*
 * Converts a Sketch.Doc to R12 DXF text and parses DXF text back into a Doc. write emits a HEADER,
 * then TABLES (layers gathered from the entities, three linetypes and one text style), then
 * ENTITIES. In ENTITIES, writeEnt turns every entity into LINE, CIRCLE, ARC or TEXT records,
 * expands dimensions into plain lines and text on the DIM layer, and writeSheet can append a
 * border and title block. read splits the text into code/value pairs, groups each entity's pairs
 * by code and hands them to build, which maps colours back through colorFor. verify runs the round
 * trip: it counts written tokens, reads the text back and compares bounds.
 */
package com.caldarel.solidedge.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * DXF writer + minimal reader.
 *
 * <p>The drawing is written as AC1009 (R12) in millimetres (INSUNITS=4): lines, circles, arcs
 * and text.
 */
public final class DxfFile {

    /** Nearest ACI colour index for an ARGB colour. */
    public static int aci(int argb) {
        // The alpha byte is dropped. The bands are tested in order, so the first match wins; for
        // example 0xFFE03030 gives r=224, g=48, b=48 and returns 1 at the first test. Any colour
        // outside every band, including greys, falls through to 7.
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        if (r > 200 && g < 90 && b < 90)   return 1;   // red
        if (r > 200 && g > 150 && b < 110) return 2;   // yellow
        if (r < 120 && g > 140 && b < 130) return 3;   // green
        if (r < 110 && g > 140 && b > 140) return 4;   // cyan
        if (r < 110 && g < 120 && b > 150) return 5;   // blue
        if (r > 150 && g < 120 && b > 150) return 6;   // magenta
        return 7;                                       // white/black
    }

    /** Approximate RGB for display of an ACI index (imported colours are drawn with this). */
    public static int colorFor(int aci) {
        // Used by build when reading, so every imported entity gets one of these seven display
        // colours. Index 7 and any number outside 1–6 share the default.
        switch (aci) {
            case 1: return 0xFFD23B3B;
            case 2: return 0xFFC89A2E;
            case 3: return 0xFF2E9E5B;
            case 4: return 0xFF1E8E9E;
            case 5: return 0xFF2F5FBF;
            case 6: return 0xFF9B4FBF;
            default: return 0xFF1B2438;
        }
    }

    // ------------------------------------------------------------------ write

    /** 1:1, millimetres. */
    public static String write(Sketch.Doc d) { return write(d, false); }

    /** When {@code includeTitleBlock} is set the geometry is scaled by the drawing scale and the
     *  sheet outline, frame and title block are added on the SHEET layer. */
    public static String write(Sketch.Doc d, boolean includeTitleBlock) {
        // The whole file is assembled in memory; 8192 is only the initial capacity.
        StringBuilder s = new StringBuilder(8192);

        // Every DXF record is two lines, a group code and then its value. All appends keep that
        // pairing, because read rebuilds records by taking lines two at a time.
        s.append("0\nSECTION\n2\nHEADER\n");
        s.append("9\n$ACADVER\n1\nAC1009\n");
        s.append("9\n$INSUNITS\n70\n4\n");
        // The minimum extent is fixed at the origin. The maximum comes from the unscaled document
        // bounds, using indices 2 and 3 as max X and max Y (the same layout drawingBounds
        // returns).
        s.append("9\n$EXTMIN\n10\n0.0\n20\n0.0\n30\n0.0\n");
        float[] b = d.bounds();
        s.append("9\n$EXTMAX\n10\n").append(f(b[2])).append("\n20\n").append(f(b[3])).append("\n30\n0.0\n");
        s.append("0\nENDSEC\n");

        // Layers: one per distinct layer name, with its colour.
        LinkedHashMap<String, Integer> layers = new LinkedHashMap<>();
        // Layer "0" is always written first with colour 7. The LinkedHashMap keeps the remaining
        // layers in order of first use.
        layers.put("0", 7);
        // A layer takes the colour of the first entity found on it. Later entities on that layer
        // with other colours still write their own group 62.
        for (Sketch.Ent e : d.ents) if (!layers.containsKey(e.layer)) layers.put(e.layer, aci(e.color));
        // Group 70 after TABLE is the number of entries in the table.
        s.append("0\nSECTION\n2\nTABLES\n0\nTABLE\n2\nLAYER\n70\n").append(layers.size()).append("\n");
        for (Map.Entry<String, Integer> en : layers.entrySet()) {
            s.append("0\nLAYER\n2\n").append(en.getKey()).append("\n70\n0\n62\n").append(en.getValue())
                    .append("\n6\nCONTINUOUS\n");
        }
        s.append("0\nENDTAB\n");
        // Linetypes: continuous, hidden and centre.
        s.append("0\nTABLE\n2\nLTYPE\n70\n3\n");
        // In each LTYPE record, 73 is the number of dash elements, 40 is the total pattern length
        // and each 49 is one element, with a negative value meaning a gap. HIDDEN is 3.0 + 1.5 =
        // 4.5, and CENTER is 12 + 1.5 + 0.9 + 1.5 = 15.9.
        s.append("0\nLTYPE\n2\nCONTINUOUS\n70\n0\n3\nSolid line\n72\n65\n73\n0\n40\n0.0\n");
        s.append("0\nLTYPE\n2\nHIDDEN\n70\n0\n3\n__ __ __\n72\n65\n73\n2\n40\n4.5\n49\n3.0\n49\n-1.5\n");
        s.append("0\nLTYPE\n2\nCENTER\n70\n0\n3\n____ _ ____\n72\n65\n73\n4\n")
                .append("40\n15.9\n49\n12.0\n49\n-1.5\n49\n0.9\n49\n-1.5\n");
        s.append("0\nENDTAB\n");
        s.append("0\nTABLE\n2\nSTYLE\n70\n1\n");
        // A fixed height of 0 means each TEXT record's own group 40 sets its height; 42 is the
        // last-used height.
        s.append("0\nSTYLE\n2\nSTANDARD\n70\n0\n40\n0.0\n41\n1.0\n50\n0.0\n71\n0\n42\n2.5\n3\ntxt\n4\n\n");
        s.append("0\nENDTAB\n0\nENDSEC\n");

        s.append("0\nSECTION\n2\nENTITIES\n");
        // With the sheet included, geometry is scaled by the drawing scale; otherwise it stays 1:1.
        float ratio = includeTitleBlock ? Sketch.scaleRatio(d.scale) : 1f;
        // The exact 1f check skips copying when no scaling applies. Scaled output is always built
        // from copies, so the document's entities are never changed by writing.
        for (Sketch.Ent e : d.ents) {
            writeEnt(s, ratio == 1f ? e : scaledCopy(e, ratio));
        }
        // The sheet is written after the geometry and uses sheet millimetres directly, so it is
        // never scaled.
        if (includeTitleBlock) writeSheet(s, d);
        s.append("0\nENDSEC\n0\nEOF\n");
        return s.toString();
    }

    /**
     * Reports what was written (entity counts) and whether reading the file back gives the
     * same drawing size as the original.
     */
    public static String verify(String written, Sketch.Doc original) {
        if (written == null || written.isEmpty()) return "DXF: nothing was written";
        // These are plain token counts over the text. Every LINE record counts, including those
        // produced from polylines and dimensions, so the LINE count can exceed the number of line
        // entities in the drawing.
        int lines = count(written, "\nLINE\n");
        int circles = count(written, "\nCIRCLE\n");
        int arcs = count(written, "\nARC\n");
        int texts = count(written, "\nTEXT\n");
        // The read-back document holds primitives, not the original entities: polylines return as
        // separate lines and dimensions as lines plus text, so nRead can differ from the original
        // entity count.
        Sketch.Doc read = read(written);
        int nRead = read == null ? 0 : read.ents.size();
        boolean sizeOk = false;
        // A file written with its sheet holds the drawing scaled by the drawing scale.
        boolean withSheet = read != null && original != null && read.ents.stream().anyMatch(e -> "SHEET".equals(e.layer));
        float ratio = withSheet ? Sketch.scaleRatio(original.scale) : 1f;
        if (original != null && read != null) {
            // Both boxes leave out the SHEET and DIM layers; the original's is scaled as the file
            // was. Each of the four edges must agree within 0.05 mm.
            float[] a = drawingBounds(original);
            float[] b = drawingBounds(read);
            if (a != null) for (int i = 0; i < 4; i++) a[i] *= ratio;
            sizeOk = a != null && b != null
                    && Math.abs(a[0] - b[0]) < 0.05f && Math.abs(a[1] - b[1]) < 0.05f
                    && Math.abs(a[2] - b[2]) < 0.05f && Math.abs(a[3] - b[3]) < 0.05f;
        }
        return "DXF R12, mm, " + (withSheet ? original.scale : "1:1") + ": " + lines + " LINE, " + circles + " CIRCLE, " + arcs
                + " ARC, " + texts + " TEXT; read back " + nRead + " entities, "
                + (sizeOk ? "size matches" : "size differs");
    }

    /**
     * Boxes are built one entity at a time by placing each entity alone in a scratch Doc and
     * calling bounds(), which reuses Doc's per-type extent logic.
     */
    private static float[] drawingBounds(Sketch.Doc d) {
        // Bounds ignoring the border/title (SHEET) and dims (DIM) layers.
        Sketch.Doc only = new Sketch.Doc();
        // The starting values are the opposite extremes, so the first counted entity replaces
        // them.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Sketch.Ent e : d.ents) {
            if ("SHEET".equals(e.layer) || "DIM".equals(e.layer)) continue;
            only.ents.clear(); only.ents.add(e);
            float[] b = only.bounds();
            minX = Math.min(minX, b[0]); minY = Math.min(minY, b[1]);
            maxX = Math.max(maxX, b[2]); maxY = Math.max(maxY, b[3]);
        }
        // Returns null when no entity survives the layer filter or the box has no width.
        return maxX > minX ? new float[]{minX, minY, maxX, maxY} : null;
    }

    private static int count(String s, String token) {
        int n = 0; int i = 0;
        // Counts non-overlapping matches, because the search resumes just past each match.
        while ((i = s.indexOf(token, i)) >= 0) { n++; i += token.length(); }
        return n;
    }

    // --------------------------------------------------------- sheet

    /** A copy with drawing geometry scaled around the origin. */
    private static Sketch.Ent scaledCopy(Sketch.Ent src, float ratio) {
        Sketch.Ent e = src.copy();
        // Every x,y pair in p is multiplied, so scaling is about the origin; for example, ratio
        // 0.5 turns (40, 20) into (20, 10). The i + 1 bound leaves a trailing odd value alone.
        for (int i = 0; i + 1 < e.p.length; i += 2) {
            e.p[i] *= ratio;
            e.p[i + 1] *= ratio;
        }
        // Radius, text height and dimension offset are lengths, so they scale too. Angles (a0, a1,
        // rot) stay unchanged.
        if (e.type == Sketch.CIRCLE || e.type == Sketch.ARC) e.r *= ratio;
        if (e.type == Sketch.TEXT) { e.h *= ratio; e.off *= ratio; }
        if (e.type == Sketch.DIM) e.off *= ratio;
        return e;
    }

    private static void writeSheet(StringBuilder s, Sketch.Doc d) {
        // Sizes are in millimetres, the drawing's own sheet size.
        float pw = d.sheetSize()[0];
        float ph = d.sheetSize()[1];

        // Outer sheet outline.
        Sketch.Ent sheet = Sketch.rect(0, 0, pw, ph);
        sheet.layer = "SHEET";
        sheet.color = 0xFF2B3A50;
        writeEnt(s, sheet);
        // Inner drawing-area border, 10 mm in.
        float right = pw - 10;
        Sketch.Ent frame = Sketch.rect(10, 10, right, ph - 10);
        frame.layer = "SHEET";
        frame.color = 0xFF3A4C66;
        writeEnt(s, frame);
        // Title block — bottom-right, 110 mm wide.
        float tx = right - 110;
        Sketch.Ent box = Sketch.rect(tx, 10, right, 40);
        box.layer = "SHEET";
        box.color = 0xFF3A4C66;
        writeEnt(s, box);
        // The rule at y = 21 splits the box: the name sits above it at baseline 26 and the info
        // line sits below it at 13.
        Sketch.Ent rule = Sketch.line(tx, 21, right, 21);
        rule.layer = "SHEET";
        rule.color = 0xFF3A4C66;
        writeEnt(s, rule);
        // A null or empty name is replaced so the title line is never blank.
        String name = d.name == null || d.name.isEmpty() ? "Drawing" : d.name;
        Sketch.Ent t1 = Sketch.text(name, tx + 3, 26, 4.5f);
        t1.layer = "SHEET";
        t1.color = 0xFFEAF0FA;
        writeEnt(s, t1);
        // d.sheet and d.scale are concatenated as they stand, separated by middle dots.
        Sketch.Ent t2 = Sketch.text("Solid Edge  \u00b7  " + d.sheet + "  \u00b7  " + d.scale + "  \u00b7  mm",
                tx + 3, 13, 3.2f);
        t2.layer = "SHEET";
        t2.color = 0xFF8FA3BF;
        writeEnt(s, t2);
    }

    private static void writeEnt(StringBuilder s, Sketch.Ent e) {
        // Entities without a layer go on layer "0".
        String layer = e.layer == null ? "0" : e.layer;
        int aci = aci(e.color);
        switch (e.type) {
            case Sketch.LINE:
                // ltype adds a group 6 only for hidden or centre lines. Other entities omit it and
                // take the layer's CONTINUOUS linetype.
                s.append("0\nLINE\n8\n").append(layer).append("\n62\n").append(aci).append(ltype(e)).append("\n");
                pt(s, 10, e.p[0], e.p[1]); pt(s, 11, e.p[2], e.p[3]);
                break;
            case Sketch.POLY: { // written as separate lines
                // An open polyline with n vertices gives n − 1 segments. A closed one gives n, and
                // the modulo wraps the last segment back to vertex 0; for example, 4 closed
                // vertices give 0–1, 1–2, 2–3 and 3–0.
                int n = e.p.length / 2, m = e.closed ? n : n - 1;
                for (int i = 0; i < m; i++) {
                    int j = (i + 1) % n;
                    s.append("0\nLINE\n8\n").append(layer).append("\n62\n").append(aci).append(ltype(e)).append("\n");
                    pt(s, 10, e.p[i * 2], e.p[i * 2 + 1]); pt(s, 11, e.p[j * 2], e.p[j * 2 + 1]);
                }
                break;
            }
            case Sketch.CIRCLE:
                s.append("0\nCIRCLE\n8\n").append(layer).append("\n62\n").append(aci).append(ltype(e)).append("\n");
                pt(s, 10, e.p[0], e.p[1]);
                s.append("40\n").append(f(e.r)).append("\n");
                break;
            case Sketch.ARC:
                s.append("0\nARC\n8\n").append(layer).append("\n62\n").append(aci).append(ltype(e)).append("\n");
                pt(s, 10, e.p[0], e.p[1]);
                s.append("40\n").append(f(e.r)).append("\n50\n").append(f(e.a0)).append("\n51\n").append(f(e.a1)).append("\n");
                break;
            case Sketch.TEXT:
                // Text gets no linetype. Its string is passed through Arabic.dxfText before it is
                // written.
                s.append("0\nTEXT\n8\n").append(layer).append("\n62\n").append(aci).append("\n");
                pt(s, 10, e.p[0], e.p[1]);
                s.append("40\n").append(f(e.h)).append("\n1\n").append(Arabic.dxfText(e.text)).append("\n");
                // Group 50 is the rotation in degrees. The style name must match the STANDARD
                // entry in the STYLE table.
                s.append("50\n").append(f(e.rot)).append("\n7\nSTANDARD\n");
                break;
            case Sketch.DIM:
                if (e.dimKind == 1 || e.dimKind == 2) {
                    // Radius/diameter written as explicit geometry: leader, shelf and text.
                    float hx = e.p[2] - e.p[0], hy = e.p[3] - e.p[1];
                    float hl = (float) Math.hypot(hx, hy);
                    if (hl < 1e-4f) break;
                    float dx2 = hx / hl, dy2 = hy / hl;
                    float anchorX = e.p[0], anchorY = e.p[1];
                    // For a diameter, the anchor moves to the midpoint and hl halves, so the
                    // leader starts at p0 and passes p1. For example, with p0 = (0,0), p1 = (20,0)
                    // and h = 5: anchor = (10,0), hl = 10, shelf = 5.5, and the leader runs to
                    // (25.5, 0).
                    if (e.dimKind == 2) { anchorX = (e.p[0] + e.p[2]) / 2f; anchorY = (e.p[1] + e.p[3]) / 2f; hl *= 0.5f; }
                    float shelf = e.h * 1.1f;
                    float fx = e.dimKind == 2 ? anchorX - dx2 * hl : anchorX;
                    float fy = e.dimKind == 2 ? anchorY - dy2 * hl : anchorY;
                    Sketch.Ent ln = Sketch.line(fx, fy, anchorX + dx2 * (hl + shelf), anchorY + dy2 * (hl + shelf));
                    ln.color = e.color; ln.layer = "DIM"; writeEnt(s, ln);
                    // The short stroke runs from hl − shelf/2 to hl along the direction. In the
                    // example above it goes from (17.25, 0) to (20, 0), and the text is placed at
                    // x = 10 + 10 + 6.325.
                    Sketch.Ent sh = Sketch.line(anchorX + dx2 * (hl - 0.5f * shelf), anchorY + dy2 * (hl - 0.5f * shelf),
                            anchorX + dx2 * hl, anchorY + dy2 * hl);
                    sh.color = e.color; sh.layer = "DIM"; writeEnt(s, sh);
                    String tt = (e.dimKind == 2 ? "\u00D8" : "R") + Sketch.fmt(e.dimValue());
                    Sketch.Ent tx = Sketch.text(tt, anchorX + dx2 * (hl + shelf * 1.15f),
                            anchorY + dy2 * (hl + shelf * 1.15f), e.h);
                    tx.color = e.color; tx.layer = "DIM";
                    writeEnt(s, tx);
                    break;
                }
                // An angular dimension needs a vertex plus two leg points (six coordinates).
                // Otherwise it is written as a linear dimension.
                if (e.dimKind == 3 && e.p.length >= 6) {
                    // Angular dimension: two legs, the arc as short chords, and the angle text.
                    float vx = e.p[0], vy = e.p[1];
                    float r1 = (float) Math.hypot(e.p[2] - vx, e.p[3] - vy);
                    float r2 = (float) Math.hypot(e.p[4] - vx, e.p[5] - vy);
                    if (r1 < 1e-4f || r2 < 1e-4f) break;
                    float a1 = (float) Math.atan2(e.p[3] - vy, e.p[2] - vx);
                    float a2 = (float) Math.atan2(e.p[5] - vy, e.p[4] - vx);
                    // The arc radius is 62% of the shorter leg, and each leg is drawn to 95% of
                    // its length.
                    float ar = Math.min(r1, r2) * 0.62f;
                    Sketch.Ent l1 = Sketch.line(vx, vy, vx + (float) Math.cos(a1) * r1 * 0.95f, vy + (float) Math.sin(a1) * r1 * 0.95f);
                    l1.color = e.color; l1.layer = "DIM"; writeEnt(s, l1);
                    Sketch.Ent l2 = Sketch.line(vx, vy, vx + (float) Math.cos(a2) * r2 * 0.95f, vy + (float) Math.sin(a2) * r2 * 0.95f);
                    l2.color = e.color; l2.layer = "DIM"; writeEnt(s, l2);
                    // Chord points of the arc, in small facets.
                    float sweep = a2 - a1;
                    while (sweep > Math.PI) sweep -= 2 * Math.PI;
                    while (sweep < -Math.PI) sweep += 2 * Math.PI;
                    // The sweep is first folded into [−π, π], so the arc takes the shorter way
                    // between the legs. Facets are about 0.22 rad each with at least 4; for
                    // example, 90° (1.571 rad) gives ceil(7.14) = 8 chords.
                    int N = Math.max(4, (int) Math.ceil(Math.abs(sweep) / 0.22f));
                    for (int i = 0; i < N; i++) {
                        float aa = a1 + sweep * i / N, ab = a1 + sweep * (i + 1) / N;
                        Sketch.Ent ln = Sketch.line(vx + (float) Math.cos(aa) * ar, vy + (float) Math.sin(aa) * ar,
                                vx + (float) Math.cos(ab) * ar, vy + (float) Math.sin(ab) * ar);
                        ln.color = e.color; ln.layer = "DIM"; writeEnt(s, ln);
                    }
                    String at = Sketch.fmt(e.dimValue()) + "\u00B0";
                    // The label sits on the bisector, 0.9 × text height outside the arc.
                    float mid = a1 + sweep / 2f;
                    Sketch.Ent tx = Sketch.text(at, vx + (float) Math.cos(mid) * (ar + e.h * 0.9f),
                            vy + (float) Math.sin(mid) * (ar + e.h * 0.9f), e.h);
                    tx.color = e.color; tx.layer = "DIM";
                    writeEnt(s, tx);
                    break;
                }
                // Linear dimension written as plain geometry rather than a DIMENSION block:
                // witness lines, dimension line, arrows and one text with the stored value.
                {
                    Sketch.Ent dl = Sketch.line(e.p[0], e.p[1], e.p[2], e.p[3]);
                    dl.color = e.color; dl.layer = "DIM";
                    List<float[]> segs = new ArrayList<>();
                    // All strokes come from dimSegments, the same geometry any other caller of
                    // that public method gets.
                    dimSegments(e, segs);
                    for (float[] sg : segs) {
                        Sketch.Ent ln = Sketch.line(sg[0], sg[1], sg[2], sg[3]);
                        ln.color = e.color; ln.layer = "DIM";
                        writeEnt(s, ln);
                    }
                    // Ø is prefixed when dia is non-zero, and the optional suffix is appended. The
                    // initial position is replaced just below.
                    Sketch.Ent tt = Sketch.text((e.dia == 0 ? "" : "\u00D8")
                                    + Sketch.fmt(e.dimValue()) + (e.dimSuffix != null ? e.dimSuffix : ""),
                            e.p[0], e.p[1], e.h);
                    tt.color = e.color; tt.layer = "DIM";
                    // Label position and rotation from dimTextAt.
                    float[] tp = dimTextAt(e);
                    tt.p = new float[]{tp[0], tp[1]}; tt.rot = tp[2];
                    writeEnt(s, tt);
                }
                break;
            default: break;
        }
    }

    /**
     * The segments of a linear dimension: two witness lines, the dimension line and two arrow
     * barbs at each end.
     */
    public static void dimSegments(Sketch.Ent e, List<float[]> out) {
        // n is the left normal of p0→p1 and t is the unit direction. The dimension line is p0–p1
        // moved by off along n. Example: p0 = (0,0), p1 = (50,0), off = 10, h = 3.5 give n =
        // (0,1), gap 0.8 and over 1.5. The witness lines then run (0,0.8)–(0,11.5) and
        // (50,0.8)–(50,11.5), and the dimension line runs (0,10)–(50,10).
        float x1 = e.p[0], y1 = e.p[1], x2 = e.p[2], y2 = e.p[3];
        float ddx = x2 - x1, ddy = y2 - y1;
        float len = (float) Math.hypot(ddx, ddy);
        // Zero-length input adds no segments, so the caller writes only the text.
        if (len == 0f) return;
        float nx = -ddy / len, ny = ddx / len, tx = ddx / len, ty = ddy / len;
        float ax = x1 + nx * e.off, ay = y1 + ny * e.off;
        float bx = x2 + nx * e.off, by = y2 + ny * e.off;
        float gap = Math.max(0.8f, e.h * 0.12f), over = Math.max(1.5f, e.h * 0.25f);
        out.add(new float[]{x1 + nx * gap, y1 + ny * gap, ax + nx * over, ay + ny * over});
        out.add(new float[]{x2 + nx * gap, y2 + ny * gap, bx + nx * over, by + ny * over});
        out.add(new float[]{ax, ay, bx, by});
        // The barb length grows with text height but is never below 1.8; at h = 3.5 it is 1.925.
        float as = Math.max(1.8f, e.h * 0.55f);
        out.addAll(barb(ax, ay, tx, ty, as));
        out.addAll(barb(bx, by, -tx, -ty, as));
    }

    private static List<float[]> barb(float x, float y, float ux, float uy, float s) {
        List<float[]> r = new ArrayList<>(2);
        // The barb ends are the point minus s times u rotated by +18° and by −18°. Both barbs
        // start at the given point.
        double a = Math.toRadians(18);
        float c = (float) Math.cos(a), sn = (float) Math.sin(a);
        r.add(new float[]{x, y, x - s * (ux * c - uy * sn), y - s * (ux * sn + uy * c)});
        r.add(new float[]{x, y, x - s * (ux * c + uy * sn), y - s * (-ux * sn + uy * c)});
        return r;
    }

    /** Label position and rotation of a linear dimension, {x, y, degrees}, pushed off the
     *  dimension line and kept upright. */
    public static float[] dimTextAt(Sketch.Ent e) {
        // Returns a start point and angle, not a centre. The text is centred by stepping back half
        // its estimated width along its own direction.
        float x1 = e.p[0], y1 = e.p[1], x2 = e.p[2], y2 = e.p[3];
        float px = x2 - x1, py = y2 - y1, len = (float) Math.hypot(px, py);
        // A zero-length dimension puts unrotated text at p0.
        if (len == 0f) return new float[]{x1, y1, 0};
        float nx = -py / len, ny = px / len;
        float rx1 = x1 + nx * e.off, ry1 = y1 + ny * e.off;
        float rx2 = x2 + nx * e.off, ry2 = y2 + ny * e.off;
        // Only the label's character count is used, to estimate its width.
        String t = Sketch.fmt(e.dimValue());
        float rot = (float) Math.toDegrees(Math.atan2(py, px));
        // The angle is folded into [−90°, 90°] so the label reads upright; for example, p0 =
        // (50,0) and p1 = (0,0) give 180°, which becomes 0°.
        if (rot > 90f) rot -= 180f;
        if (rot < -90f) rot += 180f;
        // The width estimate is 0.6 × height per character; a 4-character label at h = 3.5 gives w
        // = 8.4, so the start is 4.2 before the centre.
        float w = t.length() * e.h * 0.6f;
        float ox = (rx1 + rx2) / 2f + nx * (e.h * 0.45f);
        float oy = (ry1 + ry2) / 2f + ny * (e.h * 0.45f);
        // The extra −0.15h lowers the baseline slightly after the 0.45h push off the line.
        return new float[]{ox - (float) Math.cos(Math.toRadians(rot)) * w / 2f,
                oy - (float) Math.sin(Math.toRadians(rot)) * w / 2f - e.h * 0.15f, rot};
    }

    private static String ltype(Sketch.Ent e) {
        if (e.lt == 1) return "\n6\nHIDDEN";
        if (e.lt == 2) return "\n6\nCENTER";
        return "";
    }

    /**
     * X uses the given code and Y uses code + 10. Z is always 0, written as 30 for code 10 and 31
     * for code 11; for example, code 11 writes 11, 21 and 31.
     */
    private static void pt(StringBuilder s, int code, float x, float y) {
        s.append(code).append("\n").append(f(x)).append("\n")
         .append(code + 10).append("\n").append(f(y)).append("\n");
        if (code == 10) s.append("30\n0.0\n");
        if (code == 11) s.append("31\n0.0\n");
    }

    /**
     * Millimetre values with up to 4 decimals; whole numbers are written as {@code N.0}.
     */
    private static String f(float v) {
        // A value within 1e-4 of a whole number prints as that integer plus ".0", so 12.00003
        // becomes "12.0". Other values get four decimals with the US locale, so the separator is
        // always '.'; for example, 3.14159 becomes "3.1416".
        if (Math.abs(v - Math.round(v)) < 1e-4) return String.valueOf(Math.round(v)) + ".0";
        return String.format(Locale.US, "%.4f", v);
    }

    // -------------------------------------------------------------------- read

    /** Reads the ENTITIES section of a DXF into a Doc. Unknown entities are skipped. */
    public static Sketch.Doc read(String dxf) {
        Sketch.Doc doc = new Sketch.Doc();
        // CRLF and lone CR are both normalised before splitting. Lines are paired in order and
        // each value but text (codes 1 and 3) is trimmed; an odd trailing line is dropped.
        String[] ln = dxf.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        List<String[]> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < ln.length; i += 2) {
            String code = ln[i].trim();
            pairs.add(new String[]{code, code.equals("1") || code.equals("3") ? ln[i + 1] : ln[i + 1].trim()});
        }

        boolean inEnt = false;
        for (int i = 0; i < pairs.size();) {
            String code = pairs.get(i)[0], val = pairs.get(i)[1];
            // Entity parsing is on only between a 2/ENTITIES pair and the next ENDSEC. Pairs
            // outside that range are skipped.
            if (code.equals("2") && val.equalsIgnoreCase("ENTITIES")) { inEnt = true; i++; continue; }
            if (code.equals("0") && val.equalsIgnoreCase("ENDSEC")) { inEnt = false; i++; continue; }
            if (!inEnt) { i++; continue; }
            if (code.equals("0")) {
                String type = val.toUpperCase();
                // gather this entity's group pairs until next "0"
                int j = i + 1;
                while (j < pairs.size() && !pairs.get(j)[0].equals("0")) j++;
                Map<String, List<String>> g = new LinkedHashMap<>();
                for (int k = i + 1; k < j; k++) {
                    // Codes can repeat, as with polyline vertices, so each code keeps a list of
                    // its values in file order.
                    g.computeIfAbsent(pairs.get(k)[0], x -> new ArrayList<>()).add(pairs.get(k)[1]);
                }
                Sketch.Ent e = build(type, g);
                // Only accepted entities consume ids, so the ids stay consecutive.
                if (e != null) { e.id = doc.nextId++; doc.ents.add(e); }
                i = j;
            } else i++;
        }
        return doc;
    }

    private static Sketch.Ent build(String type, Map<String, List<String>> g) {
        String layer = first(g, "8");
        int aci = 7;
        // A missing or non-numeric group 62 leaves index 7. The layer is set only when group 8 is
        // present; otherwise the Sketch factory value stays.
        try { if (first(g, "62") != null) aci = Integer.parseInt(first(g, "62")); } catch (Exception ignored) {}
        int color = colorFor(aci);
        switch (type) {
            case "LINE": {
                // Missing coordinates default to 0. Radius defaults to 1, the arc end angle to 360
                // and text height to 10.
                Sketch.Ent e = Sketch.line(num(g, "10", 0), num(g, "20", 0), num(g, "11", 0), num(g, "21", 0));
                e.color = color; if (layer != null) e.layer = layer; return e;
            }
            case "CIRCLE": {
                Sketch.Ent e = Sketch.circle(num(g, "10", 0), num(g, "20", 0), num(g, "40", 1));
                e.color = color; if (layer != null) e.layer = layer; return e;
            }
            case "ARC": {
                Sketch.Ent e = Sketch.arc(num(g, "10", 0), num(g, "20", 0), num(g, "40", 1),
                        num(g, "50", 0), num(g, "51", 360));
                e.color = color; if (layer != null) e.layer = layer; return e;
            }
            case "LWPOLYLINE": {
                List<String> xs = g.get("10"), ys = g.get("20");
                if (xs == null || ys == null) return null;
                Sketch.Ent e = new Sketch.Ent(); e.type = Sketch.POLY;
                e.p = new float[xs.size() * 2];
                for (int i = 0; i < xs.size(); i++) {
                    // The i-th 10 value pairs with the i-th 20 value; a missing Y becomes 0.
                    e.p[i * 2] = parse(xs.get(i));
                    e.p[i * 2 + 1] = i < ys.size() ? parse(ys.get(i)) : 0f;
                }
                // Bit 1 of group 70 marks a closed polyline. A missing or bad flag leaves closed
                // as it was.
                try { e.closed = (Integer.parseInt(first(g, "70")) & 1) != 0; } catch (Exception ignored) {}
                e.color = color; if (layer != null) e.layer = layer; return e;
            }
            case "POLYLINE":
                // Old-style POLYLINE/VERTEX sequences are not read.
                return null;
            case "TEXT":
            case "MTEXT": {
                // MTEXT's group 3 chunks come first and its group 1 value ends the text; the
                // whole goes through Arabic.undxfText and back from visual into logical order.
                String s = String.join("", g.getOrDefault("3", new ArrayList<>())) + (first(g, "1") == null ? "" : first(g, "1"));
                Sketch.Ent e = Sketch.text(Arabic.logical(Arabic.undxfText(s)),
                        num(g, "10", 0), num(g, "20", 0), num(g, "40", 10));
                e.rot = num(g, "50", 0); e.color = color; if (layer != null) e.layer = layer; return e;
            }
            default:
                return null; // other entity types are skipped
        }
    }

    private static String first(Map<String, List<String>> g, String k) {
        List<String> l = g.get(k);
        // Returns the first value stored for the code, or null when the code is absent.
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    private static float num(Map<String, List<String>> g, String k, float def) {
        String s = first(g, k);
        return s == null ? def : parse(s);
    }

    private static float parse(String s) {
        // Any unparseable number becomes 0 instead of throwing, so a malformed value never stops
        // reading.
        try { return Float.parseFloat(s); } catch (Exception e) { return 0f; }
    }
}
