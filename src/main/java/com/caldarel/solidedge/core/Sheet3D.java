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
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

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
        public java.util.List<float[]> loops = new java.util.ArrayList<>();
        public boolean threeView;
        public boolean twoView;
        public float threeViewDepth;
        public int bores, jogsRemoved; public float largestJogMm, bossMm, partMm, boreMm;
        public java.util.List<float[]> loopsRaw;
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
    private static float cell = CELL;
    private static float tJtol2 = 0.0004f;

    // Smallest cell size, grown for large sheets.
    private static float fitCell(float w, float h) {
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
        java.util.List<Cl> groups = cluster(inside, gap);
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

        java.util.List<float[]> loops = profile(front, out, scale);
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
            java.util.List<float[]> sideLoops = profile(side, sb0, scale);
            if (!sideLoops.isEmpty()) {
                sideLoops = cleanJogs(sideLoops, 0.4f / Math.max(1e-6f, scale), scale, sb0);
                sideLoops = withBores(sideLoops, circles(side, scale), scale, out);
                Mesh body = null;
                boolean successThree = false;
                if (top != null) {
                    Built tb0 = new Built();
                    java.util.List<float[]> topLoops = profile(top, tb0, scale);
                    if (!topLoops.isEmpty()) {
                        topLoops = cleanJogs(topLoops, 0.4f / Math.max(1e-6f, scale), scale, tb0);
                        java.util.List<float[]> topCircles = circles(top, scale);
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
    private static final class Cl {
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
    private static final class Run {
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
        java.util.List<float[]> loops=bandLoops(g); if(loops.isEmpty()) return out;
        for(float[] lp:loops){ Mesh m=extrude(java.util.Collections.singletonList(lp),mm,g,scale); if(m.isEmpty()) continue; keep=keep==null?m:merge(keep,m); }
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
    private static String audit(Built out,Cl front,Cl side,Cl top,java.util.List<Cl> views,float scale) {
        if(out.loops.isEmpty()) return "outline";
        float[] fb=viewBox(front);
        java.util.List<float[]> oLoops = out.loops;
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


    /*
     * Turns a cluster of 2-D polylines into closed outlines and detected round bores, and gathers a
     * build's result and diagnostics in a Built object. Shapes are first grouped by bounding-box
     * proximity (cluster, built on find and union). bandLoops then rasterizes a cluster and traces its
     * outlines. circles fits full circles to the stroke endpoints, and withBores adds them to the
     * outlines as hole polygons. bandLoops writes the shared static cell size, so anything that reads
     * cell depends on the last cluster it processed.
     */
    /** Bounding box {minX, minY, maxX, maxY} of one closed polygon. */
    private static float[] boxOfLoop(float[] q) {
        // A trailing odd coordinate is skipped; with no points the inverted sentinel box is
        // returned as is, unlike boxOf.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < q.length; i += 2) {
            minX = Math.min(minX, q[i]); maxX = Math.max(maxX, q[i]);
            minY = Math.min(minY, q[i + 1]); maxY = Math.max(maxY, q[i + 1]);
        }
        return new float[]{minX, minY, maxX, maxY};
    }


    /** Bounding box of the largest closed source polygon in one cluster, or null. */
    private static float[] largestClosedBox(Cl b) {
        float[] best = null;
        // Starting the best area at 4 means polygons of area 4 or less are never chosen, so the
        // method returns null if no closed shape is larger.
        float bestA = 4f;
        for (Emf.Shape s : b.shapes) {
            if (!s.closed || s.pts.length < 6) continue;
            float[] q = dedupe(s.pts);
            // Checked again after dedupe because merging duplicate points can leave fewer than
            // three vertices.
            if (q.length < 6) continue;
            float a = Math.abs(area(q));
            // The box comes from the shape's raw points rather than the deduplicated ones.
            if (a > bestA) { bestA = a; best = boxOf(s); }
        }
        return best;
    }


    /** True if (x, y) lies within maxDistance of any edge of the given outlines. */
    private static boolean nearOutline(List<float[]> outlines, float x, float y, float maxDistance) {
        float maxSq = maxDistance * maxDistance;
        for (float[] q : outlines) {
            int n = q.length / 2;
            // j trails i and starts at the last vertex, so each polygon is treated as closed and
            // the last-to-first edge is tested too.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                float ax = q[i * 2], ay = q[i * 2 + 1];
                float bx = q[j * 2], by = q[j * 2 + 1];
                float dx = bx - ax, dy = by - ay;
                float L2 = dx * dx + dy * dy;
                // t is the projection of the point onto the edge as a fraction of its length; a
                // zero-length edge falls back to t = 0, the distance to its vertex. Example: edge
                // (0,0)-(10,0) and point (5,2) give t = 0.5 and a distance of 2.
                float t = L2 <= 0 ? 0 : ((x - ax) * dx + (y - ay) * dy) / L2;
                t = t < 0 ? 0 : (t > 1 ? 1 : t);
                float ex = x - (ax + t * dx), ey = y - (ay + t * dy);
                // Squared distances are compared so no square root is needed.
                if (ex * ex + ey * ey <= maxSq) return true;
            }
        }
        return false;
    }


    /**
     * The first loop is the outer boundary and every later loop is a hole, so the point counts
     * only if it is inside the first loop and inside none of the others; an empty list throws
     * IndexOutOfBoundsException at get(0).
     */
    private static boolean insideLoops(List<float[]> loops, float x, float y) {
        float[] p = {x, y};
        if (!inside(loops.get(0), p)) return false;
        for (int i = 1; i < loops.size(); i++)
            if (inside(loops.get(i), p)) return false;
        return true;
    }


    /** Rasterizes a cluster's strokes, closes gaps by dilation and traces the
     * resulting outlines, simplified and oriented CCW. */
    private static List<float[]> bandLoops(Cl b) {
        List<float[]> out = new ArrayList<>();
        cell = fitCell(b.w(), b.h());
        // A three-cell margin, plus two extra columns and rows, keeps the strokes away from the
        // grid border. Example: a 10 x 10 cluster with cell 0.35 gives m = 1.05 and cols =
        // ceil(12.1 / 0.35) + 2 = 37.
        float m = cell * 3;
        float x0 = b.x0 - m, y0 = b.y0 - m;
        int cols = (int) Math.ceil((b.w() + 2 * m) / cell) + 2;
        int rows = (int) Math.ceil((b.h() + 2 * m) / cell) + 2;
        // Above nine million cells nothing is traced and an empty list is returned; the long cast
        // keeps the product from overflowing.
        if ((long) cols * rows > 9_000_000L) return out;
        boolean[][] line = new boolean[cols][rows];
        for (Emf.Shape s : b.shapes) {
            // Shapes with fewer than two points cannot form a segment; each consecutive point pair
            // is stroked, and a closed shape's closing edge.
            if (s.pts.length < 4) continue;
            stroke(line, x0, y0, cols, rows, s);
        }
        for (float[] l : outlines(dilate(line, cols, rows, 2), cols, rows, x0, y0)) {
            float a = Math.abs(area(l));
            // Traces enclosing fewer than four cells' worth of area are dropped as noise; with
            // cell 0.35 the limit is 0.49.
            if (a < 4 * cell * cell) continue;
            // The simplification tolerance is three quarters of a cell, below the raster's own
            // resolution.
            float[] q = rdp(l, cell * .75f);
            if (area(q) < 0) q = reverse(q);   // outer trace must be CCW
            if (q.length >= 6) out.add(q);
        }
        return out;
    }


    /** Concatenate two meshes. */
    private static Mesh merge(Mesh a, Mesh b) {
        Mesh m = new Mesh();
        // Vertex counts come from vcount rather than the array lengths, so only the used part of
        // each array is copied.
        int kA = a.vcount(), kB = b.vcount();
        m.pos = new float[(kA + kB) * 3];
        System.arraycopy(a.pos, 0, m.pos, 0, kA * 3);
        System.arraycopy(b.pos, 0, m.pos, kA * 3, kB * 3);
        m.tris = new int[a.tcount() * 3 + b.tcount() * 3];
        System.arraycopy(a.tris, 0, m.tris, 0, a.tcount() * 3);
        for (int i = 0; i < b.tcount() * 3; i++)
            m.tris[a.tcount() * 3 + i] = b.tris[i] + kA;
        m.lines = new int[a.lcount() * 2 + b.lcount() * 2];
        System.arraycopy(a.lines, 0, m.lines, 0, a.lcount() * 2);
        for (int i = 0; i < b.lcount() * 2; i++)
            m.lines[a.lcount() * 2 + i] = b.lines[i] + kA;
        return m;
    }


    /** Deterministic union-find over shape bboxes; shapes whose boxes come
     * within tol of each other end up in the same cluster. */
    private static List<Cl> cluster(List<Emf.Shape> shapes, float tol) {
        int n = shapes.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        float[][] box = new float[n][];
        for (int i = 0; i < n; i++) box[i] = boxOf(shapes.get(i));
        // Every pair is tested, O(n²). Because union is transitive, chains of near boxes merge
        // even when their ends are far apart.
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++)
            if (near(box[i], box[j], tol)) union(parent, i, j);

        List<Cl> out = new ArrayList<>();
        int[] slot = new int[n];
        for (int i = 0; i < n; i++) slot[i] = -1;
        for (int i = 0; i < n; i++) {
            int r = find(parent, i);
            // Clusters are created in order of their lowest shape index, and shapes keep their
            // input order, so the output is repeatable for the same input.
            if (slot[r] < 0) { slot[r] = out.size(); out.add(new Cl()); }
            Cl b = out.get(slot[r]);
            Emf.Shape s = shapes.get(i);
            b.shapes.add(s);
            b.x0 = Math.min(b.x0, box[i][0]); b.y0 = Math.min(b.y0, box[i][1]);
            b.x1 = Math.max(b.x1, box[i][2]); b.y1 = Math.max(b.y1, box[i][3]);
        }
        return out;
    }


    private static boolean near(float[] a, float[] b, float tol) {
        // Boxes count as near when the gap on both axes is at most tol, and touching counts.
        // Example: [0,0,1,1] and [1.3,0,2,1] with tol 0.5 match, since 1.3 - 0.5 = 0.8 <= 1.
        return a[0] - tol <= b[2] && b[0] - tol <= a[2]
            && a[1] - tol <= b[3] && b[1] - tol <= a[3];
    }


    private static float[] boxOf(Emf.Shape s) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < s.pts.length; i += 2) {
            minX = Math.min(minX, s.pts[i]);     maxX = Math.max(maxX, s.pts[i]);
            minY = Math.min(minY, s.pts[i + 1]); maxY = Math.max(maxY, s.pts[i + 1]);
        }
        // A shape without points has no box: report a degenerate one instead
        // of the Float.MAX_VALUE sentinels.
        if (minX > maxX) return new float[]{0, 0, 0, 0};
        return new float[]{minX, minY, maxX, maxY};
    }


    private static int find(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }


    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a), rb = find(parent, b);
        // The second root is hung under the first; no rank is kept.
        if (ra != rb) parent[rb] = ra;
    }


    // ── circle detector: RANSAC over all stroke endpoints (triples -> circle ->
    // inlier consensus -> refit), limited to circles smaller than half the
    // cluster. Results are sorted by radius, largest first. ──
    static java.util.List<float[]> circles(Cl b, float scale) {
        java.util.List<float[]> found = new java.util.ArrayList<>();
        java.util.ArrayList<float[]> segs = new java.util.ArrayList<>();
        for (Emf.Shape s : b.shapes) {
            int n = s.pts.length / 2;
            for (int i = 0; i + 1 < n; i++) {
                float ax = s.pts[i * 2], ay = s.pts[i * 2 + 1];
                float bx = s.pts[(i + 1) * 2], by = s.pts[(i + 1) * 2 + 1];
                // Segments shorter than 1e-4 are skipped so repeated points add no extra
                // endpoints.
                if (Math.hypot(bx - ax, by - ay) < 1e-4f) continue;
                segs.add(new float[]{ax, ay, bx, by});
            }
        }
        if (segs.size() < 8) return found;
        // candidate pool = every stroke endpoint
        java.util.ArrayList<float[]> pt = new java.util.ArrayList<>();
        // Endpoints closer than 0.05 scaled units on both axes collapse into one. Example: scale
        // 10 gives a tolerance of 0.005, and it is never below 1e-3.
        float merge = Math.max(0.05f / Math.max(1e-6f, scale), 1e-3f);
        for (float[] s : segs) { addPt(pt, s[0], s[1], merge); addPt(pt, s[2], s[3], merge); }
        int m = pt.size();
        if (m < 12) return found;
        float[] X = new float[m], Y = new float[m];
        for (int i = 0; i < m; i++) { X[i] = pt.get(i)[0]; Y[i] = pt.get(i)[1]; }
        float maxR = Math.max(b.w(), b.h()) * .5f;
        // The fixed seed makes the same input always give the same circles. Draws with repeated
        // indices still use up one of the 6000 iterations.
        java.util.Random rnd = new java.util.Random(24301);
        float minR = Math.max(.12f / Math.max(1e-6f, scale), 0);
        for (int iter = 0; iter < 6000; iter++) {
            int i = rnd.nextInt(m), j = rnd.nextInt(m), k = rnd.nextInt(m);
            if (i == j || j == k || i == k) continue;
            double ax = X[i], ay = Y[i], bx = X[j], by = Y[j], cx = X[k], cy = Y[k];
            // d is twice the signed area of the triangle, so collinear triples, which have no
            // circumcircle, are skipped.
            double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
            if (Math.abs(d) < 1e-6) continue;
            double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay)
                    + (cx * cx + cy * cy) * (ay - by)) / d;
            double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx)
                    + (cx * cx + cy * cy) * (bx - ax)) / d;
            double r = Math.hypot(ax - ux, ay - uy);
            // A circle must fit within half the cluster's larger side and have a scaled radius of
            // at least 1.5.
            if (r > maxR || scale * r < 1.5) continue;
            // The inlier band is 2% of the radius, but never narrower than 0.12 scaled units.
            // Example: scale 1 and r = 10 give a band of max(0.12, 0.2) = 0.2.
            double resid = Math.max(minR, .02 * r);
            int inl = 0;
            for (int p = 0; p < m; p++)
                if (Math.abs(Math.hypot(X[p] - ux, Y[p] - uy) - r) <= resid) inl++;
            if (inl < 10) continue;
            float[] c = refine(X, Y, m, (float) ux, (float) uy, (float) r, (float) resid);
            if (c == null || c[2] > maxR || c[2] * scale < 1.5f) continue;
            boolean lap = false;
            for (float[] q : found)                       // the same rim can be found repeatedly
                if (Math.hypot(q[0] - c[0], q[1] - c[1]) < 0.35f * Math.max(q[2], c[2])
                    && Math.abs(q[2] - c[2]) < 0.35f * Math.max(q[2], c[2])) { lap = true; break; }
            if (!lap) found.add(c);
        }
        java.util.Collections.sort(found,
                new java.util.Comparator<float[]>() {
                    @Override
                    public int compare(float[] p, float[] q) { return Float.compare(q[2], p[2]); }
                });
        return found;
    }


    private static float[] refine(float[] X, float[] Y, int m,
                                  float ux, float uy, float r, float resid) {
        // Three rounds of algebraic least-squares fitting. Each round picks the inliers again
        // around the current centre and radius, with resid held fixed, then solves the 2x2 normal
        // equations in coordinates centred on the inlier mean.
        for (int it = 0; it < 3; it++) {
            int n = 0; double sx = 0, sy = 0;
            for (int p = 0; p < m; p++)
                if (Math.abs(Math.hypot(X[p] - ux, Y[p] - uy) - r) <= resid) { n++; sx += X[p]; sy += Y[p]; }
            if (n < 8) return null;
            double mx = sx / n, my = sy / n, suu = 0, suv = 0, svv = 0, suq = 0, svq = 0, sq = 0;
            for (int p = 0; p < m; p++) {
                if (Math.abs(Math.hypot(X[p] - ux, Y[p] - uy) - r) > resid) continue;
                double dx = X[p] - mx, dy = Y[p] - my, z = dx * dx + dy * dy;
                suu += dx * dx; suv += dx * dy; svv += dy * dy; suq += dx * z; svq += dy * z; sq += z;
            }
            double det = suu * svv - suv * suv;
            if (Math.abs(det) < 1e-9) return null;
            double cx = (suq * svv - svq * suv) / (2 * det);
            double cy = (svq * suu - suq * suv) / (2 * det);
            // The centre offset (cx, cy) is relative to the mean, so the radius squared is the
            // mean squared distance from the mean plus the squared offset.
            double rr = Math.sqrt(Math.max(0, sq / n + cx * cx + cy * cy));
            ux = (float) (mx + cx); uy = (float) (my + cy); r = (float) rr;
            if (r <= 0) return null;
        }
        // arc span: the largest angular gap between inliers must stay small
        float[] ang = new float[m]; int na = 0;
        for (int p = 0; p < m; p++)
            if (Math.abs(Math.hypot(X[p] - ux, Y[p] - uy) - r) <= resid)
                ang[na++] = (float) Math.toDegrees(Math.atan2(Y[p] - uy, X[p] - ux));
        if (na < 10) return null;                       // too few points on the refined circle
        java.util.Arrays.sort(ang, 0, na);
        // The gap that wraps past ±180° is seeded first. Example: inliers every 30° around the
        // circle give a largest gap of 30 and are kept, while a half arc leaves a wrap gap of at
        // least 180 and is rejected.
        float maxGap = 360 - (ang[na - 1] - ang[0]);
        for (int p = 1; p < na; p++) maxGap = Math.max(maxGap, ang[p] - ang[p - 1]);
        if (maxGap > 45) return null;          // full circle only
        return new float[]{ux, uy, r};
    }


    private static void addPt(java.util.ArrayList<float[]> pt, float x, float y, float tol) {
        // A linear scan against every kept point, so the pool is built in quadratic time; a point
        // within tol of an earlier one on both axes is dropped.
        for (float[] p : pt) if (Math.abs(p[0] - x) <= tol && Math.abs(p[1] - y) <= tol) return;
        pt.add(new float[]{x, y});
    }


    /** Append detected bores as 24-gon hole polygons (CW). Each bore's centre
     * must lie inside the main outline, and its radius must be at least one
     * unit after scaling and at most 0.45 of the smaller outline extent. */
    private static List<float[]> withBores(List<float[]> loops, List<float[]> bores,
                                           float scale, Built r) {
        // Only the list is new: the input loops are added by reference, and the first one stays
        // the main outline.
        List<float[]> out = new ArrayList<>(loops);
        if (out.isEmpty() || bores.isEmpty()) return out;
        float[] main = out.get(0);
        float[] ob = bbox(out);
        for (float[] bore : bores) {
            float radpx = bore[2] * scale;
            if (radpx < 1f) continue;
            // Example: an outline box of 40 x 20 at scale 1 allows radii from 1 up to 9. The
            // outline is in page units, so the unscaled radius is held against it.
            if (bore[2] > 0.45f * Math.min(ob[2] - ob[0], ob[3] - ob[1])) continue;
            if (!inside(main, new float[]{bore[0], bore[1]})) continue;
            float[] c = new float[2 * 24];
            for (int k = 0; k < 24; k++) {
                double a = 2 * Math.PI * k / 24;
                c[k * 2] = bore[0] + bore[2] * (float) Math.cos(a);
                c[k * 2 + 1] = bore[1] + bore[2] * (float) Math.sin(a);
            }
            // A positive area is taken as counter-clockwise, as in bandLoops, so the ring is
            // reversed to run opposite to the outer outline.
            if (area(c) > 0) c = reverse(c);              // bore poly = CW hole
            out.add(c); r.bores++;
        }
        return out;
    }


    /*
     * Turns two 2D drawing views into a triangle mesh of the solid they describe, and checks meshes
     * for closure. twoView scales both outlines to millimetres and maps the side view onto the top
     * view's vertical range. It then cuts the top view into horizontal strips and merges strips with
     * equal cross-sections into prisms. Wall, cap and face triangles come from each prism's top-view
     * intervals and the side outline clipped to that prism, and the triangles are cleaned, welded and
     * oriented. The interval helpers all share one form: sorted lists of {start, end} pairs.
     */
    private static Mesh twoView(List<float[]> fA, List<float[]> fB, Cl ba, Cl bb, float s, Built b) {
        // Both views are moved to millimetres around their own box centres; only the top view is
        // simplified, with tolerance 0.10.
        List<float[]> A = simplifyAll(toMm(fA, ba, s), 0.10f);
        List<float[]> B0 = toMm(fB, bb, s);
        if (A.isEmpty() || B0.isEmpty()) return null;
        float[] aA = bbox(A), aB = bbox(B0);
        float ka = aA[3] - aA[1], kb = aB[3] - aB[1];
        if (ka < .001f || kb < .001f) return null;
        // The side view's y values are rescaled so its vertical extent matches the top view's. For
        // example, side 0..20 against top -5..5 maps y=10 to 0.
        for (float[] r : B0) for (int i = 1; i < r.length; i += 2) r[i] = aA[1] + (r[i] - aB[1]) * ka / kb;
        float[] crA = bbox(B0);
        for (int i = 0; i < B0.size(); i++) {
            float[] r = B0.get(i);
            // The first side loop is made to have positive area by area(), and every later loop
            // non-positive, so the outer loop and holes wind opposite ways.
            boolean want = i == 0;
            if ((area(r) > 0) != want) B0.set(i, reverse(r));
        }
        // remove spikes from the side outline, then move its left edge to x = 0
        for (int i = 0; i < B0.size(); i++) B0.set(i, despike(B0.get(i)));
        // The shift uses the box from before despiking, so spikes can still affect where x = 0
        // falls.
        for (float[] r : B0) for (int i = 0; i < r.length; i += 2) r[i] -= crA[0];
        bbox(B0);

        List<Float> zs = new ArrayList<>();
        // Every top-view vertex height plus the box bounds are candidate strip boundaries; heights
        // within 0.06 of the last kept level merge into it.
        for (float[] r : A) for (int i = 1; i < r.length; i += 2) zs.add(r[i]);
        zs.add(aA[1]); zs.add(aA[3]);
        Collections.sort(zs);
        ArrayList<Float> lv = new ArrayList<>();
        for (float z : zs) {
            if (lv.isEmpty() || z - lv.get(lv.size() - 1) > .06f) lv.add(z);
        }
        if (lv.size() < 2) return null;
        // a strip whose outline changes inside it gets seven extra levels
        int n0 = lv.size() - 1;
        List<List<float[]>> xper = new ArrayList<>();
        for (int i = 0; i < n0; i++) {
            List<float[]> mid = xIntervals(A, (lv.get(i) + lv.get(i + 1)) * .5f);
            List<float[]> lo = xIntervals(A, lv.get(i) + .01f);
            // Intervals near the bottom, top and middle of the strip are compared. If any differ,
            // the outline slopes or changes inside the strip, so levels at k/8 of its height
            // (k=1..7) are added.
            if (!sameIntervals(lo, xIntervals(A, lv.get(i + 1) - .01f)) || !sameIntervals(lo, mid)) {
                float za = lv.get(i), zb = lv.get(i + 1);
                for (int k = 1; k < 8; k++) lv.add(za + (zb - za) * k / 8f);
            }
            xper.add(mid);
        }
        Collections.sort(lv);
        ArrayList<Float> zl = new ArrayList<>();
        for (float z : lv) {
            if (zl.isEmpty() || z - zl.get(zl.size() - 1) > .06f) zl.add(z);
        }
        int nb = zl.size() - 1;
        xper.clear();
        // Each strip is represented by the intervals at its mid-height, after the extra levels are
        // sorted and merged again.
        for (int i = 0; i < nb; i++)
            xper.add(xIntervals(A, (zl.get(i) + zl.get(i + 1)) * .5f));

        // adjacent strips with matching top view intervals form one prism
        List<List<float[]>> grpX = new ArrayList<>();
        ArrayList<Float> bounds = new ArrayList<>();
        for (int i = 0; i < nb; i++) {
            if (!grpX.isEmpty() && sameIntervals(grpX.get(grpX.size() - 1), xper.get(i))) {
                // Extending the previous group only moves its end bound, so bounds holds start/end
                // pairs that bnd2 flattens into ng+1 shared boundaries.
                bounds.set(bounds.size() - 1, zl.get(i + 1));
            } else {
                bounds.add(zl.get(i));
                bounds.add(zl.get(i + 1));
                grpX.add(xper.get(i));
            }
        }
        ArrayList<Float> bnd2 = new ArrayList<>();
        for (int i = 0; i < grpX.size(); i++) {
            if (i == 0) bnd2.add(bounds.get(0));
            bnd2.add(bounds.get(i * 2 + 1));
        }
        bounds = bnd2;
        int ng = grpX.size();
        TreeSet<Float> xs0set = new TreeSet<>();
        for (List<float[]> xs : grpX)
            for (float[] s2 : xs) {
                // Interval ends snap to a 0.02 grid so matching edges from different groups get
                // identical x values, and xsp becomes their sorted distinct set.
                s2[0] = Math.round(s2[0] / .02f) * .02f;
                s2[1] = Math.round(s2[1] / .02f) * .02f;
                xs0set.add(s2[0]); xs0set.add(s2[1]);
            }
        float[] xsp = new float[xs0set.size()];
        { int q = 0; for (float z : xs0set) xsp[q++] = z; }
        int nb2 = ng;
        List<float[]> all = new ArrayList<>();
        List<List<float[]>> cGrp = new ArrayList<>();
        for (int g = 0; g < nb2; g++) {
            float z0 = bounds.get(g), z1 = bounds.get(g + 1);
            // cc is the side outline clipped to this group's z range. It is stored even when the
            // group is skipped, because the face pass below indexes cGrp by group.
            List<float[]> cc = clipStrip(B0, z0, z1);
            cGrp.add(cc);
            if (grpX.get(g).isEmpty() || z1 - z0 < 1e-4f || cc.isEmpty()) continue;
            for (float[] s2 : grpX.get(g)) {
                float x0 = s2[0], x1 = s2[1];
                if (x1 - x0 < 1e-4f) continue;
                capX(all, cc, x0, false);
                capX(all, cc, x1, true);
                // Walls are split at every breakpoint used by any group, so wall pieces end at the
                // same x values other groups use.
                float[] sp = splitPoints(x0, x1, xsp);
                for (int i = 0; i + 1 < sp.length; i++)
                    wallsX(all, cc, sp[i], sp[i + 1], z0, z1);
            }
        }
        // Boundary g lies between group g-1 below and group g above; the outermost boundaries have
        // an empty list on one side.
        for (int g = 0; g <= nb2; g++) {
            float zb = bounds.get(g);
            List<float[]> gb = g > 0 ? grpX.get(g - 1) : new ArrayList<float[]>();
            List<float[]> ga = g < nb2 ? grpX.get(g) : new ArrayList<float[]>();
            if (gb.isEmpty() && ga.isEmpty()) continue;
            List<float[]> cB = g > 0 ? cutSpans(cGrp.get(g - 1), zb) : new ArrayList<float[]>();
            List<float[]> cA = g < nb2 ? cutSpans(cGrp.get(g), zb) : new ArrayList<float[]>();
            List<float[]> aO = intersect(gb, ga);
            // Faces go where only the lower prism has top-view interval, or where both overlap but
            // only the lower side section has an edge at zb. The next two calls do the same for
            // the upper prism, with the flag false.
            facesOn(all, subtract(gb, ga), cB, zb, true, xsp);
            facesOn(all, aO, subtract(cB, cA), zb, true, xsp);
            facesOn(all, subtract(ga, gb), cA, zb, false, xsp);
            facesOn(all, aO, subtract(cA, cB), zb, false, xsp);
        }
        if (all.isEmpty()) return null;
        { // round the coordinates and drop triangles of near-zero area
            ArrayList<float[]> keep = new ArrayList<>();
            for (float[] t : all) {
                // Rounding to 0.001 happens before the area test and the duplicate keys, so
                // near-equal corners compare equal. Area is half the cross-product length.
                for (int q = 0; q < t.length; q++) t[q] = Math.round(t[q] * 1000f) / 1000f;
                float ax = t[0], ay = t[1], az = t[2];
                float ux = t[3] - ax, uy = t[4] - ay, uz = t[5] - az;
                float vx = t[6] - ax, vy = t[7] - ay, vz = t[8] - az;
                float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                double a2 = Math.sqrt(nx * nx + ny * ny + nz * nz) * .5;
                if (a2 < 1e-5f) continue;
                keep.add(t);
            }
            all = keep;
        }
        { // drop duplicate triangles, whatever the order of their corners
            HashSet<String> seen = new HashSet<>();
            ArrayList<float[]> uniq = new ArrayList<>();
            for (float[] t : all) {
                String k = key3(t[0], t[1], t[2]) + "|" + key3(t[3], t[4], t[5]) + "|" + key3(t[6], t[7], t[8]);
                // Sorting the three corner keys ignores corner order, so a triangle and its
                // reversed copy collide and only the first one met is kept.
                String[] kp = k.split("\\|"); Arrays.sort(kp);
                String kk = kp[0] + kp[1] + kp[2];
                if (!seen.add(kk)) continue;
                uniq.add(t);
            }
            all = uniq;
        }
        Mesh m = weld(all);
        m = prune(m);
        // The mesh is flipped when its signed volume is negative, so the result ends with
        // non-negative volume.
        if (signedVolume(m) < 0) flip(m);
        return m;
    }


    /** True when every edge is shared by exactly two triangles that use it in opposite directions. */
    public static boolean closed(Mesh m) {
        // Undirected edge keys put the smaller vertex index in the high 32 bits, so a-c and c-a
        // count together. A trailing partial triangle is ignored.
        HashMap<Long, Integer> edge = new HashMap<>();
        for (int i = 0; i + 2 < m.tris.length; i += 3) {
            int[] t = new int[]{m.tris[i], m.tris[i + 1], m.tris[i + 2]};
            for (int e = 0; e < 3; e++) {
                int a = t[e], c = t[(e + 1) % 3];
                long k = a < c ? ((long) a << 32) | c : ((long) c << 32) | a;
                edge.merge(k, 1, Integer::sum);
            }
        }
        for (int v : edge.values()) if (v != 2) return false;
        // manifold but self-folded surfaces can still pass a pure edge
        // count. Closure also needs every directed edge paired by its
        // opposite direction; a folded flap uses its edges in matching
        // directions and slips through.
        HashMap<Long, Integer> dir = new HashMap<>();
        for (int i = 0; i + 2 < m.tris.length; i += 3) {
            int[] t = new int[]{m.tris[i], m.tris[i + 1], m.tris[i + 2]};
            for (int e = 0; e < 3; e++) {
                long k = ((long) t[e] << 32) | t[(e + 1) % 3];
                dir.merge(k, 1, Integer::sum);
            }
        }
        for (Map.Entry<Long, Integer> en : dir.entrySet()) {
            long k = en.getKey();
            // The reverse key swaps the halves: (3,5), packed as 3<<32|5, looks up 5<<32|3. Each
            // direction must occur exactly as often as its opposite.
            Integer rev = dir.get((k << 32) | (k >>> 32));
            if (rev == null || !rev.equals(en.getValue())) return false;
        }
        return true;
    }


    private static List<float[]> toMm(List<float[]> faces, Cl bb, float mm) {
        // Points move so the box centre becomes the origin, then scale by mm. For a box x 10..30
        // and mm 0.5, x=25 becomes 2.5. y is negated.
        float cx = (bb.x0 + bb.x1) / 2, cy = (bb.y0 + bb.y1) / 2;
        List<float[]> out = new ArrayList<>();
        for (float[] r : faces) {
            float[] o = new float[r.length];
            for (int i = 0; i < r.length; i += 2) {
                o[i] = (r[i] - cx) * mm;
                o[i + 1] = (-(r[i + 1] - cy)) * mm;     // mirror y
            }
            out.add(o);
        }
        return out;
    }


    private static float[] bbox(List<float[]> faces) {
        // Returns {minX, minY, maxX, maxY} over all loops. With no points it returns the inverted
        // extremes.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (float[] r : faces)
            for (int i = 0; i < r.length; i += 2) {
                x0 = Math.min(x0, r[i]); x1 = Math.max(x1, r[i]);
                y0 = Math.min(y0, r[i + 1]); y1 = Math.max(y1, r[i + 1]);
            }
        return new float[]{x0, y0, x1, y1};
    }


    /** x-intervals where a horizontal line at this z lies inside the
     *  even-odd outline. */
    private static List<float[]> xIntervals(List<float[]> faces, float z) {
        List<Float> xs = new ArrayList<>();
        for (float[] r : faces) {
            int n = r.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float x1 = r[i * 2], z1 = r[i * 2 + 1], x2 = r[j * 2], z2 = r[j * 2 + 1];
                // The half-open test counts a vertex lying exactly at z once, not twice, which
                // keeps crossings paired.
                if ((z1 <= z && z2 > z) || (z2 <= z && z1 > z))
                    xs.add(x1 + (z - z1) * (x2 - x1) / (z2 - z1));
            }
        }
        Collections.sort(xs);
        List<float[]> iv = new ArrayList<>();
        // Sorted crossings pair up as inside spans. An outer square 0..10 with a hole 3..5 gives
        // [0,3] and [5,10]. Spans of 0.001 or less are dropped.
        for (int i = 0; i + 1 < xs.size(); i += 2)
            if (xs.get(i + 1) - xs.get(i) > .001f)
                iv.add(new float[]{xs.get(i), xs.get(i + 1)});
        return iv;
    }


    /** Two interval lists match when each bound agrees within 0.05. */
    private static boolean sameIntervals(List<float[]> a, List<float[]> b) {
        // Lists are compared by position, so they must share an order; both come sorted from
        // xIntervals.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (Math.abs(a.get(i)[0] - b.get(i)[0]) > .05f) return false;
            if (Math.abs(a.get(i)[1] - b.get(i)[1]) > .05f) return false;
        }
        return true;
    }


    private static List<float[]> intersect(List<float[]> a, List<float[]> b) {
        List<float[]> out = new ArrayList<>();
        // Every pair is tested, so overlapping inputs can give repeated output spans. [0,10] with
        // [4,12] gives [4,10].
        for (float[] s2 : a) for (float[] t : b) {
            float p = Math.max(s2[0], t[0]), q = Math.min(s2[1], t[1]);
            if (q - p > .001f) out.add(new float[]{p, q});
        }
        return out;
    }


    private static List<float[]> subtract(List<float[]> a, List<float[]> b) {
        List<float[]> out = new ArrayList<>();
        for (float[] s2 : a) {
            List<float[]> pieces = new ArrayList<>();
            pieces.add(new float[]{s2[0], s2[1]});
            for (float[] t : b) {
                List<float[]> next = new ArrayList<>();
                for (float[] p : pieces) {
                    // Pieces that merely touch within 1e-4 are left whole. [0,10] minus [3,5]
                    // gives [0,3] and [5,10].
                    if (t[1] <= p[0] + 1e-4f || t[0] >= p[1] - 1e-4f) { next.add(p); continue; }
                    if (t[0] > p[0] + 1e-4f) next.add(new float[]{p[0], t[0]});
                    if (t[1] < p[1] - 1e-4f) next.add(new float[]{t[1], p[1]});
                }
                pieces = next;
            }
            out.addAll(pieces);
        }
        return out;
    }


    private static float[] splitPoints(float x0, float x1, float[] xs) {
        List<Float> sp = new ArrayList<>();
        sp.add(x0); sp.add(x1);
        // Breakpoints within 0.001 of either end are skipped. For 0..10 with xs {0,4,10,12} this
        // gives 0, 4, 10.
        for (float x : xs) if (x > x0 + .001f && x < x1 - .001f) sp.add(x);
        Collections.sort(sp);
        float[] o = new float[sp.size()];
        for (int i = 0; i < sp.size(); i++) o[i] = sp.get(i);
        return o;
    }


    /** x-intervals where the outline runs along the horizontal edge at
     *  this z (top or bottom of the face). */
    private static List<float[]> cutSpans(List<float[]> faces, float z) {
        List<Float> xs = new ArrayList<>();
        for (float[] r : faces) {
            int n = r.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // Only edges with both ends within 0.001 of z count. Their end x values are sorted
                // and paired, so edges 0→4 and 6→9 give [0,4] and [6,9].
                if (Math.abs(r[i * 2 + 1] - z) < .001f && Math.abs(r[j * 2 + 1] - z) < .001f) {
                    xs.add(r[i * 2]); xs.add(r[j * 2]);
                }
            }
        }
        Collections.sort(xs);
        List<float[]> iv = new ArrayList<>();
        for (int i = 0; i + 1 < xs.size(); i += 2)
            if (xs.get(i + 1) - xs.get(i) > .001f)
                iv.add(new float[]{xs.get(i), xs.get(i + 1)});
        return iv;
    }


    private static List<float[]> clipStrip(List<float[]> faces, float z0, float z1) {
        List<float[]> out = new ArrayList<>();
        for (float[] r : faces) {
            // The loop is clipped to z ≥ z0 and then z ≤ z1. Results with fewer than three points,
            // or area of 0.001 or less, are discarded.
            float[] c = clipHalf(r, z0, true);
            if (c != null) c = clipHalf(c, z1, false);
            if (c != null && c.length >= 6 && Math.abs(area(c)) > .001f) out.add(c);
        }
        return out;
    }


    private static float[] clipHalf(float[] r, float zc, boolean keepAbove) {
        int n = r.length / 2;
        List<Float> o = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float x1 = r[i * 2], z1 = r[i * 2 + 1], x2 = r[j * 2], z2 = r[j * 2 + 1];
            boolean in1 = keepAbove ? z1 >= zc : z1 <= zc;
            boolean in2 = keepAbove ? z2 >= zc : z2 <= zc;
            // Each edge keeps its start when inside and adds the crossing point when it changes
            // side. Clipping at zc=2 with an edge from (0,0) to (4,4) adds (2,2).
            if (in1) { o.add(x1); o.add(z1); }
            if (in1 != in2) {
                float t = (zc - z1) / (z2 - z1);
                o.add(x1 + (x2 - x1) * t); o.add(zc);
            }
        }
        // Fewer than three points left means the loop lies wholly outside, and null tells
        // clipStrip to drop it.
        if (o.size() < 6) return null;
        float[] out = new float[o.size()];
        for (int k = 0; k < out.length; k++) out[k] = o.get(k);
        return out;
    }


    /*
     * Builds triangle soups and outline polygons for a solid from 2D rings and spans, and cleans and
     * orients finished meshes. capX and capY fill a ring minus its holes by passing it through bridge
     * and then earcut, and lift each 2D triangle into 3D. wallsX and ringY extrude ring edges into
     * pairs of triangles. ribSection and gon produce outline polygons rather than triangles. prune,
     * signedVolume and flip work on a Mesh's index array tris, whose entries point at xyz triples in
     * pos.
     */
    // Caps the first ring (with the remaining rings as holes) in the plane at constant x.
    private static void capX(List<float[]> tris, List<float[]> rings,float x, boolean flip) {
        // With no rings nothing is capped; otherwise ring 0 is the outer boundary and every later
        // ring is passed to bridge as a hole.
        if (rings.isEmpty()) return;
        float[] ring = rings.get(0);
        List<float[]> holes = new ArrayList<>();
        for (int i = 1; i < rings.size(); i++) holes.add(rings.get(i));
        float[] br = bridge(ring, holes);
        // Unlike capY, a failed bridge or earcut adds no triangles here, and the rings' windings
        // are not normalised first.
        if (br == null) return;
        int[] idx = earcut(br);
        if (idx == null) return;
        // earcut's indices come in triples; a 2D point (u, v) becomes (x, v, u), so u maps to z
        // and v to y, the same layout wallsX uses.
        for (int i = 0; i + 2 < idx.length; i += 3) {
            float[] p0 = pt(br, idx[i]);
            float[] p1 = pt(br, idx[i + 1]);
            float[] p2 = pt(br, idx[i + 2]);
            // Swapping p1 and p2 reverses the winding and so the facing of the cap.
            if (flip)
                tri(tris, x, p0[1], p0[0], x, p2[1], p2[0], x, p1[1], p1[0]);
            else
                tri(tris, x, p0[1], p0[0], x, p1[1], p1[0], x, p2[1], p2[0]);
        }
    }


    // Adds the outline of a rib between span and y0, standing on yArch, with a rounded
    // top (radius 18) reaching yArchTop. When there is room, a round hole of radius 9
    // centred at height 60 is added as a second polygon with opposite winding.
    private static void ribSection(List<float[]> tris, float span, float y0, float yArch, float yArchTop) {
        // Example: span 0 and y0 40 give c 20 and half 20, so backDepth is 16.03 and yPeak is
        // sqrt(324 - 256.96) ≈ 8.19 above yRise.
        float c = (span + y0) * 0.5f;            // region center
        float half = (y0 - span) * 0.5f;         // half width
        float backDepth = Math.min(16.03f, half);
        float yRise = yArchTop - 18f;
        // yPeak is the height at which the circle of radius 18 centred at (c, yRise) crosses x = c
        // ± backDepth. When half is below 16.03, these corners land exactly on span and y0.
        float yPeak = (float) Math.sqrt(Math.max(0f, 18f * 18f - backDepth * backDepth)) + yRise;

        ArrayList<Float> top = new ArrayList<Float>();
        top.add(span);   top.add(yArch);
        top.add(y0);     top.add(yArch);
        top.add(c + backDepth);                        top.add(yPeak);
        // rounded top, sweeping from right to left
        double a = Math.asin(Math.min(1f, backDepth / 18f));
        int arc = 18;
        for (int i = 1; i < arc; i++) {
            double t = a - 2.0 * a * i / arc;
            top.add((float) Math.sin(t) * 18f + c);
            top.add((float) Math.cos(t) * 18f + yRise);
        }
        top.add(c - backDepth);                                        top.add(yPeak);
        float[] poly = new float[top.size()];
        for (int i = 0; i < poly.length; i++) poly[i] = top.get(i);
        // outer outline wants positive area
        tris.add(area(poly) < 0f ? reverse(poly) : poly);

        // The hole spans heights 51 to 69 and has radius 9, so it is only added when it stays 0.2
        // clear of the base, the top and both sides.
        if (51f > yArch + 0.2f && 69f < yArchTop - 0.2f && 9f < half - 0.2f) {
            int seg = 28;
            float[] hole = new float[seg * 2];
            for (int i = 0; i < seg; i++) {
                // The negative angle walks the circle clockwise, and the area check below still
                // forces negative area.
                double t = -2.0 * Math.PI * i / seg;
                hole[i * 2] = c + 9f * (float) Math.cos(t);
                hole[i * 2 + 1] = 60f + (float) Math.sin(t) * 9f;
            }
            // holes want negative area
            tris.add(area(hole) > 0f ? reverse(hole) : hole);
        }
    }


    // Extrudes every edge of the rings between x0 and x1 as a wall of two triangles,
    // skipping horizontal edges that lie on vLo or vHi.
    private static void wallsX(List<float[]> tris, List<float[]> rings, float x0, float x1, float vLo, float vHi) {
        for (float[] ring : rings) {
            int n = ring.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float au = ring[i * 2];
                float av = ring[i * 2 + 1];
                float bu = ring[j * 2];
                float bv = ring[j * 2 + 1];
                // The && binds tighter, so an edge is skipped only when it is horizontal (|av -
                // bv| < 0.0001) and also lies on vLo or vHi. Every other edge, including the
                // closing edge from the last point back to the first, gets a quad.
                if (!(Math.abs(av - bv) < 0.0001f) || !(Math.abs(av - vLo) < 0.001f) && !(Math.abs(av - vHi) < 0.001f)) {
                    // The two triangles cover the quad x0·a, x1·a, x1·b, x0·b, with (x, v, u)
                    // mapping v to y and u to z.
                    tri(tris, x0, av, au, x1, bv, bu, x0, bv, bu);
                    tri(tris, x0, av, au, x1, av, au, x1, bv, bu);
                }
            }
        }
    }


    // Splits each x span at the given cut points and adds a flat face at y for every
    // piece and every z span.
    private static void facesOn(List<float[]> tris, List<float[]> xSpans, List<float[]> zSpans, float y, boolean down,
            float[] cuts) {
        for (float[] xSpan : xSpans) {
            // Consecutive entries of the split result bound each piece, so k entries give k - 1
            // faces per z span.
            float[] xs = splitPoints(xSpan[0], xSpan[1], cuts);
            for (int i = 0; i + 1 < xs.length; i++) {
                for (float[] zSpan : zSpans) {
                    faceY(tris, xs[i], xs[i + 1], zSpan[0], zSpan[1], y, down);
                }
            }
        }
    }


    // Regular polygon with n corners of radius r around (cx, cy).
    private static float[] gon(float cx, float cy, float r, int n) {
        float[] fs = new float[n * 2];
        for (int i = 0; i < n; i++) {
            // Corners start at angle 0, so the first corner is (cx + r, cy) and the rest follow
            // counterclockwise.
            double t = 2.0 * Math.PI * i / n;
            fs[i * 2] = (float) Math.cos(t) * r + cx;
            fs[i * 2 + 1] = (float) Math.sin(t) * r + cy;
        }
        return fs;
    }


    // Extrudes the polygon (x, z) between y0 and y1 as a ring of wall quads.
    private static void ringY(List<float[]> tris, float[] poly, float y0, float y1, boolean flip) {
        int n = poly.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ax = poly[i * 2];
            float az = poly[i * 2 + 1];
            float bx = poly[j * 2];
            float bz = poly[j * 2 + 1];
            if (flip) {
                tri(tris, ax, y0, az, bx, y1, bz, bx, y0, bz);
                tri(tris, ax, y0, az, ax, y1, az, bx, y1, bz);
            } else {
                tri(tris, ax, y0, az, bx, y0, bz, bx, y1, bz);
                tri(tris, ax, y0, az, bx, y1, bz, ax, y1, az);
            }
        }
    }


    // Caps the rectangle [x0,x1] x [z0,z1] at constant y with the polygon gon cut out,
    // as two bands split at the z of gon's first point. Points of gx inside (x0, x1)
    // are inserted on the z0 and z1 edges.
    private static void rectMinusGon(List<float[]> tris, float x0, float x1, float z0,
                                      float z1, float[] gon, float[] gx, float y, boolean flip) {
        int m = gon.length / 2;
        // For a polygon laid out like gon's output with an even count, such as m = 8, mid = 4 is
        // the corner opposite corner 0. Both then sit on z = gon[1], so the two bands meet along
        // that straight cut.
        int mid = m / 2;
        {
            // lower band: along z0, up at x1, then around gon from its last point down to mid
            ArrayList<Float> r = new ArrayList<Float>();
            r.add(x0); r.add(z0);
            // Only gx values strictly inside (x0, x1), with a 0.001 margin, become extra vertices
            // on the z0 edge, in gx order.
            for (float xg : gx) if (xg > x0 + 0.001f && xg < x1 - 0.001f) { r.add(xg); r.add(z0); }
            r.add(x1); r.add(z0);
            r.add(x1); r.add(gon[1]);
            r.add(gon[0]); r.add(gon[1]);
            for (int k = m - 1; k >= mid; k--) { r.add(gon[k * 2]); r.add(gon[k * 2 + 1]); }
            r.add(x0); r.add(gon[1]);
            float[] ring = new float[r.size()];
            for (int i = 0; i < ring.length; i++) ring[i] = r.get(i);
            // No holes are passed; capY fixes the band's winding itself.
            capY(tris, ring, null, y, flip);
        }
        {
            // upper band: around gon from mid down to its first point, then along z1
            ArrayList<Float> r = new ArrayList<Float>();
            r.add(x0); r.add(gon[1]);
            for (int i = mid; i >= 0; i--) { r.add(gon[i * 2]); r.add(gon[i * 2 + 1]); }
            r.add(x1); r.add(gon[1]);
            r.add(x1); r.add(z1);
            // gx is walked backwards here so the z1 edge runs from x1 toward x0 and the ring keeps
            // one direction.
            for (int kk = gx.length - 1; kk >= 0; kk--) { float xg = gx[kk]; if (xg > x0 + 0.001f && xg < x1 - 0.001f) { r.add(xg); r.add(z1); } }
            r.add(x0); r.add(z1);
            float[] ring = new float[r.size()];
            for (int i = 0; i < ring.length; i++) ring[i] = r.get(i);
            capY(tris, ring, null, y, flip);
        }
    }


    private static void capY(List<float[]> tris, float[] ring, float[][] holes,
                              float y, boolean flip) {
        // Fewer than three points (six floats) cannot form a cap.
        if (ring == null || ring.length < 6) return;
        // The outer ring is forced to positive area and each hole to negative area before
        // bridging, whatever order the caller gave.
        if (area(ring) < 0f) ring = reverse(ring);
        List<float[]> hs = new ArrayList<float[]>();
        if (holes != null) for (float[] h : holes) {
            if (h == null || h.length < 6) continue;
            if (area(h) > 0f) h = reverse(h);
            hs.add(h);
        }
        float[] br = bridge(ring, hs);
        // If bridging fails, the outer ring is triangulated alone, so the holes are filled over.
        if (br == null) br = ring;
        int[] idx = earcut(br);
        if (idx == null) return;
        for (int i = 0; i + 2 < idx.length; i += 3) {
            float[] p0 = pt(br, idx[i]);
            float[] p1 = pt(br, idx[i + 1]);
            float[] p2 = pt(br, idx[i + 2]);
            // Points map (u, v) to (u, y, v); flip swaps p1 and p2 to reverse the winding.
            if (flip)
                tri(tris,p0[0],y,p0[1], p2[0],y,p2[1], p1[0],y,p1[1]);
            else
                tri(tris,p0[0],y,p0[1], p1[0],y,p1[1], p2[0],y,p2[1]);
        }
    }



    // ===================== Triangle helpers =====================

    private static void faceY(List<float[]> tris, float ax0, float ax1,
                              float az0, float az1, float y, boolean down) {
        // With x1 > x0 and z1 > z0, the down branch's first triangle has edge cross product (0,
        // dx·dz, 0), pointing toward +y. The other branch yields (0, -dx·dz, 0).
        if (down) {
            tri(tris,ax0, y, az0,  ax1, y, az1,  ax1, y, az0);
            tri(tris,ax0, y, az0,  ax0, y, az1,  ax1, y, az1);
        } else {
            tri(tris,ax0, y, az0,  ax1, y, az0,  ax1, y, az1);
            tri(tris,ax0, y, az0,  ax1, y, az1,  ax0, y, az1);
        }
    }

    // ===================== Degenerate removal =====================

    /** Drops triangles with repeated vertices or near-zero area. */
    private static Mesh prune(Mesh in) {
        ArrayList<Integer> keep = new ArrayList<Integer>();
        // Indices are read three at a time; a trailing one or two indices are dropped.
        for (int t = 0; t + 2 < in.tris.length; t += 3) {
            int a = in.tris[t], b = in.tris[t + 1], c = in.tris[t + 2];
            if (a == b || b == c || a == c) continue;
            // cross product length is area*2; degenerate if ~0
            int ia = a * 3, ib = b * 3, ic = c * 3;
            float ux = in.pos[ib] - in.pos[ia], uy = in.pos[ib + 1] - in.pos[ia + 1], uz = in.pos[ib + 2] - in.pos[ia + 2];
            float vx = in.pos[ic] - in.pos[ia], vy = in.pos[ic + 1] - in.pos[ia + 1], vz = in.pos[ic + 2] - in.pos[ia + 2];
            float cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
            // Half the cross-product length is the triangle's area; anything below 1e-6 is
            // discarded.
            if (Math.sqrt(cx * cx + cy * cy + cz * cz) * 0.5 < 1e-6f) continue;
            keep.add(a); keep.add(b); keep.add(c);
        }
        Mesh out = new Mesh();
        out.tris = new int[keep.size()];
        for (int i = 0; i < out.tris.length; i++) out.tris[i] = keep.get(i);
        // The output shares the pos and lines arrays with the input, and only tris is rebuilt.
        out.pos = in.pos;
        out.lines = in.lines;
        return out;
    }


    /**
     * Example: (1.0004, 2, 3) gives "1000,2000,3000". Points on either side of a half-thousandth
     * boundary, such as 0.00049 and 0.0005, get different keys.
     */
    private static String key3(float x, float y, float z) {
        // rounds to 0.001 so nearly equal points share a key
        return Math.round(x * 1000f) + "," + Math.round(y * 1000f) + "," + Math.round(z * 1000f);
    }


    /** Signed volume of the mesh. Positive => outward normals. */
    private static float signedVolume(Mesh m) {
        float v = 0;
        for (int t = 0; t + 2 < m.tris.length; t += 3) {
            int ia = m.tris[t] * 3, ib = m.tris[t + 1] * 3, ic = m.tris[t + 2] * 3;
            float ax = m.pos[ia], ay = m.pos[ia + 1], az = m.pos[ia + 2];
            float bx = m.pos[ib], by = m.pos[ib + 1], bz = m.pos[ib + 2];
            float cx = m.pos[ic], cy = m.pos[ic + 1], cz = m.pos[ic + 2];
            // Adds the scalar triple product a·(b×c), six times the signed volume of the
            // tetrahedron from the origin to the triangle. For a closed mesh, the origin's choice
            // cancels out.
            v += ax * (by * cz - bz * cy) - ay * (bx * cz - bz * cx) + az * (bx * cy - by * cx);
        }
        // Example: the tetrahedron (0,0,0), (1,0,0), (0,1,0), (0,0,1) has its three origin faces
        // contribute 0 and the far face contribute 1, so the result is 1/6.
        return v / 6f;
    }


    private static void flip(Mesh m) {
        // Swapping the second and third index of every triangle in place reverses all windings,
        // which negates signedVolume.
        for (int t = 0; t + 2 < m.tris.length; t += 3) {
            int tmp = m.tris[t + 1];
            m.tris[t + 1] = m.tris[t + 2];
            m.tris[t + 2] = tmp;
        }
    }


    /*
     * Builds closed outlines from the linework of a drawing's front view. profile first looks for a
     * large closed ring that solidly fills its box, and takes the rings inside it as holes. Failing
     * that, it rasterises the strokes onto a grid, floods from the border, and traces the cells the
     * flood cannot reach into lattice loops. It thickens the walls in steps to bridge gaps before
     * falling back to tracing the ink itself. Outer loops leave with positive shoelace area and holes
     * with negative area. The static cell size is shared state: profile sets it before stroke and
     * outlines read it. Built carries the result together with diagnostics such as the fallback tier
     * and the width of gap closed.
     */
    /** Signed shoelace area, so a hole can be told from the part by its winding. */
    private static float area(float[] p) {
        float a = 0f;
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            // j wraps to 0 for the last vertex, which closes the ring without a repeated point.
            // For example, the square (0,0),(1,0),(1,1),(0,1) sums 0+1+1+0 = 2, giving area 1,
            // positive for this counter-clockwise order in y-up coordinates.
            int j = (i + 1) % n;
            a += p[2 * i] * p[2 * j + 1] - p[2 * j] * p[2 * i + 1];
        }
        return 0.5f * a;
    }


    /**
     * Reverses the vertex order while keeping each x,y pair together, which flips the sign of
     * area.
     */
    private static float[] reverse(float[] p) {
        float[] out = new float[p.length];
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            out[2 * i] = p[2 * (n - 1 - i)];
            out[2 * i + 1] = p[2 * (n - 1 - i) + 1];
        }
        return out;
    }


    /**
     * Takes the plain average of the vertices, not the area centroid; profile uses it only as a
     * probe point for containment.
     */
    private static float[] centroid(float[] p) {
        float cx = 0, cy = 0;
        int n = p.length / 2;
        for (int i = 0; i < n; i++) { cx += p[2 * i]; cy += p[2 * i + 1]; }
        return new float[]{cx / n, cy / n};
    }


    /* ---------- the profile --------------------------------------------- */

    /**
     * The front-view outline as closed loops: the outer boundary with positive area, holes with
     * negative area.
     *
     * <p>A large closed ring that solidly fills its box is taken as drawn. Otherwise the linework
     * is rasterised, its gaps are closed step by step, and what an outside-in flood cannot reach
     * is traced.
     */
    private static List<float[]> profile(Cl view, Built b, float tol) {
        List<float[]> out = new ArrayList<>();

        /* 1. Closed rings with real area are the candidates for a drawn boundary. */
        List<float[]> rings = new ArrayList<>();
        for (Emf.Shape s : view.shapes) {
            // Open shapes, and ones with fewer than three points (six coordinates), cannot bound
            // an area.
            if (!s.closed || s.pts.length < 6) continue;
            float[] v = dedupe(s.pts);
            // The length check is repeated after dedupe because removing repeated points can leave
            // fewer than three; rings of area 1 or less are dropped.
            if (v.length >= 6 && Math.abs(area(v)) > 1f) rings.add(v);
        }

        int big = -1;
        float bigA = 0;
        for (int i = 0; i < rings.size(); i++) {
            float a = Math.abs(area(rings.get(i)));
            if (a > bigA) { bigA = a; big = i; }
        }
        float cover = 0, fill = 0;
        if (big >= 0) {
            float[] box = boxOfLoop(rings.get(big));
            float bw = box[2] - box[0], bh = box[3] - box[1];
            cover = bw * bh / Math.max(1f, view.w() * view.h());   // share of the view the ring's box covers
            fill = bigA / Math.max(1f, bw * bh);                   // how solidly the ring fills its box
        }
        /* The largest ring is the part only if it is big, its box covers enough of the view and
         * it fills that box rather than being a thin strand. */
        if (big >= 0 && bigA > 4f && cover >= 0.15f && fill > 0.5f) {
            // For example, a filled 40 by 20 rectangle in a 50 by 50 view has fill 1 and cover
            // 800/2500 = 0.32, so it is accepted.
            float[] part = rings.get(big);
            if (area(part) < 0) part = reverse(part);    // the outer boundary gets positive area
            out.add(part);
            for (int i = 0; i < rings.size(); i++) {
                if (i == big) continue;
                float[] r = rings.get(i);
                if (Math.abs(area(r)) < 1f) continue;
                // Rings under 1% of the part's area are skipped; with a part of area 1000, a ring
                // of 9 is dropped and a ring of 10 is kept.
                if (Math.abs(area(r)) < Math.abs(area(part)) * 0.01f) continue;
                // Containment is judged by a single point, the vertex average, passed to inside.
                if (!inside(part, centroid(r))) continue;
                if (area(r) > 0) r = reverse(r);          // holes wind the other way
                out.add(r);
            }
            return out;
        }

        /* 2. No solid ring: rasterise the linework on a grid with a margin round the view. */
        cell = fitCell(view.w(), view.h());
        // A twelve-cell margin keeps ink off the border even after the widest dilation below (11
        // cells), so the flood can start from every border cell and pass all the way round the
        // drawing.
        float mg = cell * 12f;
        float ox = view.x0 - mg, oy = view.y0 - mg;
        // For example, a view 10 wide with cell 0.5 has margin 6, so (10+12)/0.5 = 44, and the +2
        // gives 46 columns.
        int cols = (int) Math.ceil((view.w() + 2 * mg) / cell) + 2;
        int rows = (int) Math.ceil((view.h() + 2 * mg) / cell) + 2;
        // The long product avoids int overflow; above nine million cells the build stops with a
        // reason and no loops.
        if ((long) cols * rows > 9_000_000L) {
            b.why = "The front view is too large to work out.";
            return out;
        }

        // Marks every cell hit by a segment between consecutive points of the shapes that
        // dropDashedRings returns, and by a closed shape's closing edge.
        boolean[][] wall = new boolean[cols][rows];
        for (Emf.Shape s : dropDashedRings(view.shapes, tol))
            stroke(wall, ox, oy, cols, rows, s);

        /* 3. Thicken the walls step by step until an outside-in flood leaves an enclosed region
         *    worth tracing. */
        float eps = Math.max(cell * 0.75f, Math.max(view.w(), view.h()) * 0.0025f);
        // Dilation radii in cells, tried in order, with radius 0 using the raw walls; a radius r
        // bridges gaps of up to about 2r cells.
        for (int grow : new int[]{0, 2, 4, 7, 11}) {
            boolean[][] g = (grow == 0) ? wall : dilate(wall, cols, rows, grow);
            boolean[][] in = flood(g, cols, rows);

            // seen holds every cell the flood did not reach, walls included, so enclosed counts
            // ink and interior together.
            boolean[][] seen = new boolean[cols][rows];
            int enclosed = 0;
            for (int x = 0; x < cols; x++)
                for (int y = 0; y < rows; y++) {
                    if (in[x][y]) continue;
                    seen[x][y] = true; enclosed++;
                }
            int ink = 0;
            for (int x = 0; x < cols; x++)
                for (int y = 0; y < rows; y++) if (g[x][y]) ink++;

            /* Too little enclosed, or not clearly more than the ink itself: try thicker walls. */
            if (enclosed < 8) continue;
            // Because enclosed includes the wall cells, this asks that the interior beyond the ink
            // be at least 0.6 times the ink; 1000 ink cells need 1600 enclosed.
            if (enclosed < ink * 1.6f) continue;

            /* Give the enclosed region back the thickness the dilation took from it, without
               letting it reach the outside. */
            boolean[][] sil = new boolean[cols][rows];
            // Dilating the enclosed interior (the walls left out) by the same radius and masking
            // out the flood-reached cells restores the rim lost to thickened walls, without ever
            // claiming an outside cell.
            if (grow > 0) {
                boolean[][] core = new boolean[cols][rows];
                for (int x = 0; x < cols; x++)
                    for (int y = 0; y < rows; y++) core[x][y] = seen[x][y] && !g[x][y];
                boolean[][] dil = dilate(core, cols, rows, grow);
                for (int x = 0; x < cols; x++)
                    for (int y = 0; y < rows; y++) sil[x][y] = dil[x][y] && !in[x][y];
            } else {
                for (int x = 0; x < cols; x++)
                    for (int y = 0; y < rows; y++) sil[x][y] = seen[x][y];
            }

            // outlines gives one loop per boundary, so a region with holes yields its rim plus one
            // loop for each hole.
            List<float[]> loops = outlines(sil, cols, rows, ox, oy);
            int best = -1;
            float ba = 0;
            for (int i = 0; i < loops.size(); i++) {
                float a = Math.abs(area(loops.get(i)));
                if (a > ba) { ba = a; best = i; }
            }
            // The largest loop must cover at least four cells' area, or the next radius is tried.
            if (best < 0 || ba < 4f * cell * cell) continue;
            float[] dominant = rdp(loops.get(best), eps);
            out.add((area(dominant) < 0) ? reverse(dominant) : dominant);
            /* The other loops are holes, unless they are too small against the outline. */
            float minHole = Math.max(4f * cell * cell, ba * 0.004f);
            for (int i = 0; i < loops.size(); i++) {
                if (i == best) continue;
                if (Math.abs(area(loops.get(i))) < minHole) continue;
                float[] hl = rdp(loops.get(i), eps);
                if (area(hl) > 0) hl = reverse(hl);
                out.add(hl);
            }
            // For example, grow 4 with cell 0.35 and tol 1 records a gap of 2.8; tier is left
            // untouched when no dilation was needed.
            if (grow > 0) {
                b.tier = 1;
                b.gapClosed = grow * 2f * cell * tol;
            }
            return out;
        }

        /* 4. Nothing enclosed: trace the outline of the slightly thickened ink itself. */
        List<float[]> traced = outlines(dilate(wall, cols, rows, 2), cols, rows, ox, oy);
        int keep = -1;
        float keepA = 0;
        for (int i = 0; i < traced.size(); i++) {
            float a = Math.abs(area(traced.get(i)));
            if (a > keepA) { keepA = a; keep = i; }
        }
        if (keep >= 0 && keepA > cell * 4f * cell) {
            float[] dominant = rdp(traced.get(keep), eps);
            out.add((area(dominant) < 0) ? reverse(dominant) : dominant);
            b.tier = 2;
            return out;
        }

        // why is set only if no earlier step recorded a reason.
        if (out.isEmpty() && b.why.isEmpty())
            b.why = "The front view has no outline I can fill.";
        return out;
    }


    /* ---------- raster helpers ------------------------------------------- */

    private static float[] dedupe(float[] p) {
        return dedupe(p, 1e-3f);
    }

    /** The same within tol on each axis (Step drops its zero-length rim edges with it). */
    static float[] dedupe(float[] p, float tol) {
        /* Drops repeated consecutive points, and closing points that repeat the first one. */
        float[] out = new float[p.length];
        // Each point is compared with the last kept point, so a run of points within tol of each
        // other collapses to its first.
        int n = 0;
        for (int i = 0; i < p.length / 2; i++) {
            float x = p[2 * i], y = p[2 * i + 1];
            if (n > 0 && Math.abs(out[2 * n - 2] - x) < tol && Math.abs(out[2 * n - 1] - y) < tol) continue;
            out[2 * n] = x; out[2 * n + 1] = y; n++;
        }
        // Trims trailing points equal to the first, so a ring drawn with an explicit closing point
        // loses it; trimming stops at one point.
        while (n > 1 && Math.abs(out[0] - out[2 * (n - 1)]) < tol
                     && Math.abs(out[1] - out[2 * (n - 1) + 1]) < tol) n--;
        float[] r = new float[2 * n];
        System.arraycopy(out, 0, r, 0, r.length);
        return r;
    }


    private static boolean[][] dilate(boolean[][] src, int cols, int rows, int r) {
        // Radius 0 returns the same array, not a copy.
        if (r <= 0) return src;
        /* separable: a horizontal pass, then a vertical one */
        boolean[][] h = new boolean[cols][rows];
        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++) {
                if (!src[x][y]) continue;
                for (int i = Math.max(0, x - r); i <= Math.min(cols - 1, x + r); i++) h[i][y] = true;
            }
        boolean[][] out = new boolean[cols][rows];
        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++) {
                if (!h[x][y]) continue;
                for (int j = Math.max(0, y - r); j <= Math.min(rows - 1, y + r); j++) out[x][j] = true;
            }
        return out;
    }


    /** The cells reachable from the grid's border without crossing a wall. */
    private static boolean[][] flood(boolean[][] g, int cols, int rows) {
        boolean[][] out = new boolean[cols][rows];
        // An explicit stack avoids deep recursion on grids of millions of cells.
        ArrayList<int[]> st = new ArrayList<>();
        // Seeds every open border cell; the margin from profile makes the border ring open all
        // round.
        for (int x = 0; x < cols; x++) { push(out, st, g, x, 0); push(out, st, g, x, rows - 1); }
        for (int y = 0; y < rows; y++) { push(out, st, g, 0, y); push(out, st, g, cols - 1, y); }
        while (!st.isEmpty()) {
            int[] c = st.remove(st.size() - 1);
            int x = c[0], y = c[1];
            push(out, st, g, x - 1, y); push(out, st, g, x + 1, y);
            push(out, st, g, x, y - 1); push(out, st, g, x, y + 1);
        }
        return out;
    }


    private static void push(boolean[][] out, ArrayList<int[]> st, boolean[][] g, int x, int y) {
        // Out-of-range coordinates are ignored, so callers can push all four neighbours without
        // bounds checks; cells are marked as they are pushed, so none is pushed twice.
        if (x < 0 || y < 0 || x >= out.length || y >= out[0].length) return;
        if (out[x][y] || g[x][y]) return;
        out[x][y] = true;
        st.add(new int[]{x, y});
    }


    /** Strokes each segment of a shape, and the edge back to its first point when it is closed. */
    private static void stroke(boolean[][] g, float ox, float oy, int cols, int rows, Emf.Shape s) {
        int n = s.pts.length;
        for (int i = 0; i + 3 < n; i += 2)
            stroke(g, ox, oy, cols, rows, s.pts[i], s.pts[i + 1], s.pts[i + 2], s.pts[i + 3]);
        if (s.closed && n >= 6)
            stroke(g, ox, oy, cols, rows, s.pts[n - 2], s.pts[n - 1], s.pts[0], s.pts[1]);
    }

    private static void stroke(boolean[][] g, float ox, float oy, int cols, int rows,
                               float x0, float y0, float x1, float y1) {
        int i0 = (int) ((x0 - ox) / cell), j0 = (int) ((y0 - oy) / cell);
        int i1 = (int) ((x1 - ox) / cell), j1 = (int) ((y1 - oy) / cell);
        // Steps along the longer axis so that samples are at most one cell apart on it; from (0,0)
        // to (4,2) the samples are (0,0),(1,0),(2,1),(3,1),(4,2).
        int n = Math.max(Math.abs(i1 - i0), Math.abs(j1 - j0));
        if (n == 0) { set(g, cols, rows, i0, j0); return; }
        for (int s = 0; s <= n; s++) {
            // Each sample also marks the cells to its right and above, so diagonal steps leave no
            // corner-to-corner leak for the four-way flood.
            int i = i0 + (i1 - i0) * s / n, j = j0 + (j1 - j0) * s / n;
            set(g, cols, rows, i, j); set(g, cols, rows, i + 1, j); set(g, cols, rows, i, j + 1);
        }
    }


    private static void set(boolean[][] g, int cols, int rows, int i, int j) {
        if (i >= 0 && j >= 0 && i < cols && j < rows) g[i][j] = true;
    }


    /**
     * Walk the boundary of the filled cells and return one loop per outline, in sheet points.
     *
     * <p>Every filled cell contributes the unit edges between its lattice corners that border an
     * empty cell or the grid's edge; the loops are found by following those edges corner to
     * corner.
     */
    private static List<float[]> outlines(boolean[][] g, int cols, int rows, float ox, float oy) {
        // Maps a packed corner, with x in the high 32 bits and y in the low, to the edges leaving
        // it.
        HashMap<Long, List<long[]>> adj = new HashMap<>();
        for (int x = 0; x < cols; x++)
            for (int y = 0; y < rows; y++) {
                if (!g[x][y]) continue;
                // Each filled cell's edges run (x,y)→(x+1,y)→(x+1,y+1)→(x,y+1) and are recorded
                // only where the neighbour is empty, so edges between filled cells never appear.
                if (y == 0 || !g[x][y - 1]) edge(adj, x, y, x + 1, y);
                if (x == cols - 1 || !g[x + 1][y]) edge(adj, x + 1, y, x + 1, y + 1);
                if (y == rows - 1 || !g[x][y + 1]) edge(adj, x + 1, y + 1, x, y + 1);
                if (x == 0 || !g[x - 1][y]) edge(adj, x, y + 1, x, y);
            }

        List<float[]> loops = new ArrayList<>();
        while (true) {
            /* Start from any corner that still has an unused edge. */
            long start = 0;
            boolean any = false;
            Iterator<Map.Entry<Long, List<long[]>>> it = adj.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, List<long[]>> e = it.next();
                if (e.getValue().isEmpty()) { it.remove(); continue; }
                if (!any) { start = e.getKey(); any = true; }
            }
            if (!any) break;

            ArrayList<float[]> loop = new ArrayList<>();
            long corner = start;
            // Caps the walk at four million steps.
            int safety = 4_000_000;
            while (safety-- > 0) {
                List<long[]> out = adj.get(corner);
                if (out == null || out.isEmpty()) break;
                // Edges are removed as they are followed, so each belongs to at most one loop;
                // where boundaries touch at a corner, taking the last edge decides how they split.
                long[] next = out.remove(out.size() - 1);
                // Unpacks the corner and converts it to sheet units with the grid origin and the
                // shared cell size.
                loop.add(new float[]{ox + (int) (corner >> 32) * cell, oy + (int) (corner & 0xffffffffL) * cell});
                corner = (next[0] << 32) | (next[1] & 0xffffffffL);
                if (corner == start) break;
            }
            // Any closed lattice loop has at least four corners.
            if (loop.size() >= 4) {
                float[] flat = new float[loop.size() * 2];
                for (int k = 0; k < loop.size(); k++) { flat[2 * k] = loop.get(k)[0]; flat[2 * k + 1] = loop.get(k)[1]; }
                loops.add(flat);
            }
        }
        return loops;
    }


    /** Records a directed edge between two lattice corners, keyed by its start corner. */
    private static void edge(HashMap<Long, List<long[]>> adj, int ax, int ay, int bx, int by) {
        long a = ((long) ax << 32) | (ay & 0xffffffffL);
        adj.computeIfAbsent(a, k -> new ArrayList<>()).add(new long[]{bx, by});
    }


    /**
     * Cuts out spikes: a stretch of the ring that travels at least 1 unit and comes back within
     * 0.35 of the point it left is removed, as long as at least three points remain.
     */
    private static float[] despike(float[] in) {
        int n = in.length / 2;
        if (n < 4) return in;
        List<float[]> pts = new ArrayList<>();
        for (int i = 0; i < n; i++) pts.add(new float[]{in[2 * i], in[2 * i + 1]});
        boolean any = true;
        // Repeats until a full pass removes nothing or only three points remain.
        while (any && pts.size() > 3) {
            int size = pts.size();
            any = false;
            for (int i = 0; i < size && !any; i++) {
                float[] tip = pts.get(i);
                float walked = 0;
                // k runs from 2 to size-2, so the return point is never the tip's neighbour on
                // either side.
                for (int k = 2; k < size - 1; k++) {
                    float[] p = pts.get((i + k) % size);
                    float[] prev = pts.get((i + k - 1) % size);
                    walked += (float) Math.hypot(p[0] - prev[0], p[1] - prev[1]);
                    // walked starts at the point after the tip, so the leg from the tip itself is
                    // not counted.
                    if (walked < 1f || Math.hypot(p[0] - tip[0], p[1] - tip[1]) > 0.35f) continue;
                    List<float[]> kept = new ArrayList<>();
                    for (int j = 0; j < size; j++)
                        if (j < 1 || j > k - 1) kept.add(pts.get((i + j) % size));
                    if (kept.size() >= 3) { pts = kept; any = true; }
                    break;
                }
            }
        }
        float[] out = new float[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++) { out[2 * i] = pts.get(i)[0]; out[2 * i + 1] = pts.get(i)[1]; }
        return out;
    }


    private static List<float[]> simplifyAll(List<float[]> in, float tol) {
        List<float[]> out = new ArrayList<>();
        for (float[] p : in) out.add(simplifyLoop(p, tol));
        return out;
    }


    private static float[] simplifyLoop(float[] in, float tol) {
        int n = in.length / 2;
        if (n < 4) return in;
        boolean[] keep = new boolean[n];
        // The first and last stored vertices anchor the chain, so the ring is simplified as an
        // open chain, and its closing edge stays implicit.
        keep[0] = keep[n - 1] = true;
        dp(in, 0, n - 1, tol, keep);
        int count = 0;
        for (boolean b : keep) if (b) count++;
        // If fewer than three points survive, the input is returned unchanged.
        if (count < 3) return in;
        float[] out = new float[count * 2];
        int m = 0;
        for (int i = 0; i < n; i++) if (keep[i]) { out[2 * m] = in[2 * i]; out[2 * m + 1] = in[2 * i + 1]; m++; }
        return out;
    }


    /** Douglas-Peucker: marks the points between i0 and i1 that lie farther than tol from the chord. */
    private static void dp(float[] p, int i0, int i1, float tol, boolean[] keep) {
        if (i1 <= i0 + 1) return;
        float ax = p[2 * i0], ay = p[2 * i0 + 1], bx = p[2 * i1], by = p[2 * i1 + 1];
        float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
        float worst = -1;
        int at = -1;
        for (int i = i0 + 1; i < i1; i++) {
            float px = p[2 * i], py = p[2 * i + 1];
            // A chord of near-zero length falls back to the straight distance from its start.
            float d = (len < 1e-6f) ? (float) Math.hypot(px - ax, py - ay)
                    : Math.abs((px - ax) * dy - (py - ay) * dx) / len;
            if (d > worst) { worst = d; at = i; }
        }
        // Splits at the farthest point only when it exceeds tol, then recurses on both halves.
        if (worst > tol && at > i0) { keep[at] = true; dp(p, i0, at, tol, keep); dp(p, at, i1, tol, keep); }
    }


    /*
     * Turns sketch loops into a closed triangle mesh. Each loop is a flat array of x,y pairs; the
     * first is the outer boundary and the rest are holes. extrude centres, scales and y-flips the
     * loops and fixes their winding. cap then bridges the holes into one ring and ear-clips it for the
     * top and bottom faces, walls adds the sides, and weld merges shared corners into an indexed Mesh.
     * cleanJogs and rdp thin the loops, and cleanJogs reports what it removed into a Built record.
     * Built is the only mutable state the static helpers share.
     */
    /** Point-in-polygon (ray casting). */
    private static boolean inside(float[] loop, float[] p) {
        int n = loop.length / 2;
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = loop[i * 2], yi = loop[i * 2 + 1];
            float xj = loop[j * 2], yj = loop[j * 2 + 1];
            // An edge counts only when it straddles the horizontal line through p, which also
            // keeps yj - yi from being zero in the division. The point's inside state flips each
            // time the crossing lies to its right, so an odd number of crossings means inside.
            if (((yi > p[1]) != (yj > p[1]))
                && (p[0] < (xj - xi) * (p[1] - yi) / (yj - yi) + xi)) {
                in = !in;
            }
        }
        return in;
    }


    /**
     * Ramer-Douglas-Peucker simplification: drop vertices that deviate less
     * than the tolerance from the simplified path. The original loop is
     * returned when it is too short or the result would have fewer than
     * three vertices.
     */
    private static float[] rdp(float[] loop, float eps) {
        int n = loop.length / 2;
        // With fewer than four vertices there is nothing worth simplifying, and the same array is
        // returned.
        if (n < 4) return loop;
        boolean[] keep = new boolean[n];
        // The loop is treated as an open path from vertex 0 to vertex n-1, so the closing edge is
        // never tested.
        keep[0] = true;
        keep[n - 1] = true;
        simplify(loop, 0, n - 1, eps, keep);
        int count = 0;
        for (int i = 0; i < n; i++) if (keep[i]) count++;
        float[] out = new float[count * 2];
        int r = 0;
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                out[r++] = loop[i * 2];
                out[r++] = loop[i * 2 + 1];
            }
        }
        // A result with fewer than three vertices cannot form an area, so the unsimplified loop is
        // kept.
        return out.length >= 6 ? out : loop;
    }


    private static void simplify(float[] loop, int a, int b, float eps,
                                 boolean[] keep) {
        // Adjacent indices have no interior vertex left to test.
        if (b <= a + 1) return;
        float ax = loop[a * 2], ay = loop[a * 2 + 1];
        float bx = loop[b * 2], by = loop[b * 2 + 1];
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.hypot(dx, dy);
        float worst = -1;
        int worstIdx = -1;
        for (int i = a + 1; i < b; i++) {
            float px = loop[i * 2] - ax, py = loop[i * 2 + 1] - ay;
            float d;
            // When the chord endpoints coincide, as on a loop whose last vertex repeats the first,
            // there is no line, and the plain distance from the endpoint is used instead.
            if (len < 1e-4f) {
                d = (float) Math.hypot(px, py);
            } else {
                // This is the perpendicular distance from the chord. For a = (0,0), b = (10,0) and
                // the point (5,2), it gives |5*0 - 2*10| / 10 = 2.
                d = Math.abs(px * dy - py * dx) / len;
            }
            if (d > worst) {
                worst = d;
                worstIdx = i;
            }
        }
        // The farthest vertex is kept and both halves are refined independently. A span whose
        // farthest vertex is within eps keeps only its endpoints.
        if (worst > eps && worstIdx >= 0) {
            keep[worstIdx] = true;
            simplify(loop, a, worstIdx, eps, keep);
            simplify(loop, worstIdx, b, eps, keep);
        }
    }


    /**
     * Remove jogs: a vertex is dropped when its two live neighbours lie
     * closer together than the jog size, or when it lies that close to the
     * next live vertex. Consecutive duplicate vertices are dropped too.
     */
    private static List<float[]> cleanJogs(List<float[]> loops, float jogMm,
                                           float scale, Built attempt) {
        List<float[]> out = new ArrayList<>();
        for (float[] loop : loops) {
            int n = loop.length / 2;
            // Removed vertices are only flagged, so indices stay stable while the loop is
            // rescanned.
            boolean[] gone = new boolean[n];
            int alive = n;
            // Repeat: removing a jog can expose the next one.
            boolean changed = true;
            // Removal stops at three live vertices so the loop always remains at least a triangle.
            while (changed && alive > 3) {
                changed = false;
                for (int i = 0; i < n && alive > 3; i++) {
                    if (gone[i]) continue;
                    int prev = -1, next = -1;
                    for (int a = 1; a < n; a++) {
                        // Adding n before the second modulo keeps the wrapped index non-negative
                        // when i - a is below zero.
                        int idx = ((i - a) % n + n) % n;
                        if (!gone[idx]) { prev = idx; break; }
                    }
                    for (int a = 1; a < n; a++) {
                        int idx = (i + a) % n;
                        if (!gone[idx]) { next = idx; break; }
                    }
                    if (prev < 0 || next < 0 || prev == next) continue;
                    float ax = loop[prev * 2], ay = loop[prev * 2 + 1];
                    float bx = loop[i * 2], by = loop[i * 2 + 1];
                    float cx = loop[next * 2], cy = loop[next * 2 + 1];
                    float span = (float) Math.sqrt((ax - cx) * (ax - cx)
                        + (ay - cy) * (ay - cy));
                    float lc = (float) Math.sqrt((bx - cx) * (bx - cx)
                        + (by - cy) * (by - cy));
                    // jogMm is compared directly with loop coordinates, while the recorded sizes
                    // are multiplied by scale. With jogMm = 0.5, prev (0,0), vertex (0.2,0.1) and
                    // next (0.3,0), the span is 0.3, so the vertex goes.
                    if (span >= jogMm && lc >= jogMm) continue;
                    if (span < jogMm) {
                        // Distance of the vertex from the line through
                        // its two neighbours.
                        float dev = Math.abs((cx - ax) * (by - ay)
                            - (cy - ay) * (bx - ax)) / Math.max(1e-6f, span);
                        // In the example above, dev = |0.3*0.1 - 0*0.2| / 0.3 = 0.1, which is
                        // multiplied by scale before it is compared with the deepest needle so
                        // far.
                        attempt.deepestNeedleMm = Math.max(
                            attempt.deepestNeedleMm, dev * scale);
                    }
                    attempt.largestJogMm = Math.max(attempt.largestJogMm,
                        Math.min(span, lc) * scale);
                    attempt.jogsRemoved++;
                    gone[i] = true;
                    alive--;
                    changed = true;
                }
            }
            // Sized for the live count, but the duplicate check below can leave k smaller, which
            // is why the array is trimmed with copyOf.
            float[] kept = new float[alive * 2];
            int k = 0;
            for (int i = 0; i < n; i++) {
                if (gone[i]) continue;
                // Drop vertices that duplicate their predecessor too.
                if (k > 0 && Math.abs(kept[k * 2 - 2] - loop[i * 2]) < 1e-4f
                    && Math.abs(kept[k * 2 - 1] - loop[i * 2 + 1]) < 1e-4f) {
                    continue;
                }
                kept[k * 2] = loop[i * 2];
                kept[k * 2 + 1] = loop[i * 2 + 1];
                k++;
            }
            // If deduplication leaves fewer than three vertices, the input loop is returned as it
            // was, though its jog statistics stay recorded.
            out.add(k >= 3 ? Arrays.copyOf(kept, k * 2) : loop);
        }
        return out;
    }


    /** Record whether the sheet was read as three views or two. */
    public static void nameViews(Built built, boolean threeView,
                                 boolean pair) {
        built.threeView = threeView;
        // twoView is set only for a pair that is not also read as three views, so the two flags
        // are never both true.
        built.twoView = pair && !threeView;
        if (!threeView) built.threeViewDepth = 0;
    }


    /** Extrude loops (+y down) into a prism, centred on the box and scaled. */
    private static Mesh extrude(List<float[]> loops, float length,
                                Cl bb, float meters) {
        // Coordinates are centred on the box midpoint so the mesh sits around the origin.
        float cx = (bb.x0 + bb.x1) / 2, cy = (bb.y0 + bb.y1) / 2;

        List<float[]> m = new ArrayList<>();
        for (float[] loop : loops) {
            int n = loop.length / 2;
            float[] out = new float[n * 2];
            for (int i = 0; i < n; i++) {
                // Each point is shifted, then scaled, and y is negated to turn +y-down sketch
                // space into +y-up. With a box of 0..100 and meters = 0.001, the point (100,0)
                // becomes (0.05, 0.05).
                out[i * 2] = (loop[i * 2] - cx) * meters;
                out[i * 2 + 1] = -(loop[i * 2 + 1] - cy) * meters;
            }
            m.add(out);
        }
        // Outer loop gets non-negative signed area, holes non-positive.
        if (area(m.get(0)) < 0) m.set(0, reverse(m.get(0)));
        for (int i = 1; i < m.size(); i++) {
            if (area(m.get(i)) > 0) m.set(i, reverse(m.get(i)));
        }

        List<float[]> tris = new ArrayList<>();
        // The top cap sits at z = length and the bottom cap at z = 0. The bottom is wound the
        // opposite way so it faces down.
        cap(tris, m, length, true);
        cap(tris, m, 0, false);
        // Hole loops keep their clockwise winding, so their walls face into the hole, away from
        // the solid.
        for (float[] loop : m) walls(tris, loop, length);
        if (tris.isEmpty()) return new Mesh();
        return weld(tris);
    }


    /** Triangulate a cap: outer ring with holes bridged in. */
    private static void cap(List<float[]> out, List<float[]> m, float z,
                            boolean top) {
        float[] outer = m.get(0);
        List<float[]> holes = new ArrayList<>();
        for (int i = 1; i < m.size(); i++) holes.add(m.get(i));

        // A hole that cannot be bridged makes bridge return null. The cap is then skipped without
        // error and the mesh is left open.
        float[] poly = bridge(outer, holes);
        if (poly == null) return;
        int[] idx = earcut(poly);
        if (idx == null) return;

        for (int t = 0; t + 2 < idx.length; t += 3) {
            float[] a = pt(poly, idx[t]);
            float[] b = pt(poly, idx[t + 1]);
            float[] c = pt(poly, idx[t + 2]);
            if (top) {
                tri(out, a[0], a[1], z, b[0], b[1], z, c[0], c[1], z);
            } else {
                // Swapping b and c reverses the triangle so the bottom face points along -z.
                tri(out, a[0], a[1], z, c[0], c[1], z, b[0], b[1], z);
            }
        }
    }


    /** Side wall: two triangles per edge. */
    private static void walls(List<float[]> out, float[] m, float z) {
        int n = m.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float x0 = m[i * 2], y0 = m[i * 2 + 1];
            float x1 = m[j * 2], y1 = m[j * 2 + 1];
            // Each edge's quad runs (x0,y0,0), (x1,y1,0), (x1,y1,z), (x0,y0,z) and is split along
            // its diagonal. With a counter-clockwise loop this faces outward.
            tri(out, x0, y0, 0, x1, y1, 0, x1, y1, z);
            tri(out, x0, y0, 0, x1, y1, z, x0, y0, z);
        }
    }


    private static void tri(List<float[]> out, float x0, float y0,
                            float z0, float x1, float y1, float z1,
                            float x2, float y2, float z2) {
        out.add(new float[]{x0, y0, z0, x1, y1, z1, x2, y2, z2});
    }


    /**
     * Weld a triangle soup into an indexed mesh: vertices that round to the
     * same point on a 1/200 grid share one index.
     */
    private static Mesh weld(List<float[]> tris) {
        // Vertices share an index when their coordinates, times 200 and rounded, match. Near a
        // cell boundary, points 0.0124 and 0.0126 round to 2 and 3 and stay separate.
        HashMap<String, Integer> seen = new HashMap<>();
        ArrayList<Float> pos = new ArrayList<>();
        int[] indices = new int[tris.size() * 3];
        int w = 0;
        for (float[] tri : tris) {
            for (int v = 0; v < 3; v++) {
                float x = tri[v * 3], y = tri[v * 3 + 1], z = tri[v * 3 + 2];
                String key = Math.round(x * 200) + ","
                    + Math.round(y * 200) + "," + Math.round(z * 200);
                Integer id = seen.get(key);
                if (id == null) {
                    // A new vertex gets the next free index, which is the number of coordinates
                    // stored so far divided by three.
                    id = pos.size() / 3;
                    seen.put(key, id);
                    pos.add(x);
                    pos.add(y);
                    pos.add(z);
                }
                indices[w++] = id;
            }
        }
        Mesh mesh = new Mesh();
        mesh.pos = new float[pos.size()];
        for (int i = 0; i < mesh.pos.length; i++) mesh.pos[i] = pos.get(i);
        mesh.tris = indices;
        return mesh;
    }


    private static float[] pt(float[] p, int i) {
        return new float[]{p[i * 2], p[i * 2 + 1]};
    }


    /**
     * True when the segment from the given ring vertex to (hx, hy) crosses
     * no ring edge that does not touch that vertex.
     */
    private static boolean sees(List<Float> p, int outerVertex,
                                float hx, float hy) {
        int n = p.size() / 2;
        float ox = p.get(outerVertex * 2), oy = p.get(outerVertex * 2 + 1);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Edges that touch the ring vertex are skipped because the bridge starts there and
            // would always meet them.
            if (i == outerVertex || j == outerVertex) continue;
            float ax = p.get(i * 2), ay = p.get(i * 2 + 1),
                bx = p.get(j * 2), by = p.get(j * 2 + 1);
            if (segCross(ox, oy, hx, hy, ax, ay, bx, by)) return false;
        }
        return true;
    }


    /** True when the segments o-h and a-b properly cross each other. */
    private static boolean segCross(float ox, float oy, float hx, float hy,
                                    float ax, float ay, float bx, float by) {
        float d1x = hx - ox, d1y = hy - oy, d2x = bx - ax, d2y = by - ay;
        // Each segment's endpoints must lie on opposite sides of the other segment's line. A cross
        // product of exactly zero is grouped with the negative side.
        return ((ay - oy) * d1x - (ax - ox) * d1y > 0)
                != (d1x * (by - oy) - d1y * (bx - ox) > 0)
            && ((oy - ay) * d2x - (ox - ax) * d2y > 0)
                != (d2x * (hy - ay) - d2y * (hx - ax) > 0);
    }


    /** Merge holes into the outer ring with visibility-tested bridges. */
    static float[] bridge(float[] outer, List<float[]> holes) {
        List<float[]> rings = new ArrayList<>();
        rings.add(outer);
        rings.addAll(holes);
        // With no holes, the outer array itself is returned, not a copy.
        if (holes.isEmpty()) return outer;

        // Bridge holes in order of decreasing rightmost x.
        List<float[]> sorted = new ArrayList<>(holes);
        // Holes are merged rightmost first, so a hole bridged later can connect to vertices of one
        // already merged.
        Collections.sort(sorted, (a, b) -> Float.compare(maxX(b), maxX(a)));

        List<Float> poly = new ArrayList<>();
        for (float v : outer) poly.add(v);

        for (float[] hole : sorted) {
            int rIdx = rightmost(hole);
            float hx = hole[rIdx * 2], hy = hole[rIdx * 2 + 1];

            // Nearest ring vertex not left of the hole's rightmost point
            // whose bridge to that point crosses no ring edge.
            int best = -1;
            float bestDist = Float.MAX_VALUE;
            for (int i = 0; i < poly.size() / 2; i++) {
                float px = poly.get(i * 2), py = poly.get(i * 2 + 1);
                // Only ring vertices at or to the right of the hole's rightmost x are considered,
                // so bridges point rightward.
                if (px < hx) continue;
                float d = (px - hx) * (px - hx) + (py - hy) * (py - hy);
                if (d < bestDist && sees(poly, i, hx, hy)) {
                    bestDist = d;
                    best = i;
                }
            }
            // One unbridgeable hole abandons the whole cap, not just that hole.
            if (best < 0) return null;

            List<Float> next = new ArrayList<>();
            // The new ring walks the old ring up to and including best, then goes around the hole
            // from its rightmost vertex back to the same vertex, then resumes at best. Both bridge
            // ends therefore appear twice. With 4 outer vertices, best = 1 and a 4-vertex hole,
            // the result has 2 + 5 + 3 = 10 vertices.
            for (int i = 0; i <= best; i++) {
                next.add(poly.get(i * 2));
                next.add(poly.get(i * 2 + 1));
            }
            int hn = hole.length / 2;
            for (int k = 0; k <= hn; k++) {
                int src = (rIdx + k) % hn;
                next.add(hole[src * 2]);
                next.add(hole[src * 2 + 1]);
            }
            for (int i = best; i < poly.size() / 2; i++) {
                next.add(poly.get(i * 2));
                next.add(poly.get(i * 2 + 1));
            }
            poly = next;
        }
        float[] out = new float[poly.size()];
        for (int i = 0; i < out.length; i++) out[i] = poly.get(i);
        return out;
    }


    /**
     * Returns -Float.MAX_VALUE for an empty loop, which sorts it last.
     */
    private static float maxX(float[] loop) {
        float m = -Float.MAX_VALUE;
        for (int i = 0; i < loop.length; i += 2) m = Math.max(m, loop[i]);
        return m;
    }


    /**
     * The strict comparison keeps the first vertex among those tied for the largest x.
     */
    private static int rightmost(float[] loop) {
        int best = 0;
        float x = -Float.MAX_VALUE;
        for (int i = 0; i < loop.length / 2; i++) {
            if (loop[i * 2] > x) {
                x = loop[i * 2];
                best = i;
            }
        }
        return best;
    }


    /** Ear-clipping triangulation; returns index triples or null. */
    private static int[] earcut(float[] p) {
        int n = p.length / 2;
        if (n < 3) return null;
        ArrayList<Integer> v = new ArrayList<>();
        for (int i = 0; i < n; i++) v.add(i);
        // A ring with negative area is walked in reverse, so ears always have a positive cross
        // product.
        if (area(p) < 0) Collections.reverse(v);

        // n - 2 triangles is the most ear clipping can produce, since every clip removes one
        // vertex.
        int[] out = new int[Math.max(3, (n - 2) * 3)];
        int o = 0, guard = 0;
        // The guard caps the number of passes so a ring that makes no progress cannot loop
        // forever.
        while (v.size() > 3 && guard++ < n * n + 400) {
            boolean clipped = false;
            for (int at = 0; at < v.size(); at++) {
                int ia = v.get((at - 1 + v.size()) % v.size()), ib = v.get(at),
                    ic = v.get((at + 1) % v.size());
                // Reflex corners and near-collinear corners, with a cross product of 1e-6 or less,
                // are never clipped as ears.
                if (cross(p, ia, ib, ic) <= 1e-6f) continue;
                if (blocked(p, v, ia, ib, ic)) continue;
                out[o++] = ia;
                out[o++] = ib;
                out[o++] = ic;
                v.remove(at);
                clipped = true;
                break;
            }
            // Dropping the flattest corner lets clipping continue on rings left self-touching by
            // the bridges, at the cost of a small gap in the cap.
            if (!clipped) {
                // No ear found: drop the vertex with the smallest
                // triangle area without emitting a triangle.
                int bestAt = -1;
                float bestCross = Float.MAX_VALUE;
                for (int at = 0; at < v.size(); at++) {
                    int ia = v.get((at - 1 + v.size()) % v.size()), ib = v.get(at),
                        ic = v.get((at + 1) % v.size());
                    float cr = Math.abs(cross(p, ia, ib, ic));
                    if (cr < bestCross) { bestCross = cr; bestAt = at; }
                }
                if (bestAt < 0) return null;
                v.remove(bestAt);
            }
        }
        // The last three vertices form the final triangle without any ear test.
        if (v.size() == 3) {
            out[o++] = v.get(0);
            out[o++] = v.get(1);
            out[o++] = v.get(2);
        }
        int[] trimmed = new int[o];
        System.arraycopy(out, 0, trimmed, 0, o);
        // Null when no triangle was produced, for instance when fallback removals consumed the
        // ring.
        return trimmed.length >= 3 ? trimmed : null;
    }


    /**
     * This is twice the signed area of triangle a, b, c, positive when the three points run
     * counter-clockwise. For (0,0), (1,0), (0,1) it is 1.
     */
    private static float cross(float[] p, int a, int b, int c) {
        return (p[b * 2] - p[a * 2]) * (p[c * 2 + 1] - p[a * 2 + 1])
            - (p[b * 2 + 1] - p[a * 2 + 1]) * (p[c * 2] - p[a * 2]);
    }


    private static boolean blocked(float[] p, List<Integer> v,
                                   int ia, int ib, int ic) {
        for (int k : v) {
            // Only vertices still in the ring can block an ear. Vertices already clipped are gone
            // from v.
            if (k == ia || k == ib || k == ic) continue;
            // Coincident bridge vertices must not block the ear.
            if (same(p, k, ia) || same(p, k, ib) || same(p, k, ic)) continue;
            // inTri decides whether vertex k lies in the candidate ear, and one such vertex is
            // enough to reject it.
            if (inTri(p, k, ia, ib, ic)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Points match when both coordinates differ by less than 1e-4, the same tolerance cleanJogs
     * uses for duplicates.
     */
    private static boolean same(float[] p, int a, int b) {
        return Math.abs(p[a * 2] - p[b * 2]) < 1e-4f
            && Math.abs(p[a * 2 + 1] - p[b * 2 + 1]) < 1e-4f;
    }


    /** True when the turn a-b-c has a positive cross product. */
    private static boolean convex(float[] p, int ia, int ib, int ic) {
        // Gives the same test as cross(p, ia, ib, ic) > 0, written out on the raw coordinates.
        float ax = p[ia * 2], ay = p[ia * 2 + 1];
        float bx = p[ib * 2], by = p[ib * 2 + 1];
        float cx = p[ic * 2], cy = p[ic * 2 + 1];
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax) > 0;
    }


    /*
     * Strips dimension annotation from a list of Emf.Shape outlines and then removes dashed runs, with
     * every distance test done on coordinates multiplied by k. stripDims runs as a pipeline: it finds
     * small closed marker boxes, drops the short ticks inside them, turns segments joining two marker
     * centres into dimension lines, drops extension lines that meet those lines, and finally passes
     * the rest to dropDashes. Each stage works only on the list the previous stage kept, and later
     * stages test against the marker centres and dimension lines collected earlier, so the stages must
     * stay in this order. The remaining helpers work on flat x,y float polygons: they scale, shift, or
     * flip them, clip them to a rectangle, find a centre x, and group outer loops with their holes
     * before handing each group to capX.
     */
    /**
     * Lower bound, in scaled units, on the short side of a marker box in stripDims.
     */
    private static final float DIM_BOX_MIN = 0.4f;

    /**
     * Upper bound, in scaled units, on the long side of a marker box in stripDims, despite the
     * name; stripDims also uses 5.5 as its short-segment limit.
     */
    private static final float DIM_SHORT_MIN = 5.5f;


    // True when point a lies inside (or on) the triangle b, c, p.
    private static boolean inTri(float[] pts, int a, int b, int c, int p) {
        // Each sign call gives the side on which a falls relative to one edge of b, c, p. A zero
        // counts as neither side, so a point on an edge counts as inside, and a degenerate
        // triangle whose three signs are all zero returns true.
        int ai = a * 2;
        float ax = pts[ai], ay = pts[ai + 1];
        int bi = b * 2;
        float bx = pts[bi], by = pts[bi + 1];
        int ci = c * 2;
        int pi = p * 2;
        float px = pts[pi], py = pts[pi + 1];
        float d1 = sign(ax, ay, bx, by, pts[ci], pts[ci + 1]);
        float d2 = sign(ax, ay, pts[ci], pts[ci + 1], px, py);
        float d3 = sign(ax, ay, px, py, bx, by);
        // Mixed signs mean a is left of one edge and right of another, which can only happen
        // outside the triangle.
        boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNeg && hasPos);
    }


    /**
     * Cross product of (p1 - p3) and (p2 - p3), which is twice the signed area of the triangle; it
     * is zero when the three points are collinear. For example, sign(0,1, 1,0, 0,0) is (0)(0) -
     * (1)(1) = -1.
     */
    private static float sign(float x1, float y1, float x2, float y2, float x3, float y3) {
        return (x1 - x3) * (y2 - y3) - (x2 - x3) * (y1 - y3);
    }


    private Sheet3D() {
    }


    /**
     * All thresholds below apply to coordinates after multiplying by k, and the marker centres are
     * stored already scaled. boxOf is read as x range in entries 0 and 2 and y range in entries 1
     * and 3.
     */
    public static List<Emf.Shape> stripDims(List<Emf.Shape> shapes, float k) {
        // Small closed boxes are dimension markers; keep only their centres.
        ArrayList<float[]> dimBoxes = new ArrayList<float[]>();
        List<Emf.Shape> kept = new ArrayList<Emf.Shape>();
        for (Emf.Shape s : shapes) {
            float[] b = boxOf(s);
            float w = (b[2] - b[0]) * k;
            float h = (b[3] - b[1]) * k;
            float small = Math.min(w, h), big = Math.max(w, h);
            // A marker is a closed shape of 3 to 6 points whose scaled box is 0.4 to 2.4 on its
            // short side and 1.8 to 5.5 on its long side. For example, a 1 by 3 box qualifies and
            // only its centre is kept, while the box itself leaves the output.
            if (s.closed && s.pts.length >= 6 && s.pts.length <= 12
                    && small >= DIM_BOX_MIN && small <= 2.4f
                    && big >= 1.8f && big <= DIM_SHORT_MIN) {
                dimBoxes.add(new float[]{((b[0] + b[2]) * 0.5f) * k, ((b[1] + b[3]) * 0.5f) * k});
            } else {
                kept.add(s);
            }
        }
        // With no markers found the method returns here, so dropDashes never runs on this input.
        if (dimBoxes.isEmpty()) {
            return kept;
        }

        // Drop short segments whose two ends both sit near the same marker centre.
        List<Emf.Shape> afterRingLine = new ArrayList<Emf.Shape>();
        for (Emf.Shape s : kept) {
            boolean drop = false;
            // Only open two-point segments are tested here; any other shape always passes through.
            if (!s.closed && s.pts.length == 4) {
                float pax = s.pts[0] * k;
                float pay = s.pts[1] * k;
                float pbx = s.pts[2] * k;
                float pby = s.pts[3] * k;
                // A tick is shorter than 5.5 and has both ends within 2.6 of a single centre; ends
                // near two different centres do not count.
                if (Math.hypot(pbx - pax, pby - pay) < 5.5) {
                    for (float[] dc : dimBoxes) {
                        if (Math.hypot(pax - dc[0], pay - dc[1]) < 2.6f
                                && Math.hypot(pbx - dc[0], pby - dc[1]) < 2.6f) {
                            drop = true;
                            break;
                        }
                    }
                }
            }
            if (!drop) {
                afterRingLine.add(s);
            }
        }

        // A segment passing close to two marker centres is a dimension line;
        // remember the pair of centres it joins.
        ArrayList<float[]> dimLines = new ArrayList<float[]>(); // x1,y1,x2,y2
        List<Emf.Shape> afterDimLine = new ArrayList<Emf.Shape>();
        for (Emf.Shape s : afterRingLine) {
            if (!s.closed && s.pts.length == 4) {
                float ax = s.pts[0] * k;
                float ay = s.pts[1] * k;
                float bx = s.pts[2] * k;
                float by = s.pts[3] * k;
                float dx = bx - ax;
                float dy = by - ay;
                float L = (float) Math.hypot(dx, dy);
                // Segments of length 1.5 or less are never treated as dimension lines and fall
                // through to be kept.
                if (L > 1.5f) {
                    float[] firstBx = null;
                    float[] secondBx = null;
                    for (float[] box : dimBoxes) {
                        float cx = box[0], cy = box[1];
                        // proj is the centre's position along the segment, with 0 at the start and
                        // 1 at the end. The range -0.15 to 1.15 lets a centre sit a little past
                        // either end. For example, with a segment from (0,0) to (10,0) and a
                        // centre at (10.5,0.3), proj is 1.05, the foot is (10.5,0), and the offset
                        // is 0.3, so the centre counts.
                        float proj = ((cx - ax) * dx + (cy - ay) * dy) / (L * L);
                        if (proj < -0.15f || proj > 1.15f) {
                            continue;
                        }
                        float ppx = ax + dx * proj, ppy = ay + dy * proj;
                        if (Math.hypot(cx - ppx, cy - ppy) > 0.8f) continue;
                        if (firstBx == null) {
                            firstBx = box;
                        } else {
                            // A later match overwrites secondBx, so with three or more qualifying
                            // centres the pair recorded is the first and the last in list order.
                            secondBx = box;
                        }
                    }
                    if (firstBx != null && secondBx != null) {
                        dimLines.add(new float[]{firstBx[0], firstBx[1], secondBx[0], secondBx[1]});
                        // A segment that joins two centres is consumed: it is recorded in dimLines
                        // and never reaches afterDimLine.
                        continue;
                    }
                }
            }
            afterDimLine.add(s);
        }
        // With no dimension lines found the method returns early, again without running
        // dropDashes.
        if (dimLines.isEmpty()) {
            return afterDimLine;
        }

        // Drop extension lines: segments nearly perpendicular to a dimension line
        // that meet it close to one of its ends.
        List<Emf.Shape> afterExtLine = new ArrayList<Emf.Shape>();
        for (Emf.Shape s : afterDimLine) {
            boolean drop = false;
            if (!s.closed && s.pts.length == 4) {
                float ax = s.pts[0] * k;
                float ay = s.pts[1] * k;
                float bx = s.pts[2] * k;
                float by = s.pts[3] * k;
                float dx = bx - ax;
                float dy = by - ay;
                float L = (float) Math.hypot(dx, dy);
                for (float[] dl : dimLines) {
                    float lx = dl[2] - dl[0];
                    float ly = dl[3] - dl[1];
                    float lineLen = (float) Math.hypot(lx, ly);
                    // Zero-length segments or dimension lines skip the test, which avoids dividing
                    // by L or lineLen.
                    if (!(lineLen < 0.001f) && !(L < 0.001f)) {
                        // This is the cosine of the angle between the two directions. Above 0.2,
                        // the segments are more than about 11.5 degrees from perpendicular, so
                        // this dimension line is skipped.
                        if (Math.abs(dx / L * (lx / lineLen) + dy / L * (ly / lineLen)) > 0.2f) {
                            continue;
                        }
                        float sx = dl[0];
                        float sy = dl[1];
                        // t projects the dimension line's start onto the segment; footX, footY is
                        // that projection, so its distance to sx, sy is the gap from the start to
                        // the segment's line.
                        float t = ((sx - ax) * dx + (sy - ay) * dy) / (L * L);
                        if (!(t < -0.02f) && !(t > 1.02f)) {
                            float footX = ax + dx * t;
                            float footY = ay + dy * t;
                            // u places the foot along the dimension line, allowing 18% overshoot
                            // at either end. The segment is dropped only if the foot is within 3
                            // of one of the line's two ends.
                            float u = ((footX - sx) * lx + (footY - sy) * ly) / (lineLen * lineLen);
                            if (!(u < -0.18f) && !(u > 1.18f)) {
                                if (Math.min((float) Math.hypot(footX - sx, footY - sy),
                                        (float) Math.hypot(footX - dl[2], footY - dl[3])) > 3.0f) {
                                    continue;
                                }
                                drop = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!drop) {
                afterExtLine.add(s);
            }
        }
        // Dashed-run removal runs only when both markers and dimension lines were found.
        return dropDashes(afterExtLine, k);
    }


    // Drops closed chains of short segments (dashed outlines of at least 12 pieces
    // whose bounds are not too thin).
    private static List<Emf.Shape> dropDashedRings(List<Emf.Shape> shapes, float k) {
        // Only open segments longer than 0.02 and shorter than 4 are candidates. Their scaled
        // ends, midpoints and lengths are cached by shape index; other indices keep zeros and stay
        // unflagged.
        int size = shapes.size();
        float[] midX = new float[size];
        float[] midY = new float[size];
        float[] x1 = new float[size];
        float[] y1 = new float[size];
        float[] x2 = new float[size];
        float[] y2 = new float[size];
        float[] len = new float[size];
        boolean[] isDash = new boolean[size];
        int dashCount = 0;
        for (int i = 0; i < size; i++) {
            Emf.Shape s = shapes.get(i);
            if (!s.closed && s.pts.length == 4) {
                float ax = s.pts[0] * k;
                float ay = s.pts[1] * k;
                float bx = s.pts[2] * k;
                float by = s.pts[3] * k;
                float segLen = (float) Math.hypot(bx - ax, by - ay);
                x1[i] = ax;
                y1[i] = ay;
                x2[i] = bx;
                y2[i] = by;
                midX[i] = (ax + bx) * 0.5f;
                midY[i] = (ay + by) * 0.5f;
                len[i] = segLen;
                if (segLen > 0.02f && segLen < 4.0f) {
                    isDash[i] = true;
                    dashCount++;
                }
            }
        }
        // Fewer than 12 candidate dashes cannot form a 12-piece chain, so the input list is
        // returned as it is.
        if (dashCount < 12) {
            return shapes;
        }
        int[] startLink = new int[size];
        int[] endLink = new int[size];
        Arrays.fill(startLink, -1);
        Arrays.fill(endLink, -1);
        // Spatial grid of dash end points, 4 units per cell.
        HashMap<Long, ArrayList<Integer>> grid = new HashMap<Long, ArrayList<Integer>>();
        for (int i = 0; i < size; i++) {
            if (isDash[i]) {
                for (int end = 0; end < 2; end++) {
                    float ex = end == 0 ? x1[i] : x2[i];
                    float ey = end == 0 ? y1[i] : y2[i];
                    // Each end is filed in its 4-unit cell, so a dash with both ends in one cell
                    // appears there twice. The neighbour search below tolerates that.
                    long key = gkey((int) Math.floor(ex / 4.0f), (int) Math.floor(ey / 4.0f));
                    ArrayList<Integer> cell = grid.get(key);
                    if (cell == null) {
                        cell = new ArrayList<Integer>();
                        grid.put(key, cell);
                    }
                    cell.add(i);
                }
            }
        }
        // Link each dash end to the nearest other dash across a plausible gap.
        for (int i = 0; i < size; i++) {
            if (isDash[i]) {
                for (int end = 0; end < 2; end++) {
                    float ex = end == 0 ? x1[i] : x2[i];
                    float ey = end == 0 ? y1[i] : y2[i];
                    int cellX = (int) Math.floor(ex / 4.0f);
                    int cellY = (int) Math.floor(ey / 4.0f);
                    float bestDist = Float.MAX_VALUE;
                    int best = -1;
                    // The largest accepted gap is 3.5, which is less than the 4-unit cell, so the
                    // 3 by 3 block of cells around an end always contains every possible partner.
                    for (int gx = -1; gx <= 1; gx++) {
                        for (int gy = -1; gy <= 1; gy++) {
                            ArrayList<Integer> cell = grid.get(gkey(cellX + gx, cellY + gy));
                            if (cell != null) {
                                for (int other : cell) {
                                    if (other == i) {
                                        continue;
                                    }
                                    float d = Math.min((float) Math.hypot(ex - x1[other], ey - y1[other]),
                                            (float) Math.hypot(ex - x2[other], ey - y2[other]));
                                    // The gap to another dash is measured to its nearer end and
                                    // must lie from 0.15 to 3.5. Touching or overlapping ends
                                    // below 0.15 do not link, and ties keep the first found.
                                    if (d >= 0.15f && d <= 3.5f && d < bestDist) {
                                        bestDist = d;
                                        best = other;
                                    }
                                }
                            }
                        }
                    }
                    if (end == 0) {
                        startLink[i] = best;
                    } else {
                        endLink[i] = best;
                    }
                }
            }
        }
        boolean[] linked = new boolean[size];
        for (int i = 0; i < size; i++) {
            // Only dashes with a partner at both ends join a chain. Links need not be mutual,
            // since each end chooses its own nearest partner.
            linked[i] = isDash[i] && startLink[i] >= 0 && endLink[i] >= 0;
        }
        boolean[] drop = new boolean[size];
        boolean[] visited = new boolean[size];
        for (int i = 0; i < size; i++) {
            if (linked[i] && !visited[i]) {
                ArrayList<Integer> chain = new ArrayList<Integer>();
                ArrayList<Integer> stack = new ArrayList<Integer>();
                stack.add(i);
                visited[i] = true;
                // Depth-first walk over start and end links. visited is shared across starts, so
                // each dash lands in at most one chain.
                while (!stack.isEmpty()) {
                    int cur = stack.remove(stack.size() - 1);
                    chain.add(cur);
                    for (int end = 0; end < 2; end++) {
                        int next = end == 0 ? startLink[cur] : endLink[cur];
                        if (next >= 0 && linked[next] && !visited[next]) {
                            visited[next] = true;
                            stack.add(next);
                        }
                    }
                }
                if (chain.size() >= 12) {
                    float maxX = -1E09f;
                    float minY = 1E09f;
                    float maxY = -1E09f;
                    float minX = 1E09f;
                    for (int idx : chain) {
                        minX = Math.min(minX, Math.min(x1[idx], x2[idx]));
                        maxX = Math.max(maxX, Math.max(x1[idx], x2[idx]));
                        minY = Math.min(minY, Math.min(y1[idx], y2[idx]));
                        maxY = Math.max(maxY, Math.max(y1[idx], y2[idx]));
                    }
                    float w = maxX - minX;
                    float h = maxY - minY;
                    // A chain is dropped only if its box is at least 3 on the short side and no
                    // more than 4 times as long as wide. For example, a 10 by 10 ring is dropped,
                    // while a 2 by 40 strip is kept.
                    if (!(Math.min(w, h) < 3.0f) && !(Math.max(w, h) > Math.min(w, h) * 4.0f)) {
                        for (int idx : chain) {
                            drop[idx] = true;
                        }
                    }
                }
            }
        }
        List<Emf.Shape> result = new ArrayList<Emf.Shape>();
        for (int i = 0; i < size; i++) {
            if (!drop[i]) {
                result.add(shapes.get(i));
            }
        }
        return result;
    }


    // Packs two grid cell coordinates into one key.
    private static long gkey(int x, int y) {
        // x fills the high 32 bits and y, masked to unsigned, fills the low 32 bits. The XOR
        // therefore acts as an OR, and each pair gets a distinct key; for example, gkey(1,-1) is
        // 0x00000001FFFFFFFF.
        return (y & 0xffffffffL) ^ ((long) x << 32);
    }


    // Drops runs of three or more collinear, evenly spaced short horizontal or
    // vertical segments (dashed lines).
    private static List<Emf.Shape> dropDashes(List<Emf.Shape> shapes, float k) {
        // drop is shared by both axis passes, so a segment marked while grouping rows is also
        // removed even if the column pass would keep it.
        int size = shapes.size();
        boolean[] drop = new boolean[size];
        int i = 0;
        for (int axis = 0; axis < 2; axis++) {
            TreeMap<Integer, ArrayList<Integer>> rows = new TreeMap<Integer, ArrayList<Integer>>();
            for (int idx = 0; idx < size; idx++) {
                Emf.Shape s = shapes.get(idx);
                if (!s.closed && s.pts.length == 4) {
                    float ax = s.pts[0] * k;
                    float ay = s.pts[1] * k;
                    float bx = s.pts[2] * k;
                    float by = s.pts[3] * k;
                    // Axis 0 collects segments whose ends differ in y by under 0.06, grouped into
                    // rows; axis 1 does the same for x, grouped into columns.
                    boolean aligned = axis == 0 ? Math.abs(by - ay) < 0.06f : Math.abs(bx - ax) < 0.06f;
                    if (aligned) {
                        // Segments are bucketed by their scaled midline in steps of 0.15. For
                        // example, a midpoint y of 3.0 goes to key 20, and one at 3.1 rounds to
                        // key 21, landing in a different row.
                        int key = Math.round((axis == 0 ? (ay + by) * 0.5f : (ax + bx) * 0.5f) / 0.15f);
                        ArrayList<Integer> row = rows.get(key);
                        if (row == null) {
                            row = new ArrayList<Integer>();
                            rows.put(key, row);
                        }
                        row.add(idx);
                    }
                }
            }
            for (ArrayList<Integer> row : rows.values()) {
                if (row.size() < 3) {
                    continue;
                }
                final int sortAxis = axis;
                // The sort compares unscaled low ends, while gap multiplies by k afterwards.
                Collections.sort(row, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer first, Integer second) {
                        return Float.compare(Sheet3D.lo(shapes.get(first), sortAxis),
                                Sheet3D.lo(shapes.get(second), sortAxis));
                    }
                });
                int runStart = 0;
                for (int pos = 1; pos <= row.size(); pos++) {
                    boolean split = pos == row.size();
                    if (!split) {
                        // The gap is the next segment's low end minus the previous one's high end.
                        // Overlaps give a negative gap and break the run, and gaps need only fall
                        // within 0.4 to 5.0, not be equal. For example, spans [0,1], [1.5,2.5] and
                        // [3,4] with k of 1 give gaps of 0.5 and 0.5, so all three are dropped.
                        float gap = (lo(shapes.get(row.get(pos)), axis)
                                - hi(shapes.get(row.get(pos - 1)), axis)) * k;
                        if (gap < 0.4f || gap > 5.0f) {
                            split = true;
                        }
                    }
                    if (split) {
                        // A run ends at a break or at the end of the row, and is dropped only if
                        // it has at least three members.
                        if (pos - runStart >= 3) {
                            for (; runStart < pos; runStart++) {
                                drop[row.get(runStart)] = true;
                            }
                        }
                        runStart = pos;
                    }
                }
            }
        }
        List<Emf.Shape> result = new ArrayList<Emf.Shape>();
        for (; i < size; i++) {
            if (!drop[i]) {
                result.add(shapes.get(i));
            }
        }
        return result;
    }


    /**
     * For two-point segments, pts[axis] and pts[axis + 2] are the same coordinate at both ends: x
     * for axis 0 and y for axis 1.
     */
    private static float lo(Emf.Shape s, int axis) {
        return Math.min(s.pts[axis], s.pts[axis + 2]);
    }


    private static float hi(Emf.Shape s, int axis) {
        return Math.max(s.pts[axis], s.pts[axis + 2]);
    }


    /**
     * Every coordinate is multiplied by scale into new arrays; the input arrays are left
     * unchanged.
     */
    private static List<float[]> scaleAll(List<float[]> polys, float scale) {
        List<float[]> result = new ArrayList<float[]>();
        for (float[] poly : polys) {
            float[] scaled = new float[poly.length];
            for (int i = 0; i < poly.length; i++) {
                scaled[i] = poly[i] * scale;
            }
            result.add(scaled);
        }
        return result;
    }


    // Shifts x by -originX and flips y about originY.
    private static List<float[]> mapF(List<float[]> polys, float originX, float originY) {
        // Both the shift and the flip subtract, so a point at (originX, originY) maps to (0,0),
        // and a larger y maps to a smaller one.
        List<float[]> result = new ArrayList<float[]>();
        for (float[] poly : polys) {
            float[] mapped = new float[poly.length];
            for (int i = 0; i < poly.length; i += 2) {
                mapped[i] = poly[i] - originX;
                int yi = i + 1;
                mapped[yi] = originY - poly[yi];
            }
            result.add(mapped);
        }
        return result;
    }


    // Translates by -originX, -originY.
    private static List<float[]> mapT(List<float[]> polys, float originX, float originY) {
        // The same shift as mapF but without the flip, so y keeps its direction.
        List<float[]> result = new ArrayList<float[]>();
        for (float[] poly : polys) {
            float[] mapped = new float[poly.length];
            for (int i = 0; i < poly.length; i += 2) {
                mapped[i] = poly[i] - originX;
                int yi = i + 1;
                mapped[yi] = poly[yi] - originY;
            }
            result.add(mapped);
        }
        return result;
    }


    // Shifts x by -originX and flips y about originY.
    private static List<float[]> mapS(List<float[]> polys, float originX, float originY) {
        // Same formula as mapF: for example, with an origin of (2,5), the point (3,1) maps to
        // (1,4).
        return mapF(polys, originX, originY);
    }


    // X centre of the longest nearly horizontal edge; falls back to the bounding
    // box centre when no such edge is at least one unit long.
    private static float sideCentre(List<float[]> polys) {
        // Each polygon is treated as closed: j wraps to vertex 0, so the last-to-first edge is
        // also tested.
        float bestLen = 0.0f;
        float centre = 0.0f;
        for (float[] poly : polys) {
            int n = poly.length / 2;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float ax = poly[i * 2];
                float ay = poly[i * 2 + 1];
                float bx = poly[j * 2];
                // An edge counts as horizontal when its end y values differ by at most 0.08. A
                // longer width replaces the best only if strictly greater, so ties keep the first
                // edge found.
                if (!(Math.abs(poly[j * 2 + 1] - ay) > 0.08f)) {
                    float width = Math.abs(bx - ax);
                    if (width > bestLen) {
                        centre = (ax + bx) * 0.5f;
                        bestLen = width;
                    }
                }
            }
        }
        // If no horizontal edge reaches length 1, the centre falls back to the average of entries
        // 0 and 2 of bbox over all polygons.
        if (bestLen < 1.0f) {
            float[] box = bbox(polys);
            centre = (box[0] + box[2]) * 0.5f;
        }
        return centre;
    }


    // Clips a polygon against one axis-aligned half plane; null when too little remains.
    private static float[] clipAxis(float[] poly, int axis, float limit, boolean keepAbove) {
        // This is one pass of Sutherland–Hodgman clipping: each inside vertex is kept, and a
        // crossing point is added wherever an edge crosses the limit. For example, clipping the
        // square (0,0),(2,0),(2,2),(0,2) at x of at least 1 gives (1,0),(2,0),(2,2),(1,2).
        int n = poly.length / 2;
        ArrayList<Float> out = new ArrayList<Float>();
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ax = poly[i * 2];
            float ay = poly[i * 2 + 1];
            float bx = poly[j * 2];
            float by = poly[j * 2 + 1];
            float av = axis == 0 ? ax : ay;
            float bv = axis == 0 ? bx : by;
            boolean aIn = keepAbove ? av >= limit : av <= limit;
            boolean bIn = keepAbove ? bv >= limit : bv <= limit;
            if (aIn) {
                out.add(ax);
                out.add(ay);
            }
            if (aIn != bIn) {
                // aIn differs from bIn only when av and bv lie on opposite sides of limit, so bv
                // minus av is never zero here.
                float t = (limit - av) / (bv - av);
                out.add(ax + (bx - ax) * t);
                out.add(ay + (by - ay) * t);
            }
        }
        // Fewer than three vertices cannot form a polygon, so the result is null.
        if (out.size() < 6) {
            return null;
        }
        int size = out.size();
        float[] result = new float[size];
        for (int i = 0; i < size; i++) {
            result[i] = out.get(i);
        }
        return result;
    }


    /**
     * Clips against the min x, max x, min y and max y planes in turn. A null at any stage discards
     * the polygon, as does a result whose absolute area from area is 0.0001 or less.
     */
    private static List<float[]> clipRect(List<float[]> polys, float minX, float maxX, float minY, float maxY) {
        List<float[]> result = new ArrayList<float[]>();
        for (float[] poly : polys) {
            float[] clipped = clipAxis(poly, 0, minX, true);
            if (clipped != null) {
                clipped = clipAxis(clipped, 0, maxX, false);
            }
            if (clipped != null) {
                clipped = clipAxis(clipped, 1, minY, true);
            }
            if (clipped != null) {
                clipped = clipAxis(clipped, 1, maxY, false);
            }
            if (clipped != null && clipped.length >= 6 && Math.abs(area(clipped)) > 0.0001f) {
                result.add(clipped);
            }
        }
        return result;
    }


    // Caps each outer loop (positive area) together with the holes (negative area)
    // whose centroids lie inside it.
    private static void capsOn(List<float[]> out, List<float[]> loops, float level, boolean top) {
        // Loops with positive area from area are outers; the hole test below accepts anything
        // whose area is not at least zero.
        ArrayList<Integer> outers = new ArrayList<Integer>();
        for (int i = 0; i < loops.size(); i++) {
            if (area(loops.get(i)) > 0.0f) {
                outers.add(i);
            }
        }
        // Without any outer loop nothing is passed to capX, so out is left untouched.
        if (outers.isEmpty()) {
            return;
        }
        for (int outer : outers) {
            float[] outline = loops.get(outer);
            ArrayList<float[]> holes = new ArrayList<float[]>();
            for (int i = 0; i < loops.size(); i++) {
                // A hole is assigned to every outer that contains its centroid, so nested outers
                // can both receive the same hole.
                if (i != outer && !(area(loops.get(i)) >= 0.0f) && inside(outline, centroid(loops.get(i)))) {
                    holes.add(loops.get(i));
                }
            }
            // Each group passed to capX holds the outline first, followed by its holes in loop
            // order.
            List<float[]> group = new ArrayList<float[]>();
            group.add(outline);
            group.addAll(holes);
            capX(out, group, level, top);
        }
    }


    /*
     * Rebuilds a solid triangle mesh from three 2D view outlines of a drawing: plan, side and front.
     * All three are scaled and mapped into one frame, where x runs across the plan, the vertical axis
     * comes from the plan's heights and the depth Z comes from the front. The plan's vertex heights
     * split the part into horizontal bands. Each band is split along x at circle silhouettes, and each
     * piece gets a cross-section from the front, which is merged into runs. Walls, step faces, caps
     * and band faces all go into one shared triangle list, which is then snapped, filtered,
     * de-duplicated, welded and turned outward.
     */
    // =========================================================================
    // THREE-VIEW (plan / side / front) RECONSTRUCTION
    // =========================================================================

    /** Build the part from its three view outlines; null when it cannot be done. */
    private static Mesh threeView(List<float[]> rawA, List<float[]> rawSide, List<float[]> rawFront,
            List<float[]> circles, final Cl ba, Cl bs, Cl bf, float s, Built b) {
        // Every later threshold, such as 1f, 25f or 0.35f, is in these scaled units; an empty view
        // list after scaling ends the build.
        List<float[]> A = scaleAll(rawA, s), Sd = scaleAll(rawSide, s), F = scaleAll(rawFront, s);
        if (A.isEmpty() || F.isEmpty() || Sd.isEmpty()) return null;

        // Keep the largest front outline; drop other outlines of comparable size.
        int fi = 0; float best = 0f;
        // Finds the front outline with the largest absolute area; its index fi survives the
        // pruning below.
        for (int i = 0; i < F.size(); i++) {
            float a = Math.abs(area(F.get(i)));
            if (a > best) { best = a; fi = i; }
        }
        // Walks backwards so removals don't shift indices still to be visited; with best 100, an
        // outline of area 40 is dropped and one of area 20 is kept.
        for (int i = F.size() - 1; i >= 0; i--) {
            if (i != fi && Math.abs(area(F.get(i))) > 0.35f * best) F.remove(i);
        }
        if (F.isEmpty()) return null;

        // aDepth is the plan width, overallH the plan height and fH the front height. With aDepth
        // 80 and overallH 40, an fH of 120 exceeds 100 and the build returns null.
        float[] ab = bbox(A), fb = bbox(F);
        float aDepth = ab[2] - ab[0], overallH = ab[3] - ab[1], fH = fb[3] - fb[1];
        if (aDepth < 1f || overallH < 1f || fH < 1f) return null;
        if (fH > Math.min(aDepth, overallH) * 2.5f) return null;   // front must be the cross-section
        if (fH < Math.max(aDepth, overallH) * 0.05f) return null;   // front must have real extent
        // The side view is placed so that a window of height fH sits around its centre, which
        // lines its depth up with the front.
        float sdLo = sideCentre(Sd);        // side view's centre

        // After mapping, each view is clipped to the shared box, so outlines that overhang the
        // plan's extent can't create material outside it.
        List<float[]> xz = mapF(A, ab[0], ab[3]);             // plan  -> (x, Z)
        List<float[]> xy = mapT(F, ab[0], fb[1]);             // front -> (x, y)
        List<float[]> zy = mapS(Sd, sdLo - fH / 2f, ab[3]);   // side  -> (Z, y)
        xz = clipRect(xz, 0, aDepth, 0, overallH);
        xy = clipRect(xy, 0, aDepth, 0, fH);
        zy = clipRect(zy, 0, fH, 0, overallH);
        // The front is transposed so that xIntervals, which scans the second coordinate, returns
        // depth intervals when queried at an x position.
        List<float[]> xyT = new ArrayList<>();                // front as (y, x) for the interval scan
        for (float[] c : xy) {
            float[] r = new float[c.length];
            for (int i = 0; i < c.length; i += 2) { r[i] = c[i + 1]; r[i + 1] = c[i]; }
            xyT.add(r);
        }
        // The check is repeated after clipping because a view can lie wholly outside the box.
        if (xz.isEmpty() || zy.isEmpty() || xy.isEmpty()) return null;

        // Outer loop with positive area, holes with negative area.
        for (int i = 0; i < xz.size(); i++) {
            float a = area(xz.get(i));
            if ((a > 0) != (i == 0)) xz.set(i, reverse(xz.get(i)));
        }
        for (int i = 0; i < zy.size(); i++) {
            float a = area(zy.get(i));
            if ((a > 0) != (i == 0)) zy.set(i, reverse(zy.get(i)));
        }
        for (int i = 0; i < xy.size(); i++) {
            float a = area(xy.get(i));
            if ((a > 0) != (i == 0)) xy.set(i, reverse(xy.get(i)));
        }

        // The first large circle gives the boss radius, the first smaller one the
        // bore radius and the centre (the boss's centre when there is no bore).
        float bossR = 0f, bossCx = 0f, bossCy = 0f, boreR = 0f;
        // Circles are {x, y, r} in unscaled units. With aDepth 80 and fH 30 the boss threshold is
        // 13.5, so r 20 becomes the boss and r 6 the bore. Only the first of each kind counts, and
        // radii under 1 are skipped.
        for (float[] c : circles) {
            float r = c[2] * s;
            if (r < 1f) continue;
            float lx = c[0] * s - ab[0];
            float fy = c[1] * s - fb[1];
            if (r > Math.min(aDepth, fH) * 0.45f) { if (bossR == 0f) { bossR = r; if (boreR == 0f) { bossCx = lx; bossCy = fy; } } }
            else if (boreR == 0f) { boreR = r; bossCx = lx; bossCy = fy; }
        }
        // When no bore circle is found, the centre is the boss circle's, else (0, 0).
        float cx = bossCx, cy = bossCy;                     // centre taken from the bore circle

        // ---- horizontal bands from the plan's vertex heights ----------------
        List<Float> cuts = new ArrayList<>();
        // Cut heights are every plan vertex height plus 0 and overallH, merged when within 0.35:
        // 0, 0.2, 10, 10.3, 25 give the bands 0, 10, 25.
        for (float[] c : xz) for (int i = 1; i < c.length; i += 2) cuts.add(c[i]);
        cuts.add(0f); cuts.add(overallH); Collections.sort(cuts);
        List<Float> bands = new ArrayList<>();
        for (float y : cuts) if (bands.isEmpty() || y - bands.get(bands.size() - 1) > 0.35f) bands.add(y);
        if (bands.size() < 2) return null;
        float[] ys = new float[bands.size()];
        TreeSet<Float> xcutSet = new TreeSet<>();
        for (int i = 0; i < ys.length; i++) ys[i] = bands.get(i);
        // x positions of the circle silhouettes
        for (int i = 0; i < 2; i++) {
            float rad = (i == 0) ? boreR : bossR;
            if (rad <= 0.5f) continue;
            for (int k = 0; k <= 48; k++) {
                float x = cx - (float) Math.cos(k * Math.PI / 48.0) * rad;
                if (x > 0 && x < aDepth) xcutSet.add(x);
            }
        }
        float[] xcuts = new float[xcutSet.size()];
        int ci = 0; for (float v : xcutSet) xcuts[ci++] = v;

        List<Run> runs = new ArrayList<>();
        List<float[]> venue = new ArrayList<>();
        // A flanged part needs both circles above 1 and at least three bands, because bands 0, 1
        // and 2 are given special treatment later.
        boolean flanged = bossR > 1f && boreR > 1f && bands.size() >= 3;
        if (flanged) {
            float bore2 = (float) Math.PI * boreR * boreR;
            // Front outlines whose area is within 35% of πr² of the bore are taken as the bore
            // itself and removed: with boreR 5 (78.5), an outline of area 60 goes.
            for (int i = xyT.size() - 1; i >= 0; i--) {
                if (Math.abs(Math.abs(area(xyT.get(i))) - bore2) < 0.35f * bore2) xyT.remove(i);
            }
        }
        for (int bi = 0; bi < ys.length - 1; bi++) {
            float y0 = ys[bi], y1 = ys[bi + 1];
            if (y1 - y0 < 1e-4f) continue;
            if (flanged && bi == 0) continue;            // the boss band is built separately below
            float ymid = (y0 + y1) * 0.5f;
            // Plan intervals are sampled at mid-band. A band is skipped when the plan has no
            // material there or the side view has nothing in the strip.
            List<float[]> seg = xIntervals(xz, ymid);
            if (seg.isEmpty()) continue;
            if (clipStrip(zy, y0, y1).isEmpty()) continue;

            // a single plan interval clear of both edges: a protruding boss
            boolean hasBossSeg = bossR > 0 && seg.size() == 1
                    && seg.get(0)[0] > 0.02f * aDepth && seg.get(0)[1] < 0.98f * aDepth;

            // Split each interval at the circle silhouettes and build a section per piece.
            for (float[] s0 : seg) {
                // Piece ends are the interval ends plus the interior silhouette cuts, sorted and
                // merged when within 1e-3.
                List<Float> px = new ArrayList<>();
                px.add(s0[0]); px.add(s0[1]);
                for (float xc : xcuts) if (xc > s0[0] + 1e-3f && xc < s0[1] - 1e-3f) px.add(xc);
                Collections.sort(px);
                List<Float> pu = new ArrayList<>();
                for (float v : px) if (pu.isEmpty() || v - pu.get(pu.size() - 1) > 1e-3f) pu.add(v);

                // pend is the run being extended. It resets to null whenever a piece yields
                // nothing, so a later piece never joins a run across a gap.
                Run pend = null;
                for (int pi = 0; pi + 1 < pu.size(); pi++) {
                    float px0 = pu.get(pi), px1 = pu.get(pi + 1);
                    if (px1 - px0 < 1e-4f) continue;
                    float pxm = (px0 + px1) * 0.5f;
                    List<float[]> z = xIntervals(xyT, pxm);

                    if (hasBossSeg && !flanged) {        // limit to the boss circle's chord
                        // The chord half-width is sqrt(R² - dx²): with R 10 and dx 6, w is 8 and
                        // depth is limited to bossCy ± 8.
                        float dx = pxm - bossCx, rr = bossR * bossR - dx * dx;
                        if (rr <= 0.01f) { pend = null; continue; }
                        float w = (float) Math.sqrt(rr);
                        List<float[]> one = new ArrayList<>();
                        one.add(new float[]{bossCy - w, bossCy + w});
                        z = intersect(one, z);
                    }
                    // The bore is cut out of each depth interval: [0, 30] with a bore centre of 15
                    // and w 4 becomes [0, 11] and [19, 30]. Intervals that clear the bore are kept
                    // whole.
                    if (!flanged && boreR > 0.5f) {      // subtract the bore circle
                        float dx = pxm - bossCx;
                        if (Math.abs(dx) < boreR - 0.05f) {
                            float w = (float) Math.sqrt(boreR * boreR - dx * dx);
                            float bl = bossCy - w, bh = bossCy + w;
                            List<float[]> sub = new ArrayList<>();
                            for (float[] iv : z) {
                                if (iv[1] <= bl + 1e-3f || iv[0] >= bh - 1e-3f) sub.add(iv);
                                else {
                                    if (iv[0] < bl - 1e-3f) sub.add(new float[]{iv[0], bl});
                                    if (iv[1] > bh + 1e-3f) sub.add(new float[]{bh, iv[1]});
                                }
                            }
                            z = sub;
                        }
                    }
                    if (z.isEmpty()) { pend = null; continue; }

                    List<float[]> zy2 = snapEnds(z, 0f, fH);
                    List<float[]> sec = new ArrayList<>();
                    // a narrow piece on the last band of a tall band gets a rib section
                    boolean stump = (bi + 2 >= bands.size()) && px1 - px0 < 25f && (y1 - y0) > 25f;
                    for (float[] z2 : zy2) {
                        if (z2[1] - z2[0] < 1e-3f) continue;
                        if (stump) {
                            ribSection(sec, z2[0], z2[1], y0, y1);
                        } else {
                            sec.add(new float[]{z2[0], y0, z2[1], y0, z2[1], y1, z2[0], y1});
                        }
                    }
                    if (sec.isEmpty()) { pend = null; continue; }
                    // Depths within 0.5 of 0 or fH are snapped to exactly those values so sections
                    // of different pieces share edges. Sections left with area under 0.5 are then
                    // dropped.
                    if (!stump) snapLines(sec, 0.6f);
                    for (float[] q : sec) {
                        for (int pi2 = 0; pi2 < q.length; pi2 += 2) {
                            if (Math.abs(q[pi2]) < 0.5f) q[pi2] = 0f;
                            else if (Math.abs(q[pi2] - fH) < 0.5f) q[pi2] = fH;
                        }
                    }
                    for (int pi2 = sec.size() - 1; pi2 >= 0; pi2--) {
                        if (Math.abs(area(sec.get(pi2))) < 0.5f) sec.remove(pi2);
                    }
                    if (sec.isEmpty()) { pend = null; continue; }
                    // Heights within 0.25 of the band limits are snapped to y0 or y1 so the band
                    // faces built later meet these sections exactly.
                    if (!stump) deLean(sec, 0.7f);
                    for (float[] q : sec) {
                        for (int pi2 = 1; pi2 < q.length; pi2 += 2) {
                            if (Math.abs(q[pi2] - y0) < 0.25f) q[pi2] = y0;
                            else if (Math.abs(q[pi2] - y1) < 0.25f) q[pi2] = y1;
                        }
                    }

                    // A piece joins the previous run only when it starts where that run ends and
                    // sameSection finds matching shapes over the band; otherwise it opens a new
                    // Run.
                    if (pend != null && Math.abs(pend.xb - px0) < 1e-3f
                            && sameSection(pend.sec, sec, y0, y1)) {
                        pend.xb = px1;                   // extend the previous run
                    } else {
                        pend = new Run();
                        pend.xa = px0; pend.xb = px1; pend.ya = y0; pend.yb = y1;
                        pend.sec = sec; pend.band = bi;
                        runs.add(pend);
                    }
                }
            }
        }
        if (runs.isEmpty()) return null;

        // DEPTH sections share one Z grid
        TreeSet<Float> zset = new TreeSet<>();
        // All section depths are merged into one grid with 0.4 spacing and every depth moves to
        // its nearest grid value: 3.0, 3.3, 7 give the grid 3.0, 7, and 3.3 becomes 3.0.
        for (Run r : runs) for (float[] q : r.sec) for (int i = 0; i < q.length; i += 2) zset.add(q[i]);
        List<Float> zm = new ArrayList<>();
        for (float v : zset) if (zm.isEmpty() || v - zm.get(zm.size() - 1) > 0.4f) zm.add(v);
        float[] zCuts = new float[zm.size()];
        int zi = 0; for (float v : zm) zCuts[zi++] = v;
        for (Run r : runs) for (float[] q : r.sec) for (int i = 0; i < q.length; i += 2) q[i] = nearest(zCuts, q[i]);

        // canonical x cuts: run ends closer than 0.12 collapse onto one
        TreeSet<Float> exs = new TreeSet<>();
        // canon maps each run end to the first value of its cluster, measured from that first
        // value: 10, 10.05, 10.1, 10.2 map to 10, 10, 10, 10.2.
        for (Run r : runs) { exs.add(r.xa); exs.add(r.xb); }
        List<Float> eu = new ArrayList<>(); HashMap<Float, Float> canon = new HashMap<>(); float last = 0f;
        for (float v : exs) {
            if (eu.isEmpty() || v - last > 0.12f) { eu.add(v); last = v; }
            canon.put(v, last);
        }
        float[] exsA = new float[eu.size()];
        int ei = 0; for (float v : eu) exsA[ei++] = v;
        for (Run r : runs) { r.xa = canon.get(r.xa); r.xb = canon.get(r.xb); }

        // section coordinates present in each x cell
        int nex = exsA.length;
        // For each x cell, wallX holds the sorted depths (rounded to 0.001) of every run covering
        // the cell's midpoint. These serve as split points so faces meeting in that cell share
        // vertices.
        float[][] wallX = new float[Math.max(0, nex - 1)][];
        for (int xi = 0; xi + 1 < nex; xi++) {
            float bx = (exsA[xi] + exsA[xi + 1]) * 0.5f;
            TreeSet<Float> us = new TreeSet<>();
            for (Run r : runs) {
                if (bx < r.xa - 1e-4f || bx > r.xb + 1e-4f) continue;
                for (float[] q : r.sec)
                    for (int i = 0; i < q.length; i += 2) us.add(Math.round(q[i] * 1000f) / 1000f);
            }
            float[] u = new float[us.size()];
            int cz = 0; for (float vv : us) u[cz++] = vv;
            wallX[xi] = u;
        }

        // walls between the x cuts, step faces inside a run, end caps where no run continues
        for (Run r : runs) {
            List<Float> want = new ArrayList<>();
            for (float xv : splitPoints(r.xa, r.xb, exsA)) want.add(xv);
            List<float[]> out = null;
            for (int i = 0; i + 1 < want.size(); i++) {
                float x0 = want.get(i), x1 = want.get(i + 1);
                wallsX(venue, r.sec, x0, x1, r.ya, r.yb);
                if (out != null)
                    stepFace(venue, out, r.sec, x0, r.ya, r.yb, new float[0]);
                out = r.sec;
            }
            if (runAt(runs, r.band, r.xa - 1e-3f) == null) capsOn(venue, r.sec, r.xa, false);
            if (runAt(runs, r.band, r.xb + 1e-3f) == null) capsOn(venue, r.sec, r.xb, true);
        }

        // step faces where neighbouring runs of one band meet
        List<Run> ordered = new ArrayList<>(runs);
        // Sorting by band and then by start puts neighbouring runs of one band next to each other.
        // A step face is built only where one run ends within 1e-3 of where the next begins.
        Collections.sort(ordered, new Comparator<Run>() {
            @Override
            public int compare(Run p, Run q) {
                if (p.band != q.band) return p.band < q.band ? -1 : 1;
                return Float.compare(p.xa, q.xa);
            }
        });
        for (int zi2 = 0; zi2 + 1 < ordered.size(); zi2++) {
            Run a = ordered.get(zi2), c = ordered.get(zi2 + 1);
            if (a.band != c.band || Math.abs(a.xb - c.xa) > 1e-3f) continue;
            int ai = cellOf(exsA, a.xb);
            // The step's split grid merges the wall depths of the cells on both sides of the
            // shared x.
            float[] wa = ai > 0 && ai - 1 < nex - 1 ? wallX[ai - 1] : null;
            float[] wb = ai < nex - 1 ? wallX[ai] : null;
            stepFace(venue, a.sec, c.sec, a.xb, a.ya, a.yb, mergeGrid(wa, wb));
        }

        // horizontal faces at each band boundary
        for (int bi = 0; bi < ys.length; bi++) {
            // At each band height, the top of the run below (sampled just under band0) is compared
            // with the bottom of the run above (sampled just over). Spans found only below get
            // faces flagged true, and spans only above get false: under 0..30 and over 10..20 give
            // flagged-true faces on 0..10 and 20..30.
            float band0 = ys[bi];
            if (flanged && (bi == 1 || bi == 2)) continue;   // cylinder walls are traced below
            for (int xi = 0; xi + 1 < nex; xi++) {
                float x0 = exsA[xi], x1 = exsA[xi + 1];
                if (x1 - x0 < 1e-4f) continue;
                float xm = (x0 + x1) * 0.5f;
                Run under = runAt(runs, bi - 1, xm);
                Run over = runAt(runs, bi, xm);
                List<float[]> oa = under == null ? new ArrayList<>()
                        : xIntervals(under.sec, band0 - 1e-3f);
                List<float[]> ob = over == null ? new ArrayList<>()
                        : xIntervals(over.sec, band0 + 1e-3f);
                if (oa.isEmpty() && ob.isEmpty()) continue;
                oa = snapToEnds(snapSpans(oa, ob), under == null ? null : under.sec);
                ob = snapToEnds(snapSpans(ob, oa), over == null ? null : over.sec);
                float[] cs = wallX[xi];
                for (float[] iv : splitSpans(subtract(oa, ob), cs)) faceY(venue, x0, x1, iv[0], iv[1], band0, true);
                for (float[] iv : splitSpans(subtract(ob, oa), cs)) faceY(venue, x0, x1, iv[0], iv[1], band0, false);
            }
        }

        // flanged part: boss face, boss wall, bore, shoulder and flange caps
        if (flanged) {
            // The boss rises from ys[0] to ys[1], and the bore runs from ys[0] through to ys[2];
            // both circles are 48-sided polygons on the bore centre.
            float zBoss = ys[0], zSh = ys[1], zBul = ys[2];
            int nSeg = 48;
            float[] bossGon = gon(cx, cy, bossR, nSeg), boreGon = gon(cx, cy, boreR, nSeg);
            capY(venue, bossGon, new float[][]{boreGon}, zBoss, false);      // boss face, bore drilled through
            ringY(venue, bossGon, zBoss, zSh, true);                         // boss outer wall
            ringY(venue, boreGon, zBoss, zBul, false);                       // through-bore
            // the shoulder face: the extent of the band-1 runs, the boss circle removed
            float sx0 = 1e9f, sx1 = -1e9f;
            for (Run r : runs) if (r.band == 1) {
                sx0 = Math.min(sx0, r.xa); sx1 = Math.max(sx1, r.xb);
            }
            if (sx0 > sx1) { sx0 = 0f; sx1 = aDepth; }
            float[] rect = {sx0, 0f, sx1, 0f, sx1, fH, sx0, fH};
            rectMinusGon(venue, sx0, sx1, 0f, fH, bossGon, exsA, zSh, false);
            // flange cap: with two runs on the last band, the panel between them
            List<float[]> bolt = new ArrayList<>();
            // With exactly two runs on the top band, the cap between them (px1 to rx0) carries the
            // bore hole. The outer strips are added only when they are wider than 0.02.
            for (Run r : runs) if (r.band == ys.length - 2) bolt.add(new float[]{r.xa, r.xb});
            if (bolt.size() == 2) {
                float px0 = Math.min(bolt.get(0)[0], bolt.get(1)[0]);
                float px1 = Math.min(bolt.get(0)[1], bolt.get(1)[1]);
                float rx0 = Math.max(bolt.get(0)[0], bolt.get(1)[0]);
                float rx1 = Math.max(bolt.get(0)[1], bolt.get(1)[1]);
                capY(venue, new float[]{px1, 0, rx0, 0, rx0, fH, px1, fH}, new float[][]{boreGon}, zBul, true);
                if (px0 - sx0 > 0.02f) capY(venue, new float[]{sx0, 0, px0, 0, px0, fH, sx0, fH}, null, zBul, true);
                if (sx1 - rx1 > 0.02f) capY(venue, new float[]{rx1, 0, sx1, 0, sx1, fH, rx1, fH}, null, zBul, true);
            } else {
                capY(venue, rect, new float[][]{boreGon}, zBul, true);
            }
        }
        // Null is returned when no stage produced a triangle.
        if (venue.isEmpty()) return null;

        // 0.01 grid snap and degenerate-triangle filter
        ArrayList<float[]> kept = new ArrayList<>();
        // Corners are rounded to 0.01, then half the cross-product length gives the area.
        // Triangles whose corners collapse in rounding fall below 1e-5 and are dropped.
        for (float[] t : venue) {
            for (int i = 0; i < t.length; i += 3) {
                t[i] = Math.round(t[i] * 100f) / 100f;
                t[i + 1] = Math.round(t[i + 1] * 100f) / 100f;
                t[i + 2] = Math.round(t[i + 2] * 100f) / 100f;
            }
            float ax = t[3] - t[0], ay = t[4] - t[1], az = t[5] - t[2];
            float bx = t[6] - t[0], by = t[7] - t[1], bz = t[8] - t[2];
            float cxp = ay * bz - az * by, cyp = az * bx - ax * bz, czp = ax * by - ay * bx;
            double ar = Math.sqrt(cxp * cxp + cyp * cyp + czp * czp) * 0.5;
            if (ar < 1e-5f) continue;            // drop slivers
            kept.add(t);
        }
        // Gaps are closed at 0.35 before T-junctions are handled, so the junction pass sees the
        // already merged vertices.
        kept = tJunction(closeGaps(kept, 0.35f));
        // drop duplicate triangles with the same corners
        HashSet<String> seen = new HashSet<>();
        List<float[]> uniq = new ArrayList<>();
        for (float[] t : kept) {
            // Corner keys are sorted so a triangle counts once whatever its vertex order or
            // winding; the first copy is kept.
            String[] kk = {key3(t[0], t[1], t[2]), key3(t[3], t[4], t[5]), key3(t[6], t[7], t[8])};
            Arrays.sort(kk);
            if (seen.add(kk[0] + kk[1] + kk[2])) uniq.add(t);
        }
        Mesh m = prune(weld(uniq));
        // The sign of the enclosed volume decides orientation; a negative result flips every
        // triangle.
        if (signedVolume(m) < 0f) flip(m);       // re-orient so normals point outward

        // The Built fields are written only on this successful path; any earlier null return
        // leaves b as it was.
        b.threeView = true;
        b.threeViewDepth = fH;
        b.bossMm = bossR * 2f;
        b.boreMm = boreR * 2f;
        b.partMm = aDepth;
        return m;
    }


    /*
     * Static geometry helpers that turn flat 2D outlines into triangle meshes and repair those meshes.
     * Triangles are float[9] arrays of three x, y, z corners; outline loops are flat (x, y) arrays;
     * spans are {start, end} pairs along x. The span helpers (split, snap, compare) work on the
     * x-intervals that outlines cover at a sampled height. stepFace builds quads from the difference
     * between two outlines and faceX turns each quad into triangles. closeGaps and tJunction mend a
     * finished mesh, and deLean and snapLines tidy loops before use.
     */
    /**
     * Compares the squared distance with tol squared, so tol is a plain distance and no square
     * root is taken; tol 0.1 accepts points up to 0.1 apart.
     */
    private static boolean within(float[] pa, float[] pb, float tol) {
        float ddx = pa[0] - pb[0];
        float ddy = pa[1] - pb[1];
        float ddz = pa[2] - pb[2];
        return ddx * ddx + ddy * ddy + ddz * ddz <= tol * tol;
    }


    /**
     * Welds open edges (edges not shared by exactly two triangles) onto a matching open edge whose
     * ends lie within {@code snapTol}, moving the vertices onto a shared representative. Repeats for
     * up to three passes, stopping early once nothing is left to weld.
     */
    private static ArrayList<float[]> closeGaps(ArrayList<float[]> tris, float snapTol) {
        // Each pass rebuilds the vertex indexing from current coordinates, because the previous
        // pass moved vertices so that welded ones now share a key and their edges become shared.
        for (int pass = 0; pass < 3; pass++) {
            new java.util.HashMap<String, float[]>();
            for (int i = 0; i + 8 < tris.size() * 9; i += 9) {
            }
            // Vertices share an index only when key3 gives the same string; uniq holds them in
            // order of first appearance.
            java.util.HashMap<String, Integer> id = new java.util.HashMap<>();
            java.util.ArrayList<float[]> uniq = new java.util.ArrayList<>();
            java.util.ArrayList<int[]> texTid = new java.util.ArrayList<>();
            for (float[] t : tris) {
                int[] idx = new int[3];
                for (int v = 0; v < 3; v++) {
                    String k = key3(t[v * 3], t[v * 3 + 1], t[v * 3 + 2]);
                    Integer u = id.get(k);
                    if (u == null) {
                        u = uniq.size();
                        id.put(k, u);
                        uniq.add(new float[]{t[v * 3], t[v * 3 + 1], t[v * 3 + 2]});
                    }
                    idx[v] = u;
                }
                texTid.add(idx);
            }
            java.util.HashMap<Long, Integer> edgeCount = new java.util.HashMap<>();
            for (int[] idx : texTid)
                for (int k = 0; k < 3; k++) {
                    int a = idx[k], b = idx[(k + 1) % 3];
                    // Packs an undirected edge with the smaller index in the high half: a=5, b=2
                    // gives (2<<32)|5, so both directions count toward the same edge. Indices are
                    // never negative, so the OR adds no sign bits.
                    long ek = a < b ? (((long) a) << 32) | b : (((long) b) << 32) | a;
                    Integer c = edgeCount.get(ek);
                    edgeCount.put(ek, c == null ? 1 : c + 1);
                }
            // open edges: every edge not shared by exactly two triangles
            java.util.ArrayList<long[]> openE = new java.util.ArrayList<>();
            for (java.util.Map.Entry<Long, Integer> e : edgeCount.entrySet())
                if (e.getValue() == 2) continue;
                else openE.add(new long[]{e.getKey() >>> 32, e.getKey() & 0xffffffffL});
            // With no open edges the surface is closed and the pass loop ends.
            if (openE.isEmpty()) break;
            int nU = uniq.size();
            // par is a parent array over uniq indices in which every vertex starts as its own
            // root; find walks it to a representative.
            int[] par = new int[nU];
            for (int i = 0; i < nU; i++) par[i] = i;
            boolean merged = false;
            // Every pair of open edges is compared, so the cost grows with the square of the open
            // edge count.
            for (int i = 0; i < openE.size(); i++) {
                long[] A = openE.get(i);
                for (int j = i + 1; j < openE.size(); j++) {
                    long[] B = openE.get(j);
                    int a = (int) A[0], b = (int) A[1], c = (int) B[0], d = (int) B[1];
                    // The first test matches the edges in the same direction (a to c, b to d); the
                    // else branch tries the reversed direction. B's roots are attached under A's,
                    // so A's position becomes the representative.
                    if (within(uniq.get(a), uniq.get(c), snapTol) && within(uniq.get(b), uniq.get(d), snapTol)) {
                        par[find(par, c)] = find(par, a);
                        par[find(par, d)] = find(par, b);
                        merged = true;
                    } else if (within(uniq.get(a), uniq.get(d), snapTol) && within(uniq.get(b), uniq.get(c), snapTol)) {
                        par[find(par, d)] = find(par, a);
                        par[find(par, c)] = find(par, b);
                        merged = true;
                    }
                }
            }
            // If no pair fell within tolerance, a further pass would find the same edges, so the
            // loop stops.
            if (!merged) break;
            // Triangle arrays are rewritten in place, so the caller's list changes and the
            // returned list is the same object.
            for (float[] t : tris)
                for (int v = 0; v < 3; v++) {
                    Integer u = id.get(key3(t[v * 3], t[v * 3 + 1], t[v * 3 + 2]));
                    if (u == null) continue;
                    int r = find(par, u);
                    if (r != u) {
                        float[] want = uniq.get(r); // move the vertex to its merged representative
                        t[v * 3] = want[0];
                        t[v * 3 + 1] = want[1];
                        t[v * 3 + 2] = want[2];
                    }
                }
        }
        return tris;
    }


    /** True when both outlines have matching x-spans at five evenly spaced heights between y0 and y1. */
    private static boolean sameSection(List<float[]> a, List<float[]> b, float y0, float y1) {
        // i = 1, 3, 5, 7, 9 samples at 10%, 30%, ..., 90% of the height; for y0=0, y1=10 that is
        // 1, 3, 5, 7, 9, which keeps samples off both ends.
        for (int i = 1; i <= 9; i += 2) {
            float y = (y1 - y0) * i / 10f + y0;
            if (!sameSpans(xIntervals(a, y), xIntervals(b, y))) return false;
        }
        return true;
    }


    /** First run on {@code band} whose x-extent covers {@code x}, or null. */
    private static Run runAt(List<Run> runs, int band, float x) {
        for (Run r : runs) {
            if (r.band != band) continue;
            // Written as negated comparisons, so a NaN x matches no run. Both ends get 1e-4 slack,
            // and when runs overlap the first in list order wins.
            if (!(x >= r.xa - 1e-4f) || !(x <= r.xb + 1e-4f)) continue;
            return r;
        }
        return null;
    }


    /**
     * Splits every triangle edge at the mesh vertices that lie on it (T-junctions) and re-fans the
     * triangle from a corner off the split edges, or else from its centroid.
     */
    private static ArrayList<float[]> tJunction(ArrayList<float[]> contour) {
        // A TreeMap keyed by key3 removes duplicate vertices and keeps them in key order, so the
        // result does not depend on triangle order.
        java.util.TreeMap<String, float[]> uniq = new java.util.TreeMap<>();
        for (float[] a : contour)
            for (int k = 0; k < 9; k += 3) {
                String key = key3(a[k], a[k + 1], a[k + 2]);
                if (!uniq.containsKey(key))
                    uniq.put(key, new float[]{a[k], a[k + 1], a[k + 2]});
            }
        float[][] allV = uniq.values().toArray(new float[0][]);
        ArrayList<float[]> res = new ArrayList<>();
        for (float[] t : contour) {
            ArrayList<float[]> split = new ArrayList<>();
            boolean cut = false;
            int[] at = new int[3];                 // where each corner stands in split
            boolean[] hit = new boolean[3];        // which edges (from corner k) were split
            for (int k = 0; k < 3; k++) {
                at[k] = split.size();
                int off = k * 3;
                int k2 = (k + 1) % 3, off2 = k2 * 3;
                float ax = t[off], ay = t[off + 1], az = t[off + 2];
                float dx = t[off2] - ax, dy = t[off2 + 1] - ay, dz = t[off2 + 2] - az;
                // The edge's start corner is always added, even for a zero-length edge, so corners
                // stay in their original order in split.
                split.add(new float[]{ax, ay, az});
                float denom = dx * dx + dy * dy + dz * dz;
                if (denom < 1e-8f) continue;
                ArrayList<float[]> onEdge = new ArrayList<>();
                for (float[] v : allV) {
                    float rx = v[0] - ax, ry = v[1] - ay, rz = v[2] - az;
                    float t1 = (rx * dx + ry * dy + rz * dz) / denom;
                    // t1 is the position of v projected along the edge; values within 0.2% of
                    // either end are dropped so the edge's own corners are not taken as split
                    // points.
                    if (t1 <= 0.002f || t1 >= 0.998f) continue;
                    float cx = ax + dx * t1, cy = ay + dy * t1, cz = az + dz * t1;
                    float ex = v[0] - cx, ey = v[1] - cy, ez = v[2] - cz;
                    // Squared perpendicular distance against tJtol2 (0.0004), so v must lie within
                    // 0.02 of the edge line.
                    if (ex * ex + ey * ey + ez * ez > tJtol2) continue;
                    onEdge.add(new float[]{t1, v[0], v[1], v[2]});
                }
                if (onEdge.isEmpty()) continue;
                // Sorting by t1 puts inserted points in order from this edge's start corner toward
                // its end, keeping split an ordered walk round the triangle.
                Collections.sort(onEdge, new Comparator<float[]>() {
                    @Override
                    public int compare(float[] x, float[] y) {
                        return Float.compare(x[0], y[0]);
                    }
                });
                for (float[] w : onEdge) split.add(new float[]{w[1], w[2], w[3]});
                cut = hit[k] = true;
            }
            // Triangles with nothing to split are kept as the same array.
            if (!cut) {
                res.add(t);
                continue;
            }
            // Fans from a corner whose two edges were not split: a triangle (p0, p1, p2) with one
            // point m on edge p1 to p2 gives split [p0, p1, m, p2] and the triangles (p0, p1, m)
            // and (p0, m, p2). When every corner has a split edge, the fan starts at the
            // triangle's centroid, which lies off every edge, and closes round.
            int from = -1, n = split.size();
            for (int k = 0; k < 3 && from < 0; k++) if (!hit[k] && !hit[(k + 2) % 3]) from = at[k];
            float[] c = {(t[0] + t[3] + t[6]) / 3f, (t[1] + t[4] + t[7]) / 3f, (t[2] + t[5] + t[8]) / 3f};
            int start = from < 0 ? 0 : from + 1, edges = from < 0 ? n : n - 2;
            for (int i = 0; i < edges; i++) {
                float[] p0 = from < 0 ? c : split.get(from);
                float[] p1 = split.get((start + i) % n), p2 = split.get((start + i + 1) % n);
                res.add(new float[]{
                        p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2]});
            }
        }
        return res;
    }


    /** Index of the grid value closest to {@code v} (0 for an empty grid). */
    private static int cellOf(float[] grid, float v) {
        // The strict comparison keeps the earliest index on ties; an empty grid returns 0, which
        // is not a valid index into it.
        int best = 0;
        for (int i = 0; i < grid.length; i++) {
            if (Math.abs(grid[i] - v) < Math.abs(grid[best] - v)) best = i;
        }
        return best;
    }


    /** Sorted union of two grids without duplicates; either may be null. */
    private static float[] mergeGrid(float[] a, float[] b) {
        // TreeSet sorts the values and drops only exact duplicates; values that differ slightly
        // stay separate.
        TreeSet<Float> set = new TreeSet<>();
        if (a != null)
            for (float v : a) set.add(v);
        if (b != null)
            for (float v : b) set.add(v);
        float[] out = new float[set.size()];
        int i = 0;
        for (Float v : set) out[i++] = v;
        return out;
    }


    /** Sorted distinct x-values (even indices, rounded to 0.001) of both segment lists; either may be null. */
    private static float[] zEnds(List<float[]> tops, List<float[]> bots) {
        TreeSet<Float> set = new TreeSet<>();
        // Raw array of lists so both inputs share one loop; null lists are skipped.
        for (List<float[]> segs : new List[]{tops, bots})
            if (segs != null)
                for (float[] s : segs)
                    for (int i = 0; i < s.length; i += 2)
                        set.add(Math.round(s[i] * 1000f) / 1000f);
        float[] out = new float[set.size()];
        int i = 0;
        for (Float v : set) out[i++] = v;
        return out;
    }


    /** Closest end within 0.12 of {@code x}, else {@code x} itself. */
    private static float nearest(float[] ends, float x) {
        // best starts at 0.12, so only ends strictly closer replace x: with ends {1, 2}, x=1.1
        // gives 1.0 while x=1.5 stays 1.5.
        float best = 0.12f, bx = x;
        for (float e : ends) {
            float d = Math.abs(e - x);
            if (d < best) {
                best = d;
                bx = e;
            }
        }
        return bx;
    }


    private static List<float[]> snapToEnds(List<float[]> spans, List<float[]> ends) {
        // Without ends the input list itself is returned.
        if (ends == null || ends.isEmpty()) return spans;
        // Only the x-values of the end segments are used as snap targets.
        float[] xs = zEnds(ends, null);
        List<float[]> out = new ArrayList<>();
        for (float[] sp : spans) {
            float a = nearest(xs, sp[0]), b = nearest(xs, sp[1]);
            // Spans whose ends snap onto the same x are dropped.
            if (b - a > 1e-4f) out.add(new float[]{a, b});
        }
        return out;
    }


    /**
     * Split each span at the given x-stations. Stations outside a span or within 0.001 of its ends
     * are ignored.
     */
    private static List<float[]> splitSpans(List<float[]> spans, float[] stations) {
        List<float[]> out = new ArrayList<>();
        for (float[] sp : spans) {
            // a is the start of the piece still to cut. Stations must be ascending, because one at
            // or below the current a is skipped: [0, 10] with {2, 5, 9.9995} gives [0, 2], [2, 5],
            // [5, 10].
            float a = sp[0];
            for (float s : stations) {
                if (s <= a + 1e-3f || s >= sp[1] - 1e-3f) continue;
                out.add(new float[]{a, s});
                a = s;
            }
            if (sp[1] - a > 1e-4f) out.add(new float[]{a, sp[1]});
        }
        return out;
    }


    /** Moves span ends lying within 0.35 of {@code lo} / {@code hi} onto them, dropping spans that collapse. */
    private static List<float[]> snapEnds(List<float[]> spans, float lo, float hi) {
        List<float[]> out = new ArrayList<>();
        for (float[] sp : spans) {
            // For example, with lo=0 the span [0.3, 4] becomes [0, 4].
            float a = Math.abs(sp[0] - lo) < 0.35f ? lo : sp[0];
            float b = Math.abs(sp[1] - hi) < 0.35f ? hi : sp[1];
            if (b - a > 1e-4f) out.add(new float[]{a, b});
        }
        return out;
    }


    /** Replaces each span by the closest reference span when their ends differ by less than 0.6 in total. */
    private static List<float[]> snapSpans(List<float[]> spans, List<float[]> refs) {
        List<float[]> out = new ArrayList<>();
        for (float[] sp : spans) {
            float[] best = null;
            float bestD = 1e9f;
            // Distance is the sum of both end differences; on ties the first reference is kept.
            for (float[] r : refs) {
                float d = Math.abs(sp[0] - r[0]) + Math.abs(sp[1] - r[1]);
                if (d < bestD) {
                    best = r;
                    bestD = d;
                }
            }
            float[] kept = sp;
            // Span [1.0, 3.0] against reference [1.2, 3.3] gives d=0.5, so a copy of the reference
            // replaces it; with no references every span is kept unchanged.
            if (best != null && bestD < 0.6f) kept = new float[]{best[0], best[1]};
            out.add(kept);
        }
        return out;
    }


    /**
     * Emits the faces at {@code x} where the two outlines differ: the height range is cut at every
     * outline y inside it, and in each slab the spans covered by only one of the outlines become faces,
     * wound by which outline covers them.
     */
    private static void stepFace(List<float[]> out, List<float[]> a, List<float[]> b, float x, float y0, float y1,
            float[] stations) {
        // Odd indices of a loop are y-values; only those more than 1e-3 inside the height range
        // become cuts.
        TreeSet<Float> cuts = new TreeSet<>();
        for (float[] loop : a)
            for (int i = 1; i < loop.length; i += 2) {
                float y = loop[i];
                if (y > y0 + 1e-3f && y < y1 - 1e-3f) cuts.add(y);
            }
        for (float[] loop : b)
            for (int i = 1; i < loop.length; i += 2) {
                float y = loop[i];
                if (y > y0 + 1e-3f && y < y1 - 1e-3f) cuts.add(y);
            }
        // ys starts at y0 and skips cuts within 1e-3 of the last kept value, so no sliver slabs
        // form; y1 is added unless the last kept value is already within 1e-3 of it.
        ArrayList<Float> ys = new ArrayList<>();
        ys.add(y0);
        for (Float c : cuts) {
            float y = c;
            if (y - ys.get(ys.size() - 1) > 1e-3f) ys.add(y);
        }
        if (y1 - ys.get(ys.size() - 1) > 1e-3f) ys.add(y1);
        for (int i = 0; i + 1 < ys.size(); i++) {
            float lo = ys.get(i), hi = ys.get(i + 1);
            if (hi - lo < 1e-4f) continue;
            // Sampling at the slab's midpoint keeps the sample line off every outline vertex,
            // since every outline y inside the range is a cut.
            float mid = (lo + hi) * 0.5f;
            List<float[]> spansA = xIntervals(a, mid);
            List<float[]> spansB = xIntervals(b, mid);
            for (float[] s : splitSpans(subtract(spansA, spansB), stations))
                faceX(out, x, s[0], s[1], lo, hi, true);
            for (float[] s : splitSpans(subtract(spansB, spansA), stations))
                faceX(out, x, s[0], s[1], lo, hi, false);
        }
    }


    /** Two triangles of the quad at {@code x} spanning [s0, s1] x [y0, y1]; degenerate quads are skipped. */
    private static void faceX(List<float[]> out, float x, float s0, float s1, float y0, float y1, boolean forward) {
        // Quads narrower or shorter than 1e-4 are skipped.
        if (!(s1 - s0 < 1e-4f) && !(y1 - y0 < 1e-4f)) {
            if (forward) {
                // tri gets points as (x, y, span), so the span becomes the third coordinate;
                // forward winds both triangles one way and backward both the other.
                tri(out, x, y0, s0, x, y1, s1, x, y1, s0);
                tri(out, x, y0, s0, x, y0, s1, x, y1, s1);
            } else {
                tri(out, x, y0, s0, x, y1, s0, x, y1, s1);
                tri(out, x, y0, s0, x, y1, s1, x, y0, s1);
            }
        }
    }


    /**
     * Straightens near-vertical edges of closed (x, y) loops in place: an edge rising at least 1 in y
     * whose ends differ by at most {@code tol} in x gets both ends moved to their mean x. Up to three passes.
     */
    private static void deLean(List<float[]> loops, float tol) {
        for (int pass = 0; pass < 3; pass++) {
            boolean changed = false;
            for (float[] loop : loops) {
                // A loop holds length/2 vertices; edge k joins vertex k to the next one, wrapping
                // from the last vertex to vertex 0.
                int n = loop.length / 2;
                for (int k = 0; k < n; k++) {
                    int next = (k + 1) % n;
                    int ia = k * 2;
                    float xa = loop[ia];
                    float ya = loop[ia + 1];
                    int ib = next * 2;
                    float xb = loop[ib];
                    // Requires a rise of at least 1 in y and an x difference of at most tol:
                    // (1.00, 0) to (1.04, 5) with tol 0.05 moves both ends to x=1.02.
                    if (!(Math.abs(loop[ib + 1] - ya) < 1f) && !(Math.abs(xb - xa) > tol)) {
                        float mid = (xa + xb) * 0.5f;
                        if (mid != xa || mid != xb) changed = true;
                        // The moved end is the next edge's start, so later edges in the same pass
                        // see the new x; the last edge can also move vertex 0.
                        loop[ia] = mid;
                        loop[ib] = mid;
                    }
                }
            }
            // Stops early once a pass moves nothing.
            if (!changed) break;
        }
    }


    /**
     * Snaps the x-values of (x, y) loops to the nearest shared vertical line within {@code tol}; a line
     * is any x (to 0.01) used by at least three vertices.
     */
    private static void snapLines(List<float[]> loops, float tol) {
        HashMap<Integer, Integer> counts = new HashMap<>();
        for (float[] loop : loops)
            for (int i = 0; i < loop.length; i += 2) {
                // Keys are x in hundredths: 2.001, 2.004 and 1.998 all map to 200, which makes a
                // count of 3 and so a line at 2.00.
                int key = Math.round(loop[i] * 100f);
                Integer c = counts.get(key);
                counts.put(key, c == null ? 1 : 1 + c);
            }
        ArrayList<Float> lines = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : counts.entrySet())
            if (e.getValue() >= 3) lines.add(e.getKey() / 100f);
        if (lines.isEmpty()) return;
        // Sorted so that on an exact distance tie the smaller line wins.
        Collections.sort(lines);
        for (float[] loop : loops)
            for (int i = 0; i < loop.length; i += 2) {
                float best = loop[i];
                // bestD starts at tol, so only lines strictly closer than tol are used: with tol
                // 0.05, x=2.03 snaps to 2.00.
                float bestD = tol;
                for (float line : lines) {
                    float d = Math.abs(line - loop[i]);
                    if (d < bestD) {
                        best = line;
                        bestD = d;
                    }
                }
                loop[i] = best;
            }
    }


    /** True when both span lists have the same count and every end matches within 0.02. */
    private static boolean sameSpans(List<float[]> a, List<float[]> b) {
        // Spans are paired by position, so both lists must list their spans in the same order.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (Math.abs(a.get(i)[0] - b.get(i)[0]) > 0.02f) return false;
            if (Math.abs(a.get(i)[1] - b.get(i)[1]) > 0.02f) return false;
        }
        return true;
    }
}
