/*
 * Turns raw sheet bytes into a single text token and back again. pack deflates at best compression
 * and base64-encodes the result with its own encoder, and unpack reverses both steps. page() goes
 * one step further and parses the unpacked bytes into an Emf.Page. Every failure ends in an empty
 * string or null rather than an exception, so callers only check for those.
 */
package com.caldarel.solidedge.core;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Puts one complete sheet into project text, and takes it out again.
 *
 * <p>The bytes are packed with DEFLATE ({@link Deflater}) and the packed body is then
 * written as base64 so it can sit in project text.</p>
 */
public final class SheetBlock {

    private static final char[] BASE64_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private SheetBlock() {}

    /**
     * Pack bytes into a DEFLATE stream and wrap it in base64. Returns an empty string for
     * null or empty input, or when packing fails.
     */
    public static String pack(byte[] raw) {
        if (raw == null || raw.length == 0) return "";
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(256, raw.length / 2));
            byte[] buf = new byte[65536];
            // Output is read in 64 KiB chunks. A deflate call that returns zero bytes ends the
            // loop, so a stalled deflater cannot spin forever.
            while (!d.finished()) {
                int n = d.deflate(buf);
                if (n > 0) out.write(buf, 0, n);
                else break;
            }
            return b64(out.toByteArray());
        } catch (Exception e) {
            return "";
        } finally {
            // end() frees the deflater's native memory on every path, including the return from
            // the catch.
            d.end();
        }
    }

    /** Inverse of {@link #pack}: decode and inflate. */
    public static byte[] unpack(String packed) {
        if (packed == null || packed.isEmpty()) return null;
        try {
            byte[] deflated = unb64(packed);
            Inflater inf = new Inflater();
            try {
                inf.setInput(deflated);
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(256, deflated.length * 3));
                byte[] buf = new byte[65536];
                int guard = 0;
                // The guard caps the loop at 20000 inflate calls, so output is bounded by 20000 ×
                // 65536 bytes, about 1.3 GB.
                while (!inf.finished() && guard++ < 20000) {
                    int n = inf.inflate(buf);
                    if (n == 0) {
                        // A zero-byte result while the inflater wants more input or a dictionary
                        // means the stream is cut short or needs a preset dictionary. The loop
                        // stops, and whatever was inflated so far is still returned.
                        if (inf.needsInput() || inf.needsDictionary()) break;
                    } else out.write(buf, 0, n);
                }
                return out.size() == 0 ? null : out.toByteArray();
            } finally {
                inf.end();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // -- Project-level ----------------------------------------------------------------------

    /** A {@link Emf.Page} reopened from packed project text. */
    public static Emf.Page page(String packed) {
        byte[] bytes = unpack(packed);
        if (bytes == null) return null;
        Emf.Page pg = Emf.parse(bytes);
        // A page that parses to nothing is reported as null, the same as undecodable input.
        return pg.isEmpty() ? null : pg;
    }

    // -- Small base64 helper ------------------------------------------------------------------

    static String b64(byte[] data) {
        StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = (i + 1 < data.length) ? (data[i + 1] & 0xFF) : 0;
            int b2 = (i + 2 < data.length) ? (data[i + 2] & 0xFF) : 0;
            sb.append(BASE64_CHARS[b0 >> 2]);
            sb.append(BASE64_CHARS[((b0 & 3) << 4) | (b1 >> 4)]);
            // Example: the single byte 0x4D (77) gives 77 >> 2 = 19, which is 'T', and (77 & 3) <<
            // 4 = 16, which is 'Q'. Two '=' pads follow, making "TQ==".
            sb.append(i + 1 < data.length ? BASE64_CHARS[((b1 & 0xF) << 2) | (b2 >> 6)] : '=');
            sb.append(i + 2 < data.length ? BASE64_CHARS[b2 & 0x3F] : '=');
        }
        return sb.toString();
    }

    static byte[] unb64(String s) {
        if (s == null) return null;
        while (s.length() > 0 && s.charAt(s.length() - 1) == '=') {
            s = s.substring(0, s.length() - 1);
        }
        // Four characters carry three bytes. Rounding down drops the leftover bits of an
        // incomplete final group.
        byte[] out = new byte[(s.length() * 3) / 4];
        int bits = 0, buffer = 0, k = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = index(s.charAt(i));
            // Characters outside the alphabet, such as line breaks, are skipped, which is why the
            // result may need trimming below.
            if (v < 0) continue;
            buffer = (buffer << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // Each time eight bits have gathered, the top eight are written out. Only the low
                // bits of buffer matter, so older bits shifting off the int do no harm. Example:
                // "TQ" gives 19, then 19 << 6 | 16 = 1232 holding 12 bits, and 1232 >> 4 = 77.
                if (k < out.length) out[k++] = (byte) (buffer >> bits);
            }
        }
        if (k != out.length) {
            byte[] trimmed = new byte[k];
            System.arraycopy(out, 0, trimmed, 0, k);
            return trimmed;
        }
        return out;
    }

    private static int index(char c) {
        for (int i = 0; i < BASE64_CHARS.length; i++) if (BASE64_CHARS[i] == c) return i;
        return -1;
    }
}
