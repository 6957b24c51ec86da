package org.apache.a.a.a;

import java.io.StringWriter;

/**
 * Writer collecting the characters into a string, read back with toString().
 */
public class b_2 extends StringWriter {
    public b_2() {
    }

    public b_2(int initialSize) {
        super(initialSize);
    }
}
