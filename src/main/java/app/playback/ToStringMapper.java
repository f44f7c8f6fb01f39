/*
 * Converts any object to its string form for stream mapping, and maps null to null instead of
 * throwing.
 */
package app.playback;

import com.annimon.stream.function.Function;

/** In place of {@code Object::toString}. */
public final class ToStringMapper implements Function<Object, String> {
	public static final ToStringMapper INSTANCE = new ToStringMapper();
	
	@Override
	public String apply(Object o) {
		final String tag = SpotifyPlaylistFragment.GENERIC_DIALOG_TAG;
		return o == null ? null : o.toString();
	}
}
