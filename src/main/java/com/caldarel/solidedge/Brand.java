/*
 * Builds the wordmark as a horizontal row of two styled text views that share one typeface from
 * Fonts.heavy, with an empty spacer view between them.
 */
package com.caldarel.solidedge;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The SolidEdge wordmark: "Solid" in the text colour, "Edge" in gold. */
public class Brand {

    /** The build tag, e.g. "SE_V_51". Never translated. */
    public static final String VERSION = "SE_V_51";

    public static LinearLayout view(Context ctx, float textSizePx) {
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Forced left-to-right so "Solid" always stays before "Edge", even when the surrounding
        // layout runs right-to-left, as it can with the Arabic strings the app shows.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Fetched once and applied to both halves so they always match.
        Typeface heavy = Fonts.heavy(ctx);
        TextView solid = Ui.text(ctx, "Solid", textSizePx,
                Ui.TEXT, true);
        solid.setTypeface(heavy);
        TextView edge = Ui.text(ctx, "Edge", textSizePx,
                Ui.GOLD, true);
        edge.setTypeface(heavy);

        row.addView(solid);
        // a gap between the two halves
        View gap = new View(ctx);
        row.addView(gap, Ui.lp(Ui.dp(ctx, 8f), 1));
        row.addView(edge);
        return row;
    }
}
