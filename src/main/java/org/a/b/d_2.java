package org.a.b;

/**
 * Packs values into byte arrays.
 */
public abstract class d_2
{
   /**
    * Writes n into bs at off in big-endian order.
    */
   public static void a(int n, byte[] bs, int off)
   {
       // The most significant byte comes first: 0x01020304 becomes 01 02 03 04. Four bytes are
       // written, so off + 3 must lie inside bs.
       bs[off] = (byte)(n >>> 24);
       bs[++off] = (byte)(n >>> 16);
       bs[++off] = (byte)(n >>> 8);
       bs[++off] = (byte)(n);
   }
}
