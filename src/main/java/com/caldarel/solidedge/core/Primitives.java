/*
 * Builds triangle meshes for basic solids, each centred on the origin. Every builder returns a new
 * Mesh whose pos array holds flat x,y,z triples and whose tris array holds three vertex indices
 * per triangle, indexing vertices rather than floats. Round shapes sample angles around the z axis
 * using a segment count clamped to a minimum. Sphere and torus repeat their seam column so indices
 * stay a plain row-major grid, while the ring-based builders wrap with modulo instead. The
 * builders share no state and can be called in any order.
 */
package com.caldarel.solidedge.core;

/** Parametric primitive builders. Every shape is real triangulated geometry. */
public final class Primitives {

    /**
     * w, h and d are full extents along x, y and z, halved into corner offsets; for example, w=2
     * puts corners at x=±1. The result has eight corners and twelve triangles, two per face.
     */
    public static Mesh box(float w, float h, float d) {
        float x = w / 2f;
        float y = h / 2f;
        float z = d / 2f;
        float[] pos = {
            -x, -y, -z,  x, -y, -z,  x,  y, -z,  -x,  y, -z,   // 0..3 back
            -x, -y,  z,  x, -y,  z,  x,  y,  z,  -x,  y,  z   // 4..7 front
        };
        // Triangle winding sets the normal direction: back 0,2,1 faces -z, front 4,5,6 faces +z
        // and bottom 0,1,5 faces -y, so reversing a triple flips that face.
        int[] tris = {
            0, 2, 1, 0, 3, 2,   // back
            4, 5, 6, 4, 6, 7,   // front
            0, 1, 5, 0, 5, 4,   // bottom
            1, 2, 6, 1, 6, 5,   // right
            2, 3, 7, 2, 7, 6,   // top
            3, 0, 4, 3, 4, 7    // left
        };
        Mesh m = new Mesh();
        m.pos = pos;
        m.tris = tris;
        return m;
    }

    public static Mesh cylinder(float r, float h, int seg) {
        // Fewer than 3 segments are raised to 3, which also fixes the array sizes below.
        seg = Math.max(3, seg);
        Mesh m = new Mesh();
        // Each segment has a bottom and a top ring vertex, plus the two cap centres; four
        // triangles per segment cover two for the side and one for each cap. For example, seg=8
        // gives 18 vertices and 32 triangles.
        float[] pos = new float[(seg * 2 + 2) * 3];
        int[] tris = new int[seg * 4 * 3];
        int vi = 0, ti = 0;
        for (int i = 0; i < seg; i++) {
            double a = 2 * Math.PI * i / seg;
            // Although named cz, the sine term is written as the y coordinate; height runs along
            // z.
            float cx = (float) (r * Math.cos(a)), cz = (float) (r * Math.sin(a));
            // Ring vertices are interleaved, so index 2i is on the bottom and 2i+1 is directly
            // above it, which the triangle loops rely on.
            pos[vi++] = cx; pos[vi++] = cz; pos[vi++] = -h / 2;
            pos[vi++] = cx; pos[vi++] = cz; pos[vi++] = h / 2;
        }
        for (int i = 0; i < seg; i++) {
            // The modulo joins the last segment back to vertex 0, closing the seam without
            // duplicate vertices.
            int a0 = i * 2, a1 = ((i + 1) % seg) * 2;
            tris[ti++] = a0; tris[ti++] = a1; tris[ti++] = a0 + 1;
            tris[ti++] = a1; tris[ti++] = a1 + 1; tris[ti++] = a0 + 1;
        }
        // caps
        int bc = vi / 3; pos[vi++] = 0; pos[vi++] = 0; pos[vi++] = -h / 2;
        // vi/3 converts the float cursor into a vertex index, so bc is 2*seg and tc is 2*seg+1,
        // right after the ring.
        int tc = vi / 3; pos[vi++] = 0; pos[vi++] = 0; pos[vi++] = h / 2;
        for (int i = 0; i < seg; i++) {
            int a0 = i * 2, a1 = ((i + 1) % seg) * 2;
            // Both caps fan out from their centre vertex, with opposite index order so the two
            // caps face opposite ways.
            tris[ti++] = bc; tris[ti++] = a1; tris[ti++] = a0; // bottom (facing -z)
            tris[ti++] = tc; tris[ti++] = a0 + 1; tris[ti++] = a1 + 1; // top (facing +z)
        }
        m.pos = pos; m.tris = tris; return m;
    }

    public static Mesh sphere(float r, int seg) {
        seg = Math.max(8, seg);
        // Rings get half the segments but never fewer than 6; for example, seg=16 gives 8 rings,
        // 153 vertices and 256 triangles.
        int rings = Math.max(6, seg / 2);
        Mesh m = new Mesh();
        float[] pos = new float[(rings + 1) * (seg + 1) * 3];
        int vi = 0, ti = 0;
        for (int y = 0; y <= rings; y++) {
            // phi runs from 0 at the +z pole to π at the -z pole, and theta includes 2π, so each
            // row repeats its first vertex at the end.
            double phi = Math.PI * y / rings;
            for (int x = 0; x <= seg; x++) {
                double theta = 2 * Math.PI * x / seg;
                pos[vi++] = (float) (r * Math.sin(phi) * Math.cos(theta));
                pos[vi++] = (float) (r * Math.sin(phi) * Math.sin(theta));
                pos[vi++] = (float) (r * Math.cos(phi));
            }
        }
        int[] tris = new int[rings * seg * 6];
        for (int y = 0; y < rings; y++) {
            for (int x = 0; x < seg; x++) {
                // a is the row-major index on ring y and b is the same column on the next ring;
                // the repeated seam column lets a+1 and b+1 stay on the same rows. At the poles a
                // whole row is one point, so half the triangles there have zero area.
                int a = y * (seg + 1) + x, b = a + seg + 1;
                tris[ti++] = a; tris[ti++] = b; tris[ti++] = a + 1;
                tris[ti++] = a + 1; tris[ti++] = b; tris[ti++] = b + 1;
            }
        }
        m.pos = pos; m.tris = tris; return m;
    }

    public static Mesh cone(float r, float h, int seg) {
        seg = Math.max(8, seg);
        Mesh m = new Mesh();
        // The seg base vertices are followed by the apex at index seg and the base centre at index
        // seg+1; with seg=8 these are 8 and 9.
        float[] pos = new float[(seg + 2) * 3];
        int[] tris = new int[seg * 2 * 3];
        int vi = 0, ti = 0;
        for (int i = 0; i < seg; i++) {
            double a = 2 * Math.PI * i / seg;
            pos[vi++] = (float) (r * Math.cos(a));
            pos[vi++] = (float) (r * Math.sin(a));
            pos[vi++] = -h / 2;
        }
        int ap = vi / 3; pos[vi++] = 0; pos[vi++] = 0; pos[vi++] = h / 2;
        int bc = vi / 3; pos[vi++] = 0; pos[vi++] = 0; pos[vi++] = -h / 2;
        for (int i = 0; i < seg; i++) {
            int a = i, b = (i + 1) % seg;
            // Each side triangle runs from a base edge up to the apex, and the base fan lists b
            // and a in reverse so it faces the other way.
            tris[ti++] = a; tris[ti++] = b; tris[ti++] = ap;
            tris[ti++] = bc; tris[ti++] = b; tris[ti++] = a;
        }
        m.pos = pos; m.tris = tris; return m;
    }

    public static Mesh torus(float R, float r, int seg) {
        // The ring count is at least 10 and the cross-section gets half that but never fewer than
        // 8, so seg=24 gives 12 sides and 325 vertices.
        seg = Math.max(10, seg);
        int side = Math.max(8, seg / 2);
        Mesh m = new Mesh();
        float[] pos = new float[(seg + 1) * (side + 1) * 3];
        int vi = 0, ti = 0;
        for (int i = 0; i <= seg; i++) {
            double u = 2 * Math.PI * i / seg;
            for (int j = 0; j <= side; j++) {
                double v = 2 * Math.PI * j / side;
                // R is the distance from the z axis to the tube centre and r is the tube radius;
                // v=0 lies on the outer equator, at distance R+r.
                pos[vi++] = (float) ((R + r * Math.cos(v)) * Math.cos(u));
                pos[vi++] = (float) ((R + r * Math.cos(v)) * Math.sin(u));
                pos[vi++] = (float) (r * Math.sin(v));
            }
        }
        int[] tris = new int[seg * side * 6];
        for (int i = 0; i < seg; i++) {
            for (int j = 0; j < side; j++) {
                int a = i * (side + 1) + j, b = a + side + 1;
                tris[ti++] = a; tris[ti++] = b; tris[ti++] = a + 1;
                tris[ti++] = a + 1; tris[ti++] = b; tris[ti++] = b + 1;
            }
        }
        m.pos = pos; m.tris = tris; return m;
    }

    public static Mesh pyramid(float w, float h, float d) {
        float x = w / 2f, y = h / 2f, z = d / 2f;
        // The base spans x and y at z=-d/2 and the apex sits at z=+d/2, so h sets the base's y
        // size and d sets the height.
        float[] pos = {
            -x, -y, -z,  x, -y, -z,  x,  y, -z,  -x,  y, -z,   // base 0..3
            0, 0, z                                              // apex 4
        };
        int[] tris = {
            0, 2, 1, 0, 3, 2,   // base (facing -z)
            0, 1, 4, 1, 2, 4, 2, 3, 4, 3, 0, 4   // sides
        };
        Mesh m = new Mesh();
        m.pos = pos; m.tris = tris; return m;
    }

    /**
     * w, h and d are full extents along x, y and z, giving six vertices and eight triangles.
     */
    public static Mesh wedge(float w, float h, float d) {
        float x = w / 2f, y = h / 2f, z = d / 2f;
        float[] pos = {
            -x, -y, -z,  x, -y, -z,  x,  y, -z,  -x,  y, -z,   // back face 0..3 (z=-d/2)
            -x, -y,  z,  -x,  y,  z                              // front face 4..5 (z=d/2, left edge only)
        };
        // wedge: back face full rectangle (z=-d/2), front collapses to a left-edge line (z=+d/2)
        int[] tris = {
            0, 2, 1, 0, 3, 2,         // back (facing -z)
            0, 5, 3, 0, 4, 5,         // left face (x = -w/2), quad as two triangles
            1, 2, 5, 1, 5, 4,         // slanted face joining the right back edge to the front edge
            0, 1, 4, 3, 5, 2          // bottom and top triangles closing the ends
        };
        Mesh m = new Mesh();
        m.pos = pos; m.tris = tris; return m;
    }

    public static Mesh hexPrism(float r, float h) {
        return cylinder(r, h, 6);
    }

    /** Hollow tube between radii r1 and r2, height h. */
    public static Mesh tube(float r1, float r2, float h, int seg) {
        seg = Math.max(8, seg);
        // Each angle step stores four vertices, r1 bottom and top then r2 bottom and top, and owns
        // eight triangles covering both walls and both annuli.
        float[] pos = new float[seg * 4 * 3];
        int[] tris = new int[seg * 8 * 3];
        int vi = 0, ti = 0;
        for (int i = 0; i < seg; i++) {
            double a = 2 * Math.PI * i / seg;
            float cx = (float) Math.cos(a), cz = (float) Math.sin(a);
            // r1 bottom, r1 top, r2 bottom, r2 top
            pos[vi++] = cx*r1; pos[vi++] = cz*r1; pos[vi++] = -h/2;
            pos[vi++] = cx*r1; pos[vi++] = cz*r1; pos[vi++] = h/2;
            pos[vi++] = cx*r2; pos[vi++] = cz*r2; pos[vi++] = -h/2;
            pos[vi++] = cx*r2; pos[vi++] = cz*r2; pos[vi++] = h/2;
        }
        for (int i = 0; i < seg; i++) {
            // o and n are the first vertices of this step and the next, with the modulo wrapping
            // the seam; +1 is top, and +2 and +3 are the r2 pair.
            int o = i * 4, n = ((i + 1) % seg) * 4;
            // r1 wall quad
            tris[ti++] = o; tris[ti++] = n; tris[ti++] = o + 1;
            tris[ti++] = n; tris[ti++] = n + 1; tris[ti++] = o + 1;
            // r2 wall quad
            tris[ti++] = o + 2; tris[ti++] = o + 3; tris[ti++] = n + 2;
            tris[ti++] = n + 2; tris[ti++] = o + 3; tris[ti++] = n + 3;
            // top annulus
            tris[ti++] = o + 1; tris[ti++] = n + 1; tris[ti++] = o + 3;
            tris[ti++] = n + 1; tris[ti++] = n + 3; tris[ti++] = o + 3;
            // bottom annulus
            tris[ti++] = o; tris[ti++] = o + 2; tris[ti++] = n;
            tris[ti++] = n; tris[ti++] = o + 2; tris[ti++] = n + 2;
        }
        Mesh m = new Mesh();
        m.pos = pos; m.tris = tris;
        return m;
    }

    /** Spring (helix): r = coil radius, tubeR = wire radius, pitch = rise per turn, turns = coil count. */
    public static Mesh spring(float r, float tubeR, float pitch, int turns, int seg) {
        seg = Math.max(12, seg);          // segments per turn
        // Rings are spaced seg per turn, so turns=0 leaves one ring of vertices and no triangles.
        // The wire ends stay open because no cap vertices are added.
        int totalSeg = seg * turns;
        int side = 8;                     // cross-section segments around the tube
        float[] pos = new float[(totalSeg + 1) * side * 3];
        int vi = 0;
        float totalH = pitch * turns;
        for (int i = 0; i <= totalSeg; i++) {
            double a = 2 * Math.PI * i / seg;
            float cx = (float)(r * Math.cos(a)), cy = (float)(r * Math.sin(a));
            // Height rises pitch/seg per ring, from -totalH/2 to +totalH/2; for example, pitch 2,
            // turns 3 and seg 12 step 1/6 from -3 to 3.
            float cz = -totalH / 2f + i * pitch / seg;
            // include pitch into tangent for true helix direction (rise along z)
            float px = (float)(-Math.sin(a) * r);
            float py = (float)(Math.cos(a) * r);
            float pz = (float) (pitch / (2 * Math.PI));   // rise per radian, as px and py are
            // (px,py,pz) is normalised into the unit tangent n used to orient the cross-section.
            float plen = (float)Math.sqrt(px*px + py*py + pz*pz);
            float nx = px/plen, ny = py/plen, nz = pz/plen;
            // two perpendicular vectors to the helix tangent
            float ux = -ny, uy = nx, uz = 0;
            float ulen = (float)Math.sqrt(ux*ux + uy*uy + uz*uz);
            // When r is 0 the tangent points straight along z and u would have zero length, so the
            // x axis is used instead.
            if (ulen < 1e-5f) { ux = 1; uy = 0; uz = 0; ulen = 1; }
            ux /= ulen; uy /= ulen; uz /= ulen;
            // v is the cross product n×u, the unit vector completing the frame, so cos·u plus
            // sin·v traces a circle of radius tubeR around the helix point.
            float vx = ny*uz - nz*uy, vy = nz*ux - nx*uz, vz = nx*uy - ny*ux;
            for (int j = 0; j < side; j++) {
                double b = 2 * Math.PI * j / side;
                float cb = (float)Math.cos(b), sb = (float)Math.sin(b);
                pos[vi++] = cx + tubeR*(ux*cb + vx*sb);
                pos[vi++] = cy + tubeR*(uy*cb + vy*sb);
                pos[vi++] = cz + tubeR*(uz*cb + vz*sb);
            }
        }
        int[] tris = new int[totalSeg * side * 6];
        int ti = 0;
        for (int i = 0; i < totalSeg; i++) {
            for (int j = 0; j < side; j++) {
                // Ring i occupies indices i*side to i*side+side-1; a and b are neighbours on this
                // ring, c and d the matching pair on the next, and the modulo closes each ring.
                int a = i * side + j, b = i * side + ((j + 1) % side);
                int c = (i + 1) * side + j, d = (i + 1) * side + ((j + 1) % side);
                tris[ti++] = a; tris[ti++] = b; tris[ti++] = c;
                tris[ti++] = b; tris[ti++] = d; tris[ti++] = c;
            }
        }
        Mesh m = new Mesh();
        m.pos = pos; m.tris = tris;
        return m;
    }
}
