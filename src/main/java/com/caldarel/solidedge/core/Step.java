/*
 * Turns either a flat profile with a depth, or a triangle mesh, into the text of a STEP Part-21
 * file holding one closed solid, plus counts of its faces, edges and vertices. Both public writers
 * check their input, reduce it to points, edges and faces, and ask one private builder for entity
 * ids. The builder keys every entity by its rounded content, so the same point, line or edge asked
 * for twice yields the same id, and that is how neighbouring faces end up sharing edges. Entities
 * are appended as they are first asked for, so anything a face refers to already has a lower id.
 * Only after every face exists is file called, which adds product, unit and shell entities and
 * wraps the data in a header. A failed check returns an Out with empty text and a reason instead
 * of throwing.
 */
package com.caldarel.solidedge.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes a solid as a STEP (ISO 10303-21, AP214) file.
 *
 * Two writers share one entity builder. {@link #write} writes an
 * extruded solid from its flat profile, with circular loops kept as
 * exact circles and cylinders. {@link #writeMesh} writes a solid from
 * its triangle mesh, grouping coplanar triangles into planar faces.
 */
public final class Step {

    private Step() {}

    /** The result of one export. {@link #text} is empty on failure. */
    public static final class Out {
        /** The whole STEP file, empty when {@link #ok} is false. */
        public String text = "";
        /**
         * Taken from the builder after all faces are made: faces counts the faces in the shell,
         * while edges and vertices count distinct EDGE_CURVE and VERTEX_POINT entities, so one
         * shared by two faces counts once.
         */
        public int faces;
        public int edges;
        public int vertices;
        /** Curved side faces, each one exact cylinder. */
        public int cylinders;
        /** Plain English when the export failed, otherwise empty. */
        public String why = "";
        /**
         * Success is judged only by text being non-empty; why is not consulted.
         */
        public boolean ok() { return !text.isEmpty(); }
    }

    /**
     * Write a profile extruded by {@code depth} in +Z.
     *
     * @param loops  the outer outline first, then any holes, as flat
     *               x,y pairs
     * @param depth  extrusion depth
     * @param scale  factor applied to the profile coordinates; zero or
     *               less means 1
     * @param name   part name written into the file
     */
    public static Out write(List<float[]> loops, float depth, float scale, String name) {
        // A fixed header timestamp means two exports of the same profile produce identical text.
        return write(loops, depth, scale, name, "2026-01-01T00:00:00");
    }

    /** {@link #write} with a caller-supplied timestamp for the header. */
    public static Out write(List<float[]> loops, float depth, float scale,
                            String name, String stamp) {
        Out out = new Out();
        if (loops == null || loops.isEmpty()) {
            out.why = "There is no profile to write.";
            return out;
        }
        // Depths of 0.1 or less are rejected, not just zero; the depth is written unscaled in the
        // file's millimetre units.
        if (depth <= 0.1f) {
            out.why = "The solid has no depth to extrude.";
            return out;
        }
        // Treating a non-positive scale as 1 keeps a zero or negative factor from collapsing or
        // mirroring the profile.
        if (scale <= 0f) scale = 1f;

        // Shift so the lowest x and y of the profile sit at the origin,
        // then scale. The depth is not scaled.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        // The minimum runs over every loop, holes included, so all loops move by the same offset
        // and keep their places relative to each other. Example: an outline with x from 5 to 15
        // and scale 2 ends up with x from 0 to 20. A trailing odd value in a loop is ignored.
        for (float[] loop : loops)
            for (int i = 0; i + 1 < loop.length; i += 2) {
                minX = Math.min(minX, loop[i]);
                minY = Math.min(minY, loop[i + 1]);
            }
        List<float[]> pts = new ArrayList<>();
        for (float[] loop : loops) {
            // Six floats are three x,y pairs, the fewest that can enclose any area.
            if (loop == null || loop.length < 6) {
                out.why = "A loop of the profile has fewer than three points.";
                return out;
            }
            float[] scaled = new float[loop.length];
            for (int i = 0; i + 1 < loop.length; i += 2) {
                scaled[i] = (loop[i] - minX) * scale;
                scaled[i + 1] = (loop[i + 1] - minY) * scale;
            }
            // A point repeating the one before it, or a last point repeating the first, is left
            // out: its zero-length rim edge would get no side face and leave the shell open.
            scaled = Sheet3DProfile.dedupe(scaled, 1e-5f);
            // The area test runs on the scaled loop: with scale 10 a loop whose raw area is
            // 0.00002 becomes 0.002 and passes, while the same loop unscaled is rejected.
            if (Math.abs(area(scaled)) < 1e-3f) {
                out.why = "A loop of the profile has no area.";
                return out;
            }
            pts.add(scaled);
        }

        // Outer loop anticlockwise, holes clockwise.
        if (area(pts.get(0)) < 0) pts.set(0, reverse(pts.get(0)));
        for (int i = 1; i < pts.size(); i++) {
            if (area(pts.get(i)) > 0) pts.set(i, reverse(pts.get(i)));
            // Only the average of the hole's points is tested, not every point, and holes are not
            // tested against each other.
            if (!inside(pts.get(0), pts.get(i))) {
                out.why = "A hole of the profile is not inside its outline.";
                return out;
            }
        }

        StepBuilder b = new StepBuilder();
        // Both caps use +X as reference direction; the bottom normal points down, out of the
        // solid, so both can later be written with same sense true.
        int topPlane = b.plane(0, 0, depth, 0, 0, 1, 1, 0, 0);
        int botPlane = b.plane(0, 0, 0, 0, 0, -1, 1, 0, 0);

        // For loop l, botV and topV hold the vertex id of each point at z 0 and z depth, botE and
        // topE the rim edge from point i to the next, and sideE the vertical edge at point i; a
        // circular loop keeps one entry in each.
        int loops1 = pts.size();
        int[][] botV = new int[loops1][], topV = new int[loops1][];
        int[][] botE = new int[loops1][], topE = new int[loops1][];
        int[][] sideE = new int[loops1][];
        boolean[] isCircle = new boolean[loops1];
        float[][] circleOf = new float[loops1][];

        for (int l = 0; l < loops1; l++) {
            float[] p = pts.get(l);
            int n = p.length / 2;
            // A loop of at least twelve points that is really a circle
            // writes as one seam vertex and one circle edge per rim,
            // plus one seam line joining the rims.
            float[] circle = SheetImport.circleOf(p);
            circleOf[l] = circle;
            // The twelve-point minimum keeps loops with fewer points flat-sided whatever circleOf
            // returns for them; circleOf's first three values are read as centre x, centre y and
            // radius.
            isCircle[l] = circle != null && p.length / 2 >= 12;
            if (isCircle[l]) {
                float cx = circle[0], cy = circle[1], r = circle[2];
                // The seam sits on +X of each circle, so the bottom and
                // top rims share a vertical.
                int bSeam = b.pt(cx + r, cy, 0);
                int tSeam = b.pt(cx + r, cy, depth);
                botV[l] = new int[]{b.vertex(bSeam)};
                topV[l] = new int[]{b.vertex(tSeam)};
                // Both rim circles use a +Z axis, so each runs anticlockwise seen from above and
                // starts and ends at its seam vertex.
                int bCircle = b.circle(cx, cy, 0, r, 1);
                int tCircle = b.circle(cx, cy, depth, r, 1);
                botE[l] = new int[]{b.edge(botV[l][0], botV[l][0], bCircle)};
                topE[l] = new int[]{b.edge(topV[l][0], topV[l][0], tCircle)};
                sideE[l] = new int[]{b.edge(botV[l][0], topV[l][0],
                        b.line(bSeam, tSeam))};
                continue;
            }
            botV[l] = new int[n]; topV[l] = new int[n];
            botE[l] = new int[n]; topE[l] = new int[n];
            sideE[l] = new int[n];
            // Vertices are made in a first pass so that every edge in the second pass can refer to
            // both of its ends, including the wrap from the last point back to the first.
            for (int i = 0; i < n; i++) {
                int bp = b.pt(p[2 * i], p[2 * i + 1], 0);
                int tp = b.pt(p[2 * i], p[2 * i + 1], depth);
                botV[l][i] = b.vertex(bp);
                topV[l][i] = b.vertex(tp);
            }
            for (int i = 0; i < n; i++) {
                // j wraps to 0 for the last point, closing the ring: with n = 4 the rim edges run
                // 0→1, 1→2, 2→3 and 3→0.
                int j = (i + 1) % n;
                // Asking again for these points makes nothing new: pt returns the id already made
                // for the same rounded coordinates.
                int bpi = b.pt(p[2 * i], p[2 * i + 1], 0);
                int bpj = b.pt(p[2 * j], p[2 * j + 1], 0);
                int tpi = b.pt(p[2 * i], p[2 * i + 1], depth);
                int tpj = b.pt(p[2 * j], p[2 * j + 1], depth);
                // Points, lines and edges are keyed, so an edge shared
                // by two faces resolves to the same entity.
                botE[l][i] = b.edge(botV[l][i], botV[l][j], b.line(bpi, bpj));
                topE[l][i] = b.edge(topV[l][i], topV[l][j], b.line(tpi, tpj));
                sideE[l][i] = b.edge(botV[l][i], topV[l][i], b.line(bpi, tpi));
            }
        }

        // Face ids in shell order: top cap, bottom cap, then the side faces loop by loop.
        List<Integer> faces = new ArrayList<>();

        // Caps. A face is an outer bound plus one bound per hole, each
        // with its own edge loop. Every bound is written with
        // orientation ".T." and only the first loop is the outer bound.
        for (int side = 0; side < 2; side++) {
            boolean top = side == 0;
            List<Integer> bounds = new ArrayList<>();
            for (int l = 0; l < loops1; l++) {
                boolean reversed = !top;   // bottom caps face downward
                // Top rims are walked in order with forward edges, bottom rims backwards with
                // reversed edges, so each cap's outer loop runs anticlockwise seen from outside
                // the solid, and its clockwise holes come out the opposite way.
                int loop = b.loopLevel(topE, botE, l, isCircle[l],
                        top, reversed);
                bounds.add(b.bound(loop, true, l == 0));
            }
            // Each cap plane's normal already points out of the solid, so both caps keep same
            // sense true.
            faces.add(b.face(bounds, top ? topPlane : botPlane, true));
        }

        // Side faces, one plane per segment, or one cylinder per
        // circular loop.
        for (int l = 0; l < loops1; l++) {
            float[] p = pts.get(l);
            if (isCircle[l]) {
                float[] c = circleOf[l];
                // Axis +Z from the bottom centre, +X as reference.
                int cyl = b.cylinder(c[0], c[1], 0, 0, 0, 1, 1, 0, 0, c[2]);
                // A hole's wall faces inward, so its rims and its face
                // sense are flipped.
                boolean reversed = l != 0;
                List<Integer> loop1 = new ArrayList<>();
                // The outline's wall loop runs forward round the bottom rim, up the seam,
                // backwards round the top rim and down the seam. A hole flips both rims and writes
                // the face with same sense false, because the cylinder's own normal points away
                // from its axis, which for a hole is into the material.
                loop1.add(b.oriented(botE[l][0], !reversed));
                loop1.add(b.oriented(sideE[l][0], true));
                loop1.add(b.oriented(topE[l][0], reversed));
                loop1.add(b.oriented(sideE[l][0], false));
                faces.add(b.face(one(b.bound(b.loop(loop1), true,
                                true)), cyl, !reversed));
                out.cylinders++;
                continue;
            }
            int n = p.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // dx and dy are the segment from point i to the next one.
                float dx = p[2 * j] - p[2 * i], dy = p[2 * j + 1] - p[2 * i + 1];
                float len = (float) Math.hypot(dx, dy);
                // A segment shorter than 1e-5 gets no side face.
                if (len < 1e-5f) continue;
                // The normal (dy, -dx)/len is the segment turned clockwise, which points outward
                // because material lies left of every loop. Example: a segment from (0,0) to
                // (10,0) on the anticlockwise outline gives normal (0,-1,0) and reference (1,0,0).
                int plane = b.plane(p[2 * i], p[2 * i + 1], 0,
                        dy / len, -dx / len, 0, dx / len, dy / len, 0);
                List<Integer> loop = new ArrayList<>();
                // The face loop runs along the bottom edge from i to j, up the vertical at j, back
                // along the top edge and down the vertical at i, which is anticlockwise seen from
                // the normal side.
                loop.add(b.oriented(botE[l][i], true));
                loop.add(b.oriented(sideE[l][j], true));
                loop.add(b.oriented(topE[l][i], false));
                loop.add(b.oriented(sideE[l][i], false));
                faces.add(b.face(one(b.bound(b.loop(loop), true, true)), plane, true));
            }
        }

        // The counts come from the builder, so vertices and edges shared between faces are counted
        // once.
        out.faces = faces.size();
        out.edges = b.edgeCount();
        out.vertices = b.vertexCount();
        out.text = b.file(faces, name, stamp, pts, depth);
        return out;
    }

    /**
     * Wraps a single bound id for a face that has no holes.
     */
    private static List<Integer> one(int id) {
        List<Integer> l = new ArrayList<>();
        l.add(id);
        return l;
    }

    /**
     * Shoelace formula over x,y pairs, wrapping the last point to the first; positive for
     * anticlockwise. Example: the square (0,0),(1,0),(1,1),(0,1) sums 0+1+1+0 = 2 and returns 1;
     * walked clockwise it returns -1.
     */
    public static float area(float[] pts) {
        int n = pts.length / 2;
        float s = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            s += pts[2 * i] * pts[2 * j + 1] - pts[2 * j] * pts[2 * i + 1];
        }
        return s * 0.5f;
    }

    /**
     * Reverses point order while keeping each x,y pair together, so (0,0),(1,0),(1,1) becomes
     * (1,1),(1,0),(0,0); the input array is left as it was.
     */
    static float[] reverse(float[] p) {
        int n = p.length / 2;
        float[] r = new float[p.length];
        for (int i = 0; i < n; i++) {
            r[2 * i] = p[2 * (n - 1 - i)];
            r[2 * i + 1] = p[2 * (n - 1 - i) + 1];
        }
        return r;
    }

    /**
     * A plain mean of the points, not the area centroid, so points bunched on one side pull it
     * that way; with no points the float division gives NaN.
     */
    private static float[] centroid(float[] p) {
        int n = p.length / 2;
        float cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            cx += p[2 * i];
            cy += p[2 * i + 1];
        }
        return new float[]{cx / n, cy / n};
    }

    /** Whether the average of a hole's points lies inside the outer
     *  loop, by counting ray crossings. */
    static boolean inside(float[] outer, float[] hole) {
        float[] c = centroid(hole);
        int n = outer.length / 2;
        boolean in = false;
        // j trails i by one, starting with the closing edge from point n-1 to point 0. An edge
        // counts when it straddles the horizontal through the point and crosses it to the point's
        // right; an odd number of crossings means inside. The division runs only when yi and yj
        // lie on opposite sides, so yj - yi is never zero there.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = outer[2 * i], yi = outer[2 * i + 1];
            float xj = outer[2 * j], yj = outer[2 * j + 1];
            if (((yi > c[1]) != (yj > c[1]))
                    && c[0] < (xj - xi) * (c[1] - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /**
     * Write a solid from its triangle mesh, as planar faces made of
     * coplanar triangles grouped together.
     */
    public static Out writeMesh(Mesh mesh, String name, String stamp) {
        Out out = new Out();
        // mesh.pos is read as x,y,z triples and mesh.tris as triples of vertex indices.
        if (mesh == null || mesh.vcount() == 0 || mesh.tcount() == 0) {
            out.why = "There is no solid to write.";
            return out;
        }
        // Collapse coincident vertices, so an edge shared by two
        // triangles is found by position and not by index.
        HashMap<String, Integer> index = new HashMap<>();
        List<float[]> verts = new ArrayList<>();
        int[] map = new int[mesh.vcount()];
        for (int v = 0; v < mesh.vcount(); v++) {
            float x = mesh.pos[3 * v], y = mesh.pos[3 * v + 1],
                  z = mesh.pos[3 * v + 2];
            // Positions are keyed at six decimals, so 1.0000001 and 1.0 both key as 1.0 and weld
            // into one vertex.
            String key = num(x) + "," + num(y) + "," + num(z);
            Integer id = index.get(key);
            if (id == null) {
                id = verts.size();
                index.put(key, id);
                verts.add(new float[]{x, y, z});
            }
            map[v] = id;
        }

        // Every triangle that has area, with its unit normal and the
        // plane's offset from the origin.
        List<int[]> tris = new ArrayList<>();
        List<float[]> planes = new ArrayList<>();
        // A trailing partial triangle in tris is ignored.
        for (int t = 0; t + 2 < mesh.tris.length; t += 3) {
            int i = map[mesh.tris[t]], j = map[mesh.tris[t + 1]],
                k = map[mesh.tris[t + 2]];
            // A triangle with two corners welded together has no area and is dropped before its
            // normal is computed.
            if (i == j || j == k || i == k) continue;
            float[] a = verts.get(i), b = verts.get(j), c = verts.get(k);
            float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            // The normal is u × v, following the right-hand rule over the corner order; the fourth
            // plane value is its dot product with corner a, the plane's signed distance from the
            // origin.
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz,
                  nz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Slivers whose cross product is almost zero are skipped, since normalising them would
            // amplify rounding.
            if (len < 1e-6f) continue;
            nx /= len; ny /= len; nz /= len;
            tris.add(new int[]{i, j, k});
            planes.add(new float[]{nx, ny, nz,
                nx * a[0] + ny * a[1] + nz * a[2]});
        }
        if (tris.isEmpty()) {
            out.why = "The solid has no faces to write.";
            return out;
        }

        // Group coplanar triangles by their rounded plane.
        LinkedHashMap<String, List<Integer>> groups =
                new LinkedHashMap<>();
        for (int t = 0; t < tris.size(); t++) {
            float[] pl = planes.get(t);
            // Triangles share a group only when normal and offset match to six decimals; the same
            // plane with opposite normals stays separate, and the linked map keeps groups in
            // first-seen order. Unconnected triangles on one plane are parted below.
            String key = num(pl[0]) + "," + num(pl[1]) + "," + num(pl[2])
                    + "," + num(pl[3]);
            List<Integer> g = groups.get(key);
            if (g == null) groups.put(key, g = new ArrayList<>());
            g.add(t);
        }

        StepBuilder b = new StepBuilder();
        // Replaces the builder's default file description for mesh exports.
        b.desc = "Solid Edge Android solid body";
        // Every welded vertex gets its point up front, so pv maps a welded index to its point id.
        int[] pv = new int[verts.size()];
        for (int v = 0; v < verts.size(); v++) {
            float[] p = verts.get(v);
            pv[v] = b.pt(p[0], p[1], p[2]);
        }

        // Each group is split into its edge-connected parts, so two separate regions of one plane
        // become two faces and neither is taken for a hole of the other.
        List<List<Integer>> parts = new ArrayList<>();
        for (List<Integer> g : groups.values()) {
            int[] root = new int[g.size()];
            for (int i = 0; i < root.length; i++) root[i] = i;
            HashMap<String, Integer> first = new HashMap<>();
            for (int i = 0; i < g.size(); i++) {
                int[] tri = tris.get(g.get(i));
                for (int e2 = 0; e2 < 3; e2++) {
                    int p = tri[e2], q = tri[(e2 + 1) % 3];
                    Integer o = first.putIfAbsent(p < q ? p + "_" + q : q + "_" + p, i);
                    if (o != null) root[top(root, i)] = top(root, o);
                }
            }
            LinkedHashMap<Integer, List<Integer>> byRoot = new LinkedHashMap<>();
            for (int i = 0; i < g.size(); i++) byRoot.computeIfAbsent(top(root, i), k -> new ArrayList<>()).add(g.get(i));
            parts.addAll(byRoot.values());
        }

        List<Integer> faces = new ArrayList<>();
        for (List<Integer> g : parts) {
            float[] pl = planes.get(g.get(0));

            // Boundary edges are those used by only one triangle of the
            // group; each is kept in the direction its triangle walks
            // it and then traced into loops.
            HashMap<String, Integer> count = new HashMap<>();
            for (int t : g) {
                int[] tri = tris.get(t);
                for (int e2 = 0; e2 < 3; e2++) {
                    int p = tri[e2], q = tri[(e2 + 1) % 3];
                    // The key ignores direction, so the two triangles sharing an interior edge,
                    // which walk it opposite ways, add to the same key and reach 2.
                    String key = p < q ? p + "_" + q : q + "_" + p;
                    Integer c = count.get(key);
                    count.put(key, c == null ? 1 : c + 1);
                }
            }
            HashMap<Integer, List<Integer>> next = new HashMap<>();
            int remaining = 0;
            for (int t : g) {
                int[] tri = tris.get(t);
                for (int e2 = 0; e2 < 3; e2++) {
                    int p = tri[e2], q = tri[(e2 + 1) % 3];
                    String key = p < q ? p + "_" + q : q + "_" + p;
                    // Edges used once become directed arcs p→q; a vertex where two boundary loops
                    // touch gets more than one outgoing arc.
                    if (count.get(key) != 1) continue;
                    List<Integer> n = next.get(p);
                    if (n == null) next.put(p, n = new ArrayList<>());
                    n.add(q);
                    remaining++;
                }
            }
            // Fewer than three boundary edges cannot close a face.
            if (remaining < 3) continue;

            List<List<Integer>> loops = new ArrayList<>();
            HashSet<String> used = new HashSet<>();
            // Each directed arc not yet used starts a walk that follows arcs until it comes back
            // to its start vertex; used marks arcs so none is traced twice.
            for (Map.Entry<Integer, List<Integer>> ne : next.entrySet())
                for (int q : ne.getValue()) {
                    int start = ne.getKey();
                    String key = start + ">" + q;
                    if (used.contains(key)) continue;
                    List<Integer> loop = new ArrayList<>();
                    int at = start, to = q;
                    while (true) {
                        used.add(at + ">" + to);
                        loop.add(at);
                        if (to == start) break;
                        // Take the first outgoing edge no loop has used
                        // yet; with none left the walk is abandoned.
                        int pick = -1;
                        List<Integer> outs = next.get(to);
                        if (outs != null)
                            for (int o : outs)
                                if (!used.contains(to + ">" + o)) { pick = o; break; }
                        if (pick < 0) { loop = null; break; }
                        at = to; to = pick;
                    }
                    // A walk with fewer than three vertices, or one that was abandoned, yields no
                    // loop, though its arcs stay marked as used.
                    if (loop != null && loop.size() >= 3) loops.add(loop);
                }
            if (loops.isEmpty()) continue;

            // The largest loop, in this face's own plane, is the
            // outer boundary and every other loop is a hole.
            float[] area = new float[loops.size()];
            float biggest = -Float.MAX_VALUE;
            int outer = 0;
            for (int l = 0; l < loops.size(); l++) {
                List<Integer> loop = loops.get(l);
                // sx, sy and sz sum p × q, twice the loop's vector area; dotting with the group
                // normal gives a signed area, positive when the loop runs anticlockwise seen from
                // the normal side. Example: the unit square in z = 0 with normal +Z walked
                // anticlockwise gives sz = 2 and area 1.
                float sx = 0, sy = 0, sz = 0;
                for (int i = 0; i < loop.size(); i++) {
                    float[] p = verts.get(loop.get(i)),
                            q = verts.get(loop.get((i + 1) % loop.size()));
                    sx += p[1] * q[2] - p[2] * q[1];
                    sy += p[2] * q[0] - p[0] * q[2];
                    sz += p[0] * q[1] - p[1] * q[0];
                }
                area[l] = 0.5f * (sx * pl[0] + sy * pl[1] + sz * pl[2]);
                // Holes are walked the other way by their surrounding triangles, so their signed
                // areas come out negative.
                if (area[l] > biggest) { biggest = area[l]; outer = l; }
            }
            // A group whose largest loop has no positive area is skipped and writes no face.
            if (area[outer] <= 1e-6f) continue;

            // The plane's origin is the outer loop's first vertex and its reference direction the
            // loop's first edge, which lies in the plane and is normalised by dir.
            float[] p1 = verts.get(loops.get(outer).get(0));
            float[] p2 = verts.get(loops.get(outer).get(1));
            int plane = b.plane(p1[0], p1[1], p1[2], pl[0], pl[1], pl[2],
                    p2[0] - p1[0], p2[1] - p1[1], p2[2] - p1[2]);

            List<Integer> bounds = new ArrayList<>();
            for (int l = 0; l < loops.size(); l++) {
                List<Integer> loop = loops.get(l);
                List<Integer> oes = new ArrayList<>();
                for (int i = 0; i < loop.size(); i++) {
                    int p = loop.get(i), q = loop.get((i + 1) % loop.size());
                    // Each edge is built from the lower to the higher welded index, so both faces
                    // sharing it get the same EDGE_CURVE and differ only in orientation. Example:
                    // a loop step 7→3 uses edge 3→7 oriented .F.
                    int a = Math.min(p, q), c = Math.max(p, q);
                    int edge = b.edge(b.vertex(pv[a]), b.vertex(pv[c]),
                            b.line(pv[a], pv[c]));
                    oes.add(b.oriented(edge, p == a));
                }
                bounds.add(b.bound(b.loop(oes), true, l == outer));
            }
            faces.add(b.face(bounds, plane, true));
        }
        // Every group may have been skipped, leaving no face for the shell.
        if (faces.isEmpty()) {
            out.why = "The solid's faces could not be written.";
            return out;
        }
        out.faces = faces.size();
        out.edges = b.edgeCount();
        out.vertices = b.vertexCount();
        out.text = b.file(faces, name, stamp, null, 0);
        return out;
    }

    /** The root of i's part: the index that stands for itself. */
    private static int top(int[] root, int i) {
        while (root[i] != i) i = root[i];
        return i;
    }

    /** A name a STEP reader accepts, single-line, no quotes. */
    private static String clean(String s) {
        // Null, or a name left empty after cleaning, falls back to a fixed default. Apostrophes
        // would end the Part-21 string early and line breaks would split it, so both are dropped,
        // as is every character above 126.
        if (s == null) return "Solid Edge";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '\n' || c == '\r' || c > 126) continue;
            sb.append(c);
        }
        String t = sb.toString().trim();
        return t.isEmpty() ? "Solid Edge" : t;
    }

    /** Six decimals with trailing zeros dropped, near-zero as zero. */
    static String num(double v) {
        // Values below 5e-7 would print as 0.000000 or -0.000000; forcing them to zero gives one
        // key for both signs. Locale.US keeps '.' as the decimal mark whatever the device locale.
        if (Math.abs(v) < 5e-7) v = 0;
        String s = String.format(Locale.US, "%.6f", v);
        int k = s.length();
        while (k > 2 && s.charAt(k - 1) == '0' && s.charAt(k - 2) != '.') k--;
        s = s.substring(0, k);
        return s.endsWith(".") ? s + "0" : s;
    }

    /** Entity builder shared by {@link #write} and {@link #writeMesh};
     *  entities are keyed, so identical ones collapse to one. */
    private static final class StepBuilder {
        /**
         * Entity lines in id order, ready to follow the header's DATA section.
         */
        private final StringBuilder data = new StringBuilder();
        /**
         * Maps each entity key to its id, including keys recorded directly by line and vector.
         */
        private final HashMap<String, Integer> seen = new HashMap<>();
        /**
         * Entity ids start at 1 and grow by one per new entity.
         */
        private int next = 1;
        private int edgeCount;
        private int vertexCount;
        /** The position a point was written from, kept so a line can
         *  derive its own direction and length. */
        private final HashMap<Integer, float[]> pos = new HashMap<>();
        /** the FILE_DESCRIPTION text */
        String desc = "Solid Edge Android extruded solid";

        /**
         * A seen key returns its id without writing anything; otherwise the next id is taken and
         * "#id=body;" appended. Since the body of a repeat is never compared, a key must encode
         * everything that makes its body distinct.
         */
        int add(String key, String body) {
            Integer prior = seen.get(key);
            if (prior != null) return prior;
            int id = next++;
            seen.put(key, id);
            data.append('#').append(id).append('=').append(body).append(";\n");
            return id;
        }

        int pt(float x, float y, float z) {
            String key = "P" + num(x) + "," + num(y) + "," + num(z);
            int id = add(key, "CARTESIAN_POINT('',(" + num(x) + ","
                    + num(y) + "," + num(z) + "))");
            // The first coordinates given for an id are kept, so a later call that rounds to the
            // same key does not change them.
            if (!pos.containsKey(id)) pos.put(id, new float[]{x, y, z});
            return id;
        }

        int dir(float x, float y, float z) {
            float len = (float) Math.sqrt(x * x + y * y + z * z);
            // A zero vector becomes +Z instead of dividing by zero.
            if (len < 1e-9f) { x = 0; y = 0; z = 1; len = 1; }
            x /= len; y /= len; z /= len;
            String key = "D" + num(x) + "," + num(y) + "," + num(z);
            return add(key, "DIRECTION('',(" + num(x) + "," + num(y) + ","
                    + num(z) + "))");
        }

        /**
         * Looked up before add so that vertexCount grows only when a vertex is new.
         */
        int vertex(int pt) {
            Integer prior = seen.get("V" + pt);
            if (prior != null) return prior;
            int v = add("V" + pt, "VERTEX_POINT('',#" + pt + ")");
            vertexCount++;
            return v;
        }

        /** A LINE from the first point, with a VECTOR holding the
         *  direction and distance to the second. */
        int line(int a, int b) {
            // The key is directional: line(a,b) and line(b,a) are separate entities that start at
            // different points.
            String key = "L" + a + "_" + b;
            Integer prior = seen.get(key);
            if (prior != null) return prior;
            // The vector is written first, so the line gets the later id.
            int vec = vector(a, b);
            // The id is taken directly because the body needs vec's id, but the key is still
            // recorded in seen so a repeat returns it.
            int id = next++;
            seen.put(key, id);
            data.append('#').append(id).append("=LINE('',#")
                .append(a).append(",#").append(vec).append(");\n");
            return id;
        }

        private int vector(int a, int b) {
            String key = "VE" + a + "_" + b;
            Integer prior = seen.get(key);
            if (prior != null) return prior;
            int dir = dirBetween(a, b);
            // Example: points (0,0,0) and (3,4,0) give direction (0.6,0.8,0) and magnitude 5.0.
            float mag = dist(a, b);
            int id = next++;
            seen.put(key, id);
            data.append('#').append(id).append("=VECTOR('',#").append(dir)
                .append(',').append(num(mag)).append(");\n");
            return id;
        }

        private int dirBetween(int a, int b) {
            float[] pa = pos.get(a), pb = pos.get(b);
            // A point id without a recorded position falls back to +X and a magnitude of 1.
            if (pa == null || pb == null) return dir(1, 0, 0);
            return dir(pb[0] - pa[0], pb[1] - pa[1], pb[2] - pa[2]);
        }

        private float dist(int a, int b) {
            float[] pa = pos.get(a), pb = pos.get(b);
            if (pa == null || pb == null) return 1;
            return (float) Math.sqrt(
                    (pb[0] - pa[0]) * (pb[0] - pa[0])
                            + (pb[1] - pa[1]) * (pb[1] - pa[1])
                            + (pb[2] - pa[2]) * (pb[2] - pa[2]));
        }

        /** Circle centred at {@code (cx,cy,cz)} with its axis along
         *  {@code (0,0,axisZ)} and +X as reference direction. */
        int circle(float cx, float cy, float cz, float r,
                   float axisZ) {
            // dir normalises the axis, so any positive axisZ yields the same +Z placement.
            int place = place(cx, cy, cz, 0, 0, axisZ, 1, 0, 0);
            return add("C" + num(cx) + "," + num(cy) + "," + num(cz) + ","
                    + num(r), "CIRCLE(''," + ref(place) + "," + num(r) + ")");
        }

        int place(float ox, float oy, float oz, float ax, float ay, float az,
                  float rx, float ry, float rz) {
            String key = "A" + num(ox) + "," + num(oy) + "," + num(oz) + ","
                    + num(ax) + "," + num(ay) + "," + num(az) + "," + num(rx)
                    + "," + num(ry) + "," + num(rz);
            // The origin point and both directions go through pt and dir, so identical ones
            // already written are reused.
            return add(key, "AXIS2_PLACEMENT_3D(''," + ref(pt(ox, oy, oz))
                    + "," + ref(dir(ax, ay, az)) + "," + ref(dir(rx, ry, rz)) + ")");
        }

        int plane(float ox, float oy, float oz, float ax, float ay, float az,
                  float rx, float ry, float rz) {
            int place = place(ox, oy, oz, ax, ay, az, rx, ry, rz);
            String key = "PL" + num(ox) + "," + num(oy) + "," + num(oz) + ","
                    + num(ax) + "," + num(ay) + "," + num(az) + "," + num(rx)
                    + "," + num(ry) + "," + num(rz);
            return add(key, "PLANE(''," + ref(place) + ")");
        }

        /** Cylinder of radius {@code r} placed at the given origin,
         *  axis and reference direction. */
        int cylinder(float ox, float oy, float oz, float ax, float ay,
                     float az, float rx, float ry, float rz, float r) {
            int place = place(ox, oy, oz, ax, ay, az, rx, ry, rz);
            String key = "CY" + num(ox) + "," + num(oy) + "," + num(oz) + ","
                    + num(ax) + "," + num(ay) + "," + num(az) + "," + num(r);
            return add(key, "CYLINDRICAL_SURFACE(''," + ref(place) + ","
                    + num(r) + ")");
        }

        /**
         * The key includes the curve, so edges between the same vertices on different curves stay
         * distinct, while two faces asking for a shared edge with identical arguments get one id.
         */
        int edge(int start, int end, int curve) {
            String key = "E" + start + "_" + end + "_" + curve;
            Integer prior = seen.get(key);
            if (prior != null) return prior;
            int id = add(key, "EDGE_CURVE('',#" + start + ",#" + end + ",#"
                    + curve + ",.T.)");
            edgeCount++;
            return id;
        }

        /**
         * Each edge has at most two oriented uses, one per sense, each written once.
         */
        int oriented(int edge, boolean forward) {
            return add("O" + edge + (forward ? "T" : "F"),
                    "ORIENTED_EDGE('',*,*,#" + edge + ","
                    + (forward ? ".T." : ".F.") + ")");
        }

        /**
         * The key is the ids in order, so the same edges starting at a different edge make a
         * separate loop.
         */
        int loop(List<Integer> oriented) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < oriented.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('#').append(oriented.get(i));
            }
            return add("LP" + sb, "EDGE_LOOP('',(" + sb + "))");
        }

        int bound(int loop, boolean orientation, boolean outer) {
            return add("B" + loop + orientation + outer,
                    (outer ? "FACE_OUTER_BOUND" : "FACE_BOUND") + "('',#"
                    + loop + "," + (orientation ? ".T." : ".F.") + ")");
        }

        int face(List<Integer> bounds, int plane, boolean sameSense) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bounds.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('#').append(bounds.get(i));
            }
            return add("F" + sb + plane + sameSense,
                    "ADVANCED_FACE('',(" + sb + "),#" + plane
                    + "," + (sameSense ? ".T." : ".F.") + ")");
        }

        int edgeCount() { return edgeCount; }
        int vertexCount() { return vertexCount; }

        /** One cap bound: the single circle edge for a circular loop,
         *  or every edge of the ring walked in order, or backwards and
         *  reversed, otherwise. */
        int loopLevel(int[][] topE, int[][] botE, int l, boolean circle,
                      boolean top, boolean reverse) {
            int[] e = top ? topE[l] : botE[l];
            List<Integer> oe = new ArrayList<>();
            if (circle) {
                // A rim circle runs anticlockwise seen from above: the top outline and bottom
                // holes use it forward, the bottom outline and top holes reversed.
                boolean dir = top ? (l == 0) : (l != 0);
                oe.add(oriented(e[0], dir));
            } else {
                // Example with three edges on the bottom: the loop is e2, e1, e0, each oriented
                // .F.
                for (int i = 0; i < e.length; i++)
                    oe.add(oriented(e[reverse ? e.length - 1 - i : i], !reverse));
            }
            return loop(oe);
        }

        private String ref(int id) { return "#" + id; }

        /** The whole Part-21 text: header, product and unit entities,
         *  the shell of the given faces, then every entity written. */
        String file(List<Integer> faces, String name, String stamp,
                    List<float[]> pts, float depth) {
            // The header is built apart and the entity data appended after it, so every entity
            // keeps the id it got when first asked for.
            StringBuilder h = new StringBuilder();
            h.append("ISO-10303-21;\n");
            h.append("HEADER;\n");
            h.append("FILE_DESCRIPTION(('").append(desc).append("'),'")
                    .append("2;1');\n");
            h.append("FILE_NAME('").append(clean(name)).append("','")
                    .append(stamp).append("',('Solid Edge Android'),")
                    .append("('Solid Edge Android'),'Solid Edge Android',")
                    .append("'Solid Edge Android','');\n");
            h.append("FILE_SCHEMA(('AUTOMOTIVE_DESIGN { 1 0 10303 214 1 1 1 1 }'));\n");
            h.append("ENDSEC;\n");
            h.append("DATA;\n");
            // These keys are fixed names, so the product and unit entities are added once and take
            // ids after all the geometry.
            int app = add("APP", "APPLICATION_CONTEXT("
                    + "'core data for automotive mechanical design processes')");
            add("APD", "APPLICATION_PROTOCOL_DEFINITION('international standard',"
                    + "'automotive_design',2000,#" + app + ")");
            int prodCtx = add("PCTX", "PRODUCT_CONTEXT('',#" + app + ",'mechanical')");
            int product = add("PRD", "PRODUCT('" + clean(name) + "','"
                    + clean(name) + "','',(#" + prodCtx + "))");
            int formation = add("PDF", "PRODUCT_DEFINITION_FORMATION_WITH_"
                    + "SPECIFIED_SOURCE('','',#" + product + ",.NOT_KNOWN.)");
            int defCtx = add("DCTX", "PRODUCT_DEFINITION_CONTEXT("
                    + "'part definition',#" + app + ",'design')");
            int definition = add("PD", "PRODUCT_DEFINITION('design','',#"
                    + formation + ",#" + defCtx + ")");
            int pdShape = add("PDS", "PRODUCT_DEFINITION_SHAPE('','',#"
                    + definition + ")");

            // Millimetres and radians, one context for every
            // representation.
            int lenUnit = add("LU", "(LENGTH_UNIT()NAMED_UNIT(*)"
                    + "SI_UNIT(.MILLI.,.METRE.))");
            int angUnit = add("AU", "(NAMED_UNIT(*)PLANE_ANGLE_UNIT()"
                    + "SI_UNIT($,.RADIAN.))");
            int solidUnit = add("SU", "(NAMED_UNIT(*)SI_UNIT($,"
                    + ".STERADIAN.)SOLID_ANGLE_UNIT())");
            int uncert = add("UNC", "UNCERTAINTY_MEASURE_WITH_UNIT("
                    + "LENGTH_MEASURE(1.E-6),#" + lenUnit
                    + ",'distance_accuracy_value','')");
            int geoCtx = add("CTX", "(GEOMETRIC_REPRESENTATION_CONTEXT(3)"
                    + "GLOBAL_UNCERTAINTY_ASSIGNED_CONTEXT((#" + uncert + "))"
                    + "GLOBAL_UNIT_ASSIGNED_CONTEXT((#" + lenUnit + ",#" + angUnit
                    + ",#" + solidUnit + "))REPRESENTATION_CONTEXT('',''))");
            // A world placement at the origin; if the geometry already made one with the same
            // values, its id is reused.
            int place = place(0, 0, 0, 0, 0, 1, 1, 0, 0);

            StringBuilder bundle = new StringBuilder();
            for (int i = 0; i < faces.size(); i++) {
                if (i > 0) bundle.append(',');
                bundle.append('#').append(faces.get(i));
            }
            // The shell lists the faces in the order the writer collected them.
            int shell = add("SH", "CLOSED_SHELL('',(" + bundle + "))");
            int brep = add("BREP", "MANIFOLD_SOLID_BREP('" + clean(name)
                    + "',#" + shell + ")");
            int rep = add("REP", "ADVANCED_BREP_SHAPE_REPRESENTATION('"
                    + clean(name) + "',(#" + place + ",#" + brep + "),#"
                    + geoCtx + ")");
            add("SDR", "SHAPE_DEFINITION_REPRESENTATION(#" + pdShape + ",#" + rep + ")");
            add("APDR", "PRODUCT_RELATED_PRODUCT_CATEGORY('part','',(#" + product + "))");
            // The header builder is extended with the data, so the entity lines follow "DATA;" in
            // id order.
            StringBuilder out = h;
            out.append(data);
            out.append("ENDSEC;\n");
            out.append("END-ISO-10303-21;\n");
            return out.toString();
        }
    }
}
