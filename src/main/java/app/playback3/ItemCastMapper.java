package app.playback3;

import v1.u_2;

import util.function.i_2;

public final class ItemCastMapper implements i_2 {
    public static final ItemCastMapper INSTANCE = new ItemCastMapper();

    /**
     * Returns the same object cast to u_2. Any other type throws ClassCastException.
     */
    @Override
    public final Object apply(Object obj) {
        u_2 result;
        result = (u_2) obj;
        return result;
    }
}
