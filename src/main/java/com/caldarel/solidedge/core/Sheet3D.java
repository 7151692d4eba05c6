/*
 * Turns one page of vector line work into a solid mesh. build drops the sheet border and long
 * frame lines, passes the rest through stripDims and clusters it into view groups. It then looks
 * for a front view with a side view beside it and, optionally, a top view above or below. The
 * front profile gives the outline loops and the side gives the depth; a three-view body is tried
 * first, then a two-view body, then a plain extrusion of the front. audit checks the result
 * against the views, and any failure goes to lineOnly, which extrudes the bare line work and
 * records a fail key that reasonText turns into a message.
 */
package com.caldarel.solidedge.core;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.caldarel.solidedge.core.Sheet3DClusters.*;
import static com.caldarel.solidedge.core.Sheet3DTwoView.*;
import static com.caldarel.solidedge.core.Sheet3DProfile.*;
import static com.caldarel.solidedge.core.Sheet3DExtrude.*;
import static com.caldarel.solidedge.core.Sheet3DDims.*;
import static com.caldarel.solidedge.core.Sheet3DThreeView.*;

public final class Sheet3D {

    /**
     * Result of build; ok() is true only when a non-empty mesh exists. depth stays in page units
     * until build multiplies it by scale just before auditing.
     */
    public static final class Built {
        public Mesh mesh;
        public Mesh tvMesh;
        /**
         * tier is read by audit: tier 1 lets the outline area reach 140% of the front group's box
         * instead of 105%; lineOnly sets it to 2.
         */
        public float deepestNeedleMm; public int tier; public float gapClosed;
        public String why = "";
        public float depth;
        public boolean depthFromSide;
        public int contours;
        public int holes;
        public float scale = 1f;
        public String views = "";
        public List<float[]> loops = new ArrayList<>();
        public boolean threeView;
        public boolean twoView;
        public float threeViewDepth;
        public int bores, jogsRemoved; public float largestJogMm, bossMm, partMm, boreMm;
        public List<float[]> loopsRaw;
        public boolean lineOnly;
        public String failKey = "";
        public float failA, failB;
        public boolean ok() { return mesh != null && !mesh.isEmpty(); }
    }

    /**
     * Clustering gap as a share of the larger content side, e.g. content 400 units wide gives a
     * gap of 10.
     */
    private static final float GAP_FRAC = 0.025f;

    private static final float CELL = 0.35f;

    /**
     * Static, so it is shared by every call; audit's on-outline tolerance is 2.5 times this, 0.875
     * units at the default.
     */
    static float cell = CELL;
    static float tJtol2 = 0.0004f;

    // Smallest cell size, grown for large sheets.
    static float fitCell(float w, float h) {
        final int maxSegs = 2000;
        // Picks a cell so the sheet splits into at most about 2000 by 2000 cells, e.g. 1000 by
        // 1000 gives sqrt(1e6)/2000 = 0.5, which beats the 0.35 floor.
        float need = (float) Math.sqrt(Math.max(1f, w * h) / ((double) maxSegs * maxSegs));
        return Math.max(CELL, need);
    }

    public static Built build(Emf.Page page) {
        Built out = new Built();
        if (page == null || page.shapes.isEmpty()) { out.why = "The sheet holds no line work."; out.failKey = "empty"; return out; }
        // Millimetres per page unit, e.g. mmW 210 over w 2100 gives 0.1; when either width is 1 or
        // less, page units are taken as millimetres.
        float scale = (page.mmW > 1f && page.w > 1f) ? page.mmW / page.w : 1f;
        float[] content = page.contentBounds();
        // Clamped to at least 1 so a degenerate content box cannot make the gap or the later
        // thresholds zero.
        float cw = Math.max(1, content[2] - content[0]), ch = Math.max(1, content[3] - content[1]);

        final float gap = Math.max(cw, ch) * GAP_FRAC;

        // Drop the sheet border and long frame lines.
        List<Emf.Shape> inside = new ArrayList<>();
        for (Emf.Shape s : page.shapes) {
            float[] b = boxOf(s);
            // bigSpan catches any shape over 80% of the content in both directions, such as the
            // border; spansLines removes only open shapes longer than 70% in either direction.
            boolean bigSpan = (b[2] - b[0]) > cw * 0.8f && (b[3] - b[1]) > ch * 0.8f;
            boolean spansLines = !s.closed && ((b[2]-b[0]) > cw*0.7f || (b[3]-b[1]) > ch*0.7f);
            if (bigSpan || spansLines) continue;
            inside.add(s);
        }
        if (inside.isEmpty()) { out.why = "The sheet holds no line work outside its border."; out.failKey = "empty"; return out; }
        inside = stripDims(inside, scale);
        List<Cl> groups = cluster(inside, gap);
        List<Cl> views = new ArrayList<>();
        for (Cl g: groups) {
            // A view candidate needs at least four points, at most 55% of the content area, a box
            // of at least 2 by 2 units, and must not look like a title block.
            if (points(g) >= 4 && g.area() <= 0.55f*cw*ch && g.w() >= 2 && g.h() >= 2
                    && !titleBlock(g, page, content, cw, ch)) views.add(g);
        }
        Collections.sort(views, new Comparator<Cl>(){
            @Override
            public int compare(Cl a, Cl b){ return Float.compare(b.area(), a.area()); }});
        // Keeps the eight largest groups, which bounds the nested search below.
        if (views.size() > 8) views = new ArrayList<>(views.subList(0, 8));
        if (views.isEmpty()) { out.why = "No view-sized group of lines on the sheet."; out.failKey = "outline"; return lineOnly(out, inside, scale, "outline", 0f, 0f); }

        // Look for a front view with a side view beside it and, optionally, a top view above or below.
        Cl front = null, side = null, top = null;
        // Fronts are tried largest first; the first side that matches the front's height within
        // 6%, lies beside it, is at most 80% of its width and has an outline fixes front, side and
        // top, and front being set ends the outer loop.
        for (int i=0;i<views.size() && front==null;i++) {
            Cl c = views.get(i); float[] bi = viewBox(c);
            for (int j=0;j<views.size();j++) {
                if (j==i) continue; Cl s=views.get(j); float[] bj=viewBox(s);
                if (!sameSpan(bi[3]-bi[1], bj[3]-bj[1], 0.06f)
                        || !beside(bi, bj)) continue;
                if ((bj[2]-bj[0]) > (bi[2]-bi[0])*0.8f) continue;
                if (!hasOutline(s)) continue;
                Cl topCand = null;
                for (int k = 0; k < views.size(); k++) { if (k==i||k==j) continue;
                    float[] bk = viewBox(views.get(k));
                    if (sameSpan(bi[2]-bi[0], bk[2]-bk[0], 0.06f) && aboveOrBelow(bi, bk) && hasOutline(views.get(k))) { topCand=views.get(k); break; } }
                front = c; side = s; top = topCand; break;
            }
        }
        if (front != null) {
            float[] fb = viewBox(front), sb = viewBox(side);
            float[] tb = top == null ? null : viewBox(top);
            // Reports sizes in millimetres; a missing top view prints as 0.0 x 0.0.
            out.views = String.format(Locale.US,
                "front %.1f x %.1f mm, side %.1f x %.1f mm, top %.1f x %.1f mm",
                (fb[2]-fb[0])*scale, (fb[3]-fb[1])*scale,
                (sb[2]-sb[0])*scale, (sb[3]-sb[1])*scale,
                tb == null ? 0f : (tb[2]-tb[0])*scale,
                tb == null ? 0f : (tb[3]-tb[1])*scale);
        } else {
            // Without a projected pair, the largest group becomes the front and a side is still
            // sought under the same tests.
            front = views.get(0);
            float[] fb = viewBox(front);
            for (Cl b : views) {
                if (b == front) continue;
                float[] bb = viewBox(b);
                if (sameSpan(fb[3]-fb[1], bb[3]-bb[1], 0.06f) && beside(fb, bb)
                        && (bb[2]-bb[0]) <= (fb[2]-fb[0])*0.8f && hasOutline(b)) {
                    // When several groups qualify, the narrowest one is kept as the side.
                    if (side == null || (bb[2]-bb[0]) < (viewBox(side)[2]-viewBox(side)[0])) side = b;
                }
            }
            out.views = views.size() == 1 ? "one view" : views.size() == 2 ? "two views" : "views not in projection";
        }

        if (side != null) {
            float[] fb = viewBox(front), sb = viewBox(side);
            float depth = (sb[2]-sb[0])*scale;
            float face = Math.max(fb[2]-fb[0], fb[3]-fb[1])*scale;
            // The side's width is accepted as depth when it is at least 0.4 mm, no more than 2.5
            // times the front's larger side, and no wider than 1.25 times its own height;
            // otherwise the side is dropped and no two- or three-view body is tried.
            if (depth >= 0.4f && depth <= face * 2.5f && (sb[2]-sb[0]) <= (sb[3]-sb[1]) * 1.25f) {
                out.depth = (sb[2]-sb[0]); out.depthFromSide = true;
            } else side = null;
        }
        if (!out.depthFromSide) {
            float[] fb = viewBox(front);
            // Fallback depth is half the front's smaller side in mm, clamped to 3..20, e.g. a 60
            // by 40 mm front gives 20 and a 4 by 2 mm front gives 3; it is then converted back to
            // page units.
            float t = Math.min(20, Math.max(3, Math.min(fb[2]-fb[0], fb[3]-fb[1])*scale*0.5f));
            out.depth = t / Math.max(1e-6f, scale);
        }

        List<float[]> loops = profile(front, out, scale);
        if (loops.isEmpty()) return lineOnly(out, inside, scale, "outline", 0f, 0f);
        out.loopsRaw = loops;
        // A 0.4 mm jog threshold in page units, e.g. 4 units at a scale of 0.1.
        float jogPage = 0.4f / Math.max(1e-6f, scale);
        loops = cleanJogs(loops, jogPage, scale, out);
        out.loops = loops; out.scale = scale;
        out.contours = loops.size();
        // The first loop is taken as the outer outline and every other loop is counted as a hole.
        out.holes = loops.size() - 1;
        Mesh mesh = null;

        // tvMesh keeps the three-view attempt even when it is rejected; body survives only if it
        // is non-empty and closed.
        if (side != null) {
            Built sb0 = new Built();
            List<float[]> sideLoops = profile(side, sb0, scale);
            if (!sideLoops.isEmpty()) {
                sideLoops = cleanJogs(sideLoops, 0.4f / Math.max(1e-6f, scale), scale, sb0);
                sideLoops = withBores(sideLoops, circles(side, scale), scale, out);
                Mesh body = null;
                boolean successThree = false;
                if (top != null) {
                    Built tb0 = new Built();
                    List<float[]> topLoops = profile(top, tb0, scale);
                    if (!topLoops.isEmpty()) {
                        topLoops = cleanJogs(topLoops, 0.4f / Math.max(1e-6f, scale), scale, tb0);
                        List<float[]> topCircles = circles(top, scale);
                        body = threeView(loops, sideLoops, withBores(topLoops, topCircles, scale, out), topCircles,
                                front, side, top, scale, out);
                        out.tvMesh = body;
                        if (body != null && !body.isEmpty() && closed(body)) successThree = true;
                        else body = null;
                    }
                }
                // twoView runs only when there is no accepted three-view body.
                if (body == null) {
                    mesh = twoView(loops, sideLoops, front, side, scale, out);
                }
                boolean successTwo;
                // A closed two-view mesh wins; otherwise mesh falls back to body, which is the
                // three-view body or null.
                if (mesh != null && !mesh.isEmpty() && closed(mesh)) { successTwo = true; successThree = false; }
                else { mesh = body; successTwo = false; }
                nameViews(out, successThree, successTwo);
            }
        }
        // With no closed body, the front loops are extruded; out.depth*scale converts the depth to
        // mm.
        if (mesh == null || mesh.isEmpty()) {
            nameViews(out, false, false);
            mesh = extrude(loops, out.depth*scale, front, scale);
        }
        if (mesh.isEmpty()) return lineOnly(out, inside, scale, "outline", 0f, 0f);
        // From here depth is in millimetres, which audit's depth check relies on.
        out.depth *= scale;
        out.mesh = mesh;
        String realErr = audit(out, front, side, top, views, scale);
        if (realErr != null) return lineOnly(out, inside, scale, realErr, out.failA, out.failB);
        return out;
    }



    /**
     * Group of shapes with a running bounding box; the box starts inverted so the first shape sets
     * it, and area() clamps an empty box to zero.
     */
    static final class Cl {
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        final List<Emf.Shape> shapes = new ArrayList<>();
        float w() { return x1 - x0; }
        float h() { return y1 - y0; }
        float area() { return Math.max(0, w()) * Math.max(0, h()); }
        boolean holds(float x, float y, float eps) {
            return x >= x0 - eps && x <= x1 + eps && y >= y0 - eps && y <= y1 + eps;
        }
    }

    /** A stretch along x of one band that keeps the same cross-section. */
    static final class Run {
        /**
         * Index into the band heights ys, so the run covers ys[band] to ys[band + 1] vertically.
         */
        int band;
        /**
         * Cross-section polygons as flat pairs whose first value is depth Z and second is height.
         */
        List<float[]> sec;
        /**
         * The x range starts as one piece and grows when the next piece has the same section.
         */
        float xa;
        float xb;
        float ya;
        float yb;
    }

    /**
     * Counts coordinate pairs across the group's shapes.
     */
    private static int points(Cl g) { int n = 0; for (Emf.Shape s : g.shapes) n += s.pts.length / 2; return n; }

    // The largest closed frame inside the group when it covers enough of it, else the group's box.
    private static float[] viewBox(Cl c) {
        // A closed frame replaces the group's box only when it covers at least 15% of that box;
        // the max with 1 guards the division.
        float[] frame = largestClosedBox(c);
        float[] b = new float[]{ c.x0, c.y0, c.x1, c.y1 };
        if (frame!=null && ((frame[2]-frame[0])*(frame[3]-frame[1])/
                Math.max(1,(b[2]-b[0])*(b[3]-b[1])))>=0.15f) b=frame;
        return b;
    }

    /**
     * The tolerance is frac of the larger value but never under 0.4 units, e.g. 100 against 95 at
     * 0.06 allows 6 and passes.
     */
    private static boolean sameSpan(float a, float b, float frac) {
        float m = frac * Math.max(a, b);
        m = Math.max(m, 0.4f);
        return Math.abs(a - b) <= m;
    }

    /**
     * True when b lies wholly right or left of a, allowing b to overlap a by up to 5% of a's
     * width.
     */
    private static boolean beside(float[] a, float[] b) {
        float t = (a[2]-a[0]) * 0.05f;
        return b[0] >= a[2]-t || b[2] <= a[0]+t;
    }
    private static boolean aboveOrBelow(float[] a, float[] b) {
        float t = (a[3]-a[1]) * 0.05f;
        return b[1] >= a[3]-t || b[3] <= a[1]+t;
    }

    private static boolean hasOutline(Cl g) {
        // A closed shape with at least three distinct points and an absolute area over 4 square
        // units counts as an outline.
        for (Emf.Shape s : g.shapes) { if (!s.closed || s.pts.length < 6) continue;
            float[] p = dedupe(s.pts); if (p.length >= 6 && Math.abs(area(p)) > 4f) return true; }
        // Without a closed outline, the group must still reach all four sides of its box.
        float tx = g.w()*0.04f, ty = g.h()*0.04f;
        boolean L=false,R=false,B=false,T=false;
        for (Emf.Shape s : g.shapes) { float[] sb = boxOf(s);
            if (sb[0] <= g.x0+tx) L=true; if (sb[2] >= g.x1-tx) R=true;
            if (sb[1] <= g.y0+ty) B=true; if (sb[3] >= g.y1-ty) T=true; }
        if (!(L&&R&&B&&T)) return false;
        return true;
    }

    /**
     * A title block reaches past 72% of the content width, touches the top or bottom band, takes
     * at most 25% of the content area, and holds at least two non-blank texts with either a frame
     * of 2.5:1 or more or no outline.
     */
    private static boolean titleBlock(Cl g, Emf.Page page, float[] content, float cw, float ch) {
        int texts = 0;
        for (Emf.Text t : (page.texts != null ? page.texts : new ArrayList<Emf.Text>()))
            if (t != null && t.s != null && !t.s.trim().isEmpty() && g.holds(t.x, t.y, 0)) texts++;
        boolean inRight = g.x1 > content[0] + cw*0.72f, inEdge = g.y1 > content[1] + ch*0.72f || g.y0 < content[1] + ch*0.28f;
        if (!inRight || !inEdge) return false;
        if (g.area() > cw*0.25f*ch) return false;
        float[] tb = largestClosedBox(g);
        float frW = tb!=null?tb[2]-tb[0]:g.w(), frH = tb!=null?tb[3]-tb[1]:g.h();
        float aspect = Math.max(frW,frH)/Math.max(1f,Math.min(frW,frH));
        if (texts >= 2 && aspect >= 2.5f) return true;
        if (texts >= 2 && !hasOutline(g)) return true;

        return false;
    }

    /**
     * Records the failure and tier 2, drops the rejected solid, gathers every shape with at least
     * two points into one group, and extrudes each loop from bandLoops alone at depth 1 before
     * merging them; if nothing extrudes, mesh is null and ok() is false.
     */
    private static Built lineOnly(Built out, List<Emf.Shape> inside, float scale,
        String failKey, float a, float b) {
        out.failKey=failKey; out.failA=a; out.failB=b; out.mesh=null;
        out.lineOnly=true; out.depthFromSide=false; out.tier=2;
        out.gapClosed=0f; out.why=reasonText(failKey,a,b);
        Mesh keep=null; float mm=1f; Cl g=new Cl();
        for(Emf.Shape shape:inside){ if(shape==null||shape.pts.length<4) continue;
            g.shapes.add(shape); float[] bx=boxOf(shape);
            g.x0=Math.min(g.x0,bx[0]); g.y0=Math.min(g.y0,bx[1]); g.x1=Math.max(g.x1,bx[2]); g.y1=Math.max(g.y1,bx[3]); }
        if(g.shapes.isEmpty()||g.x1<=g.x0) return out;
        List<float[]> loops=bandLoops(g); if(loops.isEmpty()) return out;
        for(float[] lp:loops){ Mesh m=extrude(Collections.singletonList(lp),mm,g,scale); if(m.isEmpty()) continue; keep=keep==null?m:merge(keep,m); }
        if(keep==null) return out; out.mesh=keep; out.loops=loops; out.scale=scale; out.depth=mm;
        out.contours=loops.size(); out.holes=0; return out;
    }
    /**
     * Keys without a branch here, such as outline, get the no-closed-outline text.
     */
    private static String reasonText(String key,float a,float b) {
        if("fill".equals(key))   return "the outline fills " + Math.round(a) + "% of the view";
        if("cover".equals(key))  return "only " + Math.round(a) + "% of the view sits inside the outline";
        if("depth".equals(key))  return "the side view gives " + String.format(Locale.US,"%.1f",a)
            + " mm on a part " + String.format(Locale.US,"%.1f",b) + " mm across";
        if("corner".equals(key)) return "the part it read is " + Math.round(a) + "% of the sheet's line work";
        if("shape".equals(key))  return "the outline does not follow the view's own outline";
        if("empty".equals(key))  return "the sheet holds no line work";
        return "no closed outline in the front view";
    }
    /**
     * Runs its checks in order and returns the first failing key, with failA and failB set where
     * given; null means the result passes.
     */
    private static String audit(Built out,Cl front,Cl side,Cl top,List<Cl> views,float scale) {
        if(out.loops.isEmpty()) return "outline";
        float[] fb=viewBox(front);
        List<float[]> oLoops = out.loops;
        float[] o = boxOfLoop(oLoops.get(0));
        float viewW = Math.max(1,fb[2]-fb[0]), viewH = Math.max(1,fb[3]-fb[1]);
        float ow = o[2]-o[0], oh = o[3]-o[1];
        // Example: a front view 100 wide with an outline 85 wide differs by 15, more than 12, so
        // it fails as shape with failA 85.
        if (Math.abs(ow - viewW) > viewW*0.12f || Math.abs(oh - viewH) > viewH*0.12f) {
            out.failA = ow*100f/viewW; out.failB = oh*100f/viewH; return "shape"; }
        if (Math.abs(o[0] + o[2] - (fb[0] + fb[2]))*0.5f > viewW*0.08f
            || Math.abs(o[1] + o[3] - (fb[1] + fb[3]))*0.5f > viewH*0.08f)
            return "shape";
        // The outer loop's area is divided by the front group's raw box, not viewBox; under 5% or
        // above the tier's bound fails as fill.
        float fillFloor = out.tier == 1 ? 1.40f : 1.05f;
        { float viewArea = Math.max(0.001f, front.w()*front.h());
          float ratio = Math.abs(area(out.loops.get(0)))/viewArea;
          if (ratio < 0.05f || ratio > fillFloor)
              { out.failA = ratio * 100f; return "fill"; } }
        // Share of the view's points that sit inside or on the outline.
        { float tol=cell*2.5f, pad=Math.max(viewW,viewH)*0.03f; int tot=0, cov=0;
          for(Emf.Shape s: front.shapes) for(int t=0;t+1<s.pts.length;t+=2){ float px=s.pts[t], py=s.pts[t+1];
              if(px<fb[0]-pad||px>fb[2]+pad||py<fb[1]-pad||py>fb[3]+pad) continue; tot++;
              if(insideLoops(out.loops,px,py)||nearOutline(out.loops,px,py,tol)) cov++; }
          float coverage = tot==0?1f:(float)cov/tot;
          if(coverage < 0.60f) { out.failA = coverage*100f; return "cover"; } }
        // Compares the depth in mm against the front view's larger side in mm.
        if(out.depthFromSide) { float[] sb=viewBox(front); float cm=out.depth, scan=Math.max(sb[2]-sb[0],sb[3]-sb[1])*scale;
            if(cm > scan*2.5f || cm < 0.4f) { out.failA=cm; out.failB=scan; return "depth"; } }
        float[] failPair=new float[2]; String bf=bodyFits(out.mesh,viewBox(front),top==null?null:viewBox(top),scale,failPair);
        if(bf!=null){out.failA=failPair[0];out.failB=failPair[1];return bf;}
        {int comb=points(front)+(side==null?0:points(side))+(top==null?0:points(top)), tot=0;
         for(Cl gg:views) tot+=points(gg); if(tot>0&&comb<0.35f*tot){out.failA=comb*100f/tot;return "corner";}}
        return null;
    }

    // Compares the body's extent with the front view and, when present, the top view's depth.
    public static String bodyFits(Mesh body, float[] fb, float[] tb, float scale, float[] failPair) {
        if(body==null||body.isEmpty()) return null;
        float[] b=body.bounds(); float bw=b[3]-b[0], bd=b[4]-b[1], bh=b[5]-b[2];
        float vw=(fb[2]-fb[0])*scale, vh=(fb[3]-fb[1])*scale;
        if(!boxAgrees(bw,vw)){failPair[0]=bw;failPair[1]=vw;return "body";}
        if(!boxAgrees(bd,vh)){failPair[0]=bd;failPair[1]=vh;return "body";}
        if(tb!=null){ float td=(tb[3]-tb[1])*scale;
            if(!boxAgrees(bh,td)){failPair[0]=bh;failPair[1]=td;return "body";} }
        return null;
    }

    /**
     * A reference of 0.01 or less always agrees; otherwise a must lie within 15%, e.g. 34..46 for
     * b = 40.
     */
    public static boolean boxAgrees(float a,float b){
        if(b<=0.01f) return true; return a>=b*0.85f&&a<=b*1.15f; }

    private Sheet3D() {
    }
}
