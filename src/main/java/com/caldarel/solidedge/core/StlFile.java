/*
 * Serialises a mesh's triangles as ASCII STL text and parses such text back into a one-line
 * report. write computes each facet normal from the vertex winding and prints coordinates to four
 * decimals. verify reads facet and vertex lines and keys each vertex by its rounded position. It
 * then counts how often every edge appears in each direction to judge whether the surface is
 * closed and consistently wound, and sums a signed volume. The two share only the text format:
 * verify groups vertex lines in threes, in the order write emits them.
 */
package com.caldarel.solidedge.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** Writes a mesh as ASCII STL and checks written STL text. */
public final class StlFile {

    private StlFile() {
    }

    public static String write(Mesh m) {
        // The builder starts with 256K characters of capacity and grows as needed.
        StringBuilder sb = new StringBuilder(1 << 18);
        sb.append("solid SolidEdge\n");
        // Write every facet, skipping any whose indices fall outside the positions.
        float[] p = m.pos;
        int[] t = m.tris;
        // Stops before a trailing partial triple of indices; a, b and c become offsets into pos,
        // three floats per vertex.
        for (int i = 0; i + 2 < t.length; i += 3) {
            int a = t[i] * 3, b = t[i + 1] * 3, c = t[i + 2] * 3;
            if (a < 0 || b < 0 || c < 0 || a + 2 >= p.length || b + 2 >= p.length || c + 2 >= p.length) {
                continue;
            }
            float ux = p[b] - p[a], uy = p[b + 1] - p[a + 1], uz = p[b + 2] - p[a + 2];
            float vx = p[c] - p[a], vy = p[c + 1] - p[a + 1], vz = p[c + 2] - p[a + 2];
            // The normal is (b − a) × (c − a), so the winding sets its direction; a at the origin,
            // b = (1,0,0) and c = (0,1,0) give (0,0,1).
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A zero-area facet keeps its zero-length normal instead of dividing by zero, and
            // verify then counts it as a bad normal.
            if (len > 1e-9f) {
                nx /= len;
                ny /= len;
                nz /= len;
            }
            sb.append("facet normal ").append(f(nx)).append(' ').append(f(ny)).append(' ').append(f(nz)).append('\n');
            sb.append("  outer loop\n");
            vert(sb, p, a);
            vert(sb, p, b);
            vert(sb, p, c);
            sb.append("  endloop\nendfacet\n");
        }
        sb.append("endsolid SolidEdge\n");
        return sb.toString();
    }

    /**
     * Reads back STL text as written by {@link #write} and reports the facet count, the box size, whether every
     * edge is shared by exactly two facets wound opposite ways, the enclosed volume and any facets with a bad normal.
     */
    public static String verify(String text, Mesh m) {
        if (text == null || text.isEmpty()) {
            return "STL: nothing was written";
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        ArrayList<Float> vx = new ArrayList<>();
        ArrayList<Float> vy = new ArrayList<>();
        ArrayList<Float> vz = new ArrayList<>();
        HashMap<String, Integer> undirected = new HashMap<>();
        HashMap<String, Integer> directed = new HashMap<>();
        int facets = 0, badNormals = 0, degenerate = 0, totalVerts = 0;
        String[] vTxt = new String[3];
        // Lines are trimmed, so write's indentation does not matter; anything other than
        // facet-normal and vertex lines is ignored.
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("facet normal")) {
                facets++;
                String[] parts = line.split("\\s+");
                try {
                    float nx = Float.parseFloat(parts[2]), ny = Float.parseFloat(parts[3]), nz = Float.parseFloat(parts[4]);
                    double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                    // A normal whose length differs from 1 by more than 0.02 counts as bad, as
                    // does one that fails to parse or has too few fields.
                    if (Math.abs(len - 1.0) > 0.02f) {
                        badNormals++;
                    }
                } catch (Exception e) {
                    badNormals++;
                }
            } else if (line.startsWith("vertex ")) {
                String[] parts = line.split("\\s+");
                try {
                    float x = Float.parseFloat(parts[1]), y = Float.parseFloat(parts[2]), z = Float.parseFloat(parts[3]);
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                    if (z < minZ) minZ = z;
                    if (z > maxZ) maxZ = z;
                    // vTxt holds the keys of the last three vertices; a vertex that fails to parse
                    // gets the key "?" and is left out of the box and the volume lists.
                    vTxt[totalVerts % 3] = key(x, y, z);
                    vx.add(x);
                    vy.add(y);
                    vz.add(z);
                } catch (Exception e) {
                    vTxt[totalVerts % 3] = "?";
                }
                totalVerts++;
                // Every third vertex closes a facet. A facet with two equal keys is counted as
                // flat and adds no edges.
                if (totalVerts % 3 == 0) {
                    if (vTxt[0].equals(vTxt[1]) || vTxt[1].equals(vTxt[2]) || vTxt[0].equals(vTxt[2])) {
                        degenerate++;
                        continue;
                    }
                    for (int i = 0; i < 3; i++) {
                        String a = vTxt[i], b = vTxt[(i + 1) % 3];
                        // On a closed, consistently wound surface each directed edge a>b occurs
                        // once, its reverse coming from the neighbouring facet, so every
                        // undirected edge counts 2.
                        bump(directed, a + ">" + b);
                        // the undirected key sorts the pair so [a,b] and [b,a] both read 2 once it closes up
                        String ka = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
                        bump(undirected, ka);
                    }
                }
            }
        }
        // signed volume by the divergence theorem, one tetrahedron against the origin per facet
        double vol6 = 0;
        for (int i = 0; i + 2 < vx.size(); i += 3) {
            float ax = vx.get(i), ay = vy.get(i), az = vz.get(i);
            float bx = vx.get(i + 1), by = vy.get(i + 1), bz = vz.get(i + 1);
            float cx = vx.get(i + 2), cy = vy.get(i + 2), cz = vz.get(i + 2);
            // Each term is the scalar triple product a · (b × c) divided by 6; its sign follows
            // the winding, positive when wound outward, and the volume is reported unsigned.
            vol6 += (ax * (by * cz - bz * cy) - ay * (bx * cz - bz * cx) + az * (bx * cy - by * cx)) / 6.0;
        }
        int openEdges = 0;
        for (int c : undirected.values()) {
            if (c != 2) {
                openEdges++;
            }
        }
        int oneSided = 0;
        for (int c : directed.values()) {
            if (c != 1) {
                oneSided++;
            }
        }
        // Nine vertices means at least three facets, so empty or tiny input is never reported as
        // closed.
        boolean watertight = openEdges == 0 && oneSided == 0 && degenerate == 0 && totalVerts >= 9;
        if (vx.isEmpty()) minX = maxX = minY = maxY = minZ = maxZ = 0;   // no vertex: an empty box
        StringBuilder out = new StringBuilder();
        out.append("STL ASCII, mm: ").append(facets).append(" facets");
        // m is optional and only adds the mesh's triangle count for comparison.
        if (m != null) {
            out.append(" of ").append(m.tcount()).append(" in the solid");
        }
        out.append(", box ").append(f1(maxX - minX)).append(" x ").append(f1(maxY - minY)).append(" x ").append(f1(maxZ - minZ)).append(" mm, ");
        out.append(watertight ? "closed and wound " + (vol6 >= 0 ? "outward" : "inward")
                : (openEdges + " open edges, " + oneSided + " unpaired, " + degenerate + " flat facets"));
        out.append(", ").append(f1(Math.abs((float) vol6))).append(" mm3");
        if (badNormals > 0) {
            out.append(", ").append(badNormals).append(" facets with a bad normal");
        }
        return out.toString();
    }

    private static void vert(StringBuilder sb, float[] p, int i) {
        sb.append("    vertex ").append(f(p[i])).append(' ').append(f(p[i + 1])).append(' ').append(f(p[i + 2])).append('\n');
    }

    private static void bump(HashMap<String, Integer> map, String key) {
        Integer c = map.get(key);
        map.put(key, c == null ? 1 : c + 1);
    }

    /** Rounds a vertex to 1e-4 so that the same point read back twice gives the same key. */
    private static String key(float x, float y, float z) {
        // 1.23456 becomes 12346, so points that round to the same 1e-4 grid step share a key.
        return Math.round(x * 1e4f) + "," + Math.round(y * 1e4f) + "," + Math.round(z * 1e4f);
    }

    private static String f1(float v) {
        return String.format(Locale.US, "%.1f", v);
    }

    private static String f(float v) {
        // values that would round to zero print as plain zero, never as a negative zero
        if (Math.abs(v) < 5e-5f) {
            return "0.0000";
        }
        return String.format(Locale.US, "%.4f", v);
    }
}
