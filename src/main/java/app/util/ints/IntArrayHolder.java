/*
 * Accepts an int array in its constructor but keeps no field, so instances carry no data.
 */
package app.util.ints;

public final class IntArrayHolder {

    public IntArrayHolder(int[] ints) {
    }
}
