/*
 * Reads and writes user settings as typed keys in one private SharedPreferences file, through
 * static helpers that take a Context. The settings are dark theme, sheet key, sheet orientation
 * and Arabic language.
 */
package com.caldarel.solidedge;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted user preferences. */
public final class Prefs {
    private static final String FILE = "se_prefs";
    private static final String DARK = "dark";

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean dark(Context c) { return sp(c).getBoolean(DARK, false); }

    /**
     * apply writes in the background, while the sheet setters below use commit, which blocks until
     * the value is written.
     */
    public static void setDark(Context c, boolean v) { sp(c).edit().putBoolean(DARK, v).apply(); }

    private static final String SHEET = "sheet";

    /** Selected sheet key; defaults to A4. */
    public static String sheet(Context c) { return sp(c).getString(SHEET, "A4"); }

    public static void setSheet(Context c, String key) { sp(c).edit().putString(SHEET, key).commit(); }

    private static final String SHEET_LAND = "sheetLand";

    public static boolean sheetLandscape(Context c) { return sp(c).getBoolean(SHEET_LAND, false); }

    public static void setSheetLandscape(Context c, boolean v) { sp(c).edit().putBoolean(SHEET_LAND, v).commit(); }

    private static final String AR = "arabic";

    /** Has the language choice been stored yet? */
    public static boolean hasArabic(Context c) { return sp(c).contains(AR); }

    /** Arabic chosen? Falls back to the system locale when nothing is stored. */
    public static boolean arabic(Context c) {
        // When the key has never been stored, the default comes from Lang.fromSystem, so hasArabic
        // is the only way to tell a saved choice from this fallback.
        return sp(c).getBoolean(AR, Lang.fromSystem());
    }

    public static void setArabic(Context c, boolean v) { sp(c).edit().putBoolean(AR, v).apply(); }
}
