package app.episode;

/**
 * Creates a String array of the requested length.
 */
public final class SearchStringArrayFactory implements w1.o_2 {
    public static final SearchStringArrayFactory INSTANCE = new SearchStringArrayFactory();

    private SearchStringArrayFactory() {

    }

    @Override
    public final Object a(final int count) {
        final String action = MediaSessionCallback.SKIP_TO_SEGMENT_BY_ID;
        // A negative count throws NegativeArraySizeException.
        return new String[count];
    }
}
