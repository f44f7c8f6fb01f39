package app.playback;

/** In place of {@code Object::toString}. */
public final class ToStringMapper implements w1.i_2<Object, String> {
	public static final ToStringMapper INSTANCE = new ToStringMapper();
	
	@Override
	public String apply(Object o) {
		final String tag = SpotifyPlaylistFragment.TAG;
		// Null stays null instead of throwing, unlike calling toString directly.
		return o == null ? null : o.toString();
	}
}
