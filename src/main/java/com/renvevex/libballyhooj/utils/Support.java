package com.renvevex.libballyhooj.utils;

public class Support {


    public static class Byte
    {
        public static int compare(byte x, byte y)
        {
            // Compares signed values and returns only -1, 0 or 1. For example, compare((byte)
            // -128, (byte) 5) returns -1.
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }
    }

    public static class Arrays
    {

        /**
         * Copies the specified range of the specified array into a new array.
         * The initial index of the range (<tt>from</tt>) must lie between zero
         * and <tt>original.length</tt>, inclusive.  The value at
         * <tt>original[from]</tt> is placed into the initial element of the copy
         * (unless <tt>from == original.length</tt> or <tt>from == to</tt>).
         * Values from subsequent elements in the original array are placed into
         * subsequent elements in the copy.  The final index of the range
         * (<tt>to</tt>), which must be greater than or equal to <tt>from</tt>,
         * may be greater than <tt>original.length</tt>, in which case
         * <tt>(byte)0</tt> is placed in all elements of the copy whose index is
         * greater than or equal to <tt>original.length - from</tt>.  The length
         * of the returned array will be <tt>to - from</tt>.
         *
         * @param original the array from which a range is to be copied
         * @param from     the initial index of the range to be copied, inclusive
         * @param to       the final index of the range to be copied, exclusive.
         *                 (This index may lie outside the array.)
         * @return a new array containing the specified range from the original array,
         * truncated or padded with zeros to obtain the required length
         * @throws ArrayIndexOutOfBoundsException if {@code from < 0}
         *                                        or {@code from > original.length}
         * @throws IllegalArgumentException       if <tt>from &gt; to</tt>
         * @throws NullPointerException           if <tt>original</tt> is null
         */
        public static byte[] copyOfRange(byte[] original, int from, int to) {
            if (from > to)
                throw new IllegalArgumentException();
            int length = original.length;
            // from equal to length is allowed and yields an all-zero array of length to - from.
            if (from < 0 || from > length)
                throw new ArrayIndexOutOfBoundsException();
            int newLength = to - from;
            byte[] copy = new byte[newLength];
            // Copies at most length - from bytes and leaves the rest zero. For example, length 4,
            // from 2, to 6 gives 4 bytes: two copied and two zero.
            System.arraycopy(original, from, copy, 0,
                    Math.min(newLength, length - from));
            return copy;
        }

    }
 }
