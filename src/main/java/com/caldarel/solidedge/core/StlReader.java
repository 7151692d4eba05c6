/*
 * Reads STL, ASCII or binary, into a Mesh of welded vertices. parse tells the two apart itself: a
 * file is binary when its 80-byte header and count give 84 + 50 x count bytes that fit the data,
 * even when the header starts with "solid". Equal corners share one vertex, so neighbouring
 * triangles share indices. readAll buffers a whole stream for Loader, whatever the file type.
 */
package com.caldarel.solidedge.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** STL (ASCII and binary) to Mesh. */
public final class StlReader {

    private StlReader() {
    }

    /** Reads the stream to its end into an array of exactly that length; the stream stays open. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(64 * 1024);
        byte[] tmp = new byte[64 * 1024];
        int n;
        while ((n = in.read(tmp)) != -1) buf.write(tmp, 0, n);
        return buf.toByteArray();
    }

    public static Mesh parse(byte[] data) {
        Weld w = new Weld();
        long count = data.length >= 84 ? (le(data, 80) & 0xFFFFFFFFL) : 0;
        // Loader's sniff lets a binary file be up to 2 bytes short: the last record may lack its
        // attribute bytes, so only records whose 48 bytes of floats are present are read.
        if (count > 0 && 84 + 50 * count <= data.length + 2L) {
            for (long i = 0; i < count && 84 + 50 * i + 48 <= data.length; i++) {
                int o = (int) (84 + 50 * i + 12);
                float[] t = new float[9];
                for (int k = 0; k < 9; k++) t[k] = Float.intBitsToFloat(le(data, o + 4 * k));
                w.tri(t);
            }
        } else {
            String[] tok = new String(data, StandardCharsets.US_ASCII).trim().split("\\s+");
            float[] t = new float[9];
            int corners = 0;
            for (int i = 0; i + 3 < tok.length; i++) {
                if (!tok[i].equalsIgnoreCase("vertex")) continue;
                for (int k = 0; k < 3; k++) {
                    try { t[corners * 3 + k] = Float.parseFloat(tok[i + 1 + k]); }
                    catch (NumberFormatException e) { t[corners * 3 + k] = Float.NaN; }
                }
                i += 3;
                if (++corners == 3) { w.tri(t); corners = 0; }
            }
        }
        Mesh m = new Mesh();
        m.pos = Grow.fit(w.pos, w.nPos);
        m.tris = Grow.fit(w.tris, w.nTri);
        return m;
    }

    private static int le(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }

    /** Welds corners with equal coordinates into one vertex through an open-addressed table. */
    private static final class Weld {
        float[] pos = new float[0];
        int[] tris = new int[0];
        int nPos, nTri;
        int[] slots = filled(1 << 10);

        void tri(float[] t) {
            // A facet with a non-finite coordinate is skipped whole.
            for (float v : t) if (Float.isNaN(v) || Float.isInfinite(v)) return;
            for (int k = 0; k < 9; k += 3) tris = Grow.iadd(tris, nTri++, id(t[k] + 0f, t[k + 1] + 0f, t[k + 2] + 0f));
        }

        int id(float x, float y, float z) {
            // Adding 0f above folds -0 into 0, so the bit patterns of equal values match.
            int h = Float.floatToIntBits(x) * 73856093 ^ Float.floatToIntBits(y) * 19349663 ^ Float.floatToIntBits(z) * 83492791;
            int mask = slots.length - 1;
            for (int s = h & mask; ; s = (s + 1) & mask) {
                int v = slots[s];
                if (v < 0) {
                    slots[s] = nPos / 3;
                    pos = Grow.fadd(pos, nPos++, x);
                    pos = Grow.fadd(pos, nPos++, y);
                    pos = Grow.fadd(pos, nPos++, z);
                    if (nPos / 3 * 2 > slots.length) rehash();
                    return nPos / 3 - 1;
                }
                if (pos[v * 3] == x && pos[v * 3 + 1] == y && pos[v * 3 + 2] == z) return v;
            }
        }

        void rehash() {
            int n = nPos / 3;
            nPos = 0;
            slots = filled(slots.length * 2);
            float[] old = pos;
            pos = new float[old.length];
            for (int v = 0; v < n; v++) id(old[v * 3], old[v * 3 + 1], old[v * 3 + 2]);
        }

        static int[] filled(int n) {
            int[] a = new int[n];
            Arrays.fill(a, -1);
            return a;
        }
    }
}
