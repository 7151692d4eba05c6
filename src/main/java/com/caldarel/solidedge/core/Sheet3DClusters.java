/*
 * Turns a cluster of 2-D polylines into closed outlines and detected round bores, and gathers a
 * build's result and diagnostics in a Built object. Shapes are first grouped by bounding-box
 * proximity (cluster, built on find and union). bandLoops then rasterizes a cluster and traces its
 * outlines. circles fits full circles to the stroke endpoints, and withBores adds them to the
 * outlines as hole polygons. bandLoops writes the shared static cell size, so anything that reads
 * cell depends on the last cluster it processed.
 */
package com.caldarel.solidedge.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import static com.caldarel.solidedge.core.Sheet3D.*;
import static com.caldarel.solidedge.core.Sheet3DTwoView.*;
import static com.caldarel.solidedge.core.Sheet3DProfile.*;
import static com.caldarel.solidedge.core.Sheet3DExtrude.*;

final class Sheet3DClusters {

    /** Bounding box {minX, minY, maxX, maxY} of one closed polygon. */
    static float[] boxOfLoop(float[] q) {
        // A trailing odd coordinate is skipped; with no points the inverted sentinel box is
        // returned as is, unlike boxOf.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < q.length; i += 2) {
            minX = Math.min(minX, q[i]); maxX = Math.max(maxX, q[i]);
            minY = Math.min(minY, q[i + 1]); maxY = Math.max(maxY, q[i + 1]);
        }
        return new float[]{minX, minY, maxX, maxY};
    }


    /** Bounding box of the largest closed source polygon in one cluster, or null. */
    static float[] largestClosedBox(Cl b) {
        float[] best = null;
        // Starting the best area at 4 means polygons of area 4 or less are never chosen, so the
        // method returns null if no closed shape is larger.
        float bestA = 4f;
        for (Emf.Shape s : b.shapes) {
            if (!s.closed || s.pts.length < 6) continue;
            float[] q = dedupe(s.pts);
            // Checked again after dedupe because merging duplicate points can leave fewer than
            // three vertices.
            if (q.length < 6) continue;
            float a = Math.abs(area(q));
            // The box comes from the shape's raw points rather than the deduplicated ones.
            if (a > bestA) { bestA = a; best = boxOf(s); }
        }
        return best;
    }


    /** True if (x, y) lies within maxDistance of any edge of the given outlines. */
    static boolean nearOutline(List<float[]> outlines, float x, float y, float maxDistance) {
        float maxSq = maxDistance * maxDistance;
        for (float[] q : outlines) {
            int n = q.length / 2;
            // j trails i and starts at the last vertex, so each polygon is treated as closed and
            // the last-to-first edge is tested too.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                float ax = q[i * 2], ay = q[i * 2 + 1];
                float bx = q[j * 2], by = q[j * 2 + 1];
                float dx = bx - ax, dy = by - ay;
                float L2 = dx * dx + dy * dy;
                // t is the projection of the point onto the edge as a fraction of its length; a
                // zero-length edge falls back to t = 0, the distance to its vertex. Example: edge
                // (0,0)-(10,0) and point (5,2) give t = 0.5 and a distance of 2.
                float t = L2 <= 0 ? 0 : ((x - ax) * dx + (y - ay) * dy) / L2;
                t = t < 0 ? 0 : (t > 1 ? 1 : t);
                float ex = x - (ax + t * dx), ey = y - (ay + t * dy);
                // Squared distances are compared so no square root is needed.
                if (ex * ex + ey * ey <= maxSq) return true;
            }
        }
        return false;
    }


    /**
     * The first loop is the outer boundary and every later loop is a hole, so the point counts
     * only if it is inside the first loop and inside none of the others; an empty list throws
     * IndexOutOfBoundsException at get(0).
     */
    static boolean insideLoops(List<float[]> loops, float x, float y) {
        float[] p = {x, y};
        if (!inside(loops.get(0), p)) return false;
        for (int i = 1; i < loops.size(); i++)
            if (inside(loops.get(i), p)) return false;
        return true;
    }


    /** Rasterizes a cluster's strokes, closes gaps by dilation and traces the
     * resulting outlines, simplified and oriented CCW. */
    static List<float[]> bandLoops(Cl b) {
        List<float[]> out = new ArrayList<>();
        cell = fitCell(b.w(), b.h());
        // A three-cell margin, plus two extra columns and rows, keeps the strokes away from the
        // grid border. Example: a 10 x 10 cluster with cell 0.35 gives m = 1.05 and cols =
        // ceil(12.1 / 0.35) + 2 = 37.
        float m = cell * 3;
        float x0 = b.x0 - m, y0 = b.y0 - m;
        int cols = (int) Math.ceil((b.w() + 2 * m) / cell) + 2;
        int rows = (int) Math.ceil((b.h() + 2 * m) / cell) + 2;
        // Above nine million cells nothing is traced and an empty list is returned; the long cast
        // keeps the product from overflowing.
        if ((long) cols * rows > 9_000_000L) return out;
        boolean[][] line = new boolean[cols][rows];
        for (Emf.Shape s : b.shapes) {
            // Shapes with fewer than two points cannot form a segment; each consecutive point pair
            // is stroked, and a closed shape's closing edge.
            if (s.pts.length < 4) continue;
            stroke(line, x0, y0, cols, rows, s);
        }
        for (float[] l : outlines(dilate(line, cols, rows, 2), cols, rows, x0, y0)) {
            float a = Math.abs(area(l));
            // Traces enclosing fewer than four cells' worth of area are dropped as noise; with
            // cell 0.35 the limit is 0.49.
            if (a < 4 * cell * cell) continue;
            // The simplification tolerance is three quarters of a cell, below the raster's own
            // resolution.
            float[] q = rdp(l, cell * .75f);
            if (area(q) < 0) q = reverse(q);   // outer trace must be CCW
            if (q.length >= 6) out.add(q);
        }
        return out;
    }


    /** Concatenate two meshes. */
    static Mesh merge(Mesh a, Mesh b) {
        Mesh m = new Mesh();
        // Vertex counts come from vcount rather than the array lengths, so only the used part of
        // each array is copied.
        int kA = a.vcount(), kB = b.vcount();
        m.pos = new float[(kA + kB) * 3];
        System.arraycopy(a.pos, 0, m.pos, 0, kA * 3);
        System.arraycopy(b.pos, 0, m.pos, kA * 3, kB * 3);
        m.tris = new int[a.tcount() * 3 + b.tcount() * 3];
        System.arraycopy(a.tris, 0, m.tris, 0, a.tcount() * 3);
        for (int i = 0; i < b.tcount() * 3; i++)
            m.tris[a.tcount() * 3 + i] = b.tris[i] + kA;
        m.lines = new int[a.lcount() * 2 + b.lcount() * 2];
        System.arraycopy(a.lines, 0, m.lines, 0, a.lcount() * 2);
        for (int i = 0; i < b.lcount() * 2; i++)
            m.lines[a.lcount() * 2 + i] = b.lines[i] + kA;
        return m;
    }


    /** Deterministic union-find over shape bboxes; shapes whose boxes come
     * within tol of each other end up in the same cluster. */
    static List<Cl> cluster(List<Emf.Shape> shapes, float tol) {
        int n = shapes.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        float[][] box = new float[n][];
        for (int i = 0; i < n; i++) box[i] = boxOf(shapes.get(i));
        // Every pair is tested, O(n²). Because union is transitive, chains of near boxes merge
        // even when their ends are far apart.
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++)
            if (near(box[i], box[j], tol)) union(parent, i, j);

        List<Cl> out = new ArrayList<>();
        int[] slot = new int[n];
        for (int i = 0; i < n; i++) slot[i] = -1;
        for (int i = 0; i < n; i++) {
            int r = find(parent, i);
            // Clusters are created in order of their lowest shape index, and shapes keep their
            // input order, so the output is repeatable for the same input.
            if (slot[r] < 0) { slot[r] = out.size(); out.add(new Cl()); }
            Cl b = out.get(slot[r]);
            Emf.Shape s = shapes.get(i);
            b.shapes.add(s);
            b.x0 = Math.min(b.x0, box[i][0]); b.y0 = Math.min(b.y0, box[i][1]);
            b.x1 = Math.max(b.x1, box[i][2]); b.y1 = Math.max(b.y1, box[i][3]);
        }
        return out;
    }


    private static boolean near(float[] a, float[] b, float tol) {
        // Boxes count as near when the gap on both axes is at most tol, and touching counts.
        // Example: [0,0,1,1] and [1.3,0,2,1] with tol 0.5 match, since 1.3 - 0.5 = 0.8 <= 1.
        return a[0] - tol <= b[2] && b[0] - tol <= a[2]
            && a[1] - tol <= b[3] && b[1] - tol <= a[3];
    }


    static float[] boxOf(Emf.Shape s) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < s.pts.length; i += 2) {
            minX = Math.min(minX, s.pts[i]);     maxX = Math.max(maxX, s.pts[i]);
            minY = Math.min(minY, s.pts[i + 1]); maxY = Math.max(maxY, s.pts[i + 1]);
        }
        // A shape without points has no box: report a degenerate one instead
        // of the Float.MAX_VALUE sentinels.
        if (minX > maxX) return new float[]{0, 0, 0, 0};
        return new float[]{minX, minY, maxX, maxY};
    }


    static int find(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }


    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a), rb = find(parent, b);
        // The second root is hung under the first; no rank is kept.
        if (ra != rb) parent[rb] = ra;
    }


    // ── circle detector: RANSAC over all stroke endpoints (triples -> circle ->
    // inlier consensus -> refit), limited to circles smaller than half the
    // cluster. Results are sorted by radius, largest first. ──
    static List<float[]> circles(Cl b, float scale) {
        List<float[]> found = new ArrayList<>();
        ArrayList<float[]> segs = new ArrayList<>();
        for (Emf.Shape s : b.shapes) {
            int n = s.pts.length / 2;
            for (int i = 0; i + 1 < n; i++) {
                float ax = s.pts[i * 2], ay = s.pts[i * 2 + 1];
                float bx = s.pts[(i + 1) * 2], by = s.pts[(i + 1) * 2 + 1];
                // Segments shorter than 1e-4 are skipped so repeated points add no extra
                // endpoints.
                if (Math.hypot(bx - ax, by - ay) < 1e-4f) continue;
                segs.add(new float[]{ax, ay, bx, by});
            }
        }
        if (segs.size() < 8) return found;
        // candidate pool = every stroke endpoint
        ArrayList<float[]> pt = new ArrayList<>();
        // Endpoints closer than 0.05 scaled units on both axes collapse into one. Example: scale
        // 10 gives a tolerance of 0.005, and it is never below 1e-3.
        float merge = Math.max(0.05f / Math.max(1e-6f, scale), 1e-3f);
        for (float[] s : segs) { addPt(pt, s[0], s[1], merge); addPt(pt, s[2], s[3], merge); }
        int m = pt.size();
        if (m < 12) return found;
        float[] X = new float[m], Y = new float[m];
        for (int i = 0; i < m; i++) { X[i] = pt.get(i)[0]; Y[i] = pt.get(i)[1]; }
        float maxR = Math.max(b.w(), b.h()) * .5f;
        // The fixed seed makes the same input always give the same circles. Draws with repeated
        // indices still use up one of the 6000 iterations.
        Random rnd = new Random(24301);
        float minR = Math.max(.12f / Math.max(1e-6f, scale), 0);
        for (int iter = 0; iter < 6000; iter++) {
            int i = rnd.nextInt(m), j = rnd.nextInt(m), k = rnd.nextInt(m);
            if (i == j || j == k || i == k) continue;
            double ax = X[i], ay = Y[i], bx = X[j], by = Y[j], cx = X[k], cy = Y[k];
            // d is twice the signed area of the triangle, so collinear triples, which have no
            // circumcircle, are skipped.
            double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
            if (Math.abs(d) < 1e-6) continue;
            double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay)
                    + (cx * cx + cy * cy) * (ay - by)) / d;
            double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx)
                    + (cx * cx + cy * cy) * (bx - ax)) / d;
            double r = Math.hypot(ax - ux, ay - uy);
            // A circle must fit within half the cluster's larger side and have a scaled radius of
            // at least 1.5.
            if (r > maxR || scale * r < 1.5) continue;
            // The inlier band is 2% of the radius, but never narrower than 0.12 scaled units.
            // Example: scale 1 and r = 10 give a band of max(0.12, 0.2) = 0.2.
            double resid = Math.max(minR, .02 * r);
            int inl = 0;
            for (int p = 0; p < m; p++)
                if (Math.abs(Math.hypot(X[p] - ux, Y[p] - uy) - r) <= resid) inl++;
            if (inl < 10) continue;
            float[] c = refine(X, Y, m, (float) ux, (float) uy, (float) r, (float) resid);
            if (c == null || c[2] > maxR || c[2] * scale < 1.5f) continue;
            boolean lap = false;
            for (float[] q : found)                       // the same rim can be found repeatedly
                if (Math.hypot(q[0] - c[0], q[1] - c[1]) < 0.35f * Math.max(q[2], c[2])
                    && Math.abs(q[2] - c[2]) < 0.35f * Math.max(q[2], c[2])) { lap = true; break; }
            if (!lap) found.add(c);
        }
        Collections.sort(found,
                new Comparator<float[]>() {
                    @Override
                    public int compare(float[] p, float[] q) { return Float.compare(q[2], p[2]); }
                });
        return found;
    }


    private static float[] refine(float[] X, float[] Y, int m,
                                  float ux, float uy, float r, float resid) {
        // Three rounds of algebraic least-squares fitting. Each round picks the inliers again
        // around the current centre and radius, with resid held fixed, then solves the 2x2 normal
        // equations in coordinates centred on the inlier mean.
        for (int it = 0; it < 3; it++) {
            int n = 0; double sx = 0, sy = 0;
            for (int p = 0; p < m; p++)
                if (Math.abs(Math.hypot(X[p] - ux, Y[p] - uy) - r) <= resid) { n++; sx += X[p]; sy += Y[p]; }
            if (n < 8) return null;
            double mx = sx / n, my = sy / n, suu = 0, suv = 0, svv = 0, suq = 0, svq = 0, sq = 0;
            for (int p = 0; p < m; p++) {
                if (Math.abs(Math.hypot(X[p] - ux, Y[p] - uy) - r) > resid) continue;
                double dx = X[p] - mx, dy = Y[p] - my, z = dx * dx + dy * dy;
                suu += dx * dx; suv += dx * dy; svv += dy * dy; suq += dx * z; svq += dy * z; sq += z;
            }
            double det = suu * svv - suv * suv;
            if (Math.abs(det) < 1e-9) return null;
            double cx = (suq * svv - svq * suv) / (2 * det);
            double cy = (svq * suu - suq * suv) / (2 * det);
            // The centre offset (cx, cy) is relative to the mean, so the radius squared is the
            // mean squared distance from the mean plus the squared offset.
            double rr = Math.sqrt(Math.max(0, sq / n + cx * cx + cy * cy));
            ux = (float) (mx + cx); uy = (float) (my + cy); r = (float) rr;
            if (r <= 0) return null;
        }
        // arc span: the largest angular gap between inliers must stay small
        float[] ang = new float[m]; int na = 0;
        for (int p = 0; p < m; p++)
            if (Math.abs(Math.hypot(X[p] - ux, Y[p] - uy) - r) <= resid)
                ang[na++] = (float) Math.toDegrees(Math.atan2(Y[p] - uy, X[p] - ux));
        if (na < 10) return null;                       // too few points on the refined circle
        Arrays.sort(ang, 0, na);
        // The gap that wraps past ±180° is seeded first. Example: inliers every 30° around the
        // circle give a largest gap of 30 and are kept, while a half arc leaves a wrap gap of at
        // least 180 and is rejected.
        float maxGap = 360 - (ang[na - 1] - ang[0]);
        for (int p = 1; p < na; p++) maxGap = Math.max(maxGap, ang[p] - ang[p - 1]);
        if (maxGap > 45) return null;          // full circle only
        return new float[]{ux, uy, r};
    }


    private static void addPt(ArrayList<float[]> pt, float x, float y, float tol) {
        // A linear scan against every kept point, so the pool is built in quadratic time; a point
        // within tol of an earlier one on both axes is dropped.
        for (float[] p : pt) if (Math.abs(p[0] - x) <= tol && Math.abs(p[1] - y) <= tol) return;
        pt.add(new float[]{x, y});
    }


    /** Append detected bores as 24-gon hole polygons (CW). Each bore's centre
     * must lie inside the main outline, and its radius must be at least one
     * unit after scaling and at most 0.45 of the smaller outline extent. */
    static List<float[]> withBores(List<float[]> loops, List<float[]> bores,
                                           float scale, Built r) {
        // Only the list is new: the input loops are added by reference, and the first one stays
        // the main outline.
        List<float[]> out = new ArrayList<>(loops);
        if (out.isEmpty() || bores.isEmpty()) return out;
        float[] main = out.get(0);
        float[] ob = bbox(out);
        for (float[] bore : bores) {
            float radpx = bore[2] * scale;
            if (radpx < 1f) continue;
            // Example: an outline box of 40 x 20 at scale 1 allows radii from 1 up to 9. The
            // outline is in page units, so the unscaled radius is held against it.
            if (bore[2] > 0.45f * Math.min(ob[2] - ob[0], ob[3] - ob[1])) continue;
            if (!inside(main, new float[]{bore[0], bore[1]})) continue;
            float[] c = new float[2 * 24];
            for (int k = 0; k < 24; k++) {
                double a = 2 * Math.PI * k / 24;
                c[k * 2] = bore[0] + bore[2] * (float) Math.cos(a);
                c[k * 2 + 1] = bore[1] + bore[2] * (float) Math.sin(a);
            }
            // A positive area is taken as counter-clockwise, as in bandLoops, so the ring is
            // reversed to run opposite to the outer outline.
            if (area(c) > 0) c = reverse(c);              // bore poly = CW hole
            out.add(c); r.bores++;
        }
        return out;
    }
}
