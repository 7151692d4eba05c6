/*
 * Parses an EMF byte array into a Page of flattened shapes and text runs, with a running bounding
 * box. parse checks the header signature and reads the bounds and the frame size. It then walks
 * the records one by one, each led by a type and a byte size, until EOF, a malformed size, the end
 * of the data or 500000 records. A small device context is kept in locals: the pen, brush and font
 * selected from an object table that create records fill, the text colour and alignment, the
 * current point, a clip polygon and a save stack. Path records gather polygons that later fill,
 * stroke or clip records consume, and record types not handled are tallied in the Page.
 */
package com.caldarel.solidedge.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lecteur partiel d'EMF : tesselle les primitives vectorielles (formes,
 * traits, couleur, remplissage) et extrait les textes. Les images raster ne
 * sont pas rendues.
 */
public final class Emf {

    // types d'enregistrement (MS-EMF)
    private static final int EMR_HEADER = 1, EMR_EOF = 14;
    /**
     * Record type numbers from the MS-EMF format that parse handles by name.
     */
    private static final int EMR_SETWINDOWEXTEX = 9, EMR_SETWINDOWORGEX = 10,
            EMR_SETVIEWPORTEXTEX = 11, EMR_SETVIEWPORTORGEX = 12, EMR_SETMAPMODE = 17;
    private static final int EMR_SAVEDC = 33, EMR_RESTOREDC = 34, EMR_SETBKMODE = 18,
            EMR_SETPOLYFILLMODE = 19, EMR_SETROP2 = 20;
    private static final int EMR_SETBKCOLOR = 25, EMR_SETTEXTCOLOR = 24, EMR_SETTEXTALIGN = 22;
    private static final int EMR_CREATEPEN = 38, EMR_CREATEBRUSHINDIRECT = 39,
            EMR_DELETEOBJECT = 40, EMR_SELECTOBJECT = 37, EMR_EXTCREATEPEN = 95,
            EMR_EXTCREATEFONTINDIRECTW = 82;
    private static final int EMR_MOVETOEX = 27, EMR_LINETO = 54, EMR_RECTANGLE = 43,
            EMR_POLYLINE = 4, EMR_POLYGON = 3, EMR_POLYPOLYGON = 8, EMR_POLYPOLYLINE = 7,
            EMR_POLYLINE16 = 87, EMR_POLYGON16 = 86, EMR_POLYPOLYGON16 = 91,
            EMR_POLYPOLYLINE16 = 90;
    private static final int EMR_ARC = 45, EMR_ELLIPSE = 42, EMR_BEGINPATH = 59,
            EMR_ENDPATH = 60, EMR_CLOSEFIGURE = 61, EMR_FILLPATH = 62,
            EMR_STROKEANDFILLPATH = 63, EMR_STROKEPATH = 64, EMR_SELECTCLIPPATH = 67,
            EMR_ABORTPATH = 68, EMR_POLYBEZIER16 = 85, EMR_POLYLINETO16 = 89, EMR_INTERSECTCLIPRECT = 30;
    private static final int EMR_EXTTEXTOUTA = 83, EMR_EXTTEXTOUTW = 84;
    private static final int EMR_EXTSELECTCLIPRGN = 75;

    /**
     * pts holds flattened x,y pairs; stroke and fillColor are ARGB; clip, when set, is a polygon
     * point array shared by reference with every shape drawn under it.
     */
    public static final class Shape {
        public float[] pts = new float[0];
        public int stroke = 0xFF000000, fillColor = 0;
        public float width = 1f;
        public boolean fill = false, closed = false;
        public float[] clip;
    }

    /**
     * x,y is the reference point after any top-to-baseline shift; size is the font height times
     * 0.90; adv is the sum of per-character advances, or 0 when the record has none; rot is the
     * escapement in degrees with its sign flipped.
     */
    public static final class Text {
        public float x, y, size = 12f, rot = 0f, adv = 0f;
        public String s = "", face = "";
        public int color = 0xFF000000, align = 0;
        public boolean bold = false;
        public float[] clip;
    }

    /**
     * Pen, Brush and Font objects are filled only at creation, so references held on the save
     * stack keep the values they had when saved.
     */
    private static final class Pen { int color = 0xFF000000; float width = 1f; }
    private static final class Brush { int color = 0xFFFFFFFF; }
    private static final class Font { float height = 12f; int weight = 400; boolean italic = false; String face = "sans-serif"; float escapement = 0f; }

    /** Resultat du parse : primitives vectorielles + textes + mesure des textes. */
    public static final class Page {
        /**
         * The input array itself, kept even when the signature check fails.
         */
        public byte[] raw;
        public final List<Shape> shapes = new ArrayList<>();
        public final List<Text> texts = new ArrayList<>();
        /** [minX, minY, maxX, maxY] enveloppe de tout le contenu, en coordonnees d'ecran. */
        public float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        /**
         * The min fields start at MAX_VALUE and the max fields below any value, so the first grow
         * sets all four and minX > maxX means nothing was added.
         */
        public float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        /** Types d'enregistrements NON geres par ce rendu (diagnostic). */
        public final Map<Integer, Integer> skipped = new TreeMap<>();
        /**
         * Equals the sum of the counts in skipped; records read and dropped here, such as window
         * or viewport settings, are not counted.
         */
        public int skippedCount = 0;
        /** largeur/hauteur de la fenetre de dessin (apres soustraction decalage). */
        public float w = 1f, h = 1f;
        /** Taille annoncee par l'en-tete EMF (mm). */
        public float mmW = 0f, mmH = 0f;

        public boolean isEmpty() { return shapes.isEmpty() && texts.isEmpty(); }

        /** Enveloppe reelle du contenu, ou (0,0,w,h) a defaut. */
        public float[] contentBounds() {
            // With no content this falls back to the drawing frame, e.g. a 200 by 100 rclBounds
            // gives {0, 0, 200, 100}.
            if (minX > maxX) return new float[]{0f, 0f, w, h};
            return new float[]{minX, minY, maxX, maxY};
        }
    }

    /**
     * Requires record type 1 in the first four bytes, the " EMF" signature at offset 40 where the
     * EMF header keeps it, and more than 88 bytes.
     */
    public static boolean looksLikeEmf(byte[] d) {
        return d != null && d.length > 88 && d[0] == 0x01 && d[1] == 0 && d[2] == 0 && d[3] == 0
                && d[40] == (byte) ' ' && d[41] == 'E' && d[42] == 'M' && d[43] == 'F';
    }

    public static Page parse(byte[] d) {
        Page out = new Page();
        out.raw = d;
        // A non-EMF input gives an empty Page with w = h = 1.
        if (!looksLikeEmf(d)) return out;

        // Cadre de dessin en unites d'ecran : rclBounds.
        int bx0 = i32(d, 8), by0 = i32(d, 12), bx1 = i32(d, 16), by1 = i32(d, 20);
        // A degenerate or inverted bounds box is clamped so w and h are at least 1.
        out.w = Math.max(1, bx1 - bx0);
        out.h = Math.max(1, by1 - by0);

        // Taille annoncee en centiemes de mm -> mm.
        int fx0 = i32(d, 24), fy0 = i32(d, 28), fx1 = i32(d, 32), fy1 = i32(d, 36);
        // rclFrame is in hundredths of a millimetre and abs keeps an inverted frame positive: 0 to
        // 21000 gives 210 mm.
        out.mmW = Math.abs(fx1 - fx0) / 100f;
        out.mmH = Math.abs(fy1 - fy0) / 100f;

        // Keyed by the handle index at the start of each create record; SELECTOBJECT and
        // DELETEOBJECT look up the same key.
        Map<Integer, Object> objs = new HashMap<>();
        Pen pen = new Pen(); Brush brush = new Brush(); Font font = new Font();
        // pathPolys holds finished figures of the current path; pathCurrent is the open figure,
        // with pathLen counting floats at two per point, so pathLen >= 4 means at least two
        // points.
        List<float[]> pathPolys = new ArrayList<>();
        float[] pathCurrent = null; int pathLen = 0; boolean inPath = false;

        // SAVEDC pushes eight values in a fixed order and RESTOREDC casts them back by the same
        // positions.
        Deque<Object[]> stack = new ArrayDeque<>();
        int textColor = 0xFF000000, textAlign = 0;
        float curX = 0, curY = 0;
        float[] clip = null;

        int off = 0, iter = 0;
        // Also stops after 500000 records, whatever the data holds.
        while (off + 8 <= d.length && iter++ < 500000) {
            int type = i32(d, off);
            int size = i32(d, off + 4);
            // A size under 8 would not move off past the record header, and an oversize one would
            // read past the array; either ends the walk.
            if (size < 8 || off + size > d.length) break;
            if (type == EMR_EOF) break;
            // b is where the record's parameters start, just after type and size.
            int b = off + 8;

            switch (type) {
                case EMR_HEADER -> { /* deja lu */ }
                case EMR_SETMAPMODE -> { /* ignore */ }
                // Pen, brush and font are stored by reference; since they are not modified after
                // creation, a restore brings back exactly what was selected.
                case EMR_SAVEDC -> stack.push(new Object[]{pen, brush, font, textColor, textAlign, curX, curY, clip});
                // Pops only the latest saved state; the record's own operand is not read, and a
                // restore with nothing saved is ignored.
                case EMR_RESTOREDC -> {
                    if (!stack.isEmpty()) {
                        Object[] s = stack.pop();
                        pen = (Pen) s[0]; brush = (Brush) s[1]; font = (Font) s[2];
                        textColor = (Integer) s[3]; textAlign = (Integer) s[4];
                        curX = (Float) s[5]; curY = (Float) s[6]; clip = (float[]) s[7];
                    }
                }
                // A zero-width (cosmetic) pen draws one unit wide.
                case EMR_CREATEPEN -> { Pen p = new Pen(); p.width = Math.max(1, i32(d, b + 8)); p.color = colorref(i32(d, b + 16)); objs.put(i32(d, b), p); }
                // EXTCREATEPEN has four bitmap offset and size fields before the pen style, so
                // width sits at b+24 and colour at b+32, against b+8 and b+16 in CREATEPEN.
                case EMR_EXTCREATEPEN -> { Pen p = new Pen(); p.width = Math.max(1, i32(d, b + 24)); p.color = colorref(i32(d, b + 32)); objs.put(i32(d, b), p); }
                // Colour follows the handle and style fields; the style is not read, so every
                // brush is used as a solid colour.
                case EMR_CREATEBRUSHINDIRECT -> { Brush bb = new Brush(); bb.color = colorref(i32(d, b + 8)); objs.put(i32(d, b), bb); }
                case EMR_EXTCREATEFONTINDIRECTW -> {
                    Font f = new Font();
                    // abs drops the height's sign. Escapement is in tenths of a degree, so 900
                    // becomes 90.
                    f.height = Math.abs(i32(d, b + 4));
                    f.escapement = i32(d, b + 12) / 10f;
                    f.weight = i32(d, b + 20);
                    f.italic = (d[b + 24] & 0xFF) != 0;
                    StringBuilder fs = new StringBuilder();
                    // The face name is up to 32 UTF-16 little-endian units, 28 bytes into the
                    // logical font, ending at the first NUL.
                    for (int k = 0; k < 32; k++) {
                        int c = (d[b + 32 + k * 2] & 0xFF) | ((d[b + 33 + k * 2] & 0xFF) << 8);
                        if (c == 0) break;
                        fs.append((char) c);
                    }
                    f.face = fs.toString();
                    objs.put(i32(d, b), f);
                }
                // Removes only the table entry; a pen, brush or font already selected stays in
                // use.
                case EMR_DELETEOBJECT -> objs.remove(i32(d, b));
                case EMR_SELECTOBJECT -> {
                    // An index not in objs leaves every selection unchanged, since instanceof
                    // fails on null.
                    Object o = objs.get(i32(d, b));
                    if (o instanceof Pen p) pen = p;
                    else if (o instanceof Brush br) brush = br;
                    else if (o instanceof Font f) font = f;
                }
                case EMR_SETTEXTCOLOR -> textColor = colorref(i32(d, b));
                case EMR_SETTEXTALIGN -> textAlign = i32(d, b);
                // LINETO and POLYLINETO16 later start from this point, inside a path or not.
                case EMR_MOVETOEX -> {
                    curX = i32(d, b); curY = i32(d, b + 4);
                    // In a path a move ends the figure drawn so far and starts the next one.
                    if (inPath && pathCurrent != null && pathLen >= 4) pathPolys.add(Arrays.copyOf(pathCurrent, pathLen));
                    if (inPath) pathCurrent = null;
                }
                case EMR_LINETO -> {
                    float nx = i32(d, b), ny = i32(d, b + 4);
                    if (inPath) {
                        // Each LINETO appends both its start and its end, so a chain of LINETOs
                        // stores each shared point twice.
                        if (pathCurrent == null) { pathCurrent = new float[8]; pathLen = 0; }
                        pathCurrent = add(pathCurrent, pathLen, curX, curY);
                        pathLen += 2;
                        pathCurrent = add(pathCurrent, pathLen, nx, ny);
                        pathLen += 2;
                    } else {
                        // Outside a path each segment becomes its own two-point open shape.
                        Shape sh = new Shape();
                        sh.pts = new float[]{curX, curY, nx, ny};
                        sh.stroke = pen.color; sh.width = pen.width; sh.clip = clip;
                        addShape(out, sh);
                    }
                    curX = nx; curY = ny;
                }
                case EMR_RECTANGLE -> {
                    float x0 = i32(d, b), y0 = i32(d, b + 4), x1 = i32(d, b + 8), y1 = i32(d, b + 12);
                    Shape sh = new Shape();
                    // Corners in order with the first repeated, five points; the shape is filled
                    // with the brush and stroked with the pen.
                    sh.pts = new float[]{x0, y0, x1, y0, x1, y1, x0, y1, x0, y0};
                    sh.closed = true; sh.fill = true; sh.fillColor = brush.color;
                    sh.stroke = pen.color; sh.width = pen.width; sh.clip = clip;
                    addShape(out, sh);
                }
                case EMR_ELLIPSE -> {
                    float l = i32(d, b), t = i32(d, b + 4), r = i32(d, b + 8), bo = i32(d, b + 12);
                    // A full ellipse flattened to 48 segments, filled and stroked like a
                    // rectangle.
                    Shape sh = ellipse(l, t, r, bo);
                    sh.fill = true; sh.fillColor = brush.color;
                    sh.stroke = pen.color; sh.width = pen.width; sh.clip = clip;
                    addShape(out, sh);
                }
                case EMR_ARC -> { // du rayon de depart au rayon d'arrivee, sens anti-horaire a l'ecran (defaut GDI)
                    float l = i32(d, b), t = i32(d, b + 4), r = i32(d, b + 8), bo = i32(d, b + 12);
                    // Both radials become parametric angles and sweep is start minus end, wrapped
                    // into (0, 2pi]. Example: start at angle 0 and end at pi/2 give -pi/2, wrapped
                    // to 3pi/2, drawn through the top of the ellipse. Equal radials give a full
                    // turn.
                    double a0 = radial(l, t, r, bo, i32(d, b + 16), i32(d, b + 20));
                    double sweep = a0 - radial(l, t, r, bo, i32(d, b + 24), i32(d, b + 28));
                    if (sweep <= 0) sweep += 2 * Math.PI;
                    // A negative sweep makes the angle decrease, which with y growing downward
                    // runs anticlockwise on screen.
                    Shape sh = ellipse(l, t, r, bo, a0, -sweep);
                    // Left open so the two ends of the arc are not joined.
                    sh.closed = false;
                    sh.stroke = pen.color; sh.width = pen.width; sh.clip = clip; // pas de remplissage
                    addShape(out, sh);
                }
                case EMR_POLYGON, EMR_POLYLINE, EMR_POLYGON16, EMR_POLYLINE16,
                     EMR_POLYBEZIER16, EMR_POLYLINETO16 -> {
                    // The point count follows the 16-byte bounds, and the points start 4 bytes
                    // later, 28 bytes into the record.
                    int count = i32(d, b + 16);
                    // is16 is true for POLYLINE and POLYGON, whose points are two 32-bit values (8
                    // bytes); the 16-suffixed types use two signed shorts (4 bytes).
                    boolean is16 = (type == EMR_POLYLINE || type == EMR_POLYGON);
                    boolean closed = (type == EMR_POLYGON || type == EMR_POLYGON16);
                    int p = b + 16 + 4;
                    // The count is capped by the bytes the record really holds: size 52 with
                    // 8-byte points gives (52 - 28) / 8 = 3 points, even if count says 10.
                    int avail16 = (size - 28) / (is16 ? 8 : 4);
                    int n = Math.max(0, Math.min(count, avail16));
                    float[] pts = new float[n * 2];
                    for (int k = 0; k < n; k++) {
                        if (is16) { pts[k * 2] = i32(d, p); pts[k * 2 + 1] = i32(d, p + 4); p += 8; }
                        else {
                            // Casting through short keeps negative 16-bit coordinates negative.
                            pts[k * 2] = (short) ((d[p] & 0xFF) | ((d[p + 1] & 0xFF) << 8));
                            pts[k * 2 + 1] = (short) ((d[p + 2] & 0xFF) | ((d[p + 3] & 0xFF) << 8));
                            p += 4;
                        }
                    }
                    // In a path, POLYLINETO16 goes on from the current point; the others go on
                    // from it when they start there, else they end the figure and start one.
                    if (inPath) {
                        boolean to = type == EMR_POLYLINETO16;
                        // Example: the open figure ends at (10,20) and a POLYLINE16 starts at
                        // (10,20), so joins is true and its points extend that figure.
                        boolean joins = to || (pathCurrent != null && pathLen >= 2 && n > 0 && pathCurrent[pathLen - 2] == pts[0] && pathCurrent[pathLen - 1] == pts[1]);
                        if (!joins && pathCurrent != null && pathLen >= 4) pathPolys.add(Arrays.copyOf(pathCurrent, pathLen));
                        if (!joins || pathCurrent == null) { pathCurrent = new float[8]; pathLen = 0; }
                        // A POLYLINETO16 that opens a fresh figure is seeded with the current
                        // point so its first segment is kept.
                        if (to && pathLen == 0) { pathCurrent = add(pathCurrent, 0, curX, curY); pathLen = 2; }
                        // When a non-TO record joins, index 0 is skipped because it repeats the
                        // figure's last point; TO records append every point.
                        for (int k = pathLen > 0 && !to ? 1 : 0; k < n; k++) { pathCurrent = add(pathCurrent, pathLen, pts[k * 2], pts[k * 2 + 1]); pathLen += 2; }
                        if (n > 0) { curX = pts[(n - 1) * 2]; curY = pts[(n - 1) * 2 + 1]; }
                        // Leaves the switch, not the loop: off still advances and nothing is drawn
                        // yet, since the figure waits for a fill, stroke or clip record.
                        break;
                    }
                    // Fewer than two points draw nothing and leave the current point unchanged;
                    // POLYBEZIER16 points are joined by straight segments here, like a polyline.
                    if (n >= 2) {
                        Shape sh = new Shape();
                        sh.pts = pts; sh.closed = closed;
                        sh.stroke = pen.color; sh.width = pen.width;
                        // Only polygons get the brush fill; polylines carry just the pen.
                        if (closed) { sh.fill = true; sh.fillColor = brush.color; }
                        sh.clip = clip;
                        addShape(out, sh);
                        curX = pts[(n - 1) * 2]; curY = pts[(n - 1) * 2 + 1];
                    }
                }
                case EMR_POLYPOLYGON, EMR_POLYPOLYLINE, EMR_POLYPOLYGON16, EMR_POLYPOLYLINE16 -> {
                    int nPoly = i32(d, b + 16);
                    boolean is16 = (type == EMR_POLYPOLYGON || type == EMR_POLYPOLYLINE);
                    boolean closed = (type == EMR_POLYPOLYGON || type == EMR_POLYPOLYGON16);
                    // Per-polygon counts follow nPoly and the total point count, and the points
                    // come right after the counts.
                    int p = b + 24 + nPoly * 4;
                    // The bytes left in the record after the counts bound how many points all
                    // polygons together can read.
                    int totalPtsAvailBytes = off + size - p;
                    int maxPts = Math.max(0, totalPtsAvailBytes / (is16 ? 8 : 4));
                    // Zero, negative or more than 4096 polygons pass over the whole record.
                    if (nPoly <= 0 || nPoly > 4096) break;
                    int q = b + 24;
                    int used = 0;
                    for (int i = 0; i < nPoly; i++) {
                        int n = i32(d, q); q += 4;
                        // polygone trop court ou tronque : on le saute
                        if (n < 2 || used + n > maxPts) { used += Math.max(0, Math.min(n, maxPts - used)); continue; }
                        float[] pts = new float[n * 2];
                        // used counts the points consumed so far, which gives the byte start of
                        // this polygon's points.
                        int pp = p + used * (is16 ? 8 : 4);
                        for (int k = 0; k < n; k++) {
                            if (is16) { pts[k * 2] = i32(d, pp); pts[k * 2 + 1] = i32(d, pp + 4); pp += 8; }
                            else {
                                pts[k * 2] = (short) ((d[pp] & 0xFF) | ((d[pp + 1] & 0xFF) << 8));
                                pts[k * 2 + 1] = (short) ((d[pp + 2] & 0xFF) | ((d[pp + 3] & 0xFF) << 8));
                                pp += 4;
                            }
                        }
                        Shape sh = new Shape();
                        sh.pts = pts; sh.closed = closed;
                        sh.stroke = pen.color; sh.width = pen.width;
                        if (closed) { sh.fill = true; sh.fillColor = brush.color; }
                        sh.clip = clip;
                        addShape(out, sh);
                        used += n;
                    }
                }
                // Tallied as skipped; these records do not change the output.
                case EMR_SETBKMODE, EMR_SETPOLYFILLMODE, EMR_SETROP2,
                     EMR_ABORTPATH, EMR_INTERSECTCLIPRECT -> count(out, type);
                // Window and viewport values are read and discarded, so coordinates stay as stored
                // in the records; these are not tallied.
                case EMR_SETWINDOWORGEX -> { i32(d, b); i32(d, b + 4); }
                case EMR_SETWINDOWEXTEX -> { i32(d, b); i32(d, b + 4); }
                case EMR_SETVIEWPORTORGEX -> { i32(d, b); i32(d, b + 4); }
                case EMR_SETVIEWPORTEXTEX -> { i32(d, b); i32(d, b + 4); }
                // Starts an empty path and drops any figures left over from an earlier path that
                // nothing consumed.
                case EMR_BEGINPATH -> { inPath = true; pathCurrent = null; pathLen = 0; pathPolys.clear(); }
                // Keeps the open figure only if it has at least two points.
                case EMR_ENDPATH -> { inPath = false; if (pathCurrent != null && pathLen >= 4) pathPolys.add(Arrays.copyOf(pathCurrent, pathLen)); }
                // Appends the first point at the end; a figure shorter than two points is left as
                // it is.
                case EMR_CLOSEFIGURE -> { if (inPath && pathCurrent != null && pathLen >= 4) { pathCurrent = add(pathCurrent, pathLen, pathCurrent[0], pathCurrent[1]); pathLen += 2; } }
                case EMR_FILLPATH, EMR_STROKEANDFILLPATH, EMR_STROKEPATH -> {
                    // FILLPATH fills only, STROKEPATH strokes only, STROKEANDFILLPATH does both.
                    boolean fill = type != EMR_STROKEPATH, stroke = type != EMR_FILLPATH;
                    for (float[] poly : pathPolys) {
                        Shape sh = new Shape();
                        sh.pts = poly; sh.closed = true; sh.fill = fill;
                        sh.fillColor = brush.color;
                        // An unstroked shape keeps the default stroke colour but gets width 0.
                        if (stroke) { sh.stroke = pen.color; sh.width = pen.width; } else sh.width = 0f;
                        sh.clip = clip;
                        addShape(out, sh);
                    }
                    // The path is consumed, so a second fill with no new path draws nothing.
                    pathPolys.clear();
                }
                // Only the last figure of the path becomes the clip polygon, held as that figure's
                // own array.
                case EMR_SELECTCLIPPATH -> { if (!pathPolys.isEmpty()) clip = pathPolys.get(pathPolys.size() - 1); pathPolys.clear(); }
                case EMR_EXTSELECTCLIPRGN -> clip = null; // approche grossiere de l'etat de clip restrictif
                case EMR_EXTTEXTOUTA, EMR_EXTTEXTOUTW -> {
                    // EmrText suit rclBounds, iGraphicsMode, exScale et eyScale
                    int tb = b + 28; // EmrText commence ici
                    // The text's reference point also becomes the current point.
                    curX = i32(d, tb + 0);
                    curY = i32(d, tb + 4);
                    int nChars = i32(d, tb + 8);
                    // offString, like offDx below, counts from the record start off, not from b.
                    int offString = i32(d, tb + 12);
                    Text t = new Text();
                    t.x = curX; t.y = curY;
                    t.color = textColor; t.align = textAlign;
                    // Example: a font height of 20 gives a size of 18.
                    t.size = font.height * 0.90f;
                    t.face = font.face;
                    // Weights of 600 and above count as bold; the default 400 does not.
                    t.bold = font.weight >= 600;
                    t.rot = -font.escapement;
                    StringBuilder ts = new StringBuilder();
                    int sstart = off + offString;
                    if (type == EMR_EXTTEXTOUTW) {
                        for (int k = 0; k < nChars; k++) {
                            int ci = sstart + k * 2;
                            // Stops at the end of the array; NUL units are dropped rather than
                            // ending the string.
                            if (ci < 0 || ci >= d.length - 1) break;
                            int c = (d[ci] & 0xFF) | ((d[ci + 1] & 0xFF) << 8);
                            if (c != 0) ts.append((char) c);
                        }
                    } else {
                        for (int k = 0; k < nChars; k++) {
                            int ci = sstart + k;
                            if (ci < 0 || ci >= d.length) break;
                            int c = d[ci] & 0xFF;
                            if (c != 0) ts.append((char) c);
                        }
                    }
                    t.s = ts.toString();
                    // offDx (tableau optionnel d'avances par caractere) -> vraie largeur du texte
                    int offDx = i32(d, tb + 36);
                    // The array must hold nChars 4-byte advances from offDx; long arithmetic keeps
                    // the sum from wrapping.
                    if (nChars > 0 && offDx > 0 && (long) off + offDx + (long) nChars * 4 <= d.length) {
                        float adv = 0f;
                        // Absolute values, so negative advances still add width: advances 10, 12
                        // and 8 give adv 30.
                        for (int k = 0; k < nChars; k++) adv += Math.abs((float) i32(d, off + offDx + k * 4));
                        if (adv > 0) t.adv = adv;
                    }
                    // Empty text, including all-NUL text, is neither kept nor counted in the
                    // bounds.
                    if (!t.s.isEmpty()) {
                        // When the alignment bits 0x18 are all clear the reference is the text's
                        // top, so y moves down 0.82 size to an estimated baseline: size 18 gives
                        // 14.76.
                        if ((textAlign & 0x18) == 0) t.y = curY + t.size * 0.82f; // haut du texte -> ligne de base
                        out.texts.add(t); t.clip = clip;
                        // Without advances the width is estimated at 0.62 size per character: 5
                        // characters at size 18 give 55.8.
                        float w = t.adv > 0 ? t.adv : t.size * 0.62f * t.s.length();
                        // Bounds reach one size above and 0.35 size below the baseline, with a 0.2
                        // size margin on each side; min and max also cover a negative width.
                        grow(out, Math.min(t.x, t.x + w) - t.size * 0.2f, t.y - t.size);
                        grow(out, Math.max(t.x, t.x + w) + t.size * 0.2f, t.y + t.size * 0.35f);
                    }
                }
                // Any other record type is tallied by its number.
                default -> count(out, type);
            }
            // Every record, handled or skipped, advances by its declared size.
            off += size;
        }
        return out;
    }

    private static void count(Page out, int type) {
        // Keeps skippedCount equal to the sum of the map's values.
        out.skippedCount++;
        Integer c = out.skipped.get(type);
        out.skipped.put(type, c == null ? 1 : c + 1);
    }

    private static void addShape(Page out, Shape sh) {
        // Fewer than two points are dropped before they can widen the bounds.
        if (sh.pts == null || sh.pts.length < 4) return;
        out.shapes.add(sh);
        // Every vertex widens the page bounds; the stroke width is not added.
        for (int i = 0; i + 1 < sh.pts.length; i += 2) grow(out, sh.pts[i], sh.pts[i + 1]);
    }

    private static void grow(Page o, float x, float y) {
        if (x < o.minX) o.minX = x; if (x > o.maxX) o.maxX = x;
        if (y < o.minY) o.minY = y; if (y > o.maxY) o.maxY = y;
    }

    private static Shape ellipse(float l, float t, float r, float bo) {
        return ellipse(l, t, r, bo, 0, 2 * Math.PI);
    }

    /** Angle parametrique ou le rayon du centre vers (x, y) coupe l'ellipse. */
    private static double radial(float l, float t, float r, float bo, float x, float y) {
        // Scaling each offset by the other axis gives the parametric angle: x - cx = rx cos a and
        // y - cy = ry sin a, and both atan2 arguments here are (dy / ry) and (dx / rx) times 2 rx
        // ry. On a circle it is the plain angle.
        return Math.atan2((y - (t + bo) / 2f) * (r - l), (x - (l + r) / 2f) * (bo - t));
    }

    /** L'ellipse du rectangle, de l'angle a0 sur sweep radians (negatif : anti-horaire a l'ecran). */
    private static Shape ellipse(float l, float t, float r, float bo, double a0, double sweep) {
        Shape sh = new Shape();
        float cx = (l + r) / 2f, cy = (t + bo) / 2f, rx = (r - l) / 2f, ry = (bo - t) / 2f;
        // 48 segments per full turn, at least 2: a sweep of 3pi/2 gives 36 segments and 37 points,
        // a full ellipse 49 points with the last on the first.
        int n = Math.max(2, (int) Math.ceil(48 * Math.abs(sweep) / (2 * Math.PI)));
        float[] pts = new float[(n + 1) * 2];
        for (int i = 0; i <= n; i++) {
            double a = a0 + sweep * i / n;
            pts[i * 2] = (float) (cx + rx * Math.cos(a));
            pts[i * 2 + 1] = (float) (cy + ry * Math.sin(a));
        }
        // Marked closed; the arc case resets this after the call.
        sh.pts = pts; sh.closed = true;
        return sh;
    }

    private static float[] add(float[] a, int n, float x, float y) {
        // Grows to 16 or double the length, whichever is larger; callers must keep the returned
        // array since it may be new. Example: length 8 with n = 8 copies into 16.
        if (n + 2 > a.length) a = Arrays.copyOf(a, Math.max(16, a.length * 2));
        a[n] = x; a[n + 1] = y;
        return a;
    }

    /** EMF stocke les couleurs COLORREF = 0x00BBGGRR -> convertir en ARGB 0xAARRGGBB. */
    private static int colorref(int c) {
        // Example: 0x000000FF, pure red as COLORREF, becomes 0xFFFF0000; the top byte is ignored
        // and alpha is always opaque.
        int r = c & 0xFF, g = (c >> 8) & 0xFF, bl = (c >> 16) & 0xFF;
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * Gives a readable name for a record type number, such as the keys in skipped; numbers without
     * a name here come back as EMR_ plus the number.
     */
    public static String recordName(int t) {
        return switch (t) {
            case 2 -> "POLYBEZIER"; case 3 -> "POLYGON"; case 4 -> "POLYLINE";
            case 5 -> "POLYBEZIERTO"; case 6 -> "POLYLINETO"; case 7 -> "POLYPOLYLINE"; case 8 -> "POLYPOLYGON";
            case 13 -> "SETBRUSHORGEX";
            case 15 -> "SETPIXELV"; case 16 -> "SETMAPPERFLAGS";
            case 18 -> "SETBKMODE"; case 19 -> "SETPOLYFILLMODE"; case 20 -> "SETROP2";
            case 21 -> "SETSTRETCHBLTMODE"; case 23 -> "SETCOLORADJUSTMENT"; case 26 -> "OFFSETCLIPRGN";
            case 28 -> "SETMETARGN"; case 29 -> "EXCLUDECLIPRECT";
            case 31 -> "SCALEVIEWPORTEXTEX";
            case 32 -> "SCALEWINDOWEXTEX";
            case 35 -> "SETWORLDTRANSFORM"; case 36 -> "MODIFYWORLDTRANSFORM";
            case 41 -> "ANGLEARC";
            case 44 -> "ROUNDRECT"; case 46 -> "CHORD"; case 47 -> "PIE";
            case 48 -> "SELECTPALETTE"; case 49 -> "CREATEPALETTE"; case 50 -> "SETPALETTEENTRIES";
            case 51 -> "RESIZEPALETTE"; case 52 -> "REALIZEPALETTE"; case 53 -> "EXTFLOODFILL";
            case 55 -> "ARCTO"; case 56 -> "POLYDRAW";
            case 57 -> "SETARCDIRECTION";
            case 65 -> "FLATTENPATH"; case 66 -> "WIDENPATH";
            case 67 -> "SELECTCLIPPATH"; case 69, 70 -> "GDICOMMENT";
            case 71 -> "FILLRGN"; case 72 -> "FRAMERGN"; case 73 -> "INVERTRGN"; case 74 -> "PAINTRGN";
            case 75 -> "EXTSELECTCLIPRGN"; case 76 -> "BITBLT"; case 77 -> "STRETCHBLT";
            case 78 -> "MASKBLT"; case 79 -> "PLGBLT"; case 80 -> "SETDIBITSTODEVICE";
            case 81 -> "STRETCHDIBITS";
            case 92 -> "POLYDRAW16"; case 93 -> "CREATEMONOBRUSH";
            case 94 -> "CREATEDIBPATTERNBRUSHPT"; case 96 -> "POLYTEXTOUTA"; case 97 -> "POLYTEXTOUTW";
            case 98 -> "SETICMMODE";
            case 99 -> "SETICMPROFILEA"; case 100 -> "SETICMPROFILEW"; case 101 -> "ALPHABLEND";
            case 102 -> "SETLAYOUT"; case 103 -> "TRANSPARENTBLT"; case 104 -> "GDICOMMENT_EXT";
            case 105 -> "COLORMATCHTOTARGETW"; case 106 -> "CREATECOLORSPACEW";
            default -> "EMR_" + t;
        };
    }

    private static int i32(byte[] d, int o) {
        // Little-endian signed 32-bit read that gives 0 when the four bytes would pass the end,
        // e.g. bytes 10 00 00 00 read as 16.
        if (o + 4 > d.length) return 0;
        return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8) | ((d[o + 2] & 0xFF) << 16) | ((d[o + 3] & 0xFF) << 24);
    }
}
