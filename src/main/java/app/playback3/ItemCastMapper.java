package app.playback3;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;

public final class ItemCastMapper implements Function {
    public static final ItemCastMapper INSTANCE = new ItemCastMapper();

    /**
     * Returns the same object cast to Stream. Any other type throws ClassCastException.
     */
    @Override
    public final Object apply(Object obj) {
        Stream result;
        result = (Stream) obj;
        return result;
    }
}
