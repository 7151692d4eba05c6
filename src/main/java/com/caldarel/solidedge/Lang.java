/*
 * Keeps the active UI language in one static flag and uses it to choose between paired English and
 * Arabic strings.
 */
package com.caldarel.solidedge;

import android.content.Context;

import java.util.Locale;

/** Active UI language. The default follows the phone's language and can be
 *  overridden by a saved choice. */
public final class Lang {
    /**
     * Set from the system locale when the class loads; apply replaces it once a saved choice can
     * be read.
     */
    public static boolean arabic = fromSystem();
    private Lang() {}

    public static boolean fromSystem() {
        String lang;
        // Any failure reading the locale gives "", which resolves to English.
        try { lang = Locale.getDefault().getLanguage(); }
        catch (Throwable t) { lang = ""; }
        // Locale.US lowercasing keeps the "ar" prefix check free of the device's locale rules.
        return lang != null && lang.toLowerCase(Locale.US).startsWith("ar");
    }

    /** Restore the saved choice (or the system language when none is saved). */
    public static void apply(Context c) {
        // A saved choice takes priority; the system language is used only when none is saved.
        arabic = Prefs.hasArabic(c) ? Prefs.arabic(c) : fromSystem();
    }

    public static String t(String en, String ar) { return arabic ? ar : en; }

    /**
     * Returns plain decimal digits whichever language is active.
     */
    public static String n(int n) {
        return String.valueOf(n);
    }
}
