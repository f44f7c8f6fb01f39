package app.spotify.search;

import util.function.a0_2;

public final class EqualsPredicate implements a0_2 {
    public final String value;

    public EqualsPredicate(String value) {
        super();
        this.value = value;
    }

    @Override
    public boolean test(Object albumType) {
        // Case-sensitive comparison of the album type's key with the stored value.
        return ((SpotifyTrackItem.AlbumType) albumType).key.equals(value);
    }
}
