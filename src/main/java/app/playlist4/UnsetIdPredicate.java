package app.playlist4;

/**
 * Matches the unset id value -1; any other id fails.
 */
public final class UnsetIdPredicate implements w1.w_2 {
    
    public static final UnsetIdPredicate INSTANCE =
            new UnsetIdPredicate();
    
    @Override
    public boolean a(final long val) {
        return -1 == val;
    }
    
}
