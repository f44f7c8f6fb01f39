/*
 * Mirrors an index within a range of the given size: with size 5, 0 becomes 4 and 4 becomes 0.
 */
package app.playback2;

import com.annimon.stream.function.IntUnaryOperator;

public final class ReverseIndexMapper implements IntUnaryOperator {

    public final int size;

    public ReverseIndexMapper(int size) {
        this.size = size;
    }

    @Override
    public final int applyAsInt(int n) {
        return size - 1 - n;
    }
}
