/*
 * Displays one Emf.Page as a sheet that can be dragged and pinch-zoomed, and acts as the
 * Sheet.Painter that Sheet.paint drives from onDraw. A page point lands at pan + coordinate × base
 * × zoom pixels: fit() takes base and pan from Sheet.fit, while touch and zoomBy change only zoom
 * and pan. The Painter callbacks draw through the canvas field, which is set only inside onDraw,
 * so they work only while Sheet.paint runs there.
 */
package com.caldarel.solidedge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.caldarel.solidedge.core.Emf;
import com.caldarel.solidedge.core.Sheet;

public class SheetView extends View implements Sheet.Painter {

    private Emf.Page page;
    /**
     * base is the fitted page-to-pixel scale, zoom multiplies it within 0.2–40, and panX/panY are
     * the pixel position of the page origin.
     */
    private float base = 1f, zoom = 1f, panX = 0, panY = 0;
    private float lastX, lastY;
    /** px at the bottom of the view that the sheet is fitted above. */
    private float bottomInset = 0;
    private final ScaleGestureDetector scaleDetector;

    private final Path path = new Path();
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas canvas;          // set for the duration of onDraw
    /**
     * Saves opened by clip(), only ever 0 or 1; onDraw unwinds it before its own restore so saves
     * and restores stay balanced.
     */
    private int clipDepth = 0;

    public SheetView(Context c) {
        super(c);
        setBackgroundColor(Ui.BG);
        pStroke.setStyle(Paint.Style.STROKE);
        scaleDetector = new ScaleGestureDetector(c,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    float old = zoom;
                    zoom = Math.max(0.2f, Math.min(40f, zoom * d.getScaleFactor()));
                    // For example, zoom going from 1 to 2 with focus x 100 and panX 0 gives k = 2
                    // and panX = 100 − 100 × 2 = −100, so the page point at pixel 100 stays there.
                    // At a clamp limit k is 1 and the pan does not change.
                    float k = zoom / old;
                    // keep the content under the pinch focus point
                    panX = d.getFocusX() - (d.getFocusX() - panX) * k;
                    panY = d.getFocusY() - (d.getFocusY() - panY) * k;
                    invalidate();
                    return true;
                }
            });
    }

    public void setPage(Emf.Page p) {
        page = p;
        // These are reset here because fit() returns without touching them when p is null.
        zoom = 1f; panX = 0; panY = 0;
        fit();
        invalidate();
    }

    public Emf.Page page() { return page; }

    /** Multiply the current zoom around the view centre. Keeps the user
     *  inside the pinch's zoom range. */
    public void zoomBy(float f) {
        int w = getWidth(), h = getHeight();
        if (w <= 0) w = getResources().getDisplayMetrics().widthPixels;
        if (h <= 0) h = getResources().getDisplayMetrics().heightPixels;
        float old = zoom;
        zoom = Math.max(0.2f, Math.min(40f, zoom * f));
        float k = zoom / old;
        panX = w / 2f - (w / 2f - panX) * k;
        panY = h / 2f - (h / 2f - panY) * k;
        invalidate();
    }

    public void setBottomInset(float px) {
        // An unchanged inset skips the refit, since fit() throws away the user's zoom and pan.
        if (bottomInset == px) return;
        bottomInset = px;
        fit();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (page != null) fit();
    }

    /** Current zoom level. */
    public float zoomLevel() { return zoom; }

    public void fit() {
        int w = getWidth(), h = getHeight();
        if (w <= 0) w = getResources().getDisplayMetrics().widthPixels;
        if (h <= 0) h = getResources().getDisplayMetrics().heightPixels;
        if (page == null) return;
        int dpPx = Ui.dp(getContext(), 10);
        // The height excludes the bottom inset and is floored at 1 px, and dpPx is a 10 dp margin.
        // The result is read as {scale, panX, panY}.
        float[] t = Sheet.fit(page, w, Math.max(1, h - bottomInset), dpPx);
        base = t[0]; zoom = 1f; panX = t[1]; panY = t[2];
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        scaleDetector.onTouchEvent(e);
        // Multi-finger events go only to the scale detector, so a pinch does not also drag the
        // sheet. The finger left after a pinch drags on from where it is.
        if (e.getPointerCount() > 1) {
            if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                int k = e.getActionIndex() == 0 ? 1 : 0; lastX = e.getX(k); lastY = e.getY(k); }
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX(); lastY = e.getY(); return true;
            case MotionEvent.ACTION_MOVE:
                panX += e.getX() - lastX; panY += e.getY() - lastY;
                lastX = e.getX(); lastY = e.getY(); invalidate(); return true;
        }
        return true;
    }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(Ui.BG);
        if (page == null) return;
        float s = base * zoom;                 // page units → pixels
        c.save();
        c.translate(panX, panY);
        // Translating before scaling puts page coordinates at pan + coordinate × s in pixels, and
        // every Painter call below inherits this.
        c.scale(s, s);
        // a white sheet behind the page content
        float[] b = page.contentBounds();
        pFill.setColor(0xFFFFFFFF);
        c.drawRect(b[0] - 2, b[1] - 2, b[2] + 2, b[3] + 2, pFill);
        // The Painter callbacks read this field, so it must be set before Sheet.paint runs, and
        // clipDepth must be cleared of any earlier frame.
        this.canvas = c;
        clipDepth = 0;
        Sheet.paint(page, this);               // shared renderer
        while (clipDepth > 0) { c.restore(); clipDepth--; }  // close any open clip
        c.restore();
    }

    // ---- Sheet.Painter ----
    @Override public void pathStart() { path.reset(); }
    @Override public void moveTo(float x, float y) { path.moveTo(x, y); }
    @Override public void lineTo(float x, float y) { path.lineTo(x, y); }
    @Override public void closePath() { path.close(); }

    @Override public void clip(float[] pts) {
        // A new clip replaces the previous one rather than intersecting it. Fewer than six floats
        // (three points) leaves drawing unclipped.
        while (clipDepth > 0) { canvas.restore(); clipDepth--; }
        if (pts == null || pts.length < 6) return;
        canvas.save();
        clipDepth++;
        Path cp = new Path();
        cp.moveTo(pts[0], pts[1]);
        for (int i = 2; i + 1 < pts.length; i += 2) cp.lineTo(pts[i], pts[i + 1]);
        cp.close();
        canvas.clipPath(cp);
    }

    @Override public void stroke(int argb, float wPx) {
        // The width is in the canvas's current units, so the scale set in onDraw multiplies it.
        pStroke.setColor(argb);
        // a small floor keeps very thin lines visible
        pStroke.setStrokeWidth(Math.max(0.6f, wPx));
        canvas.drawPath(path, pStroke);
    }

    @Override public void fill(int argb) {
        pFill.setColor(argb);
        // pFill is shared with the white sheet in onDraw, so its style is set on every call.
        pFill.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, pFill);
    }

    @Override public void text(float lx, float ly, float hPx, float angle,
            int align, int argb, boolean bold, String family, float widthPx,
            String s) {
        pText.setColor(argb);
        pText.setTextSize(Math.max(1f, hPx));
        boolean iso = family != null && family.toLowerCase().contains("iso");
        pText.setTypeface(iso
                ? Typeface.create("sans-serif-condensed", bold ? Typeface.BOLD : Typeface.NORMAL)
                : Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        float tw = pText.measureText(s);
        // This squeeze makes the text span widthPx, held within 0.35–3. For example, widthPx 60
        // over a measured 40 gives 1.5. With no width, or text that measures 0, it stays 1.
        float fit = (widthPx > 0 && tw > 0)
                ? Math.max(0.35f, Math.min(3f, widthPx / tw)) : 1f;
        // EMF anchors text at the string centre (TA_CENTER) or right edge
        // (TA_RIGHT) rather than its left edge
        float x0 = (align & 6) == 6 ? lx - tw * fit / 2f
                 : (align & 2) != 0 ? lx - tw * fit : lx;
        // The rotation pivots on the anchor before the shift to x0, and the squeeze comes after
        // the shift, so it stretches from the text's start; the anchor therefore measures the
        // squeezed width. For lx 100 and tw 40 at fit 1, centred text starts at 80 and
        // right-aligned text at 60.
        canvas.save();
        if (angle != 0) canvas.rotate(angle, lx, ly);
        canvas.translate(x0, ly);
        canvas.scale(fit, 1f);
        canvas.drawText(s, 0, 0, pText);
        canvas.restore();
    }
}
