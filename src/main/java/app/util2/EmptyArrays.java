/*
 * Zero-length arrays shared so callers get empty results without allocating; with no elements they
 * cannot be altered.
 */
package app.util2;

/**
 * Shared empty arrays.
 */
public final class EmptyArrays {
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final String[] EMPTY_STRINGS = new String[0];
}
