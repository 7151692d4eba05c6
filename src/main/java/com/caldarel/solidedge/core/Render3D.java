/*
 * Software renderer for the 3-D viewer, and the plane cut used by its section and by the sketch
 * editor's section views. render projects the mesh in perspective (Z up; the eye sits 3.1 model
 * radii from the box centre, in the direction given by yaw and pitch) and fills a depth-tested ARGB
 * framebuffer that covers the model's screen box. Feature edges are then tested against that depth
 * buffer: hidden pieces are dropped on shaded faces and faded otherwise. A section removes one side
 * of the plane and puts the cut face, its outline and its hatch on top. All output is in view
 * pixels, y down.
 */
package com.caldarel.solidedge.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Render3D {

    private Render3D() {
    }

    /** View and section settings. Angles are in radians, pan in screen pixels. */
    public static final class Cam {
        public float yaw, pitch, zoom = 1f, panX, panY;
        /** -1 = no section, 0/1/2 = cut across X/Y/Z. */
        public int sectAxis = -1;
        /** Cut position in model units from the box centre; flip keeps the other side. */
        public float sectOff;
        public boolean sectFlip;
        /** Hatch spacing on the cut face, in model units; 4 as in the sketch editor's section view. */
        public float sectSpacing = 4f;
        public int sectFaceRgb, sectHatchRgb, sectLineRgb;

        public Cam() {
            reset();
        }

        /** Back to the ISO view, unzoomed and centred, with no section. */
        public void reset() {
            yaw = 0.68f; pitch = 0.46f; zoom = 1f; panX = 0; panY = 0; sectAxis = -1;
        }
    }

    /** One frame: faces as a framebuffer, then edges, then the section on top. */
    public static final class Out {
        public int[] fbArgb;
        public int fbW, fbH, fbX, fbY;
        /** The model's screen extent as one polygon; the viewer's ground shadow reads it. */
        public int nPoly;
        public float[][] polyXY;
        public int[] polyArgb;
        public int nPolyHole;
        public int[] polyHoleOf;
        public float[][] polyHoleXY;
        public int nEdge;
        public float[] edgeXY;
        public int[] edgeArgb;
        public float[][] sectPolyXY = new float[0][];
        public int sectFaceArgb;
        public int nSect;
        public float[] sectXY;
        public int[] sectArgb;
    }

    /** A plane cut in model coordinates: closed loops, other cut pieces and the hatch inside. */
    public static final class Sect {
        /** xyz triples, one loop after another, loopLen[i] points each, first point not repeated. */
        public float[] loopPts = new float[0];
        public int[] loopLen = new int[0];
        /** Cut segments that close no loop, six floats each. */
        public float[] outline = new float[0];
        /** Hatch segments at 45° in the (u, v) plane, six floats each. */
        public float[] hatch = new float[0];
    }

    private static final int EDGE_RGB = 0x1F2733;
    private static final int HIDDEN_ALPHA = 0x50, HATCH_ALPHA = 0xB4;

    public static Out render(Mesh mesh, Cam cam, int w, int h, boolean wireframe, int baseColor,
                             int dec, boolean lighting) {
        Out out = new Out();
        if (mesh == null || mesh.isEmpty() || w <= 0 || h <= 0) return out;
        float[] b = mesh.bounds();
        float[] c = {(b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2};
        float dx = b[3] - b[0], dy = b[4] - b[1], dz = b[5] - b[2];
        float rad = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 2;
        if (rad <= 0) rad = 1;
        // Eye direction e (centre to eye), screen right r and screen up u = r x (-e).
        float cy = (float) Math.cos(cam.yaw), sy = (float) Math.sin(cam.yaw);
        float cp = (float) Math.cos(cam.pitch), sp = (float) Math.sin(cam.pitch);
        float[] e = {sy * cp, -cy * cp, sp}, r = {cy, sy, 0}, u = {-sy * sp, cy * sp, cp};
        View v = new View(c, e, r, u, 3.1f * rad,
                (h * 0.5f) / (float) Math.tan(Math.toRadians(17.0)) * cam.zoom,
                w / 2f + cam.panX, h / 2f + cam.panY);

        // The section keeps the points where side(p) <= 0.
        int ax = cam.sectAxis;
        float pv = 0, dir = 0;
        if (ax >= 0 && ax <= 2) {
            pv = c[ax] + cam.sectOff;
            // By default the side towards the ISO eye goes: x above, y below, z above the plane.
            dir = (ax == 1 ? -1 : 1) * (cam.sectFlip ? -1 : 1);
        }

        // Every vertex projected once, laid out as pos is, so a corner's offset indexes both.
        int nv = mesh.vcount();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float[] proj = new float[nv * 3];
        for (int i = 0; i < nv * 3; i += 3) {
            v.project(mesh.pos, i, proj, i);
            minX = Math.min(minX, proj[i]); maxX = Math.max(maxX, proj[i]);
            minY = Math.min(minY, proj[i + 1]); maxY = Math.max(maxY, proj[i + 1]);
        }
        int x0 = Math.max(0, (int) Math.floor(minX) - 1), y0 = Math.max(0, (int) Math.floor(minY) - 1);
        int x1 = Math.min(w, (int) Math.ceil(maxX) + 2), y1 = Math.min(h, (int) Math.ceil(maxY) + 2);
        if (x1 <= x0 || y1 <= y0) return out;
        Frame f = new Frame(x0, y0, x1 - x0, y1 - y0, !wireframe);

        // Faces, each shaded flat from its normal; a light over the viewer's left shoulder.
        int rgb = baseColor & 0xFFFFFF;
        float[] light = new float[3];
        for (int k = 0; k < 3; k++) light[k] = 0.8f * e[k] - 0.35f * r[k] + 0.5f * u[k];
        norm(light);
        float[] poly = new float[12], scr = new float[12];
        int[] t = mesh.tris;
        for (int i = 0; i + 2 < t.length; i += 3) {
            int a = t[i] * 3, bb = t[i + 1] * 3, cc = t[i + 2] * 3;
            if (a < 0 || bb < 0 || cc < 0 || a >= mesh.pos.length || bb >= mesh.pos.length || cc >= mesh.pos.length) continue;
            int color = 0;
            if (!wireframe) {
                float s = lighting ? 0.38f + 0.62f * Math.abs(dot(faceNormal(mesh.pos, a, bb, cc), light)) : 1f;
                color = 0xFF000000 | shade(rgb, s);
            }
            // Without a section nothing is clipped and the projected corners serve as they are.
            if (dir == 0) { f.tri(proj, a, bb, cc, color); continue; }
            int n = clip(mesh.pos, new int[]{a, bb, cc}, ax, pv, dir, poly);
            if (n < 3) continue;
            for (int k = 0; k < n; k++) v.project(poly, k * 3, scr, k * 3);
            for (int k = 1; k + 1 < n; k++) f.tri(scr, 0, k * 3, k * 3 + 3, color);
        }
        if (!wireframe) {
            out.fbArgb = f.argb; out.fbW = f.w; out.fbH = f.h; out.fbX = f.x; out.fbY = f.y;
            out.nPoly = 1;
            out.polyXY = new float[][]{{minX, minY, maxX, minY, maxX, maxY, minX, maxY}};
            out.polyArgb = new int[]{0xFF000000 | rgb};
        }

        // Edges: visible pieces opaque; hidden ones dropped on shaded faces, faded otherwise.
        int[] ed = featureEdges(mesh);
        float[] exy = new float[64];
        int[] eargb = new int[16];
        int ne = 0;
        float[] seg = new float[6];
        int step = 3 * Math.max(1, dec);
        for (int i = 0; i + 1 < ed.length; i += 2) {
            System.arraycopy(mesh.pos, ed[i] * 3, seg, 0, 3);
            System.arraycopy(mesh.pos, ed[i + 1] * 3, seg, 3, 3);
            if (dir != 0 && !clipSeg(seg, ax, pv, dir)) continue;
            float[] pa = new float[3], pb = new float[3];
            v.project(seg, 0, pa);
            v.project(seg, 3, pb);
            float len = (float) Math.hypot(pb[0] - pa[0], pb[1] - pa[1]);
            int parts = Math.max(1, Math.min(64, (int) (len / step)));
            int from = 0;
            boolean was = f.sees(pa, pb, 0.5f / parts, rad);
            for (int k = 1; k <= parts; k++) {
                boolean is = k < parts && f.sees(pa, pb, (k + 0.5f) / parts, rad);
                if (k < parts && is == was) continue;
                if (was || !lighting) {
                    float ta = from / (float) parts, tb = k / (float) parts;
                    exy = Grow.fadd(exy, ne * 4, pa[0] + (pb[0] - pa[0]) * ta);
                    exy = Grow.fadd(exy, ne * 4 + 1, pa[1] + (pb[1] - pa[1]) * ta);
                    exy = Grow.fadd(exy, ne * 4 + 2, pa[0] + (pb[0] - pa[0]) * tb);
                    exy = Grow.fadd(exy, ne * 4 + 3, pa[1] + (pb[1] - pa[1]) * tb);
                    eargb = Grow.iadd(eargb, ne++, (was ? 0xFF000000 : HIDDEN_ALPHA << 24) | EDGE_RGB);
                }
                from = k;
                was = is;
            }
        }
        out.nEdge = ne; out.edgeXY = exy; out.edgeArgb = eargb;

        // The cut face shows only from the removed side.
        if (dir != 0 && (c[ax] + e[ax] * v.dist - pv) * dir > 0) {
            Sect s = cachedSection(mesh, ax, cam.sectOff, cam.sectSpacing);
            if (s != null) sectionOut(s, sectFaces, ax, cam, v, out);
        }
        return out;
    }

    /**
     * The cut face as hole-free rings in the (u, v) plane: each outer loop with its holes bridged
     * in. Even nesting depth makes an outer ring, wound counter-clockwise; odd, a hole of the ring
     * that holds it most closely, wound the other way.
     */
    private static List<float[]> capRings(Sect s, int ax) {
        int uu = (ax + 1) % 3, vv = (ax + 2) % 3;
        List<float[]> loops = new ArrayList<>();
        for (int li = 0, p = 0; li < s.loopLen.length; p += s.loopLen[li++]) {
            float[] l = new float[s.loopLen[li] * 2];
            for (int j = 0; j < s.loopLen[li]; j++) {
                l[j * 2] = s.loopPts[(p + j) * 3 + uu];
                l[j * 2 + 1] = s.loopPts[(p + j) * 3 + vv];
            }
            loops.add(l);
        }
        int[] depth = new int[loops.size()];
        for (int i = 0; i < depth.length; i++) depth[i] = depth(loops, i);
        List<float[]> faces = new ArrayList<>();
        for (int i = 0; i < loops.size(); i++) {
            if (depth[i] % 2 == 1) continue;
            float[] outer = wound(loops.get(i), true);
            List<float[]> holes = new ArrayList<>();
            for (int j = 0; j < loops.size(); j++)
                if (depth[j] == depth[i] + 1 && inside(loops.get(i), loops.get(j)[0], loops.get(j)[1]))
                    holes.add(wound(loops.get(j), false));
            float[] ring = Sheet3DExtrude.bridge(outer, holes);
            faces.add(ring == null ? outer : ring);
        }
        return faces;
    }

    /** Puts the cut face, its outline and its hatch into out, in view pixels. */
    private static void sectionOut(Sect s, List<float[]> faces, int ax, Cam cam, View v, Out out) {
        int uu = (ax + 1) % 3, vv = (ax + 2) % 3;
        float pv = s.loopLen.length > 0 ? s.loopPts[ax] : 0;
        float[] q = new float[3], w3 = new float[3];
        out.sectPolyXY = new float[faces.size()][];
        for (int i = 0; i < faces.size(); i++) {
            float[] ring = faces.get(i), xy = new float[ring.length];
            for (int j = 0; j + 1 < ring.length; j += 2) {
                w3[ax] = pv; w3[uu] = ring[j]; w3[vv] = ring[j + 1];
                v.project(w3, 0, q);
                xy[j] = q[0]; xy[j + 1] = q[1];
            }
            out.sectPolyXY[i] = xy;
        }
        out.sectFaceArgb = 0xFF000000 | (cam.sectFaceRgb & 0xFFFFFF);
        float[] lines = new float[64];
        int[] argb = new int[16];
        int n = 0;
        int lineArgb = 0xFF000000 | (cam.sectLineRgb & 0xFFFFFF);
        int hatchArgb = HATCH_ALPHA << 24 | (cam.sectHatchRgb & 0xFFFFFF);
        for (int li = 0, p = 0; li < s.loopLen.length; p += s.loopLen[li++]) {
            for (int j = 0; j < s.loopLen[li]; j++) {
                int a = (p + j) * 3, bb = (p + (j + 1) % s.loopLen[li]) * 3;
                lines = segOut(v, s.loopPts, a, bb, lines, n);
                argb = Grow.iadd(argb, n++, lineArgb);
            }
        }
        for (int i = 0; i + 5 < s.outline.length; i += 6) {
            lines = segOut(v, s.outline, i, i + 3, lines, n);
            argb = Grow.iadd(argb, n++, lineArgb);
        }
        for (int i = 0; i + 5 < s.hatch.length; i += 6) {
            lines = segOut(v, s.hatch, i, i + 3, lines, n);
            argb = Grow.iadd(argb, n++, hatchArgb);
        }
        out.nSect = n; out.sectXY = lines; out.sectArgb = argb;
    }

    private static float[] segOut(View v, float[] pts, int a, int b, float[] lines, int n) {
        float[] pa = new float[3], pb = new float[3];
        v.project(pts, a, pa);
        v.project(pts, b, pb);
        lines = Grow.fadd(lines, n * 4, pa[0]);
        lines = Grow.fadd(lines, n * 4 + 1, pa[1]);
        lines = Grow.fadd(lines, n * 4 + 2, pb[0]);
        return Grow.fadd(lines, n * 4 + 3, pb[1]);
    }

    /** How many other loops hold loop i. */
    private static int depth(List<float[]> loops, int i) {
        int d = 0;
        float[] l = loops.get(i);
        for (int j = 0; j < loops.size(); j++) if (j != i && inside(loops.get(j), l[0], l[1])) d++;
        return d;
    }

    private static boolean inside(float[] ring, float x, float y) {
        boolean in = false;
        for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
            if ((ring[i + 1] > y) != (ring[j + 1] > y)
                    && x < ring[j] + (y - ring[j + 1]) * (ring[i] - ring[j]) / (ring[i + 1] - ring[j + 1])) in = !in;
        }
        return in;
    }

    /** The ring wound counter-clockwise (ccw) or clockwise. */
    private static float[] wound(float[] ring, boolean ccw) {
        float a = 0;
        for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) a += ring[j] * ring[i + 1] - ring[i] * ring[j + 1];
        if ((a > 0) == ccw) return ring;
        float[] rev = new float[ring.length];
        for (int i = 0; i < ring.length; i += 2) {
            rev[ring.length - 2 - i] = ring[i];
            rev[ring.length - 1 - i] = ring[i + 1];
        }
        return rev;
    }

    private static Mesh sectMesh;
    private static int[] sectMeshTris;
    private static float sectKey0, sectKey1 = Float.NaN;
    private static int sectKeyAxis;
    private static Sect sectLast;
    private static List<float[]> sectFaces;

    /** The section of the frame before when nothing changed; render runs on every frame. */
    private static Sect cachedSection(Mesh m, int axis, float off, float spacing) {
        if (m != sectMesh || m.tris != sectMeshTris || axis != sectKeyAxis || off != sectKey0 || spacing != sectKey1) {
            sectLast = section(m, axis, off, spacing);
            sectFaces = sectLast == null ? null : capRings(sectLast, axis);
            sectMesh = m; sectMeshTris = m.tris; sectKeyAxis = axis; sectKey0 = off; sectKey1 = spacing;
        }
        return sectLast;
    }

    /**
     * Clips triangle corners (offsets into pos) to the kept side of the section plane and writes
     * the polygon into poly as xyz triples; returns its corner count (0 when all of it goes).
     */
    private static int clip(float[] pos, int[] corner, int ax, float pv, float dir, float[] poly) {
        int n = 0;
        for (int k = 0; k < 3; k++) {
            int a = corner[k], b = corner[(k + 1) % 3];
            float da = (pos[a + ax] - pv) * dir, db = (pos[b + ax] - pv) * dir;
            if (da <= 0) { System.arraycopy(pos, a, poly, n * 3, 3); n++; }
            if ((da <= 0) != (db <= 0)) {
                float s = da / (da - db);
                for (int j = 0; j < 3; j++) poly[n * 3 + j] = pos[a + j] + (pos[b + j] - pos[a + j]) * s;
                n++;
            }
        }
        return n;
    }

    /** Cuts the segment in seg (two xyz points) to the kept side; false when none of it is kept. */
    private static boolean clipSeg(float[] seg, int ax, float pv, float dir) {
        float da = (seg[ax] - pv) * dir, db = (seg[3 + ax] - pv) * dir;
        if (da > 0 && db > 0) return false;
        if (da <= 0 && db <= 0) return true;
        float s = da / (da - db);
        int keep = da > 0 ? 0 : 3;
        for (int j = 0; j < 3; j++) seg[keep + j] = seg[j] + (seg[3 + j] - seg[j]) * s;
        return true;
    }

    private static float[] faceNormal(float[] p, int a, int b, int c) {
        float ux = p[b] - p[a], uy = p[b + 1] - p[a + 1], uz = p[b + 2] - p[a + 2];
        float vx = p[c] - p[a], vy = p[c + 1] - p[a + 1], vz = p[c + 2] - p[a + 2];
        float[] n = {uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
        norm(n);
        return n;
    }

    private static void norm(float[] n) {
        float l = (float) Math.sqrt(dot(n, n));
        if (l > 0) for (int k = 0; k < 3; k++) n[k] /= l;
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static int shade(int rgb, float s) {
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * s));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * s));
        int b = Math.min(255, (int) ((rgb & 0xFF) * s));
        return r << 16 | g << 8 | b;
    }

    /** Perspective projection to view pixels: x right, y down, and 1/depth. */
    private static final class View {
        final float[] c, e, r, u;
        final float dist, focal, ox, oy;

        View(float[] c, float[] e, float[] r, float[] u, float dist, float focal, float ox, float oy) {
            this.c = c; this.e = e; this.r = r; this.u = u;
            this.dist = dist; this.focal = focal; this.ox = ox; this.oy = oy;
        }

        void project(float[] p, int o, float[] q) {
            project(p, o, q, 0);
        }

        void project(float[] p, int o, float[] q, int qo) {
            float x = p[o] - c[0], y = p[o + 1] - c[1], z = p[o + 2] - c[2];
            float depth = dist - (x * e[0] + y * e[1] + z * e[2]);
            float inv = 1f / Math.max(1e-6f, depth);
            q[qo] = ox + focal * (x * r[0] + y * r[1] + z * r[2]) * inv;
            q[qo + 1] = oy - focal * (x * u[0] + y * u[1] + z * u[2]) * inv;
            q[qo + 2] = inv;
        }
    }

    /** The framebuffer and its depth buffer (1/depth, 0 = empty). */
    private static final class Frame {
        final int x, y, w, h;
        final int[] argb;
        final float[] iz;

        /** The buffers of the frame before, reused when they are large enough. */
        private static int[] argbKept = new int[0];
        private static float[] izKept = new float[0];

        Frame(int x, int y, int w, int h, boolean color) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            if (izKept.length < w * h) { izKept = new float[w * h]; argbKept = new int[w * h]; }
            iz = izKept;
            Arrays.fill(iz, 0, w * h, 0);
            argb = color ? argbKept : null;
            if (color) Arrays.fill(argb, 0, w * h, 0);
        }

        /** Fills the triangle with corners at offsets a, b, c of s (x, y, 1/depth). */
        void tri(float[] s, int a, int b, int c, int color) {
            float ax = s[a] - x, ay = s[a + 1] - y, bx = s[b] - x, by = s[b + 1] - y, cx = s[c] - x, cy = s[c + 1] - y;
            float area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
            if (area == 0 || Float.isNaN(area)) return;
            int minX = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
            int maxX = Math.min(w - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
            int minY = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
            int maxY = Math.min(h - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
            float inv = 1f / area;
            for (int py = minY; py <= maxY; py++) {
                float fy = py + 0.5f;
                for (int px = minX; px <= maxX; px++) {
                    float fx = px + 0.5f;
                    float wa = ((bx - fx) * (cy - fy) - (by - fy) * (cx - fx)) * inv;
                    float wb = ((cx - fx) * (ay - fy) - (cy - fy) * (ax - fx)) * inv;
                    float wc = 1f - wa - wb;
                    if (wa < 0 || wb < 0 || wc < 0) continue;
                    float z = wa * s[a + 2] + wb * s[b + 2] + wc * s[c + 2];
                    int i = py * w + px;
                    if (z <= iz[i]) continue;
                    iz[i] = z;
                    if (argb != null) argb[i] = color;
                }
            }
        }

        /**
         * Whether the point at t along pa-pb lies in front of the faces drawn there; the farthest
         * depth of the 3x3 pixels around it, plus 1% of the model radius, keeps edges on their
         * own faces. Off the model it is seen.
         */
        boolean sees(float[] pa, float[] pb, float t, float rad) {
            int px = (int) Math.floor(pa[0] + (pb[0] - pa[0]) * t) - x;
            int py = (int) Math.floor(pa[1] + (pb[1] - pa[1]) * t) - y;
            if (px < 0 || py < 0 || px >= w || py >= h || iz[py * w + px] == 0) return true;
            float depth = 1f / (pa[2] + (pb[2] - pa[2]) * t);
            float far = 0;
            for (int j = Math.max(0, py - 1); j <= Math.min(h - 1, py + 1); j++)
                for (int i = Math.max(0, px - 1); i <= Math.min(w - 1, px + 1); i++)
                    if (iz[j * w + i] > 0) far = Math.max(far, 1f / iz[j * w + i]);
            return depth <= far + rad * 0.01f;
        }
    }

    private static Mesh edgesMesh;
    private static int[] edgesTris, edgesLines, edgesLast;

    /**
     * Edge pairs (vertex indices) worth drawing: mesh.lines where the mesh has them, else the
     * boundary edges and the creases where the faces meet at more than 30°.
     */
    public static int[] featureEdges(Mesh m) {
        if (m.lcount() > 0) return m.lines;
        if (m == edgesMesh && m.tris == edgesTris && m.lines == edgesLines) return edgesLast;
        int[] t = m.tris;
        // edge key (low, high) -> first triangle, its direction along the edge, and later a count
        HashMap<Long, int[]> seen = new HashMap<>();
        int[] out = new int[0];
        int n = 0;
        float cos = (float) Math.cos(Math.toRadians(30));
        for (int i = 0; i + 2 < t.length; i += 3) {
            for (int k = 0; k < 3; k++) {
                int a = t[i + k], b = t[i + (k + 1) % 3];
                if (a == b) continue;
                long key = (long) Math.min(a, b) << 32 | Math.max(a, b);
                int[] s = seen.get(key);
                if (s == null) seen.put(key, new int[]{i, a < b ? 1 : -1, 1});
                else if (s[2]++ == 1) {
                    // A neighbour that runs the edge the same way is wound the other way round.
                    float[] n0 = faceNormal(m.pos, t[s[0]] * 3, t[s[0] + 1] * 3, t[s[0] + 2] * 3);
                    float[] n1 = faceNormal(m.pos, t[i] * 3, t[i + 1] * 3, t[i + 2] * 3);
                    float d = dot(n0, n1) * (s[1] == (a < b ? 1 : -1) ? -1 : 1);
                    s[1] = dot(n0, n0) > 0 && dot(n1, n1) > 0 && d < cos ? 2 : 0;
                }
            }
        }
        for (Map.Entry<Long, int[]> en : seen.entrySet()) {
            int[] s = en.getValue();
            if (s[2] == 1 || s[2] > 2 || s[1] == 2) {
                out = Grow.iadd(out, n++, (int) (en.getKey() >>> 32));
                out = Grow.iadd(out, n++, (int) (long) en.getKey());
            }
        }
        edgesMesh = m; edgesTris = m.tris; edgesLines = m.lines;
        return edgesLast = Grow.fit(out, n);
    }

    /**
     * Cuts the mesh by the plane axis = box centre + off. The cut pieces are chained into closed
     * loops (collinear points dropped); what closes no loop goes to outline. The hatch lies at 45°
     * in the (u, v) = ((axis+1)%3, (axis+2)%3) plane, spacing apart, inside the loops. Null when
     * the plane misses the mesh.
     */
    public static Sect section(Mesh m, int axis, float off, float spacing) {
        if (m == null || m.tcount() == 0 || axis < 0 || axis > 2) return null;
        float[] b = m.bounds();
        float pv = (b[axis] + b[axis + 3]) / 2 + off;
        if (pv < b[axis] || pv > b[axis + 3]) return null;
        int uu = (axis + 1) % 3, vv = (axis + 2) % 3;
        float[] p = m.pos;
        int[] t = m.tris;
        // Cut pieces as (u, v) pairs; a crossing is computed from the edge's lower index first,
        // so both faces on an edge give the same bits.
        float[] seg = new float[0];
        int ns = 0;
        float[] hit = new float[4];
        for (int i = 0; i + 2 < t.length; i += 3) {
            int nh = 0;
            for (int k = 0; k < 3 && nh < 4; k++) {
                int a = Math.min(t[i + k], t[i + (k + 1) % 3]), c = Math.max(t[i + k], t[i + (k + 1) % 3]);
                float da = p[a * 3 + axis] - pv, dc = p[c * 3 + axis] - pv;
                if ((da >= 0) == (dc >= 0)) continue;
                float s = da / (da - dc);
                hit[nh++] = dc == 0 ? p[c * 3 + uu] : p[a * 3 + uu] + (p[c * 3 + uu] - p[a * 3 + uu]) * s;
                hit[nh++] = dc == 0 ? p[c * 3 + vv] : p[a * 3 + vv] + (p[c * 3 + vv] - p[a * 3 + vv]) * s;
            }
            if (nh < 4 || hit[0] == hit[2] && hit[1] == hit[3]) continue;
            for (int k = 0; k < 4; k++) seg = Grow.fadd(seg, ns++, hit[k]);
        }
        if (ns == 0) return null;
        // Chain the pieces through their shared end points.
        int nseg = ns / 4;
        HashMap<Long, List<Integer>> at = new HashMap<>();
        for (int i = 0; i < nseg; i++)
            for (int k = 0; k < 2; k++)
                at.computeIfAbsent(key(seg, i * 4 + k * 2), z -> new ArrayList<>()).add(i);
        boolean[] used = new boolean[nseg];
        Sect out = new Sect();
        float[] lp = new float[0], ol = new float[0];
        int[] ll = new int[0];
        int nlp = 0, nll = 0, nol = 0;
        for (int i0 = 0; i0 < nseg; i0++) {
            if (used[i0]) continue;
            used[i0] = true;
            float[] chain = {seg[i0 * 4], seg[i0 * 4 + 1], seg[i0 * 4 + 2], seg[i0 * 4 + 3]};
            int nc = 4;
            boolean closed = false;
            while (true) {
                long end = key(chain, nc - 2);
                if (end == key(chain, 0) && nc > 4) { closed = true; nc -= 2; break; }
                int next = -1, side = 0;
                for (int j : at.get(end)) {
                    if (used[j]) continue;
                    next = j;
                    side = key(seg, j * 4) == end ? 1 : 0;
                    break;
                }
                if (next < 0) break;
                used[next] = true;
                chain = Grow.fadd(chain, nc++, seg[next * 4 + side * 2]);
                chain = Grow.fadd(chain, nc++, seg[next * 4 + side * 2 + 1]);
            }
            if (closed) {
                float[] ring = straight(chain, nc);
                if (ring.length < 6) continue;
                for (int j = 0; j < ring.length; j += 2) {
                    lp = Grow.fadd(lp, nlp++, 0); lp = Grow.fadd(lp, nlp++, 0); lp = Grow.fadd(lp, nlp++, 0);
                    lp[nlp - 3 + axis] = pv; lp[nlp - 3 + uu] = ring[j];
                    lp[nlp - 3 + vv] = ring[j + 1];
                }
                ll = Grow.iadd(ll, nll++, ring.length / 2);
            } else {
                for (int j = 0; j + 3 < nc; j += 2) {
                    float[] s6 = new float[6];
                    s6[axis] = pv; s6[uu] = chain[j]; s6[vv] = chain[j + 1];
                    s6[3 + axis] = pv; s6[3 + uu] = chain[j + 2]; s6[3 + vv] = chain[j + 3];
                    for (float f : s6) ol = Grow.fadd(ol, nol++, f);
                }
            }
        }
        out.loopPts = Grow.fit(lp, nlp);
        out.loopLen = Grow.fit(ll, nll);
        out.outline = Grow.fit(ol, nol);
        // The hatch is the sketch editor's own, on the loops as closed polylines in (u, v).
        if (spacing > 0 && nll > 0) {
            List<Sketch.Ent> rings = new ArrayList<>();
            for (int li = 0, k = 0; li < nll; k += ll[li++]) {
                Sketch.Ent e = new Sketch.Ent();
                e.type = Sketch.POLY;
                e.closed = true;
                e.p = new float[ll[li] * 2];
                for (int j = 0; j < ll[li]; j++) {
                    e.p[j * 2] = out.loopPts[(k + j) * 3 + uu];
                    e.p[j * 2 + 1] = out.loopPts[(k + j) * 3 + vv];
                }
                rings.add(e);
            }
            List<Sketch.Ent> lines = new Sketch.Doc().hatchLines(rings, spacing, 45, 0);
            out.hatch = new float[lines.size() * 6];
            for (int i = 0; i < lines.size(); i++) {
                float[] l = lines.get(i).p;
                int o = i * 6;
                out.hatch[o + axis] = pv; out.hatch[o + uu] = l[0]; out.hatch[o + vv] = l[1];
                out.hatch[o + 3 + axis] = pv; out.hatch[o + 3 + uu] = l[2]; out.hatch[o + 3 + vv] = l[3];
            }
        }
        return out;
    }

    private static long key(float[] a, int o) {
        return (long) Float.floatToIntBits(a[o] + 0f) << 32 | (Float.floatToIntBits(a[o + 1] + 0f) & 0xFFFFFFFFL);
    }

    /** The closed chain's points without those that lie straight between their neighbours. */
    private static float[] straight(float[] c, int n) {
        float[] out = new float[n];
        int k = 0, pts = n / 2;
        for (int i = 0; i < pts; i++) {
            int a = (i + pts - 1) % pts * 2, b = i * 2, d = (i + 1) % pts * 2;
            float ux = c[b] - c[a], uy = c[b + 1] - c[a + 1], vx = c[d] - c[b], vy = c[d + 1] - c[b + 1];
            float cross = ux * vy - uy * vx, scale = (Math.abs(ux) + Math.abs(uy)) * (Math.abs(vx) + Math.abs(vy));
            if (Math.abs(cross) <= 1e-5f * scale && ux * vx + uy * vy > 0) continue;
            out[k++] = c[b];
            out[k++] = c[b + 1];
        }
        return Arrays.copyOf(out, k);
    }
}
