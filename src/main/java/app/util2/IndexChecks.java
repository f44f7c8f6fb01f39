/*
 * Returns index when it lies in the half-open range [min, max) and throws
 * IndexOutOfBoundsException otherwise, so checkIndex(3, 0, 3) throws.
 */
package app.util2;

public final class IndexChecks {
    public static int checkIndex(final int index, final int min, final int max) {
        if (index < min || max <= index) {
            throw new IndexOutOfBoundsException();
        }
        return index;
    }
}
