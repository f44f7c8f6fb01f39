package app.playback2;

/**
 * Mirrors an index: with size 5, 0 maps to 4 and 4 maps to 0.
 */
public final class ReverseIndexMapper implements w1.s_2 {

    public final int size;

    public ReverseIndexMapper(int size) {
        this.size = size;
    }

    @Override
    public final int a(int n) {
        return size - 1 - n;
    }
}
