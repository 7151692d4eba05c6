/*
 * Turns two 2D drawing views into a triangle mesh of the solid they describe, and checks meshes
 * for closure. twoView scales both outlines to millimetres and maps the side view onto the top
 * view's vertical range. It then cuts the top view into horizontal strips and merges strips with
 * equal cross-sections into prisms. Wall, cap and face triangles come from each prism's top-view
 * intervals and the side outline clipped to that prism, and the triangles are cleaned, welded and
 * oriented. The interval helpers all share one form: sorted lists of {start, end} pairs.
 */
package com.caldarel.solidedge.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static com.caldarel.solidedge.core.Sheet3D.*;
import static com.caldarel.solidedge.core.Sheet3DFaces.*;
import static com.caldarel.solidedge.core.Sheet3DProfile.*;
import static com.caldarel.solidedge.core.Sheet3DExtrude.*;

final class Sheet3DTwoView {

    static Mesh twoView(List<float[]> fA, List<float[]> fB, Cl ba, Cl bb, float s, Built b) {
        // Both views are moved to millimetres around their own box centres; only the top view is
        // simplified, with tolerance 0.10.
        List<float[]> A = simplifyAll(toMm(fA, ba, s), 0.10f);
        List<float[]> B0 = toMm(fB, bb, s);
        if (A.isEmpty() || B0.isEmpty()) return null;
        float[] aA = bbox(A), aB = bbox(B0);
        float ka = aA[3] - aA[1], kb = aB[3] - aB[1];
        if (ka < .001f || kb < .001f) return null;
        // The side view's y values are rescaled so its vertical extent matches the top view's. For
        // example, side 0..20 against top -5..5 maps y=10 to 0.
        for (float[] r : B0) for (int i = 1; i < r.length; i += 2) r[i] = aA[1] + (r[i] - aB[1]) * ka / kb;
        float[] crA = bbox(B0);
        for (int i = 0; i < B0.size(); i++) {
            float[] r = B0.get(i);
            // The first side loop is made to have positive area by area(), and every later loop
            // non-positive, so the outer loop and holes wind opposite ways.
            boolean want = i == 0;
            if ((area(r) > 0) != want) B0.set(i, reverse(r));
        }
        // remove spikes from the side outline, then move its left edge to x = 0
        for (int i = 0; i < B0.size(); i++) B0.set(i, despike(B0.get(i)));
        // The shift uses the box from before despiking, so spikes can still affect where x = 0
        // falls.
        for (float[] r : B0) for (int i = 0; i < r.length; i += 2) r[i] -= crA[0];
        bbox(B0);

        List<Float> zs = new ArrayList<>();
        // Every top-view vertex height plus the box bounds are candidate strip boundaries; heights
        // within 0.06 of the last kept level merge into it.
        for (float[] r : A) for (int i = 1; i < r.length; i += 2) zs.add(r[i]);
        zs.add(aA[1]); zs.add(aA[3]);
        Collections.sort(zs);
        ArrayList<Float> lv = new ArrayList<>();
        for (float z : zs) {
            if (lv.isEmpty() || z - lv.get(lv.size() - 1) > .06f) lv.add(z);
        }
        if (lv.size() < 2) return null;
        // a strip whose outline changes inside it gets seven extra levels
        int n0 = lv.size() - 1;
        List<List<float[]>> xper = new ArrayList<>();
        for (int i = 0; i < n0; i++) {
            List<float[]> mid = xIntervals(A, (lv.get(i) + lv.get(i + 1)) * .5f);
            List<float[]> lo = xIntervals(A, lv.get(i) + .01f);
            // Intervals near the bottom, top and middle of the strip are compared. If any differ,
            // the outline slopes or changes inside the strip, so levels at k/8 of its height
            // (k=1..7) are added.
            if (!sameIntervals(lo, xIntervals(A, lv.get(i + 1) - .01f)) || !sameIntervals(lo, mid)) {
                float za = lv.get(i), zb = lv.get(i + 1);
                for (int k = 1; k < 8; k++) lv.add(za + (zb - za) * k / 8f);
            }
            xper.add(mid);
        }
        Collections.sort(lv);
        ArrayList<Float> zl = new ArrayList<>();
        for (float z : lv) {
            if (zl.isEmpty() || z - zl.get(zl.size() - 1) > .06f) zl.add(z);
        }
        int nb = zl.size() - 1;
        xper.clear();
        // Each strip is represented by the intervals at its mid-height, after the extra levels are
        // sorted and merged again.
        for (int i = 0; i < nb; i++)
            xper.add(xIntervals(A, (zl.get(i) + zl.get(i + 1)) * .5f));

        // adjacent strips with matching top view intervals form one prism
        List<List<float[]>> grpX = new ArrayList<>();
        ArrayList<Float> bounds = new ArrayList<>();
        for (int i = 0; i < nb; i++) {
            if (!grpX.isEmpty() && sameIntervals(grpX.get(grpX.size() - 1), xper.get(i))) {
                // Extending the previous group only moves its end bound, so bounds holds start/end
                // pairs that bnd2 flattens into ng+1 shared boundaries.
                bounds.set(bounds.size() - 1, zl.get(i + 1));
            } else {
                bounds.add(zl.get(i));
                bounds.add(zl.get(i + 1));
                grpX.add(xper.get(i));
            }
        }
        ArrayList<Float> bnd2 = new ArrayList<>();
        for (int i = 0; i < grpX.size(); i++) {
            if (i == 0) bnd2.add(bounds.get(0));
            bnd2.add(bounds.get(i * 2 + 1));
        }
        bounds = bnd2;
        int ng = grpX.size();
        TreeSet<Float> xs0set = new TreeSet<>();
        for (List<float[]> xs : grpX)
            for (float[] s2 : xs) {
                // Interval ends snap to a 0.02 grid so matching edges from different groups get
                // identical x values, and xsp becomes their sorted distinct set.
                s2[0] = Math.round(s2[0] / .02f) * .02f;
                s2[1] = Math.round(s2[1] / .02f) * .02f;
                xs0set.add(s2[0]); xs0set.add(s2[1]);
            }
        float[] xsp = new float[xs0set.size()];
        { int q = 0; for (float z : xs0set) xsp[q++] = z; }
        int nb2 = ng;
        List<float[]> all = new ArrayList<>();
        List<List<float[]>> cGrp = new ArrayList<>();
        for (int g = 0; g < nb2; g++) {
            float z0 = bounds.get(g), z1 = bounds.get(g + 1);
            // cc is the side outline clipped to this group's z range. It is stored even when the
            // group is skipped, because the face pass below indexes cGrp by group.
            List<float[]> cc = clipStrip(B0, z0, z1);
            cGrp.add(cc);
            if (grpX.get(g).isEmpty() || z1 - z0 < 1e-4f || cc.isEmpty()) continue;
            for (float[] s2 : grpX.get(g)) {
                float x0 = s2[0], x1 = s2[1];
                if (x1 - x0 < 1e-4f) continue;
                capX(all, cc, x0, false);
                capX(all, cc, x1, true);
                // Walls are split at every breakpoint used by any group, so wall pieces end at the
                // same x values other groups use.
                float[] sp = splitPoints(x0, x1, xsp);
                for (int i = 0; i + 1 < sp.length; i++)
                    wallsX(all, cc, sp[i], sp[i + 1], z0, z1);
            }
        }
        // Boundary g lies between group g-1 below and group g above; the outermost boundaries have
        // an empty list on one side.
        for (int g = 0; g <= nb2; g++) {
            float zb = bounds.get(g);
            List<float[]> gb = g > 0 ? grpX.get(g - 1) : new ArrayList<float[]>();
            List<float[]> ga = g < nb2 ? grpX.get(g) : new ArrayList<float[]>();
            if (gb.isEmpty() && ga.isEmpty()) continue;
            List<float[]> cB = g > 0 ? cutSpans(cGrp.get(g - 1), zb) : new ArrayList<float[]>();
            List<float[]> cA = g < nb2 ? cutSpans(cGrp.get(g), zb) : new ArrayList<float[]>();
            List<float[]> aO = intersect(gb, ga);
            // Faces go where only the lower prism has top-view interval, or where both overlap but
            // only the lower side section has an edge at zb. The next two calls do the same for
            // the upper prism, with the flag false.
            facesOn(all, subtract(gb, ga), cB, zb, true, xsp);
            facesOn(all, aO, subtract(cB, cA), zb, true, xsp);
            facesOn(all, subtract(ga, gb), cA, zb, false, xsp);
            facesOn(all, aO, subtract(cA, cB), zb, false, xsp);
        }
        if (all.isEmpty()) return null;
        { // round the coordinates and drop triangles of near-zero area
            ArrayList<float[]> keep = new ArrayList<>();
            for (float[] t : all) {
                // Rounding to 0.001 happens before the area test and the duplicate keys, so
                // near-equal corners compare equal. Area is half the cross-product length.
                for (int q = 0; q < t.length; q++) t[q] = Math.round(t[q] * 1000f) / 1000f;
                float ax = t[0], ay = t[1], az = t[2];
                float ux = t[3] - ax, uy = t[4] - ay, uz = t[5] - az;
                float vx = t[6] - ax, vy = t[7] - ay, vz = t[8] - az;
                float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                double a2 = Math.sqrt(nx * nx + ny * ny + nz * nz) * .5;
                if (a2 < 1e-5f) continue;
                keep.add(t);
            }
            all = keep;
        }
        { // drop duplicate triangles, whatever the order of their corners
            HashSet<String> seen = new HashSet<>();
            ArrayList<float[]> uniq = new ArrayList<>();
            for (float[] t : all) {
                String k = key3(t[0], t[1], t[2]) + "|" + key3(t[3], t[4], t[5]) + "|" + key3(t[6], t[7], t[8]);
                // Sorting the three corner keys ignores corner order, so a triangle and its
                // reversed copy collide and only the first one met is kept.
                String[] kp = k.split("\\|"); Arrays.sort(kp);
                String kk = kp[0] + kp[1] + kp[2];
                if (!seen.add(kk)) continue;
                uniq.add(t);
            }
            all = uniq;
        }
        Mesh m = weld(all);
        m = prune(m);
        // The mesh is flipped when its signed volume is negative, so the result ends with
        // non-negative volume.
        if (signedVolume(m) < 0) flip(m);
        return m;
    }


    /** True when every edge is shared by exactly two triangles that use it in opposite directions. */
    public static boolean closed(Mesh m) {
        // Undirected edge keys put the smaller vertex index in the high 32 bits, so a-c and c-a
        // count together. A trailing partial triangle is ignored.
        HashMap<Long, Integer> edge = new HashMap<>();
        for (int i = 0; i + 2 < m.tris.length; i += 3) {
            int[] t = new int[]{m.tris[i], m.tris[i + 1], m.tris[i + 2]};
            for (int e = 0; e < 3; e++) {
                int a = t[e], c = t[(e + 1) % 3];
                long k = a < c ? ((long) a << 32) | c : ((long) c << 32) | a;
                edge.merge(k, 1, Integer::sum);
            }
        }
        for (int v : edge.values()) if (v != 2) return false;
        // manifold but self-folded surfaces can still pass a pure edge
        // count. Closure also needs every directed edge paired by its
        // opposite direction; a folded flap uses its edges in matching
        // directions and slips through.
        HashMap<Long, Integer> dir = new HashMap<>();
        for (int i = 0; i + 2 < m.tris.length; i += 3) {
            int[] t = new int[]{m.tris[i], m.tris[i + 1], m.tris[i + 2]};
            for (int e = 0; e < 3; e++) {
                long k = ((long) t[e] << 32) | t[(e + 1) % 3];
                dir.merge(k, 1, Integer::sum);
            }
        }
        for (Map.Entry<Long, Integer> en : dir.entrySet()) {
            long k = en.getKey();
            // The reverse key swaps the halves: (3,5), packed as 3<<32|5, looks up 5<<32|3. Each
            // direction must occur exactly as often as its opposite.
            Integer rev = dir.get((k << 32) | (k >>> 32));
            if (rev == null || !rev.equals(en.getValue())) return false;
        }
        return true;
    }


    private static List<float[]> toMm(List<float[]> faces, Cl bb, float mm) {
        // Points move so the box centre becomes the origin, then scale by mm. For a box x 10..30
        // and mm 0.5, x=25 becomes 2.5. y is negated.
        float cx = (bb.x0 + bb.x1) / 2, cy = (bb.y0 + bb.y1) / 2;
        List<float[]> out = new ArrayList<>();
        for (float[] r : faces) {
            float[] o = new float[r.length];
            for (int i = 0; i < r.length; i += 2) {
                o[i] = (r[i] - cx) * mm;
                o[i + 1] = (-(r[i + 1] - cy)) * mm;     // mirror y
            }
            out.add(o);
        }
        return out;
    }


    static float[] bbox(List<float[]> faces) {
        // Returns {minX, minY, maxX, maxY} over all loops. With no points it returns the inverted
        // extremes.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (float[] r : faces)
            for (int i = 0; i < r.length; i += 2) {
                x0 = Math.min(x0, r[i]); x1 = Math.max(x1, r[i]);
                y0 = Math.min(y0, r[i + 1]); y1 = Math.max(y1, r[i + 1]);
            }
        return new float[]{x0, y0, x1, y1};
    }


    /** x-intervals where a horizontal line at this z lies inside the
     *  even-odd outline. */
    static List<float[]> xIntervals(List<float[]> faces, float z) {
        List<Float> xs = new ArrayList<>();
        for (float[] r : faces) {
            int n = r.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float x1 = r[i * 2], z1 = r[i * 2 + 1], x2 = r[j * 2], z2 = r[j * 2 + 1];
                // The half-open test counts a vertex lying exactly at z once, not twice, which
                // keeps crossings paired.
                if ((z1 <= z && z2 > z) || (z2 <= z && z1 > z))
                    xs.add(x1 + (z - z1) * (x2 - x1) / (z2 - z1));
            }
        }
        Collections.sort(xs);
        List<float[]> iv = new ArrayList<>();
        // Sorted crossings pair up as inside spans. An outer square 0..10 with a hole 3..5 gives
        // [0,3] and [5,10]. Spans of 0.001 or less are dropped.
        for (int i = 0; i + 1 < xs.size(); i += 2)
            if (xs.get(i + 1) - xs.get(i) > .001f)
                iv.add(new float[]{xs.get(i), xs.get(i + 1)});
        return iv;
    }


    /** Two interval lists match when each bound agrees within 0.05. */
    private static boolean sameIntervals(List<float[]> a, List<float[]> b) {
        // Lists are compared by position, so they must share an order; both come sorted from
        // xIntervals.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (Math.abs(a.get(i)[0] - b.get(i)[0]) > .05f) return false;
            if (Math.abs(a.get(i)[1] - b.get(i)[1]) > .05f) return false;
        }
        return true;
    }


    static List<float[]> intersect(List<float[]> a, List<float[]> b) {
        List<float[]> out = new ArrayList<>();
        // Every pair is tested, so overlapping inputs can give repeated output spans. [0,10] with
        // [4,12] gives [4,10].
        for (float[] s2 : a) for (float[] t : b) {
            float p = Math.max(s2[0], t[0]), q = Math.min(s2[1], t[1]);
            if (q - p > .001f) out.add(new float[]{p, q});
        }
        return out;
    }


    static List<float[]> subtract(List<float[]> a, List<float[]> b) {
        List<float[]> out = new ArrayList<>();
        for (float[] s2 : a) {
            List<float[]> pieces = new ArrayList<>();
            pieces.add(new float[]{s2[0], s2[1]});
            for (float[] t : b) {
                List<float[]> next = new ArrayList<>();
                for (float[] p : pieces) {
                    // Pieces that merely touch within 1e-4 are left whole. [0,10] minus [3,5]
                    // gives [0,3] and [5,10].
                    if (t[1] <= p[0] + 1e-4f || t[0] >= p[1] - 1e-4f) { next.add(p); continue; }
                    if (t[0] > p[0] + 1e-4f) next.add(new float[]{p[0], t[0]});
                    if (t[1] < p[1] - 1e-4f) next.add(new float[]{t[1], p[1]});
                }
                pieces = next;
            }
            out.addAll(pieces);
        }
        return out;
    }


    static float[] splitPoints(float x0, float x1, float[] xs) {
        List<Float> sp = new ArrayList<>();
        sp.add(x0); sp.add(x1);
        // Breakpoints within 0.001 of either end are skipped. For 0..10 with xs {0,4,10,12} this
        // gives 0, 4, 10.
        for (float x : xs) if (x > x0 + .001f && x < x1 - .001f) sp.add(x);
        Collections.sort(sp);
        float[] o = new float[sp.size()];
        for (int i = 0; i < sp.size(); i++) o[i] = sp.get(i);
        return o;
    }


    /** x-intervals where the outline runs along the horizontal edge at
     *  this z (top or bottom of the face). */
    private static List<float[]> cutSpans(List<float[]> faces, float z) {
        List<Float> xs = new ArrayList<>();
        for (float[] r : faces) {
            int n = r.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // Only edges with both ends within 0.001 of z count. Their end x values are sorted
                // and paired, so edges 0→4 and 6→9 give [0,4] and [6,9].
                if (Math.abs(r[i * 2 + 1] - z) < .001f && Math.abs(r[j * 2 + 1] - z) < .001f) {
                    xs.add(r[i * 2]); xs.add(r[j * 2]);
                }
            }
        }
        Collections.sort(xs);
        List<float[]> iv = new ArrayList<>();
        for (int i = 0; i + 1 < xs.size(); i += 2)
            if (xs.get(i + 1) - xs.get(i) > .001f)
                iv.add(new float[]{xs.get(i), xs.get(i + 1)});
        return iv;
    }


    static List<float[]> clipStrip(List<float[]> faces, float z0, float z1) {
        List<float[]> out = new ArrayList<>();
        for (float[] r : faces) {
            // The loop is clipped to z ≥ z0 and then z ≤ z1. Results with fewer than three points,
            // or area of 0.001 or less, are discarded.
            float[] c = clipHalf(r, z0, true);
            if (c != null) c = clipHalf(c, z1, false);
            if (c != null && c.length >= 6 && Math.abs(area(c)) > .001f) out.add(c);
        }
        return out;
    }


    private static float[] clipHalf(float[] r, float zc, boolean keepAbove) {
        int n = r.length / 2;
        List<Float> o = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float x1 = r[i * 2], z1 = r[i * 2 + 1], x2 = r[j * 2], z2 = r[j * 2 + 1];
            boolean in1 = keepAbove ? z1 >= zc : z1 <= zc;
            boolean in2 = keepAbove ? z2 >= zc : z2 <= zc;
            // Each edge keeps its start when inside and adds the crossing point when it changes
            // side. Clipping at zc=2 with an edge from (0,0) to (4,4) adds (2,2).
            if (in1) { o.add(x1); o.add(z1); }
            if (in1 != in2) {
                float t = (zc - z1) / (z2 - z1);
                o.add(x1 + (x2 - x1) * t); o.add(zc);
            }
        }
        // Fewer than three points left means the loop lies wholly outside, and null tells
        // clipStrip to drop it.
        if (o.size() < 6) return null;
        float[] out = new float[o.size()];
        for (int k = 0; k < out.length; k++) out[k] = o.get(k);
        return out;
    }
}
