/*
 * Shows either a 3D mesh drawn through Render3D or a 2D vector drawing from Flat2D, never both,
 * because setMesh clears flat and setFlat clears mesh. Touch, pinch, mouse wheel, mouse buttons
 * and arrow keys change either the shared Render3D.Cam (yaw, pitch, zoom, pan, section) for a mesh
 * or the s2d/tx/ty transform for a drawing, then call invalidate so onDraw repaints. onDraw paints
 * a grid, then the mesh, the drawing or an empty-state message, and last the orientation cube,
 * whose size and position it stores for later hit tests. Mesh zoom fitting is deferred: needsFit
 * is set, and applyFit runs in the next draw3d, once the view size is known.
 */
package com.caldarel.solidedge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.caldarel.solidedge.core.Flat2D;
import com.caldarel.solidedge.core.Mesh;
import com.caldarel.solidedge.core.Render3D;

/**
 * النموذج (3D بإسقاط برمجي) + مخطط (2D رسم متجهي).
 *
 *  - ماوس: تمرير=زوم، زر وسطي=بان، زر أيمن=قائمة.
 *  - لوحة مفاتيح: أسهم=دوران (أو بان في المخطط)، Esc=إيزو، Enter=ملاءمة.
 *  - مكعّب البوصلة (أعلى-أمام-يمين): نقر على وجه يضبط الكاميرا.
 *
 * لمس: سحب=دوران/بان، قرص=زوم، ضغط مطوّل=قائمة.
 */
public class ModelView extends View {

    /**
     * Called after setView, fit, wheel zoom, arrow-key rotation and the end of a plain drag; pinch
     * zoom, button panning and 2D arrow panning do not call it.
     */
    public interface Listener { void onViewChanged(); }

    /**
     * The only camera, handed to Render3D.render each frame; it also holds the section settings
     * and colors and is returned by cam(), so outside code can change it.
     */
    private final Render3D.Cam cam = new Render3D.Cam();
    private Mesh mesh;
    /**
     * Kept in step with shade by setShade and passed to Render3D.render as its wireframe flag.
     */
    private boolean wireframe = false;
    /**
     * Reused between frames and recreated only when the framebuffer size reported by Render3D
     * changes.
     */
    private Bitmap faceBitmap;
    public static final int SHADE_WIRE  = 0;
    public static final int SHADE_SOLID = 1;
    public static final int SHADE_GHOST = 2;   // نصف شفاف
    /**
     * Always one of the SHADE_ constants, because setShade turns any other value into SHADE_SOLID.
     */
    private int shade = SHADE_SOLID;
    private int baseColor = 0xCBD2DB;

    private Flat2D flat;
    /**
     * The 2D transform maps drawing point (x, y) to screen (tx + x*s2d, ty - y*s2d), since draw2d
     * scales Y by -s2d.
     */
    private float s2d = 1f, tx = 0, ty = 0;
    /**
     * Bounds of the current drawing, cached by setFlat and read by fit2d.
     */
    private float minX, minY, maxX, maxY;

    private final Paint pGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTri  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pFlat = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path  path  = new Path();

    private final ScaleGestureDetector scale;
    private float lastX, lastY;
    /**
     * Starts true, so the first mesh drawn is fitted; applyFit clears it.
     */
    private boolean needsFit = true;
    private final Path cubePath = new Path();
    private final Paint pCube = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pCubeFace = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pCubeText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Written by drawCube on every frame and read by overCube and cubeFaceAt; they stay zero until
     * the cube has been drawn once.
     */
    private float cubeCX, cubeCY, cubeH;
    /**
     * True while a gesture that began over the cube is running; it blocks rotation and the delayed
     * long-press callback.
     */
    private boolean cubeTap = false;
    /**
     * Face picked at ACTION_DOWN and applied at ACTION_UP only if the pointer is still over the
     * cube.
     */
    private String cubeFace = "ISO";
    private long downAt; private boolean longFired; private float downX, downY;
    /**
     * The drag's unsnapped angles, so that in ortho small steps add up to a quarter turn.
     */
    private float dragYaw, dragPitch;
    /**
     * Run on a long press and on a secondary-button press; may be null.
     */
    public Runnable onLongPress;

    private Listener listener;
    /**
     * mousePan is set by a tertiary-button press and cleared on release; panLX/panLY hold the last
     * pointer position, so each move pans by its own delta.
     */
    private boolean mousePan; private float panLX, panLY;

    public void setMesh(Mesh m) {
        mesh = m; flat = null;
        // Zoom is not fitted here, because the view may not have a size yet; needsFit makes the
        // next draw3d do it.
        cam.reset(); s2d = 1f; tx = 0; ty = 0;
        needsFit = true; invalidate();
    }

    public void setFlat(Flat2D f) {
        flat = f; mesh = null;
        // The bounds array is read as minX, minY, maxX, maxY; fit2d runs at once and falls back to
        // display size if the view is not laid out yet.
        float[] b = f.bounds(); minX = b[0]; minY = b[1]; maxX = b[2]; maxY = b[3];
        fit2d(); invalidate();
    }

    public int  shade() { return shade; }
    /**
     * Any value other than WIRE or GHOST becomes SOLID; for example, setShade(7) gives SHADE_SOLID
     * with wireframe false.
     */
    public void setShade(int s) { shade = (s==SHADE_WIRE||s==SHADE_GHOST) ? s : SHADE_SOLID; wireframe = (shade==SHADE_WIRE); invalidate(); }
    public void setWireframe(boolean w) { setShade(w ? SHADE_WIRE : SHADE_SOLID); }
    public boolean isWireframe() { return shade == SHADE_WIRE; }
    public void setListener(Listener l) { listener = l; }
    /**
     * featureEdges is computed again on every call; its array length is halved to count edges.
     */
    public Mesh mesh() { return mesh; } public int edgeCount(){ return mesh==null?0:Render3D.featureEdges(mesh).length/2; }
    public Flat2D flat() { return flat; }

    public void setView(String name) {
        // For a drawing the name is ignored and the drawing is refitted, without notifying the
        // listener.
        if (flat != null) { fit2d(); invalidate(); return; }
        // Angles are radians (RIGHT uses PI/2). Any unknown name, including "ISO", takes the last
        // branch. TOP's pitch of 1.45 equals the pitch clamp used by drags and keys.
        if      (name.equals("TOP"))   { cam.yaw = 0f;            cam.pitch = 1.45f; }
        else if (name.equals("FRONT")) { cam.yaw = 0f;            cam.pitch = 0f; }
        else if (name.equals("RIGHT")) { cam.yaw = (float)(Math.PI/2); cam.pitch = 0f; }
        else                           { cam.yaw = 0.68f;         cam.pitch = 0.46f; }
        cam.panX = 0; cam.panY = 0;           // صفّر الإزاحة
        needsFit = true; invalidate();       // أعد ملاءمة الزوم كلما تغيّر الاتجاه
        if (listener != null) listener.onViewChanged();
    }

    /**
     * For a mesh only the pan is cleared and a refit is flagged; yaw and pitch stay as they are.
     */
    public void fit() {
        if (flat != null) fit2d();
        else { cam.panX = 0; cam.panY = 0; needsFit = true; }
        invalidate(); if (listener != null) listener.onViewChanged();
    }

    /**
     * Example with pad 50 on a 1000x800 view and bounds x 0..100, y 0..50: s = min(900/100,
     * 700/50) = 9, tx = (1000-900)/2 = 50, ty = (800-450)/2 + 50*9 = 625, so y=0 lands at 625 and
     * y=50 at 175.
     */
    private void fit2d() {
        int w = getWidth(), h = getHeight();
        if (w<=0) w = getResources().getDisplayMetrics().widthPixels;
        if (h<=0) h = getResources().getDisplayMetrics().heightPixels;
        float pad = Ui.dp(getContext(), 28);
        // The 1e-4 floor keeps a point or a zero-height line from dividing by zero.
        float bw = Math.max(1e-4f, maxX-minX), bh = Math.max(1e-4f, maxY-minY);
        float s = Math.min((w-2*pad)/bw, (h-2*pad)/bh);
        s2d = s;
        tx = (w - bw*s)/2f - minX*s;
        // maxY*s is added because Y is flipped, which puts the top edge maxY at (h - bh*s)/2.
        ty = (h - bh*s)/2f + maxY*s;
    }

    /**
     * When true, key and drag rotation snap yaw and pitch to multiples of 1.5707964, a quarter
     * turn in radians.
     */
    public boolean ortho = false;
    public void setOrtho(boolean o) { ortho = o; invalidate(); }

    /**
     * Stored as a percentage; the offset in model units goes to cam.sectOff.
     */
    private float sectPos = 0f;   // نسبة مئوية من نصف المدى (-95..95)
    /** مقطع: axis 0=X 1=Y 2=Z (-1 ملغى)، pos -95..95. flip=معكوس، spacing=فجوة. */
    public void setSection(int axis, float pos, boolean flip, float spacing) {
        // A negative axis or a missing mesh turns the section off; flip and spacing in cam are
        // left unchanged.
        if (axis < 0 || mesh == null) { cam.sectAxis = -1; sectPos = 0; invalidate(); return; }
        // Bounds are read as minX, minY, minZ, maxX, maxY, maxZ, as size() also does.
        float[] b = mesh.bounds();
        float half;
        if      (axis == 0) half = (b[3]-b[0]) * 0.5f;
        else if (axis == 1) half = (b[4]-b[1]) * 0.5f;
        else                half = (b[5]-b[2]) * 0.5f;
        sectPos = Math.max(-95f, Math.min(95f, pos));
        // Example: an X extent of 200 gives half = 100; pos 50 gives sectOff 50, and pos 120 is
        // clamped to 95, giving 95.
        cam.sectAxis = axis; cam.sectOff = (sectPos / 100f) * half;
        cam.sectFlip = flip; cam.sectSpacing = spacing;
        invalidate();
    }
    public Render3D.Cam cam() { return cam; }
    public int   sectionAxis()    { return cam.sectAxis; }
    public float sectionPos()     { return sectPos; }
    public boolean sectionFlip()  { return cam.sectFlip; }
    public float sectionSpacing() { return cam.sectSpacing; }

    /**
     * Z is 0 for a drawing, and all three are 0 when nothing is loaded.
     */
    public float[] size() {
        if (mesh != null){ float[] b=mesh.bounds(); return new float[]{b[3]-b[0], b[4]-b[1], b[5]-b[2]}; }
        if (flat != null){ float[] b=flat.bounds(); return new float[]{b[2]-b[0], b[3]-b[1], 0}; }
        return new float[]{0,0,0};
    }

    public ModelView(Context c) {
        super(c);
        setBackgroundColor(Ui.BG);
        pGrid.setColor(Ui.dark ? 0xFF212A3A : 0xFFE2E7F0);
        pGrid.setStrokeWidth(1f);
        pTri.setStyle(Paint.Style.FILL);
        pEdge.setStyle(Paint.Style.STROKE); pEdge.setStrokeWidth(1.2f);
        // مخطّط: خطوط بلون التمييز
        pFlat.setStyle(Paint.Style.STROKE); pFlat.setStrokeWidth(2f); pFlat.setColor(Ui.ACCENT);
        pText.setColor(0xFFE8B44A);
        pFill.setColor(0xFF141014);
        // The 2D pinch keeps the focus point fixed: offset = focus - (focus - offset)*k. Example:
        // focus 500, tx 100, factor 2 gives tx = 500 - 400*2 = -300, so the point under x=500
        // stays there. The 2D scale is clamped to 0.02..400 and cam.zoom to 0.15..40.
        scale = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                if (flat != null) {
                    float old = s2d;
                    s2d = Math.max(0.02f, Math.min(400f, s2d * d.getScaleFactor()));
                    float k = s2d / old;
                    tx = d.getFocusX() - (d.getFocusX() - tx) * k;
                    ty = d.getFocusY() - (d.getFocusY() - ty) * k;
                } else {
                    cam.zoom = Math.max(0.15f, Math.min(40f, cam.zoom * d.getScaleFactor()));
                }
                invalidate(); return true;
            }
        });
    }

    // ===== إدخال: ماوس (تمرير=زوم) =====
    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            float sv = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (sv != 0) {
                // The factor is 1.2 to the power -sv: sv=1 multiplies the scale by about 0.833,
                // and sv=-1 by 1.2.
                float f = (float) Math.pow(1.2, -sv);
                if (flat != null) {
                    float fx = e.getX(), fy = e.getY(), old = s2d;
                    // The wheel limits the 2D scale to 0.02..80.
                    s2d = Math.max(0.02f, Math.min(80f, s2d * f));
                    // Same fixed-point formula as the pinch, written as (fx - tx)/old*s2d.
                    tx = fx - (fx - tx)/old * s2d;
                    ty = fy - (fy - ty)/old * s2d;
                } else cam.zoom = Math.max(0.15f, Math.min(40f, cam.zoom * f));
                invalidate(); if (listener != null) listener.onViewChanged();
            }
            // Every scroll event is consumed, including those with no vertical amount.
            return true;
        }
        return super.onGenericMotionEvent(e);
    }

    // تأشير بالفأرة: مؤشّر تصويب عند الحوم
    @Override public boolean onHoverEvent(MotionEvent e) {
        // Sets the crosshair on every hover event and consumes it.
        setPointerIcon(PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_CROSSHAIR));
        return true;
    }

    // ===== إدخال: لوحة مفاتيح (أسهم=دوران/بان، Esc=إيزو، Enter=ملاءمة) =====
    @Override public boolean onKeyDown(int key, KeyEvent ev) {
        // In 2D, Esc only refits, because setView returns early when a drawing is shown.
        if (key == KeyEvent.KEYCODE_ESCAPE) { setView("ISO"); return true; }
        if (key == KeyEvent.KEYCODE_ENTER) { fit(); invalidate(); return true; }
        // In 2D the arrows pan by 40 pixels; Up adds to ty, which moves the drawing down the
        // screen.
        if (flat != null) {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT)  { tx += 40; invalidate(); return true; }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { tx -= 40; invalidate(); return true; }
            if (key == KeyEvent.KEYCODE_DPAD_UP)    { ty += 40; invalidate(); return true; }
            if (key == KeyEvent.KEYCODE_DPAD_DOWN)  { ty -= 40; invalidate(); return true; }
        } else {
            // Each press turns 0.08 rad, or a quarter turn in ortho, with pitch held to ±1.45;
            // other keys go to super before any snapping.
            float st = ortho ? 1.5707964f : 0.08f;
            if (key == KeyEvent.KEYCODE_DPAD_LEFT)       cam.yaw -= st;
            else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) cam.yaw += st;
            else if (key == KeyEvent.KEYCODE_DPAD_UP)    cam.pitch = Math.min(1.45f, cam.pitch + st);
            else if (key == KeyEvent.KEYCODE_DPAD_DOWN)  cam.pitch = Math.max(-1.45f, cam.pitch - st);
            else return super.onKeyDown(key, ev);
            // Rounds each angle to the nearest multiple of 1.5707964.
            if (ortho) { cam.yaw = Math.round(cam.yaw/1.5707964f)*1.5707964f;
                        cam.pitch = Math.round(cam.pitch/1.5707964f)*1.5707964f; }
            invalidate(); if (listener != null) listener.onViewChanged(); return true;
        }
        return super.onKeyDown(key, ev);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The detector sees every event first; multi-pointer events then return here, so a pinch
        // never rotates or pans.
        scale.onTouchEvent(e);
        if (e.getPointerCount() > 1) {
            // A pinch is no long press, and the finger left after it drags on from where it is.
            downAt = Long.MAX_VALUE;
            if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                int k = e.getActionIndex() == 0 ? 1 : 0; lastX = e.getX(k); lastY = e.getY(k); }
            return true;
        }

        // زر أيمن=قائمة، زر أوسط=بان

        int action = e.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Compares the whole button state, so only a press whose state is exactly the
            // secondary button counts.
            if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {  // أيمن=قائمة
                Runnable r = onLongPress;
                if (r != null) r.run();
                return true;
            }
            if (e.getButtonState() == MotionEvent.BUTTON_TERTIARY) {  // أوسط=بان
                mousePan = true; panLX = e.getX(); panLY = e.getY(); return true;
            }
            lastX = downX = e.getX(); lastY = downY = e.getY(); longFired = false; downAt = System.currentTimeMillis();
            dragYaw = cam.yaw; dragPitch = cam.pitch;
            // Checked 500 ms later: it fires only if no cube tap is active and at least 480 ms
            // have passed since the latest down. A newer down moves downAt and so blocks an older
            // pending check; a release or a drag sets it to Long.MAX_VALUE, which blocks it too.
            postDelayed(new Runnable(){ public void run(){ if(!cubeTap && System.currentTimeMillis()-downAt>=480 && onLongPress!=null){ onLongPress.run(); longFired=true; } } }, 500);
            // Uses the cube position from the last drawn frame, and only while a non-empty mesh is
            // shown.
            if (mesh != null && !mesh.isEmpty() && overCube(e.getX(), e.getY())) {
                cubeTap = true; cubeFace = cubeFaceAt(e.getX(), e.getY()); return true;
            }
            cubeTap = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mousePan) {
                float dx = e.getX()-panLX, dy = e.getY()-panLY;
                panLX = e.getX(); panLY = e.getY();
                if (flat != null) { tx += dx; ty += dy; }
                else { cam.panX += dx; cam.panY += dy; }
                invalidate(); return true;
            }
            if (cubeTap) return true;            // لا تدوير عند النقر على المكعّب
            if (Math.abs(e.getX()-downX) + Math.abs(e.getY()-downY) > 12) downAt = Long.MAX_VALUE;
            { float dx = e.getX()-lastX, dy = e.getY()-lastY;
            lastX = e.getX(); lastY = e.getY();
            if (flat != null) { tx += dx; ty += dy; }
            else { dragYaw += dx*0.011f; dragPitch = Math.max(-1.45f, Math.min(1.45f, dragPitch + dy*0.011f));
                   cam.yaw = dragYaw; cam.pitch = dragPitch;
                   if (ortho) { cam.yaw = Math.round(dragYaw/1.5707964f)*1.5707964f; cam.pitch = Math.round(dragPitch/1.5707964f)*1.5707964f; } }
            invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            downAt = Long.MAX_VALUE;
            if (mousePan) { mousePan = false; return true; }
            // cubeTap is cleared on every release; the view changes only if the pointer is still
            // over the cube.
            if (cubeTap) { cubeTap = false; if (overCube(e.getX(), e.getY())) setView(cubeFace); return true; }
            // After a long press has run, the release skips the listener.
            if (longFired) { longFired = false; return true; }
            if (listener != null) listener.onViewChanged();
            break;
        // Cancel and other actions go to View's default handling.
        default: return super.onTouchEvent(e);
        }
        return true;
    }

    private boolean overCube(float x, float y) {
        // A square hit box reaching 1.25*cubeH from the center on each axis.
        return Math.abs(x-cubeCX) < cubeH*1.25f && Math.abs(y-cubeCY) < cubeH*1.25f;
    }
    /**
     * Example with h=100 and point (-30, 20): dy is not below -45 and dx is below -18, so the
     * result is FRONT. The central strip |dx| <= 18 gives ISO.
     */
    private String cubeFaceAt(float x, float y) {
        float dx = x-cubeCX, dy = y-cubeCY, h = cubeH;
        if (dy < -h*0.45f) return "TOP";       // الجزء العلوي
        if (dx < -h*0.18f) return "FRONT";     // الوجه الأمامي الأيسر
        if (dx >  h*0.18f) return "RIGHT";     // الوجه الجانبي الأيمن
        return "ISO";                          // القمة/الوسط
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(Ui.BG);
        drawGrid(canvas, w, h);
        if (mesh != null && !mesh.isEmpty()) draw3d(canvas, w, h);
        else if (flat != null) draw2d(canvas);
        else drawEmpty(canvas, w, h);
        // Drawn last so it stays on top, and so its hit-test geometry matches what is shown.
        if (mesh != null && !mesh.isEmpty()) drawCube(canvas, w);
    }

    /** مكعّب بوصلة ثابت (أعلى-أمام-يمين)، يضبط العرض عند النقر على وجه. */
    private void drawCube(Canvas canvas, int w) {
        float s = Ui.dp(getContext(), 52);
        // The top vertex (cy - s) sits 18dp below the top edge, and the right corner sits 20dp +
        // 0.15s inside the right edge.
        cubeH = s; cubeCX = w - Ui.dp(getContext(), 20) - s*1.15f; cubeCY = Ui.dp(getContext(), 18) + s;
        float cx = cubeCX, cy = cubeCY;
        boolean ar = Lang.arabic;
        pCube.setStyle(Paint.Style.STROKE); pCube.setStrokeWidth(Math.max(1.5f, Ui.dp(getContext(),0.8f)));
        pCube.setColor(0xFF6F7C93);
        pCubeFace.setStyle(Paint.Style.FILL);
        // نقاط الأوجه الثلاثة: حافة علوية، مركز، قاعدة، وجانب
        float top = cy - s*0.45f, mid = cy + s*0.1f, bot = cy + s*1.05f, side = cy + s*0.5f;
        // وجه علوي
        cubePath.reset(); cubePath.moveTo(cx, cy - s); cubePath.lineTo(cx + s, top);
        cubePath.lineTo(cx, mid); cubePath.lineTo(cx - s, top); cubePath.close();
        pCubeFace.setColor(0xFF243450); canvas.drawPath(cubePath, pCubeFace); canvas.drawPath(cubePath, pCube);
        // وجه أمامي-أيسر
        cubePath.reset(); cubePath.moveTo(cx - s, top); cubePath.lineTo(cx, mid);
        cubePath.lineTo(cx, bot); cubePath.lineTo(cx - s, side); cubePath.close();
        pCubeFace.setColor(0xFF1A2740); canvas.drawPath(cubePath, pCubeFace); canvas.drawPath(cubePath, pCube);
        // وجه جانبي-أيمن
        cubePath.reset(); cubePath.moveTo(cx + s, top); cubePath.lineTo(cx, mid);
        cubePath.lineTo(cx, bot); cubePath.lineTo(cx + s, side); cubePath.close();
        pCubeFace.setColor(0xFF2C3D5C); canvas.drawPath(cubePath, pCubeFace); canvas.drawPath(cubePath, pCube);
        // تسميات الأوجه
        pCubeText.setColor(0xFFB9C6DA); pCubeText.setTextAlign(Paint.Align.CENTER);
        pCubeText.setTextSize(Ui.dp(getContext(), 11));
        float labelY = cy + s*0.62f;
        canvas.drawText(ar?"علوي":"TOP", cx, top, pCubeText);
        canvas.drawText(ar?"أمامي":"FRONT", cx - s*0.5f, labelY, pCubeText);
        canvas.drawText(ar?"يمين":"RIGHT", cx + s*0.5f, labelY, pCubeText);
        pCubeText.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Lines every 28dp in screen space; they do not follow pan or zoom.
     */
    private void drawGrid(Canvas canvas, int w, int h) {
        int step = Ui.dp(getContext(), 28);
        for (int x=0; x<w; x+=step) canvas.drawLine(x,0,x,h,pGrid);
        for (int y=0; y<h; y+=step) canvas.drawLine(0,y,w,y,pGrid);
    }

    private void applyFit(int w, int h) {
        // Cleared even when nothing is fitted, so a zero-size call leaves zoom unchanged until
        // needsFit is set again.
        needsFit = false;
        if (mesh == null || mesh.isEmpty() || w<=0 || h<=0) { return; }
        // Focal length in pixels for a 34° vertical field, which is twice 17°.
        float fpx = (h * 0.5f) / (float)Math.tan(Math.toRadians(17.0));
        float base = Math.min(w, h) * 0.42f;
        float margin = 1.55f;
        // Zoom depends only on the view size. Example with 1000x800: fpx ≈ 400/0.3057 ≈ 1308, base
        // = 336, zoom ≈ 336*3.1/1308 ≈ 0.80.
        cam.zoom = Math.max(0.02f, Math.min(40f, base * (2f*margin) / fpx));
    }

    private void draw3d(Canvas canvas, int w, int h) {
        if (needsFit) applyFit(w, h);
        boolean lighting = (shade == SHADE_SOLID);
        int tcount = mesh.tcount();
        // Example: 100000 triangles give dec 3 and 50000 give 2; the value is passed to
        // Render3D.render.
        int dec = tcount > 160000 ? 4 : tcount > 80000 ? 3 : tcount > 40000 ? 2 : 1;
        // Section colors are set in cam before render so that render can use them.
        if (cam.sectAxis >= 0) { cam.sectFaceRgb = Ui.dark?0xFF5E2A22:0xFFBE6248; cam.sectHatchRgb = Ui.dark?0xFFF0805C:0xFF6B2214; cam.sectLineRgb = Ui.dark?0xFFF0704A:0xFF7E2A18; }
        Render3D.Out out = Render3D.render(mesh, cam, w, h, wireframe, baseColor, dec, lighting);
        drawGroundShadow(canvas, out);

        pTri.setStyle(Paint.Style.FILL);
        pTri.setAntiAlias(false);

        // ===== المسار السريع: مخزن إطار برمجي =====
        if (out.fbArgb != null && out.fbW > 0 && out.fbH > 0) {
            // The fast path copies the framebuffer into the reused bitmap and draws it at fbX,
            // fbY; ghost mode draws it at alpha 128, then restores full alpha.
            if (faceBitmap == null || faceBitmap.getWidth() != out.fbW || faceBitmap.getHeight() != out.fbH) {
                faceBitmap = Bitmap.createBitmap(out.fbW, out.fbH, Bitmap.Config.ARGB_8888);
            }
            faceBitmap.setPixels(out.fbArgb, 0, out.fbW, 0, 0, out.fbW, out.fbH);
            if (shade == SHADE_GHOST) { pTri.setAlpha(128); canvas.drawBitmap(faceBitmap, out.fbX, out.fbY, pTri); pTri.setAlpha(255); }
            else canvas.drawBitmap(faceBitmap, out.fbX, out.fbY, null);
        } else {
        // ===== مسار Path/مضلّع =====
        // تعبئة الأوجه (مع فتحاتها) ثم حدّ بنفس اللون مقصوص داخل الوجه
        for (int j=0;j<out.nPoly;j++) {
            // Entries with fewer than 6 coordinates (three points) are skipped.
            float[] xy = out.polyXY[j]; if(xy==null||xy.length<6) continue;
            path.reset(); path.moveTo(xy[0], xy[1]);
            for (int k=2;k+1<xy.length;k+=2) path.lineTo(xy[k], xy[k+1]);
            path.close();
            // Every hole whose polyHoleOf matches j is added to the same path as an extra closed
            // subpath.
            for(int hq=0; hq<out.nPolyHole; hq++){
                if(out.polyHoleOf[hq]!=j) continue;
                float[] hxy=out.polyHoleXY[hq]; if(hxy==null||hxy.length<6) continue;
                path.moveTo(hxy[0],hxy[1]);
                for(int k=2;k+1<hxy.length;k+=2) path.lineTo(hxy[k],hxy[k+1]);
                path.close();
            }
            pTri.setColor(out.polyArgb[j]);
            pTri.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, pTri);
            // The outline reuses pTri, whose stroke style the FILL set on each pass resets. The 2px
            // outline is clipped to the face, so only its inner half is drawn.
            canvas.save(); canvas.clipPath(path);
            pTri.setStyle(Paint.Style.STROKE); pTri.setStrokeWidth(2f); canvas.drawPath(path, pTri);
            canvas.restore();
        }
        }
        // ===== خطوط الحواف =====
        // في وضع Wire: كل الحواف بلون نص السمة مع الإبقاء على الشفافية
        if (shade == SHADE_WIRE) {
            // Replaces the RGB of each edge color in out.edgeArgb with the theme text RGB and
            // keeps its alpha.
            int themeRgb = Ui.TEXT & 0x00FFFFFF;
            for (int q=0;q<out.nEdge;q++) out.edgeArgb[q] = (out.edgeArgb[q] & 0xFF000000) | themeRgb;
        }
        // Each edge takes four floats: x1, y1, x2, y2.
        for (int q=0;q<out.nEdge;q++) {
            pEdge.setColor(out.edgeArgb[q]);
            canvas.drawLine(out.edgeXY[q*4],   out.edgeXY[q*4+1], out.edgeXY[q*4+2], out.edgeXY[q*4+3], pEdge);
        }
        // ===== وجه المقطع وخطوطه =====
        if (out.sectPolyXY.length>0 || out.nSect>0) {
            Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG); pf.setStyle(Paint.Style.FILL); pf.setColor(out.sectFaceArgb);
            for (int i=0;i<out.sectPolyXY.length;i++){ float[] p=out.sectPolyXY[i]; if(p==null||p.length<6) continue;
                path.reset(); path.moveTo(p[0],p[1]); for(int k=2;k+1<p.length;k+=2) path.lineTo(p[k],p[k+1]); path.close(); canvas.drawPath(path,pf); }
            Paint ps = new Paint(Paint.ANTI_ALIAS_FLAG); ps.setStyle(Paint.Style.STROKE);
            // Lines with alpha above 200 get a 1.5dp stroke; the others get 1dp.
            for (int i=0;i<out.nSect;i++){ boolean hardHL = (out.sectArgb[i]>>>24)>200; ps.setColor(out.sectArgb[i]); ps.setStrokeWidth(Ui.dp(getContext(), hardHL?1.5f:1f)); canvas.drawLine(out.sectXY[i*4],out.sectXY[i*4+1],out.sectXY[i*4+2],out.sectXY[i*4+3],ps); }
        }
    }

    /** ظلّ ناعم تحت قاعدة الجسم يمثل السقوط على الأرض (إحساس بالعمق). */
    private void drawGroundShadow(Canvas canvas, Render3D.Out out) {
        // Uses the screen-space polygons to find the horizontal extent and the lowest point, which
        // is the largest y.
        if (out.nPoly <= 0) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int j = 0; j < out.nPoly; j++) {
            float[] xy = out.polyXY[j]; if (xy == null) continue;
            for (int k = 0; k + 1 < xy.length; k += 2) {
                float px = xy[k], py = xy[k+1];
                if (px < minX) minX = px; if (px > maxX) maxX = px; if (py > maxY) maxY = py;
            }
        }
        if (maxX <= minX) return;
        float cx = (minX + maxX) / 2f, wx = (maxX - minX) * 0.5f;
        // Example: wx = 300 gives hy = max(9dp, 51).
        float hy = Math.max(Ui.dp(getContext(), 9), wx * 0.17f);   // سماكة الظل المنظوري
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG); sp.setStyle(Paint.Style.FILL);
        int bands = 14; float bot = maxY + hy + Ui.dp(getContext(), 3);
        // Fourteen ovals, largest first, stacked on one another. a = 11u² + 3, so the outermost
        // (u=0) gets 3 and the innermost (u≈0.93) gets about 12. The center gets all layers.
        for (int i = bands; i >= 1; i--) {                 // طبقات متداخلة = تدرّج إشعاعي ناعم
            float t = i / (float) bands, u = 1f - t;
            int a = (int)(11f * u * u + 3f);               // يخفت من المركز نحو الأطراف
            int base = Ui.dark ? 0x000000 : 0x0A1018;
            sp.setColor((a << 24) | base);
            float rx = wx * t, ry = hy * t;
            canvas.drawOval(cx - rx, bot - ry, cx + rx, bot + ry, sp);
        }
    }

    private void draw2d(Canvas canvas) {
        canvas.save();
        canvas.translate(tx, ty);
        canvas.scale(s2d, -s2d);   // محور Y نحو الأعلى (قياسي هندسي)
        pFlat.setStrokeWidth(2f / s2d);   // two pixels wide at any zoom
        // Kinds: 0 line, 1 polyline closed when en.closed is set, 2 circle, 3 arc counter-clockwise
        // from a0 to a1 in degrees (270 to 90 sweeps 180), 4 text, 5 point.
        for (Flat2D.Ent en : flat.ents) switch (en.kind) {
            case Flat2D.LINE: canvas.drawLine(en.pts[0], en.pts[1], en.pts[2], en.pts[3], pFlat); break;
            case Flat2D.POLY: {
                Path pth = new Path(); pth.moveTo(en.pts[0], en.pts[1]);
                for (int i=2;i+1<en.pts.length;i+=2) pth.lineTo(en.pts[i], en.pts[i+1]);
                if (en.closed) pth.close();
                canvas.drawPath(pth, pFlat); break; }
            case Flat2D.CIRCLE: canvas.drawCircle(en.cx, en.cy, en.r, pFlat); break;
            case Flat2D.ARC: {
                RectF rf = new RectF(en.cx-en.r, en.cy-en.r, en.cx+en.r, en.cy+en.r);
                float sweep = en.a1 - en.a0; if (sweep < 0) sweep += 360;
                canvas.drawArc(rf, en.a0, sweep, false, pFlat); break; }
            case Flat2D.TEXT: {
                // The size is in drawing units, at least 0.6. The local scale(1,-1) undoes the Y
                // flip so the text reads upright.
                pText.setTextSize(Math.max(0.6f, en.h));
                canvas.save(); canvas.translate(en.cx, en.cy); canvas.scale(1,-1);
                canvas.drawText(en.text, 0, 0, pText); canvas.restore(); break; }
            case Flat2D.POINT: canvas.drawPoint(en.pts[0], en.pts[1], pFlat); break;
        }
        canvas.restore();
    }

    private void drawEmpty(Canvas canvas, int w, int h) {
        pText.setTextSize(Ui.dp(getContext(), 16));
        pText.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("لا يوجد ملف مفتوح", w/2f, h/2f, pText);
        // Restores left alignment, since pText is shared with draw2d text.
        pText.setTextAlign(Paint.Align.LEFT);
    }
}
