/*
 * Strips dimension annotation from a list of Emf.Shape outlines and then removes dashed runs, with
 * every distance test done on coordinates multiplied by k. stripDims runs as a pipeline: it finds
 * small closed marker boxes, drops the short ticks inside them, turns segments joining two marker
 * centres into dimension lines, drops extension lines that meet those lines, and finally passes
 * the rest to dropDashes. Each stage works only on the list the previous stage kept, and later
 * stages test against the marker centres and dimension lines collected earlier, so the stages must
 * stay in this order. The remaining helpers work on flat x,y float polygons: they scale, shift, or
 * flip them, clip them to a rectangle, find a centre x, and group outer loops with their holes
 * before handing each group to capX.
 */
package com.caldarel.solidedge.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import static com.caldarel.solidedge.core.Sheet3DClusters.*;
import static com.caldarel.solidedge.core.Sheet3DTwoView.*;
import static com.caldarel.solidedge.core.Sheet3DFaces.*;
import static com.caldarel.solidedge.core.Sheet3DProfile.*;
import static com.caldarel.solidedge.core.Sheet3DExtrude.*;

final class Sheet3DDims {

    /**
     * Lower bound, in scaled units, on the short side of a marker box in stripDims.
     */
    private static final float DIM_BOX_MIN = 0.4f;

    /**
     * Upper bound, in scaled units, on the long side of a marker box in stripDims, despite the
     * name; stripDims also uses 5.5 as its short-segment limit.
     */
    private static final float DIM_SHORT_MIN = 5.5f;


    // True when point a lies inside (or on) the triangle b, c, p.
    static boolean inTri(float[] pts, int a, int b, int c, int p) {
        // Each sign call gives the side on which a falls relative to one edge of b, c, p. A zero
        // counts as neither side, so a point on an edge counts as inside, and a degenerate
        // triangle whose three signs are all zero returns true.
        int ai = a * 2;
        float ax = pts[ai], ay = pts[ai + 1];
        int bi = b * 2;
        float bx = pts[bi], by = pts[bi + 1];
        int ci = c * 2;
        int pi = p * 2;
        float px = pts[pi], py = pts[pi + 1];
        float d1 = sign(ax, ay, bx, by, pts[ci], pts[ci + 1]);
        float d2 = sign(ax, ay, pts[ci], pts[ci + 1], px, py);
        float d3 = sign(ax, ay, px, py, bx, by);
        // Mixed signs mean a is left of one edge and right of another, which can only happen
        // outside the triangle.
        boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNeg && hasPos);
    }


    /**
     * Cross product of (p1 - p3) and (p2 - p3), which is twice the signed area of the triangle; it
     * is zero when the three points are collinear. For example, sign(0,1, 1,0, 0,0) is (0)(0) -
     * (1)(1) = -1.
     */
    private static float sign(float x1, float y1, float x2, float y2, float x3, float y3) {
        return (x1 - x3) * (y2 - y3) - (x2 - x3) * (y1 - y3);
    }




    /**
     * All thresholds below apply to coordinates after multiplying by k, and the marker centres are
     * stored already scaled. boxOf is read as x range in entries 0 and 2 and y range in entries 1
     * and 3.
     */
    public static List<Emf.Shape> stripDims(List<Emf.Shape> shapes, float k) {
        // Small closed boxes are dimension markers; keep only their centres.
        ArrayList<float[]> dimBoxes = new ArrayList<float[]>();
        List<Emf.Shape> kept = new ArrayList<Emf.Shape>();
        for (Emf.Shape s : shapes) {
            float[] b = boxOf(s);
            float w = (b[2] - b[0]) * k;
            float h = (b[3] - b[1]) * k;
            float small = Math.min(w, h), big = Math.max(w, h);
            // A marker is a closed shape of 3 to 6 points whose scaled box is 0.4 to 2.4 on its
            // short side and 1.8 to 5.5 on its long side. For example, a 1 by 3 box qualifies and
            // only its centre is kept, while the box itself leaves the output.
            if (s.closed && s.pts.length >= 6 && s.pts.length <= 12
                    && small >= DIM_BOX_MIN && small <= 2.4f
                    && big >= 1.8f && big <= DIM_SHORT_MIN) {
                dimBoxes.add(new float[]{((b[0] + b[2]) * 0.5f) * k, ((b[1] + b[3]) * 0.5f) * k});
            } else {
                kept.add(s);
            }
        }
        // With no markers found the method returns here, so dropDashes never runs on this input.
        if (dimBoxes.isEmpty()) {
            return kept;
        }

        // Drop short segments whose two ends both sit near the same marker centre.
        List<Emf.Shape> afterRingLine = new ArrayList<Emf.Shape>();
        for (Emf.Shape s : kept) {
            boolean drop = false;
            // Only open two-point segments are tested here; any other shape always passes through.
            if (!s.closed && s.pts.length == 4) {
                float pax = s.pts[0] * k;
                float pay = s.pts[1] * k;
                float pbx = s.pts[2] * k;
                float pby = s.pts[3] * k;
                // A tick is shorter than 5.5 and has both ends within 2.6 of a single centre; ends
                // near two different centres do not count.
                if (Math.hypot(pbx - pax, pby - pay) < 5.5) {
                    for (float[] dc : dimBoxes) {
                        if (Math.hypot(pax - dc[0], pay - dc[1]) < 2.6f
                                && Math.hypot(pbx - dc[0], pby - dc[1]) < 2.6f) {
                            drop = true;
                            break;
                        }
                    }
                }
            }
            if (!drop) {
                afterRingLine.add(s);
            }
        }

        // A segment passing close to two marker centres is a dimension line;
        // remember the pair of centres it joins.
        ArrayList<float[]> dimLines = new ArrayList<float[]>(); // x1,y1,x2,y2
        List<Emf.Shape> afterDimLine = new ArrayList<Emf.Shape>();
        for (Emf.Shape s : afterRingLine) {
            if (!s.closed && s.pts.length == 4) {
                float ax = s.pts[0] * k;
                float ay = s.pts[1] * k;
                float bx = s.pts[2] * k;
                float by = s.pts[3] * k;
                float dx = bx - ax;
                float dy = by - ay;
                float L = (float) Math.hypot(dx, dy);
                // Segments of length 1.5 or less are never treated as dimension lines and fall
                // through to be kept.
                if (L > 1.5f) {
                    float[] firstBx = null;
                    float[] secondBx = null;
                    for (float[] box : dimBoxes) {
                        float cx = box[0], cy = box[1];
                        // proj is the centre's position along the segment, with 0 at the start and
                        // 1 at the end. The range -0.15 to 1.15 lets a centre sit a little past
                        // either end. For example, with a segment from (0,0) to (10,0) and a
                        // centre at (10.5,0.3), proj is 1.05, the foot is (10.5,0), and the offset
                        // is 0.3, so the centre counts.
                        float proj = ((cx - ax) * dx + (cy - ay) * dy) / (L * L);
                        if (proj < -0.15f || proj > 1.15f) {
                            continue;
                        }
                        float ppx = ax + dx * proj, ppy = ay + dy * proj;
                        if (Math.hypot(cx - ppx, cy - ppy) > 0.8f) continue;
                        if (firstBx == null) {
                            firstBx = box;
                        } else {
                            // A later match overwrites secondBx, so with three or more qualifying
                            // centres the pair recorded is the first and the last in list order.
                            secondBx = box;
                        }
                    }
                    if (firstBx != null && secondBx != null) {
                        dimLines.add(new float[]{firstBx[0], firstBx[1], secondBx[0], secondBx[1]});
                        // A segment that joins two centres is consumed: it is recorded in dimLines
                        // and never reaches afterDimLine.
                        continue;
                    }
                }
            }
            afterDimLine.add(s);
        }
        // With no dimension lines found the method returns early, again without running
        // dropDashes.
        if (dimLines.isEmpty()) {
            return afterDimLine;
        }

        // Drop extension lines: segments nearly perpendicular to a dimension line
        // that meet it close to one of its ends.
        List<Emf.Shape> afterExtLine = new ArrayList<Emf.Shape>();
        for (Emf.Shape s : afterDimLine) {
            boolean drop = false;
            if (!s.closed && s.pts.length == 4) {
                float ax = s.pts[0] * k;
                float ay = s.pts[1] * k;
                float bx = s.pts[2] * k;
                float by = s.pts[3] * k;
                float dx = bx - ax;
                float dy = by - ay;
                float L = (float) Math.hypot(dx, dy);
                for (float[] dl : dimLines) {
                    float lx = dl[2] - dl[0];
                    float ly = dl[3] - dl[1];
                    float lineLen = (float) Math.hypot(lx, ly);
                    // Zero-length segments or dimension lines skip the test, which avoids dividing
                    // by L or lineLen.
                    if (!(lineLen < 0.001f) && !(L < 0.001f)) {
                        // This is the cosine of the angle between the two directions. Above 0.2,
                        // the segments are more than about 11.5 degrees from perpendicular, so
                        // this dimension line is skipped.
                        if (Math.abs(dx / L * (lx / lineLen) + dy / L * (ly / lineLen)) > 0.2f) {
                            continue;
                        }
                        float sx = dl[0];
                        float sy = dl[1];
                        // t projects the dimension line's start onto the segment; footX, footY is
                        // that projection, so its distance to sx, sy is the gap from the start to
                        // the segment's line.
                        float t = ((sx - ax) * dx + (sy - ay) * dy) / (L * L);
                        if (!(t < -0.02f) && !(t > 1.02f)) {
                            float footX = ax + dx * t;
                            float footY = ay + dy * t;
                            // u places the foot along the dimension line, allowing 18% overshoot
                            // at either end. The segment is dropped only if the foot is within 3
                            // of one of the line's two ends.
                            float u = ((footX - sx) * lx + (footY - sy) * ly) / (lineLen * lineLen);
                            if (!(u < -0.18f) && !(u > 1.18f)) {
                                if (Math.min((float) Math.hypot(footX - sx, footY - sy),
                                        (float) Math.hypot(footX - dl[2], footY - dl[3])) > 3.0f) {
                                    continue;
                                }
                                drop = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!drop) {
                afterExtLine.add(s);
            }
        }
        // Dashed-run removal runs only when both markers and dimension lines were found.
        return dropDashes(afterExtLine, k);
    }


    // Drops closed chains of short segments (dashed outlines of at least 12 pieces
    // whose bounds are not too thin).
    static List<Emf.Shape> dropDashedRings(List<Emf.Shape> shapes, float k) {
        // Only open segments longer than 0.02 and shorter than 4 are candidates. Their scaled
        // ends, midpoints and lengths are cached by shape index; other indices keep zeros and stay
        // unflagged.
        int size = shapes.size();
        float[] midX = new float[size];
        float[] midY = new float[size];
        float[] x1 = new float[size];
        float[] y1 = new float[size];
        float[] x2 = new float[size];
        float[] y2 = new float[size];
        float[] len = new float[size];
        boolean[] isDash = new boolean[size];
        int dashCount = 0;
        for (int i = 0; i < size; i++) {
            Emf.Shape s = shapes.get(i);
            if (!s.closed && s.pts.length == 4) {
                float ax = s.pts[0] * k;
                float ay = s.pts[1] * k;
                float bx = s.pts[2] * k;
                float by = s.pts[3] * k;
                float segLen = (float) Math.hypot(bx - ax, by - ay);
                x1[i] = ax;
                y1[i] = ay;
                x2[i] = bx;
                y2[i] = by;
                midX[i] = (ax + bx) * 0.5f;
                midY[i] = (ay + by) * 0.5f;
                len[i] = segLen;
                if (segLen > 0.02f && segLen < 4.0f) {
                    isDash[i] = true;
                    dashCount++;
                }
            }
        }
        // Fewer than 12 candidate dashes cannot form a 12-piece chain, so the input list is
        // returned as it is.
        if (dashCount < 12) {
            return shapes;
        }
        int[] startLink = new int[size];
        int[] endLink = new int[size];
        Arrays.fill(startLink, -1);
        Arrays.fill(endLink, -1);
        // Spatial grid of dash end points, 4 units per cell.
        HashMap<Long, ArrayList<Integer>> grid = new HashMap<Long, ArrayList<Integer>>();
        for (int i = 0; i < size; i++) {
            if (isDash[i]) {
                for (int end = 0; end < 2; end++) {
                    float ex = end == 0 ? x1[i] : x2[i];
                    float ey = end == 0 ? y1[i] : y2[i];
                    // Each end is filed in its 4-unit cell, so a dash with both ends in one cell
                    // appears there twice. The neighbour search below tolerates that.
                    long key = gkey((int) Math.floor(ex / 4.0f), (int) Math.floor(ey / 4.0f));
                    ArrayList<Integer> cell = grid.get(key);
                    if (cell == null) {
                        cell = new ArrayList<Integer>();
                        grid.put(key, cell);
                    }
                    cell.add(i);
                }
            }
        }
        // Link each dash end to the nearest other dash across a plausible gap.
        for (int i = 0; i < size; i++) {
            if (isDash[i]) {
                for (int end = 0; end < 2; end++) {
                    float ex = end == 0 ? x1[i] : x2[i];
                    float ey = end == 0 ? y1[i] : y2[i];
                    int cellX = (int) Math.floor(ex / 4.0f);
                    int cellY = (int) Math.floor(ey / 4.0f);
                    float bestDist = Float.MAX_VALUE;
                    int best = -1;
                    // The largest accepted gap is 3.5, which is less than the 4-unit cell, so the
                    // 3 by 3 block of cells around an end always contains every possible partner.
                    for (int gx = -1; gx <= 1; gx++) {
                        for (int gy = -1; gy <= 1; gy++) {
                            ArrayList<Integer> cell = grid.get(gkey(cellX + gx, cellY + gy));
                            if (cell != null) {
                                for (int other : cell) {
                                    if (other == i) {
                                        continue;
                                    }
                                    float d = Math.min((float) Math.hypot(ex - x1[other], ey - y1[other]),
                                            (float) Math.hypot(ex - x2[other], ey - y2[other]));
                                    // The gap to another dash is measured to its nearer end and
                                    // must lie from 0.15 to 3.5. Touching or overlapping ends
                                    // below 0.15 do not link, and ties keep the first found.
                                    if (d >= 0.15f && d <= 3.5f && d < bestDist) {
                                        bestDist = d;
                                        best = other;
                                    }
                                }
                            }
                        }
                    }
                    if (end == 0) {
                        startLink[i] = best;
                    } else {
                        endLink[i] = best;
                    }
                }
            }
        }
        boolean[] linked = new boolean[size];
        for (int i = 0; i < size; i++) {
            // Only dashes with a partner at both ends join a chain. Links need not be mutual,
            // since each end chooses its own nearest partner.
            linked[i] = isDash[i] && startLink[i] >= 0 && endLink[i] >= 0;
        }
        boolean[] drop = new boolean[size];
        boolean[] visited = new boolean[size];
        for (int i = 0; i < size; i++) {
            if (linked[i] && !visited[i]) {
                ArrayList<Integer> chain = new ArrayList<Integer>();
                ArrayList<Integer> stack = new ArrayList<Integer>();
                stack.add(i);
                visited[i] = true;
                // Depth-first walk over start and end links. visited is shared across starts, so
                // each dash lands in at most one chain.
                while (!stack.isEmpty()) {
                    int cur = stack.remove(stack.size() - 1);
                    chain.add(cur);
                    for (int end = 0; end < 2; end++) {
                        int next = end == 0 ? startLink[cur] : endLink[cur];
                        if (next >= 0 && linked[next] && !visited[next]) {
                            visited[next] = true;
                            stack.add(next);
                        }
                    }
                }
                if (chain.size() >= 12) {
                    float maxX = -1E09f;
                    float minY = 1E09f;
                    float maxY = -1E09f;
                    float minX = 1E09f;
                    for (int idx : chain) {
                        minX = Math.min(minX, Math.min(x1[idx], x2[idx]));
                        maxX = Math.max(maxX, Math.max(x1[idx], x2[idx]));
                        minY = Math.min(minY, Math.min(y1[idx], y2[idx]));
                        maxY = Math.max(maxY, Math.max(y1[idx], y2[idx]));
                    }
                    float w = maxX - minX;
                    float h = maxY - minY;
                    // A chain is dropped only if its box is at least 3 on the short side and no
                    // more than 4 times as long as wide. For example, a 10 by 10 ring is dropped,
                    // while a 2 by 40 strip is kept.
                    if (!(Math.min(w, h) < 3.0f) && !(Math.max(w, h) > Math.min(w, h) * 4.0f)) {
                        for (int idx : chain) {
                            drop[idx] = true;
                        }
                    }
                }
            }
        }
        List<Emf.Shape> result = new ArrayList<Emf.Shape>();
        for (int i = 0; i < size; i++) {
            if (!drop[i]) {
                result.add(shapes.get(i));
            }
        }
        return result;
    }


    // Packs two grid cell coordinates into one key.
    private static long gkey(int x, int y) {
        // x fills the high 32 bits and y, masked to unsigned, fills the low 32 bits. The XOR
        // therefore acts as an OR, and each pair gets a distinct key; for example, gkey(1,-1) is
        // 0x00000001FFFFFFFF.
        return (y & 0xffffffffL) ^ ((long) x << 32);
    }


    // Drops runs of three or more collinear, evenly spaced short horizontal or
    // vertical segments (dashed lines).
    private static List<Emf.Shape> dropDashes(List<Emf.Shape> shapes, float k) {
        // drop is shared by both axis passes, so a segment marked while grouping rows is also
        // removed even if the column pass would keep it.
        int size = shapes.size();
        boolean[] drop = new boolean[size];
        int i = 0;
        for (int axis = 0; axis < 2; axis++) {
            TreeMap<Integer, ArrayList<Integer>> rows = new TreeMap<Integer, ArrayList<Integer>>();
            for (int idx = 0; idx < size; idx++) {
                Emf.Shape s = shapes.get(idx);
                if (!s.closed && s.pts.length == 4) {
                    float ax = s.pts[0] * k;
                    float ay = s.pts[1] * k;
                    float bx = s.pts[2] * k;
                    float by = s.pts[3] * k;
                    // Axis 0 collects segments whose ends differ in y by under 0.06, grouped into
                    // rows; axis 1 does the same for x, grouped into columns.
                    boolean aligned = axis == 0 ? Math.abs(by - ay) < 0.06f : Math.abs(bx - ax) < 0.06f;
                    if (aligned) {
                        // Segments are bucketed by their scaled midline in steps of 0.15. For
                        // example, a midpoint y of 3.0 goes to key 20, and one at 3.1 rounds to
                        // key 21, landing in a different row.
                        int key = Math.round((axis == 0 ? (ay + by) * 0.5f : (ax + bx) * 0.5f) / 0.15f);
                        ArrayList<Integer> row = rows.get(key);
                        if (row == null) {
                            row = new ArrayList<Integer>();
                            rows.put(key, row);
                        }
                        row.add(idx);
                    }
                }
            }
            for (ArrayList<Integer> row : rows.values()) {
                if (row.size() < 3) {
                    continue;
                }
                final int sortAxis = axis;
                // The sort compares unscaled low ends, while gap multiplies by k afterwards.
                Collections.sort(row, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return Float.compare(lo(shapes.get(first), sortAxis),
                                lo(shapes.get(second), sortAxis));
                    }
                });
                int runStart = 0;
                for (int pos = 1; pos <= row.size(); pos++) {
                    boolean split = pos == row.size();
                    if (!split) {
                        // The gap is the next segment's low end minus the previous one's high end.
                        // Overlaps give a negative gap and break the run, and gaps need only fall
                        // within 0.4 to 5.0, not be equal. For example, spans [0,1], [1.5,2.5] and
                        // [3,4] with k of 1 give gaps of 0.5 and 0.5, so all three are dropped.
                        float gap = (lo(shapes.get(row.get(pos)), axis)
                                - hi(shapes.get(row.get(pos - 1)), axis)) * k;
                        if (gap < 0.4f || gap > 5.0f) {
                            split = true;
                        }
                    }
                    if (split) {
                        // A run ends at a break or at the end of the row, and is dropped only if
                        // it has at least three members.
                        if (pos - runStart >= 3) {
                            for (; runStart < pos; runStart++) {
                                drop[row.get(runStart)] = true;
                            }
                        }
                        runStart = pos;
                    }
                }
            }
        }
        List<Emf.Shape> result = new ArrayList<Emf.Shape>();
        for (; i < size; i++) {
            if (!drop[i]) {
                result.add(shapes.get(i));
            }
        }
        return result;
    }


    /**
     * For two-point segments, pts[axis] and pts[axis + 2] are the same coordinate at both ends: x
     * for axis 0 and y for axis 1.
     */
    private static float lo(Emf.Shape s, int axis) {
        return Math.min(s.pts[axis], s.pts[axis + 2]);
    }


    private static float hi(Emf.Shape s, int axis) {
        return Math.max(s.pts[axis], s.pts[axis + 2]);
    }


    /**
     * Every coordinate is multiplied by scale into new arrays; the input arrays are left
     * unchanged.
     */
    static List<float[]> scaleAll(List<float[]> polys, float scale) {
        List<float[]> result = new ArrayList<float[]>();
        for (float[] poly : polys) {
            float[] scaled = new float[poly.length];
            for (int i = 0; i < poly.length; i++) {
                scaled[i] = poly[i] * scale;
            }
            result.add(scaled);
        }
        return result;
    }


    // Shifts x by -originX and flips y about originY.
    static List<float[]> mapF(List<float[]> polys, float originX, float originY) {
        // Both the shift and the flip subtract, so a point at (originX, originY) maps to (0,0),
        // and a larger y maps to a smaller one.
        List<float[]> result = new ArrayList<float[]>();
        for (float[] poly : polys) {
            float[] mapped = new float[poly.length];
            for (int i = 0; i < poly.length; i += 2) {
                mapped[i] = poly[i] - originX;
                int yi = i + 1;
                mapped[yi] = originY - poly[yi];
            }
            result.add(mapped);
        }
        return result;
    }


    // Translates by -originX, -originY.
    static List<float[]> mapT(List<float[]> polys, float originX, float originY) {
        // The same shift as mapF but without the flip, so y keeps its direction.
        List<float[]> result = new ArrayList<float[]>();
        for (float[] poly : polys) {
            float[] mapped = new float[poly.length];
            for (int i = 0; i < poly.length; i += 2) {
                mapped[i] = poly[i] - originX;
                int yi = i + 1;
                mapped[yi] = poly[yi] - originY;
            }
            result.add(mapped);
        }
        return result;
    }


    // Shifts x by -originX and flips y about originY.
    static List<float[]> mapS(List<float[]> polys, float originX, float originY) {
        // Same formula as mapF: for example, with an origin of (2,5), the point (3,1) maps to
        // (1,4).
        return mapF(polys, originX, originY);
    }


    // X centre of the longest nearly horizontal edge; falls back to the bounding
    // box centre when no such edge is at least one unit long.
    static float sideCentre(List<float[]> polys) {
        // Each polygon is treated as closed: j wraps to vertex 0, so the last-to-first edge is
        // also tested.
        float bestLen = 0.0f;
        float centre = 0.0f;
        for (float[] poly : polys) {
            int n = poly.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float ax = poly[i * 2];
                float ay = poly[i * 2 + 1];
                float bx = poly[j * 2];
                // An edge counts as horizontal when its end y values differ by at most 0.08. A
                // longer width replaces the best only if strictly greater, so ties keep the first
                // edge found.
                if (!(Math.abs(poly[j * 2 + 1] - ay) > 0.08f)) {
                    float width = Math.abs(bx - ax);
                    if (width > bestLen) {
                        centre = (ax + bx) * 0.5f;
                        bestLen = width;
                    }
                }
            }
        }
        // If no horizontal edge reaches length 1, the centre falls back to the average of entries
        // 0 and 2 of bbox over all polygons.
        if (bestLen < 1.0f) {
            float[] box = bbox(polys);
            centre = (box[0] + box[2]) * 0.5f;
        }
        return centre;
    }


    // Clips a polygon against one axis-aligned half plane; null when too little remains.
    private static float[] clipAxis(float[] poly, int axis, float limit, boolean keepAbove) {
        // This is one pass of Sutherland–Hodgman clipping: each inside vertex is kept, and a
        // crossing point is added wherever an edge crosses the limit. For example, clipping the
        // square (0,0),(2,0),(2,2),(0,2) at x of at least 1 gives (1,0),(2,0),(2,2),(1,2).
        int n = poly.length / 2;
        ArrayList<Float> out = new ArrayList<Float>();
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ax = poly[i * 2];
            float ay = poly[i * 2 + 1];
            float bx = poly[j * 2];
            float by = poly[j * 2 + 1];
            float av = axis == 0 ? ax : ay;
            float bv = axis == 0 ? bx : by;
            boolean aIn = keepAbove ? av >= limit : av <= limit;
            boolean bIn = keepAbove ? bv >= limit : bv <= limit;
            if (aIn) {
                out.add(ax);
                out.add(ay);
            }
            if (aIn != bIn) {
                // aIn differs from bIn only when av and bv lie on opposite sides of limit, so bv
                // minus av is never zero here.
                float t = (limit - av) / (bv - av);
                out.add(ax + (bx - ax) * t);
                out.add(ay + (by - ay) * t);
            }
        }
        // Fewer than three vertices cannot form a polygon, so the result is null.
        if (out.size() < 6) {
            return null;
        }
        int size = out.size();
        float[] result = new float[size];
        for (int i = 0; i < size; i++) {
            result[i] = out.get(i);
        }
        return result;
    }


    /**
     * Clips against the min x, max x, min y and max y planes in turn. A null at any stage discards
     * the polygon, as does a result whose absolute area from area is 0.0001 or less.
     */
    static List<float[]> clipRect(List<float[]> polys, float minX, float maxX, float minY, float maxY) {
        List<float[]> result = new ArrayList<float[]>();
        for (float[] poly : polys) {
            float[] clipped = clipAxis(poly, 0, minX, true);
            if (clipped != null) {
                clipped = clipAxis(clipped, 0, maxX, false);
            }
            if (clipped != null) {
                clipped = clipAxis(clipped, 1, minY, true);
            }
            if (clipped != null) {
                clipped = clipAxis(clipped, 1, maxY, false);
            }
            if (clipped != null && clipped.length >= 6 && Math.abs(area(clipped)) > 0.0001f) {
                result.add(clipped);
            }
        }
        return result;
    }


    // Caps each outer loop (positive area) together with the holes (negative area)
    // whose centroids lie inside it.
    static void capsOn(List<float[]> out, List<float[]> loops, float level, boolean top) {
        // Loops with positive area from area are outers; the hole test below accepts anything
        // whose area is not at least zero.
        ArrayList<Integer> outers = new ArrayList<Integer>();
        for (int i = 0; i < loops.size(); i++) {
            if (area(loops.get(i)) > 0.0f) {
                outers.add(i);
            }
        }
        // Without any outer loop nothing is passed to capX, so out is left untouched.
        if (outers.isEmpty()) {
            return;
        }
        for (int outer : outers) {
            float[] outline = loops.get(outer);
            ArrayList<float[]> holes = new ArrayList<float[]>();
            for (int i = 0; i < loops.size(); i++) {
                // A hole is assigned to every outer that contains its centroid, so nested outers
                // can both receive the same hole.
                if (i != outer && !(area(loops.get(i)) >= 0.0f) && inside(outline, centroid(loops.get(i)))) {
                    holes.add(loops.get(i));
                }
            }
            // Each group passed to capX holds the outline first, followed by its holes in loop
            // order.
            List<float[]> group = new ArrayList<float[]>();
            group.add(outline);
            group.addAll(holes);
            capX(out, group, level, top);
        }
    }
}
