/*
 * Turns the text of a plain STEP file into a Mesh of welded vertices, triangles and line segments,
 * plus a Report of counts and a sentence about what was left out. read builds a new StepReader for
 * each call, because the entity maps and growable output buffers are per-file state. run splits
 * the DATA section, and each statement is sorted into the typed lookup maps as it is read. It then
 * works out which face owns each edge, draws the edges not owned by exactly one face, and
 * tessellates plane and cylinder faces. Every emitted point goes through vertex, so edges and
 * faces share indices, and any exception inside run becomes a note naming its class instead of
 * propagating.
 */
package com.caldarel.solidedge.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ISO 10303-21 (plain STEP, the "#id = ENTITY(...);" text form).
 *
 * A STEP solid stores its geometry as a B-rep: faces (ADVANCED_FACE / FACE_SURFACE) on a
 * surface, bounded by FACE_BOUNDs of EDGE_LOOPs, whose EDGE_CURVEs are lines, circles,
 * polylines or B-splines bounded by VERTEX_POINTs. This reader resolves that chain by
 * entity id and rebuilds:
 *
 *   - the edges as line segments, and
 *   - the surfaces: planar faces are ear-clipped in plane coordinates with their holes
 *     bridged in, cylindrical walls are sampled over their measured (angle, height) extent.
 *
 * Faces on other surface types are not drawn, and the report says so.
 */
public final class StepReader {

    /** What one STEP file became, plus an account of what it could not do. */
    public static final class Report {
        /**
         * Replaced by run with the finished mesh. It stays as this initial empty Mesh when the
         * data is empty or run throws before reaching the end.
         */
        public Mesh mesh = new Mesh();
        /**
         * points, edges and loops are map sizes after parsing. faces counts every face entity run
         * visits, whatever its surface type.
         */
        public int points, edges, loops, faces;
        /**
         * Each face lands in exactly one of these three, so together they sum to faces.
         */
        public int planes, cylinders, otherSurfaces;
        /**
         * Set once at least one plane or cylinder face produced output. run uses its absence to
         * explain that the file opens as edges only.
         */
        public boolean hasFaces;
        /** A plain sentence about what could not be drawn. Empty for a clean solid. */
        public String note = "";

        /**
         * Depends only on the mesh, so a report with a note can still be ok and a failed read is
         * not.
         */
        public boolean ok() { return mesh != null && !mesh.isEmpty(); }
    }

    /**
     * Drops the report; callers that need to know why nothing appeared should call read instead.
     */
    public static Mesh parse(byte[] data) { return read(data).mesh; }

    /**
     * Never throws for bad content: empty input and any exception raised inside run both end up as
     * a note on the returned report.
     */
    public static Report read(byte[] data) {
        Report r = new Report();
        // Returns before a reader is built, so the mesh stays empty and every count stays zero.
        if (data == null || data.length == 0) { r.note = "The file is empty."; return r; }
        // A fresh reader per file, because all parse maps and output buffers are instance fields
        // that nothing resets.
        try { new StepReader().run(data, r); }
        catch (Exception e) { r.note = "STEP: " + e.getClass().getSimpleName(); }
        return r;
    }

    /* -------------------------------- one file -------------------------------- */

    private final Map<Integer, Ent>     ents   = new HashMap<Integer, Ent>(8192);  // typed raw parse
    /**
     * CARTESIAN_POINT id to xyz; a two-coordinate point is stored with z = 0.
     */
    private final Map<Integer, float[]> points = new HashMap<Integer, float[]>(4096);
    /**
     * DIRECTION id to a unit vector, normalised when stored so later frame maths can use it
     * directly.
     */
    private final Map<Integer, float[]> dirs   = new HashMap<Integer, float[]>(2048);
    /**
     * VECTOR id to direction times magnitude. It is only filled when its DIRECTION appeared
     * earlier in the file, since typed runs statement by statement.
     */
    private final Map<Integer, float[]> vecs   = new HashMap<Integer, float[]>(1024);
    /**
     * A missing reference is stored as -1, which every later map lookup misses.
     */
    private final Map<Integer, int[]>   places = new HashMap<Integer, int[]>(1024); // axis2: loc,axis,ref
    private final Map<Integer, Integer> verts  = new HashMap<Integer, Integer>(4096); // vertex -> point
    /**
     * EDGE_CURVE id to its two vertex ids, its curve id and its same-sense flag.
     */
    private final Map<Integer, Edge>    edges  = new HashMap<Integer, Edge>(4096);
    /**
     * ORIENTED_EDGE id to {edge id, 1 for .T. or 0 for .F.}.
     */
    private final Map<Integer, int[]>   oedges = new HashMap<Integer, int[]>(4096);
    /**
     * EDGE_LOOP id to its oriented-edge ids in file order.
     */
    private final Map<Integer, int[]>   loops  = new HashMap<Integer, int[]>(2048);
    /**
     * FACE_BOUND or FACE_OUTER_BOUND id to {loop id, orientation 1 or 0, outer flag 1 or 0}.
     */
    private final Map<Integer, int[]>   bounds = new HashMap<Integer, int[]>(2048);
    /**
     * Curves by id. An edge whose curve id is absent here is drawn as the straight chord between
     * its vertices.
     */
    private final Map<Integer, Curve>   curves = new HashMap<Integer, Curve>(1024);
    /**
     * Faces in file order. A face's index + 1 is the owner code that run records for its edges.
     */
    private final List<Face>            faces  = new ArrayList<Face>(256);
    private final List<int[]>           shells = new ArrayList<int[]>(4); // shell item ids

    /**
     * Flat xyz coordinates. np counts floats, so the vertex index of a new point is np / 3.
     */
    private float[] pos = new float[12288]; private int np = 0;
    /**
     * Triangle index triples; nt counts ints, three per triangle.
     */
    private int[]   tris = new int[24576];  private int nt = 0;
    /**
     * Line index pairs; nl counts ints, two per segment.
     */
    private int[]   lines = new int[16384]; private int nl = 0;
    /* Vertex lookup keyed on coordinates rounded to 1e-4, so coincident points are shared. */
    private final Map<Long, Integer> vkey = new HashMap<Long, Integer>(8192);

    /**
     * Raw entity: the upper-cased type name and the argument text starting at its opening
     * parenthesis.
     */
    private static final class Ent   { String type = "", args = ""; }
    /**
     * same is false when the EDGE_CURVE ends in .F.; the edge then runs against its curve, and
     * loopPoints reverses its polyline.
     */
    private static final class Edge  { int v1 = -1, v2 = -1, curve = -1; boolean same = true; }
    /**
     * One curve record; only the fields belonging to its kind are filled.
     */
    private static final class Curve {
        String kind = "";                                      // LINE / CIRCLE / POLYLINE / BSPLINE
        int pnt = -1, vec = -1;                                // LINE parts
        int place = -1; float r = 0;                           // CIRCLE parts
        int[] poles = new int[0]; int deg = 3; float[] knots = new float[0];  // B_SPLINE, CARTESIAN_POINTs
    }
    /**
     * surf is the last reference in the face; bounds holds all the earlier ones; same is false
     * when the face ends in .F.
     */
    private static final class Face  { int surf = -1; boolean same = true; int[] bounds = new int[0]; }

    /**
     * Work happens in a fixed order: edge lines are emitted before face triangles. Edge vertices
     * therefore get the lower indices, and face points within the weld tolerance reuse them.
     */
    private void run(byte[] data, Report r) {
        // ISO-8859-1 maps every byte to one char, so decoding never fails and string offsets equal
        // byte offsets.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int s = text.indexOf("DATA;");
        // Without a DATA; marker the whole text is scanned.
        if (s < 0) s = 0;
        // The first ENDSEC; after DATA; closes the section; if there is none, the rest of the text
        // is used.
        int e = text.indexOf("ENDSEC;", s);
        split(text.substring(s, e < 0 ? text.length() : e));

        // These are map sizes, so they count distinct ids of each type that parsed far enough to
        // be stored.
        r.points = points.size(); r.edges = edges.size(); r.loops = loops.size();

        /* Note which face uses each edge: the face index + 1 when only one face uses it,
         * -1 when several do. Edges used by exactly one face are skipped; shared edges and
         * edges no face uses are drawn as lines. */
        Map<Integer, Integer> edgeFace = new HashMap<Integer, Integer>();  // edge -> owner code
        // For face fi the owner code is fi + 1. For example, an edge seen by face 0 and then by
        // face 3 goes from code 1 to -1.
        for (int fi = 0; fi < faces.size(); fi++) {
            Face fc = faces.get(fi);
            for (int bd : fc.bounds) {
                // Only the first element of a bound, the loop id, matters here; orientation does
                // not affect ownership.
                int[] bb = bounds.get(bd); if (bb == null) continue;
                int[] ol = loops.get(bb[0]); if (ol == null) continue;
                for (int oe : ol) {
                    int[] oo = oedges.get(oe); if (oo == null) continue;
                    Integer prev = edgeFace.get(oo[0]);
                    // The first face to touch an edge records its code. Another visit by the same
                    // face, such as a seam used twice, leaves the code unchanged.
                    if (prev == null) edgeFace.put(oo[0], fi + 1);
                    else if (prev != fi + 1) edgeFace.put(oo[0], -1); // shared by several faces
                }
            }
        }
        // HashMap order, so lines are emitted, and their vertices numbered, in hash order rather
        // than file order.
        for (Map.Entry<Integer, Edge> ed : edges.entrySet()) {
            Integer owner = edgeFace.get(ed.getKey());
            // Only single-owner edges are skipped. Shared edges (-1) and edges with no face (null)
            // fall through and are drawn.
            if (owner != null && owner > 0) continue;   // used by a single face
            List<float[]> pl = edgePolyline(ed.getValue());
            // A polyline of k points gives k - 1 segments, or fewer when line drops zero-length
            // ones.
            for (int i = 0; i + 1 < pl.size(); i++) line(pl.get(i), pl.get(i + 1));
        }

        /* Tessellate each face, counting surface kinds in the report. */
        for (Face fc : faces) {
            // Counted before the surface check, so faces includes the unsupported ones.
            r.faces++;
            // A surface id with no entity yields an empty string, which is counted as an other
            // surface.
            String kind = surfaceKind(fc.surf);
            if (kind.equals("PLANE")) r.planes++;
            else if (kind.equals("CYLINDRICAL_SURFACE")) r.cylinders++;
            else { r.otherSurfaces++; continue; }
            // A plane or cylinder that fails to tessellate is still counted in planes or
            // cylinders; only hasFaces stays unset.
            if (tessellate(fc)) r.hasFaces = true;
        }
        if (r.otherSurfaces > 0) {
            // Example: two B-spline faces next to planes give "2 faces use a surface this reader
            // does not draw; the rest is drawn".
            r.note = r.otherSurfaces + (r.otherSurfaces == 1 ? " face uses" : " faces use")
                    + " a surface this reader does not draw";
            if (r.cylinders > 0 || r.planes > 0) r.note += "; the rest is drawn";
        }

        // Built only after all emitters have finished, because the buffers may still be replaced
        // while they grow.
        Mesh m = new Mesh();
        // The buffers are larger than their content, so the used lengths np, nt and nl go with
        // them.
        m.pos = Grow.fit(pos, np); m.tris = Grow.fit(tris, nt); m.lines = Grow.fit(lines, nl);
        r.mesh = m;
        // Added to any surface note after a period, so both facts survive.
        if (!r.hasFaces && r.faces > 0)
            r.note = (r.note.isEmpty() ? "" : r.note + ". ")
                    + "No face here could be drawn as a surface, so the file opens as its edges.";
        // Replaces any earlier note, since with no faces no surface message applies.
        if (r.faces == 0)
            r.note = "This STEP has no faces, only edges, so it opens as a wireframe.";
    }

    /* ------------------------------ parse split ------------------------------ */

    /** Split the DATA section into "#id = BODY" statements, each ending at the next ';'. */
    private void split(String data) {
        // Each pass reads one "#id = body ;" statement and moves i past its semicolon.
        int i = 0, n = data.length();
        while (i < n) {
            // When no further # or = exists, the rest of the section holds no statements and the
            // scan ends.
            int h = data.indexOf('#', i); if (h < 0) break;
            int eq = data.indexOf('=', h); if (eq < 0) break;
            // A statement without a closing semicolon runs to the end of the section.
            int semi = data.indexOf(';', eq); if (semi < 0) semi = n;
            // A non-numeric id parses to -1 and is dropped by the check below.
            int id = parseInt(data.substring(h + 1, eq));
            String body = data.substring(eq + 1, semi).trim();
            i = semi + 1;
            // Bad ids and empty bodies are dropped here as well.
            if (id <= 0 || body.isEmpty() || body.charAt(0) == '(') continue; // complex instances are skipped
            int par = body.indexOf('(');
            // A body with no parenthesis, or one starting with it, has no type name to read.
            if (par <= 0) continue;
            Ent en = new Ent();
            // Upper-cased, so the type tests in typed and surfaceKind ignore case.
            en.type = body.substring(0, par).trim().toUpperCase();
            // args keeps the parentheses; lastNumber relies on the closing one.
            en.args = body.substring(par);
            // ents keeps every simple entity, including types typed ignores, so surfaceKind and
            // tessellate can read surface entities later.
            ents.put(id, en);
            // Handled at once, so any lookup of another id inside typed sees only entities that
            // appeared earlier in the file.
            typed(id, en);
        }
    }

    /** Store each entity type the reader uses in its lookup map. */
    private void typed(int id, Ent en) {
        String t = en.type;
        if (t.equals("CARTESIAN_POINT")) {
            // Takes the numbers of the coordinate list, the last parenthesised group, so that a
            // name such as 'P1' adds none.
            float[] c = nums(en.args.substring(en.args.lastIndexOf('(')));
            if (c.length >= 3) points.put(id, new float[]{c[0], c[1], c[2]});
            else if (c.length == 2) points.put(id, new float[]{c[0], c[1], 0f});
        } else if (t.equals("DIRECTION")) {
            float[] c = nums(en.args.substring(en.args.lastIndexOf('(')));
            // A zero-length direction becomes (0,0,1) through unit instead of dividing by zero.
            if (c.length >= 3) dirs.put(id, unit(new float[]{c[0], c[1], c[2]}));
        } else if (t.equals("VECTOR")) {
            int d = firstRef(en.args);
            // The direction is the first reference and the magnitude is the last comma field. For
            // example, direction (1,0,0) with magnitude 5 stores (5,0,0).
            float mag = lastNumber(en.args);
            float[] dir = dirs.get(d);
            if (dir != null) vecs.put(id, new float[]{dir[0]*mag, dir[1]*mag, dir[2]*mag});
        } else if (t.equals("AXIS2_PLACEMENT_3D")) {
            int[] ref = refs(en.args);   // loc, axis, ref_direction
            // Order is location, axis, reference direction; missing entries become -1.
            places.put(id, new int[]{ref.length>0?ref[0]:-1, ref.length>1?ref[1]:-1, ref.length>2?ref[2]:-1});
        } else if (t.equals("VERTEX_POINT")) {
            int p = firstRef(en.args);
            if (p > 0) verts.put(id, p);
        } else if (t.equals("EDGE_CURVE")) {
            int[] ref = refs(en.args);   // v1, v2, curve
            // Both vertex ids are required; the curve is optional.
            if (ref.length >= 2) {
                Edge ed = new Edge();
                ed.v1 = ref[0]; ed.v2 = ref[1]; ed.curve = ref.length>2?ref[2]:-1;
                ed.same = !en.args.trim().endsWith(".F.)"); // SAME_SENSE is the last field
                edges.put(id, ed);
            }
        } else if (t.equals("ORIENTED_EDGE")) {
            int[] ref = refs(en.args);   // *, *, edge element
            if (ref.length >= 1)
                oedges.put(id, new int[]{ref[0], en.args.trim().endsWith(".F.)") ? 0 : 1});
        } else if (t.equals("EDGE_LOOP")) {
            loops.put(id, refs(en.args));
        } else if (t.equals("FACE_OUTER_BOUND") || t.equals("FACE_BOUND")) {
            int loop = firstRef(en.args);   // bound, orientation
            // Orientation .F. stores 0, which makes tessellate reverse the ring built from this
            // loop.
            if (loop > 0) bounds.put(id, new int[]{loop, en.args.trim().endsWith(".F.)") ? 0 : 1, t.equals("FACE_OUTER_BOUND")?1:0});
        } else if (t.equals("ADVANCED_FACE") || t.equals("FACE_SURFACE")) {
            int[] ref = refs(en.args);   // name, bounds..., surface, sense
            Face fc = new Face();
            // The surface is read as the last reference and the bounds as everything before it, so
            // the face name must not contain a reference.
            if (ref.length > 0) fc.surf = ref[ref.length-1];
            fc.bounds = ref.length > 1 ? Arrays.copyOf(ref, ref.length - 1) : new int[0];
            fc.same = !en.args.trim().endsWith(".F.)");
            faces.add(fc);
        } else if (t.equals("CLOSED_SHELL") || t.equals("OPEN_SHELL")) {
            shells.add(refs(en.args));
        } else if (t.equals("LINE")) {
            int[] ref = refs(en.args);
            Curve c = new Curve(); c.kind = "LINE";
            // Missing parts become -1. edgePolyline draws any LINE as the chord between its
            // vertices whatever these hold.
            c.pnt = ref.length>0?ref[0]:-1; c.vec = ref.length>1?ref[1]:-1;
            curves.put(id, c);
        } else if (t.equals("CIRCLE")) {
            int[] ref = refs(en.args);
            Curve c = new Curve(); c.kind = "CIRCLE";
            // The radius is the last comma field before the closing parenthesis.
            c.place = ref.length>0?ref[0]:-1; c.r = lastNumber(en.args);
            curves.put(id, c);
        } else if (t.equals("POLYLINE")) {
            Curve c = new Curve(); c.kind = "POLYLINE";
            // Every reference, in order, is one of the polyline's points.
            c.poles = refs(en.args);
            curves.put(id, c);
        } else if (t.equals("B_SPLINE_CURVE_WITH_KNOTS")) {
            // name, degree, poles, form, closed, self-intersect, knot multiplicities, knots, spec
            List<String> a = StepCheck.argsOf(en.args);
            Curve c = new Curve(); c.kind = "BSPLINE";
            if (a.size() >= 8) {
                float[] deg = nums(a.get(1)), mult = nums(a.get(6)), kv = nums(a.get(7));
                if (deg.length > 0) c.deg = (int) deg[0];
                c.poles = refs(a.get(2));
                // Each knot value stands as often as its multiplicity says.
                for (int k = 0; k < kv.length && k < mult.length; k++)
                    for (int m = 0; m < (int) mult[k]; m++) {
                        c.knots = Arrays.copyOf(c.knots, c.knots.length + 1);
                        c.knots[c.knots.length - 1] = kv[k];
                    }
            }
            curves.put(id, c);
        }
    }

    /* ----------------------------- face tessellation ----------------------------- */

    private String surfaceKind(int id) {
        // Reads the raw entity, so surface types need no typed map of their own.
        Ent en = ents.get(id);
        if (en == null) return "";
        String t = en.type;
        if (t.equals("PLANE")) return "PLANE";
        if (t.equals("CYLINDRICAL_SURFACE")) return "CYLINDRICAL_SURFACE";
        // Both B-spline surface names collapse into one kind. run counts it as other, like every
        // type that is neither a plane nor a cylinder.
        if (t.equals("B_SPLINE_SURFACE_WITH_KNOTS") || t.equals("B_SPLINE_SURFACE")) return "B_SPLINE";
        // Any other type comes back under its own name.
        return t;
    }

    /**
     * Vertex id to coordinates through two lookups; null when either the vertex or its point is
     * missing.
     */
    private float[] point(int vertexId) {
        Integer pt = verts.get(vertexId); return pt == null ? null : points.get(pt);
    }

    /** The tessellated 3D polyline of one EDGE_CURVE in edge (v1->v2) order, an arc against its
     *  circle in curve (v2->v1) order. Used both for the edge lines and as the bounding ring of a
     *  face. */
    private List<float[]> edgePolyline(Edge ed) {
        List<float[]> out = new ArrayList<float[]>(8);
        float[] a = point(ed.v1), b = point(ed.v2);
        // An edge with neither endpoint yields an empty list, and callers skip it.
        if (a == null && b == null) return out;
        if (a == null) a = b;
        // A single missing endpoint collapses the edge onto the other one, which then counts as
        // closed below.
        if (b == null) b = a;
        Curve c = ed.curve > 0 ? curves.get(ed.curve) : null;
        // Coincident endpoints mark a closed curve, such as a full circle whose start and end are
        // the same vertex.
        boolean closed = dist(a, b) < 1e-5f;

        // No curve record: a straight segment.
        if (c == null) { out.add(a); out.add(b); return out; }

        if (c.kind.equals("CIRCLE")) {
            // A missing placement falls back to the default frame: origin centre, z axis, x
            // reference.
            int[] pl = places.get(c.place);
            float[] ctr  = pl == null ? new float[]{0,0,0} : points.get(pl[0]);
            float[] axis = pl == null ? new float[]{0,0,1} : dirs.get(pl[1]);
            float[] xdir = pl == null ? new float[]{1,0,0} : dirs.get(pl[2]);
            // Without a centre the arc cannot be placed, so the chord is used instead.
            if (ctr == null) { out.add(a); out.add(b); return out; }
            // An edge against its circle runs clockwise from v1 to v2, which is the circle's own
            // way from v2 to v1; it is sampled that way, in curve order, as loopPoints expects.
            if (!ed.same) { float[] t = a; a = b; b = t; }
            if (axis == null) axis = new float[]{0,0,1};
            if (xdir == null) xdir = perpendicular(axis);
            xdir = unit(sub(xdir, mul(axis, dot(xdir, axis))));   // keep it in the circle plane
            // ydir = axis × xdir completes a right-handed frame, so angles increase
            // counter-clockwise seen from the axis tip.
            float[] ydir = cross(axis, xdir);
            // Endpoint angles in that frame, each in (-PI, PI].
            float a0 = angle(a, ctr, xdir, ydir), a1 = angle(b, ctr, xdir, ydir);
            /* Sweep one way around. A full circle reads as a zero-length arc with the endpoints
             * coincident, so it is drawn as a whole turn from angle zero. */
            float sweep = a1 - a0;
            while (sweep <= 1e-6f) sweep += (float)(2.0 * Math.PI);
            while (sweep > 2.0 * Math.PI) sweep -= (float)(2.0 * Math.PI);
            // Example: a0 = 1.0 and a1 = 0.5 give sweep -0.5, which becomes 5.78 after adding
            // 2*PI. The arc always runs counter-clockwise, the circle's own way.
            if (closed) { a0 = 0f; sweep = (float)(2.0 * Math.PI); }
            // About one step per 5 degrees: a full turn gives about 72 steps (73 points) and a
            // quarter arc about 18.
            int n = steps(sweep);
            // Inclusive of n, so the first and last samples fall on the arc's ends; for a closed
            // circle they coincide.
            for (int i = 0; i <= n; i++) {
                float t = a0 + sweep * i / n;
                // Each point is centre + r(cos t · xdir + sin t · ydir).
                out.add(new float[]{ctr[0] + c.r*(xdir[0]*(float)Math.cos(t) + ydir[0]*(float)Math.sin(t)),
                                    ctr[1] + c.r*(xdir[1]*(float)Math.cos(t) + ydir[1]*(float)Math.sin(t)),
                                    ctr[2] + c.r*(xdir[2]*(float)Math.cos(t) + ydir[2]*(float)Math.sin(t))});
            }
            return out;
        }

        /* A B-spline edge is sampled from its control points. */
        if (c.kind.equals("BSPLINE") && c.poles.length >= 2) {
            // Pole ids that are missing from points are skipped, so fewer control points than
            // listed may be used.
            List<float[]> cpts = new ArrayList<float[]>();
            for (int pid : c.poles) { float[] cp = points.get(pid); if (cp != null) cpts.add(cp); }
            if (cpts.size() >= 2) {
                // Four samples per control point, and at least six; for example, 4 poles give 16
                // segments and 17 points.
                int n = Math.max(6, cpts.size() * 4);
                // Samples at u = i/n with both ends included; spline maps u onto its own valid
                // range.
                for (int i = 0; i <= n; i++) out.add(spline(cpts, c.deg, c.knots, i / (float) n));
                return out;
            }
        }

        if (c.kind.equals("POLYLINE") && c.poles.length >= 2) {
            // The polyline's own points replace the edge vertices entirely; missing point ids are
            // skipped.
            for (int pid : c.poles) { float[] cp = points.get(pid); if (cp != null) out.add(cp); }
            // When none resolved, the code falls through to the chord.
            if (!out.isEmpty()) return out;
        }

        /* LINE, or anything not drawn above: the chord between the two vertices. */
        out.add(a); out.add(b);
        return out;
    }

    /**
     * One ordered 3D ring for an EDGE_LOOP: each oriented edge expanded to its polyline and
     * the pieces chained end to end.
     */
    private List<float[]> loopPoints(int loopId) {
        List<float[]> out = new ArrayList<float[]>(64);
        // An unknown loop gives an empty ring, which tessellate drops for having fewer than three
        // points.
        int[] oes = loops.get(loopId); if (oes == null) return out;

        /* Gather the edge polylines in loop order, oriented by the edge and oriented-edge
         * senses, then chain them. */
        List<List<float[]>> runs = new ArrayList<List<float[]>>(oes.length);
        for (int oe : oes) {
            int[] oo = oedges.get(oe); if (oo == null) continue;
            Edge ed = edges.get(oo[0]); if (ed == null) continue;
            List<float[]> pl = edgePolyline(ed);
            // An edge with no resolvable endpoints is left out of the loop.
            if (pl.size() < 2) continue;
            if (!ed.same) Collections.reverse(pl);
            // Two separate flips: an edge curve with .F. sense and an oriented edge with .F. each
            // reverse the run once, so both together restore curve order.
            if (oo[1] == 0) Collections.reverse(pl);
            runs.add(pl);
        }
        if (runs.isEmpty()) return out;
        /* Chain the runs end to end by whichever of their ends is nearest the running tail. */
        boolean[] used = new boolean[runs.size()];
        // A copy, so later appends do not alter the run stored in runs.
        List<float[]> chain = new ArrayList<float[]>(runs.get(0));
        used[0] = true;
        int remaining = runs.size() - 1;
        while (remaining > 0) {
            float[] tail = chain.get(chain.size() - 1);
            // bestGap starts at 1e-3, so only an end closer than that can continue the chain;
            // wider gaps are never bridged.
            int bestRun = -1; float bestGap = 1e-3f; boolean bestReverse = false;
            for (int r = 0; r < runs.size(); r++) {
                if (used[r]) continue;
                List<float[]> rl = runs.get(r);
                float g1 = dist(tail, rl.get(0)), g2 = dist(tail, rl.get(rl.size() - 1));
                if (g1 < bestGap) { bestGap = g1; bestRun = r; bestReverse = false; }
                // A match at a run's far end marks it for reversal, so it continues forward from
                // the tail.
                if (g2 < bestGap) { bestGap = g2; bestRun = r; bestReverse = true; }
            }
            // When no run starts near the tail, chaining stops and the unmatched runs are dropped
            // from the ring.
            if (bestRun < 0) break;
            used[bestRun] = true; remaining--;
            List<float[]> rl = new ArrayList<float[]>(runs.get(bestRun));
            if (bestReverse) Collections.reverse(rl);
            // Points within 1e-5 of the chain's end are skipped, which removes the shared vertex
            // at each joint.
            for (float[] p : rl)
                if (dist(chain.get(chain.size() - 1), p) > 1e-5f) chain.add(p);
        }
        // A closed chain ends on its start point; dropping that copy leaves each corner once, as
        // project and earClip expect.
        if (chain.size() > 1 && dist(chain.get(0), chain.get(chain.size() - 1)) < 1e-5f)
            chain.remove(chain.size() - 1);
        return chain;
    }

    /**
     * Returns true once a cylinder wall was sampled or plane triangles were produced. Returns
     * false when the surface, its placement, origin or rings cannot be resolved.
     */
    private boolean tessellate(Face fc) {
        Ent surf = ents.get(fc.surf); if (surf == null) return false;
        // PLANE and CYLINDRICAL_SURFACE both start with their placement reference, so the first
        // reference is the AXIS2_PLACEMENT_3D.
        int[] pl = places.get(firstRef(surf.args));
        if (pl == null) return false;
        float[] origin = points.get(pl[0]);
        // An id of 0 or -1 means the direction is absent.
        float[] axis = pl[1]>0 ? dirs.get(pl[1]) : null, ref = pl[2]>0 ? dirs.get(pl[2]) : null;
        if (origin == null) return false;
        if (axis == null) axis = new float[]{0,0,1};
        /* The reference direction can be missing, non-unit, or not quite perpendicular,
         * so it is repaired here. */
        float[] xdir = ref == null ? perpendicular(axis)
                                   : unit(sub(ref, mul(axis, dot(ref, axis))));
        if (len(xdir) < 0.5f) xdir = perpendicular(axis);
        float[] ydir = cross(axis, xdir);
        boolean cyl = surf.type.equals("CYLINDRICAL_SURFACE");
        // The cylinder radius is the last comma field of the surface payload.
        float radius = cyl ? lastNumber(surf.args) : 0f;

        /* Gather every bounding ring as 3D polylines before any projection. */
        List<List<float[]>> rings3 = new ArrayList<List<float[]>>();
        for (int bd : fc.bounds) {
            int[] b = bounds.get(bd); if (b == null) continue;
            List<float[]> ring = loopPoints(b[0]);
            // A bound with orientation .F. reverses its ring.
            if (b[1] == 0) Collections.reverse(ring);
            // Fewer than three points cannot enclose an area.
            if (ring.size() >= 3) rings3.add(ring);
        }
        if (rings3.isEmpty()) return false;

        /* A cylindrical wall is sampled over its angular extent from all its rings. */
        if (cyl) { tessellateWall(rings3, origin, axis, radius, fc.same); return true; }

        /* Pick the outer ring by its FACE_OUTER_BOUND flag; without one, take the ring with
         * the largest projected area. */
        int outer = 0; boolean flagged = false;
        // Ring i matches bound i only while no earlier bound was dropped; the min keeps the index
        // within rings3.
        for (int i = 0; i < fc.bounds.length; i++) {
            int[] b = bounds.get(fc.bounds[i]);
            if (b != null && b[2] == 1) { outer = Math.min(i, rings3.size()-1); flagged = true; break; }
        }
        if (!flagged) {
            float best = -1;
            for (int i = 0; i < rings3.size(); i++) {
                // cyl is always false past the wall return, so every projection from here on uses
                // plane coordinates.
                float ai = Math.abs(area2d(project(rings3.get(i), origin, xdir, ydir, cyl, axis, radius)));
                if (ai > best) { best = ai; outer = i; }
            }
        }

        /* Keep every ring in 3D. An inner ring (hole) is joined to the outer boundary by a
         * zero-width bridge into ONE simple polygon, so the whole face goes through a single
         * ear-clip. */
        List<float[]> outerPts = rings3.get(outer);
        float[][] outer2 = project(outerPts, origin, xdir, ydir, cyl, axis, radius);
        // ring3 and ring2 stay index-aligned. bridge inserts into both, so an index from the 2D
        // clip names the matching 3D point.
        List<float[]> ring3 = new ArrayList<float[]>(outerPts);
        List<float[]> ring2 = new ArrayList<float[]>();
        for (float[] uv : outer2) ring2.add(uv);

        // Holes are spliced in one at a time, so each later hole bridges against a ring that
        // already contains the earlier holes and their slits.
        for (int i = 0; i < rings3.size(); i++) {
            if (i == outer) continue;
            float[][] hole2 = project(rings3.get(i), origin, xdir, ydir, cyl, axis, radius);
            bridge(ring3, ring2, rings3.get(i), hole2);
        }
        if (ring2.size() < 3) return false;

        // The indices refer to positions in ring2, and so also in ring3.
        List<int[]> tris2 = earClip(ring2.toArray(new float[0][]));
        if (tris2.isEmpty()) return false;
        /* Each triangle is oriented by comparing its true 3D normal with the surface's
         * outward direction at that point (radial for a cylinder, the plane normal for a
         * plane), reversed when the face sense is false. */
        for (int[] t : tris2) {
            float[] pa = ring3.get(t[0]), pb = ring3.get(t[1]), pc = ring3.get(t[2]);
            // The true 3D normal, independent of the winding earClip produced in 2D.
            float[] n = cross(sub(pb, pa), sub(pc, pa));
            float[] ct = {(pa[0]+pb[0]+pc[0])/3f, (pa[1]+pb[1]+pc[1])/3f, (pa[2]+pb[2]+pc[2])/3f};
            // For a plane, outward is the placement axis. For example, a face on z = 0 with axis
            // (0,0,1) and same true gets triangles that are counter-clockwise seen from +z.
            float[] outward = cyl ? radial(ct, origin, axis) : axis;
            if (!fc.same) outward = mul(outward, -1f);
            // Swapping the last two corners flips the triangle's normal.
            if (dot(n, outward) < 0f) { int tmp = t[1]; t[1] = t[2]; t[2] = tmp; pb = ring3.get(t[1]); pc = ring3.get(t[2]); }
            tri(pa, pb, pc, t);
        }
        return true;
    }

    /**
     * Join an inner ring to the outer boundary with a pair of coincident bridge vertices,
     * turning (outer - one hole) into one simple polygon.
     *
     * The connecting segment is the nearest (outer vertex, hole vertex) pair whose segment
     * does not cross either ring; if none is clear, the nearest pair is used.
     */
    private void bridge(List<float[]> ring3, List<float[]> ring2, List<float[]> hole3, float[][] hole2) {
        // Distances are squared 2D distances in plane coordinates; ok records whether any pair
        // with a clear segment was found.
        int oi = 0, hi = 0; float best = Float.MAX_VALUE; boolean ok = false;
        for (int h = 0; h < hole2.length; h++)
            for (int o = 0; o < ring2.size(); o++) {
                float d = dist2(ring2.get(o), hole2[h]);
                // The distance check comes first, so the costlier crossing test runs only for
                // pairs closer than the current best.
                if (d >= best || !clear(ring2, o, hole2, h)) continue;
                best = d; hi = h; oi = o; ok = true;
            }
        if (!ok) {                  // no clear segment: fall back to the nearest pair
            // best still holds Float.MAX_VALUE here, because no pair passed the clear test.
            for (int o = 0; o < ring2.size(); o++)
                for (int h = 0; h < hole2.length; h++) {
                    float d = dist2(ring2.get(o), hole2[h]);
                    if (d < best) { best = d; oi = o; hi = h; }
                }
        }

        /* Make the hole run opposite to the outer ring's winding. Compare signed areas in
           the SAME frame. */
        float ha = signedArea(hole2), ra = signedArea(ring2.toArray(new float[0][]));
        // The same sign of signed area means the same winding. For example, outer +12 and hole +2
        // give 24 > 0, so the hole is reversed.
        boolean sameWind = ha * ra > 0;
        List<float[]> h3 = new ArrayList<float[]>(hole3);
        List<float[]> h2 = new ArrayList<float[]>();
        for (float[] p : hole2) h2.add(p);
        if (sameWind) { Collections.reverse(h3); Collections.reverse(h2); }
        /* Reversing moves the bridge vertex too, so its index is mapped through the reversal. */
        if (sameWind) hi = (hole2.length - 1 - hi) % hole2.length;

        /* Splice: ring up to the outer vertex, out to the hole, round the hole, back, on. */
        List<float[]> n3 = new ArrayList<float[]>();
        List<float[]> n2 = new ArrayList<float[]>();
        // Includes the outer bridge vertex oi itself.
        for (int i = 0; i <= oi; i++) { n3.add(ring3.get(i)); n2.add(ring2.get(i)); }
        // Walks the whole hole starting at its bridge vertex hi, wrapping modulo the hole size.
        for (int i = 0; i < h2.size(); i++) {
            int k = (hi + i) % h2.size();
            n3.add(h3.get(k)); n2.add(h2.get(k));
        }
        n3.add(h3.get(hi)); n2.add(h2.get(hi));      // back to the hole start
        // Restarts at oi, so the outer bridge vertex appears twice and, with the two hole copies,
        // forms the zero-width slit. Example: a 4-point outer ring, a 3-point hole and oi = 1 give
        // 2 + 3 + 1 + 3 = 9 points.
        for (int i = oi; i < ring2.size(); i++) { n3.add(ring3.get(i)); n2.add(ring2.get(i)); }
        // The lists are replaced in place, so the caller's lists carry the merged polygon into the
        // next hole or the ear clip.
        ring3.clear(); ring3.addAll(n3);
        ring2.clear(); ring2.addAll(n2);
    }

    /** True if the bridge outer[o] -> hole[h] does not cross any existing ring segment. */
    private boolean clear(List<float[]> outer, int o, float[][] hole, int h) {
        float[] a = outer.get(o), b = hole[h];
        for (int i = 0; i < outer.size(); i++) {
            int j = (i + 1) % outer.size();
            // Outer segments that touch the bridge vertex are skipped, since they share an
            // endpoint with the bridge.
            if (i == o || j == o) continue;
            if (crosses(a, b, outer.get(i), outer.get(j))) return false;
        }
        for (int i = 0; i < hole.length; i++) {
            int j = (i + 1) % hole.length;
            if (i == h || j == h) continue;
            if (crosses(a, b, hole[i], hole[j])) return false;
        }
        return true;
    }

    /** Do segments ab and cd properly intersect (touching at an endpoint does not count). */
    private boolean crosses(float[] a, float[] b, float[] c, float[] d) {
        // d1 and d2 give the sides of c and d relative to line ab; d3 and d4 give the sides of a
        // and b relative to cd.
        float d1 = cross2(a, b, c), d2 = cross2(a, b, d);
        float d3 = cross2(c, d, a), d4 = cross2(c, d, b);
        // Each value must be more than 1e-9 from zero, so collinear or touching configurations
        // count as not crossing.
        return (d1 > 1e-9f) != (d2 > 1e-9f) && (d3 > 1e-9f) != (d4 > 1e-9f)
            && Math.abs(d1) > 1e-9f && Math.abs(d2) > 1e-9f && Math.abs(d3) > 1e-9f && Math.abs(d4) > 1e-9f;
    }

    /**
     * A cylindrical wall as parallel columns: for each angular station find the lowest and
     * highest heights where the boundary rings cross that angle, and fill between them. A band
     * may be bounded by one ring with a seam or by two separate circles.
     */
    private void tessellateWall(List<List<float[]>> rings, float[] origin, float[] axis, float nominalR, boolean same) {
        // The rings' points in one list; next[i] is the point after i in its own ring.
        List<float[]> ring = new ArrayList<float[]>();
        int[] next = new int[0];
        for (List<float[]> rg : rings) {
            int s = ring.size();
            ring.addAll(rg);
            next = Arrays.copyOf(next, ring.size());
            for (int k = 0; k < rg.size(); k++) next[s + k] = s + (k + 1) % rg.size();
        }
        // The frame is built from the axis alone, not from the surface's reference direction, so
        // wall angles are measured from perpendicular(axis).
        float[] px = perpendicular(axis), py = cross(axis, px);
        /* Move the axis point level with the ring's centroid. */
        int n = ring.size(); float[] cen = {0,0,0};
        // A plain average of ring points, not weighted by length or area.
        for (float[] p : ring) { cen[0]+=p[0]/n; cen[1]+=p[1]/n; cen[2]+=p[2]/n; }
        // zo is the origin moved along the axis to the centroid's height; every height av below is
        // relative to it.
        float ap = dot(sub(cen, origin), axis);
        float[] zo = {origin[0] + axis[0]*ap, origin[1] + axis[1]*ap, origin[2] + axis[2]*ap};
        /* Radius measured from the ring points, falling back to the surface's own radius. */
        float r = 0; for (float[] p : ring) { float[] q = sub(p, zo);
            // The mean distance of the ring points from the axis.
            float[] ra = sub(q, mul(axis, dot(q, axis))); r += len(ra) / n; }
        // At or below 1e-4, for example a ring lying on the axis, the surface's own radius is
        // used.
        r = r > 1e-4f ? r : nominalR;

        // th holds unwrapped angles, thRaw the same raw angles mapped into [0, 2*PI), and av the
        // heights along the axis.
        float[] th = new float[n]; float[] thRaw = new float[n]; float[] av = new float[n];
        float prev = 0; float wrap = 0;
        for (int i = 0; i < n; i++) {
            float[] q = sub(ring.get(i), zo);
            av[i] = dot(q, axis);
            float[] rd = sub(q, mul(axis, av[i]));
            float a = (float) Math.atan2(dot(rd, py), dot(rd, px));
            if (i > 0 && next[i - 1] == i) {
                /* Cumulative unwrap keeps successive angles continuous within a ring. */
                float dl = a - prev;
                // Example: prev = 3.1 and a = -3.1 give dl = -6.2, so wrap gains 2*PI and th
                // becomes about 3.18, continuing past PI.
                while (dl >  Math.PI) { dl -= (float)(2*Math.PI); wrap -= (float)(2*Math.PI); }
                while (dl < -Math.PI) { dl += (float)(2*Math.PI); wrap += (float)(2*Math.PI); }
            } else wrap = 0;
            // prev keeps the raw atan2 value, so each step compares raw readings while wrap
            // carries the accumulated turns.
            th[i] = a + wrap; thRaw[i] = a < 0 ? a + (float)(2*Math.PI) : a; prev = a;
        }

        boolean fullCirc = false; float dupSpan = 0, aLo = Float.MAX_VALUE, aHi = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // Sums the absolute steps between unwrapped angles round the closed ring, including
            // the step from the last point back to the first, and tracks the extremes of th.
            int j = next[i]; dupSpan += Math.abs(th[j] - th[i]);
            float a = th[j];
            if (th[i] < aLo) aLo = th[i]; if (th[i] > aHi) aHi = th[i];
        }
        fullCirc = dupSpan > 5f;   // the ring travels round the whole circle
        /* A full wall is sampled over [0, 2*PI] on the wrapped angles; a partial one over the
           unwrapped angles it actually covers. */
        float[] use = fullCirc ? thRaw : th;
        // A partial wall spans exactly its unwrapped range; for example, th from 0.5 to 2.0 gives
        // lo = 0.5 and span = 1.5.
        float lo = fullCirc ? 0f : aLo, hi = fullCirc ? (float)(2*Math.PI) : aHi;
        float span = hi - lo; if (span < 1e-4f) return;
        // steps never returns more than 96, so this always gives 160 stations.
        int sCount = Math.max(steps(span), 160);

        /* Lowest and highest height at each angular station, from every boundary segment
           that spans the station's angle. */
        float[] hMin = new float[sCount + 1], hMax = new float[sCount + 1];
        for (int s = 0; s <= sCount; s++) {
            float a = lo + span * s / sCount;
            float lo2 = Float.MAX_VALUE, hi2 = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                int j = next[i];
                // On a full wall each boundary step is taken the short way round, matching thRaw's
                // wrap at 2*PI.
                float d = fullCirc ? wrapPi(use[j] - use[i]) : (use[j] - use[i]);
                if (Math.abs(d) < 1e-9f) continue;
                // t is where angle a falls along segment i..j. For example, use[i] = 1.0, use[j] =
                // 1.2 and a = 1.05 give t = 0.25.
                float t = (fullCirc ? wrapPi(a - use[i]) : (a - use[i])) / d;
                // The small tolerance lets a station that sits exactly on a vertex be hit by both
                // neighbouring segments.
                if (t < -1e-4f || t > 1+1e-4f) continue;
                // Height is interpolated linearly in angle; with heights 0 and 10 and t = 0.25 the
                // result is 2.5.
                float h = av[i] + t * (av[j] - av[i]);
                if (h < lo2) lo2 = h; if (h > hi2) hi2 = h;
            }
            // Stations no segment reaches keep MAX_VALUE and -MAX_VALUE, and their cells are
            // skipped below.
            hMin[s] = lo2; hMax[s] = hi2;
        }

        /* Two triangles per cell between adjacent stations, so the bottom and top follow
           the boundary profile. */
        for (int s = 0; s < sCount; s++) {
            if (hMin[s] == Float.MAX_VALUE || hMin[s+1] == Float.MAX_VALUE) continue;
            float ap0 = lo + span * s / sCount, ap1 = lo + span * (s+1) / sCount;
            // The four cell corners are bottom and top at the two stations; the two triangles
            // below split the cell along its diagonal from a0b to a1t.
            float[] a0b = wallPoint(zo, axis, px, py, r, ap0, hMin[s]);
            float[] a0t = wallPoint(zo, axis, px, py, r, ap0, hMax[s]);
            float[] a1b = wallPoint(zo, axis, px, py, r, ap1, hMin[s+1]);
            float[] a1t = wallPoint(zo, axis, px, py, r, ap1, hMax[s+1]);
            wallTri(a0b, a0t, a1t, zo, axis, same);
            wallTri(a0b, a1t, a1b, zo, axis, same);
        }
    }

    private float[] wallPoint(float[] org, float[] axis, float[] px, float[] py, float r, float ang, float h) {
        // The point at angle ang and height h on a cylinder of radius r about org along axis, with
        // angle zero along px.
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        return new float[]{
            org[0] + axis[0]*h + r*(px[0]*ca + py[0]*sa),
            org[1] + axis[1]*h + r*(px[1]*ca + py[1]*sa),
            org[2] + axis[2]*h + r*(px[2]*ca + py[2]*sa)};
    }

    /** Counters of wall triangles, of flipped ones, and their accumulated signed volume. */
    public static int wtri = 0, wflip = 0; public static double wvol = 0;
    /** Winds a wall triangle along the radial direction at its centroid, against it when the
     *  face's sense is false (a hole's wall faces the axis). */
    private void wallTri(float[] p0, float[] p1, float[] p2, float[] zo, float[] axis, boolean same) {
        // The normal follows the vertex order as passed in.
        float[] n = cross(sub(p1,p0), sub(p2,p0));
        float[] ct = {(p0[0]+p1[0]+p2[0])/3, (p0[1]+p1[1]+p2[1])/3, (p0[2]+p1[2]+p2[2])/3};
        // The radial unit vector at the centroid; on the axis itself radial returns (0,0,1).
        float[] out = radial(ct, zo, axis);
        if (!same) out = mul(out, -1f);
        wtri++;
        // A wrong-facing triangle is emitted reversed as p0, p2, p1. wvol adds the determinant of
        // the emitted order divided by 6, the signed volume of that triangle's tetrahedron with
        // the coordinate origin. The counters are static, so they accumulate across every reader
        // in the process.
        if (dot(n, out) < 0) { wflip++; wvol += (p0[0]*(p2[1]*p1[2]-p2[2]*p1[1]) - p0[1]*(p1[2]*p2[0]-p2[2]*p1[0]) + p0[2]*(p2[0]*p1[1]-p2[1]*p1[0]))/6.0; tri(p0, p2, p1, null); }
        else { wvol += (p0[0]*(p1[1]*p2[2]-p1[2]*p2[1]) - p0[1]*(p1[0]*p2[2]-p1[2]*p2[0]) + p0[2]*(p1[0]*p2[1]-p1[1]*p2[0]))/6.0; tri(p0, p1, p2, null); }
    }

    /**
     * Brings an angle into [-PI, PI]; for example, 5.0 becomes 5.0 - 6.283 = -1.283.
     */
    private float wrapPi(float a) { while (a >  Math.PI) a -= (float)(2*Math.PI); while (a < -Math.PI) a += (float)(2*Math.PI); return a; }

    /**
     * Plane rings map to coordinates along xdir and ydir from origin. Cylinder rings map to
     * (unwrapped angle, height along the axis).
     */
    private float[][] project(List<float[]> ring, float[] origin, float[] xdir, float[] ydir, boolean cyl, float[] axis, float nominalR) {
        float[][] out = new float[ring.size()][2];
        if (!cyl) {
            for (int i = 0; i < ring.size(); i++) {
                float[] q = sub(ring.get(i), origin);
                out[i][0] = dot(q, xdir); out[i][1] = dot(q, ydir);
            }
            return out;
        }
        /* Keep the angle CONTINUOUS around the ring instead of wrapping it to one turn, so
         * the projected (angle, height) ring stays a connected contour. */
        float prevAng = 0, unwrap = 0;
        for (int i = 0; i < ring.size(); i++) {
            float[] q = sub(ring.get(i), origin);
            float h = dot(q, axis);
            float[] rd = sub(q, mul(axis, h));
            float ang = (float) Math.atan2(dot(rd, ydir), dot(rd, xdir));
            if (i > 0) {
                /* keep successive readings on the small arc between them */
                float d = ang - prevAng;
                while (d >  Math.PI) { d -= (float)(2*Math.PI); unwrap -= (float)(2*Math.PI); }
                while (d < -Math.PI) { d += (float)(2*Math.PI); unwrap += (float)(2*Math.PI); }
            }
            out[i][0] = ang + unwrap; out[i][1] = h; prevAng = ang;
        }
        /* A ring spanning more than a whole revolution has the angles past aLo + 2*PI
         * reflected back below that limit. */
        float aLo = Float.MAX_VALUE, aHi = -Float.MAX_VALUE;
        for (float[] p : out) { if (p[0] < aLo) aLo = p[0]; if (p[0] > aHi) aHi = p[0]; }
        // Example: with aLo = 0, a point at 7.0 lies past 2*PI + 0.001, so it is mapped to 2 ×
        // 6.283 - 7.0 = 5.566.
        if (aHi - aLo > 2f*(float)Math.PI + 1e-3f)
            for (float[] p : out) if (p[0] > aLo + 2f*(float)Math.PI + 1e-3f) p[0] = (aLo + 2f*(float)Math.PI) * 2f - p[0];
        return out;
    }

    /** Ear clipping for one simple ring. O(n^2) worst case. When no ear can be found the
     *  rest of the ring is fanned from its first vertex. */
    private List<int[]> earClip(float[][] pt) {
        List<int[]> out = new ArrayList<int[]>();
        /* Drop a vertex that coincides with the next one. */
        List<Integer> v = new ArrayList<Integer>();
        for (int i = 0; i < pt.length; i++) {
            int j = (i+1)%pt.length;
            // A point within 1e-6 of its successor is left out, and this includes the last point
            // compared with the first. The kept indices still point into pt.
            if (Math.abs(pt[i][0]-pt[j][0]) < 1e-6f && Math.abs(pt[i][1]-pt[j][1]) < 1e-6f) continue;
            v.add(i);
        }
        if (v.size() < 3) return out;
        // Reversing the index list rather than pt keeps the returned indices valid for pt, and so
        // for ring3.
        if (signedArea(pt) < 0) Collections.reverse(v);    // make it CCW
        // Each pass normally clips one ear, so about n passes suffice; the square plus 64 is a
        // hard cap on the loop.
        int guard = v.size() * v.size() + 64;
        while (v.size() > 3 && guard-- > 0) {
            boolean clipped = false;
            for (int i = 0; i < v.size(); i++) {
                int a = v.get((i - 1 + v.size()) % v.size()), b = v.get(i), c = v.get((i + 1) % v.size());
                float[] A = pt[a], B = pt[b], C = pt[c];
                // Requires a strict left turn at B in the counter-clockwise ring.
                if (cross2(A, B, C) <= 1e-12f) continue;        // reflex or degenerate vertex
                boolean empty = true;
                for (int k = 0; k < v.size(); k++) {
                    int d = v.get(k);
                    if (d == a || d == b || d == c) continue;
                    // inTri uses strict tests, so a point on the candidate's edge does not block
                    // it; this lets the doubled bridge vertices lie on ear edges.
                    if (inTri(pt[d], A, B, C)) { empty = false; break; }
                }
                if (!empty) continue;
                // The scan restarts from index 0 after every clip.
                out.add(new int[]{a, b, c}); v.remove(i); clipped = true; break;
            }
            if (!clipped) {
                /* No strictly-convex ear exists - the remaining ring is (near-)degenerate.
                   Emit a fan from the first vertex so the face still contributes what it can
                   rather than disappearing. */
                for (int i = 1; i + 1 < v.size(); i++) out.add(new int[]{v.get(0), v.get(i), v.get(i+1)});
                v.clear(); break;
            }
        }
        // The last triangle, unless the fan fallback already emptied v.
        if (v.size() == 3) out.add(new int[]{v.get(0), v.get(1), v.get(2)});
        return out;
    }

    /**
     * Shoelace formula, positive for counter-clockwise order in (x, y). For example, the unit
     * square (0,0),(1,0),(1,1),(0,1) gives 1.
     */
    private float signedArea(float[][] p) {
        float s = 0;
        for (int i = 0; i < p.length; i++) {
            float[] a = p[i], b = p[(i + 1) % p.length];
            s += a[0]*b[1] - b[0]*a[1];
        }
        return s / 2;
    }

    private float area2d(float[][] p) { return signedArea(p); }

    /**
     * True only for points strictly inside a counter-clockwise triangle.
     */
    private boolean inTri(float[] p, float[] a, float[] b, float[] c) {
        return cross2(a, b, p) > 1e-9f && cross2(b, c, p) > 1e-9f && cross2(c, a, p) > 1e-9f;
    }
    /**
     * The z component of (b - a) × (c - a); it is positive when a, b, c turn left.
     */
    private float cross2(float[] a, float[] b, float[] c) {
        return (b[0]-a[0])*(c[1]-a[1]) - (b[1]-a[1])*(c[0]-a[0]);
    }

    /* ------------------------------ emitters ------------------------------ */

    /** Weld coincident vertices so faces and edges share one indexed vertex list. */
    private int vertex(float[] p) {
        // Coordinates are scaled by 1e4 and rounded, then shifted by 42 and 21 bits and XORed
        // together, so different points can share one key.
        long key = (Math.round(p[0]*10000.0) << 42)
                 ^ (Math.round(p[1]*10000.0) << 21)
                 ^ (Math.round(p[2]*10000.0) & 0x1fffffL);
        Integer hit = vkey.get(key);
        // A key match alone is not enough: the stored coordinates must also lie within 1e-3. On a
        // mismatch a new vertex is added and takes over that key.
        if (hit != null && Math.abs(pos[hit*3]-p[0]) < 1e-3f
                        && Math.abs(pos[hit*3+1]-p[1]) < 1e-3f
                        && Math.abs(pos[hit*3+2]-p[2]) < 1e-3f) return hit;
        int id = np / 3;
        pos=Grow.fadd(pos,np++,p[0]); pos=Grow.fadd(pos,np++,p[1]); pos=Grow.fadd(pos,np++,p[2]);
        vkey.put(key, id);
        return id;
    }
    private void tri(float[] a, float[] b, float[] c, int[] t) {
        int ia = vertex(a), ib = vertex(b), ic = vertex(c);
        // A triangle whose corners weld together is dropped, which removes slivers such as those
        // along bridge slits.
        if (ia == ib || ib == ic || ia == ic) return;
        tris=Grow.iadd(tris,nt++,ia); tris=Grow.iadd(tris,nt++,ib); tris=Grow.iadd(tris,nt++,ic);
    }
    private void line(float[] a, float[] b) {
        int ia = vertex(a), ib = vertex(b);
        // Segments shorter than the weld tolerance produce nothing.
        if (ia == ib) return;
        lines=Grow.iadd(lines,nl++,ia); lines=Grow.iadd(lines,nl++,ib);
    }

    /* ------------------------------ small math ------------------------------ */

    /** Arc steps for a sweep: about 5 degrees per step, clamped to 8..96. */
    private static int steps(float sweep) {
        // 0.0873 rad is 5 degrees; for example, a half turn of PI gives about 36 steps.
        int n = (int)Math.ceil(Math.abs(sweep) / 0.08726646259971647);
        return Math.max(8, Math.min(96, n));
    }

    /** Evaluate a B-spline at u in [0,1] of its parameter range by de Boor, on the file's knots
     *  when there is one for each pole and degree, else on uniform knots over the unit interval. */
    private static float[] spline(List<float[]> ctrl, int degree, float[] knots, float u01) {
        int nc = ctrl.size();
        // The degree is clamped to 1..nc-1; for example, 3 poles with degree 3 are evaluated at
        // degree 2.
        int d = Math.max(1, Math.min(degree, nc - 1));
        // Without fitting knots, nc + d + 1 knots spaced evenly over [0,1]; for example, 4 poles
        // at degree 3 give 8 knots at i/7.
        int nk = nc + d + 1;
        float[] kn = knots.length == nk ? knots : new float[nk];
        if (kn != knots) for (int i = 0; i < nk; i++) kn[i] = i / (float) (nk - 1);
        /* Map u01 onto the valid parameter range [kn[d], kn[nc]]. */
        float UMIN = kn[d], UMAX = kn[nc];
        // In the uniform example u runs over [3/7, 4/7].
        float u = UMIN + u01 * (UMAX - UMIN);
        int span = d;
        // The last matching interval wins, so a u that lies exactly on a shared knot takes the
        // higher span.
        for (int k = d; k <= nc - 1; k++) if (u >= kn[k] && u <= kn[k + 1]) span = k;
        float[][] w = new float[d + 1][];
        for (int i = 0; i <= d; i++) {
            // The index is clamped, though span - d + i already stays within 0..nc-1 for span in
            // d..nc-1.
            float[] c = ctrl.get(Math.max(0, Math.min(nc - 1, span - d + i)));
            w[i] = new float[]{c[0], c[1], c[2]};
        }
        // de Boor rounds: each blends neighbouring points, and after d rounds w[d] holds the curve
        // point.
        for (int r = 1; r <= d; r++)
            for (int j = d; j >= r; j--) {
                int i = span - d + j;
                float den = kn[i + d - r + 1] - kn[i];
                float a = den == 0 ? 0f : (u - kn[i]) / den;
                w[j] = new float[]{
                    (1 - a) * w[j - 1][0] + a * w[j][0],
                    (1 - a) * w[j - 1][1] + a * w[j][1],
                    (1 - a) * w[j - 1][2] + a * w[j][2]};
            }
        return w[d];
    }

    private static float angle(float[] p, float[] ctr, float[] x, float[] y) {
        float[] q = sub(p, ctr);
        // The angle of p about ctr in the (x, y) frame, in (-PI, PI].
        return (float) Math.atan2(dot(q, y), dot(q, x));
    }

    /** Outward radial unit vector of a cylinder face at a point. */
    private static float[] radial(float[] p, float[] origin, float[] axis) {
        float[] q = sub(p, origin);
        float[] ra = sub(q, mul(axis, dot(q, axis)));
        float l = len(ra);
        // A point on the axis has no radial direction, so (0,0,1) is returned.
        return l < 1e-9f ? new float[]{0,0,1} : mul(ra, 1f / l);
    }

    private static float[] perpendicular(float[] a) {
        // The helper is chosen so it is not nearly parallel to a. For example, a = (1,0,0) uses
        // (0,1,0) and yields (0,0,1).
        float[] o = Math.abs(a[0]) < 0.9f ? new float[]{1,0,0} : new float[]{0,1,0};
        return unit(cross(a, o));
    }

    private static float[] sub(float[] a, float[] b) { return new float[]{a[0]-b[0], a[1]-b[1], a[2]-b[2]}; }
    static float[] mul(float[] a, float s)   { return new float[]{a[0]*s, a[1]*s, a[2]*s}; }
    static float dot(float[] a, float[] b)   { return a[0]*b[0]+a[1]*b[1]+a[2]*b[2]; }
    static float len(float[] a)              { return (float) Math.sqrt(dot(a, a)); }
    private static float dist(float[] a, float[] b)  { return len(sub(a, b)); }
    /**
     * Uses only the first two components, for 2D ring coordinates.
     */
    private static float dist2(float[] a, float[] b) { float dx=a[0]-b[0], dy=a[1]-b[1]; return dx*dx + dy*dy; }
    static float[] cross(float[] a, float[] b) {
        return new float[]{a[1]*b[2]-a[2]*b[1], a[2]*b[0]-a[0]*b[2], a[0]*b[1]-a[1]*b[0]};
    }
    private static float[] unit(float[] v) {
        // A zero-length vector maps to (0,0,1) instead of dividing by zero.
        float l = len(v); return l < 1e-9f ? new float[]{0,0,1} : new float[]{v[0]/l, v[1]/l, v[2]/l};
    }

    /** Fixed 4-decimal format in the US locale, independent of the device locale. */
    private static String fmt(float v) {
        return String.format(Locale.US, "%.4f", v);
    }

    /* --------------------------- entity parsing --------------------------- */

    private static int parseInt(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; } }

    /** First "#id" reference in a payload. */
    private static int firstRef(String args) {
        int h = args.indexOf('#');
        if (h < 0) return -1;
        // Only the digits directly after the # are read; a # with no digits parses to -1.
        int e = h + 1;
        while (e < args.length() && Character.isDigit(args.charAt(e))) e++;
        return parseInt(args.substring(h + 1, e));
    }

    /** Every "#id" in the payload, in order. */
    private static int[] refs(String s) {
        List<Integer> out = new ArrayList<Integer>();
        int i = 0;
        while ((i = s.indexOf('#', i)) >= 0) {
            int e = i + 1;
            while (e < s.length() && Character.isDigit(s.charAt(e))) e++;
            int v = parseInt(s.substring(i + 1, e));
            // Drops non-positive and unparsable ids.
            if (v > 0) out.add(v);
            i = e;
        }
        int[] a = new int[out.size()];
        for (int k = 0; k < a.length; k++) a[k] = out.get(k);
        return a;
    }

    /** Every numeric literal in the payload, in order. */
    private static float[] nums(String s) {
        List<Float> out = new ArrayList<Float>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            // A number starts at a sign, point or digit and runs while digits, points, signs or
            // exponent letters follow; for example, 1.5E-3 reads as 0.0015.
            if (c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9')) {
                int e = i;
                while (e < n) {
                    char d = s.charAt(e);
                    if ((d >= '0' && d <= '9') || d == '.' || d == '-' || d == '+' || d == 'E' || d == 'e') e++;
                    else break;
                }
                // Runs that do not parse, such as the lone point left by .T., are skipped.
                try { out.add(Float.parseFloat(s.substring(i, e))); } catch (Exception ignore) {}
                i = e;
            } else i++;
        }
        float[] a = new float[out.size()];
        for (int k = 0; k < a.length; k++) a[k] = out.get(k);
        return a;
    }

    /** The last comma-separated token - where CIRCLE/CYLINDRICAL_SURFACE keep the radius. */
    private static float lastNumber(String s) {
        int close = s.lastIndexOf(')');
        // Takes the last comma before the last closing parenthesis; for example,
        // CIRCLE('',#12,2.5) gives 2.5.
        int comma = s.lastIndexOf(',', close < 0 ? s.length() : close);
        // With no comma there is no field to read, so the radius is 0.
        if (comma < 0) return 0;
        int end = close < 0 ? s.length() : close;
        try { return Float.parseFloat(s.substring(comma + 1, end).trim()); } catch (Exception e) { return 0; }
    }
}
