/*
 * Shared LongPredicate that matches only -1, the initial value of currentItemId and lastItemId in
 * PlaylistDataSource.
 */
package app.playlist4;

import com.annimon.stream.function.LongPredicate;

public final class UnsetIdPredicate implements LongPredicate {
    
    public static final UnsetIdPredicate INSTANCE =
            new UnsetIdPredicate();
    
    @Override
    public boolean test(final long val) {
        return -1 == val;
    }
    
}
