/*
 * Accepts an album type whose key equals value exactly, with case counted; a null value never
 * matches.
 */
package app.spotify.search;

import com.annimon.stream.function.Predicate;

public final class EqualsPredicate implements Predicate {
    public final String value;

    public EqualsPredicate(String value) {
        super();
        this.value = value;
    }

    @Override
    public boolean test(Object albumType) {
        return ((SpotifyTrackItem.AlbumType) albumType).key.equals(value);
    }
}
