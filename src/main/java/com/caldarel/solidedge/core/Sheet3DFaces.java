/*
 * Builds triangle soups and outline polygons for a solid from 2D rings and spans, and cleans and
 * orients finished meshes. capX and capY fill a ring minus its holes by passing it through bridge
 * and then earcut, and lift each 2D triangle into 3D. wallsX and ringY extrude ring edges into
 * pairs of triangles. ribSection and gon produce outline polygons rather than triangles. prune,
 * signedVolume and flip work on a Mesh's index array tris, whose entries point at xyz triples in
 * pos.
 */
package com.caldarel.solidedge.core;
import java.util.ArrayList;
import java.util.List;

import static com.caldarel.solidedge.core.Sheet3DTwoView.*;
import static com.caldarel.solidedge.core.Sheet3DProfile.*;
import static com.caldarel.solidedge.core.Sheet3DExtrude.*;

final class Sheet3DFaces {

    // Caps the first ring (with the remaining rings as holes) in the plane at constant x.
    static void capX(List<float[]> tris, List<float[]> rings,float x, boolean flip) {
        // With no rings nothing is capped; otherwise ring 0 is the outer boundary and every later
        // ring is passed to bridge as a hole.
        if (rings.isEmpty()) return;
        float[] ring = rings.get(0);
        List<float[]> holes = new ArrayList<>();
        for (int i = 1; i < rings.size(); i++) holes.add(rings.get(i));
        float[] br = bridge(ring, holes);
        // Unlike capY, a failed bridge or earcut adds no triangles here, and the rings' windings
        // are not normalised first.
        if (br == null) return;
        int[] idx = earcut(br);
        if (idx == null) return;
        // earcut's indices come in triples; a 2D point (u, v) becomes (x, v, u), so u maps to z
        // and v to y, the same layout wallsX uses.
        for (int i = 0; i + 2 < idx.length; i += 3) {
            float[] p0 = pt(br, idx[i]);
            float[] p1 = pt(br, idx[i + 1]);
            float[] p2 = pt(br, idx[i + 2]);
            // Swapping p1 and p2 reverses the winding and so the facing of the cap.
            if (flip)
                tri(tris, x, p0[1], p0[0], x, p2[1], p2[0], x, p1[1], p1[0]);
            else
                tri(tris, x, p0[1], p0[0], x, p1[1], p1[0], x, p2[1], p2[0]);
        }
    }


    // Adds the outline of a rib between span and y0, standing on yArch, with a rounded
    // top (radius 18) reaching yArchTop. When there is room, a round hole of radius 9
    // centred at height 60 is added as a second polygon with opposite winding.
    static void ribSection(List<float[]> tris, float span, float y0, float yArch, float yArchTop) {
        // Example: span 0 and y0 40 give c 20 and half 20, so backDepth is 16.03 and yPeak is
        // sqrt(324 - 256.96) ≈ 8.19 above yRise.
        float c = (span + y0) * 0.5f;            // region center
        float half = (y0 - span) * 0.5f;         // half width
        float backDepth = Math.min(16.03f, half);
        float yRise = yArchTop - 18f;
        // yPeak is the height at which the circle of radius 18 centred at (c, yRise) crosses x = c
        // ± backDepth. When half is below 16.03, these corners land exactly on span and y0.
        float yPeak = (float) Math.sqrt(Math.max(0f, 18f * 18f - backDepth * backDepth)) + yRise;

        ArrayList<Float> top = new ArrayList<Float>();
        top.add(span);   top.add(yArch);
        top.add(y0);     top.add(yArch);
        top.add(c + backDepth);                        top.add(yPeak);
        // rounded top, sweeping from right to left
        double a = Math.asin(Math.min(1f, backDepth / 18f));
        int arc = 18;
        for (int i = 1; i < arc; i++) {
            double t = a - 2.0 * a * i / arc;
            top.add((float) Math.sin(t) * 18f + c);
            top.add((float) Math.cos(t) * 18f + yRise);
        }
        top.add(c - backDepth);                                        top.add(yPeak);
        float[] poly = new float[top.size()];
        for (int i = 0; i < poly.length; i++) poly[i] = top.get(i);
        // outer outline wants positive area
        tris.add(area(poly) < 0f ? reverse(poly) : poly);

        // The hole spans heights 51 to 69 and has radius 9, so it is only added when it stays 0.2
        // clear of the base, the top and both sides.
        if (51f > yArch + 0.2f && 69f < yArchTop - 0.2f && 9f < half - 0.2f) {
            int seg = 28;
            float[] hole = new float[seg * 2];
            for (int i = 0; i < seg; i++) {
                // The negative angle walks the circle clockwise, and the area check below still
                // forces negative area.
                double t = -2.0 * Math.PI * i / seg;
                hole[i * 2] = c + 9f * (float) Math.cos(t);
                hole[i * 2 + 1] = 60f + (float) Math.sin(t) * 9f;
            }
            // holes want negative area
            tris.add(area(hole) > 0f ? reverse(hole) : hole);
        }
    }


    // Extrudes every edge of the rings between x0 and x1 as a wall of two triangles,
    // skipping horizontal edges that lie on vLo or vHi.
    static void wallsX(List<float[]> tris, List<float[]> rings, float x0, float x1, float vLo, float vHi) {
        for (float[] ring : rings) {
            int n = ring.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float au = ring[i * 2];
                float av = ring[i * 2 + 1];
                float bu = ring[j * 2];
                float bv = ring[j * 2 + 1];
                // The && binds tighter, so an edge is skipped only when it is horizontal (|av -
                // bv| < 0.0001) and also lies on vLo or vHi. Every other edge, including the
                // closing edge from the last point back to the first, gets a quad.
                if (!(Math.abs(av - bv) < 0.0001f) || !(Math.abs(av - vLo) < 0.001f) && !(Math.abs(av - vHi) < 0.001f)) {
                    // The two triangles cover the quad x0·a, x1·a, x1·b, x0·b, with (x, v, u)
                    // mapping v to y and u to z.
                    tri(tris, x0, av, au, x1, bv, bu, x0, bv, bu);
                    tri(tris, x0, av, au, x1, av, au, x1, bv, bu);
                }
            }
        }
    }


    // Splits each x span at the given cut points and adds a flat face at y for every
    // piece and every z span.
    static void facesOn(List<float[]> tris, List<float[]> xSpans, List<float[]> zSpans, float y, boolean down,
            float[] cuts) {
        for (float[] xSpan : xSpans) {
            // Consecutive entries of the split result bound each piece, so k entries give k - 1
            // faces per z span.
            float[] xs = splitPoints(xSpan[0], xSpan[1], cuts);
            for (int i = 0; i + 1 < xs.length; i++) {
                for (float[] zSpan : zSpans) {
                    faceY(tris, xs[i], xs[i + 1], zSpan[0], zSpan[1], y, down);
                }
            }
        }
    }


    // Regular polygon with n corners of radius r around (cx, cy).
    static float[] gon(float cx, float cy, float r, int n) {
        float[] fs = new float[n * 2];
        for (int i = 0; i < n; i++) {
            // Corners start at angle 0, so the first corner is (cx + r, cy) and the rest follow
            // counterclockwise.
            double t = 2.0 * Math.PI * i / n;
            fs[i * 2] = (float) Math.cos(t) * r + cx;
            fs[i * 2 + 1] = (float) Math.sin(t) * r + cy;
        }
        return fs;
    }


    // Extrudes the polygon (x, z) between y0 and y1 as a ring of wall quads.
    static void ringY(List<float[]> tris, float[] poly, float y0, float y1, boolean flip) {
        int n = poly.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ax = poly[i * 2];
            float az = poly[i * 2 + 1];
            float bx = poly[j * 2];
            float bz = poly[j * 2 + 1];
            if (flip) {
                tri(tris, ax, y0, az, bx, y1, bz, bx, y0, bz);
                tri(tris, ax, y0, az, ax, y1, az, bx, y1, bz);
            } else {
                tri(tris, ax, y0, az, bx, y0, bz, bx, y1, bz);
                tri(tris, ax, y0, az, bx, y1, bz, ax, y1, az);
            }
        }
    }


    // Caps the rectangle [x0,x1] x [z0,z1] at constant y with the polygon gon cut out,
    // as two bands split at the z of gon's first point. Points of gx inside (x0, x1)
    // are inserted on the z0 and z1 edges.
    static void rectMinusGon(List<float[]> tris, float x0, float x1, float z0,
                                      float z1, float[] gon, float[] gx, float y, boolean flip) {
        int m = gon.length / 2;
        // For a polygon laid out like gon's output with an even count, such as m = 8, mid = 4 is
        // the corner opposite corner 0. Both then sit on z = gon[1], so the two bands meet along
        // that straight cut.
        int mid = m / 2;
        {
            // lower band: along z0, up at x1, then around gon from its last point down to mid
            ArrayList<Float> r = new ArrayList<Float>();
            r.add(x0); r.add(z0);
            // Only gx values strictly inside (x0, x1), with a 0.001 margin, become extra vertices
            // on the z0 edge, in gx order.
            for (float xg : gx) if (xg > x0 + 0.001f && xg < x1 - 0.001f) { r.add(xg); r.add(z0); }
            r.add(x1); r.add(z0);
            r.add(x1); r.add(gon[1]);
            r.add(gon[0]); r.add(gon[1]);
            for (int k = m - 1; k >= mid; k--) { r.add(gon[k * 2]); r.add(gon[k * 2 + 1]); }
            r.add(x0); r.add(gon[1]);
            float[] ring = new float[r.size()];
            for (int i = 0; i < ring.length; i++) ring[i] = r.get(i);
            // No holes are passed; capY fixes the band's winding itself.
            capY(tris, ring, null, y, flip);
        }
        {
            // upper band: around gon from mid down to its first point, then along z1
            ArrayList<Float> r = new ArrayList<Float>();
            r.add(x0); r.add(gon[1]);
            for (int i = mid; i >= 0; i--) { r.add(gon[i * 2]); r.add(gon[i * 2 + 1]); }
            r.add(x1); r.add(gon[1]);
            r.add(x1); r.add(z1);
            // gx is walked backwards here so the z1 edge runs from x1 toward x0 and the ring keeps
            // one direction.
            for (int kk = gx.length - 1; kk >= 0; kk--) { float xg = gx[kk]; if (xg > x0 + 0.001f && xg < x1 - 0.001f) { r.add(xg); r.add(z1); } }
            r.add(x0); r.add(z1);
            float[] ring = new float[r.size()];
            for (int i = 0; i < ring.length; i++) ring[i] = r.get(i);
            capY(tris, ring, null, y, flip);
        }
    }


    static void capY(List<float[]> tris, float[] ring, float[][] holes,
                              float y, boolean flip) {
        // Fewer than three points (six floats) cannot form a cap.
        if (ring == null || ring.length < 6) return;
        // The outer ring is forced to positive area and each hole to negative area before
        // bridging, whatever order the caller gave.
        if (area(ring) < 0f) ring = reverse(ring);
        List<float[]> hs = new ArrayList<float[]>();
        if (holes != null) for (float[] h : holes) {
            if (h == null || h.length < 6) continue;
            if (area(h) > 0f) h = reverse(h);
            hs.add(h);
        }
        float[] br = bridge(ring, hs);
        // If bridging fails, the outer ring is triangulated alone, so the holes are filled over.
        if (br == null) br = ring;
        int[] idx = earcut(br);
        if (idx == null) return;
        for (int i = 0; i + 2 < idx.length; i += 3) {
            float[] p0 = pt(br, idx[i]);
            float[] p1 = pt(br, idx[i + 1]);
            float[] p2 = pt(br, idx[i + 2]);
            // Points map (u, v) to (u, y, v); flip swaps p1 and p2 to reverse the winding.
            if (flip)
                tri(tris,p0[0],y,p0[1], p2[0],y,p2[1], p1[0],y,p1[1]);
            else
                tri(tris,p0[0],y,p0[1], p1[0],y,p1[1], p2[0],y,p2[1]);
        }
    }



    // ===================== Triangle helpers =====================

    static void faceY(List<float[]> tris, float ax0, float ax1,
                              float az0, float az1, float y, boolean down) {
        // With x1 > x0 and z1 > z0, the down branch's first triangle has edge cross product (0,
        // dx·dz, 0), pointing toward +y. The other branch yields (0, -dx·dz, 0).
        if (down) {
            tri(tris,ax0, y, az0,  ax1, y, az1,  ax1, y, az0);
            tri(tris,ax0, y, az0,  ax0, y, az1,  ax1, y, az1);
        } else {
            tri(tris,ax0, y, az0,  ax1, y, az0,  ax1, y, az1);
            tri(tris,ax0, y, az0,  ax1, y, az1,  ax0, y, az1);
        }
    }

    // ===================== Degenerate removal =====================

    /** Drops triangles with repeated vertices or near-zero area. */
    static Mesh prune(Mesh in) {
        ArrayList<Integer> keep = new ArrayList<Integer>();
        // Indices are read three at a time; a trailing one or two indices are dropped.
        for (int t = 0; t + 2 < in.tris.length; t += 3) {
            int a = in.tris[t], b = in.tris[t + 1], c = in.tris[t + 2];
            if (a == b || b == c || a == c) continue;
            // cross product length is area*2; degenerate if ~0
            int ia = a * 3, ib = b * 3, ic = c * 3;
            float ux = in.pos[ib] - in.pos[ia], uy = in.pos[ib + 1] - in.pos[ia + 1], uz = in.pos[ib + 2] - in.pos[ia + 2];
            float vx = in.pos[ic] - in.pos[ia], vy = in.pos[ic + 1] - in.pos[ia + 1], vz = in.pos[ic + 2] - in.pos[ia + 2];
            float cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
            // Half the cross-product length is the triangle's area; anything below 1e-6 is
            // discarded.
            if (Math.sqrt(cx * cx + cy * cy + cz * cz) * 0.5 < 1e-6f) continue;
            keep.add(a); keep.add(b); keep.add(c);
        }
        Mesh out = new Mesh();
        out.tris = new int[keep.size()];
        for (int i = 0; i < out.tris.length; i++) out.tris[i] = keep.get(i);
        // The output shares the pos and lines arrays with the input, and only tris is rebuilt.
        out.pos = in.pos;
        out.lines = in.lines;
        return out;
    }


    /**
     * Example: (1.0004, 2, 3) gives "1000,2000,3000". Points on either side of a half-thousandth
     * boundary, such as 0.00049 and 0.0005, get different keys.
     */
    static String key3(float x, float y, float z) {
        // rounds to 0.001 so nearly equal points share a key
        return Math.round(x * 1000f) + "," + Math.round(y * 1000f) + "," + Math.round(z * 1000f);
    }


    /** Signed volume of the mesh. Positive => outward normals. */
    static float signedVolume(Mesh m) {
        float v = 0;
        for (int t = 0; t + 2 < m.tris.length; t += 3) {
            int ia = m.tris[t] * 3, ib = m.tris[t + 1] * 3, ic = m.tris[t + 2] * 3;
            float ax = m.pos[ia], ay = m.pos[ia + 1], az = m.pos[ia + 2];
            float bx = m.pos[ib], by = m.pos[ib + 1], bz = m.pos[ib + 2];
            float cx = m.pos[ic], cy = m.pos[ic + 1], cz = m.pos[ic + 2];
            // Adds the scalar triple product a·(b×c), six times the signed volume of the
            // tetrahedron from the origin to the triangle. For a closed mesh, the origin's choice
            // cancels out.
            v += ax * (by * cz - bz * cy) - ay * (bx * cz - bz * cx) + az * (bx * cy - by * cx);
        }
        // Example: the tetrahedron (0,0,0), (1,0,0), (0,1,0), (0,0,1) has its three origin faces
        // contribute 0 and the far face contribute 1, so the result is 1/6.
        return v / 6f;
    }


    static void flip(Mesh m) {
        // Swapping the second and third index of every triangle in place reverses all windings,
        // which negates signedVolume.
        for (int t = 0; t + 2 < m.tris.length; t += 3) {
            int tmp = m.tris[t + 1];
            m.tris[t + 1] = m.tris[t + 2];
            m.tris[t + 2] = tmp;
        }
    }
}
