/*
 * Parses the text of a STEP exchange file and measures the single solid it describes, filling a
 * Result that report turns into a two-language summary. check first reads every "#id = ..."
 * statement into a map of raw bodies, then indexes the entity types it understands into per-type
 * maps keyed by id. It then walks face bounds, loops and oriented edges to count edge uses and
 * chaining faults. Last, it computes a bounding box from vertex points and a volume from planar
 * and cylindrical faces. The helper parsers and vector functions are stateless and are only
 * reached through check.
 */
package com.caldarel.solidedge.core;

import com.caldarel.solidedge.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses a finished STEP file and reports what is actually in it: the faces,
 * the edges, whether the shell closes, the bounding box and the enclosed volume.
 */
public final class StepCheck
{
  private StepCheck()
  {
  }

  /**
   * Plain data holder that check fills in; every field starts at zero and "why" starts empty, so a
   * Result that returns early reports no geometry.
   */
  public static final class Result
  {
    /**
     * Per-type counts. vertices, bounds, planes, cylinders, breps and shells are incremented per
     * matching entity, while edges, faces and loops are set from map sizes after indexing.
     */
    public int vertices;
    public int edges;
    public int faces;
    public int planes;
    public int cylinders;
    public int loops;
    public int bounds;
    public int shells;
    public int breps;

    /**
     * Filled only when the edge checks are reached; if no vertex point resolves to a coordinate,
     * they keep the extreme sentinel values.
     */
    public float minX;
    public float minY;
    public float minZ;
    public float maxX;
    public float maxY;
    public float maxZ;

    /** Signed volume, divergence theorem over the parsed boundary of the planar
     *  and cylindrical faces. */
    public float volume;

    /** Edges not used exactly twice by the shell's oriented edges. */
    public int badEdgeUses;

    /** Edges used twice in the SAME direction (inconsistent orientation). */
    public int badOrientation;

    /** Loops whose oriented edges do not chain head-to-tail. */
    public int openLoops;

    /** Data lines that appear to hold more than one entity definition. */
    public int malformed;

    /** Why the file could not be parsed at all, if it could not. */
    public String why = "";

    /**
     * Every early exit in check sets a non-empty reason, so an empty reason means parsing got past
     * all of them.
     */
    public boolean parsed()
    {
      return why.isEmpty();
    }

    /** A single closed manifold-ish solid shell. */
    public boolean closed()
    {
      // A file with any run-together statement fails here even when its topology is perfect.
      return parsed()
          && badEdgeUses == 0
          && badOrientation == 0
          && openLoops == 0
          && malformed == 0;
    }

    public float sizeX()
    {
      return maxX - minX;
    }

    public float sizeY()
    {
      return maxY - minY;
    }

    public float sizeZ()
    {
      return maxZ - minZ;
    }
  }

  /** Human-readable summary of a {@link #check} result. */
  public static String report(Result result)
  {
    // The parse failure message is handed to Lang.t as the same text in both slots.
    if (!result.parsed())
    {
      return Lang.t("STEP: " + result.why, "STEP: " + result.why);
    }
    // Locale.US keeps a dot as the decimal separator whatever the device locale is.
    String body = String.format(Locale.US, "%.1f", result.volume);
    // Each extent goes through num, so a 20.01 by 10 by 5.5 box prints as "20 × 10 × 5.5".
    String dims = num(result.sizeX()) + " × " + num(result.sizeY()) + " × " + num(result.sizeZ());
    // The open-shell message lists the three topology counters but not the malformed count, which
    // can also make closed() false.
    if (!result.closed())
    {
      return Lang.t(
          "STEP: the shell does not close ("
          + result.badEdgeUses + " edges used once, "
          + result.badOrientation + " edges used twice the same way, "
          + result.openLoops + " open loops)",
          "STEP: القشرة مش مقفولة ("
          + result.badEdgeUses + " حرف مستخدم مرة، "
          + result.badOrientation + " حرف مستخدم مرتين في نفس الاتجاه، "
          + result.openLoops + " حلقة مفتوحة)");
    }
    // The English and right-to-left texts are joined into two lines: a face count line and a
    // volume and size line.
    return Lang.t(
        result.faces + " faces, every edge twice, closed",
        result.faces + " وجه، كل حرف مرتين، مقفول")
        + "\n" + Lang.t(
            body + " mm³ · " + dims + " mm",
            ltr(body + " مم\u200e³ · " + dims + " مم"));
  }

  /**
   * Drops the decimal when the value is within 0.05 of a whole number. For example, 10.02 rounds
   * to 10 with a difference of 0.02 and prints "10", while 10.3 prints "10.3".
   */
  private static String num(float v)
  {
    float rounded = Math.round(v);
    if (Math.abs(v - rounded) < 0.05f)
    {
      return String.valueOf(Math.round(v));
    }
    return String.format(Locale.US, "%.1f", v);
  }

  /** Keeps "0.0 mm³" reading left to right next to RTL text. */
  private static String ltr(String s)
  {
    // U+202A starts a left-to-right embedding and U+202C pops it, so the numbers and units keep
    // their order inside the right-to-left sentence.
    return "\u202a" + s + "\u202c";
  }

  /**
   * Returns a Result in every case and never throws for bad input. Parse failures and missing
   * solids are reported through why, and topology faults through the counters.
   */
  public static Result check(String step)
  {
    Result r = new Result();
    // Null, empty and whitespace-only text all count as nothing written.
    if (step == null || step.trim().isEmpty())
    {
      r.why = "nothing was written";
      return r;
    }
    // The header must be the very first text; leading whitespace or a byte order mark fails this
    // test.
    if (!step.startsWith("ISO-10303-21;"))
    {
      r.why = "not a STEP file";
      return r;
    }
    int data = step.indexOf("DATA;");
    // The search for ENDSEC starts at DATA so that the ENDSEC closing the HEADER section is not
    // taken as the end of the data.
    int end = step.indexOf("ENDSEC;", data < 0 ? 0 : data);
    if (data < 0 || end < 0)
    {
      r.why = "no DATA section";
      return r;
    }

    // Pass 1: collect entities by id.
    Map<Integer, String> raw = new HashMap<>();
    // Splitting on ";" gives one piece per statement, so a semicolon inside a quoted string would
    // split that statement in two.
    String body = step.substring(data + "DATA;".length(), end);
    for (String line : body.split(";"))
    {
      String s = line.trim();
      if (!s.startsWith("#"))
      {
        continue;
      }
      int eq = s.indexOf('=');
      // A statement needs at least "#" and one id character before "=". A later statement with the
      // same id replaces the earlier one in raw.
      if (eq < 2)
      {
        continue;
      }
      try
      {
        raw.put(Integer.parseInt(s.substring(1, eq).trim()), s.substring(eq + 1).trim());
      }
      catch (NumberFormatException e)
      {
        // not a numeric id; the line is still checked below
      }
      // A second "=" later in the line means two statements were run together.
      String rest = s.substring(eq + 1);
      // Only an "=" that follows a reference counts. In "#5=EDGE_CURVE('',#1,#2,#3,.T.)" no "="
      // follows a "#", but "#5=A(#1)#6=B()" is counted as malformed.
      if (rest.indexOf('#') >= 0 && rest.indexOf('=', rest.indexOf('#')) >= 0)
      {
        r.malformed++;
      }
    }

    // Pass 2: index what we know how to read.
    Map<Integer, float[]> cartesian = new HashMap<>();
    Map<Integer, float[]> directions = new HashMap<>();
    Map<Integer, Integer> vertexPoint = new HashMap<>();
    Map<Integer, int[]> edgeCurve = new HashMap<>(); // start, end, curve
    Map<Integer, int[]> circles = new HashMap<>();   // placement, radius in thousandths
    Map<Integer, int[]> surfacePlacement = new HashMap<>();  // location, axis, ref direction
    Map<Integer, int[]> orientedEdge = new HashMap<>(); // edge, sense
    Map<Integer, List<Integer>> edgeLoop = new HashMap<>();
    Map<Integer, int[]> faceBound = new HashMap<>();    // loop, sense
    Map<Integer, List<Integer>> faceBounds = new HashMap<>();
    Map<Integer, int[]> face = new HashMap<>();         // surface, sense
    Map<Integer, Integer> plane = new HashMap<>();      // placement
    Map<Integer, Float> cylRadius = new HashMap<>();
    Map<Integer, Integer> cylPlace = new HashMap<>();   // placement

    // Branches test args.size() because args.get(0) is the entity's name string; the first real
    // parameter is args.get(1).
    for (Map.Entry<Integer, String> e : raw.entrySet())
    {
      String body2 = e.getValue();
      String type = typeOf(body2);
      List<String> args = argsOf(body2);
      if (type.equals("CARTESIAN_POINT") && args.size() >= 2)
      {
        // The point's coordinates are the second argument, for example "(0.,10.,5.)", and points
        // with fewer than three numbers are left out.
        float[] c = nums(args.get(1));
        if (c.length >= 3)
        {
          cartesian.put(e.getKey(), c);
        }
      }
      else if (type.equals("DIRECTION") && args.size() >= 2)
      {
        float[] d = nums(args.get(1));
        if (d.length >= 3)
        {
          directions.put(e.getKey(), d);
        }
      }
      else if (type.equals("VERTEX_POINT") && args.size() >= 2)
      {
        // An unresolvable reference is stored as -1, which later lookups simply fail to find.
        vertexPoint.put(e.getKey(), ref(args.get(1)));
        r.vertices++;
      }
      else if (type.equals("EDGE_CURVE") && args.size() >= 4)
      {
        // The fourth value is the curve's sense: 0 when the edge runs against its curve (.F.).
        edgeCurve.put(e.getKey(), new int[] {ref(args.get(1)), ref(args.get(2)), ref(args.get(3)),
            args.size() > 4 && args.get(4).contains(".F.") ? 0 : 1});
      }
      else if (type.equals("CIRCLE") && args.size() >= 3)
      {
        // The radius is the third argument, so for "CIRCLE('',#40,2.5)" 2.5 becomes 2500 and
        // addCirclePoints divides it back. Precision finer than 0.001 is lost.
        float[] c = nums(args.get(2));
        // The radius is stored scaled by 1000 so it fits the int array.
        circles.put(e.getKey(), new int[] {ref(args.get(1)), Math.round((c.length > 0 ? c[0] * 1000f : 0))});
      }
      else if (type.equals("ORIENTED_EDGE") && args.size() >= 5)
      {
        // The edge reference is the fourth argument and the sense the fifth; any value without
        // ".T." is read as reversed.
        orientedEdge.put(e.getKey(), new int[] {ref(args.get(3)), args.get(4).contains(".T.") ? 1 : 0});
      }
      else if (type.equals("EDGE_LOOP") && args.size() >= 2)
      {
        edgeLoop.put(e.getKey(), refs(args.get(1)));
      }
      else if ((type.equals("FACE_OUTER_BOUND") || type.equals("FACE_BOUND")) && args.size() >= 3)
      {
        // Outer bounds and inner bounds are treated alike; holes are told apart from outer
        // boundaries only by their orientation in the area sum.
        faceBound.put(e.getKey(), new int[] {ref(args.get(1)), args.get(2).contains(".T.") ? 1 : 0});
        r.bounds++;
      }
      else if (type.equals("ADVANCED_FACE") && args.size() >= 4)
      {
        // ADVANCED_FACE stores its bound list and its surface with same-sense flag in two maps
        // under the same key.
        faceBounds.put(e.getKey(), refs(args.get(1)));
        face.put(e.getKey(), new int[] {ref(args.get(2)), args.get(3).contains(".T.") ? 1 : 0});
      }
      else if (type.equals("PLANE") && args.size() >= 2)
      {
        plane.put(e.getKey(), ref(args.get(1)));
        r.planes++;
      }
      else if (type.equals("CYLINDRICAL_SURFACE") && args.size() >= 3)
      {
        // The radius and the placement, whose axis the cylinder runs along, are kept.
        cylRadius.put(e.getKey(), nums(args.get(2)).length > 0 ? nums(args.get(2))[0] : 0f);
        cylPlace.put(e.getKey(), ref(args.get(1)));
        r.cylinders++;
      }
      else if (type.equals("AXIS2_PLACEMENT_3D") && args.size() >= 4)
      {
        // The same placement map serves planes and circles: location point, axis direction and
        // reference direction.
        surfacePlacement.put(e.getKey(), new int[] {ref(args.get(1)), ref(args.get(2)), ref(args.get(3))});
      }
      else if (type.equals("MANIFOLD_SOLID_BREP"))
      {
        r.breps++;
      }
      else if (type.equals("CLOSED_SHELL"))
      {
        r.shells++;
      }
    }
    // Map sizes count distinct ids, so duplicate ids were already collapsed by raw.
    r.faces = face.size();
    r.edges = edgeCurve.size();
    r.loops = edgeLoop.size();

    // Zero or several solids or shells are both rejected before any topology walk.
    if (r.breps != 1 || r.shells != 1)
    {
      r.why = "no single manifold solid";
      return r;
    }
    if (r.faces == 0 || r.edges == 0)
    {
      r.why = "no faces";
      return r;
    }

    // Each edge must be used exactly twice, once in each direction.
    Map<Integer, int[]> uses = new HashMap<>(); // edge -> {count, +, -}
    // Each bound's traversal direction is its own sense combined with each oriented edge's sense,
    // and vertex ids are chained in that direction.
    for (Map.Entry<Integer, List<Integer>> fb : faceBounds.entrySet())
    {
      for (int b : fb.getValue())
      {
        int[] bound = faceBound.get(b);
        if (bound == null)
        {
          continue;
        }
        List<Integer> oriented = edgeLoop.get(bound[0]);
        if (oriented == null)
        {
          continue;
        }
        boolean want = bound[1] == 1;
        int first = -1;
        int last = -1;
        for (int oe : oriented)
        {
          int[] ref = orientedEdge.get(oe);
          if (ref == null)
          {
            continue;
          }
          int[] ec = edgeCurve.get(ref[0]);
          if (ec == null)
          {
            continue;
          }
          // same is true when the edge is walked from its start vertex to its end vertex. For
          // example, under a ".F." bound an ".F." oriented edge is walked forward.
          boolean same = (ref[1] == 1) == want;
          // a and z are the entry and exit vertex ids. If the previous edge did not exit where
          // this one enters, the loop is counted open once for that gap.
          int a = same ? ec[0] : ec[1];
          int z = same ? ec[1] : ec[0];
          if (first < 0)
          {
            first = a;
          }
          if (last >= 0 && last != a)
          {
            r.openLoops++;
          }
          last = z;
          int[] u = uses.get(ref[0]);
          if (u == null)
          {
            u = new int[] {0, 0, 0};
            uses.put(ref[0], u);
          }
          u[0]++;
          if (same)
          {
            u[1]++;
          }
          else
          {
            u[2]++;
          }
        }
        // Closing check: the last exit must return to the first entry. A single circle edge whose
        // start and end vertex are the same passes on its own.
        if (first >= 0 && last != first)
        {
          r.openLoops++;
        }
      }
    }
    // Each entry holds {total, forward, reverse}. Two uses both forward counts as an orientation
    // fault, and one or three uses as a use fault.
    for (Map.Entry<Integer, int[]> u : uses.entrySet())
    {
      if (u.getValue()[0] != 2)
      {
        r.badEdgeUses++;
      }
      else if (!(u.getValue()[1] == 1 && u.getValue()[2] == 1))
      {
        r.badOrientation++;
      }
    }
    // uses only holds edges found in edgeCurve, so the difference is never negative. With 12 edge
    // curves and 10 used edges, 2 more use faults are added.
    if (uses.size() != edgeCurve.size())
    {
      r.badEdgeUses += edgeCurve.size() - uses.size();
    }

    // Bounding box over the vertex points and over the circles and arcs of circle edges, whose
    // vertices alone would give the curve no size.
    List<float[]> boxPoints = new ArrayList<>();
    for (int vp : vertexPoint.values())
    {
      boxPoints.add(cartesian.get(vp));
    }
    for (int[] ec : edgeCurve.values())
    {
      int[] circle = circles.get(ec[2]);
      if (circle != null)
      {
        addCirclePoints(boxPoints, cartesian, surfacePlacement, directions, circle, ec[3] == 1,
            ec[0] == ec[1] ? null : cartesian.get(vertexPoint.get(ec[0])), cartesian.get(vertexPoint.get(ec[1])));
      }
    }
    r.minX = r.minY = r.minZ = Float.MAX_VALUE;
    // Minimums start at the largest float and maximums at its negative, so the first resolved
    // point sets both.
    r.maxX = r.maxY = r.maxZ = -Float.MAX_VALUE;
    for (float[] p : boxPoints)
    {
      if (p == null)
      {
        continue;
      }
      r.minX = Math.min(r.minX, p[0]); r.maxX = Math.max(r.maxX, p[0]);
      r.minY = Math.min(r.minY, p[1]); r.maxY = Math.max(r.maxY, p[1]);
      r.minZ = Math.min(r.minZ, p[2]); r.maxZ = Math.max(r.maxZ, p[2]);
    }
    // The volume adds up, face by face, the divergence theorem with field (x, y, z)/3. Faces on
    // other surface types, or with missing placement data, add nothing.
    double volume = 0d;
    for (Map.Entry<Integer, int[]> fe : face.entrySet())
    {
      int surface = fe.getValue()[0];
      boolean outward = fe.getValue()[1] == 1;
      List<float[][]> poly = new ArrayList<>();
      // One polygon is built per bound. Straight edges add only their entry vertex, because the
      // shoelace sum wraps from the last point back to the first.
      for (int b : faceBounds.get(fe.getKey()))
      {
        int[] bound = faceBound.get(b);
        if (bound == null)
        {
          continue;
        }
        List<Integer> oriented = edgeLoop.get(bound[0]);
        if (oriented == null)
        {
          continue;
        }
        List<float[]> pts = new ArrayList<>();
        for (int oe : oriented)
        {
          int[] ref = orientedEdge.get(oe);
          if (ref == null)
          {
            continue;
          }
          int[] ec = edgeCurve.get(ref[0]);
          if (ec == null)
          {
            continue;
          }
          boolean same = (ref[1] == 1) == (bound[1] == 1);
          int[] circle = circles.get(ec[2]);
          // An edge whose curve is a CIRCLE is replaced by points sampled every half degree, the
          // whole circle when its start and end vertex are the same, else the arc from the
          // vertex it is walked from to the other. They run the way the bound walks it: the
          // traversal, turned once more when the edge runs against its circle.
          if (circle != null)
          {
            addCirclePoints(pts, cartesian, surfacePlacement, directions, circle, same == (ec[3] == 1),
                ec[0] == ec[1] ? null : cartesian.get(vertexPoint.get(same ? ec[0] : ec[1])),
                cartesian.get(vertexPoint.get(same ? ec[1] : ec[0])));
          }
          else
          {
            float[] p = cartesian.get(vertexPoint.get(same ? ec[0] : ec[1]));
            if (p != null)
            {
              pts.add(p);
            }
          }
        }
        poly.add(pts.toArray(new float[0][]));
      }
      // A plane at distance d from the origin along its unit normal adds d times its signed area
      // over 3. For a unit cube, the three faces through the origin add 0 and the three at
      // distance 1 add 1/3 each, giving 1.
      if (plane.containsKey(surface))
      {
        int[] pl = surfacePlacement.get(plane.get(surface));
        if (pl == null)
        {
          continue;
        }
        float[] origin = cartesian.get(pl[0]);
        float[] normal = unit(directions.get(pl[1]));
        float[] xdir = unit(directions.get(pl[2]));
        if (origin == null || normal == null || xdir == null)
        {
          continue;
        }
        float[] ydir = cross(normal, xdir);
        // The constant is the origin point's projection on the unit normal, which is the same for
        // every point of the plane.
        double constant = origin[0] * normal[0] + origin[1] * normal[1] + origin[2] * normal[2];
        double area = 0d;
        for (float[][] loop : poly)
        {
          area += signedArea(loop, xdir, ydir);
        }
        // The face's same-sense flag turns the sign when the plane's normal points inward.
        volume += (outward ? 1 : -1) * constant * area / 3d;
      }
      else if (cylRadius.containsKey(surface))
      {
        // Side face of a cylinder taken along its axis (Z when the placement can't be read): its
        // length is the span of the boundary points along that axis.
        float radius = cylRadius.get(surface);
        int[] cp = surfacePlacement.get(cylPlace.get(surface));
        float[] axis = cp == null ? null : unit(directions.get(cp[1]));
        if (axis == null) axis = new float[] {0, 0, 1};
        float zLo = Float.MAX_VALUE;
        float zHi = -Float.MAX_VALUE;
        for (float[][] loop : poly)
        {
          for (float[] v : loop)
          {
            float z = v[0] * axis[0] + v[1] * axis[1] + v[2] * axis[2];
            zLo = Math.min(zLo, z);
            zHi = Math.max(zHi, z);
          }
        }
        // 2πr²h/3 is the flux of (x, y, z)/3 through the side of a whole cylinder of radius r and
        // height h, whatever its axis. For r = 1 and h = 3 it adds 2π.
        double flux = 2 * Math.PI * radius * radius;
        // A face that covers only part of the turn (the largest gap between its points' angles
        // round the axis is wider than 3°) has the flux of that part: with centre c, x and y
        // axes and the angles a0 to a1 it covers, r(r(a1 - a0) + c·(x(sin a1 - sin a0) - y(cos a1
        // - cos a0))).
        float[] c = cp == null ? null : cartesian.get(cp[0]), ref = cp == null ? null : directions.get(cp[2]);
        float[] x = c == null || ref == null ? null : across(ref, axis);
        if (x != null)
        {
          float[] y = cross(axis, x);
          List<Double> at = new ArrayList<>();
          for (float[][] loop : poly) for (float[] v : loop) at.add(angleOf(v, c, x, y));
          Collections.sort(at);
          double gap = 0, a0 = 0;
          for (int i = 0; i < at.size(); i++)
          {
            double next = i + 1 < at.size() ? at.get(i + 1) : at.get(0) + 2 * Math.PI;
            if (next - at.get(i) > gap) { gap = next - at.get(i); a0 = next; }
          }
          if (gap > Math.toRadians(3))
          {
            double a1 = a0 + 2 * Math.PI - gap;
            double cx = c[0] * x[0] + c[1] * x[1] + c[2] * x[2], cy = c[0] * y[0] + c[1] * y[1] + c[2] * y[2];
            flux = radius * (radius * (a1 - a0) + cx * (Math.sin(a1) - Math.sin(a0)) - cy * (Math.cos(a1) - Math.cos(a0)));
          }
        }
        volume += (outward ? 1 : -1) * flux * (zHi - zLo) / 3d;
      }
    }
    // The sum is kept in double across faces and narrowed to float only once.
    r.volume = (float) volume;
    return r;
  }

  /** The leading entity name, upper-cased. */
  private static String typeOf(String body)
  {
    // Reads letters, digits and underscores from the start, so "CARTESIAN_POINT('',(0.,0.,0.))"
    // gives "CARTESIAN_POINT". A body that starts with "(" gives an empty type that matches no
    // branch.
    int i = 0;
    while (i < body.length() && (Character.isLetterOrDigit(body.charAt(i)) || body.charAt(i) == '_'))
    {
      i++;
    }
    return body.substring(0, i).toUpperCase(Locale.US);
  }

  /** Top-level arguments, so "(#4, (#7,#8), .T.); -- note" yields three items. */
  static List<String> argsOf(String body)
  {
    List<String> out = new ArrayList<>();
    int open = body.indexOf('(');
    if (open < 0)
    {
      return out;
    }
    int depth = 0;
    int start = open + 1;
    // The scan starts at the opening parenthesis, so depth becomes 1 there and only commas at that
    // level split arguments. It stops at the matching close, which drops any trailing comment.
    for (int i = open; i < body.length(); i++)
    {
      char c = body.charAt(i);
      if (c == '(')
      {
        depth++;
      }
      else if (c == ')')
      {
        depth--;
        if (depth == 0)
        {
          out.add(body.substring(start, i));
          break;
        }
      }
      else if (c == ',' && depth == 1)
      {
        out.add(body.substring(start, i));
        start = i + 1;
      }
    }
    return out;
  }

  /**
   * Returns the first "#" reference, so "#12)" gives 12. Text without a reference, such as "*" or
   * "$", gives -1, and so does "#" with no digits after it, since parsing the empty digit run
   * fails.
   */
  private static int ref(String s)
  {
    if (s == null)
    {
      return -1;
    }
    int hash = s.indexOf('#');
    if (hash < 0)
    {
      return -1;
    }
    int j = hash + 1;
    while (j < s.length() && Character.isDigit(s.charAt(j)))
    {
      j++;
    }
    try
    {
      return Integer.parseInt(s.substring(hash + 1, j));
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  /**
   * Collects every "#" reference in order, so "(#7,#8)" gives [7, 8]. Scanning resumes after each
   * digit run.
   */
  private static List<Integer> refs(String s)
  {
    List<Integer> out = new ArrayList<>();
    if (s == null)
    {
      return out;
    }
    int at = 0;
    while (true)
    {
      int hash = s.indexOf('#', at);
      if (hash < 0)
      {
        break;
      }
      int j = hash + 1;
      while (j < s.length() && Character.isDigit(s.charAt(j)))
      {
        j++;
      }
      try
      {
        out.add(Integer.parseInt(s.substring(hash + 1, j)));
      }
      catch (NumberFormatException e)
      {
        // not a reference
      }
      at = j;
    }
    return out;
  }

  /**
   * Strips at most one outer parenthesis pair and drops pieces that do not parse, so "(1.,2.,3.)"
   * gives [1, 2, 3] and a bare "2.5" gives [2.5].
   */
  private static float[] nums(String s)
  {
    if (s == null)
    {
      return new float[0];
    }
    String v = s.trim();
    if (v.startsWith("("))
    {
      v = v.substring(1);
    }
    if (v.endsWith(")"))
    {
      v = v.substring(0, v.length() - 1);
    }
    List<Float> out = new ArrayList<>();
    for (String part : v.split(","))
    {
      try
      {
        out.add(Float.parseFloat(part.trim()));
      }
      catch (NumberFormatException e)
      {
        // not a number
      }
    }
    float[] a = new float[out.size()];
    for (int i = 0; i < a.length; i++)
    {
      a[i] = out.get(i);
    }
    return a;
  }

  /**
   * Returns null for a missing or near-zero vector, and every caller treats null as data it must
   * skip.
   */
  private static float[] unit(float[] v)
  {
    if (v == null)
    {
      return null;
    }
    float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    if (len < 1.0e-9f)
    {
      return null;
    }
    return new float[] {v[0] / len, v[1] / len, v[2] / len};
  }

  /**
   * Removes the part of the reference direction along the unit axis, so the local x axis is
   * perpendicular to it even when the file's directions are not; null when nothing is left.
   */
  private static float[] across(float[] ref, float[] axis)
  {
    float along = ref[0] * axis[0] + ref[1] * axis[1] + ref[2] * axis[2];
    return unit(new float[] {ref[0] - axis[0] * along, ref[1] - axis[1] * along, ref[2] - axis[2] * along});
  }

  /** The angle of p about origin in the x, y frame, in (-π, π]. */
  private static double angleOf(float[] p, float[] origin, float[] x, float[] y)
  {
    float dx = p[0] - origin[0], dy = p[1] - origin[1], dz = p[2] - origin[2];
    return Math.atan2(dx * y[0] + dy * y[1] + dz * y[2], dx * x[0] + dy * x[1] + dz * x[2]);
  }

  private static float[] cross(float[] a, float[] b)
  {
    return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }

  /**
   * Samples the full circle, or with from and to the arc running from one to the other (its end
   * left for the next edge), as a polygon so that signedArea can treat circular boundaries like
   * straight ones. Returns without adding points when any placement element is missing.
   */
  private static void addCirclePoints(List<float[]> out, Map<Integer, float[]> cartesian, Map<Integer, int[]> placements, Map<Integer, float[]> directions, int[] circle, boolean forward,
      float[] from, float[] to)
  {
    int[] pl = placements.get(circle[0]);
    if (pl == null)
    {
      return;
    }
    float[] origin = cartesian.get(pl[0]);
    float[] zAxis = unit(directions.get(pl[1]));
    float[] refDir = unit(directions.get(pl[2]));
    if (origin == null || zAxis == null || refDir == null)
    {
      return;
    }
    // Undoes the thousandths scaling applied when the CIRCLE was indexed.
    float radius = circle[1] / 1000f;
    float[] xAxis = across(refDir, zAxis);
    if (xAxis == null)
    {
      return;
    }
    float[] yAxis = cross(zAxis, xAxis);
    // An arc starts at from's angle and turns, the way it runs, until it reaches to's.
    double start = 0, sweep = 2 * Math.PI;
    if (from != null && to != null)
    {
      start = angleOf(from, origin, xAxis, yAxis);
      sweep = (forward ? 1 : -1) * (angleOf(to, origin, xAxis, yAxis) - start);
      while (sweep <= 1e-6) sweep += 2 * Math.PI;
      while (sweep > 2 * Math.PI) sweep -= 2 * Math.PI;
    }
    // 720 steps a turn give one point per half degree. For a unit circle the polygon's area falls
    // short of π by about 0.001%.
    final int STEPS = (int) Math.ceil(720 * sweep / (2 * Math.PI));
    for (int i = 0; i < STEPS; i++)
    {
      // A reversed traversal steps through negative angles, so the polygon winds the other way and
      // its signed area changes sign.
      double angle = start + (forward ? 1 : -1) * sweep * i / STEPS;
      double c = Math.cos(angle);
      double s = Math.sin(angle);
      out.add(new float[] {
          (float) (origin[0] + radius * (c * xAxis[0] + s * yAxis[0])),
          (float) (origin[1] + radius * (c * xAxis[1] + s * yAxis[1])),
          (float) (origin[2] + radius * (c * xAxis[2] + s * yAxis[2]))});
    }
  }

  /** Shoelace area in the plane spanned by u and v — projecting first is what
   *  makes a boundary that is not axis-aligned come out right (a raw x-y sum
   *  collapses on a face whose normal is X). */
  private static double signedArea(float[][] poly, float[] u, float[] v)
  {
    // Each term is the 2D cross product of consecutive projected points. For the square (0,0),
    // (1,0), (1,1), (0,1) the terms are 0, 1, 1, 0, and halving gives 1.
    double area = 0d;
    int n = poly.length;
    for (int i = 0; i < n; i++)
    {
      float[] a = poly[i];
      // The modulo wraps the last point back to the first, closing the polygon without a repeated
      // point.
      float[] b = poly[(i + 1) % n];
      double ux = a[0] * u[0] + a[1] * u[1] + a[2] * u[2];
      double uy = a[0] * v[0] + a[1] * v[1] + a[2] * v[2];
      double vx = b[0] * u[0] + b[1] * u[1] + b[2] * u[2];
      double vy = b[0] * v[0] + b[1] * v[1] + b[2] * v[2];
      area += ux * vy - vx * uy;
    }
    return area * 0.5d;
  }
}
