package org.a.a;

/**
 * A message authentication code.
 */
public interface e_2 {
    /**
     * Initialises the MAC with its key parameters.
     */
    void a(a_2 params);

    /**
     * Returns the size of the MAC output in bytes.
     */
    int a();

    /**
     * Adds len bytes of in, starting at off, to the input.
     */
    void a(byte[] in, int off, int len);

    /**
     * Writes the MAC into out at off and resets the input, keeping the key. Returns the number of
     * bytes written.
     */
    int a(byte[] out, int off);
}
