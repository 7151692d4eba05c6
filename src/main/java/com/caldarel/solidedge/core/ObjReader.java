/*
 * Reads Wavefront OBJ text into a Mesh, keeping only vertex positions (v), polylines (l) and
 * polygon faces (f), all other lines being ignored. Positions and indices collect in flat growable
 * arrays through Grow, with faces fan-triangulated and polylines split into segment pairs. Indices
 * are checked only after the whole file is read, so references to vertices defined later stay
 * valid, then keepInRange drops any triangle or segment that points outside the vertex list.
 */
package com.caldarel.solidedge.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class ObjReader {

    public static Mesh parse(InputStream in) throws IOException {
        Mesh m = new Mesh();
        float[] pos = new float[1 << 12];
        int[] tri = new int[1 << 12];
        int[] lin = new int[1 << 10];
        int nPos = 0, nTri = 0, nLin = 0;

        BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8), 64 * 1024);
        String line;
        ArrayList<Integer> face = new ArrayList<>();
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.charAt(0) == '#') continue;

            // The trailing space keeps "vn" and "vt" lines out; all three coordinates are parsed
            // before any is added, so one bad number drops the whole vertex.
            if (line.startsWith("v ")) {
                String[] t = line.split("\\s+");
                if (t.length >= 4) {
                    try {
                        float x = Float.parseFloat(t[1]);
                        float y = Float.parseFloat(t[2]);
                        float z = Float.parseFloat(t[3]);
                        // Each call's returned array replaces the old one.
                        pos = Grow.fadd(pos, nPos++, x);
                        pos = Grow.fadd(pos, nPos++, y);
                        pos = Grow.fadd(pos, nPos++, z);
                    } catch (NumberFormatException ignore) { }
                }
            } else if (line.startsWith("l ")) {
                String[] t = line.split("\\s+");
                // A line "l 1 2 3" becomes segments (0,1) and (1,2); an unparseable token is
                // skipped and prev is kept, so its neighbours are joined directly.
                int prev = -1;
                for (int k = 1; k < t.length; k++) {
                    try {
                        String idx = t[k].split("/")[0];
                        int vi = Integer.parseInt(idx);
                        // negative OBJ indices are relative to the vertices read so far
                        if (vi < 0) vi = (nPos / 3) + vi; else vi = vi - 1;
                        if (prev >= 0) { lin = Grow.iadd(lin, nLin++, prev); lin = Grow.iadd(lin, nLin++, vi); }
                        prev = vi;
                    } catch (Exception ignore) { }
                }
            } else if (line.startsWith("f ")) {
                String[] t = line.split("\\s+");
                face.clear();
                for (int k = 1; k < t.length; k++) {
                    String tok = t[k];
                    int slash = tok.indexOf('/');
                    // Only the position index before any slash is used; texture and normal indices
                    // are dropped.
                    if (slash >= 0) tok = tok.substring(0, slash);
                    try {
                        int vi = Integer.parseInt(tok);
                        if (vi < 0) vi = (nPos / 3) + vi; else vi = vi - 1;
                        face.add(vi);
                    } catch (Exception ignore) { }
                }
                // fan triangulation of the polygon
                for (int k = 1; k + 1 < face.size(); k++) {
                    tri = Grow.iadd(tri, nTri++, face.get(0));
                    tri = Grow.iadd(tri, nTri++, face.get(k));
                    tri = Grow.iadd(tri, nTri++, face.get(k + 1));
                }
            }
        }

        int nVerts = nPos / 3;
        // For example, tris [0,1,2, 0,5,1] with 4 vertices keeps only the first triangle and
        // returns 3.
        nTri = keepInRange(tri, nTri, 3, nVerts);
        nLin = keepInRange(lin, nLin, 2, nVerts);

        // The arrays are passed with their used counts, not their grown capacity.
        m.pos = Grow.fit(pos, nPos);
        m.tris = Grow.fit(tri, nTri);
        m.lines = Grow.fit(lin, nLin);
        return m;
    }

    // Drops primitives that reference a vertex outside [0, nVerts); returns the new count.
    private static int keepInRange(int[] a, int n, int group, int nVerts) {
        int w = 0;
        // A trailing incomplete group is never copied.
        for (int i = 0; i + group <= n; i += group) {
            boolean ok = true;
            for (int j = 0; j < group; j++) {
                int v = a[i + j];
                if (v < 0 || v >= nVerts) { ok = false; break; }
            }
            if (ok) {
                if (w != i) System.arraycopy(a, i, a, w, group);
                w += group;
            }
        }
        return w;
    }

}
