package com.caldarel.solidedge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recently-opened files, most-recent-first. Stores one \u0001-split line per
 * entry: name, format, uri, size-bytes, lastOpenedMillis.
 * Capped to the latest {@value #MAX} entries and de-duplicated by URI or name.
 */
public final class Recents {

    /** Keep this many recent files. */
    private static final int MAX = 12;

    /** One recent file entry. */
    public static final class Item {
        public String name = "";
        public String format = "";
        public String uri = "";
        public long size = 0L;
        public long when = 0L;

        public String line() { return name + "\u0001" + format + "\u0001" + uri + "\u0001" + size + "\u0001" + when; }

        public static Item parse(String line) {
            String[] p = line.split("\u0001");
            if (p.length < 5) return null;
            Item it = new Item();
            it.name = p[0]; it.format = p[1]; it.uri = p[2];
            try { it.size = Long.parseLong(p[3]); } catch (Exception ignored) {}
            try { it.when = Long.parseLong(p[4]); } catch (Exception ignored) {}
            return it;
        }
    }

    private static final String FILE = "se_recents", KEY = "items";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** All recents, newest first. */
    public static List<Item> list(Context c) {
        List<Item> out = new ArrayList<>();
        String all = prefs(c).getString(KEY, "");
        if (all.isEmpty()) return out;
        for (String line : all.split("\n")) {
            Item it = Item.parse(line);
            if (it != null) out.add(it);
        }
        return out;
    }

    /** Add/refresh an entry at the top (newest first), de-duplicated by URI or name. */
    public static void add(Context c, String name, String format, String uri, long size) {
        List<Item> cur = list(c);
        List<Item> next = new ArrayList<>();
        Item fresh = new Item();
        fresh.name = name; fresh.format = format; fresh.uri = uri;
        fresh.size = size; fresh.when = System.currentTimeMillis();
        next.add(fresh);
        for (Item it : cur) {
            if ((it.uri != null && it.uri.equals(uri)) || it.name.equals(name)) continue;
            next.add(it);
            if (next.size() >= MAX) break;
        }
        StringBuilder sb = new StringBuilder();
        for (Item it : next) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(it.line());
        }
        prefs(c).edit().putString(KEY, sb.toString()).apply();
    }

    /** Forget a single entry by URI. */
    public static void remove(Context c, String uri) {
        StringBuilder sb = new StringBuilder();
        for (Item it : list(c)) {
            if (uri != null && uri.equals(it.uri)) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(it.line());
        }
        prefs(c).edit().putString(KEY, sb.toString()).apply();
    }

    /** Forget all recents. */
    public static void clear(Context c) {
        prefs(c).edit().remove(KEY).apply();
    }

    /** Human file size, e.g. 12 KB, 3.4 MB. */
    public static String human(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
