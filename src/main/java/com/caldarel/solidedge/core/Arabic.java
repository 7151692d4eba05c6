/*
 * Turns Arabic text in logical order into presentation forms in display order, and reverses the
 * escaping and reordering for DXF. shape picks each letter's isolated, final, initial or medial
 * form from its neighbours, skipping marks, and merges lam-alef pairs into ligatures. visual
 * shapes the text, then reverses the order of the runs and the characters of right-to-left runs.
 * dxfText escapes that result to ASCII, undxfText undoes the escaping, and logical undoes the run
 * reordering but keeps the presentation forms.
 */
package com.caldarel.solidedge.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Arabic shaping into presentation forms B plus visual reordering of
 * right-to-left runs, for drawing and DXF text.
 */
public final class Arabic {
    private Arabic() {}

    /**
     * ISOLATED and form() rely on this order by index, so adding a letter here must be matched
     * there.
     */
    private static final String LETTERS =
        "\u0621\u0622\u0623\u0624\u0625\u0626\u0627\u0628\u0629\u062A" +
        "\u062B\u062C\u062D\u062E\u062F\u0630\u0631\u0632\u0633\u0634" +
        "\u0635\u0636\u0637\u0638\u0639\u063A\u0641\u0642\u0643\u0644" +
        "\u0645\u0646\u0647\u0648\u0649\u064A";
    /**
     * Letters in LETTERS but not here join only to the letter before them, so they have just
     * isolated and final forms.
     */
    private static final String DUAL = "\u0626\u0628\u062A\u062B\u062C\u062D\u062E\u0633\u0634" +
        "\u0635\u0636\u0637\u0638\u0639\u063A\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u064A";
    // isolated presentation forms, index-aligned with LETTERS
    private static final char[] ISOLATED = {
        0xFE80,0xFE81,0xFE83,0xFE85,0xFE87,0xFE89,0xFE8D,0xFE8F,0xFE93,0xFE95,
        0xFE99,0xFE9D,0xFEA1,0xFEA5,0xFEA9,0xFEAB,0xFEAD,0xFEAF,0xFEB1,0xFEB5,
        0xFEB9,0xFEBD,0xFEC1,0xFEC5,0xFEC9,0xFECD,0xFED1,0xFED5,0xFED9,0xFEDD,
        0xFEE1,0xFEE5,0xFEE9,0xFEED,0xFEEF,0xFEF1
    };
    // harakat, superscript alef, Quranic marks and tatweel
    public static boolean isMark(char c) {
        return (c >= 0x064B && c <= 0x065F) || c == 0x0670
            || (c >= 0x0610 && c <= 0x061A) || (c >= 0x06D6 && c <= 0x06ED)
            || c == 0x0640;
    }

    public static boolean isLetter(char c) { return LETTERS.indexOf(c) >= 0; }
    public static boolean isArabicChar(char c) {
        return (c >= 0x0600 && c <= 0x06FF) || (c >= 0x0750 && c <= 0x077F)
            || (c >= 0xFB50 && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF);
    }
    public static boolean hasArabic(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++)
            if (isArabicChar(s.charAt(i))) return true;
        return false;
    }

    /** Letters that join on both sides. */
    private static boolean dual(char c) { return DUAL.indexOf(c) >= 0; }
    private static char iso(char c) {
        int i = LETTERS.indexOf(c);
        return i >= 0 ? ISOLATED[i] : c;
    }
    // lam-alef ligatures: second letter, isolated form, final form
    private static final char[][] LIGATURES = {
        {0x0622, 0xFEF5, 0xFEF6}, {0x0623, 0xFEF7, 0xFEF8},
        {0x0625, 0xFEF9, 0xFEFA}, {0x0627, 0xFEFB, 0xFEFC}
    };
    /** f: 0=isolated 1=final 2=initial 3=medial. */
    private static char form(char c, int f) {
        int i = LETTERS.indexOf(c);
        if (i < 0) return c;
        char base = ISOLATED[i];
        // final=iso+1; hamza has only the isolated form
        if (!dual(c)) return f == 1 && c != 0x0621 ? (char) (base + 1) : base;
        // A dual-joining letter's four forms sit at consecutive code points starting from the
        // isolated one, so f is added directly: f = 3 gives ISOLATED[i] + 3.
        return (char) (base + f);
    }

    public static String shape(String in) {
        if (in == null || in.isEmpty()) return "";
        StringBuilder out = new StringBuilder(in.length() + 4);
        int i = 0;
        while (i < in.length()) {
            char c = in.charAt(i);
            // Marks, spaces and non-Arabic characters are copied through unchanged.
            if (!isLetter(c)) { out.append(c); i++; continue; }
            char prev = prevLetter(in, i), next = nextLetter(in, i);
            // jl means the previous letter joins on both sides and so links into c; jr means a
            // letter other than hamza follows. Both checks skip marks, and any other character in
            // between breaks the link.
            boolean jl = prev != 0 && dual(prev), jr = next != 0;
            if (c == 0x0644) {   // lam + alef[hamza] → ligature, both letters eaten
                // Only the very next character is tested, so a mark between lam and alef keeps
                // them as separate letters.
                char nx = i + 1 < in.length() ? in.charAt(i + 1) : 0;
                boolean lig = false;
                for (char[] l : LIGATURES) {
                    if (nx == l[0]) {
                        // The final ligature form is used when lam is joined from the previous
                        // letter, and the isolated one otherwise; i += 2 consumes the alef too.
                        out.append(jl ? l[2] : l[1]); i += 2;
                        lig = true; break;
                    }
                }
                if (lig) continue;
            }
            // Letters that join only on the right ignore jr. Dual-joining letters become medial
            // (3) when joined on both sides, final (1) when joined only to the previous letter,
            // initial (2) when joined only to the next, and isolated (0) otherwise.
            int f = !dual(c) ? (jl ? 1 : 0)
                  : jl && jr ? 3 : jl ? 1 : jr ? 2 : 0;
            out.append(form(c, f));
            i++;
        }
        return out.toString();
    }

    private static char prevLetter(String s, int i) {
        for (int j = i - 1; j >= 0; j--) {
            char c = s.charAt(j);
            if (isMark(c)) continue;       // marks don't break joining
            // Any other character before c returns 0, so a space or a Latin letter starts a new
            // word.
            return isLetter(c) ? c : 0;
        }
        return 0;
    }
    private static char nextLetter(String s, int i) {
        for (int j = i + 1; j < s.length(); j++) {
            char c = s.charAt(j);
            if (isMark(c)) continue;
            return isLetter(c) && c != 0x0621 ? c : 0;  // hamza never joins
        }
        return 0;
    }

    /** Shaped string with RTL runs reversed. */
    public static String visual(String in) {
        String s = shape(in);
        if (s.isEmpty()) return s;
        boolean hasRtl = false;
        // Only the first strong character decides. A line whose first one is Latin or a digit, or
        // that has none, comes back shaped but in its original order.
        for (int i = 0; i < s.length() && !hasRtl; i++) {
            int t = runType(s.charAt(i));
            if (t == 2) hasRtl = true;
            else if (t == 1) break;    // LTR-first line stays as is
        }
        if (!hasRtl) return s;
        List<String> runs = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            // Splits s into the longest runs of one runType: an Arabic word, a space and "25" give
            // types [2, 0, 1].
            int t = runType(s.charAt(i)), j = i;
            while (j < s.length() && runType(s.charAt(j)) == t) j++;
            runs.add(s.substring(i, j));
            types.add(t);
            i = j;
        }
        // neutral runs are LTR only between two LTR runs, otherwise RTL
        for (int k = 0; k < types.size(); k++) {
            if (types.get(k) != 0) continue;
            int prev = k > 0 ? types.get(k - 1) : -1;
            int next = k + 1 < types.size() ? types.get(k + 1) : -1;
            types.set(k, (prev == 1 && next == 1) ? 1
                       : (prev == 2 && next == 2) ? 2
                       : (prev == -1 && next == -1) ? 2
                       : 2);
        }
        StringBuilder out = new StringBuilder(s.length());
        // Runs are emitted last to first, with RTL runs reversed character by character and LTR
        // runs left intact: [R, " ", "25"] becomes "25 " followed by R reversed.
        for (int k = runs.size() - 1; k >= 0; k--) {
            String r = runs.get(k);
            out.append(types.get(k) == 2 ? new StringBuilder(r).reverse() : r);
        }
        return out.toString();
    }

    private static int runType(char c) {
        if (isArabicChar(c) || c == 0x060C || c == 0x061B || c == 0x061F) return 2;
        // strong LTR chars + the weak separators digits drag along
        // (+ - . % ° ± — spaces stay neutral so real word breaks reorder)
        if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
            || c == '+' || c == '-' || c == '.' || c == '%'
            || c == 0xB0 || c == 0xB1) return 1;
        return 0;  // neutrals (space, brackets, :)
    }

    /** Visual-order string with every non-ASCII char written as a
     *  \U+XXXX escape, for DXF text values. */
    public static String dxfText(String s) {
        String v = visual(s);
        // Escaping works on UTF-16 units: the degree sign becomes \U+00B0, and a character outside
        // the BMP becomes two escapes.
        StringBuilder out = new StringBuilder(v.length() * 2);
        for (int i = 0; i < v.length(); i++)
            out.append(v.charAt(i) < 128 ? v.charAt(i)
                       : String.format("\\U+%04X", (int) v.charAt(i)));
        return out.toString();
    }

    /** Turns \U+XXXX escapes back into chars; malformed escapes stay as
     *  they are. */
    public static String undxfText(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            // An escape needs 7 chars starting at the backslash (the backslash, U or u, +, then
            // four hex digits); on success i skips the six chars after the backslash.
            if (s.charAt(i) == '\\' && i + 7 <= s.length()
                    && (s.charAt(i + 1) == 'U' || s.charAt(i + 1) == 'u')
                    && s.charAt(i + 2) == '+') {
                try {
                    out.append((char) Integer.parseInt(
                        s.substring(i + 3, i + 7), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException ignored) {}
            }
            // Also reached when an escape fails to parse; the backslash and the rest of that
            // escape are then copied as plain characters.
            out.append(s.charAt(i));
        }
        return out.toString();
    }

    /** Visual runs back to logical order. */
    public static String logical(String s) {
        if (s == null) return "";
        // visual reorders only a line whose first strong character is Arabic, and that letter
        // ends up as the last strong one, in a form that starts a word. A line whose last strong
        // character is Latin, a digit or a letter's final form, or that has none, is in its
        // original order.
        boolean any = false;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            int t = runType(c);
            if (t == 0 || isMark(c)) continue;
            boolean fin = false;
            for (int j = 0; j < ISOLATED.length; j++) fin |= c == ISOLATED[j] + 1 && LETTERS.charAt(j) != 0x0621;
            for (char[] l : LIGATURES) fin |= c == l[2];
            any = t == 2 && !fin;
            break;
        }
        if (!any) return s;
        List<String> runs = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int t = runType(s.charAt(i)), j = i;
            while (j < s.length() && runType(s.charAt(j)) == t) j++;
            runs.add(s.substring(i, j));
            types.add(t);
            i = j;
        }
        // Unlike visual, every neutral run becomes RTL here, so one sitting between two LTR runs
        // also has its characters reversed.
        for (int k = 0; k < types.size(); k++)
            if (types.get(k) == 0) types.set(k, 2);  // base is RTL
        StringBuilder out = new StringBuilder(s.length());
        // The run reversal matches visual; presentation forms from shape are not mapped back to
        // base letters.
        for (int k = runs.size() - 1; k >= 0; k--) {
            String r = runs.get(k);
            out.append(types.get(k) == 2 ? new StringBuilder(r).reverse() : r);
        }
        return out.toString();
    }
}
