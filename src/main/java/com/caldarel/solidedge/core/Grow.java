/*
 * Append helpers for arrays paired with a count that the caller keeps. fadd and iadd write at
 * index n, first doubling capacity (to at least 64) when full, and return the array to keep using.
 * fit copies the first n values into an exactly sized array. Callers must store the returned array
 * and raise their own count.
 */
package com.caldarel.solidedge.core;

/**
 * Small array-growth helpers shared by the parsers.
 */
public final class Grow {

    public static float[] fadd(float[] a, int n, float v) {
        if (n >= a.length) {
            // For example, a full 64-slot array grows to 128 before the write, and an empty one
            // grows to 64.
            float[] b = new float[Math.max(64, a.length * 2)];
            System.arraycopy(a, 0, b, 0, n);
            a = b;
        }
        a[n] = v;
        return a;
    }

    public static int[] iadd(int[] a, int n, int v) {
        if (n >= a.length) {
            int[] b = new int[Math.max(64, a.length * 2)];
            System.arraycopy(a, 0, b, 0, n);
            a = b;
        }
        a[n] = v;
        return a;
    }

    public static float[] fit(float[] b, int n) {
        // Throws if n is larger than b.length.
        float[] c = new float[n]; System.arraycopy(b, 0, c, 0, n); return c;
    }

    public static int[] fit(int[] b, int n) {
        int[] c = new int[n]; System.arraycopy(b, 0, c, 0, n); return c;
    }
}
