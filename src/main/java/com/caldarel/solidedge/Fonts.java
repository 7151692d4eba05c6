/*
 * Creates one bold typeface lazily and caches it statically for every later caller.
 */
package com.caldarel.solidedge;

import android.content.Context;
import android.graphics.Typeface;

/** App fonts: Gelasio Bold for the SolidEdge wordmark, loaded once, lazily,
 *  from assets/fonts, with a bold serif fallback. */
public final class Fonts {

    private static Typeface bold;
    public static Typeface heavy(Context ctx) {
        if (bold == null) {
            // Any failure, such as a missing asset, falls back to the system bold serif, which is
            // cached too, so loading is never retried.
            try { bold = Typeface.createFromAsset(ctx.getAssets(), "fonts/Gelasio-Bold.ttf"); }
            catch (Throwable t) { bold = Typeface.create("serif", Typeface.BOLD); }
        }
        return bold;
    }

}
