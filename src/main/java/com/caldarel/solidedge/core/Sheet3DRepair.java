/*
 * Static geometry helpers that turn flat 2D outlines into triangle meshes and repair those meshes.
 * Triangles are float[9] arrays of three x, y, z corners; outline loops are flat (x, y) arrays;
 * spans are {start, end} pairs along x. The span helpers (split, snap, compare) work on the
 * x-intervals that outlines cover at a sampled height. stepFace builds quads from the difference
 * between two outlines and faceX turns each quad into triangles. closeGaps and tJunction mend a
 * finished mesh, and deLean and snapLines tidy loops before use.
 */
package com.caldarel.solidedge.core;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static com.caldarel.solidedge.core.Sheet3D.*;
import static com.caldarel.solidedge.core.Sheet3DClusters.*;
import static com.caldarel.solidedge.core.Sheet3DTwoView.*;
import static com.caldarel.solidedge.core.Sheet3DFaces.*;
import static com.caldarel.solidedge.core.Sheet3DExtrude.*;

final class Sheet3DRepair {

    /**
     * Compares the squared distance with tol squared, so tol is a plain distance and no square
     * root is taken; tol 0.1 accepts points up to 0.1 apart.
     */
    private static boolean within(float[] pa, float[] pb, float tol) {
        float ddx = pa[0] - pb[0];
        float ddy = pa[1] - pb[1];
        float ddz = pa[2] - pb[2];
        return ddx * ddx + ddy * ddy + ddz * ddz <= tol * tol;
    }


    /**
     * Welds open edges (edges not shared by exactly two triangles) onto a matching open edge whose
     * ends lie within {@code snapTol}, moving the vertices onto a shared representative. Repeats for
     * up to three passes, stopping early once nothing is left to weld.
     */
    static ArrayList<float[]> closeGaps(ArrayList<float[]> tris, float snapTol) {
        // Each pass rebuilds the vertex indexing from current coordinates, because the previous
        // pass moved vertices so that welded ones now share a key and their edges become shared.
        for (int pass = 0; pass < 3; pass++) {
            new HashMap<String, float[]>();
            for (int i = 0; i + 8 < tris.size() * 9; i += 9) {
            }
            // Vertices share an index only when key3 gives the same string; uniq holds them in
            // order of first appearance.
            HashMap<String, Integer> id = new HashMap<>();
            ArrayList<float[]> uniq = new ArrayList<>();
            ArrayList<int[]> texTid = new ArrayList<>();
            for (float[] t : tris) {
                int[] idx = new int[3];
                for (int v = 0; v < 3; v++) {
                    String k = key3(t[v * 3], t[v * 3 + 1], t[v * 3 + 2]);
                    Integer u = id.get(k);
                    if (u == null) {
                        u = uniq.size();
                        id.put(k, u);
                        uniq.add(new float[]{t[v * 3], t[v * 3 + 1], t[v * 3 + 2]});
                    }
                    idx[v] = u;
                }
                texTid.add(idx);
            }
            HashMap<Long, Integer> edgeCount = new HashMap<>();
            for (int[] idx : texTid)
                for (int k = 0; k < 3; k++) {
                    int a = idx[k], b = idx[(k + 1) % 3];
                    // Packs an undirected edge with the smaller index in the high half: a=5, b=2
                    // gives (2<<32)|5, so both directions count toward the same edge. Indices are
                    // never negative, so the OR adds no sign bits.
                    long ek = a < b ? (((long) a) << 32) | b : (((long) b) << 32) | a;
                    Integer c = edgeCount.get(ek);
                    edgeCount.put(ek, c == null ? 1 : c + 1);
                }
            // open edges: every edge not shared by exactly two triangles
            ArrayList<long[]> openE = new ArrayList<>();
            for (Map.Entry<Long, Integer> e : edgeCount.entrySet())
                if (e.getValue() == 2) continue;
                else openE.add(new long[]{e.getKey() >>> 32, e.getKey() & 0xffffffffL});
            // With no open edges the surface is closed and the pass loop ends.
            if (openE.isEmpty()) break;
            int nU = uniq.size();
            // par is a parent array over uniq indices in which every vertex starts as its own
            // root; find walks it to a representative.
            int[] par = new int[nU];
            for (int i = 0; i < nU; i++) par[i] = i;
            boolean merged = false;
            // Every pair of open edges is compared, so the cost grows with the square of the open
            // edge count.
            for (int i = 0; i < openE.size(); i++) {
                long[] A = openE.get(i);
                for (int j = i + 1; j < openE.size(); j++) {
                    long[] B = openE.get(j);
                    int a = (int) A[0], b = (int) A[1], c = (int) B[0], d = (int) B[1];
                    // The first test matches the edges in the same direction (a to c, b to d); the
                    // else branch tries the reversed direction. B's roots are attached under A's,
                    // so A's position becomes the representative.
                    if (within(uniq.get(a), uniq.get(c), snapTol) && within(uniq.get(b), uniq.get(d), snapTol)) {
                        par[find(par, c)] = find(par, a);
                        par[find(par, d)] = find(par, b);
                        merged = true;
                    } else if (within(uniq.get(a), uniq.get(d), snapTol) && within(uniq.get(b), uniq.get(c), snapTol)) {
                        par[find(par, d)] = find(par, a);
                        par[find(par, c)] = find(par, b);
                        merged = true;
                    }
                }
            }
            // If no pair fell within tolerance, a further pass would find the same edges, so the
            // loop stops.
            if (!merged) break;
            // Triangle arrays are rewritten in place, so the caller's list changes and the
            // returned list is the same object.
            for (float[] t : tris)
                for (int v = 0; v < 3; v++) {
                    Integer u = id.get(key3(t[v * 3], t[v * 3 + 1], t[v * 3 + 2]));
                    if (u == null) continue;
                    int r = find(par, u);
                    if (r != u) {
                        float[] want = uniq.get(r); // move the vertex to its merged representative
                        t[v * 3] = want[0];
                        t[v * 3 + 1] = want[1];
                        t[v * 3 + 2] = want[2];
                    }
                }
        }
        return tris;
    }


    /** True when both outlines have matching x-spans at five evenly spaced heights between y0 and y1. */
    static boolean sameSection(List<float[]> a, List<float[]> b, float y0, float y1) {
        // i = 1, 3, 5, 7, 9 samples at 10%, 30%, ..., 90% of the height; for y0=0, y1=10 that is
        // 1, 3, 5, 7, 9, which keeps samples off both ends.
        for (int i = 1; i <= 9; i += 2) {
            float y = (y1 - y0) * i / 10f + y0;
            if (!sameSpans(xIntervals(a, y), xIntervals(b, y))) return false;
        }
        return true;
    }


    /** First run on {@code band} whose x-extent covers {@code x}, or null. */
    static Run runAt(List<Run> runs, int band, float x) {
        for (Run r : runs) {
            if (r.band != band) continue;
            // Written as negated comparisons, so a NaN x matches no run. Both ends get 1e-4 slack,
            // and when runs overlap the first in list order wins.
            if (!(x >= r.xa - 1e-4f) || !(x <= r.xb + 1e-4f)) continue;
            return r;
        }
        return null;
    }


    /**
     * Splits every triangle edge at the mesh vertices that lie on it (T-junctions) and re-fans the
     * triangle from a corner off the split edges, or else from its centroid.
     */
    static ArrayList<float[]> tJunction(ArrayList<float[]> contour) {
        // A TreeMap keyed by key3 removes duplicate vertices and keeps them in key order, so the
        // result does not depend on triangle order.
        TreeMap<String, float[]> uniq = new TreeMap<>();
        for (float[] a : contour)
            for (int k = 0; k < 9; k += 3) {
                String key = key3(a[k], a[k + 1], a[k + 2]);
                if (!uniq.containsKey(key))
                    uniq.put(key, new float[]{a[k], a[k + 1], a[k + 2]});
            }
        float[][] allV = uniq.values().toArray(new float[0][]);
        ArrayList<float[]> res = new ArrayList<>();
        for (float[] t : contour) {
            ArrayList<float[]> split = new ArrayList<>();
            boolean cut = false;
            int[] at = new int[3];                 // where each corner stands in split
            boolean[] hit = new boolean[3];        // which edges (from corner k) were split
            for (int k = 0; k < 3; k++) {
                at[k] = split.size();
                int off = k * 3;
                int k2 = (k + 1) % 3, off2 = k2 * 3;
                float ax = t[off], ay = t[off + 1], az = t[off + 2];
                float dx = t[off2] - ax, dy = t[off2 + 1] - ay, dz = t[off2 + 2] - az;
                // The edge's start corner is always added, even for a zero-length edge, so corners
                // stay in their original order in split.
                split.add(new float[]{ax, ay, az});
                float denom = dx * dx + dy * dy + dz * dz;
                if (denom < 1e-8f) continue;
                ArrayList<float[]> onEdge = new ArrayList<>();
                for (float[] v : allV) {
                    float rx = v[0] - ax, ry = v[1] - ay, rz = v[2] - az;
                    float t1 = (rx * dx + ry * dy + rz * dz) / denom;
                    // t1 is the position of v projected along the edge; values within 0.2% of
                    // either end are dropped so the edge's own corners are not taken as split
                    // points.
                    if (t1 <= 0.002f || t1 >= 0.998f) continue;
                    float cx = ax + dx * t1, cy = ay + dy * t1, cz = az + dz * t1;
                    float ex = v[0] - cx, ey = v[1] - cy, ez = v[2] - cz;
                    // Squared perpendicular distance against tJtol2 (0.0004), so v must lie within
                    // 0.02 of the edge line.
                    if (ex * ex + ey * ey + ez * ez > tJtol2) continue;
                    onEdge.add(new float[]{t1, v[0], v[1], v[2]});
                }
                if (onEdge.isEmpty()) continue;
                // Sorting by t1 puts inserted points in order from this edge's start corner toward
                // its end, keeping split an ordered walk round the triangle.
                Collections.sort(onEdge, new Comparator<float[]>() {
                    @Override
                    public int compare(float[] x, float[] y) {
                        return Float.compare(x[0], y[0]);
                    }
                });
                for (float[] w : onEdge) split.add(new float[]{w[1], w[2], w[3]});
                cut = hit[k] = true;
            }
            // Triangles with nothing to split are kept as the same array.
            if (!cut) {
                res.add(t);
                continue;
            }
            // Fans from a corner whose two edges were not split: a triangle (p0, p1, p2) with one
            // point m on edge p1 to p2 gives split [p0, p1, m, p2] and the triangles (p0, p1, m)
            // and (p0, m, p2). When every corner has a split edge, the fan starts at the
            // triangle's centroid, which lies off every edge, and closes round.
            int from = -1, n = split.size();
            for (int k = 0; k < 3 && from < 0; k++) if (!hit[k] && !hit[(k + 2) % 3]) from = at[k];
            float[] c = {(t[0] + t[3] + t[6]) / 3f, (t[1] + t[4] + t[7]) / 3f, (t[2] + t[5] + t[8]) / 3f};
            int start = from < 0 ? 0 : from + 1, edges = from < 0 ? n : n - 2;
            for (int i = 0; i < edges; i++) {
                float[] p0 = from < 0 ? c : split.get(from);
                float[] p1 = split.get((start + i) % n), p2 = split.get((start + i + 1) % n);
                res.add(new float[]{
                        p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2]});
            }
        }
        return res;
    }


    /** Index of the grid value closest to {@code v} (0 for an empty grid). */
    static int cellOf(float[] grid, float v) {
        // The strict comparison keeps the earliest index on ties; an empty grid returns 0, which
        // is not a valid index into it.
        int best = 0;
        for (int i = 0; i < grid.length; i++) {
            if (Math.abs(grid[i] - v) < Math.abs(grid[best] - v)) best = i;
        }
        return best;
    }


    /** Sorted union of two grids without duplicates; either may be null. */
    static float[] mergeGrid(float[] a, float[] b) {
        // TreeSet sorts the values and drops only exact duplicates; values that differ slightly
        // stay separate.
        TreeSet<Float> set = new TreeSet<>();
        if (a != null)
            for (float v : a) set.add(v);
        if (b != null)
            for (float v : b) set.add(v);
        float[] out = new float[set.size()];
        int i = 0;
        for (Float v : set) out[i++] = v;
        return out;
    }


    /** Sorted distinct x-values (even indices, rounded to 0.001) of both segment lists; either may be null. */
    private static float[] zEnds(List<float[]> tops, List<float[]> bots) {
        TreeSet<Float> set = new TreeSet<>();
        // Raw array of lists so both inputs share one loop; null lists are skipped.
        for (List<float[]> segs : new List[]{tops, bots})
            if (segs != null)
                for (float[] s : segs)
                    for (int i = 0; i < s.length; i += 2)
                        set.add(Math.round(s[i] * 1000f) / 1000f);
        float[] out = new float[set.size()];
        int i = 0;
        for (Float v : set) out[i++] = v;
        return out;
    }


    /** Closest end within 0.12 of {@code x}, else {@code x} itself. */
    static float nearest(float[] ends, float x) {
        // best starts at 0.12, so only ends strictly closer replace x: with ends {1, 2}, x=1.1
        // gives 1.0 while x=1.5 stays 1.5.
        float best = 0.12f, bx = x;
        for (float e : ends) {
            float d = Math.abs(e - x);
            if (d < best) {
                best = d;
                bx = e;
            }
        }
        return bx;
    }


    static List<float[]> snapToEnds(List<float[]> spans, List<float[]> ends) {
        // Without ends the input list itself is returned.
        if (ends == null || ends.isEmpty()) return spans;
        // Only the x-values of the end segments are used as snap targets.
        float[] xs = zEnds(ends, null);
        List<float[]> out = new ArrayList<>();
        for (float[] sp : spans) {
            float a = nearest(xs, sp[0]), b = nearest(xs, sp[1]);
            // Spans whose ends snap onto the same x are dropped.
            if (b - a > 1e-4f) out.add(new float[]{a, b});
        }
        return out;
    }


    /**
     * Split each span at the given x-stations. Stations outside a span or within 0.001 of its ends
     * are ignored.
     */
    static List<float[]> splitSpans(List<float[]> spans, float[] stations) {
        List<float[]> out = new ArrayList<>();
        for (float[] sp : spans) {
            // a is the start of the piece still to cut. Stations must be ascending, because one at
            // or below the current a is skipped: [0, 10] with {2, 5, 9.9995} gives [0, 2], [2, 5],
            // [5, 10].
            float a = sp[0];
            for (float s : stations) {
                if (s <= a + 1e-3f || s >= sp[1] - 1e-3f) continue;
                out.add(new float[]{a, s});
                a = s;
            }
            if (sp[1] - a > 1e-4f) out.add(new float[]{a, sp[1]});
        }
        return out;
    }


    /** Moves span ends lying within 0.35 of {@code lo} / {@code hi} onto them, dropping spans that collapse. */
    static List<float[]> snapEnds(List<float[]> spans, float lo, float hi) {
        List<float[]> out = new ArrayList<>();
        for (float[] sp : spans) {
            // For example, with lo=0 the span [0.3, 4] becomes [0, 4].
            float a = Math.abs(sp[0] - lo) < 0.35f ? lo : sp[0];
            float b = Math.abs(sp[1] - hi) < 0.35f ? hi : sp[1];
            if (b - a > 1e-4f) out.add(new float[]{a, b});
        }
        return out;
    }


    /** Replaces each span by the closest reference span when their ends differ by less than 0.6 in total. */
    static List<float[]> snapSpans(List<float[]> spans, List<float[]> refs) {
        List<float[]> out = new ArrayList<>();
        for (float[] sp : spans) {
            float[] best = null;
            float bestD = 1e9f;
            // Distance is the sum of both end differences; on ties the first reference is kept.
            for (float[] r : refs) {
                float d = Math.abs(sp[0] - r[0]) + Math.abs(sp[1] - r[1]);
                if (d < bestD) {
                    best = r;
                    bestD = d;
                }
            }
            float[] kept = sp;
            // Span [1.0, 3.0] against reference [1.2, 3.3] gives d=0.5, so a copy of the reference
            // replaces it; with no references every span is kept unchanged.
            if (best != null && bestD < 0.6f) kept = new float[]{best[0], best[1]};
            out.add(kept);
        }
        return out;
    }


    /**
     * Emits the faces at {@code x} where the two outlines differ: the height range is cut at every
     * outline y inside it, and in each slab the spans covered by only one of the outlines become faces,
     * wound by which outline covers them.
     */
    static void stepFace(List<float[]> out, List<float[]> a, List<float[]> b, float x, float y0, float y1,
            float[] stations) {
        // Odd indices of a loop are y-values; only those more than 1e-3 inside the height range
        // become cuts.
        TreeSet<Float> cuts = new TreeSet<>();
        for (float[] loop : a)
            for (int i = 1; i < loop.length; i += 2) {
                float y = loop[i];
                if (y > y0 + 1e-3f && y < y1 - 1e-3f) cuts.add(y);
            }
        for (float[] loop : b)
            for (int i = 1; i < loop.length; i += 2) {
                float y = loop[i];
                if (y > y0 + 1e-3f && y < y1 - 1e-3f) cuts.add(y);
            }
        // ys starts at y0 and skips cuts within 1e-3 of the last kept value, so no sliver slabs
        // form; y1 is added unless the last kept value is already within 1e-3 of it.
        ArrayList<Float> ys = new ArrayList<>();
        ys.add(y0);
        for (Float c : cuts) {
            float y = c;
            if (y - ys.get(ys.size() - 1) > 1e-3f) ys.add(y);
        }
        if (y1 - ys.get(ys.size() - 1) > 1e-3f) ys.add(y1);
        for (int i = 0; i + 1 < ys.size(); i++) {
            float lo = ys.get(i), hi = ys.get(i + 1);
            if (hi - lo < 1e-4f) continue;
            // Sampling at the slab's midpoint keeps the sample line off every outline vertex,
            // since every outline y inside the range is a cut.
            float mid = (lo + hi) * 0.5f;
            List<float[]> spansA = xIntervals(a, mid);
            List<float[]> spansB = xIntervals(b, mid);
            for (float[] s : splitSpans(subtract(spansA, spansB), stations))
                faceX(out, x, s[0], s[1], lo, hi, true);
            for (float[] s : splitSpans(subtract(spansB, spansA), stations))
                faceX(out, x, s[0], s[1], lo, hi, false);
        }
    }


    /** Two triangles of the quad at {@code x} spanning [s0, s1] x [y0, y1]; degenerate quads are skipped. */
    private static void faceX(List<float[]> out, float x, float s0, float s1, float y0, float y1, boolean forward) {
        // Quads narrower or shorter than 1e-4 are skipped.
        if (!(s1 - s0 < 1e-4f) && !(y1 - y0 < 1e-4f)) {
            if (forward) {
                // tri gets points as (x, y, span), so the span becomes the third coordinate;
                // forward winds both triangles one way and backward both the other.
                tri(out, x, y0, s0, x, y1, s1, x, y1, s0);
                tri(out, x, y0, s0, x, y0, s1, x, y1, s1);
            } else {
                tri(out, x, y0, s0, x, y1, s0, x, y1, s1);
                tri(out, x, y0, s0, x, y1, s1, x, y0, s1);
            }
        }
    }


    /**
     * Straightens near-vertical edges of closed (x, y) loops in place: an edge rising at least 1 in y
     * whose ends differ by at most {@code tol} in x gets both ends moved to their mean x. Up to three passes.
     */
    static void deLean(List<float[]> loops, float tol) {
        for (int pass = 0; pass < 3; pass++) {
            boolean changed = false;
            for (float[] loop : loops) {
                // A loop holds length/2 vertices; edge k joins vertex k to the next one, wrapping
                // from the last vertex to vertex 0.
                int n = loop.length / 2;
                for (int k = 0; k < n; k++) {
                    int next = (k + 1) % n;
                    int ia = k * 2;
                    float xa = loop[ia];
                    float ya = loop[ia + 1];
                    int ib = next * 2;
                    float xb = loop[ib];
                    // Requires a rise of at least 1 in y and an x difference of at most tol:
                    // (1.00, 0) to (1.04, 5) with tol 0.05 moves both ends to x=1.02.
                    if (!(Math.abs(loop[ib + 1] - ya) < 1f) && !(Math.abs(xb - xa) > tol)) {
                        float mid = (xa + xb) * 0.5f;
                        if (mid != xa || mid != xb) changed = true;
                        // The moved end is the next edge's start, so later edges in the same pass
                        // see the new x; the last edge can also move vertex 0.
                        loop[ia] = mid;
                        loop[ib] = mid;
                    }
                }
            }
            // Stops early once a pass moves nothing.
            if (!changed) break;
        }
    }


    /**
     * Snaps the x-values of (x, y) loops to the nearest shared vertical line within {@code tol}; a line
     * is any x (to 0.01) used by at least three vertices.
     */
    static void snapLines(List<float[]> loops, float tol) {
        HashMap<Integer, Integer> counts = new HashMap<>();
        for (float[] loop : loops)
            for (int i = 0; i < loop.length; i += 2) {
                // Keys are x in hundredths: 2.001, 2.004 and 1.998 all map to 200, which makes a
                // count of 3 and so a line at 2.00.
                int key = Math.round(loop[i] * 100f);
                Integer c = counts.get(key);
                counts.put(key, c == null ? 1 : 1 + c);
            }
        ArrayList<Float> lines = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : counts.entrySet())
            if (e.getValue() >= 3) lines.add(e.getKey() / 100f);
        if (lines.isEmpty()) return;
        // Sorted so that on an exact distance tie the smaller line wins.
        Collections.sort(lines);
        for (float[] loop : loops)
            for (int i = 0; i < loop.length; i += 2) {
                float best = loop[i];
                // bestD starts at tol, so only lines strictly closer than tol are used: with tol
                // 0.05, x=2.03 snaps to 2.00.
                float bestD = tol;
                for (float line : lines) {
                    float d = Math.abs(line - loop[i]);
                    if (d < bestD) {
                        best = line;
                        bestD = d;
                    }
                }
                loop[i] = best;
            }
    }


    /** True when both span lists have the same count and every end matches within 0.02. */
    private static boolean sameSpans(List<float[]> a, List<float[]> b) {
        // Spans are paired by position, so both lists must list their spans in the same order.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (Math.abs(a.get(i)[0] - b.get(i)[0]) > 0.02f) return false;
            if (Math.abs(a.get(i)[1] - b.get(i)[1]) > 0.02f) return false;
        }
        return true;
    }
}
