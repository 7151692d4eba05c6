/*
 * Turns a mesh's edge segments into a flat sketch for one of three fixed views. project first
 * links the segments into vertex chains, then turns each chain into one circle, one line or one line
 * per segment, keeping each only if a ray from it toward the viewer meets no triangle. A circle is
 * used for a closed chain of at least ten distinct points that all lie nearly the same distance
 * from their mean and square to the view; the same chain seen edge-on is one line. The collected
 * entities are then shifted so the drawing's own 2-D box is centred on the document's sheet, and
 * they are numbered in order. proj reduces a 3-D point to view coordinates by dotting it with the
 * two view axes.
 */
package com.caldarel.solidedge.core;

import com.caldarel.solidedge.Lang;

import java.util.ArrayList;
import java.util.List;

import static com.caldarel.solidedge.core.StepReader.cross;
import static com.caldarel.solidedge.core.StepReader.dot;
import static com.caldarel.solidedge.core.StepReader.len;
import static com.caldarel.solidedge.core.StepReader.mul;

/**
 * Projects a Mesh's edge lines onto a view plane as a sketch. A closed loop whose points all lie at nearly the same
 * distance from their centre becomes a circle, every other edge becomes a line. Edges hidden behind a face are dropped
 * by a ray-against-triangle test.
 */
public final class StepProject {

    public static final int FRONT = 0;   // looking along +Y: view (x, z)
    public static final int TOP = 1;     // looking along -Z: view (x, y)
    public static final int RIGHT = 2;   // looking along -X: view (y, z)

    private StepProject() {
    }

    /**
     * Any view value other than TOP or RIGHT falls through to FRONT. A null mesh, or one with no
     * line segments, yields an empty document.
     */
    public static Sketch.Doc project(Mesh mesh, int view) {
        Sketch.Doc doc = new Sketch.Doc();
        if (mesh == null || mesh.lcount() == 0) {
            return doc;
        }
        float[] look;
        float[] ax, ay;
        if (view == TOP) {
            look = new float[]{0, 0, -1}; ax = new float[]{1, 0, 0}; ay = new float[]{0, 1, 0};
        } else if (view == RIGHT) {
            look = new float[]{-1, 0, 0}; ax = new float[]{0, 1, 0}; ay = new float[]{0, 0, 1};
        } else {
            look = new float[]{0, 1, 0}; ax = new float[]{1, 0, 0}; ay = new float[]{0, 0, 1};
        }

        float[] b = mesh.bounds();
        float diag = (float) Math.sqrt((b[3] - b[0]) * (b[3] - b[0]) + (b[4] - b[1]) * (b[4] - b[1])
                + (b[5] - b[2]) * (b[5] - b[2]));
        // The ray-start tolerance scales with the box diagonal and never drops below 1e-4; a
        // 100-unit diagonal gives 0.02, so a triangle the point itself lies on (t near 0) does not
        // count as hiding it.
        float nudge = Math.max(1e-4f, diag * 2e-4f);

        int[][] chains = chains(mesh);
        List<Sketch.Ent> raw = new ArrayList<>();
        for (int[] chain : chains) {
            // A chain is closed when its last vertex sits within 1e-4 of its first on every axis;
            // the repeated end is then left out of n, so a closed run of 12 indices has n = 11
            // distinct points.
            boolean closed = chain.length > 3 && same(mesh, chain[0], chain[chain.length - 1]);
            int n = closed ? chain.length - 1 : chain.length;
            if (closed && n >= 10) {
                float[] c = centre(mesh, chain, n);
                float lo = Float.MAX_VALUE, hi = 0, sum = 0, tilt = 0, nearest = Float.MAX_VALUE;
                float[] normal = new float[3];
                int near = chain[0];
                for (int i = 0; i < n; i++) {
                    float d = dist(mesh, chain[i], c);
                    lo = Math.min(lo, d);
                    hi = Math.max(hi, d);
                    sum += d;
                    int v = chain[i] * 3, w = chain[i + 1] * 3;
                    float ex = mesh.pos[v] - c[0], ey = mesh.pos[v + 1] - c[1], ez = mesh.pos[v + 2] - c[2];
                    float fx = mesh.pos[w] - c[0], fy = mesh.pos[w + 1] - c[1], fz = mesh.pos[w + 2] - c[2];
                    float depth = ex * look[0] + ey * look[1] + ez * look[2];
                    tilt = Math.max(tilt, Math.abs(depth));
                    if (depth < nearest) {
                        nearest = depth;
                        near = chain[i];
                    }
                    // The ring's normal: the sum of the crosses of each point and the next, taken from the centre.
                    normal[0] += ey * fz - ez * fy;
                    normal[1] += ez * fx - ex * fz;
                    normal[2] += ex * fy - ey * fx;
                }
                // Ring test: the spread of distances must be under 2% of the largest. With hi = 10
                // and lo = 9.9 the ratio is 0.01 and it passes, while a square loop (mid-edge at
                // about 0.71 of the corner distance) fails and falls through to lines. hi > 1e-3
                // rejects loops collapsed to a point. The ring must also lie square to the view (its
                // points no deeper than 2% of its radius along the look): one seen at a slant is
                // drawn segment by segment below, as the ellipse it projects to.
                boolean round = hi > 1e-3f && (hi - lo) / hi < 0.02f;
                boolean ring = round && tilt < 0.02f * hi;
                // A ring seen edge-on (its normal within 2% of square to the look) is the one line across
                // its centre that it projects to, kept whole when its point nearest the eye is visible.
                float[] across = cross(normal, look);
                if (round && Math.abs(dot(normal, look)) < 0.02f * len(across)) {
                    if (visible(mesh, mesh.pos, near, look, nudge)) {
                        float[] p = proj(c, ax, ay), half = proj(mul(across, sum / n / len(across)), ax, ay);
                        raw.add(Sketch.line(p[0] - half[0], p[1] - half[1], p[0] + half[0], p[1] + half[1]));
                    }
                    continue;
                }
                boolean vis = true;
                // Visibility is sampled at about twelve evenly spaced vertices (step n / 12, at
                // least 1) and stops at the first hidden one; for n = 30 the step is 2, testing 15
                // points.
                for (int i = 0; i < n && vis; i += Math.max(1, n / 12)) {
                    vis = visible(mesh, mesh.pos, chain[i], look, nudge);
                }
                if (ring) {
                    // a hidden ring is dropped whole
                    if (!vis) {
                        continue;
                    }
                    float[] p = proj(c, ax, ay);
                    // The circle is centred on the projected mean point, with the mean 3-D
                    // distance as its radius.
                    raw.add(Sketch.circle(p[0], p[1], sum / n));
                    continue;
                }
            }
            // Open chains, closed chains of fewer than ten points and loops that fail the ring
            // test all end up here. Each segment is tested only at its midpoint, so a segment that
            // is partly hidden is kept or dropped whole.
            for (int i = 0; i + 1 < chain.length; i++) {
                float[] p0 = new float[]{mesh.pos[chain[i] * 3], mesh.pos[chain[i] * 3 + 1], mesh.pos[chain[i] * 3 + 2]};
                float[] p1 = new float[]{mesh.pos[chain[i + 1] * 3], mesh.pos[chain[i + 1] * 3 + 1],
                        mesh.pos[chain[i + 1] * 3 + 2]};
                float[] mid = new float[]{(p0[0] + p1[0]) / 2, (p0[1] + p1[1]) / 2, (p0[2] + p1[2]) / 2};
                if (!visible(mesh, mid, look, nudge)) {
                    continue;
                }
                float[] from = proj(p0, ax, ay);
                float[] to = proj(p1, ax, ay);
                // Segments seen end-on project to a single point (both ends within 1e-4 in view
                // coordinates) and are skipped.
                if (Math.abs(from[0] - to[0]) < 1e-4f && Math.abs(from[1] - to[1]) < 1e-4f) {
                    continue;
                }
                raw.add(Sketch.line(from[0], from[1], to[0], to[1]));
            }
        }

        // Measure the drawing as it actually landed (the bounds above are the 3-D box, not the view), then centre it on a sheet.
        float vx0 = Float.MAX_VALUE, vy0 = Float.MAX_VALUE, vx1 = -Float.MAX_VALUE, vy1 = -Float.MAX_VALUE;
        for (Sketch.Ent e : raw) {
            float[] eb = e.bounds();
            vx0 = Math.min(vx0, eb[0]);
            vy0 = Math.min(vy0, eb[1]);
            vx1 = Math.max(vx1, eb[2]);
            vy1 = Math.max(vy1, eb[3]);
        }
        float sw = doc.sheetSize()[0], sh = doc.sheetSize()[1];
        // The shift moves the centre of the drawn box to the sheet centre, with y offset by a
        // further 12. If nothing was drawn, the box keeps its extreme start values, but the loop
        // below then has no entities to move.
        float dx = sw / 2 - (vx0 + vx1) / 2, dy = sh / 2 + 12 - (vy0 + vy1) / 2;
        for (Sketch.Ent e : raw) {
            // Only entities with a point array are moved; the loop treats it as x, y pairs, so
            // every even index gets dx and every odd one dy.
            if (e.p != null) {
                for (int i = 0; i + 1 < e.p.length; i += 2) {
                    e.p[i] += dx;
                    e.p[i + 1] += dy;
                }
            }
            // Ids come from the document counter in the order the entities were collected.
            e.id = doc.nextId++;
            doc.ents.add(e);
        }
        doc.name = Lang.t("View", "منظر");
        return doc;
    }

    /** Counts of the lines, circles and arcs, in that order. */
    public static int[] tally(Sketch.Doc doc) {
        int l = 0, c = 0, a = 0;
        for (Sketch.Ent e : doc.ents) {
            if (e.type == Sketch.LINE) l++;
            else if (e.type == Sketch.CIRCLE) c++;
            else if (e.type == Sketch.ARC) a++;
        }
        return new int[]{l, c, a};
    }

    // Walks the mesh's line segments into chains of vertex indices. The first pass starts only at segments touching a
    // vertex that does not have exactly two neighbours (open runs, started from their loose end); the second pass takes
    // what is left, the closed loops. A chain ends when no unused segment continues it or it returns to its start.
    private static int[][] chains(Mesh m) {
        int vn = m.vcount();
        List<List<Integer>> adj = new ArrayList<>(vn);
        // adj holds, for each vertex, the other end of every segment touching it; a vertex that no
        // segment uses keeps null, which is never read, because only segment ends are looked up
        // later.
        for (int i = 0; i < vn; i++) {
            adj.add(null);
        }
        int ln = m.lcount();
        boolean[] done = new boolean[ln];
        for (int l = 0; l < ln; l++) {
            int a = m.lines[l * 2], b = m.lines[l * 2 + 1];
            if (adj.get(a) == null) adj.set(a, new ArrayList<>());
            if (adj.get(b) == null) adj.set(b, new ArrayList<>());
            adj.get(a).add(b);
            adj.get(b).add(a);
        }
        List<int[]> out = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (int l = 0; l < ln; l++) {
                if (done[l]) {
                    continue;
                }
                int s = m.lines[l * 2], o = m.lines[l * 2 + 1];
                boolean loose = adj.get(s).size() != 2 || adj.get(o).size() != 2;
                if (pass == 0 && !loose) {
                    continue;
                }
                // When only the far end is a branch or dead end, the walk starts there instead, so
                // the run is followed from its loose end.
                if (pass == 0 && adj.get(o).size() != 2 && adj.get(s).size() == 2) {
                    s = o;
                }
                List<Integer> ch = new ArrayList<>();
                ch.add(s);
                int prevV = s;
                for (;;) {
                    int next = -1;
                    // Linear scan for the first unused segment touching the current vertex; at a
                    // branch the lowest-numbered segment wins, and the others are picked up later
                    // as chains of their own.
                    for (int n = 0; n < ln; n++) {
                        if (!done[n] && (m.lines[n * 2] == prevV || m.lines[n * 2 + 1] == prevV)) {
                            next = n;
                            break;
                        }
                    }
                    if (next < 0) {
                        break;
                    }
                    done[next] = true;
                    prevV = m.lines[next * 2] == prevV ? m.lines[next * 2 + 1] : m.lines[next * 2];
                    ch.add(prevV);
                    // Reaching the start index closes the loop with the start appended again,
                    // which is what lets project recognise a closed chain.
                    if (prevV == s) {
                        break;
                    }
                }
                int[] arr = new int[ch.size()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = ch.get(i);
                }
                out.add(arr);
            }
        }
        return out.toArray(new int[0][]);
    }

    /**
     * Compares positions, not indices, so two distinct vertices at the same point also close a
     * chain.
     */
    private static boolean same(Mesh m, int a, int b) {
        return Math.abs(m.pos[a * 3] - m.pos[b * 3]) < 1e-4f
                && Math.abs(m.pos[a * 3 + 1] - m.pos[b * 3 + 1]) < 1e-4f
                && Math.abs(m.pos[a * 3 + 2] - m.pos[b * 3 + 2]) < 1e-4f;
    }

    /**
     * Mean of the first n chain points; each coordinate is divided by n before it is added.
     */
    private static float[] centre(Mesh m, int[] chain, int n) {
        float[] c = new float[3];
        for (int i = 0; i < n; i++) {
            c[0] += m.pos[chain[i] * 3] / n;
            c[1] += m.pos[chain[i] * 3 + 1] / n;
            c[2] += m.pos[chain[i] * 3 + 2] / n;
        }
        return c;
    }

    private static float dist(Mesh m, int v, float[] c) {
        float dx = m.pos[v * 3] - c[0], dy = m.pos[v * 3 + 1] - c[1], dz = m.pos[v * 3 + 2] - c[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Dot products with the two view axes; for TOP (ax = x, ay = y) the point (3, 4, 5) maps to
     * (3, 4).
     */
    private static float[] proj(float[] p, float[] ax, float[] ay) {
        return new float[]{p[0] * ax[0] + p[1] * ax[1] + p[2] * ax[2], p[0] * ay[0] + p[1] * ay[1] + p[2] * ay[2]};
    }

    /** Moller-Trumbore ray cast: visible when no triangle is hit farther than nudge from the point towards the eye. */
    private static boolean visible(Mesh m, float[] p, float[] look, float nudge) {
        // The ray runs from the point against the look direction, toward the viewer; all three
        // look vectors have unit length, so t below is a distance.
        float dx = -look[0], dy = -look[1], dz = -look[2];
        for (int tri = 0; tri < m.tcount(); tri++) {
            int i0 = m.tris[tri * 3], i1 = m.tris[tri * 3 + 1], i2 = m.tris[tri * 3 + 2];
            float v0x = m.pos[i0 * 3], v0y = m.pos[i0 * 3 + 1], v0z = m.pos[i0 * 3 + 2];
            float e1x = m.pos[i1 * 3] - v0x, e1y = m.pos[i1 * 3 + 1] - v0y, e1z = m.pos[i1 * 3 + 2] - v0z;
            float e2x = m.pos[i2 * 3] - v0x, e2y = m.pos[i2 * 3 + 1] - v0y, e2z = m.pos[i2 * 3 + 2] - v0z;
            float hx = dy * e2z - dz * e2y, hy = dz * e2x - dx * e2z, hz = dx * e2y - dy * e2x;
            float det = e1x * hx + e1y * hy + e1z * hz;
            // Triangles lying edge-on to the ray (near-zero determinant) cannot be hit and are
            // skipped.
            if (Math.abs(det) < 1e-12f) {
                continue;
            }
            float inv = 1 / det;
            float sx = p[0] - v0x, sy = p[1] - v0y, sz = p[2] - v0z;
            float u = (sx * hx + sy * hy + sz * hz) * inv;
            // u and v are the hit's barycentric coordinates; a hit outside u ≥ 0, v ≥ 0, u + v ≤ 1
            // misses the triangle.
            if (u < 0 || u > 1) {
                continue;
            }
            float qx = sy * e1z - sz * e1y, qy = sz * e1x - sx * e1z, qz = sx * e1y - sy * e1x;
            float v = (dx * qx + dy * qy + dz * qz) * inv;
            if (v < 0 || u + v > 1) {
                continue;
            }
            float t = (e2x * qx + e2y * qy + e2z * qz) * inv;
            // Hits behind the point, or within nudge of it, such as the faces the edge itself lies
            // on, do not hide it; any farther hit does.
            if (t > nudge) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the point as vertex v of a flat x, y, z array.
     */
    private static boolean visible(Mesh m, float[] pts, int v, float[] look, float nudge) {
        return visible(m, new float[]{pts[v * 3], pts[v * 3 + 1], pts[v * 3 + 2]}, look, nudge);
    }
}
