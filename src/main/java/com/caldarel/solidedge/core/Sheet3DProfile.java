/*
 * Builds closed outlines from the linework of a drawing's front view. profile first looks for a
 * large closed ring that solidly fills its box, and takes the rings inside it as holes. Failing
 * that, it rasterises the strokes onto a grid, floods from the border, and traces the cells the
 * flood cannot reach into lattice loops. It thickens the walls in steps to bridge gaps before
 * falling back to tracing the ink itself. Outer loops leave with positive shoelace area and holes
 * with negative area. The static cell size is shared state: profile sets it before stroke and
 * outlines read it. Built carries the result together with diagnostics such as the fallback tier
 * and the width of gap closed.
 */
package com.caldarel.solidedge.core;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.caldarel.solidedge.core.Sheet3D.*;
import static com.caldarel.solidedge.core.Sheet3DClusters.*;
import static com.caldarel.solidedge.core.Sheet3DExtrude.*;
import static com.caldarel.solidedge.core.Sheet3DDims.*;

final class Sheet3DProfile {

    /** Signed shoelace area, so a hole can be told from the part by its winding. */
    static float area(float[] p) {
        float a = 0f;
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            // j wraps to 0 for the last vertex, which closes the ring without a repeated point.
            // For example, the square (0,0),(1,0),(1,1),(0,1) sums 0+1+1+0 = 2, giving area 1,
            // positive for this counter-clockwise order in y-up coordinates.
            int j = (i + 1) % n;
            a += p[2 * i] * p[2 * j + 1] - p[2 * j] * p[2 * i + 1];
        }
        return 0.5f * a;
    }


    /**
     * Reverses the vertex order while keeping each x,y pair together, which flips the sign of
     * area.
     */
    static float[] reverse(float[] p) {
        float[] out = new float[p.length];
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            out[2 * i] = p[2 * (n - 1 - i)];
            out[2 * i + 1] = p[2 * (n - 1 - i) + 1];
        }
        return out;
    }


    /**
     * Takes the plain average of the vertices, not the area centroid; profile uses it only as a
     * probe point for containment.
     */
    static float[] centroid(float[] p) {
        float cx = 0, cy = 0;
        int n = p.length / 2;
        for (int i = 0; i < n; i++) { cx += p[2 * i]; cy += p[2 * i + 1]; }
        return new float[]{cx / n, cy / n};
    }


    /* ---------- the profile --------------------------------------------- */

    /**
     * The front-view outline as closed loops: the outer boundary with positive area, holes with
     * negative area.
     *
     * <p>A large closed ring that solidly fills its box is taken as drawn. Otherwise the linework
     * is rasterised, its gaps are closed step by step, and what an outside-in flood cannot reach
     * is traced.
     */
    static List<float[]> profile(Cl view, Built b, float tol) {
        List<float[]> out = new ArrayList<>();

        /* 1. Closed rings with real area are the candidates for a drawn boundary. */
        List<float[]> rings = new ArrayList<>();
        for (Emf.Shape s : view.shapes) {
            // Open shapes, and ones with fewer than three points (six coordinates), cannot bound
            // an area.
            if (!s.closed || s.pts.length < 6) continue;
            float[] v = dedupe(s.pts);
            // The length check is repeated after dedupe because removing repeated points can leave
            // fewer than three; rings of area 1 or less are dropped.
            if (v.length >= 6 && Math.abs(area(v)) > 1f) rings.add(v);
        }

        int big = -1;
        float bigA = 0;
        for (int i = 0; i < rings.size(); i++) {
            float a = Math.abs(area(rings.get(i)));
            if (a > bigA) { bigA = a; big = i; }
        }
        float cover = 0, fill = 0;
        if (big >= 0) {
            float[] box = boxOfLoop(rings.get(big));
            float bw = box[2] - box[0], bh = box[3] - box[1];
            cover = bw * bh / Math.max(1f, view.w() * view.h());   // share of the view the ring's box covers
            fill = bigA / Math.max(1f, bw * bh);                   // how solidly the ring fills its box
        }
        /* The largest ring is the part only if it is big, its box covers enough of the view and
         * it fills that box rather than being a thin strand. */
        if (big >= 0 && bigA > 4f && cover >= 0.15f && fill > 0.5f) {
            // For example, a filled 40 by 20 rectangle in a 50 by 50 view has fill 1 and cover
            // 800/2500 = 0.32, so it is accepted.
            float[] part = rings.get(big);
            if (area(part) < 0) part = reverse(part);    // the outer boundary gets positive area
            out.add(part);
            for (int i = 0; i < rings.size(); i++) {
                if (i == big) continue;
                float[] r = rings.get(i);
                if (Math.abs(area(r)) < 1f) continue;
                // Rings under 1% of the part's area are skipped; with a part of area 1000, a ring
                // of 9 is dropped and a ring of 10 is kept.
                if (Math.abs(area(r)) < Math.abs(area(part)) * 0.01f) continue;
                // Containment is judged by a single point, the vertex average, passed to inside.
                if (!inside(part, centroid(r))) continue;
                if (area(r) > 0) r = reverse(r);          // holes wind the other way
                out.add(r);
            }
            return out;
        }

        /* 2. No solid ring: rasterise the linework on a grid with a margin round the view. */
        cell = fitCell(view.w(), view.h());
        // A twelve-cell margin keeps ink off the border even after the widest dilation below (11
        // cells), so the flood can start from every border cell and pass all the way round the
        // drawing.
        float mg = cell * 12f;
        float ox = view.x0 - mg, oy = view.y0 - mg;
        // For example, a view 10 wide with cell 0.5 has margin 6, so (10+12)/0.5 = 44, and the +2
        // gives 46 columns.
        int cols = (int) Math.ceil((view.w() + 2 * mg) / cell) + 2;
        int rows = (int) Math.ceil((view.h() + 2 * mg) / cell) + 2;
        // The long product avoids int overflow; above nine million cells the build stops with a
        // reason and no loops.
        if ((long) cols * rows > 9_000_000L) {
            b.why = "The front view is too large to work out.";
            return out;
        }

        // Marks every cell hit by a segment between consecutive points of the shapes that
        // dropDashedRings returns, and by a closed shape's closing edge.
        boolean[][] wall = new boolean[cols][rows];
        for (Emf.Shape s : dropDashedRings(view.shapes, tol))
            stroke(wall, ox, oy, cols, rows, s);

        /* 3. Thicken the walls step by step until an outside-in flood leaves an enclosed region
         *    worth tracing. */
        float eps = Math.max(cell * 0.75f, Math.max(view.w(), view.h()) * 0.0025f);
        // Dilation radii in cells, tried in order, with radius 0 using the raw walls; a radius r
        // bridges gaps of up to about 2r cells.
        for (int grow : new int[]{0, 2, 4, 7, 11}) {
            boolean[][] g = (grow == 0) ? wall : dilate(wall, cols, rows, grow);
            boolean[][] in = flood(g, cols, rows);

            // seen holds every cell the flood did not reach, walls included, so enclosed counts
            // ink and interior together.
            boolean[][] seen = new boolean[cols][rows];
            int enclosed = 0;
            for (int x = 0; x < cols; x++)
                for (int y = 0; y < rows; y++) {
                    if (in[x][y]) continue;
                    seen[x][y] = true; enclosed++;
                }
            int ink = 0;
            for (int x = 0; x < cols; x++)
                for (int y = 0; y < rows; y++) if (g[x][y]) ink++;

            /* Too little enclosed, or not clearly more than the ink itself: try thicker walls. */
            if (enclosed < 8) continue;
            // Because enclosed includes the wall cells, this asks that the interior beyond the ink
            // be at least 0.6 times the ink; 1000 ink cells need 1600 enclosed.
            if (enclosed < ink * 1.6f) continue;

            /* Give the enclosed region back the thickness the dilation took from it, without
               letting it reach the outside. */
            boolean[][] sil = new boolean[cols][rows];
            // Dilating the enclosed interior (the walls left out) by the same radius and masking
            // out the flood-reached cells restores the rim lost to thickened walls, without ever
            // claiming an outside cell.
            if (grow > 0) {
                boolean[][] core = new boolean[cols][rows];
                for (int x = 0; x < cols; x++)
                    for (int y = 0; y < rows; y++) core[x][y] = seen[x][y] && !g[x][y];
                boolean[][] dil = dilate(core, cols, rows, grow);
                for (int x = 0; x < cols; x++)
                    for (int y = 0; y < rows; y++) sil[x][y] = dil[x][y] && !in[x][y];
            } else {
                for (int x = 0; x < cols; x++)
                    for (int y = 0; y < rows; y++) sil[x][y] = seen[x][y];
            }

            // outlines gives one loop per boundary, so a region with holes yields its rim plus one
            // loop for each hole.
            List<float[]> loops = outlines(sil, cols, rows, ox, oy);
            int best = -1;
            float ba = 0;
            for (int i = 0; i < loops.size(); i++) {
                float a = Math.abs(area(loops.get(i)));
                if (a > ba) { ba = a; best = i; }
            }
            // The largest loop must cover at least four cells' area, or the next radius is tried.
            if (best < 0 || ba < 4f * cell * cell) continue;
            float[] dominant = rdp(loops.get(best), eps);
            out.add((area(dominant) < 0) ? reverse(dominant) : dominant);
            /* The other loops are holes, unless they are too small against the outline. */
            float minHole = Math.max(4f * cell * cell, ba * 0.004f);
            for (int i = 0; i < loops.size(); i++) {
                if (i == best) continue;
                if (Math.abs(area(loops.get(i))) < minHole) continue;
                float[] hl = rdp(loops.get(i), eps);
                if (area(hl) > 0) hl = reverse(hl);
                out.add(hl);
            }
            // For example, grow 4 with cell 0.35 and tol 1 records a gap of 2.8; tier is left
            // untouched when no dilation was needed.
            if (grow > 0) {
                b.tier = 1;
                b.gapClosed = grow * 2f * cell * tol;
            }
            return out;
        }

        /* 4. Nothing enclosed: trace the outline of the slightly thickened ink itself. */
        List<float[]> traced = outlines(dilate(wall, cols, rows, 2), cols, rows, ox, oy);
        int keep = -1;
        float keepA = 0;
        for (int i = 0; i < traced.size(); i++) {
            float a = Math.abs(area(traced.get(i)));
            if (a > keepA) { keepA = a; keep = i; }
        }
        if (keep >= 0 && keepA > cell * 4f * cell) {
            float[] dominant = rdp(traced.get(keep), eps);
            out.add((area(dominant) < 0) ? reverse(dominant) : dominant);
            b.tier = 2;
            return out;
        }

        // why is set only if no earlier step recorded a reason.
        if (out.isEmpty() && b.why.isEmpty())
            b.why = "The front view has no outline I can fill.";
        return out;
    }


    /* ---------- raster helpers ------------------------------------------- */

    static float[] dedupe(float[] p) {
        return dedupe(p, 1e-3f);
    }

    /** The same within tol on each axis (Step drops its zero-length rim edges with it). */
    static float[] dedupe(float[] p, float tol) {
        /* Drops repeated consecutive points, and closing points that repeat the first one. */
        float[] out = new float[p.length];
        // Each point is compared with the last kept point, so a run of points within tol of each
        // other collapses to its first.
        int n = 0;
        for (int i = 0; i < p.length / 2; i++) {
            float x = p[2 * i], y = p[2 * i + 1];
            if (n > 0 && Math.abs(out[2 * n - 2] - x) < tol && Math.abs(out[2 * n - 1] - y) < tol) continue;
            out[2 * n] = x; out[2 * n + 1] = y; n++;
        }
        // Trims trailing points equal to the first, so a ring drawn with an explicit closing point
        // loses it; trimming stops at one point.
        while (n > 1 && Math.abs(out[0] - out[2 * (n - 1)]) < tol
                     && Math.abs(out[1] - out[2 * (n - 1) + 1]) < tol) n--;
        float[] r = new float[2 * n];
        System.arraycopy(out, 0, r, 0, r.length);
        return r;
    }


    static boolean[][] dilate(boolean[][] src, int cols, int rows, int r) {
        // Radius 0 returns the same array, not a copy.
        if (r <= 0) return src;
        /* separable: a horizontal pass, then a vertical one */
        boolean[][] h = new boolean[cols][rows];
        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++) {
                if (!src[x][y]) continue;
                for (int i = Math.max(0, x - r); i <= Math.min(cols - 1, x + r); i++) h[i][y] = true;
            }
        boolean[][] out = new boolean[cols][rows];
        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++) {
                if (!h[x][y]) continue;
                for (int j = Math.max(0, y - r); j <= Math.min(rows - 1, y + r); j++) out[x][j] = true;
            }
        return out;
    }


    /** The cells reachable from the grid's border without crossing a wall. */
    private static boolean[][] flood(boolean[][] g, int cols, int rows) {
        boolean[][] out = new boolean[cols][rows];
        // An explicit stack avoids deep recursion on grids of millions of cells.
        ArrayList<int[]> st = new ArrayList<>();
        // Seeds every open border cell; the margin from profile makes the border ring open all
        // round.
        for (int x = 0; x < cols; x++) { push(out, st, g, x, 0); push(out, st, g, x, rows - 1); }
        for (int y = 0; y < rows; y++) { push(out, st, g, 0, y); push(out, st, g, cols - 1, y); }
        while (!st.isEmpty()) {
            int[] c = st.remove(st.size() - 1);
            int x = c[0], y = c[1];
            push(out, st, g, x - 1, y); push(out, st, g, x + 1, y);
            push(out, st, g, x, y - 1); push(out, st, g, x, y + 1);
        }
        return out;
    }


    private static void push(boolean[][] out, ArrayList<int[]> st, boolean[][] g, int x, int y) {
        // Out-of-range coordinates are ignored, so callers can push all four neighbours without
        // bounds checks; cells are marked as they are pushed, so none is pushed twice.
        if (x < 0 || y < 0 || x >= out.length || y >= out[0].length) return;
        if (out[x][y] || g[x][y]) return;
        out[x][y] = true;
        st.add(new int[]{x, y});
    }


    /** Strokes each segment of a shape, and the edge back to its first point when it is closed. */
    static void stroke(boolean[][] g, float ox, float oy, int cols, int rows, Emf.Shape s) {
        int n = s.pts.length;
        for (int i = 0; i + 3 < n; i += 2)
            stroke(g, ox, oy, cols, rows, s.pts[i], s.pts[i + 1], s.pts[i + 2], s.pts[i + 3]);
        if (s.closed && n >= 6)
            stroke(g, ox, oy, cols, rows, s.pts[n - 2], s.pts[n - 1], s.pts[0], s.pts[1]);
    }

    private static void stroke(boolean[][] g, float ox, float oy, int cols, int rows,
                               float x0, float y0, float x1, float y1) {
        int i0 = (int) ((x0 - ox) / cell), j0 = (int) ((y0 - oy) / cell);
        int i1 = (int) ((x1 - ox) / cell), j1 = (int) ((y1 - oy) / cell);
        // Steps along the longer axis so that samples are at most one cell apart on it; from (0,0)
        // to (4,2) the samples are (0,0),(1,0),(2,1),(3,1),(4,2).
        int n = Math.max(Math.abs(i1 - i0), Math.abs(j1 - j0));
        if (n == 0) { set(g, cols, rows, i0, j0); return; }
        for (int s = 0; s <= n; s++) {
            // Each sample also marks the cells to its right and above, so diagonal steps leave no
            // corner-to-corner leak for the four-way flood.
            int i = i0 + (i1 - i0) * s / n, j = j0 + (j1 - j0) * s / n;
            set(g, cols, rows, i, j); set(g, cols, rows, i + 1, j); set(g, cols, rows, i, j + 1);
        }
    }


    private static void set(boolean[][] g, int cols, int rows, int i, int j) {
        if (i >= 0 && j >= 0 && i < cols && j < rows) g[i][j] = true;
    }


    /**
     * Walk the boundary of the filled cells and return one loop per outline, in sheet points.
     *
     * <p>Every filled cell contributes the unit edges between its lattice corners that border an
     * empty cell or the grid's edge; the loops are found by following those edges corner to
     * corner.
     */
    static List<float[]> outlines(boolean[][] g, int cols, int rows, float ox, float oy) {
        // Maps a packed corner, with x in the high 32 bits and y in the low, to the edges leaving
        // it.
        HashMap<Long, List<long[]>> adj = new HashMap<>();
        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++) {
                if (!g[x][y]) continue;
                // Each filled cell's edges run (x,y)→(x+1,y)→(x+1,y+1)→(x,y+1) and are recorded
                // only where the neighbour is empty, so edges between filled cells never appear.
                if (y == 0 || !g[x][y - 1]) edge(adj, x, y, x + 1, y);
                if (x == cols - 1 || !g[x + 1][y]) edge(adj, x + 1, y, x + 1, y + 1);
                if (y == rows - 1 || !g[x][y + 1]) edge(adj, x + 1, y + 1, x, y + 1);
                if (x == 0 || !g[x - 1][y]) edge(adj, x, y + 1, x, y);
            }

        List<float[]> loops = new ArrayList<>();
        while (true) {
            /* Start from any corner that still has an unused edge. */
            long start = 0;
            boolean any = false;
            Iterator<Map.Entry<Long, List<long[]>>> it = adj.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, List<long[]>> e = it.next();
                if (e.getValue().isEmpty()) { it.remove(); continue; }
                if (!any) { start = e.getKey(); any = true; }
            }
            if (!any) break;

            ArrayList<float[]> loop = new ArrayList<>();
            long corner = start;
            // Caps the walk at four million steps.
            int safety = 4_000_000;
            while (safety-- > 0) {
                List<long[]> out = adj.get(corner);
                if (out == null || out.isEmpty()) break;
                // Edges are removed as they are followed, so each belongs to at most one loop;
                // where boundaries touch at a corner, taking the last edge decides how they split.
                long[] next = out.remove(out.size() - 1);
                // Unpacks the corner and converts it to sheet units with the grid origin and the
                // shared cell size.
                loop.add(new float[]{ox + (int) (corner >> 32) * cell, oy + (int) (corner & 0xffffffffL) * cell});
                corner = (next[0] << 32) | (next[1] & 0xffffffffL);
                if (corner == start) break;
            }
            // Any closed lattice loop has at least four corners.
            if (loop.size() >= 4) {
                float[] flat = new float[loop.size() * 2];
                for (int k = 0; k < loop.size(); k++) { flat[2 * k] = loop.get(k)[0]; flat[2 * k + 1] = loop.get(k)[1]; }
                loops.add(flat);
            }
        }
        return loops;
    }


    /** Records a directed edge between two lattice corners, keyed by its start corner. */
    private static void edge(HashMap<Long, List<long[]>> adj, int ax, int ay, int bx, int by) {
        long a = ((long) ax << 32) | (ay & 0xffffffffL);
        adj.computeIfAbsent(a, k -> new ArrayList<>()).add(new long[]{bx, by});
    }


    /**
     * Cuts out spikes: a stretch of the ring that travels at least 1 unit and comes back within
     * 0.35 of the point it left is removed, as long as at least three points remain.
     */
    static float[] despike(float[] in) {
        int n = in.length / 2;
        if (n < 4) return in;
        List<float[]> pts = new ArrayList<>();
        for (int i = 0; i < n; i++) pts.add(new float[]{in[2 * i], in[2 * i + 1]});
        boolean any = true;
        // Repeats until a full pass removes nothing or only three points remain.
        while (any && pts.size() > 3) {
            int size = pts.size();
            any = false;
            for (int i = 0; i < size && !any; i++) {
                float[] tip = pts.get(i);
                float walked = 0;
                // k runs from 2 to size-2, so the return point is never the tip's neighbour on
                // either side.
                for (int k = 2; k < size - 1; k++) {
                    float[] p = pts.get((i + k) % size);
                    float[] prev = pts.get((i + k - 1) % size);
                    walked += (float) Math.hypot(p[0] - prev[0], p[1] - prev[1]);
                    // walked starts at the point after the tip, so the leg from the tip itself is
                    // not counted.
                    if (walked < 1f || Math.hypot(p[0] - tip[0], p[1] - tip[1]) > 0.35f) continue;
                    List<float[]> kept = new ArrayList<>();
                    for (int j = 0; j < size; j++)
                        if (j < 1 || j > k - 1) kept.add(pts.get((i + j) % size));
                    if (kept.size() >= 3) { pts = kept; any = true; }
                    break;
                }
            }
        }
        float[] out = new float[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++) { out[2 * i] = pts.get(i)[0]; out[2 * i + 1] = pts.get(i)[1]; }
        return out;
    }


    static List<float[]> simplifyAll(List<float[]> in, float tol) {
        List<float[]> out = new ArrayList<>();
        for (float[] p : in) out.add(simplifyLoop(p, tol));
        return out;
    }


    private static float[] simplifyLoop(float[] in, float tol) {
        int n = in.length / 2;
        if (n < 4) return in;
        boolean[] keep = new boolean[n];
        // The first and last stored vertices anchor the chain, so the ring is simplified as an
        // open chain, and its closing edge stays implicit.
        keep[0] = keep[n - 1] = true;
        dp(in, 0, n - 1, tol, keep);
        int count = 0;
        for (boolean b : keep) if (b) count++;
        // If fewer than three points survive, the input is returned unchanged.
        if (count < 3) return in;
        float[] out = new float[count * 2];
        int m = 0;
        for (int i = 0; i < n; i++) if (keep[i]) { out[2 * m] = in[2 * i]; out[2 * m + 1] = in[2 * i + 1]; m++; }
        return out;
    }


    /** Douglas-Peucker: marks the points between i0 and i1 that lie farther than tol from the chord. */
    private static void dp(float[] p, int i0, int i1, float tol, boolean[] keep) {
        if (i1 <= i0 + 1) return;
        float ax = p[2 * i0], ay = p[2 * i0 + 1], bx = p[2 * i1], by = p[2 * i1 + 1];
        float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
        float worst = -1;
        int at = -1;
        for (int i = i0 + 1; i < i1; i++) {
            float px = p[2 * i], py = p[2 * i + 1];
            // A chord of near-zero length falls back to the straight distance from its start.
            float d = (len < 1e-6f) ? (float) Math.hypot(px - ax, py - ay)
                    : Math.abs((px - ax) * dy - (py - ay) * dx) / len;
            if (d > worst) { worst = d; at = i; }
        }
        // Splits at the farthest point only when it exceeds tol, then recurses on both halves.
        if (worst > tol && at > i0) { keep[at] = true; dp(p, i0, at, tol, keep); dp(p, at, i1, tol, keep); }
    }
}
