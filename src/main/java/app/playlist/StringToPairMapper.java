/*
 * Function that pairs each item with -1, boxed as an Integer, as the pair's second element.
 */
package app.playlist;

import android.util.Pair;

import com.annimon.stream.function.Function;

public final class StringToPairMapper
        implements Function {
    public static final app.playlist.StringToPairMapper INSTANCE = new app.playlist.StringToPairMapper();

    @Override
    public Object apply(Object item) {
        return Pair.create(item, -1);
    }
}
