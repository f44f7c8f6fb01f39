package app.playback3;

import v1.k_2;

import util.function.i_2;

public final class ItemValueMapper implements i_2 {
    public static final ItemValueMapper INSTANCE = new ItemValueMapper();

    /**
     * Returns the a_4 field of a k_2. Any other type throws ClassCastException.
     */
    @Override
    public final Object apply(Object obj) {
        final Object result;
        result = ((k_2) obj).a_4;
        return result;
    }
}
