package org.a.b;

/**
 * Byte array helper functions.
 */
public final class a_2 {

    /**
     * Copies the range from startIndex to endIndex of the array into a new array,
     * leaving the rest zero when the array is shorter than the range.
     */
    public static byte[] a(byte[] array, int startIndex, int endIndex) {
        // The length is endIndex - startIndex. A negative length throws before any array is
        // allocated.
        int length = a(startIndex, endIndex);
        byte[] byteArray = new byte[length];
        // A short source copies only what remains: with length 10, start 2 and end 20, the result
        // has 18 bytes, the first 8 copied and the rest 0.
        if((array.length - startIndex) < length)
        	System.arraycopy(array, startIndex, byteArray, 0, array.length - startIndex);
        else
        	System.arraycopy(array,startIndex,byteArray,0,length);
        return byteArray;
    }

    private static int a(int start, int end) {
    	int diff = end - start;
        if (diff < 0) {
            // The message reads as "start > end", for example "5 > 3".
            StringBuffer sb = new StringBuffer(String.valueOf(start));
            sb.append(" > ").append(end);
            throw new IllegalArgumentException(sb.toString());
        }
        return diff;
    }
}
