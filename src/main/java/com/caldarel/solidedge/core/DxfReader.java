/*
 * Reads an ASCII DXF stream into a Flat2D drawing. The text is loaded as trimmed lines and scanned
 * two at a time as group-code/value pairs, and only entities inside an ENTITIES section are kept.
 * For each entity starting at a 0 code, its pairs go into parallel key and value lists, and a
 * switch maps known types to Flat2D entities through num and first. POLYLINE reads ahead through
 * its VERTEX entities. Unknown types, and entities that fail to parse, are dropped without
 * stopping the rest.
 */
package com.caldarel.solidedge.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A self-contained ASCII DXF parser -- LINE / LWPOLYLINE / POLYLINE+VERTEX /
 * CIRCLE / ARC / TEXT / MTEXT / POINT / SOLID / 3DFACE, with POLYLINE
 * VERTEX-chain handling.
 */
public final class DxfReader {

    /**
     * Input with no ENTITIES section gives an empty drawing, not an error; only IOException from
     * reading the stream is passed on.
     */
    public static Flat2D parse(InputStream stm) throws IOException {
        Flat2D d = new Flat2D();

        // Read the whole text as lines, pre-trimmed but for text values (codes 1 and 3).
        BufferedReader br = new BufferedReader(
            new InputStreamReader(stm, StandardCharsets.ISO_8859_1), 65536);
        // The ISO-8859-1 reader above maps every byte to one char, so non-ASCII bytes never make
        // reading fail.
        ArrayList<String> lines = new ArrayList<>(8192);
        String ln;
        while ((ln = br.readLine()) != null) {
            String code = lines.size() % 2 == 1 ? lines.get(lines.size() - 1) : "";
            lines.add(code.equals("1") || code.equals("3") ? ln : ln.trim());
        }
        int n = lines.size();

        boolean inEnt = false;
        int i = 0;
        // i always sits on a group-code line and moves in steps of two; a trailing unpaired line
        // is ignored.
        while (i + 1 < n) {
            String code = lines.get(i), val = lines.get(i + 1);
            if (!code.equals("0")) { i += 2; continue; }   // not an entity start
            String type = val.toUpperCase();

            // next code should be 2 = section name
            if (type.equals("SECTION") && i + 3 < n && lines.get(i + 2).equals("2")) {
                // Every SECTION resets inEnt, so a section such as HEADER clears it and its 0
                // codes are skipped.
                inEnt = lines.get(i + 3).equalsIgnoreCase("ENTITIES");
                i += 4; continue;
            }
            if (type.equals("ENDSEC")) { inEnt = false; i += 2; continue; }
            if (!inEnt) { i += 2; continue; }               // outside ENTITIES

            // Collect this entity's group codes until the next "0" code.
            i += 2;
            ArrayList<String> keys = new ArrayList<>();
            ArrayList<String> vals = new ArrayList<>();
            // Stops on the next 0 code and leaves i there, so the outer loop starts the next
            // entity at that line. A value that reads "0" is not mistaken for a code, because only
            // code lines are tested.
            while (i + 1 < n && !lines.get(i).equals("0")) {
                keys.add(lines.get(i)); vals.add(lines.get(i + 1));
                i += 2;
            }
            final int afterEntity = i;   // start point for walking ahead (POLYLINE vertices)

            // Any RuntimeException, such as NumberFormatException from a bad coordinate, ends
            // handling of this entity only, and an entity already added to d for it is taken out.
            final int before = d.ents.size();
            try {
                switch (type) {
                    case "LINE": {
                        Flat2D.Ent e = d.add(Flat2D.LINE);
                        e.pts = new float[] {
                            num(keys, vals, "10", 0), num(keys, vals, "20", 0),
                            num(keys, vals, "11", 0), num(keys, vals, "21", 0) };
                        break;
                    }
                    case "CIRCLE": {
                        Flat2D.Ent e = d.add(Flat2D.CIRCLE);
                        e.cx = num(keys, vals, "10", 0); e.cy = num(keys, vals, "20", 0);
                        // Radius defaults to 1 when code 40 is absent.
                        e.r = num(keys, vals, "40", 1);
                        break;
                    }
                    case "ARC": {
                        Flat2D.Ent e = d.add(Flat2D.ARC);
                        e.cx = num(keys, vals, "10", 0); e.cy = num(keys, vals, "20", 0);
                        e.r = num(keys, vals, "40", 1);
                        e.a0 = num(keys, vals, "50", 0);
                        // Missing angles give 0 to 360 degrees, a full sweep.
                        e.a1 = num(keys, vals, "51", 360);
                        break;
                    }
                    case "LWPOLYLINE": {
                        // Bit 1 of code 70 marks a closed polyline.
                        int flags = (int) num(keys, vals, "70", 0);
                        ArrayList<Float> pts = new ArrayList<>();
                        // pair each "10" code's X with the following "20" Y
                        for (int k = 0; k < keys.size(); k++) {
                            // Each 10 is paired with the first 20 after it. For example, 10 1, 20
                            // 2, 10 3, 20 4 yields (1,2) and (3,4). A 10 with no later 20 gets y =
                            // 0.
                            if (keys.get(k).equals("10")) {
                                float x = Float.parseFloat(vals.get(k));
                                float y = 0;
                                for (int j = k + 1; j < keys.size(); j++)
                                    if (keys.get(j).equals("20")) { y = Float.parseFloat(vals.get(j)); break; }
                                pts.add(x); pts.add(y);
                            }
                        }
                        // At least two vertices (four floats) are needed; shorter polylines add
                        // nothing.
                        if (pts.size() >= 4) {
                            Flat2D.Ent e = d.add(Flat2D.POLY);
                            e.pts = new float[pts.size()];
                            for (int k = 0; k < e.pts.length; k++) e.pts[k] = pts.get(k);
                            e.closed = (flags & 1) != 0;
                        }
                        break;
                    }
                    case "POLYLINE": {
                        // followed by VERTEX entities until SEQEND; walk ahead from the end
                        // of the header without moving the outer cursor.
                        int flags = (int) num(keys, vals, "70", 0);
                        ArrayList<Float> pts = new ArrayList<>();
                        // j scans from the end of the header while i stays put. The VERTEX and
                        // SEQEND entities are later seen again by the outer loop and match no
                        // case.
                        int j = afterEntity;
                        while (j + 1 < n) {
                            if (lines.get(j).equals("0")) {
                                String sub = lines.get(j + 1).toUpperCase();
                                if (sub.equals("SEQEND")) { j += 2; break; }
                                if (sub.equals("VERTEX")) {
                                    j += 2; float vx = 0, vy = 0;
                                    // A repeated 10 or 20 inside one VERTEX overwrites the earlier
                                    // value, and missing coordinates stay 0.
                                    while (j + 1 < n && !lines.get(j).equals("0")) {
                                        if (lines.get(j).equals("10")) vx = Float.parseFloat(lines.get(j + 1));
                                        if (lines.get(j).equals("20")) vy = Float.parseFloat(lines.get(j + 1));
                                        j += 2;
                                    }
                                    // continue skips the j += 2 below, because j already points at
                                    // the next 0 code.
                                    pts.add(vx); pts.add(vy); continue;
                                }
                            }
                            // Any other pair, including other entity types, is stepped over until
                            // SEQEND or the end of the lines.
                            j += 2;
                        }
                        if (pts.size() >= 4) {
                            Flat2D.Ent e = d.add(Flat2D.POLY);
                            e.pts = new float[pts.size()];
                            for (int k = 0; k < e.pts.length; k++) e.pts[k] = pts.get(k);
                            e.closed = (flags & 1) != 0;
                        }
                        break;
                    }
                    case "TEXT":
                    case "MTEXT": {
                        String txt = first(keys, vals, "1");
                        // An entity without a code 1 value adds nothing.
                        if (txt == null) break;
                        // MTEXT may continue across extra groups tagged 3
                        if (type.equals("MTEXT")) {
                            // The code 3 chunks come first, in the order they occur, and the code
                            // 1 text ends the string.
                            StringBuilder sb = new StringBuilder();
                            for (int k2 = 0; k2 < keys.size(); k2++)
                                if (keys.get(k2).equals("3")) sb.append(vals.get(k2));
                            txt = sb.append(txt).toString();
                        }
                        // Text that is blank after joining is dropped.
                        if (txt.trim().isEmpty()) break;
                        Flat2D.Ent e = d.add(Flat2D.TEXT);
                        e.cx = num(keys, vals, "10", 0); e.cy = num(keys, vals, "20", 0);
                        // Height defaults to 2.5 and is raised to at least 0.5, so a code 40 of
                        // 0.1 becomes 0.5.
                        e.h = Math.max(0.5f, num(keys, vals, "40", 2.5f));
                        e.rot = num(keys, vals, "50", 0);
                        e.text = clean(txt);
                        break;
                    }
                    case "POINT": {
                        Flat2D.Ent e = d.add(Flat2D.POINT);
                        e.pts = new float[] { num(keys, vals, "10", 0), num(keys, vals, "20", 0) };
                        break;
                    }
                    case "SOLID":
                    case "3DFACE": {
                        // Both types become a closed four-point POLY; a corner whose codes are
                        // absent defaults to (0,0). A SOLID lists its fourth corner before its
                        // third, so its last two are swapped into outline order.
                        Flat2D.Ent e = d.add(Flat2D.POLY);
                        boolean solid = type.equals("SOLID");
                        e.pts = new float[] {
                            num(keys, vals, "10", 0), num(keys, vals, "20", 0),
                            num(keys, vals, "11", 0), num(keys, vals, "21", 0),
                            num(keys, vals, solid ? "13" : "12", 0), num(keys, vals, solid ? "23" : "22", 0),
                            num(keys, vals, solid ? "12" : "13", 0), num(keys, vals, solid ? "22" : "23", 0) };
                        e.closed = true;
                        break;
                    }
                }
            } catch (RuntimeException ex) { if (d.ents.size() > before) d.ents.remove(before); }

            // i is already past this entity (advanced by the attribute loop above).
        }
        return d;
    }

    /**
     * Returns the first value with the code, parsed as a float, or dflt if there is none. A
     * non-numeric value throws, and parse's catch turns that into dropping the entity.
     */
    private static float num(ArrayList<String> k, ArrayList<String> v, String code, float dflt) {
        for (int x = 0; x < k.size(); x++)
            if (k.get(x).equals(code))
                return Float.parseFloat(v.get(x));
        return dflt;
    }

    /**
     * Like num but returns the raw string, or null when the code is absent.
     */
    private static String first(ArrayList<String> k, ArrayList<String> v, String code) {
        for (int x = 0; x < k.size(); x++) if (k.get(x).equals(code)) return v.get(x);
        return null;
    }

    /**
     * Turns \P and \~ into spaces and %%d, %%D, %%c and %%p into degree, diameter and plus-minus
     * signs. Other formatting codes are left as they are.
     */
    private static String clean(String s) {
        return s.replace("\\P", " ").replace("\\~", " ")
                .replace("%%d", "\u00B0").replace("%%D", "\u00B0")
                .replace("%%c", "\u00D8").replace("%%p", "\u00B1")
                .trim();
    }
}
