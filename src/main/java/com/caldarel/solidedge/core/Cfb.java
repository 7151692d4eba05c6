/*
 * Parses a compound file held fully in memory. The constructor checks the header, gathers the FAT
 * sector ids from the header DIFAT entries and any DIFAT chain, and loads the FAT. It then reads
 * the directory as 128-byte entries and loads the MiniFAT and the ministream held by the root
 * entry. Finally it walks the directory tree so every stream gets its folder path. After open
 * returns, callers pick entries from streams or with find and pass them to read, which chooses the
 * mini or the regular chain by size.
 */
package com.caldarel.solidedge.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tiny OLE/CFB (Compound File Binary, MS-CFB) reader -- just enough to list
 * and read streams out of a compound document.
 */
public final class Cfb {

    /**
     * One directory entry as read from disk. left, right and child are indexes into all, and
     * negative values mean no link. path is only filled for entries that end up in streams.
     */
    public static final class Entry {
        public String name = "";
        public String path = "";                 // full folder path of the stream
        public int type;                         // 1 = storage, 2 = stream, 5 = root
        public int left = -1, right = -1, child = -1;
        public int start;
        public long size;
    }

    /**
     * Every directory entry in on-disk order, so index 0 is the root and the link indexes stored
     * in entries point into this list.
     */
    public final List<Entry> all = new ArrayList<>();
    /**
     * Filled first by walk in tree order, then by the constructor's fallback pass; visited keeps
     * an entry from being added twice.
     */
    public final List<Entry> streams = new ArrayList<>();   // every leaf stream, with full paths

    private final byte[] d;
    private final int sectorSize;
    private final int miniSectorSize;
    private final int miniCutoff;
    /**
     * Maps each sector to the next sector of its chain; a negative value ends a chain.
     */
    private final int[] fat;
    private final int[] minifat;
    /**
     * The root entry's regular-sector chain, cut to the root size; small streams are sliced out of
     * it in miniSectorSize pieces.
     */
    private final byte[] ministream;
    /**
     * Sized to all once the directory is read; marks entries already reached so looping or shared
     * links cannot recurse forever or add a stream twice.
     */
    private boolean[] visited = new boolean[0];

    private Cfb(byte[] data) throws IOException {
        d = data;
        // Anything under 512 bytes cannot hold the header, and the fixed-offset reads below would
        // run past the array.
        if (data.length < 512)
            throw new IOException("too small for a compound file");
        if ((data[0] & 0xFF) != 0xD0 || (data[1] & 0xFF) != 0xCF)
            throw new IOException("not a compound file");

        // Header fields are little-endian; a shift of 9 gives 512-byte sectors and 12 gives 4096,
        // the only two accepted.
        int sectorShift = u16(30);
        int miniShift = u16(32);
        if (sectorShift != 9 && sectorShift != 12)
            throw new IOException("unsupported sector size");
        // A mini sector may not be larger than a regular sector; for example, a mini shift of 6
        // gives 64-byte mini sectors.
        if (miniShift > sectorShift)
            throw new IOException("unsupported mini sector size");
        sectorSize = 1 << sectorShift;
        miniSectorSize = 1 << miniShift;

        int fatSectors = i32(44);
        int dirStart = i32(48);
        miniCutoff = i32(56);
        int minifatStart = i32(60);
        int minifatSectors = i32(64);
        int difatNext = i32(68);
        int difatCount = i32(72);

        // Header DIFAT entries, then follow the DIFAT sector chain for the rest.
        int difatSectors = Math.max(0, Math.min(difatCount, data.length / sectorSize));
        // The header contributes 109 ids, and each DIFAT sector is allotted sectorSize/4 slots,
        // one more than it fills.
        int[] ids = new int[109 + difatSectors * (sectorSize / 4)];
        int got = 0;
        for (int i = 0; i < 109; i++) ids[got++] = i32(76 + i * 4);
        int next = difatNext;
        for (int s = 0; s < difatSectors && next >= 0; s++) {
            if (!wholeSector(next)) break;
            int off = offsetOf(next);
            // The last int of each DIFAT sector links to the next DIFAT sector, so only
            // sectorSize/4 - 1 ids are taken, e.g. 127 for 512-byte sectors.
            for (int i = 0; i < sectorSize / 4 - 1; i++) ids[got++] = i32(off + i * 4);
            next = i32(off + (sectorSize / 4 - 1) * 4);
        }

        List<Integer> fatList = new ArrayList<>();
        // Only the first fatSectors ids name FAT sectors. Negative or out-of-file ids are skipped,
        // which shortens the FAT instead of failing.
        for (int s = 0; s < fatSectors && s < got; s++) {
            int sid = ids[s];
            if (sid < 0 || !wholeSector(sid)) continue;
            int off = offsetOf(sid);
            for (int i = 0; i < sectorSize / 4; i++) fatList.add(i32(off + i * 4));
        }
        fat = new int[fatList.size()];
        for (int i = 0; i < fat.length; i++) fat[i] = fatList.get(i);

        // Directory.
        byte[] dir = readChain(dirStart, -1);
        // The directory chain is read with -1, meaning the whole chain. A trailing partial
        // 128-byte entry is dropped by the integer division.
        int entries = dir.length / 128;
        for (int i = 0; i < entries; i++) {
            Entry e = new Entry();
            int off = i * 128;
            // The name is UTF-16LE and its length is in bytes. Reading stops at that length, at
            // the 64-byte field end, or at a null char.
            int nameLen = (dir[off + 64] & 0xFF) | ((dir[off + 65] & 0xFF) << 8);
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c + 1 < nameLen && c + 1 < 64; c += 2) {
                int ch = (dir[off + c] & 0xFF) | ((dir[off + c + 1] & 0xFF) << 8);
                if (ch == 0) break;
                sb.append((char) ch);
            }
            e.name = sb.toString();
            e.type = dir[off + 66] & 0xFF;
            // Offsets 68, 72 and 76 hold the left, right and child links, 116 the start sector and
            // 120 the 64-bit size.
            e.left = i32(dir, off + 68);
            e.right = i32(dir, off + 72);
            e.child = i32(dir, off + 76);
            e.start = i32(dir, off + 116);
            e.size = i64(dir, off + 120);
            all.add(e);
        }
        if (all.isEmpty()) throw new IOException("empty directory");
        // Entry 0 is taken as the root: its start and size locate the ministream, and its child is
        // the top of the tree.
        Entry root = all.get(0);

        // MiniFAT + ministream.
        if (minifatSectors > 0 && minifatStart >= 0) {
            byte[] mf = readChain(minifatStart, -1);
            minifat = new int[mf.length / 4];
            for (int i = 0; i < minifat.length; i++) minifat[i] = i32(mf, i * 4);
        } else minifat = new int[0];

        // The ministream is an ordinary regular-sector chain, cut to the root's size.
        ministream = root.size > 0 ? readChain(root.start, (int) root.size) : new byte[0];

        // Walk the directory tree so leaf streams get their full folder path.
        visited = new boolean[all.size()];
        // Starting from root.child with an empty folder gives top-level streams bare names and
        // nested ones paths like Storage/Stream.
        walk(root.child, "", 0);
        // any stream the tree walk didn't reach (odd files) -> add bare
        for (int i = 1; i < all.size(); i++) {
            Entry e = all.get(i);
            if (!visited[i] && e.type == 2 && e.size > 0) {
                e.path = e.name;
                streams.add(e);
            }
        }
    }

    /**
     * Throws IOException for a file under 512 bytes, a wrong signature, an unsupported sector size
     * or an empty directory.
     */
    public static Cfb open(byte[] data) throws IOException { return new Cfb(data); }

    /**
     * Visits left siblings, then the entry, then right siblings, so each level comes out in tree
     * order. depth grows only when descending into a storage, so nesting is capped at 33 levels.
     */
    private void walk(int idx, String folder, int depth) {
        if (idx < 0 || idx >= all.size() || depth > 32 || visited[idx]) return;
        Entry e = all.get(idx);
        // Unused entries (type 0) end the walk at that point; they are not marked and their links
        // are not followed.
        if (e == null || e.type == 0) return;
        visited[idx] = true;
        walk(e.left, folder, depth);
        if (e.type == 1 || e.type == 5) {
            walk(e.child, folder + e.name + "/", depth + 1);
        } else if (e.type == 2) {
            e.path = folder + e.name;
            streams.add(e);
        }
        walk(e.right, folder, depth);
    }

    /** Find a stream whose full path equals the given path exactly, or null. */
    public Entry find(String pathSuffix) {
        // A linear scan over streams; if two streams share a path, the first in walk order wins.
        for (Entry e : streams) if (e.path.equals(pathSuffix)) return e;
        return null;
    }

    /** Read a stream's full content. */
    public byte[] read(Entry e) {
        if (e.size <= 0) return new byte[0];
        // Streams below miniCutoff live in the ministream, with mini sector n at n*miniSectorSize.
        // For example, a 100-byte stream with 64-byte mini sectors copies 64 bytes, then 36. If
        // the chain runs short, the rest of out stays zero, and the guard bounds a looping
        // MiniFAT.
        if (e.type == 2 && e.size < miniCutoff) {
            int size = (int) e.size;
            byte[] out = new byte[size];
            int got = 0;
            int cur = e.start;
            int guard = 0;
            while (cur >= 0 && got < size && guard++ < 100000) {
                long off = (long) cur * miniSectorSize;
                int take = Math.min(miniSectorSize, size - got);
                if (off + take > ministream.length) take = (int) Math.max(0, ministream.length - off);
                if (take <= 0) break;
                System.arraycopy(ministream, (int) off, out, got, take);
                got += take;
                cur = (cur < minifat.length) ? minifat[cur] : -1;
            }
            return out;
        }
        // Larger streams follow the FAT; a size above Integer.MAX_VALUE is capped before the int
        // cast.
        return readChain(e.start, (int) Math.min(Integer.MAX_VALUE, e.size));
    }

    /**
     * Gathers whole sectors along the FAT until a negative link, a sector past the data or 200000
     * steps, then joins them. With maxBytes > 0 it stops once enough is read and trims. For
     * example, 700 bytes over 512-byte sectors reads two sectors (1024 bytes) and keeps 700. With
     * -1 it returns every sector of the chain.
     */
    private byte[] readChain(int startSector, int maxBytes) {
        List<byte[]> parts = new ArrayList<>();
        int total = 0;
        int sect = startSector;
        int guard = 0;
        while (sect >= 0 && guard++ < 200000) {
            // A sector starting at or past the end of the data ends the chain.
            if ((sect + 1L) * sectorSize >= d.length) break;
            int off = offsetOf(sect);
            // A last sector cut short by the end of the file is copied only as far as the data
            // goes.
            int take = Math.min(sectorSize, d.length - off);
            if (take <= 0) break;
            parts.add(Arrays.copyOfRange(d, off, off + take));
            total += take;
            if (maxBytes > 0 && total >= maxBytes) break;
            sect = (sect < fat.length) ? fat[sect] : -1;
        }
        if (maxBytes > 0) total = Math.min(maxBytes, total);
        byte[] outBuf = new byte[total];
        int written = 0;
        for (byte[] p : parts) {
            int take = Math.min(p.length, total - written);
            if (take <= 0) break;
            System.arraycopy(p, 0, outBuf, written, take);
            written += take;
        }
        return outBuf;
    }

    // sector 0 starts right after the header, which occupies one sector
    private int offsetOf(int sector) { return (sector + 1) * sectorSize; }

    // true if the whole sector lies inside the file data
    private boolean wholeSector(int sector) {
        // Sector n covers bytes (n+1)*size up to (n+2)*size, so sector 0 of a 1024-byte file with
        // 512-byte sectors just fits.
        return sector >= 0 && (sector + 2L) * sectorSize <= d.length;
    }

    // --- little-endian readers ---
    private int u16(int o) { return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8); }
    private int i32(int o) { return i32(d, o); }
    private static int i32(byte[] a, int o) {
        return (a[o] & 0xFF) | ((a[o + 1] & 0xFF) << 8) | ((a[o + 2] & 0xFF) << 16) | ((a[o + 3] & 0xFF) << 24);
    }
    /**
     * Bytes are folded from the highest address down, which gives the little-endian 64-bit value.
     */
    private static long i64(byte[] a, int o) {
        long v = 0;
        for (int i = 7; i >= 0; i--) v = (v << 8) | (a[o + i] & 0xFFL);
        return v;
    }

    public int sectorSize() { return sectorSize; }
    public int miniSectorSize() { return miniSectorSize; }
}
