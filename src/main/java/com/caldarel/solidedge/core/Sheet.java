/*
 * Replays a parsed page onto a host-supplied Painter, shapes first and then texts. It also
 * computes the scale and offset that frame the page's content on a surface of a given size.
 */
package com.caldarel.solidedge.core;

/**
 * Paints a vector page through a {@link Painter}.
 */
public final class Sheet {

    /** The host's drawing surface. */
    public interface Painter {
        void pathStart();
        void moveTo(float x, float y);
        void lineTo(float x, float y);
        void closePath();
        void fill(int argb);
        void stroke(int argb, float width);
        /** Store a clip rect; null clears it. */
        void clip(float[] rect);
        void text(float x, float y, float px, float rotDeg, int align, int argb,
                  boolean bold, String face, float advW, String s);
    }

    public static void paint(Emf.Page page, Painter p) {
        if (page == null || p == null) return;
        float[] curClip = null;
        for (Emf.Shape sh : page.shapes) {
            // Clips are compared by reference, so p.clip runs only when a shape carries a
            // different array from the last one. The check comes before the point test, so a
            // skipped shape still updates the clip.
            if (sh.clip != curClip) { curClip = sh.clip; p.clip(curClip); }
            if (sh.pts == null || sh.pts.length < 4) continue;
            p.pathStart();
            p.moveTo(sh.pts[0], sh.pts[1]);
            // Points are flat x,y pairs; the i + 1 bound drops a trailing odd value.
            for (int i = 2; i + 1 < sh.pts.length; i += 2) p.lineTo(sh.pts[i], sh.pts[i + 1]);
            if (sh.closed) p.closePath();
            if (sh.fill) p.fill(sh.fillColor);
            if (sh.width > 0) p.stroke(sh.stroke, sh.width);
        }
        for (Emf.Text t : page.texts) {
            if (t.s == null || t.s.isEmpty()) continue;
            if (t.clip != curClip) { curClip = t.clip; p.clip(curClip); }
            p.text(t.x, t.y, t.size, t.rot, t.align, t.color, t.bold, t.face, t.adv, t.s);
        }
        // Clears the clip so the painter is left unclipped for whatever draws next.
        p.clip(null);
    }

    /** {@code [scale, offX, offY]} that centres the page's drawn content in a W×H surface. */
    public static float[] fit(Emf.Page page, float w, float h, float pad) {
        float[] b = page.contentBounds();
        float pw = Math.max(1f, b[2] - b[0]), ph = Math.max(1f, b[3] - b[1]);
        float s = Math.min((w - pad * 2) / pw, (h - pad * 2) / ph);
        if (s <= 0) s = 1;
        // Example: bounds [10, 20, 110, 70] on a 400 by 300 surface with pad 10 give s =
        // min(380/100, 280/50) = 3.8. The offsets are 10 − 38 = −28 and 55 − 76 = −21, so x = 10
        // maps to 10 and x = 110 maps to 390.
        return new float[]{ s, (w - pw * s) / 2 - b[0] * s, (h - ph * s) / 2 - b[1] * s };
    }
}
