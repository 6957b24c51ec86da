package org.a.a;

/**
 * Base of the password-based key generators: holds the password, the salt and the iteration
 * count they work from.
 */
public abstract class f_2 {
    protected byte[] a;
    protected byte[] b;
    protected int c;

    /**
     * Sets the password bytes, the salt and the iteration count.
     */
    public void a(byte[] password, byte[] salt, int iterationCount) {
        this.a = password;
        this.b = salt;
        this.c = iterationCount;
    }
}
