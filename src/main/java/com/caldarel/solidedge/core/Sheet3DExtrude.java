/*
 * Turns sketch loops into a closed triangle mesh. Each loop is a flat array of x,y pairs; the
 * first is the outer boundary and the rest are holes. extrude centres, scales and y-flips the
 * loops and fixes their winding. cap then bridges the holes into one ring and ear-clips it for the
 * top and bottom faces, walls adds the sides, and weld merges shared corners into an indexed Mesh.
 * cleanJogs and rdp thin the loops, and cleanJogs reports what it removed into a Built record.
 * Built is the only mutable state the static helpers share.
 */
package com.caldarel.solidedge.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.caldarel.solidedge.core.Sheet3D.*;
import static com.caldarel.solidedge.core.Sheet3DProfile.*;
import static com.caldarel.solidedge.core.Sheet3DDims.*;

final class Sheet3DExtrude {

    /** Point-in-polygon (ray casting). */
    static boolean inside(float[] loop, float[] p) {
        int n = loop.length / 2;
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = loop[i * 2], yi = loop[i * 2 + 1];
            float xj = loop[j * 2], yj = loop[j * 2 + 1];
            // An edge counts only when it straddles the horizontal line through p, which also
            // keeps yj - yi from being zero in the division. The point's inside state flips each
            // time the crossing lies to its right, so an odd number of crossings means inside.
            if (((yi > p[1]) != (yj > p[1]))
                && (p[0] < (xj - xi) * (p[1] - yi) / (yj - yi) + xi)) {
                in = !in;
            }
        }
        return in;
    }


    /**
     * Ramer-Douglas-Peucker simplification: drop vertices that deviate less
     * than the tolerance from the simplified path. The original loop is
     * returned when it is too short or the result would have fewer than
     * three vertices.
     */
    static float[] rdp(float[] loop, float eps) {
        int n = loop.length / 2;
        // With fewer than four vertices there is nothing worth simplifying, and the same array is
        // returned.
        if (n < 4) return loop;
        boolean[] keep = new boolean[n];
        // The loop is treated as an open path from vertex 0 to vertex n-1, so the closing edge is
        // never tested.
        keep[0] = true;
        keep[n - 1] = true;
        simplify(loop, 0, n - 1, eps, keep);
        int count = 0;
        for (int i = 0; i < n; i++) if (keep[i]) count++;
        float[] out = new float[count * 2];
        int r = 0;
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                out[r++] = loop[i * 2];
                out[r++] = loop[i * 2 + 1];
            }
        }
        // A result with fewer than three vertices cannot form an area, so the unsimplified loop is
        // kept.
        return out.length >= 6 ? out : loop;
    }


    private static void simplify(float[] loop, int a, int b, float eps,
                                 boolean[] keep) {
        // Adjacent indices have no interior vertex left to test.
        if (b <= a + 1) return;
        float ax = loop[a * 2], ay = loop[a * 2 + 1];
        float bx = loop[b * 2], by = loop[b * 2 + 1];
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.hypot(dx, dy);
        float worst = -1;
        int worstIdx = -1;
        for (int i = a + 1; i < b; i++) {
            float px = loop[i * 2] - ax, py = loop[i * 2 + 1] - ay;
            float d;
            // When the chord endpoints coincide, as on a loop whose last vertex repeats the first,
            // there is no line, and the plain distance from the endpoint is used instead.
            if (len < 1e-4f) {
                d = (float) Math.hypot(px, py);
            } else {
                // This is the perpendicular distance from the chord. For a = (0,0), b = (10,0) and
                // the point (5,2), it gives |5*0 - 2*10| / 10 = 2.
                d = Math.abs(px * dy - py * dx) / len;
            }
            if (d > worst) {
                worst = d;
                worstIdx = i;
            }
        }
        // The farthest vertex is kept and both halves are refined independently. A span whose
        // farthest vertex is within eps keeps only its endpoints.
        if (worst > eps && worstIdx >= 0) {
            keep[worstIdx] = true;
            simplify(loop, a, worstIdx, eps, keep);
            simplify(loop, worstIdx, b, eps, keep);
        }
    }


    /**
     * Remove jogs: a vertex is dropped when its two live neighbours lie
     * closer together than the jog size, or when it lies that close to the
     * next live vertex. Consecutive duplicate vertices are dropped too.
     */
    static List<float[]> cleanJogs(List<float[]> loops, float jogMm,
                                           float scale, Built attempt) {
        List<float[]> out = new ArrayList<>();
        for (float[] loop : loops) {
            int n = loop.length / 2;
            // Removed vertices are only flagged, so indices stay stable while the loop is
            // rescanned.
            boolean[] gone = new boolean[n];
            int alive = n;
            // Repeat: removing a jog can expose the next one.
            boolean changed = true;
            // Removal stops at three live vertices so the loop always remains at least a triangle.
            while (changed && alive > 3) {
                changed = false;
                for (int i = 0; i < n && alive > 3; i++) {
                    if (gone[i]) continue;
                    int prev = -1, next = -1;
                    for (int a = 1; a < n; a++) {
                        // Adding n before the second modulo keeps the wrapped index non-negative
                        // when i - a is below zero.
                        int idx = ((i - a) % n + n) % n;
                        if (!gone[idx]) { prev = idx; break; }
                    }
                    for (int a = 1; a < n; a++) {
                        int idx = (i + a) % n;
                        if (!gone[idx]) { next = idx; break; }
                    }
                    if (prev < 0 || next < 0 || prev == next) continue;
                    float ax = loop[prev * 2], ay = loop[prev * 2 + 1];
                    float bx = loop[i * 2], by = loop[i * 2 + 1];
                    float cx = loop[next * 2], cy = loop[next * 2 + 1];
                    float span = (float) Math.sqrt((ax - cx) * (ax - cx)
                        + (ay - cy) * (ay - cy));
                    float lc = (float) Math.sqrt((bx - cx) * (bx - cx)
                        + (by - cy) * (by - cy));
                    // jogMm is compared directly with loop coordinates, while the recorded sizes
                    // are multiplied by scale. With jogMm = 0.5, prev (0,0), vertex (0.2,0.1) and
                    // next (0.3,0), the span is 0.3, so the vertex goes.
                    if (span >= jogMm && lc >= jogMm) continue;
                    if (span < jogMm) {
                        // Distance of the vertex from the line through
                        // its two neighbours.
                        float dev = Math.abs((cx - ax) * (by - ay)
                            - (cy - ay) * (bx - ax)) / Math.max(1e-6f, span);
                        // In the example above, dev = |0.3*0.1 - 0*0.2| / 0.3 = 0.1, which is
                        // multiplied by scale before it is compared with the deepest needle so
                        // far.
                        attempt.deepestNeedleMm = Math.max(
                            attempt.deepestNeedleMm, dev * scale);
                    }
                    attempt.largestJogMm = Math.max(attempt.largestJogMm,
                        Math.min(span, lc) * scale);
                    attempt.jogsRemoved++;
                    gone[i] = true;
                    alive--;
                    changed = true;
                }
            }
            // Sized for the live count, but the duplicate check below can leave k smaller, which
            // is why the array is trimmed with copyOf.
            float[] kept = new float[alive * 2];
            int k = 0;
            for (int i = 0; i < n; i++) {
                if (gone[i]) continue;
                // Drop vertices that duplicate their predecessor too.
                if (k > 0 && Math.abs(kept[k * 2 - 2] - loop[i * 2]) < 1e-4f
                    && Math.abs(kept[k * 2 - 1] - loop[i * 2 + 1]) < 1e-4f) {
                    continue;
                }
                kept[k * 2] = loop[i * 2];
                kept[k * 2 + 1] = loop[i * 2 + 1];
                k++;
            }
            // If deduplication leaves fewer than three vertices, the input loop is returned as it
            // was, though its jog statistics stay recorded.
            out.add(k >= 3 ? Arrays.copyOf(kept, k * 2) : loop);
        }
        return out;
    }


    /** Record whether the sheet was read as three views or two. */
    public static void nameViews(Built built, boolean threeView,
                                 boolean pair) {
        built.threeView = threeView;
        // twoView is set only for a pair that is not also read as three views, so the two flags
        // are never both true.
        built.twoView = pair && !threeView;
        if (!threeView) built.threeViewDepth = 0;
    }


    /** Extrude loops (+y down) into a prism, centred on the box and scaled. */
    static Mesh extrude(List<float[]> loops, float length,
                                Cl bb, float meters) {
        // Coordinates are centred on the box midpoint so the mesh sits around the origin.
        float cx = (bb.x0 + bb.x1) / 2, cy = (bb.y0 + bb.y1) / 2;

        List<float[]> m = new ArrayList<>();
        for (float[] loop : loops) {
            int n = loop.length / 2;
            float[] out = new float[n * 2];
            for (int i = 0; i < n; i++) {
                // Each point is shifted, then scaled, and y is negated to turn +y-down sketch
                // space into +y-up. With a box of 0..100 and meters = 0.001, the point (100,0)
                // becomes (0.05, 0.05).
                out[i * 2] = (loop[i * 2] - cx) * meters;
                out[i * 2 + 1] = -(loop[i * 2 + 1] - cy) * meters;
            }
            m.add(out);
        }
        // Outer loop gets non-negative signed area, holes non-positive.
        if (area(m.get(0)) < 0) m.set(0, reverse(m.get(0)));
        for (int i = 1; i < m.size(); i++) {
            if (area(m.get(i)) > 0) m.set(i, reverse(m.get(i)));
        }

        List<float[]> tris = new ArrayList<>();
        // The top cap sits at z = length and the bottom cap at z = 0. The bottom is wound the
        // opposite way so it faces down.
        cap(tris, m, length, true);
        cap(tris, m, 0, false);
        // Hole loops keep their clockwise winding, so their walls face into the hole, away from
        // the solid.
        for (float[] loop : m) walls(tris, loop, length);
        if (tris.isEmpty()) return new Mesh();
        return weld(tris);
    }


    /** Triangulate a cap: outer ring with holes bridged in. */
    private static void cap(List<float[]> out, List<float[]> m, float z,
                            boolean top) {
        float[] outer = m.get(0);
        List<float[]> holes = new ArrayList<>();
        for (int i = 1; i < m.size(); i++) holes.add(m.get(i));

        // A hole that cannot be bridged makes bridge return null. The cap is then skipped without
        // error and the mesh is left open.
        float[] poly = bridge(outer, holes);
        if (poly == null) return;
        int[] idx = earcut(poly);
        if (idx == null) return;

        for (int t = 0; t + 2 < idx.length; t += 3) {
            float[] a = pt(poly, idx[t]);
            float[] b = pt(poly, idx[t + 1]);
            float[] c = pt(poly, idx[t + 2]);
            if (top) {
                tri(out, a[0], a[1], z, b[0], b[1], z, c[0], c[1], z);
            } else {
                // Swapping b and c reverses the triangle so the bottom face points along -z.
                tri(out, a[0], a[1], z, c[0], c[1], z, b[0], b[1], z);
            }
        }
    }


    /** Side wall: two triangles per edge. */
    private static void walls(List<float[]> out, float[] m, float z) {
        int n = m.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float x0 = m[i * 2], y0 = m[i * 2 + 1];
            float x1 = m[j * 2], y1 = m[j * 2 + 1];
            // Each edge's quad runs (x0,y0,0), (x1,y1,0), (x1,y1,z), (x0,y0,z) and is split along
            // its diagonal. With a counter-clockwise loop this faces outward.
            tri(out, x0, y0, 0, x1, y1, 0, x1, y1, z);
            tri(out, x0, y0, 0, x1, y1, z, x0, y0, z);
        }
    }


    static void tri(List<float[]> out, float x0, float y0,
                            float z0, float x1, float y1, float z1,
                            float x2, float y2, float z2) {
        out.add(new float[]{x0, y0, z0, x1, y1, z1, x2, y2, z2});
    }


    /**
     * Weld a triangle soup into an indexed mesh: vertices that round to the
     * same point on a 1/200 grid share one index.
     */
    static Mesh weld(List<float[]> tris) {
        // Vertices share an index when their coordinates, times 200 and rounded, match. Near a
        // cell boundary, points 0.0124 and 0.0126 round to 2 and 3 and stay separate.
        HashMap<String, Integer> seen = new HashMap<>();
        ArrayList<Float> pos = new ArrayList<>();
        int[] indices = new int[tris.size() * 3];
        int w = 0;
        for (float[] tri : tris) {
            for (int v = 0; v < 3; v++) {
                float x = tri[v * 3], y = tri[v * 3 + 1], z = tri[v * 3 + 2];
                String key = Math.round(x * 200) + ","
                    + Math.round(y * 200) + "," + Math.round(z * 200);
                Integer id = seen.get(key);
                if (id == null) {
                    // A new vertex gets the next free index, which is the number of coordinates
                    // stored so far divided by three.
                    id = pos.size() / 3;
                    seen.put(key, id);
                    pos.add(x);
                    pos.add(y);
                    pos.add(z);
                }
                indices[w++] = id;
            }
        }
        Mesh mesh = new Mesh();
        mesh.pos = new float[pos.size()];
        for (int i = 0; i < mesh.pos.length; i++) mesh.pos[i] = pos.get(i);
        mesh.tris = indices;
        return mesh;
    }


    static float[] pt(float[] p, int i) {
        return new float[]{p[i * 2], p[i * 2 + 1]};
    }


    /**
     * True when the segment from the given ring vertex to (hx, hy) crosses
     * no ring edge that does not touch that vertex.
     */
    private static boolean sees(List<Float> p, int outerVertex,
                                float hx, float hy) {
        int n = p.size() / 2;
        float ox = p.get(outerVertex * 2), oy = p.get(outerVertex * 2 + 1);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Edges that touch the ring vertex are skipped because the bridge starts there and
            // would always meet them.
            if (i == outerVertex || j == outerVertex) continue;
            float ax = p.get(i * 2), ay = p.get(i * 2 + 1),
                bx = p.get(j * 2), by = p.get(j * 2 + 1);
            if (segCross(ox, oy, hx, hy, ax, ay, bx, by)) return false;
        }
        return true;
    }


    /** True when the segments o-h and a-b properly cross each other. */
    private static boolean segCross(float ox, float oy, float hx, float hy,
                                    float ax, float ay, float bx, float by) {
        float d1x = hx - ox, d1y = hy - oy, d2x = bx - ax, d2y = by - ay;
        // Each segment's endpoints must lie on opposite sides of the other segment's line. A cross
        // product of exactly zero is grouped with the negative side.
        return ((ay - oy) * d1x - (ax - ox) * d1y > 0)
                != (d1x * (by - oy) - d1y * (bx - ox) > 0)
            && ((oy - ay) * d2x - (ox - ax) * d2y > 0)
                != (d2x * (hy - ay) - d2y * (hx - ax) > 0);
    }


    /** Merge holes into the outer ring with visibility-tested bridges. */
    static float[] bridge(float[] outer, List<float[]> holes) {
        List<float[]> rings = new ArrayList<>();
        rings.add(outer);
        rings.addAll(holes);
        // With no holes, the outer array itself is returned, not a copy.
        if (holes.isEmpty()) return outer;

        // Bridge holes in order of decreasing rightmost x.
        List<float[]> sorted = new ArrayList<>(holes);
        // Holes are merged rightmost first, so a hole bridged later can connect to vertices of one
        // already merged.
        Collections.sort(sorted, (a, b) -> Float.compare(maxX(b), maxX(a)));

        List<Float> poly = new ArrayList<>();
        for (float v : outer) poly.add(v);

        for (float[] hole : sorted) {
            int rIdx = rightmost(hole);
            float hx = hole[rIdx * 2], hy = hole[rIdx * 2 + 1];

            // Nearest ring vertex not left of the hole's rightmost point
            // whose bridge to that point crosses no ring edge.
            int best = -1;
            float bestDist = Float.MAX_VALUE;
            for (int i = 0; i < poly.size() / 2; i++) {
                float px = poly.get(i * 2), py = poly.get(i * 2 + 1);
                // Only ring vertices at or to the right of the hole's rightmost x are considered,
                // so bridges point rightward.
                if (px < hx) continue;
                float d = (px - hx) * (px - hx) + (py - hy) * (py - hy);
                if (d < bestDist && sees(poly, i, hx, hy)) {
                    bestDist = d;
                    best = i;
                }
            }
            // One unbridgeable hole abandons the whole cap, not just that hole.
            if (best < 0) return null;

            List<Float> next = new ArrayList<>();
            // The new ring walks the old ring up to and including best, then goes around the hole
            // from its rightmost vertex back to the same vertex, then resumes at best. Both bridge
            // ends therefore appear twice. With 4 outer vertices, best = 1 and a 4-vertex hole,
            // the result has 2 + 5 + 3 = 10 vertices.
            for (int i = 0; i <= best; i++) {
                next.add(poly.get(i * 2));
                next.add(poly.get(i * 2 + 1));
            }
            int hn = hole.length / 2;
            for (int k = 0; k <= hn; k++) {
                int src = (rIdx + k) % hn;
                next.add(hole[src * 2]);
                next.add(hole[src * 2 + 1]);
            }
            for (int i = best; i < poly.size() / 2; i++) {
                next.add(poly.get(i * 2));
                next.add(poly.get(i * 2 + 1));
            }
            poly = next;
        }
        float[] out = new float[poly.size()];
        for (int i = 0; i < out.length; i++) out[i] = poly.get(i);
        return out;
    }


    /**
     * Returns -Float.MAX_VALUE for an empty loop, which sorts it last.
     */
    private static float maxX(float[] loop) {
        float m = -Float.MAX_VALUE;
        for (int i = 0; i < loop.length; i += 2) m = Math.max(m, loop[i]);
        return m;
    }


    /**
     * The strict comparison keeps the first vertex among those tied for the largest x.
     */
    private static int rightmost(float[] loop) {
        int best = 0;
        float x = -Float.MAX_VALUE;
        for (int i = 0; i < loop.length / 2; i++) {
            if (loop[i * 2] > x) {
                x = loop[i * 2];
                best = i;
            }
        }
        return best;
    }


    /** Ear-clipping triangulation; returns index triples or null. */
    static int[] earcut(float[] p) {
        int n = p.length / 2;
        if (n < 3) return null;
        ArrayList<Integer> v = new ArrayList<>();
        for (int i = 0; i < n; i++) v.add(i);
        // A ring with negative area is walked in reverse, so ears always have a positive cross
        // product.
        if (area(p) < 0) Collections.reverse(v);

        // n - 2 triangles is the most ear clipping can produce, since every clip removes one
        // vertex.
        int[] out = new int[Math.max(3, (n - 2) * 3)];
        int o = 0, guard = 0;
        // The guard caps the number of passes so a ring that makes no progress cannot loop
        // forever.
        while (v.size() > 3 && guard++ < n * n + 400) {
            boolean clipped = false;
            for (int at = 0; at < v.size(); at++) {
                int ia = v.get((at - 1 + v.size()) % v.size()), ib = v.get(at),
                    ic = v.get((at + 1) % v.size());
                // Reflex corners and near-collinear corners, with a cross product of 1e-6 or less,
                // are never clipped as ears.
                if (cross(p, ia, ib, ic) <= 1e-6f) continue;
                if (blocked(p, v, ia, ib, ic)) continue;
                out[o++] = ia;
                out[o++] = ib;
                out[o++] = ic;
                v.remove(at);
                clipped = true;
                break;
            }
            // Dropping the flattest corner lets clipping continue on rings left self-touching by
            // the bridges, at the cost of a small gap in the cap.
            if (!clipped) {
                // No ear found: drop the vertex with the smallest
                // triangle area without emitting a triangle.
                int bestAt = -1;
                float bestCross = Float.MAX_VALUE;
                for (int at = 0; at < v.size(); at++) {
                    int ia = v.get((at - 1 + v.size()) % v.size()), ib = v.get(at),
                        ic = v.get((at + 1) % v.size());
                    float cr = Math.abs(cross(p, ia, ib, ic));
                    if (cr < bestCross) { bestCross = cr; bestAt = at; }
                }
                if (bestAt < 0) return null;
                v.remove(bestAt);
            }
        }
        // The last three vertices form the final triangle without any ear test.
        if (v.size() == 3) {
            out[o++] = v.get(0);
            out[o++] = v.get(1);
            out[o++] = v.get(2);
        }
        int[] trimmed = new int[o];
        System.arraycopy(out, 0, trimmed, 0, o);
        // Null when no triangle was produced, for instance when fallback removals consumed the
        // ring.
        return trimmed.length >= 3 ? trimmed : null;
    }


    /**
     * This is twice the signed area of triangle a, b, c, positive when the three points run
     * counter-clockwise. For (0,0), (1,0), (0,1) it is 1.
     */
    private static float cross(float[] p, int a, int b, int c) {
        return (p[b * 2] - p[a * 2]) * (p[c * 2 + 1] - p[a * 2 + 1])
            - (p[b * 2 + 1] - p[a * 2 + 1]) * (p[c * 2] - p[a * 2]);
    }


    private static boolean blocked(float[] p, List<Integer> v,
                                   int ia, int ib, int ic) {
        for (int k : v) {
            // Only vertices still in the ring can block an ear. Vertices already clipped are gone
            // from v.
            if (k == ia || k == ib || k == ic) continue;
            // Coincident bridge vertices must not block the ear.
            if (same(p, k, ia) || same(p, k, ib) || same(p, k, ic)) continue;
            // inTri decides whether vertex k lies in the candidate ear, and one such vertex is
            // enough to reject it.
            if (inTri(p, k, ia, ib, ic)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Points match when both coordinates differ by less than 1e-4, the same tolerance cleanJogs
     * uses for duplicates.
     */
    private static boolean same(float[] p, int a, int b) {
        return Math.abs(p[a * 2] - p[b * 2]) < 1e-4f
            && Math.abs(p[a * 2 + 1] - p[b * 2 + 1]) < 1e-4f;
    }


    /** True when the turn a-b-c has a positive cross product. */
    private static boolean convex(float[] p, int ia, int ib, int ic) {
        // Gives the same test as cross(p, ia, ib, ic) > 0, written out on the raw coordinates.
        float ax = p[ia * 2], ay = p[ia * 2 + 1];
        float bx = p[ib * 2], by = p[ib * 2 + 1];
        float cx = p[ic * 2], cy = p[ic * 2 + 1];
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax) > 0;
    }
}
