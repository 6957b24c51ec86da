package org.a.a;

/**
 * A message digest, named by its algorithm.
 */
public interface c_2 {
    /**
     * Returns the algorithm name as java.security.MessageDigest knows it, e.g. "SHA-256".
     */
    String a();
}
