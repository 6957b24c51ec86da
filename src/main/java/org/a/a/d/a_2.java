package org.a.a.d;

/**
 * A secret key, held as a copy of the given bytes.
 */
public class a_2 implements org.a.a.a_2 {
    private final byte[] a;

    public a_2(byte[] key) {
        this(key, 0, key.length);
    }

    public a_2(byte[] key, int keyOff, int keyLen) {
        this.a = new byte[keyLen];
        System.arraycopy(key, keyOff, this.a, 0, keyLen);
    }

    /**
     * Returns the key bytes.
     */
    public byte[] a() {
        return a;
    }
}
