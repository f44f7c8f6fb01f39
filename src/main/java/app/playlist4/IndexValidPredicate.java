/*
 * Shared IntPredicate that passes every int except -1, which is the not-found result of
 * PlaylistDataSource.findPositionById.
 */
package app.playlist4;

import com.annimon.stream.function.IntPredicate;

public final class IndexValidPredicate implements IntPredicate {
    
    public static final IndexValidPredicate INSTANCE =
            new IndexValidPredicate();
    
    @Override
    public boolean test(final int value) {
        return -1 != value;
    }
    
}
