package org.a.b;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Helper class for encoding characters as UTF-8.
 */
public final class e_2 {
    // System line separator
    private static String a;


    static {
        try {
            // The read runs inside doPrivileged so that a security manager does not block it. If
            // it throws anyway, %n and then "\n" are tried.
            a = AccessController.doPrivileged(new PrivilegedAction<String>() {
                @Override
                public String run() {
                    return System.getProperty("line.separator");
                }
            });
        } catch (Exception e) {
            // Ignore possible security exception
            try {
                a = String.format("%n");
            } catch (Exception ignored) {
                a = "\n";
            }
        }
    }

    public static byte[] a(char[] cdata) {
        final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        try {
            a(cdata, bstream);
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw IOException on write, so this branch is not
            // expected to run.
            throw new IllegalStateException("cannot encode string to byte array!");
        }

        return bstream.toByteArray();
    }


    public static void a(char[] cdata, OutputStream bstream) throws IOException {
        for (int i = 0; i < cdata.length; i++) {
            final int c = cdata[i];
            // Characters below 0x80 take one byte, unchanged.
            if (c < 0x80) {
                bstream.write(c);
            } else if (c < 0x800) {
                // Characters up to 0x7FF take two bytes: 0xE9 becomes C3 A9.
                bstream.write((c >> 6) | 0xc0);
                bstream.write((c & 0x3f) | 0x80);
            } else if (c >= 0xd800 && c <= 0xdfff) {
                // surrogate pair (U+10000-U+10ffff)
                if ((i + 1) >= cdata.length) {
                    throw new IllegalStateException("invalid UTF-16 codepoint");
                }
                final int d = cdata[++i];
                // A low surrogate arriving first throws. The partner d is consumed before this
                // check.
                if (c > 0xdbff) {
                    throw new IllegalStateException("invalid UTF-16 codepoint");
                }
                // This combines the pair into one code point: D83D DE00 gives 0x1F600, which is
                // written as F0 9F 98 80.
                final int uc = (((c & 0x3ff) << 10) | (d & 0x3ff)) + 0x10000;
                bstream.write((uc >> 18) | 0xf0);
                bstream.write(((uc >> 12) & 0x3f) | 0x80);
                bstream.write(((uc >> 6) & 0x3f) | 0x80);
                bstream.write((uc & 0x3f) | 0x80);

            } else {
                // All remaining BMP characters take three bytes.
                bstream.write((c >> 12) | 0xe0);
                bstream.write(((c >> 6) & 0x3f) | 0x80);
                bstream.write((c & 0x3f) | 0x80);
            }
        }
    }
}
