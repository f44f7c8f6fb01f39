package app.playback2;

/**
 * Array generator: returns a new String array of length i.
 */
public final class StringArrayFactory implements w1.o_2 {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final Object a(int i) {
        String key = PlaybackListAdapter.PLAYBACK_POSITION_KEY;
        return new String[i];
    }
}
