package app.playback3;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Function;

public final class ItemValueMapper implements Function {
    public static final ItemValueMapper INSTANCE = new ItemValueMapper();

    /**
     * Returns the first field of a IntPair. Any other type throws ClassCastException.
     */
    @Override
    public final Object apply(Object obj) {
        final Object result;
        result = ((IntPair) obj).getFirst();
        return result;
    }
}
