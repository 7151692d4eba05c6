/*
 * Stores a mesh as flat arrays in which triangles and line segments refer to vertices by index
 * into pos. All counts are derived from the array lengths, so each array must hold whole groups of
 * 3, 3 or 2.
 */
package com.caldarel.solidedge.core;

/**
 * A renderable mesh: vertex positions (x,y,z triples), triangle indices (3 per
 * triangle, into the vertex array), and line segments (2 vertex indices each).
 */
public class Mesh {
    public float[] pos = new float[0];   // x,y,z per vertex
    public int[] tris = new int[0];      // 3 vertex indices per triangle
    public int[] lines = new int[0];     // 2 vertex indices per edge segment

    public int vcount() { return pos.length / 3; }
    public int tcount() { return tris.length / 3; }
    public int lcount() { return lines.length / 2; }
    /**
     * A mesh that has vertices but no triangles or lines counts as empty.
     */
    public boolean isEmpty() { return vcount() == 0 || (tcount() == 0 && lcount() == 0); }

    /** world bounds as [minX,minY,minZ,maxX,maxY,maxZ] */
    public float[] bounds() {
        // With no vertices, an all-zero box is returned instead of the sentinel extremes.
        if (vcount() == 0) return new float[] { 0, 0, 0, 0, 0, 0 };
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        // Every stored vertex counts, including ones no triangle or line uses.
        for (int i = 0; i < pos.length; i += 3) {
            float x = pos[i], y = pos[i + 1], z = pos[i + 2];
            if (x < minX) minX = x; if (x > maxX) maxX = x;
            if (y < minY) minY = y; if (y > maxY) maxY = y;
            if (z < minZ) minZ = z; if (z > maxZ) maxZ = z;
        }
        return new float[] { minX, minY, minZ, maxX, maxY, maxZ };
    }
}
