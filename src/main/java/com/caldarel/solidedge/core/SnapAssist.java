/*
 * Wraps Sketch.Doc.snap with memory that lasts for one drag. press resets and probes. follow and
 * followFrom first test whether the held point still holds, then apply the speed gate, and only
 * then probe again. The state is one held point (stuck, sx, sy, kind), written only by catchIt and
 * cleared by reset. One instance therefore serves one drag at a time, and press must open each
 * drag.
 */
package com.caldarel.solidedge.core;

/**
 * Makes the cursor <em>catch</em> a snap point instead of passing over it, and stick there until it
 * is dragged clearly away.
 *
 * <p>Once a point is caught it <em>holds</em>: later samples inside an escape zone (larger than
 * the catch zone) stay on the point.</p>
 *
 * <p>The catch is speed-gated: at or above {@link #FAST_DP_PER_MS} the finger is taken as
 * passing rather than aiming, and no new catch forms.</p>
 */
public final class SnapAssist {

    /** Finger speed in dp/ms at or above which a sample reads as passing rather than aiming. */
    public static final float FAST_DP_PER_MS = 1.1f;

    /** Catch-zone radius in device pixels. */
    public static final float CATCH_DP = 18f;
    /** Escape radius is larger so a catch doesn't chatter at the boundary. */
    public static final float HOLD_FACTOR = 2.4f;

    private boolean stuck;
    private float sx, sy; // held snap position
    /**
     * Taken from the third value of the snap probe; 0 means nothing is caught.
     */
    private int kind;

    /** Forget any held snap (call at the start of each new drag). */
    public void reset() { stuck = false; kind = 0; sx = sy = 0f; }

    /** Whether a point is currently held. */
    public boolean stuck() { return stuck; }

    /** The held point's kind (0 when not held). */
    public int kind() { return kind; }

    /** A new array with the held point's position. */
    public float[] point() { return new float[]{ sx, sy }; }

    /**
     * Begin a drag at world point {@code (wx, wy)}. {@code dp} is the catch threshold in
     * world units.
     *
     * @return {@code [x, y, kind]}: the nearest snap within the catch zone, else {@code (wx,wy)}.
     */
    public float[] press(Sketch.Doc doc, float wx, float wy, float dp) {
        reset();
        // Resets first so a point held from the previous drag cannot carry over.
        return catchIt(doc.snap(wx, wy, dp), wx, wy);
    }

    /** Begin a drag with an anchor point {@code (ax, ay)} passed to the snap. */
    public float[] press(Sketch.Doc doc, float wx, float wy, float dp, float ax, float ay) {
        reset();
        return catchIt(doc.snap(wx, wy, dp, ax, ay), wx, wy);
    }

    /**
     * Continue a drag to {@code (wx, wy)}.
     *
     * @param speed finger speed in dp/ms. At or above {@link #FAST_DP_PER_MS} the cursor is
     *              passing rather than aiming: no new catch. A negative or NaN speed is
     *              treated as aiming.
     * @return the display point: the held snap while within the escape zone, else the nearest
     *         snap within the catch zone, else {@code (wx,wy)}.
     */
    public float[] follow(Sketch.Doc doc, float wx, float wy, float dp, float speed) {
        if (holds(wx, wy, dp)) return new float[]{ sx, sy, kind };
        // The hold test runs before this speed gate, so a fast drag inside the escape zone still
        // reports the held point. A NaN or negative speed fails this comparison and falls through
        // to a probe.
        if (speed >= FAST_DP_PER_MS) return new float[]{ wx, wy, 0 };
        return catchIt(doc.snap(wx, wy, dp), wx, wy);
    }

    /**
     * Continue a drag with an anchor point {@code (ax, ay)}. Returned kind values match {@link #follow}.
     *
     * @param speed finger speed in dp/ms, as {@link #follow} takes it.
     */
    public float[] followFrom(Sketch.Doc doc, float wx, float wy, float dp, float speed, float ax,
            float ay) {
        if (holds(wx, wy, dp)) return new float[]{ sx, sy, kind };
        if (speed >= FAST_DP_PER_MS) return new float[]{ wx, wy, 0 };
        return catchIt(doc.snap(wx, wy, dp, ax, ay), wx, wy);
    }

    /** @return true when the held point survives and should be reported for {@code (wx,wy)}. */
    private boolean holds(float wx, float wy, float dp) {
        if (!stuck) return false;
        // The escape radius is dp × 2.4. With dp = 5 world units, a caught point holds until the
        // cursor is more than 12 units away.
        if (Math.hypot(wx - sx, wy - sy) <= dp * HOLD_FACTOR) return true;
        // Letting go clears all held state, so the caller then probes again from the raw point.
        reset(); // dragged off cleanly: let go
        return false;
    }

    /** Turn the nearest-snap probe into a held catch, or pass the raw point through. */
    private float[] catchIt(float[] n, float wx, float wy) {
        if (n == null) return new float[]{ wx, wy, 0 };
        // A probe with kind 0 is returned as given but not held, so the next sample probes again.
        if (n[2] != 0) { stuck = true; sx = n[0]; sy = n[1]; kind = (int) n[2]; }
        return new float[]{ n[0], n[1], n[2] };
    }
}
