package app.player.expanded;

public final class CharSequenceArrayFactory implements w1.o_2 {

    public static final CharSequenceArrayFactory INSTANCE = new CharSequenceArrayFactory();

    /**
     * The argument is the array length. For example, 3 gives a CharSequence[3] of nulls, and a
     * negative value throws NegativeArraySizeException.
     */
    @Override
    public Object a(int index) {
        return new CharSequence[index];
    }
}
