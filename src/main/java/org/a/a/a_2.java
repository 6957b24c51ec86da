package org.a.a;

/**
 * Marker for the parameters a MAC or a key generator is initialised with.
 */
public interface a_2 {
}
