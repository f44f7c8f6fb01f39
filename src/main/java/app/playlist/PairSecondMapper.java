/*
 * Function that maps an android.util.Pair to its second element, for use as a stream mapping step.
 */
package app.playlist;

import android.util.Pair;

import com.annimon.stream.function.Function;

public final class PairSecondMapper
        implements Function {
    public static final app.playlist.PairSecondMapper INSTANCE = new app.playlist.PairSecondMapper();

    @Override
    public Object apply(Object item) {
        return ((Pair)item).second;
    }
}
