package org.apache.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * General IO stream manipulation utilities.
 * <p>
 * This class provides static utility methods for input/output operations.
 */
public class b_2 {
    /**
     * The system directory separator character.
     */
    public static final char a = File.separatorChar;
    /**
     * The system line separator string.
     */
    public static final String b;

    static {
        // Let a PrintWriter produce the system line separator
        final org.apache.a.a.a.b_2 buffer = new org.apache.a.a.a.b_2(4);
        // println writes exactly one line separator, so the captured text is the separator itself.
        final PrintWriter out = new PrintWriter(buffer);
        out.println();
        b = buffer.toString();
        out.close();
    }

  
    /**
     * Gets the contents of an <code>InputStream</code> as a <code>byte[]</code>.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input the <code>InputStream</code> to read from
     * @return the requested byte array
     * @throws IOException if an I/O error occurs
     */
    public static byte[] a(InputStream input) throws IOException {
        // The input stream is not closed here, so closing it stays with the caller.
        final org.apache.a.a.a.a_2 output = new org.apache.a.a.a.a_2();
        a(input, output);
        return output.a();
    }
    
    /**
     * Gets the contents of an <code>InputStream</code> as a String
     * using the default character encoding of the platform.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input the <code>InputStream</code> to read from
     * @return the requested String
     * @throws IOException if an I/O error occurs
     */
    public static String b(InputStream input) throws IOException {
        // The platform default charset is used, so the same bytes can decode differently on
        // different devices.
        return a(input, Charset.defaultCharset());
    }

    /**
     * Gets the contents of an <code>InputStream</code> as a String
     * using the specified character encoding.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param charset  the charset to use
     * @return the requested String
     * @throws IOException if an I/O error occurs
     */
    public static String a(InputStream input, Charset charset) throws IOException {
        final org.apache.a.a.a.b_2 writer = new org.apache.a.a.a.b_2();
        a(input, writer, charset);
        return writer.toString();
    }

  
    /**
     * Copies bytes from an <code>InputStream</code> to an
     * <code>OutputStream</code>.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @return the number of bytes copied, or -1 if &gt; Integer.MAX_VALUE
     * @throws IOException if an I/O error occurs
     */
    public static int a(InputStream input, OutputStream output) throws IOException {
        // All bytes are still copied. Only the returned count becomes -1 when it does not fit in
        // an int.
        long count = b(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

  
    /**
     * Copies bytes from an <code>InputStream</code> to an <code>OutputStream</code>
     * using an internal buffer of 4096 bytes.
     *
     * @param input the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @return the number of bytes copied
     * @throws IOException if an I/O error occurs
     */
    public static long b(InputStream input, OutputStream output) throws IOException {
        return a(input, output, new byte[4096]);
    }

    /**
     * Copies bytes from an <code>InputStream</code> to an <code>OutputStream</code>
     * using the given buffer.
     *
     * @param input the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @param buffer the buffer to use for the copy
     * @return the number of bytes copied
     * @throws IOException if an I/O error occurs
     */
    public static long a(InputStream input, OutputStream output, byte[] buffer)
            throws IOException {
        long count = 0;
        int n;
        // The loop stops only on -1. A read of 0 just repeats, and a blocking input blocks here.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            // A long counter keeps the total correct past 2GB.
            count += n;
        }
        return count;
    }
    
    /**
     * Copies bytes from an <code>InputStream</code> to chars on a
     * <code>Writer</code> using the specified character encoding.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input the <code>InputStream</code> to read from
     * @param output  the <code>Writer</code> to write to
     * @param charset  the charset to use
     * @throws IOException if an I/O error occurs
     */
    public static void a(InputStream input, Writer output, Charset charset) throws IOException {
        // The reader wraps the input without closing it, so the caller's stream stays open
        // afterwards.
        final InputStreamReader in = new InputStreamReader(input, a_2.a(charset));
        a(in, output);
    }


    /**
     * Copies chars from a <code>Reader</code> to a <code>Writer</code>.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedReader</code>.
     * <p>
     * Large streams (over 2GB) will return a chars copied value of
     * <code>-1</code> after the copy has completed since the correct
     * number of chars cannot be returned as an int.  For large streams
     * use the <code>b(Reader, Writer)</code> method.
     *
     * @param input the <code>Reader</code> to read from
     * @param output the <code>Writer</code> to write to
     * @return the number of characters copied, or -1 if &gt; Integer.MAX_VALUE
     * @throws IOException if an I/O error occurs
     */
    public static int a(Reader input, Writer output) throws IOException {
        // All chars are still copied. Only the returned count becomes -1 when it does not fit in
        // an int.
        long count = b(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Copies chars from a <code>Reader</code> to a <code>Writer</code>
     * using an internal buffer of 4096 chars.
     *
     * @param input the <code>Reader</code> to read from
     * @param output the <code>Writer</code> to write to
     * @return the number of characters copied
     * @throws IOException if an I/O error occurs
     */
    public static long b(Reader input, Writer output) throws IOException {
        return a(input, output, new char[4096]);
    }

    /**
     * Copies chars from a <code>Reader</code> to a <code>Writer</code> using the given buffer.
     *
     * @param input the <code>Reader</code> to read from
     * @param output the <code>Writer</code> to write to
     * @param buffer the buffer to use for the copy
     * @return the number of characters copied
     * @throws IOException if an I/O error occurs
     */
    public static long a(Reader input, Writer output, char[] buffer)
        throws IOException {
        long count = 0;
        int n;
        // The loop ends only when read returns -1, so the Writer receives the whole Reader, buffer
        // by buffer.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
