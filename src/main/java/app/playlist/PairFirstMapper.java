/*
 * Function that maps an android.util.Pair to its first element, for use as a stream mapping step.
 */
package app.playlist;

import android.util.Pair;

import com.annimon.stream.function.Function;

public final class PairFirstMapper
        implements Function {
    public static final app.playlist.PairFirstMapper INSTANCE = new app.playlist.PairFirstMapper();

    @Override
    public Object apply(Object item) {
        return ((Pair)item).first;
    }
}
