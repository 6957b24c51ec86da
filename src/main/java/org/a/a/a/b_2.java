package org.a.a.a;

import org.a.a.c_2;

/**
 * The default digest, SHA-256.
 */
public class b_2 implements c_2 {
    public b_2() {
    }

    @Override
    public String a() {
        return "SHA-256";
    }
}
