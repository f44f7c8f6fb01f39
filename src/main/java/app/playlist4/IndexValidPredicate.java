package app.playlist4;

/**
 * A position is valid unless it is -1.
 */
public final class IndexValidPredicate implements w1.q_2 {
    
    public static final IndexValidPredicate INSTANCE =
            new IndexValidPredicate();
    
    @Override
    public boolean a(final int value) {
        return -1 != value;
    }
    
}
