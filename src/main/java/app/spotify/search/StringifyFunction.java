/*
 * Maps a value to its toString result and passes null through as null; INSTANCE is a shared,
 * stateless instance.
 */
package app.spotify.search;

import com.annimon.stream.function.Function;

public final class StringifyFunction implements Function {
    @Override
    public final Object apply(final Object value) {
        final String dialogTag = SpotifySearchFragment.GENERIC_DIALOG_TAG;
        return (value == null) ? null : value.toString();
    }

    public static final StringifyFunction INSTANCE = new StringifyFunction();
}
