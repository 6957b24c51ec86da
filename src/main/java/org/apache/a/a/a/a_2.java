package org.apache.a.a.a;

import java.io.ByteArrayOutputStream;

/**
 * Byte output stream whose contents are read back with a().
 */
public class a_2 extends ByteArrayOutputStream {
    /**
     * Returns a copy of the bytes written so far.
     */
    public byte[] a() {
        return toByteArray();
    }
}
