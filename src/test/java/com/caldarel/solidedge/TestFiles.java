/*
 * Test helper: writes the files a user would open, as bytes: EMF records, and the compound file
 * that holds them as the sheets of a native drawing.
 */
package com.caldarel.solidedge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TestFiles {
    private TestFiles() {
    }

    /** An EMF picture, built record by record. */
    public static final class Emf {
        private final ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);

        /** Header: bounds w x h units, frame mmW x mmH. */
        public Emf(int w, int h, int mmW, int mmH) {
            b.putInt(1).putInt(88).putInt(0).putInt(0).putInt(w).putInt(h)
                    .putInt(0).putInt(0).putInt(mmW * 100).putInt(mmH * 100).putInt(0x464D4520);
            while (b.position() < 88) b.put((byte) 0);
        }

        /** A record of 32-bit values. */
        public Emf rec(int type, int... v) {
            b.putInt(type).putInt(8 + 4 * v.length);
            for (int x : v) b.putInt(x);
            return this;
        }

        /** A POLY...16 record (bounds left zero) of x, y pairs. */
        public Emf poly16(int type, int... xy) {
            b.putInt(type).putInt(28 + 2 * xy.length).putInt(0).putInt(0).putInt(0).putInt(0).putInt(xy.length / 2);
            for (int v : xy) b.putShort((short) v);
            return this;
        }

        /** A closed rectangle outline as a POLYGON16. */
        public Emf rect(int x0, int y0, int x1, int y1) {
            return poly16(86, x0, y0, x1, y0, x1, y1, x0, y1);
        }

        public byte[] bytes() {
            rec(14, 0, 0, 20);
            byte[] out = new byte[b.position()];
            System.arraycopy(b.array(), 0, out, 0, out.length);
            return out;
        }
    }

    /** A circle of 48 x, y points round (cx, cy), anticlockwise. */
    public static float[] circle(float cx, float cy, float r) {
        float[] c = new float[96];
        for (int i = 0; i < 48; i++) {
            c[i * 2] = cx + r * (float) Math.cos(2 * Math.PI * i / 48);
            c[i * 2 + 1] = cy + r * (float) Math.sin(2 * Math.PI * i / 48);
        }
        return c;
    }

    /** A compound file (512-byte sectors, no mini stream) holding the streams named Page1, Page2, … */
    public static byte[] cfb(byte[]... streams) {
        int sectors = 2;
        for (byte[] s : streams) sectors += (s.length + 511) / 512;
        ByteBuffer b = ByteBuffer.allocate(512 * (sectors + 1)).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(0xE11AB1A1E011CFD0L).position(24);
        b.putShort((short) 0x3E).putShort((short) 3).putShort((short) 0xFFFE).putShort((short) 9).putShort((short) 6);
        b.putInt(44, 1).putInt(48, 1).putInt(56, 0).putInt(60, -2).putInt(68, -2).putInt(76, 0);
        for (int i = 1; i < 109; i++) b.putInt(76 + i * 4, -1);
        // sector 0: the FAT; sector 1: the directory; then each stream in a run of sectors
        int fat = 512, dir = 1024, next = 2;
        for (int i = 0; i < 128; i++) b.putInt(fat + i * 4, -1);
        b.putInt(fat, -3).putInt(fat + 4, -2);
        dirEntry(b, dir, "Root Entry", 5, -1, streams.length > 0 ? 1 : -1, -2, 0);
        for (int k = 0; k < streams.length; k++) {
            int n = (streams[k].length + 511) / 512;
            for (int i = 0; i < n; i++) b.putInt(fat + (next + i) * 4, i + 1 < n ? next + i + 1 : -2);
            dirEntry(b, dir + 128 * (k + 1), "Page" + (k + 1), 2, k + 1 < streams.length ? k + 2 : -1, -1, next, streams[k].length);
            System.arraycopy(streams[k], 0, b.array(), 512 * (next + 1), streams[k].length);
            next += n;
        }
        return b.array();
    }

    private static void dirEntry(ByteBuffer b, int o, String name, int type, int right, int child, int start, int size) {
        for (int i = 0; i < name.length(); i++) b.putShort(o + i * 2, (short) name.charAt(i));
        b.putShort(o + 64, (short) (name.length() * 2 + 2)).put(o + 66, (byte) type);
        b.putInt(o + 68, -1).putInt(o + 72, right).putInt(o + 76, child).putInt(o + 116, start).putInt(o + 120, size);
    }
}
