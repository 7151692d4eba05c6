/*
 * Rebuilds a solid triangle mesh from three 2D view outlines of a drawing: plan, side and front.
 * All three are scaled and mapped into one frame, where x runs across the plan, the vertical axis
 * comes from the plan's heights and the depth Z comes from the front. The plan's vertex heights
 * split the part into horizontal bands. Each band is split along x at circle silhouettes, and each
 * piece gets a cross-section from the front, which is merged into runs. Walls, step faces, caps
 * and band faces all go into one shared triangle list, which is then snapped, filtered,
 * de-duplicated, welded and turned outward.
 */
package com.caldarel.solidedge.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import static com.caldarel.solidedge.core.Sheet3D.*;
import static com.caldarel.solidedge.core.Sheet3DTwoView.*;
import static com.caldarel.solidedge.core.Sheet3DFaces.*;
import static com.caldarel.solidedge.core.Sheet3DProfile.*;
import static com.caldarel.solidedge.core.Sheet3DExtrude.*;
import static com.caldarel.solidedge.core.Sheet3DDims.*;
import static com.caldarel.solidedge.core.Sheet3DRepair.*;

final class Sheet3DThreeView {

    // =========================================================================
    // THREE-VIEW (plan / side / front) RECONSTRUCTION
    // =========================================================================

    /** Build the part from its three view outlines; null when it cannot be done. */
    static Mesh threeView(List<float[]> rawA, List<float[]> rawSide, List<float[]> rawFront,
            List<float[]> circles, final Cl ba, Cl bs, Cl bf, float s, Built b) {
        // Every later threshold, such as 1f, 25f or 0.35f, is in these scaled units; an empty view
        // list after scaling ends the build.
        List<float[]> A = scaleAll(rawA, s), Sd = scaleAll(rawSide, s), F = scaleAll(rawFront, s);
        if (A.isEmpty() || F.isEmpty() || Sd.isEmpty()) return null;

        // Keep the largest front outline; drop other outlines of comparable size.
        int fi = 0; float best = 0f;
        // Finds the front outline with the largest absolute area; its index fi survives the
        // pruning below.
        for (int i = 0; i < F.size(); i++) {
            float a = Math.abs(area(F.get(i)));
            if (a > best) { best = a; fi = i; }
        }
        // Walks backwards so removals don't shift indices still to be visited; with best 100, an
        // outline of area 40 is dropped and one of area 20 is kept.
        for (int i = F.size() - 1; i >= 0; i--) {
            if (i != fi && Math.abs(area(F.get(i))) > 0.35f * best) F.remove(i);
        }
        if (F.isEmpty()) return null;

        // aDepth is the plan width, overallH the plan height and fH the front height. With aDepth
        // 80 and overallH 40, an fH of 120 exceeds 100 and the build returns null.
        float[] ab = bbox(A), fb = bbox(F);
        float aDepth = ab[2] - ab[0], overallH = ab[3] - ab[1], fH = fb[3] - fb[1];
        if (aDepth < 1f || overallH < 1f || fH < 1f) return null;
        if (fH > Math.min(aDepth, overallH) * 2.5f) return null;   // front must be the cross-section
        if (fH < Math.max(aDepth, overallH) * 0.05f) return null;   // front must have real extent
        // The side view is placed so that a window of height fH sits around its centre, which
        // lines its depth up with the front.
        float sdLo = sideCentre(Sd);        // side view's centre

        // After mapping, each view is clipped to the shared box, so outlines that overhang the
        // plan's extent can't create material outside it.
        List<float[]> xz = mapF(A, ab[0], ab[3]);             // plan  -> (x, Z)
        List<float[]> xy = mapT(F, ab[0], fb[1]);             // front -> (x, y)
        List<float[]> zy = mapS(Sd, sdLo - fH / 2f, ab[3]);   // side  -> (Z, y)
        xz = clipRect(xz, 0, aDepth, 0, overallH);
        xy = clipRect(xy, 0, aDepth, 0, fH);
        zy = clipRect(zy, 0, fH, 0, overallH);
        // The front is transposed so that xIntervals, which scans the second coordinate, returns
        // depth intervals when queried at an x position.
        List<float[]> xyT = new ArrayList<>();                // front as (y, x) for the interval scan
        for (float[] c : xy) {
            float[] r = new float[c.length];
            for (int i = 0; i < c.length; i += 2) { r[i] = c[i + 1]; r[i + 1] = c[i]; }
            xyT.add(r);
        }
        // The check is repeated after clipping because a view can lie wholly outside the box.
        if (xz.isEmpty() || zy.isEmpty() || xy.isEmpty()) return null;

        // Outer loop with positive area, holes with negative area.
        for (int i = 0; i < xz.size(); i++) {
            float a = area(xz.get(i));
            if ((a > 0) != (i == 0)) xz.set(i, reverse(xz.get(i)));
        }
        for (int i = 0; i < zy.size(); i++) {
            float a = area(zy.get(i));
            if ((a > 0) != (i == 0)) zy.set(i, reverse(zy.get(i)));
        }
        for (int i = 0; i < xy.size(); i++) {
            float a = area(xy.get(i));
            if ((a > 0) != (i == 0)) xy.set(i, reverse(xy.get(i)));
        }

        // The first large circle gives the boss radius, the first smaller one the
        // bore radius and the centre (the boss's centre when there is no bore).
        float bossR = 0f, bossCx = 0f, bossCy = 0f, boreR = 0f;
        // Circles are {x, y, r} in unscaled units. With aDepth 80 and fH 30 the boss threshold is
        // 13.5, so r 20 becomes the boss and r 6 the bore. Only the first of each kind counts, and
        // radii under 1 are skipped.
        for (float[] c : circles) {
            float r = c[2] * s;
            if (r < 1f) continue;
            float lx = c[0] * s - ab[0];
            float fy = c[1] * s - fb[1];
            if (r > Math.min(aDepth, fH) * 0.45f) { if (bossR == 0f) { bossR = r; if (boreR == 0f) { bossCx = lx; bossCy = fy; } } }
            else if (boreR == 0f) { boreR = r; bossCx = lx; bossCy = fy; }
        }
        // When no bore circle is found, the centre is the boss circle's, else (0, 0).
        float cx = bossCx, cy = bossCy;                     // centre taken from the bore circle

        // ---- horizontal bands from the plan's vertex heights ----------------
        List<Float> cuts = new ArrayList<>();
        // Cut heights are every plan vertex height plus 0 and overallH, merged when within 0.35:
        // 0, 0.2, 10, 10.3, 25 give the bands 0, 10, 25.
        for (float[] c : xz) for (int i = 1; i < c.length; i += 2) cuts.add(c[i]);
        cuts.add(0f); cuts.add(overallH); Collections.sort(cuts);
        List<Float> bands = new ArrayList<>();
        for (float y : cuts) if (bands.isEmpty() || y - bands.get(bands.size() - 1) > 0.35f) bands.add(y);
        if (bands.size() < 2) return null;
        float[] ys = new float[bands.size()];
        TreeSet<Float> xcutSet = new TreeSet<>();
        for (int i = 0; i < ys.length; i++) ys[i] = bands.get(i);
        // x positions of the circle silhouettes
        for (int i = 0; i < 2; i++) {
            float rad = (i == 0) ? boreR : bossR;
            if (rad <= 0.5f) continue;
            for (int k = 0; k <= 48; k++) {
                float x = cx - (float) Math.cos(k * Math.PI / 48.0) * rad;
                if (x > 0 && x < aDepth) xcutSet.add(x);
            }
        }
        float[] xcuts = new float[xcutSet.size()];
        int ci = 0; for (float v : xcutSet) xcuts[ci++] = v;

        List<Run> runs = new ArrayList<>();
        List<float[]> venue = new ArrayList<>();
        // A flanged part needs both circles above 1 and at least three bands, because bands 0, 1
        // and 2 are given special treatment later.
        boolean flanged = bossR > 1f && boreR > 1f && bands.size() >= 3;
        if (flanged) {
            float bore2 = (float) Math.PI * boreR * boreR;
            // Front outlines whose area is within 35% of πr² of the bore are taken as the bore
            // itself and removed: with boreR 5 (78.5), an outline of area 60 goes.
            for (int i = xyT.size() - 1; i >= 0; i--) {
                if (Math.abs(Math.abs(area(xyT.get(i))) - bore2) < 0.35f * bore2) xyT.remove(i);
            }
        }
        for (int bi = 0; bi < ys.length - 1; bi++) {
            float y0 = ys[bi], y1 = ys[bi + 1];
            if (y1 - y0 < 1e-4f) continue;
            if (flanged && bi == 0) continue;            // the boss band is built separately below
            float ymid = (y0 + y1) * 0.5f;
            // Plan intervals are sampled at mid-band. A band is skipped when the plan has no
            // material there or the side view has nothing in the strip.
            List<float[]> seg = xIntervals(xz, ymid);
            if (seg.isEmpty()) continue;
            if (clipStrip(zy, y0, y1).isEmpty()) continue;

            // a single plan interval clear of both edges: a protruding boss
            boolean hasBossSeg = bossR > 0 && seg.size() == 1
                    && seg.get(0)[0] > 0.02f * aDepth && seg.get(0)[1] < 0.98f * aDepth;

            // Split each interval at the circle silhouettes and build a section per piece.
            for (float[] s0 : seg) {
                // Piece ends are the interval ends plus the interior silhouette cuts, sorted and
                // merged when within 1e-3.
                List<Float> px = new ArrayList<>();
                px.add(s0[0]); px.add(s0[1]);
                for (float xc : xcuts) if (xc > s0[0] + 1e-3f && xc < s0[1] - 1e-3f) px.add(xc);
                Collections.sort(px);
                List<Float> pu = new ArrayList<>();
                for (float v : px) if (pu.isEmpty() || v - pu.get(pu.size() - 1) > 1e-3f) pu.add(v);

                // pend is the run being extended. It resets to null whenever a piece yields
                // nothing, so a later piece never joins a run across a gap.
                Run pend = null;
                for (int pi = 0; pi + 1 < pu.size(); pi++) {
                    float px0 = pu.get(pi), px1 = pu.get(pi + 1);
                    if (px1 - px0 < 1e-4f) continue;
                    float pxm = (px0 + px1) * 0.5f;
                    List<float[]> z = xIntervals(xyT, pxm);

                    if (hasBossSeg && !flanged) {        // limit to the boss circle's chord
                        // The chord half-width is sqrt(R² - dx²): with R 10 and dx 6, w is 8 and
                        // depth is limited to bossCy ± 8.
                        float dx = pxm - bossCx, rr = bossR * bossR - dx * dx;
                        if (rr <= 0.01f) { pend = null; continue; }
                        float w = (float) Math.sqrt(rr);
                        List<float[]> one = new ArrayList<>();
                        one.add(new float[]{bossCy - w, bossCy + w});
                        z = intersect(one, z);
                    }
                    // The bore is cut out of each depth interval: [0, 30] with a bore centre of 15
                    // and w 4 becomes [0, 11] and [19, 30]. Intervals that clear the bore are kept
                    // whole.
                    if (!flanged && boreR > 0.5f) {      // subtract the bore circle
                        float dx = pxm - bossCx;
                        if (Math.abs(dx) < boreR - 0.05f) {
                            float w = (float) Math.sqrt(boreR * boreR - dx * dx);
                            float bl = bossCy - w, bh = bossCy + w;
                            List<float[]> sub = new ArrayList<>();
                            for (float[] iv : z) {
                                if (iv[1] <= bl + 1e-3f || iv[0] >= bh - 1e-3f) sub.add(iv);
                                else {
                                    if (iv[0] < bl - 1e-3f) sub.add(new float[]{iv[0], bl});
                                    if (iv[1] > bh + 1e-3f) sub.add(new float[]{bh, iv[1]});
                                }
                            }
                            z = sub;
                        }
                    }
                    if (z.isEmpty()) { pend = null; continue; }

                    List<float[]> zy2 = snapEnds(z, 0f, fH);
                    List<float[]> sec = new ArrayList<>();
                    // a narrow piece on the last band of a tall band gets a rib section
                    boolean stump = (bi + 2 >= bands.size()) && px1 - px0 < 25f && (y1 - y0) > 25f;
                    for (float[] z2 : zy2) {
                        if (z2[1] - z2[0] < 1e-3f) continue;
                        if (stump) {
                            ribSection(sec, z2[0], z2[1], y0, y1);
                        } else {
                            sec.add(new float[]{z2[0], y0, z2[1], y0, z2[1], y1, z2[0], y1});
                        }
                    }
                    if (sec.isEmpty()) { pend = null; continue; }
                    // Depths within 0.5 of 0 or fH are snapped to exactly those values so sections
                    // of different pieces share edges. Sections left with area under 0.5 are then
                    // dropped.
                    if (!stump) snapLines(sec, 0.6f);
                    for (float[] q : sec) {
                        for (int pi2 = 0; pi2 < q.length; pi2 += 2) {
                            if (Math.abs(q[pi2]) < 0.5f) q[pi2] = 0f;
                            else if (Math.abs(q[pi2] - fH) < 0.5f) q[pi2] = fH;
                        }
                    }
                    for (int pi2 = sec.size() - 1; pi2 >= 0; pi2--) {
                        if (Math.abs(area(sec.get(pi2))) < 0.5f) sec.remove(pi2);
                    }
                    if (sec.isEmpty()) { pend = null; continue; }
                    // Heights within 0.25 of the band limits are snapped to y0 or y1 so the band
                    // faces built later meet these sections exactly.
                    if (!stump) deLean(sec, 0.7f);
                    for (float[] q : sec) {
                        for (int pi2 = 1; pi2 < q.length; pi2 += 2) {
                            if (Math.abs(q[pi2] - y0) < 0.25f) q[pi2] = y0;
                            else if (Math.abs(q[pi2] - y1) < 0.25f) q[pi2] = y1;
                        }
                    }

                    // A piece joins the previous run only when it starts where that run ends and
                    // sameSection finds matching shapes over the band; otherwise it opens a new
                    // Run.
                    if (pend != null && Math.abs(pend.xb - px0) < 1e-3f
                            && sameSection(pend.sec, sec, y0, y1)) {
                        pend.xb = px1;                   // extend the previous run
                    } else {
                        pend = new Run();
                        pend.xa = px0; pend.xb = px1; pend.ya = y0; pend.yb = y1;
                        pend.sec = sec; pend.band = bi;
                        runs.add(pend);
                    }
                }
            }
        }
        if (runs.isEmpty()) return null;

        // DEPTH sections share one Z grid
        TreeSet<Float> zset = new TreeSet<>();
        // All section depths are merged into one grid with 0.4 spacing and every depth moves to
        // its nearest grid value: 3.0, 3.3, 7 give the grid 3.0, 7, and 3.3 becomes 3.0.
        for (Run r : runs) for (float[] q : r.sec) for (int i = 0; i < q.length; i += 2) zset.add(q[i]);
        List<Float> zm = new ArrayList<>();
        for (float v : zset) if (zm.isEmpty() || v - zm.get(zm.size() - 1) > 0.4f) zm.add(v);
        float[] zCuts = new float[zm.size()];
        int zi = 0; for (float v : zm) zCuts[zi++] = v;
        for (Run r : runs) for (float[] q : r.sec) for (int i = 0; i < q.length; i += 2) q[i] = nearest(zCuts, q[i]);

        // canonical x cuts: run ends closer than 0.12 collapse onto one
        TreeSet<Float> exs = new TreeSet<>();
        // canon maps each run end to the first value of its cluster, measured from that first
        // value: 10, 10.05, 10.1, 10.2 map to 10, 10, 10, 10.2.
        for (Run r : runs) { exs.add(r.xa); exs.add(r.xb); }
        List<Float> eu = new ArrayList<>(); HashMap<Float, Float> canon = new HashMap<>(); float last = 0f;
        for (float v : exs) {
            if (eu.isEmpty() || v - last > 0.12f) { eu.add(v); last = v; }
            canon.put(v, last);
        }
        float[] exsA = new float[eu.size()];
        int ei = 0; for (float v : eu) exsA[ei++] = v;
        for (Run r : runs) { r.xa = canon.get(r.xa); r.xb = canon.get(r.xb); }

        // section coordinates present in each x cell
        int nex = exsA.length;
        // For each x cell, wallX holds the sorted depths (rounded to 0.001) of every run covering
        // the cell's midpoint. These serve as split points so faces meeting in that cell share
        // vertices.
        float[][] wallX = new float[Math.max(0, nex - 1)][];
        for (int xi = 0; xi + 1 < nex; xi++) {
            float bx = (exsA[xi] + exsA[xi + 1]) * 0.5f;
            TreeSet<Float> us = new TreeSet<>();
            for (Run r : runs) {
                if (bx < r.xa - 1e-4f || bx > r.xb + 1e-4f) continue;
                for (float[] q : r.sec)
                    for (int i = 0; i < q.length; i += 2) us.add(Math.round(q[i] * 1000f) / 1000f);
            }
            float[] u = new float[us.size()];
            int cz = 0; for (float vv : us) u[cz++] = vv;
            wallX[xi] = u;
        }

        // walls between the x cuts, step faces inside a run, end caps where no run continues
        for (Run r : runs) {
            List<Float> want = new ArrayList<>();
            for (float xv : splitPoints(r.xa, r.xb, exsA)) want.add(xv);
            List<float[]> out = null;
            for (int i = 0; i + 1 < want.size(); i++) {
                float x0 = want.get(i), x1 = want.get(i + 1);
                wallsX(venue, r.sec, x0, x1, r.ya, r.yb);
                if (out != null)
                    stepFace(venue, out, r.sec, x0, r.ya, r.yb, new float[0]);
                out = r.sec;
            }
            if (runAt(runs, r.band, r.xa - 1e-3f) == null) capsOn(venue, r.sec, r.xa, false);
            if (runAt(runs, r.band, r.xb + 1e-3f) == null) capsOn(venue, r.sec, r.xb, true);
        }

        // step faces where neighbouring runs of one band meet
        List<Run> ordered = new ArrayList<>(runs);
        // Sorting by band and then by start puts neighbouring runs of one band next to each other.
        // A step face is built only where one run ends within 1e-3 of where the next begins.
        Collections.sort(ordered, new Comparator<Run>() {
            @Override
            public int compare(Run p, Run q) {
                if (p.band != q.band) return p.band < q.band ? -1 : 1;
                return Float.compare(p.xa, q.xa);
            }
        });
        for (int zi2 = 0; zi2 + 1 < ordered.size(); zi2++) {
            Run a = ordered.get(zi2), c = ordered.get(zi2 + 1);
            if (a.band != c.band || Math.abs(a.xb - c.xa) > 1e-3f) continue;
            int ai = cellOf(exsA, a.xb);
            // The step's split grid merges the wall depths of the cells on both sides of the
            // shared x.
            float[] wa = ai > 0 && ai - 1 < nex - 1 ? wallX[ai - 1] : null;
            float[] wb = ai < nex - 1 ? wallX[ai] : null;
            stepFace(venue, a.sec, c.sec, a.xb, a.ya, a.yb, mergeGrid(wa, wb));
        }

        // horizontal faces at each band boundary
        for (int bi = 0; bi < ys.length; bi++) {
            // At each band height, the top of the run below (sampled just under band0) is compared
            // with the bottom of the run above (sampled just over). Spans found only below get
            // faces flagged true, and spans only above get false: under 0..30 and over 10..20 give
            // flagged-true faces on 0..10 and 20..30.
            float band0 = ys[bi];
            if (flanged && (bi == 1 || bi == 2)) continue;   // cylinder walls are traced below
            for (int xi = 0; xi + 1 < nex; xi++) {
                float x0 = exsA[xi], x1 = exsA[xi + 1];
                if (x1 - x0 < 1e-4f) continue;
                float xm = (x0 + x1) * 0.5f;
                Run under = runAt(runs, bi - 1, xm);
                Run over = runAt(runs, bi, xm);
                List<float[]> oa = under == null ? new ArrayList<>()
                        : xIntervals(under.sec, band0 - 1e-3f);
                List<float[]> ob = over == null ? new ArrayList<>()
                        : xIntervals(over.sec, band0 + 1e-3f);
                if (oa.isEmpty() && ob.isEmpty()) continue;
                oa = snapToEnds(snapSpans(oa, ob), under == null ? null : under.sec);
                ob = snapToEnds(snapSpans(ob, oa), over == null ? null : over.sec);
                float[] cs = wallX[xi];
                for (float[] iv : splitSpans(subtract(oa, ob), cs)) faceY(venue, x0, x1, iv[0], iv[1], band0, true);
                for (float[] iv : splitSpans(subtract(ob, oa), cs)) faceY(venue, x0, x1, iv[0], iv[1], band0, false);
            }
        }

        // flanged part: boss face, boss wall, bore, shoulder and flange caps
        if (flanged) {
            // The boss rises from ys[0] to ys[1], and the bore runs from ys[0] through to ys[2];
            // both circles are 48-sided polygons on the bore centre.
            float zBoss = ys[0], zSh = ys[1], zBul = ys[2];
            int nSeg = 48;
            float[] bossGon = gon(cx, cy, bossR, nSeg), boreGon = gon(cx, cy, boreR, nSeg);
            capY(venue, bossGon, new float[][]{boreGon}, zBoss, false);      // boss face, bore drilled through
            ringY(venue, bossGon, zBoss, zSh, true);                         // boss outer wall
            ringY(venue, boreGon, zBoss, zBul, false);                       // through-bore
            // the shoulder face: the extent of the band-1 runs, the boss circle removed
            float sx0 = 1e9f, sx1 = -1e9f;
            for (Run r : runs) if (r.band == 1) {
                sx0 = Math.min(sx0, r.xa); sx1 = Math.max(sx1, r.xb);
            }
            if (sx0 > sx1) { sx0 = 0f; sx1 = aDepth; }
            float[] rect = {sx0, 0f, sx1, 0f, sx1, fH, sx0, fH};
            rectMinusGon(venue, sx0, sx1, 0f, fH, bossGon, exsA, zSh, false);
            // flange cap: with two runs on the last band, the panel between them
            List<float[]> bolt = new ArrayList<>();
            // With exactly two runs on the top band, the cap between them (px1 to rx0) carries the
            // bore hole. The outer strips are added only when they are wider than 0.02.
            for (Run r : runs) if (r.band == ys.length - 2) bolt.add(new float[]{r.xa, r.xb});
            if (bolt.size() == 2) {
                float px0 = Math.min(bolt.get(0)[0], bolt.get(1)[0]);
                float px1 = Math.min(bolt.get(0)[1], bolt.get(1)[1]);
                float rx0 = Math.max(bolt.get(0)[0], bolt.get(1)[0]);
                float rx1 = Math.max(bolt.get(0)[1], bolt.get(1)[1]);
                capY(venue, new float[]{px1, 0, rx0, 0, rx0, fH, px1, fH}, new float[][]{boreGon}, zBul, true);
                if (px0 - sx0 > 0.02f) capY(venue, new float[]{sx0, 0, px0, 0, px0, fH, sx0, fH}, null, zBul, true);
                if (sx1 - rx1 > 0.02f) capY(venue, new float[]{rx1, 0, sx1, 0, sx1, fH, rx1, fH}, null, zBul, true);
            } else {
                capY(venue, rect, new float[][]{boreGon}, zBul, true);
            }
        }
        // Null is returned when no stage produced a triangle.
        if (venue.isEmpty()) return null;

        // 0.01 grid snap and degenerate-triangle filter
        ArrayList<float[]> kept = new ArrayList<>();
        // Corners are rounded to 0.01, then half the cross-product length gives the area.
        // Triangles whose corners collapse in rounding fall below 1e-5 and are dropped.
        for (float[] t : venue) {
            for (int i = 0; i < t.length; i += 3) {
                t[i] = Math.round(t[i] * 100f) / 100f;
                t[i + 1] = Math.round(t[i + 1] * 100f) / 100f;
                t[i + 2] = Math.round(t[i + 2] * 100f) / 100f;
            }
            float ax = t[3] - t[0], ay = t[4] - t[1], az = t[5] - t[2];
            float bx = t[6] - t[0], by = t[7] - t[1], bz = t[8] - t[2];
            float cxp = ay * bz - az * by, cyp = az * bx - ax * bz, czp = ax * by - ay * bx;
            double ar = Math.sqrt(cxp * cxp + cyp * cyp + czp * czp) * 0.5;
            if (ar < 1e-5f) continue;            // drop slivers
            kept.add(t);
        }
        // Gaps are closed at 0.35 before T-junctions are handled, so the junction pass sees the
        // already merged vertices.
        kept = tJunction(closeGaps(kept, 0.35f));
        // drop duplicate triangles with the same corners
        HashSet<String> seen = new HashSet<>();
        List<float[]> uniq = new ArrayList<>();
        for (float[] t : kept) {
            // Corner keys are sorted so a triangle counts once whatever its vertex order or
            // winding; the first copy is kept.
            String[] kk = {key3(t[0], t[1], t[2]), key3(t[3], t[4], t[5]), key3(t[6], t[7], t[8])};
            Arrays.sort(kk);
            if (seen.add(kk[0] + kk[1] + kk[2])) uniq.add(t);
        }
        Mesh m = prune(weld(uniq));
        // The sign of the enclosed volume decides orientation; a negative result flips every
        // triangle.
        if (signedVolume(m) < 0f) flip(m);       // re-orient so normals point outward

        // The Built fields are written only on this successful path; any earlier null return
        // leaves b as it was.
        b.threeView = true;
        b.threeViewDepth = fH;
        b.bossMm = bossR * 2f;
        b.boreMm = boreR * 2f;
        b.partMm = aDepth;
        return m;
    }
}
