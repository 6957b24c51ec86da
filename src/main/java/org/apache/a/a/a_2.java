package org.apache.a.a;

import java.nio.charset.Charset;

/**
 * Charset helpers.
 */
public class a_2 {
    /**
     * Returns the given charset, or the platform default when it is null.
     */
    public static Charset a(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }
}
